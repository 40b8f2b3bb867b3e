package dev.mcmod.hdfv.part.air;

import dev.mcmod.aerocore.api.aero.SectionPolar;
import dev.mcmod.hdfv.part.engine.EngineMaterial;

/** Sample airframe parts: wings, tail surfaces, propellers and rotors. */
public final class SampleAirframes {

    private SampleAirframes() {
    }

    /** A 2024 aluminium wing box with the given spar cap and web thicknesses, sized for the
     * supported mass. */
    private static WingStructureDesign structure(double force, double mass, double weight) {
        // Every sample wing shares this box material, these fixed box figures and a trailing NaN;
        // only the three arguments differ from one wing to the next.
        return new WingStructureDesign("structure", EngineMaterial.ALUMINIUM_2024,
                EngineMaterial.ALUMINIUM_2024, 0.15, 0.65,
                force, mass, 0.4, 0.0006, 0.4, 0.0006, weight, 3.8, Double.NaN);
    }

    /** Light aeroplane wing: NACA 2412 throughout, mirrored, with a slotted trailing-edge flap
     * inboard and plain ailerons outboard. */
    public static WingDesign lightWing() {
        // The flap and aileron span ranges must not overlap, and the flap must not take the
        // AILERON role, or WingDesign.check() marks the wing invalid.
        return new WingDesign("light wing",
                SectionDesign.naca("root", 0.02, 0.4, 0.12),
                SectionDesign.naca("tip", 0.02, 0.4, 0.12),
                new PlanformDesign("planform", 11.0, 1.63, 1.13, 0.0, 1.7, 1.5, -3.0, true),
                structure(0.003, 0.0015, 1110.0),
                new WingSurfaceDesign("flap", WingSurfaceDesign.Role.FLAP,
                        SectionPolar.FlapType.SLOTTED, 0.3, 0.05, 0.55, 30.0, 0.0),
                new WingSurfaceDesign("aileron", WingSurfaceDesign.Role.AILERON,
                        SectionPolar.FlapType.PLAIN, 0.25, 0.6, 0.95, 15.0, 20.0));
    }

    /** Seaplane wing: NACA 2415 at the root to 2412 at the tip, mirrored, with a slotted flap
     * inboard and plain ailerons outboard. */
    public static WingDesign seaplaneWing() {
        // Same layout rules as the light wing: the flap and aileron spans stay disjoint. The root
        // is thicker than the tip, and both thickness ratios feed the structure analysis.
        return new WingDesign("seaplane wing",
                SectionDesign.naca("root", 0.02, 0.4, 0.15),
                SectionDesign.naca("tip", 0.02, 0.4, 0.12),
                new PlanformDesign("planform", 17.7, 2.2, 1.75, 0.0, 3.0, 3.0, -3.0, true),
                structure(0.005, 0.002, 3600.0),
                new WingSurfaceDesign("flap", WingSurfaceDesign.Role.FLAP,
                        SectionPolar.FlapType.SLOTTED, 0.3, 0.08, 0.6, 30.0, 0.0),
                new WingSurfaceDesign("aileron", WingSurfaceDesign.Role.AILERON,
                        SectionPolar.FlapType.PLAIN, 0.25, 0.65, 0.95, 20.0, 20.0));
    }

    /** Tailplane: symmetric NACA 0012, mirrored, with a plain elevator over nearly the whole
     * span. */
    public static WingDesign tailplane() {
        // Symmetric sections pass a camber position of 0.0. SectionDesign.check() only tests the
        // position when camber is above zero, so this is valid.
        return new WingDesign("tailplane", SectionDesign.naca("root", 0.0, 0.0, 0.12),
                SectionDesign.naca("tip", 0.0, 0.0, 0.12),
                new PlanformDesign("planform", 6.2, 1.3, 0.8, 5.0, 0.0, -2.0, 0.0, true),
                structure(0.0015, 0.001, 500.0),
                new WingSurfaceDesign("elevator", WingSurfaceDesign.Role.ELEVATOR,
                        SectionPolar.FlapType.PLAIN, 0.4, 0.05, 1.0, 20.0, 25.0),
                WingSurfaceDesign.none("aileron"));
    }

    /** Vertical fin: one-sided (not mirrored), NACA 0012, with a plain rudder. */
    public static WingDesign fin() {
        // This fin is one-sided, so its second surface must stay inactive: WingDesign.check()
        // rejects any active aileron on an unmirrored planform.
        return new WingDesign("fin", SectionDesign.naca("root", 0.0, 0.0, 0.12),
                SectionDesign.naca("tip", 0.0, 0.0, 0.12),
                new PlanformDesign("planform", 2.2, 1.9, 1.0, 30.0, 0.0, 0.0, 0.0, false),
                structure(0.0015, 0.001, 250.0),
                new WingSurfaceDesign("rudder", WingSurfaceDesign.Role.RUDDER,
                        SectionPolar.FlapType.PLAIN, 0.35, 0.05, 0.95, 25.0, 25.0),
                WingSurfaceDesign.none("aileron"));
    }

    /** Constant-speed propeller: three 7075 aluminium blades, NACA 4412 section, governed
     * between 1800 and 2200 rpm. */
    public static AirPropellerDesign turbopropPropeller() {
        return new AirPropellerDesign("turboprop propeller",
                new PropellerBladeDesign("blades", 3, 2.59, 0.15, 0.08, 0.045,
                        1.1, 0.0, 0.18, 0.06, EngineMaterial.ALUMINIUM_7075, Double.NaN),
                SectionDesign.naca("section", 0.04, 0.4, 0.12),
                new PropellerHubDesign("hub", -10.0, 20.0, PropellerHubDesign.Governor.CONSTANT_SPEED,
                        1800.0, 2200.0, Double.NaN));
    }

    /** Fixed-pitch propeller: two 7075 aluminium blades, NACA 4412 section, no governor. */
    public static AirPropellerDesign fixedPropeller() {
        return new AirPropellerDesign("fixed propeller",
                new PropellerBladeDesign("blades", 2, 1.9, 0.12, 0.09, 0.05,
                        0.75, 0.0, 0.20, 0.07, EngineMaterial.ALUMINIUM_7075, Double.NaN),
                SectionDesign.naca("section", 0.04, 0.4, 0.12),
                new PropellerHubDesign("hub", 0.0, 0.0, PropellerHubDesign.Governor.NONE,
                        2700.0, 2700.0, Double.NaN));
    }

    /** Helicopter main rotor: four articulated 2024 aluminium blades with -16 deg of twist
     * and a slightly cambered 9.5 % thick section. */
    public static RotorDesign mainRotor() {
        // The section has camber 0.009 at 0.3 chord. Because camber is above zero, check()
        // requires the position to lie strictly within 0.05 to 0.95; 0.3 is also inside the 0.2 to
        // 0.6 band.
        return new RotorDesign("main rotor",
                new RotorBladeDesign("blades", 4, 8.18, 0.20,
                        0.527, 0.527, -16.0, 0.095, 0.095,
                        EngineMaterial.ALUMINIUM_2024, 0.35, Double.NaN),
                SectionDesign.naca("section", 0.009, 0.3, 0.095),
                new RotorHubDesign("hub", RotorHubDesign.HubType.ARTICULATED,
                        0.0465, 0.0, false, Double.NaN),
                new RotorControlDesign("controls", 0.0, 18.0, 10.0, 258.0,
                        0.4, 0.3, 0.0));
    }

    /** Tail rotor: four hingeless GFRP blades with -18 deg of twist, NACA 0012. */
    public static RotorDesign tailRotor() {
        // A symmetric NACA 0012 section, so its camber position is never checked.
        return new RotorDesign("tail rotor",
                new RotorBladeDesign("blades", 4, 1.68, 0.20,
                        0.250, 0.250, -18.0, 0.120, 0.120,
                        EngineMaterial.GFRP, 0.4, Double.NaN),
                SectionDesign.naca("section", 0.0, 0.0, 0.12),
                new RotorHubDesign("hub", RotorHubDesign.HubType.HINGELESS,
                        0.100, 0.0, false, Double.NaN),
                new RotorControlDesign("controls", -8.0, 20.0, 0.0, 1190.0,
                        0.0, 0.0, -0.3));
    }
}
