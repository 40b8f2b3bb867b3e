package dev.mcmod.hdfv.neoforge.client.model;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.engine.Turbojet;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.look.Finishes;
import dev.mcmod.hdfv.part.engine.CompressorDesign;
import dev.mcmod.hdfv.part.engine.JetEngineDesign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Builds the jet-engine geometry from a {@link JetEngineDesign} with {@link PartMesh} primitives.
 *
 * <p>The engine lies along the X axis with the intake at {@code +X} and the nozzle at {@code -X},
 * centred on {@code x = 0}. The rotating parts are kept in their own mesh and turn about X. In a
 * cutaway the casings go into a separate mesh that is sectioned on the {@code z = 0} plane.
 *
 * <pre>
 *   front ── inlet ── face ── compressor ── compressorEnd ── combustor ── combustorEnd ── turbine ──
 *   turbineEnd ── afterburner ── nozzleStart ── tailpipe ── end
 * </pre>
 */
public final class JetEngineModel {
    // ---- Static engine palette, in ARGB --------------------------------------------------

    private static final int SPINNER = 0xFF2E3135, FLANGE = 0xFF6D737B, PIPE = 0xFFB08D57,
            GEARBOX = 0xFF4A4D52, BLACK = 0xFF26282B, HOVER = 0xFFFFA53A;

    // Upper bound on the drawn compressor and turbine stages
    private static final int MAX_STAGES = 16;

    private final JetEngineDesign design;
    private final String highlight;   // highlighted subsystem page id, or "" (nothing highlighted)
    private final boolean cutaway;    // true: the casings go into a separate, sectioned mesh

    /** Non-rotating parts. */
    private final PartMesh fixed = new PartMesh();
    /** The rotating parts, turned together about the X axis. */
    private final PartMesh spool = new PartMesh();
    /** Casings kept apart for sectioning while the cutaway is on. */
    private final PartMesh cases = new PartMesh();

    private final EngineModel model = new EngineModel(fixed);

    // ---- Station geometry, metres; everything downstream reads these ---------------------

    private final double tip;        // compressor tip radius
    private final double hub;        // hub radius
    private final double turbineTip; // turbine tip radius
    private final double casing;     // combustor casing radius
    private final double inletLength, compressorLength, combustorLength, turbineLength, tailpipe, afterburnerLength;
    private final int stages, turbineStages;
    private final boolean axial;
    private final double face, compressorEnd, combustorEnd, turbineEnd, nozzleStart, end;
    /** Largest casing radius; places the accessories below and beside the engine. */
    private final double outer;

    /** Builds the model with no extra geometry. */
    public static EngineModel build(JetEngineDesign design, String highlight, boolean cutaway) {
        return build(design, highlight, cutaway, null);
    }

    /**
     * The meshes and station positions handed to an extra builder once the engine's own parts
     * are in place.
     */
    public record Frame(PartMesh fixed, PartMesh cases, String highlight,
                        double front, double face, double compressorEnd, double combustorEnd,
                        double turbineEnd, double nozzleStart, double end, double tip, double outer,
                        double turbineTip) {
        /** The page's colour, or the highlight colour when it is the highlighted page. */
        public int c(String page, int base) {
            return page.equals(highlight) ? HOVER : base;
        }
    }

    public static EngineModel build(JetEngineDesign design, String highlight, boolean cutaway,
                             Consumer<Frame> extra) {
        JetEngineModel m = new JetEngineModel(design, highlight, cutaway);
        m.inlet();
        m.compressor();
        m.combustor();
        m.turbine();
        m.afterburner();
        m.nozzle();
        m.accessories();
        // The casings and stations are final here, so an extra builder can add to them.
        if (extra != null) {
            // The Frame's front station is face + inletLength, which is +total/2.
            extra.accept(new Frame(m.fixed, m.casing(), m.highlight, m.face + m.inletLength, m.face,
                    m.compressorEnd, m.combustorEnd, m.turbineEnd, m.nozzleStart, m.end, m.tip, m.outer,
                    m.turbineTip));
        }
        // The spool turns about the X axis.
        m.model.piece(m.spool, 0, 3.0,
                angle -> new EngineModel.Placement(Vec3d.ZERO, Shapes.aboutX(angle * 3.0)));
        // The cutaway cuts the casings on the z = 0 plane.
        if (cutaway) m.model.section(m.cases, Vec3d.ZERO, Vec3d.Z);
        return m.model;
    }

    /** The page's colour, or the highlight colour when it is the highlighted page. */
    private int colourFor(String page, int base) {
        return page.equals(highlight) ? HOVER : base;
    }

    /** A casing wall's colour, with the highlight applied. */
    private int shell(String page, int base) {
        return colourFor(page, base);
    }

    /** The mesh casings go into: the sectioned one in a cutaway, the fixed one otherwise. */
    private PartMesh casing() {
        // Every part drawn through here is sectioned only in a cutaway; otherwise it joins the
        // fixed parts and cases stays empty.
        return cutaway ? cases : fixed;
    }

    /** A bolted flange ring on an outer-casing joint. */
    private void flange(double x, double radius, String page) {
        flangeAt(casing(), x, radius, shell(page, FLANGE));
    }

    /** Bolted flange ring with hex-nut heads. */
    static void flangeAt(PartMesh out, double x, double radius, int colour) {
        // Half the flange thickness; the ring runs from x + t to x − t, so it is centred on the
        // joint.
        double t = 0.012 * radius + 0.0015;
        out.lathe(new Vec3d(x + t, 0, 0), new Vec3d(x - t, 0, 0),
                new double[]{0, 0, 1, 1},
                new double[]{radius * 0.995, radius * 1.07, radius * 1.07, radius * 0.995}, null, 48, colour, true);
        // The bolt count follows a pitch of seven thread widths, held between 12 and 64.
        double thread = Math.clamp(0.012 * radius, 0.003, 0.012);
        // For example, radius 0.2 gives thread 0.003 (clamped up from 0.0024), a circumference of
        // about 1.30 m and a pitch of 0.021, so 62 bolts. Radius 0.5 would give 77, which is
        // clamped to 64.
        int count = Math.clamp(
                Math.round((2.0 * Math.PI * radius * 1.035) / (7.0 * thread)), 12, 64);
        Details.boltCircle(out, new Vec3d(x + t, 0, 0), Vec3d.X,
                radius * 1.035, count, thread, DetailKit.Part.HEX_NUT, Math.PI / count);
    }

    private JetEngineModel(JetEngineDesign d, String highlight, boolean cutaway) {
        this.design = d;
        // A null highlight is stored as "", so Frame and colourFor always get a non-null value.
        this.highlight = highlight == null ? "" : highlight;
        this.cutaway = cutaway;
        var compressor = d.compressor();
        tip = Shapes.positive(compressor.tipDiameterM(), 0.3) / 2.0;
        // Keeps the hub strictly inside the tip, so the annulus in hubAt stays positive.
        hub = Math.clamp(compressor.hubTipRatio(), 0.05, 0.95) * tip;
        turbineTip = Shapes.positive(d.turbine().tipDiameterM(), 2.0 * tip) / 2.0;
        casing = Shapes.positive(d.combustor().casingDiameterM(), 2.0 * tip) / 2.0;
        // At least one stage, so the per-stage length (length / stages) never divides by zero.
        stages = Math.clamp(compressor.stages(), 1, MAX_STAGES);
        turbineStages = Math.clamp(d.turbine().stages(), 1, MAX_STAGES);
        axial = compressor.kind() == CompressorDesign.Kind.AXIAL;
        inletLength = Shapes.positive(d.inlet().lengthM(), 0.1);
        // Compressor and turbine lengths scale from their tips and stage counts.
        compressorLength = 2.0 * tip * (axial ? 0.06 * stages : 0.4 * stages);
        combustorLength = Shapes.positive(d.combustor().lengthM(), 0.3);
        turbineLength = 0.2 * turbineTip * turbineStages;
        tailpipe = Shapes.positive(d.nozzle().tailpipeLengthM(), 0.2);
        // A zero length here stands for "no afterburner". afterburner() and the petal branch in
        // nozzle() both test for > 0.
        afterburnerLength = d.afterburner().fitted()
                ? Shapes.positive(d.afterburner().lengthM(), 0.5) : 0;

        // Centre the whole engine on x = 0 via the station lengths.
        double total = inletLength + compressorLength + combustorLength + turbineLength + afterburnerLength + tailpipe;
        // These stations put the front at +total/2 and the end at −total/2. For example, inlet
        // 0.4, compressor 0.3, combustor 0.5, turbine 0.1, no afterburner and tailpipe 0.2 give
        // total 1.5, face 0.35, compressorEnd 0.05, combustorEnd −0.45, turbineEnd = nozzleStart
        // −0.55, and end −0.75.
        face = total / 2.0 - inletLength;
        compressorEnd = face - compressorLength;
        combustorEnd = compressorEnd - combustorLength;
        turbineEnd = combustorEnd - turbineLength;
        nozzleStart = turbineEnd - afterburnerLength;
        end = nozzleStart - tailpipe;
        // A centrifugal housing stands well proud of the compressor tip; an axial casing just clears it.
        outer = Math.max(Math.max(axial ? tip * 1.04 : tip * 1.4, casing), turbineTip * 1.06);
    }

    // ---- Fixed structure, one subsystem at a time ------------------------------------------

    /**
     * The intake: a square duct with a ramp, or a round duct with a rounded lip and a bolted
     * flange at the compressor face.
     */
    private void inlet() {
        int metal = Shapes.material(design.inlet().material());
        // Capture radius from the design's capture area.
        double capture = Math.sqrt(Shapes.positive(design.inlet().captureAreaM2(), Math.PI * tip * tip) / Math.PI);
        double wall = 0.06 * capture;
        double x0 = face + inletLength;
        if (design.inlet().kind() == Turbojet.Inlet.RAMP) {
            // Four walls with inner half-width side enclose (2·side)² = π·capture². For example,
            // capture 0.2 gives side ≈ 0.177.
            double side = Math.sqrt(Math.PI) * capture / 2.0; // square with the same area as the capture circle
            int colour = shell("inlet", metal);
            casing().box(new Vec3d((face + inletLength * 0.35), -side - wall, -side - wall), new Vec3d(x0, -side, side + wall), colour);
            casing().box(new Vec3d((face + inletLength * 0.35), side, -side - wall), new Vec3d(x0, side + wall, side + wall), colour);
            casing().box(new Vec3d((face + inletLength * 0.35), -side, -side - wall), new Vec3d(x0, side, -side), colour);
            casing().box(new Vec3d((face + inletLength * 0.35), -side, side), new Vec3d(x0, side, side + wall), colour);
            // The ramp, sloping down from the upper wall.
            casing().hexahedron(new Vec3d[]{
                            new Vec3d(x0 + 0.30 * side, side, -side),         new Vec3d(x0 + 0.30 * side, side, side),
                            new Vec3d(x0 - 0.50 * inletLength, side - 0.50 * side, side), new Vec3d(x0 - 0.50 * inletLength, side - 0.50 * side, -side),
                            new Vec3d(x0 + 0.30 * side, side + wall, -side),  new Vec3d(x0 + 0.30 * side, side + wall, side),
                            new Vec3d(x0 - 0.50 * inletLength, side - 0.50 * side + wall, side), new Vec3d(x0 - 0.50 * inletLength, side - 0.50 * side + wall, -side)},
                    colourFor("inlet", metal));
            // Transition from the square duct to the round compressor face.
            casing().cylinder(new Vec3d(face + inletLength * 0.35, 0, 0), new Vec3d(face, 0, 0), side * 1.2, tip * 1.03, 32, colour);
            // The ramp intake ends here, with no lip or flange.
            return;
        }
        List<double[]> prof = new ArrayList<>();
        double rOut0 = tip * 1.03 + wall, rOut1 = capture + wall;
        prof.add(new double[]{face, rOut0});
        prof.add(new double[]{x0 - wall, rOut1});
        // A half-round lip joins the outer and inner walls.
        for (int k = 0; k <= 8; k++) {
            double a = Math.PI / 2 - Math.PI * k / 8.0;
            prof.add(new double[]{x0 - wall / 2.0 + wall / 2.0 * Math.cos(a), capture + wall / 2.0 + wall / 2.0 * Math.sin(a)});
        }
        prof.add(new double[]{x0 - wall, capture});
        prof.add(new double[]{face, tip * 1.03});
        prof.add(new double[]{face, rOut0});
        lathe(casing(), prof, null, 48, shell("inlet", metal), false);
        // A machined ring rounding off the lip.
        casing().tube(PartMesh.circle(new Vec3d(x0 - wall / 2.0, 0, 0), Vec3d.X, capture + wall / 2.0, 48), wall / 2.0 * 1.05, null, colourFor("inlet", Shapes.machined(metal)), null, 8, true);
        flange(face, rOut0, "inlet");
    }

    /**
     * Revolves a profile of (x, radius) points about the X axis, spanning the profile's own
     * x extent. A closed profile wound inside out is reversed first, colours with it.
     */
    static void lathe(PartMesh out, List<double[]> prof, int[] colours, int sides, int colour, boolean sharp) {
        if (insideOut(prof)) {
            prof = new ArrayList<>(prof);
            // The colours are reversed along with the points so each colour stays on its own
            // vertex.
            Collections.reverse(prof);
            if (colours != null) {
                int[] r = new int[colours.length];
                for (int i = 0; i < r.length; i++) r[i] = colours[r.length - 1 - i];
                colours = r;
            }
        }
        double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE;
        for (double[] q : prof) {
            xmin = Math.min(xmin, q[0]);
            xmax = Math.max(xmax, q[0]);
        }
        // A profile with every point at one x would divide by zero in the normalisation below, so
        // it gets a 1e-6 m extent.
        if (xmax - xmin < 1e-9) xmax = xmin + 1e-6;
        double[] along = new double[prof.size()];
        double[] radius = new double[prof.size()];
        for (int i = 0; i < prof.size(); i++) {
            along[i] = (prof.get(i)[0] - xmin) / (xmax - xmin);
            radius[i] = prof.get(i)[1];
        }
        out.lathe(new Vec3d(xmin, 0, 0), new Vec3d(xmax, 0, 0), along, radius, colours, sides, colour, sharp);
    }

    /**
     * Marks the parts built next as interior (deep inside the engine) or not. This is the one
     * place the interior policy lives.
     */
    private void inside(boolean deep) {
        // A cutaway shows the inside anyway, so nothing is marked interior there.
        boolean on = deep && !cutaway;
        fixed.interior(on);
        spool.interior(on);
    }

    /** True for a closed profile whose winding gives a positive shoelace area. */
    static boolean insideOut(List<double[]> prof) {
        int n = prof.size();
        if (n < 3) return false;
        double area2 = 0;
        double perim = 0;
        for (int i = 0; i < n; i++) {
            double[] p = prof.get(i), q = prof.get((i + 1) % n);
            area2 += p[0] * q[1] - q[0] * p[1];
            if (i + 1 < n) perim += Math.hypot(q[0] - p[0], q[1] - p[1]);
        }
        // Closed when the ends nearly meet, or when both ends sit on the axis.
        double[] first = prof.get(0), last = prof.get(n - 1);
        boolean closed = Math.hypot(first[0] - last[0], first[1] - last[1]) < 0.2 * perim
                || (first[1] <= 1e-9 && last[1] <= 1e-9);
        // The area test is scaled by perimeter², so the result does not change with engine size.
        // The perimeter leaves out the closing segment, and an open profile counts as closed only
        // when its ends lie within 20% of that perimeter or both sit on the axis.
        return closed && area2 > 1e-12 * perim * perim;
    }

    /** Hub radius at a fraction of the compressor length; it rises as the annulus shrinks with pressure. */
    private double hubAt(double t) {
        double pr = Math.max(1.01, design.compressor().pressureRatio());
        double a2 = tip * tip - hub * hub;
        // The annulus area tip² − hub² shrinks by the pressure ratio raised to 0.75·t, and the hub
        // radius is solved back from what is left. At t = 0 this returns the inlet hub; with pr =
        // 4 at t = 1 the annulus falls to about 35% (4^0.75 ≈ 2.83). The 1.01 floor on pr keeps
        // the divisor at or above 1, so the hub never drops below its inlet value.
        double a = a2 / Math.pow(Math.pow(pr, t), 0.75);
        return Math.sqrt(Math.max(hub * hub, tip * tip - a));
    }

    /**
     * The compressor: a spinner, then either a drum with alternating rotor and stator rows
     * (axial) or one impeller per stage in its housing (centrifugal).
     */
    private void compressor() {
        int metal = Shapes.material(design.compressor().material());
        int blade = colourFor("compressor", Shapes.machined(metal));
        int vane = colourFor("compressor", Shapes.darker(metal, 0.12));
        int drum = colourFor("compressor", metal);
        // A rounded spinner ahead of the face.
        double noseLen = 1.8 * hub;
        List<double[]> nose = new ArrayList<>();
        for (int k = 0; k <= 10; k++) {
            double t = (double) k / 10;
            nose.add(new double[]{face + noseLen * (1 - t),
                    hub * Math.sqrt(1 - (1 - t) * (1 - t)) * (0.12 + 0.88 * t)});
        }
        // Axis points at both ends close the spinner profile. It runs from radius 0 at the tip to
        // the hub radius at the face.
        nose.add(0, new double[]{face + noseLen, 0});
        nose.add(new double[]{face, 0});
        lathe(spool, nose, null, 32, colourFor("compressor", SPINNER), false);
        if (axial) {
            double stage = compressorLength / stages;
            // Inlet guide vanes.
            Shapes.bladeRow(fixed, face - 0.06 * stage, hub, tip * 0.99, Shapes.blades(hub, tip, 0.5 * stage, 0.9),
                    0.5 * stage, 0.5 * stage, Math.toRadians(5), Math.toRadians(-12), 0.05, vane, 3, false);
            // The drum steps up stage by stage as the hub rises.
            List<double[]> dr = new ArrayList<>();
            // The drum profile starts and ends on the axis, which makes it a closed profile for
            // insideOut.
            dr.add(new double[]{face, 0});
            for (int k = 0; k < stages; k++) {
                // The first stage can be seen from the intake, so only the later stages are marked
                // interior.
                inside(k >= 1);
                double x0 = face - k * stage;
                // Each rotor uses the hub at mid-stage; the stator below uses the hub at 0.9 of
                // the stage.
                double h = hubAt((k + 0.5) / stages);
                dr.add(new double[]{x0, h}); dr.add(new double[]{x0 - stage, h});
                // Chord = axial width / cos(stagger). For example, 0.55 × stage / cos 44° ≈ 0.765
                // × stage.
                double cr = 0.55 * stage / Math.cos(Math.toRadians(44)); // rotor chord
                double cs = 0.38 * stage / Math.cos(Math.toRadians(30)); // stator chord
                double hm = hubAt((k + 0.9) / stages);
                Shapes.bladeRow(spool, x0 - 0.30 * stage, h, tip * 0.985,
                        Shapes.blades(h, tip, cr, 1.1), cr, 0.8 * cr, Math.toRadians(30), Math.toRadians(58), 0.08, blade, 3, false);
                Shapes.bladeRow(fixed, x0 - 0.78 * stage, hm, tip * 0.99,
                        Shapes.blades(hm, tip, cs, 1.25), cs, 0.9 * cs, Math.toRadians(-20), Math.toRadians(-38), 0.08, vane, 3, false);
            }
            // Reset so that nothing built after the stage loop is marked interior.
            inside(false);
            dr.add(new double[]{compressorEnd, 0});
            lathe(spool, dr, null, 32, drum, true);
            // Compressor casing with flanges at mid-length and at the end.
            int panel = shell("compressor", metal);
            casing().lathe(new Vec3d(face, 0, 0), new Vec3d(compressorEnd, 0, 0),
                    new double[]{0, 1, 1, 0, 0}, new double[]{tip * 1.06, tip * 1.06, tip * 1.035, tip * 1.035, tip * 1.06},
                    null, 48, panel, true);
            flange(face - 0.5 * compressorLength, tip * 1.035, "compressor");
            flange(compressorEnd, tip * 1.035, "compressor");
            // Larger compressors get stator actuation rings over the first rows, linked to an actuator.
            if (stages >= 5) {
                // For example, five stages give two rings and eight or more give four.
                int rows = Math.min(4, stages / 2);
                Vec3d up = new Vec3d(0, Math.cos(2.4), Math.sin(2.4)); // about 137°
                for (int k = 0; k < rows; k++) {
                    // Each ring sits over the stator row of stage k, at the same 0.78 × stage
                    // offset used for the stator blade rows.
                    double xr = face - k * stage - 0.78 * stage;
                    Vec3d port = new Vec3d(xr, 0, 0);
                    casing().tube(PartMesh.circle(port, Vec3d.X, tip * 1.10, 48), 0.012 * tip, null, colourFor("compressor", Shapes.machined(0xFF8D9196)), null, 6, true);
                    casing().box(port.add(up.scale(tip * 1.13)), new Vec3d(0.006 * tip, 0.030 * tip, 0.012 * tip), Shapes.yTo(up), colourFor("compressor", FLANGE));
                }
                Vec3d head0 = new Vec3d((face - 0.05 * compressorLength), 0, 0).add(up.scale(tip * 1.25));
                Vec3d head1 = new Vec3d(face - (rows - 0.2) * stage, 0, 0).add(up.scale(tip * 1.23));
                Details.between(casing(), DetailKit.Part.ACTUATOR, head0, head1, up, 0.07 * tip, 2);
            }
        } else {
            // Centrifugal: one impeller per stage.
            double stage = compressorLength / stages;
            for (int k = 0; k < stages; k++) {
                inside(k >= 1);
                double x0 = face - k * stage;
                double eye = 0.6 * tip;    // inducer eye radius
                double hubEye = Math.max(hub, 0.3 * eye);
                impeller(x0, stage, hubEye, eye, blade, drum);
                // Vaned diffuser ring around the impeller.
                double d0 = tip * 1.04, d1 = tip * 1.35, xd = x0 - 0.68 * stage;
                fixed.lathe(new Vec3d(xd + 0.004, 0, 0), new Vec3d(xd - 0.004, 0, 0),
                        new double[]{0, 0, 1, 1}, new double[]{d0 * 0.95, d1, d1, d0 * 0.95},
                        null, 40, vane, true);
                for (int v = 0; v < 21; v++) {
                    Orientation turn = Shapes.aboutX(2 * Math.PI * v / 21);
                    Vec3d mid = new Vec3d(xd - 0.012, 0, 0).add(turn.rotate(new Vec3d(0, (d0 + d1) / 2, 0)));
                    fixed.box(mid, new Vec3d(0.008, (d1 - d0) / 2, 0.0012 + 0.006 * tip),
                            turn.multiply(Shapes.aboutX(0.6)), vane);
                }
                // The housing over impeller and diffuser.
                List<double[]> s = new ArrayList<>();
                s.add(new double[]{x0 + 0.002, eye * 1.05});
                s.add(new double[]{x0 - 0.3 * stage, tip * 0.95});
                s.add(new double[]{x0 - 0.55 * stage, tip * 1.38});
                s.add(new double[]{x0 - stage, tip * 1.40});
                s.add(new double[]{x0 - stage, tip * 1.05});
                s.add(new double[]{x0 + 0.002, eye * 1.05});
                lathe(casing(), s, null, 48, shell("compressor", metal), false);
            }
            inside(false);
        }
    }

    /** One centrifugal impeller: a lathed hub and backswept blades alternating with splitters. */
    private void impeller(double x0, double stage, double hubEye, double eye, int blade, int drum) {
        double len = 0.6 * stage;
        int n = 12;
        List<double[]> st = new ArrayList<>();
        st.add(new double[]{x0 + 0.002, 0});
        double[][] mer = new double[n + 1][];
        for (int k = 0; k <= n; k++) {
            double t = (double) k / n, a = Math.PI / 2 * t;
            // The meridional path is a quarter circle, from (x0, hubEye) at the eye to (x0 − len,
            // tip) at the exit.
            double x = x0 - len * Math.sin(a), rr = hubEye + (tip - hubEye) * (1 - Math.cos(a));
            mer[k] = new double[]{x, rr};
            st.add(new double[]{x, rr});
        }
        // The impeller back face sits 4 mm behind the exit.
        st.add(new double[]{x0 - len - 0.004, tip});
        st.add(new double[]{x0 - len - 0.004, 0});
        lathe(spool, st, null, 40, drum, false);
        // 3 to 40 blades, that is 6 to 80 sheets with splitters.
        int blades = Math.clamp(design.compressor().blades(), 3, 40);
        // There are twice as many sheets as the design's blade count. Even indices are full
        // blades; odd ones are splitters that start halfway, at k = n / 2, so n must stay even.
        for (int b = 0; b < 2 * blades; b++) {
            boolean splitter = (b % 2) == 1; // alternate full and splitter blades
            double phi0 = 2 * Math.PI * b / (2 * blades);
            List<Vec3d> P = new ArrayList<>(), S = new ArrayList<>();
            for (int k = splitter ? n / 2 : 0; k <= n; k++) {
                double t = (double) k / n;
                double x = mer[k][0], rr = mer[k][1];
                // Blade height shrinks from the eye to the tip.
                double h = (eye - hubEye) * (1 - t) + 0.12 * tip * t;
                // Backsweep grows with t², reaching 0.45 rad at the tip.
                double sweep = phi0 - 0.45 * t * t;
                // Extra lean at the inducer, fading out toward the tip.
                double lean = (1 - t) * (1 - t) * 0.5;
                // The blade edge points radially at the inducer (t = 0) and forward along +X at
                // the exit (t = 1).
                double a = Math.PI / 2 * t, nr = Math.cos(a), na = Math.sin(a);
                Vec3d dir = new Vec3d(0, Math.cos(sweep + lean), Math.sin(sweep + lean));
                P.add(new Vec3d(x, 0, 0).add(dir.scale(rr)));
                S.add(new Vec3d(x + na * h, 0, 0).add(dir.scale(rr + nr * h)));
            }
            spool.sheet(P, S, blade, true);
        }
    }

    /** The combustor casing, the liner (cutaway only), the fuel manifold and the igniters. */
    private void combustor() {
        int metal = Shapes.material(design.combustor().material());
        int liner = colourFor("combustor", Shapes.mix(metal, 0xFF7A5A8A, 0.35));

        // Outer casing widening out around the combustor and closing in to the turbine.
        List<double[]> prof = new ArrayList<>();
        // This matches the axial compressor casing's inner radius and the flange below it.
        double r0 = axial ? tip * 1.035 : tip * 1.05;
        prof.add(new double[]{compressorEnd, r0});
        prof.add(new double[]{compressorEnd - 0.12 * combustorLength, casing});
        prof.add(new double[]{combustorEnd + 0.10 * combustorLength, casing});
        prof.add(new double[]{combustorEnd, turbineTip * 1.06});
        prof.add(new double[]{combustorEnd, turbineTip * 1.04});
        prof.add(new double[]{compressorEnd, r0 * 0.98});
        prof.add(new double[]{compressorEnd, r0});
        lathe(casing(), prof, null, 48, shell("combustor", metal), false);
        flange(compressorEnd, r0, "combustor");

        double outerLiner = 0.82 * casing;
        // The inner liner stays at least 5% above the compressor exit hub.
        double innerLiner = Math.max(0.42 * casing, hubAt(1.0) * 1.05);
        double x0 = compressorEnd - 0.12 * combustorLength, x1 = combustorEnd + 0.06 * combustorLength;
        // The annular liner is only visible in the cutaway.
        if (cutaway) {
            List<double[]> lp = new ArrayList<>();
            lp.add(new double[]{x1, outerLiner * 0.95});
            // Stepped outer liner rings, from the exit back to the dome.
            int rings = 5;
            for (int k = rings - 1; k >= 0; k--) {
                double xa = x0 - 0.03 * combustorLength + (x1 - x0 + 0.03 * combustorLength) * (k + 1) / (double) rings;
                double xb = x0 - 0.03 * combustorLength + (x1 - x0 + 0.03 * combustorLength) * k / (double) rings;
                // The liner rings grow from 0.95 of outerLiner at the exit to the full radius at
                // the dome.
                double ra = outerLiner * (0.95 + 0.05 * (rings - 1 - k) / (rings - 1.0));
                lp.add(new double[]{xa, ra * 0.985});
                lp.add(new double[]{xb + 0.12 * (xa - xb), ra});
            }
            lp.add(new double[]{x0 - 0.03 * combustorLength, outerLiner});
            lp.add(new double[]{x0 - 0.06 * combustorLength, 0.5 * (outerLiner + innerLiner)});
            lp.add(new double[]{x0 - 0.03 * combustorLength, innerLiner});
            lp.add(new double[]{x1, innerLiner * 1.03});
            lp.add(new double[]{x1, outerLiner * 0.95});
            lathe(casing(), lp, null, 40, liner, false);
            // Two staggered rows of holes in the outer liner.
            for (int row = 0; row < 2; row++) {
                double x = x0 - (0.35 + 0.30 * row) * combustorLength;
                for (int k = 0; k < 18; k++) {
                    // The second row is turned half a hole pitch (10°).
                    double a = 2 * Math.PI * (k + 0.5 * row) / 18.0;
                    Vec3d dir = new Vec3d(0, Math.cos(a), Math.sin(a));
                    Vec3d at = new Vec3d(x, 0, 0).add(dir.scale(outerLiner * 0.99));
                    casing().cylinder(at, at.add(dir.scale(0.01 * casing)),
                            0.035 * casing, 0.035 * casing, 8, colourFor("combustor", 0xFF2B2526));
                }
            }
        }
        // Fuel manifold ring with a feed into the casing for each nozzle.
        int nozzles = 12;
        double ringX = x0 + 0.02 * combustorLength, ring = casing * 1.10;
        casing().tube(PartMesh.circle(new Vec3d(ringX, 0, 0), Vec3d.X, ring, 48),
                0.022 * casing, null, colourFor("control", PIPE), null, 6, true);
        for (int k = 0; k < nozzles; k++) {
            double a = 2 * Math.PI * k / nozzles;
            Vec3d dir = new Vec3d(0, Math.cos(a), Math.sin(a));
            Vec3d outside = new Vec3d(ringX, 0, 0).add(dir.scale(ring));
            Vec3d inside = new Vec3d(x0 - 0.05 * combustorLength, 0, 0)
                    .add(dir.scale(0.5 * (outerLiner + innerLiner)));
            // The feed runs inward 20% further than the gap between ring and casing, so it passes
            // into the casing.
            casing().cylinder(outside, outside.add(dir.scale(-(ring - casing) * 1.2)),
                    0.028 * casing, 0.028 * casing, 8, colourFor("control", Shapes.machined(PIPE)));
            Details.place(casing(), DetailKit.Part.AN_FITTING, new Vec3d(ringX, 0, 0).add(dir.scale(casing)),
                    dir, Vec3d.X, 0.040 * casing, 2);
            // In the cutaway the fuel line continues through the casing to the dome.
            if (cutaway) {
                casing().tube(PartMesh.bezier(outside.add(dir.scale(-(ring - casing))),
                        new Vec3d(ringX, 0, 0).add(dir.scale(outerLiner * 1.05)),
                        inside.add(new Vec3d(0.04 * combustorLength, 0, 0)), inside, 6),
                        0.016 * casing, 6, colourFor("control", Shapes.machined(PIPE)));
            }
        }
        // Ignition exciter below the casing, with a lead to each of the two igniters.
        Vec3d exciter = new Vec3d(x0 - 0.50 * combustorLength, -casing * 1.22, 0.25 * casing);
        fixed.roundedBox(exciter.subtract(new Vec3d(0.18 * casing, 0.08 * casing, 0.12 * casing)),
                exciter.add(new Vec3d(0.18 * casing, 0.08 * casing, 0.12 * casing)),
                0.02 * casing, 2, colourFor("control", 0xFF3A4552));
        for (int k = 0; k < 2; k++) {
            double a = Math.PI / 2 + k * Math.PI; // opposite sides of the casing
            Vec3d dir = new Vec3d(0, Math.cos(a + 0.3), Math.sin(a + 0.3));
            Vec3d base = new Vec3d(x0 - 0.30 * combustorLength, 0, 0).add(dir.scale(casing));
            Details.place(casing(), DetailKit.Part.IGNITER, base, dir, Vec3d.X, 0.090 * casing, 2);
            // Braided lead from the igniter's end around the casing to the exciter.
            Vec3d plugEnd = base.add(dir.scale(0.090 * casing / 0.022 * 0.085));
            Vec3d out = exciter.add(new Vec3d(0, 0.08 * casing, (k == 0 ? 0.06 : -0.06) * casing));
            List<Vec3d> lead = new ArrayList<>(List.of(plugEnd));
            lead.addAll(Details.aroundAxis(plugEnd.add(dir.scale(0.25 * casing)), out, 1.3 * casing, 16));
            Details.braidedLine(fixed, lead, 0.018 * casing);
        }
    }

    /**
     * The turbine: the shaft, a vane row, blade row and disc per stage, the casing and a ring
     * of exhaust thermocouples.
     */
    private void turbine() {
        int metal = Shapes.material(design.turbine().material());
        double stage = turbineLength / turbineStages;
        // This matches the tail cone radius (0.58 × turbineTip) in nozzle().
        double discHub = 0.58 * turbineTip;
        int vane = colourFor("turbine", Shapes.mix(metal, 0xFF4F4566, 0.25));
        int blade = colourFor("turbine", Shapes.machined(metal));
        int disc = colourFor("turbine", metal);

        // The shaft radius is never under 4 mm.
        double shaft = Math.max(0.06 * tip, 0.004); // shaft radius
        inside(true);
        spool.cylinder(new Vec3d(compressorEnd + 0.002, 0, 0), new Vec3d(turbineEnd, 0, 0), shaft, shaft, 14,
                colourFor("turbine", Shapes.machined(0xFF858B93)));
        for (int k = 0; k < turbineStages; k++) {
            inside(k < turbineStages - 1); // the last stage is seen from the exhaust
            double x0 = combustorEnd - k * stage;
            double cr = 0.36 * stage / Math.cos(Math.toRadians(58)); // vane chord
            double cs = 0.30 * stage / Math.cos(Math.toRadians(46)); // rotor chord
            Shapes.bladeRow(fixed, x0 - 0.22 * stage, discHub, turbineTip,
                    Shapes.blades(discHub, turbineTip, cr, 1.2), cr, 0.9 * cr, Math.toRadians(-62), Math.toRadians(-55), 0.18, vane, 3, false);
            Shapes.bladeRow(spool, x0 - 0.68 * stage, discHub * 1.02, turbineTip * 0.985,
                    Shapes.blades(discHub, turbineTip, cs, 1.35), cs, 0.8 * cs, Math.toRadians(35), Math.toRadians(58), 0.22, blade, 3, false);
            // The disc carrying the rotor blades.
            double xd = x0 - 0.68 * stage;
            lathe(spool, List.of(
                    new double[]{xd + 0.18 * stage, 0},
                    new double[]{xd + 0.18 * stage, shaft * 2.2}, new double[]{xd + 0.06 * stage, discHub * 0.5},
                    new double[]{xd + 0.16 * stage, discHub * 0.98}, new double[]{xd - 0.16 * stage, discHub * 0.98},
                    new double[]{xd - 0.06 * stage, discHub * 0.5}, new double[]{xd - 0.18 * stage, shaft * 2.2},
                    new double[]{xd - 0.18 * stage, 0}), null, 32, disc, true);
        }
        inside(false);
        casing().lathe(new Vec3d(combustorEnd, 0, 0), new Vec3d(turbineEnd, 0, 0),
                new double[]{0, 1, 1, 0, 0},
                new double[]{turbineTip * 1.08, turbineTip * 1.08, turbineTip * 1.05, turbineTip * 1.05, turbineTip * 1.08},
                null, 48, shell("turbine", metal), true);
        flange(combustorEnd, turbineTip * 1.05, "turbine");
        flange(turbineEnd, turbineTip * 1.05, "turbine");

        // Exhaust thermocouples on a stainless ring.
        double xe = turbineEnd + 0.25 * stage;
        int probes = 8;
        // The finish is cleared again straight after the ring, so later casing parts do not take
        // the stainless finish.
        casing().finish(Finishes.STAINLESS).tube(
                PartMesh.circle(new Vec3d(xe, 0, 0), Vec3d.X, turbineTip * 1.16, 48),
                0.008 * turbineTip, null, colourFor("turbine", 0xFFAEB2B7), null, 6, true).finish(null);
        for (int k = 0; k < probes; k++) {
            double a = 2 * Math.PI * (k + 0.5) / probes;
            Vec3d dir = new Vec3d(0, Math.cos(a), Math.sin(a));
            Details.place(casing(), DetailKit.Part.THERMOCOUPLE, new Vec3d(xe, 0, 0).add(dir.scale(turbineTip * 1.08)),
                    dir, Vec3d.X, 0.035 * turbineTip, 2);
        }
    }

    /**
     * The afterburner section, when fitted: a heat-tinted casing, two flameholder rings with
     * their spray rings and spokes, and an outer manifold.
     */
    private void afterburner() {
        if (afterburnerLength <= 0) return;
        int metal = Shapes.material(design.afterburner().material());
        double r = turbineTip * 1.05;
        // The tint deepens from the turbine end to the nozzle end of the casing.
        int[] colours = {
                shell("afterburner", Shapes.mix(metal, Shapes.heat(0.25), 0.35)),
                shell("afterburner", Shapes.mix(metal, Shapes.heat(0.45), 0.45))};
        casing().lathe(new Vec3d(turbineEnd, 0, 0), new Vec3d(nozzleStart, 0, 0),
                new double[]{0, 1, 1, 0, 0},
                new double[]{r * 1.03, r * 1.03, r, r, r * 1.03},
                new int[]{colours[0], colours[1], colours[1], colours[0], colours[0]},
                48, colours[0], true);
        flange(turbineEnd, r, "afterburner");
        flange(nozzleStart, r, "afterburner");
        int gutter = colourFor("afterburner", Shapes.mix(metal, 0xFF3A3436, 0.4));
        int bar = colourFor("control", Shapes.machined(PIPE));
        for (int ring = 0; ring < 2; ring++) {
            double rr = r * (0.45 + 0.30 * ring);
            double x = turbineEnd - (0.35 + 0.08 * ring) * afterburnerLength;
            double w = 0.03 * afterburnerLength;
            // Flameholder ring.
            fixed.lathe(new Vec3d(x + w, 0, 0), new Vec3d(x - w, 0, 0),
                    new double[]{0, 1, 1, 0}, new double[]{rr, rr + 0.06 * r, rr - 0.06 * r, rr},
                    null, 40, gutter, true);
            // Spray ring at the same radius, ahead of the flameholders.
            fixed.tube(PartMesh.circle(new Vec3d(turbineEnd - 0.15 * afterburnerLength, 0, 0), Vec3d.X, rr, 40),
                    0.012 * r, null, bar, null, 6, true);
        }
        for (int k = 0; k < 8; k++) {
            double a = 2 * Math.PI * k / 8.0;
            Vec3d dir = new Vec3d(0, Math.cos(a), Math.sin(a));
            Vec3d at = new Vec3d(turbineEnd - 0.15 * afterburnerLength, 0, 0);
            // The spokes run from 0.40 r out to the manifold at 1.12 r.
            fixed.cylinder(at.add(dir.scale(0.40 * r)), at.add(dir.scale(1.12 * r)), 0.015 * r, 0.015 * r, 6, bar);
        }
        casing().tube(PartMesh.circle(new Vec3d(turbineEnd - 0.15 * afterburnerLength, 0, 0), Vec3d.X, r * 1.12, 48), 0.020 * r, null, bar, null, 6, true);
    }

    /**
     * The nozzle: a convergent or convergent-divergent duct, petals and actuators when an
     * afterburner is fitted, and the tail cone with its struts.
     */
    private void nozzle() {
        int metal = Shapes.material(design.nozzle().material());
        // Throat from the design's sizing; a fraction of the turbine tip when it is unavailable.
        double throat;
        try {
            // Any RuntimeException from the sizing falls back to 0.6 × turbine tip. The clamp
            // below then holds the throat within 0.05 to 1.5 × turbine tip.
            throat = Math.sqrt(design.sizing().nozzleThroatM2() / Math.PI);
        } catch (RuntimeException noBackPressure) {
            throat = 0.6 * turbineTip;
        }
        throat = Math.clamp(throat, 0.05 * turbineTip, 1.5 * turbineTip);
        double start = turbineTip * 1.05;
        boolean cd = design.nozzle().convergentDivergent();
        boolean petalled = afterburnerLength > 0;
        // Petalled nozzles hinge just behind the nozzle start.
        double hinge = nozzleStart - 0.15 * tailpipe;
        double petalEnd = cd ? (nozzleStart - 0.7 * tailpipe) : end;
        List<double[]> prof = new ArrayList<>();
        prof.add(new double[]{nozzleStart, start});
        if (cd) {
            // The exit radius scales with the square root of the area ratio; a ratio of 2 gives
            // 1.414 × throat. Ratios below 1 are treated as 1, so the nozzle never converges past
            // the throat.
            double exit = throat * Math.sqrt(Math.max(1, design.nozzle().exitAreaRatio()));
            prof.add(petalled ? new double[]{hinge, start * 0.97} : new double[]{nozzleStart - 0.35 * tailpipe, start * 0.98});
            prof.add(new double[]{nozzleStart - 0.70 * tailpipe, throat * (petalled ? 1.0 : 1.04)});
            prof.add(new double[]{end, exit * 1.04});
            prof.add(new double[]{end, exit});
            prof.add(new double[]{nozzleStart - 0.70 * tailpipe, throat * (petalled ? 0.97 : 1.0)});
            if (petalled) prof.add(new double[]{hinge, start * 0.93});
        } else if (petalled) {
            prof.add(new double[]{hinge, start * 0.97});
            prof.add(new double[]{end, throat});
            prof.add(new double[]{end, throat * 0.97});
            prof.add(new double[]{hinge, start * 0.93});
        } else {
            prof.add(new double[]{nozzleStart - 0.40 * tailpipe, start * 0.98});
            prof.add(new double[]{end, throat * 1.04});
            prof.add(new double[]{end, throat});
            prof.add(new double[]{nozzleStart - 0.40 * tailpipe, start * 0.94});
        }
        prof.add(new double[]{nozzleStart, start * 0.96});
        prof.add(new double[]{nozzleStart, start});
        int[] colours = new int[prof.size()];
        for (int k = 0; k < prof.size(); k++) {
            // Heat tint grows toward the exit.
            colours[k] = shell("nozzle", Shapes.mix(metal, Shapes.heat(0.10 + 0.60 * (nozzleStart - prof.get(k)[0]) / Math.max(tailpipe, 1e-6)), 0.55));
        }
        // The hot flag stays on over the nozzle lathe and, when petalled, the petals. The branch
        // below switches it off before the actuation ring; the unconditional reset after the
        // branch covers the plain nozzle.
        casing().hot(true);
        lathe(casing(), prof, colours, 48, colours[0], false);

        if (afterburnerLength > 0) {
            // Overlapping petals from the hinge to the throat, every other one raised.
            int petals = 16;
            double x0 = hinge;
            double x1 = petalEnd;
            double r0 = start;
            // Each petal gets its share of the hinge circumference plus 12% overlap. For example,
            // r0 = 0.3 and 16 petals give about 0.132.
            double width = 2 * Math.PI * r0 / petals * 1.12;
            // Petals end at 1.03 × throat plus 0.2 × width; odd petals sit a further 0.0667 ×
            // width out.
            double r1 = throat * 1.03 + 0.06 * width / 0.3;
            for (int k = 0; k < petals; k++) {
                // The petals are offset half a pitch from the reference direction.
                Orientation turn = Shapes.aboutX(2 * Math.PI * (k + 0.5) / petals);
                double lift = k % 2 == 1 ? 0.02 * width / 0.3 : 0.0;
                Vec3d from = new Vec3d(x0, 0, 0).add(turn.rotate(new Vec3d(0, r0 + lift, 0)));
                Vec3d to = new Vec3d(x1, 0, 0).add(turn.rotate(new Vec3d(0, r1 + lift, 0)));
                Details.between(casing(), DetailKit.Part.NOZZLE_PETAL, from, to, turn.rotate(Vec3d.Z), width, 0);
            }
            casing().hot(false);
            // Actuation ring at the hinge, driven by four actuators from the afterburner casing.
            casing().tube(PartMesh.circle(new Vec3d(x0 + 0.03 * tailpipe, 0, 0), Vec3d.X, start * 1.14, 48),
                    0.03 * start, null, colourFor("afterburner", Shapes.machined(0xFF8D9196)), null, 6, true);
            for (int k = 0; k < 4; k++) {
                // The four actuators sit 11.25° (π/16) off the reference direction, 90° apart.
                Orientation turn = Shapes.aboutX(2 * Math.PI * (k + 0.125) / 4.0);
                // The actuators are anchored on the afterburner casing, ahead of nozzleStart by
                // 0.4 × the longer of the afterburner and the tailpipe.
                Vec3d a = new Vec3d(nozzleStart + 0.4 * Math.max(afterburnerLength, tailpipe), 0, 0)
                        .add(turn.rotate(new Vec3d(0, start * 1.16, 0)));
                Vec3d b = new Vec3d(x0 + 0.03 * tailpipe, 0, 0).add(turn.rotate(new Vec3d(0, start * 1.15, 0)));
                Details.between(casing(), DetailKit.Part.ACTUATOR, a, b, turn.rotate(Vec3d.Z), 0.12 * start, 2);
            }
        }
        // This covers the path without an afterburner, where the reset inside the branch never
        // runs.
        casing().hot(false);

        // Tail cone behind the turbine, held by six struts.
        double cone = 0.58 * turbineTip;
        fixed.hot(true);
        lathe(fixed, List.of(
                new double[]{turbineEnd, 0}, new double[]{turbineEnd, cone},
                new double[]{turbineEnd - 0.25 * tailpipe, cone * 0.85},
                new double[]{turbineEnd - 0.6 * tailpipe, 0.08 * cone}, new double[]{turbineEnd - 0.62 * tailpipe, 0}),
                null, 32, colourFor("nozzle", Shapes.mix(metal, Shapes.heat(0.3), 0.4)), false);
        fixed.hot(false);
        for (int k = 0; k < 6; k++) {
            Orientation turn = Shapes.aboutX(2 * Math.PI * k / 6.0);
            fixed.box(new Vec3d(turbineEnd - 0.08 * tailpipe, 0, 0).add(turn.rotate(new Vec3d(0, (cone + start) / 2, 0))),
                    new Vec3d(0.06 * tailpipe, (start - cone) / 2, 0.002 + 0.01 * turbineTip), turn, colourFor("nozzle", metal));
        }
    }

    /**
     * The accessories: gearbox with its drive shaft, starter, fuel pump, fuel tank and the fuel
     * line to the manifold, a data plate and the side mounts.
     */
    private void accessories() {
        double box = 0.12 * outer;
        // This puts the gearbox top (y + box) 0.3 × box below the widest casing.
        double y = -(outer + box * 1.3);   // below the widest casing
        double x0 = face - 0.10 * compressorLength;
        double x1 = compressorEnd - 0.05 * combustorLength;
        // The gearbox spans the compressor, with a minimum length.
        double len = Math.max(x0 - x1, 0.05);
        Vec3d centre = new Vec3d((x0 + x1) / 2.0, y, 0);
        fixed.box(centre, new Vec3d(len / 2.0, box, 2.5 * box), Orientation.IDENTITY, colourFor("control", GEARBOX));
        // Drive shaft from the gearbox up to the casing.
        fixed.cylinder(new Vec3d((x0 + x1) / 2.0, y + box, 0), new Vec3d((x0 + x1) / 2.0, -outer * 0.98, 0),
                0.40 * box, 0.40 * box, 12, colourFor("control", GEARBOX));
        // Starter.
        Vec3d starter = new Vec3d(x0, y, 1.3 * box);
        Vec3d starterEnd = starter.add(new Vec3d(Math.min(0.9 * len, 6 * box), 0, 0));
        fixed.lathe(starter, starterEnd,
                new double[]{0, 0, 0.1, 0.9, 1, 1},
                new double[]{0, 0.9 * box, box, box, 0.7 * box, 0}, null, 18, colourFor("control", BLACK), false);
        // Fuel pump.
        Vec3d pump = new Vec3d(x0, y, -1.4 * box);
        Vec3d pumpEnd = pump.add(new Vec3d(Math.min(0.5 * len, 3.5 * box), 0, 0));
        fixed.lathe(pump, pumpEnd,
                new double[]{0, 0, 0.2, 0.8, 1, 1},
                new double[]{0, 0.7 * box, 0.8 * box, 0.8 * box, 0.6 * box, 0}, null, 16, colourFor("control", Shapes.machined(GEARBOX)), false);
        // Tank beside the casing, clear of the combustor.
        double tankR = 1.1 * box;
        // The tank's axis sits far enough out that the tank clears the combustor casing by 0.2 ×
        // its radius.
        double tankAt = Math.max(1.06 * outer, casing + 1.2 * tankR);
        double tankA = Math.toRadians(-40);
        double tankEnd = compressorEnd - 0.16 * combustorLength;
        Vec3d tank = new Vec3d(tankEnd - 0.40 * combustorLength, tankAt * Math.cos(tankA), tankAt * Math.sin(tankA));
        fixed.lathe(tank, tank.add(new Vec3d(0.40 * combustorLength, 0, 0)),
                new double[]{0, 0.05, 0.15, 0.85, 0.95, 1},
                new double[]{0, 0.7 * box, tankR, tankR, 0.7 * box, 0}, null, 18,
                colourFor("control", Shapes.machined(0xFF9EA2A7)), false);
        // Fuel line from the gearbox along its side, then up to the fuel manifold ring.
        double ringX = compressorEnd - 0.10 * combustorLength;
        double bank = -2.9 * box;
        // The fuel line reaches the manifold where the ring's radius (1.1·casing) meets the
        // gearbox bank's z offset. The sine is capped at 0.6, so the angle stays at or below about
        // 37°. For example, box 0.042 and casing 0.3 give 0.1218 / 0.33 ≈ 0.37, or about 0.38 rad.
        double ringA = Math.asin(Math.clamp(-bank / (1.1 * casing), 0, 0.6));
        Vec3d lip = new Vec3d(x0 + 1.2 * box, y, -2.2 * box);
        Vec3d bankIn = new Vec3d(x0 + 0.2 * box, y, bank);
        Vec3d bankOut = new Vec3d(x1 - 0.6 * box, y, bank);
        Vec3d taker = new Vec3d(ringX, -Math.cos(ringA) * casing * 1.1, -Math.sin(ringA) * casing * 1.1);
        Vec3d away = new Vec3d(0, -Math.cos(ringA), -Math.sin(ringA)); // outward, off the shell
        List<Vec3d> fuelLine = new ArrayList<>(PartMesh.bezier(lip, lip.add(new Vec3d(0, 0, -0.5 * box)),
                bankIn.add(new Vec3d(0.6 * box, 0, 0)), bankIn, 6));
        // Index 0 is dropped because it is bankIn, the last point of the previous curve. The line
        // call must return at least nine points.
        fuelLine.addAll(Details.line(bankIn, bankOut, 8).subList(1, 9));
        fuelLine.addAll(PartMesh.bezier(bankOut, bankOut.add(new Vec3d(-0.5 * Math.max(bankOut.x() - ringX, 2.0 * box), 0, 0)),
                taker.add(away.scale(0.3 * casing)), taker, 10).subList(1, 11));
        Details.braidedLine(fixed, fuelLine, 0.025 * casing);
        Details.clamps(fixed, fuelLine, 0.027 * casing, 0.6 * casing, Vec3d.Z);
        Details.place(fixed, DetailKit.Part.AN_FITTING, lip.add(new Vec3d(0, 0, 0.6 * box)),
                Vec3d.Z.scale(-1), Vec3d.X, 0.05 * box / 0.12 * 0.12, 2);
        // Data plate on the gearbox face and a connector on the starter.
        Details.place(fixed, DetailKit.Part.DATA_PLATE,
                centre.add(new Vec3d(0, 0, 2.5 * box + 0.0005)), Vec3d.Z, Vec3d.X, 0.6 * box, 3);
        Details.place(fixed, DetailKit.Part.CONNECTOR, starterEnd, Vec3d.X, Vec3d.Y, 0.35 * box, 2);
        // Bolted mounting bosses on either side.
        for (int side = -1; side <= 1; side += 2) {
            Vec3d at = new Vec3d(compressorEnd + 0.02 * compressorLength, 0, side * outer);
            fixed.cylinder(at, at.add(new Vec3d(0, 0, side * 0.20 * outer)), 0.12 * outer, 0.12 * outer, 14, colourFor("combustor", FLANGE));
            // Bolt size is held between 4 and 16 mm.
            Details.boltCircle(fixed, at, new Vec3d(0, 0, side), 0.17 * outer, 6, Math.clamp(0.03 * outer, 0.004, 0.016), DetailKit.Part.HEX_BOLT, 0);
        }
    }

}
