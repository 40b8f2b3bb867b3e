/*
 * Maps each part-type string to the reader that builds that part's design from a Fields object,
 * calling aerocore's PartTypes.register once per type. Most readers are a design's static read
 * method. The turboprop and turboshaft types share ShaftTurbineDesign through two separate
 * readers, and gearboxes get one type per Gearboxes.Kind. The static registered flag is only
 * touched inside the synchronized register method, so a second call returns at once and startup
 * code may call it from more than one place.
 */
package dev.mcmod.hdfv.part;

import dev.mcmod.aerocore.api.vehicle.PartTypes;
import dev.mcmod.hdfv.part.air.AirPropellerDesign;
import dev.mcmod.hdfv.part.air.RotorDesign;
import dev.mcmod.hdfv.part.air.WingDesign;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.chassis.ChassisDesign;
import dev.mcmod.hdfv.part.component.ComponentDesign;
import dev.mcmod.hdfv.part.drive.GearboxDesign;
import dev.mcmod.hdfv.part.drive.Gearboxes;
import dev.mcmod.hdfv.part.drive.TransferCaseDesign;
import dev.mcmod.hdfv.part.engine.JetEngineDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.PulsejetDesign;
import dev.mcmod.hdfv.part.engine.RamjetDesign;
import dev.mcmod.hdfv.part.engine.ScramjetDesign;
import dev.mcmod.hdfv.part.engine.ShaftTurbineDesign;
import dev.mcmod.hdfv.part.engine.SolidRocketDesign;
import dev.mcmod.hdfv.part.engine.TurboRamjetDesign;
import dev.mcmod.hdfv.part.engine.TurbofanDesign;
import dev.mcmod.hdfv.part.truck.FifthWheelDesign;
import dev.mcmod.hdfv.part.truck.LandingLegsDesign;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.part.wheel.LandingGearDesign;

/**
 * Registers HDFV part types with aerocore's vehicle registry.
 */
public final class HdfvParts {
    /**
     * Set only after the last registration succeeds, and read and written only inside the
     * synchronized register.
     */
    private static boolean registered;

    /**
     * Holds static registration only, so it is never instantiated.
     */
    private HdfvParts() {}

    /** Idempotent. */
    public static synchronized void register() {
        // A call after a completed run returns here without calling PartTypes again.
        if (registered) {
            return;
        }
        PartTypes.register("hdfv:float", FloatDesign::read);
        // Hull, planing hull and motor register under their TYPE constants, the same strings their
        // type() methods return, so a design reports the key it was read under.
        PartTypes.register(HullDesign.TYPE, HullDesign::read);
        PartTypes.register(PlaningHullDesign.TYPE, PlaningHullDesign::read);
        PartTypes.register("hdfv:propeller", PropellerDesign::read);
        PartTypes.register("hdfv:control_surface", ControlSurfaceDesign::read);
        PartTypes.register("hdfv:box", BoxDesign::read);
        PartTypes.register(MotorDesign.TYPE, MotorDesign::read);
        PartTypes.register("hdfv:ballast", BallastDesign::read);
        PartTypes.register("hdfv:fuel_tank", FuelTankDesign::read);
        PartTypes.register("hdfv:seat", SeatDesign::read);

        // Engines.
        PartTypes.register("hdfv:piston_engine", PistonEngineDesign::read);
        PartTypes.register("hdfv:jet_engine", JetEngineDesign::read);
        PartTypes.register("hdfv:turbofan", TurbofanDesign::read);
        // Both shaft-turbine keys map to one design class through separate readers, so the key
        // alone picks the variant.
        PartTypes.register("hdfv:turboprop", ShaftTurbineDesign::readTurboprop);
        PartTypes.register("hdfv:turboshaft", ShaftTurbineDesign::readTurboshaft);

        // Lift surfaces and structure.
        PartTypes.register("hdfv:wing", WingDesign::read);
        PartTypes.register("hdfv:air_propeller", AirPropellerDesign::read);
        PartTypes.register("hdfv:rotor", RotorDesign::read);
        PartTypes.register("hdfv:body", BodyDesign::read);

        // Land vehicles.
        PartTypes.register("hdfv:chassis", ChassisDesign::read);
        PartTypes.register("hdfv:axle", AxleDesign::read);
        PartTypes.register("hdfv:landing_gear", LandingGearDesign::read);
        PartTypes.register("hdfv:fifth_wheel", FifthWheelDesign::read);
        PartTypes.register("hdfv:landing_legs", LandingLegsDesign::read);
        // Each gearbox kind gets its own key from GearboxDesign.typeOf. The lambda captures the
        // loop's kind, so its reader passes that kind to GearboxDesign.read along with the fields.
        // A kind added to the enum is registered with no change here.
        for (Gearboxes.Kind kind : Gearboxes.Kind.values()) {
            // One registered type per gearbox kind.
            PartTypes.register(GearboxDesign.typeOf(kind), fields -> GearboxDesign.read(kind, fields));
        }
        PartTypes.register("hdfv:transfer_case", TransferCaseDesign::read);

        // Further engines and components.
        PartTypes.register("hdfv:ramjet", RamjetDesign::read);
        PartTypes.register("hdfv:scramjet", ScramjetDesign::read);
        PartTypes.register("hdfv:pulsejet", PulsejetDesign::read);
        PartTypes.register("hdfv:solid_rocket", SolidRocketDesign::read);
        PartTypes.register("hdfv:turbo_ramjet", TurboRamjetDesign::read);
        PartTypes.register("hdfv:component", ComponentDesign::read);

        // Set last: if any register call above throws, the flag stays false and the next call runs
        // the whole sequence again.
        registered = true;
    }
}
