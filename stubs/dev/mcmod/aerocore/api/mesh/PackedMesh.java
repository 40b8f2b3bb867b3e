// Stand-in for aerocore's PackedMesh: a mesh's quads flattened into vertex arrays, ready to hand to a renderer.
package dev.mcmod.aerocore.api.mesh;

import dev.mcmod.aerocore.api.Vec3d;

/** Four vertices per quad: xyz and normal per vertex, argb per vertex, tags per quad. */
public record PackedMesh(float[] positions, float[] normals, int[] colours, int[] tags) {

    public int quadCount() {
        return tags.length;
    }

    public boolean isEmpty() {
        return tags.length == 0;
    }

    public static PackedMesh of(MeshBuilder<?> mesh) {
        var quads = mesh.quads();
        int n = quads.size();
        float[] p = new float[n * 12], nm = new float[n * 12];
        int[] c = new int[n * 4], t = new int[n];
        for (int i = 0; i < n; i++) {
            var q = quads.get(i);
            t[i] = q.tags();
            for (int k = 0; k < 4; k++) {
                Vec3d v = q.corner(k), w = q.normals() != null ? q.normals()[k] : q.normal();
                int o = (i * 4 + k) * 3;
                p[o] = (float) v.x(); p[o + 1] = (float) v.y(); p[o + 2] = (float) v.z();
                nm[o] = (float) w.x(); nm[o + 1] = (float) w.y(); nm[o + 2] = (float) w.z();
                c[i * 4 + k] = q.colors() != null ? q.colors()[k] : q.color();
            }
        }
        return new PackedMesh(p, nm, c, t);
    }
}
