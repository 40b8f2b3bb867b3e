// Stand-in for Minecraft's QuartPos: biome cells are 4 blocks on a side.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {}

    public static int fromBlock(int block) { return block >> 2; }
}
