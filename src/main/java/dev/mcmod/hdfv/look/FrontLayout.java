/*
 * Builds the front end of a vehicle whose nose module is a car-family module other than a deck.
 * resolve turns the front design's AUTO styles and NaN sizes into concrete values, using how much
 * of the frontal area the nose station covers. face then derives the nose face's planes, roll-over
 * and bumper crease. of emits bumper, plate, intake, fog, windscreen, step, grille and bulge
 * panels. lamps places lamp specs on that face, and cluster turns one spec into housing, lens and
 * bulb geometry. A null from resolve means no front look, and every public entry point checks it
 * first.
 */
package dev.mcmod.hdfv.look;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.body.BodyShape;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.BodyFrontDesign;
import dev.mcmod.hdfv.part.body.BodyModuleDesign;

import java.util.ArrayList;
import java.util.List;

/** Resolves the front-end design into one face at the nose end and emits its panels. */
public final class FrontLayout {

    /** Licence plate footprint. */
    public static final double PLATE_W = 0.52;
    public static final double PLATE_H = 0.11;
    /**
     * Height-to-size ratio of a lamp cluster: cluster() makes a lamp CLUSTER_ASPECT × size tall,
     * and lamps() caps WRAP sizes at lampH / CLUSTER_ASPECT so the cluster fits the lamp band; a
     * 0.1 m band allows at most 0.4 m.
     */
    public static final double CLUSTER_ASPECT = 0.25;
    /**
     * Fraction of the WRAP cluster size from its inner edge to the bulb centre, used in lamps().
     */
    public static final double CLUSTER_BULB = 0.35;
    /**
     * Area-share threshold at or above which a non-cab nose counts as boxy: the nose station must
     * cover at least 45% of the whole shape's frontal area.
     */
    public static final double BOXY_SHARE = 0.45;

    private FrontLayout() {
    }

    /** The design's concrete, metric values for this vehicle. NaN sizes fall back to the style's defaults. */
    public record Resolved(
            BodyFrontDesign.Grille grille,
            double grilleWidth,
            double grilleHeight,
            int slats,
            int grilleColour,
            boolean emblem,
            BodyFrontDesign.Headlamps headlamps,
            double lampWidth,
            double lampHeight,
            double wrapM,
            BodyFrontDesign.Bumper bumper,
            double bumperHeight,
            double bumperOutM,
            int bumperColour,
            BodyFrontDesign.Intake intake,
            double intakeHeightM,
            BodyFrontDesign.Fog fog,
            double bulgeM,
            boolean face,
            boolean boxy,
            boolean cab
    ) {
    }

    /** Is the nose module a car-family module other than a deck? */
    public static boolean car(BodyDesign d, BodySurface s) {
        // The nose is the station at the last index of xs. Its module index is clamped to the last
        // module, so a station pointing past the list uses the final module.
        final BodyShape.Station st = s.stations.get(s.xs.length - 1);
        final BodyModuleDesign.Kind k = d.modules().get(Math.min(st.module(), d.modules().size() - 1)).kind();
        return k.family == BodyModuleDesign.Family.CAR && k != BodyModuleDesign.Kind.DECK;
    }

    /**
     * Returns null for any nose that car() rejects. share is the nose station's area over the
     * whole frontal area, with the denominator floored at 1e-9 so a zero frontal area cannot
     * divide by zero. Example: 0.5 m² over 2.0 m² gives 0.25, so face is true (≥ 0.06) and boxy is
     * false (< 0.45) unless the nose is a cab.
     */
    public static Resolved resolve(BodyDesign d, BodySurface s) {
        if (!car(d, s)) return null;
        final BodyFrontDesign f = d.front();
        final BodyShape.Station st = s.stations.get(s.xs.length - 1);
        final double share = st.areaM2() / Math.max(s.shape.particulars().frontalAreaM2(), 1e-9);
        final BodyModuleDesign nose = d.modules().get(Math.min(st.module(), d.modules().size() - 1));
        final boolean cab = nose.kind() == BodyModuleDesign.Kind.CAB_OVER;
        final boolean face = share >= 0.06;
        final boolean boxy = cab || share >= BOXY_SHARE;

        // An explicit style always beats AUTO. AUTO picks NONE with no face, PANEL for a cab,
        // FULL_WIDTH when boxy, and SLATS otherwise.
        final BodyFrontDesign.Grille grille =
                f.grille() != BodyFrontDesign.Grille.AUTO ? f.grille()
                        : !face ? BodyFrontDesign.Grille.NONE
                                : cab ? BodyFrontDesign.Grille.PANEL
                                        : boxy ? BodyFrontDesign.Grille.FULL_WIDTH : BodyFrontDesign.Grille.SLATS;
        final BodyFrontDesign.Headlamps lamps =
                f.headlamps() != BodyFrontDesign.Headlamps.AUTO ? f.headlamps()
                        : !face ? BodyFrontDesign.Headlamps.NONE
                                : boxy ? BodyFrontDesign.Headlamps.SQUARE : BodyFrontDesign.Headlamps.WRAP;
        // Unlike the other parts, the AUTO bumper ignores face, so a nose too small for a face
        // still gets a bumper.
        final BodyFrontDesign.Bumper bumper =
                f.bumper() != BodyFrontDesign.Bumper.AUTO ? f.bumper()
                        : cab ? BodyFrontDesign.Bumper.STEP
                                : boxy ? BodyFrontDesign.Bumper.BLACK : BodyFrontDesign.Bumper.BODY;
        // A cab never gets an AUTO intake. Boxy noses get a narrow slot, and the rest get a wide
        // one.
        final BodyFrontDesign.Intake intake =
                f.intake() != BodyFrontDesign.Intake.AUTO ? f.intake()
                        : !face || cab ? BodyFrontDesign.Intake.NONE
                                : boxy ? BodyFrontDesign.Intake.SLOT : BodyFrontDesign.Intake.WIDE;
        final BodyFrontDesign.Fog fog =
                f.fog() != BodyFrontDesign.Fog.AUTO ? f.fog()
                        : !face ? BodyFrontDesign.Fog.NONE
                                : boxy ? BodyFrontDesign.Fog.SQUARE : BodyFrontDesign.Fog.ROUND;

        // Each size goes through or(), so a NaN design value takes the per-style default. Colours
        // map an empty string to -1 and otherwise go through RecordEditor.argb. bulgeM is passed
        // through unchanged, and a NaN bulge is later skipped by of()'s > 0 test.
        return new Resolved(
                grille,
                or(f.grilleWidth(), grille == BodyFrontDesign.Grille.FULL_WIDTH ? 1.0 : grille == BodyFrontDesign.Grille.PANEL ? 0.9 : 0.92),
                or(f.grilleHeight(), grille == BodyFrontDesign.Grille.FULL_WIDTH || grille == BodyFrontDesign.Grille.PANEL ? 1.0 : grille == BodyFrontDesign.Grille.SPLIT ? 0.95 : 0.85),
                f.grilleSlats() > 0 ? f.grilleSlats() : (switch (grille) {
                    case FULL_WIDTH -> 4;
                    case PANEL -> 7;
                    case SPLIT -> 5;
                    default -> 3;
                }),
                f.grilleColor().isEmpty() ? -1 : RecordEditor.argb(f.grilleColor()),
                f.emblem(),
                lamps,
                or(f.lampWidth(), lamps == BodyFrontDesign.Headlamps.WRAP ? 0.55 : lamps == BodyFrontDesign.Headlamps.TWIN_ROUND ? 0.42 : 0.30),
                or(f.lampHeight(), lamps == BodyFrontDesign.Headlamps.WRAP ? 0.9 : 0.6),
                or(f.lampWrapM(), lamps == BodyFrontDesign.Headlamps.WRAP ? 0.22 : 0.0),
                bumper,
                or(f.bumperHeight(), cab ? 0.16 : boxy ? 0.38 : 0.48),
                or(f.bumperOutM(), bumper == BodyFrontDesign.Bumper.STEP ? 0.08 : bumper == BodyFrontDesign.Bumper.BLACK ? 0.045 : bumper == BodyFrontDesign.Bumper.CHROME ? 0.035 : 0.03),
                f.bumperColor().isEmpty() ? -1 : RecordEditor.argb(f.bumperColor()),
                intake,
                or(f.intakeHeightM(), intake == BodyFrontDesign.Intake.SLOT ? 0.035 : intake == BodyFrontDesign.Intake.MESH ? 0.12 : 0.10),
                fog,
                f.bulgeM(),
                face,
                boxy,
                cab
        );
    }

    /**
     * Only NaN counts as unset. Negative or infinite values pass through as they are.
     */
    private static double or(double v, double fallback) {
        return Double.isNaN(v) ? fallback : v;
    }

    // ---- the single front face ----------------------------------------------------------------

    /** The end the lights live on, its half-width profile, and where the bumper crease runs. */
    public record Face(int end, double x, double roll, double bottom, double top,
                       double faceBottom, double faceTop, double bumperTop, double bumperOut, double bumperBack) {

        /**
         * False when the bumper style is NONE, because face() then stores 0, and also when
         * bumperOutM is zero or negative. Every bumper-mounted part in of() and lamps() depends on
         * this.
         */
        public boolean bumper() {
            return bumperOut > 0;
        }

        /** Half-width of the face at height y (clamped to the band). */
        public double half(BodyDesign d, BodySurface s, double y) {
            // Clamps to the full station band [bottom, top], not the inset face band. Math.clamp
            // throws if bottom > top.
            return LampLayout.half(d, s, end, Math.clamp(y, bottom, top));
        }
    }

    /**
     * Returns null when resolve rejects the nose.
     */
    public static Face face(BodyDesign d, BodySurface s) {
        return face(d, s, resolve(d, s));
    }

    /**
     * The face plane sits roll ahead of the nose station's x, and faceBottom/faceTop are inset by
     * roll, leaving the curved roll-over outside the flat face. Example: bottom 0.2, top 1.4 and
     * bumperHeight 0.48 put the crease at 0.2 + 0.48 × 1.2 = 0.776.
     */
    static Face face(BodyDesign d, BodySurface s, Resolved r) {
        if (r == null) return null;
        final int end = s.xs.length - 1;
        final BodyShape.Station st = s.stations.get(end);
        final double roll = LampLayout.rollOver(d, st);
        final double b = st.bottomM(), t = st.topM();
        final double crease = b + r.bumperHeight() * (t - b);
        // The bumper's back edge sits just ahead of the first wheel arch.
        final List<Vec3d> axles = BodyLayout.axles(d, s.shape);
        // With no axles, the back edge sits 0.4 m behind the front. The clamp keeps it between 0.1
        // m and 1.0 m behind the front. Example: front 2.0, first axle at 1.3 and arch radius 0.35
        // give 1.69, which is inside [1.0, 1.9] and stays.
        double back = axles.isEmpty() ? s.front() - 0.4 : axles.get(0).x() + d.settings().archRadiusM() + 0.04;
        back = Math.clamp(back, s.front() - 1.0, s.front() - 0.1);
        // Stores zero for a NONE bumper so Face.bumper() reports false.
        final double out = r.bumper() == BodyFrontDesign.Bumper.NONE ? 0 : r.bumperOutM();
        return new Face(end, st.xM() + roll, roll, b, t,
                b + roll, t - roll, crease, out, back);
    }

    // ---- geometry ----------------------------------------------------------------------------

    /** Emitted front panels, plus the plate position, the face and the resolved design. */
    public record Pieces(List<KitLayout.Panel> panels, Vec3d plate, Face face, Resolved resolved) {

        /**
         * One shared empty result. Its plate, face and resolved are null, so callers must check
         * them before use.
         */
        public static final Pieces NONE = new Pieces(List.of(), null, null, null);
    }

    /**
     * Panels are appended in a fixed order, and each piece is skipped when its style or size rules
     * it out. The plate is only set when there is both a bumper and a face, and intake() needs
     * that plate, so it has to run after the plate is placed.
     */
    public static Pieces of(BodyDesign d, BodySurface s) {
        final Resolved r = resolve(d, s);
        if (r == null) return Pieces.NONE;
        final Face f = face(d, s, r);
        final List<KitLayout.Panel> out = new ArrayList<>();
        Vec3d plate = null;

        if (f.bumper()) {
            final KitLayout.Edge e = KitLayout.Edge.of(d, s, f.bumperBack());
            bumper(d, s, f, e, out);
            if (r.face()) {
                // The licence plate sits mid-bumper, above the air intake.
                final double yPlate = Math.max(f.bottom() + 0.6 * (f.bumperTop() - f.bottom()), f.faceBottom() + 0.055);
                plate = new Vec3d(f.x() + f.bumperOut(), Math.min(yPlate, f.bumperTop() - 0.055 - 0.008), 0);
                intake(d, s, f, r, plate, out);
                fogRecesses(d, s, f, r, out);
            }
        }
        if (r.cab()) {
            windscreen(d, s, f, out);
        }
        // Needs both a real bumper and the STEP style, so an explicit STEP with bumperOutM ≤ 0
        // emits no pads.
        if (f.bumper() && r.bumper() == BodyFrontDesign.Bumper.STEP) {
            stepPads(d, s, f, out);
        }
        if (r.cab()) {
            sideSteps(d, s, out);
        }
        if (r.face() && r.grille() != BodyFrontDesign.Grille.NONE) {
            grille(d, s, f, r, out);
        }
        // Zero, negative and NaN heights all skip the bulge.
        if (r.bulgeM() > 0) {
            bulge(d, s, r.bulgeM(), out);
        }
        return new Pieces(out, plate, f, r);
    }

    // ---- bumper strip (a flat ridge sweeping with the true end) -------------------------------

    static void bumper(BodyDesign d, BodySurface s, Face f, KitLayout.Edge e, List<KitLayout.Panel> out) {
        // Each edge point becomes a column of rows + 1 = 5 samples running from the point's own
        // height up to y1. A point ahead of s.front() lies on the face and is capped at faceTop,
        // while points on the sides stay 5 cm under the skin top. Columns shorter than 1 cm are
        // marked off and left null.
        final int n = e.points().size();
        final int rows = 4;
        final Vec3d[][] skin = new Vec3d[n][rows + 1];
        final Vec3d[][] shell = new Vec3d[n][rows + 1];
        final boolean[] on = new boolean[n];
        for (int i = 0; i < n; i++) {
            final Vec3d p = e.at(i), out2 = e.out(i);
            final boolean front = p.x() > s.front() + 1e-9;
            final double y0 = p.y();
            final double y1 = Math.min(f.bumperTop(),
                    front ? f.faceTop() : s.top(Math.min(p.x(), s.front())) - 0.05);
            on[i] = y1 > y0 + 0.01;
            if (!on[i]) continue;
            // h0 is the face half-width at the column's foot, floored at 0.02 so the scale never
            // divides by zero. It is unused off the face. Example: h0 0.8 and a half-width of 0.7
            // higher up scale z by 0.875, so the strip follows the narrowing face.
            final double h0 = front ? Math.max(f.half(d, s, Math.max(y0, f.faceBottom())), 0.02) : 1;
            for (int k = 0; k <= rows; k++) {
                final double y = y0 + (y1 - y0) * k / rows;
                final Vec3d hull;
                if (front) {
                    // On the front face: scale the edge point's z by the face's half-width at this height.
                    final double scale = f.half(d, s, Math.max(y, f.faceBottom())) / h0;
                    hull = new Vec3d(f.x(), y, p.z() * scale);
                } else {
                    // Off the face, the point is taken on the side skin given by the sign of z.
                    hull = KitLayout.skin(s, p.x(), y, p.z() < 0 ? -1 : 1);
                }
                skin[i][k] = hull;
                // The shell is the skin point pushed out by bumperOut along the edge's outward
                // direction at that point.
                shell[i][k] = hull.add(out2.scale(f.bumperOut()));
            }
        }
        final List<Vec3d[]> face = new ArrayList<>();
        final List<Vec3d[]> edge = new ArrayList<>();
        // Only pairs of neighbouring columns that are both on get quads: four outer strips, plus a
        // top and a bottom lip joining skin to shell.
        for (int i = 0; i + 1 < n; i++) {
            if (!on[i] || !on[i + 1]) continue;
            for (int k = 0; k < rows; k++) {
                face.add(new Vec3d[]{shell[i][k], shell[i + 1][k], shell[i + 1][k + 1], shell[i][k + 1]});
            }
            edge.add(new Vec3d[]{skin[i][rows], skin[i + 1][rows], shell[i + 1][rows], shell[i][rows]});
            edge.add(new Vec3d[]{skin[i][0], shell[i][0], shell[i + 1][0], skin[i + 1][0]});
        }
        // End caps close the first and last on columns. -1 means no column is on, in which case
        // both panels are added with no quads.
        for (int i : new int[]{first(on), last(on)}) {
            if (i < 0) continue;
            for (int k = 0; k < rows; k++) {
                edge.add(new Vec3d[]{skin[i][k], skin[i][k + 1], shell[i][k + 1], shell[i][k]});
            }
        }
        out.add(new KitLayout.Panel("bumper", face));
        out.add(new KitLayout.Panel("bumper_edge", edge));
    }

    /**
     * Index of the first true entry, or -1 if there is none. last() below mirrors it from the end.
     */
    private static int first(boolean[] on) {
        for (int i = 0; i < on.length; i++) if (on[i]) return i;
        return -1;
    }

    private static int last(boolean[] on) {
        for (int i = on.length - 1; i >= 0; i--) if (on[i]) return i;
        return -1;
    }

    // ---- air intake (slot / mesh below the plate) ---------------------------------------------

    static void intake(BodyDesign d, BodySurface s, Face f, Resolved r, Vec3d plate, List<KitLayout.Panel> out) {
        if (r.intake() == BodyFrontDesign.Intake.NONE) return;
        // The intake sits 2 mm in front of the bumper face. Its top stays 6.7 cm under the plate
        // centre.
        final double x = f.x() + f.bumperOut() + 0.002;
        final double top = plate.y() - 0.055 - 0.012;
        // The bottom is the higher of faceBottom − roll/2 and top − intakeHeightM, so the
        // roll-over can shorten the intake.
        final double bottom = Math.max(f.faceBottom() - 0.5 * f.roll(), top - r.intakeHeightM());
        // Written negated so a NaN height also returns.
        if (!(top - bottom > 0.01)) return;
        // SLOT spans 55% of the face half-width at the intake bottom. Every other style spans 75%.
        final double hw = (r.intake() == BodyFrontDesign.Intake.SLOT ? 0.55 : 0.75) * f.half(d, s, bottom);
        final List<Vec3d[]> mouth = new ArrayList<>();
        final List<Vec3d[]> bars = new ArrayList<>();
        mouth.add(flat(x, -hw, hw, bottom, top));
        // MESH gets 6 horizontal and 9 vertical bars, WIDE gets 2 horizontal bars, and other
        // styles get none. Example: WIDE from 0.40 to 0.50 puts bars at 0.433 and 0.467, each 6 mm
        // tall and 8 mm deep.
        if (r.intake() == BodyFrontDesign.Intake.MESH || r.intake() == BodyFrontDesign.Intake.WIDE) {
            final int count = r.intake() == BodyFrontDesign.Intake.MESH ? 6 : 2;
            for (int k = 1; k <= count; k++) {
                final double y = bottom + (top - bottom) * k / (count + 1);
                bars.addAll(box(new Vec3d(x, y - 0.003, -hw), new Vec3d(x + 0.008, y + 0.003, hw)));
            }
            if (r.intake() == BodyFrontDesign.Intake.MESH) {
                for (int k = 1; k < 10; k++) {
                    final double z = -hw + 2 * hw * k / 10;
                    bars.addAll(box(new Vec3d(x, bottom, z - 0.002), new Vec3d(x + 0.006, top, z + 0.002)));
                }
            }
        }
        out.add(new KitLayout.Panel("intake", mouth));
        if (!bars.isEmpty()) out.add(new KitLayout.Panel("intake_bar", bars));
    }

    // ---- fog recesses: small dark pads in the bumper corners ----------------------------------

    static void fogRecesses(BodyDesign d, BodySurface s, Face f, Resolved r, List<KitLayout.Panel> out) {
        // One pad per side, mirrored through |z|, at the same point lamps() uses for the fog
        // lamps. ROUND is 0.085 × 0.085 and other styles are 0.11 wide by 0.07 tall. Each pad has
        // a 15 mm margin in z and a 12 mm margin in y.
        if (r.fog() == BodyFrontDesign.Fog.NONE) return;
        final Vec3d at = fogAt(d, s, f);
        final double w = r.fog() == BodyFrontDesign.Fog.ROUND ? 0.085 : 0.11;
        final double h = r.fog() == BodyFrontDesign.Fog.ROUND ? 0.085 : 0.07;
        final double x = f.x() + f.bumperOut() + 0.002;
        final List<Vec3d[]> recess = new ArrayList<>();
        for (int side : new int[]{-1, 1}) {
            final double z = side * Math.abs(at.z());
            recess.add(flat(x, z - 0.5 * w - 0.015, z + 0.5 * w + 0.015,
                    at.y() - 0.5 * h - 0.012, at.y() + 0.5 * h + 0.012));
        }
        out.add(new KitLayout.Panel("fog_recess", recess));
    }

    static Vec3d fogAt(BodyDesign d, BodySurface s, Face f) {
        // 40% of the way up the bumper but never below faceBottom, at 78% of the half-width on the
        // negative-z side.
        final double y = Math.max(f.faceBottom(), f.bottom() + 0.4 * (f.bumperTop() - f.bottom()));
        return new Vec3d(f.x() + f.bumperOut(), y, -0.78 * f.half(d, s, y));
    }

    // ---- shared face bands --------------------------------------------------------------------

    /** Lamp band [lo, hi] in metres: from just above the bumper crease, lampHeight of the way up the face. */
    static double[] lampBand(Face f, Resolved r) {
        // Starts 12 mm above the higher of the crease and faceBottom, with hi at least 4 cm above
        // lo. Example: lo 0.788, faceTop 1.35 and lampHeight 0.6 give [0.788, 0.788 + 0.6 × 0.557
        // ≈ 1.122].
        final double lo = Math.max(f.bumperTop(), f.faceBottom()) + 0.012;
        final double hi = Math.max(lo + 0.04, f.faceTop() - 0.005);
        return new double[]{lo, lo + r.lampHeight() * (hi - lo)};
    }

    static double[] windscreenBand(BodyDesign d, BodySurface s, Face f) {
        final BodyShape.Station st = s.stations.get(f.end());
        final BodyModuleDesign nose = d.modules().get(Math.min(st.module(), d.modules().size() - 1));
        // Starts 5 cm under the nose module's belt line, and never within 10 cm of faceBottom.
        // Example: bottom 0.2, top 2.6 and belt 0.5 give 1.35.
        final double y0 = Math.max(f.faceBottom() + 0.1, f.bottom() + nose.beltFraction() * (f.top() - f.bottom()) - 0.05);
        final double y1 = f.faceTop() - 0.12;
        // The top is 12 cm under faceTop but always at least 20 cm above the bottom.
        return new double[]{y0, Math.max(y1, y0 + 0.2)};
    }

    // ---- windscreen (cab only): a tapered glass quad with rubber seal and wiper blades --------

    static void windscreen(BodyDesign d, BodySurface s, Face f, List<KitLayout.Panel> out) {
        final double[] band = windscreenBand(d, s, f);
        final int rows = 8;
        // Just proud of the face.
        final double x = f.x() + 0.004;
        final List<Vec3d[]> glass = new ArrayList<>();
        final List<Vec3d[]> rubber = new ArrayList<>();
        final List<Vec3d[]> wipers = new ArrayList<>();
        // Eight rows, each 92% of the face half-width at its own heights, so the glass tapers with
        // the face.
        for (int k = 0; k < rows; k++) {
            final double ya = band[0] + (band[1] - band[0]) * k / rows;
            final double yb = band[0] + (band[1] - band[0]) * (k + 1) / rows;
            final double ha = 0.92 * f.half(d, s, ya);
            final double hb = 0.92 * f.half(d, s, yb);
            glass.add(new Vec3d[]{
                    new Vec3d(x, ya, -ha), new Vec3d(x, ya, ha),
                    new Vec3d(x, yb, hb), new Vec3d(x, yb, -hb)});
            // Side seal strips just proud of the glass.
            for (int side : new int[]{-1, 1}) {
                rubber.add(new Vec3d[]{
                        new Vec3d(x + 0.002, ya, side * ha), new Vec3d(x + 0.002, ya, side * (ha + 0.03)),
                        new Vec3d(x + 0.002, yb, side * (hb + 0.03)), new Vec3d(x + 0.002, yb, side * hb)});
            }
        }
        // Bottom and top seal strips.
        final double h0 = 0.92 * f.half(d, s, band[0]);
        final double h1 = 0.92 * f.half(d, s, band[1]);
        rubber.add(flat(x + 0.002, -h0 - 0.03, h0 + 0.03, band[0] - 0.03, band[0]));
        rubber.add(flat(x + 0.002, -h1 - 0.03, h1 + 0.03, band[1], band[1] + 0.03));
        // Wiper blades: thin boxes from near the centre out to most of the lower glass half-width.
        for (int side : new int[]{-1, 1}) {
            // Each blade runs from 8% to 85% of the lower glass half-width, 15 mm tall and 3 cm
            // above the glass bottom.
            final double z0 = side * 0.08 * h0;
            final double z1 = side * 0.85 * h0;
            wipers.addAll(box(new Vec3d(x + 0.004, band[0] + 0.03, Math.min(z0, z1)),
                    new Vec3d(x + 0.016, band[0] + 0.045, Math.max(z0, z1))));
        }
        out.add(new KitLayout.Panel("windscreen", glass));
        out.add(new KitLayout.Panel("windscreen_frame", rubber));
        out.add(new KitLayout.Panel("wiper", wipers));
    }

    // ---- step pads (step bumper): two treads on the bumper face -------------------------------

    static void stepPads(BodyDesign d, BodySurface s, Face f, List<KitLayout.Panel> out) {
        // The pads sit 45% up the bumper, centred at ±42% of the half-width, each 0.34 m wide and
        // 8 cm tall.
        final double y = f.bottom() + 0.45 * (f.bumperTop() - f.bottom());
        final double x = f.x() + f.bumperOut() + 0.002;
        final double half = f.half(d, s, y);
        final List<Vec3d[]> treads = new ArrayList<>();
        for (int side : new int[]{-1, 1}) {
            final double zc = side * 0.42 * half;
            treads.add(flat(x, zc - 0.17, zc + 0.17, y - 0.04, y + 0.04));
        }
        out.add(new KitLayout.Panel("step", treads));
    }

    // ---- side steps (cab only): treads under the body behind the front wheel arch -------------

    static void sideSteps(BodyDesign d, BodySurface s, List<KitLayout.Panel> out) {
        // Needs at least one axle. The treads end 6 cm ahead of the first axle's arch and run up
        // to 0.42 m further back, never past the rear, and are dropped if that leaves 15 cm or
        // less.
        final java.util.List<Vec3d> axles = BodyLayout.axles(d, s.shape);
        if (axles.isEmpty()) return;
        final double r = d.settings().archRadiusM();
        final double x1 = axles.get(0).x() - r - 0.06;
        final double x0 = Math.max(x1 - 0.42, s.rear());
        if (!(x1 - x0 > 0.15)) return;
        final double floor = s.bottom(0.5 * (x0 + x1));
        final List<Vec3d[]> treads = new ArrayList<>();
        for (int side : new int[]{-1, 1}) {
            // Inset 4 cm from the side skin at the steps' midpoint.
            final double skin = 0.5 * s.width(0.5 * (x0 + x1)) - 0.04;
            // Two treads per side, 0.30 m and 0.60 m under the body bottom. Their inboard depth is
            // 0.20 m for the upper tread and 0.14 m for the lower. Each tread adds a 3 cm post at
            // each end running up to the floor.
            for (int k = 1; k <= 2; k++) {
                final double y = floor - 0.30 * k;
                treads.addAll(box(new Vec3d(x0, y, side * (skin - 0.02)),
                        new Vec3d(x1, y + 0.04, side * (skin - 0.02 - 0.26 + 0.06 * k))));
                treads.addAll(box(new Vec3d(x0, y, side * (skin - 0.02)),
                        new Vec3d(x0 + 0.03, floor, side * (skin - 0.05))));
                treads.addAll(box(new Vec3d(x1 - 0.03, y, side * (skin - 0.02)),
                        new Vec3d(x1, floor, side * (skin - 0.05))));
            }
        }
        out.add(new KitLayout.Panel("step", treads));
    }

    // ---- the grille: a recess quad with slats, frame and emblem -------------------------------

    /** Inner edge of the headlamps at height y; the grille stays inboard of it. */
    static double innerEdge(BodyDesign d, BodySurface s, Face f, Resolved r, double y) {
        // Every named lamp style leaves (1 − lampWidth) of the half-width inboard, and any other
        // style leaves 80%. Example: half 0.8 and lampWidth 0.3 give 0.56.
        final double half = f.half(d, s, y);
        return switch (r.headlamps()) {
            case WRAP, TWIN_ROUND, SQUARE, ROUND -> half * (1 - r.lampWidth());
            default -> 0.8 * half;
        };
    }

    static void grille(BodyDesign d, BodySurface s, Face f, Resolved r, List<KitLayout.Panel> out) {
        // By default the grille starts 4 mm above the lamp band's bottom and covers grilleHeight
        // of the band.
        final double[] band = lampBand(f, r);
        double y0 = band[0] + 0.004;
        double y1 = band[0] + r.grilleHeight() * (band[1] - band[0]);
        if (r.grille() == BodyFrontDesign.Grille.PANEL) {
            // A panel grille starts above the bumper crease; on a cab it rises to just below the windscreen.
            y0 = Math.max(f.bumperTop(), f.faceBottom()) + 0.03;
            final double top = r.cab() ? windscreenBand(d, s, f)[0] - 0.06 : y0 + 0.5 * (f.faceTop() - y0);
            y1 = y0 + r.grilleHeight() * (top - y0);
        }
        final double inner = innerEdge(d, s, f, r, 0.5 * (y0 + y1));
        // Keeps 1 cm inboard of the lamps and 2 cm inside the face at y0, then scales by
        // grilleWidth except for FULL_WIDTH. Example: min(0.55, 0.73) × 0.92 ≈ 0.506.
        final double hw = Math.min(inner - 0.01, f.half(d, s, y0) - 0.02)
                * (r.grille() == BodyFrontDesign.Grille.FULL_WIDTH ? 1.0 : r.grilleWidth());
        // Skips grilles under 4 cm half-width or 2 cm tall. The negated test also rejects NaN.
        if (!(hw > 0.04 && y1 - y0 > 0.02)) return;

        final double x = f.x();
        final List<Vec3d[]> recess = new ArrayList<>();
        final List<Vec3d[]> slats = new ArrayList<>();
        final List<Vec3d[]> frame = new ArrayList<>();
        final List<Vec3d[]> emblem = new ArrayList<>();
        // Full-width and panel grilles are dark; the other styles get chrome.
        final boolean chrome = r.grille() != BodyFrontDesign.Grille.FULL_WIDTH
                && r.grille() != BodyFrontDesign.Grille.PANEL;

        // SPLIT grilles are two halves with a 2.5 cm gap either side of the centreline, each with
        // slats − 1 vertical bars and its own frame. Five slats give four bars per half.
        if (r.grille() == BodyFrontDesign.Grille.SPLIT) {
            final double gap = 0.025;
            for (int side : new int[]{-1, 1}) {
                final double z0 = side < 0 ? -hw : gap;
                final double z1 = side < 0 ? -gap : hw;
                recess.add(flat(x + 0.001, z0, z1, y0, y1));
                for (int k = 1; k < r.slats(); k++) {
                    final double z = z0 + (z1 - z0) * k / r.slats();
                    slats.addAll(box(new Vec3d(x, y0, z - 0.003), new Vec3d(x + 0.010, y1, z + 0.003)));
                }
                frame.addAll(surround(x, z0, z1, y0, y1, 0.008));
            }
        } else {
            recess.add(flat(x + 0.001, -hw, hw, y0, y1));
            // MESH gets 4 horizontal and 15 vertical wires.
            if (r.grille() == BodyFrontDesign.Grille.MESH) {
                for (int k = 1; k < 5; k++) {
                    final double y = y0 + (y1 - y0) * k / 5.0;
                    slats.addAll(box(new Vec3d(x, y - 0.002, -hw), new Vec3d(x + 0.008, y + 0.002, hw)));
                }
                for (int k = 1; k < 16; k++) {
                    final double z = -hw + 2 * hw * k / 16.0;
                    slats.addAll(box(new Vec3d(x, y0, z - 0.002), new Vec3d(x + 0.008, y1, z + 0.002)));
                }
            } else {
                // The slats are spread evenly, with thickness min(12 mm, 35% of pitch). Example:
                // 0.2 m tall with 3 slats gives a 0.05 m pitch and a 12 mm thickness, inset 6 mm
                // from each side.
                final double pitch = (y1 - y0) / (r.slats() + 1);
                final double t = Math.min(0.012, 0.35 * pitch);
                for (int k = 1; k <= r.slats(); k++) {
                    final double y = y0 + pitch * k;
                    slats.addAll(box(new Vec3d(x, y - 0.5 * t, -hw + 0.006),
                            new Vec3d(x + 0.012, y + 0.5 * t, hw - 0.006)));
                }
            }
            // Panel grilles get no frame.
            if (r.grille() != BodyFrontDesign.Grille.PANEL) frame.addAll(surround(x, -hw, hw, y0, y1, 0.009));
        }
        // A disc of 12 wedges, 18 mm proud. Each wedge repeats the centre as its fourth corner.
        // The radius is at most 45 mm or 42% of the grille height.
        if (r.emblem() && r.grille() != BodyFrontDesign.Grille.PANEL) {
            final double rad = Math.min(0.045, 0.42 * (y1 - y0));
            final double yc = 0.5 * (y0 + y1);
            final int seg = 12;
            for (int k = 0; k < seg; k++) {
                final double a0 = 2 * Math.PI * k / seg, a1 = 2 * Math.PI * (k + 1) / seg;
                final Vec3d c = new Vec3d(x + 0.018, yc, 0);
                emblem.add(new Vec3d[]{c,
                        c.add(new Vec3d(0, rad * Math.sin(a0), rad * Math.cos(a0))),
                        c.add(new Vec3d(0, rad * Math.sin(a1), rad * Math.cos(a1))), c});
            }
        }
        out.add(new KitLayout.Panel("grille_recess", recess));
        out.add(new KitLayout.Panel(chrome ? "slat_chrome" : "slat_dark", slats));
        // With a dark grille the frame reuses the "slat_dark" name, so two panels can share one
        // name.
        if (!frame.isEmpty()) out.add(new KitLayout.Panel(chrome ? "grille_frame" : "slat_dark", frame));
        if (!emblem.isEmpty()) out.add(new KitLayout.Panel("emblem", emblem));
    }

    // ---- bulge: a raised patch on the top of the first module ---------------------------------

    static void bulge(BodyDesign d, BodySurface s, double heightM, List<KitLayout.Panel> out) {
        final BodyShape shape = s.shape;
        // Covers only the first module, inset 0.15 m from its rear and 0.2 m from its front, and
        // is skipped unless 0.2 m or more remains.
        final double x0 = shape.moduleRearX(0) + 0.15;
        final double x1 = shape.moduleFrontX(0) - 0.2;
        if (!(x1 - x0 > 0.2)) return;
        final int nx = 10, nz = 8;
        final Vec3d[][] g = new Vec3d[nx + 1][nz + 1];
        for (int i = 0; i <= nx; i++) {
            final double x = x0 + (x1 - x0) * i / nx;
            // Spans ±32% of the body width, on a 10 × 8 quad grid.
            final double w = 0.32 * s.width(x);
            for (int j = 0; j <= nz; j++) {
                final double v = -1 + 2.0 * j / nz;
                final double z = v * w;
                // The rise is zero at both ends and both edges and peaks at heightM in the centre.
                // Sitting 2 mm under the top tucks the edges into the skin.
                final double rise = heightM * Math.sin(Math.PI * i / nx) * Math.pow(Math.cos(Math.PI / 2 * v), 2);
                g[i][j] = new Vec3d(x, KitLayout.top(s, x, z) + rise - 0.002, z);
            }
        }
        final List<Vec3d[]> q = new ArrayList<>();
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < nz; j++) {
                q.add(new Vec3d[]{g[i][j], g[i][j + 1], g[i + 1][j + 1], g[i + 1][j]});
            }
        }
        out.add(new KitLayout.Panel("bulge", q));
    }

    // ---- front lamp specs ---------------------------------------------------------------------

    /** The front lamps as specs placed on the face. */
    public static List<LampSpec> lamps(BodyDesign d, BodySurface s) {
        final Resolved r = resolve(d, s);
        final List<LampSpec> out = new ArrayList<>();
        // Returns an empty list for a non-car nose or a nose without a face. up values are
        // fractions of the full station height, the form spec() and cluster() expect.
        if (r == null || !r.face()) return out;
        final Face f = face(d, s, r);
        final double h = f.top() - f.bottom();
        final double[] band = lampBand(f, r);
        final double yc = 0.5 * (band[0] + band[1]);
        final double up = (yc - f.bottom()) / h;
        final double half = f.half(d, s, yc);
        final double lampH = band[1] - band[0];

        // For a cab with a bumper, only a bumper low beam at −0.84 and an optional fog at −0.66
        // are returned, and the headlamp style is ignored. Every spec here has negative across,
        // and cluster()'s mirror flag places the opposite side.
        if (r.cab() && f.bumper()) {
            // Cab: the low beams and fogs sit in the bumper.
            final double yb = f.bottom() + 0.55 * (f.bumperTop() - f.bottom());
            final double hb = f.half(d, s, yb);
            out.add(spec(LampRules.Role.HEAD_LOW, LampSpec.Style.SQUARE, -0.84, (yb - f.bottom()) / h,
                    Math.min(0.24, 0.25 * hb)));
            if (r.fog() != BodyFrontDesign.Fog.NONE) {
                out.add(spec(LampRules.Role.FOG, r.fog() == BodyFrontDesign.Fog.ROUND ? LampSpec.Style.ROUND : LampSpec.Style.SQUARE,
                        -0.66, (yb - f.bottom()) / h, 0.10));
            }
            return out;
        }
        switch (r.headlamps()) {
            case WRAP -> {
                // Example: half 0.8, lampWidth 0.55, roll 0.05 and wrap 0.22 give 0.44 + 0.079 +
                // 0.22 ≈ 0.739. A 0.334 band raises that to 0.80, and the bulb then sits at 0.36 +
                // 0.28 = 0.64, across −0.80.
                final double inner = half * (1 - r.lampWidth());
                // Size to the wrap: the face chord plus the visible side arc.
                double size = (half - inner) + 0.5 * Math.PI * f.roll() + r.wrapM();
                size = Math.max(size, lampH / CLUSTER_ASPECT * 0.6);
                final double bulb = Math.min(inner + CLUSTER_BULB * size, 0.90 * half);
                out.add(spec(LampRules.Role.HEAD_LOW, LampSpec.Style.CLUSTER, -bulb / half, up,
                        Math.min(size, lampH / CLUSTER_ASPECT)));
            }
            case TWIN_ROUND -> {
                // The two round lamps sit at 25% and 75% of the lamp width in from the edge. Each
                // is as wide as half the lamp-width share but no taller than the band.
                final double w = Math.min(0.5 * r.lampWidth() * half, lampH);
                out.add(spec(LampRules.Role.HEAD_LOW, LampSpec.Style.ROUND, -(1 - 0.25 * r.lampWidth()), up, w));
                out.add(spec(LampRules.Role.HEAD_HIGH, LampSpec.Style.ROUND, -(1 - 0.75 * r.lampWidth()), up, w));
            }
            case SQUARE -> {
                final double w = r.lampWidth() * half;
                out.add(spec(LampRules.Role.HEAD_LOW, LampSpec.Style.SQUARE, -(1 - 0.5 * r.lampWidth()), up,
                        Math.min(w, lampH / 0.6)));
            }
            case ROUND -> {
                final double w = Math.min(r.lampWidth() * half, lampH);
                out.add(spec(LampRules.Role.HEAD_LOW, LampSpec.Style.ROUND, -(1 - 0.5 * r.lampWidth()), up, w));
            }
            default -> { }
        }
        // across is the fog point's z over the half-width there, which is −0.78.
        if (f.bumper() && r.fog() != BodyFrontDesign.Fog.NONE) {
            final Vec3d at = fogAt(d, s, f);
            final double across = at.z() / f.half(d, s, at.y());
            out.add(spec(LampRules.Role.FOG, r.fog() == BodyFrontDesign.Fog.ROUND ? LampSpec.Style.ROUND : LampSpec.Style.SQUARE,
                    across, (at.y() - f.bottom()) / h, r.fog() == BodyFrontDesign.Fog.ROUND ? 0.085 : 0.11));
        }
        return out;
    }

    /**
     * Fixes the face to FRONT and clamps across to [−1, 1], up to [0, 1] and size to [0.02, 3] m.
     */
    private static LampSpec spec(LampRules.Role role, LampSpec.Style style, double across, double up, double size) {
        return new LampSpec(role, style, LampSpec.Face.FRONT, 0, 0,
                Math.clamp(across, -1.0, 1.0), Math.clamp(up, 0.0, 1.0), 0, true, Math.clamp(size, 0.02, 3.0), "", "", 0, 0);
    }

    // ---- lamp clusters: housing, lens and bulb points -----------------------------------------

    public record Cluster(List<Vec3d[]> housing, List<Vec3d[]> lens, List<Vec3d> bulbs, Vec3d out) {
    }

    /** One lamp spec in body space → housing walls, a domed lens and bulb points.
     *  {@code mirror} places the lamp on the opposite side. */
    public static Cluster cluster(BodyDesign d, BodySurface s, LampSpec l, boolean mirror) {
        // A 12 × 3 grid is built twice: one copy just off the skin for the housing, one further
        // out for the lens. Their quads and rim walls close the lamp pocket.
        final int ns = 12, ny = 3;
        final Vec3d[][] back = new Vec3d[ns + 1][ny + 1];
        final Vec3d[][] glass = new Vec3d[ns + 1][ny + 1];
        final List<Vec3d> bulbs = new ArrayList<>();
        final double size = l.sizeM();
        final double tall = CLUSTER_ASPECT * size;
        final Vec3d out;
        if (l.face() == LampSpec.Face.SIDE) {
            // Mirroring a side lamp reflects its angle to 2π − t.
            final double t = mirror ? 2 * Math.PI - l.t() : l.t();
            final Vec3d c = s.point(l.x(), t);
            final int side = c.z() < 0 ? -1 : 1;
            for (int i = 0; i <= ns; i++) {
                final double x = Math.clamp(l.x() - 0.5 * size + size * i / ns, s.rear(), s.front());
                for (int k = 0; k <= ny; k++) {
                    final double y = c.y() - 0.5 * tall + tall * k / ny;
                    final Vec3d p = KitLayout.skin(s, x, y, side);
                    // The normals are flattened to horizontal so the lens stands straight off the
                    // side.
                    final Vec3d n = horizontal(s.normal(x, s.sideAngle(x, y, side > 0)));
                    back[i][k] = p.add(n.scale(0.003));
                    glass[i][k] = p.add(n.scale(0.014
                            + 0.005 * Math.sin(Math.PI * i / ns) * Math.sin(Math.PI * k / ny)));
                }
            }
            out = horizontal(s.normal(l.x(), t));
            bulbs.add(c.add(out.scale(0.006)));
        } else {
            final boolean front = l.face() == LampSpec.Face.FRONT;
            final int end = front ? s.xs.length - 1 : 0;
            final int sign = front ? 1 : -1;
            final BodyShape.Station st = s.stations.get(end);
            final double roll = LampLayout.rollOver(d, st);
            final double yc = st.bottomM() + l.up() * (st.topM() - st.bottomM());
            final double across = mirror ? -l.across() : l.across();
            final int side = across < 0 ? -1 : 1;
            final double halfC = LampLayout.half(d, s, end, yc);
            // sb is the bulb's distance from the centreline. The lamp spans from 35% of size
            // inboard of it (never past the centreline) to 65% outboard. Example: across 0.8, half
            // 0.8 and size 0.8 give 0.36 to 1.16, so the outer part wraps the corner.
            final double sb = Math.abs(across) * halfC;
            final double sA = Math.max(0, sb - 0.35 * size);
            final double sB = sb + 0.65 * size;
            final double y0 = Math.max(yc - 0.5 * tall, st.bottomM() + roll);
            final double y1 = Math.min(yc + 0.5 * tall, st.topM() - roll);
            for (int i = 0; i <= ns; i++) {
                final double sp = sA + (sB - sA) * i / ns;
                final double dome = Math.sin(Math.PI * i / ns);
                for (int k = 0; k <= ny; k++) {
                    double y = y0 + (y1 - y0) * k / ny;
                    // The top row drops where the lamp wraps past the face edge.
                    if (k == ny) {
                        // The drop grows linearly past halfC, reaching 25% of the height at the
                        // outer end. Example: y0 0.8 and y1 1.0 put the outer top at 0.95.
                        y = y1 - 0.25 * (y1 - y0)
                                * Math.max(0, (sp - halfC) / Math.max(sB - halfC, 1e-6));
                    }
                    final Vec3d[] pn = around(d, s, end, sign, roll, y, sp, side);
                    // Housing just off the skin; the lens domed outward.
                    back[i][k] = pn[0].add(pn[1].scale(0.003));
                    glass[i][k] = pn[0].add(pn[1].scale(0.014 + 0.006 * dome * Math.sin(Math.PI * k / ny)));
                }
            }
            out = new Vec3d(sign, 0, 0);
            final Vec3d bulb = new Vec3d(st.xM() + sign * roll, yc, side * sb);
            bulbs.add(bulb.add(out.scale(0.006)));
            final double second = sb + 0.32 * size;
            // Only low beams get a second bulb, 0.32 × size further out, and only when it stays 2
            // cm inside the face. Example: 0.64 + 0.256 = 0.896 is past 0.78, so no second bulb.
            if (second < halfC - 0.02 && l.role() == LampRules.Role.HEAD_LOW) {
                bulbs.add(new Vec3d(st.xM() + sign * roll, yc, side * second).add(out.scale(0.006)));
            }
        }
        final List<Vec3d[]> housing = new ArrayList<>();
        final List<Vec3d[]> lens = new ArrayList<>();
        for (int i = 0; i < ns; i++) {
            for (int k = 0; k < ny; k++) {
                housing.add(new Vec3d[]{back[i][k], back[i + 1][k], back[i + 1][k + 1], back[i][k + 1]});
                lens.add(new Vec3d[]{glass[i][k], glass[i + 1][k], glass[i + 1][k + 1], glass[i][k + 1]});
            }
        }
        // Rim walls sealing the lens pocket.
        for (int i = 0; i < ns; i++) {
            // The bottom, top and both end rims join the housing grid to the lens grid.
            housing.add(new Vec3d[]{back[i][0], back[i + 1][0], glass[i + 1][0], glass[i][0]});
            housing.add(new Vec3d[]{back[i][ny], glass[i][ny], glass[i + 1][ny], back[i + 1][ny]});
        }
        for (int k = 0; k < ny; k++) {
            housing.add(new Vec3d[]{back[0][k], glass[0][k], glass[0][k + 1], back[0][k + 1]});
            housing.add(new Vec3d[]{back[ns][k], back[ns][k + 1], glass[ns][k + 1], glass[ns][k]});
        }
        return new Cluster(housing, lens, bulbs, out);
    }

    /** Point and outward normal at distance sp from the centreline: across the face, round the roll-over,
     *  then back along the side skin. */
    static Vec3d[] around(BodyDesign d, BodySurface s, int end, int sign, double roll,
                          double y, double sp, int side) {
        // The point is placed on the flat face up to hw, then on a quarter circle of radius roll
        // with arc length π/2 × roll, then along the side skin, stepping back in x by whatever
        // distance remains.
        final BodyShape.Station st = s.stations.get(end);
        final double hw = LampLayout.half(d, s, end, y);
        final double arc = 0.5 * Math.PI * roll;
        if (sp <= hw) {
            return new Vec3d[]{new Vec3d(st.xM() + sign * roll, y, side * sp), new Vec3d(sign, 0, 0)};
        }
        // A roll of 1e-6 or less skips the arc and goes straight to the side.
        if (sp <= hw + arc && roll > 1e-6) {
            // Example: hw 0.78, roll 0.05 and sp 0.81 give an angle of 0.6 rad round the corner.
            final double th = (sp - hw) / roll;
            return new Vec3d[]{
                    new Vec3d(st.xM() + sign * roll * Math.cos(th), y, side * (hw + roll * Math.sin(th))),
                    new Vec3d(sign * Math.cos(th), 0, side * Math.sin(th))};
        }
        // Clamped so the point never leaves the body's x range.
        final double x = Math.clamp(st.xM() - sign * ((sp - hw - arc)), s.rear(), s.front());
        final Vec3d p = KitLayout.skin(s, x, y, side);
        return new Vec3d[]{p, horizontal(s.normal(x, s.sideAngle(x, y, side > 0)))};
    }

    private static Vec3d horizontal(Vec3d n) {
        final Vec3d h = new Vec3d(n.x(), 0, n.z());
        // Drops the y part. When almost nothing is left, it returns the input unchanged instead of
        // normalising a zero vector.
        return h.lengthSquared() > 1e-12 ? h.normalized() : n;
    }

    // ---- primitives ---------------------------------------------------------------------------

    /** A planar quad in the X = {@code x} plane. */
    static Vec3d[] flat(double x, double z0, double z1, double y0, double y1) {
        // The corners run (z0,y0), (z1,y0), (z1,y1), (z0,y1).
        return new Vec3d[]{new Vec3d(x, y0, z0), new Vec3d(x, y0, z1), new Vec3d(x, y1, z1), new Vec3d(x, y1, z0)};
    }

    /** Four frame bars of width {@code t} around a quad. */
    static List<Vec3d[]> surround(double x, double z0, double z1, double y0, double y1, double t) {
        final List<Vec3d[]> q = new ArrayList<>();
        // The bars are 14 mm deep and lie outside the quad. The bottom and top bars span the
        // corners, and the side bars fill between them.
        q.addAll(box(new Vec3d(x, y0 - t, z0 - t), new Vec3d(x + 0.014, y0, z1 + t)));
        q.addAll(box(new Vec3d(x, y1, z0 - t), new Vec3d(x + 0.014, y1 + t, z1 + t)));
        q.addAll(box(new Vec3d(x, y0, z0 - t), new Vec3d(x + 0.014, y1, z0)));
        q.addAll(box(new Vec3d(x, y0, z1), new Vec3d(x + 0.014, y1, z1 + t)));
        return q;
    }

    /** A closed axis-aligned box as six quads. */
    static List<Vec3d[]> box(Vec3d a, Vec3d b) {
        // Sorting each axis lets a and b be any two opposite corners. The six faces follow in +x,
        // −x, +y, −y, +z, −z order.
        final double x0 = Math.min(a.x(), b.x()), x1 = Math.max(a.x(), b.x());
        final double y0 = Math.min(a.y(), b.y()), y1 = Math.max(a.y(), b.y());
        final double z0 = Math.min(a.z(), b.z()), z1 = Math.max(a.z(), b.z());
        final List<Vec3d[]> q = new ArrayList<>();
        q.add(new Vec3d[]{new Vec3d(x1, y0, z0), new Vec3d(x1, y0, z1), new Vec3d(x1, y1, z1), new Vec3d(x1, y1, z0)});
        q.add(new Vec3d[]{new Vec3d(x0, y0, z0), new Vec3d(x0, y1, z0), new Vec3d(x0, y1, z1), new Vec3d(x0, y0, z1)});
        q.add(new Vec3d[]{new Vec3d(x0, y1, z0), new Vec3d(x1, y1, z0), new Vec3d(x1, y1, z1), new Vec3d(x0, y1, z1)});
        q.add(new Vec3d[]{new Vec3d(x0, y0, z0), new Vec3d(x0, y0, z1), new Vec3d(x1, y0, z1), new Vec3d(x1, y0, z0)});
        q.add(new Vec3d[]{new Vec3d(x0, y0, z1), new Vec3d(x0, y1, z1), new Vec3d(x1, y1, z1), new Vec3d(x1, y0, z1)});
        q.add(new Vec3d[]{new Vec3d(x0, y0, z0), new Vec3d(x1, y0, z0), new Vec3d(x1, y1, z0), new Vec3d(x0, y1, z0)});
        return q;
    }
}
