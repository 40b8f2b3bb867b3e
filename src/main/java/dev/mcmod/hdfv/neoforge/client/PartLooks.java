/*
 * Registers, at client setup, a renderer for each part design class shown here, and holds the
 * geometry helpers those renderers call to turn a part's design, mass or hull into mesh data. The
 * mesh methods write into the PartMesh they are given. The current finish and piece are state on
 * that mesh that later calls inherit, so the helpers clear the finish to null, and the rudder
 * returns to piece 0, once they have drawn. The propeller and control-surface animate methods draw
 * only piece 1 under one extra rotation: about X by the rotor angle, or about Y by the clamped
 * deflection input.
 */
package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.SlenderHull;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.aero.Airfoil;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.part.HullPart;
import dev.mcmod.aerocore.api.vehicle.part.PlaningHullPart;
import dev.mcmod.aerocore.neoforge.client.PartLayers;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.aerocore.neoforge.client.PartRenderer;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.look.Envelopes;
import dev.mcmod.hdfv.look.Finishes;
import dev.mcmod.hdfv.neoforge.client.model.DetailKit;
import dev.mcmod.hdfv.neoforge.client.model.Details;
import dev.mcmod.hdfv.neoforge.client.model.Looks;
import dev.mcmod.hdfv.part.BallastDesign;
import dev.mcmod.hdfv.part.BoxDesign;
import dev.mcmod.hdfv.part.ControlSurfaceDesign;
import dev.mcmod.hdfv.part.FloatDesign;
import dev.mcmod.hdfv.part.FuelTankDesign;
import dev.mcmod.hdfv.part.HullDesign;
import dev.mcmod.hdfv.part.MotorDesign;
import dev.mcmod.hdfv.part.PlaningHullDesign;
import dev.mcmod.hdfv.part.PropellerDesign;
import dev.mcmod.hdfv.part.SeatDesign;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-side looks of the vessel parts, registered with {@link Looks} at client setup. Each look builds
 *  its mesh from the part's design, with {@link Finishes finishes} and {@link Details details}; rotating
 *  and deflecting parts put their moving geometry in piece 1 and turn it in their renderer's animate. */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PartLooks {
    /**
     * Colours passed with each piece of geometry. BOTTOM is also the value hull() compares loft
     * quad colours against when it chooses the antifouling finish.
     */
    private static final int BRONZE = -4024998;
    private static final int RUDDER = -12894395;
    private static final int STOCK = -4735806;
    private static final int HULL = -2500916;
    private static final int BOTTOM = -6603984;
    private static final int RUB_RAIL = -13354947;
    private static final int FLOAT = -2070998;
    private static final int CRATE = -7706045;
    private static final int FRAME = -11907243;
    private static final int MOTOR = -13676678;
    private static final int MOTOR_END = -10854296;
    private static final int SHAFT = -3551790;
    private static final int LEAD = -11841965;
    private static final int TANK = -12959931;
    private static final int STRAP = -14802908;
    private static final int CAP = -3562969;
    private static final int CYLINDER = -13947599;
    private static final int JACKET = -2565154;

    private PartLooks() {}

    /** Blade chord factor at radius fractions 0.2, 0.3, ... 1.0, interpolated by {@link #bChord}. */
    private static final double[] B_CHORD = {1.662, 1.882, 2.050, 2.152, 2.187, 2.144, 1.970, 1.582, 0.0};

    /**
     * Runs on the mod event bus, and on the client dist only. Each register call maps a design
     * class to a renderer whose mesh builds the part's geometry; where present, animate redraws a
     * drawn piece with a pose.
     */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        Looks.register(PropellerDesign.class, new PartRenderer() {
            @Override public void mesh(Part part, PartMesh out) {
                // piece 1 is the rotating assembly, turned in animate by the rotor angle
                out.piece(1).finish(Finishes.BRONZE);
                screw((PropellerDesign) part.design(), out);
                // screw() leaves the BRONZE finish set on out, so the pens are cleared here before
                // anything else is added.
                out.pens(null, 0);
            }
            @Override public void animate(Part part, PartVehicle entity, String partId, int firstRotor,
                                          float partialTick, PoseStack stack, PartLayers layers, int light,
                                          PartRenderer.Drawn drawn) {
                // Without a drawn result there is no piece 1 to move.
                if (drawn == null) return;
                stack.pushPose();
                // The hub and blades are built about the X axis, so turning about X spins them in
                // place; push and pop keep the turn off everything drawn afterwards.
                stack.mulPose(Axis.XP.rotation((float) entity.rotorAngle(firstRotor, partialTick)));
                layers.draw(drawn.piece(1), stack, light);
                stack.popPose();
            }
        });

        Looks.register(ControlSurfaceDesign.class, new PartRenderer() {
            @Override public void mesh(Part part, PartMesh out) {
                rudder((ControlSurfaceDesign) part.design(), out);
            }
            @Override public void animate(Part part, PartVehicle entity, String partId, int firstRotor,
                                          float partialTick, PoseStack stack, PartLayers layers, int light,
                                          PartRenderer.Drawn drawn) {
                if (drawn == null) return;
                ControlSurfaceDesign d = (ControlSurfaceDesign) part.design();
                // The input is clamped to [-1, 1] and then scaled by the design's limit. For
                // example, 0.5 with a 30 degree limit gives 15 degrees (0.2618 rad), and an input
                // of 2 is held at the full 30 degrees.
                double angle = Math.clamp(entity.input(partId, "deflection"), -1.0, 1.0)
                               * Math.toRadians(d.maxDeflectionDeg());
                stack.pushPose();
                // rudder() puts the span along Y through the quarter-chord pivot, so this turns
                // the blade and its stock together about that axis.
                stack.mulPose(Axis.YP.rotation((float) angle));
                layers.draw(drawn.piece(1), stack, light);
                stack.popPose();
            }
        });

        Looks.register(HullDesign.class, new PartRenderer() {
            @Override public void mesh(Part part, PartMesh out) {
                // The plain hull passes NaN as bottomBelow, where the planing hull passes a
                // computed height.
                hull(out, ((HullPart) part).hull(), Double.NaN);
            }
        });
        Looks.register(PlaningHullDesign.class, new PartRenderer() {
            @Override public void mesh(Part part, PartMesh out) {
                PlaningHullPart p = (PlaningHullPart) part;
                // Half the chine beam times the tangent of the deadrise. A 2 m chine beam at 20
                // degrees gives 1 × 0.364 = 0.364 m.
                hull(out, p.planing().hull(),
                        p.chineBeamM() / 2.0 * Math.tan(Math.toRadians(p.deadriseDeg())));
            }
        });

        Looks.register(FloatDesign.class, new PartRenderer() {
            @Override public void mesh(Part part, PartMesh out) {
                double r = ((FloatDesign) part.design()).radiusM();
                // The rubber band is a short cylinder from -0.04r to +0.04r whose radius of 1.01r
                // sits just outside the sphere. The lifting eye sits at 0.99r so it sinks slightly
                // into the top. Its scale is 0.25r but at least 0.04, so r = 0.2 gives 0.05 and r
                // = 0.1 gives 0.04.
                out.finish(Finishes.PAINT).sphere(r, FLOAT);
                out.finish(Finishes.RUBBER).cylinder(new Vec3d(0, -0.04 * r, 0), new Vec3d(0, 0.04 * r, 0),
                        1.01 * r, 1.01 * r, 32, RUB_RAIL).finish(null);
                Details.place(out, DetailKit.Part.LIFTING_EYE, new Vec3d(0, r * 0.99, 0), Vec3d.Y, Vec3d.X,
                        Math.max(0.04, 0.25 * r), 0);
            }
        });

        Looks.register(SeatDesign.class, new PartRenderer() {
            @Override public void mesh(Part part, PartMesh out) {
                // The seat is the fixed kit mesh moved by a constant offset; the design's values
                // are not read.
                out.add(DetailKit.mesh(DetailKit.Part.CAR_SEAT, true), Orientation.IDENTITY,
                        new Vec3d(0.03, -0.27, 0.0));
            }
        });

        Looks.register(BoxDesign.class, new PartRenderer() {
            @Override public void mesh(Part part, PartMesh out) {
                crate(out, ((BoxDesign) part.design()).sizeM());
            }
        });

        Looks.register(MotorDesign.class, new PartRenderer() {
            @Override public void mesh(Part part, PartMesh out) {
                motor(out, part.mass().massKg());
            }
        });

        // BallastDesign: a cast block sized from the part's mass, with a lifting eye on top.
        Looks.register(BallastDesign.class, new PartRenderer() {
            // Volume comes from mass over the density of lead, and the block is shaped so that 2h³
            // equals that volume. For 113.4 kg, v = 0.01 m³, h = cbrt(0.005) ≈ 0.171 m and l ≈
            // 0.342 m. The eye scale is then 0.4h ≈ 0.068, held at 0.03 or more for light blocks.
            @Override public void mesh(Part part, PartMesh out) {
                double v = part.mass().massKg() / 11_340.0; // volume in m^3 at the density of lead
                double h = Math.cbrt(v / 2.0), l = 2.0 * h; // h x h x 2h block
                out.finish(Finishes.CAST_IRON).box(new Vec3d(-l / 2, -h / 2, -h / 2),
                        new Vec3d(l / 2, h / 2, h / 2), LEAD).finish(null);
                Details.place(out, DetailKit.Part.LIFTING_EYE, new Vec3d(0, h / 2, 0), Vec3d.Y, Vec3d.X,
                        Math.max(0.03, 0.4 * h), 0);
            }
        });
    }

    // ===================================================================================================== //
    // fuel tank
    // ===================================================================================================== //

    /** 20-point rounded-rectangle loop of half extents `hu`, `hv` and corner radius `r`, pushed outward by `out`. */
    static double[][] roundedRect(double hu, double hv, double r, double out) {
        // Corner c sweeps its own quadrant, from c·90° to (c+1)·90° in five steps. The centres are
        // listed in that order (+,+), (-,+), (-,-), (+,-), so the loop runs anticlockwise and the
        // gaps between corners form the straight sides. Adding out to the radius while keeping the
        // centres gives a parallel outline, which is how the straps stand off the body. r must not
        // exceed hu or hv, or the centres cross over.
        double[][] p = new double[20][];
        double[][] centres = {{hu - r, hv - r}, {-(hu - r), hv - r}, {-(hu - r), -(hv - r)},
                {hu - r, -(hv - r)}};
        for (int c = 0, k = 0; c < 4; c++) {
            for (int j = 0; j < 5; j++, k++) {
                double a = Math.PI / 2 * (c + j / 4.0);
                p[k] = new double[]{centres[c][0] + (r + out) * Math.cos(a),
                        centres[c][1] + (r + out) * Math.sin(a)};
            }
        }
        return p;
    }

    /** Tank skins. The ordinary tank is a rounded-rectangle extrusion with two straps and a fill stub and
     *  cap; the other kinds are a lathed body of revolution with rounded ends and an inlet stem, the
     *  cryogenic one with two bands on its cylindrical section. */
    static void tank(FuelTankDesign t, PartMesh out) {
        // Here r is half the height, not a radius; l and w are the half-length and half-width.
        double l = t.lengthM() / 2.0, r = t.heightM() / 2.0, w = t.widthM() / 2.0;
        if (t.kind() == FuelTankDesign.Kind.ORDINARY) {
            double strap = 0.005;
            double rc = 0.4 * Math.min(r, w); // corner radius
            // The outline's first coordinate (width) is mapped to Z and its second (height) to Y,
            // and it is extruded from x = -l along +X by 2l.
            out.finish(Finishes.PAINT).extrude(roundedRect(w, r, rc, 0), new Vec3d(-l, 0, 0), Vec3d.Z, Vec3d.Y,
                    new Vec3d(2.0 * l, 0, 0), TANK, true);              // the tank body
            out.finish(Finishes.RUBBER);
            // Each strap is a 4 cm slice of the same outline pushed 5 mm outward, centred at ±0.6
            // of the half-length.
            for (double x : new double[]{-0.6 * l, 0.6 * l})            // straps around the body
                out.extrude(roundedRect(w, r, rc, strap), new Vec3d(x - 0.02, 0, 0), Vec3d.Z, Vec3d.Y,
                        new Vec3d(0.04, 0, 0), STRAP, true);
            // The stub starts 1 cm below the top surface so it meets the body without a visible
            // gap; the cap continues from the stub's top.
            out.finish(Finishes.BRUSHED_STEEL)
               .cylinder(new Vec3d(0.7 * l, r - 0.01, 0), new Vec3d(0.7 * l, r + 0.03, 0), 0.034, 0.03,
                       16, STRAP);                                     // fill stub
            out.finish(Finishes.BRASS)
               .cylinder(new Vec3d(0.7 * l, r + 0.03, 0), new Vec3d(0.7 * l, r + 0.05, 0), 0.04, 0.036,
                       16, CAP).finish(null);                          // fill cap
            return;
        }
        // The revolved body has radius r2, the smaller half-extent. cyl is the half-length of its
        // straight part, and the remaining length at each end becomes a spherical cap of radius
        // r2. When l is shorter than r2, cyl is 0 and the ends are shallower arcs.
        double r2 = Math.min(w, r), cyl = Math.max(l - r2, 0.0);
        // lathe fractions along the axis from -l to +l
        final int cap = 12;
        // There are cap + 3 samples. Index 0 and index cap + 2 close the lathe with radius 0 at f
        // = 0 and f = 1, and indices 1 to cap + 1 are cap + 1 evenly spaced stations from -l to
        // +l.
        double[] f = new double[cap + 3], rad = new double[cap + 3];
        for (int i = 0; i <= cap + 2; i++) {
            if (i == 0) { f[i] = 0; rad[i] = 0; }
            else if (i == cap + 2) { f[i] = 1; rad[i] = 0; }
            else {
                double x = -l + (i - 1.0) / cap * 2.0 * l;
                // a > 0 means the station lies inside an end cap, so the radius follows the
                // circle. For example, with l = 1, r2 = 0.3 and cyl = 0.7, x = -0.8333 gives a =
                // 0.1333 and radius sqrt(0.09 - 0.0178) ≈ 0.287, while x = -1 gives 0.
                double a = Math.abs(x) - cyl, mm = a > 0 ? Math.sqrt(Math.max(0, r2 * r2 - a * a)) : r2;
                f[i] = (x + l) / (2.0 * l); rad[i] = mm;
            }
        }
        boolean cryo = t.kind() == FuelTankDesign.Kind.CRYOGENIC;
        out.finish(cryo ? Finishes.BRUSHED_STEEL : Finishes.CARBON_WEAVE)
                .lathe(new Vec3d(-l, 0, 0), new Vec3d(l, 0, 0), f, rad, null, 28,
              cryo ? JACKET : CYLINDER, false);
        out.finish(Finishes.STAINLESS)
           .cylinder(new Vec3d(l * 0.98, 0, 0), new Vec3d(l + 0.06, 0, 0), 0.025, 0.025, 12, STOCK); // inlet stem
        // The bands are 24 mm wide, centred at half of the straight section's half-length, with
        // radius 1.02·r2 so they stand proud of the skin.
        if (cryo)   // bands on the cylindrical section
            for (double x : new double[]{-0.5 * cyl, 0.5 * cyl})
                out.cylinder(new Vec3d(x - 0.012, 0, 0), new Vec3d(x + 0.012, 0, 0),
                        r2 * 1.02, r2 * 1.02, 28, FRAME);
        out.finish(null);
    }

    // ===================================================================================================== //
    // propeller
    // ===================================================================================================== //

    private static void screw(PropellerDesign d, PartMesh out) {
        double r = d.diameterM() / 2.0;
        // The root is held at 12% of the radius or more. A 0.5 m screw with hub ratio 0.1 gets
        // rootFrac 0.12 and a hub radius of 0.03 m. The spinner cone runs from 0.9 to 1.5 hub
        // radii and narrows to 5% of the hub radius.
        double rootFrac = Math.max(d.hubRatio(), 0.12);
        double hub = rootFrac * r;
        // hub and spinner cone
        out.cylinder(new Vec3d(-0.9 * hub, 0, 0), new Vec3d(0.9 * hub, 0, 0), hub, hub * 0.85, 20, BRONZE);
        out.cylinder(new Vec3d(0.9 * hub, 0, 0), new Vec3d(1.5 * hub, 0, 0), hub * 0.85, 0.05 * hub, 20, BRONZE);

        // blade stations from root to tip: pitch angle atan(P/D / (pi x)) at radius fraction x, chord from
        // B_CHORD, thickness scaled by the design's thickness ratio
        int ns = 14, nc = 10;
        Vec3d[][] face = new Vec3d[ns + 1][nc + 1], back = new Vec3d[ns + 1][nc + 1];
        // The blade-area ratio is shared among the blades; the max with 1 keeps a zero blade count
        // from dividing by zero.
        double cRoot = d.areaRatio() / Math.max(d.blades(), 1);
        for (int i = 0; i <= ns; i++) {
            // Stations run from the hub fraction out to 0.995 of the radius, stopping short of the
            // tip.
            double x = hub / r + (0.995 - hub / r) * i / ns;
            // The 4 mm added keeps some width where B_CHORD reaches 0. For D = 0.5, area ratio
            // 0.55 and 3 blades, cRoot = 0.1833; at x = 0.6 this gives c = 0.5 × 0.1833 × 2.187 +
            // 0.004 ≈ 0.2045 m.
            double c = d.diameterM() * cRoot * bChord(x) + 0.004;
            // The pitch angle falls with radius. Pitch ratio 1.0 at x = 0.6 gives atan(1/1.885) ≈
            // 27.9 degrees.
            double beta = Math.atan(d.pitchRatio() / (Math.PI * x));
            // Thickness tapers linearly from 0.045·D at the axis to 0.005·D at the tip. It is
            // scaled by the design's thickness ratio against 0.045, but never below 0.3 of that.
            double t = d.diameterM() * (0.045 - 0.040 * x) * Math.max(d.thicknessRatio() / 0.045, 0.3);
            Vec3d right = new Vec3d(Math.sin(beta), 0, Math.cos(beta)); // chord direction (beta 0 = +z)
            Vec3d th = new Vec3d(Math.cos(beta), 0, -Math.sin(beta));   // thickness direction
            for (int j = 0; j <= nc; j++) {
                // The camber is a parabola that is zero at both edges and peaks at 0.5t mid-chord.
                // The face takes it in full and the back takes a quarter of it in reverse, so the
                // two surfaces meet at the leading and trailing edges and are 0.625t apart at
                // mid-chord.
                double f = (double) j / nc, camber = 0.5 * t * 4.0 * f * (1.0 - f);
                // The leading edge (f = 0) sits 0.40c ahead of the radial line and the trailing
                // edge 0.60c behind it.
                Vec3d base = new Vec3d(0, x * r, 0).add(right.scale((0.40 - f) * c)); // LE at +.40c
                face[i][j] = base.add(th.scale(camber));
                back[i][j] = base.subtract(th.scale(0.25 * camber));
            }
        }
        // each quad is wound by {@link #face} to agree with the thickness direction at the strip's middle
        PartMesh blade = new PartMesh().pens(out.finish(), out.tags());
        for (int i = 0; i < ns; i++) {
            // The pitch angle is recomputed at the strip's mid-radius to give the reference normal
            // that chooses each quad's winding there.
            double beta = Math.atan(d.pitchRatio()
                    / (Math.PI * (hub / r + (0.995 - hub / r) * (i + 0.5) / ns)));
            Vec3d br = new Vec3d(Math.cos(beta), 0, -Math.sin(beta)); // face normal
            for (int j = 0; j < nc; j++) {
                face(blade, face[i][j], face[i][j + 1], face[i + 1][j + 1], face[i + 1][j], br, BRONZE);
                face(blade, back[i][j], back[i][j + 1], back[i + 1][j + 1], back[i + 1][j], br.scale(-1), BRONZE);
            }
        }
        // Copies are placed at equal turns about X; three blades land at 0, 120 and 240 degrees.
        for (int b = 0; b < d.blades(); b++)
            out.add(blade, Orientation.rotationVector(Vec3d.X.scale(2.0 * Math.PI * b / d.blades())), Vec3d.ZERO);
    }

    /** A single-wound quad stating its outward normal: the winding whose face normal agrees with it. */
    private static void face(PartMesh out, Vec3d a, Vec3d b, Vec3d c, Vec3d d, Vec3d outward, int colour) {
        // The cross product of the two diagonals gives a normal even for a slightly twisted quad.
        // When the diagonals are parallel, the triangle a-b-c is used instead.
        Vec3d n = c.subtract(a).cross(d.subtract(b));
        if (n.lengthSquared() < 1e-20) n = b.subtract(a).cross(c.subtract(a)); // fall back to one triangle
        if (n.lengthSquared() < 1e-20) return;                                 // degenerate quad
        // If the normal disagrees with the stated outward direction, the vertex order is reversed
        // to a-d-c-b and the normal is negated, so both keep agreeing.
        if (n.dot(outward) >= 0) out.quad(a, b, c, d, colour, n);
        else out.quad(a, d, c, b, colour, n.scale(-1));
    }

    private static double bChord(double x) {
        // u is measured in steps of 0.1 from a radius fraction of 0.2, and is clamped just under
        // the last index so that i + 1 stays in range. For example, x = 0.45 gives u = 2.5 and
        // 2.050 + 0.102 × 0.5 = 2.101. Below 0.2 the result is 1.662, and at 1.0 it is about 0.
        double u = Math.clamp((x - 0.2) / 0.1, 0.0, B_CHORD.length - 1.000001);
        int i = (int) u;
        return B_CHORD[i] + (B_CHORD[i + 1] - B_CHORD[i]) * (u - i);
    }

    // ===================================================================================================== //
    // rudder
    // ===================================================================================================== //

    private static void rudder(ControlSurfaceDesign d, PartMesh out) {
        double c = d.chordM(), span = d.spanM();
        // The section is symmetric, with zero camber, and its thickness is kept between 4% and 30%
        // of the chord.
        Airfoil foil = Airfoil.naca4(0.0, 0.0, Math.clamp(d.thicknessRatio(), 0.04, 0.30));
        // section in the xz plane, +y span: upper loop LE->TE, lower loop TE->LE (cosine-spaced for the LE)
        int n = 14;
        java.util.List<Vec3d> outline = new java.util.ArrayList<>();
        for (int i = 0; i <= n; i++) {
            double f = 0.5 * (1.0 - Math.cos(Math.PI * i / n));
            // x = 0.25c - f·c puts the leading edge at +0.25c and the trailing edge at -0.75c, so
            // the origin, which is the turning axis, is at the quarter chord.
            outline.add(new Vec3d(0.25 * c - f * c, 0, foil.upperAt(f) * c));
        }
        // The lower loop skips f = 1 and f = 0, which the upper loop already holds. With n = 14
        // the closed outline has 15 + 13 = 28 points.
        for (int i = n - 1; i >= 1; i--) {
            double f = 0.5 * (1.0 - Math.cos(Math.PI * i / n));
            outline.add(new Vec3d(0.25 * c - f * c, 0, foil.lowerAt(f) * c));
        }
        out.piece(1).finish(Finishes.PAINT); // the deflecting blade is piece 1 (animate turns it)
        int m = outline.size();
        Vec3d lo = new Vec3d(0, -span / 2, 0), hi = new Vec3d(0, span / 2, 0);
        // -0.2c lies between the leading edge at +0.25c and the trailing edge at -0.75c, inside
        // the section.
        Vec3d centre = new Vec3d(-0.2 * c, 0, 0); // the end caps are fans about this point inside the section
        for (int i = 0; i < m; i++) {
            Vec3d p0 = outline.get(i), p1 = outline.get((i + 1) % m);
            // The direction from the centre to the edge midpoint, with its Y part dropped below,
            // gives the outward side for winding the wall quad.
            Vec3d outN = p0.add(p1).scale(0.5).subtract(centre); // the side wall's outward normal
            face(out, p0.add(lo), p1.add(lo), p1.add(hi), p0.add(hi), new Vec3d(outN.x(), 0, outN.z()), RUDDER);
            // Each cap quad repeats the centre as its first and last vertex, so it renders as a
            // triangle of the fan; its diagonals still give a normal in face().
            face(out, centre.add(hi), p0.add(hi), p1.add(hi), centre.add(hi), Vec3d.Y, RUDDER);
            face(out, centre.add(lo), p0.add(lo), p1.add(lo), centre.add(lo), Vec3d.Y.scale(-1), RUDDER);
        }
        // The stock is drawn while piece 1 is still current, so it deflects with the blade. It
        // rises 0.12 + 0.15c above the top.
        out.finish(Finishes.STAINLESS).cylinder(hi, hi.add(new Vec3d(0, 0.12 + 0.15 * c, 0)),
                0.04 * c + 0.01, 0.04 * c + 0.01, 12, STOCK); // the rudder stock
        // Later geometry returns to the fixed piece 0, and the finish is cleared.
        out.piece(0).finish(null);
    }

    // ===================================================================================================== //
    // hull shells (the rendered SlenderHull loft)
    // ===================================================================================================== //

    private static void hull(PartMesh out, SlenderHull hull, double bottomBelow) {
        // the loft, bottom-coloured quads in antifouling and the rest in paint, then a rub rail per side
        PartMesh loft = new PartMesh().loft(hull, bottomBelow);
        // The colour decides the finish: quads coloured BOTTOM get antifouling and all other quads
        // get paint.
        for (MeshBuilder.Quad q : loft.quads())
            out.quads().add(q.withFinish(q.color() == BOTTOM ? Finishes.ANTIFOULING : Finishes.PAINT));

        // Vertices are grouped into stations by x rounded to the millimetre, so x = 1.2344 falls
        // under key 1234. The TreeMap orders the stations along the hull by ascending x.
        java.util.TreeMap<Long, java.util.List<Vec3d>> stations = new java.util.TreeMap<>();
        for (MeshBuilder.Quad q : loft.quads())
            for (Vec3d v : new Vec3d[]{q.a(), q.b(), q.c(), q.d()})
                stations.computeIfAbsent(Math.round(v.x() * 1000), k -> new java.util.ArrayList<>()).add(v);
        // At least two stations are needed to draw a rail.
        if (stations.size() < 2) return;
        for (int side : new int[]{-1, 1}) {
            java.util.List<Vec3d> rail = new java.util.ArrayList<>();
            for (java.util.List<Vec3d> pts : stations.values()) {
                double wide = 0;
                for (Vec3d v : pts) if (v.z() * side > wide) wide = v.z() * side;
                // Stations whose widest point on this side is under 5 cm, such as the pointed
                // ends, are left out of the rail.
                if (wide < 0.05) continue;
                Vec3d best = null;
                for (Vec3d v : pts)
                    if (v.z() * side > 0.85 * wide && (best == null || v.y() > best.y())) best = v;
                // Each rail point drops 3 cm and moves 12 mm outboard.
                if (best != null) rail.add(best.add(new Vec3d(0, -0.03, side * 0.012)));
            }
            // The cleats use the second and second-to-last rail points, set 12 cm inboard and 3 cm
            // up; four points are needed so they stay off the very ends.
            if (rail.size() >= 2)
                out.finish(Finishes.RUBBER).tube(rail, 0.025, 8, RUB_RAIL).finish(null);
            // cleats near each end of the rail
            if (rail.size() >= 4)
                for (Vec3d at : new Vec3d[]{rail.get(1), rail.get(rail.size() - 2)})
                    Details.place(out, DetailKit.Part.CLEAT, new Vec3d(at.x(), at.y() + 0.03, at.z() - side * 0.12),
                            Vec3d.Y, Vec3d.X, 0.2, 0);
        }
    }

    // ===================================================================================================== //
    // structural crate: teak body with a steel edge frame
    // ===================================================================================================== //

    private static void crate(PartMesh out, Vec3d size) {
        Vec3d h = size.scale(0.5);
        out.finish(Finishes.TEAK).box(h.scale(-1), h, CRATE);          // the body
        // The frame's half-thickness is 8% of the smallest dimension, capped at 3 cm. A 0.5 × 0.2
        // × 1 crate gets 0.016 m.
        double f = Math.min(0.03, 0.08 * Math.min(size.x(), Math.min(size.y(), size.z())));
        out.finish(Finishes.FORGED_STEEL);                             // the edge frame
        // For the top and for the bottom this adds two bars along X and two along Z, and the loop
        // below adds the four vertical bars, making twelve edges. Each bar overruns the body by 2
        // mm at its ends.
        for (int sy : new int[]{-1, 1}) {
            for (int sz : new int[]{-1, 1})
                out.box(new Vec3d(-h.x() - 0.002, sy * h.y() - f, sz * h.z() - f),
                        new Vec3d(h.x() + 0.002, sy * h.y() + f, sz * h.z() + f), FRAME);
            for (int sx : new int[]{-1, 1})
                out.box(new Vec3d(sx * h.x() - f, sy * h.y() - f, -h.z() - 0.002),
                        new Vec3d(sx * h.x() + f, sy * h.y() + f, h.z() + 0.002), FRAME);
        }
        for (int sx : new int[]{-1, 1})
            for (int sz : new int[]{-1, 1})
                out.box(new Vec3d(sx * h.x() - f, -h.y() - 0.002, sz * h.z() - f),
                        new Vec3d(sx * h.x() + f, h.y() + 0.002, sz * h.z() + f), FRAME);
        out.finish(null);
    }

    // ===================================================================================================== //
    // electric motor
    // ===================================================================================================== //

    private static void motor(PartMesh out, double massKg) {
        // The body is three radii long, with its radius derived from the mass by Envelopes.
        double r = Envelopes.motorRadius(massKg), l = 3 * r;
        out.finish(Finishes.PAINT)
           .cylinder(new Vec3d(-l / 2, 0, 0), new Vec3d(l / 2, 0, 0), r, r, 24, MOTOR);
        // Each fin is a thin box from 0.95r to 1.12r above the axis, turned about X in 30 degree
        // steps.
        for (int i = 0; i < 12; i++) { // cooling fins around the body
            double a = 2.0 * Math.PI * i / 12;
            out.add(new PartMesh().box(new Vec3d(-0.4 * l, r * 0.95, -0.006),
                    new Vec3d(0.4 * l, r * 1.12, 0.006), MOTOR), Orientation.rotationVector(Vec3d.X.scale(a)),
                    Vec3d.ZERO);
        }
        // the cast end caps
        out.finish(Finishes.CAST_ALUMINIUM)
           .cylinder(new Vec3d(l / 2, 0, 0), new Vec3d(l / 2 + 0.15 * r, 0, 0), r * 0.95, r * 0.6, 24, MOTOR_END);
        // The end caps taper from 0.95r to 0.6r over a length of 0.15r. The shaft starts where the
        // front cap ends and is 0.45r long.
        out.cylinder(new Vec3d(-l / 2, 0, 0), new Vec3d(-l / 2 - 0.15 * r, 0, 0), r * 0.95, r * 0.6, 24, MOTOR_END);
        // the output shaft
        out.finish(Finishes.MACHINED_STEEL)
           .cylinder(new Vec3d(l / 2 + 0.15 * r, 0, 0), new Vec3d(l / 2 + 0.60 * r, 0, 0), 0.18 * r, 0.18 * r, 12, SHAFT);
        // mount feet
        out.finish(Finishes.PAINT);
        // The two feet are 0.2r wide, centred at z = ±0.7r, and run from 1.1r to 0.8r below the
        // axis along 80% of the length.
        for (int s : new int[]{-1, 1})
            out.box(new Vec3d(-0.4 * l, -r * 1.1, s * 0.7 * r - 0.1 * r),
                    new Vec3d(0.4 * l, -r * 0.8, s * 0.7 * r + 0.1 * r), MOTOR);
        out.finish(null);
    }
}
