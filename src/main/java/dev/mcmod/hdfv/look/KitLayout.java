package dev.mcmod.hdfv.look;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.body.BodyShape;
import dev.mcmod.aerocore.api.body.RoadAero;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.BodyKitDesign;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/**
 * A {@linkplain BodyKitDesign body kit} placed on the {@linkplain BodyShape
 * shell} it goes on: bars and rails as boxes, meshes as panel quads, and the
 * aero elements the kit adds as a {@linkplain RoadAero road aero}, together
 * with the kit's area, mass and centre.
 */
public final class KitLayout {

    /// a kit panel's wall thickness, metres.
    public static final double KIT_THICKNESS_M = 0.003;
    /// ride height, metres.
    public static final double RIDE_M = 0.15;
    /// how far back of the nose the front is sampled.
    public static final double FRONT_M = 0.3;
    /// how far forward of the nose a bull bar reaches.
    public static final double BULL_BAR_M = 0.12;
    /// the thickness of a bar member.
    public static final double BAR_M = 0.03;

    /// The boxes — bull-bar bars, roof rails, feet, baskets, spoiler and
    /// wing uprights — role-tagged.
    public final List<Box> boxes;
    /// The meshes — skirts, flares, dam, splitter, lip, scoop.
    public final List<Panel> panels;
    /// The wheel flares.
    public final List<Flare> flares;
    /// The rear wing on its uprights, or {@code null}.
    public final Wing wing;
    /// The floor diffuser, or {@code null}.
    public final Diffuser diffuser;
    /// The tailpipe tips hanging under the tail.
    public final List<Tip> tips;
    /// The aero the kit adds, or {@code null} when it adds none.
    public final RoadAero aero;
    /// The kit's weighted area, m².
    public final double areaM2;
    /// Its mass from the area, the wall thickness and the material's
    /// density, kg.
    public final double massKg;
    /// Their area-weighted centroid, in the car's frame.
    public final Vec3d centre;
    /// how far above the bottom the sill line sits, metres.
    static final double EDGE_UP_M = 0.05;
    /// how far beyond the arch radius a flare's face reaches, metres.
    static final double FLARE_REACH_M = 0.09;

    /**
     * A box, its corners and role.
     *
     * @param role  the part the box belongs to.
     * @param min   the corner of least coordinates.
     * @param max   the corner of greatest coordinates.
     */
    public record Box(String role, Vec3d min, Vec3d max) {
        /** The box's surface area, m². */
        public double areaM2() {
            Vec3d d = max.subtract(min);
            // For example, a 1 × 2 × 3 box gives 2·(2 + 6 + 3) = 22 m².
            return 2.0 * (d.x() * d.y() + d.y() * d.z() + d.z() * d.x());
        }

        /** The box's centre, in the car's frame. */
        public Vec3d centre() {
            return min.add(max).scale(0.5);
        }
    }

    /**
     * A flare sitting over a wheel.
     *
     * @param centre     the point over the wheel's axle at the shell's side, car frame.
     * @param radiusM    the arch's radius, m.
     * @param outM       how far the flare stands out, m.
     * @param side       the car's side, {@code -1}/{@code +1}.
     */
    public record Flare(Vec3d centre, double radiusM, double outM, int side) {}

    /**
     * The rear wing.
     *
     * @param quarterChord the chord's quarter point, car frame.
     * @param spanM        the span, m.
     * @param chordM       the chord, m.
     * @param angleDeg     the angle of attack, degrees.
     * @param endplateM    the endplate size, m.
     * @param deckY        the height the uprights stand on, car frame.
     */
    public record Wing(Vec3d quarterChord, double spanM, double chordM,
                       double angleDeg, double endplateM, double deckY) {}

    /**
     * The floor diffuser.
     *
     * @param rearX    the diffuser's rear edge, car frame.
     * @param frontX   the diffuser's front edge, car frame.
     * @param floorY   the floor height, car frame.
     * @param widthM   the diffuser's width, m.
     * @param angleDeg the ramp's angle, degrees.
     */
    public record Diffuser(double rearX, double frontX, double floorY,
                           double widthM, double angleDeg) {}

    /**
     * A tailpipe tip.
     *
     * @param at        the tip's mouth, car frame.
     * @param diameterM the pipe's diameter, m.
     */
    public record Tip(Vec3d at, double diameterM) {}

    /**
     * A panel as quads in the car's frame.
     *
     * @param role  the part the panel belongs to.
     * @param quads quads of four corners, in order.
     */
    public record Panel(String role, List<Vec3d[]> quads) {
        /** The panel's area, m² — each quad from the cross product of its diagonals. */
        public double areaM2() {
            double a = 0.0;
            for (Vec3d[] q : quads) {
                // For a planar quad, half the cross product of the diagonals is its exact area.
                // For the unit square, (1,1,0)×(-1,1,0) has length 2, giving 1.
                a += 0.5 * q[2].subtract(q[0]).cross(q[3].subtract(q[1])).length();
            }
            return a;
        }

        /** The panel's centre, in the car's frame. */
        public Vec3d centre() {
            Vec3d sum = Vec3d.ZERO;
            int n = 0;
            for (Vec3d[] q : quads) {
                for (Vec3d p : q) {
                    sum = sum.add(p);
                    n++;
                }
            }
            // This is the plain mean of all corners, not area-weighted, and corners shared between
            // quads count once per quad. With no quads it is the origin.
            return n == 0 ? Vec3d.ZERO : sum.scale(1.0 / n);
        }
    }

    private KitLayout(List<Box> boxes, List<Panel> panels, List<Flare> flares,
                      Wing wing, Diffuser diffuser, List<Tip> tips, RoadAero aero,
                      double areaM2, double massKg, Vec3d centre) {
        // List.copyOf makes the lists unmodifiable and rejects null elements.
        this.boxes = List.copyOf(boxes);
        this.panels = List.copyOf(panels);
        this.flares = List.copyOf(flares);
        this.wing = wing;
        this.diffuser = diffuser;
        this.tips = List.copyOf(tips);
        this.aero = aero;
        this.areaM2 = areaM2;
        this.massKg = massKg;
        this.centre = centre;
    }

    /** @return whether the layout holds no kit parts at all */
    public boolean empty() {
        // Aero is not checked, since every aero entry comes from a part listed here.
        return boxes.isEmpty() && panels.isEmpty() && flares.isEmpty()
                && wing == null && diffuser == null && tips.isEmpty();
    }

    /** Builds a design's kit over its own shell. */
    public static KitLayout of(BodyDesign d) {
        return of(d, d.shape());
    }

    /** Builds a design's kit over a supplied shell. */
    public static KitLayout of(BodyDesign d, BodyShape shape) {
        BodyKitDesign k = d.kit();
        List<Box> boxes = new ArrayList<>();
        List<Panel> panels = new ArrayList<>();
        List<Flare> flares = new ArrayList<>();
        List<Tip> tips = new ArrayList<>();
        List<RoadAero.Element> aero = new ArrayList<>();
        List<double[]> weighed = new ArrayList<>();
        // An empty kit has no aero, zero mass and its centre at the origin.
        if (k.none()) {
            return new KitLayout(boxes, panels, flares, null, null, tips, null,
                0.0, 0.0, Vec3d.ZERO);
        }
        double len = shape.lengthM();
        double bottom = Double.POSITIVE_INFINITY;
        for (BodyShape.Station st : shape.stations()) {
            bottom = Math.min(bottom, st.bottomM());
        }
        // x runs from 0 at the tail to len at the nose. The front sample is FRONT_M back of the
        // nose but never behind mid-length: len 4.2 gives 3.9, and len 0.5 gives 0.25.
        double front = Math.max(len - FRONT_M, 0.5 * len);
        double wFront = shape.widthAt(front);
        double wMid = shape.widthAt(0.5 * len);
        // The rear width is sampled FRONT_M forward of the tail, or at mid-length on a car shorter
        // than 0.6 m.
        double wRear = shape.widthAt(Math.min(FRONT_M, 0.5 * len));
        BodySurface s = new BodySurface(shape);
        List<Vec3d> axles = BodyLayout.axles(d, shape);
        double r = d.settings().archRadiusM();

        // dam, splitter and sport lip follow the nose edge, pushed out past a
        // bumper when the nose has one
        if (k.damM() > 0.0 || k.splitterM() > 0.0 || k.bumper() == BodyKitDesign.Bumper.SPORT) {
            // Axles run front to rear, so axle 0 is the front one. The edge starts 4 cm behind its
            // arch, or 0.4 m behind the nose when there are no axles.
            double xBack = axles.isEmpty() ? s.front() - 0.4 : axles.get(0).x() + r + 0.04;
            // The edge's back end is always kept between 1.0 and 0.1 m behind the nose.
            Edge edge = Edge.of(d, s, Math.clamp(xBack, s.front() - 1.0, s.front() - 0.1));
            FrontLayout.Face nose = FrontLayout.face(d, s);
            Edge e = nose != null && nose.bumper() ? edge.pushed(nose.bumperOut()) : edge;
            if (k.damM() > 0.0) {
                panels.add(new Panel("dam", e.strip(
                    i -> e.at(i).add(e.out(i).scale(-0.01)).add(Vec3d.Y.scale(0.02)),
                    i -> e.at(i).add(Vec3d.Y.scale(-k.damM())))));
            }
            if (k.splitterM() > 0.0) {
                // the splitter starts from the dam's foot when there is one,
                // else just under the edge
                double foot = k.damM() > 0.0 ? k.damM() : 0.004;
                // The first strip is the splitter's blade, from 2 cm under the edge out to
                // splitterM. The second is its 8 mm front face dropping at the outer rim.
                panels.add(new Panel("splitter", e.strip(
                    i -> e.at(i).add(Vec3d.Y.scale(-foot)).add(e.out(i).scale(-0.02)),
                    i -> e.at(i).add(Vec3d.Y.scale(-foot)).add(e.out(i).scale(k.splitterM())))));
                panels.add(new Panel("splitter", e.strip(
                    i -> e.at(i).add(Vec3d.Y.scale(-foot)).add(e.out(i).scale(k.splitterM())),
                    i -> e.at(i).add(Vec3d.Y.scale(-foot - 0.008)).add(e.out(i).scale(k.splitterM())))));
            }
            if (k.bumper() == BodyKitDesign.Bumper.SPORT) {
                // the lip: a slim step along the nose edge
                panels.add(new Panel("lip", e.strip(
                    i -> e.at(i).add(Vec3d.Y.scale(0.03)).add(e.out(i).scale(-0.005)),
                    i -> e.at(i).add(e.out(i).scale(0.03)).add(Vec3d.Y.scale(-0.012)))));
            }
        }
        // the bull bar: a frame ahead of the nose, struts back to the shell
        double barY = bottom + 0.25 * (shape.topAt(len - 0.1) - bottom);
        if (k.bumper() == BodyKitDesign.Bumper.OFFROAD) {
            FrontLayout.Face nose = FrontLayout.face(d, s);
            double x = len + (nose == null ? 0.0 : nose.roll() + nose.bumperOut()) + BULL_BAR_M;
            double half = 0.4 * wFront;
            // The frame is never shorter than 0.4 m, however low the nose.
            double h = Math.max(0.4, 0.6 * (shape.topAt(len - 0.1) - bottom));
            boxes.add(new Box("bar", new Vec3d(x - 0.03, barY, -half),
                new Vec3d(x + 0.03, barY + 0.06, half)));
            boxes.add(new Box("bar", new Vec3d(x - 0.03, barY + h - 0.06, -0.6 * half),
                new Vec3d(x + 0.03, barY + h, 0.6 * half)));
            for (int side : new int[] { -1, 1 }) {
                boxes.add(new Box("bar", new Vec3d(x - 0.03, barY, side * 0.6 * half - 0.03),
                    new Vec3d(x + 0.03, barY + h, side * 0.6 * half + 0.03)));
                // the strut back to the shell
                boxes.add(new Box("bar", new Vec3d(len - 0.05, barY + 0.1, side * 0.6 * half - 0.025),
                    new Vec3d(x, barY + 0.15, side * 0.6 * half + 0.025)));
            }
            // The bull bar's drag area is 0.06 m times the frame's outline, 2·width + 2·height. A
            // 1.44 m wide, 0.5 m tall frame gives 0.06 × 2.44 ≈ 0.146 m².
            aero.add(new RoadAero.Bluff(new Vec3d(x, barY + 0.5 * h, 0.0),
                0.06 * (2.0 * half + 2.0 * h), 1.2));
        }
        // side skirts bridge the wheelbase between the arch lips
        double skirtLength = 0.0;
        if (k.skirtM() > 0.0 && axles.size() >= 2) {
            // The skirt spans from 2 cm ahead of the rear arch to 2 cm behind the front arch.
            // Nothing is built when the arches leave no gap.
            double x0 = axles.get(axles.size() - 1).x() + r + 0.02;
            double x1 = axles.get(0).x() - r - 0.02;
            if (x1 > x0) {
                skirtLength = x1 - x0;
                // The segments are about 0.25 m long, with at least 2: a 1.6 m gap gives ceil(6.4)
                // = 7.
                int n = Math.max(2, (int) Math.ceil((x1 - x0) / 0.25));
                for (int side : new int[] { -1, 1 }) {
                    List<Vec3d[]> quads = new ArrayList<>();
                    for (int i = 0; i < n; i++) {
                        double xa = x0 + (x1 - x0) * i / n;
                        double xb = x0 + (x1 - x0) * (i + 1) / n;
                        Vec3d ta = sill(s, xa, side);
                        Vec3d tb = sill(s, xb, side);
                        // The skirt's foot keeps the sill's z, so it hangs straight down skirtM
                        // below the lowest station.
                        Vec3d ba = new Vec3d(xa, bottom - k.skirtM(), ta.z());
                        Vec3d bb = new Vec3d(xb, bottom - k.skirtM(), tb.z());
                        quads.add(new Vec3d[] {
                            ta.add(Vec3d.Y.scale(0.03)),
                            tb.add(Vec3d.Y.scale(0.03)),
                            bb, ba, });
                    }
                    panels.add(new Panel("skirt", quads));
                }
            }
        }
        // wheel flares over every wheel
        if (k.flareM() > 0.0) {
            for (Vec3d a : axles) {
                for (int side : new int[] { -1, 1 }) {
                    flares.add(new Flare(new Vec3d(a.x(), a.y(), side * 0.5 * shape.widthAt(a.x())),
                        r, k.flareM(), side));
                    panels.add(new Panel("flare", flare(s, a, r, k.flareM(), side)));
                }
            }
            // One flare area per wheel: 2 per axle × flareM × arch radius. Two axles with 0.05 m
            // flares and a 0.35 m radius give 0.07 m².
            aero.add(new RoadAero.Bluff(new Vec3d(0.5 * len, bottom + r, 0.0),
                2 * axles.size() * k.flareM() * r, 0.4));
        }
        // the diffuser: from the tail forward, at most 40% of the length
        Diffuser diffuser = null;
        if (k.diffuser()) {
            double l = Math.min(k.diffuserLengthM(), 0.4 * len);
            diffuser = new Diffuser(0.0, l, bottom, 0.8 * wRear, k.diffuserDeg());
        }
        // spoiler and wing ride the shell's tail
        double deckX = 0.03;
        double deck = shape.topAt(deckX);
        if (k.spoilerM() > 0.0) {
            boxes.add(new Box("spoiler",
                new Vec3d(0.0, deck, -0.45 * wRear),
                new Vec3d(0.04, deck + k.spoilerM(), 0.45 * wRear)));
            aero.add(new RoadAero.Fence(new Vec3d(0.02, deck + 0.5 * k.spoilerM(), 0.0),
                0.9 * wRear, k.spoilerM()));
        }
        Wing wing = null;
        if (k.wing()) {
            double c = k.wingChordM();
            // The wing's reference point sits 0.05 m plus 0.75 chords forward of the tail, so a
            // 0.3 m chord gives 0.275 m. The deck is sampled there, kept on the shell by the min.
            double xq = 0.05 + 0.75 * c;
            double under = shape.topAt(Math.min(xq, len));
            double y = under + k.wingHeightM();
            wing = new Wing(new Vec3d(xq, y, 0.0), k.wingSpanM(), c, k.wingAngleDeg(),
                k.endplateM(), under);
            for (int side : new int[] { -1, 1 }) {
                // The uprights stand a third of the span either side of the centreline.
                double z = side * k.wingSpanM() / 3.0;
                boxes.add(new Box("upright",
                    new Vec3d(xq - 0.3 * c, under, z - 0.01),
                    new Vec3d(xq + 0.2 * c, y, z + 0.01)));
            }
            aero.add(new RoadAero.RearWing(wing.quarterChord(), k.wingSpanM(), c,
                k.wingAngleDeg(), BodyKitDesign.WING_CAMBER, BodyKitDesign.WING_THICKNESS, k.endplateM(), y - bottom + RIDE_M));
        }
        // the roof rails and whatever rides them, on the span of flat roof
        if (k.roofRack() != BodyKitDesign.RoofRack.NONE) {
            double top = Double.NEGATIVE_INFINITY;
            for (BodyShape.Station st : shape.stations()) {
                top = Math.max(top, st.topM());
            }
            double x0 = Double.POSITIVE_INFINITY;
            double x1 = Double.NEGATIVE_INFINITY;
            for (BodyShape.Station st : shape.stations()) {
                // The flat roof is every station within 4 cm of the highest top.
                if (st.topM() > top - 0.04) {
                    x0 = Math.min(x0, st.xM());
                    x1 = Math.max(x1, st.xM());
                }
            }
            // A roof shorter than 0.4 m is widened to 0.4 m about its middle, so the two bars 0.1
            // m in from each end never cross.
            if (x1 - x0 < 0.4) {
                double m = 0.5 * (x0 + x1);
                x0 = m - 0.2;
                x1 = m + 0.2;
            }
            double w = 0.85 * shape.widthAt(0.5 * (x0 + x1));
            double y = top + 0.06;
            for (double x : new double[] { x0 + 0.1, x1 - 0.1 }) {
                boxes.add(new Box("bar",
                    new Vec3d(x - 0.015, y, -w / 2), new Vec3d(x + 0.015, y + 0.03, w / 2)));
                for (int side : new int[] { -1, 1 }) {
                    boxes.add(new Box("foot",
                        new Vec3d(x - 0.04, top, side * w / 2 - 0.03),
                        new Vec3d(x + 0.04, y, side * w / 2 + 0.03)));
                }
            }
            double frontal = 0.06 * w;
            if (k.roofRack() == BodyKitDesign.RoofRack.BASKET) {
                double bh = 0.15;
                for (int side : new int[] { -1, 1 }) { // long rails
                    boxes.add(new Box("basket", new Vec3d(x0 + 0.05, y + 0.03, side * 0.45 * w - 0.015),
                        new Vec3d(x1 - 0.05, y + 0.03 + bh, side * 0.45 * w + 0.015)));
                }
                for (double x : new double[] { x0 + 0.05, x1 - 0.05 }) { // end rails
                    boxes.add(new Box("basket", new Vec3d(x - 0.015, y + 0.03, -0.45 * w),
                        new Vec3d(x + 0.015, y + 0.03 + bh, 0.45 * w)));
                }
                boxes.add(new Box("basket_floor", new Vec3d(x0 + 0.05, y + 0.03, -0.45 * w),
                    new Vec3d(x1 - 0.05, y + 0.03 + 0.01, 0.45 * w)));
                // The basket's sides add half their 0.9w × bh outline to the bars' 0.06w.
                frontal += 0.5 * bh * 0.9 * w;
            }
            aero.add(new RoadAero.Bluff(new Vec3d(0.5 * (x0 + x1), y, 0.0), frontal,
                k.roofRack() == BodyKitDesign.RoofRack.BASKET ? 1.0 : 1.2));
        }
        // the bonnet scoop: a raised patch over the first module's middle
        if (k.scoopM() > 0.0) {
            double hoodX = 0.5 * (shape.moduleFrontX(0) + shape.moduleRearX(0));
            double hood = shape.topAt(hoodX);
            double w = Math.min(0.5, 0.3 * shape.widthAt(hoodX));
            scoop(s, hoodX - 0.25, hoodX + 0.15, w, k.scoopM(), panels);
            aero.add(new RoadAero.Bluff(new Vec3d(hoodX, hood + 0.5 * k.scoopM(), 0.0),
                w * k.scoopM(), 0.4));
        }
        // the exhaust tips under the tail, split between the two sides
        for (int i = 0; i < k.exhaustTips(); i++) {
            int n = k.exhaustTips();
            // The first (n+1)/2 tips go on the -z side and the rest on +z, each next tip 1.3
            // diameters further inboard. With n = 3 that gives -0.3w, -(0.3w - 1.3d) and +0.3w,
            // and a lone tip sits at +0.3w rather than on the centreline.
            double z = n == 1 ? 0.3 * wRear : (i < (n + 1) / 2 ? -1 : 1)
                * (0.3 * wRear - i % ((n + 1) / 2) * 1.3 * k.exhaustDiameterM());
            tips.add(new Tip(new Vec3d(-0.03, bottom + 0.6 * k.exhaustDiameterM() + 0.04, z),
                k.exhaustDiameterM()));
        }
        // the faired underbody: dam, splitter, skirts' seal and diffuser as
        // one aero entry
        if (k.damM() > 0.0 || k.splitterM() > 0.0 || k.skirtM() > 0.0 || diffuser != null) {
            // Seal scales with how much of the front-sample length the skirts cover, capped at
            // full. For example, 1.6 m of skirt over a 3.9 m front gives 0.41 of the kit's
            // sealing.
            double sealing = k.sealing() * Math.clamp(skirtLength / front, 0.0, 1.0);
            aero.add(new RoadAero.Underbody(front, 0.0, 0.8 * wMid,
                bottom, diffuser == null ? 0.0 : diffuser.frontX(),
                diffuser == null ? 0.0 : k.diffuserDeg(), sealing,
                k.damM(), k.splitterM(), k.splitterM() > 0.0 ? 0.9 * wFront : 0.0,
                diffuser != null));
        }
        // the mass, weighted where each part is
        for (Box b : boxes) {
            // bars, basket rails and feet count 0.8 of their box skin, other
            // boxes half
            weighed.add(new double[] {
                (b.role().equals("bar") || b.role().equals("basket") || b.role().equals("foot"))
                    ? 0.8 * b.areaM2() : 0.5 * b.areaM2(),
                b.centre().x(), b.centre().y(), b.centre().z(), });
        }
        for (Panel p : panels) {
            Vec3d c = p.centre();
            weighed.add(new double[] { p.areaM2(), c.x(), c.y(), c.z() });
        }
        if (wing != null) {
            // the blade (both faces) and its two endplates
            weighed.add(new double[] {
                2.0 * wing.spanM() * wing.chordM() + 4.0 * wing.chordM() * wing.endplateM(),
                wing.quarterChord().x(), wing.quarterChord().y(), 0.0, });
        }
        if (diffuser != null) {
            double l = diffuser.frontX() - diffuser.rearX();
            // The diffuser's ramp is weighted 1.4 times its plan area. Its centre is half its
            // length forward of the tail, since rearX is always 0.
            weighed.add(new double[] { diffuser.widthM() * l * 1.4, 0.5 * l, bottom, 0.0 });
        }
        for (Tip t : tips) {
            // Each tip counts as 0.2 m of pipe wall: π·d × 0.2.
            weighed.add(new double[] { Math.PI * t.diameterM() * 0.2,
                t.at().x(), t.at().y(), t.at().z() });
        }
        double area = 0.0;
        double ax = 0.0;
        double ay = 0.0;
        double az = 0.0;
        for (double[] w : weighed) {
            area += w[0];
            ax += w[0] * w[1];
            ay += w[0] * w[2];
            az += w[0] * w[3];
        }
        // materials denser than 3000 kg/m³ use half the wall thickness
        double t = k.material().densityKgPerM3() > 3000.0 ? 0.0015 : KIT_THICKNESS_M;
        // For example, 3 m² at 2700 kg/m³ and 3 mm gives 3 × 0.003 × 2700 = 24.3 kg.
        double kg = area * t * k.material().densityKgPerM3();
        // With no weighted area the centre falls back to the origin rather than dividing by zero.
        Vec3d centre = area > 0.0
            ? new Vec3d(ax / area, ay / area, az / area) : Vec3d.ZERO;
        return new KitLayout(boxes, panels, flares, wing, diffuser, tips,
            aero.isEmpty() ? null : new RoadAero(aero), area, kg, centre);
    }

    // --------------------------------------------------------------- geometry

    /** The side skin's point just above a station's bottom, on the given side. */
    static Vec3d sill(BodySurface s, double x, int side) {
        return skin(s, x, s.bottom(x) + EDGE_UP_M, side);
    }

    /** The shell's side skin at a height, on the given side. */
    static Vec3d skin(BodySurface s, double x, double y, int side) {
        Vec3d p = s.point(x, s.portAngle(x, y));
        // Forces z onto the requested side, whatever sign the surface point carries.
        return new Vec3d(p.x(), p.y(), side * Math.abs(p.z()));
    }

    /** A sampled line around the nose — points with their outward normals. */
    record Edge(List<Vec3d> points, List<Vec3d> outs) {

        Vec3d at(int i) {
            return points.get(i);
        }

        Vec3d out(int i) {
            return outs.get(i);
        }

        /** Samples the edge from {@code xBack} on one side, round the nose, back on the other. */
        static Edge of(BodyDesign d, BodySurface s, double xBack) {
            int last = s.xs.length - 1;
            BodyShape.Station tip = s.stations.get(last);
            double roll = LampLayout.rollOver(d, tip);
            double xTip = s.front();
            int n = 8;
            List<Vec3d> port = new ArrayList<>();
            for (int i = n; i >= 0; i--) { // -z side, back to front
                double u = i / (double) n;
                // The u² spacing bunches samples at the nose. With n = 8 and u = 0.5, the point
                // sits a quarter of the way from the tip to xBack. The first point is at xBack and
                // the last at xTip.
                double x = xTip - (xTip - xBack) * u * u; // bunch near the nose
                port.add(sill(s, x, -1));
            }
            // the nose face, set by the roll-over ahead of the tip
            double yFace = tip.bottomM() + 0.3 * roll;
            double xFace = xTip + 0.7 * roll;
            double zFace = Math.max(Math.abs(s.point(xTip,
                s.portAngle(xTip, yFace + 0.05)).z()) - 0.3 * roll, 0.02);
            List<Vec3d> points = new ArrayList<>(port);
            int across = 6;
            for (int j = 0; j <= across; j++) { // -z to +z across the tip
                double z = -zFace + 2.0 * zFace * j / across;
                points.add(new Vec3d(xFace, yFace, z));
            }
            // Mirrors the port run into the +z run, so the edge goes back-to-front, across, then
            // front-to-back: 9 + 7 + 9 = 25 points.
            for (int i = port.size() - 1; i >= 0; i--) { // +z side, front to back
                Vec3d p = port.get(i);
                points.add(new Vec3d(p.x(), p.y(), -p.z()));
            }
            List<Vec3d> outs = new ArrayList<>(points.size());
            for (int i = 0; i < points.size(); i++) {
                // The tangent comes from the neighbours on either side, one-sided at the two ends,
                // and is flattened into the xz plane. Turning it to (t.z, 0, -t.x) points outward:
                // it gives -z along the port run, +x across the face and +z back along the
                // starboard run.
                Vec3d a = points.get(Math.max(i - 1, 0));
                Vec3d b = points.get(Math.min(i + 1, points.size() - 1));
                Vec3d t = new Vec3d(b.x() - a.x(), 0.0, b.z() - a.z());
                Vec3d o = new Vec3d(t.z(), 0.0, -t.x());
                // A zero tangent, from coincident neighbours, falls back to +x so that normalizing
                // never divides by zero.
                if (o.lengthSquared() < 1e-12) {
                    o = new Vec3d(1.0, 0.0, 0.0);
                }
                o = o.normalized();
                outs.add(o);
            }
            return new Edge(points, outs);
        }

        /** This edge moved out along its normals, normals carried along. */
        Edge pushed(double by) {
            List<Vec3d> moved = new ArrayList<>(points.size());
            for (int i = 0; i < points.size(); i++) {
                moved.add(points.get(i).add(outs.get(i).scale(by)));
            }
            // The moved edge shares the same normals list.
            return new Edge(moved, outs);
        }

        /** A strip of quads between the upper and lower offsets at each sample. */
        List<Vec3d[]> strip(IntFunction<Vec3d> upper,
                            IntFunction<Vec3d> lower) {
            List<Vec3d[]> quads = new ArrayList<>();
            // Gives one quad fewer than there are samples, each wound upper-i, upper-(i+1),
            // lower-(i+1), lower-i.
            for (int i = 0; i + 1 < points.size(); i++) {
                quads.add(new Vec3d[] { upper.apply(i), upper.apply(i + 1),
                    lower.apply(i + 1), lower.apply(i), });
            }
            return quads;
        }
    }

    // --------------------------------------------------------------- surfaces

    /**
     * The flare around a wheel: a lip standing out from the side skin at the
     * arch, a face back to the skin and an underside. Samples that leave the
     * shell are dropped.
     */
    static List<Vec3d[]> flare(BodySurface s, Vec3d axle, double radius,
                               double outM, int side) {
        List<Vec3d[]> quads = new ArrayList<>();
        int n = 14;
        Vec3d[] lip = new Vec3d[n + 1];
        Vec3d[] face = new Vec3d[n + 1];
        Vec3d[] under = new Vec3d[n + 1];
        boolean[] on = new boolean[n + 1];
        for (int k = 0; k <= n; k++) {
            // Angles from 0 to π with sin ≥ 0 trace the upper half of the arch over the axle.
            double a = Math.PI * k / n; // 0 = front of arch, π = rear
            double c = Math.cos(a);
            double sn = Math.sin(a);
            double x0 = axle.x() + (radius + 0.01) * c;
            double y0 = axle.y() + (radius + 0.01) * sn;
            double x1 = axle.x() + (radius + FLARE_REACH_M) * c;
            double y1 = axle.y() + (radius + FLARE_REACH_M) * sn;
            // A sample is kept only if both its lip and reach points lie inside the shell's length
            // and the lip point lies between 1 cm above the bottom and the top. Quads are made
            // only between two kept neighbours, so the flare breaks where the arch leaves the
            // shell.
            on[k] = x0 > s.rear() && x0 < s.front() && x1 > s.rear() && x1 < s.front()
                && y0 > s.bottom(x0) + 0.01 && y0 < s.top(x0);
            if (on[k]) {
                Vec3d edge = skin(s, x0, y0, side);
                Vec3d back = skin(s, x1, y1, side);
                lip[k] = edge.add(new Vec3d(0.0, 0.0, side * outM));
                under[k] = edge.add(new Vec3d(0.0, 0.0, -side * 0.01));
                face[k] = back.add(new Vec3d(0.0, 0.0, -side * 0.005));
            }
        }
        for (int k = 0; k < n; k++) {
            if (on[k] && on[k + 1]) {
                quads.add(new Vec3d[] { lip[k], lip[k + 1], face[k + 1], face[k] });
                quads.add(new Vec3d[] { under[k], under[k + 1], lip[k + 1], lip[k] });
            }
        }
        return quads;
    }

    // ------------------------------------------------------------------ shell

    /**
     * The shell's top height at a station over a given {@code z}, found by
     * bisecting the surface angle.
     */
    static double top(BodySurface s, double x, double z) {
        // Relies on the side half-width |z| shrinking as the surface angle runs from π/2 towards
        // π. Each step keeps the half whose far end is still wider than z, and 40 halvings narrow
        // the π/2 bracket to about 1.4e-12 rad.
        double lo = Math.PI / 2;
        double hi = Math.PI;
        for (int it = 0; it < 40; it++) {
            double mid = 0.5 * (lo + hi);
            if (Math.abs(s.point(x, mid).z()) > Math.abs(z)) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return s.point(x, 0.5 * (lo + hi)).y();
    }

    /**
     * A scoop on the shell's top: a surface patch grown off the shell, rising
     * along {@code x} and fairing across {@code z} towards both sides.
     */
    static void scoop(BodySurface s, double x0, double x1, double widthM,
                      double heightM, List<Panel> panels) {
        int nx = 8;
        int nz = 6;
        Vec3d[][] base = new Vec3d[nx + 1][nz + 1];
        Vec3d[][] top = new Vec3d[nx + 1][nz + 1];
        for (int i = 0; i <= nx; i++) {
            double x = x0 + (x1 - x0) * i / nx;
            double rise = heightM * i / nx;
            for (int j = 0; j <= nz; j++) {
                double z = -0.5 * widthM + widthM * j / nz;
                double y = top(s, x, z);
                // the scoop swells toward its middle
                double edge = Math.sin(Math.PI * j / nz);
                // The base sits 4 mm under the skin so the scoop's walls bury into the shell.
                base[i][j] = new Vec3d(x, y - 0.004, z);
                top[i][j] = new Vec3d(x, y + rise * Math.sqrt(Math.max(edge, 0.25)), z);
            }
        }
        List<Vec3d[]> skin = new ArrayList<>();
        List<Vec3d[]> mouth = new ArrayList<>();
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < nz; j++) {
                skin.add(new Vec3d[] { top[i][j], top[i][j + 1], top[i + 1][j + 1], top[i + 1][j] });
            }
            skin.add(new Vec3d[] { base[i][0], top[i][0], top[i + 1][0], base[i + 1][0] });
            skin.add(new Vec3d[] { base[i][nz], base[i + 1][nz], top[i + 1][nz], top[i][nz] });
        }
        for (int j = 0; j < nz; j++) {
            // The mouth closes the x1 end, where the rise is full, so the open face looks towards
            // the nose.
            mouth.add(new Vec3d[] { base[nx][j], base[nx][j + 1], top[nx][j + 1], top[nx][j] });
        }
        panels.add(new Panel("scoop", skin));
        panels.add(new Panel("scoop_mouth", mouth));
    }
}
