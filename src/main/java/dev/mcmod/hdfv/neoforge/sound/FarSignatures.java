/*
 * Builds a far-field sound signature for a vehicle part (a level from the engine sound model, the
 * ordinal of its far kind, and the engine rotor's revolutions per second) and registers `of` as
 * the provider with `FarSounds`. The compiled vehicle's sound model and engine rotor index are
 * cached per part in a weak map. The cache is rebuilt whenever `part.vehicle()` returns a
 * different object. Each call passes live part state to the model through the `Inputs` adapter.
 */
package dev.mcmod.hdfv.neoforge.sound;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.acoustics.Surface;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.neoforge.vehicle.FarSounds;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.sound.SoundInputs;
import dev.mcmod.hdfv.sound.VehicleSound;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Supplies far-field sound signatures for vehicles, caching the compiled
 * vehicle sound per vehicle until its compiled form changes.
 */
public final class FarSignatures {
    private FarSignatures() {
    }

    /**
     * `rotor` is the index from `VehicleSound.engineRotor`; a negative value means there is no
     * engine rotor, so the revolution rate becomes 0.
     */
    private record Known(Vehicle compiled, VehicleSound sound, int rotor) {}

    private static final Map<PartVehicle, Known> KNOWN = new WeakHashMap<>();

    public static void register() {
        FarSounds.provide(FarSignatures::of);
    }

    public static FarSounds.Signature of(PartVehicle part) {
        Vehicle compiled = part.vehicle();
        if (compiled == null) {
            return null;
        }
        Known known = KNOWN.get(part);
        // Compares by identity, so a newly compiled vehicle object rebuilds the entry even if it
        // is equal to the old one.
        if (known == null || known.compiled() != compiled) {
            // The seed XORs both halves of the part's UUID, so a rebuild for the same part gets
            // the same seed.
            known = new Known(
                    compiled,
                    VehicleSound.of(compiled, part.getUUID().getLeastSignificantBits()
                            ^ part.getUUID().getMostSignificantBits()),
                    VehicleSound.engineRotor(compiled)
            );
            KNOWN.put(part, known);
        }
        if (known.sound() == null) {
            return null;
        }

        // The signature's level is whatever `updateEngines` returns for the current inputs, and
        // this call comes before `farKind` is read.
        double db = known.sound().updateEngines(new Inputs(part));
        VehicleSound.Far kind = known.sound().farKind();
        if (kind == null) {
            return null;
        }
        // Divides the rotor speed by 2π and drops its sign; for example, a speed of −4π gives 2.
        double rev = known.rotor() >= 0
                ? Math.abs(part.rotorSpeed(known.rotor())) / (2 * Math.PI)
                : 0;
        return new FarSounds.Signature(db, kind.ordinal(), rev);
    }

    /**
     * Adapts the part to `SoundInputs` for the sound model. Surfaces are always ROCK and `wet` is
     * always false.
     */
    private record Inputs(PartVehicle part) implements SoundInputs {
        @Override
        public double shown(String partId, int index) {
            return part.shown(partId, index, 1.0F);
        }

        @Override
        public double rotorSpeed(int rotor) {
            return part.rotorSpeed(rotor);
        }

        @Override
        public double input(String partId, String role) {
            return part.input(partId, role);
        }

        @Override
        public double control(String channel) {
            return part.controls().getOrDefault(channel, 0.0);
        }

        @Override
        public Vec3d velocity() {
            return part.velocity();
        }

        @Override
        public Surface surface(String partId, int wheel) {
            return Surface.ROCK;
        }

        @Override
        public boolean wet() {
            return false;
        }

        @Override
        public boolean inWater() {
            return part.isInWater();
        }
    }
}
