/*
 * Turns a body design into an EngineModel made of several meshes. context() parses colours, glass
 * and sill heights once, and cells() skins the lofted rings into a grid of strips by ring
 * segments, each cell carrying crease-aware normals, a colour and a finish; SurfaceCut then cuts
 * that grid at the layout's openings. When some opening is not a plain OPEN, the skin is built
 * twice: a far level with doors, frames and glass painted on, and a near level with door plugs,
 * reveals, panes, liner and bulkheads. Family details, lamps, kit, lettering and decals go on the
 * hull, interior and tanks go on their own meshes, finish() assigns finishes by colour, and doors
 * are posed from a "doors" input.
 */
package dev.mcmod.hdfv.neoforge.client.model;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.body.BodyShape;
import dev.mcmod.aerocore.api.mesh.Finish;
import dev.mcmod.aerocore.api.mesh.Mesh;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.aerocore.api.mesh.MeshBuilder.Quad;
import dev.mcmod.aerocore.api.mesh.MeshOps;
import dev.mcmod.aerocore.api.mesh.SurfaceCut;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.look.BodyLayout;
import dev.mcmod.hdfv.look.BodySurface;
import dev.mcmod.hdfv.look.Decals;
import dev.mcmod.hdfv.look.Finishes;
import dev.mcmod.hdfv.look.FrontLayout;
import dev.mcmod.hdfv.look.KitLayout;
import dev.mcmod.hdfv.look.LampLayout;
import dev.mcmod.hdfv.look.LampRules;
import dev.mcmod.hdfv.look.LampSpec;
import dev.mcmod.hdfv.look.Lettering;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.BodyKitDesign;
import dev.mcmod.hdfv.part.body.BodyModuleDesign;
import dev.mcmod.hdfv.part.body.BodySettingsDesign;
import dev.mcmod.hdfv.part.engine.EngineMaterial;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.part.wheel.SampleWheels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/** Builds body meshes from a design: opening-aware hull, mirrored bodywork details, lamps, deck hardware, and interior pieces. */
public final class BodyModel {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private BodyModel() {
    }

    // Colours, ARGB.
    private static final int AIR_BELLY = -4998462;
    private static final int AIR_STRIPE = -14730381;
    private static final int AIR_PIN = -3631574;
    private static final int SEAM = -5590599;
    private static final int DOOR_SEAM = -10788245;
    private static final int BEACON = -2613730;
    private static final int ANTENNA = -14671066;
    private static final int DECK = -2895674;
    private static final int RUB_RAIL = -13354947;
    private static final int BOAT_INSIDE = -1448227;
    private static final int BOAT_SOLE = -4607326;
    private static final int CLEAT = -3551790;
    private static final int BUMPER = -14013135;
    private static final int UNDER = -15395304;
    private static final int CHROME = -3157032;
    private static final int HEADLIGHT = -1117193;
    private static final int LAMP_RIM = -7498080;
    private static final int TAIL_LIGHT = -5040612;
    private static final int GRILLE = -15592684;
    private static final int ARCH = -15856113;
    private static final int FRAME = -14407634;
    private static final int AIR_SEAT = -12891029;
    private static final int CAR_SEAT = -14013392;
    private static final int BOAT_SEAT = -1119520;
    private static final int DARK_INSIDE = -13355204;
    private static final int DARK_SOLE = -13947599;
    private static final int FUEL = -12881997;
    private static final int CARGO = -7706045;
    private static final int MARK = -11718;
    private static final int MARK_ENGINE = -34258;
    private static final int MARK_AXLE = -13252384;
    private static final int GLASS = 1512585286;
    private static final int FAR_GLASS = -14933205;
    private static final int GLASS_BEAUTIFIED = 1514559594;
    private static final int FAR_GLASS_BEAUTIFIED = -13352886;
    /**
     * Factor on the designer's glass opacity when Looks.beautify() is on; context() multiplies it
     * in before the alpha is clamped.
     */
    private static final double GLASS_SHOWN = 0.7;
    private static final int HEADLINING = -4738134;
    private static final int TRIM = -13750220;
    private static final int CARPET = -14013650;
    private static final int AIR_LINING = -2500655;
    private static final int AIR_CARPET = -12697015;
    private static final int TEAK_SOLE = -6591683;
    private static final int JAMB = -12960446;
    private static final int WHEEL_HOUSE = -15658477;
    private static final int PLATE = -921108;
    private static final int PLATE_TEXT = -15395302;
    private static final int TEXT_DARK = -15263717;
    private static final int TEXT_LIGHT = -723726;
    private static final int LAMP_BODY = -7498080;
    private static final int STRIP_BACK = -14013135;
    private static final int KIT_DARK = -15000545;
    private static final int KIT_CARBON = -14276565;
    /** Segments round a ring. */
    private static final int RING = 64;

    /** Neighbouring faces bent further apart than this are not smoothed together. */
    private static final double CREASE = Math.cos(Math.toRadians(38.0));
    /** How far details are lifted off the skin. */
    private static final double LAYER1 = 0.006;
    /**
     * Lifted further than LAYER1, so a second detail drawn over a first one (glass over its frame,
     * a handle over a seam, text over paint) stays on top.
     */
    private static final double LAYER2 = 0.011;
    /** Small gap between a door panel and its opening. */
    private static final double GAP_M = 0.004;
    /**
     * Depth by which the glass grid in near() sits inside the skin. far() also uses it as the
     * width of the seam bands round a door.
     */
    private static final double GLASS_INSET_M = 0.012;
    /** How deep the wheel house reaches in from the arch. */
    private static final double WHEEL_HOUSE_M = 0.3;

    /** Colours with their own finish; anything else takes the body's paint. */
    private static final Map<Integer, Finish> NOT_PAINT = new HashMap<>();

    static {
        // Each call maps its colours to one finish. A colour listed in a later call would replace
        // the earlier mapping, because put() overwrites keys.
        put(Finishes.RUBBER, DOOR_SEAM, RUB_RAIL, FRAME);
        put(Finishes.LAMP_RED, BEACON, TAIL_LIGHT);
        put(Finishes.LAMP_CLEAR, HEADLIGHT);
        put(Finishes.PLASTIC, ANTENNA, BUMPER, UNDER, GRILLE,
                ARCH, DARK_INSIDE, WHEEL_HOUSE, AIR_LINING);
        put(Finishes.NONSKID, DECK, BOAT_SOLE);
        put(Finishes.GFRP, BOAT_INSIDE);
        put(Finishes.STAINLESS, CLEAT);
        put(Finishes.CHROME, CHROME, LAMP_RIM);
        put(Finishes.GLASS, GLASS, FAR_GLASS, GLASS_BEAUTIFIED, FAR_GLASS_BEAUTIFIED);
        put(Finishes.FABRIC, AIR_SEAT, CAR_SEAT, HEADLINING);
        put(Finishes.LEATHER, BOAT_SEAT);
        put(Finishes.DASH_PLASTIC, DARK_SOLE, TRIM, JAMB);
        put(Finishes.CARPET, CARPET, AIR_CARPET);
        put(Finishes.TEAK, TEAK_SOLE);
        put(Finishes.PLASTIC, KIT_DARK);
        put(Finishes.CARBON_WEAVE, KIT_CARBON);
    }

    /** Paints that mean something else entirely. */
    private static void put(Finish finish, int... colours) {
        // HashMap.put replaces any earlier finish held for the same colour value, so the last call
        // in the static block wins.
        for (int c : colours) NOT_PAINT.put(c, finish);
    }

    /** Skin cells per strip and ring segment: corners, smoothed normals, colour and finish, plus vertex normals. */
    private record Cells(double[] u, double[] v, Vec3d[][][] corner, Vec3d[][][] normal, int[][] colour, Finish[][] finish, int[] module, Vec3d[][] vertex) {
        /**
         * Hands the skin arrays to SurfaceCut without copying, so a cut sees exactly the corners,
         * normals, colours and finishes built in cells(); cells with null corners are the
         * degenerate ones that cells() skipped.
         */
        SurfaceCut.Grid grid() { return new SurfaceCut.Grid(u, v, true, corner, normal, colour, finish); }
    }

    /**
     * Callback giving a cell colour from strip index, averaged facing and cell midpoint; offset()
     * calls it once per non-null cell.
     */
    private interface CellColour { int at(int strip, Vec3d facing, Vec3d mid); }

    /**
     * Companion to CellColour for finishes; near() derives the liner finish from the liner colour
     * through NOT_PAINT.
     */
    private interface CellFinish { Finish at(int strip, Vec3d facing, Vec3d mid); }

    /** Everything painting needs, done once: parsed colours, the paint finish, this body's lines. */
    private record Context(BodyDesign d, BodyShape shape, BodySurface s, BodyLayout layout, int highlight,
                           double[] sill, int[] main, int accent, int lower, double waterline, double bottom,
                           Finish paint, int glass, int farGlass,
                           BodySettingsDesign.Stripes stripes, int stripe, FrontLayout.Pieces front) {

        /**
         * Indexes the design's module list directly, with no clamping, so callers that take a
         * module number from a station or opening wrap it in Math.min(..., modules() - 1) first.
         */
        BodyModuleDesign module(int i) { return d.modules().get(i); }

        BodyModuleDesign.Family family(int i) { return module(i).kind().family; }

        int modules() { return d.modules().size(); }
    }

    /**
     * Collects everything painting needs. The highlight index comes from the page, and main holds
     * one paint per module, so later code never reparses colours.
     */
    private static Context context(BodyDesign d, BodyShape shape, BodySurface s, BodyLayout layout, int highlight) {
        // An open module gets its real sill height; a closed one gets +infinity, so the "above
        // sill" tests in cap() never drop a quad on closed modules.
        double[] sill = new double[d.modules().size()];
        for (int i = 0; i < sill.length; i++)
            sill[i] = d.modules().get(i).open() ? shape.modules().get(i).sillM() : Double.POSITIVE_INFINITY;
        // The lowest station bottom in the whole body; car colouring measures the lower band and
        // the bumper line from it.
        double bottom = Double.POSITIVE_INFINITY;
        for (var st : s.stations) bottom = Math.min(bottom, st.bottomM());
        int[] main = new int[d.modules().size()];
        for (int i = 0; i < main.length; i++) {
            String own = d.modules().get(i).paintColor();
            // A module's own paint wins over the body paint. An empty or unparseable value falls
            // back to the constant grey, so main always holds a usable colour.
            main[i] = paint(own.isEmpty() ? d.settings().paintColor() : own, -8355712);
        }
        var settings = d.settings();
        int accent = paint(settings.accentColor(), AIR_STRIPE);
        boolean pretty = Looks.beautify();
        int plain = pretty ? GLASS_BEAUTIFIED : GLASS;
        int plainFar = pretty ? FAR_GLASS_BEAUTIFIED : FAR_GLASS;
        // Keeps only the RGB bits, either of the designer's glass colour or of the plain glass
        // constant, so the alpha can be rebuilt from opacity below.
        int tint = settings.glassColor().isEmpty() ? plain & 0x00ffffff : paint(settings.glassColor(), plain) & 0x00ffffff;
        // Alpha is round(opacity x factor x 256), clamped to 13..255. Opacity 1.0 without beautify
        // gives 256, which clamps to 255; with beautify it gives round(179.2) = 179; opacity 0
        // still gives 13.
        int glass = (Math.clamp(Math.round(settings.glassOpacity() * (pretty ? GLASS_SHOWN : 1) * 256), 13, 255) << 24) | tint;
        // With no glass colour the far glass stays the plain constant. With a colour it moves 35%
        // of the way toward the opaque tint, using mix().
        int far = settings.glassColor().isEmpty() ? plainFar : mix(plainFar, 0xff000000 | tint, 0.35);
        return new Context(d, shape, s, layout, highlight, sill, main, accent, paint(settings.lowerColor(), AIR_BELLY),
                layout.waterline, bottom, settings.paintFinish().finish(), glass, far,
                settings.stripes(), settings.stripeColor().isEmpty() ? accent : paint(settings.stripeColor(), accent),
                FrontLayout.of(d, s));
    }

    /** Blend two ARGB colours. */
    private static int mix(int a, int b, double share) {
        // The result is always fully opaque. Only the blue, green and red bytes (shifts 0, 8 and
        // 16) are blended, and any input alpha is dropped.
        int out = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            double ca = (a >> shift) & 0xff, cb = (b >> shift) & 0xff;
            // Linear blend per channel, rounded: a channel of 0 toward 200 at share 0.35 gives
            // round(70.0) = 70.
            out |= (int) Math.round(ca + (cb - ca) * share) << shift;
        }
        return out;
    }

    /**
     * Falls back when the text is not a colour RecordEditor accepts, so an empty setting yields
     * the caller's default.
     */
    private static int paint(String value, int fallback) {
        return RecordEditor.isColor(value, false) ? RecordEditor.argb(value) : fallback;
    }

    /** Build the loft and any visible interior. */
    public static EngineModel build(BodyDesign d, String page, boolean cutaway, boolean marks) {
        BodyShape shape = d.shape();
        BodySurface s = new BodySurface(shape);
        BodyLayout layout = new BodyLayout(d, shape, s);
        // The page index becomes the highlighted module; base() and skinFinish() compare each
        // module number against it.
        Context c = context(d, shape, s, layout, BodyDesign.index(page));

        PartMesh hull = new PartMesh();
        PartMesh shown = new PartMesh();
        PartMesh inside = new PartMesh();
        PartMesh cabin = new PartMesh();

        // The skin grid is built once and reused by the far and near passes and by the offset
        // glass and liner grids.
        Cells cells = cells(c);
        // The rear end (station 0) is closed facing -x and the front end (last station) facing +x.
        cap(c, hull, 0, -1);
        cap(c, hull, s.xs.length - 1, 1);
        // Two-pass skinning is needed only when some opening is not a plain hole: doors, windows
        // or arches need both a painted far version and a cut near version.
        boolean openings = layout.openings.stream().anyMatch(opening -> opening.type() != BodyLayout.Type.OPEN);
        if (openings) {
            hull.levels(1, 3);
            far(c, cells, hull);
            hull.levels(0, 0);
            near(c, cells, hull);
            hull.levels(0, 3);
        } else {
            // With only OPEN openings, one cut that discards every opening serves every level.
            SurfaceCut.cut(cells.grid(), holes(layout.openings, opening -> true), hull);
        }

        // Aircraft trim and open-module interiors are added per module; a module can get both.
        for (int i = 0; i < c.modules(); i++) {
            if (c.family(i) == BodyModuleDesign.Family.AIRCRAFT) aircraft(c, i, hull);
            if (c.module(i).open()) open(c, i, hull);
        }
        boatHull(c, hull);
        car(c, hull);
        lamps(c, hull);
        kit(c, hull);
        lettering(c, hull);
        // GAP_M is passed so stickers can respect the door gaps cut around panels.
        Decals.body(hull, s, layout, d.settings().stickers(), GAP_M);
        // Interior pieces are built as cabin faces at the finest level only.
        cabin.cabin(true).levels(0, 0);
        shown.levels(0, 1);
        // doorPiece numbers doors 1..doorCount, so doorCount + 1 is the first piece number above
        // every door.
        int doorCount = (int) layout.openings.stream().filter(opening -> opening.type() == BodyLayout.Type.DOOR).count();
        List<InteriorKit.Moving> moving = InteriorKit.build(d, layout, wall(c), doorCount + 1, cabin, shown);

        // Seats in open modules.
        shown.levels(2, 3);
        for (BodyDesign.Seat seat : d.seats(shape)) {
            // A seat whose module index runs past the list is clamped to the last module.
            int i = Math.min(seat.module(), c.modules() - 1);
            if (c.module(i).open()) seat(shown, seat.at(), c.family(i));
        }
        shown.levels(0, 3);
        for (int i = 0; i < c.modules(); i++) {
            BodyModuleDesign m = c.module(i);
            double front = shape.moduleFrontX(i), rear = shape.moduleRearX(i);
            // Tanks share the module's middle 80% along x: fuel centres a quarter of that length
            // toward rear, cargo a quarter toward front. A module spanning x 2..4 gives x = 3, len
            // = 1.6, fuel centred at 2.6.
            double x = 0.5 * (front + rear), len = 0.8 * (front - rear);
            double bottom = shape.bottomAt(x), h = shape.topAt(x) - bottom;
            double w = 0.7 * shape.widthAt(x);
            if (m.fuelM3() > 0)
                tank(inside, m.fuelM3(), x - 0.25 * len, bottom + 0.05 * h, 0.5 * len, 0.35 * h, w, FUEL);
            if (m.cargoM3() > 0)
                tank(inside, m.cargoM3(), x + 0.25 * len, bottom + 0.05 * h, 0.5 * len, 0.6 * h, w, CARGO);
        }
        // Finishing runs after all geometry, so any quad still without a finish gets one from its
        // colour.
        for (PartMesh m : new PartMesh[]{hull, shown, inside, cabin}) {
            finish(m, c);
        }

        EngineModel model = new EngineModel(new PartMesh());
        // In cutaway, the hull goes through model.section with the origin and the Z axis, and the
        // tanks mesh is shown only in this mode.
        if (cutaway) {
            model.section(hull, Vec3d.ZERO, Vec3d.Z);
            model.fixed.add(inside, Orientation.IDENTITY, Vec3d.ZERO);
        } else {
            model.fixed.add(hull, Orientation.IDENTITY, Vec3d.ZERO);
        }
        model.fixed.add(shown, Orientation.IDENTITY, Vec3d.ZERO);
        model.fixed.add(cabin, Orientation.IDENTITY, Vec3d.ZERO);

        // Each door with a hinge gets a pose. A hinge whose two points coincide (length squared
        // under 1e-12) has no axis and is left unposed.
        for (BodyLayout.Opening o : layout.openings) {
            if (o.type() != BodyLayout.Type.DOOR || o.hinge() == null) continue;
            var h = o.hinge();
            Vec3d axis = h.b().subtract(h.a());
            if (axis.lengthSquared() < 1.0e-12) continue;
            // The angle is swing x 70 degrees x clamp(doors, 0, 1); doors = 0.5 with swing 1 gives
            // 35 degrees. A missing input counts as 0, which leaves doors shut.
            model.posed.put(doorPiece(layout, o.id()), inputs -> InteriorKit.about(h.a(), axis,
                    h.swing() * Math.toRadians(70) * Math.clamp(inputs.getOrDefault("doors", 0.0), 0, 1)));
        }
        for (InteriorKit.Moving m : moving) model.posed.put(m.piece(), m.pose());

        // Mount points show as diamonds: engine names in one colour, names ending "_axle" in
        // another, the rest in a third.
        if (marks) {
            for (Map.Entry<String, Mount> e : d.mountPoints(shape).entrySet()) {
                Vec3d m = e.getValue().position();
                String name = e.getKey();
                int color = name.endsWith("_engine") || name.equals("engine_bay") || name.equals("engine")
                        ? MARK_ENGINE : name.endsWith("_axle") ? MARK_AXLE : MARK;
                model.fixed.add(diamond(0.035, color), Orientation.IDENTITY, m);
            }
            // Sample wheels appear when either end module is a car.
            if (c.family(0) == BodyModuleDesign.Family.CAR || c.family(c.modules() - 1) == BodyModuleDesign.Family.CAR)
                ghostWheels(c, model.fixed);
        }
        return model;
    }

    /** The piece number of a door: doors count from 1 in opening order, -1 if the opening is no door. */
    public static int doorPiece(BodyLayout layout, int openingId) {
        int k = 0;
        for (BodyLayout.Opening o : layout.openings) {
            if (o.type() != BodyLayout.Type.DOOR) continue;
            if (o.id() == openingId) return ++k;
            k++;
        }
        return -1;
    }

    // ------------------------------------------------------------------
    // Paint
    // ------------------------------------------------------------------

    /** Give unfinished faces the body's paint, glass its glass, and the odd part its own finish. */
    private static void finish(PartMesh m, Context c) {
        List<MeshBuilder.Quad> quads = m.quads();
        for (int i = 0; i < quads.size(); i++) {
            MeshBuilder.Quad q = quads.get(i);
            if (q.finish() != null) continue;
            int color = q.color();
            // Compared against the context glass values rather than the constants, because tint
            // and opacity change them per design.
            quads.set(i, q.withFinish(color == c.glass() || color == c.farGlass() ? Finishes.GLASS
                    : NOT_PAINT.getOrDefault(color, c.paint())));
        }
    }

    // ------------------------------------------------------------------
    // The hull, skinned from scratch
    // ------------------------------------------------------------------

    private static Cells cells(Context c) {
        BodySurface s = c.s();
        // No stations or a single station gives zero strips and an empty grid.
        int strips = Math.max(s.xs.length - 1, 0);
        // RING + 1 angles close the ring, so the last segment ends where the first begins.
        double[] v = new double[RING + 1];
        for (int k = 0; k <= RING; k++) v[k] = BodySurface.angle(k);
        Vec3d[][][] corner = new Vec3d[strips][RING][];
        Vec3d[][][] normal = new Vec3d[strips][RING][];
        Vec3d[][] face = new Vec3d[strips][RING];
        int[][] colour = new int[strips][RING];
        Finish[][] finish = new Finish[strips][RING];
        int[] module = new int[strips];

        // Each strip belongs to the module of the station it ends at, unless the strip is a sliver.
        for (int j = 0; j < strips; j++) {
            // A strip normally belongs to its front station's module. A strip 2 mm long or less
            // takes the rear station's module instead, so a sliver at a module boundary keeps its
            // neighbour's colouring.
            int i = j + 1;
            module[j] = Math.min(s.xs[i] - s.xs[i - 1] > 0.002 ? s.stations.get(i).module()
                    : s.stations.get(i - 1).module(), c.modules() - 1);
            // The reference axis for outward tests runs through the mean centroid height of the
            // strip's two stations, at z = 0.
            double axisY = 0.5 * (s.stations.get(i).centroidYM() + s.stations.get(i - 1).centroidYM());
            for (int k = 0; k < RING; k++) {
                int k1 = (k + 1) % RING;
                Vec3d[] q = {s.rings[i - 1][k], s.rings[i - 1][k1], s.rings[i][k1], s.rings[i][k]};
                // The cross product of the two diagonals gives the quad normal, even when the quad
                // is not planar.
                Vec3d n = q[2].subtract(q[0]).cross(q[3].subtract(q[1]));
                // Collapsed cells, such as those at a pointed end, keep null corners; every later
                // loop and SurfaceCut skips them.
                if (n.lengthSquared() < 1.0e-14) continue;

                Vec3d mid = q[0].add(q[1]).add(q[2]).add(q[3]).scale(0.25);
                // The normal is flipped when it points toward the axis, measured in y and z only,
                // so all face normals point out of the hull whatever the ring winding.
                if (n.dot(new Vec3d(0, mid.y() - axisY, mid.z())) < 0) n = n.scale(-1);
                corner[j][k] = q;
                face[j][k] = n.normalized();
            }
        }

        for (int j = 0; j < strips; j++) for (int k = 0; k < RING; k++) {
            Vec3d[] q = corner[j][k];
            if (q == null) continue;
            Vec3d n = face[j][k];
            Vec3d[] ns = new Vec3d[4];
            // Each corner gets its own smoothed normal, so one cell can be smooth on one edge and
            // creased on another.
            for (int p = 0; p < 4; p++) ns[p] = smooth(corner, face, strips, j, k, q[p], n);
            normal[j][k] = ns;
            Vec3d mid = q[0].add(q[1]).add(q[2]).add(q[3]).scale(0.25);
            // Colour is chosen first because skinFinish() reads it, for example to give DECK cells
            // nonskid.
            colour[j][k] = base(c, module[j], mid, n, k);
            finish[j][k] = skinFinish(c, module[j], mid, colour[j][k]);
        }

        // Per-station vertex normals average the up to four face normals that touch ring point k,
        // from strips i - 1 and i and segments k - 1 and k. End stations see only one strip. With
        // no usable face nearby the result falls back to +Y.
        Vec3d[][] vertex = new Vec3d[s.xs.length][RING];
        for (int i = 0; i < s.xs.length; i++) for (int k = 0; k < RING; k++) {
            Vec3d sum = Vec3d.ZERO;
            for (int j = i - 1; j <= i; j++) {
                if (j < 0 || j >= strips) continue;
                for (int kk = k - 1; kk <= k; kk++) {
                    Vec3d f = face[j][Math.floorMod(kk, RING)];
                    if (f != null) sum = sum.add(f);
                }
            }
            vertex[i][k] = sum.lengthSquared() > 1.0e-18 ? sum.normalized() : Vec3d.Y;
        }
        // xs is cloned so the grid's u array cannot change with the surface's own array.
        return new Cells(s.xs.clone(), v, corner, normal, colour, finish, module, vertex);
    }

    /** Average the normals of neighbouring cells sharing this corner, unless they meet at a crease. */
    private static Vec3d smooth(Vec3d[][][] corner, Vec3d[][] normal, int strips, int j, int k, Vec3d at, Vec3d own) {
        Vec3d sum = Vec3d.ZERO;
        for (int dj = -1; dj <= 1; dj++) {
            int jj = j + dj;
            if (jj < 0 || jj >= strips) continue;
            for (int dk = -1; dk <= 1; dk++) {
                int kk = Math.floorMod(k + dk, RING);
                Vec3d[] q = corner[jj][kk];
                if (q == null || normal[jj][kk].dot(own) < CREASE) continue;
                for (Vec3d v : q) if (v.subtract(at).lengthSquared() < 1.0e-12) {
                    sum = sum.add(normal[jj][kk]);
                    break;
                }
            }
        }
        // The cell's own normal always passes its own tests, so the fallback matters only if the
        // sum cancels.
        return sum.lengthSquared() > 1.0e-18 ? sum.normalized() : own;
    }

    /** The finish of a skin cell; the highlighted module shows plain paint. */
    private static Finish skinFinish(Context c, int module, Vec3d mid, int colour) {
        if (module == c.highlight()) return Finishes.PAINT;
        return switch (c.family(module)) {
            case BOAT -> colour == DECK ? Finishes.NONSKID
                    : mid.y() < c.waterline() ? Finishes.ANTIFOULING : c.paint();
            case CAR -> colour == BUMPER || colour == UNDER ? Finishes.PLASTIC : c.paint();
            case AIRCRAFT -> c.paint();
        };
    }

    // ------------------------------------------------------------------
    // Openings: one cut, then everything inside the original loop is derived from it
    // ------------------------------------------------------------------

    /** Discarding holes for the openings that pass the filter. */
    private static List<SurfaceCut.Hole> holes(List<BodyLayout.Opening> openings, Predicate<BodyLayout.Opening> open) {
        // Keeps the layout order and gives each hole its opening id, so cut results can be looked
        // up by id.
        List<SurfaceCut.Hole> out = new ArrayList<>();
        for (var o : openings) if (open.test(o)) out.add(hole(o, SurfaceCut.Kind.DISCARD));
        return out;
    }

    private static SurfaceCut.Hole hole(BodyLayout.Opening o, SurfaceCut.Kind kind) {
        return new SurfaceCut.Hole(o.id(), kind, o.parts(), o.outline());
    }

    /** Far-detail skin: only open openings are cut; doors, frames and glass are painted onto the surface. */
    private static void far(Context c, Cells cells, PartMesh out) {
        BodySurface s = c.s();
        SurfaceCut.cut(cells.grid(), holes(c.layout().openings, o -> o.type() == BodyLayout.Type.OPEN), out);

        for (var o : c.layout().openings) switch (o.type()) {
            case DOOR -> {
                seams(out, s, o, GLASS_INSET_M, DOOR_SEAM, LAYER1);
                if (c.family(Math.min(o.module(), c.modules() - 1)) != BodyModuleDesign.Family.CAR) {
                    // The handle sits 0.13 m up in x from the door's x0 edge, halfway between its
                    // lower and upper angles. Car doors are skipped here because car() places
                    // their handles along the belt.
                    double x = o.x0() + 0.13;
                    handle(out, s, o, s.point(x, 0.5 * (o.loAt(x) + o.hiAt(x))), LAYER2);
                }
            }
            case ARCH -> painted(out, s, o, 0.0, ARCH, LAYER1);
            case OPEN -> {}
            default -> {
                // Windshields and rear windows grow their frame by 25 mm, other glazed openings by
                // 20 mm; the glass itself is not grown and sits one layer higher.
                painted(out, s, o, o.type() == BodyLayout.Type.WINDSHIELD || o.type() == BodyLayout.Type.REAR_WINDOW
                        ? 0.025 : 0.02, FRAME, LAYER1);
                painted(out, s, o, 0.0, c.farGlass(), LAYER2);
            }
        }
    }

    /** Everything inside the shell: plugs in openings, cabin liner, reveals, wheel houses and bulkheads. */
    private static void near(Context c, Cells cells, PartMesh out) {
        BodyLayout l = c.layout();
        BodySurface s = c.s();

        // Pens restored at the end.
        int pens = out.tags();
        Finish pen = out.finish();
        SurfaceCut.Grid skin = cells.grid();

        // Openings that are not in a door are cut from the body.
        List<SurfaceCut.Hole> body = holes(l.openings, o -> o.door() < 0);
        var outer = SurfaceCut.cut(skin, body, out);

        // Door panels, with their windows cut out.
        List<SurfaceCut.Hole> panels = new ArrayList<>();
        // Each door's own windows are discarded from the panel, and the door outline shrunk by
        // GAP_M is kept as a plug, so a panel with its window holes is cut out of the same skin.
        for (var door : l.openings) {
            if (door.type() != BodyLayout.Type.DOOR) continue;
            for (var w : l.openings) if (w.door() == door.id()) panels.add(hole(w, SurfaceCut.Kind.DISCARD));
            var panel = door.inset(GAP_M, s);
            if (panel != null) panels.add(hole(panel, SurfaceCut.Kind.PLUG));
        }
        // Only the plugs and loops are wanted here; the remaining skin goes into a throwaway Mesh.
        var doors = SurfaceCut.cut(skin, panels, new Mesh());
        // The glass grid is the skin pushed 12 mm in, keeping the skin's outward normals, and
        // every cell is glass-coloured. Glazed openings are kept as plugs, which become the panes.
        var glass = SurfaceCut.cut(offset(cells, GLASS_INSET_M, false, i -> true, (j, face, mid) -> c.glass(), (j, face, mid) -> Finishes.GLASS),
                l.openings.stream().filter(o -> o.type().glazed()).map(o -> hole(o, SurfaceCut.Kind.PLUG)).toList(), new Mesh());

        double wall = wall(c);
        // The liner sits one wall depth inside, faces inward and exists only on strips of lined
        // modules. Its finish comes from NOT_PAINT of the lining colour, and every colour lining()
        // returns has an entry there.
        var linerGrid = offset(cells, wall, true, i -> l.lined[cells.module()[i]],
                (j, face, mid) -> lining(c, cells.module()[j], face, mid), (j, face, mid) -> NOT_PAINT.get(lining(c, cells.module()[j], face, mid)));
        out.cabin(true);
        // The same body holes cut the liner, so liner loops line up with the outer loops for the
        // jamb reveals. Cutting the door panels from the liner gives each door's inner back.
        var liner = SurfaceCut.cut(linerGrid, body, out);
        var inner = SurfaceCut.cut(linerGrid, panels, new Mesh());
        out.cabin(false);

        for (var door : l.openings) {
            if (door.type() != BodyLayout.Type.DOOR) continue;
            Vec3d centre = door.centre(s);
            // A point half a wall depth inside the skin at the door centre; the reveals use it to
            // decide which way their faces turn.
            Vec3d into = centre.subtract(s.normal(door.middle()[0], door.middle()[1]).scale(0.5 * wall));

            // The door's panel, back and door-edge reveal are tagged with the door's piece, so
            // they swing with it.
            out.piece(doorPiece(l, door.id()));
            Mesh panel = doors.plugs().get(door.id()), back = inner.plugs().get(door.id());
            if (panel != null) addAs(out, panel, out.tags());
            out.cabin(true);
            if (back != null) addAs(out, back, out.tags());
            reveal(out, doors.loops().get(door.id()), inner.loops().get(door.id()),
                    c.main()[Math.min(door.module(), c.modules() - 1)], c.paint(), p -> p.subtract(into));
            out.piece(0);
            reveal(out, outer.loops().get(door.id()), liner.loops().get(door.id()), JAMB, Finishes.DASH_PLASTIC, p -> into.subtract(p));
            out.cabin(false);
        }

        for (var o : l.openings) {
            if (!o.type().glazed()) continue;
            // Glass set in a door moves with that door's piece; other glass stays on piece 0.
            out.piece(o.door() >= 0 ? doorPiece(l, o.door()) : 0);
            Mesh pane = glass.plugs().get(o.id());
            if (pane != null) {
                // Panes are re-tagged with the tags in force while the clear flag is on, then the
                // flag is turned off again.
                int tags = out.clear(true).tags();
                for (Quad q : pane.quads()) out.quads().add(q.withTags(tags));
                out.clear(false);
            }

            // Windows in doors use the door cuts; others use the body cuts. This matches where
            // holes() placed each opening.
            var skinLoop = o.door() >= 0 ? doors.loops().get(o.id()) : outer.loops().get(o.id());
            var linerLoop = o.door() >= 0 ? inner.loops().get(o.id()) : liner.loops().get(o.id());
            Vec3d into = o.centre(s).subtract(s.normal(o.middle()[0], o.middle()[1]).scale(0.5 * wall));
            int trim = trim(c, o.module());
            out.cabin(true);
            // Two reveals per window: a rubber frame from skin to glass, then lining trim from
            // glass to liner.
            reveal(out, skinLoop, glass.loops().get(o.id()), FRAME, Finishes.RUBBER, p -> into.subtract(p));
            reveal(out, glass.loops().get(o.id()), linerLoop, trim, NOT_PAINT.get(trim), p -> into.subtract(p));
            out.cabin(false).piece(0);
        }

        // Wheel houses hang off the outer arch loops; an arch with no loop (null) is skipped
        // inside wheelHouse().
        for (var o : l.openings) if (o.type() == BodyLayout.Type.ARCH) wheelHouse(o, outer.loops().get(o.id()), out);

        out.cabin(true);
        bulkheads(c, cells, wall, out);
        // Restores the finish and tags saved on entry, ending the cabin state turned on above.
        out.pens(pen, pens);
    }

    /** How far the lining sits inside the shell. */
    private static double wall(Context c) {
        for (int i = 0; i < c.modules(); i++)
            if (c.layout().lined[i] && c.family(i) == BodyModuleDesign.Family.BOAT) return 0.04;
        return 0.05;
    }

    /**
     * Picks the liner colour from the inward normal and height. Faces whose inward normal points
     * more than 0.6 upward are floor; the rest are walls or ceiling by family.
     */
    private static int lining(Context c, int module, Vec3d inward, Vec3d mid) {
        BodyModuleDesign.Family f = c.family(module);
        if (inward.y() > 0.6) return f == BodyModuleDesign.Family.BOAT ? TEAK_SOLE
                : f == BodyModuleDesign.Family.CAR ? CARPET : AIR_CARPET;
        return switch (f) {
            case BOAT -> BOAT_INSIDE;
            // Below a car's belt line the lining is trim, above it headlining.
            case CAR -> Double.isNaN(c.layout().belt) || mid.y() > c.layout().belt ? HEADLINING : TRIM;
            case AIRCRAFT -> AIR_LINING;
        };
    }

    /**
     * The module index is clamped to the last module before its family is read.
     */
    private static int trim(Context c, int module) {
        return switch (c.family(Math.min(module, c.modules() - 1))) {
            case BOAT -> BOAT_INSIDE;
            case CAR -> TRIM;
            case AIRCRAFT -> AIR_LINING;
        };
    }

    /** The skin moved in by depth along its vertex normals; an inward grid faces the other way. */
    private static SurfaceCut.Grid offset(Cells cells, double depth, boolean inward, IntPredicate strips, CellColour colour, CellFinish finish) {
        int n = cells.corner().length;
        Vec3d[][][] corner = new Vec3d[n][RING][];
        Vec3d[][][] normal = new Vec3d[n][RING][];
        int[][] colours = new int[n][RING];
        Finish[][] finishes = new Finish[n][RING];
        for (int j = 0; j < n; j++) {
            if (!strips.test(j)) continue;
            for (int k = 0; k < RING; k++) {
                if (cells.corner()[j][k] == null) continue;
                int k1 = (k + 1) % RING;
                // Vertex normals are indexed by station, so strip j uses stations j and j + 1, in
                // the same corner order as cells().
                Vec3d[] vn = {cells.vertex()[j][k], cells.vertex()[j][k1], cells.vertex()[j + 1][k1], cells.vertex()[j + 1][k]};
                Vec3d[] q = new Vec3d[4], ns = new Vec3d[4];
                for (int p = 0; p < 4; p++) {
                    q[p] = cells.corner()[j][k][p].subtract(vn[p].scale(depth));
                    // An inward grid uses the reversed vertex normals; an outward one keeps the
                    // skin's smoothed normals.
                    ns[p] = inward ? vn[p].scale(-1) : cells.normal()[j][k][p];
                }
                corner[j][k] = q;
                normal[j][k] = ns;
                Vec3d mid = q[0].add(q[1]).add(q[2]).add(q[3]).scale(0.25);
                // The four corner normals are averaged and passed to the colour and finish
                // callbacks as the cell's facing; a zero sum falls back to +Y.
                Vec3d facing = ns[0].add(ns[1]).add(ns[2]).add(ns[3]);
                facing = facing.lengthSquared() > 1.0e-18 ? facing.normalized() : Vec3d.Y;
                colours[j][k] = colour.at(j, facing, mid);
                finishes[j][k] = finish.at(j, facing, mid);
            }
        }
        return new SurfaceCut.Grid(cells.u(), cells.v(), true, corner, normal, colours, finishes);
    }

    /** Copy another mesh's quads in with the given tags. */
    private static void addAs(PartMesh out, MeshBuilder<?> mesh, int tags) {
        // Re-tags each quad so the copies follow the mesh's current piece and cabin state.
        for (Quad q : mesh.quads()) out.quads().add(q.withTags(tags));
    }

    /** The same quad facing the other way. */
    private static Quad back(Quad q) {
        Vec3d[] n = q.normals();
        Vec3d[] ns = n == null ? null : new Vec3d[]{n[0].scale(-1), n[3].scale(-1), n[2].scale(-1), n[1].scale(-1)};
        int[] cs = q.colors() == null ? null : new int[]{q.colors()[0], q.colors()[3], q.colors()[2], q.colors()[1]};
        float[] uv = q.uv();
        float[] us = uv == null ? null : new float[]{uv[0], uv[1], uv[6], uv[7], uv[4], uv[5], uv[2], uv[3]};
        return new Quad(q.a(), q.d(), q.c(), q.b(), q.color(), q.normal().scale(-1), ns, cs, us, q.finish(), q.tags());
    }

    /** A strip joining two loops of the same length, in the given colour and finish. */
    private static void reveal(PartMesh out, SurfaceCut.Loop a, SurfaceCut.Loop b, int colour, Finish finish, Function<Vec3d, Vec3d> facing) {
        // Does nothing unless both loops exist, have the same point count and have at least 3
        // points; loops from different cuts that disagree are skipped without error.
        if (a == null || b == null || a.points().size() < 3 || a.points().size() != b.points().size()) return;
        // The finish is swapped only for this strip and then restored, so later quads are
        // unaffected.
        Finish pen = out.finish();
        out.finish(finish);
        SurfaceCut.strip(out, a, b, colour, facing);
        out.finish(pen);
    }

    /** The wheel house behind an arch: walls from the raised part of the arch loop inward, closed by a fan. */
    private static void wheelHouse(BodyLayout.Opening arch, SurfaceCut.Loop loop, PartMesh out) {
        if (loop == null || loop.points().size() < 4) return;
        List<Vec3d> p = loop.points();
        int n = p.size();
        double foot = Double.POSITIVE_INFINITY;
        for (Vec3d v : p) foot = Math.min(foot, v.y());
        boolean[] up = new boolean[n];
        for (int i = 0; i < n; i++) up[i] = p.get(i).y() > foot + 0.03;
        int start = -1;
        // A loop with no low point at all never finds a start and is skipped.
        for (int i = 0; i < n && start < 0; i++) if (up[i] && !up[Math.floorMod(i - 1, n)]) start = i;
        if (start < 0) return;
        List<Vec3d> run = new ArrayList<>();
        // Walks round from the start while points stay raised, capped at n points so a wrap-around
        // cannot loop forever.
        for (int i = start; up[i % n] && run.size() < n; i++) run.add(p.get(i % n));
        if (run.size() < 2) return;

        // Walls reach 0.3 m toward the centreline: side +1 gives dz = -0.3.
        double dz = -arch.side() * WHEEL_HOUSE_M;
        double xa = 0;
        for (Vec3d v : run) xa += v.x() / run.size();
        List<Vec3d> in = new ArrayList<>();
        for (Vec3d v : run) in.add(v.add(new Vec3d(0, 0, dz)));
        for (int i = 0; i + 1 < run.size(); i++) {
            Vec3d a = run.get(i), b = run.get(i + 1), inB = in.get(i + 1), inA = in.get(i);
            // Each wall is wound to face a point on the axle line below the run, at the loop's
            // mean x and foot height, so the walls face into the wheel opening.
            Vec3d towards = new Vec3d(xa, foot, 0.5 * (a.z() + inA.z())).subtract(a.add(b).add(inB).add(inA).scale(0.25));
            emitFlat(out, new Vec3d[]{a, b, inB, inA}, towards, WHEEL_HOUSE);
        }
        // The inner end is closed by a fan from that axle-line point, facing outward to the arch's
        // side.
        Vec3d centre = new Vec3d(xa, foot, in.get(0).z()), outward = new Vec3d(0, 0, arch.side());
        for (int i = 0; i + 1 < in.size(); i++)
            emitFlat(out, new Vec3d[]{centre, in.get(i), in.get(i + 1), centre}, outward, WHEEL_HOUSE);
    }

    /** Close both ends of every run of lined strips. */
    private static void bulkheads(Context c, Cells cells, double wall, PartMesh out) {
        int strips = cells.corner().length;
        for (int j = 0; j < strips; j++) {
            if (!c.layout().lined[cells.module()[j]]) continue;
            boolean before = j > 0 && c.layout().lined[cells.module()[j - 1]];
            boolean after = j + 1 < strips && c.layout().lined[cells.module()[j + 1]];
            if (!before) bulkhead(c, cells, j, j, wall, 1, out);
            if (!after) bulkhead(c, cells, j, j + 1, wall, -1, out);
        }
    }

    /** A flat fan closing the liner at one station. */
    private static void bulkhead(Context c, Cells cells, int strip, int station, double wall, int facing, PartMesh out) {
        BodySurface s = c.s();
        Vec3d[] ring = new Vec3d[RING];
        Vec3d centre = Vec3d.ZERO;
        for (int k = 0; k < RING; k++) {
            ring[k] = s.rings[station][k].subtract(cells.vertex()[station][k].scale(wall))
                    .add(new Vec3d(0.01 * facing, 0, 0));
            centre = centre.add(ring[k].scale(1.0 / RING));
        }
        int colour = trim(c, cells.module()[strip]);
        Vec3d n = new Vec3d(facing, 0, 0);
        for (int k = 0; k < RING; k++)
            emitFlat(out, new Vec3d[]{centre, ring[k], ring[(k + 1) % RING], centre}, n, colour);
    }

    /** A band over an opening, grown by grow on every side, lying on the skin. */
    private static void painted(PartMesh out, BodySurface s, BodyLayout.Opening o, double grow, int colour, double lift) {
        // The grown band keeps within the body's ends in x and grows sideways by grow in metres,
        // converted to an angle through BodyLayout.speed.
        double x0 = Math.max(o.x0() - grow, s.rear()), x1 = Math.min(o.x1() + grow, s.front());
        double widest = 0;
        for (int r = 0; r < o.xs().length; r++) widest = Math.max(widest, o.hi()[r] - o.lo()[r]);
        // Rows are spaced about 7 cm with at least 3, columns follow the widest angular span: 0.5
        // m of x gives ceil(7.14) = 8 rows, and a widest span of 0.8 gives ceil(4.8) = 5 columns,
        // inside the 2..12 clamp.
        int rows = Math.max(3, (int) Math.ceil((x1 - x0) / 0.07));
        int cols = Math.clamp((int) Math.ceil(widest * 0.6 / 0.1), 2, 12);
        DoubleUnaryOperator lo = x -> {
            // x is clamped to the opening's own range, so the grown ends reuse the edge angles.
            x = Math.clamp(x, o.x0(), o.x1());
            double t = o.loAt(x);
            return t - grow / BodyLayout.speed(s, x, t);
        };
        DoubleUnaryOperator hi = x -> {
            x = Math.clamp(x, o.x0(), o.x1());
            double t = o.hiAt(x);
            return t + grow / BodyLayout.speed(s, x, t);
        };
        patch(out, s, x0, x1, rows, cols, lo, hi, colour, lift);
    }

    /** Thin bands along all four edges of a door. */
    private static void seams(PartMesh out, BodySurface s, BodyLayout.Opening o, double width, int colour, double lift) {
        // Four bands of the given width, one each along the lower and upper edges and across the
        // two x ends; rows are spaced about 5 cm. A band that would overlap the far edge is capped
        // at it.
        int rows = Math.max(3, (int) Math.ceil((o.x1() - o.x0()) / 0.05));
        var lo = (DoubleUnaryOperator) o::loAt;
        var hi = (DoubleUnaryOperator) o::hiAt;
        patch(out, s, o.x0(), o.x1(), rows, 1, lo,
                x -> Math.min(o.hiAt(x), o.loAt(x) + width / BodyLayout.speed(s, x, o.loAt(x))), colour, lift);
        patch(out, s, o.x0(), o.x1(), rows, 1,
                x -> Math.max(o.loAt(x), o.hiAt(x) - width / BodyLayout.speed(s, x, o.hiAt(x))), hi, colour, lift);
        patch(out, s, o.x0(), o.x0() + width, 1, 6, lo, hi, colour, lift);
        patch(out, s, o.x1() - width, o.x1(), 1, 6, lo, hi, colour, lift);
    }

    /**
     * A chrome strip 15 cm long in x, centred on the given point, with a half-width of 17.5 mm
     * converted to an angle at that point.
     */
    private static void handle(PartMesh out, BodySurface s, BodyLayout.Opening door, Vec3d at, double lift) {
        double x = at.x();
        double t = s.sideAngle(x, at.y(), door.side() > 0);
        double dt = 0.0175 / BodyLayout.speed(s, x, t);
        patch(out, s, x - 0.075, x + 0.075, 4, 1, u -> t - dt, u -> t + dt, CHROME, lift);
    }

    /** How much a closed car end rolls back, in metres. */
    static double rollOver(Context c, int station) {
        BodyShape.Station st = c.s().stations.get(station);
        int module = Math.min(st.module(), c.modules() - 1);
        if (c.family(module) != BodyModuleDesign.Family.CAR || c.module(module).open() || st.areaM2() < 0.05) return 0;
        // A 1.6 m wide, 1.2 m tall end gives 0.18 x 0.8 = 0.144, which the cap cuts to 0.09.
        return Math.min(0.09, 0.18 * Math.min(0.5 * st.widthM(), st.topM() - st.bottomM()));
    }

    /** Close an end station with a fan, rounded over first on closed car ends. */
    private static void cap(Context c, PartMesh out, int station, int sign) {
        BodyShape.Station st = c.s().stations.get(station);
        // Ends with almost no area need no cap.
        if (st.areaM2() < 1.0e-4) return;

        Vec3d[] ring = c.s().rings[station];
        Vec3d centre = new Vec3d(st.xM(), st.centroidYM(), 0);
        Vec3d n = new Vec3d(sign, 0, 0);
        int module = Math.min(st.module(), c.modules() - 1);
        // When there is a roll-over, five rings bend the edge through a quarter circle of radius f
        // before the flat fan.
        double f = rollOver(c, station);
        if (f > 0) {
            final int steps = 5;
            Vec3d[] inward = new Vec3d[RING];
            for (int k = 0; k < RING; k++) {
                // The inward direction points from each ring point toward the centreline at the
                // centroid height, ignoring x.
                Vec3d d = new Vec3d(0, centre.y() - ring[k].y(), -ring[k].z());
                inward[k] = d.lengthSquared() > 1.0e-12 ? d.normalized() : Vec3d.Y;
            }
            Vec3d[] prev = ring;
            for (int m = 1; m <= steps; m++) {
                double a = Math.PI / 2 * (m - 1) / steps, b = Math.PI / 2 * m / steps;
                Vec3d[] next = new Vec3d[RING];
                for (int k = 0; k < RING; k++)
                    next[k] = ring[k].add(inward[k].scale(f * (1 - Math.cos(b)))).add(n.scale(f * Math.sin(b)));
                for (int k = 0; k < RING; k++) {
                    int k1 = (k + 1) % RING;
                    Vec3d a0 = prev[k], a1 = prev[k1], b1 = next[k1], b0 = next[k];
                    Vec3d na = inward[k].scale(-Math.cos(a)).add(n.scale(Math.sin(a)));
                    Vec3d nb = inward[k1].scale(-Math.cos(a)).add(n.scale(Math.sin(a)));
                    Vec3d nc = inward[k1].scale(-Math.cos(b)).add(n.scale(Math.sin(b)));
                    Vec3d nd = inward[k].scale(-Math.cos(b)).add(n.scale(Math.sin(b)));
                    Vec3d face = na.add(nb).add(nc).add(nd).normalized();
                    // On an open module, quads above the sill are skipped so the cockpit stays
                    // open; a closed module's sill is infinite.
                    if (Math.max(a0.y(), a1.y()) > c.sill()[module] + 1.0e-6) continue;
                    emit(out, new Vec3d[]{a0, a1, b1, b0}, new Vec3d[]{na, nb, nc, nd},
                            base(c, module, a0.add(b1).scale(0.5), face, k), face);
                }
                prev = next;
            }
            ring = prev;
            centre = centre.add(n.scale(f));
        }
        for (int k = 0; k < RING; k++) {
            Vec3d a = ring[k], b = ring[(k + 1) % RING];
            if (Math.max(a.y(), b.y()) > c.sill()[module] + 1.0e-6) continue;
            Vec3d mid = centre.add(a).add(b).scale(1.0 / 3.0);
            emit(out, new Vec3d[]{centre, a, b, centre}, new Vec3d[]{n, n, n, n}, base(c, module, mid, n, k), n);
        }
    }

    /** How many ring rows from the bottom of an end lie below the bumper line. */
    private static int bumperRows(Context c, boolean front) {
        Vec3d[] ring = c.s().rings[front ? c.s().xs.length - 1 : 0];
        double limit = c.bottom() + (front ? 0.42 : 0.45);
        int rows = 0;
        while (rows < 32 && 0.5 * (ring[rows].y() + ring[rows + 1].y()) < limit) rows++;
        return rows;
    }

    /** The colour of a skin cell: the highlighted module in marker colour, otherwise deck, lower paint,
     *  bumpers, stripes or the module's paint. */
    private static int base(Context c, int module, Vec3d mid, Vec3d n, int segment) {
        if (module == c.highlight()) return -23238;
        int k = segment < RING / 2 ? segment : RING - 1 - segment;
        return switch (c.family(module)) {
            case BOAT -> {
                // Boat tests in order: up-facing cells (normal y above 0.65) at least 12 cm above
                // the waterline are deck, cells below the waterline take the lower colour, and
                // stripes are drawn only more than 5 cm above it.
                if (n.y() > 0.65 && mid.y() > c.waterline() + 0.12) yield DECK;
                if (mid.y() < c.waterline()) yield c.lower();
                int stripe = mid.y() > c.waterline() + 0.05 ? stripe(c, BodyModuleDesign.Family.BOAT, k) : 0;
                yield stripe != 0 ? stripe : c.main()[module];
            }
            case CAR -> {
                // Car tests in order: steeply down-facing cells are underside; cells within 16 cm
                // of the nose and below the front bumper line are bumper, unless the front layout
                // has its own bumper; the same test at the tail has no such exception.
                if (n.y() < -0.55) yield UNDER;
                boolean bumper = c.front().face() != null && c.front().face().bumper();
                if (!bumper && mid.x() > c.s().front() - 0.16 && k < bumperRows(c, true)) yield BUMPER;
                if (mid.x() < c.s().rear() + 0.16 && k < bumperRows(c, false)) yield BUMPER;
                // Then a lower band 15 cm above the body bottom, then stripes, and finally roof
                // cells (normal y above 0.8) on a passenger cell take the accent colour.
                if (mid.y() < c.bottom() + 0.15) yield c.lower();
                int stripe = stripe(c, BodyModuleDesign.Family.CAR, k);
                yield stripe != 0 ? stripe
                        : n.y() > 0.8 && c.module(module).kind() == BodyModuleDesign.Kind.PASSENGER_CELL
                        ? c.accent() : c.main()[module];
            }
            case AIRCRAFT -> {
                // Aircraft: the lowest eight folded rows on each side take the lower colour.
                if (k < RING / 8) yield c.lower();
                int stripe = stripe(c, BodyModuleDesign.Family.AIRCRAFT, k);
                yield stripe != 0 ? stripe : c.main()[module];
            }
        };
    }

    /** The stripe colour of ring row k, or 0 for none. */
    private static int stripe(Context c, BodyModuleDesign.Family f, int k) {
        // AUTO resolves to CHEAT on aircraft and to NONE elsewhere; boats under AUTO get a
        // waterline band from boatHull() instead.
        BodySettingsDesign.Stripes kind = c.stripes() == BodySettingsDesign.Stripes.AUTO
                ? f == BodyModuleDesign.Family.AIRCRAFT ? BodySettingsDesign.Stripes.CHEAT : BodySettingsDesign.Stripes.NONE : c.stripes();
        int row = switch (f) {
            case BOAT -> 18;
            case CAR -> 12;
            case AIRCRAFT -> 15;
        };
        // Under AUTO the stripe uses the accent colour, otherwise the designer's stripe colour,
        // which context() already defaults to the accent.
        int accent = c.stripes() == BodySettingsDesign.Stripes.AUTO ? c.accent() : c.stripe();
        return switch (kind) {
            case AUTO, NONE -> 0;
            case SIDE -> k == row ? accent : 0;
            case TWIN -> k == row - 1 || k == row + 1 ? accent : 0;
            // CHEAT paints a pin line one row below the main row and the accent on the main row
            // and the row above: an aircraft with k = 14 gets AIR_PIN, and k = 15 or 16 get the
            // accent.
            case CHEAT -> k == row - 1 ? AIR_PIN : k == row || k == row + 1 ? accent : 0;
        };
    }

    /** One quad, wound to face n0. */
    private static void emit(PartMesh out, Vec3d[] q, Vec3d[] n, int color, Vec3d n0) {
        // Every vertex gets the same colour.
        int[] colors = {color, color, color, color};
        // If the diagonal cross product points away from n0, the quad is emitted in reverse order
        // (0, 3, 2, 1), with the normals reordered to match.
        if (q[2].subtract(q[0]).cross(q[3].subtract(q[1])).dot(n0) >= 0)
            out.quad(q[0], q[1], q[2], q[3], n, colors);
        else out.quad(q[0], q[3], q[2], q[1], new Vec3d[]{n[0], n[3], n[2], n[1]}, colors);
    }

    private static void emitFlat(PartMesh out, Vec3d[] q, Vec3d n, int color) {
        emit(out, q, new Vec3d[]{n, n, n, n}, color, n);
    }

    /** A grid of quads on the skin between the angles lo(x) and hi(x), lifted off it by lift. */
    private static void patch(PartMesh out, BodySurface s, double x0, double x1, int rows, int cols,
                              DoubleUnaryOperator lo, DoubleUnaryOperator hi,
                              int color, double lift) {
        // An empty x range or a zero row or column count draws nothing.
        if (x1 <= x0 || rows < 1 || cols < 1) return;
        Vec3d[][] p = new Vec3d[rows + 1][cols + 1], n = new Vec3d[rows + 1][cols + 1];
        boolean[] some = new boolean[rows + 1];
        for (int r = 0; r <= rows; r++) {
            // Samples (rows + 1) x (cols + 1) points on the skin. A row whose hi is not above lo
            // collapses to a single line of points.
            double x = x0 + (x1 - x0) * r / rows, a = lo.applyAsDouble(x), b = hi.applyAsDouble(x);
            some[r] = b > a + 1.0e-9;
            if (!some[r]) b = a;
            for (int q = 0; q <= cols; q++) {
                double t = a + (b - a) * q / cols;
                Vec3d nn = s.normal(x, t);
                n[r][q] = nn;
                p[r][q] = s.point(x, t).add(nn.scale(lift));
            }
        }
        for (int r = 0; r < rows; r++) {
            // Quads between two collapsed rows are skipped, as are quads that degenerate to a
            // line.
            if (!some[r] && !some[r + 1]) continue;
            for (int q = 0; q < cols; q++) {
                Vec3d[] quad = {p[r][q], p[r][q + 1], p[r + 1][q + 1], p[r + 1][q]};
                if (quad[2].subtract(quad[0]).cross(quad[3].subtract(quad[1])).lengthSquared() < 1.0e-16) continue;
                Vec3d[] ns = {n[r][q], n[r][q + 1], n[r + 1][q + 1], n[r + 1][q]};
                emit(out, quad, ns, color, ns[0].add(ns[1]).add(ns[2]).add(ns[3]));
            }
        }
    }

    /** A band between two heights on one side of the skin. */
    private static void sideBand(PartMesh out, BodySurface s, boolean starboard, double x0, double x1, int rows,
                                 int cols, DoubleUnaryOperator low, DoubleUnaryOperator high,
                                 int color, double lift) {
        // Converts the two heights into angles on the chosen side and orders them, so low and high
        // may cross the angle direction either way. When high is not above low both ends collapse
        // and patch() leaves that row empty.
        var lo = (DoubleUnaryOperator) x -> {
            double yl = low.applyAsDouble(x), yh = high.applyAsDouble(x);
            double a = s.sideAngle(x, yl, starboard);
            return yh <= yl ? a : Math.min(a, s.sideAngle(x, yh, starboard));
        };
        var hi = (DoubleUnaryOperator) x -> {
            double yl = low.applyAsDouble(x), yh = high.applyAsDouble(x);
            double a = s.sideAngle(x, yl, starboard);
            return yh <= yl ? a : Math.max(a, s.sideAngle(x, yh, starboard));
        };
        patch(out, s, x0, x1, rows, cols, lo, hi, color, lift);
    }

    /** A flat rectangle with rounded corners, facing along x. */
    private static void flatBox(PartMesh out, double x, int sign, double zc, double yc, double hw, double hh, double r, int color) {
        // The corner radius is limited to the smaller half-extent. Each corner adds five rim
        // points at 22.5-degree steps over 90 degrees, 20 in all, and the straight edges are the
        // gaps between corners.
        r = Math.min(r, Math.min(hw, hh));
        List<Vec3d> rim = new ArrayList<>();
        double[][] corners = {{hw - r, hh - r, 0}, {-(hw - r), hh - r, 90}, {-(hw - r), -(hh - r), 180}, {hw - r, -(hh - r), 270}};
        for (double[] k : corners)
            for (int a = 0; a <= 4; a++) {
                double ang = Math.toRadians(k[2] + 22.5 * a);
                rim.add(new Vec3d(x, yc + k[1] + r * Math.sin(ang), zc + k[0] + r * Math.cos(ang)));
            }
        // A fan from the centre, every triangle facing the sign of x.
        Vec3d centre = new Vec3d(x, yc, zc), n = new Vec3d(sign, 0, 0);
        for (int i = 0; i < rim.size(); i++)
            emitFlat(out, new Vec3d[]{centre, rim.get(i), rim.get((i + 1) % rim.size()), centre}, n, color);
    }

    // ------------------------------------------------------------------
    // Modules
    // ------------------------------------------------------------------

    private static void aircraft(Context c, int i, PartMesh out) {
        BodySurface s = c.s();
        BodyModuleDesign m = c.module(i);
        // Aircraft details: a seam ring at a closed module's rear where another aircraft module
        // follows, and a mast on closed cabins.
        double front = c.shape().moduleFrontX(i), rear = c.shape().moduleRearX(i), len = front - rear;
        // A seam where this module meets the next aircraft module.
        if (i + 1 < c.modules() && c.family(i + 1) == BodyModuleDesign.Family.AIRCRAFT && !m.open())
            patch(out, s, rear - LAYER1, rear + LAYER1, 1, 64, x -> 0, x -> Math.PI * 2, SEAM, LAYER1);
        // An antenna mast on top of a closed cabin.
        if (m.kind() == BodyModuleDesign.Kind.CABIN && !m.open()) {
            double x = rear + 0.2 * len;
            // The mast stands at 85% of the module length toward the front, at ring angle pi, 24
            // mm square and rising 0.32 m.
            Vec3d mast = s.point(front - 0.15 * len, Math.PI);
            out.box(mast.add(new Vec3d(-0.012, -0.01, -0.012)), mast.add(new Vec3d(0.012, 0.32, 0.012)), ANTENNA);
        }
    }

    /** Boat trim: a waterline band, rub rails, cleats and a bow rail. */
    private static void boatHull(Context c, PartMesh out) {
        // A waterline of -infinity, or NaN (the negated test catches both), means there is no boat
        // trim to add.
        if (!(c.waterline() > Double.NEGATIVE_INFINITY)) return;
        BodySurface s = c.s();
        double x0 = Double.POSITIVE_INFINITY, x1 = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < c.modules(); i++)
            if (c.family(i) == BodyModuleDesign.Family.BOAT) {
                x0 = Math.min(x0, c.shape().moduleRearX(i));
                x1 = Math.max(x1, c.shape().moduleFrontX(i));
            }
        // Boat trim spans only the x range of boat modules; with none the range stays empty.
        if (!(x1 > x0)) return;
        double wl = c.waterline();
        // The stations that cross the waterline.
        double bx0 = Double.POSITIVE_INFINITY, bx1 = Double.NEGATIVE_INFINITY;
        for (var st : s.stations) {
            if (st.xM() < x0 - 1.0e-6 || st.xM() > x1 + 1.0e-6) continue;
            // A station crosses the waterline when its bottom lies more than 3 cm below it and its
            // top more than 6 cm above it; the band runs between the first and last such stations.
            if (st.bottomM() < wl - 0.03 && st.topM() > wl + 0.06) {
                bx0 = Math.min(bx0, st.xM());
                bx1 = Math.max(bx1, st.xM());
            }
        }
        for (boolean starboard : new boolean[]{false, true}) {
            // With automatic stripes, an accent band along the waterline.
            if (bx1 > bx0 && c.stripes() == BodySettingsDesign.Stripes.AUTO)
                sideBand(out, s, starboard, bx0, bx1, Math.max(4, (int) Math.ceil((bx1 - bx0) / 0.06)), 2,
                        x -> wl - 0.025, x -> wl + 0.045, c.accent(), LAYER1);
            List<Vec3d> rail = new ArrayList<>();
            for (int j = 0; j < s.xs.length; j++) {
                var st = s.stations.get(j);
                if (st.xM() < x0 - 1.0e-6 || st.xM() > x1 + 1.0e-6) continue;
                // The rub rail runs 3.5 cm under the top or the sill, whichever is lower, lifted
                // 12 mm off the skin along the normal; starboard uses the mirrored angle 2 pi - t.
                double y = Math.min(st.topM(), c.sill()[Math.min(st.module(), c.modules() - 1)]) - 0.035;
                double t = s.portAngleAt(j, y);
                if (starboard) t = 2 * Math.PI - t;
                rail.add(s.hit(j, t).add(s.normal(st.xM(), t).scale(0.012)));
            }
            if (rail.size() >= 2) out.tube(rail, 0.028, 8, RUB_RAIL);
        }

        // A pair of cleats near each end of a closed boat deck.
        for (double x : new double[]{x1 - 0.45, x0 + 0.3}) {
            // Cleats sit 0.45 m from the front and 0.3 m from the rear of the boat span, but only
            // where a closed boat module covers that x.
            int i = moduleAt(c, x);
            if (i < 0 || c.module(i).open() || c.family(i) != BodyModuleDesign.Family.BOAT) continue;
            double z = 0.22 * s.width(x);
            // The cleats go at 22% of the width out from the centreline, 1 mm above the deck
            // height found by deckAt().
            double y = deckAt(s, x, z) + 0.001;
            for (int side : new int[]{-1, 1})
                Details.place(out, DetailKit.Part.CLEAT, new Vec3d(x, y, side * z), Vec3d.Y, Vec3d.X, 0.2, 1, true);
        }
        bowRail(c, out, x0, x1);
    }

    /** A stainless rail round the bow of a closed boat deck. */
    private static void bowRail(Context c, PartMesh out, double x0, double x1) {
        BodySurface s = c.s();
        // The rail stops 10 cm short of the front and reaches back at most 1.6 m or 30% of the
        // boat length, never nearer than 20 cm to its rear: a 0..6 m boat gives tip 5.9 and back
        // 5.9 - 1.6 = 4.3.
        double tip = x1 - 0.1;
        double back = Math.max(x0 + 0.2, tip - Math.min(1.6, 0.3 * (x1 - x0)));
        double h = 0.5;
        int module = moduleAt(c, 0.5 * (back + tip));
        // The rail needs more than 0.5 m of run, with both its midpoint and its back end in the
        // same closed boat module.
        if (tip - back <= 0.5 || module < 0 || c.module(module).open()
                || c.family(module) != BodyModuleDesign.Family.BOAT || moduleAt(c, back) != module) return;
        int n = 8;
        List<Vec3d> rail = new ArrayList<>();
        List<Vec3d> feet = new ArrayList<>();
        for (int side : new int[]{-1, 1}) for (int k = 0; k <= n; k++) {
            // The starboard pass skips k = 0, so the point at the tip is not repeated; 17 points
            // run from the port back, to the tip, to the starboard back.
            if (side > 0 && k == 0) continue;
            double f = side < 0 ? (double) k / n : 1 - (double) k / n;
            double x = back + (tip - back) * f;
            // The inset from the hull edge is 6 cm, and the rail narrows toward the tip by 1 -
            // 0.6f³, to 40% at the tip.
            double z = side * Math.max(0, 0.5 * s.width(x) - 0.06) * (1 - 0.6 * f * f * f);
            Vec3d foot = new Vec3d(x, deckAt(s, x, z), z);
            rail.add(foot.add(new Vec3d(0, h, 0)));
            // Every fourth point is a foot: k = 0, 4 and 8 on port and k = 4 and 8 on starboard,
            // five stanchions in all.
            if (k % 4 == 0) feet.add(foot);
        }
        int tags = out.tags();
        Finish pen = out.finish();
        out.finish(Finishes.STAINLESS);
        // Finer tubes for the near levels, coarser for the far one.
        for (int[] lv : new int[][]{{0, 1, 8}, {2, 2, 4}}) {
            out.levels(lv[0], lv[1]);
            out.tube(rail, 0.0125, lv[2], CLEAT);
            for (Vec3d f : feet) out.cylinder(f, f.add(new Vec3d(0, h, 0)), 0.011, 0.011, lv[2], CLEAT);
        }
        out.pens(pen, tags);
    }

    /** The height of the upper skin at station x where its half-breadth is z. */
    private static double deckAt(BodySurface s, double x, double z) {
        // Bisects the ring angle between pi/2 and pi for the point whose half-breadth matches z,
        // assuming half-breadth shrinks along that range. If the skin at pi/2 is already narrower
        // than z, its height is returned.
        double lo = Math.PI / 2, hi = Math.PI, target = Math.abs(z);
        if (Math.abs(s.point(x, lo).z()) < target) return s.point(x, lo).y();
        // Thirty halvings shrink the pi/2 interval to about 1.5e-9 rad.
        for (int it = 0; it < 30; it++) {
            double t = 0.5 * (lo + hi);
            if (Math.abs(s.point(x, t).z()) > target) lo = t; else hi = t;
        }
        return s.point(x, lo).y();
    }

    /**
     * Returns the first module whose x range contains x, with 1e-9 tolerance, so at a shared
     * boundary the lower index wins; -1 outside every module.
     */
    private static int moduleAt(Context c, double x) {
        for (int i = 0; i < c.modules(); i++)
            if (x >= c.shape().moduleRearX(i) - 1.0e-9 && x <= c.shape().moduleFrontX(i) + 1.0e-9) return i;
        return -1;
    }

    /** The inside of an open module: floor, side walls, capping along the sill, bulkheads and, on a boat,
     *  a windscreen. */
    private static void open(Context c, int i, PartMesh out) {
        BodySurface s = c.s();
        double front = c.shape().moduleFrontX(i), rear = c.shape().moduleRearX(i);
        double sill = c.sill()[i];
        List<Integer> idx = new ArrayList<>();
        double low = Double.POSITIVE_INFINITY;
        for (int j = 0; j < s.xs.length; j++) {
            if (s.xs[j] < rear - 1.0e-6 || s.xs[j] > front + 1.0e-6) continue;
            idx.add(j);
            low = Math.min(low, s.stations.get(j).bottomM());
        }
        // Skipped with fewer than two stations, or when the sill is within 10 cm of the lowest
        // bottom.
        if (idx.size() < 2 || sill <= low + 0.1) return;

        // The floor sits 45 cm below the sill but at least 12 cm above the bottom, and never
        // closer than 5 cm to the sill: low 0 and sill 1.0 give 0.55; low 0 and sill 0.3 give
        // 0.12.
        double floor = Math.min(Math.max(low + 0.12, sill - 0.45), sill - 0.05);
        boolean boat = c.family(i) == BodyModuleDesign.Family.BOAT;
        int wall = boat ? BOAT_INSIDE : DARK_INSIDE;
        int sole = boat ? BOAT_SOLE : DARK_SOLE;

        // Floor across, and a wall on each side from floor to sill.
        for (int a = 0; a + 1 < idx.size(); a++) {
            int j0 = idx.get(a), j1 = idx.get(a + 1);
            // Station pairs closer than 0.1 mm get no floor or walls.
            if (s.xs[j1] - s.xs[j0] < 1.0e-4) continue;
            double f0 = s.portAngleAt(j0, floor), f1 = s.portAngleAt(j1, floor);
            double g0 = s.portAngleAt(j0, sill), g1 = s.portAngleAt(j1, sill);
            Vec3d p0 = s.hit(j0, f0), p1 = s.hit(j1, f1);
            // The floor spans from the port hit point to its mirror, facing up.
            emitFlat(out, new Vec3d[]{p0, mirror(p0), mirror(p1), p1}, Vec3d.Y, sole);
            for (boolean starboard : new boolean[]{false, true}) for (int r = 0; r < 3; r++) {
                Vec3d[] q = {inner(s, j0, f0 + (g0 - f0) * r / 3, starboard),
                        inner(s, j0, f0 + (g0 - f0) * (r + 1) / 3, starboard),
                        inner(s, j1, f1 + (g1 - f1) * (r + 1) / 3, starboard),
                        inner(s, j1, f1 + (g1 - f1) * r / 3, starboard)};
                // The walls are split into three rows so they follow the hull curve between the
                // floor and sill angles, each point moved 20 mm inboard.
                emitFlat(out, q, new Vec3d(0, 0, starboard ? -1 : 1), wall);
            }
        }

        // The sill capping takes the module's paint and runs 1 cm inboard of the skin.
        int capping = c.main()[i];
        for (boolean starboard : new boolean[]{false, true}) {
            List<Vec3d> path = new ArrayList<>();
            for (int j : idx) {
                double t = s.portAngleAt(j, sill);
                Vec3d p = s.hit(j, starboard ? 2 * Math.PI - t : t);
                path.add(p.add(new Vec3d(0, 0, -Math.signum(p.z()) * 0.01)));
            }
            out.tube(path, 0.03, 8, capping);
        }

        // Bulkheads against closed neighbouring modules; a boat also gets a windscreen.
        if (i > 0 && !c.module(i - 1).open()) bulkhead(c, idx.get(idx.size() - 1), floor, out, wall);
        if (i + 1 < c.modules() && !c.module(i + 1).open()) bulkhead(c, idx.get(0), floor, out, wall);
        if (boat && i > 0 && !c.module(i - 1).open()) windscreen(c, front, sill, out);
    }

    private static Vec3d mirror(Vec3d p) { return new Vec3d(p.x(), p.y(), -p.z()); }

    /** A skin point moved 20 mm toward the centreline, mirrored for starboard. */
    private static Vec3d inner(BodySurface s, int j, double t, boolean starboard) {
        // starboard reflects the port point through z = 0, then the 20 mm step is taken toward z =
        // 0 on whichever side the point lies.
        Vec3d p = s.hit(j, t);
        if (starboard) p = mirror(p);
        return p.add(new Vec3d(0, 0, -Math.signum(p.z()) * 0.02));
    }

    /** Close the ring above the floor at one station, facing both ways. */
    private static void bulkhead(Context c, int station, double floor, PartMesh out, int color) {
        Vec3d[] ring = c.s().rings[station];
        List<Vec3d> poly = new ArrayList<>();
        for (int k = 0; k < RING; k++) {
            Vec3d a = ring[k], b = ring[(k + 1) % RING];
            boolean ain = a.y() >= floor, bin = b.y() >= floor;
            if (ain) poly.add(a);
            if (ain != bin) {
                double t = (floor - a.y()) / (b.y() - a.y());
                poly.add(a.add(b.subtract(a).scale(t)));
            }
        }
        // A ring lying wholly below the floor leaves fewer than three points and is skipped.
        if (poly.size() < 3) return;
        Vec3d centre = Vec3d.ZERO;
        for (Vec3d v : poly) centre = centre.add(v.scale(1.0 / poly.size()));
        for (int k = 0; k < poly.size(); k++) {
            Vec3d[] q = {centre, poly.get(k), poly.get((k + 1) % poly.size()), centre};
            emitFlat(out, q, Vec3d.X, color);
            emitFlat(out, q, Vec3d.X.scale(-1), color);
        }
    }

    /** A glass screen at the front of an open boat module, with a chrome rail along the top and both ends. */
    private static void windscreen(Context c, double x, double sill, PartMesh out) {
        BodySurface s = c.s();
        // The screen stands 4 cm ahead of the module front.
        double xb = x + 0.04;
        double deck = s.top(xb);
        // Its sides start 6 cm below the deck, but at least 2 cm above the sill; when deck and
        // sill are within 4 cm, 4 cm below the deck instead. Deck 1.0 and sill 0.9 give 0.94; deck
        // 0.93 and sill 0.9 give 0.89.
        double side = Math.max(sill + 0.02, deck - 0.06);
        if (deck - sill < 0.04) side = deck - 0.04;
        double ta = s.portAngle(xb, side);
        int cols = 16;
        List<Vec3d> bottom = new ArrayList<>(), top = new ArrayList<>();
        for (int q = 0; q <= cols; q++) {
            // The base runs over the top of the ring between the side angle and its mirror, 2 pi -
            // ta, in 16 columns.
            double t = ta + (2 * Math.PI - 2 * ta) * q / cols;
            Vec3d p = s.point(xb, t);
            bottom.add(p);
            // The top edge leans 20 cm aft, rises 34 cm, and is drawn in to 90% of the base width.
            top.add(new Vec3d(p.x() - 0.2, p.y() + 0.34, p.z() * 0.9));
        }
        // The glass quads are drawn with the clear flag on; the chrome rails after it are not.
        out.clear(true);
        for (int q = 0; q < cols; q++) {
            Vec3d[] quad = {bottom.get(q), bottom.get(q + 1), top.get(q + 1), top.get(q)};
            Vec3d n = quad[2].subtract(quad[0]).cross(quad[3].subtract(quad[1]));
            emitFlat(out, quad, n, c.glass());
        }
        out.clear(false);
        out.tube(top, 0.015, 6, CHROME);
        out.tube(List.of(bottom.get(0), top.get(0)), 0.015, 6, CHROME);
        out.tube(List.of(bottom.get(cols), top.get(cols)), 0.015, 6, CHROME);
    }

    // ------------------------------------------------------------------
    // Car details
    // ------------------------------------------------------------------

    private static void car(Context c, PartMesh out) {
        // Runs if any module is a car; it adds the nose, the arch bands, and, when there is a belt
        // line, the chrome belt strips, handles and mirrors.
        boolean car = false;
        for (int i = 0; i < c.modules(); i++) if (c.family(i) == BodyModuleDesign.Family.CAR) car = true;
        if (!car) return;
        BodySurface s = c.s();

        // A resolved front layout supplies the nose panels; otherwise a plain grille recess is
        // drawn.
        if (c.front().resolved() != null) front(c, out); else grille(c, out);

        // A dark band round each wheel arch.
        double r = c.d().settings().archRadiusM();
        for (Vec3d axle : BodyLayout.axles(c.d(), c.shape())) {
            double xa = axle.x(), yc = axle.y();
            // Each arch band runs between circles of radius r and r + 2.5 cm about the axle, 2 cm
            // past the arch at each end; past the circles both heights fall to the axle height and
            // those rows come out empty.
            for (boolean starboard : new boolean[]{false, true})
                sideBand(out, s, starboard, xa - r - 0.02, xa + r + 0.02, 24, 1,
                        x -> yc + Math.sqrt(Math.max(0, r * r - (x - xa) * (x - xa))),
                        x -> yc + Math.sqrt(Math.max(0, Math.pow(r + 0.025, 2.0) - (x - xa) * (x - xa))),
                        BUMPER, LAYER1);
        }

        BodyLayout l = c.layout();
        double belt = l.belt;
        if (Double.isNaN(belt)) return;
        // The belt trim runs over the span of the side windows, 6 cm past each end.
        double gx0 = Double.POSITIVE_INFINITY, gx1 = Double.NEGATIVE_INFINITY;
        for (var o : l.openings) if (o.type() == BodyLayout.Type.SIDE_WINDOW) {
            gx0 = Math.min(gx0, o.x0());
            gx1 = Math.max(gx1, o.x1());
        }
        if (!(gx1 > gx0)) return;

        Finish pen = out.finish();
        int pens = out.tags();
        for (int side : new int[]{-1, 1}) {
            boolean starboard = side > 0;
            List<BodyLayout.Opening> doors = new ArrayList<>();
            for (var o : l.openings) if (o.type() == BodyLayout.Type.DOOR && o.side() == side) doors.add(o);
            doors.sort((a, b) -> Double.compare(a.x0(), b.x0()));

            double x = gx0 - 0.06;
            for (var door : doors) {
                // Before each door the body-side belt runs up to one gap short of it; the door's
                // own piece is drawn separately.
                if (door.x0() > x) belt(out, s, starboard, x, door.x0() - GAP_M, belt);
                // Handles sit 16 cm from the door's x0 edge and 7 cm below the belt.
                double hx = door.x0() + 0.16;
                Vec3d handleAt = s.point(hx, s.sideAngle(hx, belt - 0.07, starboard));

                // The finest level moves with the door; the coarser levels stay on the body.
                out.levels(0, 0).piece(doorPiece(l, door.id()));
                belt(out, s, starboard, door.x0() + GAP_M, door.x1() - GAP_M, belt);
                handle(out, s, door, handleAt, LAYER2);
                out.levels(1, 3).piece(0);
                // On the coarser levels the belt and handle span the full door and stay on the
                // body.
                belt(out, s, starboard, door.x0(), door.x1(), belt);
                handle(out, s, door, handleAt, LAYER2);
                out.pens(pen, pens);
                // The next body piece starts one gap past this door.
                x = door.x1() + GAP_M;
            }
            if (gx1 + 0.06 > x) belt(out, s, starboard, x, gx1 + 0.06, belt);

            // The mirror rides on the door under it, if there is one.
            double mx = gx1 - 0.01;
            BodyLayout.Opening front = null;
            for (var o : doors) if (mx >= o.x0() && mx <= o.x1()) front = o;
            Vec3d at = s.point(mx, s.sideAngle(mx, belt + 0.06, starboard));
            double sign = starboard ? 1 : -1;
            // Outside every module the paint falls back to module 0.
            int module = Math.max(0, moduleAt(c, mx));
            if (front != null) {
                out.levels(0, 0).piece(doorPiece(l, front.id()));
                doorMirror(out, at, sign, c.main()[module], true);
                out.levels(1, 3).piece(0);
                doorMirror(out, at, sign, c.main()[module], false);
                out.pens(pen, pens);
            } else doorMirror(out, at, sign, c.main()[module], true);
        }
    }

    /** A door mirror: an arm in the body colour and the mirror part. */
    private static void doorMirror(PartMesh out, Vec3d at, double sign, int color, boolean fine) {
        // The arm runs from 1 cm inside to 13 cm outside the skin in z, 10 cm long and 3 cm tall.
        double z0 = at.z() - sign * 0.01, z1 = at.z() + sign * 0.13;
        out.box(new Vec3d(at.x() - 0.05, at.y(), Math.min(z0, z1)),
                new Vec3d(at.x() + 0.05, at.y() + 0.03, Math.max(z0, z1)), color);

        // The mirror part is scaled so its size becomes 0.22 m and is placed 12 cm out and 2 cm
        // up.
        double k = 0.22 / DetailKit.Part.DOOR_MIRROR.size;
        Mesh m = MeshOps.placed(DetailKit.mesh(DetailKit.Part.DOOR_MIRROR, fine), new Vec3d(k, k, k),
                Details.basis(Vec3d.Y, Vec3d.X), new Vec3d(at.x(), at.y() + 0.02, at.z() + sign * 0.12));
        for (var q : m.quads()) {
            // Painted faces take the body colour.
            out.quads().add((q.finish() == Finishes.PAINT ? q.withColor(color) : q).withTags(out.tags()));
        }
    }

    /** A chrome strip along the belt line. */
    private static void belt(PartMesh out, BodySurface s, boolean starboard, double x0, double x1, double belt) {
        // Pieces 1 cm long or shorter are skipped. The strip runs from 12 mm below to 4 mm above
        // the belt, one row per 4 cm with at least 2.
        if (x1 - x0 <= 0.01) return;
        sideBand(out, s, starboard, x0, x1, Math.max(2, (int) Math.ceil((x1 - x0) / 0.04)), 1,
                x -> belt - 0.012, x -> belt + 0.004, CHROME, LAYER2);
    }

    /** Sample wheels at each axle, as markers. */
    private static void ghostWheels(Context c, PartMesh out) {
        // One sample axle stands in for every axle, with turning and still meshes on both sides.
        AxleDesign axle = SampleWheels.sedanFront();
        PartMesh right = WheelModel.turning(axle.tyre(), axle.wheel(), axle.brake(), null, false);
        PartMesh left = WheelModel.mirroredZ(right);
        PartMesh stillR = WheelModel.still(axle.tyre(), axle.wheel(), axle.brake(), null, false);
        PartMesh stillL = WheelModel.mirroredZ(stillR);
        for (Vec3d a : BodyLayout.axles(c.d(), c.shape())) {
            // The wheel sits 11 cm inside the half-width at the axle's x; the left side uses the
            // z-mirrored meshes at -z.
            double z = 0.5 * c.shape().widthAt(a.x()) - 0.11;
            out.add(right, Orientation.IDENTITY, new Vec3d(a.x(), a.y(), z));
            out.add(stillR, Orientation.IDENTITY, new Vec3d(a.x(), a.y(), z));
            out.add(left, Orientation.IDENTITY, new Vec3d(a.x(), a.y(), -z));
            out.add(stillL, Orientation.IDENTITY, new Vec3d(a.x(), a.y(), -z));
        }
    }

    /**
     * An octahedron: four ring points at radius r and tips 1.4r above and below. Each triangle is
     * a quad with a repeated tip, wound to face away from the origin.
     */
    private static PartMesh diamond(double r, int color) {
        PartMesh out = new PartMesh();
        Vec3d[] ring = {new Vec3d(r, 0, 0), new Vec3d(0, 0, r), new Vec3d(-r, 0, 0), new Vec3d(0, 0, -r)};
        for (int i = 0; i < 4; i++)
            for (Vec3d tip : new Vec3d[]{new Vec3d(0, r * 1.4, 0), new Vec3d(0, -r * 1.4, 0)}) {
                Vec3d a = ring[i], b = ring[(i + 1) % 4];
                Vec3d n = a.add(b).add(tip), face = b.subtract(a).cross(tip.subtract(a));
                if (face.dot(n) >= 0) out.quad(a, b, tip, tip, color, face); else out.quad(a, tip, b, b, color, face.scale(-1));
            }
        return out;
    }

    /** The front face pieces from the front layout, coloured by their role. */
    private static void front(Context c, PartMesh out) {
        // A bumper colour that is not negative is used as is; otherwise chrome or black comes from
        // the bumper style, and other styles take module 0's paint.
        FrontLayout.Resolved r = c.front().resolved();
        int bumper = r.bumperColour() >= 0 ? r.bumperColour() : switch (r.bumper()) {
            case CHROME -> CHROME;
            case BLACK, STEP -> BUMPER;
            default -> c.main()[0];
        };
        for (var panel : c.front().panels()) {
            // Panel roles map to colours; roles not listed take module 0's paint. Grille colour
            // overrides the chrome and dark slats alike when not negative.
            int colour = switch (panel.role()) {
                case "slat_chrome", "grille_frame", "emblem" ->
                        r.grilleColour() >= 0 ? r.grilleColour() : CHROME;
                case "slat_dark", "intake_bar" -> r.grilleColour() >= 0 ? r.grilleColour() : KIT_DARK;
                case "grille_recess" -> GRILLE;
                case "bumper", "bumper_edge" -> bumper;
                case "step" -> LAMP_RIM;
                case "windscreen" -> c.farGlass();
                case "windscreen_frame", "wiper", "fog_recess", "intake" -> UNDER;
                default -> c.main()[0];
            };
            // Each panel quad is drawn as a two-sided sheet.
            for (Vec3d[] q : panel.quads()) sheet(out, q, colour);
        }
    }

    /** A plain grille recess on a large enough car nose. */
    private static void grille(Context c, PartMesh out) {
        // Only a car nose with at least 6% of the body's frontal area gets the recess.
        BodySurface s = c.s();
        int end = s.xs.length - 1;
        var st = s.stations.get(end);
        if (c.family(Math.min(st.module(), c.modules() - 1)) != BodyModuleDesign.Family.CAR) return;
        if (st.areaM2() < 0.06 * c.shape().particulars().frontalAreaM2()) return;
        double b = st.bottomM(), h = st.topM() - b;
        double roll = rollOver(c, end);
        // The half-width at height y comes from the port skin, minus the roll-over, but never
        // below 5 cm.
        DoubleUnaryOperator half = y -> Math.max(Math.abs(s.hit(end, s.portAngleAt(end, y)).z()) - roll, 0.05);
        double ex = st.xM() + roll;
        // The recess sits at 36% of the nose height, 42% of the half-width across, 8% of the
        // height tall, and 6 mm ahead of the rolled-over front.
        double yg = b + 0.36 * h;
        flatBox(out, ex + 0.006, 1, 0, yg, 0.42 * half.applyAsDouble(yg), 0.08 * h, 0.02, GRILLE);
    }

    // ------------------------------------------------------------------
    // Lights
    // ------------------------------------------------------------------

    /** A lamp cluster from the front layout: housing, bulbs and lens; returns where its light sits. */
    private static Vec3d cluster(Context c, PartMesh out, LampLayout.Placed p, int id, boolean red) {
        // Housing sheets come first, then a projector at each bulb and finally the lens. The first
        // bulb's light point is returned.
        FrontLayout.Cluster cl = FrontLayout.cluster(c.d(), c.s(), p.spec(), p.mirror());
        int housing = p.housing() >= 0 ? p.housing() : LAMP_BODY;
        for (Vec3d[] q : cl.housing()) sheet(out, q, housing);
        Finish glass = red ? Finishes.LAMP_RED : Finishes.LAMP_CLEAR;
        // Bulb size is 80% of a quarter of the lamp size, capped at 12 cm.
        double tall = 0.25 * p.sizeM();
        Vec3d light = null;
        for (Vec3d b : cl.bulbs()) {
            Vec3d l = VehicleLamps.place(out, DetailKit.Part.HEADLAMP_PROJECTOR, b, cl.out(), Vec3d.Z,
                    Math.min(0.8 * tall, 0.12), glass, id, p.light(), null);
            if (light == null) light = l;
        }
        Finish before = out.finish();
        out.finish(glass);
        int from = out.quads().size();
        for (Vec3d[] q : cl.lens()) sheet(out, q, p.light());
        out.finish(before);
        // Only quads added by the lens loop are re-tagged as this lamp's lens.
        for (int q = from; q < out.quads().size(); q++) {
            Quad k = out.quads().get(q);
            out.quads().set(q, k.withTags(VehicleLamps.lensTags(k.tags(), id)));
        }
        // With no bulbs, the light point sits 16 mm out from the lamp position.
        return light != null ? light : p.at().add(p.out().scale(0.016));
    }

    /** Every lamp the layout places on this body. */
    private static void lamps(Context c, PartMesh out) {
        for (LampLayout.Placed p : LampLayout.of(c.d(), c.s(), c.waterline())) lamp(c, out, p);
    }

    static void lamp(Context c, PartMesh out, LampLayout.Placed p) {
        // A stand from the skin up to the lamp.
        if (p.standM() > 0) out.cylinder(p.foot(), p.at(), 0.012, 0.012, 8, ANTENNA);
        // Each lamp takes a fresh id; quads added from here on belong to it.
        int id = VehicleLamps.next(out);
        int from = out.quads().size();
        DetailKit.Part part = switch (p.style()) {
            case ROUND -> DetailKit.Part.HEADLAMP_ROUND;
            case PROJECTOR -> DetailKit.Part.HEADLAMP_PROJECTOR;
            case TAIL -> DetailKit.Part.TAIL_LAMP;
            case NAV -> DetailKit.Part.NAV_LIGHT;
            case BEACON -> DetailKit.Part.BEACON;
            default -> null;
        };
        Vec3d lens;
        // The light counts as red when its red byte is more than twice its green byte: 0xffffa020
        // has red 255 against 2 x 160 = 320, so it is not red.
        boolean redLight = (p.light() >> 16 & 0xff) > 2 * (p.light() >> 8 & 0xff);
        if (p.style() == LampSpec.Style.CLUSTER) {
            lens = cluster(c, out, p, id, redLight);
        } else if (part != null) {
            Finish glass = part == DetailKit.Part.TAIL_LAMP || part == DetailKit.Part.BEACON
                    ? Finishes.LAMP_RED : Finishes.LAMP_CLEAR;
            // A red light behind a clear lens gets red glass.
            Finish recolour = glass == Finishes.LAMP_CLEAR && redLight ? Finishes.LAMP_RED : null;
            lens = VehicleLamps.place(out, part, p.at(), p.out(), p.along(), p.sizeM(), glass, id, p.light(), recolour);
            // A housing colour repaints the lamp's quads added since from that are not lit and not
            // glass.
            if (p.housing() >= 0) for (int q = from; q < out.quads().size(); q++) {
                var k = out.quads().get(q);
                if (k.lamp() < 0 && k.finish() != Finishes.LAMP_CLEAR && k.finish() != Finishes.LAMP_RED)
                    out.quads().set(q, k.withColor(p.housing()));
            }
        } else {
            lens = housing(out, p, id, redLight);
        }
        // Beam lamps get a beam, the others a point light.
        if (p.beam()) {
            VehicleLamps.beam(out, id, lens, p.axis(), p.radiusM(), p.light(), p.spreadDeg(), p.rangeM(), p.role());
            // A low beam also carries a high beam.
            if (p.role() == LampRules.Role.HEAD_LOW) {
                // The high beam takes a new id, sits 1 cm higher, aims along p.out() dipped by
                // 0.015, and uses 9 degrees of spread and a range of 110.
                VehicleLamps.beam(out, VehicleLamps.next(out), lens.add(new Vec3d(0, 0.01, 0)),
                        p.out().add(new Vec3d(0, -0.015, 0)), 0.06, p.light(), 9, 110,
                        LampRules.Role.HEAD_HIGH);
            }
        } else VehicleLamps.point(out, id, lens, p.axis(), p.radiusM(), p.light(), p.spreadDeg(), p.role());
        // A tail lamp's clear parts become a reverse light.
        if (p.role() == LampRules.Role.TAIL_BRAKE
                && p.style() == LampSpec.Style.TAIL) {
            int reverse = VehicleLamps.next(out);
            Vec3d white = VehicleLamps.retag(out, from, Finishes.LAMP_CLEAR, reverse, -723201);
            if (white != null) VehicleLamps.point(out, reverse, white, p.out(),
                    0.04, -723201, 160, LampRules.Role.REVERSE);
        }
        indicator(c, out, p, lens);
    }

    /** A turn indicator beside a car's head and tail lamps, on the side the lamp is on. */
    private static void indicator(Context c, PartMesh out, LampLayout.Placed p, Vec3d lens) {
        // Only car-purpose bodies, and only beside low headlamps and brake lamps.
        if (c.d().settings().purpose() != BodySettingsDesign.Purpose.CAR) return;
        if (p.role() != LampRules.Role.HEAD_LOW
                && p.role() != LampRules.Role.TAIL_BRAKE) return;
        // Down the centreline there is no side to signal.
        if (Math.abs(p.at().z()) < 0.05) return;
        int side = p.at().z() < 0 ? -1 : 1;
        // Step outward along the lamp's width, or straight sideways if that barely points out.
        Vec3d outward = p.along().z() * side >= 0 ? p.along() : p.along().scale(-1);
        if (Math.abs(outward.z()) < 0.3) outward = new Vec3d(0, 0, side);
        // The step is half the lamp size plus 3.5 cm; a 0.2 m lamp puts the indicator 0.135 m out.
        // Its size is a quarter of the lamp's, kept between 4 and 7 cm.
        double reach = 0.5 * p.sizeM() + 0.035;
        Vec3d at = p.at().add(outward.normalized().scale(reach));
        int id = VehicleLamps.next(out);
        Vec3d l = VehicleLamps.place(out, DetailKit.Part.NAV_LIGHT, at, p.out(), outward,
                Math.clamp(0.25 * p.sizeM(), 0.04, 0.07), Finishes.LAMP_CLEAR, id, 0xffffa020, null);
        VehicleLamps.point(out, id, l, p.out(), 0.035, 0xffffa020, 160,
                side < 0 ? LampRules.Role.TURN_LEFT
                        : LampRules.Role.TURN_RIGHT);
    }

    /** A box housing with a glass face, for styles without a detail part; returns the face centre. */
    private static Vec3d housing(PartMesh out, LampLayout.Placed p, int id, boolean red) {
        // Builds a basis from the lamp's outward normal n: the width direction projected off n,
        // and b = n x a. The negated test also catches a NaN from normalising a zero vector, which
        // triggers the fallback axis.
        Vec3d n = p.out().normalized();
        Vec3d a = p.along().subtract(n.scale(p.along().dot(n))).normalized();
        if (!(a.lengthSquared() > 0.5)) a = Math.abs(n.y()) > 0.9 ? Vec3d.X : Vec3d.Y.cross(n).normalized();
        Vec3d b = n.cross(a).normalized();
        double w = p.sizeM(), h = LampLayout.housingHeight(p.style(), w);
        // The box depth depends on the style: 4% of the width for strips, 20% for bars, 12%
        // otherwise.
        double depth = switch (p.style()) {
            case STRIP -> 0.04 * w;
            case BAR -> 0.2 * w;
            default -> 0.12 * w;
        };
        // Lamps facing along x or y lie along z.
        Vec3d along = a, up = b;
        // Lamps facing mostly along x or y are laid out along z whatever their width direction.
        if (Math.abs(n.x()) > 0.9) { along = Vec3d.Z; up = n.cross(along).normalized(); }
        else if (Math.abs(n.y()) > 0.9) { along = Vec3d.Z; up = Vec3d.X; }

        Vec3d centre = p.at().add(n.scale(0.5 * depth));
        int housing = p.housing() >= 0 ? p.housing() : p.style() == LampSpec.Style.STRIP
                ? STRIP_BACK : LAMP_BODY;
        // The six sides of the box, wound outward.
        Vec3d e1 = along.scale(0.5 * w), e2 = up.scale(0.5 * h), e3 = n.scale(0.5 * depth);
        Vec3d[] c = new Vec3d[8];
        // Bits 0, 1 and 2 of k pick the sign along the width, height and depth axes, giving the
        // eight corners.
        for (int k = 0; k < 8; k++)
            c[k] = centre.add(e1.scale((k & 1) == 0 ? -1 : 1)).add(e2.scale((k & 2) == 0 ? -1 : 1))
                    .add(e3.scale((k & 4) == 0 ? -1 : 1));
        int[][] faces = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
        for (int[] f : faces) {
            Vec3d q0 = c[f[0]], q1 = c[f[1]], q2 = c[f[2]], q3 = c[f[3]];
            Vec3d normal = q1.subtract(q0).cross(q2.subtract(q0));
            // Each face is wound so its normal points away from the box centre.
            if (normal.dot(q0.subtract(centre)) < 0) out.quad(q0, q3, q2, q1, housing, normal.scale(-1));
            else out.quad(q0, q1, q2, q3, housing, normal);
        }

        // The lens, just in front of the box.
        Vec3d face = centre.add(n.scale(0.5 * depth + 0.002));
        // The lens is 2 mm in front of the box and covers 90% of its width and 85% of its height,
        // or 70% for strips.
        Vec3d l1 = e1.scale(0.9), l2 = e2.scale(p.style() == LampSpec.Style.STRIP ? 0.7 : 0.85);
        Finish glass = red ? Finishes.LAMP_RED : Finishes.LAMP_CLEAR;
        Finish before = out.finish();
        out.finish(glass);
        int at = out.quads().size();
        Vec3d q0 = face.subtract(l1).subtract(l2), q1 = face.add(l1).subtract(l2);
        Vec3d q2 = face.add(l1).add(l2), q3 = face.subtract(l1).add(l2);
        if (q1.subtract(q0).cross(q2.subtract(q0)).dot(n) < 0) out.quad(q0, q3, q2, q1, p.light(), n);
        else out.quad(q0, q1, q2, q3, p.light(), n);
        out.finish(before);
        Quad lens = out.quads().get(at);
        // Only the lens quad is tagged as this lamp's lens.
        out.quads().set(at, lens.withTags(VehicleLamps.lensTags(lens.tags(), id)));
        return face;
    }

    // ------------------------------------------------------------------
    // Fitted bodywork
    // ------------------------------------------------------------------

    /** The fitted body kit: boxes, panels, wing, diffuser and exhaust tips. */
    private static void kit(Context c, PartMesh out) {
        // Skips bodies that are not kitted or have an empty kit.
        if (!c.d().kitted() || c.d().kit().none()) return;
        KitLayout k = KitLayout.of(c.d(), c.shape());
        BodyKitDesign design = c.d().kit();
        boolean carbon = design.material() == EngineMaterial.CFRP;
        boolean own = !design.paintColor().isEmpty();
        // The kit paint is the kit's own colour, if set, or module 0's paint. Structural pieces
        // use carbon or dark plastic.
        int paint = own ? RecordEditor.argb(design.paintColor()) : c.main()[0];
        int dark = carbon ? KIT_CARBON : KIT_DARK;

        // Structural pieces are dark, the rest takes the kit paint.
        for (var b : k.boxes) {
            int colour = switch (b.role()) {
                case "splitter", "upright", "foot", "basket", "basket_floor", "bar" -> dark;
                default -> paint;
            };
            out.box(b.min(), b.max(), colour);
        }
        for (var p : k.panels) {
            int colour = switch (p.role()) {
                case "splitter" -> dark;
                // Without its own paint, a dam or lip takes the bumper colour and a skirt takes
                // the lower colour.
                case "dam", "lip" -> own ? paint : BUMPER;
                case "skirt" -> own ? paint : c.lower();
                case "scoop_mouth" -> UNDER;
                default -> paint;
            };
            for (Vec3d[] q : p.quads()) sheet(out, q, colour);
        }

        if (k.wing != null) {
            KitLayout.Wing w = k.wing;
            double chord = w.chordM();
            double angle = -Math.toRadians(w.angleDeg());
            // Moves from the quarter-chord point a quarter chord back along the tilted chord, to
            // the half-chord point, where the box is centred.
            Vec3d mid = w.quarterChord().add(new Vec3d(-0.25 * chord * Math.cos(angle), -0.25 * chord * Math.sin(angle), 0));
            Orientation tilt = Orientation.rotationVector(new Vec3d(0, 0, angle));
            out.box(mid, new Vec3d(0.5 * chord, 0.06 * chord, 0.5 * w.spanM()), tilt, carbon ? KIT_CARBON : paint);
            // Endplates stand at each wing tip, raised by 10% of their height, in the dark colour.
            if (w.endplateM() > 0) for (int side : new int[]{-1, 1})
                out.box(mid.add(new Vec3d(0, 0.1 * w.endplateM(), side * 0.5 * w.spanM())),
                        new Vec3d(0.55 * chord, 0.5 * w.endplateM(), 0.004), Orientation.IDENTITY, dark);
        }

        if (k.diffuser != null) {
            KitLayout.Diffuser d = k.diffuser;
            // The diffuser rises by length x tan(angle) from front to rear: 0.5 m at 10 degrees
            // gives about 0.088 m.
            double rise = (d.frontX() - d.rearX()) * Math.tan(Math.toRadians(d.angleDeg()));
            double hw = 0.5 * d.widthM();
            Vec3d bl = new Vec3d(d.frontX(), d.floorY() - 0.004, -hw), br = new Vec3d(d.frontX(), d.floorY() - 0.004, hw);
            Vec3d tr = new Vec3d(d.rearX(), d.floorY() + rise - 0.004, hw), tl = new Vec3d(d.rearX(), d.floorY() + rise - 0.004, -hw);
            out.quad(bl, tl, tr, br, dark, new Vec3d(0, -1, 0));
            // Four strakes evenly spaced across the width, each 8 mm thick and 5 cm deep below the
            // floor.
            for (int slot = 0; slot < 4; slot++) {
                double z = -hw + (slot + 0.5) * d.widthM() / 4;
                out.box(new Vec3d(d.rearX(), d.floorY() - 0.05, z - 0.004),
                        new Vec3d(d.frontX(), d.floorY(), z + 0.004), dark);
            }
        }

        for (KitLayout.Tip t : k.tips) {
            // Each tip is a chrome tube 15 cm long, capped by a dark disc of 84% diameter 2 mm
            // into the open end.
            out.cylinder(t.at().add(new Vec3d(0.15, 0, 0)), t.at(), 0.5 * t.diameterM(), 0.5 * t.diameterM(), 12, CHROME);
            out.cylinder(t.at(), t.at().add(new Vec3d(0.002, 0, 0)), 0.42 * t.diameterM(), 0.42 * t.diameterM(), 12,
                    UNDER);
        }
    }

    /** A single sheet of plate, wound to face both ways. */
    private static void sheet(PartMesh out, Vec3d[] q, int colour) {
        // Degenerate quads are dropped; the others are emitted once per winding, so they show from
        // both sides.
        Vec3d n = q[2].subtract(q[0]).cross(q[3].subtract(q[1]));
        if (n.lengthSquared() < 1.0e-14) return;
        n = n.normalized();
        out.quad(q[0], q[1], q[2], q[3], colour, n);
        out.quad(q[0], q[3], q[2], q[1], colour, n.scale(-1));
    }

    // ------------------------------------------------------------------
    // Lettering
    // ------------------------------------------------------------------

    /** The registration text: along aircraft and boat sides, across a boat's stern, and on car plates. */
    private static void lettering(Context c, PartMesh out) {
        // Empty cleaned text skips all lettering. The text goes only on levels 0 and 1.
        String text = Lettering.clean(c.d().settings().registrationText());
        if (text.isEmpty()) return;
        Finish pen = out.finish();
        int pens = out.tags();
        out.levels(0, 1);
        int pensNear = out.tags();
        BodySurface s = c.s();
        double air0 = Double.POSITIVE_INFINITY, air1 = Double.NEGATIVE_INFINITY;
        double boat0 = Double.POSITIVE_INFINITY, boat1 = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < c.modules(); i++) {
            double r = c.shape().moduleRearX(i), f = c.shape().moduleFrontX(i);
            if (c.family(i) == BodyModuleDesign.Family.AIRCRAFT) {
                air0 = Math.min(air0, r);
                air1 = Math.max(air1, f);
            }
            if (c.family(i) == BodyModuleDesign.Family.BOAT) {
                boat0 = Math.min(boat0, r);
                boat1 = Math.max(boat1, f);
            }
        }
        if (air1 > air0) {
            // Aft of the first opening along an aircraft body.
            double first = air1;
            for (var o : c.layout().openings)
                if (o.type() != BodyLayout.Type.ARCH && o.x1() > air0 && o.x0() < air1) first = Math.min(first, o.x0());
            double len = air1 - air0;
            double x0 = air0 + 0.08 * len;
            double x1 = first < air1 ? first - 0.15 : air0 + 0.45 * len;
            sides(c, out, text, x0, x1, 0.076, 0.305, 0.66, 0.26);
        }
        if (boat1 > boat0) {
            double len = boat1 - boat0;
            // Boat text ends at least 0.75 m, or 12% of the length, short of the bow and runs at
            // most 3 m, starting no further back than 40% of the length.
            double x1 = boat1 - Math.max(0.75, 0.12 * len);
            double x0 = Math.max(boat0 + 0.4 * len, x1 - 3.0);
            sides(c, out, text, x0, x1, 0.076, 0.3, Double.NaN, 0.3);
            // Across the stern when the boat ends the body.
            BodyShape.Station st = s.stations.get(0);
            // The stern gets text when the boat module is rearmost and its end station is large
            // and rises more than 25 cm above the waterline.
            if (Math.abs(boat0 - s.rear()) < 1.0e-6 && st.areaM2() > 0.05 && st.topM() > c.waterline() + 0.25) {
                double y = c.waterline() + 0.45 * (st.topM() - c.waterline());
                double half = Math.abs(s.hit(0, s.portAngleAt(0, y)).z());
                // Height is 30% of the freeboard, clamped to 0.076..0.2 m, and limited by the
                // width: freeboard 0.6 gives 0.18, but a half-breadth of 0.5 with a text width of
                // 8 gives 1.4 x 0.5 / 8 = 0.0875, which wins.
                double h = Math.min(Math.clamp(0.3 * (st.topM() - c.waterline()), 0.076, 0.2),
                        1.4 * half / Math.max(Lettering.width(text), 1.0e-9));
                // Text under 5 cm tall is not drawn.
                if (h >= 0.05) {
                    out.finish(Finishes.GLYPHS).decal(true);
                    endText(out, st.xM() - 0.011, -1, 0, y, h, text,
                            contrast(c.main()[Math.max(0, moduleAt(c, boat0 + 0.01))]));
                    out.pens(pen, pensNear);
                }
            }
        }
        plates(c, out, text, pensNear);
        out.pens(pen, pens);
    }

    /** The text on both sides between x0 and x1, skipped if it would not fit on the skin. */
    private static void sides(Context c, PartMesh out, String text, double x0, double x1, double lo, double hi,
                              double up, double heightShare) {
        // Spans of 0.3 m or less get nothing.
        if (!(x1 - x0 > 0.3)) return;
        BodySurface s = c.s();
        double xc = 0.5 * (x0 + x1);
        double bottom = s.bottom(xc), top = s.top(xc);
        // A NaN fraction centres the text between the top and the higher of the bottom and 8 cm
        // above the waterline; otherwise it sits at that fraction up the side.
        double y = Double.isNaN(up) ? 0.5 * (Math.max(c.waterline() + 0.08, bottom) + top)
                : bottom + up * (top - bottom);
        double room = Double.isNaN(up) ? top - Math.max(c.waterline() + 0.08, bottom) : top - bottom;
        // Height is the smallest of hi, share x room, and the span fit: hi 0.305, room 1.0, share
        // 0.26, a 2 m span and width 6 give min(0.305, 0.26, 0.307) = 0.26.
        double h = Math.min(Math.min(hi, heightShare * room), 0.92 * (x1 - x0) / Math.max(Lettering.width(text), 1.0e-9));
        // Text under 66% of the minimum height is dropped.
        if (h < lo * 0.66) return;
        double half = 0.5 * Lettering.width(text) * h;
        double cell = h * Lettering.cellHeight();
        for (double x : new double[]{xc - half, xc + half})
            if (!(s.top(x) - 0.03 > y + 0.5 * cell) || !(s.bottom(x) + 0.03 < y - 0.5 * cell)) return;
        int module = Math.max(0, moduleAt(c, xc));
        int colour = contrast(c.main()[module]);
        Finish pen = out.finish();
        int pens = out.tags();
        out.finish(Finishes.GLYPHS).decal(true);
        // The port side starts at the high-x end and steps toward lower x; the starboard side
        // starts at the low-x end and steps the other way.
        sideText(out, s, false, xc + half, -1, y, h, text, colour);
        sideText(out, s, true, xc - half, 1, y, h, text, colour);
        out.pens(pen, pens);
    }

    /** Dark or light text, whichever reads on the paint. */
    private static int contrast(int paint) {
        // Rec. 709 luma of the paint: mid grey 100,100,100 gives 0.39, so it gets light text,
        // while white gives 1.0 and gets dark text.
        double luma = (0.2126 * ((paint >> 16) & 0xff) + 0.7152 * ((paint >> 8) & 0xff) + 0.0722 * (paint & 0xff)) / 255;
        return luma > 0.5 ? TEXT_DARK : TEXT_LIGHT;
    }

    /** Text laid onto a side of the skin, three rows per glyph so it follows the curve. */
    private static void sideText(PartMesh out, BodySurface s, boolean starboard, double xStart, int dir, double yc, double h, String text, int colour) {
        // Each glyph is split into three bands in height, and v runs from v1 at the bottom to v0
        // at the top, so the texture follows the band split.
        double cell = h * Lettering.cellHeight(), y0 = yc - 0.5 * cell;
        int rows = 3;
        for (Lettering.Glyph g : Lettering.layout(text)) {
            double xa = xStart + dir * g.x0() * h, xb = xStart + dir * g.x1() * h;
            for (int r = 0; r < rows; r++) {
                double ya = y0 + cell * r / rows, yb = y0 + cell * (r + 1) / rows;
                float va = g.v1() + (g.v0() - g.v1()) * r / rows;
                float vb = g.v1() + (g.v0() - g.v1()) * (r + 1) / rows;
                double[][] at = {{xa, ya}, {xb, ya}, {xb, yb}, {xa, yb}};
                Vec3d[] p = new Vec3d[4], n = new Vec3d[4];
                for (int q = 0; q < 4; q++) {
                    // Each corner is placed on the skin at its own x and height and lifted by
                    // LAYER2.
                    double t = s.sideAngle(at[q][0], at[q][1], starboard);
                    n[q] = s.normal(at[q][0], t);
                    p[q] = s.point(at[q][0], t).add(n[q].scale(LAYER2));
                }
                glyph(out, p, n, g.u0(), g.u1(), va, vb, colour);
            }
        }
    }

    private static void endText(PartMesh out, double x, int sign, double zc, double yc, double h, String text, int colour) {
        // Flat text across an end in the x plane. sign -1 (stern) steps +z from zc - half, sign +1
        // steps -z from zc + half.
        double cell = h * Lettering.cellHeight(), half = 0.5 * Lettering.width(text) * h;
        int dir = sign > 0 ? -1 : 1;
        double z0 = zc - dir * half;
        Vec3d n = new Vec3d(sign, 0, 0);
        for (Lettering.Glyph g : Lettering.layout(text)) {
            double za = z0 + dir * g.x0() * h, zb = z0 + dir * g.x1() * h;
            Vec3d[] p = {new Vec3d(x, yc - 0.5 * cell, za), new Vec3d(x, yc - 0.5 * cell, zb),
                    new Vec3d(x, yc + 0.5 * cell, zb), new Vec3d(x, yc + 0.5 * cell, za)};
            glyph(out, p, new Vec3d[]{n, n, n, n}, g.u0(), g.u1(), g.v1(), g.v0(), colour);
        }
    }

    /** One textured glyph quad, wound to face its normals. */
    static void glyph(PartMesh out, Vec3d[] p, Vec3d[] n, float u0, float u1, float vBottom, float vTop, int colour) {
        // Uses the summed corner normals as the facing; the reversed winding also swaps the uv
        // pairs so the glyph stays upright.
        Vec3d face = n[0].add(n[1]).add(n[2]).add(n[3]);
        int[] colours = {colour, colour, colour, colour};
        float[] uv = {u0, vBottom, u1, vBottom, u1, vTop, u0, vTop};
        if (p[2].subtract(p[0]).cross(p[3].subtract(p[1])).dot(face) >= 0)
            out.quad(p[0], p[1], p[2], p[3], colour, face, n, colours, uv);
        else out.quad(p[0], p[3], p[2], p[1], colour, face,
                new Vec3d[]{n[0], n[3], n[2], n[1]}, colours, new float[]{u0, vBottom, u0, vTop, u1, vTop, u1, vBottom});
    }

    private static void plates(Context c, PartMesh out, String text, int pens) {
        BodySurface s = c.s();
        int last = s.xs.length - 1;
        double area = c.shape().particulars().frontalAreaM2();
        Finish pen = out.finish();
        // Front (last station) first, then rear; only car ends with at least 6% of the frontal
        // area.
        for (int end : new int[]{last, 0}) {
            BodyShape.Station st = s.stations.get(end);
            if (c.family(Math.min(st.module(), c.modules() - 1)) != BodyModuleDesign.Family.CAR) continue;
            if (st.areaM2() < 0.06 * area) continue;
            int sign = end == last ? 1 : -1;
            double b = st.bottomM(), h = st.topM() - b;
            double ex = st.xM() + sign * rollOver(c, end);
            // The plate sits 20% up the front and 40% up the rear, in front of the rolled-over
            // end; a front layout plate position replaces the front values.
            double y = b + (sign > 0 ? 0.2 : 0.4) * h;
            if (sign > 0 && c.front().plate() != null) {
                ex = c.front().plate().x();
                y = c.front().plate().y();
            }
            Vec3d at = new Vec3d(ex + sign * 0.006, y, 0);
            Vec3d outward = new Vec3d(sign, 0, 0);
            // The plate frame, scaled to 0.54 m wide.
            double k = 0.54 / DetailKit.Part.PLATE_FRAME.size;
            Mesh frame = MeshOps.placed(DetailKit.mesh(DetailKit.Part.PLATE_FRAME, true),
                    new Vec3d(k, k, k), Details.basis(outward, Vec3d.Z), at);
            for (var q : frame.quads())
                out.quads().add((q.finish() == Finishes.PAINT ? q.withColor(PLATE) : q).withTags(out.tags()));

            // Cap height is 0.49 m over the text width, at most 7.5 cm: a width of 8 gives 0.061.
            double cap = Math.min(0.075, 0.49 / Math.max(Lettering.width(text), 1.0e-9));
            out.finish(Finishes.GLYPHS).decal(true);
            // The text stands 6 mm plus 9.5 mm x k ahead of the plate position, clear of the
            // frame.
            endText(out, ex + sign * (0.006 + 0.0095 * k), sign, 0, y, cap, text, PLATE_TEXT);
            out.pens(pen, pens);
        }
    }

    // ------------------------------------------------------------------

    private static void seat(PartMesh out, Vec3d at, BodyModuleDesign.Family family) {
        int color = switch (family) {
            case BOAT -> BOAT_SEAT;
            case CAR -> CAR_SEAT;
            case AIRCRAFT -> AIR_SEAT;
        };
        double x = at.x(), y = at.y(), z = at.z();
        // The cushion is 44 cm square; the back leans about 13 cm aft over 0.62 m of rise.
        out.box(new Vec3d(x - 0.2, y - 0.1, z - 0.22), new Vec3d(x + 0.24, y + 0.04, z + 0.22), color);
        out.hexahedron(new Vec3d[]{
                new Vec3d(x - 0.14, y + 0.02, z - 0.21), new Vec3d(x - 0.14, y + 0.02, z + 0.21),
                new Vec3d(x - 0.25, y + 0.02, z + 0.21), new Vec3d(x - 0.25, y + 0.02, z - 0.21),
                new Vec3d(x - 0.27, y + 0.62, z - 0.20), new Vec3d(x - 0.27, y + 0.62, z + 0.20),
                new Vec3d(x - 0.37, y + 0.62, z + 0.20), new Vec3d(x - 0.37, y + 0.62, z - 0.20)
        }, color);
        // Boat seats get no headrest.
        if (family != BodyModuleDesign.Family.BOAT) {
            out.box(new Vec3d(x - 0.39, y + 0.64, z - 0.12), new Vec3d(x - 0.29, y + 0.82, z + 0.12), color);
        }
    }

    private static void tank(PartMesh out, double volume, double x, double bottom, double len, double h, double w, int color) {
        // The box is scaled evenly by the cube root of volume over room, capped at 1: room 1 x 0.5
        // x 1 = 0.5 with volume 0.0625 gives 0.5, a 0.5 x 0.25 x 0.5 box. The floor of 1e-6 guards
        // against zero room.
        double room = Math.max(len * h * w, 1.0e-6);
        double f = Math.min(Math.cbrt(volume / room), 1);
        double L = len * f, H = h * f, W = w * f;
        // The tank sits on the given bottom and is centred on x and on z = 0.
        out.box(new Vec3d(x - L / 2, bottom, -W / 2), new Vec3d(x + L / 2, bottom + H, W / 2), color);
    }
}
