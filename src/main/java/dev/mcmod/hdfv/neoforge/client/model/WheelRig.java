package dev.mcmod.hdfv.neoforge.client.model;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.aerocore.api.vehicle.part.LegPart;
import dev.mcmod.aerocore.api.wheel.Suspension;
import dev.mcmod.aerocore.api.wheel.kinematics.Hardpoints;
import dev.mcmod.aerocore.api.wheel.kinematics.KinematicTable;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.part.wheel.HardpointsDesign;
import dev.mcmod.hdfv.part.wheel.LandingGearDesign;
import dev.mcmod.hdfv.part.wheel.StrutDesign;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The moving pieces of a wheel assembly, each with a pose computed from the live compression,
 * steer, spin and fold state. Every piece's quads are tagged with its piece id, so whatever draws
 * the mesh can place each piece by {@link Built#pose}.
 */
public final class WheelRig {
    private WheelRig() {}

    /** The moving state the poses read. */
    public record State(double[] compression, double[] steer, double[] spin, double folded) {}

    /** A piece's placement: its rest point {@code at} moved to {@code to}, turned, and stretched in the frame {@code from}. */
    public record Pose(Vec3d to, Orientation turn, double stretch, Orientation from, Vec3d at) {
        /**
         * A rigid pose has no stretch, so its frame is the identity.
         */
        static Pose rigid(Vec3d to, Orientation turn, Vec3d at) {
            return new Pose(to, turn, 1, Orientation.IDENTITY, at);
        }
        /**
         * This rotates the target point about the origin and composes the turn. Stretch, frame and
         * rest point are unchanged.
         */
        Pose turned(Orientation r) { return new Pose(r.rotate(to), r.multiply(turn), stretch, from, at); }
    }

    interface Point { Vec3d at(State s); }
    interface Motion { Pose at(State s); }

    /**
     * A part's mesh and its motions, numbered: piece {@code n+1} is {@code motions.get(n)}.
     */
    public record Built(PartMesh mesh, List<Motion> motions) {
        /**
         * Piece 0 or an id past the last motion makes get throw.
         */
        public Pose pose(int piece, State s) { return motions.get(piece - 1).at(s); }
    }

    /** Collects pieces into one mesh; a still builder draws everything without pieces or motions. */
    private static final class Builder {
        final PartMesh mesh = new PartMesh();
        final List<Motion> motions = new ArrayList<>();
        final State rest;
        final boolean still;
        Builder(State rest) { this(rest, false); }
        Builder(State rest, boolean still) {
            this.rest = rest;
            this.still = still;
        }

        /**
         * Draw a piece and record its motion. A near piece is drawn at levels 0.
         */
        void piece(Consumer<PartMesh> draw, Motion motion, boolean near) {
            // A still builder adds no piece stamps and records no motions, so only its mesh is
            // meaningful.
            if (still) {
                draw.accept(mesh);
                return;
            }
            int tags = mesh.tags();
            int from = mesh.quads().size();
            // Ids start at 1 and follow the motion list, matching Built.pose's piece - 1 index.
            int id = motions.size() + 1;
            mesh.piece(id);
            if (near) mesh.levels(0, 0);
            draw.accept(mesh);
            mesh.pens(mesh.finish(), tags);
            // Tag every quad of the piece with its id, whatever the draw left the stamp at.
            int shift = Integer.numberOfTrailingZeros(0x0FF00000);
            for (int q = from; q < mesh.quads().size(); q++) {
                MeshBuilder.Quad k = mesh.quads().get(q);
                // & binds tighter than |, so this clears bits 20 to 27 and then ORs in the id. The
                // piece field is 8 bits wide, so ids 1 to 255 fit.
                if (k.piece() != id) mesh.quads().set(q, k.withTags(k.tags() & 0xF00FFFFF | id << shift));
            }
            motions.add(motion);
        }

        /** An arm swinging in the plane normal to {@code axis} through {@code pivot}, following {@code end}. */
        void arm(Consumer<PartMesh> draw, Vec3d pivot, Vec3d axis, Point end, boolean near) {
            Vec3d a = axis.normalized();
            Vec3d e0 = flat(end.at(rest).subtract(pivot), a);
            piece(draw, s -> {
                Vec3d e1 = flat(end.at(s).subtract(pivot), a);
                // This is a signed angle in the plane normal to a. With e0 along X, e1 along Y and
                // a along Z it gives +π/2. If the end lies on the axis, both flattened vectors are
                // zero, atan2(0, 0) is 0, and the arm stays at rest.
                double angle = Math.atan2(e0.cross(e1).dot(a), e0.dot(e1));
                return Pose.rigid(pivot, Orientation.rotationVector(a.scale(angle)), pivot);
            }, near);
        }

        /**
         * A link between two moving points: it follows {@code a} and points at {@code b}, and
         * stretches with their distance when {@code stretch} is set. The side vector is fixed at
         * rest so the link keeps its roll.
         */
        void link(Consumer<PartMesh> draw, Point a, Point b, boolean stretch, boolean near) {
            Vec3d a0 = a.at(rest);
            Vec3d d0 = b.at(rest).subtract(a0);
            // The clamp keeps the stretch ratio l1 / l0 finite when the rest endpoints coincide.
            double l0 = Math.max(d0.length(), 1.0e-6);
            // X is the side vector unless the link lies within about 26° of X (|x| ≥ 0.9), where Z
            // is used instead, so the basis never degenerates at rest.
            Vec3d side = side(d0);
            Orientation r0 = Details.basis(d0, side);
            // At rest, basis(d0, side) times back is the identity, so the piece stays where it was
            // drawn. back is also the frame the stretch acts in.
            Orientation back = r0.inverse();
            piece(draw, s -> {
                Vec3d a1 = a.at(s);
                Vec3d d1 = b.at(s).subtract(a1);
                double l1 = d1.length();
                // With the endpoints coincident there is no direction, so the link only
                // translates.
                if (l1 < 1.0e-6) return Pose.rigid(a1, Orientation.IDENTITY, a0);
                return new Pose(a1, Details.basis(d1, side), stretch ? l1 / l0 : 1, back, a0);
            }, near);
        }

        Built built() { return new Built(mesh, List.copyOf(motions)); }
    }

    /**
     * This removes v's component along axis, which must be a unit vector. For example, v (1, 2, 3)
     * with axis Y gives (1, 0, 3).
     */
    private static Vec3d flat(Vec3d v, Vec3d axis) { return v.subtract(axis.scale(v.dot(axis))); }
    private static Vec3d side(Vec3d d) { return Math.abs(d.normalized().x()) < 0.9 ? Vec3d.X : Vec3d.Z; }

    /** The wheel pair of an axle, every kinematic piece tracking its corner's state. */
    public static Built axle(AxleDesign d) {
        double c0 = d.suspension().designCompressionM();
        // Both corners sit at design compression, with no steer or spin, and unfolded.
        State rest = new State(new double[]{c0, c0}, new double[]{0, 0}, new double[]{0, 0}, 0);
        Builder b = new Builder(rest);

        // Body-fixed parts of the axle.
        b.mesh.add(WheelModel.fixed(d, null), Orientation.IDENTITY, Vec3d.ZERO);

        // Build each wheel mesh once, mirrored for the left side, and share it between the corners.
        PartMesh stillR = WheelModel.still(d.tyre(), d.wheel(), d.brake(), null, false);
        PartMesh turningR = WheelModel.turning(d.tyre(), d.wheel(), d.brake(), null, false);
        PartMesh stillL = WheelModel.mirroredZ(stillR);
        PartMesh turningL = WheelModel.mirroredZ(turningR);

        // Left (index 0) is built before right, so the left corner's pieces take the lower ids.
        for (int side : new int[]{-1, 1}) {
            corner(b, d, side, side < 0 ? stillL : stillR, side < 0 ? turningL : turningR);
        }
        return b.built();
    }

    private static int index(int side) { return side < 0 ? 0 : 1; }

    /**
     * One corner's moving pieces: knuckle, wheel, and the links between body and knuckle, in the
     * axle's local frame. The side's sign mirrors the layout across Z.
     */
    private static void corner(Builder b, AxleDesign d, int side, PartMesh still, PartMesh turning) {
        // A solved kinematic table, when present, drives the corner instead of the templates.
        KinematicTable table = table(d);
        if (table != null) {
            hardpointCorner(b, d, table, side, still, turning, null);
            return;
        }
        int i = index(side);
        // The opposite corner's index, read by shared points.
        int o = 1 - i;
        double c0 = d.suspension().designCompressionM();
        double half = d.layout().trackM() / 2;
        double y0 = -d.layout().hubDropM();
        double s = side;
        Vec3d hub0 = WheelModel.hub(d, side, c0);
        double rw = d.wheel().widthM();
        // The knuckle seat is 0.03 inboard of the wheel's inner face. For a track of 1.6 and wheel
        // width 0.2 that is 0.8 − 0.1 − 0.03 = 0.67.
        double zk = s * (half - 0.5 * rw + 0.03 - 0.06);
        Vec3d k0 = new Vec3d(0, hub0.y(), zk); // knuckle seat under the rest hub
        Suspension.Type type = d.suspension().layout();

        // A point rising with this corner's compression.
        Function<Vec3d, Point> up = anchor -> st -> anchor.add(new Vec3d(0, st.compression()[i] - c0, 0));

        // A point on the knuckle: rises with compression and turns with steer about the knuckle seat.
        Function<Vec3d, Point> steered = anchor -> st -> {
            double dy = st.compression()[i] - c0;
            Vec3d k1 = k0.add(new Vec3d(0, dy, 0));
            return k1.add(Orientation.rotationVector(Vec3d.Y.scale(st.steer()[i]))
                    .rotate(anchor.add(new Vec3d(0, dy, 0)).subtract(k1)));
        };
        // A point rising with a weighted mix of this corner's and the opposite corner's compression.
        BiFunction<Vec3d, double[], Point> shared = (anchor, w) -> st -> anchor.add(new Vec3d(0, w[0] * (st.compression()[i] - c0) + w[1] * (st.compression()[o] - c0), 0));

        // Knuckle: rises with compression and turns with steer.
        Motion knuckle = st -> {
            double dy = st.compression()[i] - c0;
            Vec3d k1 = k0.add(new Vec3d(0, dy, 0));
            return Pose.rigid(k1, Orientation.rotationVector(Vec3d.Y.scale(st.steer()[i])), k0);
        };
        b.piece(m -> m.add(still, Orientation.IDENTITY, hub0), knuckle, false);

        // Wheel: follows the knuckle and spins about its axle.
        b.piece(m -> m.add(turning, Orientation.IDENTITY, hub0), st -> {
            double dy = st.compression()[i] - c0;
            Vec3d k1 = k0.add(new Vec3d(0, dy, 0));
            Orientation steer = Orientation.rotationVector(Vec3d.Y.scale(st.steer()[i]));
            Vec3d hub = k1.add(steer.rotate(hub0.add(new Vec3d(0, dy, 0)).subtract(k1)));
            // Spin about -Z is applied in the wheel's own frame, then steer.
            return Pose.rigid(hub, steer.multiply(Orientation.rotationVector(Vec3d.Z.scale(-st.spin()[i]))), hub0);
        }, false);

        // Upright block for independent layouts.
        if (!type.solid()) b.piece(m -> m.box(new Vec3d(-0.040, hub0.y() - 0.13, zk - 0.03), new Vec3d(0.040, hub0.y() + 0.15, zk + 0.03), 0xFF6A6E73), knuckle, false);

        switch (type) {
            case MACPHERSON -> {
                Vec3d low = k0.add(new Vec3d(0, -0.120, 0)), base = k0.add(new Vec3d(-0.010, 0.120, -s * 0.020));
                Vec3d top = new Vec3d(-0.030, y0 + 0.62, s * (half - 0.24));
                Vec3d f = new Vec3d(0.180, y0 - 0.10, s * (half - 0.42)), r = new Vec3d(-0.200, y0 - 0.10, s * (half - 0.42));
                b.arm(m -> WheelModel.aArm(m, low, f, r, 0.016, 0xFF34373B), f, r.subtract(f), up.apply(low), true);
                // The strut base sits on the knuckle and steers with it.
                coilover(b, steered.apply(base), st -> top, 0.36, 0.040, 0.075);
            }
            case DOUBLE_WISHBONE, MULTI_LINK -> {
                Vec3d lowK = k0.add(new Vec3d(0, -0.120, 0)), upK = k0.add(new Vec3d(0, 0.140, 0));
                Vec3d lf = new Vec3d(0.200, y0 - 0.10, s * (half - 0.46)), lr = new Vec3d(-0.200, y0 - 0.10, s * (half - 0.46));
                Vec3d uf = new Vec3d(0.140, y0 + 0.20, s * (half - 0.38)), ur = new Vec3d(-0.140, y0 + 0.20, s * (half - 0.38));
                if (type == Suspension.Type.MULTI_LINK) {
                    // One link per body mount, each meeting the upper or lower knuckle point.
                    for (Vec3d j : new Vec3d[]{lf, lr, uf, ur}) {
                        Vec3d owner = j.y() > y0 ? upK : lowK;
                        // Mounts above y0 meet the upper knuckle point. The knuckle end only rises
                        // with travel and ignores steer.
                        b.link(m -> m.cylinder(owner, j, 0.011, 0.011, 8, 0xFF34373B), up.apply(owner), st -> j, true, true);
                    }
                    Vec3d toe = k0.add(new Vec3d(-0.120, -0.040, 0)), toeBod = new Vec3d(-0.240, y0 - 0.020, s * (half - 0.44));
                    b.link(m -> m.cylinder(toe, toeBod, 0.009, 0.009, 8, 0xFF34373B), steered.apply(toe), st -> toeBod, true, true);
                } else {
                    b.arm(m -> WheelModel.aArm(m, lowK, lf, lr, 0.016, 0xFF34373B), lf, lr.subtract(lf), up.apply(lowK), true);
                    b.arm(m -> WheelModel.aArm(m, upK, uf, ur, 0.013, 0xFF34373B), uf, ur.subtract(uf), up.apply(upK), true);
                }
                // The seat sits 35% of the way from the lower ball toward the arm's pivot line, so
                // it moves about 65% of the ball's travel. That is the weight 0.65 below.
                Vec3d seat = lowK.add(lf.add(lr).scale(0.5).subtract(lowK).scale(0.35));
                coilover(b, shared.apply(seat, new double[]{0.65, 0}), st -> new Vec3d(0, y0 + 0.42, s * (half - 0.40)), 0.30, 0.035, 0.060);
            }
            case TRAILING_ARM, SEMI_TRAILING_ARM -> {
                Vec3d pivot = type == Suspension.Type.TRAILING_ARM ? new Vec3d(0.45, y0 + 0.04, s * (half - 0.20)) : new Vec3d(0.38, y0 + 0.04, s * (half - 0.48));
                Vec3d end = k0.add(new Vec3d(0, -0.02, 0));
                // The axis is horizontal and perpendicular to the arm, so the arm swings in the
                // vertical plane that contains it.
                b.arm(m -> WheelModel.beam(m, end, pivot, 0.05, 0.035, 0xFF34373B), pivot, end.subtract(pivot).cross(Vec3d.Y), up.apply(end), false);
                // The seat is 25% of the way toward the pivot, so it moves 75% of the end's
                // travel, the weight 0.75 below.
                Vec3d seat = end.add(pivot.subtract(end).scale(0.25));
                coilover(b, shared.apply(seat, new double[]{0.75, 0}), st -> new Vec3d(seat.x() - 0.03, y0 + 0.38, seat.z()), 0.28, 0.035, 0.060);
            }
            case SWING_AXLE -> {
                Vec3d inner = new Vec3d(0, y0, s * 0.09);
                // The swing axle pivots about X at its inner end.
                b.arm(m -> m.cylinder(inner, k0, 0.030, 0.035, 12, 0xFF34373B), inner, Vec3d.X, up.apply(k0), false);
                coilover(b, up.apply(k0.add(new Vec3d(0, 0.06, -s * 0.05))), st -> new Vec3d(0, y0 + 0.42, s * (half - 0.20)), 0.28, 0.035, 0.065);
            }
            case TWIST_BEAM -> {
                Vec3d pivot = new Vec3d(0.45, y0 + 0.04, s * (half - 0.22));
                Vec3d end = k0.add(new Vec3d(0, -0.02, 0));
                b.arm(m -> WheelModel.beam(m, end, pivot, 0.05, 0.035, 0xFF34373B), pivot, end.subtract(pivot).cross(Vec3d.Y), up.apply(end), false);
                // Half of the torsion crossmember, from this arm to the centre.
                Vec3d on = end.add(pivot.subtract(end).scale(0.3));
                Vec3d mid = new Vec3d(on.x(), on.y(), 0);
                // The arm end moves 70% of its corner's travel. The centre point gets 0.35 from
                // each corner, the mean of the two 0.7 shares.
                b.link(m -> WheelModel.beam(m, on, mid, 0.045, 0.060, 0xFF34373B), shared.apply(on, new double[]{0.7, 0}), shared.apply(mid, new double[]{0.35, 0.35}), true, false);
                coilover(b, up.apply(end.add(new Vec3d(-0.02, 0.04, -s * 0.06))), st -> new Vec3d(-0.05, y0 + 0.36, s * (half - 0.30)), 0.26, 0.035, 0.060);
            }
            // Rigid axle: points on the beam rise with a mix of both corners' compression.
            case SOLID_PANHARD, SOLID_WATT, SOLID_LEAF -> {
                Vec3d mine = hub0; // this side's end of the axle tube
                Vec3d centre = new Vec3d(0, hub0.y(), 0);
                boolean driven = d.differential().driven();
                b.link(m -> m.cylinder(mine.add(new Vec3d(0, 0, -s * 0.06)), centre, 0.040, 0.045, 14, driven ? 0xFF4B4E53 : 0xFF34373B),
                        up.apply(mine.add(new Vec3d(0, 0, -s * 0.06))), shared.apply(centre, new double[]{0.5, 0.5}), true, false);
                // The differential housing is drawn once, by one side, riding the axle's mean travel.
                if (driven && side > 0) b.piece(m -> m.lathe(centre.add(new Vec3d(-0.13, 0, 0)), centre.add(new Vec3d(0.15, 0, 0)), new double[]{0, 0, 0.2, 0.5, 0.8, 1.0, 1.0}, new double[]{0, 0.12, 0.15, 0.16, 0.12, 0.06, 0}, null, 28, 0xFF4B4E53, false),
                        st -> Pose.rigid(centre.add(new Vec3d(0, 0.5 * (st.compression()[0] + st.compression()[1]) - c0, 0)), Orientation.IDENTITY, centre), false);
                double zs = s * (half - 0.32);
                // A point on a rigid beam moves by linear interpolation between the two ends at
                // plus and minus half. For half 0.8, zs is 0.48, share is 0.4 and w is {0.8, 0.2}.
                // The weights always sum to 1.
                double share = (half - Math.abs(zs)) / half;
                Vec3d onAxle = new Vec3d(0, hub0.y(), zs);
                double[] w = {1.0 - 0.5 * share, 0.5 * share};
                if (type == Suspension.Type.SOLID_LEAF) {
                    b.piece(m -> WheelModel.leafPack(m, onAxle, y0, 0xFF2F62A6), st -> {
                        double dy = w[0] * (st.compression()[i] - c0) + w[1] * (st.compression()[o] - c0);
                        return Pose.rigid(onAxle.add(new Vec3d(0, dy, 0)), Orientation.IDENTITY, onAxle);
                    }, true);
                    Vec3d damperTop = new Vec3d(0.16, y0 + 0.30, zs * 0.95), low = onAxle.add(new Vec3d(0.12, 0.02, 0));
                    b.link(m -> m.cylinder(low, damperTop, 0.022, 0.022, 10, 0xFF26292D), shared.apply(low, w), st -> damperTop, true, true);
                } else {
                    coilover(b, shared.apply(onAxle.add(new Vec3d(0, 0.04, 0)), w), st -> new Vec3d(0, y0 + 0.38, zs), 0.30, 0.040, 0.075);
                    Vec3d linkLow = onAxle.add(new Vec3d(0, -0.05, 0)), linkBod = new Vec3d(0.55, y0 - 0.02, zs);
                    b.link(m -> m.cylinder(linkLow, linkBod, 0.016, 0.016, 8, 0xFF34373B), shared.apply(linkLow, w), st -> linkBod, true, true);
                    // The lateral locator is drawn once, by the right corner, which is built
                    // second.
                    if (side > 0) {
                        if (type == Suspension.Type.SOLID_PANHARD) {
                            Vec3d onOther = new Vec3d(-0.08, onAxle.y() + 0.05, -zs), fixed = new Vec3d(-0.08, y0 + 0.10, zs + s * 0.05);
                            // onOther lies at -zs, on the opposite end of the axle, so the weights
                            // are swapped.
                            b.link(m -> m.cylinder(onOther, fixed, 0.015, 0.015, 8, 0xFF34373B), shared.apply(onOther, new double[]{w[1], w[0]}), st -> fixed, true, true);
                        } else {
                            Vec3d pivot = new Vec3d(-0.15, hub0.y(), 0);
                            // Watt's linkage: the centre pivot rides the axle's mean travel; its
                            // two links run from the pivot ends to the body.
                            b.piece(m -> m.cylinder(pivot.add(new Vec3d(0, 0.08, 0)), pivot.add(new Vec3d(0, -0.08, 0)), 0.020, 0.020, 8, 0xFF34373B),
                                    st -> Pose.rigid(pivot.add(new Vec3d(0, 0.5 * (st.compression()[0] + st.compression()[1]) - c0, 0)), Orientation.IDENTITY, pivot), true);
                            for (int k = -1; k <= 1; k += 2) {
                                Vec3d end = pivot.add(new Vec3d(0, 0.08 * k, 0));
                                // The upper pivot end (k > 0) links to the body at -zs and the
                                // lower end at zs. Both ends ride the mean travel, like the pivot.
                                Vec3d owned = new Vec3d(-0.15, y0 + 0.08 * k, k > 0 ? -zs : zs);
                                b.link(m -> m.cylinder(end, owned, 0.013, 0.013, 8, 0xFF34373B), shared.apply(end, new double[]{0.5, 0.5}), st -> owned, true, true);
                            }
                        }
                    }
                }
            }
            default -> {}
        }

        // Driveshaft with CV joints, from the differential to the rising hub.
        if (d.differential().driven() && !type.solid()) {
            Vec3d inner = new Vec3d(0, y0, s * (d.differential().transverse() ? 0.10 : 0.14));
            Vec3d outer = new Vec3d(0, hub0.y(), zk - s * 0.020);
            // The inner joint is fixed. The outer end only rises with travel and does not steer.
            b.link(m -> {
                m.cylinder(inner, outer, 0.014, 0.014, 10, 0xFF5C6066);
                Vec3d dir = outer.subtract(inner).normalized();
                m.cylinder(inner, inner.add(dir.scale(0.10)), 0.045, 0.020, 12, 0xFF111214);
                m.cylinder(outer, outer.subtract(dir.scale(0.10)), 0.045, 0.020, 12, 0xFF111214);
            }, st -> inner, up.apply(outer), true, true);
        }

        // Steering tie rod: from the body-fixed rack end to the knuckle's steer arm.
        if (d.layout().steered()) {
            // The rack end sits at least 0.29 from the centreline.
            double end = Math.max(half - 0.42, 0.20) + 0.09;
            Vec3d rack = new Vec3d(-0.14, y0 + 0.05, s * end);
            Vec3d arm = k0.add(new Vec3d(-0.14, 0.02, -s * 0.03));
            b.link(m -> m.cylinder(rack, arm, 0.011, 0.011, 8, 0xFFD9DDE1), st -> rack, steered.apply(arm), true, true);
        }

        // Anti-roll bar, when stiffness is given: a fixed bar end and a drop link to the rising corner.
        if (d.layout().antiRollNPerM() > 0) {
            double x = type.solid() ? -0.25 : 0.18, inner = Math.max(half - 0.45, 0.20);
            // The tip lies 0.2 toward centre in X, at -0.02 for x 0.18 and -0.05 for x -0.25. The
            // 1.0e-9 keeps signum from returning 0 at x = 0.
            Vec3d bend = new Vec3d(x, y0 - 0.06, s * inner), tip = new Vec3d(x - 0.200 * Math.signum(x + 1.0e-9), y0 - 0.06, s * inner);
            b.mesh.cylinder(bend, tip, 0.012, 0.012, 8, 0xFF222427); // fixed bar end
            Vec3d low = new Vec3d(tip.x(), hub0.y() - 0.08, s * (inner + 0.03));
            b.link(m -> m.cylinder(tip, low, 0.008, 0.008, 8, 0xFFD9DDE1), st -> tip, up.apply(low), true, true);
        }
    }

    /**
     * The solved kinematic table driving this axle, or null when the axle has no hardpoints, is
     * a solid axle, or its kinematics fail to solve.
     */
    static KinematicTable table(AxleDesign d) {
        // Only HARDPOINTS mode on an independent layout uses the table.
        if (d.hardpoints() != null && d.hardpoints().mode() == HardpointsDesign.Mode.HARDPOINTS && !d.suspension().layout().solid()) {
            try {
                // Any RuntimeException from solving sends the corner back to the template layout.
                return d.kinematics();
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The links of one hardpoint corner at rest, drawn as a still mesh without wheels, driveshaft
     * or anti-roll bar. Null when the axle has no solved table.
     */
    public static PartMesh hardpointLinks(AxleDesign d, int side, String highlight) {
        KinematicTable table = table(d);
        if (table == null) return null;
        double c0 = d.suspension().designCompressionM();
        Builder b = new Builder(new State(new double[]{c0, c0}, new double[]{0, 0}, new double[]{0, 0}, 0), true);
        hardpointCorner(b, d, table, side, null, null, highlight);
        return b.mesh;
    }

    private static Vec3d mirror(Vec3d v) { return new Vec3d(v.x(), v.y(), -v.z()); }
    /**
     * Conjugating a rotation by the Z reflection keeps its Z component and negates X and Y,
     * because a rotation axis is a pseudovector. This maps the right-side table's upright turns
     * onto the left.
     */
    private static Orientation mirror(Orientation q) { return new Orientation(q.w(), -q.x(), -q.y(), q.z()); }

    /**
     * One corner from the solved table: the wheel (when given) and every link, each point riding
     * the measured upright. The table is for the right side; the left mirrors it across Z. With
     * no wheel meshes only the links are drawn.
     */
    private static void hardpointCorner(Builder b, AxleDesign d, KinematicTable t, int side, PartMesh still, PartMesh turning, String highlight) {
        int i = index(side);
        double c0 = d.suspension().designCompressionM(), y0 = -d.layout().hubDropM(), s = side;
        Hardpoints hp = t.hardpoints();
        KinematicTable.Sample rest = t.at(c0);
        boolean steered = d.layout().steered();
        // Highlighted hardpoints draw arms and upright in orange.
        int armColour = "hardpoints".equals(highlight) ? 0xFFFFA53A : 0xFF34373B;
        int knuckleColour = "hardpoints".equals(highlight) ? 0xFFFFA53A : 0xFF6A6E73;
        Function<Vec3d, Vec3d> at = side < 0 ? WheelRig::mirror : p -> p;
        Vec3d kLow, kHigh; // the steer axis, from the table's hardpoints
        switch (hp) {
            case Hardpoints.DoubleWishbone w -> { kLow = w.lowerBall(); kHigh = w.upperBall(); }
            case Hardpoints.MacPherson m -> { kLow = m.lowerBall(); kHigh = m.strutTop(); }
            // Layouts without ball joints get a vertical steer axis 0.10 below and 0.08 inboard of
            // the table hub.
            default -> { kLow = hp.hub().add(new Vec3d(0, -0.10, -0.08)); kHigh = kLow.add(Vec3d.Y); }
        }
        Vec3d k0 = at.apply(kLow);
        Vec3d hub0 = at.apply(rest.hub());

        // The measured upright as a function of compression: its rotation relative to rest, and
        // the steer-axis point carried along by the measured hub.
        record Upright(Vec3d pivot, Orientation turn) {}
        Function<State, Upright> upright = st -> {
            KinematicTable.Sample now = t.at(st.compression()[i]);
            // This is the rotation from the rest upright to the sampled one, so it is the identity
            // at design compression.
            Orientation rel = now.upright().multiply(rest.upright().inverse());
            // The steer-axis point is carried in the right-side table frame and mirrored only
            // afterwards by at.
            Vec3d kRight = now.hub().add(rel.rotate(kLow.subtract(rest.hub())));
            Orientation r = side < 0 ? mirror(rel) : rel;
            Vec3d pivot = at.apply(kRight);
            // At zero steer, or on an unsteered axle, the axis work is skipped.
            if (steered && st.steer()[i] != 0) {
                // Steer turns the upright about its steer axis, taken pointing upward.
                Vec3d axis = at.apply(kHigh.subtract(kLow));
                axis = r.rotate(axis).normalized();
                // The axis is flipped to point upward, so a positive steer turns the same way
                // whichever end the hardpoints list first.
                if (axis.y() < 0) axis = axis.scale(-1);
                // Steer is applied after the compression rotation, about the already-moved steer
                // axis.
                return new Upright(pivot, Orientation.rotationVector(axis.scale(st.steer()[i])).multiply(r));
            }
            return new Upright(pivot, r);
        };
        // A table point riding the upright body.
        Function<Vec3d, Point> on = p -> {
            Vec3d local = at.apply(p);
            return st -> {
                Upright u = upright.apply(st);
                // Points are taken relative to the rest steer-axis point k0, turned with the
                // upright, and placed at its current pivot.
                return u.pivot().add(u.turn().rotate(local.subtract(k0)));
            };
        };
        // Knuckle and wheel ride the upright; the wheel's spin is composed onto its orientation.
        Motion uprightPose = st -> {
            Upright u = upright.apply(st);
            return Pose.rigid(u.pivot(), u.turn(), k0);
        };
        // Without wheel meshes, as in hardpointLinks, the knuckle and wheel pieces are skipped.
        if (still != null) {
            b.piece(m -> m.add(still, Orientation.IDENTITY, hub0), uprightPose, false);
            b.piece(m -> m.add(turning, Orientation.IDENTITY, hub0), st -> {
                Upright u = upright.apply(st);
                Vec3d hub = u.pivot().add(u.turn().rotate(hub0.subtract(k0)));
                return Pose.rigid(hub, u.turn().multiply(Orientation.rotationVector(Vec3d.Z.scale(-st.spin()[i]))), hub0);
            }, false);
        }

        // An arm from two body pivots to a ball joint; points on it swing about the pivot axis.
        record Arm(Vec3d front, Vec3d rear, Vec3d ball) {
            Point point(Vec3d p, Point ball, State rest) {
                Vec3d a = rear.subtract(front).normalized();
                Vec3d e0 = flat(ball.at(rest).subtract(front), a);
                return st -> {
                    Vec3d e1 = flat(ball.at(st).subtract(front), a);
                    double angle = Math.atan2(e0.cross(e1).dot(a), e0.dot(e1));
                    return front.add(Orientation.rotationVector(a.scale(angle)).rotate(p.subtract(front)));
                };
            }
        }
        Function<Arm, Point> armOf = a -> {
            Point ball = on.apply(a.ball());
            Vec3d f = at.apply(a.front()), r = at.apply(a.rear()), j = at.apply(a.ball());
            b.arm(m -> WheelModel.aArm(m, j, f, r, 0.016, armColour), f, r.subtract(f), ball, true);
            return ball;
        };
        switch (hp) {
            case Hardpoints.DoubleWishbone w -> {
                Point lower = armOf.apply(new Arm(w.lowerFront(), w.lowerRear(), w.lowerBall()));
                armOf.apply(new Arm(w.upperFront(), w.upperRear(), w.upperBall()));
                b.piece(m -> m.cylinder(at.apply(w.lowerBall()), at.apply(w.upperBall()), 0.030, 0.025, 10, knuckleColour), uprightPose, false);
                tieRod(b, at.apply(w.tieInner()), on.apply(w.tieOuter()), steered);
                // Unlike the Arm records passed to armOf, this one holds coordinates already
                // mirrored by at. So la.point works directly in this side's frame.
                Arm la = new Arm(at.apply(w.lowerFront()), at.apply(w.lowerRear()), at.apply(w.lowerBall()));
                Vec3d seat = at.apply(w.springArm()), top = at.apply(w.springBody());
                // The spring seat swings with the lower arm about its pivots rather than riding
                // the upright.
                coilover(b, la.point(seat, lower, b.rest), st -> top, 0.30, 0.035, 0.060);
            }
            case Hardpoints.MacPherson m -> {
                armOf.apply(new Arm(m.lowerFront(), m.lowerRear(), m.lowerBall()));
                b.piece(x -> x.cylinder(at.apply(m.lowerBall()), at.apply(m.strutLower()), 0.030, 0.030, 10, knuckleColour), uprightPose, false);
                tieRod(b, at.apply(m.tieInner()), on.apply(m.tieOuter()), steered);
                Vec3d top = at.apply(m.strutTop());
                coilover(b, on.apply(m.strutLower()), st -> top, 0.36, 0.040, 0.075);
            }
            case Hardpoints.MultiLink m -> {
                Vec3d centre = at.apply(m.hub().add(new Vec3d(0, 0, -0.08)));
                for (Hardpoints.Link link : m.links()) {
                    Vec3d body = at.apply(link.body()), end = at.apply(link.upright());
                    b.link(x -> x.cylinder(body, end, 0.011, 0.011, 8, armColour), st -> body, on.apply(link.upright()), true, true);
                    // Each link gets a knuckle spoke from the hub centre to its upright end, all
                    // riding the upright.
                    b.piece(x -> x.cylinder(centre, end, 0.022, 0.018, 8, knuckleColour), uprightPose, false);
                }
                Vec3d top = at.apply(m.springBody());
                coilover(b, on.apply(m.springUpright()), st -> top, 0.30, 0.035, 0.060);
            }
            case Hardpoints.TrailingArm a -> {
                Vec3d pa = at.apply(a.pivotA()), pb = at.apply(a.pivotB());
                Vec3d end = at.apply(a.hub().add(new Vec3d(0, -0.02, -0.08)));
                Point endNow = on.apply(a.hub().add(new Vec3d(0, -0.02, -0.08)));
                b.arm(m -> {
                    WheelModel.beam(m, end, pa, 0.050, 0.035, armColour);
                    WheelModel.beam(m, end, pb, 0.045, 0.030, armColour);
                }, pa, pb.subtract(pa), endNow, false);
                Vec3d top = at.apply(a.springBody());
                coilover(b, on.apply(a.springArm()), st -> top, 0.28, 0.035, 0.060);
            }
            default -> {}
        }
        if (still == null) return; // link-only call (hardpointLinks)

        // Driveshaft with CV joints, from the differential to the upright.
        if (d.differential().driven()) {
            Vec3d inner = new Vec3d(0, y0, s * (d.differential().transverse() ? 0.10 : 0.14));
            // Outer joint just inboard of the rest hub.
            Vec3d outerRight = rest.hub().add(new Vec3d(0, 0, -0.100));
            Vec3d outer = at.apply(outerRight);
            b.link(m -> {
                m.cylinder(inner, outer, 0.014, 0.014, 10, 0xFF5C6066);
                Vec3d dir = outer.subtract(inner).normalized();
                m.cylinder(inner, inner.add(dir.scale(0.10)), 0.045, 0.020, 12, 0xFF111214);
                m.cylinder(outer, outer.subtract(dir.scale(0.10)), 0.045, 0.020, 12, 0xFF111214);
            }, st -> inner, on.apply(outerRight), true, true);
        }

        // Anti-roll bar: a fixed bar end and a drop link to the upright.
        if (d.layout().antiRollNPerM() > 0) {
            double half = d.layout().trackM() / 2, inner = Math.max(half - 0.45, 0.20);
            Vec3d bend = new Vec3d(0.18, y0 - 0.06, s * inner), tip = new Vec3d(-0.02, y0 - 0.06, s * inner);
            b.mesh.cylinder(bend, tip, 0.012, 0.012, 8, 0xFF222427);
            Vec3d lowRight = rest.hub().add(new Vec3d(-0.02, -0.08, -0.120));
            Vec3d low = at.apply(lowRight);
            b.link(m -> m.cylinder(tip, low, 0.008, 0.008, 8, 0xFFD9DDE1), st -> tip, on.apply(lowRight), true, true);
        }
    }

    private static void tieRod(Builder b, Vec3d rack, Point arm, boolean steered) {
        if (!steered) return;
        // The rod is drawn at the arm's rest position. Unsteered layouts draw none.
        Vec3d a0 = arm.at(b.rest);
        b.link(m -> m.cylinder(rack, a0, 0.011, 0.011, 8, 0xFFD9DDE1), st -> rack, arm, true, true);
    }

    /**
     * A coilover between two moving points: the damper body and lower seat follow {@code low},
     * the rod and upper seat follow {@code top}, and the coil stretches between the seats.
     */
    private static void coilover(Builder b, Point low, Point top, double bodyShare, double bodyR, double coilR) {
        Vec3d l0 = low.at(b.rest), t0 = top.at(b.rest);
        Vec3d axis = t0.subtract(l0);
        double len = axis.length();
        // A coilover shorter than 0.05 draws nothing.
        if (len < 0.05) return;
        Vec3d dir = axis.scale(1.0 / len);
        // The damper body is at least 0.20, or 70% of a shorter length. For len 0.5 and share 0.36
        // that is max(0.18, 0.20) = 0.20, and for len 0.2 it is 0.14.
        Vec3d bodyTop = l0.add(dir.scale(Math.max(len * bodyShare, Math.min(0.20, 0.70 * len))));
        Vec3d seat0 = l0.add(dir.scale(0.30 * len));
        Vec3d seat1 = t0.subtract(dir.scale(0.05 * len));
        // Lower side: damper body and lower spring seat.
        b.link(m -> {
            // The body follows low and points at top without stretching, so compression slides the
            // rod into it.
            m.cylinder(l0, bodyTop, bodyR, bodyR, 14, 0xFF26292D);
            m.cylinder(seat0, seat0.add(dir.scale(0.008)), coilR * 1.15, coilR * 1.15, 18, 0xFF26292D);
        }, low, top, false, true);
        // Upper side: damper rod and upper spring seat.
        b.link(m -> {
            // The rod starts 0.08 inside the body top, so it can extend 0.08 before leaving the
            // body.
            m.cylinder(bodyTop.subtract(dir.scale(0.08)), t0, 0.45 * bodyR, 0.45 * bodyR, 10, 0xFFD9DDE1);
            m.cylinder(seat1.subtract(dir.scale(0.008)), seat1, coilR * 1.15, coilR * 1.15, 18, 0xFF26292D);
        }, top, low, false, true);
        // The coil between the seats, skipped when the seats are too close.
        double coilLen = seat1.subtract(seat0).length();
        // A coil shorter than 0.03 is skipped.
        if (coilLen > 0.03) {
            Point s0 = st -> {
                Vec3d a = low.at(st), t = top.at(st); return a.add(t.subtract(a).scale(0.30));
            };
            Point s1 = st -> {
                Vec3d a = low.at(st), t = top.at(st); return t.subtract(t.subtract(a).scale(0.05));
            };
            // s0 and s1 use the same 30% and 5% fractions as seat0 and seat1, so the coil matches
            // its seats at rest and then stretches with their distance.
            b.link(m -> m.tube(PartMesh.helix(seat0, dir, coilR, coilLen, 6.0, 14), 0.0075, 6, 0xFF2F62A6), s0, s1, true, true);
        }
    }

    /**
     * A landing-gear leg: strut and wheel pieces, every motion turned by steer and folded by the
     * retraction.
     */
    public static Built leg(LandingGearDesign d) {
        StrutDesign s = d.strut();
        // A non-finite static compression is treated as 0.
        double c0 = Double.isFinite(s.staticCompressionM()) ? s.staticCompressionM() : 0.0;
        State rest = new State(new double[]{c0, c0}, new double[]{0, 0}, new double[]{0, 0}, 0);
        Builder b = new Builder(rest);
        // Piece 1: the strut parts fixed to the leg.
        b.motions.add(st -> Pose.rigid(Vec3d.ZERO, Orientation.IDENTITY, Vec3d.ZERO));
        b.mesh.piece(1);

        double len = d.leg().lengthM(), r = Shapes.positive(d.tyre().tyre().radiusM(), 0.2);
        double w = d.tyre().sectionWidthM();
        int side = d.leg().side().sign, inboard = side > 0 ? -1 : 1;
        // The hub rest point is on the leg's centreline at ride height.
        Vec3d hub0 = new Vec3d(0, -len + c0, 0); // centreline, at ride height
        // Off-centre legs carry the strut inboard of the wheel.
        double zc = side == 0 ? 0.0 : inboard * (0.5 * w + 0.05);
        // The travel from the static compression.
        Point down = st -> new Vec3d(0, st.compression()[0] - c0, 0);
        Motion moving = st -> Pose.rigid(down.at(st), Orientation.IDENTITY, Vec3d.ZERO);
        switch (s.kind()) {
            case OLEO -> {
                double pr = Math.max(0.5 * s.pistonDiameterM(), 0.012), cr = pr + 0.012;
                double bottom = -(len - r - 0.04 - s.strokeM());
                double crown0 = hub0.y() + r + 0.04;
                // Outer cylinder and its bottom collar.
                b.mesh.cylinder(new Vec3d(0, 0.06, zc), new Vec3d(0, bottom, zc), cr, cr, 20, 0xFFC9CDD2);
                b.mesh.cylinder(new Vec3d(0, bottom - 0.004, zc), new Vec3d(0, bottom - 0.02, zc), cr + 0.006, cr + 0.006, 20, 0xFF26292D);
                // Steering collar on a steerable leg.
                if (d.leg().steer() != LegPart.Steer.FIXED) b.mesh.cylinder(new Vec3d(0, -0.08, zc), new Vec3d(0, -0.12, zc), cr + 0.015, cr + 0.015, 16, 0xFF26292D);
                // Piston, riding the travel.
                b.piece(m -> m.cylinder(new Vec3d(0, crown0, zc), new Vec3d(0, bottom + s.strokeM() * 0.9, zc), pr, pr, 18, 0xFFE7EAED), moving, false);
                // Torque link: two arms folding between the cylinder bottom and the crown as it rides the travel.
                Vec3d a = new Vec3d(cr, bottom - 0.010, zc);
                // For a stroke of 0.3 this is 0.185. Strokes under 0.08 are treated as 0.08.
                double link = 0.55 * Math.max(s.strokeM(), 0.08) + 0.02;
                Point crownPoint = st -> new Vec3d(cr, crown0 + 0.02 + st.compression()[0] - c0, zc);
                Point mid = st -> {
                    Vec3d bb = crownPoint.at(st);
                    double gap = Math.max(bb.y() - a.y(), 0);
                    // The knee of two equal arms of length link. For link 0.2 and gap 0.2 it sits
                    // sqrt(0.04 - 0.01) ≈ 0.173 out from the cylinder. Once the gap reaches 2·link
                    // the offset clamps to 0.
                    return new Vec3d(cr + Math.sqrt(Math.max(link * link - 0.25 * gap * gap, 0)), 0.5 * (a.y() + bb.y()), zc);
                };
                Vec3d mid0 = mid.at(rest), b0 = crownPoint.at(rest);
                // The two torque-link halves do not stretch. They only turn to keep pointing at
                // the moving knee.
                b.link(m -> m.cylinder(a, mid0, 0.008, 0.008, 6, 0xFFB7BCC2), st -> a, mid, false, true);
                b.link(m -> m.cylinder(mid0, b0, 0.008, 0.008, 6, 0xFFB7BCC2), mid, crownPoint, false, true);
                // A centre leg carries a fork. A side leg carries a single bar with an axle stub
                // back to the centreline.
                if (side == 0) b.piece(m -> WheelModel.fork(m, hub0, crown0, w, 0, false), moving, false);
                else b.piece(m -> {
                    WheelModel.bar(m, new Vec3d(0, crown0, zc), new Vec3d(0, hub0.y(), zc), 0.050, 0.040, 0.020, 0.018, 0xFFB7BCC2);
                    m.cylinder(new Vec3d(0, hub0.y(), zc), new Vec3d(0, hub0.y(), 0), 0.018, 0.018, 10, 0xFFE7EAED);
                }, moving, false);
            }
            case SPRING_STEEL -> {
                Vec3d root = new Vec3d(0, 0.04, inboard * 0.35 * len);
                Vec3d end = new Vec3d(0, hub0.y() + 0.04, inboard * (0.5 * w + 0.04));
                Vec3d c1 = root.add(new Vec3d(0, -0.35 * len, 0));
                Vec3d c2 = end.add(new Vec3d(0, 0.25 * len, inboard * 0.10 * len));
                List<Vec3d> path = PartMesh.bezier(root, c1, c2, end, 12);
                // The tapered blade swings about its root, following the travel at its end.
                b.arm(m -> {
                    for (int k = 0; k + 1 < path.size(); k++) {
                        double f0 = k / (double) (path.size() - 1), f1 = (k + 1) / (double) (path.size() - 1);
                        WheelModel.bar(m, path.get(k), path.get(k + 1), 0.070 - 0.030 * f0, 0.070 - 0.030 * f1, 0.026 - 0.010 * f0, 0.026 - 0.010 * f1, 0xFFE9E9E6);
                    }
                    m.cylinder(end, new Vec3d(0, hub0.y(), 0), 0.018, 0.018, 10, 0xFFB7BCC2);
                }, root, Vec3d.X, st -> end.add(down.at(st)), false);
            }
            case RIGID -> {
                double crown = hub0.y() + r + 0.04;
                b.mesh.cylinder(new Vec3d(0, 0.04, 0), new Vec3d(0, crown, 0), 0.025, 0.025, 14, 0xFFB7BCC2);
                b.piece(m -> WheelModel.fork(m, hub0, crown, w, 0, false), moving, false);
            }
            default -> {}
        }

        // The wheel rides the bottom of the leg.
        PartMesh still = WheelModel.still(d.tyre(), d.wheel(), d.brake(), null, true);
        PartMesh turning = WheelModel.turning(d.tyre(), d.wheel(), d.brake(), null, true);
        // The left leg mirrors the wheel meshes across Z.
        if (d.leg().side().sign < 0) { still = WheelModel.mirroredZ(still); turning = WheelModel.mirroredZ(turning); }
        PartMesh stillMesh = still, turningMesh = turning;
        b.piece(m -> m.add(stillMesh, Orientation.IDENTITY, hub0), moving, false);
        b.piece(m -> m.add(turningMesh, Orientation.IDENTITY, hub0),
                st -> Pose.rigid(hub0.add(down.at(st)), Orientation.rotationVector(Vec3d.Z.scale(-st.spin()[0])), hub0), false);

        // Every piece turns with the steer and folds with the retraction.
        LegPart.Retraction retraction = d.retraction();
        List<Motion> turned = new ArrayList<>();
        // This wraps every motion, piece 1 included. turned rotates about the leg origin, steer
        // first about Y and then the fold.
        for (Motion m : b.motions) turned.add(st -> {
            Orientation steer = Orientation.rotationVector(Vec3d.Y.scale(st.steer()[0]));
            // With no retraction the leg never folds. folded 1 turns it by the full angleRad.
            Orientation fold = retraction == null ? Orientation.IDENTITY
                    : Orientation.rotationVector(retraction.axis().normalized().scale(retraction.angleRad() * st.folded()));
            return m.at(st).turned(fold.multiply(steer));
        });
        // The turned list replaces the builder's motions, so built() is not used here.
        return new Built(b.mesh, List.copyOf(turned));
    }
}
