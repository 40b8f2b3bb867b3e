package dev.mcmod.hdfv.neoforge.client.model;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.engine.ValveLift;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.look.Envelope;
import dev.mcmod.hdfv.look.PistonEngineLayout;
import dev.mcmod.hdfv.part.engine.CoolingDesign;
import dev.mcmod.hdfv.part.engine.CylinderHeadDesign;
import dev.mcmod.hdfv.part.engine.FuelSystemDesign;
import dev.mcmod.hdfv.part.engine.LubricationDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.TurbochargerDesign;
import dev.mcmod.hdfv.part.engine.ValvetrainDesign;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the animated model of a {@link PistonEngineDesign}: block, heads, crankshaft,
 * timing drive, intake, exhaust, turbo, lubrication, cooling, accessories, ignition and
 * small details. On a cut-away the pistons, rods and valve train are added and the
 * shells are sectioned; otherwise internals are marked as inside.
 *
 * Geometry comes from {@link PistonEngineLayout}; x is the crankshaft axis with the
 * timing end at +x. Moving parts are placed from the crank angle, the cams turning at
 * half crank speed.
 */
public final class PistonEngineModel {

    // Fixed colours for parts that are not engine materials; metals take their colour
    // through Shapes.material.
    private static final int RUBBER = 0xff1c1d1f, BLACK = 0xff26282b;
    private static final int COVER = 0xff8e2323;
    private static final int PLASTIC = 0xff2d2f33, GASKET = 0xff34363a;
    private static final int BOLT = 0xff5d636b, CERAMIC = 0xffefefef;
    private static final int CHAIN = 0xff4a4f55;
    private static final int FILTER = 0xff2a5caa, SPRING = 0xff3a3f45;
    private static final int CARBON = 0xff9a968e;      // carbon on the piston crown
    private static final int GROOVE = 0xff3c4046;      // piston ring groove shadow
    private static final int RADIATOR_CORE = 0xff3d4249;
    private static final int RADIATOR_TANK = 0xff1f2124;
    private static final int YELLOW = 0xffd8b23a;
    private static final int INJECTOR = 0xff2c4f8a;
    private static final int COIL = 0xff1b1c1e;

    private final PistonEngineDesign d;
    private final String highlight;
    /** Cut-away draws the internals and sections the shells. */
    private final boolean cutaway;

    /** Meshes that are never sectioned. */
    private final PartMesh fixed = new PartMesh();
    /** Shells shared by all banks, sectioned on a cut-away. */
    private final PartMesh commonShells = new PartMesh();
    /**
     * One shell mesh per bank, sectioned in that bank's plane. Only a cut-away fills them.
     */
    private final PartMesh[] bankShells;
    /** The assembly: shells into {@link #fixed} or the casings, internals through pieces. */
    private final EngineModel model;

    private final PistonEngineLayout L;

    // Geometry read from the shared layout, named as the build routines use them.
    private final int per, banks;
    private final double bore, spacing, deck, wall, r, rodLength, gasket, headHeight, half, front, crankcase, s;
    private final double[] bankAngle, bankOffset;
    private final int[] intakeSide;
    private final double top, coverThickness, frontPlane;

    /**
     * The ring gear's root at 0.136 sits just outside the 0.135 flywheel disc.
     */
    private static final double RING_GEAR = 0.143;  // flywheel ring-gear outer radius

    /** Where bank 0's collector ends, the direction it leaves in, and the turbo's oil-feed point. */
    private Vec3d collectorEnd = Vec3d.ZERO, collectorOut = Vec3d.Z, turboBearing;
    /** Hose terminals left for the clamps, each as {point just inside, terminal}. */
    private final List<Vec3d[]> hoseEnds = new ArrayList<>();

    private PistonEngineModel(PistonEngineDesign d, String highlight, boolean cutaway) {
        this.d = d;
        this.highlight = highlight == null ? "" : highlight;
        this.cutaway = cutaway;
        this.model = new EngineModel(fixed);
        this.L = PistonEngineLayout.of(d);

        per = L.per; banks = L.banks;
        bore = L.bore; spacing = L.spacing; deck = L.deck; wall = L.wall; r = L.r;
        rodLength = L.rodLength; gasket = L.gasket; headHeight = L.headHeight;
        half = L.half; front = L.front; crankcase = L.crankcase; s = L.s;
        bankAngle = L.bankAngle; bankOffset = L.bankOffset; intakeSide = L.intakeSide;
        top = L.top; coverThickness = L.coverThickness; frontPlane = L.frontPlane;

        bankShells = new PartMesh[banks];
        for (int k = 0; k < banks; k++) bankShells[k] = new PartMesh();
    }

    public static EngineModel build(PistonEngineDesign d, String highlight, boolean cutaway) {
        PistonEngineModel m = new PistonEngineModel(d, highlight, cutaway);
        // Order matters: exhaust() sets collectorEnd and collectorOut, which turbo() reads, and
        // cooling() fills hoseEnds and turbo() sets turboBearing, which details() reads.
        m.block();
        m.head();
        m.crank();
        m.timing();
        m.intake();
        m.exhaust();
        m.turbo();
        m.lubrication();
        m.cooling();
        m.accessories();
        // Internals exist only to be seen through the cut.
        if (cutaway) {
            m.reciprocating();
            m.valvetrain();
        }
        m.plugsAndCoils();
        m.details();
        // The shells are sectioned only after every build step above has added its parts; a shell
        // added after this point would stay whole.
        if (cutaway) {
            // Shared shells are cut in the crank plane, each bank's in its own plane.
            m.model.section(m.commonShells, Vec3d.ZERO, Vec3d.Z);
            for (int b = 0; b < m.banks; b++) {
                m.model.section(m.bankShells[b], m.at(b, 0, 0, 0),
                    m.bank(b).rotate(Vec3d.Z));
            }
        }
        return m.model;
    }

    /** Re-colour a part to the highlight tint when its page is highlighted. */
    private int c(String page, int base) {
        // A part whose page matches the highlighted page takes the highlight tint in place of its
        // own colour.
        return page.equals(highlight) ? 0xffffa53a : base;
    }

    /** Colour for a shell part; same as {@link #c}. */
    private int shell(String page, int base) {
        return c(page, base);
    }

    /** A shell that belongs with one bank of a cut-away engine, else with the whole block. */
    private PartMesh casing(int b) {
        // Without a cut-away every shell goes into fixed. With one, b < 0 selects the shared
        // shells and b ≥ 0 that bank's shells.
        return !cutaway ? fixed : b < 0 ? commonShells : bankShells[b];
    }

    /** A part common to all banks. */
    private PartMesh outside() {
        return casing(-1);
    }

    /** An internal: drawn as-is on a cut-away, marked as inside otherwise. */
    private PartMesh hidden(PartMesh mesh) {
        // On a cut-away the mesh is drawn as-is; otherwise it goes through EngineModel.inside.
        return cutaway ? mesh : EngineModel.inside(mesh);
    }

    // --- geometry: the shared layout, fixed coordinate to part space ---------------

    private Vec3d at(int b, double x, double y, double z) {
        return L.at(b, x, y, z);
    }

    private Orientation bank(int b) {
        return L.bank(b);
    }

    private double cylinderX(int i) {
        return L.cylinderX(i);
    }

    /** Crank throw angle of cylinder i. */
    private double throwAngle(int i) {
        return L.throwAngle(i);
    }

    /** Crank angle of a cylinder within its 720-degree cycle. */
    private double cycleAngle(int b, int i, double crank) {
        // The crank angle as this bank sees it: a cylinder is at TDC when its throw plus the crank
        // angle equals its bank's angle.
        double beta = throwAngle(i) + crank - bankAngle[b];
        // k adds one crank turn to half the cylinders so they fire on the other revolution. With
        // an even count above one it picks the rear half of the throws, alternating by bank;
        // otherwise it picks the odd banks. Example: per = 4, bank 0, cylinder 2 gives k = 1, a 2π
        // shift.
        int k = per % 2 == 0 && per > 1 ? ((i >= per / 2 ? 1 : 0) + b) % 2 : b % 2;
        double t = beta + 2 * Math.PI * k;
        // Wraps into [0, 4π), negative values included, because floor rounds down: t = -1 gives -1
        // + 4π ≈ 11.57.
        return t - 4 * Math.PI * Math.floor(t / (4 * Math.PI));
    }

    /** Piston pin position along its bank for a crank angle measured from TDC. */
    private double pistonPin(double beta) {
        // Slider-crank: the pin sits at r cos β plus the rod's projection on the bore axis. With r
        // = 0.04 and rodLength = 0.14 that is 0.18 at TDC (β = 0) and 0.10 at BDC (β = π).
        double sb = r * Math.sin(beta);
        // max(0, ...) keeps the root real when r sin β exceeds the rod length.
        return r * Math.cos(beta) + Math.sqrt(Math.max(0, rodLength * rodLength - sb * sb));
    }

    // --- block ---------------------------------------------------------------------

    private void block() {
        int metal = Shapes.material(d.block().material());
        boolean air = d.cooling().kind() == CoolingDesign.Kind.AIR;
        // Crankcase and sump rail, shared by all banks.
        casing(-1).box(new Vec3d(-front, -(r + 0.035), -crankcase),
            new Vec3d(front, 0.32 * deck, crankcase), shell("block", metal));
        casing(-1).box(new Vec3d(-front - 0.004, -(r + 0.043), -crankcase - 0.006),
            new Vec3d(front + 0.004, -(r + 0.035), crankcase + 0.006),
            shell("block", Shapes.darker(metal, 0.1)));
        int mains = Math.max(2, d.block().mainBearings());
        for (int j = 0; j < mains; j++) {
            // Math.max(2, ...) keeps mains - 1 at least 1. The mains spread from -half + 0.02 to
            // half - 0.02. Example: half = 0.2 and 5 mains give a step of 0.09.
            double x = -half + 0.02 + (2 * half - 0.04) * j / (mains - 1);
            for (int side = -1; side <= 1; side += 2) {
                casing(-1).box(new Vec3d(x - 0.004, -(r + 0.035),
                        side > 0 ? crankcase : -crankcase - 0.006),
                    new Vec3d(x + 0.004, 0.25 * deck, side > 0 ? crankcase + 0.006 : -crankcase),
                    shell("block", metal));
            }
        }
        // Engine mount pads with rubber bushes on both sides.
        for (int side = -1; side <= 1; side += 2) {
            Vec3d mount = new Vec3d(0.15 * half, 0.05 * deck, side * (crankcase + 0.02));
            outside().box(mount, new Vec3d(0.035 * s, 0.03 * s, 0.02), Orientation.IDENTITY,
                shell("block", metal));
            outside().cylinder(mount.add(new Vec3d(0, 0, side * 0.02)),
                mount.add(new Vec3d(0, 0, side * 0.05)), 0.028 * s, 0.028 * s, 14, RUBBER);
        }

        for (int b = 0; b < banks; b++) {
            double jacket = bore / 2 + wall + 0.002;
            if (!air) {
                // Water jacket and cylinder barrels.
                casing(b).box(at(b, 0, 0.64 * deck, 0),
                    new Vec3d(half, 0.36 * deck, jacket), bank(b), shell("block", metal));
                for (int i = 0; i < per; i++) {
                    casing(b).cylinder(at(b, cylinderX(i), 0.30 * deck, 0),
                        at(b, cylinderX(i), deck - 0.006, 0), bore / 2 + wall + 0.008,
                        bore / 2 + wall + 0.008, 24, shell("block", metal));
                }
            } else {
                // Cylinder fins, their depth set by the fin area.
                double fins = Math.clamp(Shapes.positive(d.cooling().finAreaM2(), 0.5)
                        / (d.block().cylinders() * 2 * Math.PI * (bore / 2 + wall) * 0.6 * deck) * 0.004,
                    0.006, 0.04);
                for (int i = 0; i < per; i++) {
                    int count = 10;
                    double[] along = new double[count * 4 + 2];
                    double[] radius = new double[count * 4 + 2];
                    along[0] = 0;
                    radius[0] = 0;
                    // Four stations per fin: a step out, across, and a step back. Each fin covers
                    // 0.15 to 0.55 of its tenth of the barrel; the first runs from 0.015 to 0.055.
                    for (int k = 0; k < count; k++) {
                        double t0 = (k + 0.15) / count, t1 = (k + 0.55) / count;
                        along[1 + 4 * k] = t0; radius[1 + 4 * k] = bore / 2 + wall;
                        along[2 + 4 * k] = t0; radius[2 + 4 * k] = bore / 2 + wall + fins;
                        along[3 + 4 * k] = t1; radius[3 + 4 * k] = bore / 2 + wall + fins;
                        along[4 + 4 * k] = t1; radius[4 + 4 * k] = bore / 2 + wall;
                    }
                    // The radius closes to 0 at both ends so the lathe caps the barrel.
                    along[count * 4 + 1] = 1;
                    radius[count * 4 + 1] = 0;
                    casing(b).lathe(at(b, cylinderX(i), 0.30 * deck, 0), at(b, cylinderX(i), deck, 0),
                        along, radius, null, 20, shell("cooling", metal), true);
                }
            }
            // Deck-top head gasket, still in the bank it clamps.
            casing(b).box(at(b, 0, deck + gasket / 2, 0), new Vec3d(half - 0.004, gasket / 2, jacket + 0.004),
                bank(b), shell("head", GASKET));
        }
    }

    // --- cylinder head(s) and valve covers -----------------------------------------

    private double valveAngle() {
        return L.valveAngle();
    }

    private double valveLength() {
        return L.valveLength();
    }

    private double camRadius() {
        return L.camRadius();
    }

    /** Cam position (y, z) in a bank's frame. */
    private double[] camPosition(int b, int which) {
        return L.camPosition(b, which);
    }

    private void head() {
        CylinderHeadDesign h = d.head();
        int metal = Shapes.material(h.material());
        boolean ohv = h.layout() == CylinderHeadDesign.Layout.OHV;
        boolean air = d.cooling().kind() == CoolingDesign.Kind.AIR;
        double jacket = bore / 2 + wall + 0.006;

        for (int b = 0; b < banks; b++) {
            double y0 = deck + gasket;
            casing(b).box(at(b, 0, y0 + 0.36 * headHeight, 0),
                new Vec3d(half + 0.004, 0.36 * headHeight, jacket), bank(b), shell("head", metal));
            // Machined upper face of the head.
            casing(b).box(at(b, 0, y0 + 0.86 * headHeight, 0), new Vec3d(half, 0.14 * headHeight, jacket - 0.006),
                bank(b), shell("head", Shapes.machined(metal)));
            if (air) {
                for (int k = 0; k < 4; k++) {
                    double y = y0 + headHeight * (0.15 + 0.20 * k);
                    casing(b).box(at(b, 0, y, 0), new Vec3d(half + 0.004, 0.003, jacket + 0.02),
                        bank(b), shell("cooling", metal));
                }
            }
            for (int i = 0; i < per; i++) {
                double x = cylinderX(i);
                double runner = Shapes.positive(d.intake().runnerDiameterM(), 0.04);
                double header = 1.2 * Shapes.positive(d.valves().exhaustHeadM(), 0.03);
                casing(b).box(at(b, x, y0 + 0.4 * headHeight, intakeSide[b] * (jacket + 0.004)),
                    new Vec3d(runner / 2 + 0.01, runner / 2 + 0.008, 0.004), bank(b), shell("head", metal));
                casing(b).box(at(b, x, y0 + 0.4 * headHeight, -intakeSide[b] * (jacket + 0.004)),
                    new Vec3d(header / 2 + 0.008, header / 2 + 0.008, 0.004), bank(b), shell("head", metal));
            }
            // Valve cover outline: a rounded rectangle, or two cam humps on a DOHC head,
            // extruded along the bank.
            double coverHalf = jacket - 0.004;
            double h2 = coverHeight(b);
            double[][] outline;
            if (h.layout() == CylinderHeadDesign.Layout.DOHC) {
                // On a DOHC head each hump is a half circle of radius coverHalf - zc centred over
                // its cam at ±zc. The outer edges meet the sides at ±coverHalf, the tops reach h2,
                // and the channel between them is at 0.70·h2.
                double zc = Math.abs(camPosition(b, 0)[1]);
                List<double[]> pts = new ArrayList<>();
                pts.add(new double[]{-coverHalf, 0});
                pts.add(new double[]{-coverHalf, 0.55 * h2});
                for (int k = 0; k <= 8; k++) {   // left cam tower, over the top, down to the channel
                    double a = Math.PI - Math.PI * k / 8;
                    pts.add(new double[]{-zc + (coverHalf - zc) * Math.cos(a),
                            0.55 * h2 + 0.45 * h2 * Math.sin(a)});
                }
                pts.add(new double[]{0, 0.70 * h2});
                for (int k = 0; k <= 8; k++) {   // the mirrored tower
                    double a = Math.PI - Math.PI * k / 8;
                    pts.add(new double[]{zc + (coverHalf - zc) * Math.cos(a),
                            0.55 * h2 + 0.45 * h2 * Math.sin(a)});
                }
                pts.add(new double[]{coverHalf, 0});
                outline = pts.toArray(new double[0][]);
            } else {
                // The rounded rectangle is lifted by h2 / 2 to match the DOHC outline, which
                // starts at y = 0 on the cover base.
                double[][] rr = Shapes.roundedRect(coverHalf, h2 / 2, 0.45 * h2, 5);
                outline = new double[rr.length][];
                for (int k = 0; k < rr.length; k++) {
                    outline[k] = new double[]{rr[k][0], rr[k][1] + h2 / 2};
                }
            }
            Orientation turn = bank(b);
            Vec3d origin = at(b, -half + 0.006, top, 0);
            casing(b).extrude(outline, origin, turn.rotate(Vec3d.Z), turn.rotate(Vec3d.Y),
                new Vec3d(2 * (half - 0.006), 0, 0), shell("head", COVER), true);
            // Ribs along the cover top, and the oil filler cap on bank 0.
            for (int k = 0; k < 3; k++) {
                double x = -half * 0.6 + half * 0.6 * k;
                // The ribs sit on the DOHC channel at 0.7·h2, or on the flat top at h2.
                casing(b).box(at(b, x, top + (h.layout() == CylinderHeadDesign.Layout.DOHC ? 0.7 * h2 : h2) + 0.002, 0),
                    new Vec3d(0.003, 0.002, coverHalf * 0.5), turn, shell("head", COVER));
            }
            if (b == 0) {
                Vec3d capBase = at(b, half * 0.7, top + (h.layout() == CylinderHeadDesign.Layout.DOHC ? 0.95 * h2 : h2),
                    intakeSide[b] * 0.4 * coverHalf);
                casing(b).cylinder(capBase, capBase.add(turn.rotate(Vec3d.Y).scale(0.012 * s)),
                    0.018 * s, 0.016 * s, 16, c("lubrication", BLACK));
            }
        }
    }

    // --- crankshaft -----------------------------------------------------------------

    private void crank() {
        PartMesh crank = new PartMesh();
        int metal = Shapes.material(d.crank().material());
        int journal = Shapes.machined(metal);
        int colour = c("crank", metal), jColour = c("crank", journal);
        double mainR = Shapes.positive(d.crank().mainDiameterM(), 0.05) / 2;
        double pinR = Shapes.positive(d.crank().pinDiameterM(), 0.045) / 2;
        // One pin carries a rod per bank; a vee or boxer wears them side by side.
        double rod = Shapes.positive(d.rod().bigEndWidthM(), 0.02);
        // The pin must be at least one rod width per bank wide to hold every rod that shares it.
        double pinWidth = Math.max(Shapes.positive(d.crank().pinWidthM(), 0.022), banks * rod);
        double mainW = Shapes.positive(d.crank().mainWidthM(), 0.02);
        // Web thickness fills most of the gap between crankpin and main journal.
        double web = Math.max(0.35 * pinWidth, (spacing / 2 - pinWidth / 2 - mainW / 2) * 0.95);
        double cw = Math.clamp(d.crank().counterweightRatio(), 0.0, 2.0);

        // Journals, webs and the sprocket are only drawn on a cut-away.
        if (cutaway) {
            int mains = Math.max(2, d.block().mainBearings());
            for (int j = 0; j < mains; j++) {
                // A single cylinder gets one main on each side of its throw. Otherwise the mains
                // spread evenly over per · spacing, starting half a spacing behind cylinder 0.
                double x = per == 1 ? (j == 0 ? -spacing / 2 : spacing / 2)
                    : cylinderX(0) - spacing / 2 + per * spacing * j / (mains - 1);
                crank.cylinder(new Vec3d(x - mainW / 2, 0, 0), new Vec3d(x + mainW / 2, 0, 0),
                    mainR, mainR, 20, jColour);
            }
            // Web outline with a counterweight lobe opposite the crankpin.
            double[][] outline = webOutline(r, mainR * 1.12, pinR * 1.35,
                cw > 0 ? r * (1 + 0.45 * cw) + mainR * 0.3 : 0,
                Math.toRadians(62));
            for (int i = 0; i < per; i++) {
                double x = cylinderX(i), theta = throwAngle(i);
                Orientation turn = Shapes.aboutX(theta);
                Vec3d pin = turn.rotate(new Vec3d(0, r, 0));
                crank.cylinder(new Vec3d(x - pinWidth / 2, pin.y(), pin.z()),
                    new Vec3d(x + pinWidth / 2, pin.y(), pin.z()), pinR, pinR, 20, jColour);
                // A web on each side of the crankpin.
                for (int side = -1; side <= 1; side += 2) {
                    double x0 = x + side * pinWidth / 2, x1 = x + side * (pinWidth / 2 + web);
                    crank.extrude(outline, new Vec3d(Math.min(x0, x1), 0, 0),
                        turn.rotate(Vec3d.Z).scale(-1), turn.rotate(Vec3d.Y),
                        new Vec3d(Math.abs(x1 - x0), 0, 0), colour, false);
                }
            }
            // The nose sprocket on the crank so the timing drive has a wheel to run on.
            double sprocket = sprocketRadius() / 2;
            crank.extrude(Shapes.gear(sprocket * 0.88, sprocket, 20), new Vec3d(front - 0.008, 0, 0),
                Vec3d.Z, Vec3d.Y, new Vec3d(0.007, 0, 0),
                c("valvetrain", Shapes.material(d.crank().material())), false);
        }
        // Crank nose out through the timing cover.
        crank.cylinder(new Vec3d(front - 0.02, 0, 0), new Vec3d(frontPlane + 0.03, 0, 0),
            mainR * 0.7, mainR * 0.7, 16, jColour);
        double pulley = 0.068 * s;
        double x0 = frontPlane + 0.006;
        // Damper pulley with ribs for the accessory belt.
        int ribs = 6;
        double[] along = new double[ribs * 2 + 4];
        double[] radius = new double[ribs * 2 + 4];
        // The damper pulley starts at full radius. Its ribs alternate 0.96 and full radius between
        // 0.1 and 0.8 of its length, and the end face steps to 0.55 before closing.
        along[0] = 0; radius[0] = 0; along[1] = 0; radius[1] = pulley;
        for (int k = 0; k < ribs; k++) {
            along[2 + 2 * k] = (k + 0.5) / ribs * 0.7 + 0.1; radius[2 + 2 * k] = pulley * 0.96;
            along[3 + 2 * k] = (k + 1.0) / ribs * 0.7 + 0.1; radius[3 + 2 * k] = pulley;
        }
        along[ribs * 2 + 2] = 1; radius[ribs * 2 + 2] = pulley * 0.55;
        along[ribs * 2 + 3] = 1; radius[ribs * 2 + 3] = 0;
        crank.lathe(new Vec3d(x0, 0, 0), new Vec3d(x0 + 0.03 * s, 0, 0), along, radius,
            null, 32, c("crank", BLACK), false);

        // Flywheel at the rear: mass sets the thickness, with a ring gear on the rim.
        double flywheelThickness = Math.clamp(d.crank().flywheelMassKg() / 483.36544568132564, 0.006, 0.06);
        double rear = -front - 0.012;
        crank.lathe(new Vec3d(rear, 0, 0), new Vec3d(rear - flywheelThickness, 0, 0),
            new double[]{0, 0, 0.25, 0.25, 1, 1},
            new double[]{0, 0.135, 0.135, 0.05, 0.05, 0},
            null, 40, c("crank", Shapes.material(d.crank().material())), true);
        crank.extrude(Shapes.gear(0.136, RING_GEAR, 110),
            new Vec3d(rear - 0.011, 0, 0), Vec3d.Z, Vec3d.Y, new Vec3d(0.011, 0, 0),
            c("crank", Shapes.darker(metal, 0.15)), false);
        // Bolt circle on the flywheel face.
        Shapes.boltCircle(crank, rear - flywheelThickness - 0.004, 0.035, 6, 0.0045, 0.006,
            c("crank", BOLT));

        // The whole crank mesh, pulley and flywheel included, turns with the crank angle about x.
        model.piece(hidden(crank), angle ->
            new EngineModel.Placement(Vec3d.ZERO, Shapes.aboutX(angle)));
    }

    private double sprocketRadius() {
        return L.sprocketRadius();
    }

    /**
     * One crank web's outline in the throw plane: the metal around the main journal
     * tapering out to the crankpin boss, and, when {@code counterweight} is positive, a
     * lobe of that radius opposite the pin spanning {@code halfAngle} either side.
     */
    private static double[][] webOutline(double throwRadius, double mainR, double pinR, double counterweight,
            double halfAngle) {
        // Per ray, bisect for the largest radius still within the boss radius that
        // blends from the main journal to the crankpin.
        int n = 72;
        double[][] out = new double[n][];
        for (int k = 0; k < n; k++) {
            double a = 2 * Math.PI * k / n;
            // Angles run from +v, the pin side, so a = π is the side opposite the pin.
            double du = Math.sin(a), dv = Math.cos(a);
            // Per ray, bisect for how far the web reaches. A point is inside when its distance to
            // the main-to-pin segment is within a radius that blends linearly from mainR at the
            // main to pinR at the pin. Thirty halvings leave well under a micron of error.
            double lo = 0, hi = throwRadius + pinR + mainR;
            for (int it = 0; it < 30; it++) {
                double t = 0.5 * (lo + hi), u = t * du, v = t * dv;
                // f is the point's position along the segment from the main centre (0) to the pin
                // centre (1), clamped to the segment.
                double f = Math.clamp(v / throwRadius, 0, 1);
                double dist = Math.hypot(u, v - f * throwRadius);
                double allowed = mainR + f * (pinR - mainR);   // main boss blending into pin boss
                if (dist <= allowed) lo = t; else hi = t;
            }
            double rho = lo;
            if (counterweight > 0) {
                // The counterweight: full radius over the window opposite the pin, easing
                // back to the main boss at its edges.
                double off = Math.abs(Math.PI - a);
                double edge = Math.toRadians(14);
                if (off < halfAngle) {
                    rho = Math.max(rho, counterweight);
                } else if (off < halfAngle + edge) {
                    double f = (off - halfAngle) / edge;
                    // A quarter-ellipse ease over the 14-degree edge. At f = 0.5, √0.75 ≈ 0.866,
                    // so rho is 0.866·counterweight + 0.134·mainR; at f = 1 it is back to mainR.
                    rho = Math.max(rho, counterweight * Math.sqrt(1 - f * f) + mainR * (1 - Math.sqrt(1 - f * f)));
                }
            }
            out[k] = new double[]{rho * du, rho * dv};
        }
        return out;
    }

    // --- pistons and connecting rods -----------------------------------------------

    private void reciprocating() {
        int rodMetal = Shapes.material(d.rod().material());
        int pistonMetal = Shapes.material(d.piston().material());
        PartMesh rod = rodMesh(c("rod", rodMetal), c("rod", BOLT));
        PartMesh piston = pistonMesh(pistonMetal);
        double rodW = Shapes.positive(d.rod().bigEndWidthM(), 0.02);

        // One rod mesh and one piston mesh are built above and passed to every cylinder's pieces.
        for (int b = 0; b < banks; b++) {
            for (int i = 0; i < per; i++) {
                final int bb = b, ii = i;
                double x = cylinderX(i);
                // Rod pairs along x about the shared pin (using the rod width); the piston sits at the cylinder centre.
            	double rodX = x + (banks > 1 ? ((b == 0 ? -1 : 1) * rodW / 2) : 0);
                model.piece(hidden(rod), angle -> {
                    double theta = throwAngle(ii) + angle;
                    Vec3d pin = new Vec3d(rodX, r * Math.cos(theta), r * Math.sin(theta));
                    // The small end follows the piston pin of this cylinder's bank, using the
                    // crank angle relative to that bank.
                    Vec3d small = at(bb, x, pistonPin(theta - bankAngle[bb]), 0);
                    Vec3d d = small.subtract(pin);
                    // The rod mesh runs along +y, so it is turned about x until +y points from the
                    // crank pin to the small end.
                    return new EngineModel.Placement(pin, Shapes.aboutX(Math.atan2(d.z(), d.y())));
                });
                model.piece(hidden(piston), angle ->
                    new EngineModel.Placement(at(bb, x, pistonPin(throwAngle(ii) + angle - bankAngle[bb]), 0),
                        bank(bb)));
            }
        }
    }

    /**
     * Connecting rod along +y from the big end at the origin to the small end at the rod
     * length: two eyes, an I-section beam between them and the two cap bolts.
     */
    private PartMesh rodMesh(int colour, int bolts) {
        PartMesh m = new PartMesh();
        double w = Shapes.positive(d.rod().bigEndWidthM(), 0.02);
        double bigBore = Shapes.positive(d.rod().bigEndBoreM(), 0.048);
        double smallBore = Shapes.positive(d.rod().smallEndBoreM(), 0.022);
        double rb = bigBore / 2 * 1.42, rs = smallBore / 2 * 1.55;
        double l = rodLength;

        // Big end across x, around the crankpin.
        m.cylinder(new Vec3d(-w / 2, 0, 0), new Vec3d(w / 2, 0, 0), rb, rb, 24, colour);
        // Small end around the piston pin.
        m.cylinder(new Vec3d(-0.4 * w, l, 0), new Vec3d(0.4 * w, l, 0), rs, rs, 20, colour);

        // I-beam: its depth tapers from the big end to a width set by the beam area.
        double area = Shapes.positive(d.rod().beamAreaM2(), 0.00015);
        double depth = 0.4 * w;     // along x, the bending axis
        // z1 is the beam's half-width at the small end, taken from the section area over 1.1 ×
        // depth. It is kept between 0.75·rs and the big-end value z0. Example: area 0.00015 with
        // depth 0.008 gives 0.0085.
        double z0 = rb * 0.8, z1 = Math.max(rs * 0.75, Math.min(z0, area / (1.1 * depth) / 2));
        double by = 0.0;            // beam starts at the big-end centre

        // Web, then the two flanges.
        double flange = 0.25;       // fraction of the half-depth taken by each flange
        // The web spans the inner 75% of each half-width with a thinner x extent. The two flanges
        // take the outer 25% at full depth.
        m.hexahedron(beam(by, l, 0.35 * depth, z0 * (1 - flange), z1 * (1 - flange),
            -z0 * (1 - flange), -z1 * (1 - flange)), colour);
        for (int side = -1; side <= 1; side += 2) {
            m.hexahedron(beam(by, l, depth, side * z0, side * z1,
                side * z0 * (1 - flange), side * z1 * (1 - flange)), colour);
        }
        // Cap bolts with their heads.
        for (int side = -1; side <= 1; side += 2) {
            double z = side * (bigBore / 2 + 0.0045);
            m.cylinder(new Vec3d(0, -rb * 0.95, z), new Vec3d(0, rb * 0.55, z), 0.0035, 0.0035, 8, bolts);
            m.cylinder(new Vec3d(0, -rb * 1.02, z), new Vec3d(0, -rb * 0.9, z), 0.006, 0.006, 6, bolts);
        }
        return m;
    }

    /** A hexahedron from y0 to y1, x within ±halfX, between z = zB and z = zA at each end. */
    private static Vec3d[] beam(double y0, double y1, double halfX, double zA0, double zA1, double zB0, double zB1) {
        // Vertices: the y0 face first, then the y1 face, each in the same order (-x zB, +x zB, +x
        // zA, -x zA).
        return new Vec3d[]{
            new Vec3d(-halfX, y0, zB0), new Vec3d(halfX, y0, zB0), new Vec3d(halfX, y0, zA0), new Vec3d(-halfX, y0, zA0),
            new Vec3d(-halfX, y1, zB1), new Vec3d(halfX, y1, zB1), new Vec3d(halfX, y1, zA1), new Vec3d(-halfX, y1, zA1)};
    }

    /**
     * Piston along +y with the pin at the origin: skirt, ring grooves and a crown that is
     * flat, domed or dished by {@code crownVolumeM3}, plus the piston pin across x.
     */
    private PartMesh pistonMesh(int metal) {
        PartMesh m = new PartMesh();
        double R = Shapes.positive(d.piston().diameterM(), bore) / 2;
        double ch = Shapes.positive(d.piston().compressionHeightM(), 0.03);
        double skirt = Shapes.positive(d.piston().skirtLengthM(), 0.035);
        double bottom = -0.7 * skirt;
        double area = Math.PI * R * R;
        double crownVolume = d.piston().crownVolumeM3();
        // A paraboloid cap holds half the volume of its bounding cylinder, so its height is 2V /
        // A. It is capped at 0.6·R and keeps the sign of the volume: positive domes, negative
        // dishes. Example: R = 0.043 and V = 5e-6 give A ≈ 0.00581 and a cap ≈ 0.00172.
        double cap = Math.clamp(2 * Math.abs(crownVolume) / area, 0, 0.6 * R) * Math.signum(crownVolume);

        // Axial profile from the skirt bottom up to the crown, as {y, radius, colour} stations.
        List<double[]> profile = new ArrayList<>();
        int body = c("piston", metal), groove = c("piston", GROOVE), crown = c("piston", CARBON);
        profile.add(new double[]{bottom, 0, body});
        profile.add(new double[]{bottom, R - 0.0008, body});
        double belt = ch - 0.017 * s;
        profile.add(new double[]{belt, R - 0.0003, body});
        double[] grooves = {0.0145, 0.0095, 0.005};
        for (double g : grooves) {
            double y = ch - g * s;
            profile.add(new double[]{y - 0.0009, R - 0.0003, body});
            // Each groove is 1.8 mm tall and cut from R - 0.0003 to R - 0.0022, 1.9 mm deep.
            profile.add(new double[]{y - 0.0009, R - 0.0022, groove});
            profile.add(new double[]{y + 0.0009, R - 0.0022, groove});
            profile.add(new double[]{y + 0.0009, R - 0.0003, body});
        }
        profile.add(new double[]{ch - 0.0008, R - 0.0003, body});
        // Crown: a dome or dish of height cap.
        profile.add(new double[]{ch, R - 0.0012, crown});
        for (int k = 1; k <= 8; k++) {
            double rr = (R - 0.0012) * (1 - k / 8.0);
            // f = 1 - (rr / R)² traces that paraboloid from the crown's edge to the axis.
            double f = 1 - (rr / R) * (rr / R);
            profile.add(new double[]{ch + cap * f, rr, crown});
        }
        // The top end sits just above the highest station, ch + cap for a dome, so along never
        // exceeds 1.
        double y0 = bottom, y1 = ch + Math.max(0, cap) + 1e-6;
        // A dish deeper than the skirt bottom lowers the lathe start, so every station stays
        // between y0 and y1.
        double lowest = Math.min(y0, ch + Math.min(0, cap));
        y0 = Math.min(y0, lowest);
        double[] along = new double[profile.size()], radius = new double[profile.size()];
        int[] colours = new int[profile.size()];
        for (int k = 0; k < profile.size(); k++) {
            along[k] = (profile.get(k)[0] - y0) / (y1 - y0);
            radius[k] = profile.get(k)[1];
            // The colour rode in the double array. Every int fits exactly in a double, so casting
            // back through long restores the same ARGB bits.
            colours[k] = (int) (long) profile.get(k)[2];
        }
        m.lathe(new Vec3d(0, y0, 0), new Vec3d(0, y1, 0), along, radius, colours, 28, body, false);
        // The pin the rod rides on.
        double pin = Shapes.positive(d.piston().pinDiameterM(), 0.022) / 2;
        m.cylinder(new Vec3d(-0.8 * R, 0, 0), new Vec3d(0.8 * R, 0, 0), pin, pin, 12,
            c("piston", Shapes.material(d.rod().material())));
        return m;
    }

    // --- valve train ---------------------------------------------------------------

    private List<PistonEngineLayout.Valve> valves(int b) {
        return L.valves(b);
    }

    private double tipY(PistonEngineLayout.Valve v) {
        return L.tipY(v);
    }

    private double tipZ(PistonEngineLayout.Valve v) {
        return L.tipZ(v);
    }

    private double camBase() {
        return L.camBase();
    }

    /** A camshaft's centre at a given x. */
    private Vec3d camPoint(PistonEngineLayout.Cam c, double x) {
        return L.camPoint(c, x);
    }

    private List<PistonEngineLayout.Cam> cams() {
        return L.cams();
    }

    private PistonEngineLayout.Cam camOf(List<PistonEngineLayout.Cam> cams, PistonEngineLayout.Valve v) {
        return L.camOf(cams, v);
    }

    private PistonEngineLayout.Rocker rocker(PistonEngineLayout.Valve v, PistonEngineLayout.Cam cam) {
        return L.rocker(v, cam);
    }

    /** Rocker angle for a valve lift, to first order. */
    private static double rockerAngle(PistonEngineLayout.Rocker k, double tilt, double lift) {
        double vy = k.valveEnd()[0] - k.pivot()[0], vz = k.valveEnd()[1] - k.pivot()[1];
        double along = -vz * Math.cos(tilt) + vy * Math.sin(tilt);  // d(valve end)/da . valve axis
        if (Math.abs(along) < 1e-6) return 0;
        // First order: a small rocker turn moves the valve end perpendicular to its arm, and only
        // the part along the valve axis opens the valve. A near-zero component returns 0 rather
        // than an unbounded angle.
        return -lift / along;
    }

    private double coverHeight(int b) {
        return L.coverHeight(b);
    }

    private void valvetrain() {
        CylinderHeadDesign.Layout layout = d.head().layout();
        boolean rockers = layout != CylinderHeadDesign.Layout.DOHC;
        boolean ohv = layout == CylinderHeadDesign.Layout.OHV;
        // Lift laws, or none when the camshaft cannot provide them; the valves then sit still.
        ValveLift[] laws;
        // When the camshaft rejects building a lift law with IllegalArgumentException, both laws
        // become null. Every moving valve part then reads lift 0 and the lobes are plain base
        // circles.
        try {
            laws = new ValveLift[]{d.camshaft().intakeLift(0), d.camshaft().exhaustLift(0)};
        } catch (IllegalArgumentException bad) {
            laws = new ValveLift[]{null, null};
        }
        List<PistonEngineLayout.Cam> cams = cams();
        double len = valveLength();
        double springLength = 0.042 * s, retainer = len - 0.008 * s;
        double springBase = retainer - springLength;
        int camMetal = Shapes.material(d.camshaft().material());
        // Follower under a DOHC cam: 1 bucket, 2 finger; 0 for rocker layouts.
        int follower = layout != CylinderHeadDesign.Layout.DOHC ? 0
            : d.valvetrain().mechanism() == ValvetrainDesign.Mechanism.FINGER_FOLLOWER ? 2 : 1;

        for (int b = 0; b < banks; b++) {
            for (PistonEngineLayout.Valve v : valves(b)) {
                final int bb = b, ii = v.cylinder();
                ValveLift law = laws[v.intake() ? 0 : 1];
                double headD = Shapes.positive(v.intake() ? d.valves().intakeHeadM() : d.valves().exhaustHeadM(), 0.03);
                double stem = Shapes.positive(v.intake() ? d.valves().intakeStemM() : d.valves().exhaustStemM(), 0.006) / 2;
                int valveColour = c("valves", v.intake()
                    ? Shapes.material(d.valves().intakeMaterial())
                    : Shapes.mix(Shapes.material(d.valves().exhaustMaterial()), 0xff8a5a3c, 0.45));
                Orientation stemTurn = Shapes.aboutX(bankAngle[b] + v.tilt());
                Vec3d stemDir = stemTurn.rotate(Vec3d.Y);
                Vec3d seat = at(b, v.x(), v.seatY(), v.seatZ());

                model.piece(hidden(valveMesh(headD / 2, stem, len, valveColour, follower)), angle -> {
                    double lift = law == null ? 0 : law.lift(cycleAngle(bb, ii, angle));
                    // Opening moves the valve down its stem, against stemDir, by the lift.
                    return new EngineModel.Placement(seat.subtract(stemDir.scale(lift)), stemTurn);
                });
                model.piece(hidden(springMesh(stem, springLength)), angle -> {
                    double lift = law == null ? 0 : law.lift(cycleAngle(bb, ii, angle));
                    return new EngineModel.Placement(seat.add(stemDir.scale(springBase)), stemTurn,
                        Math.max(0.3, (springLength - lift) / springLength));
                });

                PistonEngineLayout.Cam cam = camOf(cams, v);
                double ratio = 1;
                double toFollower;     // direction from the cam centre to its follower
                if (!rockers) {
                    // DOHC: the cam acts straight along the valve stem.
                    toFollower = bankAngle[b] + Math.atan2(-Math.sin(v.tilt()), -Math.cos(v.tilt()));
                } else {
                    PistonEngineLayout.Rocker k = rocker(v, cam);
                    ratio = k.ratio();
                    double tilt = v.tilt();
                    Vec3d pivot = at(b, v.x(), k.pivot()[0], k.pivot()[1]);
                    model.piece(hidden(rockerMesh(k)), angle -> {
                        double lift = law == null ? 0 : law.lift(cycleAngle(bb, ii, angle));
                        return new EngineModel.Placement(pivot,
                            Shapes.aboutX(bankAngle[bb] + rockerAngle(k, tilt, lift)));
                    });
                    if (!ohv) {
                        // SOHC: the rocker's input end rides on the cam.
                        toFollower = bankAngle[b] + Math.atan2(k.inputEnd()[1] - cam.z(), k.inputEnd()[0] - cam.y());
                    } else {
                        // OHV: a lifter on the cam and a pushrod up to the rocker's input end,
                        // both moving by the valve lift over the rocker ratio.
                        Vec3d input = at(b, v.x(), k.inputEnd()[0], k.inputEnd()[1]);
                        Vec3d centre = camPoint(cam, v.x());
                        Vec3d u = new Vec3d(0, input.y() - centre.y(), input.z() - centre.z()).normalized();
                        double lifterLength = 0.05 * s;
                        // The lifter starts 0.5 mm outside the base circle.
                        Vec3d lifterBottom = centre.add(u.scale(camBase() + 0.0005));
                        Vec3d lifterTop = lifterBottom.add(u.scale(lifterLength));
                        Vec3d rod = input.subtract(lifterTop);
                        double rodLength = rod.length();
                        Orientation rodTurn = Shapes.yTo(rod);
                        Orientation lifterTurn = Shapes.yTo(u);
                        // Pushrod with a ball end, and the lifter with an optional roller.
                        int pushColour = c("valvetrain", Shapes.machined(0xff858b93));
                        PartMesh pushrod = new PartMesh();
                        pushrod.cylinder(Vec3d.ZERO, new Vec3d(0, rodLength, 0),
                            0.0035 * s, 0.0035 * s, 8, pushColour);
                        pushrod.sphere(0.0045 * s, pushColour);
                        PartMesh lifter = new PartMesh()
                            .cylinder(Vec3d.ZERO, new Vec3d(0, lifterLength, 0),
                                0.0105 * s, 0.0105 * s, 14, pushColour);
                        if (d.valvetrain().rollerFollowers()) {
                            lifter.cylinder(new Vec3d(-0.006 * s, 0.004 * s, 0),
                                new Vec3d(0.006 * s, 0.004 * s, 0), 0.007 * s, 0.007 * s, 12,
                                c("valvetrain", 0xff6d737b));
                        }
                        final double r0 = ratio;
                        model.piece(hidden(lifter), angle -> {
                            // The lifter and pushrod move by the valve lift over the rocker ratio,
                            // along u from the cam centre toward the rocker input.
                            double lift = law == null ? 0 : law.lift(cycleAngle(bb, ii, angle)) / r0;
                            return new EngineModel.Placement(lifterBottom.add(u.scale(lift)), lifterTurn);
                        });
                        model.piece(hidden(pushrod), angle -> {
                            double lift = law == null ? 0 : law.lift(cycleAngle(bb, ii, angle)) / r0;
                            return new EngineModel.Placement(lifterTop.add(u.scale(lift)), rodTurn);
                        });
                        // u is already in block space, so no bank angle is added here, unlike the
                        // DOHC and SOHC directions.
                        toFollower = Math.atan2(u.z(), u.y());
                    }
                    // OHV rocker stud from the head up to the pivot.
                    if (ohv) {
                        fixed.cylinder(at(b, v.x(), top - 0.004, k.pivot()[1]),
                            pivot, 0.0045 * s, 0.0045 * s, 8, c("valvetrain", BOLT));
                    }
                }

                // The lobe: valve lift over the rocker ratio, turning at half crank speed.
                ValveLift lobeLaw = law == null ? null
                    : new ValveLift(law.centreRad(), law.durationRad(), law.maxLiftM() / ratio, law.fullness());
                double centreAngle = law == null ? 0 : law.centreRad();
                double nose = toFollower;
                Vec3d centre = camPoint(cam, v.x());
                PartMesh lobe = new PartMesh().extrude(
                    lobeOutline(lobeLaw, camBase()), new Vec3d(-0.007 * s, 0, 0),
                    Vec3d.Z.scale(-1), Vec3d.Y,
                    new Vec3d(0.014 * s, 0, 0), c("camshaft", Shapes.machined(camMetal)), true);
                model.piece(hidden(lobe), angle -> new EngineModel.Placement(centre,
                    Shapes.aboutX(nose + (cycleAngle(bb, ii, angle) - centreAngle) / 2)));
            }
            // SOHC rocker shafts, one per side of the cam.
            if (layout == CylinderHeadDesign.Layout.SOHC) {
                List<PistonEngineLayout.Valve> vs = valves(b);
                for (int side = -1; side <= 1; side += 2) {
                    for (PistonEngineLayout.Valve v : vs) {
                        if (v.side() == side) {
                            // The pivot comes from the first valve found on this side; one shaft
                            // serves that side.
                            double[] p = rocker(v, cams.get(b)).pivot();
                            fixed.cylinder(at(b, -half + 0.01, p[0], p[1]), at(b, half - 0.01, p[0], p[1]),
                                0.0075 * s, 0.0075 * s, 12, c("valvetrain", Shapes.machined(0xff858b93)));
                            break;
                        }
                    }
                }
            }
        }
        camshafts(cams, camMetal);
    }

    /**
     * A poppet valve along +y from the head face at the origin, with its spring retainer
     * and, on a DOHC head, the bucket or finger follower on the stem end.
     */
    private PartMesh valveMesh(double R, double stem, double length, int colour, int follower) {
        // Head, tulip blend into the stem, and the keeper groove near the tip; the head
        // section scales with the head radius.
        double k = R / 0.0175;
        double[][] p = {{0, 0}, {0, R * 0.94}, {0.0012 * k, R}, {0.0028 * k, R}, {0.006 * k, R * 0.84},
            {0.013 * k, stem * 2.1}, {0.022 * k, stem * 1.15},
            {0.030 * k, stem}, {length - 0.0045, stem}, {length - 0.004, stem * 0.82},
            {length - 0.0022, stem * 0.82}, {length - 0.0017, stem}, {length, stem * 0.9}, {length, 0}};
        double[] along = new double[p.length], radius = new double[p.length];
        for (int i = 0; i < p.length; i++) {
            along[i] = p[i][0] / length;
            radius[i] = p[i][1];
        }
        PartMesh m = new PartMesh();
        m.lathe(Vec3d.ZERO, new Vec3d(0, length, 0), along, radius, null, 14, colour, false);
        // Spring retainer on the stem.
        double springR = Math.max(stem * 2.6, 0.0105 * s);   // matches springMesh's coil radius
        // This must match the retainer station in valvetrain(); the spring runs from springBase up
        // to it.
        double retainer = length - 0.008 * s;                // spring seat station up the stem
        m.cylinder(new Vec3d(0, retainer - 0.003 * s, 0), new Vec3d(0, retainer + 0.0015 * s, 0),
            stem * 1.3, springR + 0.002, 14, c("valvetrain", Shapes.machined(Shapes.material(d.valves().intakeMaterial()))));
        // The follower at the stem's end: a bucket over the stem, or a finger follower pad.
        int followerColour = c("valvetrain", Shapes.machined(0xff8a9097));
        if (follower == 1) {
            double bucket = 0.0145 * s;   // flat-faced cylinder, lobe rides the top
            m.lathe(new Vec3d(0, length - 0.004 * s, 0), new Vec3d(0, length + 0.016 * s, 0),
                new double[]{0, 0, 1, 1}, new double[]{0, bucket, bucket, 0},
                null, 18, followerColour, true);
        } else if (follower == 2) {
            m.box(new Vec3d(0, length + 0.003 * s, 0.010 * s), new Vec3d(0.006 * s, 0.0035 * s, 0.018 * s),
                Orientation.IDENTITY, followerColour);
        }
        return m;
    }

    /** A rocker arm about its pivot: two arms, the pivot boss, the valve pad and the adjuster. */
    private PartMesh rockerMesh(PistonEngineLayout.Rocker k) {
        PartMesh m = new PartMesh();
        int colour = c("valvetrain", 0xff7d848c);
        // One box per arm, from the pivot to each end.
        for (double[] end : new double[][]{k.valveEnd(), k.inputEnd()}) {
            double dy = end[0] - k.pivot()[0], dz = end[1] - k.pivot()[1];
            double l = Math.hypot(dy, dz);
            Vec3d mid = new Vec3d(0, dy / 2, dz / 2);
            m.box(mid, new Vec3d(0.0055 * s, l / 2 + 0.003 * s, 0.0042 * s),
                Shapes.aboutX(Math.atan2(dz, dy)), colour);
        }
        // Pivot boss.
        m.cylinder(new Vec3d(-0.008 * s, 0, 0), new Vec3d(0.008 * s, 0, 0), 0.0085 * s, 0.0085 * s, 14, colour);
        // Valve pad.
        Vec3d pad = new Vec3d(0, k.valveEnd()[0] - k.pivot()[0], k.valveEnd()[1] - k.pivot()[1]);
        m.cylinder(pad.add(new Vec3d(-0.005 * s, 0, 0)), pad.add(new Vec3d(0.005 * s, 0, 0)),
            0.0042 * s, 0.0042 * s, 10, colour);
        // Adjuster screw at the input end.
        Vec3d in = new Vec3d(0, k.inputEnd()[0] - k.pivot()[0], k.inputEnd()[1] - k.pivot()[1]);
        m.cylinder(in.add(new Vec3d(0, 0.0070 * s, 0)), in.add(new Vec3d(0, -0.002 * s, 0)),
            0.0032 * s, 0.0032 * s, 8, c("valvetrain", BOLT));
        return m;
    }

    /** The valve spring: a helical coil of the given length with its seat washer. */
    private PartMesh springMesh(double stem, double length) {
        double coil = Math.max(stem * 2.6, 0.0105 * s);
        double wire = 0.0019 * s;
        PartMesh m = new PartMesh();
        // The helix starts one wire diameter up and is two wires shorter, so the coil stays within
        // its length.
        m.tube(PartMesh.helix(new Vec3d(0, wire, 0), Vec3d.Y, coil, length - 2 * wire, 6.5, 10),
            wire, null, c("valvetrain", SPRING), null, 5, false);
        m.cylinder(Vec3d.ZERO, new Vec3d(0, 0.0012, 0), coil - wire, coil + wire * 1.6, 14,
            c("valvetrain", Shapes.machined(SPRING)));
        return m;
    }

    /** The camshafts: a shaft with bearing journals per cam, turning at half crank speed. */
    private void camshafts(List<PistonEngineLayout.Cam> cams, int metal) {
        double radius = camRadius();
        int bearings = Math.max(2, d.camshaft().bearingsPerShaft());
        for (PistonEngineLayout.Cam cam : cams) {
            // A cam tied to a bank stops short by that bank's offset. A negative bank takes no
            // offset.
            double x0 = -half + 0.01, x1 = front - 0.012 - (cam.bank() < 0 ? 0 : bankOffset[cam.bank()]);
            double[] along = new double[bearings * 4 + 2], rad = new double[bearings * 4 + 2];
            along[0] = 0; rad[0] = 0;
            for (int j = 0; j < bearings; j++) {
                // Each journal band is 0.04 of the shaft length wide and 1.25 times the shaft
                // radius.
                double mid = (j + 0.5) / bearings, w = 0.02;
                along[1 + 4 * j] = mid - w; rad[1 + 4 * j] = radius;
                along[2 + 4 * j] = mid - w; rad[2 + 4 * j] = radius * 1.25;
                along[3 + 4 * j] = mid + w; rad[3 + 4 * j] = radius * 1.25;
                along[4 + 4 * j] = mid + w; rad[4 + 4 * j] = radius;
            }
            along[bearings * 4 + 1] = 1; rad[bearings * 4 + 1] = 0;
            PartMesh shaft = new PartMesh().lathe(Vec3d.ZERO, new Vec3d(x1 - x0, 0, 0), along, rad,
                null, 14, c("camshaft", metal), true);
            Vec3d start = camPoint(cam, x0);
            // The shaft turns at half crank speed.
            model.piece(hidden(shaft), angle -> new EngineModel.Placement(start, Shapes.aboutX(angle / 2)));
        }
    }

    /** Cam lobe outline: the base circle plus the lift law at twice the cam angle. */
    private static double[][] lobeOutline(ValveLift law, double base) {
        int n = 48;
        double[][] out = new double[n][];
        for (int k = 0; k < n; k++) {
            double psi = 2 * Math.PI * k / n;
            // The cam turns at half crank speed, so a lobe angle psi stands for 2·psi of cycle.
            // psi = 0 (the +y ray) carries the peak lift at centreRad.
            double rho = base + (law == null ? 0 : law.lift(law.centreRad() - 2 * psi));
            out[k] = new double[]{rho * Math.sin(psi), rho * Math.cos(psi)};
        }
        return out;
    }

    // --- timing ---------------------------------------------------------------------

    private void timing() {
        ValvetrainDesign.Drive drive = d.valvetrain().drive();
        // The cam sprockets are twice the crank sprocket's radius, which gives the 2:1 reduction
        // the cams turn at.
        double crankR = sprocketRadius() / 2, camR = sprocketRadius();
        List<double[]> pulleys = new ArrayList<>();
        // Pulleys are {y, z, radius}, with the crank at the origin.
        pulleys.add(new double[]{0, 0, crankR});
        int sprocketColour = c("valvetrain", Shapes.material(d.crank().material()));
        for (PistonEngineLayout.Cam cam : cams()) {
            Vec3d centre = camPoint(cam, front - (cam.bank() < 0 ? 0 : bankOffset[cam.bank()]) - 0.004);
            pulleys.add(new double[]{centre.y(), centre.z(), camR});
            if (cutaway) {
                // Cam sprocket with its hub.
                PartMesh sprocket = new PartMesh().extrude(Shapes.gear(camR * 0.9, camR, 40),
                    Vec3d.ZERO, Vec3d.Z, Vec3d.Y, new Vec3d(-0.008, 0, 0), sprocketColour, false);
                sprocket.cylinder(new Vec3d(-0.008, 0, 0), new Vec3d(0.001, 0, 0),
                    camR * 0.35, camR * 0.35, 14, sprocketColour);
                model.piece(hidden(sprocket), angle ->
                    new EngineModel.Placement(centre, Shapes.aboutX(angle / 2)));
            }
        }
        // A gear drive draws no chain or belt, only the cover.
        if (cutaway && drive != ValvetrainDesign.Drive.GEAR) {
            List<Vec3d> path = Shapes.belt(front - 0.008, pulleys.toArray(new double[0][]), 24);
            if (drive == ValvetrainDesign.Drive.CHAIN) {
                fixed.tube(path, 0.0035, null, c("valvetrain", CHAIN), null, 5, true);
            } else {
                Shapes.flatBelt(fixed, path, 0.02, 0.003, c("valvetrain", RUBBER));
            }
        }
        // Timing cover: the outline around all pulleys with some clearance, in the (z, y) plane.
        List<double[]> covered = new ArrayList<>();
        for (double[] p : pulleys) {
            // The cover clears every pulley by 0.014.
            covered.add(new double[]{p[0], p[1], p[2] + 0.014});
        }
        List<Vec3d> hull = Shapes.belt(0, covered.toArray(new double[0][]), 16);
        double[][] outline = new double[hull.size()][];
        for (int i = 0; i < hull.size(); i++) {
            // The hull's points are read back as (z, y) for extrusion in that plane.
            outline[i] = new double[]{hull.get(i).z(), hull.get(i).y()};
        }
        casing(-1).extrude(outline, new Vec3d(front, 0, 0), Vec3d.Z, Vec3d.Y,
            new Vec3d(coverThickness, 0, 0),
            shell("valvetrain", drive == ValvetrainDesign.Drive.BELT ? PLASTIC
                : Shapes.material(d.block().material())), false);
    }

    // --- intake and exhaust ---------------------------------------------------------

    /**
     * Intake: runners, injectors and fuel rails, then either individual throttles, a
     * carburettor on the plenum, or a throttle body with hose and air box.
     */
    private void intake() {
        int runnerColour = c("intake", Shapes.material(d.block().material()) == 0xffb9bdc2
            ? 0xffa9adb2 : PLASTIC);
        double runnerRadius = L.runnerRadius();
        double throttleRadius = L.throttleRadius();
        boolean itb = L.individualThrottles();
        boolean carburettor = L.carburettor();
        boolean direct = d.fuelSystem().delivery() == FuelSystemDesign.Delivery.DIRECT_INJECTION;

        double jacket = bore / 2 + wall + 0.01;
        List<Vec3d> injectorTops = new ArrayList<>();
        for (int b = 0; b < banks; b++) {
            int side = intakeSide[b];
            Vec3d out = L.out(b, side);
            Vec3d up = L.up(b);
            for (int i = 0; i < per; i++) {
                List<Vec3d> path = L.runner(b, i);
                outside().tube(path, runnerRadius, null, runnerColour, null, 14, false);
                Vec3d end = path.get(path.size() - 1);
                if (itb) {
                    Vec3d dir = end.subtract(path.get(path.size() - 2)).normalized();
                    outside().cylinder(end, end.add(dir.scale(0.05)), throttleRadius * 1.15, throttleRadius * 1.15,
                        16, c("intake", 0xffa9adb2));
                    outside().lathe(end.add(dir.scale(0.05)), end.add(dir.scale(0.11)),
                        new double[]{0, 0.4, 0.8, 1, 1},
                        new double[]{throttleRadius, throttleRadius * 1.15, throttleRadius * 1.5,
                            throttleRadius * 1.85, 0}, null, 18, c("intake", Shapes.machined(0xffa9adb2)), false);
                }
                if (!carburettor) {
                    Vec3d tip = direct
                        ? at(b, cylinderX(i), deck + gasket + 0.18 * headHeight, side * (jacket - 0.004))
                        : path.get(2);
                    Vec3d topPoint = direct
                        ? at(b, cylinderX(i), deck + gasket + 0.5 * headHeight, side * (jacket + 0.045))
                        : tip.add(up.scale(0.04)).add(out.scale(-0.01));
                    Vec3d d = topPoint.subtract(tip).normalized();
                    outside().lathe(tip, topPoint, new double[]{0, 0, 0.15, 0.2, 0.6, 0.65, 1, 1},
                        new double[]{0, 0.0035, 0.0045, 0.0065, 0.0065, 0.0075, 0.0075, 0}, null, 10,
                        c("injector", INJECTOR), true);
                    outside().box(topPoint.add(d.scale(0.006)), new Vec3d(0.006, 0.004, 0.006), Shapes.yTo(d),
                        c("injector", BLACK));
                    injectorTops.add(topPoint);
                }
            }
            // This list is empty only with a carburettor. Otherwise each bank adds exactly per
            // tops, so bank b's run from b·per to b·per + per - 1.
            if (!injectorTops.isEmpty()) {
                // One rail per bank feeds that bank's injector tops.
                Vec3d first = injectorTops.get(b * per);
                Vec3d last = injectorTops.get(b * per + per - 1);
                Vec3d lift = up.scale(0.004);
                outside().cylinder(first.add(new Vec3d(-0.025, 0, 0)).add(lift),
                    last.add(new Vec3d(0.020, 0, 0)).add(lift), 0.0085, 0.0085, 10,
                    c("fuelSystem", Shapes.machined(0xffa9adb2)));
                // Fuel feed hose off the rail end.
                Vec3d feed = last.add(new Vec3d(0.020, 0, 0)).add(lift);
                outside().tube(PartMesh.bezier(feed, feed.add(new Vec3d(0.05, 0, 0)),
                        feed.add(new Vec3d(0.07, -0.05, 0)), feed.add(new Vec3d(0.09, -0.12, 0)), 8),
                    0.004, 8, c("fuelSystem", RUBBER));
            }
        }
        // Individual throttles leave no plenum, throttle body or air box.
        if (itb) return;

        // Plenum shared by all banks.
        PistonEngineLayout.Plenum plenum = L.plenum();
        Vec3d centre = plenum.centre();
        Vec3d p0 = plenum.rear();
        Vec3d p1 = plenum.front();
        double radius = plenum.radius();
        outside().lathe(p0, p1, new double[]{0, 0.01, 0.04, 0.96, 0.99, 1},
            new double[]{0, radius * 0.75, radius, radius, radius * 0.75, 0}, null, 24, runnerColour, false);

        if (carburettor) {
            // Carburettor and air filter on top of the plenum.
            Vec3d topOf = centre.add(new Vec3d(0, radius, 0));
            outside().box(topOf.add(new Vec3d(0, 0.035, 0)), new Vec3d(0.04, 0.035, 0.035),
                Orientation.IDENTITY, c("fuelSystem", Shapes.machined(0xffa9adb2)));
            outside().cylinder(topOf.add(new Vec3d(0, 0.07, 0)), topOf.add(new Vec3d(0, 0.11, 0)),
                0.12 * s, 0.12 * s, 28, c("intake", BLACK));
            // A carburettor stands in for the throttle body, hose and air box.
            return;
        }

        // Throttle body on the plenum front, with its motor housing.
        Vec3d t0 = p1;
        Vec3d t1 = p1.add(new Vec3d(0.05, 0, 0));
        outside().lathe(t0, t1, new double[]{0, 0, 0.12, 0.12, 0.88, 0.88, 1, 1},
            new double[]{0, throttleRadius * 1.45, throttleRadius * 1.45, throttleRadius * 1.12,
                throttleRadius * 1.12, throttleRadius * 1.45, throttleRadius * 1.45, 0},
            null, 20, c("intake", 0xffa9adb2), true);
        outside().cylinder(t0.add(new Vec3d(0.025, 0, throttleRadius * 1.12)),
            t0.add(new Vec3d(0.025, 0, throttleRadius * 1.12 + 0.012)), 0.018, 0.018, 14,
            c("intake", Shapes.machined(0xffa9adb2)));
        // Air hose from the air box, and the box's snorkel.
        outside().tube(L.airHose(), throttleRadius * 1.1, 16, c("intake", RUBBER));
        Envelope.Box box = L.airBox();
        Vec3d lo = box.min(), hi = box.max();
        // The box's base is drawn up to 72% of its height, and the lid above the seam sits 4 mm
        // inside.
        double seam = hi.y() - 0.28 * (hi.y() - lo.y());
        outside().box(lo, new Vec3d(hi.x(), seam, hi.z()), c("intake", PLASTIC));
        outside().box(new Vec3d(lo.x() + 0.004, seam, lo.z() + 0.004),
            new Vec3d(hi.x() - 0.004, hi.y(), hi.z() - 0.004), c("intake", BLACK));
        for (int k = 0; k < 2; k++) {
            double x = lo.x() + (0.25 + 0.5 * k) * (hi.x() - lo.x());
            outside().box(new Vec3d(x - 0.008, seam - 0.012, lo.z() - 0.003),
                new Vec3d(x + 0.008, seam + 0.012, lo.z()), c("intake", BLACK));
            outside().box(new Vec3d(x - 0.008, seam - 0.012, hi.z()),
                new Vec3d(x + 0.008, seam + 0.012, hi.z() + 0.003), c("intake", BLACK));
        }
        List<Vec3d> snorkel = L.snorkel();
        outside().cylinder(snorkel.get(0), snorkel.get(1), throttleRadius * 1.1, throttleRadius * 1.25, 16,
            c("intake", PLASTIC));
    }

    /** Headers into a collector per bank, then the down pipe; tinted by heat along the way. */
    private void exhaust() {
        double header = L.headerRadius();
        // Everything added between hot(true) and hot(false) is marked hot.
        outside().hot(true);
        for (int b = 0; b < banks; b++) {
            Vec3d out = L.out(b, -intakeSide[b]);   // exhaust vents opposite the intake side

            for (int i = 0; i < per; i++) {
                List<Vec3d> path = L.header(b, i);
                int[] colours = new int[path.size()];
                for (int k = 0; k < colours.length; k++) {
                    // Each header tints from heat 0 at the port to 0.6 at its end. The collector
                    // is at 0.65, and the down pipe runs on from 0.7 to 1.0.
                    colours[k] = c("exhaust", Shapes.heat(0.6 * k / (colours.length - 1.0)));
                }
                outside().tube(path, header, null, colours[0], colours, 12, false);
            }
            double collector = L.collectorRadius();
            // Collector cone from the merge point.
            Vec3d c0 = L.merge(b);
            Vec3d c1 = L.collectorEnd(b);
            outside().cylinder(c0, c1, collector * 1.15, collector * 0.8, 16,
                c("exhaust", Shapes.heat(0.65)));
            // Only bank 0's collector feeds a turbo.
            if (b == 0) {   // bank 0's collector is where the turbo goes
                collectorEnd = c1;
                collectorOut = out.normalized();
            }
            List<Vec3d> pipe = L.downPipe(b);
            int[] colours = new int[pipe.size()];
            for (int k = 0; k < colours.length; k++) {
                colours[k] = c("exhaust", Shapes.heat(0.7 + 0.3 * k / (colours.length - 1.0)));
            }
            outside().tube(pipe, collector * 0.8, null, colours[0], colours, 16, false);
            // The exhaust outlet is recorded as {pipe end, straight down}.
            model.exhausts.add(new Vec3d[]{pipe.get(pipe.size() - 1), new Vec3d(0, -1, 0)});
        }
        outside().hot(false);
    }

    // --- turbo and intercooler ------------------------------------------------------

    private void turbo() {
        TurbochargerDesign t = d.turbo();
        // Without a turbo, turboBearing stays null and details() draws no oil feed.
        if (!t.fitted()) return;
        double tip = Math.clamp(t.compressorTipM(), 0.02, 0.2);
        double wheel = tip / 2;                 // wheel radius
        Vec3d axis = collectorOut;
        Vec3d t0 = collectorEnd.add(axis.scale(0.01));
        // The housings run along the collector's outlet direction: turbine 1.1·tip, bearing
        // 0.8·tip, compressor 1.0·tip. Example: tip 0.06 gives 0.066, 0.048 and 0.06.
        Vec3d t1 = t0.add(axis.scale(1.1 * tip));      // turbine spans t0..t1
        outside().hot(true).lathe(t0, t1,    // turbine housing on the collector
            new double[]{0, 0, 0.15, 0.85, 1, 1},
            new double[]{0, 2.1 * wheel, 2.5 * wheel, 2.5 * wheel, 2.1 * wheel, 0}, null, 24,
            c("turbo", Shapes.heat(0.7)), false).hot(false);
        Vec3d h1 = t1.add(axis.scale(0.8 * tip));      // bearing housing
        // Point on top of the bearing housing where the oil feed lands.
        turboBearing = t1.add(axis.scale(0.4 * tip)).add(new Vec3d(0, wheel, 0));
        outside().cylinder(t1, h1, 1.0 * wheel, 1.0 * wheel, 16, c("turbo", Shapes.machined(0xff8d9196)));
        Vec3d c1 = h1.add(axis.scale(1.0 * tip));      // compressor housing out to the face
        outside().lathe(h1, c1, new double[]{0, 0, 0.2, 0.8, 1, 1},
            new double[]{0, 2.4 * wheel, 2.8 * wheel, 2.8 * wheel, 1.6 * wheel, 1.2 * wheel}, null, 24,
            c("turbo", Shapes.machined(0xffb8bcc2)), false);
        // Compressor inlet stub.
        outside().cylinder(c1, c1.add(axis.scale(0.06)), 1.25 * wheel, 1.25 * wheel, 18,
            c("turbo", RUBBER));

        if (t.intercoolerEffectiveness() > 0) {
            // The intercooler grows with the square root of its effectiveness, with a floor of
            // 0.1: 0.64 gives 0.24·s.
            double size = Math.sqrt(Math.max(t.intercoolerEffectiveness(), 0.1)) * 0.30 * s;
            Vec3d cooler = new Vec3d(front + 0.12, 0.25 * deck, 0);
            outside().box(cooler, new Vec3d(0.03, 0.6 * size, 1.4 * size), Orientation.IDENTITY,
                c("turbo", Shapes.machined(0xff9aa0a6)));
            Vec3d outlet = h1.add(axis.scale(0.5 * tip)).add(new Vec3d(0, 2.6 * wheel, 0));
            outside().tube(PartMesh.bezier(outlet, outlet.add(new Vec3d(0.05, 0.03, 0)),
                    cooler.add(new Vec3d(-0.08, 0, 1.2 * size * Math.signum(axis.z() == 0 ? 1 : axis.z()))),
                    cooler.add(new Vec3d(-0.015, 0, 1.2 * size * Math.signum(axis.z() == 0 ? 1 : axis.z()))), 12),
                0.9 * wheel, 14, c("turbo", RUBBER));
        }
    }

    // --- lubrication and cooling ----------------------------------------------------

    /** The sump pan under the block, a dry-sump tank when fitted, the oil filter and the dipstick. */
    private void lubrication() {
        LubricationDesign oil = d.lubrication();
        int panColour = shell("lubrication", Shapes.material(d.block().material()));
        double railY = L.railY();   // y of the sump rail
        double length = 2 * front - 0.02;
        double volume = Shapes.positive(oil.oilVolumeM3(), 0.004);
        boolean dry = L.drySump();
        double shallow = L.sumpShallow();
        double deep = L.sumpDeep();
        double w = crankcase + 0.004;   // the rail bolts to the crankcase-width floor

        // A shallow pan along the rail, and on a wet sump a deep well at the rear.
        casing(-1).hexahedron(new Vec3d[]{new Vec3d(-front + 0.01, railY, -w),
            new Vec3d(front - 0.01, railY, -w), new Vec3d(front - 0.01, railY, w),
            new Vec3d(-front + 0.01, railY, w),
            new Vec3d(-front + 0.01, railY - shallow, -0.85 * w),
            new Vec3d(front - 0.02, railY - shallow, -0.85 * w),
            new Vec3d(front - 0.02, railY - shallow, 0.85 * w),
            new Vec3d(-front + 0.01, railY - shallow, 0.85 * w)}, panColour);
        if (!dry) {
            // The wet-sump well takes the rear 45% of the pan length.
            double x1 = -front + 0.01 + 0.45 * length;
            casing(-1).hexahedron(new Vec3d[]{
                new Vec3d(-front + 0.01, railY - shallow, -0.85 * w),
                new Vec3d(x1, railY - shallow, -0.85 * w),
                new Vec3d(x1, railY - shallow, 0.85 * w),
                new Vec3d(-front + 0.01, railY - shallow, 0.85 * w),
                new Vec3d(-front + 0.02, railY - deep, -0.7 * w),
                new Vec3d(x1 - 0.03, railY - deep, -0.7 * w),
                new Vec3d(x1 - 0.03, railY - deep, 0.7 * w),
                new Vec3d(-front + 0.02, railY - deep, 0.7 * w)}, panColour);
            // Drain plug at the bottom of the well.
            outside().cylinder(new Vec3d(-front + 0.06, railY - deep, 0),
                new Vec3d(-front + 0.06, railY - deep - 0.008, 0), 0.008, 0.008, 6, c("lubrication", BOLT));
        } else {
            // Dry sump: the oil lives in an external tank sized by the oil volume.
            double tank = Math.clamp(volume / 0.011309733552923255, 0.08, 0.6);
            Vec3d base = new Vec3d(-front * 0.4, -r, -(crankcase + 0.1));
            outside().lathe(base, base.add(new Vec3d(0, tank, 0)),
                new double[]{0, 0.04, 0.1, 0.9, 0.96, 1},
                new double[]{0, 0.045, 0.06, 0.06, 0.045, 0}, null, 20,
                c("lubrication", Shapes.machined(0xffa9adb2)), false);
            // Line between the tank and the pan.
            outside().tube(PartMesh.bezier(base.add(new Vec3d(0, 0.02, 0.05)), base.add(new Vec3d(0, 0, 0.1)),
                    new Vec3d(-front * 0.4, railY - 0.02, -w), new Vec3d(-front * 0.4 + 0.05, railY - 0.02, -w + 0.02),
                    10), 0.008, 8, c("lubrication", RUBBER));
        }

        // Oil filter on the layout's boss.
        int side = intakeSide[0] == 0 ? -1 : intakeSide[0];
        Vec3d boss = L.oilFilterBoss();
        Vec3d axis = L.oilFilterAxis();
        double f = 0.038 * s;
        outside().lathe(boss, boss.add(axis.scale(0.10 * s)),
            new double[]{0, 0, 0.08, 0.10, 0.85, 0.95, 1, 1},
            new double[]{0, f * 0.9, f * 0.9, f, f, f * 0.95, f * 0.8, 0}, null, 20,
            c("lubrication", FILTER), false);
        // Dipstick tube up the block side, with the ring handle on top.
        Vec3d stick = new Vec3d(L.dipstickX(), 0.25 * deck, side * (crankcase + 0.004));
        outside().tube(PartMesh.bezier(stick, stick.add(new Vec3d(0, 0.10, side * 0.02)),
                stick.add(new Vec3d(0, 0.25, side * 0.02)),
                stick.add(new Vec3d(0.01, top - 0.25 * deck + 0.04, side * 0.03)), 8),
            0.004, 6, c("lubrication", 0xff9a9ea3));
        outside().tube(PartMesh.circle(stick.add(new Vec3d(0.01, top - 0.25 * deck + 0.055, side * 0.03)),
            Vec3d.X, 0.012, 14), 0.003, null, c("lubrication", YELLOW), null, 6, true);
    }

    /** Radiator, fan, hoses and water pump on a liquid-cooled engine. */
    private void cooling() {
        if (!L.liquid()) return;
        double w = L.radiatorWidth();
        double h = L.radiatorHeight();
        double depth = L.radiatorDepth();
        double x0 = L.radiatorX();
        double yc = L.radiatorY();

        int core = shell("cooling", RADIATOR_CORE);
        int tank = shell("cooling", RADIATOR_TANK);
        outside().box(new Vec3d(x0, yc - h / 2, -w / 2), new Vec3d(x0 + depth, yc + h / 2, w / 2), core);
        // Tube rows across the face.
        int tubes = 18;
        for (int k = 0; k < tubes; k++) {
            double y = yc - h / 2 + h * (k + 0.5) / tubes;
            outside().box(new Vec3d(x0 + depth + 0.0005, y - 0.0025, -w / 2),
                new Vec3d(x0 + depth + 0.0015, y + 0.0025, w / 2), shell("cooling", Shapes.machined(RADIATOR_CORE)));
        }
        // End tanks on both sides of the core.
        for (int side = -1; side <= 1; side += 2) {
            // The end tanks are 0.05 wide outside the core on each side.
            outside().box(new Vec3d(x0 - 0.005, yc - h / 2 - 0.01, side > 0 ? w / 2 : -w / 2 - 0.05),
                new Vec3d(x0 + depth + 0.005, yc + h / 2 + 0.01, side > 0 ? w / 2 + 0.05 : -w / 2), tank);
        }
        // Filler cap on top of the +z tank.
        Vec3d cap = new Vec3d(x0 + depth / 2, yc + h / 2 + 0.01, w / 2 + 0.025);
        outside().cylinder(cap, cap.add(new Vec3d(0, 0.02, 0)), 0.020, 0.020, 14,
            c("cooling", Shapes.machined(0xffa9adb2)));

        if (d.cooling().fanFlowM3PerS() > 0) {
            double fan = L.fanRadius();
            Vec3d hub = new Vec3d(x0 - 0.045, yc, 0);
            outside().tube(PartMesh.circle(hub, Vec3d.X, fan + 0.012, 40), 0.008, null,
                shell("cooling", PLASTIC), null, 8, true);
            PartMesh blades = new PartMesh();
            Shapes.bladeRow(blades, 0, 0.04 * s, fan, 7, 0.07 * s, 0.11 * s,
                Math.toRadians(35), Math.toRadians(55), 0.12, c("cooling", PLASTIC));
            blades.cylinder(new Vec3d(-0.02, 0, 0), new Vec3d(0.02, 0, 0), 0.045 * s, 0.045 * s, 16,
                c("cooling", BLACK));
            // The fan turns at 0.8 of crank speed.
            model.piece(blades, angle -> new EngineModel.Placement(hub, Shapes.aboutX(angle * 0.8)));
        }

        // Upper and lower hoses; their ends get clamps in details().
        Vec3d upper = new Vec3d(x0, yc + h * 0.35, -w / 2 + 0.03);
        Vec3d lower = new Vec3d(x0, yc - h * 0.35, w / 2 - 0.03);
        Vec3d thermostat = L.thermostat();
        Vec3d pump = L.waterPump();
        List<Vec3d> upperHose = PartMesh.bezier(upper, upper.add(new Vec3d(-0.08, 0, 0)),
            thermostat.add(new Vec3d(0.12, 0.04, 0)), thermostat, 12);
        List<Vec3d> lowerHose = PartMesh.bezier(lower, lower.add(new Vec3d(-0.08, 0, 0)),
            pump.add(new Vec3d(0.10, -0.08, 0.05)), pump.add(new Vec3d(0, -0.04, 0.03)), 12);
        outside().tube(upperHose, 0.018 * s, 12, c("cooling", RUBBER));
        outside().tube(lowerHose, 0.018 * s, 12, c("cooling", RUBBER));
        // Each hose end is stored as {the point just inside, the end}, so the clamp can face along
        // the hose.
        for (List<Vec3d> hose : List.of(upperHose, lowerHose)) {
            hoseEnds.add(new Vec3d[]{hose.get(1), hose.get(0)});
            hoseEnds.add(new Vec3d[]{hose.get(hose.size() - 2), hose.get(hose.size() - 1)});
        }

        // Water pump housing on the front of the block.
        outside().lathe(new Vec3d(front, 0.45 * deck, 0), pump.add(new Vec3d(0.015, 0, 0)),
            new double[]{0, 0, 0.6, 0.7, 1, 1},
            new double[]{0, 0.05 * s, 0.05 * s, 0.03 * s, 0.03 * s, 0}, null, 20,
            c("cooling", Shapes.material(d.block().material())), true);
    }

    // --- accessories ------------------------------------------------------------------

    /** Alternator and idler on the accessory belt, the water pump pulley, and the starter. */
    private void accessories() {
        int side = intakeSide[0] == 0 ? -1 : intakeSide[0];
        double beltX = L.beltX();   // x of the accessory belt plane

        // Alternator: a ribbed body with its shaft out to the belt.
        Vec3d alternator = L.alternator();
        double ar = 0.060 * s;
        double[] along = new double[14], radius = new double[14];
        along[0] = 0; radius[0] = 0;
        for (int k = 0; k < 6; k++) {
            // Six ribs at stations 0.10 + 0.13k, each 0.065 long. The last one ends at 0.815; the
            // array holds 1 + 12 + 1 stations.
            along[1 + 2 * k] = 0.10 + 0.13 * k; radius[1 + 2 * k] = ar;
            along[2 + 2 * k] = 0.10 + 0.13 * k + 0.065; radius[2 + 2 * k] = ar * 0.93;
        }
        along[13] = 1; radius[13] = 0;
        outside().lathe(alternator.add(new Vec3d(-0.12 * s, 0, 0)), alternator, along, radius, null, 20,
            c("ignition", 0xffb4b8bd), false);
        outside().cylinder(alternator, new Vec3d(beltX + 0.012, alternator.y(), alternator.z()),
            0.008, 0.008, 8, c("ignition", Shapes.machined(0xff858b93)));

        // Alternator pulley at 2.3 times crank speed.
        PartMesh altPulley = new PartMesh().cylinder(new Vec3d(-0.010, 0, 0),
            new Vec3d(0.010, 0, 0), 0.030 * s, 0.030 * s, 18, c("ignition", BLACK));
        Vec3d altPulleyAt = new Vec3d(beltX, alternator.y(), alternator.z());
        // The crank pulley is 0.068·s and this one is 0.030·s, a ratio of about 2.27, drawn as
        // 2.3.
        model.piece(altPulley, angle -> new EngineModel.Placement(altPulleyAt, Shapes.aboutX(angle * 2.3)));

        // Pulley set for the accessory belt: crank nose, alternator, idler and, on liquid
        // engines, the water pump.
        List<double[]> pulleys = new ArrayList<>();
        // The crank entry matches the damper pulley's radius in crank().
        pulleys.add(new double[]{0, 0, 0.068 * s});
        pulleys.add(new double[]{alternator.y(), alternator.z(), 0.030 * s});
        Vec3d idler = new Vec3d(beltX, 0.30 * deck, -side * 0.06 * s);
        pulleys.add(new double[]{idler.y(), idler.z(), 0.030 * s});
        outside().cylinder(idler.add(new Vec3d(-0.01, 0, 0)), idler.add(new Vec3d(0.01, 0, 0)),
            0.030 * s, 0.030 * s, 16, c("ignition", Shapes.machined(0xff858b93)));
        if (d.cooling().kind() == CoolingDesign.Kind.LIQUID) {
            pulleys.add(new double[]{0.45 * deck, 0, 0.05 * s});
            PartMesh pumpPulley = new PartMesh().cylinder(new Vec3d(-0.010, 0, 0),
                new Vec3d(0.010, 0, 0), 0.05 * s, 0.05 * s, 22,
                c("cooling", Shapes.machined(0xff858b93)));
            Vec3d at = new Vec3d(beltX, 0.45 * deck, 0);
            // 0.068·s over the pump's 0.05·s gives the 1.36 speed ratio.
            model.piece(pumpPulley, angle -> new EngineModel.Placement(at, Shapes.aboutX(angle * 1.36)));
        }
        Shapes.flatBelt(fixed, Shapes.belt(beltX, pulleys.toArray(new double[0][]), 20), 0.02, 0.004,
            c("ignition", RUBBER));

        // Starter motor.
        Vec3d starter = L.starter();
        double sr = 0.038 * s;
        outside().lathe(starter, starter.add(new Vec3d(0.14 * s, 0, 0)),
            new double[]{0, 0, 0.10, 0.12, 0.90, 1, 1},
            new double[]{0, sr * 0.7, sr * 0.7, sr, sr, sr * 0.8, 0}, null, 20,
            c("ignition", BLACK), false);
        // Solenoid on top, and the pinion at the starter's end.
        Vec3d solenoid = starter.add(new Vec3d(0.02, sr + 0.02 * s, 0));
        Details.place(outside(), DetailKit.Part.SOLENOID, solenoid, Vec3d.X, Vec3d.Y, 0.04 * s, 0);
        outside().extrude(Shapes.gear(0.0105 * s, 0.0135 * s, 9), starter, Vec3d.Z, Vec3d.Y,
            new Vec3d(-0.016 * s, 0, 0), c("ignition", Shapes.machined(0xff858b93)), false);
    }

    /** A coil over every plug, with the plugs themselves on a cut-away. */
    private void plugsAndCoils() {
        CylinderHeadDesign h = d.head();
        int plugs = Math.clamp(h.sparkPlugs(), 0, 4);
        double thread = Shapes.positive(d.sparkPlug().threadDiameterM(), 0.012) / 2;
        double offset = Math.max(0, h.plugOffsetM());
        boolean ohv = h.layout() == CylinderHeadDesign.Layout.OHV;
        for (int b = 0; b < banks; b++) {
            double coverTop = top + (h.layout() == CylinderHeadDesign.Layout.DOHC ? 0.7 : 1) * coverHeight(b);
            for (int i = 0; i < per; i++) {
                for (int k = 0; k < plugs; k++) {
                    // The plugs sit evenly around the cylinder centre at the offset radius; two
                    // plugs land at x ± offset. max(plugs, 1) keeps the divisor non-zero.
                    double angle = 2 * Math.PI * k / Math.max(plugs, 1);
                    double x = cylinderX(i) + offset * Math.cos(angle);
                    double z = offset * Math.sin(angle);
                    // An OHV engine's plugs sit away from the intake side and lean outward.
                    double lean = 0;
                    if (ohv) {
                        // An OHV plug moves 0.3 bore away from the intake side and leans 25
                        // degrees outward.
                        z -= intakeSide[b] * 0.3 * bore;
                        lean = -intakeSide[b] * Math.toRadians(25);
                    }
                    if (cutaway) {
                        Vec3d tip = at(b, x, deck + gasket + 0.002, z);
                        Vec3d up = Shapes.aboutX(bankAngle[b] + lean).rotate(Vec3d.Y);
                        double len = 0.090 * s;
                        // Spark plug: metal thread and hex at the tip end, ceramic insulator above.
                        outside().lathe(tip, tip.add(up.scale(len)),
                            new double[]{0, 0, 0.22, 0.22, 0.30, 0.30, 0.42, 0.42, 0.95, 1, 1},
                            new double[]{0, thread * 0.4, thread, thread * 1.45, thread * 1.45,
                                thread * 1.2, thread * 1.2, thread * 0.85, thread * 0.75, thread * 0.4, 0},
                            new int[]{BOLT, BOLT, BOLT, BOLT, BOLT, CERAMIC, CERAMIC,
                                CERAMIC, CERAMIC, CERAMIC, CERAMIC}, 10, c("sparkPlug", CERAMIC), true);
                    }
                    Vec3d coil = at(b, x, coverTop + 0.022 * s, z);
                    outside().box(coil, new Vec3d(0.014 * s, 0.022 * s, 0.014 * s), bank(b),
                        c("ignition", COIL));
                    // at(b, 0, ...) minus at(b, 0, 0, 0) turns a bank-frame offset into a
                    // block-space offset, so the connector sits on the coil in every bank.
                    outside().box(coil.add(at(b, 0, 0.020 * s, 0.016 * s).subtract(at(b, 0, 0, 0))),
                        new Vec3d(0.008 * s, 0.006 * s, 0.010 * s), bank(b), c("ignition", 0xff3a3d42));
                }
            }
        }
    }

    // --- fasteners, terminals and marks ----------------------------------------------

    /**
     * Small details: cover bolts, manifold nuts, the ignition harness, pan bolts, lifting
     * eyes, the data plate, mount bolts, sensors, hose clamps and the turbo oil feed.
     */
    private void details() {
        int side = intakeSide[0] == 0 ? -1 : intakeSide[0];
        double jacket = bore / 2 + wall + 0.006;
        double coverHalf = jacket - 0.004;
        double portY = deck + gasket + 0.4 * headHeight;
        boolean dohc = d.head().layout() == CylinderHeadDesign.Layout.DOHC;

        for (int b = 0; b < banks; b++) {
            Vec3d up = bank(b).rotate(Vec3d.Y);          // the cover's outward face
            Vec3d across = bank(b).rotate(Vec3d.Z);      // the bank's own plane normal
            double h = coverHeight(b);
            double coverTop = top + (dohc ? 0.7 : 1) * h;
            // Cover bolts: a centre row between the cylinders on a DOHC head, two rows otherwise.
            if (dohc) {
                // There are per + 1 bolts: one at each end and one between each pair of cylinders.
                for (int i = 0; i <= per; i++) {
                    double x = i == 0 ? -half + 0.03 : i == per ? half - 0.03
                        : (cylinderX(i - 1) + cylinderX(i)) / 2;
                    Details.place(casing(b), DetailKit.Part.SOCKET_CAP,
                        at(b, x, coverTop, 0), up, Vec3d.X, 0.006 * s, 2);
                }
            } else {
                for (int row = -1; row <= 1; row += 2) {
                    Details.boltRow(casing(b), at(b, -half + 0.03, coverTop, row * 0.6 * coverHalf),
                        at(b, half - 0.03, coverTop, row * 0.6 * coverHalf),
                        Math.max(3, per + 1), up, 0.006 * s, DetailKit.Part.SOCKET_CAP);
                }
            }

            // Manifold flange nuts either side of each port.
            double runner = Shapes.positive(d.intake().runnerDiameterM(), 0.04);
            double header = 0.6 * Shapes.positive(d.valves().exhaustHeadM(), 0.03);
            for (int i = 0; i < per; i++) {
                for (int k = -1; k <= 1; k += 2) {
                    int ex = -intakeSide[b], in = intakeSide[b];
                    Details.place(outside(), DetailKit.Part.HEX_NUT,
                        at(b, cylinderX(i) + k * (header + 0.008), portY, ex * (bore / 2 + wall + 0.014)),
                        across.scale(ex), up, 0.008 * s, 2);
                    Details.place(outside(), DetailKit.Part.HEX_NUT,
                        at(b, cylinderX(i) + k * (runner / 2 + 0.008), portY, in * (bore / 2 + wall + 0.014)),
                        across.scale(in), up, 0.007 * s, 2);
                }
            }

            // Ignition harness along the cover, branching to each coil.
            int plugs = Math.clamp(d.head().sparkPlugs(), 0, 4);
            if (plugs > 0) {
                double z = -intakeSide[b] * 0.55 * coverHalf;   // the electrical side
                double y = coverTop + 0.045 * s;
                List<Vec3d> trunk = new ArrayList<>(Details.line(
                    at(b, cylinderX(per - 1) + 0.03, y, z), at(b, -half - 0.01, y, z), Math.max(2, per * 2)));
                trunk.add(at(b, -half - 0.05, y - 0.06, z));    // stepping to the vehicle harness
                List<Vec3d> ends = new ArrayList<>();
                List<Vec3d> ups = new ArrayList<>();
                for (int i = 0; i < per; i++) {
                    ends.add(at(b, cylinderX(i), coverTop + 0.042 * s, 0.03 * s));
                    ups.add(across);
                }
                Details.harness(outside(), trunk, 0.006 * s, ends, ups, 0.011 * s);
            }
        }
        // Pan bolts along the sump rail.
        double railY = -(r + 0.043);
        double w = crankcase + 0.004;
        // At least four bolts per row, spaced about 0.09·s. Example: front = 0.25 and s = 1 give
        // round(5.56) = 6.
        int count = Math.max(4, (int) Math.round(2 * front / (0.09 * s)));
        for (int row = -1; row <= 1; row += 2) {
            Details.boltRow(casing(-1), new Vec3d(-front + 0.03, railY, row * (w - 0.006)),
                new Vec3d(front - 0.03, railY, row * (w - 0.006)), count, Vec3d.Y.scale(-1), 0.006 * s,
                DetailKit.Part.HEX_BOLT);
        }

        // Lifting eyes at both ends of bank 0's head.
        Vec3d upHead = bank(0).rotate(Vec3d.Y);
        for (int end = -1; end <= 1; end += 2) {
            Details.place(outside(), DetailKit.Part.LIFTING_EYE,
                at(0, end * (half + 0.004), deck + gasket + 0.55 * headHeight, -intakeSide[0] * 0.45 * jacket),
                Vec3d.X.scale(end), upHead, 0.05 * s, 2);
        }

        // Data plate on the block side.
        Details.place(outside(), DetailKit.Part.DATA_PLATE,
            new Vec3d(-0.4 * half, 0.12 * deck, -side * (crankcase + 0.0005)),
            Vec3d.Z.scale(-side), Vec3d.X, 0.07 * s, 3);

        // Engine mount bolts, then sensors on the block side and the front cover.
        for (int k = -1; k <= 1; k += 2) {
            for (int dx = -1; dx <= 1; dx += 2) {
                Details.place(outside(), DetailKit.Part.HEX_BOLT,
                    new Vec3d(0.15 * half + dx * 0.02 * s, 0.05 * deck, k * (crankcase + 0.04)),
                    Vec3d.Z.scale(k), Vec3d.X, 0.008 * s, 2);
            }
        }
        Details.place(outside(), DetailKit.Part.SENSOR,
            new Vec3d(0.10 * half, 0.12 * deck, side * (crankcase + 0.002)), Vec3d.Z.scale(side), Vec3d.Y, 0.018 * s, 2);
        Details.place(outside(), DetailKit.Part.SENSOR,
            new Vec3d(-0.05 * half, 0.22 * deck, side * (crankcase + 0.002)),
            Vec3d.Z.scale(side), Vec3d.Y, 0.014 * s, 2);
        Details.place(outside(), DetailKit.Part.SENSOR,
            new Vec3d(frontPlane + 0.002, -0.03, -side * 0.085 * s), Vec3d.X, Vec3d.Y, 0.012 * s, 2);

        // Coolant temperature sensor by the thermostat.
        if (d.cooling().kind() == CoolingDesign.Kind.LIQUID) {
            // Sits near the front of bank 0's head, by the thermostat housing.
            Vec3d thermostat = at(0, front - 0.02, top - 0.02, 0).add(new Vec3d(0.03, 0, 0));
            Details.place(outside(), DetailKit.Part.SENSOR, thermostat.add(new Vec3d(0, 0.02, 0.025)), Vec3d.Y, Vec3d.X, 0.011 * s, 2);
        }

        // A clamp at every hose end.
        for (Vec3d[] end : hoseEnds) {
            Vec3d dir = end[1].subtract(end[0]);
            Details.place(outside(), DetailKit.Part.HOSE_CLAMP,
                end[1].subtract(MeshBuilderAlias.unit(dir).scale(0.012 * s)), dir, Vec3d.Y,
                0.0378 * s, 2);
        }

        // Braided oil feed from the block to the turbo bearing housing, clipped along its run.
        if (turboBearing != null) {
            // The feed leaves from the block side that the turbo's collector points to, with z = 0
            // taken as +z.
            Vec3d from = new Vec3d(0.25 * half, 0.30 * deck, collectorOut.z() >= 0 ? crankcase + 0.01 : -(crankcase + 0.01));
            List<Vec3d> path = PartMesh.bezier(from, from.add(new Vec3d(0, 0.05, collectorOut.z() >= 0 ? 0.04 : -0.04)),
                turboBearing.add(new Vec3d(0, 0.08, 0)), turboBearing, 12);
            Details.braidedLine(outside(), path, 0.004 * s);
            Details.clamps(outside(), path, 0.0045 * s, 0.12 * s, Vec3d.Y.scale(-1));
        }
    }

    private static final class MeshBuilderAlias {
        static Vec3d unit(Vec3d v) {
            return MeshBuilder.unit(v);
        }
    }
}
