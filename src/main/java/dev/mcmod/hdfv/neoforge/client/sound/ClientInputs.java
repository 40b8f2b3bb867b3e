/*
 * Gathers, once per call to at, a snapshot of the world around one vehicle for the sound engine:
 * the surface beneath it, whether it is wet, in water or under rain, and the level time in
 * seconds. The remaining queries read the held vehicle live on each call. at must run before any
 * getter, since v starts null and those methods dereference it. surface returns the same scanned
 * ground for every part and wheel.
 */
package dev.mcmod.hdfv.neoforge.client.sound;

import dev.mcmod.aerocore.api.ContactMaterial;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.acoustics.Surface;
import dev.mcmod.aerocore.neoforge.probe.BlockMaterials;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.aerocore.neoforge.vehicle.VehicleContacts;
import dev.mcmod.hdfv.sound.SoundInputs;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;

/**
 * SoundInputs on the client: the part code's view of the world around one
 * vehicle, gathered here once and offered to the engine.
 */
final class ClientInputs implements SoundInputs {
    private PartVehicle v;
    private Surface ground = Surface.ROCK;
    private boolean wet, inWater, raining;
    private double time;

    ClientInputs at(PartVehicle vehicle, ClientLevel level) {
        v = vehicle;
        // Ground under the hull: scan up to six blocks down for water or the
        // first solid block, and take that block's material.
        ground = Surface.OPEN;
        wet = false;
        // Game time counts ticks, and 0.05 s per tick gives seconds; for example, 40 ticks becomes
        // 2.0.
        time = level.getGameTime() * 0.05;
        BlockPos at = BlockPos.containing(vehicle.getX(), vehicle.getY(), vehicle.getZ());
        inWater = level.getFluidState(at).is(FluidTags.WATER)
                || level.getFluidState(at.below()).is(FluidTags.WATER);
        raining = level.isRainingAt(at.above(2));
        // The scan covers six blocks, from the one half a block above the vehicle downwards. If it
        // finds neither water nor a solid block, ground stays OPEN and wet stays false.
        BlockPos p = BlockPos.containing(vehicle.getX(), vehicle.getY() + 0.5, vehicle.getZ());
        for (int k = 0; k < 6; k++) {
            BlockState s = level.getBlockState(p);
            if (s.getFluidState().is(FluidTags.WATER)) {
                wet = true;
                ground = Surface.WATER;
                break;
            }
            // Blocks with an empty collision shape are skipped like air.
            if (!s.isAir() && !s.getCollisionShape(level, p).isEmpty()) {
                ground = Surface.of(BlockMaterials.of(s));
                // Solid ground counts as wet when rain falls on the block above it or that block
                // holds water.
                wet = level.isRainingAt(p.above()) || level.getBlockState(p.above())
                        .getFluidState().is(FluidTags.WATER);
                break;
            }
            p = p.below();
        }
        return this;
    }

    /**
     * The partial tick passed on is always 1.
     */
    @Override public double shown(String partId, int index) { return v.shown(partId, index, 1f); }
    @Override public double rotorSpeed(int rotor) { return v.rotorSpeed(rotor); }
    @Override public double input(String partId, String role) { return v.input(partId, role); }
    @Override public double control(String channel) { return v.controls().getOrDefault(channel, 0.0); }
    @Override public Vec3d velocity() { return v.velocity(); }
    @Override public Surface surface(String partId, int wheel) { return ground; }
    @Override public boolean wet() { return wet; }
    @Override public boolean inWater() { return inWater; }
    @Override public boolean raining() { return raining; }
    @Override public double time() { return time; }
    @Override public int blinkSeed() { return v.getUUID().hashCode(); }

    @Override
    public SoundInputs.Scrape scrape() {
        VehicleContacts.Scrape s = v.scrape();
        // With no contact there is no scrape. A material that does not resolve falls back to
        // STEEL.
        if (s == null) return null;
        ContactMaterial m = VehicleContacts.material(s.material());
        return new SoundInputs.Scrape(s.powerW(), s.slideMps(),
                m == null ? Surface.STEEL : Surface.of(m));
    }
}
