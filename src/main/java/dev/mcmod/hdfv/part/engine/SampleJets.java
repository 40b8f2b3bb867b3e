package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.SupersonicInlet;
import dev.mcmod.aerocore.api.engine.Turbojet;
import dev.mcmod.aerocore.api.propellant.SolidRocket;

/**
 * Engines of the real programmes, as designs rather than as loose numbers.
 */
public final class SampleJets {

    /**
     * Holds factories only and is never instantiated.
     */
    private SampleJets() {}

    /**
     * A ramjet of the class that flew the Bomarc interceptor, with a cone
     * inlet.
     */
    public static RamjetDesign bomarcRamjet() {
        // Each call builds a new design. Double.NaN as a part's last argument leaves its mass to
        // be estimated, as with the casing, nozzle and scram combustor records.
        return new RamjetDesign("ramjet BOMARC class",
                new SupersonicInletDesign("inlet", SupersonicInlet.Kind.CONE,
                        2.8, 2, 20.0, 0.95, 0.25, 1.5,
                        EngineMaterial.TITANIUM_6AL4V, Double.NaN),
                new RamCombustorDesign("combustor", 1.6, 1.5, 0.92, 2100.0, 2.0,
                        EngineMaterial.HASTELLOY_X, Double.NaN),
                new JetNozzleDesign("nozzle", true, 1.6, 0.97, 0.6,
                        EngineMaterial.HASTELLOY_X, Double.NaN),
                new RamControlDesign("control", "kerosene", 2.8, 18_000.0, 2_000.0,
                        1.05, 0.35, 1.5, Double.NaN));
    }

    /**
     * A kerosene-fuelled scramjet of the X-51 class with a fuel-cooled
     * combustor.
     */
    public static ScramjetDesign x51Scramjet() {
        // The combustor's area ratio of 2.0 and efficiency of 0.85 sit inside the ranges its check
        // reports against. It is fuel-cooled, so on kerosene wallsHold passes only up to a ram
        // temperature of 2,200 K.
        return new ScramjetDesign("scramjet X-51 class",
                new ScramInletDesign("inlet", 6.0, 2, 0.06, 8.0, 1.2, 0.97,
                        10.0, 1.6, EngineMaterial.INCONEL_718, Double.NaN),
                new ScramCombustorDesign("combustor", 1.0, 2.0, 0.0015, 0.85,
                        0.3, 2.5, 0.98, true,
                        EngineMaterial.INCONEL_718, Double.NaN),
                new ScramControlDesign("control", "kerosene", 1.0, true, 4.0, 6.0,
                        Double.NaN));
    }

    /**
     * A hydrogen-fuelled scramjet of the X-43 class.
     */
    public static ScramjetDesign hydrogenScramjet() {
        // The combustor matches ScramCombustorDesign.read's defaults exactly. wallsHold treats
        // cooling as unlimited only for the exact, case-sensitive fuel string "hydrogen".
        return new ScramjetDesign("scramjet X-43 class",
                new ScramInletDesign("inlet", 7.0, 2, 0.05, 10.0, 1.3, 0.97,
                        10.0, 1.2, EngineMaterial.INCONEL_718, Double.NaN),
                new ScramCombustorDesign("combustor", 1.0, 2.5, 0.0015, 0.9,
                        0.5, 3.0, 0.98, true,
                        EngineMaterial.INCONEL_718, Double.NaN),
                new ScramControlDesign("control", "hydrogen", 1.0, true, 5.0,
                        10.0, Double.NaN));
    }

    /**
     * The Argus As 014 — the pulsejet that drove the V-1 — run on gasoline.
     */
    public static PulsejetDesign argus() {
        return new PulsejetDesign("pulsejet Argus As 014",
                new PulseTubeDesign("tube", 0.58, 0.9, 1.0, 0.38, 1.75,
                        0.0025, EngineMaterial.STEEL_1045, Double.NaN),
                new PulseValveDesign("valve", false, 0.04, 5000.0, 200.0,
                        0.036, 0.004, 0.00045, EngineMaterial.SPRING_STEEL,
                        0.08, 0.15, true, Double.NaN),
                new PulseControlDesign("control", "gasoline", 0.35, 0.003, 0.9,
                        Double.NaN));
    }

    /**
     * A pulsejet of the Lockwood-Hiller kind, run on propane.
     */
    public static PulsejetDesign lockwood() {
        return new PulsejetDesign("pulsejet Lockwood-Hiller",
                new PulseTubeDesign("tube", 0.16, 0.3, 0.15, 0.08, 0.6,
                        0.001, EngineMaterial.STAINLESS_321, Double.NaN),
                new PulseValveDesign("valve", true, 0.04, 5000.0, 200.0,
                        0.036, 0.004, 0.00045, EngineMaterial.SPRING_STEEL,
                        0.08, 0.15, true, Double.NaN),
                new PulseControlDesign("control", "propane", 0.012, 0.003, 0.9,
                        Double.NaN));
    }

    /**
     * A small booster with KNSB sugar propellant in a stack of BATES
     * segments, in an aluminium casing.
     */
    public static SolidRocketDesign knsbMotor() {
        // A 3 mm casing wall at a factor of 1.5 and an expansion ratio of 8 pass their checks. The
        // 22 mm throat gives a 4.4 mm nozzle wall and a 0.062 m exit. The casing reports zero mass
        // until massFor is given the grain.
        return new SolidRocketDesign("booster KNSB",
                new GrainDesign("grain", "knsb", SolidRocket.GrainKind.BATES,
                        0.10, 0.040, 0.170, 3),
                new RocketCasingDesign("casing", EngineMaterial.ALUMINIUM_2024,
                        0.0030, 1.5, Double.NaN),
                new RocketNozzleDesign("nozzle", 0.022, 8.0, 12.0, 0.95,
                        EngineMaterial.STEEL_1045, Double.NaN),
                new BoosterDesign("booster", false, Double.NaN));
    }

    /**
     * An APCP booster — a stack of BATES segments in a steel casing, with a
     * graphite nozzle.
     */
    public static SolidRocketDesign apcpBooster() {
        // Here the 34 mm throat sets a 6.8 mm nozzle wall, well over the 3 mm floor, and a 0.096 m
        // exit.
        return new SolidRocketDesign("booster APCP",
                new GrainDesign("grain", "apcp", SolidRocket.GrainKind.BATES,
                        0.15, 0.050, 0.240, 4),
                new RocketCasingDesign("casing", EngineMaterial.STEEL_4340,
                        0.0030, 1.5, Double.NaN),
                new RocketNozzleDesign("nozzle", 0.034, 8.0, 12.0, 0.95,
                        EngineMaterial.GRAPHITE, Double.NaN),
                new BoosterDesign("booster", true, Double.NaN));
    }

    /**
     * A turbojet of the General Electric J79 class, with an afterburner.
     */
    public static JetEngineDesign j79() {
        return new JetEngineDesign("turbojet J79 class",
                new JetInletDesign("inlet", Turbojet.Inlet.PITOT, 0.5, 0.99, 0.3,
                        EngineMaterial.ALUMINIUM_7075, Double.NaN),
                // Seventeen axial stages
                new CompressorDesign("compressor", CompressorDesign.Kind.AXIAL,
                        17, 13.5, 77.0, 0.87, 0.2, 0.76, 0.4, 0.6, 7_685.0, 0,
                        EngineMaterial.TITANIUM_6AL4V, Double.NaN),
                new CombustorDesign("combustor", CombustorDesign.Flow.STRAIGHT,
                        0.05, 0.98, 0.8, 0.95,
                        EngineMaterial.INCONEL_718, Double.NaN),
                // Three turbine stages
                new TurbineDesign("turbine", 3, 0.88, 0.84, 0.0, 0.0, 0.99,
                        EngineMaterial.INCONEL_713C, Double.NaN),
                new JetNozzleDesign("nozzle", false, 1.0, 0.98, 0.5,
                        EngineMaterial.HASTELLOY_X, Double.NaN),
                new JetControlDesign("control", "kerosene", 1_210.0, 0.6, 1.0,
                        true, 0.3, 900.0, 0.12, 0.015, Double.NaN),
                new AfterburnerDesign("afterburner", true, 1_950.0, 0.9, 0.25,
                        1.8, 2.0, EngineMaterial.HASTELLOY_X, Double.NaN));
    }

    /**
     * A turbo-ramjet of the Pratt &amp; Whitney J58 class, the engine of the
     * SR-71: nine axial stages against the J79's seventeen, an afterburner,
     * and a bypass that carries air around the core.
     */
    public static TurboRamjetDesign j58() {
        return new TurboRamjetDesign("turbo-ramjet J58 class",
                // Cone inlet
                new SupersonicInletDesign("inlet", SupersonicInlet.Kind.CONE,
                        3.2, 2, 26.0, 0.95, 1.0, 3.0,
                        EngineMaterial.TITANIUM_6AL4V, Double.NaN),
                // Nine axial stages
                new CompressorDesign("compressor", CompressorDesign.Kind.AXIAL,
                        9, 8.5, 148.0, 0.87, 0.2, 1.02, 0.4, 0.6, 7_400.0, 0,
                        EngineMaterial.TITANIUM_6AL4V, Double.NaN),
                // One straight-flow combustor
                new CombustorDesign("combustor", CombustorDesign.Flow.STRAIGHT,
                        0.05, 0.98, 0.9, 1.2,
                        EngineMaterial.INCONEL_718, Double.NaN),
                // Two turbine stages in a single-crystal alloy
                new TurbineDesign("turbine", 2, 0.88, 0.95, 0.0, 0.0, 0.99,
                        EngineMaterial.CMSX_4, Double.NaN),
                new JetNozzleDesign("nozzle", true, 1.6, 0.98, 0.8,
                        EngineMaterial.HASTELLOY_X, Double.NaN),
                new JetControlDesign("control", "kerosene", 1_366.0, 0.6, 1.0,
                        true, 0.3, 1_500.0, 0.12, 0.015, Double.NaN),
                new AfterburnerDesign("afterburner", true, 2_144.0, 0.9, 0.25,
                        2.2, 2.5, EngineMaterial.HASTELLOY_X, Double.NaN),
                // Air led around the core to the afterburner
                new BypassDesign("bypass", 2.0, 3.0, 0.35, 0.4, 0.95,
                        EngineMaterial.TITANIUM_6AL4V, Double.NaN));
    }
}
