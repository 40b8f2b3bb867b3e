// Stand-in for aerocore's ObjReader: reads Wavefront OBJ text (v, vn, f, g/o, usemtl) into one mesh per group.
package dev.mcmod.aerocore.api.mesh;

import dev.mcmod.aerocore.api.Vec3d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class ObjReader {
    private ObjReader() {}

    /** What a material name ({@code usemtl}) draws as. */
    public record Material(Finish finish, int colour) {}

    /** Meshes by group name; faces before any group go to "default". */
    public record Result(Map<String, Mesh> groups) {
        public Mesh group(String name) {
            return groups.getOrDefault(name, new Mesh());
        }
    }

    /** Reads the OBJ text, scaling positions by {@code scale}; triangles become quads with a repeated corner. */
    public static Result read(Reader in, Function<String, Material> materials, double scale) throws IOException {
        List<Vec3d> v = new ArrayList<>(), vn = new ArrayList<>();
        Map<String, Mesh> groups = new LinkedHashMap<>();
        Map<String, Material> known = new HashMap<>();
        List<String> current = List.of("default");
        Material mat = null;
        BufferedReader r = new BufferedReader(in);
        for (String line; (line = r.readLine()) != null; ) {
            String[] t = line.trim().split("\\s+");
            if (t.length == 0 || t[0].isEmpty() || t[0].startsWith("#")) continue;
            switch (t[0]) {
                case "v" -> v.add(new Vec3d(Double.parseDouble(t[1]) * scale, Double.parseDouble(t[2]) * scale,
                        Double.parseDouble(t[3]) * scale));
                case "vn" -> vn.add(MeshBuilder.unit(new Vec3d(Double.parseDouble(t[1]), Double.parseDouble(t[2]),
                        Double.parseDouble(t[3]))));
                case "g", "o" -> current = t.length > 1 ? List.of(t).subList(1, t.length) : List.of("default");
                case "usemtl" -> mat = known.computeIfAbsent(t.length > 1 ? t[1] : "", materials);
                case "f" -> {
                    int n = t.length - 1;
                    Vec3d[] p = new Vec3d[n], ns = new Vec3d[n];
                    for (int i = 0; i < n; i++) {
                        String[] idx = t[i + 1].split("/");
                        p[i] = v.get(index(idx[0], v.size()));
                        ns[i] = idx.length > 2 && !idx[2].isEmpty() ? vn.get(index(idx[2], vn.size())) : null;
                    }
                    // fan the polygon into quads (or triangles as quads with a doubled last corner)
                    for (int i = 1; i + 1 < n; i += 2) {
                        int j = Math.min(i + 2, n - 1);
                        Vec3d a = p[0], b = p[i], c = p[i + 1], d = p[j];
                        Vec3d face = MeshBuilder.unit(c.subtract(a).cross(j == i + 1 ? c.subtract(b) : d.subtract(b)));
                        Vec3d[] qn = ns[0] == null || ns[i] == null || ns[i + 1] == null || ns[j] == null ? null
                                : new Vec3d[]{ns[0], ns[i], ns[i + 1], ns[j]};
                        var q = new MeshBuilder.Quad(a, b, c, d, mat == null ? 0xFFA0A0A0 : mat.colour(), face, qn, null,
                                null, mat == null ? null : mat.finish(), 0);
                        for (String g : current) groups.computeIfAbsent(g, k -> new Mesh()).quads().add(q);
                    }
                }
                default -> { }
            }
        }
        return new Result(groups);
    }

    /** OBJ indices count from 1, or back from the end when negative. */
    private static int index(String s, int size) {
        int i = Integer.parseInt(s);
        return i < 0 ? size + i : i - 1;
    }
}
