package dev.mcmod.hdfv.neoforge.machine;

import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.neoforge.HdfvParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/**
 * Particles a machine gives off while it runs.
 *
 * <p>Every point is typed in model pixels and turned by the block's facing into world space,
 * so a chimney or a tool point lands on the block, not beside it.
 */
public final class MachineParticles {
    private static final int SMOKE = 0x90585858;
    private static final int STEAM = 0x70F0F0F0;
    private static final int SPARK = 0xFFFFC070;
    private static final int ARC_SPARK = 0xFFEEF4FF;

    private MachineParticles() {
    }

    /** The particles of a working machine, by station. */
    public static void working(Level level, BlockPos pos, Station station, Direction facing, RandomSource r) {
        switch (station) {
            case FOUNDRY -> {
                puff(level, pos, facing, 12, 16.2, 12, 0, 0.03, 0, HdfvParticles.SMOKE.get(), 0.30f, SMOKE, 3f);
                if (r.nextFloat() < 0.3f)
                    spark(level, pos, facing, 8, 6.5, 0.3, 0.06, r, SPARK);
            }
            case WELDING_STATION -> {
                // sparks at the arc, with a little smoke
                int n = 2 + r.nextInt(4);
                for (int i = 0; i < n; i++)
                    spark(level, pos, facing, 10, 10.3, 2.2, 0.09, r, r.nextBoolean() ? ARC_SPARK : SPARK);
                if (r.nextFloat() < 0.4f)
                    puff(level, pos, facing, 10, 10.6, 2.4, 0.0, 0.02, 0.0, HdfvParticles.SMOKE.get(), 0.12f, 0x60A8A8A8, 1.5f);
            }
            case FORGING_PRESS -> {
                // steam from the top, sparks lower down
                if (r.nextFloat() < 0.30f)
                    puff(level, pos, facing, 8, 16.2, 6, 0, 0.02, 0, HdfvParticles.SMOKE.get(), 0.25f, STEAM, 1.5f);
                if (r.nextFloat() < 0.25f)
                    spark(level, pos, facing, 8, 6.4, 4, 0.07, r, SPARK);
            }
            case COMPOSITE_OVEN -> {
                // steam from the top
                if (r.nextFloat() < 0.35f)
                    puff(level, pos, facing, 8, 16.2, 3, 0, 0.025, 0, HdfvParticles.SMOKE.get(), 0.20f, STEAM, 1.8f);
            }
            case VULCANIZER -> {
                // steam from a random point on a ring around the centre, drifting outwards
                double a = r.nextDouble() * 2 * Math.PI;
                puff(level, pos, facing, 8 + 5.6 * Math.cos(a), 7.5, 8 + 5.6 * Math.sin(a),
                        0.01 * Math.cos(a), 0.02, 0.01 * Math.sin(a),
                        HdfvParticles.SMOKE.get(), 0.18f, STEAM, 1.4f);
            }
            default -> {
            }
        }
    }

    /** Smoke from the furnace's top and small flames near its front. */
    public static void furnace(Level level, BlockPos pos, Direction facing, RandomSource r) {
        puff(level, pos, facing, 8, 16.2, 9, 0, 0.035, 0, HdfvParticles.SMOKE.get(), 0.30f, SMOKE, 3f);
        if (r.nextFloat() < 0.5f) {
            // The flame x ranges from 5.5 to 10.5 pixels across the front.
            double[] at = place(pos, facing, 5.5 + 5 * r.nextDouble(), 2.2, 0.4);
            level.addParticle(ParticleTypes.SMALL_FLAME, at[0], at[1], at[2], 0, 0.004, 0);
        }
    }

    private static void puff(Level level, BlockPos pos, Direction facing,
                             double x, double y, double z, double vx, double vy, double vz,
                             ParticleType<HdfvParticles.Options> type, float size, int colour, float life) {
        double[] at = place(pos, facing, x, y, z);
        // Horizontal velocity turns with the facing; vertical velocity is left as given.
        double[] v = turn(facing, vx, vz);
        add(level, new HdfvParticles.Options(type, size, colour, life), at, v[0], vy, v[1]);
    }

    private static void spark(Level level, BlockPos pos, Direction facing,
                              double x, double y, double z, double speed, RandomSource r, int colour) {
        double[] at = place(pos, facing, x, y, z);
        double a = r.nextDouble() * 2 * Math.PI;
        // Size runs 0.03 to 0.05 and life 0.4 to 0.8. Sparks head in a random horizontal direction
        // and rise at 0.5 to 1.5 times the speed.
        add(level, new HdfvParticles.Options(HdfvParticles.SPARK.get(), 0.03f + 0.02f * r.nextFloat(),
                        colour, 0.4f + 0.4f * r.nextFloat()), at,
                speed * Math.cos(a), speed * (0.5 + r.nextDouble()), speed * Math.sin(a));
    }

    private static void add(Level level, ParticleOptions o, double[] at, double vx, double vy, double vz) {
        level.addParticle(o, at[0], at[1], at[2], vx, vy, vz);
    }

    /** A point in the model's own pixels -> world: horizontal offset turned about the block's centre, height up from floor. */
    static double[] place(BlockPos pos, Direction facing, double x, double y, double z) {
        // Pixels to blocks, measured from the centre. For example, x 12 becomes 0.25.
        double ox = x / 16 - 0.5;
        double oz = z / 16 - 0.5;
        double[] v = turn(facing, ox, oz);
        // Height is not turned. For example, y 16.2 lands 1.0125 blocks up, just above the top.
        return new double[]{pos.getX() + 0.5 + v[0], pos.getY() + y / 16, pos.getZ() + 0.5 + v[1]};
    }

    /** Turns a horizontal offset given for north to the block's facing. */
    static double[] turn(Direction facing, double x, double z) {
        // For example, a north-model offset (0.25, -0.5) becomes (-0.25, 0.5) facing south, moving
        // to the south side. UP and DOWN are left unturned.
        return switch (facing) {
            case WEST -> new double[]{z, -x};
            case SOUTH -> new double[]{-x, -z};
            case EAST -> new double[]{-z, x};
            default -> new double[]{x, z}; // NORTH
        };
    }
}
