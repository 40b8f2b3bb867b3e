// Stand-in for aerocore's MeshBakery: part meshes baked once per key into packed vertex arrays, split by detail
// level and by moving piece, and kept while the key lives.
package dev.mcmod.aerocore.neoforge.client;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.Finish;
import dev.mcmod.aerocore.api.mesh.Lamp;
import dev.mcmod.aerocore.api.mesh.Mesh;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.aerocore.api.mesh.MeshOps;
import dev.mcmod.aerocore.api.mesh.PackedMesh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

public final class MeshBakery {
    /** Detail levels, 0 the nearest. */
    static final int LEVELS = 4;

    private MeshBakery() {}

    /**
     * How to bake: a finish for quads that name none (or null), whether the detail levels are kept apart, a voxel
     * size vertices snap to (0 for none), and whether moving pieces are kept apart from the fixed piece 0.
     */
    public record Spec(Finish finish, boolean levels, double voxelM, boolean pieces) {
        public static final Spec WORLD = new Spec(null, true, 0, true);

        public Spec voxel(double metres) {
            return new Spec(finish, levels, metres, pieces);
        }
    }

    /** A baked mesh: per level and piece a packed mesh, with the mesh's lamps and its radius about the origin. */
    public static final class Baked {
        private final PackedMesh[][] byPiece; // [piece][level]
        private final PackedMesh[] whole;     // [level]: piece 0 when pieces are apart, else everything
        private final List<Lamp> lamps;
        private final double radius;

        private Baked(PackedMesh[][] byPiece, PackedMesh[] whole, List<Lamp> lamps, double radius) {
            this.byPiece = byPiece;
            this.whole = whole;
            this.lamps = lamps;
            this.radius = radius;
        }

        public PackedMesh level(int level) { return whole[Math.clamp(level, 0, LEVELS - 1)]; }

        public int pieceCount() { return byPiece.length; }

        public PackedMesh piece(int piece, int level) {
            return piece < 0 || piece >= byPiece.length ? level(level) : byPiece[piece][Math.clamp(level, 0, LEVELS - 1)];
        }

        public List<Lamp> lamps() { return lamps; }

        public double radius() { return radius; }
    }

    private static final Map<Object, Map<Spec, Baked>> CACHE = new WeakHashMap<>();

    /** The key's mesh baked to the spec, built and baked on first use; null if the mesh cannot be built. */
    public static Baked get(Object key, Supplier<? extends MeshBuilder<?>> build, Spec spec) {
        synchronized (CACHE) {
            Map<Spec, Baked> bySpec = CACHE.computeIfAbsent(key, k -> new HashMap<>());
            Baked b = bySpec.get(spec);
            if (b != null) return b;
            MeshBuilder<?> mesh = build.get();
            if (mesh == null) return null;
            b = bake(mesh, spec);
            bySpec.put(spec, b);
            return b;
        }
    }

    static Baked bake(MeshBuilder<?> mesh, Spec spec) {
        List<MeshBuilder.Quad> quads = new ArrayList<>();
        double radius = 0;
        int pieces = 1;
        for (MeshBuilder.Quad q : mesh.quads()) {
            if (spec.finish() != null && q.finish() == null) q = q.withFinish(spec.finish());
            if (spec.voxelM() > 0) {
                q = snapped(q, spec.voxelM());
                if (MeshOps.area(q) < 1e-12) continue;
            }
            quads.add(q);
            for (int i = 0; i < 4; i++) radius = Math.max(radius, q.corner(i).length());
            if (spec.pieces()) pieces = Math.max(pieces, q.piece() + 1);
        }
        PackedMesh[][] byPiece = new PackedMesh[pieces][LEVELS];
        PackedMesh[] whole = new PackedMesh[LEVELS];
        for (int level = 0; level < LEVELS; level++) {
            List<List<MeshBuilder.Quad>> split = new ArrayList<>();
            for (int p = 0; p < pieces; p++) split.add(new ArrayList<>());
            List<MeshBuilder.Quad> all = new ArrayList<>();
            for (MeshBuilder.Quad q : quads) {
                if (spec.levels() && (q.near() > level || level > 3 - q.detail())) continue;
                all.add(q);
                split.get(spec.pieces() ? q.piece() : 0).add(q);
            }
            for (int p = 0; p < pieces; p++) byPiece[p][level] = pack(split.get(p));
            whole[level] = spec.pieces() ? byPiece[0][level] : pack(all);
        }
        return new Baked(byPiece, whole, List.copyOf(mesh.lamps()), radius);
    }

    private static PackedMesh pack(List<MeshBuilder.Quad> quads) {
        Mesh m = new Mesh();
        m.quads().addAll(quads);
        return PackedMesh.of(m);
    }

    private static MeshBuilder.Quad snapped(MeshBuilder.Quad q, double v) {
        Vec3d[] c = new Vec3d[4];
        for (int i = 0; i < 4; i++) {
            Vec3d p = q.corner(i);
            c[i] = new Vec3d(Math.round(p.x() / v) * v, Math.round(p.y() / v) * v, Math.round(p.z() / v) * v);
        }
        return new MeshBuilder.Quad(c[0], c[1], c[2], c[3], q.color(), q.normal(), q.normals(), q.colors(), q.uv(),
                q.finish(), q.tags());
    }
}
