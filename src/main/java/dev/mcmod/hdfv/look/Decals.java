package dev.mcmod.hdfv.look;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.Finish;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns {@link Sticker}s into decal geometry: each sticker is cut into a grid
 * of small cells laid in the surface's own parameters, clipped to the
 * surface's parameter range and to doors or control strips, and written as
 * decal quads lifted slightly above the skin.
 *
 * <ul>
 *   <li>{@link #body} writes the stickers on a body's sides.
 *   <li>{@link #wingFixed} writes the wing stickers outside the control strips.
 *   <li>{@link #wingStrip} writes the wing stickers inside one control strip.
 * </ul>
 */
public final class Decals {
    private Decals() {}

    /** Base height of a decal above the skin, in metres. */
    public static final double LIFT_M = 0.007;

    /** Extra height per sticker layer, in metres. */
    public static final double LAYER_M = 0.00025;

    /** Target size of the cells a sticker is cut into, in metres. */
    public static final double CELL_M = 0.05;

    /** Most cells along either side of a sticker. */
    public static final int MOST_CELLS = 20;

    /** White vertex colour. */
    private static final int WHITE = -1;

    // ==== geometry ===========================================================

    /** A vertex of a decal polygon: where it is on the surface (p, q), and where
     *  the picture is sampled at (u, v) = (0,0) top-left .. (1,1) bottom-right. */
    public record Corner(double p, double q, double u, double v) {}

    /** A sticker laid on a surface: the wing surface and side it lies on
     *  (null and 0 on a body) and its clipped polygons. */
    public record Laid(Sticker sticker, Sticker.Surface surface, int side, List<List<Corner>> polygons) {}

    /** Below this, an area or an edge length counts as zero. */
    private static final double SMALL = 1e-12;

    // ==== the body's sides ===================================================

    /**
     * Writes the body stickers into {@code out}. Without doors every sticker is
     * written once at levels (0, 1). With doors it is written whole at levels
     * (1, 1), then the pieces inside each door's inset panel as that door's
     * piece, and what lies outside all doors at levels (0, 0). The finish and
     * tags are restored at the end.
     */
    public static void body(MeshBuilder<?> out, BodySurface s, BodyLayout layout, List<Sticker> stickers, double gapM) {
        // When there are no body stickers, this returns before the finish and tags are read, so
        // nothing is written or restored.
        List<Laid> laid = lay(s, stickers);
        if (laid.isEmpty()) return;
        // Only doors cut the decals.
        List<BodyLayout.Opening> doors = layout.openings.stream()
            .filter(o -> o.type() == BodyLayout.Type.DOOR)
            .toList();
        // The caller's finish and tags are kept so that every piece can start from them again,
        // because writeBody replaces the finish with the decal one.
        Finish pen = out.finish();
        int pens = out.tags();
        for (Laid l : laid) {
            double lift = lift(l.sticker());
            // Without doors, the whole sticker is one write at levels (0, 1) on piece 0.
            if (doors.isEmpty()) {
                out.pens(pen, pens).levels(0, 1).piece(0);
                writeBody(out, s, l, l.polygons(), lift);
                continue;
            }
            out.pens(pen, pens).levels(1, 1).piece(0);
            writeBody(out, s, l, l.polygons(), lift);

            // Door by door: the part inside the door's panel goes to that door's
            // piece, what is left outside the door carries on to the next one.
            List<List<Corner>> rest = new ArrayList<>(l.polygons());
            for (int k = 0; k < doors.size(); k++) {
                BodyLayout.Opening door = doors.get(k);
                // The inset panel may be null. In that case nothing goes to the door's piece, but
                // the door's outline is still cut away below.
                BodyLayout.Opening panel = door.inset(gapM, s);
                double middle = door.middle()[1];
                List<List<Corner>> on = new ArrayList<>();
                List<List<Corner>> off = new ArrayList<>();
                for (List<Corner> poly : rest) {
                    // Move the polygon to the door's side of the angular seam.
                    List<Corner> near = nearAngle(poly, middle);
                    if (panel != null) {
                        for (double[][] part : panel.parts()) {
                            addIfAny(on, clipInside(near, part));
                        }
                    }
                    // The door's own outline is subtracted here, not its panel. The band between
                    // outline and panel lands in neither list, so it is written only in the whole
                    // copy at levels (1, 1).
                    List<List<Corner>> left = List.of(near);
                    for (double[][] part : door.parts()) {
                        List<List<Corner>> next = new ArrayList<>();
                        for (List<Corner> q : left) next.addAll(subtract(q, part));
                        left = next;
                    }
                    off.addAll(left);
                }
                if (!on.isEmpty()) {
                    out.pens(pen, pens).levels(0, 0).piece(k + 1);
                    writeBody(out, s, l, on, lift);
                }
                // Pieces already taken by one door are never tested against later doors.
                rest = off;
            }
            // Whatever no door took goes back to piece 0 at levels (0, 0).
            out.pens(pen, pens).levels(0, 0).piece(0);
            writeBody(out, s, l, rest, lift);
        }
        out.pens(pen, pens);
    }

    /**
     * Lays the body stickers onto the skin. A paired sticker gets a second copy
     * at the mirrored angle, flipped and with its rotation negated.
     */
    public static List<Laid> lay(BodySurface s, List<Sticker> stickers) {
        List<Laid> out = new ArrayList<>();
        for (Sticker st : stickers) {
            if (!(st.place() instanceof Sticker.OnBody b)) continue;
            out.add(layBody(s, st, b.x(), b.t(), st.flip(), st.rotationDeg()));
            if (st.pair()) {
                // TAU - t mirrors the angle, for example 1.0 to 5.283, which is -1.0 a turn later.
                out.add(layBody(s, st, b.x(), TAU - b.t(), !st.flip(), -st.rotationDeg()));
            }
        }
        return out;
    }

    private static final double TAU = 2.0 * Math.PI;

    private static Laid layBody(BodySurface s, Sticker st, double x0, double t0, boolean flip, double rotationDeg) {
        // Keep the anchor on the body.
        x0 = Math.clamp(x0, s.rear(), s.front());
        // Tabulate arc length against angle over one turn centred on the anchor
        // (zero at the anchor), so cells can be placed in metres around the section.
        int n = 720;
        double[] ts = new double[n + 1];
        double[] arc = new double[n + 1];
        double dt = TAU / n;
        for (int k = 0; k <= n; k++) ts[k] = t0 - Math.PI + k * dt;
        int mid = n / 2;
        for (int k = mid + 1; k <= n; k++) {
            arc[k] = arc[k - 1] + 0.5 * dt * (BodyLayout.speed(s, x0, ts[k - 1]) + BodyLayout.speed(s, x0, ts[k]));
        }
        for (int k = mid - 1; k >= 0; k--) {
            arc[k] = arc[k + 1] - 0.5 * dt * (BodyLayout.speed(s, x0, ts[k + 1]) + BodyLayout.speed(s, x0, ts[k]));
        }

        // The surface directions at the anchor, by finite differences: per metre
        // of x, and per metre of arc round the section.
        double h = 0.001;
        // One-sided differences are used at the body's ends. If the body has no length in x, X is
        // used instead.
        double xa = Math.max(s.rear(), x0 - h), xb = Math.min(s.front(), x0 + h);
        Vec3d along = xb > xa
            ? s.point(xb, t0).subtract(s.point(xa, t0)).scale(1.0 / (xb - xa)) : Vec3d.X;
        // A central difference over 2h radians, divided by the speed, gives the direction per
        // metre of arc rather than per radian.
        Vec3d round = s.point(x0, t0 + h).subtract(s.point(x0, t0 - h))
            .scale(1.0 / (2.0 * h * BodyLayout.speed(s, x0, t0)));
        double[][] m = picture(s.normal(x0, t0), along, round, flip, rotationDeg);

        // The lambda needs an effectively final copy, because x0 was reassigned by the clamp.
        double x0f = x0;
        List<List<Corner>> polys = cells(st, (a, b) -> {
            double dx = m[0][0] * a + m[0][1] * b;
            double ds = m[1][0] * a + m[1][1] * b;
            // ds is in metres of arc. Offsets past half a turn either way are clamped to the ends
            // of the table.
            return new double[]{x0f + dx, angleAt(ts, arc, ds)};
        });
        // Clip to the body's rear and front.
        List<List<Corner>> clipped = new ArrayList<>();
        for (List<Corner> poly : polys) {
            // This keeps p ≥ rear, and the next line keeps p ≤ front.
            List<Corner> c = clipHalf(poly, 1, 0, -s.rear());
            c = clipHalf(c, -1, 0, s.front());
            addIfAny(clipped, c);
        }
        return new Laid(st, null, 0, clipped);
    }

    /** The angle at an arc length, interpolated from the table and clamped at
     *  its ends. */
    private static double angleAt(double[] ts, double[] arc, double length) {
        int n = arc.length - 1;
        // Lengths outside the table return the end angles, so an oversized sticker piles up at ±π
        // from the anchor.
        if (length <= arc[0]) return ts[0];
        if (length >= arc[n]) return ts[n];
        int lo = 0, hi = n;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (arc[mid] <= length) lo = mid; else hi = mid;
        }
        // For example, arc values of 0.10 and 0.12 with length 0.115 give f = 0.75.
        double f = (length - arc[lo]) / (arc[hi] - arc[lo]);
        return ts[lo] + f * (ts[hi] - ts[lo]);
    }

    /** Shifts a polygon by whole turns so its mean angle lies nearest to
     *  {@code about}. */
    private static List<Corner> nearAngle(List<Corner> poly, double about) {
        // With an empty polygon the mean is NaN and Math.round(NaN) is 0, so the polygon comes
        // back unchanged.
        double mean = 0;
        for (Corner c : poly) mean += c.q;
        mean /= poly.size();
        double shift = TAU * Math.round((about - mean) / TAU);
        if (shift == 0) return poly;
        List<Corner> out = new ArrayList<>(poly.size());
        for (Corner c : poly) out.add(new Corner(c.p, c.q + shift, c.u, c.v));
        return out;
    }

    private static void writeBody(MeshBuilder<?> out, BodySurface s, Laid l, List<List<Corner>> polys, double lift) {
        // The finish is set on every call because the caller resets its pens before each piece.
        out.finish(Finishes.decal(l.sticker().image())).decal(true);
        for (List<Corner> poly : polys) {
            List<Vec3d> at = new ArrayList<>(poly.size());
            List<Vec3d> normals = new ArrayList<>(poly.size());
            for (Corner c : poly) {
                Vec3d n = s.normal(c.p, c.q);
                // Lifted along the surface normal.
                at.add(s.point(c.p, c.q).add(n.scale(lift)));
                normals.add(n);
            }
            // Body decals are not shifted.
            write(out, poly, at, normals, Vec3d.ZERO);
        }
    }

    // ==== the wing ===========================================================

    /**
     * A control strip on one wing side: the span range {@code eta0..eta1}, and
     * the chord position of its hinge; the strip runs from the hinge to the
     * trailing edge.
     */
    public record Strip(int side, double eta0, double eta1, double hinge) {
        /**
         * Only the side is compared. The span and chord range is left to the strip's box.
         */
        boolean holds(Laid l) { return l.side() == side; }
    }

    /**
     * Lays the wing stickers. A paired sticker gets a flipped copy with its
     * rotation negated: on the other surface of the same side, or, on a
     * mirrored planform, on the same surface of the other side.
     */
    public static List<Laid> lay(WingSurface w, List<Sticker> stickers) {
        List<Laid> out = new ArrayList<>();
        for (Sticker st : stickers) {
            if (!(st.place() instanceof Sticker.OnWing on)) continue;
            int side = w.side(on.side());
            out.add(layWing(w, st, on.eta(), on.chord(), on.surface(), side, st.flip(), st.rotationDeg()));
            if (st.pair()) {
                boolean mirrored = w.planform.mirrored();
                // On a mirrored planform the copy keeps its surface and goes to -side. Otherwise
                // it keeps the side and takes the other surface.
                Sticker.Surface surface = mirrored ? on.surface()
                    : (on.surface() == Sticker.Surface.UPPER ? Sticker.Surface.LOWER : Sticker.Surface.UPPER);
                out.add(layWing(w, st, on.eta(), on.chord(), surface,
                    mirrored ? -side : side, !st.flip(), -st.rotationDeg()));
            }
        }
        return out;
    }

    private static Laid layWing(WingSurface w, Sticker st, double eta0, double s0,
                                Sticker.Surface surface, int side, boolean flip, double rotationDeg) {
        // The surface directions at the anchor, by finite differences in the
        // span and chord parameters.
        double h = 0.001;
        // Parameters are clamped to 0..1, giving one-sided differences at the edges. The vectors
        // are per unit of parameter, so the matrix maps metres of picture straight to eta and
        // chord. For example, 10 m of span per unit eta turns a 2 m sticker into 0.2.
        double ea = Math.max(0, eta0 - h), eb = Math.min(1, eta0 + h);
        double sa = Math.max(0, s0 - h), sb = Math.min(1, s0 + h);
        Vec3d span = w.point(eb, s0, surface, side).subtract(w.point(ea, s0, surface, side)).scale(1.0 / (eb - ea));
        Vec3d chord = w.point(eta0, sb, surface, side).subtract(w.point(eta0, sa, surface, side)).scale(1.0 / (sb - sa));
        double[][] m = picture(w.normal(eta0, s0, surface, side), span, chord, flip, rotationDeg);

        List<List<Corner>> polys = cells(st,
            (a, b) -> new double[]{eta0 + m[0][0] * a + m[0][1] * b, s0 + m[1][0] * a + m[1][1] * b});
        // Clip to the unit square of span and chord.
        List<List<Corner>> clipped = new ArrayList<>();
        for (List<Corner> poly : polys) {
            List<Corner> c = clipHalf(poly, 1, 0, 0);       // root
            c = clipHalf(c, -1, 0, 1);                      // tip
            c = clipHalf(c, 0, 1, 0);                       // leading edge
            c = clipHalf(c, 0, -1, 1);                      // trailing edge
            addIfAny(clipped, c);
        }
        return new Laid(st, surface, side, clipped);
    }

    // ==== writing back out ===================================================

    /**
     * Writes the wing stickers for the part that stays on the airframe: the box
     * of every strip on a sticker's side is subtracted from it first.
     */
    public static void wingFixed(MeshBuilder<?> out, WingSurface w, List<Laid> laid, List<Strip> strips) {
        Finish pen = out.finish();
        int pens = out.tags();
        for (Laid l : laid) {
            List<List<Corner>> rest = l.polygons();
            for (Strip strip : strips) {
                if (!strip.holds(l)) continue;
                // From the hinge to just past the trailing edge.
                double[][] box = {{strip.eta0(), strip.hinge()}, {strip.eta1(), strip.hinge()},
                    {strip.eta1(), 1 + 1e-9}, {strip.eta0(), 1 + 1e-9}};
                List<List<Corner>> next = new ArrayList<>();
                for (List<Corner> poly : rest) next.addAll(subtract(poly, box));
                rest = next;
            }
            out.pens(pen, pens).levels(0, 1);
            writeWing(out, w, l, rest, Vec3d.ZERO);
        }
        out.pens(pen, pens);
    }

    /**
     * Writes the parts of the wing stickers that lie inside one strip, with
     * {@code shift} subtracted from every point.
     */
    public static void wingStrip(MeshBuilder<?> out, WingSurface w, List<Laid> laid, Strip strip, Vec3d shift) {
        Finish pen = out.finish();
        int pens = out.tags();
        // This box must stay identical to the one in wingFixed, so the two writes split each
        // sticker without gap or overlap.
        double[][] box = {{strip.eta0(), strip.hinge()}, {strip.eta1(), strip.hinge()},
            {strip.eta1(), 1 + 1e-9}, {strip.eta0(), 1 + 1e-9}};
        for (Laid l : laid) {
            if (!strip.holds(l)) continue;
            List<List<Corner>> on = new ArrayList<>();
            for (List<Corner> poly : l.polygons()) addIfAny(on, clipInside(poly, box));
            if (on.isEmpty())
                continue;
            out.pens(pen, pens).levels(0, 1);
            writeWing(out, w, l, on, shift);
        }
        out.pens(pen, pens);
    }

    private static void writeWing(MeshBuilder<?> out, WingSurface w, Laid l, List<List<Corner>> polys, Vec3d shift) {
        out.finish(Finishes.decal(l.sticker().image())).decal(true);
        double lift = lift(l.sticker());
        for (List<Corner> poly : polys) {
            List<Vec3d> at = new ArrayList<>(poly.size());
            List<Vec3d> normals = new ArrayList<>(poly.size());
            for (Corner c : poly) {
                Vec3d n = w.normal(c.p, c.q, l.surface(), l.side());
                at.add(w.point(c.p, c.q, l.surface(), l.side()).add(n.scale(lift)));
                normals.add(n);
            }
            write(out, poly, at, normals, shift);
        }
    }

    /**
     * The height of a sticker above the skin: {@link #LIFT_M} plus
     * {@link #LAYER_M} per layer, the layer clamped to 0..63.
     */
    public static double lift(Sticker st) {
        // For example, layer 10 gives 0.007 + 0.0025 = 0.0095 m, and layer 63 gives 0.02275 m. A
        // negative layer gives 0.007 m.
        return LIFT_M + LAYER_M * Math.clamp(st.layer(), 0, 63);
    }

    // ==== the affine ==========================================================

    /**
     * Maps picture offsets to surface parameters: the sticker's right and up
     * directions on the skin, rotated and possibly mirrored, expressed in the
     * basis of the surface derivatives {@code span} and {@code round}. Column 0
     * is per metre of picture right, column 1 per metre of picture up.
     */
    private static double[][] picture(Vec3d normal, Vec3d span, Vec3d round, boolean flip, double rotationDeg) {
        Vec3d n = normal.normalized();
        // World Y is "up" unless the normal lies within about 45° of Y, where the projection would
        // be too short; then X is used.
        Vec3d up = Math.abs(n.y()) < 0.7 ? Vec3d.Y : Vec3d.X;
        up = up.subtract(n.scale(n.dot(up))).normalized();      // projected onto the tangent plane
        Vec3d right = up.cross(n).normalized();
        double th = Math.toRadians(rotationDeg);
        double c = Math.cos(th), sn = Math.sin(th);
        // A positive angle turns right toward up. flip mirrors only the right direction, so the
        // picture is reversed left to right.
        Vec3d r = right.scale(c).add(up.scale(sn)), u = up.scale(c).subtract(right.scale(sn));
        if (flip) r = r.scale(-1);
        double[] rc = solve(span, round, r), uc = solve(span, round, u);
        return new double[][]{{rc[0], uc[0]}, {rc[1], uc[1]}};
    }

    /** Least-squares coefficients of {@code dir} in the basis {@code (a, b)}. */
    private static double[] solve(Vec3d a, Vec3d b, Vec3d dir) {
        // These are the normal equations of the 2×2 Gram matrix. For example, a = (1,0,0), b =
        // (0,2,0) and dir = (0,1,0) give (0, 0.5).
        double aa = a.dot(a), ab = a.dot(b), bb = b.dot(b);
        double av = a.dot(dir), bv = b.dot(dir);
        double det = aa * bb - ab * ab;
        // Zero coefficients collapse every corner onto the anchor, so addIfAny drops all cells of
        // the sticker.
        if (Math.abs(det) < 1e-30) return new double[]{0, 0};   // degenerate basis
        return new double[]{(av * bb - ab * bv) / det, (aa * bv - ab * av) / det};
    }

    // ==== the tessellation ====================================================

    /**
     * Maps a picture offset (a to the right, b up, in metres from the sticker's
     * centre) to surface parameters.
     */
    private interface Chart {
        double[] at(double a, double b);
    }

    /**
     * Cuts the sticker ({@code widthM} wide, {@code aspect} times that tall)
     * into a grid of cells of about {@link #CELL_M}, 1 to {@link #MOST_CELLS}
     * per side, each a quad of corners mapped through {@code chart}.
     */
    private static List<List<Corner>> cells(Sticker st, Chart chart) {
        double w = st.widthM(), h = st.widthM() * st.aspect();
        // The 1e-9 keeps an exact multiple from gaining a cell, so 0.2 m gives 4 cells, not 5. For
        // example, 0.12 m gives 3 cells of 0.04 m, and 2 m gives 40, clamped to 20 cells of 0.1 m.
        int na = Math.clamp((int) Math.ceil(w / CELL_M - 1e-9), 1, MOST_CELLS);
        int nb = Math.clamp((int) Math.ceil(h / CELL_M - 1e-9), 1, MOST_CELLS);
        Corner[][] grid = new Corner[na + 1][nb + 1];
        for (int i = 0; i <= na; i++) {
            for (int j = 0; j <= nb; j++) {
                double u = (double) i / na, v = (double) j / nb;
                // u runs left to right, and v = 0 maps to b = +h/2, the top of the picture.
                double[] pq = chart.at(-w / 2 + w * u, h / 2 - h * v);
                grid[i][j] = new Corner(pq[0], pq[1], u, v);
            }
        }
        List<List<Corner>> out = new ArrayList<>(na * nb);
        for (int i = 0; i < na; i++) {
            for (int j = 0; j < nb; j++) {
                // Bottom-left, bottom-right, top-right, top-left.
                out.add(List.of(grid[i][j + 1], grid[i + 1][j + 1], grid[i + 1][j], grid[i][j]));
            }
        }
        return out;
    }

    // ==== polygon surgery =====================================================

    /** Sutherland-Hodgman against the half-plane f >= 0, f = a*p + b*q + c.
     *  The picture coordinates (u, v) are interpolated along with the points. */
    static List<Corner> clipHalf(List<Corner> poly, double a, double b, double c) {
        if (poly.isEmpty()) return poly;
        List<Corner> out = new ArrayList<>(poly.size() + 2);
        int n = poly.size();
        for (int i = 0; i < n; i++) {
            Corner p = poly.get(i), q = poly.get((i + 1) % n);
            double fp = a * p.p + b * p.q + c, fq = a * q.p + b * q.q + c;
            // Corners with f exactly 0 count as inside.
            if (fp >= 0) out.add(p);
            if ((fp >= 0) != (fq >= 0)) {
                // The signs differ, so fp - fq is never zero. For example, fp = 0.3 and fq = -0.1
                // give f = 0.75.
                double f = fp / (fp - fq);
                out.add(new Corner(p.p + f * (q.p - p.p), p.q + f * (q.q - p.q),
                    p.u + f * (q.u - p.u), p.v + f * (q.v - p.v)));
            }
        }
        return out;
    }

    /** Keeps what lies to the left of the line from {@code from} to {@code to},
     *  or to the right when {@code keepLeft} is false. */
    private static List<Corner> left(List<Corner> poly, double[] from, double[] to, boolean keepLeft) {
        double ex = to[0] - from[0], eq = to[1] - from[1];      // left normal (-eq, ex)
        // f(p, q) is the cross product of the edge with (P - from), which is positive on the left.
        double a = -eq, b = ex, c = eq * from[0] - ex * from[1];
        return keepLeft ? clipHalf(poly, a, b, c) : clipHalf(poly, -a, -b, -c);
    }

    /** The part of {@code poly} inside a counter-clockwise convex polygon. */
    static List<Corner> clipInside(List<Corner> poly, double[][] convex) {
        List<Corner> out = poly;
        // Left is inside only for counter-clockwise polygons. The loop stops once nothing is left.
        for (int i = 0; i < convex.length && !out.isEmpty(); i++)
            out = left(out, convex[i], convex[(i + 1) % convex.length], true);
        return out;
    }

    /**
     * The part of {@code poly} outside a counter-clockwise convex polygon, as
     * convex pieces cut off edge by edge.
     */
    static List<List<Corner>> subtract(List<Corner> poly, double[][] convex) {
        List<List<Corner>> out = new ArrayList<>();
        List<Corner> inside = poly;
        for (int i = 0; i < convex.length && !inside.isEmpty(); i++) {
            double[] a = convex[i], b = convex[(i + 1) % convex.length];
            // Such an edge gives a = b = c = 0, f = 0 everywhere, and both sides kept, which would
            // add the whole polygon to out.
            if (Math.hypot(b[0] - a[0], b[1] - a[1]) < SMALL) continue;   // a zero-length edge cuts nothing
            // Each edge peels off what lies outside it from the part still inside the earlier
            // edges, so the pieces never overlap.
            addIfAny(out, left(inside, a, b, false));
            inside = left(inside, a, b, true);
        }
        return out;
    }

    /** Adds {@code poly} if it has at least three corners and a non-zero area. */
    private static void addIfAny(List<List<Corner>> out, List<Corner> poly) {
        if (poly.size() < 3) return;
        double area = 0;
        for (int i = 0; i < poly.size(); i++) {
            Corner p = poly.get(i), q = poly.get((i + 1) % poly.size());
            // The sum is twice the signed area in parameter units. Either winding is kept.
            area += p.p * q.q - q.p * p.q;
        }
        if (Math.abs(area) > SMALL) out.add(poly);
    }

    /**
     * Fans a polygon into quads, an odd remainder as a quad with a repeated
     * corner. The winding is reversed when the polygon's Newell normal points
     * against the summed surface normals.
     */
    private static void write(MeshBuilder<?> out, List<Corner> poly, List<Vec3d> at, List<Vec3d> normals, Vec3d shift) {
        int n = poly.size();
        Vec3d facing = Vec3d.ZERO, mean = Vec3d.ZERO;
        for (int i = 0; i < n; i++) {                   // Newell: the polygon's normal by area
            Vec3d p = at.get(i), q = at.get((i + 1) % n);
            facing = facing.add(new Vec3d(
                (p.y() - q.y()) * (p.z() + q.z()), (p.z() - q.z()) * (p.x() + q.x()),
                (p.x() - q.x()) * (p.y() + q.y())));
            mean = mean.add(normals.get(i));
        }
        int[] order = new int[n];
        // A flip or a mirrored side can wind the cells either way in (p, q). Reversing the order
        // makes the quads face along the surface normals.
        boolean reverse = facing.dot(mean) < 0;
        for (int i = 0; i < n; i++) order[i] = reverse ? n - 1 - i : i;
        // There are (n - 1) / 2 quads, rounded down. For n = 5 they are (0,1,2,3) and (0,3,4,4). A
        // triangle becomes (0,1,2,2). The fan relies on the clipped cells staying convex.
        for (int k = 1; k + 1 < n; k += 2) {
            int i0 = order[0], i1 = order[k], i2 = order[k + 1], i3 = order[Math.min(k + 2, n - 1)];
            // The last quad of an odd fan repeats its corner.
            if (k + 2 > n - 1) i3 = i2;
            int[] idx = {i0, i1, i2, i3};
            Vec3d[] corners = new Vec3d[4], ns = new Vec3d[4];
            float[] uv = new float[8];
            Vec3d sum = Vec3d.ZERO;
            for (int j = 0; j < 4; j++) {
                corners[j] = at.get(idx[j]).subtract(shift);
                ns[j] = normals.get(idx[j]);
                sum = sum.add(ns[j]);
                uv[2 * j] = (float) poly.get(idx[j]).u;
                uv[2 * j + 1] = (float) poly.get(idx[j]).v;
            }
            out.quad(corners[0], corners[1], corners[2], corners[3], -1, sum, ns, new int[]{-1, -1, -1, -1}, uv);
        }
    }
}
