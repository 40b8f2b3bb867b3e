// Stand-in for aerocore's RotorWash: a rotor's downwash striking the ground below it throws up what lies there.
package dev.mcmod.aerocore.neoforge.client;

import dev.mcmod.aerocore.neoforge.probe.BodyWorld;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class RotorWash {
    /** Wash slower than this at the ground lifts nothing, m/s. */
    private static final double LIFT_MPS = 3;

    private RotorWash() {}

    /**
     * One tick of wash from a rotor at {@code hub} blowing along {@code down} with induced velocity
     * {@code inducedMps}: the jet doubles its speed in the far wake and decays with height above the ground over
     * a couple of radii; where it meets the ground it spreads outward, carrying particles of the ground block.
     */
    public static void tick(ClientLevel level, Vec3 hub, Vec3 down, double radiusM, double inducedMps, RandomSource random) {
        if (down.y() > -0.5 || !(radiusM > 0)) return; // a rotor not blowing downward washes nothing
        double ground = BodyWorld.groundBelow(level, hub.x(), hub.y(), hub.z());
        if (Double.isNaN(ground)) return;
        double height = hub.y() - ground;
        double speed = 2 * Math.abs(inducedMps) * Math.exp(-height / (2 * radiusM));
        if (speed < LIFT_MPS) return;
        BlockPos under = BlockPos.containing(hub.x(), ground - 0.5, hub.z());
        BlockState state = level.getBlockState(under);
        if (state.isAir()) return;
        int n = (int) Math.min(12, speed / LIFT_MPS * 2);
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * random.nextDouble(), r = radiusM * (0.8 + 0.6 * random.nextDouble());
            double cx = Math.cos(a), cz = Math.sin(a);
            level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state), hub.x() + r * cx, ground + 0.1,
                    hub.z() + r * cz, cx * speed * 0.05, 0.02 * speed * random.nextDouble(), cz * speed * 0.05);
        }
    }
}
