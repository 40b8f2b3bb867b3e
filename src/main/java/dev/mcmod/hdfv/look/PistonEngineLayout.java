package dev.mcmod.hdfv.look;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.hdfv.part.engine.CoolingDesign;
import dev.mcmod.hdfv.part.engine.CylinderHeadDesign;
import dev.mcmod.hdfv.part.engine.EngineBlockDesign;
import dev.mcmod.hdfv.part.engine.FuelSystemDesign;
import dev.mcmod.hdfv.part.engine.LubricationDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.ValvetrainDesign;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the parts of a piston engine sit, derived from its design. The crank runs
 * along X with the timing side at +X and the flywheel at -X, +Y is up, and each bank
 * has a local frame leaned about X by its bank angle (see {@link #at}).
 * <p>
 * Pure geometry: points, paths and boxes come out, nothing is drawn here.
 */
public final class PistonEngineLayout {

    /** upper limit on cylinders per bank. */
    public static final int MAX_PER_BANK = 16;

    /** ring-gear radius [m]. */
    public static final double RING_GEAR = 0.143;

    public final PistonEngineDesign e;
    /** cylinders per bank, clamped to [1, MAX_PER_BANK]. */
    public final int per;
    public final int banks;
    /** bore, centre spacing, deck height, wall, crank throw, rod length, head-gasket
     *  thickness and head casting height [m]. */
    public final double bore, spacing, deck, wall, r, rodLength, gasket, headHeight;
    /** {@code spacing * (per-1)/2 + bore/2 + wall + 0.02}: the longitudinal half-extent
     *  of the block. */
    public final double half;
    /** half-extent of the bank set along X: the block proper plus the widest bank
     *  offset. */
    public final double front;
    /** block half-width along Z [m]. */
    public final double crankcase;
    /** detail scale relative to an 86 mm bore, clamped to [0.5, 2.5]. */
    public final double s;
    /** per-bank lean about +X [rad]: {-a, +a} for a V, {0} inline. */
    public final double[] bankAngle;
    /** per-bank longitudinal offset [m]: half a big-end width either way on a V, so
     *  the two banks' rods sit side by side on one pin. */
    public final double[] bankOffset;
    /** per-bank intake side: +1 = intake on local +Z, -1 = intake on local -Z. */
    public final int[] intakeSide;
    /** local height of the head's top face [m]. */
    public final double top;
    /** timing cover skin thickness [m]. */
    public final double coverThickness;
    /** longitudinal position of the timing cover's face [m]. */
    public final double frontPlane;

    private PistonEngineLayout(PistonEngineDesign e) {
        this.e = e;
        EngineBlockDesign b = e.block();
        // per is at least 1, so per - 1 is never negative.
        this.per = Math.clamp(b.cylindersPerBank(), 1, MAX_PER_BANK);
        this.bore = positive(b.boreM(), 0.08);
        // Spacing is at least 1.02 bores, so neighbouring bores never overlap. E.g. an 86 mm bore
        // gives a 94.6 mm fallback and an 87.7 mm floor.
        this.spacing = Math.max(positive(b.boreSpacingM(), bore * 1.1), bore * 1.02);
        this.deck = positive(b.deckHeightM(), 0.20);
        this.wall = positive(b.wallThicknessM(), 0.006);
        // The throw is half the stroke, e.g. an 80 mm stroke gives 0.04.
        this.r = positive(e.crank().strokeM(), 0.08) / 2.0;
        this.rodLength = Math.max(positive(e.rod().lengthM(), 0.14), r * 1.1);
        // The effective floor is 1.5 mm, including when the design's value is missing.
        this.gasket = Math.max(positive(e.head().gasketThicknessM(), 0.001), 0.0015);
        // This value is used as given and is not passed through positive().
        this.headHeight = e.head().castingHeight();
        // E.g. four cylinders at 0.095 spacing with bore 0.086 and wall 0.006 give 0.1425 + 0.043
        // + 0.006 + 0.02 = 0.2115.
        this.half = spacing * (per - 1) / 2.0 + bore / 2.0 + wall + 0.02;
        // E.g. an 86 mm bore gives 1.0, 43 mm gives 0.5, and a 300 mm bore (3.49) is held at 2.5.
        this.s = Math.clamp(bore / 0.086, 0.5, 2.5);

        double w = positive(e.rod().bigEndWidthM(), 0.02);
        if (b.layout() == EngineBlockDesign.Layout.INLINE) {
            // a single upright bank
            this.bankAngle = new double[]{0.0};
            this.bankOffset = new double[]{0.0};
            this.intakeSide = new int[]{-1};
        } else {
            // The clamp keeps each bank's lean within [5, 90] degrees. A 90 degree V becomes ±45
            // degrees, or ±0.785 rad.
            double a = Math.toRadians(Math.clamp(b.effectiveBankAngle(), 10.0, 180.0)) / 2.0;
            this.bankAngle = new double[]{-a, a};
            // Bank 0 is shifted by -w/2 and bank 1 by +w/2.
            this.bankOffset = new double[]{-w / 2.0, w / 2.0};
            // Bank 0 leans by -a, which turns its local +Z towards the vee. Bank 1 leans by +a,
            // which does the same to its local -Z. With {1, -1} both intakes therefore face into
            // the vee.
            this.intakeSide = new int[]{1, -1};
        }
        this.banks = bankAngle.length;
        // front grows by the offset so the shifted bank still fits; the offset is zero on an
        // inline engine.
        this.front = half + Math.abs(bankOffset[0]);
        this.top = deck + gasket + headHeight;
        this.coverThickness = e.valvetrain().drive() == ValvetrainDesign.Drive.BELT ? 0.010 : 0.014;

        // This reads coverThickness, so it must follow the line above.
        this.frontPlane = this.front + coverThickness;
        // on a V the crankcase reaches out to the banks' outer skin, measured low on
        // bank 0's cylinder wall
        double width = Math.max(bore / 2.0 + wall + 0.010, r + 0.05);
        if (banks > 1) {
            // at() reads bankAngle and bankOffset, so both must be assigned before this call. Bank
            // 0 leans towards -Z, so the outer skin of its local -Z wall is the widest point, and
            // bank 1 mirrors it. E.g. on a 90 degree V with deck 0.20 and bore/2 + wall 0.049, the
            // point is z = -(0.06 + 0.049) * sin 45 ≈ -0.077, so width becomes at least 0.087.
            double worst = at(0, 0.0, 0.30 * deck, -(bore / 2.0 + wall)).z();
            width = Math.max(width, Math.abs(worst) + 0.010);
        }
        this.crankcase = width;
    }

    /** the layout of the given design. */
    public static PistonEngineLayout of(PistonEngineDesign e) {
        // Every call builds a new layout, and every method derives its values from e again.
        return new PistonEngineLayout(e);
    }

    /** {@code v} if it is finite and positive, otherwise {@code fallback}. */
    public static double positive(double v, double fallback) {
        // NaN, the infinities, zero and negatives all take the fallback.
        return Double.isFinite(v) && v > 0 ? v : fallback;
    }

    /** a rotation about +X by {@code radians}. */
    public static Orientation aboutX(double radians) {
        return Orientation.rotationVector(Vec3d.X.scale(radians));
    }

    /** the orientation of bank {@code b}'s local frame. */
    public Orientation bank(int b) {
        return aboutX(bankAngle[b]);
    }

    /** a point given in bank {@code b}'s local frame, in engine space: the (y, z) part
     *  is rotated by the bank's lean, then x and the bank's offset are added. */
    public Vec3d at(int b, double x, double y, double z) {
        // A rotation about X leaves x unchanged, so x and the bank offset can be added after
        // rotating.
        return new Vec3d(x + bankOffset[b], 0, 0).add(bank(b).rotate(new Vec3d(0, y, z)));
    }

    /** longitudinal position of cylinder {@code i} within a bank [m]. */
    public double cylinderX(int i) {
        // E.g. four cylinders at 0.095 spacing sit at -0.1425, -0.0475, 0.0475 and 0.1425.
        return (i - (per - 1) / 2.0) * spacing;
    }

    /** the intake side of bank 0; a 0 is treated as -1. */
    public int side() {
        return intakeSide[0] == 0 ? -1 : intakeSide[0];
    }

    /** crank-pin angle about the spine [rad]. Even counts mirror the throws about the
     *  middle of the crank; odd counts are spaced evenly. */
    public double throwAngle(int i) {
        // E.g. per 4 gives k = 0, 1, 1, 0 and angles 0, π, π, 0. Per 6 gives 0, 120, 240, 240,
        // 120, 0 degrees. Per 3 gives 0, 120, 240, and a single cylinder gives 0.
        if (per % 2 == 0 && per > 1) {
            int half = per / 2;
            int k = i < half ? i : per - 1 - i;
            return 2.0 * Math.PI * k / (per / 2.0);
        }
        return 2.0 * Math.PI * i / per;
    }

    /** half the included valve angle [rad], clamped to [0, 90] degrees included. */
    public double valveAngle() {
        // E.g. 45 degrees included gives 22.5 degrees, about 0.393 rad.
        return Math.toRadians(Math.clamp(e.head().valveAngleDeg(), 0.0, 90.0)) / 2.0;
    }

    public double valveLength() {
        return positive(e.valves().lengthM(), 0.10);
    }

    /** cam lobe radius and the base circle radius [m]. */
    public double camRadius() {
        return 0.013 * s;
    }

    public double camBase() {
        return 0.017 * s;
    }

    /** {local height, side offset} of one camshaft in bank {@code b}'s head;
     *  {@code which} 0 is the intake cam, 1 the exhaust cam. */
    public double[] camPosition(int b, int which) {
        CylinderHeadDesign head = e.head();
        int side = which == 0 ? intakeSide[b] : -intakeSide[b];
        double va = valveAngle();
        double len = valveLength();
        // This must stay equal to tipY() and tipZ() of a valve from valves(), with seat height
        // deck + gasket + 0.004 and seat offset side * 0.22 * bore. Changing the seat in only one
        // place moves the valves off their cams.
        double tipY = deck + gasket + 0.004 + Math.cos(va) * len;
        double tipZ = side * 0.22 * bore + side * Math.sin(va) * len;
        // base repeats camBase() and must change with it. E.g. at s = 1 with a 45 degree included
        // angle, follower + base = 0.035, so a DOHC shaft sits 0.035 cos 22.5 ≈ 0.032 above the
        // valve tip and 0.035 sin 22.5 ≈ 0.013 outboard of it.
        double follower = 0.018 * s;
        double base = 0.017 * s;
        if (head.layout() == CylinderHeadDesign.Layout.SOHC) {
            // one shaft on the head's centre line, working the valves through rockers
            return new double[]{tipY + follower + base + 0.012 * s, 0.0};
        }
        // a shaft carried out along each valve's own axis, so its base circle sits
        // square on the follower
        return new double[]{tipY + (follower + base) * Math.cos(va),
            tipZ + side * (follower + base) * Math.sin(va)};
    }

    /**
     * One poppet valve as placed geometry: which cylinder and bank it belongs to, its
     * side, its seat on the deck and its lean about X.
     */
    public record Valve(int bank, int cylinder, boolean intake, int side,
                        double x, double seatY, double seatZ, double tilt) {}

    /** the poppet valves of one bank, in the bank's local frame. Each valve leans by
     *  the head's half valve angle about X.
     *  <p>
     *  OHV heads put their valves in one row on the head's centre line, spread
     *  longitudinally; every other layout places intake and exhaust on opposite sides
     *  of the centre line. */
    public List<Valve> valves(int b) {
        CylinderHeadDesign head = e.head();
        boolean ohv = head.layout() == CylinderHeadDesign.Layout.OHV;
        double va = valveAngle();
        List<Valve> out = new ArrayList<>();
        for (int i = 0; i < per; i++) {
            double cx = cylinderX(i);
            for (int which = 0; which < 2; which++) {
                boolean intake = which == 0;
                int side = intake ? intakeSide[b] : -intakeSide[b];
                // A count of zero adds no valves on that side, and counts above five are cut to
                // five.
                int count = Math.clamp(intake ? head.intakeValves() : head.exhaustValves(),
                    0, 5);
                for (int v = 0; v < count; v++) {
                    double seatY = deck + gasket + 0.004;
                    if (ohv) {
                        double spread = (count - 1) / 2.0;
                        // The intake sits 0.22 bore towards -X of the cylinder centre and the
                        // exhaust 0.22 bore towards +X. Several valves of one kind sit 0.18 bore
                        // apart.
                        double x = cx + (intake ? -1 : 1) * 0.22 * bore
                            + (v - spread) * 0.18 * bore;
                        // all valves of the row lean the same way, towards the intake side
                        out.add(new Valve(b, i, intake, side, x, seatY, 0.0,
                            intakeSide[b] * va));
                    } else {
                        // E.g. two valves sit 0.42 bore apart, three 0.28 bore apart and four 0.21
                        // bore apart. A single valve sits on cx.
                        double pitch = count > 1
                            ? Math.min(0.42 * bore, 0.84 * bore / count) : 0;
                        double chordX = cx + (v - (count - 1) / 2.0) * pitch;
                        out.add(new Valve(b, i, intake, side, chordX, seatY,
                            side * 0.22 * bore, side * va));
                    }
                }
            }
        }
        return out;
    }

    /** the tip of one valve, on its own line. */
    public double tipY(Valve v) {
        // tilt carries the side's sign, so the tip moves further out on that side as it rises.
        return v.seatY() + Math.cos(v.tilt()) * valveLength();
    }

    public double tipZ(Valve v) {
        return v.seatZ() + Math.sin(v.tilt()) * valveLength();
    }

    /**
     * One camshaft.
     * <p>
     * The fields hold the shaft's position in its bank's frame. {@code bank < 0} marks
     * the single shaft shared by both banks of an OHV V, which is stored directly in
     * engine space; {@link #camPoint} hides that distinction.
     */
    public record Cam(int bank, double y, double z) {}

    /** one point of a cam's axis, in engine space, at longitudinal position {@code x}. */
    public Vec3d camPoint(Cam c, double x) {
        return c.bank() < 0 ? new Vec3d(x, c.y(), c.z()) : at(c.bank(), x, c.y(), c.z());
    }

    /** all camshafts. Twin-cam heads put two in each bank, SOHC heads one per bank, and
     *  OHV engines a single shaft in the block. */
    public List<Cam> cams() {
        List<Cam> out = new ArrayList<>();
        CylinderHeadDesign.Layout layout = e.head().layout();
        if (layout == CylinderHeadDesign.Layout.OHV) {
            if (banks == 1) {
                // low in the block, beside the cylinders on the intake side
                out.add(new Cam(0, 0.36 * deck, intakeSide[0] * (bore / 2.0 + wall + 0.022)));
            } else {
                // one central shaft in the vee above the crank; bank = -1 = shared
                out.add(new Cam(-1, r * 1.45 + 0.04 * s, 0.0));
            }
            return out;
        }
        // camOf indexes this list by position, so the bank-by-bank order and the
        // intake-before-exhaust order must stay as they are.
        for (int b = 0; b < banks; b++) {
            if (layout == CylinderHeadDesign.Layout.DOHC) {
                double[] in = camPosition(b, 0), ex = camPosition(b, 1);
                out.add(new Cam(b, in[0], in[1]));
                out.add(new Cam(b, ex[0], ex[1]));
            } else {
                // SOHC: one shaft above the bank's valve tips
                out.add(new Cam(b, deck + gasket + 0.004
                    + Math.cos(valveAngle()) * valveLength() + 0.026 * s, 0.0));
            }
        }
        return out;
    }

    /** which cam of {@link #cams()} works a given valve, by the head's layout. */
    public Cam camOf(List<Cam> cams, Valve v) {
        // The indices rely on the order in which cams() adds shafts: one per bank for SOHC, intake
        // then exhaust per bank for DOHC, and a single shaft for OHV. A list not built by cams()
        // for this design can throw IndexOutOfBoundsException from get.
        return switch (e.head().layout()) {
            case OHV -> cams.get(0);                        // the one shared shaft
            case SOHC -> cams.get(v.bank());
            case DOHC -> cams.get(2 * v.bank() + (v.intake() ? 0 : 1));
        };
    }

    /**
     * A rocker as placed geometry, each point as {local height, side offset}.
     * <p>
     * The pivot sits nearer the driving end than the valve end, which gives the
     * rocker a lift ratio above one.
     */
    public record Rocker(double[] pivot, double[] valveEnd, double[] inputEnd) {
        /** the mechanism's lift ratio, read from the geometry itself. */
        public double ratio() {
            double out = Math.hypot(valveEnd[0] - pivot[0], valveEnd[1] - pivot[1]);
            double in = Math.hypot(inputEnd[0] - pivot[0], inputEnd[1] - pivot[1]);
            // The 1e-6 floor keeps an input end lying on the pivot from dividing by zero.
            return out / Math.max(1e-6, in);
        }
    }

    /** the rocker for one valve. The driving end rides on the cam under a SOHC head,
     *  or on the pushrod otherwise. */
    public Rocker rocker(Valve v, Cam cam) {
        double ty = tipY(v), tz = tipZ(v);
        double adjustStem = 0.003 * s;
        double[] valveEnd = {ty + adjustStem * Math.cos(v.tilt()),
            tz + adjustStem * Math.sin(v.tilt())};
        // the driving end, and the share of the way towards the valve end at which the
        // shaft sits -- the share fixes the ratio
        double[] input;
        double share;
        if (e.head().layout() == CylinderHeadDesign.Layout.SOHC) {
            // Only this branch reads cam, and its y is in the bank frame because SOHC shafts
            // always carry bank >= 0. The pushrod branch ignores cam, so the shared OHV shaft's
            // engine-space coordinates never enter a bank frame.
            input = new double[]{cam.y() + camBase() + 0.004 * s, v.side() * 0.007 * s};
            share = 0.45;
        } else {
            input = new double[]{ty - 0.004 * s, tz + intakeSide[v.bank()] * 0.045 * s};
            share = 0.37;
        }
        double above = 0.011 * s;
        // The pivot lies share of the way from the driving end to the valve end, lifted by above.
        // The ratio therefore comes out near (1 - share) / share: about 0.55 / 0.45 ≈ 1.2 under
        // SOHC and 0.63 / 0.37 ≈ 1.7 on a pushrod. A share of 0.5 or more would bring the ratio
        // down to one or below.
        double[] pivot = {input[0] + share * (valveEnd[0] - input[0]) + above,
            input[1] + share * (valveEnd[1] - input[1])};
        return new Rocker(pivot, valveEnd, input);
    }

    /** height of the valve cover above the head [m] on bank {@code b}: enough to
     *  enclose the cams and rockers it covers. */
    public double coverHeight(int b) {
        double highest = top + 0.035 * s;                 // minimum cover
        List<Cam> cams = cams();
        double lift = Math.max(positive(e.camshaft().intakeLiftM(), 0.01),
            positive(e.camshaft().exhaustLiftM(), 0.01));
        for (Cam c : cams) {
            // The shared shaft of an OHV V has bank -1, matches no bank, and so never raises a
            // cover.
            if (c.bank() != b) {
                continue;
            }
            highest = Math.max(highest,
                c.y() + camBase() + lift + 0.006 * s);    // shaft + base + lift + clearance
        }
        // DOHC heads have no rockers here, so their cams alone set the height.
        if (e.head().layout() != CylinderHeadDesign.Layout.DOHC) {
            for (Valve v : valves(b)) {
                Rocker rk = rocker(v, camOf(cams, v));
                highest = Math.max(highest, rk.pivot()[0] + 0.014 * s); // rocker + shaft
            }
        }
        // The result is a height above top and is never below 0.035 s.
        return Math.max(0.035 * s, highest - top + 0.008 * s); // plus skin clearance
    }

    /** the cover's local top. A DOHC cover is drawn lower for the same height. */
    public double coverTop(int b) {
        return top + (e.head().layout() == CylinderHeadDesign.Layout.DOHC ? 0.7 : 1.0)
            * coverHeight(b);
    }

    /** radius of the cam sprockets [m]. */
    public double sprocketRadius() {
        double r0 = 0.055 * s;
        // on a twin-cam head the two sprockets must not overlap
        if (e.head().layout() == CylinderHeadDesign.Layout.DOHC) {
            // Capping each radius at 0.48 of the side-to-side gap leaves at least 4% of the gap
            // between the two sprockets.
            double gap = Math.abs(camPosition(0, 0)[1] - camPosition(0, 1)[1]);
            r0 = Math.min(r0, 0.48 * gap);
        }
        // The 0.02 m floor is applied after the cap, so it takes precedence once the gap is below
        // about 0.042 m.
        return Math.max(r0, 0.02);
    }

    /** {Y, Z, radius} of each pulley on the timing side: the crank gear, then each
     *  camshaft's sprocket. */
    public List<double[]> timingPulleys() {
        List<double[]> out = new ArrayList<>();
        double r0 = sprocketRadius();
        // This is half the sprocket radius, the 2:1 crank-to-cam ratio of a four-stroke.
        out.add(new double[]{0.0, 0.0, r0 / 2.0});   // crank gear, half the cam size
        for (Cam cam : cams()) {
            // camPoint goes through at(), which adds the bank's offset. Subtracting the offset
            // first puts every bank's sprocket at engine x = front - 0.004. The shared shaft (bank
            // < 0) is stored in engine space and is not shifted.
            Vec3d c = camPoint(cam, front - (cam.bank() < 0 ? 0 : bankOffset[cam.bank()]) - 0.004);
            out.add(new double[]{c.y(), c.z(), r0});
        }
        return out;
    }

    // ----- breathing ----------------------------------------------------------------

    /** local height of the intake and exhaust ports [m]. */
    public double portY() {
        return deck + gasket + 0.40 * headHeight;
    }

    public double runnerRadius() {
        return positive(e.intake().runnerDiameterM(), 0.04) / 2.0;
    }

    public double throttleRadius() {
        return positive(e.intake().throttleDiameterM(), 0.06) / 2.0;
    }

    /** whether every cylinder has its own throttle body, in which case there is no
     *  plenum. */
    public boolean individualThrottles() {
        // A single cylinder always takes the plenum path, whatever its throttle count.
        return e.intake().throttleBodies() >= e.block().cylinders() && e.block().cylinders() > 1;
    }

    public boolean carburettor() {
        return e.fuelSystem().delivery() == FuelSystemDesign.Delivery.CARBURETTOR;
    }

    /** a single bank's runners curl back over the head to a plenum beside it; a V's
     *  runners rise into the vee. */
    public boolean compactIntake() {
        return banks == 1;
    }

    /** the intake port of cylinder {@code i} in bank {@code b}, in engine space. */
    public Vec3d port(int b, int i) {
        return at(b, cylinderX(i), portY(), intakeSide[b] * (bore / 2.0 + wall + 0.010));
    }

    /** bank {@code b}'s local Z axis scaled by {@code side}, as an engine-space
     *  direction. */
    public Vec3d out(int b, int side) {
        // Subtracting at(b, 0, 0, 0) cancels the bank offset, leaving only the direction rotated
        // by the lean. up() works the same way.
        return at(b, 0, 0, side).subtract(at(b, 0, 0, 0));
    }

    /** bank {@code b}'s local up direction in engine space. */
    public Vec3d up(int b) {
        return at(b, 0, 1, 0).subtract(at(b, 0, 0, 0));
    }

    /**
     * Intake runner path, port to plenum. The curve's scale is iterated so the drawn
     * length matches the design's runner length.
     */
    public List<Vec3d> runner(int b, int i) {
        Vec3d port = port(b, i);
        Vec3d out = out(b, intakeSide[b]);
        Vec3d up = up(b);
        double length = positive(e.intake().runnerLengthM(), 0.30);
        double k = 1.0;
        List<Vec3d> path = null;
        if (compactIntake()) {
            // out, up to just above the cover, and back down towards the plenum; the
            // curve peaks at 0.75 of its control height, so capping the vertical scale
            // holds the peak at rise
            double rise = Math.max(0.02,
                coverTop(b) + 0.045 * s - portY() - runnerRadius());
            // E.g. a rise of 0.10 gives riseMax 0.10 / 0.4125 ≈ 0.24, so the peak 0.75 * 0.55 * ku
            // never exceeds 0.10.
            double riseMax = rise / (0.55 * 0.75);
            for (int it = 0; it < 6; it++) {
                double ku = Math.min(k, riseMax);
                path = MeshBuilder.bezier(port,
                    port.add(out.scale(0.15 * k)).add(up.scale(0.55 * ku)),
                    port.add(out.scale(0.85 * k)).add(up.scale(0.55 * ku)),
                    port.add(out.scale(0.75 * k)), 16);
                // Each pass scales k by target / drawn length. E.g. 0.30 wanted and 0.25 drawn
                // gives k × 1.2. The 1e-6 floor keeps a zero-length path from dividing by zero.
                // Once ku reaches riseMax, only the outward terms still grow with k.
                k *= length / Math.max(length(path), 1e-6);
            }
            // path is non-null here because the loop body always runs at least once.
            return path;
        }
        // out of the port and up into the vee
        for (int it = 0; it < 4; it++) {
            Vec3d p1 = port.add(out.scale(0.35 * k));
            Vec3d p3 = port.add(out.scale(0.45 * k)).add(up.scale(0.55 * k));
            Vec3d p2 = p3.add(up.scale(-0.35 * k)).add(out.scale(0.1 * k));
            path = MeshBuilder.bezier(port, p1, p2, p3, 16);
            k *= length / Math.max(length(path), 1e-6);
        }
        return path;
    }

    /** the length of a polyline. */
    public static double length(List<Vec3d> path) {
        double l = 0;
        for (int i = 0; i + 1 < path.size(); i++) {
            l += path.get(i + 1).subtract(path.get(i)).length();
        }
        return l;
    }

    /** the plenum, a cylinder along X. */
    public record Plenum(Vec3d centre, double length, double radius) {
        public Vec3d rear() {
            return centre.add(new Vec3d(-length / 2.0, 0, 0));
        }

        public Vec3d front() {
            return centre.add(new Vec3d(length / 2.0, 0, 0));
        }
    }

    public Plenum plenum() {
        Vec3d centre = Vec3d.ZERO;
        int n = 0;
        for (int b = 0; b < banks; b++) {
            for (int i = 0; i < per; i++) {
                // Each call rebuilds every runner. On a single bank each runner also rebuilds the
                // cover, cams and valves, and nothing is cached.
                List<Vec3d> p = runner(b, i);
                centre = centre.add(p.get(p.size() - 1));
                n++;
            }
        }
        // n = banks * per, which is at least 1, so the mean is always defined.
        centre = centre.scale(1.0 / n);
        double length = (per - 1) * spacing + 2.0 * runnerRadius() + 0.06;
        double volume = positive(e.intake().plenumVolumeM3(), 0.002);
        // radius of a cylinder holding the plenum volume, never thinner than the runners
        double radius = Math.max(Math.sqrt(volume / (Math.PI * length)), 1.4 * runnerRadius());
        if (compactIntake()) {
            // a single bank's plenum sits below the runner ends
            centre = centre.add(up(0).scale(-0.6 * radius));
        }
        return new Plenum(centre, length, radius);
    }

    // ----- air filter, scaled to displacement ---------------------------------------

    /** the air filter box, sized from displacement. A single bank's filter sits beside
     *  the block on the intake side, below the plenum; a V's stands outboard of bank
     *  0's head. */
    public Envelope.Box airBox() {
        Plenum p = plenum();
        // The box grows with the cube root of displacement, so doubling displacement scales every
        // side by about 1.26. The 1e-4 floor keeps k positive for zero or negative input.
        double k = Math.cbrt(5.0 * Math.max(e.displacement(), 1e-4) / 2.4);
        if (compactIntake()) {
            int side = side();
            double inner = side * (crankcase + 0.13 * s + 0.020);
            // side may be -1, so the min and max below put the Z corners in order.
            double outer = inner + side * k;
            double y1 = p.centre().y() - p.radius() - 0.010;
            double y0 = y1 - 1.2 * k;
            double x1 = p.front().x() + 0.013;
            double x0 = x1 - 2.0 * k;
            return new Envelope.Box("air_box",
                new Vec3d(x0, y0, Math.min(inner, outer)),
                new Vec3d(x1, y1, Math.max(inner, outer)));
        }
        // how far bank 0's head reaches towards -Z, taken at the worst of four corners
        double headOut = 0.0;
        double hj = bore / 2.0 + wall + 0.014;
        // Bit 0 of c picks deck or cover-top height, and bit 1 picks the head's -Z or +Z face; the
        // furthest reach towards -Z is kept. Only bank 0 is checked because the box sits on -Z,
        // the side bank 0 leans to.
        for (int c = 0; c < 4; c++) {
            double y = (c & 1) == 0 ? deck : coverTop(0);
            double z = (c & 2) == 0 ? -hj : hj;
            headOut = Math.max(headOut, -at(0, 0, y, z).z());
        }
        double inner = -(Math.max(headOut, crankcase + 0.07 * s) + 0.030);
        // outer lies further towards -Z, so the box below takes it as min Z and inner as max Z.
        double outer = inner - k;
        double x1 = front + 0.020, x0 = x1 - 2.0 * k;
        double y0 = 0.15 * deck;
        double y1 = y0 + 1.2 * k;
        return new Envelope.Box("air_box", new Vec3d(x0, y0, outer), new Vec3d(x1, y1, inner));
    }

    /** the duct from the plenum's front to the air filter box. */
    public List<Vec3d> airHose() {
        Plenum p = plenum();
        Envelope.Box box = airBox();
        // start just ahead of the plenum's front face
        Vec3d t1 = p.front().add(new Vec3d(0.05, 0, 0));
        if (compactIntake()) {
            // forward and down into the top of the filter
            Vec3d into = new Vec3d(box.max().x() - 0.04 * s,
                box.max().y(), 0.5 * (box.min().z() + box.max().z()));
            return MeshBuilder.bezier(t1,
                t1.add(new Vec3d(0.04, 0, 0)),
                into.add(new Vec3d(0, 0.06, 0)), into, 10);
        }
        // forward and across into the filter's inner face
        Vec3d into = new Vec3d(box.max().x() - 0.06 * s,
            0.5 * (box.min().y() + box.max().y()), box.max().z());
        return MeshBuilder.bezier(t1,
            t1.add(new Vec3d(0.06, 0, 0)),
            into.add(new Vec3d(0, 0.04, 0.12)), into, 12);
    }

    /** the intake snout from the filter's front: forward to just behind the radiator on
     *  a liquid-cooled engine, otherwise a short way ahead of the filter. */
    public List<Vec3d> snorkel() {
        Envelope.Box box = airBox();
        double y = 0.5 * (box.min().y() + box.max().y());
        double z = 0.5 * (box.min().z() + box.max().z());
        double mouth = e.cooling().kind() == CoolingDesign.Kind.LIQUID
            ? radiatorX() - 0.04
            : box.max().x() + 0.08;
        Vec3d a = new Vec3d(box.max().x(), y, z);
        // The mouth is held at least 0.02 m ahead of the filter face, so the snout always has some
        // length.
        Vec3d b = new Vec3d(Math.max(mouth, a.x() + 0.02), y, z);
        return List.of(a, b);
    }

    // ----- exhaust ------------------------------------------------------------------

    /** header pipe radius [m], from the exhaust valve head size. */
    public double headerRadius() {
        return 0.6 * positive(e.valves().exhaustHeadM(), 0.03);
    }

    /** where a bank's headers converge: towards the rear, outboard on the exhaust
     *  side. */
    public Vec3d merge(int b) {
        double z = -intakeSide[b] * (bore / 2.0 + wall + 0.010 + 0.11 * s);
        return at(b, -half * 0.55, 0.05 * deck, z);
    }

    /**
     * One header pipe: exhaust port to merge. The pipes fan around the merge point by
     * cylinder, so they do not stack on each other.
     */
    public List<Vec3d> header(int b, int i) {
        int side = -intakeSide[b];
        Vec3d out = out(b, side);
        Vec3d up = up(b);
        Vec3d port = at(b, cylinderX(i), portY(), side * (bore / 2.0 + wall + 0.010));
        // E.g. four cylinders with a 0.018 header radius give spreads of ±0.0081 and ±0.0243.
        double spread = (i - (per - 1) / 2.0) * headerRadius() * 0.9;
        Vec3d merge = merge(b);
        Vec3d target = merge.add(new Vec3d(0, spread * 0.6, spread * 0.3 * side));
        return MeshBuilder.bezier(port, port.add(out.scale(0.08 * s)),
            target.add(up.scale(0.12 * s)).add(new Vec3d(0.04, 0, 0)), target, 18);
    }

    public double collectorRadius() {
        // Scaling with √per keeps the collector's area at 0.85² ≈ 0.72 of the headers' combined
        // area. E.g. four pipes give 1.7 header radii.
        return headerRadius() * Math.sqrt(per) * 0.85;
    }

    /** the collector's outlet, a little rear of and below the merge point. */
    public Vec3d collectorEnd(int b) {
        return merge(b).add(new Vec3d(-0.07 * s, -0.02, 0));
    }

    /** the down pipe from {@link #collectorEnd} to just below the rail. */
    public List<Vec3d> downPipe(int b) {
        Vec3d from = collectorEnd(b);
        Vec3d to = new Vec3d(from.x(), railY() - 0.04, from.z());
        return MeshBuilder.bezier(from, from.add(new Vec3d(-0.02, -0.03, 0)),
            to.add(new Vec3d(0, 0.04, 0)), to, 10);
    }

    // ----- chassis ------------------------------------------------------------------

    /** the height of the sump rail, just below the crank throw [m]. */
    public double railY() {
        return -(r + 0.043);
    }

    /** a dry-sump engine keeps its oil in an external tank, so its pan is a shallow
     *  tray. */
    public boolean drySump() {
        return e.lubrication().sump() == LubricationDesign.Sump.DRY;
    }

    /** depth of the pan's shallow end [m]. */
    public double sumpShallow() {
        return drySump() ? 0.035 : 0.050;
    }

    /** depth of the pan below the rail [m]: enough for the oil volume, clamped. A
     *  dry-sump pan stays shallow. */
    public double sumpDeep() {
        // This must equal the X extent of the sump box in envelope(), which runs from -front +
        // 0.010 to front - 0.010.
        double length = 2.0 * front - 0.02;          // matches the sump box's length
        double oil = positive(e.lubrication().oilVolumeM3(), 0.004);
        return drySump()
            ? sumpShallow()
            : Math.clamp(oil / (0.45 * length * 1.6 * crankcase) + 0.04, 0.06, 0.30);
    }

    /** the oil filter's mounting boss and spin-off axis, on the block's intake side. */
    public Vec3d oilFilterBoss() {
        return new Vec3d(-0.20 * half, 0.05 * deck, side() * crankcase);
    }

    public Vec3d oilFilterAxis() {
        // The axis points outward and about 24 degrees below horizontal.
        return new Vec3d(0.0, -0.45, side()).normalized();
    }

    /** longitudinal position of the dipstick [m]: between the two middle cylinders,
     *  or off-centre on a single. */
    public double dipstickX() {
        if (per == 1) {
            return 0.30 * half;
        }
        int k = (per - 1) / 2;
        return 0.5 * (cylinderX(k) + cylinderX(k + 1));
    }

    /** whether the engine is liquid-cooled. */
    public boolean liquid() {
        return e.cooling().kind() == CoolingDesign.Kind.LIQUID;
    }

    /** radiator width and height [m], from the core area at a 1.4:1 aspect. */
    public double radiatorWidth() {
        // a is the side of a square with the core's area. Width a√1.4 times height a/√1.4 gives
        // that area back, e.g. 0.20 m² becomes 0.529 × 0.378 m. radiatorHeight repeats this clamp,
        // so the two must stay in step.
        double a = Math.clamp(Math.sqrt(positive(e.cooling().radiatorAreaM2(), 0.20)), 0.15, 1.2);
        return a * Math.sqrt(1.4); // horizontal:vertical = 1.4:1
    }

    public double radiatorHeight() {
        double a = Math.clamp(Math.sqrt(positive(e.cooling().radiatorAreaM2(), 0.20)), 0.15, 1.2);
        return a / Math.sqrt(1.4);
    }

    /** core depth [m], clamped. */
    public double radiatorDepth() {
        return Math.clamp(positive(e.cooling().radiatorDepthM(), 0.03), 0.01, 0.15);
    }

    /** longitudinal position of the radiator core's near face [m], ahead of the timing
     *  cover. */
    public double radiatorX() {
        return frontPlane + 0.100 + 0.030 * s;
    }

    /** where the core's centre sits above the mount [m]. */
    public double radiatorY() {
        return 0.40 * deck;
    }

    /** the fan disc's radius [m] (a fraction of the core, never bigger than it). */
    public double fanRadius() {
        // The fan's diameter is 0.84 of the smaller core side, so it stays within the core.
        return 0.42 * Math.min(radiatorWidth(), radiatorHeight());
    }

    /** the thermostat housing, at the front top of bank 0's head. */
    public Vec3d thermostat() {
        // at() adds bank 0's offset (-w/2 on a V) before the 0.03 engine-space shift.
        return at(0, front - 0.020, top - 0.020, 0).add(new Vec3d(0.03, 0, 0));
    }

    /** the water pump's spot, at the front of the engine. */
    public Vec3d waterPump() {
        return new Vec3d(frontPlane + 0.020, 0.45 * deck, 0);
    }

    // ----- front train --------------------------------------------------------------

    /** longitudinal position of the accessory-drive belt plane. */
    public double beltX() {
        return frontPlane + 0.012 + 0.012 * s;
    }

    /** the alternator, at the front, high on the block's intake side. */
    public Vec3d alternator() {
        return new Vec3d(front - 0.060 * s, 0.62 * deck, side() * (crankcase + 0.07 * s));
    }

    /** the starter, low at the flywheel end: on the intake side of a single bank, on
     *  the opposite side of a V. */
    public Vec3d starter() {
        int starterSide = banks == 1 ? side() : -side();
        // 0.143 matches RING_GEAR, so the starter sits 0.04 s outside the ring.
        return new Vec3d(-front - 0.030, -0.030, starterSide * (0.143 + 0.040 * s));
    }

    /** ring-gear thickness [m] along the spine: a heavier flywheel is a thicker ring. */
    public double flywheelThickness() {
        // The thickness is linear in flywheel mass and clamped to [6, 60] mm.
        return Math.clamp(e.crank().flywheelMassKg() / 483.36544568132564, 0.006, 0.06);
    }

    /** the flywheel's engine-side face [m]. */
    public double flywheelFace() {
        return -front - 0.012;
    }

    public Envelope envelope() {
        List<Envelope.Box> boxes = new ArrayList<>();
        int side = side();
        boolean air = e.cooling().kind() == CoolingDesign.Kind.AIR;

        // crankcase + mounts
        boxes.add(new Envelope.Box("crankcase", new Vec3d(-front - 0.004, railY(), -crankcase - 0.006),
            new Vec3d(front + 0.004, 0.32 * deck, crankcase + 0.006)));
        boxes.add(new Envelope.Box("mounts", new Vec3d(0.15 * half - 0.035 * s, 0.05 * deck - 0.030 * s,
            -crankcase - 0.070), new Vec3d(0.15 * half + 0.035 * s, 0.05 * deck + 0.030 * s, crankcase + 0.070)));

        // fin depth on an air-cooled block, from the fin area spread over the cylinders
        double fins = air ? Math.clamp(positive(e.cooling().finAreaM2(), 0.5)
            / (e.block().cylinders() * 2 * Math.PI * (bore / 2.0 + wall) * 0.6 * deck) * 0.004,
            0.006, 0.04) : 0.0;
        for (int b = 0; b < banks; b++) {
            // block and head: the eight corners of each, through the bank's lean
            Envelope.Points block = new Envelope.Points();
            Envelope.Points head = new Envelope.Points();
            Envelope.Points coils = new Envelope.Points();
            // E.g. an air-cooled block with 0.5 m² of fins, four cylinders, bore/2 + wall 0.049
            // and deck 0.20 gives fins = 0.5 / (4 × 2π × 0.049 × 0.12) × 0.004 ≈ 0.0135 m, within
            // [0.006, 0.04].
            double jacket = bore / 2.0 + wall + 0.008 + fins;
            double headJacket = bore / 2.0 + wall + 0.026 + 0.010 * s + (air ? 0.020 : 0);
            // Bit 0 of k picks the X end, bit 1 the low or high face, and bit 2 the Z side.
            // Passing all eight corners through at() lets each box bound the leaned block and
            // head.
            for (int k = 0; k < 8; k++) {
                double x = (k & 1) == 0 ? -half - 0.004 : half + 0.004;
                double z = (k & 4) == 0 ? -jacket : jacket;
                block.add(at(b, x, (k & 2) == 0 ? 0.28 * deck : deck + gasket, z), 0);
                head.add(at(b, x, (k & 2) == 0 ? deck : coverTop(b) + 0.014 * s,
                    (k & 4) == 0 ? -headJacket : headJacket), 0);
            }
            boxes.add(block.box("block"));
            boxes.add(head.box("head"));

            // an ignition coil on the cover above every cylinder, plus the wiring lead
            double y = coverTop(b) + 0.045 * s;
            double z = 0.55 * (bore / 2.0 + wall + 0.002);
            for (int i = 0; i < per; i++) {
                double cx = cylinderX(i);
                coils.add(at(b, cx, coverTop(b), 0), 0.026 * s)
                    .add(at(b, cx, coverTop(b) + 0.048 * s, 0.016 * s), 0.010 * s);
                coils.add(at(b, cx, coverTop(b) + 0.042 * s, 0.0476 * s), 0.016 * s);
            }
            // The lead runs from past the last cylinder to behind the rear of the block, on the
            // exhaust side.
            coils.add(at(b, cylinderX(per - 1) + 0.030, y, -intakeSide[b] * z), 0.006 * s) // wiring lead
                .add(at(b, -half - 0.050, y - 0.060, -intakeSide[b] * z), 0.006 * s);
            boxes.add(coils.box("coils"));
        }
        // timing drive: every pulley, from the block face to the cover face
        Envelope.Points timing = new Envelope.Points();
        for (double[] p : timingPulleys()) {
            // Each pulley is swept from the block face at front to the cover face at frontPlane,
            // reaching 0.014 m beyond its radius.
            timing.addAcross(new Vec3d(front, p[0], p[1]), p[2] + 0.014)
                .addAcross(new Vec3d(frontPlane, p[0], p[1]), p[2] + 0.014);
        }
        boxes.add(timing.box("timing"));

        // front accessory drive: crank pulley, alternator, tensioner and, on a
        // liquid-cooled engine, the water pump
        Envelope.Points belt = new Envelope.Points();
        double bx = beltX();
        belt.addAcross(new Vec3d(frontPlane, 0, 0), 0.068 * s) // crank
            .addAcross(new Vec3d(frontPlane + 0.006 + 0.030 * s, 0, 0), 0.068 * s)
            .addAcross(new Vec3d(frontPlane + 0.030, 0, 0), 0.068 * s);
        belt.addAcross(new Vec3d(bx + 0.012, alternator().y(), alternator().z()), 0.035 * s)
            .addAcross(new Vec3d(bx - 0.010, 0.30 * deck, -side * 0.060 * s), 0.035 * s)
            .addAcross(new Vec3d(bx + 0.010, 0.30 * deck, -side * 0.060 * s), 0.035 * s);
        if (liquid()) {
            belt.addAcross(new Vec3d(bx + 0.010, 0.45 * deck, 0), 0.055 * s); // water pump
        }
        boxes.add(belt.box("front"));

        // flywheel / ring gear
        double fw = flywheelFace();
        boxes.add(new Envelope.Box("flywheel", new Vec3d(fw - flywheelThickness() - 0.012, -RING_GEAR, -RING_GEAR),
            new Vec3d(fw, RING_GEAR, RING_GEAR)));

        // starter, alternator and oil filter
        Vec3d st = starter();
        double sr = 0.038 * s;
        boxes.add(new Envelope.Points()
            .addAcross(st.add(new Vec3d(-0.016 * s, 0, 0)), sr)
            .addAcross(st.add(new Vec3d(0.140 * s, 0, 0)), sr)
            .add(st.add(new Vec3d(0.020, sr + 0.020 * s, 0)), 0.025 * s).box("starter"));
        Vec3d alt = alternator();
        boxes.add(new Envelope.Points().addAcross(alt.add(new Vec3d(-0.120 * s, 0, 0)), 0.060 * s)
            .addAcross(new Vec3d(beltX() + 0.022, alt.y(), alt.z()), 0.030 * s).addAcross(alt, 0.060 * s).box("alternator"));
        boxes.add(new Envelope.Points().add(oilFilterBoss(), 0.038 * s)
            .add(oilFilterBoss().add(oilFilterAxis().scale(0.10 * s)), 0.038 * s).box("oil_filter"));

        // oil pan below the rail
        double rail = railY();
        double w = crankcase + 0.004;
        // The X extent of 2 * front - 0.02 is the length sumpDeep() assumes.
        boxes.add(new Envelope.Box("sump", new Vec3d(-front + 0.010, rail - sumpDeep() - 0.008, -w),
            new Vec3d(front - 0.010, rail, w)));

        if (drySump()) {
            // external oil tank beside the crankcase, its height from the oil volume
            // over a 0.06 m radius cross-section
            double tank = Math.clamp(positive(e.lubrication().oilVolumeM3(), 0.004) / 0.011309733552923255, 0.08, 0.60);
            Vec3d base = new Vec3d(-front * 0.40, -r, -(crankcase + 0.10));
            boxes.add(new Envelope.Points()
                .add(base, 0.060).add(base.add(new Vec3d(0, tank, 0)), 0.060).box("oil_tank"));
        }
        // dipstick tube up the intake side
        {
            double dx = dipstickX();
            double sy = 0.25 * deck;
            boxes.add(new Envelope.Points()
                .add(new Vec3d(dx, sy, side * (crankcase + 0.004)), 0.004)
                .add(new Vec3d(dx + 0.010, sy + (top - 0.25 * deck + 0.055), side * (crankcase + 0.034)), 0.015)
                .box("dipstick"));
        }

        // lifting eyes at both ends of bank 0's head, on its exhaust side
        {
            Envelope.Points eyes = new Envelope.Points();
            for (int end = -1; end <= 1; end += 2) {
                Vec3d eye = at(0, end * (half + 0.004), deck + gasket + 0.55 * headHeight,
                    -intakeSide[0] * 0.45 * (bore / 2.0 + wall + 0.006));
                eyes.addAcross(eye, 0.028 * s).addAcross(eye.add(new Vec3d(end * 0.062 * s, 0, 0)), 0.028 * s);
            }
            boxes.add(eyes.box("lifting_eyes"));
        }

        // two sensor stubs on the block's intake side
        int sv = intakeSide[0] == 0 ? -1 : intakeSide[0];
        Envelope.Points sensors = new Envelope.Points();
        for (Vec3d sensor : List.of(new Vec3d(0.10 * half, 0.12 * deck, sv * (crankcase + 0.002)),
            new Vec3d(-0.05 * half, 0.22 * deck, sv * (crankcase + 0.002)))) {
            sensors.add(sensor, 0.012 * s).add(sensor.add(new Vec3d(0, 0, sv * 0.028 * s)), 0.012 * s);
        }
        boxes.add(sensors.box("sensors"));

        // coolant hoses from the radiator to the thermostat and the water pump
        if (liquid()) {
            double x0 = radiatorX();
            double yc = radiatorY();
            double wr = radiatorWidth();
            double hr = radiatorHeight();
            // The upper hose leaves the core's top on -Z and the lower hose its bottom on +Z, each
            // 0.03 inside the edge.
            Vec3d upper = new Vec3d(x0, yc + hr * 0.35, -wr / 2.0 + 0.030);
            Vec3d lower = new Vec3d(x0, yc - hr * 0.35, wr / 2.0 - 0.030);
            Vec3d t = thermostat();
            Vec3d wp = waterPump();
            Envelope.Points hoses = new Envelope.Points();
            hoses.addAll(MeshBuilder.bezier(upper, upper.add(new Vec3d(-0.080, 0, 0)),
                t.add(new Vec3d(0.12, 0.04, 0)), t, 12), 0.028 * s);
            hoses.addAll(MeshBuilder.bezier(lower, lower.add(new Vec3d(-0.080, 0, 0)),
                wp.add(new Vec3d(0.10, -0.08, 0.05)), wp.add(new Vec3d(0, -0.04, 0.03)), 12), 0.028 * s);
            // temperature sender on the thermostat housing
            Vec3d sensor = t.add(new Vec3d(0, 0.02, 0.025));
            hoses.add(sensor, 0.012 * s).add(sensor.add(new Vec3d(0, 0.022 * s, 0)), 0.010 * s);
            boxes.add(hoses.box("hoses"));
        }

        // intake: runners, then either a plenum with its throttle or one throttle body
        // per runner
        Envelope.Points intake = new Envelope.Points();
        for (int b = 0; b < banks; b++) {
            for (int i = 0; i < per; i++) {
                intake.addAll(runner(b, i), runnerRadius());
            }
        }
        // With individual throttles there is no plenum, hose, snorkel or air box.
        if (!individualThrottles()) {
            Plenum p = plenum();
            intake.add(p.rear(), p.radius()).add(p.front(), p.radius());
            if (carburettor()) {
                // carburettor and air cleaner on top of the plenum
                Vec3d topOf = p.centre().add(new Vec3d(0, p.radius(), 0));
                intake.add(topOf.add(new Vec3d(0, 0.110, 0)), 0.120 * s);
            } else {
                // throttle body ahead of the plenum, then the hose, snorkel and filter box
                intake.add(p.front().add(new Vec3d(0.05, 0, 0)), throttleRadius() * 1.45);
                intake.addAll(airHose(), throttleRadius() * 1.1);
                intake.addAll(snorkel(), throttleRadius() * 1.1);
                boxes.add(airBox());
            }
        } else {
            // throttle bodies on each runner's end
            for (int b = 0; b < banks; b++) {
                for (int i = 0; i < per; i++) {
                    List<Vec3d> path = runner(b, i);
                    Vec3d end = path.get(path.size() - 1);
                    // The direction of each runner's last segment places the throttle body 0.11 m
                    // beyond its end.
                    Vec3d dir = end.subtract(path.get(path.size() - 2)).normalized();
                    intake.add(end.add(dir.scale(0.11)), throttleRadius() * 1.85);
                }
            }
        }
        boxes.add(intake.box("intake"));

        // exhaust
        Envelope.Points exhaust = new Envelope.Points();
        for (int b = 0; b < banks; b++) {
            for (int i = 0; i < per; i++) {
                exhaust.addAll(header(b, i), headerRadius());
            }
            exhaust.add(merge(b), collectorRadius() * 1.15).add(collectorEnd(b), collectorRadius());
            exhaust.addAll(downPipe(b), collectorRadius() * 0.8);
        }
        boxes.add(exhaust.box("exhaust"));

        // radiator core, with room for the fan behind it
        if (liquid()) {
            double x0 = radiatorX();
            double yc = radiatorY();
            double wr = radiatorWidth();
            double hr = radiatorHeight();
            boxes.add(new Envelope.Box("radiator", new Vec3d(x0 - 0.045 - 0.040 * s, yc - hr / 2.0 - 0.010,
                -wr / 2.0 - 0.050), new Vec3d(x0 + radiatorDepth() + 0.005, yc + hr / 2.0 + 0.030,
                wr / 2.0 + 0.050)));
        }

        // turbo on bank 0's collector, sized from the compressor tip, and an
        // intercooler ahead of the engine when one is fitted
        if (e.turbo().fitted()) {
            double tip = Math.clamp(e.turbo().compressorTipM(), 0.02, 0.20);
            double wheel = tip / 2.0;
            // The turbo's axis points out of bank 0 on its exhaust side.
            Vec3d axis = out(0, -intakeSide[0]).normalized();
            Vec3d t0 = collectorEnd(0).add(axis.scale(0.010));
            Vec3d c1 = t0.add(axis.scale(2.9000000000000004 * tip + 0.060));
            Envelope.Points turbo = new Envelope.Points().add(t0, 2.8 * wheel).add(c1, 2.8 * wheel);
            if (e.turbo().intercoolerEffectiveness() > 0.0) {
                // E.g. effectiveness 0.7 at s = 1 gives √0.7 × 0.3 ≈ 0.25 m, spanning ±0.15 m in Y
                // and ±0.35 m in Z. Values below 0.10 take the size for 0.10.
                double size = Math.sqrt(Math.max(e.turbo().intercoolerEffectiveness(), 0.10)) * 0.300 * s;
                Vec3d icCross = new Vec3d(front + 0.12, 0.25 * deck, 0);
                turbo.add(icCross.add(new Vec3d(-0.03, -0.6 * size, -1.4 * size)), 0)
                    .add(icCross.add(new Vec3d(0.03, 0.6 * size, 1.4 * size)), 0);
            }
            boxes.add(turbo.box("turbo"));
        }

        return new Envelope(boxes, Double.NaN, -front);
    }
}
