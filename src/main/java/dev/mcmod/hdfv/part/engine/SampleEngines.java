/*
 * Builds ready-made engine designs from hard-coded figures. Five piston recipes work out one
 * cylinder's swept volume, a clearance volume and a chamber volume from bore, stroke, a divisor
 * and gasket thickness. They pass these, along with literal part parameters, to
 * PistonEngineDesign. The six turbine recipes pass only literals to JetEngineDesign,
 * TurbofanDesign or ShaftTurbineDesign. The methods share no state, and each call builds a new set
 * of part objects with `new`, so nothing is cached between calls.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.Turbojet;

/**
 * Canned reference engine designs.
 */
public final class SampleEngines {

    /**
     * Private and empty, so the class cannot be instantiated and serves only as a holder for the
     * static factory methods.
     */
    private SampleEngines() {
    }

    /** A 2.0 L naturally aspirated inline four. */
    public static PistonEngineDesign inlineFour() {
        // Lengths are in metres. One cylinder's volume from bore and stroke, times the cylinder
        // count, lands on the litre figure in each method's doc comment.
        double bore = 0.0860;
        double stroke = 0.0860;
        // rod and compressionHeight are each used twice: once in the stacked height passed to the
        // block and once in the rod or piston part. Keeping them as locals means one edit here
        // keeps both uses in step.
        double rod = 0.1390;
        double compressionHeight = 0.0300;
        // Swept volume of one cylinder, π/4 · bore² · stroke: 0.7854 · 0.086² · 0.086 ≈ 4.996e-4
        // m³, about 0.4996 L. Times four cylinders that is about 1.998 L.
        double vd = Math.PI / 4 * bore * bore * stroke;
        // Dividing by 10 makes vc one tenth of the swept volume, so (vd + vc) / vc works out to 11
        // for this engine, not 10.
        double vc = vd / 10.0;
        // The same gasketThickness feeds the chamber subtraction below and the head's gasket
        // argument, so the two cannot disagree.
        double gasketThickness = 0.0008;
        // Subtracts a disc of bore diameter and gasket thickness (0.7854 · 0.086² · 0.0008 ≈
        // 4.65e-6 m³) from vc. This leaves about 4.53e-5 m³, roughly 45.3 cm³, which the head
        // receives as its chamber value.
        double chamber = vc - Math.PI / 4 * bore * bore * gasketThickness;
        // The block's seventh argument stacks half the stroke, the rod and the compression height:
        // 0.043 + 0.139 + 0.030 = 0.212 m, the distance from crank axis to piston top at the top
        // of the stroke. The piston diameter is bore minus 40 µm, so it follows any bore change.
        return new PistonEngineDesign(
            "inline four 2.0",
            new EngineBlockDesign("block", EngineBlockDesign.Layout.INLINE, 4, 0.0, bore, 0.096,
                stroke / 2.0 + rod + compressionHeight, 5, EngineMaterial.ALUMINIUM_A356, 0.006, 0.8, Double.NaN),
            new CylinderHeadDesign("head", CylinderHeadDesign.Layout.DOHC, 2, 2, CylinderHeadDesign.Chamber.DOME,
                chamber, 40.0, 0.87, 0.87, 0.7, 1, 0.0, gasketThickness, EngineMaterial.ALUMINIUM_A356, Double.NaN),
            new PistonDesign("pistons", bore - 0.00004, compressionHeight, 0.0, 0.007, 0.035, 0.022, 3, 0.8,
                EngineMaterial.ALUMINIUM_4032, Double.NaN),
            new ConnectingRodDesign("rods", rod, 0.04803, 0.02, 0.02201, 0.00015, EngineMaterial.STEEL_4340,
                Double.NaN),
            new CrankshaftDesign("crank", stroke, 0.05, 0.02, 0.048, 0.021, 0.7, 0.1, EngineMaterial.STEEL_4340,
                Double.NaN),
            new ValveDesign("valves", 0.035, 0.0055, 0.03, 0.0055, 0.105, EngineMaterial.VALVE_STEEL,
                EngineMaterial.VALVE_STEEL, Double.NaN),
            new CamshaftDesign("cams", 290.0, 0.011, 108.0, 285.0, 0.0095, 110.0, 3.0, 5,
                EngineMaterial.DUCTILE_IRON, Double.NaN),
            new SparkPlugDesign("plugs", 0.012, Double.NaN),
            new FuelInjectorDesign("injectors", 310.0, 300000.0, FuelInjectorDesign.Kind.PORT, Double.NaN),
            new ValvetrainDesign("valvetrain", ValvetrainDesign.Mechanism.FINGER_FOLLOWER, true, 250.0, 45000.0,
                0.04, ValvetrainDesign.Drive.CHAIN, 25.0, 0.0, Double.NaN),
            new FuelSystemDesign("fuel", "gasoline", 95.0, 85.0, FuelSystemDesign.Delivery.PORT_INJECTION, 1,
                300000.0, 0.88, 1.0, Double.NaN),
            new IgnitionDesign("ignition", true, 45.0, 7800.0, 800.0, 120.0, Double.NaN),
            new LubricationDesign("oil", "5W-20", 0.0045, LubricationDesign.Sump.WET, Double.NaN),
            new CoolingDesign("cooling", CoolingDesign.Kind.LIQUID, 0.35, 0.03, 0.0, 0.6, 0.006, 88.0, Double.NaN),
            new IntakeDesign("intake", 0.35, 0.04, 0.004, 0.062, 1, 1.0, Double.NaN),
            new ExhaustDesign("exhaust", 0.7, Double.NaN)
        );
    }

    /** A 5.7 L naturally aspirated overhead-valve V8. */
    public static PistonEngineDesign vEightOhv() {
        // Uses the same derivation as inlineFour, with a larger bore than stroke and twice the
        // cylinders.
        double bore = 0.0990;
        double stroke = 0.0920;
        double rod = 0.15490;
        double compressionHeight = 0.0333;
        // 0.7854 · 0.099² · 0.092 ≈ 7.08e-4 m³ per cylinder. Eight cylinders give about 5.67 L,
        // the 5.7 L in the doc comment.
        double vd = Math.PI / 4 * bore * bore * stroke;
        // With divisor 9.2, vc ≈ 7.70e-5 m³, so (vd + vc) / vc comes to 10.2.
        double vc = vd / 9.2;
        // At 1.3 mm this gasket is thicker than the 0.8 mm used by both petrol inline fours, so it
        // takes a larger slice off the chamber.
        double gasketThickness = 0.0013;
        // The gasket disc is 0.7854 · 0.099² · 0.0013 ≈ 1.00e-5 m³, leaving a chamber of about
        // 6.70e-5 m³ (about 67 cm³).
        double chamber = vc - Math.PI / 4 * bore * bore * gasketThickness;
        // Stacked height is 0.046 + 0.1549 + 0.0333 = 0.2342 m. Unlike the inline recipes, the
        // block gets Layout.VEE, eight cylinders and 90.0 as its fourth argument, where the inline
        // recipes pass 0.0. Head and valves are built with one valve each in the counts where the
        // inline heads pass 2, 2.
        return new PistonEngineDesign(
            "V8 5.7 OHV",
            new EngineBlockDesign("block", EngineBlockDesign.Layout.VEE, 8, 90.0, bore, 0.1118,
                stroke / 2.0 + rod + compressionHeight, 5, EngineMaterial.ALUMINIUM_A356, 0.007, 1.0, Double.NaN),
            new CylinderHeadDesign("head", CylinderHeadDesign.Layout.OHV, 1, 1, CylinderHeadDesign.Chamber.DOME,
                chamber, 15.0, 0.87, 0.87, 0.7, 1, 0.01, gasketThickness, EngineMaterial.ALUMINIUM_A356, Double.NaN),
            new PistonDesign("pistons", bore - 0.00004, compressionHeight, 0.0, 0.008, 0.032, 0.0234, 3, 0.8,
                EngineMaterial.ALUMINIUM_4032, Double.NaN),
            new ConnectingRodDesign("rods", rod, 0.05385, 0.0236, 0.02341, 0.00019, EngineMaterial.STEEL_4340,
                Double.NaN),
            new CrankshaftDesign("crank", stroke, 0.0645, 0.024, 0.0538, 0.0476, 0.8, 0.15,
                EngineMaterial.STEEL_4340, Double.NaN),
            new ValveDesign("valves", 0.0508, 0.008, 0.0394, 0.008, 0.126, EngineMaterial.VALVE_STEEL,
                EngineMaterial.VALVE_STEEL, Double.NaN),
            new CamshaftDesign("cam", 270.0, 0.0127, 110.0, 278.0, 0.0124, 114.0, 3.0, 5, EngineMaterial.STEEL_1045,
                Double.NaN),
            new SparkPlugDesign("plugs", 0.014, Double.NaN),
            new FuelInjectorDesign("injectors", 330.0, 400000.0, FuelInjectorDesign.Kind.PORT, Double.NaN),
            new ValvetrainDesign("valvetrain", ValvetrainDesign.Mechanism.ROCKER_ARM, true, 445.0, 60000.0, 0.12,
                ValvetrainDesign.Drive.CHAIN, 0.0, 0.0, Double.NaN),
            new FuelSystemDesign("fuel", "gasoline", 95.0, 85.0, FuelSystemDesign.Delivery.PORT_INJECTION, 1,
                400000.0, 0.88, 1.0, Double.NaN),
            new IgnitionDesign("ignition", true, 40.0, 6200.0, 650.0, 200.0, Double.NaN),
            new LubricationDesign("oil", "10W-30", 0.0057, LubricationDesign.Sump.WET, Double.NaN),
            new CoolingDesign("cooling", CoolingDesign.Kind.LIQUID, 0.45, 0.032, 0.0, 1.0, 0.011, 88.0, Double.NaN),
            new IntakeDesign("intake", 0.32, 0.05, 0.006, 0.078, 1, 1.0, Double.NaN),
            new ExhaustDesign("exhaust", 0.8, Double.NaN)
        );
    }

    /** A 1.6 L naturally aspirated inline four with single overhead cam. */
    public static PistonEngineDesign inlineFourSohc() {
        // Stroke (0.090) exceeds bore (0.075) here, the reverse of the V8, with rod and
        // compression height close to inlineFour.
        double bore = 0.0750;
        double stroke = 0.0900;
        double rod = 0.1370;
        double compressionHeight = 0.0300;
        // 0.7854 · 0.075² · 0.090 ≈ 3.98e-4 m³ per cylinder. Four cylinders give about 1.59 L,
        // which the doc comment rounds to 1.6 L.
        double vd = Math.PI / 4 * bore * bore * stroke;
        // Divisor 8.6 gives vc ≈ 4.62e-5 m³, so (vd + vc) / vc = 9.6, the lowest of the five
        // piston recipes.
        double vc = vd / 8.6;
        double gasketThickness = 0.0008;
        // The gasket disc is 0.7854 · 0.075² · 0.0008 ≈ 3.53e-6 m³, leaving a chamber of about
        // 4.27e-5 m³ (about 42.7 cm³).
        double chamber = vc - Math.PI / 4 * bore * bore * gasketThickness;
        // Stacked height is 0.045 + 0.137 + 0.030 = 0.212 m, the same as inlineFour even though
        // stroke and rod differ. The head uses Layout.SOHC. The valvetrain passes Drive.BELT and
        // false for the boolean that the other petrol recipes set to true.
        return new PistonEngineDesign(
            "inline four 1.6 SOHC",
            new EngineBlockDesign("block", EngineBlockDesign.Layout.INLINE, 4, 0.0, bore, 0.084,
                stroke / 2.0 + rod + compressionHeight, 5, EngineMaterial.ALUMINIUM_A356, 0.006, 0.9, Double.NaN),
            new CylinderHeadDesign("head", CylinderHeadDesign.Layout.SOHC, 2, 2, CylinderHeadDesign.Chamber.DOME,
                chamber, 44.0, 0.87, 0.87, 0.72, 1, 0.0, gasketThickness, EngineMaterial.ALUMINIUM_A356, Double.NaN),
            new PistonDesign("pistons", bore - 0.00004, compressionHeight, 0.0, 0.006, 0.032, 0.019, 3, 0.8,
                EngineMaterial.ALUMINIUM_4032, Double.NaN),
            new ConnectingRodDesign("rods", rod, 0.04504, 0.02, 0.01901, 0.00013, EngineMaterial.STEEL_4340,
                Double.NaN),
            new CrankshaftDesign("crank", stroke, 0.05, 0.019, 0.045, 0.021, 0.7, 0.09, EngineMaterial.DUCTILE_IRON,
                Double.NaN),
            new ValveDesign("valves", 0.0295, 0.0055, 0.0255, 0.0055, 0.107, EngineMaterial.VALVE_STEEL,
                EngineMaterial.VALVE_STEEL, Double.NaN),
            new CamshaftDesign("cam", 256.0, 0.0085, 108.0, 252.0, 0.008, 112.0, 3.0, 5,
                EngineMaterial.DUCTILE_IRON, Double.NaN),
            new SparkPlugDesign("plugs", 0.012, Double.NaN),
            new FuelInjectorDesign("injectors", 240.0, 300000.0, FuelInjectorDesign.Kind.PORT, Double.NaN),
            new ValvetrainDesign("valvetrain", ValvetrainDesign.Mechanism.ROCKER_ARM, false, 200.0, 35000.0, 0.05,
                ValvetrainDesign.Drive.BELT, 0.0, 0.0, Double.NaN),
            new FuelSystemDesign("fuel", "gasoline", 95.0, 85.0, FuelSystemDesign.Delivery.PORT_INJECTION, 1,
                300000.0, 0.88, 1.0, Double.NaN),
            new IgnitionDesign("ignition", true, 40.0, 7200.0, 750.0, 100.0, Double.NaN),
            new LubricationDesign("oil", "5W-20", 0.0035, LubricationDesign.Sump.WET, Double.NaN),
            new CoolingDesign("cooling", CoolingDesign.Kind.LIQUID, 0.3, 0.03, 0.0, 0.5, 0.005, 88.0, Double.NaN),
            new IntakeDesign("intake", 0.32, 0.036, 0.0035, 0.055, 1, 1.0, Double.NaN),
            new ExhaustDesign("exhaust", 0.8, Double.NaN)
        );
    }

    /** A 2.0 L turbocharged direct-injection diesel inline four. */
    public static PistonEngineDesign turboDiesel() {
        // Compression height 0.048 is well above the 0.030–0.033 of the petrol recipes, and it
        // feeds both the block stack and the piston part.
        double bore = 0.0820;
        double stroke = 0.0945;
        double rod = 0.14400;
        double compressionHeight = 0.0480;
        // 0.7854 · 0.082² · 0.0945 ≈ 4.99e-4 m³ per cylinder. Four cylinders give about 1.996 L.
        double vd = Math.PI / 4 * bore * bore * stroke;
        // Divisor 15.5 gives vc ≈ 3.22e-5 m³, so (vd + vc) / vc = 16.5, the highest of the five
        // piston recipes.
        double vc = vd / 15.5;
        double gasketThickness = 0.00130;
        // The gasket disc is 0.7854 · 0.082² · 0.0013 ≈ 6.87e-6 m³, leaving a chamber of about
        // 2.53e-5 m³ (about 25.3 cm³). The head takes it with Chamber.FLAT and 0.0 in the slot
        // where the petrol heads pass 15.0 to 44.0.
        double chamber = vc - Math.PI / 4 * bore * bore * gasketThickness;
        // Stacked height is 0.04725 + 0.144 + 0.048 = 0.23925 m, and the pistons are bore minus 60
        // µm. The diesel reuses SparkPlugDesign labelled "glow plugs" and IgnitionDesign labelled
        // "injection timing" with false where petrol passes true. This is the only recipe that
        // passes a TurbochargerDesign after the exhaust.
        return new PistonEngineDesign(
            "turbo diesel 2.0",
            new EngineBlockDesign("block", EngineBlockDesign.Layout.INLINE, 4, 0.0, bore, 0.091,
                stroke / 2.0 + rod + compressionHeight, 5, EngineMaterial.GREY_IRON, 0.007, 0.8, Double.NaN),
            new CylinderHeadDesign("head", CylinderHeadDesign.Layout.DOHC, 2, 2, CylinderHeadDesign.Chamber.FLAT,
                chamber, 0.0, 0.87, 0.87, 0.65, 0, 0.0, gasketThickness, EngineMaterial.ALUMINIUM_A356, Double.NaN),
            new PistonDesign("pistons", bore - 0.00006, compressionHeight, 0.0, 0.019, 0.045, 0.028, 3, 0.9,
                EngineMaterial.ALUMINIUM_4032, Double.NaN),
            new ConnectingRodDesign("rods", rod, 0.05004, 0.024, 0.02802, 0.00024, EngineMaterial.STEEL_4340,
                Double.NaN),
            new CrankshaftDesign("crank", stroke, 0.058, 0.022, 0.05, 0.025, 0.7, 0.18, EngineMaterial.STEEL_4340,
                Double.NaN),
            new ValveDesign("valves", 0.027, 0.006, 0.0245, 0.006, 0.1, EngineMaterial.VALVE_STEEL,
                EngineMaterial.VALVE_STEEL, Double.NaN),
            new CamshaftDesign("cams", 230.0, 0.0085, 108.0, 232.0, 0.008, 110.0, 3.0, 5,
                EngineMaterial.DUCTILE_IRON, Double.NaN),
            new SparkPlugDesign("glow plugs", 0.01, Double.NaN),
            new FuelInjectorDesign("injectors", 1000.0, 10.0e6, FuelInjectorDesign.Kind.DIRECT, Double.NaN),
            new ValvetrainDesign("valvetrain", ValvetrainDesign.Mechanism.FINGER_FOLLOWER, true, 220.0, 40000.0,
                0.04, ValvetrainDesign.Drive.BELT, 0.0, 0.0, Double.NaN),
            new FuelSystemDesign("fuel", "diesel", 95.0, 85.0, FuelSystemDesign.Delivery.DIRECT_INJECTION, 1,
                1.8E08, 1.3, 1.0, Double.NaN),
            new IgnitionDesign("injection timing", false, 30.0, 4600.0, 800.0, 160.0, Double.NaN),
            new LubricationDesign("oil", "5W-40", 0.0052, LubricationDesign.Sump.WET, Double.NaN),
            new CoolingDesign("cooling", CoolingDesign.Kind.LIQUID, 0.4, 0.032, 0.0, 0.7, 0.008, 88.0, Double.NaN),
            new IntakeDesign("intake", 0.25, 0.038, 0.003, 0.06, 1, 1.0, Double.NaN),
            new ExhaustDesign("exhaust", 0.9, Double.NaN),
            new TurbochargerDesign("turbo", true, 0.046, 12, 0.76, 0.00032, 0.72, 2.3, 0.75, 1.5e-05, Double.NaN)
        );
    }

    /** An 11.9 L inline-six diesel, generator-set class. */
    public static PistonEngineDesign generatorDiesel() {
        // The largest geometry here, with every length at least half again the size of the other
        // recipes, and six cylinders in line.
        double bore = 0.13000;
        double stroke = 0.15000;
        double rod = 0.25000;
        double compressionHeight = 0.08500;
        // 0.7854 · 0.13² · 0.15 ≈ 1.991e-3 m³ per cylinder. Six cylinders give about 11.95 L, the
        // 11.9 L in the doc comment.
        double vd = Math.PI / 4 * bore * bore * stroke;
        // Divisor 15 gives vc ≈ 1.327e-4 m³, so (vd + vc) / vc = 16.
        double vc = vd / 15.0;
        double gasketThickness = 0.00150;
        // The gasket disc is 0.7854 · 0.13² · 0.0015 ≈ 1.99e-5 m³, leaving a chamber of about
        // 1.128e-4 m³ (about 112.8 cm³).
        double chamber = vc - Math.PI / 4 * bore * bore * gasketThickness;
        // Stacked height is 0.075 + 0.25 + 0.085 = 0.41 m, and the pistons are bore minus 120 µm.
        // The block and camshaft take 7 where the six other-sized recipes pass 5. Head material is
        // GREY_IRON rather than aluminium, and the valvetrain uses Drive.GEAR. Unlike turboDiesel,
        // no turbocharger part is passed.
        return new PistonEngineDesign(
            "generator diesel 11.9",
            new EngineBlockDesign("block", EngineBlockDesign.Layout.INLINE, 6, 0.0, bore, 0.152,
                stroke / 2.0 + rod + compressionHeight, 7, EngineMaterial.GREY_IRON, 0.01, 0.8, Double.NaN),
            new CylinderHeadDesign("head", CylinderHeadDesign.Layout.OHV, 2, 2, CylinderHeadDesign.Chamber.FLAT,
                chamber, 0.0, 0.87, 0.87, 0.65, 0, 0.0, gasketThickness, EngineMaterial.GREY_IRON, Double.NaN),
            new PistonDesign("pistons", bore - 0.00012, compressionHeight, 0.0, 0.03, 0.08, 0.05, 3, 0.9,
                EngineMaterial.ALUMINIUM_4032, Double.NaN),
            new ConnectingRodDesign("rods", rod, 0.09006, 0.04, 0.05003, 0.0006, EngineMaterial.STEEL_4340,
                Double.NaN),
            new CrankshaftDesign("crank", stroke, 0.105, 0.04, 0.09, 0.042, 0.7, 2.5, EngineMaterial.STEEL_4340,
                Double.NaN),
            new ValveDesign("valves", 0.044, 0.01, 0.041, 0.01, 0.16, EngineMaterial.VALVE_STEEL,
                EngineMaterial.VALVE_STEEL, Double.NaN),
            new CamshaftDesign("cam", 240.0, 0.013, 110.0, 240.0, 0.013, 112.0, 3.0, 7, EngineMaterial.STEEL_1045,
                Double.NaN),
            new SparkPlugDesign("glow plugs", 0.012, Double.NaN),
            new FuelInjectorDesign("injectors", 900.0, 10.0e6, FuelInjectorDesign.Kind.DIRECT, Double.NaN),
            new ValvetrainDesign("valvetrain", ValvetrainDesign.Mechanism.ROCKER_ARM, true, 500.0, 80000.0, 0.15,
                ValvetrainDesign.Drive.GEAR, 0.0, 0.0, Double.NaN),
            new FuelSystemDesign("fuel", "diesel", 95.0, 85.0, FuelSystemDesign.Delivery.DIRECT_INJECTION, 1,
                1.2E08, 1.5, 1.0, Double.NaN),
            new IgnitionDesign("injection timing", false, 25.0, 1800.0, 700.0, 900.0, Double.NaN),
            new LubricationDesign("oil", "15W-40", 0.03, LubricationDesign.Sump.WET, Double.NaN),
            new CoolingDesign("cooling", CoolingDesign.Kind.LIQUID, 1.0, 0.05, 0.0, 3.0, 0.04, 82.0, Double.NaN),
            new IntakeDesign("intake", 0.2, 0.06, 0.012, 0.12, 1, 1.0, Double.NaN),
            new ExhaustDesign("exhaust", 0.8, Double.NaN)
        );
    }

    /** A single-spool turbojet rated for ~20 kg/s of airflow. */
    public static JetEngineDesign turbojet() {
        // Unlike the piston recipes, nothing here is derived: every figure is a literal and must
        // be edited on its own. The parts follow the gas path in argument order: inlet,
        // compressor, combustor, turbine, nozzle and fuel control.
        return new JetEngineDesign(
            "turbojet 20 kg/s",
            new JetInletDesign("inlet", Turbojet.Inlet.PITOT, 0.1, 0.98, 0.1, EngineMaterial.ALUMINIUM_7075,
                Double.NaN),
            new CompressorDesign("compressor", CompressorDesign.Kind.AXIAL, 8, 8.0, 20.0, 0.87, 0.2, 0.42, 0.45,
                0.6, 16500.0, 0, EngineMaterial.TITANIUM_6AL4V, Double.NaN),
            new CombustorDesign("combustor", CombustorDesign.Flow.STRAIGHT, 0.05, 0.98, 0.45, 0.45,
                EngineMaterial.INCONEL_718, Double.NaN),
            new TurbineDesign("turbine", 2, 0.88, 0.44, 0.2, 0.03, 0.99, EngineMaterial.INCONEL_713C, Double.NaN),
            new JetNozzleDesign("nozzle", false, 1.0, 0.98, 0.25, EngineMaterial.STAINLESS_321, Double.NaN),
            new JetControlDesign("control", "kerosene", 1250.0, 0.55, 1.02, true, 0.3, 135.0, 0.15, 0.018,
                Double.NaN)
        );
    }

    /** A high-bypass turbofan of CFM56 class. */
    public static TurbofanDesign turbofan() {
        // Extends the turbojet layout with a FanDesign ahead of the compressor and splits the
        // turbine into hpTurbine and lpTurbine parts, each with its own stage count and material.
        // The mixer is Kind.NONE with zeros in its numeric slots, unlike businessTurbofan.
        return new TurbofanDesign(
            "turbofan CFM56 class",
            new JetInletDesign("inlet", Turbojet.Inlet.PITOT, 1.8, 0.995, 1.0, EngineMaterial.ALUMINIUM_7075,
                Double.NaN),
            new FanDesign("fan", 5.1, 1.62, 0.9, 1.55, 0.3, 5175.0, 24, 3, 1.75, 0.025,
                EngineMaterial.TITANIUM_6AL4V, Double.NaN),
            new CompressorDesign("compressor", CompressorDesign.Kind.AXIAL, 9, 11.5, 58.196721311475414, 0.905, 0.2,
                0.5, 0.55, 0.6, 14460.0, 0, EngineMaterial.TITANIUM_6AL4V, Double.NaN),
            new CombustorDesign("combustor", CombustorDesign.Flow.STRAIGHT, 0.05, 0.995, 0.5, 0.85,
                EngineMaterial.INCONEL_718, Double.NaN),
            new TurbineDesign("hpTurbine", 2, 0.89, 0.53, 0.45, 0.1, 0.99, EngineMaterial.CMSX_4, Double.NaN),
            new TurbineDesign("lpTurbine", 4, 0.91, 0.9, 0.0, 0.0, 0.99, EngineMaterial.INCONEL_713C, Double.NaN),
            new MixerDesign("mixer", MixerDesign.Kind.NONE, 0.0, 12, 0.0, EngineMaterial.INCONEL_718, Double.NaN),
            new JetNozzleDesign("nozzle", false, 1.0, 0.99, 0.5, EngineMaterial.STAINLESS_321, Double.NaN),
            new JetControlDesign("control", "kerosene", 1630.0, 0.22, 1.02, true, 0.3, 360.0, 0.2, 0.009,
                Double.NaN)
        );
    }

    /** A small business-jet turbofan with an axial-centrifugal compressor, reverse-flow combustor and lobed mixer. */
    public static TurbofanDesign businessTurbofan() {
        // Differs from turbofan in its AXIAL_CENTRIFUGAL compressor, which takes 24 in the slot
        // where the axial compressors pass 0, a REVERSE-flow combustor, single- and two-stage
        // turbines, and a LOBED mixer with non-zero arguments.
        return new TurbofanDesign(
            "turbofan FJ44 class",
            new JetInletDesign("inlet", Turbojet.Inlet.PITOT, 0.15, 0.99, 0.3, EngineMaterial.ALUMINIUM_7075,
                Double.NaN),
            new FanDesign("fan", 3.3, 1.55, 0.87, 0.53, 0.35, 15500.0, 22, 1, 1.28, 0.03,
                EngineMaterial.TITANIUM_6AL4V, Double.NaN),
            new CompressorDesign("compressor", CompressorDesign.Kind.AXIAL_CENTRIFUGAL,
                2, 6.0, 6.511627906976744, 0.86, 0.2, 0.3, 0.5, 0.6, 36000.0, 24, EngineMaterial.TITANIUM_6AL4V,
                Double.NaN),
            new CombustorDesign("combustor", CombustorDesign.Flow.REVERSE,
                0.05, 0.99, 0.25, 0.38, EngineMaterial.INCONEL_718, Double.NaN),
            new TurbineDesign("hpTurbine", 1, 0.85, 0.21, 0.0, 0.0, 0.99, EngineMaterial.CMSX_4, Double.NaN),
            new TurbineDesign("lpTurbine", 2, 0.86, 0.36, 0.0, 0.0, 0.99, EngineMaterial.INCONEL_713C, Double.NaN),
            new MixerDesign("mixer", MixerDesign.Kind.LOBED, 0.02, 12, 0.3, EngineMaterial.INCONEL_718, Double.NaN),
            new JetNozzleDesign("nozzle", false, 1.0, 0.98, 0.15, EngineMaterial.STAINLESS_321, Double.NaN),
            new JetControlDesign("control", "kerosene", 1320.0, 0.25, 1.02, true, 0.3, 23.0, 0.15, 0.013,
                Double.NaN)
        );
    }

    /** A turboprop of PT6A class: propeller output plus a fixed exhaust nozzle. */
    public static ShaftTurbineDesign turboprop() {
        // ShaftTurbineDesign takes an Output kind first. This recipe uses PROPELLER, adds a
        // PowerTurbineDesign and a planetary ReductionGearboxDesign between the turbine and the
        // exhaust nozzle, and gives the gearbox 15.0 and 2 where turboshaft passes 1.0 and 0.
        return new ShaftTurbineDesign(
            "turboprop PT6A class",
            ShaftTurbineDesign.Output.PROPELLER,
            new JetInletDesign("inlet", Turbojet.Inlet.PITOT, 0.022, 0.97, 0.2, EngineMaterial.ALUMINIUM_7075,
                Double.NaN),
            new CompressorDesign("compressor", CompressorDesign.Kind.AXIAL_CENTRIFUGAL,
                3, 6.7, 2.95, 0.84, 0.2, 0.25, 0.4, 0.6, 38100.0, 26, EngineMaterial.TITANIUM_6AL4V, Double.NaN),
            new CombustorDesign("combustor", CombustorDesign.Flow.REVERSE,
                0.05, 0.98, 0.3, 0.42, EngineMaterial.INCONEL_718, Double.NaN),
            new TurbineDesign("turbine", 1, 0.85, 0.19, 0.0, 0.0, 0.99, EngineMaterial.INCONEL_713C, Double.NaN),
            new PowerTurbineDesign("powerTurbine", 2, 0.86, 0.22, 33000.0, 1.05, EngineMaterial.INCONEL_713C,
                Double.NaN),
            new ReductionGearboxDesign("gearbox", ReductionGearboxDesign.Kind.PLANETARY,
                15.0, 2, 2400.0, EngineMaterial.STEEL_4340, Double.NaN),
            new JetNozzleDesign("exhaust", false, 1.0, 0.97, 0.15, EngineMaterial.STAINLESS_321, Double.NaN),
            new JetControlDesign("control", "kerosene", 1200.0, 0.52, 1.02, true, 0.3, 14.0, 0.12, 0.014,
                Double.NaN)
        );
    }

    /** A turboshaft of T700 class. */
    public static ShaftTurbineDesign turboshaft() {
        // Same part sequence as turboprop but with Output.SHAFT, a STRAIGHT combustor instead of
        // REVERSE, a two-stage CMSX_4 gas turbine, and a gearbox built with 1.0 and 0 in the slots
        // turboprop fills with 15.0 and 2.
        return new ShaftTurbineDesign(
            "turboshaft T700 class",
            ShaftTurbineDesign.Output.SHAFT,
            new JetInletDesign("inlet", Turbojet.Inlet.PITOT, 0.03, 0.98, 0.2, EngineMaterial.ALUMINIUM_7075,
                Double.NaN),
            new CompressorDesign("compressor", CompressorDesign.Kind.AXIAL_CENTRIFUGAL,
                5, 17.0, 4.9, 0.85, 0.2, 0.24, 0.33, 0.75, 44700.0, 30, EngineMaterial.TITANIUM_6AL4V, Double.NaN),
            new CombustorDesign("combustor", CombustorDesign.Flow.STRAIGHT,
                0.05, 0.995, 0.2, 0.4, EngineMaterial.INCONEL_718, Double.NaN),
            new TurbineDesign("turbine", 2, 0.85, 0.17, 0.35, 0.08, 0.99, EngineMaterial.CMSX_4, Double.NaN),
            new PowerTurbineDesign("powerTurbine", 2, 0.87, 0.3, 20900.0, 1.04, EngineMaterial.INCONEL_713C,
                Double.NaN),
            new ReductionGearboxDesign("gearbox", ReductionGearboxDesign.Kind.PLANETARY,
                1.0, 0, 700.0, EngineMaterial.STEEL_4340, Double.NaN),
            new JetNozzleDesign("exhaust", false, 1.0, 0.98, 0.2, EngineMaterial.STAINLESS_321, Double.NaN),
            new JetControlDesign("control", "kerosene", 1530.0, 0.62, 1.02, true, 0.3, 19.0, 0.12, 0.013,
                Double.NaN)
        );
    }

    /** A very small demonstration turbojet (model-aircraft class). */
    public static JetEngineDesign modelTurbojet() {
        // The smallest turbojet, built from the same six-part sequence as turbojet. It uses a
        // one-stage CENTRIFUGAL compressor of ALUMINIUM_2618 with a 112000.0 figure where turbojet
        // passes 16500.0, a STAINLESS_321 combustor, and a fuel control whose third numeric
        // argument is 1.0 where every other turbine recipe passes 1.02.
        return new JetEngineDesign(
            "model turbojet",
            new JetInletDesign("inlet", Turbojet.Inlet.PITOT, 0.0025, 0.97, 0.05, EngineMaterial.ALUMINIUM_7075,
                Double.NaN),
            new CompressorDesign("impeller", CompressorDesign.Kind.CENTRIFUGAL, 1, 2.2, 0.23, 0.75, 0.15, 0.066,
                0.3, 0.6, 112000.0, 12, EngineMaterial.ALUMINIUM_2618, Double.NaN),
            new CombustorDesign("combustor", CombustorDesign.Flow.STRAIGHT, 0.06, 0.95, 0.12, 0.11,
                EngineMaterial.STAINLESS_321, Double.NaN),
            new TurbineDesign("turbine", 1, 0.8, 0.062, 0.0, 0.0, 0.98, EngineMaterial.INCONEL_713C, Double.NaN),
            new JetNozzleDesign("nozzle", false, 1.0, 0.98, 0.1, EngineMaterial.STAINLESS_321, Double.NaN),
            new JetControlDesign("control", "kerosene", 950.0, 0.35, 1.0, true, 0.3, 0.075, 0.12, 0.008, Double.NaN)
        );
    }
}
