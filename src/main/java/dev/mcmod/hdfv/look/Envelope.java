package dev.mcmod.hdfv.look;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The space a part may occupy, as a set of named axis-aligned boxes, with the
 * x positions of its input and output planes.
 */
public record Envelope(List<Box> boxes, double inputX, double outputX) {
    /**
     * Rejecting an empty list keeps bounds() from returning an infinite, inside-out box.
     */
    public Envelope { boxes = List.copyOf(boxes); if (boxes.isEmpty()) throw new IllegalArgumentException("An envelope needs a box"); }

    /** an axis-aligned box in the part's own coordinates */
    public record Box(String name, Vec3d min, Vec3d max) {
        public Box { Objects.requireNonNull(name, "name"); }
        public Vec3d size() { return max.subtract(min); }
        /** whether {@code p} is inside, allowing {@code margin} of slack */
        public boolean contains(Vec3d p, double margin) {
            // The bounds are inclusive. A negative margin shrinks the box.
            return p.x() >= min.x() - margin && p.x() <= max.x() + margin
                && p.y() >= min.y() - margin && p.y() <= max.y() + margin
                && p.z() >= min.z() - margin && p.z() <= max.z() + margin;
        }
    }

    /** the bounding box of all the boxes */
    public Box bounds() {
        double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (Box b : boxes) {
            lo[0] = Math.min(lo[0], b.min.x()); lo[1] = Math.min(lo[1], b.min.y()); lo[2] = Math.min(lo[2], b.min.z());
            hi[0] = Math.max(hi[0], b.max.x()); hi[1] = Math.max(hi[1], b.max.y()); hi[2] = Math.max(hi[2], b.max.z());
        }
        return new Box("bounds", new Vec3d(lo[0], lo[1], lo[2]), new Vec3d(hi[0], hi[1], hi[2]));
    }

    /** whether {@code p} is inside any of the boxes */
    public boolean contains(Vec3d p, double margin) {
        for (Box b : boxes) if (b.contains(p, margin)) return true;
        return false;
    }

    /**
     * The envelope under a rotation about its origin: each box becomes the
     * bounds of its turned corners. The input and output planes are kept only
     * where x still maps onto x or -x (negated in the latter case); otherwise
     * they become NaN.
     */
    public Envelope turned(Orientation q) {
        List<Box> out = new ArrayList<>();
        for (Box b : boxes) {
            var p = new Points();
            // Bits 0, 1 and 2 of k choose max or min in x, y and z, which covers all 8 corners.
            for (int k = 0; k < 8; k++)
                p.add(q.rotate(new Vec3d(
                    (k & 1) == 0 ? b.min.x() : b.max.x(),
                    (k & 2) == 0 ? b.min.y() : b.max.y(),
                    (k & 4) == 0 ? b.min.z() : b.max.z())),
                    0);
            // For a rotation off the axes, this box can be larger than the turned box it bounds.
            out.add(p.box(b.name));
        }
        Vec3d flow = q.rotate(Vec3d.X);
        // The input and output planes are not swapped when x is reversed. For example, a half-turn
        // about y maps an input of 0.5 to -0.5.
        boolean alongX = Math.abs(flow.x()) > 0.999;
        double s = flow.x() < 0 ? -1 : 1;
        return new Envelope(out, alongX ? s * inputX : Double.NaN, alongX ? s * outputX : Double.NaN);
    }

    /**
     * A bounding box under construction from points.
     */
    public static final class Points {
        /**
         * The bounds start inside out, so the first point sets both sides and empty() holds until
         * a point is added.
         */
        private double x0 = Double.POSITIVE_INFINITY, y0 = x0, z0 = x0;
        private double x1 = Double.NEGATIVE_INFINITY, y1 = x1, z1 = x1;

        /** a point, widened by {@code radius} on every axis */
        public Points add(Vec3d p, double radius) {
            x0 = Math.min(x0, p.x() - radius); y0 = Math.min(y0, p.y() - radius); z0 = Math.min(z0, p.z() - radius);
            x1 = Math.max(x1, p.x() + radius); y1 = Math.max(y1, p.y() + radius); z1 = Math.max(z1, p.z() + radius);
            return this;
        }

        /** every point in a list, widened alike */
        public Points addAll(Iterable<Vec3d> ps, double radius) {
            for (Vec3d p : ps) add(p, radius);
            return this;
        }

        /**
         * A point widened by {@code radius} in y and z only; its x is taken as is.
         */
        public Points addAcross(Vec3d p, double radius) {
            x0 = Math.min(x0, p.x()); x1 = Math.max(x1, p.x());
            y0 = Math.min(y0, p.y() - radius); y1 = Math.max(y1, p.y() + radius);
            z0 = Math.min(z0, p.z() - radius); z1 = Math.max(z1, p.z() + radius);
            return this;
        }

        public boolean empty() { return x0 > x1; }

        /**
         * On an empty builder, the box has +∞ for min and -∞ for max.
         */
        public Box box(String name) { return new Box(name, new Vec3d(x0, y0, z0), new Vec3d(x1, y1, z1)); }
    }
}
