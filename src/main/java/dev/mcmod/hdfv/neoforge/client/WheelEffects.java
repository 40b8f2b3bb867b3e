/*
 * Each client tick, this finds part vehicles near the player and handles their wheels within
 * `RANGE` of the camera. For each axle side or leg wheel it works out the tyre contact point, asks
 * `GroundEffects` what that ground yields, then places or lifts a ground mark and emits particles.
 * Rotor parts with enough shown values drive `RotorWash` instead, and are not limited by `RANGE`.
 * State is kept per corner key, written as "entityId:partId", plus ":l" or ":r" for axles. `LOAD`
 * holds the previous tick's load so touchdown can be seen as a crossing, and `OWED` holds
 * fractional particle debt under the corner key plus "#" and a letter. Both maps are emptied when
 * the level changes, and a corner not handled in a tick loses its state and its mark.
 */
package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.api.vehicle.part.AxlePart;
import dev.mcmod.aerocore.api.vehicle.part.LegPart;
import dev.mcmod.aerocore.api.wheel.WheelCorner;
import dev.mcmod.aerocore.neoforge.client.GroundMarks;
import dev.mcmod.aerocore.neoforge.client.RotorWash;
import dev.mcmod.aerocore.neoforge.client.SprayRenderer;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.look.GroundEffects;
import dev.mcmod.hdfv.neoforge.HdfvParticles;
import dev.mcmod.hdfv.part.air.RotorDesign;
import dev.mcmod.hdfv.part.wheel.SteerSchedule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/// Client-side wheel effects. Reads each wheel corner's shown values: ground marks under the tyre
/// (`GroundMarks`), dust and block chunks, tyre smoke, mud, snow and road spray from the ground
/// type, spray when the contact point is in fluid, and rotor downwash. Wheel effects run within
/// 64 m of the camera; rotor wash uses the wider scan. Pure appearance.
@EventBusSubscriber(modid = "hdfv", value = Dist.CLIENT)
public final class WheelEffects {
    /**
     * Particle debt per emitter key, such as "12:front:l#t". Each value is a one-element array, so
     * `emit` updates it in place without putting it again.
     */
    private static final Map<String, double[]> OWED = new HashMap<>();
    /**
     * Last tick's wheel load in newtons per corner key. Its keys are also the corners holding
     * state, which the sweep at the end of `tick` walks.
     */
    private static final Map<String, Double> LOAD = new HashMap<>();
    /**
     * Compared by identity, so a new world or a null level clears both maps.
     */
    private static ClientLevel lastLevel;

    /// Past this speed (m/s, about 43 km/h) touchdown arrives with a landing burst.
    static final double TOUCHDOWN_MPS = 12.0;

    private WheelEffects() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // This check comes before the null and pause return, so leaving a world still clears
        // state.
        if (level != lastLevel) {
            lastLevel = level;
            OWED.clear();
            LOAD.clear();
        }
        // While paused the sweep below is skipped too, so state and marks survive the pause.
        if (level == null || mc.player == null || mc.isPaused()) return;
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        Set<String> seen = new HashSet<>();
        // Candidates come from the player's box grown by `WASH_RANGE` on each side. The particle
        // cut-off below measures from the camera instead.
        for (PartVehicle v : level.getEntitiesOfClass(
                PartVehicle.class, mc.player.getBoundingBox().inflate(WASH_RANGE))) {
            Vehicle vehicle = v.vehicle();
            if (vehicle == null) continue;
            double distance = Math.sqrt(v.distanceToSqr(camera));
            boolean particles = distance < RANGE;
            // Displacement since the previous tick; times 20 ticks per second gives m/s. For
            // example, 0.6 per tick gives 12 m/s, exactly `TOUCHDOWN_MPS`.
            Vec3d drift = new Vec3d(v.getX() - v.xo, v.getY() - v.yo, v.getZ() - v.zo);
            double speed = drift.length() * 20.0;
            for (Vehicle.Installed p : vehicle.installed()) {
                String id = p.id();
                AxlePart axle = SteerSchedule.axleOf(p.part());
                if (particles && axle != null) {
                    // The left wheel's shown block starts at 0, so its compression is at index 2,
                    // with slip and load at `extraShown` and `extraShown + 1`. The right wheel's
                    // block starts at 3, so its compression is at 5, with slip and load two slots
                    // later.
                    corner(level, v, p, axle.left(), 0, axle.extraShown(), drift, speed,
                            v.getId() + ":" + id + ":l", seen);
                    corner(level, v, p, axle.right(), 3, axle.extraShown() + 2, drift, speed,
                            v.getId() + ":" + id + ":r", seen);
                } else if (particles && p.part() instanceof LegPart leg) {
                    // A leg uses base 0, so compression is at index 2, slip at 3 and load at 4.
                    corner(level, v, p, leg.wheel(), 0, 3, drift, speed,
                            v.getId() + ":" + id, seen);
                } else if (p.part().design() instanceof RotorDesign r
                        && p.part().shownValues() > 6) {
                    // The rotor hub is the part origin, and "down" is the part's local -Y turned
                    // into world space. Index 6 is read, which is why more than 6 shown values are
                    // required.
                    Vec3d hub = v.partPoint(p, Vec3d.ZERO, 1.0f);
                    Vec3d down = v.partDirection(p, new Vec3d(0, -1, 0), 1.0f);
                    RotorWash.tick(level, new Vec3(hub.x(), hub.y(), hub.z()),
                            new Vec3(down.x(), down.y(), down.z()), r.blades().radiusM(),
                            v.shown(id, 6, 1.0f), level.random);
                }
            }
        }
        // Drop state for corners that were not seen this tick.
        for (String key : Set.copyOf(LOAD.keySet())) {
            // `seen` holds only corners that got past the shown-value check in `corner` this tick.
            if (seen.contains(key)) continue;
            LOAD.remove(key);
            GroundMarks.lift(key);
            // The "#" in the prefix keeps "12:a" from also clearing the emitters of "12:ab".
            OWED.keySet().removeIf(k -> k.startsWith(key + "#"));
        }
    }

    /**
     * Handles one wheel. It records the corner as seen, updates its load, then either sprays in
     * fluid or classifies the ground, marks it, detects touchdown and emits each particle kind.
     * `shown` is the base of this wheel's shown block, and `extra` is its slip index.
     */
    private static void corner(
            ClientLevel level,
            PartVehicle v,
            Vehicle.Installed p,
            WheelCorner wheel,
            int shown,
            int extra,
            Vec3d drift,
            double speed,
            String key,
            Set<String> seen) {
        String id = p.id();
        // The load index `extra + 1` must exist. Returning before `seen.add` means any state this
        // corner already has is swept at the end of the tick.
        if (p.part().shownValues() <= extra + 1) return;
        seen.add(key);
        double compression = v.shown(id, shown + 2, 1.0f);
        double slip = v.shown(id, extra, 1.0f);
        double load = v.shown(id, extra + 1, 1.0f) * 1000.0; // kN → N
        // A corner with no entry counts as 0 N, so a wheel first seen already loaded at 150 N or
        // more is treated as a touchdown.
        double before = LOAD.getOrDefault(key, 0.0); // load from the previous tick
        LOAD.put(key, load);
        double radius = wheel.spec().tyre().radiusM();
        // Hub at the current compression, moved down one tyre radius in part space, then turned
        // into a world point.
        Vec3d contact = v.partPoint(
                p, wheel.hub(compression).subtract(new Vec3d(0, radius, 0)), 1.0f);
        // Contact in fluid: no mark; spray is thrown off the tyre instead.
        BlockPos below = BlockPos.containing(contact.x(), contact.y() - 0.05, contact.z());
        // Fluid is tested 0.05 above the contact point, while ground is taken 0.05 below it.
        if (!level.getFluidState(BlockPos.containing(contact.x(), contact.y() + 0.05, contact.z()))
                .isEmpty()) {
            GroundMarks.lift(key);
            if (speed > 2.0) {
                // Truncated count capped at 8. For example, 5.7 m/s gives 5 sprays, and anything
                // from 8 m/s up gives 8.
                int n = (int) Math.min(8.0, speed);
                for (int i = 0; i < n; i++) {
                    SprayRenderer.emit(
                            contact.x(),
                            contact.y() + 0.1,
                            contact.z(),
                            drift.x() * 10.0 + (level.random.nextDouble() - 0.5) * 2.0,
                            0.5 + speed * 0.12 * level.random.nextDouble(),
                            drift.z() * 10.0 + (level.random.nextDouble() - 0.5) * 2.0,
                            contact.y() - 0.2);
                }
            }
            // `LOAD` is already updated, so a wheel leaving fluid compares against its in-fluid
            // load.
            return;
        }
        BlockState state = level.getBlockState(below);
        GroundEffects.Ground ground = GroundEffects.ground(
                BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        // The ground counts as wet when it is raining at the block above the ground block.
        boolean wet = level.isRainingAt(below.above());
        GroundEffects.Effect effect = GroundEffects.of(ground, wet, slip, load, speed);

        // Ground mark under the tyre, lifted when the ground leaves none.
        if (effect.markArgb() != 0) {
            // Mark width is 85% of the tyre section width, at least 0.08. For example, a 0.2 m
            // section gives 0.17. The mark sits on the top face of the block below.
            double width = wheel.spec().tyre().spec().sectionWidthM();
            GroundMarks.mark(
                    key,
                    new Vec3(contact.x(), below.getY() + 1.0, contact.z()),
                    Math.max(0.08, 0.85 * width),
                    effect.markArgb(),
                    effect.markLifeS());
        } else {
            GroundMarks.lift(key);
        }

        // Touchdown: load crossing 150 N since the previous tick. Fast arrivals get a burst
        // computed as if the wheel slipped at full speed.
        double burst = 0.0;
        // For example, 80 N last tick and 900 N now counts as touchdown; 200 N then 900 N does
        // not.
        if (before < 150.0 && load >= 150.0) {
            if (speed > TOUCHDOWN_MPS) {
                // Speed is passed in as the slip, and load is raised to at least 3000 N. If that
                // gives nothing, the normal effect stands and `burst` stays 0.
                GroundEffects.Effect spin = GroundEffects.of(
                        ground, wet, speed, Math.max(load, 3000.0), speed);
                if (spin.any()) {
                    effect = spin;
                    burst = 0.6;
                }
            }
        }
        if (!effect.any()) return;
        // The section width, not the radius, is used as the scatter box size for every emitter
        // below.
        double r = wheel.spec().tyre().spec().sectionWidthM();
        Vec3d at = contact.add(new Vec3d(0.0, 0.08, 0.0));
        Vec3d slow = drift.scale(0.3);
        // Tyre smoke.
        emit(
                level,
                key + "#t",
                at,
                r,
                slow.add(new Vec3d(0, 0.015, 0)),
                HdfvParticles.TYRE_SMOKE.get(),
                effect.smoke(),
                burst,
                (float) Math.max(0.5, 2.5 * radius),
                0xC8E9E9E9,
                3.0f);
        // Dust, coloured like the block below.
        if (effect.dust() > 0.0) {
            // The map colour's RGB is ORed into the colour word with alpha 0x90.
            int colour = state.getMapColor(level, below).col;
            emit(
                    level,
                    key + "#d",
                    at,
                    r,
                    drift.scale(0.4).add(new Vec3d(0, 0.03, 0)),
                    HdfvParticles.DUST.get(),
                    effect.dust(),
                    burst,
                    (float) Math.max(0.4, 2.0 * radius),
                    0x90000000 | colour,
                    2.5f);
            // Occasional block chunk.
            if (level.random.nextDouble() < Math.min(1.0, 0.3 * effect.dust() / 20.0)) {
                // The chance is 0.3·dust/20, capped at 1; a dust rate of 20 gives 30% per tick.
                level.addParticle(
                        new BlockParticleOption(ParticleTypes.BLOCK, state),
                        at.x(),
                        at.y(),
                        at.z(),
                        drift.x() * 0.5,
                        0.12,
                        drift.z() * 0.5);
            }
        }
        // Mud chunks.
        emit(
                level,
                key + "#m",
                at,
                r,
                drift.scale(0.5).add(new Vec3d(0, 0.18, 0)),
                HdfvParticles.MUD.get(),
                effect.mud(),
                burst,
                0.07f,
                0xFF3B2A1A,
                1.2f);
        // Snow puffs.
        emit(
                level,
                key + "#s",
                at,
                r,
                drift.scale(0.4).add(new Vec3d(0, 0.06, 0)),
                HdfvParticles.SNOW_PUFF.get(),
                effect.snow(),
                burst,
                (float) Math.max(0.3, 1.6 * radius),
                0xD8FFFFFF,
                1.6f);
        // Road spray at the contact point.
        emit(
                level,
                key + "#w",
                at.add(new Vec3d(0.0, 0.1, 0.0)),
                r,
                drift.scale(0.6).add(new Vec3d(0, 0.04, 0)),
                HdfvParticles.ROAD_SPRAY.get(),
                effect.spray(),
                burst,
                (float) Math.max(0.5, 2.5 * radius),
                0x70D8DDE2,
                1.0f);
    }

    /// Accumulator emission: fractional amounts carry over between ticks, scaled up by `burst`;
    /// stops and clears the bank once the live particle count reaches the cap.
    private static void emit(
            ClientLevel level,
            String key,
            Vec3d point,
            double scatter,
            Vec3d velocity,
            ParticleType<HdfvParticles.Options> type,
            double perSecond,
            double burst,
            float size,
            int colour,
            float life) {
        // Written as a negation so NaN is rejected as well as zero and negatives.
        if (!(perSecond > 0.0)) return;
        double[] owed = OWED.computeIfAbsent(key, k -> new double[1]);
        // When `burst` is 0, the factor 0.05 turns a rate per second into a per-tick share at 20
        // ticks per second: 20/s adds 1 per tick. A landing burst of 0.6 adds 12 at once for the
        // same rate.
        owed[0] += Math.min(64.0, perSecond) * Math.max(0.05, burst);
        HdfvParticles.Options options = new HdfvParticles.Options(type, size, colour, life);
        RandomSource random = level.random;
        // The whole part of the debt is emitted and the fraction carries to later ticks. For
        // example, 0.4 per tick emits on every third tick or so.
        while (owed[0] >= 1.0) {
            owed[0] -= 1.0;
            // Once the shared live count reaches 1500, the debt is dropped rather than saved, so
            // no backlog floods out when the count falls.
            if (ExhaustParticle.LIVE.get() >= 1500) {
                owed[0] = 0.0;
                return;
            }
            // Faster emitters get a wider velocity jitter. Position and velocity offsets in Y only
            // go upward.
            double spread = 0.04 + 0.1 * velocity.length();
            level.addParticle(
                    options,
                    point.x() + (random.nextDouble() - 0.5) * scatter,
                    point.y() + random.nextDouble() * 0.5 * scatter,
                    point.z() + (random.nextDouble() - 0.5) * scatter,
                    velocity.x() + (random.nextDouble() - 0.5) * spread,
                    velocity.y() + random.nextDouble() * 0.5 * spread,
                    velocity.z() + (random.nextDouble() - 0.5) * spread);
        }
    }

    // Wheel effect range around the camera.
    static final double RANGE = 64.0;
    /**
     * Used as the half-size of the vehicle scan box around the player.
     */
    static final double WASH_RANGE = 96.0; // rotor downwash scans a little wider
}
