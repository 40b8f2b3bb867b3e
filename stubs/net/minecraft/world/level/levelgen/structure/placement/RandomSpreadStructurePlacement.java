// Stand-in for Minecraft's RandomSpreadStructurePlacement: one start per spacing x spacing cell, at a seeded spot
// at least `separation` chunks from the cell's far edge.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Random;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        if (separation >= spacing) throw new IllegalArgumentException("Spacing has to be larger than separation");
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    public int spacing() { return spacing; }

    /** The start chunk of the cell holding chunk (x, z). */
    public ChunkPos getPotentialStructureChunk(long seed, int x, int z) {
        int cx = Math.floorDiv(x, spacing), cz = Math.floorDiv(z, spacing);
        Random r = new Random(cx * 341873128712L + cz * 132897987541L + seed + salt);
        int range = spacing - separation;
        // The spread is always linear here. Minecraft's placement also has triangular spread,
        // frequency and exclusion zones.
        return new ChunkPos(cx * spacing + r.nextInt(range), cz * spacing + r.nextInt(range));
    }

    @Override
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos p = getPotentialStructureChunk(state.getLevelSeed(), chunkX, chunkZ);
        return p.x == chunkX && p.z == chunkZ;
    }
}
