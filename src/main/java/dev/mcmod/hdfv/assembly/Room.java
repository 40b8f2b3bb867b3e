package dev.mcmod.hdfv.assembly;

import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.part.FloatDesign;
import dev.mcmod.hdfv.part.HullDesign;
import dev.mcmod.hdfv.part.PlaningHullDesign;
import dev.mcmod.hdfv.part.PropellerDesign;
import dev.mcmod.hdfv.part.air.AirPropellerDesign;
import dev.mcmod.hdfv.part.air.RotorDesign;
import dev.mcmod.hdfv.part.air.WingDesign;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.BodySettingsDesign;

/** The rooms a vehicle is built in: cars in the car factory, aircraft in the hangar, boats in the
 *  shipyard. */
public enum Room {
    CAR_FACTORY,
    HANGAR,
    SHIPYARD;

    /** The room a blueprint is built in. Anything with a wing, a rotor, an air propeller or an
     *  aircraft body is an aircraft, floats or not; otherwise anything with a hull, a float, a water
     *  screw or a boat body is a boat; everything else is a car. */
    public static Room of(VehicleBlueprint b) {
        boolean boat = false;
        for (var e : b.parts()) {
            if (aircraft(e.design())) return HANGAR;
            boat |= boat(e.design());
        }
        return boat ? SHIPYARD : CAR_FACTORY;
    }

    private static boolean aircraft(PartDesign d) {
        return d instanceof WingDesign || d instanceof RotorDesign || d instanceof AirPropellerDesign
                || d instanceof BodyDesign body
                        && body.settings().purpose() == BodySettingsDesign.Purpose.AIRCRAFT;
    }

    private static boolean boat(PartDesign d) {
        return d instanceof HullDesign || d instanceof PlaningHullDesign || d instanceof FloatDesign
                || d instanceof PropellerDesign
                || d instanceof BodyDesign body
                        && body.settings().purpose() == BodySettingsDesign.Purpose.BOAT;
    }
}
