// Stand-in for Minecraft's ChunkGeneratorStructureState: the seed structure placement is drawn from.
package net.minecraft.world.level.chunk;

public final class ChunkGeneratorStructureState {
    private final long levelSeed;

    public ChunkGeneratorStructureState(long levelSeed) { this.levelSeed = levelSeed; }

    public long getLevelSeed() { return levelSeed; }
}
