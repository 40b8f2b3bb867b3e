package dev.mcmod.hdfv.neoforge.client.model;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.Finish;
import dev.mcmod.aerocore.api.mesh.Mesh;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.aerocore.api.mesh.MeshOps;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.look.BodyLayout;
import dev.mcmod.hdfv.look.BodySurface;
import dev.mcmod.hdfv.look.Finishes;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.BodyModuleDesign;
import dev.mcmod.hdfv.part.body.BodySettingsDesign;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The interior of a body: its seats, and for the driver a car dash, an aircraft cockpit or a
 * boat helm.
 *
 * <p>Everything is placed in the body's local frame and measured against the
 * {@linkplain BodySurface surface}. Geometry in an <em>open</em> module goes to the shown mesh,
 * geometry in a <em>closed</em> module to the cabin mesh. A piece that moves with the controls is
 * emitted under its own piece number and listed as a {@link Moving}.
 */
final class InteriorKit {
    /** Car dash. */
    private static final int DASH = 0xFF26282B;
    /** A console, shelf or panel slab. */
    private static final int CONSOLE = 0xFF2D2F33;
    /** An aircraft instrument panel. */
    private static final int PANEL = 0xFF2B2E33;
    /** An aircraft glare shield. */
    private static final int GLARE = 0xFF1D1F22;
    /** The screen in a car dash. */
    private static final int SCREEN = 0xFF0D1116;
    /** A boat's helm console. */
    private static final int HELM_CONSOLE = 0xFFE9E6DD;
    /** Upholstery of an open boat's seats. */
    private static final int WHITE_LEATHER = 0xFFEEEAE0;
    /** Upholstery of aircraft seats. */
    private static final int SLATE_LEATHER = 0xFF4D5566;

    private InteriorKit() {}

    /** A mesh piece and the pose that moves it from the control channels. */
    record Moving(int piece, Function<Map<String, Double>, EngineModel.Placement> pose) {}

    /** What the rules need, bundled so each lives in one place. Mutable: one piece counter. */
    private record Context(BodyDesign d, BodyLayout l, BodySurface s, double wall, PartMesh cabin, PartMesh shown,
                           List<Moving> moving, int[] next) {
        /** The next free piece number. */
        int piece() {
            // Hands out the current number and then advances, so pieces are numbered consecutively
            // from firstPiece.
            return next[0]++;
        }

        /** The mesh a module's geometry goes to: shown if open, cabin if enclosed. */
        PartMesh in(int module) {
            // Clamps a module index past the end to the last module, so the body must have at
            // least one module.
            return d.modules().get(Math.min(module, d.modules().size() - 1)).open() ? shown : cabin;
        }
    }

    /** Builds the interior of the body onto {@code cabin} and {@code shown}. */
    static List<Moving> build(BodyDesign d, BodyLayout l, double wall, int firstPiece, PartMesh cabin,
                              PartMesh shown) {
        Context c = new Context(d, l, l.surface, wall, cabin, shown, new ArrayList<>(), new int[]{firstPiece});
        seats(c);
        if (l.driver >= 0) {
            BodyDesign.Seat driver = l.seats.get(l.driver);
            BodyModuleDesign m = d.modules().get(Math.min(driver.module(), d.modules().size() - 1));
            BodySettingsDesign.Purpose purpose = d.settings().purpose();
            // A car with no belt line (NaN) gets no dash; it falls through to the helm if its
            // module is open.
            if (purpose == BodySettingsDesign.Purpose.CAR && !Double.isNaN(l.belt)) car(c, driver);
            else if (purpose == BodySettingsDesign.Purpose.AIRCRAFT && !m.open()) cockpit(c, driver);
            else if (m.open()) helm(c, driver);
        }
        return c.moving();
    }

    // ── assembly ────────────────────────────────────────────────────────────────────────────────

    /** A catalogue detail placed at {@code at} with the basis from {@code axis} and {@code side}, scaled. */
    private static Mesh part(DetailKit.Part part, Vec3d at, Vec3d axis, Vec3d side, Vec3d scale) {
        return MeshOps.placed(DetailKit.mesh(part, true), scale, Details.basis(axis, side), at);
    }

    /** Adds the quads of {@code m} to {@code out} under the tags {@code out} currently has. */
    private static void add(PartMesh out, MeshBuilder<?> m) {
        // The tags are read once. Every quad is retagged with them, replacing whatever tags it
        // carried.
        int tags = out.tags();
        for (MeshBuilder.Quad q : m.quads()) out.quads().add(q.withTags(tags));
    }

    /** {@code m} with every quad of {@code from} recoloured and refinished to {@code to}, in place. */
    private static Mesh recoloured(Mesh m, Finish from, Finish to, int colour) {
        List<MeshBuilder.Quad> quads = m.quads();
        for (int i = 0; i < quads.size(); i++) {
            MeshBuilder.Quad q = quads.get(i);
            // Matches finishes by identity and edits m's own quad list, so the returned mesh is m
            // itself.
            if (q.finish() == from) quads.set(i, q.withColor(colour).withFinish(to));
        }
        return m;
    }

    /** A uniform scale. */
    private static Vec3d uniform(double k) {
        return new Vec3d(k, k, k);
    }

    /** A placement turning by {@code angle} about {@code axis} through {@code pivot}. */
    static EngineModel.Placement about(Vec3d pivot, Vec3d axis, double angle) {
        Orientation r = Orientation.rotationVector(axis.normalized().scale(angle));
        // Offset is pivot − R·pivot, so R·pivot + offset = pivot and the pivot stays fixed while
        // everything else turns about it.
        return new EngineModel.Placement(pivot.subtract(r.rotate(pivot)), r);
    }

    // ── the hull ────────────────────────────────────────────────────────────────────────────────

    /** A channel's value, zero when the input does not carry it. */
    private static double value(Map<String, Double> in, String channel) {
        return in.getOrDefault(channel, 0.0);
    }

    /** The floor at station {@code x}: the keel plus the wall. */
    private static double floor(Context c, double x) {
        return c.s().point(x, 0.0).y() + c.wall();
    }

    /** The floor of a module's cabin at a point. */
    private static double floorAt(Context c, int module, double x, double z) {
        BodySurface s = c.s();
        BodyModuleDesign m = c.d().modules().get(Math.min(module, c.d().modules().size() - 1));
        if (m.open()) {
            // An open module's sole sits a little above the keel, kept between 0.45 and 0.05 below the sill.
            double sill = c.d().shape().modules().get(Math.min(module, c.d().modules().size() - 1)).sillM();
            double keel = s.point(x, 0.0).y();
            // The upper bound is applied last, so it wins when sill − 0.05 < keel + 0.12. Example:
            // sill 1.0 and keel 0.3 give max(0.42, 0.55) = 0.55, under the 0.95 cap.
            return Math.min(Math.max(keel + 0.12, sill - 0.45), sill - 0.05);
        }
        // Bisects for the angle where the hull's half-width reaches |z|.
        double lo = 0.0;
        double hi = Math.PI / 2.0;
        double target = Math.abs(z);
        // Even the side at π/2 is narrower than |z|, so the height there is used. The bisection
        // below assumes the half-width grows from angle 0 to π/2.
        if (Math.abs(s.point(x, hi).z()) < target) return s.point(x, hi).y() + c.wall();
        for (int it = 0; it < 30; it++) {
            double mid = 0.5 * (lo + hi);
            if (Math.abs(s.point(x, mid).z()) < target) lo = mid;
            else hi = mid;
        }
        // After 30 halvings the bracket is about 1.5e-9 rad wide. hi is the end whose half-width
        // reaches the target.
        return s.point(x, hi).y() + c.wall();
    }

    /** A seat's base: at the seat's station, no lower than the floor under its front and back. */
    private static Vec3d seatBase(Context c, BodyDesign.Seat seat, double halfWidth) {
        Vec3d at = seat.at();
        // Samples the floor 0.20 ahead of and 0.24 behind the station at the seat's outer edge,
        // and takes the higher of the two.
        double floor = Math.max(
                floorAt(c, seat.module(), at.x() + 0.20, Math.abs(at.z()) + halfWidth),
                floorAt(c, seat.module(), at.x() - 0.24, Math.abs(at.z()) + halfWidth));
        return new Vec3d(at.x() + 0.03, Math.max(at.y() - 0.27, floor), at.z());
    }

    /** Moves a seat inward until it clears the hull wall at several heights and depths. */
    private static Vec3d inboard(Context c, Vec3d base, double halfWidth, double tall) {
        double room = Double.POSITIVE_INFINITY;
        for (double up : new double[]{0.50, 0.75, 1.00}) {
            for (double back : new double[]{0.0, 0.30}) {
                // Takes the narrowest of six samples (three heights by two stations), less 0.03 of
                // clearance.
                room = Math.min(room, half(c, base.x() - back, base.y() + up * tall) - 0.03);
            }
        }
        double z = base.z();
        double excess = Math.abs(z) + halfWidth - room;
        // Also returns base unchanged when excess is NaN.
        if (!(excess > 0.0)) return base;
        // Pulls the seat in by the excess, but not past min(|z|, halfWidth), so its inner edge
        // stops at the centreline. Example: |z| 0.5, halfWidth 0.24, room 0.6 gives excess 0.14
        // and z 0.36. A seat at z 0 stays at 0 through signum.
        double moved = Math.max(Math.abs(z) - excess, Math.min(Math.abs(z), halfWidth));
        return new Vec3d(base.x(), base.y(), Math.signum(z) * moved);
    }

    /** The inner half-width of the hull at {@code (x, y)}, less the wall, never below 0.1. */
    private static double half(Context c, double x, double y) {
        BodySurface s = c.s();
        // The 0.1 floor keeps the width positive where the wall eats the whole hull.
        return Math.max(0.1, Math.abs(s.point(x, s.portAngle(x, y)).z()) - c.wall() - 0.01);
    }

    // ── seats ───────────────────────────────────────────────────────────────────────────────────

    private static final double SEAT_HALF = 0.24;
    private static final double SEAT_TALL = 0.80;

    /** The seats of every module. */
    private static void seats(Context c) {
        List<BodyDesign.Seat> seats = c.l().seats;
        // Marks seats already built as part of a car row, so a row is emitted once at its first
        // seat.
        boolean[] done = new boolean[seats.size()];
        for (int k = 0; k < seats.size(); k++) {
            if (done[k]) continue;
            BodyDesign.Seat seat = seats.get(k);
            BodyModuleDesign m = c.d().modules().get(Math.min(seat.module(), c.d().modules().size() - 1));
            BodyModuleDesign.Family family = m.kind().family;
            PartMesh out = c.in(seat.module());
            Vec3d at = seat.at();
            Vec3d base = seatBase(c, seat, 0.25);
            if (family == BodyModuleDesign.Family.CAR) {
                // Everything abreast at this station is one row. Three or more on a row become
                // one bench spanning the hull; otherwise each seat is a bucket.
                List<BodyDesign.Seat> row = new ArrayList<>();
                for (int j = k; j < seats.size(); j++) {
                    BodyDesign.Seat o = seats.get(j);
                    // Seats share a row only in the same module and at the same station to within
                    // 1e-6.
                    if (o.module() == seat.module() && Math.abs(o.at().x() - at.x()) < 1e-6) {
                        row.add(o);
                        done[j] = true;
                    }
                }
                if (row.size() >= 3) {
                    double lo = Double.POSITIVE_INFINITY;
                    double hi = Double.NEGATIVE_INFINITY;
                    for (BodyDesign.Seat o : row) {
                        lo = Math.min(lo, o.at().z());
                        hi = Math.max(hi, o.at().z());
                    }
                    // Adds 0.25 beyond each outer seat, capped at the hull's inner width. Example:
                    // seats at z −0.5, 0 and 0.5 give 1.5, a z scale of 1.5/1.3 ≈ 1.15. A width of
                    // 1.3 keeps the bench at catalogue size.
                    double width = Math.min(hi - lo + 0.5, 2.0 * half(c, at.x(), at.y()));
                    // This half-width makes |z| + halfWidth equal width/2, so the floor is sampled
                    // at the bench's outer edge.
                    Vec3d bench = seatBase(c, row.get(0), 0.5 * width - Math.abs(row.get(0).at().z()));
                    add(out, part(DetailKit.Part.BENCH_SEAT, new Vec3d(bench.x(), bench.y(), 0.5 * (lo + hi)),
                            Vec3d.Y, Vec3d.X, new Vec3d(1.0, 1.0, width / 1.3)));
                } else {
                    for (BodyDesign.Seat o : row) {
                        add(out, part(DetailKit.Part.CAR_SEAT, seatBase(c, o, 0.25), Vec3d.Y, Vec3d.X, uniform(1.0)));
                    }
                }
                continue;
            }
            done[k] = true;
            // Only closed modules are pulled inboard; car seats and open modules keep their
            // station.
            if (!m.open()) base = inboard(c, base, SEAT_HALF, SEAT_TALL);
            Mesh mesh;
            if (family == BodyModuleDesign.Family.BOAT && m.open()) {
                // An open boat's seat, upholstered in white leather.
                mesh = recoloured(part(DetailKit.Part.CAR_SEAT, base, Vec3d.Y, Vec3d.X, uniform(1.0)),
                        Finishes.FABRIC, Finishes.LEATHER, WHITE_LEATHER);
            } else if (m.kind() != BodyModuleDesign.Kind.COCKPIT && c.s().width(at.x()) >= 2.0) {
                // A broad cabin gets a cabin seat.
                mesh = part(DetailKit.Part.CABIN_SEAT, base, Vec3d.Y, Vec3d.X, uniform(1.0));
            } else {
                // The finish stays leather; only the colour changes.
                mesh = recoloured(part(DetailKit.Part.AIRCRAFT_SEAT, base, Vec3d.Y, Vec3d.X, uniform(1.0)),
                        Finishes.LEATHER, Finishes.LEATHER, SLATE_LEATHER);
            }
            add(out, mesh);
        }
    }

    // ── a car ───────────────────────────────────────────────────────────────────────────────────

    /** The seats abreast of the driver. */
    private static List<BodyDesign.Seat> frontRow(Context c, BodyDesign.Seat driver) {
        List<BodyDesign.Seat> row = new ArrayList<>();
        for (BodyDesign.Seat s : c.l().seats) {
            if (s.module() == driver.module() && Math.abs(s.at().x() - driver.at().x()) < 1e-6) row.add(s);
        }
        return row;
    }

    /**
     * A car's interior: a dash with a screen and a binnacle, a steering wheel, brake and throttle
     * pedals, a console with a gear lever between two front seats, a parcel shelf and wipers.
     * The wheel, pedals and wipers are moving pieces.
     */
    private static void car(Context c, BodyDesign.Seat driver) {
        BodySurface s = c.s();
        PartMesh out = c.cabin();
        Vec3d at = driver.at();
        double belt = c.l().belt;
        double floor = floor(c, at.x());
        BodyLayout.Dash dash = c.l().dash();
        if (dash == null) {
            double r = at.x() + 0.62;
            // Default dash: rear 0.62 ahead of the driver, front at the firewall 0.2 further on
            // but at least 0.15 deep, spanning belt − 0.30 to belt + 0.06.
            dash = new BodyLayout.Dash(r, Math.max(c.l().firewall(r + 0.2), r + 0.15), belt - 0.30, belt + 0.06);
        }
        double dashRear = dash.rearX();
        double dashFront = dash.frontX();
        double y0 = dash.bottomY();
        double y1 = belt + 0.02;
        double y2 = dash.topY();
        double hwRear = half(c, dashRear, belt - 0.10);
        double hwFront = half(c, dashFront, belt - 0.10);

        // The finish is shared state on out. It is saved here and restored after each slab, so
        // later geometry keeps its previous finish.
        Finish pen = out.finish();
        out.finish(Finishes.DASH_PLASTIC);
        // The dash: a wedge whose top runs from y1 at the rear to the dash top at the front.
        out.hexahedron(new Vec3d[]{
                new Vec3d(dashRear, y0, -hwRear), new Vec3d(dashRear, y0, hwRear),
                new Vec3d(dashFront, y0, hwFront), new Vec3d(dashFront, y0, -hwFront),
                new Vec3d(dashRear, y1, -hwRear), new Vec3d(dashRear, y1, hwRear),
                new Vec3d(dashFront, y2, hwFront), new Vec3d(dashFront, y2, -hwFront)
        }, DASH);
        // A rail along the dash's rear top edge and a screen below it.
        out.cylinder(new Vec3d(dashRear, y1 - 0.025, -hwRear), new Vec3d(dashRear, y1 - 0.025, hwRear),
                0.030, 0.030, 10, DASH);
        out.box(new Vec3d(dashRear - 0.006, y1 - 0.20, -0.13), new Vec3d(dashRear, y1 - 0.08, 0.13), SCREEN);
        out.finish(pen);

        // The binnacle on the dash ahead of the driver.
        add(out, part(DetailKit.Part.BINNACLE, new Vec3d(dashRear + 0.10, y1 - 0.005, at.z()), Vec3d.Y, Vec3d.X, uniform(1.0)));

        // The steering wheel, its axis pointing back toward the driver and tilted 23° up.
        Vec3d toward = new Vec3d(-Math.cos(Math.toRadians(23.0)), Math.sin(Math.toRadians(23.0)), 0.0);
        Vec3d wheel = new Vec3d(at.x() + 0.40, at.y() + 0.40, at.z());
        int piece = c.piece();
        // The wheel goes under its own piece number. Resetting to 0 afterwards keeps the following
        // geometry out of the moving piece.
        out.piece(piece);
        add(out, part(DetailKit.Part.STEERING_WHEEL, wheel, toward, Vec3d.Y, uniform(1.0)));
        out.piece(0);
        // Full steer of ±1 turns the wheel ∓2.5π, one and a quarter turns each way.
        c.moving().add(new Moving(piece,
                in -> about(wheel, toward, -Math.PI * 2.5 * steer(in))));

        // Brake and throttle pedals, hinged 0.28 above the pad.
        for (int k = 0; k < 2; k++) {
            boolean brake = k == 0;
            // The brake sits 0.02 and the throttle 0.17 across from the driver's centre, both 0.78
            // ahead.
            Vec3d pad = new Vec3d(at.x() + 0.78, floor + 0.06, at.z() + (brake ? 0.02 : 0.17));
            Vec3d pivot = pad.add(new Vec3d(0.0, 0.28, 0.0));
            int p = c.piece();
            out.piece(p);
            add(out, part(DetailKit.Part.PEDAL, pad, Vec3d.Y, Vec3d.X, new Vec3d(1.0, 1.0, brake ? 1.3 : 0.9)));
            out.piece(0);
            // Each pedal swings 0 to 0.25 rad about Z with its own channel, clamped to 0..1.
            c.moving().add(new Moving(p,
                    in -> about(pivot, Vec3d.Z, 0.25 * Math.clamp(value(in, brake ? "brake" : "throttle"), 0.0, 1.0))));
        }

        // A shift lever between two front seats, on a console that runs forward to the dash.
        List<BodyDesign.Seat> row = frontRow(c, driver);
        // Only a front row of exactly two seats gets the console and lever.
        if (row.size() == 2) {
            double z = 0.5 * (row.get(0).at().z() + row.get(1).at().z());
            out.finish(Finishes.DASH_PLASTIC);
            out.box(new Vec3d(at.x() - 0.15, floor, z - 0.11), new Vec3d(dashRear + 0.02, floor + 0.28, z + 0.11), CONSOLE);
            out.finish(pen);
            add(out, part(DetailKit.Part.GEAR_LEVER, new Vec3d(at.x() + 0.30, floor + 0.28, z), Vec3d.Y, Vec3d.X, uniform(1.0)));
        }

        // A centre slab from the floor up to the dash's foot.
        out.finish(Finishes.DASH_PLASTIC);
        out.box(new Vec3d(dashRear - 0.25, floor, -0.16), new Vec3d(dashFront, y0, 0.16), CONSOLE);
        out.finish(pen);

        parcelShelf(c, driver);
        wipers(c);
    }

    /**
     * A parcel shelf and its back panel between the rearmost seats of the driver's module and the
     * rear window, if the body has one and there is room.
     */
    private static void parcelShelf(Context c, BodyDesign.Seat driver) {
        BodyLayout.Opening rear = null;
        // If several rear windows are listed, the last one wins.
        for (BodyLayout.Opening o : c.l().openings) if (o.type() == BodyLayout.Type.REAR_WINDOW) rear = o;
        if (rear == null) return;
        double last = Double.POSITIVE_INFINITY;
        for (BodyDesign.Seat s : c.l().seats) {
            // The smallest station is the rearmost seat; the dash lies toward +x.
            if (s.module() == driver.module()) last = Math.min(last, s.at().x());
        }
        double back = last - 0.45;
        double belt = c.l().belt;
        double end = rear.x0() - 0.02;
        // Needs more than 0.05 between the back panel and the window end; otherwise no shelf is
        // built.
        if (!(back > end + 0.05)) return;
        PartMesh out = c.cabin();
        Finish pen = out.finish();
        out.finish(Finishes.DASH_PLASTIC);
        double floor = floor(c, back);
        double hb = half(c, back, 0.5 * (floor + belt));
        out.box(new Vec3d(back - 0.03, floor, -hb), new Vec3d(back, belt, hb), CONSOLE);
        double hs = Math.min(half(c, back, belt - 0.02), half(c, end, belt - 0.02));
        out.box(new Vec3d(end, belt - 0.02, -hs), new Vec3d(back, belt, hs), CONSOLE);
        out.finish(pen);
    }

    /** Steering input, falling back to rudder when there is no steer channel. */
    private static double steer(Map<String, Double> in) {
        // Tests the key rather than the value, so an explicit steer of 0 still beats rudder.
        return Math.clamp(in.containsKey("steer") ? value(in, "steer") : value(in, "rudder"), -1.0, 1.0);
    }

    /**
     * Two wipers on the central windscreen, if it is wide enough: blades lying on the glass that
     * turn about their roots with the wipe channel.
     */
    private static void wipers(Context c) {
        BodySurface s = c.s();
        BodyLayout.Opening screen = null;
        for (BodyLayout.Opening o : c.l().openings) {
            if (o.type() == BodyLayout.Type.WINDSHIELD && o.side() == 0) screen = o;
        }
        // No central windscreen, or one under 0.2 long, gets no wipers.
        if (screen == null || screen.x1() - screen.x0() < 0.2) return;
        double x = screen.x1() - 0.06;
        double lo = screen.loAt(x);
        double hi = screen.hiAt(x);
        double width = Math.abs(s.point(x, hi).z() - s.point(x, lo).z());
        // Two blades, rooted at -0.25 and 0.05 of the screen's width.
        for (double share : new double[]{-0.25, 0.05}) {
            // Roots the blades at z = −0.25·width and 0.05·width across the glass.
            double t = across(s, x, lo, hi, share * width);
            Vec3d n = s.normal(x, t);
            Vec3d pivot = s.point(x, t).add(n.scale(0.004));
            // Z with its normal component removed, so the blade lies in the glass. This relies on
            // n being unit length.
            Vec3d along = Vec3d.Z.subtract(n.scale(n.z())).normalized();
            // Capped at 0.55; a scale of length/0.55 leaves a 0.55 blade at catalogue size.
            double length = Math.min(0.55, 0.45 * width);
            // Turn the way that lifts the blade.
            Orientation probe = Orientation.rotationVector(n.scale(0.10));
            // Turns along by a probe 0.1 rad about n and picks the sign that raises y, so a
            // positive wipe lifts the blade.
            double sign = probe.rotate(along).y() > along.y() ? 1.0 : -1.0;
            int piece = c.piece();
            // The blade is its own piece, outside the cabin.
            c.cabin().piece(piece).levels(0, 1).cabin(false);
            add(c.cabin(), part(DetailKit.Part.WIPER, pivot, n, along,
                    new Vec3d(length / 0.55, 1.0, 1.0)));
            c.cabin().piece(0).levels(0, 0).cabin(true);
            c.moving().add(new Moving(piece,
                    in -> about(pivot, n, sign * Math.toRadians(95.0) * Math.clamp(value(in, "wipe"), 0.0, 1.0))));
        }
    }

    /** The angle between {@code lo} and {@code hi} at station {@code x} where the surface reaches {@code z}. */
    private static double across(BodySurface s, double x, double lo, double hi, double z) {
        double a = lo;
        double b = hi;
        // Sets which half to keep, so the bisection works whichever way z runs between lo and hi.
        // 40 halvings leave the bracket about 1e-12 of its width.
        boolean rising = s.point(x, hi).z() > s.point(x, lo).z();
        for (int it = 0; it < 40; it++) {
            double mid = 0.5 * (a + b);
            boolean outward = s.point(x, mid).z() < z;
            if (outward == rising) a = mid;
            else b = mid;
        }
        return 0.5 * (a + b);
    }

    // ── an aircraft ─────────────────────────────────────────────────────────────────────────────

    /**
     * An aircraft's instrument panel ahead of the front row, below the eye and any windshield over
     * it, with a glare shield on top. Each seat in the row gets gauges, rudder pedals, a yoke or a
     * stick and, with a rotor, a collective; without a rotor, two or more seats share a throttle
     * quadrant on a centre console.
     */
    private static void cockpit(Context c, BodyDesign.Seat driver) {
        BodySurface s = c.s();
        PartMesh out = c.cabin();
        List<BodyDesign.Seat> row = frontRow(c, driver);
        Vec3d at = driver.at();
        int module = Math.min(driver.module(), c.d().modules().size() - 1);
        double front = c.d().shape().moduleFrontX(module);
        // 0.95 ahead of the driver, but at least 0.05 behind the module's front.
        double xp = Math.min(at.x() + 0.95, front - 0.05);
        double floor = floor(c, xp);
        double eye = BodyLayout.eye(driver).y();
        // The panel stays below the eye and below any windshield spanning its station.
        double top = eye - 0.12;
        for (BodyLayout.Opening o : c.l().openings) {
            if (o.type() == BodyLayout.Type.WINDSHIELD && xp >= o.x0() && xp <= o.x1()) {
                double t = o.side() > 0 ? o.hiAt(xp) : o.loAt(xp);
                // Folds an angle past π onto its mirror below π and stays 0.03 under the glass.
                top = Math.min(top, s.point(xp, Math.min(t, 2.0 * Math.PI - t)).y() - 0.03);
            }
        }
        double bottom = floor + 0.35;
        // The panel is never shorter than 0.15, even if that pushes it above the eye limit.
        if (top - bottom < 0.15) top = bottom + 0.15;
        double hw = half(c, xp, 0.5 * (top + bottom));
        Finish pen = out.finish();
        out.finish(Finishes.DASH_PLASTIC);
        out.box(new Vec3d(xp - 0.05, bottom, -hw), new Vec3d(xp, top, hw), PANEL);
        // The glare shield on top of the panel.
        out.box(new Vec3d(xp - 0.13, top, -hw), new Vec3d(xp + 0.02, top + 0.03, hw), GLARE);
        out.finish(pen);

        // A rotorcraft gets collectives and no throttle quadrant.
        boolean rotor = c.d().modules().stream().anyMatch(m -> m.mast());
        for (BodyDesign.Seat seat : row) {
            Vec3d sat = seat.at();
            // Up to six gauges per seat, two rows of three, on the panel facing the seat.
            for (int g = 0; g < 6; g++) {
                double gz = sat.z() + (g % 3 - 1) * 0.10;
                // Columns sit at −0.10, 0 and +0.10 from the seat (g % 3 − 1). Integer g / 3 gives
                // two rows 0.10 apart.
                double gy = top - 0.09 - (g / 3) * 0.10;
                // Gauges that would sit within 0.04 of the panel's bottom are skipped.
                if (gy < bottom + 0.04) continue;
                add(out, part(DetailKit.Part.GAUGE, new Vec3d(xp - 0.05, gy, gz),
                        Vec3d.X.scale(-1.0), Vec3d.Z, uniform(1.0)));
            }

            // Rudder pedals on the floor ahead of the seat.
            Vec3d pedals = new Vec3d(Math.min(sat.x() + 0.85, xp - 0.12), floor(c, sat.x() + 0.85), sat.z());
            int pp = c.piece();
            out.piece(pp);
            add(out, part(DetailKit.Part.RUDDER_PEDALS, pedals, Vec3d.Y, Vec3d.X, uniform(1.0)));
            out.piece(0);
            Vec3d pivot = pedals.add(new Vec3d(0.05, 0.05, 0.0));
            c.moving().add(new Moving(pp,
                    in -> about(pivot, Vec3d.Y, -0.25 * Math.clamp(value(in, "rudder"), -1.0, 1.0))));

            // A yoke for a row of several seats without a rotor, a stick otherwise.
            if (!rotor && row.size() != 1) {
                Vec3d hub = new Vec3d(xp - 0.30, eye - 0.27, sat.z());
                int py = c.piece();
                out.piece(py);
                add(out, part(DetailKit.Part.YOKE, hub, Vec3d.X.scale(-1.0), Vec3d.Z, uniform(1.0)));
                out.piece(0);
                c.moving().add(new Moving(py, in -> {
                    EngineModel.Placement turned = about(hub, Vec3d.X, 1.05 * Math.clamp(value(in, "roll"), -1.0, 1.0));
                    // Roll turns the yoke ±1.05 rad about X. Positive pitch also slides it 0.06
                    // toward −x.
                    return new EngineModel.Placement(turned.offset().add(new Vec3d(-0.06 * Math.clamp(value(in, "pitch"), -1.0, 1.0), 0.0, 0.0)), turned.rotation());
                }));
            } else {
                Vec3d foot = new Vec3d(sat.x() + 0.35, floor(c, sat.x() + 0.35), sat.z());
                int ps = c.piece();
                out.piece(ps);
                add(out, part(DetailKit.Part.STICK, foot, Vec3d.Y, Vec3d.X, uniform(1.0)));
                out.piece(0);
                c.moving().add(new Moving(ps, in -> {
                    // Pitch about Z is composed with roll about X, 0.25 rad each, pivoting at the
                    // stick's foot.
                    Orientation r = Orientation.rotationVector(Vec3d.Z.scale(0.25 * Math.clamp(value(in, "pitch"), -1.0, 1.0)))
                            .multiply(Orientation.rotationVector(Vec3d.X.scale(0.25 * Math.clamp(value(in, "roll"), -1.0, 1.0))));
                    return new EngineModel.Placement(foot.subtract(r.rotate(foot)), r);
                }));
            }

            if (rotor) {
                Vec3d pivot2 = new Vec3d(sat.x() - 0.12, sat.y() - 0.05, sat.z() - 0.30);
                int pc = c.piece();
                out.piece(pc);
                add(out, part(DetailKit.Part.COLLECTIVE, pivot2, Vec3d.Y, Vec3d.X, uniform(1.0)));
                out.piece(0);
                // The collective sits 0.30 toward −z of the seat and lifts 0 to 0.35 rad.
                c.moving().add(new Moving(pc, in -> about(pivot2, Vec3d.Z, 0.35 * Math.clamp(value(in, "collective"), 0.0, 1.0))));
            }
        }

        // A centre console and a throttle quadrant between two seats.
        if (!rotor && row.size() >= 2) {
            // Centred midway between the first and last seats of the row.
            double z = 0.5 * (row.get(0).at().z() + row.get(row.size() - 1).at().z());
            double px = xp - 0.20;
            out.finish(Finishes.DASH_PLASTIC);
            out.box(new Vec3d(px - 0.08, floor(c, px), z - 0.07), new Vec3d(px + 0.08, bottom + 0.05, z + 0.07), CONSOLE);
            out.finish(pen);
            add(out, part(DetailKit.Part.THROTTLE_QUADRANT, new Vec3d(px, bottom + 0.05, z), Vec3d.Y, Vec3d.X, uniform(1.0)));
        }
    }

    // ── a helm ──────────────────────────────────────────────────────────────────────────────────

    /**
     * A helm: a console ahead of the driver carrying two gauges, a gear lever and a wheel that
     * turns with the rudder.
     */
    private static void helm(Context c, BodyDesign.Seat driver) {
        BodySurface s = c.s();
        PartMesh out = c.shown();
        Vec3d at = driver.at();
        // The sole is taken on the centreline, 0.55 ahead of the driver.
        double sole = floorAt(c, driver.module(), at.x() + 0.55, 0.0);
        double x0 = at.x() + 0.42;
        double x1 = at.x() + 0.72;
        double y1 = sole + 0.82;
        Finish pen = out.finish();
        out.finish(Finishes.GFRP);
        out.hexahedron(new Vec3d[]{
                new Vec3d(x0, sole, at.z() - 0.28), new Vec3d(x0, sole, at.z() + 0.28),
                new Vec3d(x1, sole, at.z() + 0.28), new Vec3d(x1, sole, at.z() - 0.28),
                new Vec3d(x0 + 0.08, y1, at.z() - 0.26), new Vec3d(x0 + 0.08, y1, at.z() + 0.26),
                new Vec3d(x1, y1 + 0.06, at.z() + 0.26), new Vec3d(x1, y1 + 0.06, at.z() - 0.26)
        }, HELM_CONSOLE);
        out.finish(pen);
        // The fittings go on levels 0 to 1; the pens are restored afterwards.
        int levels = out.tags();
        out.levels(0, 1);
        for (int g = -1; g <= 1; g += 2) {
            add(out, part(DetailKit.Part.GAUGE, new Vec3d(x0 + 0.13, y1 - 0.02, at.z() + 0.09 * g),
                    new Vec3d(-0.6, 0.8, 0.0), Vec3d.Z, uniform(1.0)));
        }
        add(out, part(DetailKit.Part.GEAR_LEVER, new Vec3d(x0 + 0.22, y1 + 0.03, at.z() + 0.20), Vec3d.Y, Vec3d.X, uniform(0.8)));
        // The wheel, its axis tilted back and up toward the driver.
        Vec3d toward = new Vec3d(-0.8, 0.6, 0.0).normalized();
        Vec3d wheel = new Vec3d(x0 + 0.02, sole + 0.72, at.z() - 0.05);
        int piece = c.piece();
        out.piece(piece);
        add(out, part(DetailKit.Part.HELM_WHEEL, wheel, toward, Vec3d.Y, uniform(1.0)));
        out.piece(0);
        out.pens(pen, levels);
        c.moving().add(new Moving(piece,
                in -> about(wheel, toward, -Math.PI * Math.clamp(value(in, "rudder"), -1.0, 1.0))));
    }
}
