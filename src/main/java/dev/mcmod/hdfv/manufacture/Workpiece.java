package dev.mcmod.hdfv.manufacture;

import java.util.Arrays;
import java.util.List;

/**
 * A part to be made: its material, its masses, its route through the machines
 * and its outer size.
 */
public record Workpiece(
        /** The part's key. */
        String key,
        /** How many of this part. */
        int count,
        /** The metal it is made of. */
        Alloy alloy,
        /** What shape the material comes in. */
        Form form,
        /** The finished part's mass, kg. */
        double finishedKg,
        /** The stock the part cuts from, kg. */
        double stockKg,
        /** The operations, in the order machines meet them. */
        List<Operation> route,
        /** The part's outer dimensions, m. */
        Envelope envelope) {

    /**
     * route is copied, so later edits to the caller's list never reach the record; List.copyOf
     * also throws on a null list or a null operation.
     */
    public Workpiece {
        route = List.copyOf(route);
        // The negated test also rejects NaN masses; the 1e-12 kg slack lets stock equal to the
        // finished mass pass despite rounding.
        if (!(count >= 1 && finishedKg >= 0 && stockKg >= finishedKg - 1e-12))
            throw new IllegalArgumentException("Bad workpiece " + key);
        // Estimated as a cube, never a bar: with density in kg/m³, 7.85 kg at 7850 is 0.001 m³, a
        // 0.1 m cube.
        if (envelope == null) // estimated from the stock's volume
                envelope = Envelope.estimate(stockKg / alloy.density, false);
    }

    /** The parts' route, with the envelope estimated from the stock. */
    public Workpiece(String key, int count, Alloy alloy, Form form, double finishedKg,
                     double stockKg, List<Operation> route) {
        // The null envelope makes the canonical constructor estimate one.
        this(key, count, alloy, form, finishedKg, stockKg, route, null);
    }

    /** The part's translation key; numbered module and station parts share one. */
    public static String nameKey(String key) {
        // Only the start of the key is matched, so "m12_frame" becomes
        // "hdfv.workpiece.module_frame" and "station3_bed" becomes "hdfv.workpiece.station_bed".
        return "hdfv.workpiece." + key
                .replaceAll("^m\\d+_", "module_")
                .replaceAll("^station\\d+_", "station_");
    }

    /** {@code true} when every cutting step the part needs can be done at a
        manual station. */
    public boolean manual() {
        // Steps that don't cut never decide; an empty route gives true.
        for (var op : route) {
            if (!op.process().cutting()) continue;
            var any = false;
            for (var s : Station.CUTTING) any |= s.manual && s.can(op, this);
            if (!any) return false;
        }
        return true;
    }

    /**
     * The cutting operations that no manual station can do.
     */
    public List<Operation> cncOnly() {
        // This uses the same test as manual(), so manual() is true exactly when this list is
        // empty; the order is the route's.
        return route.stream()
            .filter(op -> op.process().cutting())
            .filter(op -> {
                for (var s : Station.CUTTING)
                    if (s.manual && s.can(op, this)) return false;
                return true;
            })
            .toList();
    }

    /** The part's outer envelope, m: a blank no smaller fits it. */
    public record Envelope(double lengthM, double widthM, double heightM, boolean turned) {
        public Envelope {
            // The negated form also rejects NaN sizes.
            if (!(lengthM > 0 && widthM > 0 && heightM > 0))
                throw new IllegalArgumentException("A size is positive");
        }

        /** A box blank. */
        public static Envelope box(double l, double w, double h) {
            return new Envelope(l, w, h, false);
        }

        /** A turned blank: a bar on the lathe. */
        public static Envelope turned(double l, double diameter) {
            return new Envelope(l, diameter, diameter, true);
        }

        /**
         * A turned envelope has both sides equal to the diameter; for a box this is the larger
         * cross-section side.
         */
        public double diameterM() { return Math.max(widthM, heightM); }

        /** The three sizes, shortest last. */
        public double[] sorted() {
            // Longest first: (0.2, 0.5, 0.1) gives {0.5, 0.2, 0.1}, in a new array each call.
            var d = new double[] {lengthM, widthM, heightM};
            Arrays.sort(d);
            return new double[] {d[2], d[1], d[0]};
        }

        /**
         * An envelope of the given volume: a bar for turned work,
         * a cube otherwise.
         */
        public static Envelope estimate(double volumeM3, boolean turned) {
            // The 1e-9 m³ floor (a 1 mm cube) keeps zero or negative volumes from failing the
            // positive-size check; NaN still passes through and is rejected.
            var v = Math.max(volumeM3, 1e-9);
            if (turned) {
                // A bar 3d long holds 3πd³/4, so d = cbrt(4v/3π): 0.001 m³ gives d ≈ 0.075 m,
                // 0.226 m long.
                var d = Math.cbrt(4.0 * v / (3.0 * Math.PI)); // a bar three diameters long of that volume
                return turned(3.0 * d, d);
            }
            var a = Math.cbrt(v);
            return box(a, a, a);
        }
    }
}
