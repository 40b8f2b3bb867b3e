package dev.mcmod.hdfv.assembly;

import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.part.SampleBlueprints;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.SampleBodies;
import dev.mcmod.hdfv.part.drive.GearboxDesign;
import dev.mcmod.hdfv.part.drive.SampleGearboxes;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.SampleEngines;
import dev.mcmod.hdfv.part.wheel.SampleWheels;

import java.util.List;
import java.util.Map;

/**
 * Sample blueprints: the part library's samples passed through {@link AutoWiring#stripped}, plus a sedan
 * laid out here.
 */
public final class SampleLayouts
{
    private SampleLayouts()
    {
    }

    /** Every sample blueprint by name. */
    public static Map<String, VehicleBlueprint> all()
    {
        // Map.of builds a new unmodifiable map on each call and rebuilds every blueprint; a
        // duplicate name would throw, and iteration order is unspecified.
        return Map.of(
            "seaplane", seaplane(),
            "helicopter", helicopter(),
            "launch", launch(),
            "sedan", sedan());
    }

    public static VehicleBlueprint seaplane()
    {
        return AutoWiring.stripped(SampleBlueprints.seaplane());
    }

    public static VehicleBlueprint helicopter()
    {
        return AutoWiring.stripped(SampleBlueprints.helicopter());
    }

    public static VehicleBlueprint launch()
    {
        return AutoWiring.stripped(SampleBlueprints.launch());
    }

    /** The sedan: sedan body, inline-four, six-speed automatic, front and rear axles. */
    public static VehicleBlueprint sedan()
    {
        BodyDesign body = SampleBodies.sedan();
        PistonEngineDesign engine = SampleEngines.inlineFour();
        GearboxDesign gearbox = SampleGearboxes.sixSpeedAutomatic();

        // The engine slides to fit the engine bay; the gearbox mounts behind it in the same bay.
        Mount fitted = Placing.slideToFit(body, "engine_bay", engine);
        // Child mounts name their parent by entry name, so "body" here must match the body entry's
        // name.
        return new VehicleBlueprint("sedan", List.of(
            new VehicleBlueprint.Entry("body", body, Mount.ORIGIN),
            new VehicleBlueprint.Entry("engine", engine, Mount.on("body", "engine_bay", fitted)),
            new VehicleBlueprint.Entry("gearbox", gearbox,
                Mount.on("body", "engine_bay", Placing.behind(engine, fitted, gearbox))),
            new VehicleBlueprint.Entry("front_axle", SampleWheels.sedanFront(), Mount.on("body", "front_axle")),
            new VehicleBlueprint.Entry("rear_axle", SampleWheels.sedanRear(), Mount.on("body", "rear_axle"))
        ), List.of());
    }
}
