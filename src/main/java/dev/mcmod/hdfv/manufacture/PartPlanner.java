/*
 * Splits each vehicle part design into a list of Workpiece entries: named pieces, each with a
 * count, an alloy, a stock form, a share of the part's mass and a chain of cutting, drilling,
 * joining and finishing steps built through Shop.piece. Axles and landing gear both call corner
 * for their tyre, rim and brake pieces. Propellers and rotors both call blade, and the simpler
 * shell-like parts call shell, so the material-dependent form is chosen in one place per kind.
 * Gearbox and transfer-case dimensions are scaled by the cube root of the design's scale.
 * Everything is static, with no shared state between calls.
 */
package dev.mcmod.hdfv.manufacture;

import static dev.mcmod.hdfv.manufacture.Shop.piece;

import dev.mcmod.aerocore.api.vehicle.MassSpec;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.hdfv.manufacture.Shop.Piece;
import dev.mcmod.hdfv.part.BallastDesign;
import dev.mcmod.hdfv.part.BoxDesign;
import dev.mcmod.hdfv.part.ControlSurfaceDesign;
import dev.mcmod.hdfv.part.FloatDesign;
import dev.mcmod.hdfv.part.FuelTankDesign;
import dev.mcmod.hdfv.part.MotorDesign;
import dev.mcmod.hdfv.part.PropellerDesign;
import dev.mcmod.hdfv.part.SeatDesign;
import dev.mcmod.hdfv.part.air.AirPropellerDesign;
import dev.mcmod.hdfv.part.air.PropellerBladeDesign;
import dev.mcmod.hdfv.part.air.RotorBladeDesign;
import dev.mcmod.hdfv.part.air.RotorDesign;
import dev.mcmod.hdfv.part.drive.GearboxDesign;
import dev.mcmod.hdfv.part.drive.Gearboxes;
import dev.mcmod.hdfv.part.drive.TransferCaseDesign;
import dev.mcmod.hdfv.part.truck.FifthWheelDesign;
import dev.mcmod.hdfv.part.truck.LandingLegsDesign;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.part.wheel.BrakeDesign;
import dev.mcmod.hdfv.part.wheel.LandingGearDesign;
import dev.mcmod.hdfv.part.wheel.RimDesign;
import dev.mcmod.hdfv.part.wheel.StrutDesign;
import dev.mcmod.hdfv.part.wheel.TyreDesign;

import java.util.ArrayList;
import java.util.List;

/**
 * Plans the workpieces for each part kind: which material, stock form and process chain make up its mass.
 */
final class PartPlanner {

    /**
     * Never instantiated; every planner is a static method called per design.
     */
    private PartPlanner() {
    }

    // ---- wheels and running gear -------------------------------------------------------------

    static List<Workpiece> axle(AxleDesign d) {
        List<Workpiece> out = new ArrayList<>();
        // Count 2 gives each corner piece a count of two, one set for each end of the axle.
        corner(out, d.tyre(), d.wheel(), d.brake(), 2);
        // The suspension forging takes the suspension's own mass whole and is milled, turned,
        // drilled and welded.
        out.add(piece("suspension", 2, Alloy.STEEL, Form.FORGING, d.suspension().massKg())
                .cut(Process.MILL, 0.5, 0.02, 0.04, 9).cut(Process.TURN, 0.3, 0.01, 0.02, 8)
                .drill(6, 0.012, 0.03, 11).weld(0.5).build());
        double layout = d.layout().massKg();
        // A steering piece is added only when the layout reports a positive mass, so a layout with
        // zero mass adds none.
        if (layout > 0) {
            out.add(piece("steering", 1, Alloy.STEEL, Form.BAR, layout)
                    .cut(Process.TURN, 0.6, 0.02, 0.025, 8).cut(Process.MILL, 0.4, 0.01, 0.025, 9)
                    .as(Feature.SPLINE).build());
        }
        // The differential mass depends on the track width and the solid flag; a zero or negative
        // result adds no drive pieces at all.
        double diff = d.differential().massKg(d.layout().trackM(), d.solid());
        if (diff > 0) {
            // A driven differential splits its mass evenly between a forged final drive and a cast
            // housing, so the two pieces always add back to diff.
            if (d.differential().driven()) {
                out.add(piece("final_drive", 1, Alloy.ALLOY_STEEL, Form.FORGING, diff * 0.5)
                        .cut(Process.TURN, 0.4, 0.04, 0.15, 8).cut(Process.MILL, 0.5, 0.06, 0.15, 8)
                        .as(Feature.GEAR_TEETH).chamfer(0.06, 0.15)
                        .cut(Process.GRIND, 0.1, 0.02, 0.04, 7).as(Feature.GEAR_TEETH).lap(0.06, 0.15, 7).build());
                out.add(piece("axle_housing", 1, Alloy.DUCTILE_IRON, Form.CASTING, diff * 0.5).modulus(0.006)
                        .cut(Process.MILL, 0.5, 0.05, 0.2, 9).cut(Process.BORE, 0.5, 0.02, 0.07, 7)
                        .drill(14, 0.010, 0.025, 11).tap(14, 0.010, 0.02, 8).build());
            } else {
                // An undriven axle carries the whole differential mass as a single turned and
                // welded beam.
                out.add(piece("axle_beam", 1, Alloy.STEEL, Form.BAR, diff)
                        .cut(Process.TURN, 1.0, 0.02, 0.06, 9).weld(1.0).build());
            }
        }
        return out;
    }

    static List<Workpiece> landingGear(LandingGearDesign d) {
        List<Workpiece> out = new ArrayList<>();
        // Count 1 here, because a landing gear leg has a single wheel corner.
        corner(out, d.tyre(), d.wheel(), d.brake(), 1);
        StrutDesign s = d.strut();
        double kg = s.massKg();
        // This is a switch statement, not an expression, so a strut kind without a case adds only
        // the corner pieces.
        switch (s.kind()) {
            case OLEO -> {
                double pd = s.pistonDiameterM();
                // The oleo strut mass is split 0.5 / 0.35 / 0.15 across cylinder, piston and
                // fittings, which adds back to kg; the cylinder's turned area uses the piston
                // diameter plus 0.02 m over 1.5 strokes, e.g. pd 0.1 m and stroke 0.3 m give pi *
                // 0.12 * 0.3 * 1.5 ≈ 0.17 m².
                out.add(piece("oleo_cylinder", 1, Alloy.ALUMINIUM_7075, Form.FORGING, kg * 0.5)
                        .cut(Process.TURN, 0.5, Math.PI * (pd + 0.02) * s.strokeM() * 1.5, pd + 0.02, 8)
                        .cut(Process.BORE, 0.4, Math.PI * pd * s.strokeM() * 1.5, pd, 7)
                        .cut(Process.GRIND, 0.1, Math.PI * pd * s.strokeM() * 1.5, pd, 6).as(Feature.BORE).build());
                // The orifice hole is drilled at no less than 0.001 m, so a zero or unset orifice
                // diameter still yields a drillable hole.
                out.add(piece("oleo_piston", 1, Alloy.ALLOY_STEEL, Form.BAR, kg * 0.35)
                        .cut(Process.TURN, 0.8, Math.PI * pd * s.strokeM() * 1.5, pd, 7)
                        .cut(Process.GRIND, 0.2, Math.PI * pd * s.strokeM() * 1.5, pd, 6)
                        .drill(1, Math.max(s.orificeDiameterM(), 0.001), 0.010, 8).build());
                out.add(piece("gear_fittings", 1, Alloy.ALLOY_STEEL, Form.FORGING, kg * 0.15)
                        .cut(Process.MILL, 1.0, 0.01, 0.03, 9).drill(6, 0.01, 0.03, 9).build());
            }
            // The spring leg and the rigid fork each take the whole strut mass as one piece.
            case SPRING_STEEL -> out.add(piece("spring_leg", 1, Alloy.ALLOY_STEEL, Form.PLATE, kg).yield(0.85)
                    .cut(Process.MILL, 1.0, 0.02, 0.05, 10).drill(4, 0.012, 0.02, 9).build());
            case RIGID -> out.add(piece("rigid_fork", 1, Alloy.STEEL, Form.FORGING, kg)
                    .cut(Process.MILL, 1.0, 0.02, 0.04, 9).drill(4, 0.012, 0.02, 9).build());
        }
        return out;
    }

    /** Tyre, wheel and brake for {@code count} corners, shared by axles and landing gear. */
    static void corner(List<Workpiece> out, TyreDesign t, RimDesign w, BrakeDesign b, int count) {
        // Rubber thickness is 0.12 of section width times aspect ratio, e.g. 0.205 m and 0.55 give
        // about 0.0135 m; the next line floors it at 0.005 m.
        double rubber = 0.12 * t.sectionWidthM() * t.aspectRatio();
        out.add(piece("tyre", count, Alloy.RUBBER, Form.RUBBER, t.massKg()).thickness(Math.max(rubber, 0.005)).build());
        double rimD = t.rimDiameterM();
        double rimKg = w.massKg(rimD);
        double rimR = rimD / 2.0;
        // A switch expression over the enum must name every material, so adding a rim material
        // fails to compile until it gets a case here.
        Piece rim = switch (w.material()) {
            // A steel rim is profiled sheet welded along its circumference, 2 * pi * rimR.
            case STEEL -> piece("wheel", count, Alloy.STEEL, Form.SHEET, rimKg).profile()
                    .weld(2.0 * Math.PI * rimR);
            case CAST_ALLOY -> piece("wheel", count, Alloy.ALUMINIUM_CAST, Form.CASTING, rimKg).modulus(0.004);
            case FORGED_ALLOY -> piece("wheel", count, Alloy.ALUMINIUM_7075, Form.FORGING, rimKg)
                    .cut(Process.MILL, 0.4, 0.05, rimD, 9);
            case MAGNESIUM -> piece("wheel", count, Alloy.MAGNESIUM, Form.CASTING, rimKg).modulus(0.004);
        };
        // Every rim form then gets the same turning over the rim band area 2 * pi * rimR * width
        // (rimD 0.4 m, width 0.2 m gives about 0.25 m²) and five bolt holes.
        out.add(rim.cut(Process.TURN, 1.0, 2.0 * Math.PI * rimR * w.widthM(), rimD, 8)
                .drill(5, 0.014, 0.012, 10).build());
        // The negated comparison also catches NaN, so a NaN, zero or negative brake mass adds no
        // brake pieces, just as Kind.NONE does.
        if (b.kind() == BrakeDesign.Kind.NONE || !(b.massKg() > 0)) return;
        // With no given mass (NaN) the rotor takes the design's own rotor mass; with a given mass
        // it takes 70% of the brake mass, e.g. 10 kg gives 7 kg rotor and 3 kg for the rest.
        double rotor = Double.isNaN(b.massGivenKg()) ? b.rotorMassKg() : b.massKg() * 0.7;
        double rest = b.massKg() - rotor;
        double d = b.rotorDiameterM();
        // The turned and ground area is the drum's inner cylinder, pi * d * thickness, or both
        // disc faces at 70% of their area, pi/2 * d² * 0.7 (d 0.3 m gives about 0.099 m²); the
        // casting modulus is a quarter of the rotor thickness but at least 0.002.
        out.add(piece(b.kind().drum() ? "brake_drum" : "brake_disc", count, Alloy.GREY_IRON, Form.CASTING, rotor)
                .modulus(Math.max(b.rotorThicknessM() / 4.0, 0.002))
                // the rubbing face is turned, then ground true; then the bolt holes are drilled
                .cut(Process.TURN, 0.8, b.kind().drum() ? Math.PI * d * b.rotorThicknessM() : Math.PI / 2 * d * d * 0.7, d, 8)
                .cut(Process.GRIND, 0.2, b.kind().drum() ? Math.PI * d * b.rotorThicknessM() : Math.PI / 2 * d * d * 0.7, d, 8)
                .drill(5, 0.013, 0.008, 11).build());
        // When the rotor takes all of the brake mass or more, no shoes or caliper piece is made.
        if (rest > 0) {
            double pd = b.pistonDiameterM();
            // Piston bores are counted as at least one, so a zero piston count still bores one;
            // only drum shoes get the eight rivets.
            out.add(piece(b.kind().drum() ? "brake_shoes" : "caliper", count, Alloy.DUCTILE_IRON, Form.CASTING, rest)
                    .modulus(0.005).cut(Process.MILL, 0.6, 0.01, 0.1, 9)
                    .cut(Process.BORE, 0.4, Math.max(b.pistons(), 1) * Math.PI * pd * 0.04, pd, 7)
                    .drill(4, 0.010, 0.03, 11).rivet(b.kind().drum() ? 8 : 0).build());
        }
    }

    // ---- drivetrain ----------------------------------------------------------------------------

    static List<Workpiece> gearbox(GearboxDesign d) {
        List<Workpiece> out = new ArrayList<>();
        double kg = d.totalMassKg();
        // the cube root turns the gearbox scale into a linear one
        double s = Math.cbrt(d.gearbox().scale());
        boolean planetary = d.kind() == Gearboxes.Kind.AUTOMATIC;
        // The case takes 40% of the total mass in every kind; with scale 8, s is 2, so the milled
        // face area is 0.15 * 4 = 0.6 and its size is 0.6.
        out.add(piece("gearbox_case", 1, Alloy.ALUMINIUM_CAST, Form.CASTING, kg * 0.40).modulus(0.005)
                .cut(Process.MILL, 0.5, 0.15 * s * s, 0.30 * s, 8) // the flange and bore faces
                .cut(Process.BORE, 0.5, 0.03 * s * s, 0.06 * s, 7)  // shaft bosses bored to a running fit
                .drill(30, 0.008, 0.02, 11).tap(30, 0.008, 0.015, 8).build());
        switch (d.kind()) {
            case MANUAL, DUAL_CLUTCH -> {
                // Gear pairs are one more than the forward count, e.g. 5 forward gives 6 pairs, so
                // 12 gear pieces share 45% (manual) or 35% (dual clutch) of kg.
                int gears = d.forwardGears() + 1;
                out.add(piece("gears", 2 * gears, Alloy.ALLOY_STEEL, Form.FORGING,
                        (d.kind() == Gearboxes.Kind.MANUAL ? 0.45 : 0.35) * kg / (2 * gears))
                        .cut(Process.TURN, 0.4, 0.01 * s * s, 0.08 * s, 8)
                        // the bore is broached to a spline, the teeth milled, chamfered and ground
                        .spline(1e-6 * s * s * s, 0.002 * s * s, 0.03 * s, 8, true)
                        .cut(Process.MILL, 0.5, 0.02 * s * s, 0.08 * s, 8).as(Feature.GEAR_TEETH)
                        .chamfer(0.02 * s * s, 0.08 * s)
                        .cut(Process.GRIND, 0.1, 0.004 * s * s, 0.03 * s, 7).as(Feature.GEAR_TEETH).build());
                // A manual box has one clutch holding 10% of kg; a dual clutch has two, each 10%
                // (20% split over two).
                out.add(piece("clutch", d.kind() == Gearboxes.Kind.MANUAL ? 1 : 2, Alloy.STEEL, Form.SHEET,
                        (d.kind() == Gearboxes.Kind.MANUAL ? 0.10 : 0.20) * kg / (d.kind() == Gearboxes.Kind.MANUAL ? 1 : 2))
                        .profile().cut(Process.TURN, 1.0, 0.05 * s * s, 0.20 * s, 9).rivet(16).build());
                // One synchro ring per forward gear shares 5% of kg; with the case and gears this
                // makes 100% for both manual and dual clutch.
                out.add(piece("synchros", d.forwardGears(), Alloy.BRONZE, Form.BAR, 0.05 * kg / d.forwardGears())
                        .cut(Process.TURN, 0.6, 0.005, 0.07, 8).cut(Process.MILL, 0.4, 0.002, 0.07, 9)
                        .as(Feature.SPLINE).build());
            }
            case AUTOMATIC -> {
                // Planetary sets are half of forward gears plus one, by integer division, and
                // never fewer than two: 8 forward gives 4 sets, 2 forward gives 2.
                out.add(piece("planetary_sets", Math.max(2, (d.forwardGears() + 1) / 2), Alloy.ALLOY_STEEL, Form.FORGING,
                        0.30 * kg / Math.max(2, (d.forwardGears() + 1) / 2))
                        .cut(Process.TURN, 0.4, 0.02 * s * s, 0.15 * s, 7)
                        .cut(Process.MILL, 0.5, 0.03 * s * s, 0.15 * s, 7).as(Feature.GEAR_TEETH)
                        .chamfer(0.03 * s * s, 0.15 * s)
                        .cut(Process.GRIND, 0.1, 0.01 * s * s, 0.05 * s, 6).as(Feature.GEAR_TEETH).build());
                // Clutch packs and the push belt below get a mass and stock form but no process
                // steps.
                out.add(piece("clutch_packs", 1, Alloy.STEEL, Form.SHEET, 0.10 * kg).build());
                // The converter weld length is three of its circumferences, 3 * pi * diameter.
                out.add(piece("torque_converter", 1, Alloy.STEEL, Form.SHEET, 0.15 * kg)
                        .weld(3.0 * Math.PI * d.converter().diameterM()).build());
                out.add(piece("valve_body", 1, Alloy.ALUMINIUM_CAST, Form.CASTING, 0.05 * kg)
                        .cut(Process.MILL, 0.4, 0.04, 0.20, 8).cut(Process.BORE, 0.6, 0.01, 0.012, 6)
                        .deburr(0.04).build());
            }
            case CVT -> {
                // The CVT has a pulley pair with 15% of kg turned and then ground.
                out.add(piece("pulleys", 2, Alloy.ALLOY_STEEL, Form.FORGING, 0.15 * kg)
                        .cut(Process.TURN, 0.8, 0.06 * s * s, 0.20 * s, 7)
                        // the sheave faces are turned to the belt's taper, then ground
                        .cut(Process.GRIND, 0.2, 0.06 * s * s, 0.20 * s, 6).build());
                out.add(piece("push_belt", 1, Alloy.ALLOY_STEEL, Form.SHEET, 0.10 * kg).build());
                out.add(piece("torque_converter", 1, Alloy.STEEL, Form.SHEET, 0.15 * kg)
                        .weld(3.0 * Math.PI * d.converter().diameterM()).build());
                out.add(piece("valve_body", 1, Alloy.ALUMINIUM_CAST, Form.CASTING, 0.05 * kg)
                        .cut(Process.MILL, 0.4, 0.04, 0.20, 8).cut(Process.BORE, 0.6, 0.01, 0.012, 6)
                        .deburr(0.04).build());
            }
        }
        return out;
    }

    /**
     * The transfer case uses the same cube-root scale as the gearbox; List.of returns an
     * unmodifiable list, unlike the other planners' ArrayList.
     */
    static List<Workpiece> transferCase(TransferCaseDesign d) {
        double kg = d.totalMassKg();
        double s = Math.cbrt(d.scale());
        // The case, the gears (four pieces sharing 40%) and the chain take 50%, 40% and 10% of the
        // total mass.
        return List.of(
                piece("transfer_case", 1, Alloy.ALUMINIUM_CAST, Form.CASTING, kg * 0.5).modulus(0.005)
                        .cut(Process.MILL, 0.5, 0.10 * s * s, 0.30 * s, 8).cut(Process.BORE, 0.5, 0.02 * s * s, 0.06 * s, 7)
                        .drill(20, 0.008, 0.02, 11).tap(20, 0.008, 0.015, 8).build(),
                piece("transfer_gears", 4, Alloy.ALLOY_STEEL, Form.FORGING, 0.4 * kg / 4)
                        .cut(Process.TURN, 0.4, 0.01 * s * s, 0.10 * s, 8)
                        .spline(1e-6 * s * s * s, 0.002 * s * s, 0.03 * s, 8, true)
                        .cut(Process.MILL, 0.5, 0.02 * s * s, 0.10 * s, 8).as(Feature.GEAR_TEETH)
                        .chamfer(0.02 * s * s, 0.10 * s)
                        .cut(Process.GRIND, 0.1, 0.004 * s * s, 0.04 * s, 7).as(Feature.GEAR_TEETH).build(),
                piece("transfer_chain", 1, Alloy.ALLOY_STEEL, Form.SHEET, 0.10 * kg).build());
    }

    // ---- propellers and rotors -----------------------------------------------------------------

    static List<Workpiece> airPropeller(AirPropellerDesign d) {
        List<Workpiece> out = new ArrayList<>();
        PropellerBladeDesign b = d.blades();
        double bladesKg = b.massKg();
        double r = b.radiusM();
        Alloy a = Alloy.of(b.material());
        // Blade area is span outside the hub times mean chord, with chord ratios scaled by
        // diameter: r 1 m, hub ratio 0.2, diameter 2 m and ratios 0.1 and 0.05 give 1 * 0.8 * 2 *
        // 0.5 * 0.15 = 0.12 m².
        double area = r * (1 - b.hubRatio()) * b.diameterM() * 0.5 * (b.rootChordRatio() + b.tipChordRatio());
        // The blade set's mass is divided evenly among the blades, so each piece carries one
        // blade's mass.
        out.add(blade("blade", b.blades(), a, bladesKg / b.blades(), area, r));
        // The hub's mass is computed by the hub design from the blades' total mass.
        out.add(piece("propeller_hub", 1, Alloy.ALLOY_STEEL, Form.FORGING, d.hub().massKg(bladesKg))
                .cut(Process.TURN, 0.5, 0.03, 0.10, 7).cut(Process.MILL, 0.3, 0.02, 0.10, 8)
                .cut(Process.BORE, 0.2, 0.01, 0.05, 7).drill(6, 0.012, 0.03, 9).build());
        return out;
    }

    static List<Workpiece> rotor(RotorDesign d) {
        List<Workpiece> out = new ArrayList<>();
        RotorBladeDesign b = d.blades();
        double bladesKg = b.massKg();
        double r = b.radiusM();
        Alloy a = Alloy.of(b.material());
        // Rotor chords are already in metres, so the area is span outside the root cutout times
        // the mean of root and tip chord.
        double area = r * (1 - b.rootCutout()) * 0.5 * (b.rootChordM() + b.tipChordM());
        out.add(blade("rotor_blade", b.blades(), a, bladesKg / b.blades(), area, r));
        out.add(piece("rotor_hub", 1, Alloy.TITANIUM, Form.FORGING, d.hub().massKg(bladesKg))
                .cut(Process.TURN, 0.4, 0.05, 0.2, 7).cut(Process.MILL, 0.4, 0.05, 0.2, 8)
                .cut(Process.BORE, 0.2, 0.02, 0.06, 6).drill(8, 0.014, 0.04, 8).build());
        return out;
    }

    /**
     * A propeller or rotor blade, three forms by what it's made of: timber planed from square, composite laid up
     * in layers, or metal forged and then machined aerofoil both faces to span.
     */
    static Workpiece blade(String key, int count, Alloy a, double kg, double areaM2, double radiusM) {
        // Any family other than WOOD or COMPOSITE takes the forged path; the cut, grind and polish
        // areas are doubled because both blade faces are worked.
        return switch (a.family) {
            case WOOD -> piece(key, count, a, Form.TIMBER, kg).yield(0.5)
                    .cut(Process.PLANE, 1.0, areaM2 * 2.0, radiusM, 11).build();
            case COMPOSITE -> piece(key, count, a, Form.LAMINATE, kg).thickness(0.004).build();
            default -> piece(key, count, a, Form.FORGING, kg)
                    .cut(Process.MILL, 0.85, areaM2 * 2.0, radiusM * 0.1, 8, true).as(Feature.AEROFOIL)
                    .cut(Process.GRIND, 0.15, areaM2 * 2.0, radiusM * 0.1, 7, true).as(Feature.AEROFOIL)
                    .drill(2, 0.01, 0.04, 8).polish(areaM2 * 2.0, radiusM * 0.1).build();
        };
    }

    // ---- simple parts, made of their declared material -----------------------------------------

    static Alloy alloy(MassSpec m, Alloy fallback) {
        // Only a Derived mass spec names a material; any other spec yields the fallback alloy.
        return m instanceof MassSpec.Derived d ? Alloy.of(d.material()) : fallback;
    }

    static double massKg(PartDesign design) {
        // The design is compiled on every call to read its mass, so each case calls it only where
        // needed.
        return design.compile().mass().massKg();
    }

    /** Workpieces for the simpler part kinds; empty for any other design. */
    static List<Workpiece> simple(PartDesign design) {
        // Pattern matching picks the first case matching the design's runtime type; unmatched
        // types fall to the empty list at the end.
        return switch (design) {
            case FloatDesign f -> {
                Alloy a = alloy(f.mass(), Alloy.STEEL);
                // The float's seam is 4 * pi * r, twice its circumference, e.g. r 0.5 m gives
                // about 6.28 m.
                yield List.of(shell("float_shell", a, massKg(design), 4.0 * Math.PI * f.radiusM()));
            }
            case BoxDesign b -> {
                Alloy a = alloy(b.mass(), Alloy.STEEL);
                // Four times the sum of the three sizes is the total edge length of a box, e.g. 1
                // x 0.5 x 0.5 m gives 8 m.
                yield List.of(shell("box_shell", a, massKg(design),
                        4.0 * (b.sizeM().x() + b.sizeM().y() + b.sizeM().z())));
            }
            case ControlSurfaceDesign c -> {
                Alloy a = alloy(c.mass(), Alloy.ALUMINIUM_2024);
                // A composite surface is a laminate without holes; otherwise wood becomes timber,
                // anything else sheet, and both get three drilled holes.
                Piece p = a.family == Alloy.Family.COMPOSITE
                        ? piece("control_surface", 1, a, Form.LAMINATE, massKg(design)).thickness(0.003)
                        : piece("control_surface", 1, a, a.family == Alloy.Family.WOOD ? Form.TIMBER : Form.SHEET,
                        massKg(design)).drill(3, 0.008, 0.02, 9);
                // Only metal families get the perimeter weld 2 * (chord + span).
                if (a.family.metal()) p.weld(2.0 * (c.chordM() + c.spanM()));
                yield List.of(p.build());
            }
            // The screw's worked area is the area ratio times the disc area, doubled for both
            // faces: ratio 0.5 and 1 m diameter give about 0.785 m².
            case PropellerDesign p -> List.of(piece("screw", 1, alloy(p.mass(), Alloy.BRONZE), Form.CASTING, massKg(design))
                    .modulus(0.006).cut(Process.MILL, 0.8, p.areaRatio() * Math.PI / 4 * p.diameterM() * p.diameterM() *
                    2.0, p.diameterM(), 9).as(Feature.AEROFOIL)
                    .cut(Process.BORE, 0.2, Math.PI * p.hubRatio() * p.diameterM() * 0.1, p.hubRatio() * p.diameterM() * 0.5, 7)
                    .polish(p.areaRatio() * Math.PI / 4 * p.diameterM() * p.diameterM() * 2.0, p.diameterM()).build());
            // Motor shares are 0.35 + 0.30 + 0.20 + 0.15 = 1.0, taken from the design's own massKg
            // rather than its compiled mass.
            case MotorDesign m -> List.of(
                    piece("stator", 1, Alloy.STEEL, Form.SHEET, 0.35 * m.massKg()).build(),
                    piece("windings", 1, Alloy.COPPER, Form.WIRE, 0.30 * m.massKg()).build(),
                    piece("motor_rotor", 1, Alloy.STEEL, Form.BAR, 0.20 * m.massKg())
                            .cut(Process.TURN, 0.8, 0.02, 0.1, 7).cut(Process.GRIND, 0.2, 0.004, 0.03, 6).build(),
                    piece("motor_case", 1, Alloy.ALUMINIUM_CAST, Form.CASTING, 0.15 * m.massKg())
                            .cut(Process.MILL, 0.5, 0.03, 0.20, 8).cut(Process.BORE, 0.5, 0.005, 0.06, 7).build());
            // The tank's material is used directly with no fallback, and its seam is the box edge
            // length of its three sizes.
            case FuelTankDesign t -> List.of(shell("fuel_tank_shell", Alloy.of(t.material()), massKg(design),
                    4.0 * (t.lengthM() + t.widthM() + t.heightM())));
            case BallastDesign b -> List.of(
                    piece("ballast", 1, Alloy.GREY_IRON, Form.CASTING, b.massKg()).modulus(0.03).build());
            case SeatDesign s -> List.of(
                    piece("seat_frame", 1, Alloy.STEEL, Form.BAR, s.massKg()).yield(0.9).weld(3.0).build());
            case FifthWheelDesign f -> {
                // Plate, mount and lock take 60%, 30% and 10% of the compiled mass.
                double kg = massKg(design);
                double dia = f.plateDiameterM();
                double pin = f.kingpin().diameterM;
                yield List.of(
                        // the cast plate, bored for the kingpin
                        piece("fifth_wheel_plate", 1, Alloy.DUCTILE_IRON, Form.CASTING, kg * 0.6).modulus(0.015)
                                .size(dia, dia * 0.8, 0.15)
                                .cut(Process.MILL, 0.7, Math.PI / 4 * dia * dia, dia, 9)
                                .cut(Process.BORE, 0.3, Math.PI * pin * 0.08, pin, 8) // running clearance for the king pin
                                .drill(8, 0.017, 0.03, 11).deburr(Math.PI / 4 * dia * dia).build(),
                        // the welded mount the plate sits on
                        piece("fifth_wheel_mount", 1, Alloy.STEEL, Form.PLATE, kg * 0.3)
                                .size(dia, dia * 0.8, f.heightM()).weld(4.0 * dia).drill(8, 0.017, 0.012, 11).build(),
                        // the locking jaw, turned from bar
                        piece("fifth_wheel_lock", 1, Alloy.ALLOY_STEEL, Form.BAR, kg * 0.1).turned(0.35, 0.08)
                                .cut(Process.TURN, 0.7, 0.0879645943005142, 0.08, 8)
                                .cut(Process.MILL, 0.3, 0.01, 0.08, 8).build());
            }
            case LandingLegsDesign l -> {
                // Tube, screw and foot take 70%, 20% and 10% of the compiled mass; the screw is
                // threaded over 70% of the leg length.
                double kg = massKg(design);
                double len = l.lengthM();
                double foot = l.footDiameterM();
                yield List.of(
                        // the welded outer tube
                        piece("landing_leg_tube", 1, Alloy.STEEL, Form.TUBE, kg * 0.7).size(len, 0.15, 0.15)
                                .weld(1.2 * len).drill(6, 0.013, 0.006, 11).build(),
                        // the inner screw jack
                        piece("landing_leg_screw", 1, Alloy.ALLOY_STEEL, Form.BAR, kg * 0.2).turned(len, 0.04)
                                .cut(Process.TURN, 0.6, Math.PI * 0.04 * len, 0.04, 8).thread(0.04, len * 0.7, 8)
                                .cut(Process.MILL, 0.4, 0.01, 0.08, 8).as(Feature.GEAR_TEETH).build(),
                        // the cast foot pad
                        piece("landing_leg_foot", 1, Alloy.DUCTILE_IRON, Form.CASTING, kg * 0.1).modulus(0.01)
                                .size(foot, foot, 0.08).cut(Process.BORE, 1.0, Math.PI * 0.015 * 0.1, 0.03, 9).build());
            }
            // Designs with no case here produce no workpieces.
            default -> List.of();
        };
    }

    /** A shell of any material: welded sheet, laid-up laminate or planed timber. */
    static Workpiece shell(String key, Alloy a, double kg, double seamM) {
        // The seam length is used only for welded sheet; timber and laminate shells ignore it.
        return switch (a.family) {
            case WOOD -> piece(key, 1, a, Form.TIMBER, kg).cut(Process.PLANE, 1.0, 0.2, 0.2, 11).build();
            case COMPOSITE -> piece(key, 1, a, Form.LAMINATE, kg).thickness(0.004).build();
            default -> piece(key, 1, a, Form.SHEET, kg).weld(seamM).build();
        };
    }
}
