package dev.mcmod.hdfv.neoforge.multiblock;

/**
 * Implemented by blocks that answer a pattern with their own kind instead of
 * their registry name.
 */
public interface PatternBlock {

    /** What the block counts as in a pattern. */
    String kind();

}
