package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.Lamp;
import dev.mcmod.aerocore.api.mesh.Mesh;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.aerocore.api.mesh.MeshOps;
import dev.mcmod.hdfv.neoforge.airport.TowerBlockEntity;
import dev.mcmod.hdfv.structure.Pattern;
import dev.mcmod.hdfv.structure.Structures;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the control tower of a matched tower pattern, anchored at its controller block and turned
 * the way the match faces.
 */
public final class TowerRenderer implements BlockEntityRenderer<TowerBlockEntity> {

    // Exterior palette.
    private static final int CONCRETE = -4408912, PLINTH = -7435388, ROOF = -11841450, FASCIA = -2499877,
            MULLION = -13881291, DECK = -10854298, RAIL = -12696501, GLASS = 1722205396, FLOOR = -12762810,
            RADAR = -1644310, PEDESTAL = -3091498, CANOPY = -3157549, WINDOW = -1604814704;

    private static final double NEAR_M = 64.0, FAR_M = 256.0;

    /** Radar spin rate in radians per second. */
    private static final double RADAR_RAD_S = Math.PI * 2.0 / 5.0;

    public TowerRenderer(BlockEntityRendererProvider.Context c) {}

    /** The last pattern match for a tower, with the spin angles carried across frames. */
    private static final class Seen {
        Pattern.Match match;
        /** Whether the cells over the stair hatch are all steel grating. */
        boolean hatchCover;
        /**
         * This starts far in the past so that the first frame always runs the match. Using half of
         * Long.MIN_VALUE keeps now - at from overflowing; with Long.MIN_VALUE itself the
         * difference would wrap negative and the first match would be skipped.
         */
        long at = Long.MIN_VALUE / 2;
        /** Radar sweep angle. */
        double radar;
        /** Anemometer rotation angle, advanced proportional to wind speed. */
        double cups;
        /**
         * Set at creation so that the first frame's dt is close to zero.
         */
        long nanos = System.nanoTime();
    }

    /**
     * Weak keys mean this map does not keep a removed block entity reachable; its entry goes with
     * it.
     */
    private static final java.util.Map<TowerBlockEntity, Seen> SEEN = new java.util.WeakHashMap<>();

    /** What the mesh depends on — the frame, and which optional parts are ticked in. */
    private record Key(int facing, int courses, boolean console, boolean radar, boolean mast, boolean hatchCover) {}

    /** Lens meshes per key; the least recently used are dropped beyond 64 entries. */
    private static final java.util.Map<Key, dev.mcmod.aerocore.neoforge.client.PartMesh> LENSES =
            java.util.Collections.synchronizedMap(
                    new java.util.LinkedHashMap<Key, dev.mcmod.aerocore.neoforge.client.PartMesh>(16, 0.75f, true) {
                        @Override protected boolean removeEldestEntry(java.util.Map.Entry<Key, dev.mcmod.aerocore.neoforge.client.PartMesh> e) {
                            return size() > 64;
                        }
                    });

    // Lamp indices in the lens mesh
    private static final int BASE_WINDOWS = 0, STAIR_WINDOWS = 1, DOWNLIGHTS = 2, SCREENS = 3, CAB_CEILING = 4;

    private static final int WARM = -9824, DOWNLIGHT = -3626, SCREEN = -8398849, CEILING_GLOW = -4673896;

    /** Interior palette. */
    private static final int WALL_PAINT = -2303794, SKIRT = -10525590, CEILING = -1447967, CARPET = -12103588,
            BLIND = -12959930;
    /** Paint for the base room's fittings. */
    private static final int BOARD_PAINT = -3552050;

    // The octagonal cab outline as (x, z) corners in pattern cells.
    private static final double[][] OCTAGON = {{2, 0}, {7, 0}, {9, 2}, {9, 7},
            {7, 9}, {2, 9}, {0, 7}, {0, 2}};

    @Override
    public void render(
            TowerBlockEntity be,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay) {
        if (be.getLevel() == null) return;

        Seen s = SEEN.computeIfAbsent(be, b -> new Seen());
        long now = be.getLevel().getGameTime();
        var pos = be.getBlockPos();
        // The match is re-run at most once a second, not every frame.
        if (now - s.at >= 20 || now < s.at) { // 1s, or when the game time went backwards
            s.at = now;
            var state = be.getBlockState();
            // The 2D data value is 0 to 3, and 0 when the block has no horizontal facing.
            int facing = state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)
                    ? state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING).get2DDataValue() : 0;
            s.match = Structures.TOWER_PATTERN.match(
                    dev.mcmod.hdfv.neoforge.multiblock.Multiblocks.world(be.getLevel()), pos.getX(), pos.getY(), pos.getZ(), facing);
            // The hatch state is refreshed on the same cadence, so laying or removing grating
            // shows within 20 ticks.
            s.hatchCover = s.match != null && hatchCovered(be, s.match);
        }
        Pattern.Match m = s.match;
        // Until a match succeeds nothing is drawn, lenses included.
        if (m == null) return; // incomplete structure

        // The lens cache looks meshes up by this key, and the same key goes to MachineMeshes.draw
        // along with the fixed geometry. Tower reads nothing but this key and a frame built from
        // m.facing(), so any new input that changes the geometry must become a field here.
        // Otherwise towers that differ in that input would share one mesh.
        Key key = new Key(m.facing(), m.repeats(), m.has("tower_console"), m.has("tower_radar"),
                m.has("tower_mast"), s.hatchCover);
        PatternFrame f = new PatternFrame(m.facing(), 4, 0, 1);
        Tower t = new Tower(f, key);

        // The sweep and the cups vary every frame, outside the mesh and its cache.
        long ns = System.nanoTime();
        // dt is capped at a quarter second so that a pause or a long frame does not make the radar
        // and cups jump. The first dt is near zero because Seen records nanos when it is created.
        double dt = Math.min(0.25, (ns - s.nanos) * 1e-9);
        s.nanos = ns;
        // Only the radar depends on power; the cups keep turning with the wind.
        if (be.shown().getBoolean("Powered"))
            s.radar = (s.radar + RADAR_RAD_S * dt) % (Math.PI * 2.0);
        // Cups turn with the mean wind at the mast top; the angle is wrapped to stay bounded.
        Vec3d mastTop = f.at(2.5, t.r1 + dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.CUPS_Y, 2.5);
        double wind = dev.mcmod.aerocore.neoforge.probe.WorldAir
                .at(be.getLevel(), pos.getX() + mastTop.x(), pos.getY() + mastTop.y(), pos.getZ() + mastTop.z())
                .meanWind().length();
        // For example, a wind of 4.2 gives 10 rad/s, or one turn in about 0.63 s.
        s.cups = (s.cups + (wind / 0.42000000000000004) * dt) % (Math.PI * 2.0);

        Vec3d middle = f.at(4.5, t.g1 * 0.5, 4.5);
        Vec3 world = new Vec3(pos.getX() + middle.x(), pos.getY() + middle.y(), pos.getZ() + middle.z());
        var cam = net.minecraft.client.Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Comparing squared distances avoids a square root: fine detail is within 64 blocks, which
        // is 4096 squared.
        boolean fine = cam.distanceToSqr(world) < NEAR_M * NEAR_M;

        var moving = new dev.mcmod.aerocore.neoforge.client.PartMesh();
        t.moving(moving, s.radar, s.cups, fine);

        // Light the tower with the brighter of the anchor's light and the light inside the cab.
        Vec3d cab = f.at(4.5, t.f1 + 0.5, 4.5);
        // Flooring each axis turns the frame point into a block offset. The point is half a block
        // above the cab floor, inside the room.
        var cabSample = pos.offset((int) Math.floor(cab.x()), (int) Math.floor(cab.y()),
                (int) Math.floor(cab.z()));
        int cabLight = net.minecraft.client.renderer.LevelRenderer.getLightColor(be.getLevel(), cabSample);
        // Packed light holds block light in the low 16 bits and sky light in the high 16 bits, so
        // each half takes its own maximum. For example, 0x00F0_0030 and 0x0050_00A0 give
        // 0x00F0_00A0. The unsigned shift keeps a set top bit from spreading into the result.
        light = Math.max(light & 0xFFFF, cabLight & 0xFFFF) | (Math.max(light >>> 16, cabLight >>> 16) << 16);

        // The moving parts are rebuilt every frame, while the fixed geometry is built only when
        // MachineMeshes.draw calls this supplier.
        MachineMeshes.draw(key, () -> {
            var p = new dev.mcmod.aerocore.neoforge.client.PartMesh();
            t.fixed(p);
            return p;
        }, moving, pos, pose, buffers, light, NEAR_M, FAR_M, world);
        lenses(be, key, t, pose, buffers, partialTick);
    }

    /** Whether every hatch-cover cell of the stair ring is steel grating. */
    private static boolean hatchCovered(TowerBlockEntity be, Pattern.Match m) {
        var pos = be.getBlockPos();
        var site = new dev.mcmod.hdfv.airport.AirportLayout.TowerSite(pos.getX(), pos.getY(), pos.getZ(), m.facing(), m.repeats());
        for (int i : dev.mcmod.hdfv.airport.AirportLayout.HATCH_COVER) {
            int[] c = dev.mcmod.hdfv.airport.AirportLayout.STAIR_RING[i];
            int[] w = dev.mcmod.hdfv.airport.AirportLayout.inside(site, c[0], c[1]);
            // y = pos.y + 2 + repeats is the world level of f0, the cab's underside. A single
            // non-grating cell returns false, and an empty HATCH_COVER counts as covered.
            if (!be.getLevel().getBlockState(new net.minecraft.core.BlockPos(w[0], pos.getY() + 2 + m.repeats(), w[1]))
                    .is(dev.mcmod.hdfv.neoforge.airport.HdfvAirports.STEEL_GRATING.get()))
                return false;
        }
        return true;
    }

    /** Draws the tower's lit windows and lamps while powered, brighter as the sky darkens. */
    private static void lenses(TowerBlockEntity be, Key key, Tower t, PoseStack pose, MultiBufferSource buffers, float partialTick) {
        if (!be.shown().getBoolean("Powered") || !(be.getLevel() instanceof net.minecraft.client.multiplayer.ClientLevel level))
            return;
        // For example, a sky value of 1 gives 0, 0.6 gives 0.5, and 0.2 or less gives 1.
        float dark = java.lang.Math.clamp((1f - level.getSkyDarken(partialTick)) / 0.8f, 0f, 1f);
        // base windows, stairwell, downlights, console screens, cab ceiling
        float[] levels = {dark, 0.9f * dark, 0.6f * dark, 0.45f + 0.4f * dark, 0.35f * dark};

        // The lens geometry depends only on the key, so it is cached across frames.
        var lens = LENSES.computeIfAbsent(key, k -> {
            var m = new dev.mcmod.aerocore.neoforge.client.PartMesh();
            t.lenses(m);
            return m;
        });

        // Bake the lens set, then draw its lamps at the current levels.
        var baked = dev.mcmod.aerocore.neoforge.client.MeshBakery.get(
                lens, () -> (dev.mcmod.aerocore.api.mesh.MeshBuilder) lens,
                dev.mcmod.aerocore.neoforge.client.MeshBakery.Spec.WORLD);
        // Each of the five levels needs a baked lamp. When nothing is baked yet, or fewer lamps
        // came back, the lenses are skipped for this frame. Every group in Tower.lenses calls
        // addLamp even when it has no quads, so a full bake always carries all five.
        if (baked == null || baked.lamps().size() < levels.length) return;

        var layers = new dev.mcmod.aerocore.neoforge.client.PartLayers().gpu(true).late(true);
        layers.lamps(new dev.mcmod.aerocore.neoforge.client.PartRenderer.Drawn(baked, 0, levels), 0, pose);
        layers.flush(buffers);
    }

    // The tower reaches well outside its own block.
    @Override
    public boolean shouldRenderOffScreen(TowerBlockEntity be) {
        return true;
    }

    /**
     * Returns 384 blocks as the view distance.
     */
    public int getViewDistance() {
        return 384;
    }

    @Override
    public AABB getRenderBoundingBox(TowerBlockEntity be) {
        var p = be.getBlockPos();
        // The box reaches 11 to 12 blocks out on each side and from 1 below to 72 above. The top
        // must stay above the roof at r1 = courses + 6 plus the instruments on it; otherwise the
        // tower is culled while still on screen.
        return new AABB(p.getX() - 11, p.getY() - 1, p.getZ() - 11, p.getX() + 12, p.getY() + 72, p.getZ() + 12);
    }

    /**
     * Builds the tower's meshes in the pattern's own cells; each repeat course raises the cab by
     * one block.
     */
    static final class Tower {
        final PatternFrame f;
        final Key k;
        final double f0, f1, g1, r1;
        private final Vec3d right;

        Tower(PatternFrame f, Key k) {
            this.f = f;
            this.k = k;
            // Heights are in cells: f0 is the top of the shaft and the cab's underside, f1 the cab
            // floor, g1 the eave, and r1 the roof. With 10 courses they are 12, 13, 15 and 16.
            this.f0 = 2 + k.courses();
            this.f1 = f0 + 1.0;
            this.g1 = f1 + 2.0;
            this.r1 = g1 + 1.0;
            this.right = f.at(1, 0, 0).subtract(f.at(0, 0, 0));
        }

        private Vec3d dir(double x, double y, double z) {
            return f.at(x, y, z).subtract(f.at(0, 0, 0));
        }

        void quad(dev.mcmod.aerocore.neoforge.client.PartMesh m, double[] a, double[] b,
                  double[] c, double[] d, double[] normal, int colour) {
            Vec3d wa = f.at(a[0], a[1], a[2]), wb = f.at(b[0], b[1], b[2]),
                    wc = f.at(c[0], c[1], c[2]), wd = f.at(d[0], d[1], d[2]);
            Vec3d n = dir(normal[0], normal[1], normal[2]).normalized();
            // Corners and normal are given in pattern cells. If the winding a→b→c faces against
            // the normal, the vertices are emitted in reverse, so the front side is always the
            // normal's side.
            if (wb.subtract(wa).cross(wc.subtract(wa)).dot(n) < 0) m.quad(wd, wc, wb, wa, colour, n);
            else m.quad(wa, wb, wc, wd, colour, n);
        }

        /** A cell-local quad whose normal points away from the point {@code inside}. */
        void face(dev.mcmod.aerocore.neoforge.client.PartMesh m, double[] a, double[] b, double[] c,
                  double[] d, double[] inside, int colour) {
            double[] u = {b[0]-a[0], b[1]-a[1], b[2]-a[2]}, v = {d[0]-a[0], d[1]-a[1], d[2]-a[2]};
            double[] n = {u[1]*v[2]-u[2]*v[1], u[2]*v[0]-u[0]*v[2], u[0]*v[1]-u[1]*v[0]};
            double[] mid = {(a[0]+c[0])/2 - inside[0], (a[1]+c[1])/2 - inside[1], (a[2]+c[2])/2 - inside[2]};
            // The normal (b−a)×(d−a) is flipped when it points toward `inside`, measured from the
            // quad's centre (the midpoint of the a–c diagonal). This relies on a flat quad whose
            // corners run round its edge in order.
            if (n[0]*mid[0] + n[1]*mid[1] + n[2]*mid[2] < 0) n = new double[]{-n[0], -n[1], -n[2]};
            quad(m, a, b, c, d, n, colour);
        }

        void box(dev.mcmod.aerocore.neoforge.client.PartMesh m, double x0, double y0, double z0,
                 double x1, double y1, double z1, int colour) {
            f.box(m, x0, y0, z0, x1, y1, z1, colour);
        }

        void bar(dev.mcmod.aerocore.neoforge.client.PartMesh m, double[] a, double[] b, double half, int colour) {
            f.bar(m, a[0], a[1], a[2], b[0], b[1], b[2], half, colour);
        }

        /** Places an airfield-kit part at a cell position, upright and turned by {@code yaw}. */
        void kit(dev.mcmod.aerocore.neoforge.client.PartMesh m, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part p,
                 double x, double y, double z, double yaw, boolean fine, int paint) {
            Vec3d kx = turn(right.scale(-1), yaw);
            Mesh placed = MeshOps.placed(
                    dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.mesh(p, fine, paint),
                    new Vec3d(1, 1, 1), dev.mcmod.hdfv.neoforge.client.model.Details.basis(new Vec3d(0, 1, 0), kx),
                    f.at(x, y, z));
            // Tag the quads with the fine or coarse detail level, keeping the target's other tags.
            int levels = fine
                    ? new dev.mcmod.aerocore.neoforge.client.PartMesh().levels(0, 0).tags()
                    : new dev.mcmod.aerocore.neoforge.client.PartMesh().levels(1, 1).tags();
            // Bits 0, 1, 9 and 10 are the level bits. On each quad they are cleared and refilled
            // from a fresh mesh's levels(…) tags. The quad's other bits stay, and the target's
            // current tags outside the mask are OR-ed in.
            int mask = 0b110_0000_0011;
            int keep = m.tags() & ~mask;
            for (var q : placed.quads()) m.quads().add(q.withTags(q.tags() & ~mask | levels & mask | keep));
        }

        /** Adds the part at both detail levels. */
        void kit(dev.mcmod.aerocore.neoforge.client.PartMesh m, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part p,
                 double x, double y, double z, double yaw, int paint) {
            // This adds two copies, each carrying the level bits for its own detail level.
            kit(m, p, x, y, z, yaw, true, paint);
            kit(m, p, x, y, z, yaw, false, paint);
        }

        /**
         * The octagon's corners at height {@code y}, every edge moved outward by {@code out}
         * (inward when negative).
         */
        static double[][] octagon(double out, double y) {
            int n = OCTAGON.length;
            double[][] p = new double[n][];
            for (int i = 0; i < n; i++) {
                // Adding n before taking the modulus avoids index −1 for the first corner.
                double[] a = OCTAGON[(i + n - 1) % n], b = OCTAGON[i], c = OCTAGON[(i + 1) % n];
                double[] n1 = outward(a, b), n2 = outward(b, c);
                double[] bis = {n1[0] + n2[0], n1[1] + n2[1]};
                // Moving both neighbouring edges out by `out` puts the corner on the bisector n1 +
                // n2, at a distance of out / cos(half the turn). At an octagon corner n1·n2 ≈
                // 0.707, so out = 0.7 moves the corner about 0.758. The denominator is zero only
                // for an edge that doubles back, which OCTAGON does not have.
                double scale = out / (1 + n1[0] * n2[0] + n1[1] * n2[1]);
                p[i] = new double[]{b[0] + bis[0] * scale, y, b[1] + bis[1] * scale};
            }
            return p;
        }

        private static double[] outward(double[] a, double[] b) {
            double dx = b[0] - a[0], dz = b[1] - a[1], l = Math.hypot(dx, dz);
            // This is the right-hand normal of edge a→b. With OCTAGON's corner order it points
            // away from the centre; for example, (2,0)→(7,0) gives (0,-1). Listing the corners the
            // other way round would turn every positive offset into an inset. A repeated corner
            // gives l = 0 and a NaN normal.
            return new double[]{dz / l, -dx / l};
        }

        /**
         * This is the centre of the octagon, which spans cells 0 to 9 on both axes.
         */
        private static final double[] CENTRE_XZ = {4.5, 4.5};

        /** Fills an octagon ring with a flat cap facing up or down. */
        void octagonFace(dev.mcmod.aerocore.neoforge.client.PartMesh m, double[][] o, boolean up, int colour) {
            double[] n = {0, up ? 1 : -1, 0};
            // This fans out from corner 0. With eight corners, i takes the values 1, 3 and 5,
            // giving quads 0-1-2-3, 0-3-4-5 and 0-5-6-7, which together cover a convex octagon. It
            // needs an even number of corners.
            for (int i = 1; i + 2 < o.length; i += 2) quad(m, o[0], o[i], o[i + 1], o[i + 2], n, colour);
        }

        /** The side walls between two rings, facing out from the centre or in toward it. */
        void band(dev.mcmod.aerocore.neoforge.client.PartMesh m, double[][] lo, double[][] hi, boolean outward, int colour) {
            for (int i = 0; i < lo.length; i++) {
                int j = (i + 1) % lo.length;
                double[] inside = {CENTRE_XZ[0], (lo[i][1] + hi[i][1]) / 2, CENTRE_XZ[1]};
                if (outward) face(m, lo[i], lo[j], hi[j], hi[i], inside, colour);
                else {
                    // Face away from a point far outside the edge, i.e. toward the centre.
                    double[] o = outward(new double[]{lo[i][0], lo[i][2]}, new double[]{lo[j][0], lo[j][2]});
                    double[] far = {(lo[i][0]+lo[j][0])/2 + 100*o[0], inside[1], (lo[i][2]+lo[j][2])/2 + 100*o[1]};
                    face(m, lo[i], lo[j], hi[j], hi[i], far, colour);
                }
            }
        }

        /** A flat band between an inner and an outer ring. {@code up} is the face direction. */
        void ring(dev.mcmod.aerocore.neoforge.client.PartMesh m, double[][] inner, double[][] outer, boolean up, int colour) {
            double[] n = {0, up ? 1 : -1, 0};
            for (int i = 0; i < inner.length; i++) {
                int j = (i + 1) % inner.length;
                quad(m, inner[i], inner[j], outer[j], outer[i], n, colour);
            }
        }

        /** The permanent structure: everything that does not move. */
        void fixed(dev.mcmod.aerocore.neoforge.client.PartMesh m) {
            base(m);
            shaft(m);
            cab(m);
            standIn(m);
        }

        /** Opaque board-formed concrete, outside the cab. */
        private void concrete(dev.mcmod.aerocore.neoforge.client.PartMesh m) {
            // This also resets clear and cabin, so each concrete section starts opaque and outside
            // the cab.
            m.finish(dev.mcmod.hdfv.look.Finishes.BOARD_FORMED_CONCRETE).clear(false).cabin(false);
        }

        private void base(dev.mcmod.aerocore.neoforge.client.PartMesh m) {
            // The base walls, with the doorway gap in the front wall.
            concrete(m);
            box(m, 1.0, 0.00, 1.0, 3.00, 2.0, 2.0, CONCRETE);
            box(m, 4.00, 1.0, 1.0, 5.00, 2.0, 2.0, CONCRETE);
            box(m, 5.00, 0.00, 1.0, 8.00, 2.0, 2.0, CONCRETE);
            box(m, 1.0, 0.00, 7.0, 8.00, 2.0, 8.00, CONCRETE);
            box(m, 1.0, 0.00, 2.0, 2.00, 2.0, 7.00, CONCRETE);
            box(m, 7.0, 0.00, 2.0, 8.00, 2.0, 7.00, CONCRETE);
            m.finish(dev.mcmod.hdfv.look.Finishes.CAST_IRON);
            box(m, 0.95, 0.00, 0.95, 3.00, 0.30, 1.05, PLINTH);
            box(m, 5.00, 0.00, 0.95, 8.05, 0.30, 1.05, PLINTH);
            box(m, 0.95, 0.00, 7.95, 8.05, 0.30, 8.05, PLINTH);
            box(m, 0.95, 0.00, 1.05, 1.05, 0.30, 7.95, PLINTH);
            box(m, 7.95, 0.00, 1.05, 8.05, 0.30, 7.95, PLINTH);

            // The fascia round the top of the base.
            m.finish(dev.mcmod.hdfv.look.Finishes.PAINT);
            box(m, 0.92, 1.90, 0.92, 8.08, 2.05, 1.05, FASCIA);
            box(m, 0.92, 1.90, 7.95, 8.08, 2.05, 8.08, FASCIA);
            box(m, 0.92, 1.90, 1.05, 1.05, 2.05, 7.95, FASCIA);
            box(m, 7.95, 1.90, 1.05, 8.08, 2.05, 7.95, FASCIA);

            // The door frame.
            m.finish(dev.mcmod.hdfv.look.Finishes.FORGED_STEEL);
            box(m, 2.92, 0.00, 0.94, 3.04, 1.90, 1.06, MULLION);
            box(m, 3.96, 0.00, 0.94, 4.08, 1.90, 1.06, MULLION);
            box(m, 2.92, 1.84, 0.94, 4.08, 1.90, 1.06, MULLION);

            // Outer window panes.
            m.finish(dev.mcmod.hdfv.look.Finishes.TOWER_GLASS).clear(true);
            for (double z : new double[]{2.8, 5.2}) {
                // The panes stand 0.006 off the wall faces at x 1 and x 8 so they do not fight the
                // concrete for depth.
                quad(m, new double[]{0.994, 0.90, z}, new double[]{0.994, 0.90, z + 1}, new double[]{0.994, 1.60, z + 1}, new double[]{0.994, 1.60, z}, new double[]{-1, 0, 0}, WINDOW);
                quad(m, new double[]{8.006, 0.90, z}, new double[]{8.006, 0.90, z + 1}, new double[]{8.006, 1.60, z + 1}, new double[]{8.006, 1.60, z}, new double[]{1, 0, 0}, WINDOW);
            }
            quad(m, new double[]{3.5, 0.90, 8.006}, new double[]{5.5, 0.90, 8.006}, new double[]{5.5, 1.60, 8.006}, new double[]{3.5, 1.60, 8.006}, new double[]{0, 0, 1}, WINDOW);
            m.clear(false);
            baseInside(m);
            m.finish(null);
            kit(m, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part.ENTRANCE_CANOPY, 3.5, 2.06, 2.0, 0, CANOPY);
        }

        /** The ground-floor room: painted walls and ceiling, inner window panes and wall fittings. */
        private void baseInside(dev.mcmod.aerocore.neoforge.client.PartMesh m) {
            // The room's paint and fittings are tagged at level 0 only; the levels(0, 3) call at
            // the end widens the range again for the geometry that follows.
            m.levels(0, 0).finish(dev.mcmod.hdfv.look.Finishes.PAINT);
            int from = m.quads().size();
            wallPaint(m, new double[]{2.004, 0, 2.0}, new double[]{2.004, 0, 7.0}, 2.0, new double[]{1, 0, 0});
            wallPaint(m, new double[]{6.996, 0, 7.0}, new double[]{6.996, 0, 2.0}, 2.0, new double[]{-1, 0, 0});
            wallPaint(m, new double[]{7.0, 0, 6.996}, new double[]{2.0, 0, 6.996}, 2.0, new double[]{0, 0, -1});
            // Front wall, either side of the doorway.
            wallPaint(m, new double[]{2.0, 0, 2.004}, new double[]{3.0, 0, 2.004}, 2.0, new double[]{0, 0, 1});
            wallPaint(m, new double[]{5.0, 0, 2.004}, new double[]{7.0, 0, 2.004}, 2.0, new double[]{0, 0, 1});
            quad(m, new double[]{4.0, 1, 2.004}, new double[]{5.0, 1, 2.004}, new double[]{5.0, 2, 2.004}, new double[]{4.0, 2, 2.004}, new double[]{0, 0, 1}, WALL_PAINT); // above the door
            // The ceiling around the shaft opening.
            for (var r : new double[][]{{2, 7, 2, 3}, {2, 7, 6, 7}, {2, 3, 3, 6}, {6, 7, 3, 6}})
                quad(m, new double[]{r[0], 1.996, r[2]}, new double[]{r[1], 1.996, r[2]}, new double[]{r[1], 1.996, r[3]}, new double[]{r[0], 1.996, r[3]}, new double[]{0, -1, 0}, CEILING);
            split(m, from, 1.0);

            // Inner window panes.
            m.finish(dev.mcmod.hdfv.look.Finishes.TOWER_GLASS).clear(true);
            for (double z : new double[]{2.8, 5.2}) {
                quad(m, new double[]{2.006, 0.9, z}, new double[]{2.006, 0.9, z + 1}, new double[]{2.006, 1.6, z + 1}, new double[]{2.006, 1.6, z}, new double[]{1, 0, 0}, WINDOW);
                quad(m, new double[]{6.994, 0.9, z}, new double[]{6.994, 0.9, z + 1}, new double[]{6.994, 1.6, z + 1}, new double[]{6.994, 1.6, z}, new double[]{-1, 0, 0}, WINDOW);
            }
            quad(m, new double[]{3.5, 0.9, 6.994}, new double[]{5.5, 0.9, 6.994}, new double[]{5.5, 1.6, 6.994}, new double[]{3.5, 1.6, 6.994}, new double[]{0, 0, -1}, WINDOW);
            m.clear(false).finish(null);
            kit(m, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part.DISTRIBUTION_BOARD,
                    6.25, 1.0, 7.0, 0.0, true, BOARD_PAINT);
            // Cable trays along the back and side walls.
            for (double x = 2.5; x <= 6.5; x += 1.0)
                kit(m, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part.CABLE_TRAY, x, 1.8, 7.0, 0.0, true, BOARD_PAINT);
            for (double z = 2.5; z <= 6.5; z += 1.0)
                kit(m, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part.CABLE_TRAY, 7.0, 1.8, z, -Math.PI / 2, true, BOARD_PAINT);
            kit(m, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part.NOTICE_BOARD, 2.0, 1.0, 4.5, Math.PI / 2, true, BOARD_PAINT);
            kit(m, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part.WALL_CLOCK, 6.1, 1.5, 2.0, Math.PI, true, BOARD_PAINT);
            m.levels(0, 3);
        }

        /** A painted wall from {@code a} to {@code b} up to {@code high}, with a skirting strip at the foot. */
        private void wallPaint(dev.mcmod.aerocore.neoforge.client.PartMesh m, double[] a, double[] b,
                               double high, double[] normal) {
            quad(m, new double[]{a[0], 0, a[2]}, new double[]{b[0], 0, b[2]}, new double[]{b[0], 0.12, b[2]}, new double[]{a[0], 0.12, a[2]}, normal, SKIRT);
            quad(m, new double[]{a[0], 0.12, a[2]}, new double[]{b[0], 0.12, b[2]}, new double[]{b[0], high, b[2]}, new double[]{a[0], high, a[2]}, normal, WALL_PAINT);
        }

        /** The shaft from the base up to the cab, with its stairwell windows and course lines. */
        private void shaft(dev.mcmod.aerocore.neoforge.client.PartMesh m) {
            int from = m.quads().size();
            concrete(m);
            box(m, 2, 2, 2, 7, f0, 3, CONCRETE);
            box(m, 2, 2, 6, 7, f0, 7, CONCRETE);
            box(m, 2, 2, 3, 3, f0, 6, CONCRETE);
            box(m, 6, 2, 3, 7, f0, 6, CONCRETE);
            split(m, from, 3.0);
            // The strip exists only when f0 > 5, that is, more than 3 courses. With 10 courses it
            // runs from y 3 to 10.5.
            double top = f0 - 1.5;
            if (top > 3.5) {
                // Stairwell window strips on the front and back walls.
                m.finish(dev.mcmod.hdfv.look.Finishes.TOWER_GLASS).clear(true);
                quad(m, new double[]{4.15, 3.0, 1.994}, new double[]{4.85, 3.0, 1.994}, new double[]{4.85, top, 1.994}, new double[]{4.15, top, 1.994}, new double[]{0, 0, -1}, WINDOW);
                quad(m, new double[]{4.15, 3.0, 7.006}, new double[]{4.85, 3.0, 7.006}, new double[]{4.85, top, 7.006}, new double[]{4.15, top, 7.006}, new double[]{0, 0, 1}, WINDOW);
                m.clear(false).finish(dev.mcmod.hdfv.look.Finishes.FORGED_STEEL);
                // Frame sides, then a transom every three blocks.
                box(m, 4.08, 2.95, 1.985, 4.15, top + 0.05, 2.0, MULLION);
                box(m, 4.85, 2.95, 1.985, 4.92, top + 0.05, 2.0, MULLION);
                box(m, 4.08, 2.95, 7.0, 4.15, top + 0.05, 7.015, MULLION);
                box(m, 4.85, 2.95, 7.0, 4.92, top + 0.05, 7.015, MULLION);
                // The 1e-6 tolerance lets a transom land exactly at top despite rounding in the
                // steps.
                for (double y = 3.0; y <= top + 1e-6; y += 3.0) {
                    box(m, 4.08, y - 0.04, 1.985, 4.92, y + 0.04, 2.0, MULLION);
                    box(m, 4.08, y - 0.04, 7.000, 4.92, y + 0.04, 7.015, MULLION);
                }
            }
            // Course lines round the shaft every three blocks.
            m.finish(dev.mcmod.hdfv.look.Finishes.CAST_IRON);
            for (double y = 5.0; y < f0 - 1.0; y += 3.0) {
                box(m, 1.99, y, 1.99, 7.01, y + 0.04, 2.0, PLINTH);
                box(m, 1.99, y, 7.0, 7.01, y + 0.04, 7.01, PLINTH);
                box(m, 1.99, y, 2.0, 2.0, y + 0.04, 7.0, PLINTH);
                box(m, 7.0, y, 2.0, 7.01, y + 0.04, 7.0, PLINTH);
            }
        }

        /** The cab: its flared base, floor over the hatch, deck, glazing, interior and roof. */
        private void cab(dev.mcmod.aerocore.neoforge.client.PartMesh m) {
            // The square shaft top flares out to the octagon under the cab.
            double[][] plinth = {{3, f0 - 1.6, 2}, {6, f0 - 1.6, 2}, {7, f0 - 1.6, 3}, {7, f0 - 1.6, 6},
                                 {6, f0 - 1.6, 7}, {3, f0 - 1.6, 7}, {2, f0 - 1.6, 6}, {2, f0 - 1.6, 3}};
            double[][] under = octagon(0.0, f0);
            concrete(m);
            for (int i = 0; i < 8; i++) {
                int j = (i + 1) % 8;
                // The reference point is 3 below the underside at the centre, so the flare faces
                // outward and down.
                face(m, plinth[i], plinth[j], under[j], under[i], new double[]{4.5, f0 - 3, 4.5}, CONCRETE);
            }
            double[][] top = octagon(0.0, f1);
            band(m, under, top, true, CONCRETE);
            m.finish(dev.mcmod.hdfv.look.Finishes.CARPET).cabin(true);
            int from = m.quads().size();
            floorWithHatch(m, f1, true, CARPET);
            split(m, from, 1.5);
            concrete(m);
            from = m.quads().size();
            floorWithHatch(m, f0, false, CONCRETE);
            split(m, from, 1.5);
            double[][] hatch = {{3, 0, 3}, {6, 0, 3}, {6, 0, 6}, {3, 0, 6}};
            for (int i = 0; i < 4; i++) {
                int j = (i + 1) % 4;
                // The hatch walls face into the opening.
                double mx = (hatch[i][0]+hatch[j][0])/2, mz = (hatch[i][2]+hatch[j][2])/2;
                face(m, new double[]{hatch[i][0], f0, hatch[i][2]}, new double[]{hatch[j][0], f0, hatch[j][2]},
                        new double[]{hatch[j][0], f1, hatch[j][2]}, new double[]{hatch[i][0], f1, hatch[i][2]},
                        new double[]{mx + 10*(mx-4.5), f0 + 0.5, mz + 10*(mz-4.5)}, CONCRETE);
            }
            // The outdoor deck round the cab.
            m.finish(dev.mcmod.hdfv.look.Finishes.NONSKID);
            // The deck top lies 0.02 below the carpet at f1 to keep the two apart. The deck is
            // 0.18 thick and reaches 0.70 out.
            double[][] deckIn = octagon(0.0, f1 - 0.02);
            double[][] deckOut = octagon(0.70, f1 - 0.02);
            double[][] deckLow = octagon(0.70, f1 - 0.20);
            double[][] deckUnder = octagon(0.0, f1 - 0.20);
            ring(m, deckIn, deckOut, true, DECK);
            ring(m, deckUnder, deckLow, false, DECK);
            band(m, deckLow, deckOut, true, DECK);
            m.finish(null);
            // The railings stand at 0.66, just inside the deck's 0.70 edge.
            railings(m, octagon(0.66, f1 - 0.02));
            // The glazing, leaning out from the floor to the eave, and its frame.
            double[][] foot = octagon(-0.45, f1);
            double[][] head = octagon(-0.05, g1);
            m.finish(dev.mcmod.hdfv.look.Finishes.TOWER_GLASS).clear(true);
            band(m, foot, head, true, GLASS);
            m.clear(false).finish(dev.mcmod.hdfv.look.Finishes.FORGED_STEEL);
            for (int i = 0; i < 8; i++) {
                int j = (i + 1) % 8;
                bar(m, foot[i], head[i], 0.05, MULLION); // vertical at each corner
                bar(m, foot[i], foot[j], 0.04, MULLION); // low ring
                bar(m, head[i], head[j], 0.05, MULLION); // eave ring
                // Intermediate mullions about every 1.7 blocks.
                double len = Math.hypot(foot[j][0] - foot[i][0], foot[j][2] - foot[i][2]);
                // With the 0.45 inset, a straight edge is about 4.63 long, so split = 3 and it
                // gets two intermediate mullions. A diagonal is about 2.46 long, so split = 1 and
                // it gets none.
                int split = (int) Math.round(len / 1.7);
                for (int s = 1; s < split; s++) {
                    double t = (double) s / split;
                    bar(m, lerp(foot[i], foot[j], t), lerp(head[i], head[j], t), 0.035, MULLION);
                }
            }
            if (k.console()) {
                m.cabin(true);
                kit(m, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part.CAB_CONSOLE, 4.5, f1, 1.9, 0, true, FASCIA);
                m.cabin(false);
            }
            // The cab ceiling and interior.
            m.finish(dev.mcmod.hdfv.look.Finishes.PAINT).cabin(true);
            from = m.quads().size();
            double[][] ceil = octagon(-0.05, g1 - 0.02);
            octagonFace(m, ceil, false, 0xFF_E4E2DC);
            split(m, from, 1.5);
            cabInside(m);
            m.cabin(false);
            // The eave, fascia and sloping roof.
            double[][] eaveIn = octagon(-0.05, g1);
            double[][] eaveOut = octagon(0.55, g1);
            double[][] fasciaTop = octagon(0.55, g1 + 0.42);
            double[][] topEdge = octagon(-0.60, r1);
            m.finish(dev.mcmod.hdfv.look.Finishes.PAINT);
            ring(m, eaveIn, eaveOut, false, FASCIA);
            band(m, eaveOut, fasciaTop, true, FASCIA);
            m.finish(dev.mcmod.hdfv.look.Finishes.ALUMINIUM_SKIN);
            for (int i = 0; i < 8; i++) {
                int j = (i + 1) % 8;
                // The reference point well below the eave makes every roof face point up and
                // outward.
                face(m, fasciaTop[i], fasciaTop[j], topEdge[j], topEdge[i], new double[]{4.5, g1 - 5, 4.5}, ROOF);
            }
            octagonFace(m, topEdge, true, ROOF);
            m.finish(null);
            // The fixed roof instruments; their moving parts are drawn in moving().
            if (k.radar())
                kit(m, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part.RADAR_PEDESTAL, 4.5, r1, 4.5, 0, PEDESTAL);
            if (k.mast()) {
                kit(m, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part.ANEMOMETER_MAST, 2.5, r1, 2.5, 0, RAIL);
            }
        }

        /** Subdivides the quads added since {@code from} into cells of {@code metres}. */
        private static void split(dev.mcmod.aerocore.neoforge.client.PartMesh m, int from, double metres) {
            var quads = m.quads();
            var added = quads.subList(from, quads.size());
            var mesh = new dev.mcmod.aerocore.api.mesh.Mesh();
            // subList is a live view, so the quads are copied into the scratch mesh before clear()
            // removes them from m; clearing first would lose them. The subdivided quads are
            // appended at the end, where the originals were, so earlier quads keep their indices.
            mesh.quads().addAll(added);
            added.clear();
            quads.addAll(dev.mcmod.aerocore.api.mesh.MeshOps.subdivide(
                    (dev.mcmod.aerocore.api.mesh.MeshBuilder) mesh, metres).quads());
        }

        /** The six ceiling downlights, as (x, z). */
        static final double[][] DOWNLIGHT_AT = {
                {3.0, 2.0}, {6.0, 2.0}, {1.6, 4.5}, {7.4, 4.5}, {3.0, 7.0}, {6.0, 7.0}};
        /** The four side consoles, as (x, z, yaw). */
        static final double[][] SIDE_CONSOLES = {
                {7.257, 1.742, Math.PI / 4}, {1.742, 1.742, -Math.PI / 4},
                {7.95, 4.5, Math.PI / 2}, {1.05, 4.5, -Math.PI / 2}};

        private void cabInside(dev.mcmod.aerocore.neoforge.client.PartMesh m) {
            // Side consoles, supervisor desk and ceiling lights.
            m.finish(null);
            for (double[] c : SIDE_CONSOLES)
                kit(m, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part.CAB_CONSOLE_SIDE, c[0], f1, c[1], c[2], true, FASCIA);
            kit(m, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part.SUPERVISOR_DESK, 1.9, f1, 6.9, 0, true, FASCIA);
            for (double[] d : DOWNLIGHT_AT)
                kit(m, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part.CEILING_LIGHT, d[0], g1 - 0.02, d[1], 0, true, FASCIA);

            // Blinds along the top of the glazing, both sides of each.
            m.finish(dev.mcmod.hdfv.look.Finishes.FABRIC);
            double[][] top = octagon(-0.22, g1 - 0.03), bottom = octagon(-0.22, g1 - 0.68);
            for (int i = 0; i < top.length; i++) {
                int j = (i + 1) % top.length;
                double[] in = {CENTRE_XZ[0], g1 - 0.3, CENTRE_XZ[1]};
                // This reflects the centre through the edge's midpoint to give a point outside, so
                // the two faces below show the blind from both sides.
                double[] out = {(bottom[i][0] + bottom[j][0]) / 2 * 2 - in[0], in[1], (bottom[i][2] + bottom[j][2]) / 2 * 2 - in[2]};
                face(m, bottom[i], bottom[j], top[j], top[i], out, BLIND);
                face(m, bottom[i], bottom[j], top[j], top[i], in, BLIND);
            }
            if (k.hatchCover()) {
                // Guard rails round the covered hatch.
                m.finish(dev.mcmod.hdfv.look.Finishes.FORGED_STEEL);
                double[][] edges = {{5, 3, 6, 3}, {6, 3, 6, 6}, {4, 6, 6, 6}, {5, 3, 5, 5}};
                for (double[] e : edges)
                    for (double h : new double[]{0.5, 1.0})
                        bar(m, new double[]{e[0], f1 + h, e[1]}, new double[]{e[2], f1 + h, e[3]}, 0.02, RAIL);
                for (double[] post : new double[][]{{5, 3}, {6, 3}, {6, 4.5}, {6, 6}, {5, 6}, {4, 6}, {5, 5}})
                    bar(m, new double[]{post[0], f1, post[1]}, new double[]{post[0], f1 + 1.02, post[1]}, 0.025, RAIL);
            }
            m.finish(null);
        }

        /** The lit surfaces, one lamp group each: base windows, stairwell, downlights, screens, cab ceiling. */
        void lenses(dev.mcmod.aerocore.neoforge.client.PartMesh m) {
            // The base window panes.
            m.finish(dev.mcmod.hdfv.look.Finishes.LAMP_CLEAR).lamp(BASE_WINDOWS);
            for (double z : new double[]{2.8, 5.2}) {
                // At 0.99 and 8.01 these lie 0.004 outside the glass at 0.994 and 8.006, so the
                // lit layer covers it.
                quad(m, new double[]{0.99, 0.90, z}, new double[]{0.99, 0.90, z + 1}, new double[]{0.99, 1.60, z + 1}, new double[]{0.99, 1.60, z}, new double[]{-1, 0, 0}, WARM);
                quad(m, new double[]{8.01, 0.90, z}, new double[]{8.01, 0.90, z + 1}, new double[]{8.01, 1.60, z + 1}, new double[]{8.01, 1.60, z}, new double[]{1, 0, 0}, WARM);
            }
            quad(m, new double[]{3.5, 0.90, 8.01}, new double[]{5.5, 0.90, 8.01}, new double[]{5.5, 1.60, 8.01}, new double[]{3.5, 1.60, 8.01}, new double[]{0, 0, 1}, WARM);
            m.addLamp(dev.mcmod.aerocore.api.mesh.Lamp.lens(BASE_WINDOWS, 0, f.at(4.5, 1.25, 4.5), dir(0, 1, 0), 0.5, WARM, -1));

            // The stairwell window strips.
            m.lamp(STAIR_WINDOWS);
            double top = f0 - 1.5;
            if (top > 3.5) {
                quad(m, new double[]{4.15, 3.0, 1.99}, new double[]{4.85, 3.0, 1.99}, new double[]{4.85, top, 1.99}, new double[]{4.15, top, 1.99}, new double[]{0, 0, -1}, WARM);
                quad(m, new double[]{4.15, 3.0, 7.01}, new double[]{4.85, 3.0, 7.01}, new double[]{4.85, top, 7.01}, new double[]{4.15, top, 7.01}, new double[]{0, 0, 1}, WARM);
            }
            // The lamp is added even when no strip is built (top ≤ 3.5), which keeps the lamp
            // count at five for the check in lenses(). In that case its centre sits at y 3.25.
            m.addLamp(dev.mcmod.aerocore.api.mesh.Lamp.lens(STAIR_WINDOWS, 0, f.at(4.5, (3.0 + Math.max(top, 3.5)) / 2, 4.5), dir(0, 1, 0), 0.4, WARM, -1));

            m.lamp(DOWNLIGHTS);
            for (double[] d : DOWNLIGHT_AT) {
                double y = g1 - 0.045;
                quad(m, new double[]{d[0] - 0.11, y, d[1] - 0.11}, new double[]{d[0] + 0.11, y, d[1] - 0.11}, new double[]{d[0] + 0.11, y, d[1] + 0.11}, new double[]{d[0] - 0.11, y, d[1] + 0.11}, new double[]{0, -1, 0}, DOWNLIGHT);
            }
            m.addLamp(dev.mcmod.aerocore.api.mesh.Lamp.lens(DOWNLIGHTS, 0, f.at(4.5, g1 - 0.05, 4.5), dir(0, -1, 0), 0.12, DOWNLIGHT, -1));

            // The console screens: the glass quads of the cab furniture.
            var screens = new dev.mcmod.aerocore.neoforge.client.PartMesh();
            if (k.console())
                kit(screens, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part.CAB_CONSOLE, 4.5, f1, 1.9, 0, true, FASCIA);
            for (double[] c : SIDE_CONSOLES)
                kit(screens, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part.CAB_CONSOLE_SIDE, c[0], f1, c[1], c[2], true, FASCIA);
            kit(screens, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part.SUPERVISOR_DESK, 1.9, f1, 6.9, 0, true, FASCIA);
            // Only quads finished as GLASS in the scratch mesh become screens. Bits in 0xff100 are
            // taken from the SCREENS lamp state, and the other bits stay. The main console joins
            // only when k.console() holds, matching the fixed geometry.
            int lcd = m.lamp(SCREENS).tags();
            for (var q : screens.quads())
                if (q.finish() == dev.mcmod.hdfv.look.Finishes.GLASS)
                    m.quads().add(q.withTags(q.tags() & ~0xff100 | lcd & 0xff100));
            m.addLamp(Lamp.lens(SCREENS, 0, f.at(4.5, f1 + 1.1, 2.5), dir(0, 0, -1), 0.3, SCREEN, -1));

            // The glowing cab ceiling.
            m.lamp(CAB_CEILING);
            // The glow sits 0.01 below the painted ceiling at g1 − 0.02 and 0.01 further inset, so
            // the two surfaces stay apart.
            octagonFace(m, octagon(-0.06, g1 - 0.03), false, CEILING_GLOW);
            m.addLamp(Lamp.lens(CAB_CEILING, 0, f.at(4.5, g1 - 0.03, 4.5), dir(0, -1, 0), 0.5, CEILING_GLOW, -1));
            // lamp(-1) closes the last group so that later quads on m are not tagged as lamp
            // quads.
            m.lamp(-1).finish(null);
        }

        private static double[] lerp(double[] a, double[] b, double t) {
            return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
        }

        /** The cab deck: the octagon in quads, punched square over the 3×3 hatch opening. */
        private void floorWithHatch(dev.mcmod.aerocore.neoforge.client.PartMesh m, double y, boolean up, int colour) {
            double[] n = {0, up ? 1 : -1, 0};
            // Bands along z; the hatch hole spans x 3..6, z 3..6.
            quad(m, p(2, y, 0), p(7, y, 0), p(9, y, 2), p(0, y, 2), n, colour);
            quad(m, p(0, y, 2), p(9, y, 2), p(9, y, 3), p(0, y, 3), n, colour);
            quad(m, p(0, y, 3), p(3, y, 3), p(3, y, 6), p(0, y, 6), n, colour);   // beside the hatch
            quad(m, p(6, y, 3), p(9, y, 3), p(9, y, 6), p(6, y, 6), n, colour);   // beside the hatch
            quad(m, p(0, y, 6), p(9, y, 6), p(9, y, 7), p(0, y, 7), n, colour);
            quad(m, p(0, y, 7), p(9, y, 7), p(7, y, 9), p(2, y, 9), n, colour);
        }

        private static double[] p(double x, double y, double z) {
            return new double[]{x, y, z};
        }

        /** Railing sections along every octagon edge, about one block long each. */
        private void railings(dev.mcmod.aerocore.neoforge.client.PartMesh m, double[][] o) {
            for (int i = 0; i < o.length; i++) {
                double[] a = o[i], b = o[(i + 1) % o.length];
                double dx = b[0] - a[0], dz = b[2] - a[2];
                double len = Math.hypot(dx, dz);
                // At 0.66 out, a straight edge is about 5.55 long and gets 6 sections of 0.92
                // each; a diagonal is about 3.38 long and gets 3 sections of 1.13. There is always
                // at least one section.
                int count = Math.max(1, (int) Math.round(len));
                double yaw = Math.atan2(-dz, -dx);
                for (int s = 0; s < count; s++) {
                    double t = (double) s / count;
                    Vec3d scale = new Vec3d(len / count, 1, 1); // span the section exactly
                    railing(m, a[0] + dx * t, a[1], a[2] + dz * t, yaw, scale);
                }
            }
        }

        /** One railing section, at both detail levels. */
        private void railing(dev.mcmod.aerocore.neoforge.client.PartMesh m, double x, double y, double z, double yaw, Vec3d scale) {
            Vec3d kx = turn(right.scale(-1), yaw);
            for (boolean fine : new boolean[]{true, false}) {
                Mesh placed = MeshOps.placed(
                        dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.mesh(
                                dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part.RAILING, fine, RAIL),
                        scale,
                        dev.mcmod.hdfv.neoforge.client.model.Details.basis(new Vec3d(0, 1, 0), kx),
                        f.at(x, y, z));
                int levels = fine
                        ? new dev.mcmod.aerocore.neoforge.client.PartMesh().levels(0, 0).tags()
                        : new dev.mcmod.aerocore.neoforge.client.PartMesh().levels(1, 1).tags();
                int mask = 0b110_0000_0011;
                // Unlike kit, this does not merge in the target's current tags; only the level
                // bits change.
                for (var q : placed.quads()) m.quads().add(q.withTags(q.tags() & ~mask | levels & mask));
            }
        }

        /** A plain block-out of the whole tower, tagged apart from the detailed geometry. */
        private void standIn(dev.mcmod.aerocore.neoforge.client.PartMesh m) {
            // Every quad added until tag(32, false) carries this tag, and the reset keeps it off
            // later geometry.
            m.finish(dev.mcmod.hdfv.look.Finishes.BOARD_FORMED_CONCRETE).tag(32, true);
            box(m, 1, 0.00, 1, 8, 2.0, 8, CONCRETE);
            box(m, 2, 2, 2, 7, f0, 7, CONCRETE);
            double[][] lo = octagon(0.0, f0), hi = octagon(0.0, g1);
            m.finish(dev.mcmod.hdfv.look.Finishes.TOWER_GLASS);
            band(m, lo, hi, true, 0xFF_6F8A9A);
            m.finish(dev.mcmod.hdfv.look.Finishes.PAINT);
            octagonFace(m, lo, false, CONCRETE);
            double[][] roofLo = octagon(0.55, g1), roofHi = octagon(0.55, r1);
            band(m, roofLo, roofHi, true, ROOF);
            octagonFace(m, roofHi, true, ROOF);
            m.tag(32, false);
        }

        /** Everything that turns: the radar antenna and the anemometer cups. */
        void moving(dev.mcmod.aerocore.neoforge.client.PartMesh m, double radar, double cups, boolean fine) {
            if (k.radar()) {
                m.finish(null);
                kit(m, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part.RADAR_ANTENNA, 4.5, r1 + dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.PEDESTAL_TOP, 4.5, radar, fine, RADAR);
            }
            if (k.mast()) {
                kit(m, dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.Part.ANEMOMETER_CUPS, 1.9, r1 + dev.mcmod.hdfv.neoforge.client.model.AirfieldKit.CUPS_Y, 2.5, cups, fine, 0xFF_2D2F33);
            }
        }

    }

    /** Rotates a direction by {@code a} radians about the vertical axis. */
    static Vec3d turn(Vec3d v, double a) {
        // For example, a = π/2 turns (1, 0, 0) into (0, 0, −1).
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3d(v.x() * c + v.z() * s, v.y(), -v.x() * s + v.z() * c);
    }
}
