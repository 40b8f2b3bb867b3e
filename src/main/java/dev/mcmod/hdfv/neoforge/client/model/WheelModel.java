/*
 * Builds the client meshes for road wheels, axle assemblies and landing-gear legs from their
 * design records, emitting every part as coloured quads into PartMesh objects. Each wheel is
 * derived once into a Layout, then split into a turning mesh (tyre, rim, rotor or drum) and a
 * still mesh (caliper or backing plate) so a caller can spin one and keep the other fixed. The two
 * build methods place the fixed housing, leg or corner meshes at the origin and the wheel meshes
 * at the hub; they mirror the wheel meshes across Z for a side below zero and give the turning
 * mesh a placement that rotates about -Z through the hub. PartMesh carries sticky drawing state, a
 * detail-level range and a finish pen, which helpers set before drawing and restore afterwards so
 * later quads are not affected. Geometry is in metres, with the wheel plane in XY and positions
 * along the axle in Z.
 */
package dev.mcmod.hdfv.neoforge.client.model;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.Finish;
import dev.mcmod.aerocore.api.mesh.MeshOps;
import dev.mcmod.aerocore.api.vehicle.part.LegPart;
import dev.mcmod.aerocore.api.wheel.Suspension;
import dev.mcmod.aerocore.api.wheel.Tyre;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.look.Finishes;
import dev.mcmod.hdfv.look.Lettering;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.part.wheel.BrakeDesign;
import dev.mcmod.hdfv.part.wheel.LandingGearDesign;
import dev.mcmod.hdfv.part.wheel.RimDesign;
import dev.mcmod.hdfv.part.wheel.StrutDesign;
import dev.mcmod.hdfv.part.wheel.TyreDesign;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws wheels, axles and landing-gear legs. Tyre, rim and brake rotor are one parametric model built
 * from their designs, so the editor can redraw them as the values change.
 *
 * <p>The wheel is built with its axle along Z; the car drives along +X and up is +Y.
 */
public final class WheelModel {
    // --- Shared face colours (ARGB). ---
    static final int RUBBER = 0xFF1B1C1E;
    static final int SIDEWALL = 0xFF232527;
    static final int GROOVE = 0xFF0A0A0B;
    /**
     * Only used for the plain raised sidewall marks drawn when the tyre has no side text or is
     * highlighted.
     */
    static final int LETTER = 0xFF3A3D40;
    // Rim metals, keyed off the rim's material.
    static final int STEEL_WHEEL = 0xFF4F5358;
    /**
     * STEEL_WHEEL, ALLOY, FORGED and MAG are reached only through the AUTO finish with no explicit
     * rim colour.
     */
    static final int ALLOY = 0xFFC4C9CF;
    static final int FORGED = 0xFFD5D9DE;
    static final int MAG = 0xFFB79C55;
    // Rim finish colours.
    static final int RIM_CHROME = 0xFFE8EBEE;
    static final int RIM_SILVER = 0xFFC3C8CE;
    static final int RIM_BLACK = 0xFF1E2023;
    static final int RIM_GOLD = 0xFFC9A04A;
    // Shared part faces.
    static final int BARREL = 0xFF8C9196;
    /**
     * Also used for the bleed nipple, aircraft disc bolts and beadlock ring bolts.
     */
    static final int NUT = 0xFFD8DCDF;
    static final int CAP = 0xFF2C2F33;
    static final int DISC = 0xFFA3A6A9;
    static final int DISC_HAT = 0xFF55585C;
    static final int VANES = 0xFF3C3E41;
    static final int DRUM = 0xFF46484B;
    static final int CALIPER = 0xFF55595E;
    /**
     * Caliper colour is chosen by piston count in still(): four or more red, two or three gold,
     * otherwise plain.
     */
    static final int CALIPER_RED = 0xFFB3241D;
    static final int CALIPER_GOLD = 0xFFC89B2C;
    static final int BACKING = 0xFF2E3033;
    // Suspension and gear paints.
    static final int ARM = 0xFF34373B;
    static final int KNUCKLE = 0xFF6A6E73;
    static final int SPRING = 0xFF2F62A6;
    static final int DAMPER = 0xFF26292D;
    static final int ROD = 0xFFD9DDE1;
    static final int BOOT = 0xFF111214;
    static final int SHAFT = 0xFF5C6066;
    static final int HOUSING = 0xFF4B4E53;
    static final int LEAF = 0xFF2A2C2F;
    static final int RACK = 0xFF7B8086;
    static final int BAR = 0xFF222427;
    static final int OLEO = 0xFFC9CDD2;
    static final int CHROME = 0xFFE7EAED;
    /**
     * Paint for the spring-steel leg blade.
     */
    static final int LEG_PAINT = 0xFFE9E9E6;
    /**
     * Used for torque links, fork legs, the side-leg bar and the rigid post.
     */
    static final int FORK = 0xFFB7BCC2;

    /**
     * Holds only static builders and constants, so it is never instantiated.
     */
    private WheelModel() {
    }

    /** Every dimension the wheel draws from, derived once from the designs. */
    record Layout(double tyreR, double rimR, double width, double rimWidth, double face, double disc) {
        /** {@code asLeg} seats the rotor beside the rim's inboard side instead of inside the rim. */
        static Layout of(TyreDesign t, RimDesign w, BrakeDesign b, boolean asLeg) {
            // The second argument, 0.3, is passed into Shapes.positive along with the tyre radius;
            // mudflaps() and leg() call it the same way with 0.30 and 0.2.
            double tyreR = Shapes.positive(t.tyre().radiusM(), 0.3);
            // The gap tyreR - rimR is the sidewall height that the tyre profile is scaled by
            // (halfSection in tyre()).
            double rimR = t.rimDiameterM() / 2;
            double width = t.sectionWidthM();
            // A floor of 5 cm keeps the lip, barrel and face positions ordered for very narrow
            // rims.
            double rimWidth = Math.max(w.widthM(), 0.05);
            // Z of the rim face plane, set back from the outboard lip by 35 mm plus the lip depth;
            // for a 0.20 m rim with a 10 mm lip it is 0.1 - 0.035 - 0.01 = 0.055.
            double face = 0.5 * rimWidth - 0.035 - w.lipDepthM();
            // With no brake a nominal 2 cm thickness still gives disc a defined value, though
            // nothing is drawn there.
            double thick = b.kind() == BrakeDesign.Kind.NONE ? 0.02 : b.rotorThicknessM();
            // For a leg the rotor sits outside the rim's -Z edge with 15 mm clearance: rim 0.20
            // and rotor 0.02 give -0.1 - 0.01 - 0.015 = -0.125; for a road wheel with face 0.055
            // it is 0.055 - 0.07 - 0.01 = -0.025, inside the barrel.
            double disc = asLeg ? -0.5 * rimWidth - 0.5 * thick - 0.015
                    // Inside the rim, a step behind the face.
                    : face - 0.07 - 0.5 * thick;
            return new Layout(tyreR, rimR, width, rimWidth, face, disc);
        }
    }

    /** The parts that turn with the wheel: tyre, rim and brake rotor. */
    public static PartMesh turning(TyreDesign t, RimDesign w, BrakeDesign b, String highlight, boolean asLeg) {
        // The layout is recomputed from the same inputs as in still(), so the rotor drawn here and
        // the caliper drawn there line up when both get the same designs and asLeg.
        Layout l = Layout.of(t, w, b, asLeg);
        PartMesh out = new PartMesh();
        // Each part compares the highlight against its own name, so at most one of the three is
        // drawn in the highlight colour.
        tyre(out, t, l, "tyre".equals(highlight));
        // Aircraft construction makes an AUTO rim style resolve to the pressed disc, with bolts
        // instead of holes.
        rim(out, w, l, "wheel".equals(highlight), t.construction() == Tyre.Construction.AIRCRAFT);
        brakeRotor(out, b, l, "brake".equals(highlight));
        return out;
    }

    /** Parts that do NOT turn with the wheel: the caliper on a disc, the backing plate on a drum. */
    public static PartMesh still(TyreDesign t, RimDesign w, BrakeDesign b, String highlight, boolean asLeg) {
        Layout l = Layout.of(t, w, b, asLeg);
        PartMesh out = new PartMesh();
        // Computed before the NONE check; an unbraked wheel returns an empty mesh that build()
        // still adds at the hub.
        boolean lit = "brake".equals(highlight);
        if (b.kind() == BrakeDesign.Kind.NONE) {
            return out;
        }
        // Rotor radius; for a drum it is the drum radius.
        double ro = b.rotorDiameterM() / 2;
        if (b.kind().drum()) {
            // Backing plate just behind the drum, plus the wheel cylinder's line.
            double z = l.disc() - 0.5 * b.rotorThicknessM() - 0.006;
            annulus(out, new Vec3d(0, 0, z - 0.004), new Vec3d(0, 0, z),
                    0.06, ro + 0.008, 32, lit ? 0xFFFFA53A : BACKING);
            // A short rod at three quarters of the drum radius running 26 mm further toward -Z
            // from the plate's back.
            out.cylinder(new Vec3d(-0.03, ro * 0.75, z - 0.004), new Vec3d(-0.03, ro * 0.75, z - 0.03),
                    0.008, 0.008, 8, ROD);
            return out;
        }
        // Caliper as an arc across the rotor's edge; piston count tints and fattens it.
        int color = lit ? 0xFFFFA53A : b.pistons() >= 4 ? CALIPER_RED : b.pistons() >= 2 ? CALIPER_GOLD : CALIPER;
        // Arc length in metres grows 3 cm per piston past the first, so four pistons give 0.09 +
        // 0.09 = 0.18.
        double arc = 0.09 + 0.03 * (b.pistons() - 1);
        // The arc's span along the rim, as an angle at its mid radius.
        double mid = ro - 0.02;
        // Dividing arc length by the mid radius gives the angle; a 0.32 m rotor has mid 0.14, so
        // 0.18 / 0.14 ≈ 1.29 rad.
        double span = arc / mid;
        // Half the caliper's Z thickness: half the rotor, 2 cm clearance and 6 mm per piston; a 28
        // mm rotor with four pistons gives 0.014 + 0.02 + 0.024 = 0.058.
        double depth = 0.5 * b.rotorThicknessM() + 0.02 + 0.006 * b.pistons();
        // The caliper spans from 55 mm inside the rotor edge to 14 mm beyond it, so it straddles
        // the rim of the disc.
        double rin = ro - 0.055, rout = ro + 0.014;
        // At 160° the caliper sits behind the hub (negative X) and above it, since angles run from
        // +X toward +Y.
        double centre = Math.toRadians(160);
        // The arc is approximated by six straight blocks, each covering one sixth of span.
        int segs = 6;
        for (int i = 0; i < segs; i++) {
            double a0 = centre - span / 2 + span * i / segs;
            double a1 = centre - span / 2 + span * (i + 1) / segs;
            // Each block's four back-face corners (disc - depth) are listed first, then the
            // matching front-face corners (disc + depth).
            out.hexahedron(new Vec3d[]{
                            polar(rin, a0, l.disc() - depth), polar(rout, a0, l.disc() - depth),
                            polar(rout, a1, l.disc() - depth), polar(rin, a1, l.disc() - depth),
                            polar(rin, a0, l.disc() + depth), polar(rout, a0, l.disc() + depth),
                            polar(rout, a1, l.disc() + depth), polar(rin, a1, l.disc() + depth)},
                    color);
        }
        // Bleed nipple and the mounting bracket.
        Vec3d top = polar(rout, centre - span / 2, l.disc());
        // The nipple points straight up along +Y, 2 cm long.
        out.cylinder(top, top.add(new Vec3d(0, 0.02, 0)), 0.004, 0.004, 6, NUT);
        // The bracket is a box spanned by two corner points just inside the caliper's inner
        // radius, from its centre angle 0.25 rad onward, on the caliper's -Z side.
        out.box(polar(rin - 0.02, centre, l.disc() - depth), polar(rin, centre + 0.25, l.disc() - depth + 0.02), color);
        return out;
    }

    /**
     * Angle runs from +X toward +Y in the wheel plane; z passes straight through as the position
     * along the axle.
     */
    private static Vec3d polar(double r, double angle, double z) {
        return new Vec3d(r * Math.cos(angle), r * Math.sin(angle), z);
    }

    /** Flat annulus between two coaxial radii. */
    static void annulus(PartMesh out, Vec3d from, Vec3d to, double inner, double outer, int sides, int color) {
        // The along/radius pairs trace a closed rectangle (inner to outer at the start, across to
        // the end, back down and back to the start), giving a flat ring with inner and outer
        // walls.
        out.lathe(from, to, new double[]{0, 0, 1, 1, 0},
                new double[]{inner, outer, outer, inner, inner}, null, sides, color, true);
    }

    // ---- Tyre ---------------------------------------------------------------------------------

    /** The tyre: a cross-section lathed around the axle, then tread detail drawn over it. */
    private static void tyre(PartMesh out, TyreDesign t, Layout l, boolean lit) {
        // Sidewall height, used to scale every radius in the profile; a 0.33 m tyre on a 0.2286 m
        // rim gives about 0.10.
        double halfSection = l.tyreR() - l.rimR();
        // Holds the section width as the layout gives it; sidewall positions use 0.5 times it and
        // tread positions use fractions of ±0.39 of it.
        double halfWidth = l.width();
        int rubber = lit ? 0xFFFFA53A : RUBBER;
        int wall = lit ? 0xFFFFA53A : SIDEWALL;
        // A closed profile from bead to bead.
        List<double[]> profile = new ArrayList<>();
        // Each row is {across as a fraction of the section width, radius}; the wall bulges out to
        // the -0.5 edge at 45% of the sidewall height.
        double[][] sidewall = {
                {-0.420, l.rimR() + 0.020 * halfSection},
                {-0.470, l.rimR() + 0.200 * halfSection},
                {-0.500, l.rimR() + 0.450 * halfSection},
                {-0.490, l.rimR() + 0.660 * halfSection},
                {-0.465, l.rimR() + 0.830 * halfSection},
                {-0.440, l.tyreR() - 0.070 * halfSection},
                {-0.415, l.tyreR() - 0.018 * halfSection},
        };
        for (double[] p : sidewall) {
            // Points within the top 10% of the sidewall height take the tread rubber colour, the
            // rest the sidewall colour; only the last two rows (0.07 and 0.018 below the tread)
            // qualify.
            profile.add(new double[]{p[0], p[1], p[1] > l.tyreR() - 0.10 * halfSection ? rubber : wall});
        }
        // The circumferential grooves are cut into the cross-section itself.
        double[] grooves = switch (t.tread()) {
            case ROAD, WINTER -> new double[]{-0.27, -0.09, 0.09, 0.27};
            case PERFORMANCE -> new double[]{-0.24, 0.0, 0.20};
            case ALL_TERRAIN, MUD_TERRAIN -> new double[]{-0.12, 0.12};
            case AIRCRAFT_RIB -> new double[]{-0.20, 0.0, 0.20};
            case SLICK -> new double[0];
        };
        // Groove widths are fractions of the section width, so a mud-terrain groove is 7% of it.
        double grooveW = t.tread() == Tyre.Tread.MUD_TERRAIN ? 0.070 : 0.035;
        // Depth is 8% of the sidewall height capped at 9 mm; with a 0.10 sidewall it is 0.008.
        double cut = Math.min(0.08 * halfSection, 0.0090);
        // The tread runs flat at full radius between the shoulders at ±0.39 of the width.
        profile.add(new double[]{-0.39, l.tyreR(), rubber});
        // Each groove adds four points: down at its edge, a bottom inset by 0.004 of the width on
        // each side so the walls slope, and back up, with the bottom in the groove colour.
        for (double g : grooves) {
            profile.add(new double[]{g - grooveW / 2, l.tyreR(), rubber});
            profile.add(new double[]{g - grooveW / 2 + 0.004, l.tyreR() - cut, GROOVE});
            profile.add(new double[]{g + grooveW / 2 - 0.004, l.tyreR() - cut, GROOVE});
            profile.add(new double[]{g + grooveW / 2, l.tyreR(), rubber});
        }
        profile.add(new double[]{0.39, l.tyreR(), rubber});
        // The opposite sidewall is the same rows with negated across values, walked in reverse so
        // the profile runs from one bead to the other without crossing itself.
        for (int i = sidewall.length - 1; i >= 0; i--) {
            profile.add(new double[]{-sidewall[i][0], sidewall[i][1],
                    sidewall[i][1] > l.tyreR() - 0.10 * halfSection ? rubber : wall});
        }
        // Detailed, grooved tyre on the near levels.
        out.levels(0, 1);
        turn(out, profile, l.width(), 64, rubber);
        // A plain, coarser tyre without grooves on the far levels.
        List<double[]> plain = new ArrayList<>();
        for (double[] p : sidewall) {
            plain.add(new double[]{p[0], p[1], p[1] > l.tyreR() - 0.10 * halfSection ? rubber : wall});
        }
        plain.add(new double[]{-0.39, l.tyreR(), rubber});
        plain.add(new double[]{0.39, l.tyreR(), rubber});
        for (int i = sidewall.length - 1; i >= 0; i--) {
            plain.add(new double[]{-sidewall[i][0], sidewall[i][1],
                    sidewall[i][1] > l.tyreR() - 0.10 * halfSection ? rubber : wall});
        }
        out.levels(2, 3);
        turn(out, plain, l.width(), 24, rubber);
        // Reset to the full range so the sidewall text or marks that follow are not tied to the
        // far levels.
        out.levels(0, 3);
        // Sidewall text when the design has some; otherwise plain raised marks.
        if (!t.sideText().isEmpty() && !lit) {
            sideLettering(out, t, l.rimR(), halfSection, halfWidth);
        } else {
            out.levels(0, 1);
            for (int s : new int[]{-1, 1}) {
                for (int k = 0; k < 6; k++) {
                    // Six marks per side, each 0.55 rad long, starting 0.15 rad past each sixth of
                    // the circle.
                    double a0 = 2 * Math.PI * k / 6 + 0.15;
                    double a1 = a0 + 0.55;
                    // Places each mark just outside the sidewall's flat at 0.995 of the half-width
                    // plus 1.5 mm, on the side given by s.
                    double z = s * (0.5 * halfWidth * 0.995 + 0.0015);
                    sideQuad(out, l.rimR() + 0.48 * halfSection, l.rimR() + 0.60 * halfSection, a0, a1, z, s,
                            lit ? 0xFFFFA53A : LETTER);
                }
            }
            out.levels(0, 3);
        }
        // Tread blocks around the circumference.
        double pitch = switch (t.tread()) {
            case PERFORMANCE -> 0.045;
            case WINTER -> 0.022;
            case ALL_TERRAIN -> 0.050;
            case MUD_TERRAIN -> 0.075;
            default -> 0.035;
        };
        // Circumference over pitch, rounded; a 0.33 m tyre at 0.035 gives 2.073 / 0.035 ≈ 59
        // blocks.
        int count = (int) Math.round(2 * Math.PI * l.tyreR() / pitch);
        // Slick and rib treads stop here with the level range already back at 0–3.
        if (t.tread() == Tyre.Tread.SLICK || t.tread() == Tyre.Tread.AIRCRAFT_RIB) {
            return;
        }
        out.levels(0, 1);
        for (int k = 0; k < count; k++) {
            double a = 2 * Math.PI * k / count;
            switch (t.tread()) {
                case ALL_TERRAIN, MUD_TERRAIN -> {
                    // Chunky staggered lugs proud of the tread surface.
                    double lug = t.tread() == Tyre.Tread.MUD_TERRAIN ? 0.012 : 0.006;
                    double len = pitch * (t.tread() == Tyre.Tread.MUD_TERRAIN ? 0.55 : 0.70);
                    // Converts the lug's arc length into an angle at the tread radius.
                    double da = len / l.tyreR();
                    // Every other row shifts the centre lug and the inner edges of the shoulder
                    // lugs by 0.06 of the width, staggering the pattern.
                    double stagger = (k % 2 == 0) ? 0 : 0.06;
                    for (double[] zr : new double[][]{{-0.39, -0.17 + stagger}, {-0.08 + stagger, 0.08 + stagger},
                            {0.17 - stagger, 0.39}}) {
                        // Converts the lug's width fractions into Z in metres.
                        double z0 = zr[0] * halfWidth, z1 = zr[1] * halfWidth;
                        // Lugs start 2 mm below the tread so they sink into the lathed surface
                        // with no visible gap.
                        out.hexahedron(new Vec3d[]{
                                        polar(l.tyreR() - 0.002, a, z0), polar(l.tyreR() - 0.002, a + da, z0),
                                        polar(l.tyreR() - 0.002, a + da, z1), polar(l.tyreR() - 0.002, a, z1),
                                        polar(l.tyreR() + lug, a, z0), polar(l.tyreR() + lug, a + da, z0),
                                        polar(l.tyreR() + lug, a + da, z1), polar(l.tyreR() + lug, a, z1)},
                                rubber);
                    }
                }
                default -> {
                    // Two offset shoulder slots per pitch.
                    double slot = t.tread() == Tyre.Tread.WINTER ? 0.0025 : 0.005;
                    double da = slot / l.tyreR();
                    // Slots sit 1.2 mm above the tread so they are not coplanar with it; the first
                    // runs from the -0.39 shoulder to 2% of the width short of the first groove,
                    // or to -0.20 when there are no grooves.
                    treadQuad(out, l.tyreR() + 0.0012, a, a + da, -0.39 * halfWidth,
                            (grooves.length > 0 ? grooves[0] - 0.02 : -0.20) * halfWidth, GROOVE);
                    // The second slot is shifted half a slot along the circumference, giving the
                    // offset pattern.
                    treadQuad(out, l.tyreR() + 0.0012, a + 0.5 * da, a + 1.5 * da,
                            (grooves.length > 0 ? grooves[grooves.length - 1] + 0.02 : 0.20) * halfWidth,
                            0.39 * halfWidth, GROOVE);
                    // Winter gets the sipes too.
                    if (t.tread() == Tyre.Tread.WINTER && grooves.length > 1) {
                        for (int g = 0; g + 1 < grooves.length; g++) {
                            treadQuad(out, l.tyreR() + 0.0012, a + 0.3 * da, a + 1.1 * da,
                                    (grooves[g] + 0.03) * halfWidth, (grooves[g + 1] - 0.03) * halfWidth, GROOVE);
                        }
                    }
                }
            }
        }
        // Restores the full level range for the rim and rotor drawn after the tyre.
        out.levels(0, 3);
    }

    /** Lathes a profile of {across, radius, colour} points into the tyre. */
    private static void turn(PartMesh out, List<double[]> profile, double width, int sides, int defaultColor) {
        int n = profile.size();
        double[] along = new double[n], out0 = new double[n];
        int[] colors = new int[n];
        for (int i = 0; i < n; i++) {
            // Profile across values run -0.5..0.5; lathe() takes 0..1 along the axis, so they are
            // shifted by a half.
            along[i] = profile.get(i)[0] + 0.5;
            out0[i] = profile.get(i)[1];
            // The ARGB colours are negative ints that a double holds exactly, and casting back
            // through long restores the same int.
            colors[i] = (int) (long) profile.get(i)[2];
        }
        // The lathe runs along Z from -width/2 to width/2, so an across value of 0 or 1 lands on a
        // sidewall face.
        out.lathe(new Vec3d(0, 0, -width / 2), new Vec3d(0, 0, width / 2), along, out0, colors, sides,
                defaultColor, false);
    }

    /** The design's side text laid around both sidewalls as glyph quads. */
    private static void sideLettering(PartMesh out, TyreDesign t, double rimR, double halfSection, double halfWidth) {
        String text = Lettering.clean(t.sideText());
        // An empty colour string gives off-white text; otherwise RecordEditor.argb parses the
        // design's string.
        int colour = t.sideTextColor().isEmpty() ? 0xFFF4F4F2 : RecordEditor.argb(t.sideTextColor());
        // Text is centred at 54% of the sidewall height.
        double radius = rimR + 0.54 * halfSection;
        // One glyph cell is 20% of the sidewall height, and Lettering.width counts cells, so span
        // is the text's arc length in metres.
        double cell = 0.20 * halfSection;
        double height = cell * Lettering.cellHeight();
        double span = Lettering.width(text) * cell;
        // Skip text that is empty or would wrap more than 80% of the way round.
        if (!(span > 0) || span > 2 * Math.PI * 0.80 * radius) {
            return;
        }
        // The finish is sticky: restore the previous pen afterwards.
        Finish pen = out.finish();
        out.finish(Finishes.GLYPHS);
        out.levels(0, 1);
        for (int s : new int[]{-1, 1}) {
            // Two millimetres outside the sidewall, half a millimetre beyond the plain marks.
            double z = s * (0.5 * halfWidth * 0.995 + 0.002);
            Vec3d normal = Vec3d.Z.scale(s);
            for (Lettering.Glyph g : Lettering.layout(text)) {
                // Each glyph is centred on the top of the wheel (π/2), and s reverses the
                // direction so the text reads left to right when each side is viewed from outside;
                // a glyph at x0 = 0 starts at π/2 + s · span / (2 · radius).
                double a0 = Math.PI / 2 + s * (0.5 * span - g.x0() * cell) / radius;
                double a1 = Math.PI / 2 + s * (0.5 * span - g.x1() * cell) / radius;
                // The glyph band spans the cell height centred on the text radius.
                double r0 = radius - 0.5 * height, r1 = radius + 0.5 * height;
                Vec3d[] p = {polar(r0, a0, z), polar(r0, a1, z), polar(r1, a1, z), polar(r1, a0, z)};
                BodyModel.glyph(out, p, new Vec3d[]{normal, normal, normal, normal},
                        g.u0(), g.u1(), g.v1(), g.v0(), // bottom edge faces the hub
                        colour);
            }
        }
        // Level range and pen are restored in the opposite order to how they were set.
        out.levels(0, 3);
        out.finish(pen);
    }

    /** One tread-block face at a radius, wound to face outward. */
    private static void treadQuad(PartMesh out, double r, double a0, double a1, double z0, double z1, int color) {
        // Unit radial direction at the block's mid angle, used to wind the quad outward.
        Vec3d outward = polar(1, 0.5 * (a0 + a1), 0);
        face(out, polar(r, a0, z0), polar(r, a1, z0), polar(r, a1, z1), polar(r, a0, z1), color, outward);
    }

    /** A flat region on the sidewall: a {@code steps}-faceted quad strip between two radii. */
    private static void sideQuad(PartMesh out, double rIn, double rOut, double a0, double a1, double z, int s,
                                 int color) {
        // Four flat facets follow the curve between a0 and a1 instead of one flat quad.
        int steps = 4;
        for (int i = 0; i < steps; i++) {
            double t0 = a0 + (a1 - a0) * i / steps;
            double t1 = a0 + (a1 - a0) * (i + 1) / steps;
            face(out, polar(rIn, t0, z), polar(rIn, t1, z), polar(rOut, t1, z), polar(rOut, t0, z),
                    color, Vec3d.Z.scale(s));
        }
    }

    /** Emits a quad wound so that its normal points along {@code outward}; degenerate quads are dropped. */
    static void face(PartMesh out, Vec3d a, Vec3d b, Vec3d c, Vec3d d, int color, Vec3d outward) {
        // Crossing the two diagonals gives a normal whose length is twice the area of a planar
        // quad, so near-zero means the quad has collapsed.
        Vec3d n = c.subtract(a).cross(d.subtract(b));
        if (n.lengthSquared() < 1e-24) {
            return;
        }
        // If the normal points away from outward, the corners are emitted in reverse order with
        // the normal negated, so every quad faces the requested way.
        if (n.dot(outward) >= 0) {
            out.quad(a, b, c, d, color, n);
        } else {
            out.quad(a, d, c, b, color, n.scale(-1));
        }
    }

    // ---- Rim ----------------------------------------------------------------------------------

    /** A rim: lips, barrel, face, hub boss, lug nuts and dust cap, then its finish applied. */
    private static void rim(PartMesh out, RimDesign w, Layout l, boolean lit, boolean aircraft) {
        // Remembers where the rim's quads begin so the finish pass below leaves the tyre's quads
        // alone.
        int start = out.quads().size();
        // Precedence: highlight colour, then an explicit rim colour, then the finish colour, and
        // for AUTO the material's metal.
        int color = lit ? 0xFFFFA53A
                : !w.rimColor().isEmpty() ? RecordEditor.argb(w.rimColor())
                : switch (w.rimFinish()) {
            case CHROME -> RIM_CHROME;
            case SILVER -> RIM_SILVER;
            case BLACK -> RIM_BLACK;
            case GOLD -> RIM_GOLD;
            // Auto follows the rim's material.
            case AUTO -> switch (w.material()) {
                case STEEL -> STEEL_WHEEL;
                case CAST_ALLOY -> ALLOY;
                case FORGED_ALLOY -> FORGED;
                case MAGNESIUM -> MAG;
            };
        };
        rimFace(out, w, l, color, lit, aircraft);
        // A highlighted rim gets no finish at all.
        Finish look = lit ? null : switch (w.rimFinish()) {
            case CHROME -> Finishes.CHROME;
            case SILVER, GOLD -> Finishes.PAINT_METALLIC;
            // AUTO keeps the bare metal look unless a custom colour is set, which then gets gloss
            // paint.
            case AUTO -> w.rimColor().isEmpty() ? null : Finishes.PAINT_GLOSS;
            case BLACK -> Finishes.PAINT_GLOSS;
        };
        if (look != null) {
            // Only the rim-coloured quads without a finish of their own get the rim's finish.
            for (int i = start; i < out.quads().size(); i++) {
                var q = out.quads().get(i);
                // Matching by colour skips the barrel, nuts, cap and holes; a custom rim colour
                // equal to one of those constants would make those quads match too.
                if (q.color() == color && q.finish() == null) {
                    // Quads carry their finish, so each matching one is replaced in the list with
                    // a finished copy.
                    out.quads().set(i, q.withFinish(look));
                }
            }
        }
    }

    /** The rim geometry: both lips, the barrel, the styled face, the hub boss, nuts and cap. */
    private static void rimFace(PartMesh out, RimDesign w, Layout l, int color, boolean lit, boolean aircraft) {
        double r = l.rimR(), width = l.rimWidth(), face = l.face();
        // The outboard lip ring spans from 12 mm inside the +Z edge to 3 mm beyond it, and
        // radially from 22 mm inside the rim radius to 12 mm outside; the next call is its -Z
        // mirror.
        annulus(out, new Vec3d(0, 0, width * 0.5 - 0.012), new Vec3d(0, 0, width * 0.5 + 0.003),
                r - 0.022, r + 0.012, 48, color);
        annulus(out, new Vec3d(0, 0, -width * 0.5 - 0.003), new Vec3d(0, 0, -width * 0.5 + 0.012),
                r - 0.022, r + 0.012, 48, color);
        // The barrel is a plain tube 20 mm inside the rim radius, stopping 10 mm short of each
        // edge.
        out.lathe(new Vec3d(0, 0, -width * 0.5 + 0.010), new Vec3d(0, 0, width * 0.5 - 0.010),
                new double[]{1, 0}, new double[]{r - 0.020, r - 0.020}, null, 48,
                lit ? 0xFFFFA53A : BARREL, true);
        // Hub radius is a third of the rim radius with a 35 mm floor; a 0.2286 m rim gives about
        // 0.075.
        double hubR = Math.max(0.33 * r, 0.035);
        // AUTO follows the material: steel and aircraft rims get a pressed disc, the rest spokes.
        RimDesign.Style style = w.rimStyle() != RimDesign.Style.AUTO ? w.rimStyle()
                : w.material() == RimDesign.Material.STEEL || aircraft
                        ? RimDesign.Style.STEEL : RimDesign.Style.SPOKE;
        boolean disc = style == RimDesign.Style.STEEL;
        // Only the pressed disc and plain spokes are drawn here; every other style goes to
        // styledFace.
        if (style == RimDesign.Style.STEEL || style == RimDesign.Style.SPOKE) {
        if (disc) {
            // A dished pressed disc with holes.
            out.lathe(new Vec3d(0, 0, face - 0.012), new Vec3d(0, 0, face + 0.008),
                    new double[]{0, 0, 0.6, 1, 1, 0}, new double[]{0, r - 0.018, r - 0.020, 0.9 * hubR, 0, 0}, null,
                    40, color, false);
            // Aircraft discs get bolts instead of holes.
            int holes = aircraft ? 6 : Math.max(w.spokes(), 6);
            for (int k = 0; k < holes; k++) {
                // The half-step offset puts holes between the lug nut positions rather than over
                // spoke angles.
                double a = 2 * Math.PI * (k + 0.5) / holes;
                if (aircraft) {
                    Vec3d at = polar(r * 0.62, a, face + 0.008);
                    out.cylinder(at, at.add(new Vec3d(0, 0, 0.008)), 0.007, 0.006, 6, NUT);
                } else {
                    // Holes sit at 66% of the rim radius with a radius of 7.5% of it.
                    double rc = r * 0.66, hr = r * 0.075;
                    // Set 1.5 mm in front of the disc's front face so the dark hole shows over it.
                    sideDisc(out, polar(rc, a, face + 0.0095), hr, 1, GROOVE);
                }
            }
        } else {
            // Spoked: tapered spokes in the face plane from the hub to the barrel.
            int k = Math.max(w.spokes(), 3);
            // Each spoke's half-width at the hub and at the barrel shrinks as the count grows,
            // with floors of 10 mm and 15 mm.
            double hubHalf = Math.max(0.7539822368615503 * hubR / k, 0.010);
            double rimHalf = Math.max(0.9424777960769379 * (r - 0.020) / k, 0.015);
            for (int i = 0; i < k; i++) {
                double a = 2 * Math.PI * i / k;
                Vec3d dirIn = polar(1, a, 0);
                Vec3d across = polar(1, a + Math.PI / 2, 0); // in the face plane
                // Spokes run from 90% of the hub radius to the barrel's inner surface.
                Vec3d in = dirIn.scale(0.9 * hubR);
                Vec3d outer = dirIn.scale(r - 0.020);
                double zf = face + 0.004, zb = face - 0.022;
                // The barrel end is pushed 12 mm toward +Z, giving the spokes a dish.
                double dish = 0.012;
                out.hexahedron(new Vec3d[]{
                                in.add(across.scale(-hubHalf)).add(Vec3d.Z.scale(zb)),
                                in.add(across.scale(hubHalf)).add(Vec3d.Z.scale(zb)),
                                in.add(across.scale(hubHalf)).add(Vec3d.Z.scale(zf)),
                                in.add(across.scale(-hubHalf)).add(Vec3d.Z.scale(zf)),
                                outer.add(across.scale(-rimHalf)).add(Vec3d.Z.scale(zb + dish)),
                                outer.add(across.scale(rimHalf)).add(Vec3d.Z.scale(zb + dish)),
                                outer.add(across.scale(rimHalf)).add(Vec3d.Z.scale(zf + dish)),
                                outer.add(across.scale(-rimHalf)).add(Vec3d.Z.scale(zf + dish))},
                        color);
            }
        }
        } else {
            // Every style other than the pressed disc and plain spokes, including DISC, goes here.
            styledFace(out, w, style, r, hubR, face, color);
        }
        // The hub boss and a ring of lug nuts.
        out.lathe(new Vec3d(0, 0, face - 0.030), new Vec3d(0, 0, face + 0.012),
                new double[]{0, 0, 0.8, 1, 1}, new double[]{0, hubR, hubR, hubR * 0.92, 0}, null, 32, color, true);
        // Nut count follows rim radius: under 0.18 four, over 0.22 six, otherwise five; a 17-inch
        // rim (0.2159) gets five.
        int nuts = r < 0.18 ? 4 : r > 0.22 ? 6 : 5;
        for (int i = 0; i < nuts; i++) {
            // Nuts sit on 70% of the hub radius, rotated 0.3 rad so none lands on a spoke drawn at
            // angle 0.
            Vec3d p = polar(hubR * 0.70, 2 * Math.PI * i / nuts + 0.3, face + 0.012);
            out.cylinder(p, p.add(new Vec3d(0, 0, 0.012)), 0.0085, 0.007, 6, NUT);
        }
        // Dust cap.
        out.lathe(new Vec3d(0, 0, face + 0.012), new Vec3d(0, 0, face + 0.024),
                new double[]{0, 0, 0.6, 1}, new double[]{0, hubR * 0.35, hubR * 0.30, 0}, null, 20,
                lit ? 0xFFFFA53A : CAP, false);
    }

    /** Rim faces for the explicit styles other than the pressed disc and plain spokes. */
    private static void styledFace(PartMesh out, RimDesign w, RimDesign.Style style, double r, double hubR,
            double face, int color) {
        // Spoke count with a floor of three, shared by every style below except MESH.
        int k = Math.max(w.spokes(), 3);
        switch (style) {
            case TWIN_SPOKE -> {
                for (int i = 0; i < k; i++) {
                    double a = 2 * Math.PI * i / k;
                    // Each pair starts at ±gap around the spoke angle at the hub and narrows to
                    // ±0.6 gap at the barrel.
                    double gap = 0.5654866776461628 / k;
                    spoke(out, a - gap, a - gap * 0.6, r, hubR, face, 0.55, color);
                    spoke(out, a + gap, a + gap * 0.6, r, hubR, face, 0.55, color);
                }
            }
            case MULTI_SPOKE -> {
                // At least ten thin spokes; the width share scales back so the total stays close
                // to the design's count: k = 5 gives n = 10 and share 0.45 · 1 · 2 = 0.9, and k =
                // 12 gives share 0.45 · (10/12) · 1 = 0.375.
                int n = Math.max(k, 10);
                for (int i = 0; i < n; i++) {
                    double a = 2 * Math.PI * i / n;
                    spoke(out, a, a, r, hubR, face, 0.45 * Math.min(1, 10.0 / n) * n / k, color);
                }
            }
            case MESH -> {
                // Crossed thin strands at ±0.35 rad in two depth planes.
                int n = 12;
                for (int i = 0; i < n; i++) {
                    double a = 2 * Math.PI * i / n;
                    spoke(out, a, a + 0.35, r, hubR, face, 0.35, color);
                    // The second layer sits 4 mm behind the first so the crossing strands do not
                    // overlap in one plane.
                    spoke(out, a, a - 0.35, r, hubR, face - 0.004, 0.35, color);
                }
            }
            case TURBINE -> {
                // Blades swept at an angle to the radial.
                for (int i = 0; i < k; i++) {
                    double a = 2 * Math.PI * i / k;
                    // Each blade's barrel end leads its hub end by 0.60 rad.
                    spoke(out, a, a + 0.60, r, hubR, face, 0.70, color);
                }
            }
            case DISC -> {
                // A solid plate with small ports near the rim.
                out.lathe(new Vec3d(0, 0, face - 0.010), new Vec3d(0, 0, face + 0.006),
                        new double[]{0, 0, 1, 1, 0}, new double[]{0, r - 0.018, r - 0.018, 0, 0}, null,
                        40, color, false);
                // Twice as many ports as spokes, at 80% of the rim radius, each 3.5% of it across.
                for (int i = 0; i < k * 2; i++) {
                    sideDisc(out, polar(r * 0.8, 2 * Math.PI * i / (k * 2), face + 0.0075), r * 0.035, 1, GROOVE);
                }
            }
            case BEADLOCK -> {
                for (int i = 0; i < k; i++) {
                    double a = 2 * Math.PI * i / k;
                    // Beadlock spokes are 1.2 times the width of a five-spoke wheel's.
                    spoke(out, a, a, r, hubR, face, 1.2, color);
                }
                // The locking ring and its bolts.
                annulus(out, new Vec3d(0, 0, face + 0.004), new Vec3d(0, 0, face + 0.016),
                        r - 0.060, r - 0.012, 48, color);
                int bolts = 16;
                for (int i = 0; i < bolts; i++) {
                    Vec3d p = polar(r - 0.036, 2 * Math.PI * i / bolts, face + 0.016);
                    out.cylinder(p, p.add(new Vec3d(0, 0, 0.007)), 0.006, 0.005, 6, NUT);
                }
            }
            // Styles handled in rimFace, including STEEL and SPOKE, draw nothing here.
            default -> {
            }
        }
    }

    /** A single tapered spoke from the hub at angle {@code aIn} to the barrel at angle {@code aOut}. */
    private static void spoke(PartMesh out, double aIn, double aOut, double r, double hubR, double face,
                              double widthShare, int color) {
        // The width formula is fixed at five spokes, so widthShare scales widths relative to a
        // five-spoke wheel rather than the actual count.
        int k = 5;
        double hubHalf = Math.max(0.7539822368615503 * hubR / k * widthShare, 0.004);
        double rimHalf = Math.max(0.9424777960769379 * (r - 0.020) / k * widthShare, 0.006);
        // Separate across directions at each end let a swept spoke twist to stay square to its own
        // radial at hub and barrel.
        Vec3d dirIn = polar(1, aIn, 0), acrossIn = polar(1, aIn + Math.PI / 2, 0);
        Vec3d dirOut = polar(1, aOut, 0), acrossOut = polar(1, aOut + Math.PI / 2, 0);
        Vec3d in = dirIn.scale(0.9 * hubR), outer = dirOut.scale(r - 0.020);
        double zf = face + 0.004, zb = face - 0.022, dish = 0.012;
        out.hexahedron(new Vec3d[]{
                        in.add(acrossIn.scale(-hubHalf)).add(Vec3d.Z.scale(zb)),
                        in.add(acrossIn.scale(hubHalf)).add(Vec3d.Z.scale(zb)),
                        in.add(acrossIn.scale(hubHalf)).add(Vec3d.Z.scale(zf)),
                        in.add(acrossIn.scale(-hubHalf)).add(Vec3d.Z.scale(zf)),
                        outer.add(acrossOut.scale(-rimHalf)).add(Vec3d.Z.scale(zb + dish)),
                        outer.add(acrossOut.scale(rimHalf)).add(Vec3d.Z.scale(zb + dish)),
                        outer.add(acrossOut.scale(rimHalf)).add(Vec3d.Z.scale(zf + dish)),
                        outer.add(acrossOut.scale(-rimHalf)).add(Vec3d.Z.scale(zf + dish))},
                color);
    }

    /** A flat disc facing along the axle (a dark hole in the rim face). */
    private static void sideDisc(PartMesh out, Vec3d at, double r, int side, int color) {
        // Fourteen wedges make a fan; passing the same point as c and d turns each quad into a
        // triangle that face() still accepts.
        int steps = 14;
        for (int i = 0; i < steps; i++) {
            double a0 = 2 * Math.PI * i / steps, a1 = 2 * Math.PI * (i + 1) / steps;
            face(out, at, at.add(polar(r, a0, 0)), at.add(polar(r, a1, 0)),
                    at.add(polar(r, a1, 0)), color, Vec3d.Z.scale(side));
        }
    }

    // ---- Brake rotor ---------------------------------------------------------------------------

    private static void brakeRotor(PartMesh out, BrakeDesign b, Layout l, boolean lit) {
        // Without a brake no rotor or hat is drawn.
        if (b.kind() == BrakeDesign.Kind.NONE) {
            return;
        }
        double ro = b.rotorDiameterM() / 2;
        double t = b.rotorThicknessM();
        double z = l.disc();
        // The drum's profile steps out 6 mm between 25–45% and 75–100% of its depth, giving two
        // cooling ribs.
        if (b.kind().drum()) {
            // A ribbed drum.
            out.lathe(new Vec3d(0, 0, z - t / 2), new Vec3d(0, 0, z + t / 2),
                    new double[]{0, 0, 0.2, 0.25, 0.45, 0.5, 0.7, 0.75, 1, 1},
                    new double[]{0, ro, ro, ro + 0.006, ro + 0.006, ro, ro, ro + 0.006, ro + 0.006, 0},
                    null, 40, lit ? 0xFFFFA53A : DRUM, true);
            return;
        }
        int band = lit ? 0xFFFFA53A : DISC;
        // The friction band starts at 55% of the rotor radius; a 0.15 m radius gives an inner edge
        // at 0.0825.
        double ri = 0.55 * ro;
        if (b.kind() == BrakeDesign.Kind.VENTED_DISC) {
            // Two friction plates with curved vanes between them.
            double plate = t * 0.30;
            annulus(out, new Vec3d(0, 0, z - t / 2), new Vec3d(0, 0, z - t / 2 + plate), ri, ro, 48, band);
            annulus(out, new Vec3d(0, 0, z + t / 2 - plate), new Vec3d(0, 0, z + t / 2), ri, ro, 48, band);
            // The vane ring is recessed by 12 mm or 8% of the radius, whichever is smaller.
            double rv = ro - Math.min(0.012, 0.08 * ro);
            annulus(out, new Vec3d(0, 0, z - t / 2 + plate), new Vec3d(0, 0, z + t / 2 - plate), ri, rv, 48,
                    lit ? 0xFFFFA53A : VANES);
            // The vanes only exist on the nearest level.
            int tags = out.tags();
            out.levels(0, 0);
            double z0 = z - t / 2 + plate, z1 = z + t / 2 - plate, half = 0.0022;
            // Thirty-six vanes, each sweeping 0.12 rad from inner to outer radius so they run at a
            // slant.
            for (int k = 0; k < 36; k++) {
                double a = 2 * Math.PI * k / 36;
                double da = 0.12;
                double ai = a, ao = a + da;
                // The 2.2 mm half-thickness is converted to an angle at each end's radius so vanes
                // keep a constant width.
                double hi = half / (ri + 0.004), ho = half / (ro - 0.001);
                out.hexahedron(new Vec3d[]{
                        polar(ri + 0.004, ai - hi, z0), polar(ro - 0.001, ao - ho, z0),
                        polar(ro - 0.001, ao + ho, z0), polar(ri + 0.004, ai + hi, z0),
                        polar(ri + 0.004, ai - hi, z1), polar(ro - 0.001, ao - ho, z1),
                        polar(ro - 0.001, ao + ho, z1), polar(ri + 0.004, ai + hi, z1)}, band);
            }
            out.pens(out.finish(), tags);
        } else {
            // A solid rotor is a single ring the full thickness.
            annulus(out, new Vec3d(0, 0, z - t / 2), new Vec3d(0, 0, z + t / 2), ri, ro, 48, band);
        }
        // The hat joining the rotor to the hub face.
        out.lathe(new Vec3d(0, 0, z + t / 2), new Vec3d(0, 0, l.face() - 0.028),
                new double[]{0, 0, 1, 1}, new double[]{0, ri + 0.004, ri * 0.9, 0}, null, 32,
                lit ? 0xFFFFA53A : DISC_HAT, true);
    }

    // ---- Assemblies ---------------------------------------------------------------------------

    /** Copies only the quads whose near level is 0. */
    public static PartMesh nearest(PartMesh m) {
        // Adds the matching quads from m's list into a new mesh and only reads m.
        PartMesh out = new PartMesh();
        for (var q : m.quads()) {
            if (q.near() == 0) {
                out.quads().add(q);
            }
        }
        return out;
    }

    /** The mesh mirrored across Z. */
    public static PartMesh mirroredZ(PartMesh m) {
        PartMesh out = new PartMesh();
        // Axis index 2 is passed to MeshOps.mirror, and only the resulting quads are kept in a
        // fresh mesh.
        out.quads().addAll(MeshOps.mirror(m, 2).quads());
        return out;
    }

    private static Vec3d flip(Vec3d v) {
        return new Vec3d(v.x(), v.y(), -v.z());
    }

    /** The hub position at a compression: down by the hub drop and the design compression, out at half track. */
    public static Vec3d hub(AxleDesign d, int side, double compression) {
        // At the design compression the hub sits exactly at -hubDrop; with hubDrop 0.3, design
        // 0.05 and compression 0.05 it is at y = -0.3, and a 1.5 m track puts it at z = ±0.75.
        return new Vec3d(0, -d.layout().hubDropM() - d.suspension().designCompressionM() + compression,
                side * d.layout().trackM() / 2);
    }

    /** A whole axle: the fixed housing, both corners, and both wheels with their turning parts. */
    public static EngineModel build(AxleDesign d, String highlight) {
        // fixed collects static meshes with an orientation and offset; piece() registers meshes
        // whose placement depends on an angle.
        EngineModel m = new EngineModel(new PartMesh());
        // Both sides are drawn at the design compression, so the static pose shows each hub at
        // -hubDrop.
        double c = d.suspension().designCompressionM();
        m.fixed.add(fixed(d, highlight), Orientation.IDENTITY, Vec3d.ZERO);
        for (int side : new int[]{-1, 1}) {
            // Hardpoint links when the rig has them, the generic corner otherwise.
            PartMesh links = WheelRig.hardpointLinks(d, side, highlight);
            if (links != null) {
                m.fixed.add(links, Orientation.IDENTITY, Vec3d.ZERO);
            } else {
                // Passing c twice means the other side is assumed at the same compression, so
                // beams meet level.
                m.fixed.add(corner(d, side, c, c, 0, highlight), Orientation.IDENTITY, Vec3d.ZERO);
            }
            PartMesh still = still(d.tyre(), d.wheel(), d.brake(), highlight, false);
            PartMesh turning = turning(d.tyre(), d.wheel(), d.brake(), highlight, false);
            // The wheel meshes are built with the face toward +Z; mirroring turns them outward on
            // the -Z side.
            if (side < 0) {
                still = mirroredZ(still);
                turning = mirroredZ(turning);
            }
            Vec3d h = hub(d, side, c);
            // Caliper or backing plate is added once at the hub and never rotates.
            m.fixed.add(still, Orientation.IDENTITY, h);
            // The wheel spins about -Z through its hub.
            m.piece(turning, a -> new EngineModel.Placement(h, Orientation.rotationVector(Vec3d.Z.scale(-a))));
        }
        return m;
    }

    /** The parts between the wheels: differential, steering rack, anti-roll bar and mudflaps. */
    public static PartMesh fixed(AxleDesign d, String highlight) {
        PartMesh out = new PartMesh();
        // All fixed parts hang off the hub-drop height rather than the compressed hub.
        double y0 = -d.layout().hubDropM();
        double half = d.layout().trackM() / 2;
        boolean solid = d.suspension().layout().solid();
        // On a solid axle the differential is drawn with the beam in corner().
        int housing = "differential".equals(highlight) ? 0xFFFFA53A : HOUSING;
        // Solid axles draw their differential on the beam in corner(), and undriven axles draw
        // none.
        if (d.differential().driven() && !solid) {
            if (d.differential().transverse()) {
                // A transverse unit is a short cylinder across the car, 0.2 m long along Z.
                out.cylinder(new Vec3d(0, y0, -0.10), new Vec3d(0, y0, 0.10), 0.07, 0.07, 20, housing);
            } else {
                // A longitudinal differential: the case, its nose and the pinion flange.
                out.lathe(new Vec3d(-0.12, y0, 0), new Vec3d(0.14, y0, 0),
                        new double[]{0, 0, 0.15, 0.5, 0.85, 1, 1},
                        new double[]{0, 0.10, 0.13, 0.135, 0.11, 0.06, 0}, null, 28, housing, false);
                out.cylinder(new Vec3d(0.14, y0, 0), new Vec3d(0.20, y0, 0), 0.045, 0.045, 16, housing);
                out.cylinder(new Vec3d(0.20, y0, 0), new Vec3d(0.215, y0, 0), 0.055, 0.055, 16, KNUCKLE);
                for (int s : new int[]{-1, 1}) {
                    out.box(new Vec3d(-0.05, y0 + 0.08, s * 0.08 - 0.03), new Vec3d(0.05, y0 + 0.16, s * 0.08 + 0.03), housing);
                }
            }
        }
        // Steering rack with its boots, only on a steered axle.
        if (d.layout().steered()) {
            int rack = "layout".equals(highlight) ? 0xFFFFA53A : RACK;
            double x = -0.14, y = y0 + 0.05;
            // Rack half-length leaves 0.42 m to each hub with a 0.2 floor; a 0.75 half-track gives
            // 0.33, and corner() starts the tie rods at this plus the 0.09 boot.
            double end = Math.max(half - 0.42, 0.2);
            out.cylinder(new Vec3d(x, y, -end), new Vec3d(x, y, end), 0.025, 0.025, 14, rack);
            for (int s : new int[]{-1, 1}) {
                out.cylinder(new Vec3d(x, y, s * end), new Vec3d(x, y, s * (end + 0.09)), 0.030, 0.018, 12, BOOT);
            }
            // The steering shaft.
            out.cylinder(new Vec3d(x, y, 0.10), new Vec3d(x + 0.12, y + 0.25, 0.12), 0.012, 0.012, 8, SHAFT);
        }
        if (d.layout().antiRollNPerM() > 0) {
            // The bar's straight middle; the ends and drop links are drawn per corner.
            double x = solid ? -0.25 : 0.18;
            double inner = Math.max(half - 0.45, 0.2);
            out.cylinder(new Vec3d(x, y0 - 0.06, -inner), new Vec3d(x, y0 - 0.06, inner), 0.012, 0.012, 10,
                    "layout".equals(highlight) ? 0xFFFFA53A : BAR);
        }
        // Mudflaps are left out whenever any part is highlighted.
        if (highlight == null) {
            mudflaps(d, out, y0, half);
        }
        return out;
    }

    /** Mudflaps behind the wheels of an unsteered axle with large tyres. */
    private static void mudflaps(AxleDesign d, PartMesh out, double y0, double half) {
        double r = Shapes.positive(d.tyre().tyre().radiusM(), 0.30);
        double w = d.tyre().sectionWidthM();
        // Only unsteered axles with tyres of at least 0.42 m radius get flaps.
        if (d.layout().steered() || r < 0.42) {
            return;
        }
        // Tags and pen are saved so the levels(0, 2) and finish changes below are undone by pens()
        // at the end.
        int tags = out.tags();
        Finish pen = out.finish();
        out.levels(0, 2);
        // Flaps hang 10 cm behind the tyre, from 15 cm above the hub-drop line to 18 cm above the
        // tyre's bottom.
        double x = -(r + 0.10), top = y0 + 0.15, bottom = y0 - r + 0.18;
        for (int s : new int[]{-1, 1}) {
            // Each flap is centred on its wheel at ±half and spans the section width plus 4 cm per
            // side; min and max keep the box corners ordered on the -Z side.
            double z0 = s * (half - 0.55 * w - 0.04);
            double z1 = s * (half + 0.55 * w + 0.04);
            // The hanger bar runs from 30 cm inboard of the flap (at least 0.30 from the
            // centreline) to the flap's outer edge.
            double inner = s * Math.max(half - 0.55 * w - 0.30, 0.30);
            // The rubber flap and the steel bar it hangs from.
            out.finish(Finishes.RUBBER).box(new Vec3d(x - 0.004, bottom, Math.min(z0, z1)),
                    new Vec3d(x + 0.004, top, Math.max(z0, z1)), RUBBER);
            out.finish(Finishes.FORGED_STEEL)
                    .box(new Vec3d(x - 0.02, top - 0.03, Math.min(inner, z1)), new Vec3d(x + 0.02, top + 0.01, Math.max(inner, z1)), ARM);
        }
        out.pens(pen, tags);
    }

    /**
     * One corner of an axle at the given compression: knuckle, links, spring and damper, drive shaft,
     * tie rod and anti-roll drop link. {@code otherCompression} is the opposite wheel's, for beams
     * that join both sides.
     */
    public static PartMesh corner(AxleDesign d, int side, double compression, double otherCompression, double steer,
            String highlight) {
        PartMesh out = new PartMesh();
        // The highlight tints only the arms and springs; knuckles, dampers and rods keep their
        // colours.
        int arm = "suspension".equals(highlight) ? 0xFFFFA53A : ARM;
        int spring = "suspension".equals(highlight) ? 0xFFFFA53A : SPRING;
        double half = d.layout().trackM() / 2;
        double y0 = -d.layout().hubDropM();
        double s = side;
        // All mounting points are fixed to the body; only the knuckle end follows the hub height
        // at this compression.
        Vec3d hub = hub(d, side, compression);
        double rw = d.wheel().widthM();
        // Knuckle Z is half a rim width inboard of the track plus 0.03 net; half 0.75 and a 0.20
        // rim give 0.75 - 0.1 - 0.03 = 0.62.
        double zk = s * (half - 0.5 * rw + 0.03 - 0.06);
        Suspension.Type type = d.suspension().layout();
        Vec3d k = new Vec3d(0, hub.y(), zk);
        // Solid axles carry the wheel on the beam, so they get no knuckle.
        if (!type.solid()) {
            // The knuckle.
            out.box(new Vec3d(-0.04, hub.y() - 0.13, zk - 0.03), new Vec3d(0.04, hub.y() + 0.15, zk + 0.03), KNUCKLE);
        }
        switch (type) {
            case MACPHERSON: {
                // The lower ball joint is 12 cm below the knuckle centre, and the strut base 12 cm
                // above it.
                Vec3d low = k.add(new Vec3d(0, -0.12, 0));
                Vec3d base = k.add(new Vec3d(-0.01, 0.12, -s * 0.02));
                // The strut top is a fixed body point, so the strut leans more as the hub rises.
                Vec3d top = new Vec3d(-0.03, y0 + 0.62, s * (half - 0.24));
                aArm(out, low, new Vec3d(0.18, y0 - 0.1, s * (half - 0.42)),
                        new Vec3d(-0.2, y0 - 0.1, s * (half - 0.42)), 0.016, arm);
                coilover(out, base, top, 0.36, 0.04, 0.075, spring);
                break;
            }
            case DOUBLE_WISHBONE:
            case MULTI_LINK: {
                // Lower and upper ball joints sit 12 cm below and 14 cm above the knuckle; the
                // four inner pivots sit ahead of and behind the axle line.
                Vec3d lowK = k.add(new Vec3d(0, -0.12, 0));
                Vec3d upK = k.add(new Vec3d(0, 0.14, 0));
                Vec3d lf = new Vec3d(0.2, y0 - 0.1, s * (half - 0.46));
                Vec3d lr = new Vec3d(-0.2, y0 - 0.1, s * (half - 0.46));
                Vec3d uf = new Vec3d(0.14, y0 + 0.2, s * (half - 0.38));
                Vec3d ur = new Vec3d(-0.14, y0 + 0.2, s * (half - 0.38));
                if (type == Suspension.Type.MULTI_LINK) {
                    // Separate links to each pivot, plus a toe link.
                    for (Vec3d p : new Vec3d[]{lf, lr, uf, ur}) {
                        // Pivots above the hub-drop line (the upper ones at +0.2) link to the
                        // upper joint, those below to the lower joint.
                        out.cylinder(p.y() > y0 ? upK : lowK, p, 0.011, 0.011, 8, arm);
                    }
                    // The toe link runs from behind and below the knuckle to a rear body point.
                    out.cylinder(k.add(new Vec3d(-0.12, -0.04, 0)),
                            new Vec3d(-0.24, y0 - 0.02, s * (half - 0.44)), 0.009, 0.009, 8, arm);
                } else {
                    aArm(out, lowK, lf, lr, 0.016, arm);
                    aArm(out, upK, uf, ur, 0.013, arm);
                }
                // The spring sits on the lower arm, partway in from the knuckle.
                Vec3d seat = lowK.add(lf.add(lr).scale(0.5).subtract(lowK).scale(0.35));
                coilover(out, seat, new Vec3d(0, y0 + 0.42, s * (half - 0.4)), 0.3, 0.035, 0.06, spring);
                break;
            }
            case TRAILING_ARM:
            case SEMI_TRAILING_ARM: {
                // A trailing-arm pivot is further out than a semi-trailing one, which angles the
                // semi-trailing arm inboard.
                Vec3d pivot = type == Suspension.Type.TRAILING_ARM ? new Vec3d(0.45, y0 + 0.04, s * (half - 0.2))
                        : new Vec3d(0.38, y0 + 0.04, s * (half - 0.48));
                Vec3d end = k.add(new Vec3d(0, -0.02, 0));
                beam(out, end, pivot, 0.05, 0.035, arm);
                // The seat is a quarter of the way from the arm's end toward its pivot, and the
                // spring top leans 3 cm rearward.
                Vec3d seat = end.add(pivot.subtract(end).scale(0.25));
                coilover(out, seat, new Vec3d(seat.x() - 0.03, y0 + 0.38, seat.z()), 0.28, 0.035, 0.06, spring);
                break;
            }
            case SWING_AXLE: {
                // The half-shaft runs from 9 cm off the centreline out to the knuckle.
                out.cylinder(new Vec3d(0, y0, s * 0.09), k, 0.03, 0.035, 12, arm);
                coilover(out, k.add(new Vec3d(0, 0.06, -s * 0.05)), new Vec3d(0, y0 + 0.42, s * (half - 0.2)),
                        0.28, 0.035, 0.065, spring);
                break;
            }
            case TWIST_BEAM: {
                Vec3d pivot = new Vec3d(0.45, y0 + 0.04, s * (half - 0.22));
                Vec3d end = k.add(new Vec3d(0, -0.02, 0));
                beam(out, end, pivot, 0.05, 0.035, arm);
                // Half of the cross beam, meeting the other side's half in the middle.
                Vec3d onArm = end.add(pivot.subtract(end).scale(0.3));
                // The other side's matching arm point is found by swapping this hub's height for
                // the other hub's, so both halves aim at the same middle point; with hubs at -0.30
                // and -0.26 the middle is 0.02 above this side's point.
                double otherArmY = onArm.y() - hub.y() + hub(d, -side, otherCompression).y();
                Vec3d middle = new Vec3d(onArm.x(), 0.5 * (onArm.y() + otherArmY), 0);
                beam(out, onArm, middle, 0.045, 0.06, arm);
                coilover(out, end.add(new Vec3d(-0.02, 0.04, -s * 0.06)),
                        new Vec3d(-0.05, y0 + 0.36, s * (half - 0.3)), 0.26, 0.035, 0.06, spring);
                break;
            }
            case SOLID_PANHARD:
            case SOLID_WATT:
            case SOLID_LEAF: {
                // Half of the axle beam, from this hub to the middle between both hubs.
                Vec3d mine = hub;
                Vec3d other = hub(d, -side, otherCompression);
                // Each side draws its half of the beam to the midpoint, so the two corners
                // together form the whole beam even at different compressions.
                Vec3d centre = mine.add(other).scale(0.5);
                out.cylinder(mine.add(new Vec3d(0, 0, -s * 0.06)), centre, 0.04, 0.045, 14,
                        d.differential().driven() ? HOUSING : arm);
                // The differential is drawn once, by the +Z side.
                if (d.differential().driven() && side > 0) {
                    out.lathe(centre.add(new Vec3d(-0.13, 0, 0)), centre.add(new Vec3d(0.15, 0, 0)),
                            new double[]{0, 0, 0.2, 0.5, 0.8, 1, 1},
                            new double[]{0, 0.12, 0.15, 0.16, 0.12, 0.06, 0}, null, 28,
                            "differential".equals(highlight) ? 0xFFFFA53A : HOUSING, false);
                }
                // The spring seat on the beam.
                double zs = s * (half - 0.32);
                // Height is interpolated along the beam by (half - |zs|) / half; with half 0.75
                // that is 0.32 / 0.75 ≈ 0.43 of the way from this hub toward the centre.
                Vec3d onAxle = new Vec3d(0, mine.y() + (centre.y() - mine.y()) * (half - Math.abs(zs)) / half, zs);
                // Leaf springs carry their own damper and stop here, with no coilover or links.
                if (type == Suspension.Type.SOLID_LEAF) {
                    leafPack(out, onAxle, y0, spring);
                    out.cylinder(onAxle.add(new Vec3d(0.12, 0.02, 0)), new Vec3d(0.16, y0 + 0.3, zs * 0.95),
                            0.022, 0.022, 10, DAMPER);
                    break;
                }
                coilover(out, onAxle.add(new Vec3d(0, 0.04, 0)), new Vec3d(0, y0 + 0.38, zs), 0.3, 0.04,
                        0.075, spring);
                // Trailing link.
                out.cylinder(onAxle.add(new Vec3d(0, -0.05, 0)), new Vec3d(0.55, y0 - 0.02, zs), 0.016, 0.016,
                        8, arm);
                // Lateral locating links span the whole axle, so only the +Z side draws them.
                if (side > 0) {
                    if (type == Suspension.Type.SOLID_PANHARD) {
                        // The Panhard rod runs from the opposite side of the beam to a body mount
                        // on this side.
                        out.cylinder(new Vec3d(-0.08, onAxle.y() + 0.05, -zs),
                                new Vec3d(-0.08, y0 + 0.1, zs + s * 0.05), 0.015, 0.015, 8, arm);
                        break;
                    }
                    // Watt's linkage: a centre pivot and two links.
                    Vec3d pivot = new Vec3d(-0.15, centre.y(), 0);
                    out.cylinder(pivot.add(new Vec3d(0, 0.08, 0)), pivot.add(new Vec3d(0, -0.08, 0)), 0.02,
                            0.02, 8, arm);
                    out.cylinder(pivot.add(new Vec3d(0, 0.08, 0)), new Vec3d(-0.15, y0 + 0.08, -zs), 0.013,
                            0.013, 8, arm);
                    out.cylinder(pivot.add(new Vec3d(0, -0.08, 0)), new Vec3d(-0.15, y0 - 0.08, zs), 0.013,
                            0.013, 8, arm);
                }
                break;
            }
            default:
                break;
        }
        // Only independent driven corners get a shaft; solid driven axles carry drive inside the
        // beam.
        if (d.differential().driven() && !type.solid()) {
            // Drive shaft with a boot at each joint.
            Vec3d inner = new Vec3d(0, y0, s * (d.differential().transverse() ? 0.1 : 0.14));
            Vec3d outer = new Vec3d(0, hub.y(), zk - s * 0.02);
            out.cylinder(inner, outer, 0.014, 0.014, 10, SHAFT);
            Vec3d dir = outer.subtract(inner).normalized();
            // Boots run 10 cm along the shaft from each end.
            out.cylinder(inner, inner.add(dir.scale(0.1)), 0.045, 0.02, 12, BOOT);
            out.cylinder(outer, outer.subtract(dir.scale(0.1)), 0.045, 0.02, 12, BOOT);
        }
        if (d.layout().steered()) {
            // Tie rod from the rack end to the steering arm, turned with the steer angle.
            double end = Math.max(half - 0.42, 0.2) + 0.09;
            // The steering arm offset is rotated about Y by the steer angle around the knuckle, so
            // the rod's outer end moves as the wheel steers.
            Vec3d armEnd = k.add(Orientation.rotationVector(Vec3d.Y.scale(steer))
                    .rotate(new Vec3d(-0.14, 0.02, -s * 0.03)));
            out.cylinder(new Vec3d(-0.14, y0 + 0.05, s * end), armEnd, 0.011, 0.011, 8, ROD);
        }
        if (d.layout().antiRollNPerM() > 0) {
            // The anti-roll bar's bent end and its drop link.
            double x = type.solid() ? -0.25 : 0.18;
            double inner = Math.max(half - 0.45, 0.2);
            Vec3d bend = new Vec3d(x, y0 - 0.06, s * inner);
            // The end turns 0.2 m toward the axle line: from 0.18 to -0.02, or from -0.25 to
            // -0.05; the tiny offset keeps signum from returning zero when x is exactly zero.
            Vec3d tip = new Vec3d(x - 0.2 * Math.signum(x + 1e-09), y0 - 0.06, s * inner);
            out.cylinder(bend, tip, 0.012, 0.012, 8, BAR);
            // The drop link runs down to 8 cm below the hub and 3 cm further out.
            out.cylinder(tip, new Vec3d(tip.x(), hub.y() - 0.08, s * (inner + 0.03)), 0.008, 0.008, 8, ROD);
        }
        return out;
    }

    /** A-arm: two tubes from the ball joint to the bushed pivots. */
    static void aArm(PartMesh out, Vec3d joint, Vec3d front, Vec3d rear, double r, int color) {
        out.cylinder(joint, front, r, r, 8, color);
        out.cylinder(joint, rear, r, r, 8, color);
        for (Vec3d p : new Vec3d[]{front, rear}) {
            // Each inner pivot gets a 5 cm bushing along X, 1.7 times the tube radius.
            out.cylinder(p.add(new Vec3d(-0.025, 0, 0)), p.add(new Vec3d(0.025, 0, 0)), 1.7 * r, 1.7 * r, 10,
                    BOOT);
        }
        // The ball joint is a separate sphere mesh placed at the joint.
        out.add(new PartMesh().sphere(1.6 * r, color), Orientation.IDENTITY, joint);
    }

    /** A flat tapered beam from {@code a} (width {@code wa}) to {@code b} (width {@code wb}). */
    static void beam(PartMesh out, Vec3d a, Vec3d b, double wa, double wb, int color) {
        Vec3d along = b.subtract(a).normalized();
        // Crossing with +Y keeps the beam's width horizontal and its height in the vertical plane
        // through the beam.
        Vec3d across = along.cross(Vec3d.Y).normalized();
        Vec3d up = across.cross(along).normalized();
        // Height is 60% of the width at each end.
        double h = 0.6;
        out.hexahedron(new Vec3d[]{
                a.add(across.scale(-wa / 2)).add(up.scale(-wa * h / 2)),
                a.add(across.scale(wa / 2)).add(up.scale(-wa * h / 2)),
                a.add(across.scale(wa / 2)).add(up.scale(wa * h / 2)),
                a.add(across.scale(-wa / 2)).add(up.scale(wa * h / 2)),
                b.add(across.scale(-wb / 2)).add(up.scale(-wb * h / 2)),
                b.add(across.scale(wb / 2)).add(up.scale(-wb * h / 2)),
                b.add(across.scale(wb / 2)).add(up.scale(wb * h / 2)),
                b.add(across.scale(-wb / 2)).add(up.scale(wb * h / 2))}, color);
    }

    /** Damper body, rod and a coil spring between two seats. */
    static void coilover(PartMesh out, Vec3d low, Vec3d top, double bodyShare, double bodyR, double coilR, int spring) {
        Vec3d axis = top.subtract(low);
        double len = axis.length();
        // Seats closer than 5 cm draw nothing.
        if (len < 0.05) {
            return;
        }
        Vec3d dir = axis.scale(1 / len);
        // The damper body takes bodyShare of the length, but at least 0.2 m or 70% of the length,
        // whichever is less; len 0.5 with share 0.36 gives max(0.18, 0.2) = 0.2, and len 0.1 gives
        // 0.07.
        Vec3d bodyTop = low.add(dir.scale(Math.max(len * bodyShare, Math.min(0.2, 0.7 * len))));
        out.cylinder(low, bodyTop, bodyR, bodyR, 14, DAMPER);
        // The rod is 45% of the body radius and runs on to the top seat.
        out.cylinder(bodyTop, top, 0.45 * bodyR, 0.45 * bodyR, 10, ROD);
        // Spring seats sit at 30% from the low end and 5% short of the top, so the coil sits over
        // the body's upper part and the rod.
        Vec3d seat0 = low.add(dir.scale(0.3 * len));
        Vec3d seat1 = top.subtract(dir.scale(0.05 * len));
        out.cylinder(seat0, seat0.add(dir.scale(0.008)), coilR * 1.15, coilR * 1.15, 18, DAMPER);
        out.cylinder(seat1.subtract(dir.scale(0.008)), seat1, coilR * 1.15, coilR * 1.15, 18, DAMPER);
        double coilLen = seat1.subtract(seat0).length();
        // Coils shorter than 3 cm are skipped; the spring is drawn as a 7.5 mm-radius tube along
        // the helix path.
        if (coilLen > 0.03) {
            out.tube(PartMesh.helix(seat0, dir, coilR, coilLen, 6, 14), 0.0075, 6, spring);
        }
    }

    /** A four-leaf spring pack under the axle, with its clamp and eyes. */
    static void leafPack(PartMesh out, Vec3d onAxle, double y0, int color) {
        double len = 1.2;
        double eyeY = y0 + 0.02;
        double seat = onAxle.y() - 0.07;
        double thick = 0.008;
        for (int leaf = 0; leaf < 4; leaf++) {
            // Each leaf is 20% of the full length shorter than the first: 1.2, 0.96, 0.72 and 0.48
            // m.
            double l = len * (1 - 0.2 * leaf);
            // Each leaf bows from the eyes down to the seat.
            List<Vec3d> path = new ArrayList<>();
            for (int i = 0; i <= 12; i++) {
                double xr = (-0.5 + i / 12.0) * l;
                // The bow is a parabola over the full pack length, equal to eyeY at ±0.6 and to
                // the seat height at the axle, so shorter leaves follow the same curve; each lower
                // leaf drops 1 cm.
                double y = eyeY + (seat - eyeY) * (1 - Math.pow(2 * xr / len, 2)) - leaf * (thick + 0.002);
                path.add(new Vec3d(onAxle.x() + xr, y, onAxle.z()));
            }
            // Each leaf is built from twelve straight 6 cm-wide segments along its curve.
            for (int i = 0; i + 1 < path.size(); i++) {
                Vec3d a = path.get(i);
                Vec3d b = path.get(i + 1);
                out.hexahedron(new Vec3d[]{
                        a.add(new Vec3d(0, -thick / 2, -0.03)), b.add(new Vec3d(0, -thick / 2, -0.03)),
                        b.add(new Vec3d(0, -thick / 2, 0.03)), a.add(new Vec3d(0, -thick / 2, 0.03)),
                        a.add(new Vec3d(0, thick / 2, -0.03)), b.add(new Vec3d(0, thick / 2, -0.03)),
                        b.add(new Vec3d(0, thick / 2, 0.03)), a.add(new Vec3d(0, thick / 2, 0.03))},
                        leaf == 0 ? color : LEAF);
            }
        }
        // The U-bolt clamp sits below the axle point, between 6 and 11 cm down.
        out.box(onAxle.add(new Vec3d(-0.05, -0.11, -0.04)), onAxle.add(new Vec3d(0.05, -0.06, 0.04)), HOUSING);
        // Front eye bushing and the rear shackle.
        out.cylinder(new Vec3d(onAxle.x() + len / 2, eyeY, onAxle.z() - 0.035),
                new Vec3d(onAxle.x() + len / 2, eyeY, onAxle.z() + 0.035), 0.018, 0.018, 10, BOOT);
        out.cylinder(new Vec3d(onAxle.x() - len / 2, eyeY, onAxle.z()),
                new Vec3d(onAxle.x() - len / 2 - 0.03, eyeY + 0.08, onAxle.z()), 0.012, 0.012, 8, ARM);
    }

    /** A landing-gear leg with its wheel, at the strut's static compression. */
    public static EngineModel build(LandingGearDesign d, String highlight) {
        EngineModel m = new EngineModel(new PartMesh());
        double c = d.strut().staticCompressionM();
        // A non-finite static compression draws the leg fully extended.
        if (!Double.isFinite(c)) {
            c = 0;
        }
        m.fixed.add(leg(d, c, highlight), Orientation.IDENTITY, Vec3d.ZERO);
        // The hub sits the leg's length below the mount, raised by the compression.
        Vec3d hub = new Vec3d(0, -d.leg().lengthM() + c, 0);
        // Passing true puts the rotor outside the rim's -Z edge instead of inside the barrel.
        PartMesh still = still(d.tyre(), d.wheel(), d.brake(), highlight, true);
        PartMesh turning = turning(d.tyre(), d.wheel(), d.brake(), highlight, true);
        // Only a negative side sign mirrors the wheel; centre and positive-side legs keep the +Z
        // face.
        if (d.leg().side().sign < 0) {
            still = mirroredZ(still);
            turning = mirroredZ(turning);
        }
        m.fixed.add(still, Orientation.IDENTITY, hub);
        PartMesh spin = turning;
        // The wheel spins about -Z through the hub, as on an axle.
        m.piece(spin, a -> new EngineModel.Placement(hub, Orientation.rotationVector(Vec3d.Z.scale(-a))));
        return m;
    }

    /** The leg itself: an oleo strut, a spring-steel blade or a rigid fork. */
    public static PartMesh leg(LandingGearDesign d, double compression, String highlight) {
        PartMesh out = new PartMesh();
        StrutDesign s = d.strut();
        double len = d.leg().lengthM();
        double r = Shapes.positive(d.tyre().tyre().radiusM(), 0.2);
        double w = d.tyre().sectionWidthM();
        int side = d.leg().side().sign;
        // Points away from the wheel's face; a centre leg (sign 0) also gets +1, which only the
        // spring-steel blade uses.
        int inboard = side > 0 ? -1 : 1;
        Vec3d hub = new Vec3d(0, -len + compression, 0);
        // A side leg stands inboard of its wheel; a centre leg stands over it.
        double zc = side == 0 ? 0 : inboard * (0.5 * w + 0.05);
        // Either highlight name lights the whole leg.
        boolean lit = "strut".equals(highlight) || "leg".equals(highlight);
        switch (s.kind()) {
            case OLEO -> {
                // Piston radius has a 12 mm floor, and the cylinder is 12 mm wider.
                double pr = Math.max(0.5 * s.pistonDiameterM(), 0.012);
                double cr = pr + 0.012;
                // The cylinder stops above the tyre by 4 cm plus the full stroke, leaving the
                // piston room to slide; len 1.0, r 0.25 and stroke 0.2 give -0.51.
                double bottom = -(len - r - 0.04 - s.strokeM());
                // The piston's crown follows the hub, 4 cm above the tyre top; at compression 0.1
                // with len 1.0 and r 0.25 it is at -0.61.
                double crown = hub.y() + r + 0.04;
                // Cylinder, seal and the sliding piston.
                out.cylinder(new Vec3d(0, 0.06, zc), new Vec3d(0, bottom, zc), cr, cr, 20,
                        lit ? 0xFFFFA53A : OLEO);
                out.cylinder(new Vec3d(0, bottom - 0.004, zc), new Vec3d(0, bottom - 0.02, zc), cr + 0.006,
                        cr + 0.006, 20, DAMPER);
                out.cylinder(new Vec3d(0, bottom, zc), new Vec3d(0, crown, zc), pr, pr, 18, CHROME);
                // Torque links, folded by however far apart their ends are.
                Vec3d a = new Vec3d(cr, bottom - 0.01, zc);
                Vec3d b = new Vec3d(cr, crown + 0.02, zc);
                // Each torque link is 55% of the stroke (at least 0.08) plus 2 cm long.
                double link = 0.55 * Math.max(s.strokeM(), 0.08) + 0.02;
                double gap = Math.max(b.y() - a.y(), 0);
                // The knee stands out by the leg of a right triangle with hypotenuse link and half
                // the gap, so the links fold more as the gap shrinks; stroke 0.2 gives link 0.13,
                // and a 0.12 gap gives sqrt(0.0169 - 0.0036) ≈ 0.115; a gap beyond twice the link
                // clamps to zero and the links run straight.
                Vec3d mid = new Vec3d(cr + Math.sqrt(Math.max(link * link - 0.25 * gap * gap, 0)),
                        0.5 * (a.y() + b.y()), zc);
                out.cylinder(a, mid, 0.008, 0.008, 6, FORK);
                out.cylinder(mid, b, 0.008, 0.008, 6, FORK);
                // A centre leg straddles its wheel with a fork; a side leg carries the wheel on a
                // single bar and an axle stub back to z = 0.
                if (side == 0) {
                    fork(out, hub, crown, w, 0, lit);
                } else {
                    bar(out, new Vec3d(0, crown, zc), new Vec3d(0, hub.y(), zc), 0.05, 0.04, 0.02, 0.018,
                            lit ? 0xFFFFA53A : FORK);
                    out.cylinder(new Vec3d(0, hub.y(), zc), new Vec3d(0, hub.y(), 0), 0.018, 0.018, 10,
                            CHROME);
                }
                // Any steer setting other than FIXED adds a collar near the top of the cylinder.
                if (d.leg().steer() != LegPart.Steer.FIXED) {
                    // Steering collar.
                    out.cylinder(new Vec3d(0, -0.08, zc), new Vec3d(0, -0.12, zc), cr + 0.015, cr + 0.015, 16,
                            DAMPER);
                }
            }
            case SPRING_STEEL -> {
                // A tapering blade curving down and out to the axle.
                Vec3d root = new Vec3d(0, 0.04, inboard * 0.35 * len);
                Vec3d end = new Vec3d(0, hub.y() + 0.04, inboard * (0.5 * w + 0.04));
                // The first control point drops straight below the root and the second lifts and
                // pushes inboard from the end, so the blade curves down and out.
                Vec3d c1 = root.add(new Vec3d(0, -0.35 * len, 0));
                Vec3d c2 = end.add(new Vec3d(0, 0.25 * len, inboard * 0.1 * len));
                List<Vec3d> path = PartMesh.bezier(root, c1, c2, end, 12);
                for (int i = 0; i + 1 < path.size(); i++) {
                    // Width tapers from 7 to 4 cm and thickness from 26 to 16 mm along the blade.
                    double f0 = (double) i / (path.size() - 1);
                    double f1 = (double) (i + 1) / (path.size() - 1);
                    bar(out, path.get(i), path.get(i + 1), 0.07 - 0.03 * f0, 0.07 - 0.03 * f1, 0.026 - 0.01 * f0,
                            0.026 - 0.01 * f1, lit ? 0xFFFFA53A : LEG_PAINT);
                }
                // The axle stub runs from the blade's end to the wheel centre.
                out.cylinder(end, new Vec3d(0, hub.y(), 0), 0.018, 0.018, 10, FORK);
            }
            case RIGID -> {
                // The rigid post reaches from the mount down to the fork crown just over the tyre.
                double crown = hub.y() + r + 0.04;
                out.cylinder(new Vec3d(0, 0.04, 0), new Vec3d(0, crown, 0), 0.025, 0.025, 14,
                        lit ? 0xFFFFA53A : FORK);
                fork(out, hub, crown, w, 0, lit);
            }
            default -> {
            }
        }
        return out;
    }

    /** A fork straddling the tyre from the crown down to the axle. */
    static void fork(PartMesh out, Vec3d hub, double crown, double tyreWidth, int side, boolean lit) {
        int color = lit ? 0xFFFFA53A : FORK;
        // Fork legs stand 25 mm clear of each side of the tyre.
        double z = 0.5 * tyreWidth + 0.025;
        // A bridge across the tyre joins both legs at the crown.
        out.box(new Vec3d(-0.03, crown - 0.015, -z), new Vec3d(0.03, crown + 0.015, z), color);
        for (int s : new int[]{-1, 1}) {
            bar(out, new Vec3d(0, crown, s * z), new Vec3d(0, hub.y(), s * z), 0.05, 0.035, 0.016, 0.014, color);
            // Axle stubs run 3 cm inward from each leg at hub height.
            out.cylinder(new Vec3d(0, hub.y(), s * z), new Vec3d(0, hub.y(), s * (z - 0.03)), 0.016, 0.016, 10,
                    CHROME);
        }
    }

    /** A flat tapered bar, its width kept as close to X as the bar's direction allows. */
    static void bar(PartMesh out, Vec3d a, Vec3d b, double wa, double wb, double ta, double tb, int color) {
        Vec3d along = b.subtract(a).normalized();
        // Removing X's component along the bar leaves the part of X perpendicular to it, so the
        // bar's width faces as close to X as possible.
        Vec3d across = Vec3d.X.subtract(along.scale(along.dot(Vec3d.X)));
        // A bar running along X has no such part, so Z is used instead.
        if (across.lengthSquared() < 1e-09) {
            across = Vec3d.Z;
        }
        across = across.normalized();
        // Thickness runs perpendicular to both the bar and its width.
        Vec3d thick = along.cross(across).normalized();
        out.hexahedron(new Vec3d[]{
                a.add(across.scale(-wa / 2)).add(thick.scale(-ta / 2)),
                a.add(across.scale(wa / 2)).add(thick.scale(-ta / 2)),
                a.add(across.scale(wa / 2)).add(thick.scale(ta / 2)),
                a.add(across.scale(-wa / 2)).add(thick.scale(ta / 2)),
                b.add(across.scale(-wb / 2)).add(thick.scale(-tb / 2)),
                b.add(across.scale(wb / 2)).add(thick.scale(-tb / 2)),
                b.add(across.scale(wb / 2)).add(thick.scale(tb / 2)),
                b.add(across.scale(-wb / 2)).add(thick.scale(tb / 2))}, color);
    }
}
