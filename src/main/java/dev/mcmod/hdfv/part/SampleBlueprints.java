package dev.mcmod.hdfv.part;

import dev.mcmod.aerocore.api.HullModel;
import dev.mcmod.aerocore.api.TestHull;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Binding;
import dev.mcmod.aerocore.api.vehicle.Connection;
import dev.mcmod.aerocore.api.vehicle.MassSpec;
import dev.mcmod.aerocore.api.vehicle.Material;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.assembly.AutoWiring;
import dev.mcmod.hdfv.assembly.SampleLayouts;
import dev.mcmod.hdfv.part.air.SampleAirframes;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.SampleBodies;
import dev.mcmod.hdfv.part.engine.EngineMaterial;
import dev.mcmod.hdfv.part.engine.SampleEngines;
import dev.mcmod.hdfv.part.engine.SampleJets;

import java.util.List;
import java.util.Map;

/**
 * The reference vehicle templates: boats, test stands, the seaplane, the
 * helicopter and the sedan.
 */
public final class SampleBlueprints {
    /**
     * X position in the seaplane's frame where the rear of module 1 of each float ends up.
     * seaplane() subtracts the float's own moduleRearX(1) from this to get the mount x.
     */
    public static final double FLOAT_X = 2.2;

    /**
     * Holder of static factories only; not instantiable.
     */
    private SampleBlueprints() {}

    /** Every reference template, keyed by its vehicle token. */
    public static Map<String, VehicleBlueprint> all() {
        // Map.ofEntries rejects a duplicate key with an IllegalArgumentException and returns an
        // unmodifiable map with no fixed iteration order. Every call builds each blueprint afresh.
        // Keys are the tokens, and the blueprint names inside may differ: "engineboat" maps to one
        // named "engine boat".
        return Map.ofEntries(
            Map.entry("platform", platform()),
            Map.entry("launch", launch()),
            Map.entry("cruiser", cruiser()),
            Map.entry("engineboat", engineBoat()),
            Map.entry("jetboat", jetBoat()),
            Map.entry("fanboat", fanBoat()),
            Map.entry("turbineboat", turbineBoat()),
            Map.entry("seaplane", seaplane()),
            Map.entry("helicopter", helicopter()),
            Map.entry("pulsejetboat", pulsejetBoat()),
            Map.entry("boosterstand", boosterStand()),
            Map.entry("jetstand", jetStand()),
            Map.entry("sedan", sedan())
        );
    }

    /**
     * The sedan: the {@link SampleLayouts#sedan()} layout with its controls
     * wired automatically.
     */
    public static VehicleBlueprint sedan() {
        return AutoWiring.wire(SampleLayouts.sedan());
    }

    /**
     * The platform: four steel floats under a frame, ballast below, and a
     * 3 kW motor driving a screw with a rudder behind it.
     */
    public static VehicleBlueprint platform() {
        // One design instance is shared by all four float entries, so the floats are identical.
        // Give an entry its own design to vary one.
        PartDesign float1 = new FloatDesign("steel float", 0.45, MassSpec.shell(Material.STEEL, 0.004));
        // Connections name entries by id, so "motor", "screw" and "rudder" must match the entry
        // ids above. The rudder sits 0.25 m aft of the screw at the same height (x -1.4 against
        // -1.65, both at y -0.4), and the slipstream link pairs those two.
        return new VehicleBlueprint(
            "platform",
            List.of(
                new VehicleBlueprint.Entry("float_fl", float1, Mount.at(new Vec3d(0.85, 0.0, -0.85))),
                new VehicleBlueprint.Entry("float_fr", float1, Mount.at(new Vec3d(0.85, 0.0, 0.85))),
                new VehicleBlueprint.Entry("float_al", float1, Mount.at(new Vec3d(-0.85, 0.0, -0.85))),
                new VehicleBlueprint.Entry("float_ar", float1, Mount.at(new Vec3d(-0.85, 0.0, 0.85))),
                new VehicleBlueprint.Entry("frame", new BoxDesign("frame", new Vec3d(2.2, 0.1, 2.2), 1.17, false, 2, MassSpec.given(300.0)),
                    Mount.at(new Vec3d(0.0, 0.5, 0.0))),
                new VehicleBlueprint.Entry("ballast", new BallastDesign("ballast", 200.0), Mount.at(new Vec3d(0.0, -0.35, 0.0))),
                new VehicleBlueprint.Entry("motor", new MotorDesign("3 kW motor", 40.0, 3000.0, 3000.0, 0.004, 0.9, 15.0),
                    Mount.at(new Vec3d(-1.1, 0.3, 0.0)),
                    List.of(Binding.of("throttle", "throttle"))),
                new VehicleBlueprint.Entry("screw", new PropellerDesign("B3-65", 0.3, 3, 0.65, 1.0, 0.18, 0.1, MassSpec.solid(Material.BRONZE)),
                    Mount.at(new Vec3d(-1.4, -0.4, 0.0))),
                new VehicleBlueprint.Entry("rudder", new ControlSurfaceDesign("rudder", 0.25, 0.35, 35.0, true, 0.15, MassSpec.solid(Material.STEEL)),
                    Mount.at(new Vec3d(-1.65, -0.4, 0.0)),
                    List.of(Binding.of("deflection", "rudder"))),
                new VehicleBlueprint.Entry("seat", new SeatDesign("seat", 5.0), Mount.at(new Vec3d(0.0, 0.55, 0.0)))
            ),
            List.of(
                new Connection.Shaft("motor", "screw", 1.0, 0.97),
                new Connection.Slipstream("screw", "rudder")
            )
        );
    }

    /**
     * The launch: a 6 m Fridsma planing hull driven by a 60 kW motor and a
     * four-blade bronze screw, with a steel rudder in the wash, fittings
     * ballast and a helm seat.
     */
    public static VehicleBlueprint launch() {
        // As in every template here, connection endpoints are entry ids. Renaming an entry means
        // renaming it in the connection list too.
        return new VehicleBlueprint(
            "launch",
            List.of(
                new VehicleBlueprint.Entry("hull", new PlaningHullDesign("fridsma hull", 6.0, 1.2, 20.0, 0.75, 48, 6,
                    MassSpec.given(880.0)), Mount.ORIGIN),
                new VehicleBlueprint.Entry("motor",
                    new MotorDesign("60 kW motor", 250.0, 60000.0, 4000.0, 0.05, 0.94, 60.0),
                    Mount.at(new Vec3d(1.2, 0.25, 0.0)), List.of(Binding.of("throttle", "throttle"))),
                new VehicleBlueprint.Entry("screw",
                    new PropellerDesign("B4-70 P/D 1.4", 0.35, 4, 0.7, 1.4, 0.18, 0.1, MassSpec.solid(Material.BRONZE)),
                    Mount.at(new Vec3d(-0.25, -0.2, 0.0))),
                new VehicleBlueprint.Entry("rudder",
                    new ControlSurfaceDesign("rudder", 0.22, 0.32, 35.0, true, 0.15, MassSpec.solid(Material.STEEL)),
                    Mount.at(new Vec3d(-0.5, -0.22, 0.0)),
                    List.of(Binding.of("deflection", "rudder"))),
                new VehicleBlueprint.Entry("ballast", new BallastDesign("fittings", 80.0), Mount.at(new Vec3d(2.2, 0.3, 0.0))),
                new VehicleBlueprint.Entry("seat", new SeatDesign("helm", 10.0), Mount.at(new Vec3d(2.0, 0.35, 0.0)))
            ),
            List.of(
                new Connection.Shaft("motor", "screw", 1.5, 0.96),
                new Connection.Slipstream("screw", "rudder")
            )
        );
    }

    /**
     * The cruiser: the {@link TestHull} hull at 1050 kg, driven by a 10 kW
     * motor and a bronze screw astern, with a rudder in the wash, keel
     * ballast and a helm seat.
     */
    public static VehicleBlueprint cruiser() {
        // Same test hull as the other boats except the given mass: 1050 kg here against 1000 kg
        // elsewhere, both placed at TestHull.CENTER_OF_MASS.
        HullDesign hull = new HullDesign("test hull", HullModel.Type.SURFACE, HullDesign.stationsOf(TestHull.HULL),
            1200.0, 0.0, 6, new MassSpec.Given(1050.0, TestHull.CENTER_OF_MASS));
        return new VehicleBlueprint(
            "cruiser",
            List.of(
                new VehicleBlueprint.Entry("hull", hull, Mount.ORIGIN),
                new VehicleBlueprint.Entry("motor",
                    new MotorDesign("10 kW motor", 60.0, 10000.0, 3000.0, 0.01, 0.92, 30.0),
                    Mount.at(new Vec3d(-2.2, -0.1, 0.0)), List.of(Binding.of("throttle", "throttle"))),
                new VehicleBlueprint.Entry("screw",
                    new PropellerDesign("B3-65", 0.4, 3, 0.65, 1.0, 0.18, 0.1, MassSpec.solid(Material.BRONZE)),
                    Mount.at(new Vec3d(-3.15, -0.38, 0.0))),
                new VehicleBlueprint.Entry("rudder",
                    new ControlSurfaceDesign("rudder", 0.3, 0.5, 35.0, true, 0.15, MassSpec.solid(Material.STEEL)),
                    Mount.at(new Vec3d(-3.45, -0.42, 0.0)),
                    List.of(Binding.of("deflection", "rudder"))),
                new VehicleBlueprint.Entry("ballast", new BallastDesign("keel ballast", 100.0), Mount.at(new Vec3d(0.0, -0.3, 0.0))),
                new VehicleBlueprint.Entry("seat", new SeatDesign("helm", 10.0), Mount.at(new Vec3d(-1.5, 0.45, 0.0)))
            ),
            List.of(
                new Connection.Shaft("motor", "screw", 2.0, 0.97),
                new Connection.Slipstream("screw", "rudder")
            )
        );
    }

    /**
     * The engine boat: the test hull with a {@link SampleEngines#inlineFour()}
     * engine driving the screw, a rudder in the wash, keel ballast, a
     * gasoline tank and a helm seat.
     */
    public static VehicleBlueprint engineBoat() {
        // The engine is a shared sample engine rather than an inline MotorDesign. Its shaft to the
        // screw uses 3.0 where the electric cruiser uses 2.0, and the keel ballast drops to 60 kg
        // from 100 kg.
        HullDesign hull = new HullDesign("test hull", HullModel.Type.SURFACE, HullDesign.stationsOf(TestHull.HULL),
            1200.0, 0.0, 6, new MassSpec.Given(1000.0, TestHull.CENTER_OF_MASS));
        return new VehicleBlueprint(
            "engine boat",
            List.of(
                new VehicleBlueprint.Entry("hull", hull, Mount.ORIGIN),
                new VehicleBlueprint.Entry("engine", SampleEngines.inlineFour(), Mount.at(new Vec3d(-1.5, 0.76, 0.0)),
                    List.of(Binding.of("throttle", "throttle"))),
                new VehicleBlueprint.Entry("screw",
                    new PropellerDesign("B3-65", 0.4, 3, 0.65, 1.0, 0.18, 0.1, MassSpec.solid(Material.BRONZE)),
                    Mount.at(new Vec3d(-3.15, -0.38, 0.0))),
                new VehicleBlueprint.Entry("rudder",
                    new ControlSurfaceDesign("rudder", 0.3, 0.5, 35.0, true, 0.15, MassSpec.solid(Material.STEEL)),
                    Mount.at(new Vec3d(-3.45, -0.42, 0.0)),
                    List.of(Binding.of("deflection", "rudder"))),
                new VehicleBlueprint.Entry("ballast", new BallastDesign("keel ballast", 60.0), Mount.at(new Vec3d(0.0, -0.3, 0.0))),
                new VehicleBlueprint.Entry("tank", FuelTankDesign.car("gasoline"), Mount.at(new Vec3d(-0.4, -0.1, 0.0))),
                new VehicleBlueprint.Entry("seat", new SeatDesign("helm", 10.0), Mount.at(new Vec3d(-0.6, 0.45, 0.0)))
            ),
            List.of(
                new Connection.Shaft("engine", "screw", 3.0, 0.97),
                new Connection.Slipstream("screw", "rudder")
            )
        );
    }

    /**
     * The jet boat: the test hull pushed by a {@link SampleEngines#turbojet()},
     * with a rudder, keel ballast, a kerosene tank and a helm seat.
     */
    public static VehicleBlueprint jetBoat() {
        // There is no screw here, so there is no shaft and no slipstream link. The connection list
        // is empty and the rudder has no slipstream source.
        HullDesign hull = new HullDesign("test hull", HullModel.Type.SURFACE, HullDesign.stationsOf(TestHull.HULL),
            1200.0, 0.0, 6, new MassSpec.Given(1000.0, TestHull.CENTER_OF_MASS));
        return new VehicleBlueprint(
            "jet boat",
            List.of(
                new VehicleBlueprint.Entry("hull", hull, Mount.ORIGIN),
                new VehicleBlueprint.Entry("jet", SampleEngines.turbojet(), Mount.at(new Vec3d(-1.6, 0.75, 0.0)),
                    List.of(Binding.of("throttle", "throttle"))),
                new VehicleBlueprint.Entry("rudder",
                    new ControlSurfaceDesign("rudder", 0.3, 0.5, 35.0, true, 0.15, MassSpec.solid(Material.STEEL)),
                    Mount.at(new Vec3d(-3.45, -0.42, 0.0)),
                    List.of(Binding.of("deflection", "rudder"))),
                new VehicleBlueprint.Entry("ballast", new BallastDesign("keel ballast", 120.0), Mount.at(new Vec3d(0.0, -0.3, 0.0))),
                new VehicleBlueprint.Entry("tank", FuelTankDesign.car("kerosene"), Mount.at(new Vec3d(-0.4, -0.1, 0.0))),
                new VehicleBlueprint.Entry("seat", new SeatDesign("helm", 10.0), Mount.at(new Vec3d(-0.5, 0.45, 0.0)))
            ),
            List.of()
        );
    }

    /**
     * The booster stand: a heavy box holding the APCP booster and the KNSB
     * motor side by side, both bound to the fire control.
     */
    public static VehicleBlueprint boosterStand() {
        // Both motors take their fire input from the same "fire" control, so one control fires
        // both. They sit 0.25 m either side of the centreline in z.
        return new VehicleBlueprint(
            "booster stand",
            List.of(
                new VehicleBlueprint.Entry("stand",
                    new BoxDesign("stand", new Vec3d(1.6, 0.6, 1.0), 1.05, true, 2, MassSpec.given(9000.0)),
                    Mount.ORIGIN),
                new VehicleBlueprint.Entry("apcp", SampleJets.apcpBooster(), Mount.at(new Vec3d(0.0, 0.39, -0.25)),
                    List.of(Binding.of("fire", "fire"))),
                new VehicleBlueprint.Entry("knsb", SampleJets.knsbMotor(), Mount.at(new Vec3d(0.0, 0.37, 0.25)),
                    List.of(Binding.of("fire", "fire")))
            ),
            List.of()
        );
    }

    /**
     * The jet stand: the J79 on a heavy box stand, fed from a kerosene tank
     * inside the stand.
     */
    public static VehicleBlueprint jetStand() {
        // The stand's given mass is 150000 kg. The tank is an explicit FuelTankDesign mounted low
        // in the stand rather than the car tank the boats use.
        return new VehicleBlueprint(
            "jet stand",
            List.of(
                new VehicleBlueprint.Entry("stand",
                    new BoxDesign("stand", new Vec3d(4.0, 0.8, 1.4), 1.05, true, 2, MassSpec.given(150000.0)),
                    Mount.ORIGIN),
                // The J79 on top of the stand, with throttle and reheat controls.
                new VehicleBlueprint.Entry("jet", SampleJets.j79(), Mount.at(new Vec3d(0.0, 1.05, 0.0)),
                    List.of(Binding.of("throttle", "throttle"), Binding.of("reheat", "reheat"))),
                new VehicleBlueprint.Entry("tank",
                    new FuelTankDesign("stand tank", 1.5, 1.0, 0.6, 0.002, EngineMaterial.STEEL_1045, "kerosene", 1.0),
                    Mount.at(new Vec3d(0.0, 0.1, 0.0)))
            ),
            List.of()
        );
    }

    /**
     * The pulsejet boat: the test hull pushed by the Argus pulsejet, with a rudder, keel ballast,
     * a gasoline tank and a helm seat. Like the other jet-driven boats it has no connections.
     */
    public static VehicleBlueprint pulsejetBoat() {
        HullDesign hull = new HullDesign("test hull", HullModel.Type.SURFACE, HullDesign.stationsOf(TestHull.HULL),
            1200.0, 0.0, 6, new MassSpec.Given(1000.0, TestHull.CENTER_OF_MASS));
        return new VehicleBlueprint(
            "pulsejet boat",
            List.of(
                new VehicleBlueprint.Entry("hull", hull, Mount.ORIGIN),
                // The Argus pulsejet above the deck, with throttle and start controls.
                new VehicleBlueprint.Entry("pulsejet", SampleJets.argus(), Mount.at(new Vec3d(-1.2, 0.9, 0.0)),
                    List.of(Binding.of("throttle", "throttle"), Binding.of("start", "start"))),
                new VehicleBlueprint.Entry("rudder",
                    new ControlSurfaceDesign("rudder", 0.3, 0.5, 35.0, true, 0.15, MassSpec.solid(Material.STEEL)),
                    Mount.at(new Vec3d(-3.45, -0.42, 0.0)),
                    List.of(Binding.of("deflection", "rudder"))),
                new VehicleBlueprint.Entry("ballast", new BallastDesign("keel ballast", 120.0), Mount.at(new Vec3d(0.0, -0.3, 0.0))),
                new VehicleBlueprint.Entry("tank", FuelTankDesign.car("gasoline"), Mount.at(new Vec3d(-0.4, -0.1, 0.0))),
                new VehicleBlueprint.Entry("seat", new SeatDesign("helm", 10.0), Mount.at(new Vec3d(0.4, 0.45, 0.0)))
            ),
            List.of()
        );
    }

    /**
     * The fan boat: the test hull pushed by
     * {@link SampleEngines#businessTurbofan()}, with a rudder, keel ballast,
     * a kerosene tank and a helm seat.
     */
    public static VehicleBlueprint fanBoat() {
        // Same layout as the jet boat, with the turbofan mounted at y 0.8 instead of 0.75.
        HullDesign hull = new HullDesign("test hull", HullModel.Type.SURFACE, HullDesign.stationsOf(TestHull.HULL),
            1200.0, 0.0, 6, new MassSpec.Given(1000.0, TestHull.CENTER_OF_MASS));
        return new VehicleBlueprint(
            "fan boat",
            List.of(
                new VehicleBlueprint.Entry("hull", hull, Mount.ORIGIN),
                new VehicleBlueprint.Entry("fan", SampleEngines.businessTurbofan(), Mount.at(new Vec3d(-1.6, 0.8, 0.0)),
                    List.of(Binding.of("throttle", "throttle"))),
                new VehicleBlueprint.Entry("rudder",
                    new ControlSurfaceDesign("rudder", 0.3, 0.5, 35.0, true, 0.15, MassSpec.solid(Material.STEEL)),
                    Mount.at(new Vec3d(-3.45, -0.42, 0.0)),
                    List.of(Binding.of("deflection", "rudder"))),
                new VehicleBlueprint.Entry("ballast", new BallastDesign("keel ballast", 120.0), Mount.at(new Vec3d(0.0, -0.3, 0.0))),
                new VehicleBlueprint.Entry("tank", FuelTankDesign.car("kerosene"), Mount.at(new Vec3d(-0.4, -0.1, 0.0))),
                new VehicleBlueprint.Entry("seat", new SeatDesign("helm", 10.0), Mount.at(new Vec3d(-0.5, 0.45, 0.0)))
            ),
            List.of()
        );
    }

    /**
     * The turbine boat: the test hull with {@link SampleEngines#turboshaft}
     * driving the screw, a rudder in the wash, keel ballast, a kerosene tank
     * and a helm seat.
     */
    public static VehicleBlueprint turbineBoat() {
        // The turboshaft sits low, at y 0.1. Its shaft to the screw uses 14.0, against 3.0 for the
        // piston engine boat.
        HullDesign hull = new HullDesign("test hull", HullModel.Type.SURFACE, HullDesign.stationsOf(TestHull.HULL),
            1200.0, 0.0, 6, new MassSpec.Given(1000.0, TestHull.CENTER_OF_MASS));
        return new VehicleBlueprint(
            "turbine boat",
            List.of(
                new VehicleBlueprint.Entry("hull", hull, Mount.ORIGIN),
                new VehicleBlueprint.Entry("engine", SampleEngines.turboshaft(), Mount.at(new Vec3d(-1.6, 0.1, 0.0)),
                    List.of(Binding.of("throttle", "throttle"))),
                new VehicleBlueprint.Entry("screw",
                    new PropellerDesign("B3-65", 0.4, 3, 0.65, 1.0, 0.18, 0.1, MassSpec.solid(Material.BRONZE)),
                    Mount.at(new Vec3d(-3.15, -0.38, 0.0))),
                new VehicleBlueprint.Entry("rudder",
                    new ControlSurfaceDesign("rudder", 0.3, 0.5, 35.0, true, 0.15, MassSpec.solid(Material.STEEL)),
                    Mount.at(new Vec3d(-3.45, -0.42, 0.0)),
                    List.of(Binding.of("deflection", "rudder"))),
                new VehicleBlueprint.Entry("ballast", new BallastDesign("keel ballast", 120.0), Mount.at(new Vec3d(0.0, -0.3, 0.0))),
                new VehicleBlueprint.Entry("tank", FuelTankDesign.car("kerosene"), Mount.at(new Vec3d(-0.4, -0.1, 0.0))),
                new VehicleBlueprint.Entry("seat", new SeatDesign("helm", 10.0), Mount.at(new Vec3d(-1.0, 0.45, 0.0)))
            ),
            List.of(
                // Reduction gear between the turboshaft and the screw, and
                // the wash over the rudder.
                new Connection.Shaft("engine", "screw", 14.0, 0.97),
                new Connection.Slipstream("screw", "rudder")
            )
        );
    }

    /**
     * The seaplane: two float bodies, the fuselage above them, a wing with
     * flap and aileron controls, a turboprop driving a propeller, a
     * tailplane and fin, and a water rudder on each float.
     */
    public static VehicleBlueprint seaplane() {
        // Both floats share one body design, and the mount x comes from that design's module
        // layout rather than a fixed number. If moduleRearX(1) were 1.0, both floats would mount
        // at x = 1.2.
        BodyDesign floatBody = SampleBodies.seaplaneFloat();
        // Mount the floats so the rear of their module 1 sits at x = 2.2.
        double step = floatBody.shape().moduleRearX(1);
        // The propeller and engine both attach to the fuselage "engine" slot. The engine is moved
        // 1.6 m aft of it while the propeller sits on the slot itself. The tailplane and fin
        // likewise share the "tail" slot at different offsets.
        return new VehicleBlueprint(
            "seaplane",
            List.of(
                new VehicleBlueprint.Entry("float_port", floatBody, Mount.at(new Vec3d(FLOAT_X - step, 0.0, -1.5))),
                new VehicleBlueprint.Entry("float_starboard", floatBody, Mount.at(new Vec3d(FLOAT_X - step, 0.0, 1.5))),
                new VehicleBlueprint.Entry("fuselage", SampleBodies.seaplaneFuselage(),
                    Mount.at(new Vec3d(-5.1, 1.15, 0.0))),
                new VehicleBlueprint.Entry("wing", SampleAirframes.seaplaneWing(),
                    Mount.on("fuselage", "wing", Mount.at(new Vec3d(-1.6, 0.0, 0.0))),
                    List.of(Binding.of("flap", "flap"), Binding.of("aileron", "roll"))),
                new VehicleBlueprint.Entry("engine", SampleEngines.turboprop(),
                    Mount.on("fuselage", "engine", Mount.at(new Vec3d(-1.6, 0.0, 0.0))),
                    List.of(Binding.of("throttle", "power"))),
                new VehicleBlueprint.Entry("propeller", SampleAirframes.turbopropPropeller(),
                    Mount.on("fuselage", "engine")),
                // Tailplane with an inverted elevator binding, and the fin
                // on the same tail slot, rolled -90 degrees to stand upright.
                new VehicleBlueprint.Entry("tailplane", SampleAirframes.tailplane(),
                    Mount.on("fuselage", "tail", Mount.at(new Vec3d(0.4, 0.0, 0.0))),
                    List.of(new Binding("elevator", "pitch", -1.0, 0.0))),
                new VehicleBlueprint.Entry("fin", SampleAirframes.fin(),
                    Mount.on("fuselage", "tail", new Mount(new Vec3d(0.6, 0.2, 0.0), 0.0, 0.0, -90.0)),
                    List.of(Binding.of("rudder", "rudder"))),
                waterRudder("float_port"),
                waterRudder("float_starboard")
            ),
            List.of(new Connection.Shaft("engine", "propeller", 1.0, 1.0))
        );
    }

    /** A water rudder on a float's rudder slot, bound to the rudder control. */
    private static VehicleBlueprint.Entry waterRudder(String floatId) {
        // The entry id comes from the float id by replacing "float", so "float_port" becomes
        // "water_rudder_port". String.replace swaps every occurrence. An id without "float" comes
        // back unchanged and would repeat the float's own id.
        return new VehicleBlueprint.Entry(floatId.replace("float", "water_rudder"),
            new ControlSurfaceDesign("water rudder", 0.25, 0.35, 30.0, true, 0.12, MassSpec.solid(Material.ALUMINIUM)),
            Mount.on(floatId, "rudder", Mount.at(new Vec3d(-0.1, -0.15, 0.0))),
            List.of(Binding.of("deflection", "rudder")));
    }

    /**
     * The helicopter: the helicopter fuselage on two skids, a turboshaft
     * driving the main rotor, and a tail rotor driven from the main rotor.
     */
    public static VehicleBlueprint helicopter() {
        // The engine and main rotor both hang on the "mast" slot, and the skids on "m3_bottom",
        // mirrored at z = ±1.1. The tail rotor shaft starts at "rotor", not "engine", so renaming
        // the rotor entry must be carried into both shafts.
        return new VehicleBlueprint(
            "helicopter",
            List.of(
                new VehicleBlueprint.Entry("fuselage", SampleBodies.helicopterFuselage(), Mount.at(new Vec3d(-9.2, 0.5, 0.0))),
                new VehicleBlueprint.Entry("skid_port", new BoxDesign("skid", new Vec3d(3.6, 0.12, 0.12), 1.0, false, 1, MassSpec.given(30.0)),
                    Mount.on("fuselage", "m3_bottom", Mount.at(new Vec3d(0.0, -0.44, -1.1)))),
                new VehicleBlueprint.Entry("skid_starboard", new BoxDesign("skid", new Vec3d(3.6, 0.12, 0.12), 1.0, false, 1, MassSpec.given(30.0)),
                    Mount.on("fuselage", "m3_bottom", Mount.at(new Vec3d(0.0, -0.44, 1.1)))),
                new VehicleBlueprint.Entry("engine", SampleEngines.turboshaft(), Mount.on("fuselage", "mast", Mount.at(new Vec3d(-1.4, 0.0, 0.0))),
                    List.of(Binding.of("throttle", "power"))),
                // The main rotor: collective, plus cyclic split into an
                // inverted pitch channel and a roll channel.
                new VehicleBlueprint.Entry("rotor", SampleAirframes.mainRotor(), Mount.on("fuselage", "mast", Mount.at(new Vec3d(-0.75, 0.9, 0.0))),
                    List.of(Binding.of("collective", "collective"),
                        new Binding("cyclicPitch", "pitch", -1.0, 0.0),
                        Binding.of("cyclicRoll", "roll"))),
                // The tail rotor on its slot, rolled 90 degrees, with its
                // collective bound to the rudder control.
                new VehicleBlueprint.Entry("tail_rotor", SampleAirframes.tailRotor(),
                    Mount.on("fuselage", "tail_rotor", new Mount(new Vec3d(0.2, 0.4, 0.05), 0.0, 0.0, 90.0)),
                    List.of(new Binding("collective", "rudder", -0.35, 0.55)))
            ),
            List.of(
                new Connection.Shaft("engine", "rotor", 81.0, 0.97, true),
                // The tail rotor is driven from the main rotor.
                new Connection.Shaft("rotor", "tail_rotor", 0.21680672268907564, 0.98)
            )
        );
    }
}
