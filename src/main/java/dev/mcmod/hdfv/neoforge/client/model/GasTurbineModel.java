package dev.mcmod.hdfv.neoforge.client.model;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.engine.Turbofan;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.part.engine.CombustorDesign;
import dev.mcmod.hdfv.part.engine.CompressorDesign;
import dev.mcmod.hdfv.part.engine.FanDesign;
import dev.mcmod.hdfv.part.engine.ReductionGearboxDesign;
import dev.mcmod.hdfv.part.engine.ShaftTurbineDesign;
import dev.mcmod.hdfv.part.engine.TurbofanDesign;

import java.util.ArrayList;
import java.util.List;

/**
 * Parametric shapes for the gas turbine family: turbofans and shaft turbines, built
 * from a shared compressor, combustor with its fuel ring, turbine and gearbox.
 *
 * <p>The component under edit is drawn in a highlight colour, and the cut-away view
 * puts the casing into a separate section mesh.
 */
public final class GasTurbineModel {

    private static final int SPINNER = 0xFF2E3135;
    private static final int FLANGE = 0xFF6D737B;
    private static final int PIPE = 0xFFB08D57;
    private static final int GEARBOX = 0xFF4A4D52;
    private static final int BLACK = 0xFF26282B;
    private static final int NACELLE = 0xFFD7DADD;
    /** Inlet screen mesh. */
    private static final int SCREEN = 0xFF55595E;

    /** Caps on the stages drawn per section and the blades drawn per row. */
    private static final int MAX_STAGES = 12;
    private static final int MAX_BLADES = 90;

    private final String highlight;
    private final boolean cutaway;

    private final PartMesh fixed = new PartMesh();
    private final PartMesh cases = new PartMesh();
    private final PartMesh low = new PartMesh();
    private final PartMesh high = new PartMesh();
    private final PartMesh output = new PartMesh();

    /** Offset of the axis the output piece turns about. */
    private Vec3d outputAxis = Vec3d.ZERO;
    /** Treat the first compressor stage as interior too: set while the turbofan core is drawn. */
    private boolean deepCompressor = false;
    /** Treat the fuel ring and ignition as interior: set while the turbofan combustor is drawn. */
    private boolean cowled = false;

    /**
     * The constructor only records settings; each build method draws, then calls finish.
     */
    private GasTurbineModel(String highlight, boolean cutaway) {
        this.highlight = highlight == null ? "" : highlight;
        this.cutaway = cutaway;
    }

    /**
     * Only an exact match on the section name switches to the highlight colour.
     */
    private int tint(String section, int colour) {
        return section.equals(highlight) ? 0xFFFFA53A : colour;
    }

    /** Where the casing goes: kept apart so the cut-away can section it. */
    private PartMesh casing() {
        // Outside the cut-away the casing joins the fixed mesh, so it takes interior and hot marks
        // along with it.
        return cutaway ? cases : fixed;
    }

    private static double rad(double degrees) {
        return Math.toRadians(degrees);
    }

    /** Blades at this station, held under the cap. */
    private static int count(double hub, double tip, double chord, double solidity) {
        // Capped at 90. The outlet guide vanes apply their own cap of 80.
        return Math.min(MAX_BLADES, Shapes.blades(hub, tip, chord, solidity));
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /** Assemble with a gear ratio of one. */
    private EngineModel finish(boolean flip, double lowRate, double highRate, double outputRate) {
        return finish(flip, lowRate, highRate, outputRate, 1.0);
    }

    /** {@code gear} is the gearbox ratio; the low spool's piece rate is divided by it. */
    private EngineModel finish(boolean flip, double lowRate, double highRate, double outputRate, double gear) {
        // A half turn about Y maps (x, y, z) to (-x, y, -z). A reverse-flow engine, built with its
        // gearbox toward -x, then ends up facing the same way as a straight-through one.
        Orientation f = flip ? Orientation.rotationVector(Vec3d.Y.scale(Math.PI)) : Orientation.IDENTITY;
        EngineModel m = new EngineModel(flip ? new PartMesh().add(fixed, f, Vec3d.ZERO) : fixed);
        // Every piece's mesh gets the same half turn as the fixed mesh, so moving and fixed parts
        // stay registered when flipped.
        m.piece(flip ? new PartMesh().add(low, f, Vec3d.ZERO) : low, 0, lowRate / gear,
                a -> new EngineModel.Placement(Vec3d.ZERO, Shapes.aboutX(a * lowRate)));
        m.piece(flip ? new PartMesh().add(high, f, Vec3d.ZERO) : high, 1, highRate,
                a -> new EngineModel.Placement(Vec3d.ZERO, Shapes.aboutX(a * highRate)));
        // Reads the output axis at assembly time. reductionGearbox sets it while drawing, so
        // finish must run after all drawing.
        final Vec3d axis = outputAxis;
        m.piece(flip ? new PartMesh().add(output, f, Vec3d.ZERO) : output, 0, outputRate,
                a -> new EngineModel.Placement(axis, Shapes.aboutX(a * outputRate)));
        // The cases mesh only receives geometry when cutaway is set, because casing() returns
        // fixed otherwise, so it is only sectioned then.
        if (cutaway) {
            m.section(flip ? new PartMesh().add(cases, f, Vec3d.ZERO) : cases,
                    Vec3d.ZERO, Vec3d.Z);
        }
        return m;
    }

    /** A flange ring, delegated to the jet engine model. */
    private void flange(PartMesh out, double x, double radius, int colour) {
        JetEngineModel.flangeAt(out, x, radius, colour);
    }

    /** Rounded spinner nose, lathed about the axis. */
    private void spinner(PartMesh out, double x, double radius, double length, int colour) {
        List<double[]> p = new ArrayList<>();
        p.add(new double[] { x + length, 0.0 });
        for (int k = 0; k <= 10; k++) {
            double t = k / 10.0;
            p.add(new double[] { x + length * (1.0 - t),
                    radius * Math.sqrt(1.0 - (1.0 - t) * (1.0 - t)) * (0.1 + 0.9 * t) });
        }
        p.add(new double[] { x, 0.0 });
        JetEngineModel.lathe(out, p, null, 32, colour, false);
    }

    /** Marks what is drawn next as interior, hidden behind the engine's outer walls. */
    private void inside(boolean deep) {
        // The cut-away shows the internals, so nothing is interior there.
        boolean on = deep && !cutaway;
        // Only these four meshes are marked; cases never is. The mark stays until reset, so each
        // inside(true) in this class is followed by inside(false).
        fixed.interior(on);
        low.interior(on);
        high.interior(on);
        output.interior(on);
    }

    /**
     * Axial stages along one spool: a rotor and a stator row per stage around a
     * drum, with the blade count set by the solidity.  The casing is drawn when asked.
     */
    private void axialStages(PartMesh rotor, String section, int metal, double x0, double length, int stages,
            double tip0, double tip1, double hub0, double hub1, boolean guideVanes, boolean withCase) {
        int blade = tint(section, Shapes.machined(metal));
        int vane = tint(section, Shapes.darker(metal, 0.12));
        int drum = tint(section, metal);
        // Stage counts below 1 or above 12 are drawn as 1 or 12, so the division below never sees
        // zero.
        stages = Math.clamp(stages, 1, MAX_STAGES);
        double stage = length / stages;
        // Inlet guide vanes, drawn as a stator row ahead of the first rotor.
        if (guideVanes) {
            Shapes.bladeRow(fixed, x0 - 0.06 * stage, hub0, tip0 * 0.99,
                    count(hub0, tip0, 0.5 * stage, 0.9), 0.5 * stage, 0.5 * stage,
                    rad(5), rad(-12), 0.05, vane, 3, false);
        }
        List<double[]> drumProfile = new ArrayList<>();
        drumProfile.add(new double[] { x0, 0.0 });
        for (int k = 0; k < stages; k++) {
            // Stages behind the first are interior; the first too when deepCompressor is set.
            inside(k >= 1 || deepCompressor);
            double xs = x0 - k * stage;
            // Rotor rows take the hub and tip at the middle of their stage. Stators sample 0.9 of
            // the way through it, where the annulus is narrower.
            double t = (k + 0.5) / stages;
            double h = lerp(hub0, hub1, t);
            double tip = lerp(tip0, tip1, t);
            drumProfile.add(new double[] { xs, h });
            drumProfile.add(new double[] { xs - stage, h });
            // Chords measured along the staggered blade.
            double rotorChord = 0.55 * stage / Math.cos(rad(44));
            double statorChord = 0.38 * stage / Math.cos(rad(30));
            Shapes.bladeRow(rotor, xs - 0.30 * stage, h, tip * 0.985,
                    count(h, tip, rotorChord, 1.1), rotorChord, 0.8 * rotorChord,
                    rad(30), rad(58), 0.08, blade, 3, false);
            double h2 = lerp(hub0, hub1, (k + 0.9) / stages);
            double tip2 = lerp(tip0, tip1, (k + 0.9) / stages);
            Shapes.bladeRow(fixed, xs - 0.78 * stage, h2, tip2 * 0.99,
                    count(h2, tip2, statorChord, 1.25), statorChord, 0.9 * statorChord,
                    rad(-20), rad(-38), 0.08, vane, 3, false);
        }
        inside(false);
        drumProfile.add(new double[] { x0 - length, 0.0 });
        // The drum profile starts and ends on the axis at x0 and x0 - length, stepping to each
        // stage's hub in between.
        JetEngineModel.lathe(rotor, drumProfile, null, 32, drum, true);
        if (withCase) {
            // A closed band between 1.035 and 1.06 of the tip, tapering from tip0 to tip1.
            JetEngineModel.lathe(casing(), List.of(new double[] { x0, tip0 * 1.06 },
                    new double[] { x0 - length, tip1 * 1.06 }, new double[] { x0 - length, tip1 * 1.035 },
                    new double[] { x0, tip0 * 1.035 }, new double[] { x0, tip0 * 1.06 }),
                    null, 48, tint(section, metal), true);
        }
    }

    /**
     * A centrifugal impeller lofted from a meridian profile: a lathed hub and swept
     * blades as ruled sheets between the hub and the blade edge, with a splitter
     * blade between each pair of full-length blades.
     */
    private void impeller(PartMesh rotor, double x0, double length, double hubEye, double eye,
            double tip, int blades, int blade, int drum) {
        int n = 12;
        List<double[]> hubProfile = new ArrayList<>();
        hubProfile.add(new double[] { x0 + 0.002, 0.0 });
        double[][] meridian = new double[n + 1][];
        for (int k = 0; k <= n; k++) {
            double a = Math.PI / 2 * k / n;
            // The meridian is a quarter ellipse: from (x0, hubEye) at the eye to (x0 - length,
            // tip) at the rim. For example k = n / 2 puts it at x0 - 0.71 * length and hubEye +
            // 0.29 * (tip - hubEye).
            meridian[k] = new double[] { x0 - length * Math.sin(a), hubEye + (tip - hubEye) * (1 - Math.cos(a)) };
            hubProfile.add(meridian[k]);
        }
        // The profile steps 0.004 past the rim and closes on the axis, giving the hub a solid back
        // face.
        hubProfile.add(new double[] { x0 - length - 0.004, tip });
        hubProfile.add(new double[] { x0 - length - 0.004, 0.0 });
        JetEngineModel.lathe(rotor, hubProfile, null, 40, drum, false);
        // Between 3 and 40 full blades, so 6 to 80 sheets once the splitters are counted.
        blades = Math.clamp(blades, 3, 40);
        for (int b = 0; b < 2 * blades; b++) {
            boolean splitter = b % 2 == 1;
            double phi0 = 2 * Math.PI * b / (2 * blades);
            List<Vec3d> root = new ArrayList<>();
            List<Vec3d> edge = new ArrayList<>();
            // Splitters start at the meridian's midpoint, so they fill only the outer half of the
            // passage.
            for (int k = splitter ? n / 2 : 0; k <= n; k++) {
                double t = (double) k / n;
                double a = Math.PI / 2 * t;
                double x = meridian[k][0], rr = meridian[k][1];
                // Blade height falls from the eye annulus (eye - hubEye) at the inlet to 0.12 of
                // the tip radius at the rim.
                double height = (eye - hubEye) * (1 - t) + 0.12 * tip * t;
                // Sweep bends the blade back toward the rim and leans it forward at the eye; at t
                // = 0 it adds 0.5 rad, at t = 1 it subtracts 0.45 rad.
                double sweep = phi0 - 0.45 * t * t + (1 - t) * (1 - t) * 0.5;
                Vec3d radial = new Vec3d(0, Math.cos(sweep), Math.sin(sweep));
                root.add(new Vec3d(x, 0, 0).add(radial.scale(rr)));
                // The edge stands off the hub along the meridian's normal (sin a axially, cos a
                // radially): radial at the eye, axial at the rim.
                edge.add(new Vec3d(x + Math.sin(a) * height, 0, 0)
                        .add(radial.scale(rr + Math.cos(a) * height)));
            }
            rotor.sheet(root, edge, blade, true);
        }
    }

    /** The vaned diffuser behind a centrifugal wheel, and the housing that collects the discharge. */
    private void diffuserAndHousing(String section, int metal, double x0, double length,
            double eye, double tip) {
        int vane = tint(section, Shapes.darker(metal, 0.12));
        // Diffuser vanes span from just outside the wheel tip (1.04) to 1.35 tip radii.
        double d0 = tip * 1.04, d1 = tip * 1.35;
        double xd = x0 - 1.13 * length;
        fixed.lathe(new Vec3d(xd + 0.004 * tip, 0, 0), new Vec3d(xd - 0.004 * tip, 0, 0),
                new double[] { 0, 0, 1, 1 }, new double[] { d0 * 0.95, d1, d1, d0 * 0.95},
                        null, 40, vane, true);
        // Twenty-one plates, each turned 0.6 rad about the axis from radial.
        for (int v = 0; v < 21; v++) {
            Orientation turn = Shapes.aboutX(2 * Math.PI * v / 21);
            fixed.box(new Vec3d(xd - 0.05 * tip, 0, 0).add(turn.rotate(
                    new Vec3d(0, (d0 + d1) / 2, 0))),
                    new Vec3d(0.03 * tip, (d1 - d0) / 2, 0.006 + 0.02 * tip),
                    turn.multiply(Shapes.aboutX(0.6)), vane);
        }
        JetEngineModel.lathe(casing(), List.of(new double[] { x0 + 0.002, eye * 1.05 },
                new double[] { x0 - 0.5 * length, tip * 0.95 },
                new double[] { x0 - 0.92 * length, tip * 1.38 }, new double[] { x0 - 1.66 * length, tip * 1.40},
                        new double[] { x0 - 1.66 * length, tip * 1.05 },
                        new double[] { x0 + 0.002, eye * 1.05 }),
                null, 48, tint(section, metal), false);
    }

    /** The compressor of the kind the design chose: axial, centrifugal, or axial stages ahead of an impeller. */
    private void compressor(PartMesh rotor, CompressorDesign cd, double x0, double length, boolean withCase) {
        int metal = Shapes.material(cd.material());
        double tip = Shapes.positive(cd.tipDiameterM(), 0.2) / 2.0;
        int blade = tint("compressor", Shapes.machined(metal));
        int drum = tint("compressor", metal);
        switch (cd.kind()) {
            case AXIAL -> {
                double hub = Math.clamp(cd.hubTipRatio(), 0.05, 0.95) * tip;
                axialStages(rotor, "compressor", metal, x0, length, cd.stages(), tip, tip, hub,
                        hubAfter(tip, hub, cd.pressureRatio()), false, withCase);
            }
            case CENTRIFUGAL -> {
                // Centrifugal machines draw one to three wheel stages, each with its own diffuser
                // and housing.
                int stages = Math.clamp(cd.stages(), 1, 3);
                double stage = length / stages;
                double eye = 0.6 * tip;
                // The hub at the eye is floored at 0.3 of the eye radius, however small the hub
                // ratio.
                double hubEye = Math.max(Math.clamp(cd.hubTipRatio(), 0.05, 0.95) * tip, 0.3 * eye);
                for (int k = 0; k < stages; k++) {
                    inside(k >= 1 || deepCompressor);
                    impeller(rotor, x0 - k * stage, 0.6 * stage, hubEye, eye, tip,
                            cd.blades(), blade, drum);
                    inside(false);
                    diffuserAndHousing("compressor", metal, x0 - k * stage, 0.6 * stage, eye, tip);
                }
            }
            case AXIAL_CENTRIFUGAL -> {
                double axialTip = Shapes.positive(cd.axialTipRatio(), 0.6) * tip;
                double hub = Math.clamp(cd.hubTipRatio(), 0.05, 0.95) * axialTip;
                // The last 0.8 tip radii of the length go to the wheel; the axial part keeps at
                // least 0.01.
                double axialLength = Math.max(0.01, length - 0.8 * tip);
                // The axial stages are given the square root of the overall ratio: 9 overall
                // counts as 3 here.
                double hubEnd = hubAfter(axialTip, hub, Math.sqrt(cd.pressureRatio()));
                // The axial section is drawn at its own tip, not the wheel's.
                axialStages(rotor, "compressor", metal, x0, axialLength, cd.stages(),
                        axialTip, axialTip, hub, hubEnd, false, withCase);
                double xi = x0 - axialLength;
                double stage = length - axialLength;
                inside(true);
                // The wheel's eye takes the axial section's tip and exit hub, so the two passages
                // meet.
                impeller(rotor, xi, 0.6 * stage, hubEnd, axialTip, tip, cd.blades(), blade, drum);
                inside(false);
                diffuserAndHousing("compressor", metal, xi, 0.6 * stage, axialTip, tip);
            }
            // Other kinds draw nothing.
            default -> { }
        }
    }

    /**
     * The hub radius after compression: the annulus area shrinks with the pressure
     * ratio at a fixed tip, and the hub never shrinks below its start.
     */
    private static double hubAfter(double tip, double hub, double pressureRatio) {
        // At a fixed tip the annulus shrinks by the pressure ratio to the 0.75 power, with ratios
        // under 1.01 raised to 1.01. For example tip 1.0, hub 0.5 and ratio 16 give area 0.75 / 8
        // = 0.094 and a new hub of sqrt(1 - 0.094) ≈ 0.95.
        double area = (tip * tip - hub * hub) / Math.pow(Math.max(1.01, pressureRatio), 0.75);
        // The hub never drops below its starting radius, however small the ratio.
        return Math.sqrt(Math.max(hub * hub, tip * tip - area));
    }

    /**
     * Annular combustion chamber around the shaft: the casing with its flange, the
     * liner and its cooling holes in the cut-away, the fuel ring, and the ignition
     * exciter with its igniters and leads.
     */
    private void combustor(CombustorDesign cd, double x0, double x1, double casingRadius,
            double inner, double before, double after) {
        int metal = Shapes.material(cd.material());
        int liner = tint("combustor", Shapes.mix(metal, 0xFF7A5A8A, 0.35));
        double length = x0 - x1;
        JetEngineModel.lathe(casing(), List.of(new double[] { x0, before },
                new double[] { x0 - 0.12 * length, casingRadius },
                new double[] { x1 + 0.10 * length, casingRadius },
                new double[] { x1, after * 1.02 }, new double[] { x1, after },
                new double[] { x0, before * 0.98 }, new double[] { x0, before }),
                null, 48, tint("combustor", metal), false);
        flange(casing(), x0, before, tint("combustor", FLANGE));
        // The liner: outer wall, inner wall, and the dome closing its head.
        double outerLiner = 0.82 * casingRadius, innerLiner = Math.max(0.42 * casingRadius, inner * 1.05);
        // The liner begins 0.12 of the combustor length behind the entry and ends 0.06 short of
        // the exit.
        double a0 = x0 - 0.12 * length, a1 = x1 + 0.06 * length;
        if (cutaway) {
            JetEngineModel.lathe(casing(), List.of(new double[] { a1, outerLiner * 0.95 },
                    new double[] { a0, outerLiner },
                    new double[] { a0 + 0.05 * length, 0.5 * (outerLiner + innerLiner) },
                    new double[] { a0, innerLiner }, new double[] { a1, innerLiner * 1.03},
                            new double[] { a1, outerLiner * 0.95 }),
                    null, 40, liner, false);
            // Two staggered rows of holes down the liner.
            for (int row = 0; row < 2; row++) {
                double x = a0 - (0.30 + 0.30 * row) * length;
                for (int k = 0; k < 18; k++) {
                    // The second row is shifted half a pitch (10°), staggering the holes.
                    double a = 2 * Math.PI * (k + 0.5 * row) / 18;
                    Vec3d dir = new Vec3d(0, Math.cos(a), Math.sin(a));
                    Vec3d at = new Vec3d(x, 0, 0).add(dir.scale(outerLiner * 0.99));
                    casing().cylinder(at, at.add(dir.scale(0.010 * casingRadius)),
                            0.035 * casingRadius, 0.035 * casingRadius, 8, tint("combustor", 0xFF2B2526));
                }
            }
        }
        // The turbofan sets cowled so the fuel ring, exciter and leads count as interior inside
        // its cowl.
        inside(cowled);
        fuelRing(a0 + 0.10 * length, casingRadius, a0, 0.5 * (outerLiner + innerLiner));
        // The ignition exciter box below the casing, with a lead to each igniter.
        Vec3d exciter = new Vec3d(a0 - 0.5 * length, -casingRadius * 1.25, 0.25 * casingRadius);
        fixed.roundedBox(exciter.subtract(new Vec3d(0.18, 0.08, 0.12).scale(casingRadius)),
                exciter.add(new Vec3d(0.18, 0.08, 0.12).scale(casingRadius)), 0.020 * casingRadius, 2,
                tint("control", 0xFF3A4552));
        for (int k = 0; k < 2; k++) {
            // Two igniters, diametrically opposite, each 0.30 rad past the +z and -z directions.
            double a = Math.PI / 2 + Math.PI * k + 0.30;
            Vec3d dir = new Vec3d(0, Math.cos(a), Math.sin(a));
            Vec3d base = new Vec3d(a0 - 0.30 * length, 0, 0).add(dir.scale(casingRadius));
            Details.place(casing(), DetailKit.Part.IGNITER, base, dir, Vec3d.X,
                    0.09 * casingRadius, 2);
            // Lead: off the igniter's end, around the axis, and into the exciter.
            Vec3d plugEnd = base.add(dir.scale(0.09 * casingRadius / 0.022 * 0.085));
            // The two leads enter the exciter 0.06 casing radii to either side of its centre.
            Vec3d out = exciter.add(new Vec3d(0, 0.08 * casingRadius, k == 0 ? 0.06 * casingRadius : -0.06 * casingRadius));
            List<Vec3d> lead = new ArrayList<>(List.of(plugEnd));
            lead.addAll(Details.aroundAxis(plugEnd.add(dir.scale(0.25 * casingRadius)),
                    out, 1.3 * casingRadius, 16));
            Details.braidedLine(fixed, lead, 0.018 * casingRadius);
        }
        inside(false);
    }

    /** The fuel ring around the casing, with a drop pipe and AN fitting at each of its twelve taps,
     * and in the cut-away a branch pipe from each tap to the dome. */
    private void fuelRing(double ringX, double caseRadius, double domeX, double domeRadius) {
        // The ring lies 10% outside the casing radius; the turbofan fuel line aims at this radius.
        double ring = caseRadius * 1.10;
        casing().tube(PartMesh.circle(new Vec3d(ringX, 0, 0), Vec3d.X, ring, 48),
                0.022 * caseRadius, null, tint("control", PIPE), null, 6, true);
        for (int k = 0; k < 12; k++) {
            double a = 2 * Math.PI * k / 12;
            Vec3d dir = new Vec3d(0, Math.cos(a), Math.sin(a));
            Vec3d out = new Vec3d(ringX, 0, 0).add(dir.scale(ring));
            // The drop pipe and the AN fitting capping the feed tap.
            casing().cylinder(out, out.add(dir.scale(-(ring - caseRadius) * 1.2)),
                    0.028 * caseRadius, 0.028 * caseRadius, 8, tint("control", Shapes.machined(PIPE)));
            Details.place(casing(), DetailKit.Part.AN_FITTING,
                    new Vec3d(ringX, 0, 0).add(dir.scale(caseRadius)), dir, Vec3d.X,
                    0.040 * caseRadius, 2);
            if (cutaway) {
                // The branch pipe that carries it on to the dome.
                Vec3d inside = new Vec3d(domeX, 0, 0).add(dir.scale(domeRadius));
                // In the cut-away a branch runs from each drop pipe's inner end to the liner dome.
                casing().tube(PartMesh.bezier(out.add(dir.scale(-(ring - caseRadius))),
                        new Vec3d(ringX, 0, 0).add(dir.scale(domeRadius * 1.3)),
                        inside.add(new Vec3d(0.3 * caseRadius, 0, 0)), inside, 6),
                        0.016 * caseRadius, 6, tint("control", Shapes.machined(PIPE)));
            }
        }
    }

    /**
     * A turbine section: a vane row and a blade row per stage, with a dished disc
     * under each blade row, and optionally a case segment.
     */
    private void turbine(PartMesh rotor, String section, int metal, double x0, double length,
            int stages, double tip0, double tip1, boolean withCase) {
        turbine(rotor, section, metal, x0, length, stages, tip0, tip1, withCase, false);
    }

    /** {@code lastShows} keeps the final stage out of the interior. */
    private void turbine(PartMesh rotor, String section, int metal, double x0, double length,
            int stages, double tip0, double tip1, boolean withCase, boolean lastShows) {
        stages = Math.clamp(stages, 1, MAX_STAGES);
        double stage = length / stages;
        int vane = tint(section, Shapes.mix(metal, 0xFF4F4566, 0.25));
        int blade = tint(section, Shapes.machined(metal));
        int disc = tint(section, metal);
        for (int k = 0; k < stages; k++) {
            // With lastShows the final stage stays out of the interior; every other stage, and all
            // stages without it, are interior.
            inside(!lastShows || k != stages - 1);
            double xs = x0 - k * stage;
            double tip = lerp(tip0, tip1, (k + 0.5) / stages);
            double discHub = 0.58 * tip;
            // cos 58° ≈ 0.53, so the vane chord is about 0.68 of a stage length.
            double vaneChord = 0.36 * stage / Math.cos(rad(58));
            double bladeChord = 0.30 * stage / Math.cos(rad(46));
            // The vane row sits 0.22 of a stage in and the blade row 0.68, so vanes lead blades
            // along the flow toward -x.
            Shapes.bladeRow(fixed, xs - 0.22 * stage, discHub, tip,
                    count(discHub, tip, vaneChord, 1.2), vaneChord, 0.9 * vaneChord,
                    rad(-62), rad(-55), 0.18, vane, 3, false);
            Shapes.bladeRow(rotor, xs - 0.68 * stage, discHub * 1.02, tip * 0.985,
                    count(discHub, tip, bladeChord, 1.35), bladeChord, 0.8 * bladeChord,
                    rad(35), rad(58), 0.22, blade, 3, false);
            // Dished disc between bore and rim under the blade row.
            double xd = xs - 0.68 * stage;
            double bore = 0.08 * tip;
            JetEngineModel.lathe(rotor, List.of(new double[] { xd + 0.18 * stage, bore },
                    new double[] { xd + 0.06 * stage, discHub * 0.5 },
                    new double[] { xd + 0.16 * stage, discHub * 0.98 },
                    new double[] { xd - 0.16 * stage, discHub * 0.98},
                    new double[] { xd - 0.06 * stage, discHub * 0.5 },
                    new double[] { xd - 0.18 * stage, bore },
                    new double[] { xd + 0.18 * stage, bore }),
                    null, 32, disc, true);
        }
        inside(false);
        // Case segment with a flange at each end.
        if (withCase) {
            JetEngineModel.lathe(casing(), List.of(new double[] { x0, tip0 * 1.08 },
                    new double[] { x0 - length, tip1 * 1.08 },
                    new double[] { x0 - length, tip1 * 1.05 },
                    new double[] { x0, tip0 * 1.05 }, new double[] { x0, tip0 * 1.08 }),
                    null, 48, tint(section, metal), true);
            flange(casing(), x0, tip0 * 1.05, tint(section, FLANGE));
            flange(casing(), x0 - length, tip1 * 1.05, tint(section, FLANGE));
        }
    }

    /** Plain shaft along the engine axis. */
    private static void shaft(PartMesh out, double x0, double x1, double radius, int colour) {
        out.cylinder(new Vec3d(x0, 0, 0), new Vec3d(x1, 0, 0), radius, radius, 14, colour);
    }

    /**
     * The accessory gearbox below the casing with its drive tower, the starter and
     * the fuel pump on its face, and their fittings and data plate.
     */
    private void accessories(double x0, double x1, double radius, double size) {
        // Below the casing, clear of it.
        double y = -(radius + size * 1.3);
        // Length is floored at 0.05 so the slab and accessories keep a size on a very short span.
        double length = Math.max(x0 - x1, 0.05);
        Vec3d centre = new Vec3d((x0 + x1) / 2.0, y, 0.0);
        // The gearbox slab and the drive tower up to the casing.
        fixed.box(centre, new Vec3d(length / 2.0, size, 2.5 * size), Orientation.IDENTITY,
                tint("control", GEARBOX));
        fixed.cylinder(new Vec3d(centre.x(), y + size, 0), new Vec3d(centre.x(), -radius * 0.98, 0),
                0.4 * size, 0.4 * size, 12, tint("control", GEARBOX));
        // The starter.
        Vec3d starter = new Vec3d(x0, y, 1.3 * size);
        // The starter is at most 0.8 of the gearbox length or six sizes long; the pump is at most
        // half or 3.5 sizes.
        Vec3d starterEnd = starter.add(new Vec3d(Math.min(0.8 * length, 6 * size), 0, 0));
        fixed.lathe(starter, starterEnd,
                new double[] { 0, 0, 0.1, 0.9, 1, 1 }, new double[] { 0, 0.9 * size, size, size, 0.7 * size, 0 },
                null, 18, tint("control", BLACK), false);
        // The fuel pump on the other side.
        Vec3d pump = new Vec3d(x0, y, -1.4 * size);
        Vec3d pumpEnd = pump.add(new Vec3d(Math.min(0.5 * length, 3.5 * size), 0, 0));
        fixed.lathe(pump, pumpEnd, new double[] { 0, 0, 0.2, 0.8, 1, 1 },
                new double[] { 0, 0.7 * size, 0.8 * size, 0.8 * size, 0.6 * size, 0 },
                null, 16, tint("control", Shapes.machined(GEARBOX)), false);
        // A fitting on the pump, a connector on the starter, and the data plate.
        Details.place(fixed, DetailKit.Part.AN_FITTING, pumpEnd, Vec3d.X, Vec3d.Y, 0.4 * size, 2);
        Details.place(fixed, DetailKit.Part.CONNECTOR, starterEnd, Vec3d.X, Vec3d.Y, 0.35 * size, 2);
        Details.place(fixed, DetailKit.Part.DATA_PLATE, centre.add(new Vec3d(0, 0, 2.5 * size + 0.0005)),
                Vec3d.Z, Vec3d.X, 0.6 * size, 3);
    }

    public static EngineModel build(TurbofanDesign e, String highlight, boolean cutaway) {
        GasTurbineModel m = new GasTurbineModel(highlight, cutaway);
        m.turbofan(e);
        // A turbofan never draws into the output mesh, so its rate is zero.
        return m.finish(false, 2.0, 4.0, 0.0);
    }

    /** Fan -> [booster] -> compressor -> combustor -> HPT -> LPT -> [mixer] -> exhaust. */
    private void turbofan(TurbofanDesign e) {
        FanDesign fd = e.fan();
        double r = Shapes.positive(fd.tipDiameterM(), 1.0) / 2.0;
        double hub = Math.clamp(fd.hubTipRatio(), 0.10, 0.80) * r;
        double bypass = Math.max(0.0, fd.bypassRatio());
        // Without booster stages boosterTip is zero, so the split follows the bypass area alone.
        // For example hub 0.3, tip 1.0 and bypass 5 give sqrt(0.09 + 0.91 / 6) ≈ 0.49.
        double boosterTip = fd.boosterStages() > 0
                ? fd.boosterTipDiameter() / 2.0 : 0.0;
        // The duct split follows the bypass area and stays clear of the booster tip.
        double split = Math.max(Math.sqrt(hub * hub + (r * r - hub * hub) / (1.0 + bypass)),
                boosterTip * 1.04);

        // Core machinery sized off the design.
        CompressorDesign cd = e.compressor();
        double hpcTip = Shapes.positive(cd.tipDiameterM(), 0.6 * r) / 2.0;
        // What faces the incoming flow: a centrifugal's eye is only a fraction of its impeller.
        double hpcFace = cd.kind() == CompressorDesign.Kind.AXIAL_CENTRIFUGAL
                ? Shapes.positive(cd.axialTipRatio(), 0.6) * hpcTip
                : cd.kind() == CompressorDesign.Kind.CENTRIFUGAL ? 0.6 * hpcTip : hpcTip;
        // Missing sizes fall back in a chain: casing and HP turbine from the compressor tip, LP
        // turbine from the HP turbine.
        double casingR = Shapes.positive(e.combustor().casingDiameterM(), 2.0 * hpcTip) / 2.0;
        double hptTip = Shapes.positive(e.hpTurbine().tipDiameterM(), 2.0 * hpcTip) / 2.0;
        double lptTip = Shapes.positive(e.lpTurbine().tipDiameterM(), 2.0 * hptTip) / 2.0;

        // Section lengths, each paced off the design's own sizes where none is given.
        double inletLength = Shapes.positive(e.inlet().lengthM(), 0.3 * r);
        double fanLength = 0.5 * r;
        double boosterLength = 0.12 * boosterTip * fd.boosterStages();
        double compressorLength = Shapes.positive(cd.lengthM(), 0.5 * r);
        double combustorLength = Shapes.positive(e.combustor().addedLengthM(), 0.3 * r);
        // Turbine lengths count at least one stage, even if the design has none.
        double hptLength = 0.2 * hptTip * Math.max(1, e.hpTurbine().stages());
        double lptLength = 0.2 * lptTip * Math.max(1, e.lpTurbine().stages());
        // The mixer length is taken as given, with no fallback.
        double mixerLength = e.mixer().addedLengthM();
        double tailpipe = Shapes.positive(e.nozzle().tailpipeLengthM(), 0.2 * r);
        // Axial stations, the engine centred on the origin.
        double total = inletLength + fanLength + boosterLength + compressorLength
                + combustorLength + hptLength + lptLength + mixerLength + tailpipe;
        // Stations run from +total/2 at the inlet lip down to -total/2 at the nozzle exit, so the
        // engine is centred on the origin and the flow runs toward -x.
        double lip = total / 2.0;
        double face = lip - inletLength;
        double fanEnd = face - fanLength;
        double boosterEnd = fanEnd - boosterLength;
        double hpcEnd = boosterEnd - compressorLength;
        double combEnd = hpcEnd - combustorLength;
        double hptEnd = combEnd - hptLength;
        double lptEnd = hptEnd - lptLength;
        double mixEnd = lptEnd - mixerLength;
        double end = mixEnd - tailpipe;
        boolean mixed = e.mixer().mixes();
        // Throat areas from the sizing, with estimates when it cannot be computed.
        double a8, aBypass;
        try {
            Turbofan.Sizing s = e.sizing();
            a8 = s.nozzleThroatM2();
            aBypass = s.bypassThroatM2();
        } catch (RuntimeException ignored) {
            a8 = Math.PI * 0.3 * lptTip * lptTip;
            aBypass = Math.PI / 2.0 * (r * r - split * split);
        }

        int fanMetal = Shapes.material(fd.material());
        int nacelle = tint("inlet", NACELLE);

        // ---- fan: spinner, hub disc, blades. ----
        spinner(low, face, hub, 1.6 * hub, tint("fan", SPINNER));
        JetEngineModel.lathe(low, List.of(
                new double[] { face, 0.0 }, new double[] { face, hub },
                new double[] { fanEnd + 0.3 * fanLength, hub * 1.02 },
                new double[] { fanEnd + 0.3 * fanLength, 0.0}), null, 32, tint("fan", fanMetal), true);
        // Fan blade counts are held between 8 and 60.
        Shapes.bladeRow(low, face - 0.35 * fanLength, hub, r * 0.99,
                Math.clamp(fd.blades(), 8, 60), 0.16 * r, 0.27 * r, rad(22), rad(63),
                0.10, tint("fan", Shapes.machined(fanMetal)), 6, true);

        // ---- bypass outlet guide vanes and struts, booster and core compressor. ----
        double ogvX = fanEnd + 0.15 * fanLength;
        // The guide vanes start 6% above the split, clear of the core cowl's leading edge.
        Shapes.bladeRow(fixed, ogvX, split * 1.06, r, Math.min(80, Shapes.blades(split, r, 0.12 * r, 1.3)),
                0.12 * r, 0.14 * r, rad(-12), rad(-18), 0.12, tint("fan", Shapes.darker(fanMetal, 0.15)), 3, false);
        for (int k = 0; k < 6; k++) {
            Orientation turn = Shapes.aboutX(2 * Math.PI * k / 6);
            fixed.box(new Vec3d(ogvX - 0.25 * fanLength, 0, 0).add(turn.rotate(new Vec3d(0, (split + r) / 2, 0))),
                    new Vec3d(0.12 * fanLength, (r - split) / 2, 0.012 * r), turn,
                    tint("fan", Shapes.darker(fanMetal, 0.25)));
        }

        // Booster stages turn with the fan on the low spool and are drawn in the fan's colours.
        if (fd.boosterStages() > 0) {
            double bHub = 0.72 * boosterTip;
            axialStages(low, "fan", fanMetal, fanEnd, boosterLength, fd.boosterStages(),
                    boosterTip * 0.98, boosterTip * 0.95, bHub, hubAfter(boosterTip, bHub, fd.boosterRatio()),
                    false, false);
        }
        // The core compressor is wholly interior behind the fan; this flag must be cleared again
        // before later sections draw.
        deepCompressor = true;
        compressor(high, cd, boosterEnd, compressorLength, false);
        deepCompressor = false;

        // ---- combustor: the inner wall starts at the compressor's discharge hub. ----
        cowled = true;
        combustor(e.combustor(), hpcEnd, combEnd, casingR,
                hubAfter(hpcFace, Math.clamp(cd.hubTipRatio(), 0.05, 0.95) * hpcFace, cd.pressureRatio()),
                hpcTip * 1.05, hptTip * 1.05);
        cowled = false;

        // ---- turbines + shafts. ----
        turbine(high, "hpTurbine", Shapes.material(e.hpTurbine().material()), combEnd, hptLength,
                e.hpTurbine().stages(), hptTip, hptTip, false);
        // The first LP stage is at least 5% over the HP tip. lastShows keeps the last stage
        // visible.
        turbine(low, "lpTurbine", Shapes.material(e.lpTurbine().material()), hptEnd, lptLength,
                e.lpTurbine().stages(), Math.max(hptTip * 1.05, 0.85 * lptTip), lptTip, false, true);
        // The LP shaft runs from the fan hub to the last LP stage.
        shaft(high, boosterEnd, hptEnd + 0.2 * hptLength,
                Math.max(0.10 * hpcFace, 0.004), tint("hpTurbine", Shapes.machined(0xFF858B93)));
        shaft(low, fanEnd + 0.3 * fanLength, lptEnd,
                Math.max(0.05 * hpcFace, 0.003), tint("lpTurbine", Shapes.machined(0xFF9EA2A7)));

        // ---- core cowl and inner core wall, one closed profile. ----
        double coreOuter = Math.max(Math.max(casingR, hpcTip * 1.4), lptTip * 1.1) * 1.08;
        // The core nozzle's exit radius comes from the throat area around the plug.
        double coreEnd = mixed ? lptEnd : lptEnd - 0.4 * tailpipe;
        // The plug radius feeds the exit sizing above as well as the plug shape.
        double plug = 0.55 * lptTip;
        // The exit ring encloses the throat area a8 around the plug, so π(R² - plug²) = a8. For
        // example a8 = 0.5 and lptTip = 0.4 give plug 0.22 and R = sqrt(0.159 + 0.048) ≈ 0.46.
        double coreExit = Math.sqrt(a8 / Math.PI + plug * plug);
        // With a mixer the core ends at the LP tip; otherwise at the nozzle exit sized from a8.
        double coreEndR = mixed ? lptTip * 1.08 : coreExit * 1.03;
        int cowl = tint("nozzle", Shapes.mix(NACELLE, 0xFF8F949A, 0.45));
        // One closed loop: forward along the cowl's outer skin, then back along the inner core
        // wall to the start point.
        JetEngineModel.lathe(casing(), List.of(
                new double[] { fanEnd + 0.05 * fanLength, split },
                new double[] { fanEnd - 0.30 * boosterLength, split * 1.06 },
                new double[] { boosterEnd, Math.max(split * 1.05, coreOuter * 0.85) },
                new double[] { hpcEnd, coreOuter },
                new double[] { combEnd, coreOuter },
                new double[] { coreEnd, coreEndR }, new double[] { coreEnd, coreEndR * 0.97},
                new double[] { lptEnd, lptTip * 1.04 },
                new double[] { hptEnd, hptTip * 1.06 },
                new double[] { combEnd, casingR }, new double[] { hpcEnd, hpcTip * 1.05 },
                new double[] { boosterEnd, hpcFace * 1.04 },
                new double[] { fanEnd, boosterTip > 0 ? boosterTip * 1.00 : split * 0.97 },
                new double[] { fanEnd + 0.05 * fanLength, split }), null, 48, cowl, false);
        // The lobed mixer on a mixing engine, the exhaust plug otherwise.
        if (mixed) {
            mixer(e, lptEnd, mixEnd, coreEndR, lptTip);
        } else {
            int hot = tint("nozzle", Shapes.mix(Shapes.material(e.nozzle().material()), Shapes.heat(0.3), 0.45));
            // Only the plug is marked hot; the flag is cleared straight after.
            fixed.hot(true);
            JetEngineModel.lathe(fixed, List.of(
                    new double[] { lptEnd, 0.0 }, new double[] { lptEnd, plug },
                    new double[] { coreEnd, plug * 0.95}, new double[] { coreEnd - 0.6 * tailpipe, 0.05 * plug },
                    new double[] { coreEnd - 0.62 * tailpipe, 0.0 }), null, 32, hot, false);
            fixed.hot(false);
        }

        // ---- outer nacelle: one closed profile. ----
        double outer = r * 1.12;
        double lipWall = 0.05 * r;
        double nacelleEnd;
        double exitInner;
        if (mixed) {
            // A mixed exit carries both flows, so the nacelle runs to the end and its
            // exit radius comes from the whole throat area.
            nacelleEnd = end;
            exitInner = Math.sqrt(a8 / Math.PI);
        } else {
            // A separate bypass nozzle ends over the compressor, its exit ring sized
            // from the bypass throat around the core cowl at that station.
            nacelleEnd = Math.min(hpcEnd + 0.2 * compressorLength, boosterEnd);
            // The cowl's outer radius grows linearly from its booster-end value to coreOuter over
            // the compressor. This samples it at nacelleEnd, normally 0.8 of the way along, and
            // the denominator floor guards a zero-length compressor.
            double coreAt = Math.max(split * 1.05, coreOuter * 0.85) + (coreOuter -
                    Math.max(split * 1.05, coreOuter * 0.85)) * Math.clamp(
                    (boosterEnd - nacelleEnd) / Math.max(compressorLength, 1e-6), 0, 1);
            // The bypass exit ring holds aBypass outside the cowl there, so π(exitInner² -
            // coreAt²) = aBypass.
            exitInner = Math.sqrt(aBypass / Math.PI + coreAt * coreAt);
        }
        List<double[]> n = new ArrayList<>();
        n.add(new double[] { nacelleEnd, exitInner * 1.02 });
        n.add(new double[] { fanEnd - 0.40 * fanLength, outer });
        n.add(new double[] { face + 0.40 * inletLength, outer });
        // The lip: a half circle from the outer skin round to the inner one.
        for (int k = 0; k <= 8; k++) {
            // The angle runs from +π/2 to -π/2. That traces a half circle of radius lipWall / 2
            // whose foremost point, at angle zero, lands exactly on x = lip.
            double a = Math.PI / 2 - Math.PI * k / 8;
            n.add(new double[] { lip - lipWall / 2 + (lipWall / 2) * Math.cos(a),
                    r * 1.02 + lipWall / 2 + (lipWall / 2) * Math.sin(a) });
        }
        n.add(new double[] { face, r * 1.01 });
        // Straight inner run alongside the fan case and outlet guide vanes.
        n.add(new double[] { fanEnd, r * 1.01 });
        n.add(new double[] { ogvX - 0.5 * fanLength, r * 1.0 });
        n.add(new double[] { nacelleEnd, exitInner });
        n.add(new double[] { nacelleEnd, exitInner * 1.02 });
        JetEngineModel.lathe(casing(), n, null, 56, nacelle, false);
        // The lipskin: a ring over the lip.
        casing().tube(PartMesh.circle(new Vec3d(lip - lipWall / 2, 0, 0), Vec3d.X,
                r * 1.02 + lipWall / 2, 56), lipWall / 2 * 1.05, null,
                tint("inlet", Shapes.machined(0xFFC9CCD0)), null, 8, true);

        // ---- accessory gearbox and starter under the fan case, and the fuel line. ----
        double box = 0.06 * r;
        double ax0 = face - 0.2 * fanLength, ax1 = fanEnd - 0.6 * fanLength;
        Vec3d gb = new Vec3d((ax0 + ax1) / 2, -(outer - 0.02 * r) + 0.0, 0);
        // The box hangs from just inside the nacelle's outer skin, spanning from 0.2 into the fan
        // section to 0.4 past its end.
        fixed.box(gb.add(new Vec3d(0, -box, 0)), new Vec3d((ax0 - ax1) / 2, box, 3 * box),
                Orientation.IDENTITY, tint("control", GEARBOX));
        // The starter on the gearbox's forward end.
        double starterR = 0.7 * box;
        Vec3d starter = new Vec3d(ax0, -(outer - 0.02 * r) - box, 1.5 * box);
        Vec3d starterEnd = starter.add(new Vec3d(0.35 * (ax0 - ax1), 0, 0));
        fixed.lathe(starter, starterEnd,
                new double[] { 0, 0, 0.1, 0.9, 1, 1 }, new double[] { 0, 0.9 * starterR, starterR, starterR, 0.7 * starterR, 0 },
                null, 18, tint("control", BLACK), false);
        // The fuel line: from the nacelle down the strut, then a curve back to the fuel ring.
        double strutX = ogvX - 0.25 * fanLength;
        double line = Math.min(0.02 * casingR, 0.009600000000000001 * r);
        // This matches the station fuelRing uses inside combustor(): a0 + 0.10 * length = hpcEnd -
        // 0.12 * length + 0.10 * length, so the line ends on the ring.
        double ringX = hpcEnd - 0.02 * combustorLength;
        List<Vec3d> fuelLine = new ArrayList<>(List.of(new Vec3d(strutX, -(outer - 0.02 * r), 0),
                new Vec3d(strutX, -split * 0.97, 0)));
        // The end point sits at 1.10 casing radii, the fuel ring's own radius, 0.15 rad round from
        // the bottom. subList(1, 13) drops the curve's first point, which repeats the last
        // straight point already in the list.
        fuelLine.addAll(PartMesh.bezier(new Vec3d(strutX, -split * 0.97, 0),
                new Vec3d(strutX - 0.3 * (strutX - ringX), -0.5 * (split + coreOuter), 0),
                new Vec3d(ringX + 0.10 * (strutX - ringX), -casingR * 1.30, -0.10 * casingR),
                new Vec3d(ringX, -casingR * 1.10 * Math.cos(0.15), -casingR * 1.10 * Math.sin(0.15)), 12)
                .subList(1, 13));
        inside(true);
        Details.braidedLine(fixed, fuelLine, line);
        inside(false);
        Details.place(fixed, DetailKit.Part.DATA_PLATE, gb.add(new Vec3d(0, -box, 3 * box + 0.0005)),
                Vec3d.Z, Vec3d.X, 0.8 * box, 3);
        Details.place(fixed, DetailKit.Part.CONNECTOR, starterEnd, Vec3d.X, Vec3d.Y, 0.25 * box, 2);
    }

    /**
     * The lobed mixer behind the last turbine: a skin whose radius swings about the
     * mean with the lobe count, the swing growing smoothly towards the exit, and a
     * centre cone.
     */
    private void mixer(TurbofanDesign e, double x0, double x1, double outerR, double coreR) {
        // Lobe counts are held between 4 and 40, each sampled at eight points around.
        int lobes = Math.clamp(e.mixer().lobes(), 4, 40);
        int around = lobes * 8, rings = 8;
        int colour = tint("mixer", Shapes.mix(Shapes.material(e.mixer().material()), Shapes.heat(0.4), 0.35));
        double mean = 0.5 * (outerR + coreR);
        // For example outerR 0.5 and coreR 0.4 give mean 0.45 and depth 0.05 + 0.036 = 0.086.
        double depth = 0.5 * (outerR - coreR) + 0.08 * mean;
        List<List<Vec3d>> rows = new ArrayList<>();
        for (int i = 0; i <= rings; i++) {
            double t = (double) i / rings;
            double x = lerp(x0, x1, t);
            // The swing grows as a smoothstep in t: zero at the turbine face, half at mid-length,
            // full depth at the exit.
            double amplitude = depth * t * t * (3 - 2 * t);
            List<Vec3d> row = new ArrayList<>();
            // The sample at k = around repeats the first, closing the ring.
            for (int k = 0; k <= around; k++) {
                double phi = 2 * Math.PI * k / around;
                double rr = mean + amplitude * Math.cos(lobes * phi);
                row.add(new Vec3d(x, rr * Math.cos(phi), rr * Math.sin(phi)));
            }
            rows.add(row);
        }
        for (int i = 0; i < rings; i++)
            fixed.sheet(rows.get(i), rows.get(i + 1), colour, true);
        // Centre cone inside the mixer.
        JetEngineModel.lathe(fixed, List.of(
                new double[] { x0, 0.0 }, new double[] { x0, 0.5 * coreR },
                new double[] { x1, 0.3 * coreR }, new double[] { x1 - 0.3 * (x0 - x1), 0.0}),
                null, 28, colour, false);
    }

    /** intake -> engine -> exhaust -> [reduction gearbox], reverse-flow or straight through. */
    public static EngineModel build(ShaftTurbineDesign e, String highlight, boolean cutaway) {
        GasTurbineModel m = new GasTurbineModel(highlight, cutaway);
        boolean reverse = e.combustor().flow() == CombustorDesign.Flow.REVERSE;
        // Ratios below one are drawn as direct, one to one.
        double ratio = Math.max(1.0, e.gearbox().ratio());
        if (reverse) {
            m.reverseFlow(e);
        } else {
            m.straightThrough(e);
        }
        // Only reverse-flow engines are flipped. The output turns at 2.5 over the ratio, capped at
        // six: a ratio of 10 gives 2.5 / 6 ≈ 0.42.
        return m.finish(reverse, 2.5, 4.0, 2.5 / Math.min(ratio, 6.0), ratio);
    }

    /** Section lengths and radii of a shaft engine, sized from its design. */
    private record Shaft(double inlet, double compressor, double combustor, double turbine,
            double powerTurbine, double gearbox, double exhaust, double compressorTip,
            double casingR, double turbineTip, double ptTip, double gearboxR) {

        static Shaft of(ShaftTurbineDesign e) {
            double compressorTip = Shapes.positive(e.compressor().tipDiameterM(), 0.2) / 2.0;
            double turbineTip = Shapes.positive(e.turbine().tipDiameterM(), 2.0 * compressorTip) / 2.0;
            double ptTip = Shapes.positive(e.powerTurbine().tipDiameterM(), 2.0 * turbineTip) / 2.0;
            // A direct drive gets zero gearbox length and radius, and a geared one counts at most
            // two meshes in its length. Missing sizes chain from the compressor tip.
            return new Shaft(Shapes.positive(e.inlet().lengthM(), 0.5 * compressorTip),
                    Shapes.positive(e.compressor().lengthM(), compressorTip),
                    Shapes.positive(e.combustor().addedLengthM(), 0.3 * compressorTip),
                    0.2 * turbineTip * Math.max(1, e.turbine().stages()),
                    0.2 * ptTip * Math.max(1, e.powerTurbine().stages()),
                    e.gearbox().direct() ? 0.0 : 0.3 * e.gearboxDiameter() * Math.min(e.gearbox().meshes(), 2),
                    Shapes.positive(e.exhaust().tailpipeLengthM(), 0.5 * ptTip),
                    compressorTip,
                    Shapes.positive(e.combustor().casingDiameterM(), 2.2 * compressorTip) / 2.0,
                    turbineTip, ptTip, e.gearbox().direct() ? 0.0 : Math.max(e.gearboxDiameter() / 2.0, 0.5 * compressorTip));
        }
    }

    private void reverseFlow(ShaftTurbineDesign e) {
        Shaft s = Shaft.of(e);
        CompressorDesign cd = e.compressor();
        // The radius of the compressor's first axial face, or of a centrifugal's eye.
        double axialTip = cd.kind() == CompressorDesign.Kind.CENTRIFUGAL ? 0.6 * s.compressorTip()
                : cd.kind() == CompressorDesign.Kind.AXIAL ? s.compressorTip()
                : Shapes.positive(cd.axialTipRatio(), 0.6) * s.compressorTip();
        // The compressor's outer radius at discharge: 1.06 tips for axial, 1.4 for a wheel's
        // housing.
        double impellerOuter = cd.kind() == CompressorDesign.Kind.AXIAL ? s.compressorTip() * 1.06
                : s.compressorTip() * 1.4;
        // Stations from the back: accessory section, inlet, compressor, combustor,
        // turbines, exhaust, then the gearbox at the front.
        double accessories = 0.6 * s.compressorTip();
        // The last term is a small gap of 0.05 compressor tips.
        double total = accessories + s.inlet() + s.compressor() + s.combustor()
                + s.turbine() + s.powerTurbine() + s.exhaust() + s.gearbox()
                + 0.05 * s.compressorTip();
        // Built back to front: the accessory end at +total/2, the gearbox at -total/2. finish
        // flips the whole.
        double back = total / 2.0;
        double face = back - accessories - s.inlet();
        double compEnd = face - s.compressor();
        double turbStart = compEnd - s.combustor();
        double ctEnd = turbStart - s.turbine();
        double ptEnd = ctEnd - s.powerTurbine();
        double exEnd = ptEnd - s.exhaust();
        double gbEnd = exEnd - s.gearbox();

        // Accessory housing at the back, ahead of the inlet screen.
        int inletMetal = Shapes.material(e.inlet().material());
        // The plenum clears both the compressor face and three quarters of the wheel housing.
        double plenum = Math.max(1.35 * axialTip, 0.75 * impellerOuter);
        JetEngineModel.lathe(fixed, List.of(
                new double[] { back, 0.0 }, new double[] { back, plenum * 0.9 },
                new double[] { back - accessories, plenum }, new double[] { back - accessories, 0.0}),
                null, 40, tint("control", GEARBOX), true);
        // Three accessories on the housing's face, the first in black.
        for (int k = 0; k < 3; k++) {
            Vec3d pad = new Vec3d(back, 0, 0).add(Shapes.aboutX(2 * Math.PI * k / 3 + 0.4)
                    .rotate(new Vec3d(0, 0.5 * plenum, 0)));
            fixed.lathe(pad, pad.add(new Vec3d(0.9 * accessories, 0, 0)),
                    new double[] { 0, 0, 0.1, 0.9, 1, 1 }, new double[] { 0, 0.22 * plenum, 0.25 * plenum, 0.25 * plenum, 0.18 * plenum, 0 },
                    null, 16, tint("control", k == 0 ? BLACK : Shapes.machined(GEARBOX)), false);
        }
        // The inlet screen around the opening: rings and longitudinal strands.
        int screen = tint("inlet", SCREEN);
        double sx0 = back - accessories, sx1 = face;
        // Seven rings, both ends included, over the screened span.
        for (int k = 0; k <= 6; k++) casing().tube(PartMesh.circle(new Vec3d(lerp(sx0, sx1, k / 6.0), 0, 0), Vec3d.X, plenum, 48),
                0.006 * plenum + 0.0008, null, screen, null, 4, true);
        for (int k = 0; k < 36; k++) {
            Vec3d dir = Shapes.aboutX(2 * Math.PI * k / 36).rotate(Vec3d.Y);
            casing().cylinder(new Vec3d(sx0, 0, 0).add(dir.scale(plenum)),
                    new Vec3d(sx1, 0, 0).add(dir.scale(plenum)), 0.005 * plenum + 0.0006,
                    0.005 * plenum + 0.0006, 4, screen);
        }
        JetEngineModel.lathe(casing(), List.of(
                new double[] { sx1, plenum * 1.02 }, new double[] { sx1, axialTip * 1.06 },
                new double[] { sx1 - 0.04 * plenum, axialTip * 1.06 }, new double[] { sx1 - 0.04 * plenum, plenum * 1.02},
                new double[] { sx1, plenum * 1.02}), null, 40, tint("inlet", inletMetal), true);
        compressor(high, cd, face, s.compressor(), true);

        // Reverse-flow combustor: the case runs outside the turbines and the liner
        // turns the flow back into the gas generator turbine.
        int metal = Shapes.material(e.combustor().material());
        int liner = tint("combustor", Shapes.mix(metal, 0xFF7A5A8A, 0.35));
        // The combustor case must clear the wheel housing and 1.3 power turbine tips, since it
        // wraps the turbines.
        double caseR = Math.max(s.casingR(), Math.max(impellerOuter, s.ptTip() * 1.3));
        double linerOuter = 0.9 * caseR, linerInner = Math.max(s.turbineTip(), s.ptTip()) * 1.15;
        // The liner runs from just past the compressor to 0.2 into the power turbine, so l0 > l1.
        double l0 = compEnd + 0.02 * s.compressor(), l1 = ptEnd + 0.2 * s.powerTurbine();
        // The combustor case from the impeller rim to a closed wall over the power turbine.
        JetEngineModel.lathe(casing(), List.of(
                new double[] { compEnd, impellerOuter }, new double[] { l0 - 0.1 * (l0 - l1), caseR },
                new double[] { l1, caseR }, new double[] { l1 - 0.05 * (l0 - l1), caseR * 0.90 },
                new double[] { l1 - 0.05 * (l0 - l1), caseR * 0.86 }, new double[] { l1, caseR * 0.97 },
                new double[] { l0 - 0.1 * (l0 - l1), caseR * 0.97 }, new double[] { compEnd, impellerOuter * 0.97 },
                new double[] { compEnd, impellerOuter }), null, 48, tint("combustor", metal), false);
        // The liner, folded back to the turbine face.
        if (cutaway) {
            JetEngineModel.lathe(casing(), List.of(
                    new double[] { l0, linerOuter * 0.95 },
                    new double[] { l1 + 0.05 * (l0 - l1), linerOuter },
                    new double[] { l1 + 0.02 * (l0 - l1), 0.5 * (linerOuter + linerInner) },
                    new double[] { l1 + 0.05 * (l0 - l1), linerInner * 1.08 },
                    new double[] { l0 - 0.02 * (l0 - l1), linerInner * 1.04 },
                    new double[] { l0 + 0.02 * (l0 - l1), s.turbineTip() * 1.20 },
                    new double[] { turbStart, s.turbineTip() * 1.05 },
                    new double[] { turbStart, s.turbineTip() * 0.90 },
                    new double[] { l0, linerInner * 0.95 },
                    new double[] { l0, linerOuter * 0.95}), null, 40, liner, false);
        }
        // The fuel ring near the liner's dome end.
        fuelRing(l1 + 0.25 * (l0 - l1), caseR,
                l1 + 0.12 * (l0 - l1), 0.5 * (linerOuter + linerInner));

        turbine(high, "turbine", Shapes.material(e.turbine().material()), turbStart,
                s.turbine(), e.turbine().stages(), s.turbineTip(), s.turbineTip(), false);
        turbine(low, "powerTurbine", Shapes.material(e.powerTurbine().material()), ctEnd,
                s.powerTurbine(), e.powerTurbine().stages(), Math.max(s.turbineTip(), 0.9 * s.ptTip()), s.ptTip(), false);
        shaft(high, face, ctEnd + 0.2 * s.turbine(),
                Math.max(0.12 * axialTip, 0.004), tint("turbine", Shapes.machined(0xFF858B93)));
        shaft(low, ctEnd, gbEnd + 0.3 * s.gearbox(),
                Math.max(0.08 * axialTip, 0.003), tint("powerTurbine", Shapes.machined(0xFF9EA2A7)));

        // Exhaust collector behind the power turbine, in hot metal.
        int exhaust = tint("exhaust", Shapes.mix(Shapes.material(e.exhaust().material()), Shapes.heat(0.35), 0.5));
        double exR = caseR * 0.95;
        // Both meshes are marked, because outside the cut-away casing() is fixed itself.
        casing().hot(true);
        fixed.hot(true);
        JetEngineModel.lathe(casing(), List.of(
                new double[] { ptEnd, s.ptTip() * 1.08 },
                new double[] { ptEnd - 0.2 * s.exhaust(), exR },
                new double[] { exEnd + 0.1 * s.exhaust(), exR },
                new double[] { exEnd, 0.6 * exR }, new double[] { exEnd, 0.55 * exR},
                new double[] { ptEnd, s.ptTip() * 1.04 }, new double[] { ptEnd, s.ptTip() * 1.08 }),
                null, 48, exhaust, false);
        // An exhaust pipe curving out of each side, with a rim at its mouth.
        for (int side = -1; side <= 1; side += 2) {
            // Side -1 and +1 put one pipe on each z side.
            Vec3d from = new Vec3d(0.5 * (ptEnd + exEnd), 0, side * exR * 0.8);
            Vec3d to = from.add(new Vec3d(0.9 * s.exhaust() + 0.5 * exR, -0.1 * exR, side * 0.9 * exR));
            fixed.tube(PartMesh.bezier(from, from.add(new Vec3d(0, 0, side * 0.5 * exR)),
                    to.add(new Vec3d(-0.4 * exR, 0, 0)), to, 10), 0.32 * exR, null, exhaust, null, 16, false);
            fixed.tube(PartMesh.circle(to, new Vec3d(1, 0, side * 0.2 * 1.0).normalized(), 0.32 * exR, 24),
                    0.02 * exR, null, Shapes.darker(exhaust, 0.2), null, 6, true);
        }
        casing().hot(false);
        fixed.hot(false);

        // The gearbox runs from the exhaust end toward gbEnd; its neck matches the collector's
        // closed end at 0.55 of its radius.
        reductionGearbox(e, exEnd, gbEnd, s.gearboxR(), 0.55 * exR, false);
    }

    private void straightThrough(ShaftTurbineDesign e) {
        Shaft s = Shaft.of(e);
        CompressorDesign cd = e.compressor();
        double axialTip = cd.kind() == CompressorDesign.Kind.CENTRIFUGAL ? 0.6 * s.compressorTip()
                : cd.kind() == CompressorDesign.Kind.AXIAL ? s.compressorTip()
                : Shapes.positive(cd.axialTipRatio(), 0.6) * s.compressorTip();
        // A direct drive gets a short nose for its flange; a reduction gearbox has its own length.
        double nose = e.gearbox().direct() ? 0.6 * axialTip : 0.0;
        // Front to back: nose and gearbox, then the inlet, into the face.
        double total = nose + s.gearbox() + s.inlet() + s.compressor() + s.combustor()
                + s.turbine() + s.powerTurbine() + s.exhaust();
        // Built front to back from +total/2, so no flip is needed.
        double front = total / 2.0;
        double gbStart = front - nose;
        double face = gbStart - s.gearbox() - s.inlet();
        double compEnd = face - s.compressor();
        double combEnd = compEnd - s.combustor();
        double ggEnd = combEnd - s.turbine();
        double ptEnd = ggEnd - s.powerTurbine();
        double end = ptEnd - s.exhaust();

        // Inlet lofted from a flared lip to the compressor face.
        int inletMetal = Shapes.material(e.inlet().material());
        double hub = Math.clamp(cd.hubTipRatio(), 0.05, 0.95) * axialTip;
        double inletOuter = axialTip * 1.5;
        JetEngineModel.lathe(casing(), List.of(
                new double[] { face, axialTip * 1.06 },
                new double[] { face + 0.6 * s.inlet(), inletOuter },
                new double[] { face + s.inlet(), inletOuter * 1.10 },
                new double[] { face + s.inlet(), inletOuter * 1.16 },
                new double[] { face + 0.55 * s.inlet(), inletOuter * 1.06 },
                new double[] { face, axialTip * 1.10 }, new double[] { face, axialTip * 1.06}),
                null, 48, tint("inlet", inletMetal), false);
        // A centrebody in the inlet with a row of inlet vanes around it.
        double centre = Math.max(hub * 1.05, 0.35 * axialTip);
        JetEngineModel.lathe(fixed, List.of(
                new double[] { face + s.inlet() + 0.001, 0 }, new double[] { face + s.inlet(), 0.9 * centre },
                new double[] { face + 0.4 * s.inlet(), centre },
                new double[] { face, hub }, new double[] { face, 0.0 }), null, 32,
                tint("inlet", Shapes.darker(inletMetal, 0.1)), false);
        Shapes.bladeRow(fixed, face + 0.6 * s.inlet(), centre * 1.05, inletOuter * 0.95, 14,
                0.30 * s.inlet(), 0.35 * s.inlet(), rad(-15), rad(-35), 0.15,
                tint("inlet", Shapes.machined(inletMetal)), 3, true);

        compressor(high, cd, face, s.compressor(), true);

        // The combustor case is at least as wide as the compressor's discharge.
        double impellerOuter = cd.kind() == CompressorDesign.Kind.AXIAL ? s.compressorTip() * 1.06
                : s.compressorTip() * 1.4;
        // The case is at least 0.9 of the compressor's discharge radius.
        double combCase = Math.max(s.casingR(), impellerOuter * 0.9);
        combustor(e.combustor(), compEnd, combEnd, combCase,
                Math.max(0.30 * s.casingR(), s.turbineTip() * 0.6), impellerOuter,
                s.turbineTip() * 1.05);

        turbine(high, "turbine", Shapes.material(e.turbine().material()), combEnd,
                s.turbine(), e.turbine().stages(), s.turbineTip(), s.turbineTip(), true);
        turbine(low, "powerTurbine", Shapes.material(e.powerTurbine().material()), ggEnd,
                s.powerTurbine(), e.powerTurbine().stages(), Math.max(s.turbineTip(), 0.9 * s.ptTip()), s.ptTip(),
                true);
        shaft(high, face, ggEnd + 0.2 * s.turbine(),
                Math.max(0.16 * axialTip, 0.004), tint("turbine", Shapes.machined(0xFF858B93)));
        // The power shaft starts inside the nose, reaching the gearbox or flange.
        shaft(low, front - nose * 0.3, ptEnd + 0.2 * s.powerTurbine(),
                Math.max(0.08 * axialTip, 0.003), tint("powerTurbine", Shapes.machined(0xFF9EA2A7)));

        // Hot exhaust duct.
        int exhaust = tint("exhaust", Shapes.mix(Shapes.material(e.exhaust().material()), Shapes.heat(0.35), 0.5));
        // Exit radius from the design's exhaust area around the power turbine's root,
        // with an estimate when the sizing fails, held between one and 1.8 turbine tips.
        double exitR;
        try {
            exitR = Math.sqrt(e.sizing().exhaustAreaM2() / Math.PI + Math.pow(0.5 * s.ptTip(), 2.0));
        } catch (RuntimeException ignored) {
            exitR = 1.3 * s.ptTip();
        }
        // Held between one and 1.8 power turbine tips. For example area 0.2 and ptTip 0.3 give
        // 0.29, which is raised to 0.3.
        exitR = Math.clamp(exitR, s.ptTip(), 1.8 * s.ptTip());
        List<double[]> p = List.of(
                new double[] { ptEnd, s.ptTip() * 1.08 }, new double[] { end, exitR * 1.04 },
                new double[] { end, exitR }, new double[] { ptEnd, s.ptTip() * 1.04 },
                new double[] { ptEnd, s.ptTip() * 1.08 });
        JetEngineModel.lathe(casing(), p, null, 48, exhaust, false);
        // The exhaust plug.
        JetEngineModel.lathe(fixed, List.of(
                new double[] { ptEnd, 0.0 }, new double[] { ptEnd, 0.55 * s.ptTip() },
                new double[] { end + 0.3 * s.exhaust(), 0.4 * s.ptTip() },
                new double[] { end, 0.05 * s.ptTip() }, new double[] { end, 0.0}),
                null, 28, exhaust, false);
        // Struts bracing the plug.
        for (int k = 0; k < 5; k++) {
            Orientation turn = Shapes.aboutX(2 * Math.PI * k / 5);
            fixed.box(new Vec3d(ptEnd - 0.15 * s.exhaust(), 0, 0).add(turn.rotate(new Vec3d(0, 0.8 * s.ptTip(), 0))),
                    new Vec3d(0.1 * s.exhaust(), 0.27 * s.ptTip(), 0.01 * s.ptTip() + 0.001), turn, exhaust);
        }

        // Reduction gearbox at the nose, offset when the design says so; a direct
        // drive gets only the output flange.
        if (!e.gearbox().direct()) {
            // This spans exactly s.gearbox(), since face + inlet = gbStart - gearbox.
            reductionGearbox(e, gbStart, face + s.inlet(), s.gearboxR(), 0.5 * s.gearboxR(),
                    e.gearbox().kind() == ReductionGearboxDesign.Kind.OFFSET);
        } else {
            propFlange(front - 0.3 * nose, 0.6 * axialTip, 0.2 * nose,
                    tint("gearbox", Shapes.machined(0xFF858B93)));
        }
        // Accessory gearbox under the compressor casing.
        accessories(compEnd + 0.6 * s.compressor(), compEnd, impellerOuter, 0.12 * impellerOuter);
    }

    /** Gearbox housing: one lathed profile along the axis, a bolt circle, and the output flange. */
    private void reductionGearbox(ShaftTurbineDesign e, double x0, double x1, double radius, double neck,
            boolean offset) {
        int metal = tint("gearbox", GEARBOX);
        double length = Math.abs(x0 - x1);
        // The housing points from x0 toward x1.
        double dir = Math.signum(x1 - x0);
        // An offset drive raises the housing and the output axis off the engine centreline.
        double up = offset ? 0.6 * radius : 0.0;
        // The housing profile: neck, belly and nose, closed on the axis at both ends.
        PartMesh box = new PartMesh();
        List<double[]> p = new ArrayList<>();
        p.add(new double[]{ 0, 0 });
        p.add(new double[]{ 0, neck });
        p.add(new double[]{ 0.25 * length, radius });
        p.add(new double[]{ 0.75 * length, radius * 0.95 });
        p.add(new double[]{ length, 0.45 * radius });
        p.add(new double[]{ length, 0 });
        JetEngineModel.lathe(box, p, null, 40, metal, false);
        // The profile is built toward +x, so a housing pointing toward -x is turned a half turn
        // about Y.
        fixed.add(box, dir > 0 ? Orientation.IDENTITY : Orientation.rotationVector(Vec3d.Y.scale(Math.PI)),
                new Vec3d(x0, up, 0));
        if (offset) {
            // Block joining the offset housing to the engine axis.
            fixed.box(new Vec3d(x0 + dir * 0.4 * length, up / 2, 0),
                    new Vec3d(0.3 * length, up / 2, 0.6 * radius), Orientation.IDENTITY, metal);
        }
        // Bolt circle on the housing.
        Shapes.boltCircle(fixed, x0 + dir * 0.25 * length, radius * 0.97, 16, 0.03 * radius, 0.02 * radius,
                Shapes.machined(metal));
        // Output pieces turn about the raised axis; finish reads this value.
        outputAxis = new Vec3d(0, up, 0);
        propFlange(x1 + dir * 0.06 * length, 0.4 * radius, 0.12 * length, tint("gearbox", Shapes.machined(0xFF858B93)));
    }

    /** The output flange with its bolt circle, on the output piece. */
    private void propFlange(double x, double radius, double thickness, int colour) {
        // The flange has a hub of 0.4 radius over its first 30%, then full radius, spanning twice
        // the thickness.
        output.lathe(new Vec3d(x + thickness, 0, 0), new Vec3d(x - thickness, 0, 0),
                new double[] { 0, 0, 0.3, 0.3, 1, 1 },
                new double[] { 0, 0.4 * radius, 0.4 * radius, radius, radius, 0 }, null, 32, colour, true);
        for (int k = 0; k < 8; k++) {
            Vec3d at = new Vec3d(x - thickness, 0, 0).add(Shapes.aboutX(2 * Math.PI * k / 8)
                    .rotate(new Vec3d(0, 0.72 * radius, 0)));
            // Eight bolts at 0.72 radius stand 0.8 of a thickness out of the rear face.
            output.cylinder(at, at.add(new Vec3d(-0.8 * thickness, 0, 0)), 0.07 * radius, 0.07 * radius, 8,
                    Shapes.machined(colour));
        }
    }

}
