package dev.mcmod.hdfv.airport;

import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.part.air.RotorDesign;
import dev.mcmod.hdfv.part.air.WingDesign;

/** Which rules a craft flies under. A design's parts decide: a wing makes it a fixed-wing
 *  aircraft, a rotor a rotorcraft, and anything else taxis. */
public enum AircraftKind {
    FIXED_WING,
    ROTORCRAFT,
    GROUND;

    /** Whether it leaves the ground. */
    public boolean flies() {
        return this != GROUND;
    }

    /**
     * A wing anywhere wins over any rotor, whatever order the parts come in; a design with
     * neither, or with no parts at all, is GROUND.
     */
    public static AircraftKind of(VehicleBlueprint blueprint) {
        boolean rotor = false;
        for (VehicleBlueprint.Entry e : blueprint.parts()) {
            PartDesign d = e.design();
            if (d instanceof WingDesign) return FIXED_WING;
            rotor |= d instanceof RotorDesign;
        }
        return rotor ? ROTORCRAFT : GROUND;
    }
}
