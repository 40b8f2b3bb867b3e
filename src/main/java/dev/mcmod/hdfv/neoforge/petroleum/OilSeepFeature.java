package dev.mcmod.hdfv.neoforge.petroleum;

import dev.mcmod.hdfv.petroleum.OilFields;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Natural oil seepage. Placed per chunk; with some probability places a few oil seep blocks on
 * the exposed dirt, sand or gravel surface, but only when the spot lies on the dense core of an
 * oil field.
 */
public final class OilSeepFeature extends Feature<NoneFeatureConfiguration> {

    /** Chance that a chunk tries to grow a seep at all. */
    public static final double CHANCE = 0.25;
    /** Fraction of the field radius that counts as its dense core. */
    public static final double INNER = 0.7;

    public OilSeepFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> c) {
        WorldGenLevel level = c.level();
        RandomSource r = c.random();
        // nextDouble is in [0, 1), so about one chunk in four goes on; the other three return
        // here.
        if (r.nextDouble() >= CHANCE) return false;
        BlockPos o = c.origin();
        // Clearing the low four bits rounds down to the chunk's first column, also for negatives:
        // x 37 gives 32 and -1 gives -16. Adding 0..15 picks a column in that chunk.
        int x = (o.getX() & ~15) + r.nextInt(16);
        int z = (o.getZ() & ~15) + r.nextInt(16);
        OilFields.Field f = OilFields.at(level.getSeed(), x, z);
        if (f == null) return false;
        // Only on the dense core of the field.
        double dx = x + 0.5 - f.centreX(), dz = z + 0.5 - f.centreZ();
        // Squared distances, measured from the block centre. With radiusM 100, the core is 70
        // blocks, so dx² + dz² must be at most 4900.
        if (dx * dx + dz * dz > INNER * INNER * f.radiusM() * f.radiusM()) return false;

        boolean any = false;
        for (int i = 0; i < 6; i++) {
            // Each of the six tries lands in the 3×3 columns around (x, z), and the same column
            // may be drawn twice.
            int px = x + r.nextInt(3) - 1;
            int pz = z + r.nextInt(3) - 1;
            // WORLD_SURFACE_WG gives the first free y above the top block, so minus one is the top
            // block itself.
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, px, pz) - 1;
            BlockPos p = new BlockPos(px, y, pz);
            BlockState s = level.getBlockState(p);
            if (s.is(BlockTags.DIRT) || s.is(BlockTags.SAND) || s.is(Blocks.GRAVEL)) {
                // Flag 2 sends the change to clients without neighbour updates.
                level.setBlock(p, HdfvPetroleum.OIL_SEEP.get().defaultBlockState(), 2);
                any = true;
            }
        }
        // True only if at least one block was replaced.
        return any;
    }
}
