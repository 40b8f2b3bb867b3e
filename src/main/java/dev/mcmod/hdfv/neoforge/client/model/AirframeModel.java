package dev.mcmod.hdfv.neoforge.client.model;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.aero.AirPropeller;
import dev.mcmod.aerocore.api.aero.Airfoil;
import dev.mcmod.aerocore.api.mesh.Finish;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.look.Decals;
import dev.mcmod.hdfv.look.WingSurface;
import dev.mcmod.hdfv.part.air.AirPropellerDesign;
import dev.mcmod.hdfv.part.air.PropellerBladeDesign;
import dev.mcmod.hdfv.part.air.RotorBladeDesign;
import dev.mcmod.hdfv.part.air.RotorDesign;
import dev.mcmod.hdfv.part.air.WingDesign;
import dev.mcmod.hdfv.part.air.WingStructureDesign;
import dev.mcmod.hdfv.part.air.WingSurfaceDesign;
import dev.mcmod.hdfv.part.body.BodySettingsDesign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

/**
 * The air-part models in one place: wings with their movable surfaces, propellers and rotors.
 */
public final class AirframeModel {
    private static final int SKIN = -2630688;
    private static final int CONTROL = -3880239;
    private static final int DARK = -11841448;
    private static final int SPINNER = -1249552;
    private static final int BLADE = -14868702;
    private static final int BLADE_FACE = -5327686;
    private static final int TIP = -1522902;
    private static final int CHORD_POINTS = 21;
    private static final int SPAN_STRIPS = 12;

    private AirframeModel() {
    }

    /* ---------------- wing ---------------- */

    /**
     * One wing as a designer preview: the fixed skin plus every movable surface, each hung on its own
     * hinge axis and swept by the preview animation.
     */
    public static EngineModel build(WingDesign w, String highlight) {
        EngineModel m = new EngineModel(new PartMesh());
        // Every movable piece hinges on its own local axis.
        wing(w, highlight, m.fixed, (surface, side, mesh, hingeA, hingeB) -> {
            // rotationVector(axis · delta) turns by delta radians about the hinge line. The axis
            // must be unit length for that angle to hold.
            Vec3d axis = hingeB.subtract(hingeA).normalized();
            m.piece(mesh, a -> {
                // A flap only travels one way, so the [-1,1] sweep is mapped onto [0,1] for it; an
                // aileron on the positive side moves opposite to its partner.
                double sweep = Math.sin(a);
                double input = surface.role() == WingSurfaceDesign.Role.FLAP
                        ? 0.5 * (1.0 + sweep) : sweep;
                double delta = deflection(surface,
                        surface.role() == WingSurfaceDesign.Role.AILERON && side > 0 ? -input : input);
                return new EngineModel.Placement(hingeA,
                        Orientation.rotationVector(axis.scale(delta)));
            });
        });
        return m;
    }

    /**
     * One wing surface's deflection at a signed command, in radians: a positive command moves through
     * the surface's down travel, a negative one through its up travel. The command is clamped to [-1, 1].
     */
    public static double deflection(WingSurfaceDesign s, double input) {
        double x = Math.clamp(input, -1.0, 1.0);
        // Example: input 0.5 with downDeg 20 gives 10°, about 0.1745 rad. Input −1 gives −upDeg,
        // so the sign follows the command when both travels are positive.
        return Math.toRadians(x >= 0.0 ? x * s.downDeg() : x * s.upDeg());
    }

    /** Receives each movable wing piece together with its hinge line. */
    public interface SurfaceSink {
        void accept(WingSurfaceDesign surface, int side, PartMesh mesh, Vec3d hingeA, Vec3d hingeB);
    }

    /**
     * One wing: the in-flight model (highlight {@code null}) or a canvas preview. The fixed skin goes into
     * {@code fixed}; every movable piece is built as its own mesh, shifted to its hinge origin, and handed
     * to {@code sink}.
     */
    public static void wing(WingDesign w, String highlight, PartMesh fixed, SurfaceSink sink) {
        final WingSurface loft = new WingSurface(w);
        WingStructureDesign structure = w.structure();

        // Decals are laid once over the whole loft; each movable piece later takes its own strip of them.
        List<Decals.Laid> stickers = Decals.lay(loft, structure.stickers());
        List<Decals.Strip> strips = new ArrayList<>();

        // One paint treatment (colour + finish) for the fixed skin and every movable piece.
        boolean painted = RecordEditor.isColor(structure.paintColor(), false);
        int paint = painted ? RecordEditor.argb(structure.paintColor()) : SKIN;
        int control = painted ? paint : CONTROL;
        // A null finish means the in-flight pieces fall back to Looks.of(paint), and the fixed
        // skin keeps the caller's finish.
        Finish finish = painted || structure.paintFinish() != BodySettingsDesign.PaintFinish.STANDARD
                ? structure.paintFinish().finish() : null;
        // Remember the caller's pen; the finish is only laid on the in-flight model.
        final Finish pen = fixed.finish();
        if (finish != null && highlight == null) fixed.finish(finish);
        final int skin = "planform".equals(highlight) || "structure".equals(highlight) ? 0xFFFFA53A : paint;
        int[] sides = loft.sides();

        List<WingSurfaceDesign> surfaces = new ArrayList<>();
        for (WingSurfaceDesign s : List.of(w.trailingEdge(), w.aileron())) if (s.active()) surfaces.add(s);

        for (int side : sides) {
            // Cut the span at an even grid plus every surface boundary, so each piece lofts as one clean run.
            List<Double> etas = new ArrayList<>();
            for (int k = 0; k <= SPAN_STRIPS; k++) etas.add(k / (double) SPAN_STRIPS);
            for (WingSurfaceDesign s : surfaces) { etas.add(s.fromSpan()); etas.add(s.toSpan()); }
            // Surface edges that fall on the even grid are dropped here, for example a fromSpan of
            // 0.5 equal to 6/12. Only exact duplicates are removed; a near miss leaves a very thin
            // strip.
            etas = etas.stream().distinct().sorted().toList();

            for (int k = 0; k < etas.size() - 1; k++) {
                double e0 = etas.get(k), e1 = etas.get(k + 1);
                double em = 0.5 * (e0 + e1);
                // The surface carried on this span strip, if any (the last match wins).
                WingSurfaceDesign cut = null;
                // The test on the strip midpoint is strict, so strips touching a surface edge only
                // from outside never carry it. When both surfaces cover a strip, the aileron wins
                // because it is added after the trailing edge.
                for (WingSurfaceDesign s : surfaces) if (em > s.fromSpan() && em < s.toSpan()) cut = s;
                double hinge = cut == null ? 1.0 : 1.0 - cut.chordFraction();

                Vec3d le = loft.point(em, 0.0, 0.5, side);
                Vec3d aft = loft.point(em, 1.0, 0.5, side).subtract(le);
                double chord = aft.length();
                // Hinge gap grows with chord between 12 and 20 mm, expressed as a chord fraction.
                double gap = cut == null ? 0.0 : Math.clamp(0.012 + 0.004 * chord, 0.012, 0.02) / Math.max(chord, 0.05);
                List<Vec3d> A = outline(loft, e0, side, 0.0, hinge - gap);
                List<Vec3d> B = outline(loft, e1, side, 0.0, hinge - gap);
                int color = skin;
                // Highlight the root or tip strips in the section views.
                if (("rootSection".equals(highlight) && e0 < 0.25)
                        || ("tipSection".equals(highlight) && e1 > 0.75)) color = 0xFFFFA53A;
                skin(fixed, A, B, color);

                if (cut != null) {
                    // The hinge face closes the pocket: dark on the in-flight model, the strip colour in previews.
                    face(fixed, A.get(0), A.get(A.size() - 1), B.get(B.size() - 1), B.get(0),
                            highlight == null ? DARK : color, aft);
                    // The fixed pocket walls face along this vector, and the movable piece's ends
                    // face the opposite way, so the walls on either side of the gap each face
                    // outward.
                    Vec3d span = loft.point(e1, 0.5, 0.5, side).subtract(loft.point(e0, 0.5, 0.5, side));
                    // The etas were copied from fromSpan and toSpan, so a tiny tolerance picks out
                    // the strip that starts or ends the surface. Only those strips get an end
                    // wall.
                    if (Math.abs(e0 - cut.fromSpan()) < 1e-9)
                        pocketEnd(fixed, outline(loft, e0, side, hinge - gap, 1.0), color, span);
                    if (Math.abs(e1 - cut.toSpan()) < 1e-9)
                        pocketEnd(fixed, outline(loft, e1, side, hinge - gap, 1.0), color, span.scale(-1));

                    // The movable piece, shifted to its own hinge-line origin so its bend is a plain rotation.
                    Vec3d hingeA = loft.point(e0, hinge, 0.5, side);
                    Vec3d hingeB = loft.point(e1, hinge, 0.5, side);
                    // On the negative side the hinge ends are swapped. This reverses the axis that
                    // build() derives from hingeB − hingeA, and the origin moves to the e1 end.
                    if (side < 0) {
                        Vec3d t = hingeA;
                        hingeA = hingeB;
                        hingeB = t;
                    }
                    // The piece is shifted by the same hingeA that the sink receives. Placement
                    // rotates about that point, so the two must stay in step.
                    List<Vec3d> ca = shifted(outline(loft, e0, side, hinge, 1.0), hingeA);
                    List<Vec3d> cb = shifted(outline(loft, e1, side, hinge, 1.0), hingeA);
                    // The selected control surface is highlighted.
                    int c = (highlight != null && (highlight.equals("trailingEdge") && cut == w.trailingEdge()
                            || highlight.equals("aileron") && cut == w.aileron())) ? 0xFFFFA53A : control;
                    PartMesh mesh = new PartMesh();
                    // The in-flight piece carries the wing's finish, or a flat look of its paint.
                    if (highlight == null) mesh.finish(finish != null ? finish : Looks.of(paint));
                    skin(mesh, ca, cb, c);
                    if (Math.abs(e0 - cut.fromSpan()) < 1e-9) pocketEnd(mesh, ca, c, span.scale(-1));
                    if (Math.abs(e1 - cut.toSpan()) < 1e-9) pocketEnd(mesh, cb, c, span);
                    // This piece's share of the decals, painted onto its own mesh relative to the hinge.
                    Decals.Strip strip = new Decals.Strip(side, e0, e1, hinge);
                    strips.add(strip);
                    if (!stickers.isEmpty())
                        Decals.wingStrip(mesh, loft, stickers, strip, hingeA);
                    sink.accept(cut, side, mesh, hingeA, hingeB);
                }
            }

            // Wing tip closes the outermost edge.
            List<Vec3d> end = outline(loft, 1.0, side, 0.0, 1.0);
            int n = end.size() / 2;
            // For 41 points, n = 20. The first row is the upper surface from aft to fore (indices
            // 0..20). The reversed second row runs from the lower aft point back to index 20, so
            // each cap quad joins upper and lower points at the same chord station.
            cap(fixed, end.subList(0, n + 1), reversed(end.subList(n, end.size())), skin, new Vec3d(0, 0, side));
        }
        // This runs after every side is built, so it knows all the strips that the movable pieces
        // took.
        if (!stickers.isEmpty()) Decals.wingFixed(fixed, loft, stickers, strips);
        // Restore the caller's pen before the fittings are built.
        fixed.finish(pen);

        // Fittings: the pitot and the flap tracks, on the in-flight model only.
        if (highlight == null) fittings(w, loft, fixed, skin);
    }

    /** Caps one end of a surface pocket or movable piece so it isn't hollow. */
    private static void pocketEnd(PartMesh out, List<Vec3d> section, int color, Vec3d outward) {
        int n = section.size() / 2;
        cap(out, section.subList(0, n + 1), reversed(section.subList(n, section.size())), color, outward);
    }

    /**
     * The solids the wing wears: a pitot when the wing has ailerons, and a pair of flap tracks per side
     * under a flap whose chord is long enough to carry them.
     */
    private static void fittings(WingDesign w, WingSurface loft, PartMesh fixed, int skin) {
        int[] sides = loft.sides();
        // The tags and finish are saved because levels(0, 2) changes the mesh state for the
        // tracks. pens() restores both at the end.
        int tags = fixed.tags();
        Finish pen = fixed.finish();        // restored once the fittings are built
        if (w.aileron().active()) {
            // The pitot, once, on the first side, under the wing at 62% span.
            int side = sides[0];
            double eta = 0.62;
            Vec3d le = loft.point(eta, 0.0, 0.5, side);
            Vec3d forward = le.subtract(loft.point(eta, 1.0, 0.5, side));
            double chord = forward.length();
            // Pitot length is 10% of chord clamped to [0.12, 0.30]. A chord of 2 gives 0.2, and a
            // chord of 5 clamps to 0.3.
            Details.place(fixed, DetailKit.Part.PITOT, loft.point(eta, 0.18, 0.0, side),
                    new Vec3d(0, -1, 0), forward, Math.clamp(0.10 * chord, 0.12, 0.30), 2, true);
        }
        WingSurfaceDesign flap = w.trailingEdge();
        if (flap.active() && flap.role() == WingSurfaceDesign.Role.FLAP) {
            fixed.levels(0, 2);
            for (int side : sides) {
                for (double k : new double[]{ 1.0 / 3.0, 2.0 / 3.0 }) {   // a third and two-thirds along the flap
                    double eta = flap.fromSpan() + (flap.toSpan() - flap.fromSpan()) * k;
                    double hinge = 1.0 - flap.chordFraction();
                    Vec3d le = loft.point(eta, 0.0, 0.5, side);
                    Vec3d te = loft.point(eta, 1.0, 0.5, side);
                    Vec3d aft = te.subtract(le);
                    double chord = aft.length();
                    double r = 0.05 * chord;                              // rides on the chord
                    // The radius is computed first, but no track is built on chords under 1.8.
                    if (chord < 1.8) continue;                            // no track on short chords
                    Vec3d down = new Vec3d(0, -1, 0);                     // the tracks hang below the skin
                    Vec3d from = loft.point(eta, hinge - 0.12, 0.0, side).add(down.scale(0.4 * r));
                    Vec3d to = te.add(aft.scale(0.22)).add(down.scale(0.9 * r));
                    fixed.lathe(from, to, new double[]{ 0.0, 0.12, 0.4, 0.75, 1.0 },
                            new double[]{ 0.0, 0.75 * r, r, 0.8 * r, 0.0 }, null, 8, skin, false);
                }
            }
        }
        fixed.pens(pen, tags);
    }

    /** Skins the band between two section outlines, each quad wound away from the section's interior. */
    private static void skin(PartMesh out, List<Vec3d> rowA, List<Vec3d> rowB, int color) {
        int m = Math.min(rowA.size(), rowB.size());
        for (int i = 0; i + 1 < m; i++) {
            Vec3d a = rowA.get(i);
            Vec3d b = rowA.get(i + 1);
            Vec3d c = rowB.get(i + 1);
            Vec3d d = rowB.get(i);
            // Average of these points and their counterparts across the outline: a point inside the section.
            Vec3d inside = Vec3d.ZERO;
            for (List<Vec3d> row : List.of(rowA, rowB)) {
                // Two rows × four points are summed, hence the 0.125 scale. The centroid of the
                // quad minus this inside point gives the outward hint for face().
                inside = inside.add(row.get(i)).add(row.get(i + 1)).add(row.get(m - 1 - i))
                        .add(row.get(Math.max(m - 2 - i, 0)));
            }
            face(out, a, b, c, d, color, a.add(b).add(c).add(d).scale(0.25).subtract(inside.scale(0.125)));
        }
    }

    /** Joins two rows into quads facing {@code outward}. */
    private static void cap(PartMesh out, List<Vec3d> rowA, List<Vec3d> rowB, int color, Vec3d outward) {
        int m = Math.min(rowA.size(), rowB.size());
        for (int i = 0; i + 1 < m; i++) {
            face(out, rowA.get(i), rowA.get(i + 1), rowB.get(i + 1), rowB.get(i), color, outward);
        }
    }

    /** Emits one quad wound so its normal points along {@code outward}; degenerate quads are dropped. */
    private static void face(PartMesh out, Vec3d a, Vec3d b, Vec3d c, Vec3d d, int color, Vec3d outward) {
        // The cross product of the diagonals is nonzero for any quad with area, even a non-planar
        // one. Below 1e-24 it is dropped instead of being given a meaningless normal.
        Vec3d n = c.subtract(a).cross(d.subtract(b));
        if (n.lengthSquared() < 1e-24) {
            return;
        }
        if (n.dot(outward) >= 0.0) {
            out.quad(a, b, c, d, color, n);
        } else {
            // The reversed order a, d, c, b flips the winding, and the normal is negated to match.
            out.quad(a, d, c, b, color, n.scale(-1.0));
        }
    }

    private static List<Vec3d> shifted(List<Vec3d> pts, Vec3d by) {
        List<Vec3d> out = new ArrayList<>(pts.size());
        for (Vec3d v : pts) {
            out.add(v.subtract(by));
        }
        return out;
    }

    private static List<Vec3d> reversed(List<Vec3d> l) {
        List<Vec3d> r = new ArrayList<>(l);
        Collections.reverse(r);
        return r;
    }

    /**
     * The section outline at span {@code eta} between chord fractions {@code s0} and {@code s1}: the
     * upper surface from aft to fore, then the lower surface from fore to aft, cosine-clustered at the ends.
     */
    private static List<Vec3d> outline(WingSurface loft, double eta, int side, double s0, double s1) {
        List<Vec3d> up = new ArrayList<>();
        List<Vec3d> down = new ArrayList<>();
        for (int i = 0; i < CHORD_POINTS; i++) {
            double f = i / (double) (CHORD_POINTS - 1);
            // Cosine spacing packs points toward both ends of [s0, s1]. With 21 points, f = 0.5
            // lands exactly at the midpoint of the range and f = 0.05 lands about 0.6% in from s0.
            double s = s0 + (s1 - s0) * 0.5 * (1.0 - Math.cos(Math.PI * f));
            up.add(loft.point(eta, s, 1.0, side));
            down.add(loft.point(eta, s, 0.0, side));
        }
        List<Vec3d> out = new ArrayList<>(reversed(up));
        // The first lower point is dropped, so the outline has 21 + 20 = 41 points and index 20 is
        // the upper point at s0. skin, cap and pocketEnd all split the outline at size / 2 and
        // rely on this layout.
        out.addAll(down.subList(1, down.size()));
        return out;
    }

    /* ---------------- propeller ---------------- */

    /** A propeller as a designer preview, spinning about X. */
    public static EngineModel build(AirPropellerDesign d, String highlight) {
        EngineModel m = new EngineModel(new PartMesh());
        m.piece(propeller(d, highlight, 0), a -> new EngineModel.Placement(Vec3d.ZERO, Shapes.aboutX(a)));
        return m;
    }

    /**
     * The whole propeller: the hub plus every blade, each blade rotated by {@code bladeSetting} (radians)
     * about its spar.
     */
    public static PartMesh propeller(AirPropellerDesign d, String highlight, double bladeSetting) {
        PropellerBladeDesign b = d.blades();
        PartMesh out = propellerHub(d, highlight);
        PartMesh blade = propellerBlade(d, highlight, bladeSetting);
        // The blades are spaced evenly about X. Three blades sit at 0°, 120° and 240°. A count of
        // zero adds no blades, and the division is never reached.
        for (int k = 0; k < b.blades(); k++) out.add(blade, Shapes.aboutX(2 * Math.PI * k / b.blades()), Vec3d.ZERO);
        return out;
    }

    /** The propeller's hub: the spinner, the boss behind it and its ring of screws. */
    public static PartMesh propellerHub(AirPropellerDesign d, String highlight) {
        PropellerBladeDesign b = d.blades();
        double r = b.diameterM() / 2, hub = b.hubRatio() * r;
        PartMesh out = new PartMesh();
        // The spinner is lathed along +X, its radius falling off to a point at the nose.
        int spinner = "hub".equals(highlight) ? 0xFFFFA53A : SPINNER;
        double length = 2.6 * hub;
        double tail = -0.55 * hub;
        int steps = 14;
        double[] along = new double[steps + 1], rad = new double[steps + 1];
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double rr = hub * 1.06;
            along[i] = t;
            // The last radius is forced to zero so the spinner closes at a point. The profile
            // rr·√(1 − t^1.6) falls to 0 at t = 1.
            rad[i] = (i == steps) ? 0 : rr * Math.sqrt(Math.max(0.0, 1.0 - Math.pow(t, 1.6)));
        }
        out.lathe(new Vec3d(tail, 0, 0), new Vec3d(tail + length, 0, 0),
                along, rad, null, 48, spinner, false);
        // The boss: a short disc behind the spinner.
        out.lathe(new Vec3d(tail - 0.05 * hub, 0, 0), new Vec3d(tail, 0, 0),
                new double[]{ 0.0, 0.0, 1.0, 1.0 }, new double[]{ 0, hub * 1.1, hub * 1.1, 0 },
                null, 48, "hub".equals(highlight) ? 0xFFFFA53A : DARK, true);
        // Eight radial screws around the spinner's base.
        for (int k = 0; k < 8; k++) {
            // The half-step offset puts the screws at 22.5°, 67.5° and so on, off the axes.
            double a = 2 * Math.PI * (k + 0.5) / 8;
            Vec3d at = new Vec3d(tail + 0.18 * hub, Math.cos(a) * hub * 1.04, Math.sin(a) * hub * 1.04);
            out.cylinder(at, at.add(new Vec3d(0, Math.cos(a), Math.sin(a)).scale(0.012 * hub + 0.002)),
                    0.035 * hub + 0.002, 0.035 * hub + 0.002, 8, DARK);
        }
        return out;
    }

    /**
     * One propeller blade along +Y, turned by {@code bladeSetting} (radians) about its spar on top of the
     * geometry's blade angle.
     */
    public static PartMesh propellerBlade(AirPropellerDesign d, String highlight, double bladeSetting) {
        PropellerBladeDesign b = d.blades();
        AirPropeller.Geometry g = d.geometry();
        double r = b.diameterM() / 2;
        // The blade starts inside the hub; chord, angle and thickness are held at their hub values inboard of it.
        boolean bladesLit = "blades".equals(highlight) || "section".equals(highlight);
        // Station u = 0 starts at 0.55·hubRatio, inside the hub. With hubRatio 0.2 the blade runs
        // from 0.11 to 1 of the radius.
        return blade(u -> b.hubRatio() * 0.55 + (1 - b.hubRatio() * 0.55) * u,
                x -> b.chordRatio(Math.max(x, b.hubRatio())) * b.diameterM(),
                x -> g.bladeAngle(Math.max(x, b.hubRatio())) + bladeSetting,
                x -> b.thicknessAt(Math.max(x, b.hubRatio())), r,
                d.section().airfoil(0.12), bladesLit ? 0xFFFFA53A : BLADE_FACE,
                bladesLit ? 0xFFFFA53A : BLADE,
                true, b.hubRatio());
    }

    /**
     * A loft of one blade: airfoil sections stacked along the span, each scaled by chord and thickness and
     * twisted by its angle. A propeller blade runs along +Y, tapers to an elliptic tip and morphs into a
     * round shank inboard of {@code shankEnd}; a rotor blade runs along +X. The tip section is capped.
     */
    private static PartMesh blade(DoubleUnaryOperator stationAt, DoubleUnaryOperator chordAt,
                                  DoubleUnaryOperator twistAt, DoubleUnaryOperator thicknessAt,
                                  double span, Airfoil af, int cTop, int cBot, boolean propeller,
                                  double shankEnd) {
        int N = propeller ? 30 : 24;
        // M must equal 21 + 20 to match the upper and lower split in the loop below and the tip
        // cap's M / 2.
        int M = 41;    // points around each section; the first 21 trace the upper surface
        Vec3d[][] p = new Vec3d[N + 1][M];
        int[][] col = new int[N + 1][M];
        double baseTh = Math.max(af.thickness(), 1e-3);
        double rHub = stationAt.applyAsDouble(0);
        for (int i = 0; i <= N; i++) {
            // Stations are cosine-clustered toward both root and tip.
            double u = 0.5 * (1 - Math.cos(Math.PI * i / N));
            double x = stationAt.applyAsDouble(u);
            double c = chordAt.applyAsDouble(x);
            double phi = twistAt.applyAsDouble(x);
            double th = thicknessAt.applyAsDouble(x) / baseTh;
            if (propeller && u > 0.85) {
                double t = (u - 0.85) / 0.15;
                // Beyond u = 0.85 the chord follows a quarter ellipse, floored at 8% so the tip
                // section never collapses. At u = 1 it is 0.08c.
                c *= Math.max(Math.sqrt(Math.max(0, 1 - t * t)), 0.08);   // elliptic taper to a narrow tip
            }
            // Blend weight toward the round shank (1 at the blade's inner end, 0 from shankEnd outward).
            double toHub = propeller ? Math.clamp((shankEnd - x) / Math.max(shankEnd - rHub, 1e-6), 0, 1) : 0;
            toHub = toHub * toHub * (3 - 2 * toHub);   // smoothstep

            Vec3d chord, lift;
            if (propeller) {
                chord = new Vec3d(Math.sin(phi), 0, Math.cos(phi));
                lift = new Vec3d(Math.cos(phi), 0, -Math.sin(phi));
            } else {
                chord = new Vec3d(0, Math.sin(phi), -Math.cos(phi));
                lift = new Vec3d(0, Math.cos(phi), Math.sin(phi));
            }
            Vec3d center = propeller ? new Vec3d(0, x * span, 0) : new Vec3d(x * span, 0, 0);
            // The shank radius is a sixth of the chord at shankEnd. At that station the section
            // blends fully into a circle of that radius.
            double Rcyl = chordAt.applyAsDouble(shankEnd) / 6.0;   // shank radius
            for (int k = 0; k < M; k++) {
                boolean top = k < 21;
                // Upper points run v = 1 → 0 (k = 0..20). Lower points run v = 0.05 → 1 (k =
                // 21..40), skipping the nose point the upper row already holds.
                double v = top ? 1 - k / 20.0 : (k - 21 + 1) / 20.0;
                double vw = 0.5 * (1 - Math.cos(Math.PI * v));             // cosine-cluster at the nose/tail
                double af0 = top ? af.upperAt(vw) : af.lowerAt(vw);
                double half = af0 * th * c;
                // Putting 0.25 − vw along the chord sets the quarter-chord (vw = 0.25) on the
                // spanwise axis, so twist turns the section about that point.
                Vec3d target = chord.scale((0.25 - vw) * c).add(lift.scale(half));
                // The matching point on the round shank: upper half for the upper surface, lower half for the lower.
                double t = top ? Math.PI * v : Math.PI * (2 - v);
                Vec3d ring = chord.scale(-Math.cos(t) * Rcyl).add(lift.scale(Math.sin(t) * Rcyl));
                Vec3d q = target.scale(1 - toHub).add(ring.scale(toHub));
                p[i][k] = center.add(q);
                // The outermost stations (u > 0.95) are painted tip colour, which takes precedence
                // over the shank and surface colours.
                boolean tipTransition = propeller && u > 0.95;
                // Propeller tips are painted, the shank takes the hub's dark colour.
                col[i][k] = tipTransition ? TIP
                        : (propeller && toHub > 0.5) ? DARK
                        : top ? cTop : cBot;
            }
        }
        PartMesh out = new PartMesh();
        // Smooth per-vertex normals from the grid's central differences, turned away from the section centre.
        Vec3d[][] vn = new Vec3d[N + 1][M];
        for (int i = 0; i <= N; i++) {
            Vec3d m = Vec3d.ZERO;
            for (Vec3d q : p[i]) m = m.add(q.scale(1.0 / M));
            for (int k = 0; k < M; k++) {
                Vec3d du = p[i][Math.min(k + 1, M - 1)].subtract(p[i][Math.max(k - 1, 0)]);
                Vec3d dv = p[Math.min(i + 1, N)][k].subtract(p[Math.max(i - 1, 0)][k]);
                Vec3d n = du.cross(dv);
                // Each normal is made to point away from the section's centroid, whichever way the
                // grid is ordered.
                if (n.dot(p[i][k].subtract(m)) < 0) n = n.scale(-1);
                double L = n.length();
                // Where the differences vanish, such as a collapsed tip row, the radial direction
                // from the centroid stands in.
                vn[i][k] = L > 1e-12 ? n.scale(1.0 / L) : p[i][k].subtract(m).normalized();
            }
        }
        // Each cell is wound to agree with its vertex normals; when it doesn't, the winding is reversed
        // together with the per-corner normals and colours.
        for (int i = 0; i < N; i++) for (int k = 0; k + 1 < M; k++) {
            Vec3d a = p[i][k], b = p[i][k + 1], c = p[i + 1][k + 1], d = p[i + 1][k];
            Vec3d[] vs = {a, b, c, d};
            Vec3d[] vn4 = {vn[i][k], vn[i][k + 1], vn[i + 1][k + 1], vn[i + 1][k]};
            int[] vc4 = {col[i][k], col[i][k + 1], col[i + 1][k + 1], col[i + 1][k]};
            Vec3d fn = c.subtract(a).cross(d.subtract(b));
            Vec3d on = vn4[0].add(vn4[1]).add(vn4[2]).add(vn4[3]);
            if (fn.lengthSquared() < 1e-24) continue;   // zero-area cell — emit nothing
            // The quad's winding is checked against the summed vertex normals, not a centroid, so
            // smooth shading and the face normal agree.
            if (fn.dot(on) >= 0) {
                out.quad(vs[0], vs[1], vs[2], vs[3], vn4, vc4);
            } else {
                // The normals and colours are reordered with the corners so each stays on its own
                // vertex.
                Vec3d[] ri = {vn4[0], vn4[3], vn4[2], vn4[1]}; int[] rc = {vc4[0], vc4[3], vc4[2], vc4[1]};
                out.quad(a, d, c, b, ri, rc);
            }
        }
        // Close the tip section.
        List<Vec3d> rim = Arrays.asList(p[N]);
        int half = M / 2;
        cap(out, rim.subList(0, half + 1),
                reversed(rim.subList(half, M)), propeller ? TIP : TIP,
                propeller ? Vec3d.Y : Vec3d.X);
        return out;
    }

    /* ---------------- rotor ---------------- */

    /**
     * A rotor as a designer preview: the mast fixed, the hub and blades (slightly coned) spinning about Y
     * in the hub's sense.
     */
    public static EngineModel build(RotorDesign d, String highlight) {
        EngineModel m = new EngineModel(mast(d, highlight));
        // A clockwise hub spins about −Y.
        double sense = d.hub().clockwise() ? -1.0 : 1.0;
        m.piece(rotor(d, highlight, Math.toRadians(2.5)),
                a -> new EngineModel.Placement(Vec3d.ZERO,
                        Orientation.rotationVector(Vec3d.Y.scale(sense * a))));
        return m;
    }

    /** The rotor mast: a short cylinder below the hub, scaled with the rotor radius. */
    public static PartMesh mast(RotorDesign d, String highlight) {
        double r = d.blades().radiusM();
        PartMesh out = new PartMesh();
        double top = -0.01 * r;
        out.cylinder(new Vec3d(0, -0.12 * r, 0), new Vec3d(0, top, 0), 0.012 * r, 0.012 * r, 16, DARK);
        return out;
    }

    /** The rotor hub, sized from the root cutout. */
    public static PartMesh rotorHub(RotorDesign d, String highlight) {
        RotorBladeDesign b = d.blades();
        // The hub radius is 60% of the cutout radius, at least 0.05. Cutout 0.15 with radius 5
        // gives 0.45.
        double hubR = Math.max(b.rootCutout() * b.radiusM() * 0.6, 0.05);
        int dark = "hub".equals(highlight) || "controls".equals(highlight)
                ? 0xFFFFA53A : DARK;
        return new PartMesh().cylinder(new Vec3d(0, -0.04 * hubR, 0), new Vec3d(0, 0.35 * hubR, 0),
                hubR, hubR * 0.8, 20, dark);
    }

    /**
     * One rotor blade along +X with its root grip, twisted about 75% radius and mirrored for a clockwise
     * rotor.
     */
    public static PartMesh rotorBlade(RotorDesign d, String highlight) {
        RotorBladeDesign b = d.blades();
        double r = b.radiusM();
        double cutout = b.rootCutout();
        double hubR = Math.max(cutout * r * 0.6, 0.05);
        int bladeColor = "blades".equals(highlight) || "section".equals(highlight) ? 0xFFFFA53A : BLADE;
        int hubColor = "hub".equals(highlight) || "controls".equals(highlight) ? 0xFFFFA53A : DARK;
        PartMesh blade = blade(n -> cutout + (1.0 - cutout) * n, x -> b.chordAt(x),
                x -> Math.toRadians(b.twistDeg()) * (x - 0.75) / (1.0 - cutout), x -> b.thicknessAt(x), r,
                d.section().airfoil(0.1), bladeColor, bladeColor, false, 0.0);
        if (d.hub().clockwise()) {
            blade = mirrored(blade);
        }
        // The grip from the hub out to the root cutout.
        blade.cylinder(Vec3d.X.scale(hubR * 0.9), Vec3d.X.scale(cutout * r), 0.03 * b.chordAt(cutout) + 0.02,
                0.15 * b.chordAt(cutout), 10, hubColor);
        return blade;
    }

    /** The swashplate: two stacked discs on the mast below the hub. */
    public static PartMesh swashplate(RotorDesign d) {
        double r = d.blades().radiusM();
        double y = -0.06 * r;
        double ring = 0.03 * r + 0.04;
        PartMesh out = new PartMesh();
        out.cylinder(new Vec3d(0, y - 0.012, 0), new Vec3d(0, y + 0.012, 0), ring, ring, 20, DARK);
        out.cylinder(new Vec3d(0, y + 0.012, 0), new Vec3d(0, y + 0.02, 0), ring * 0.8, ring * 0.8, 20, BLADE);
        return out;
    }

    /**
     * The whole rotor: hub plus every blade at mid collective, each coned up by {@code coning} radians
     * and spaced evenly in azimuth.
     */
    public static PartMesh rotor(RotorDesign d, String highlight, double coning) {
        RotorBladeDesign b = d.blades();
        double r = b.radiusM();
        double cutout = b.rootCutout();
        boolean clockwise = d.hub().clockwise();
        int bladeColor = "blades".equals(highlight) || "section".equals(highlight) ? 0xFFFFA53A : BLADE;
        int hubColor = "hub".equals(highlight) || "controls".equals(highlight) ? 0xFFFFA53A : DARK;
        PartMesh out = new PartMesh();
        double hubR = Math.max(cutout * r * 0.6, 0.05);
        out.cylinder(new Vec3d(0, -0.04 * hubR, 0), new Vec3d(0, 0.35 * hubR, 0), hubR, hubR * 0.8, 20,
                hubColor);
        // The preview blades sit at the midpoint of the collective range. A range of 2° to 14°
        // gives 8°.
        double collective = Math.toRadians(0.5 * (d.controls().minCollectiveDeg() + d.controls().maxCollectiveDeg()));
        for (int k = 0; k < b.blades(); k++) {
            double psi = 2 * Math.PI * k / b.blades();
            Orientation turn = Orientation.rotationVector(Vec3d.Y.scale(psi))
                    .multiply(Orientation.rotationVector(Vec3d.Z.scale(coning)));
            PartMesh blade = blade(n -> cutout + (1.0 - cutout) * n, x -> b.chordAt(x),
                    x -> collective + Math.toRadians(b.twistDeg()) * (x - 0.75) / (1.0 - cutout), x -> b.thicknessAt(x),
                    r, d.section().airfoil(0.1), bladeColor, bladeColor, false, 0.0);
            // The blade is mirrored before it is turned into place, so the mirroring acts in the
            // blade's own frame.
            if (clockwise) {
                blade = mirrored(blade);
            }
            out.add(blade, turn, Vec3d.ZERO);
            // The grip follows the same turn as the blade, so it shares the blade's azimuth and
            // coning.
            Vec3d along = turn.rotate(Vec3d.X);
            out.cylinder(along.scale(hubR * 0.9), along.scale(cutout * r), 0.03 * b.chordAt(cutout) + 0.02,
                    0.15 * b.chordAt(cutout), 10, hubColor);
        }
        return out;
    }

    /** The mesh mirrored through the XY plane, with every quad's winding reversed to stay outward. */
    private static PartMesh mirrored(PartMesh m) {
        PartMesh out = new PartMesh();
        for (MeshBuilder.Quad q : m.quads()) {
            if (q.normals() == null) {
                // Negating z reverses handedness. Listing the corners d, c, b, a restores outward
                // winding, and the normal is flipped through the same plane.
                out.quad(flip(q.d()), flip(q.c()), flip(q.b()), flip(q.a()), q.color(), flip(q.normal()));
                continue;
            }
            Vec3d[] n = q.normals();
            // A quad with one colour is spread to four so the per-vertex overload can be used.
            int[] c = q.colors() == null ? new int[]{q.color(), q.color(), q.color(), q.color()} : q.colors();
            out.quad(flip(q.d()), flip(q.c()), flip(q.b()), flip(q.a()),
                    new Vec3d[]{flip(n[3]), flip(n[2]), flip(n[1]), flip(n[0])}, new int[]{c[3], c[2], c[1], c[0]});
        }
        return out;
    }

    private static Vec3d flip(Vec3d v) {
        return new Vec3d(v.x(), v.y(), -v.z());
    }

    /** A wing surface's deflection for one side. */
    public interface Deflections {
        double of(WingSurfaceDesign surface, int side);
    }
}
