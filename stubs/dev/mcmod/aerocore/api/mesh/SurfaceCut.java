// Stand-in for aerocore's SurfaceCut: cuts openings out of a parametric skin grid, keeping plugs and edge loops.
package dev.mcmod.aerocore.api.mesh;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.MeshBuilder.Quad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class SurfaceCut {
    private SurfaceCut() {}

    /** What becomes of the skin inside a hole: dropped, or kept apart as a plug (a door panel, a pane). */
    public enum Kind { DISCARD, PLUG }

    /**
     * A skin of cells over stations {@code u} and ring positions {@code v}: cell (j, k) spans u[j]..u[j+1] and
     * v[k]..v[k+1], corners (j,k), (j,k+1), (j+1,k+1), (j+1,k); a null cell is no skin.
     */
    public record Grid(double[] u, double[] v, boolean wraps, Vec3d[][][] corner, Vec3d[][][] normal, int[][] colour,
                       Finish[][] finish) {}

    /** An opening over (u, v): convex parts for the inside test, the outline for its edge loop. */
    public record Hole(int id, Kind kind, List<double[][]> parts, double[][] outline) {}

    /** A hole's edge on the skin, in 3D. */
    public record Loop(List<Vec3d> points) {}

    public record Result(Map<Integer, Mesh> plugs, Map<Integer, Loop> loops) {}

    /** Writes the skin outside every hole into {@code target}; plugs go to meshes of their own. */
    public static <M extends MeshBuilder<M>> Result cut(Grid g, List<Hole> holes, M target) {
        Map<Integer, Mesh> plugs = new HashMap<>();
        Map<Integer, Loop> loops = new HashMap<>();
        for (int j = 0; j < g.corner().length; j++)
            for (int k = 0; k < g.corner()[j].length; k++) {
                Vec3d[] c = g.corner()[j][k];
                if (c == null) continue;
                double um = 0.5 * (g.u()[j] + g.u()[j + 1]), vm = 0.5 * (g.v()[k] + g.v()[k + 1]);
                Hole in = null;
                for (Hole h : holes) if (inside(h, um, vm)) { in = h; break; }
                if (in != null && in.kind() == Kind.DISCARD) continue;
                Vec3d[] n = g.normal() == null ? null : g.normal()[j][k];
                Vec3d face = n == null ? MeshBuilder.unit(c[2].subtract(c[0]).cross(c[3].subtract(c[1])))
                        : MeshBuilder.unit(n[0].add(n[1]).add(n[2]).add(n[3]));
                var mesh = in == null ? target : plugs.computeIfAbsent(in.id(), i -> new Mesh());
                mesh.quads().add(new Quad(c[0], c[1], c[2], c[3], g.colour()[j][k], face, n, null, null,
                        g.finish()[j][k], mesh.tags()));
            }
        for (Hole h : holes) {
            List<Vec3d> pts = new ArrayList<>();
            for (double[] p : h.outline()) {
                Vec3d at = on(g, p[0], p[1]);
                if (at != null) pts.add(at);
            }
            loops.put(h.id(), new Loop(pts));
        }
        return new Result(plugs, loops);
    }

    /** A band of quads joining two loops point for point, each facing {@code facing} of its centre. */
    public static void strip(MeshBuilder<?> out, Loop a, Loop b, int colour, Function<Vec3d, Vec3d> facing) {
        List<Vec3d> p = a.points(), q = b.points();
        int n = Math.min(p.size(), q.size());
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            Vec3d p0 = p.get(i), p1 = p.get(j), q1 = q.get(j), q0 = q.get(i);
            Vec3d nm = MeshBuilder.unit(facing.apply(p0.add(p1).add(q1).add(q0).scale(0.25)));
            if (q1.subtract(p0).cross(q0.subtract(p1)).dot(nm) >= 0) out.quad(p0, p1, q1, q0, colour, nm);
            else out.quad(p0, q0, q1, p1, colour, nm);
        }
    }

    private static boolean inside(Hole h, double u, double v) {
        if (h.parts() != null && !h.parts().isEmpty()) {
            for (double[][] part : h.parts()) if (polygon(part, u, v)) return true;
            return false;
        }
        return h.outline() != null && polygon(h.outline(), u, v);
    }

    /** Even-odd ray test. */
    private static boolean polygon(double[][] p, double u, double v) {
        boolean in = false;
        for (int i = 0, j = p.length - 1; i < p.length; j = i++)
            if ((p[i][1] > v) != (p[j][1] > v) && u < (p[j][0] - p[i][0]) * (v - p[i][1]) / (p[j][1] - p[i][1]) + p[i][0])
                in = !in;
        return in;
    }

    /** The skin point at (u, v), bilinear within its cell; null off the skin. */
    private static Vec3d on(Grid g, double u, double v) {
        int j = span(g.u(), u), k = span(g.v(), v);
        if (j < 0 || k < 0 || j >= g.corner().length || k >= g.corner()[j].length) return null;
        Vec3d[] c = g.corner()[j][k];
        if (c == null) return null;
        double fu = frac(g.u(), j, u), fv = frac(g.v(), k, v);
        return c[0].scale((1 - fu) * (1 - fv)).add(c[1].scale((1 - fu) * fv)).add(c[2].scale(fu * fv)).add(c[3].scale(fu * (1 - fv)));
    }

    private static int span(double[] s, double x) {
        if (s.length < 2 || x < s[0] - 1e-9 || x > s[s.length - 1] + 1e-9) return -1;
        int i = 0;
        while (i + 2 < s.length && s[i + 1] < x) i++;
        return i;
    }

    private static double frac(double[] s, int i, double x) {
        double w = s[i + 1] - s[i];
        return w == 0 ? 0 : Math.clamp((x - s[i]) / w, 0, 1);
    }
}
