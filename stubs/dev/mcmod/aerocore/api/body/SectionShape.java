// Stand-in for aerocore's SectionShape: a body's cross-section families (rounded, chined hull, car cabin) as outlines.
package dev.mcmod.aerocore.api.body;

import java.util.ArrayList;
import java.util.List;

/** Width across, height from the bottom (the lowest point, y up). Outlines are closed loops of (y, z) points. */
public sealed interface SectionShape {
    double heightM();

    double bottomM();

    /** The same shape scaled by k about its centre height. */
    SectionShape scaled(double k);

    /** Half-width at height y (0 outside the section). */
    double halfWidthAt(double y);

    /** The outline, counter-clockwise from the keel: {@code n} points up the -z side and back down the +z side. */
    default List<double[]> outline(int n) {
        List<double[]> out = new ArrayList<>();
        int half = Math.max(n / 2, 2);
        double lo = bottomM(), hi = bottomM() + heightM();
        for (int i = 0; i <= half; i++) {
            double y = lo + (hi - lo) * (1 - Math.cos(Math.PI * i / half)) / 2;
            out.add(new double[]{y, -halfWidthAt(y)});
        }
        for (int i = half - 1; i > 0; i--) {
            double y = lo + (hi - lo) * (1 - Math.cos(Math.PI * i / half)) / 2;
            out.add(new double[]{y, halfWidthAt(y)});
        }
        return out;
    }

    /** A superellipse: |z/a|^n + |(y - c)/b|^n = 1, exponent {@code upper} above the centre, {@code lower} below. */
    record Rounded(double widthM, double heightM, double bottomM, double upperExponent, double lowerExponent)
            implements SectionShape {
        public Rounded {
            if (!(widthM > 0) || !(heightM > 0)) throw new IllegalArgumentException("A section needs a width and a height");
        }

        public SectionShape scaled(double k) {
            double c = bottomM + heightM / 2;
            return new Rounded(widthM * k, heightM * k, c - k * heightM / 2, upperExponent, lowerExponent);
        }

        public double halfWidthAt(double y) {
            double b = heightM / 2, u = (y - bottomM - b) / b;
            if (Math.abs(u) > 1) return 0;
            double n = u >= 0 ? upperExponent : lowerExponent;
            return widthM / 2 * Math.pow(Math.max(1 - Math.pow(Math.abs(u), n), 0), 1 / n);
        }
    }

    /** A V bottom of the given deadrise up to the chines, topsides flaring outward above. */
    record Chined(double widthM, double heightM, double bottomM, double deadriseDeg, double flareDeg) implements SectionShape {
        public Chined {
            if (!(widthM > 0) || !(heightM > 0)) throw new IllegalArgumentException("A section needs a width and a height");
            if (!(widthM / 2 * Math.tan(Math.toRadians(deadriseDeg)) < heightM))
                throw new IllegalArgumentException("The deadrise rises above the sheer");
        }

        public SectionShape scaled(double k) {
            double c = bottomM + heightM / 2;
            return new Chined(widthM * k, heightM * k, c - k * heightM / 2, deadriseDeg, flareDeg);
        }

        private double chineY() {
            return bottomM + widthM / 2 * Math.tan(Math.toRadians(deadriseDeg));
        }

        public double halfWidthAt(double y) {
            if (y < bottomM || y > bottomM + heightM) return 0;
            double chine = chineY();
            if (y < chine) return (y - bottomM) / Math.max(Math.tan(Math.toRadians(deadriseDeg)), 1e-6);
            return widthM / 2 + (y - chine) * Math.tan(Math.toRadians(flareDeg));
        }
    }

    /**
     * A car section: a lower body with rounded lower corners up to the belt line (a fraction of the height), then
     * the glasshouse curving in to the roof's width ratio.
     */
    record Cabin(double widthM, double heightM, double bottomM, double beltFraction, double roofWidthRatio,
                 double cornerRadiusM) implements SectionShape {
        public Cabin {
            if (!(widthM > 0) || !(heightM > 0)) throw new IllegalArgumentException("A section needs a width and a height");
        }

        public SectionShape scaled(double k) {
            double c = bottomM + heightM / 2;
            return new Cabin(widthM * k, heightM * k, c - k * heightM / 2, beltFraction, roofWidthRatio, cornerRadiusM * k);
        }

        public double halfWidthAt(double y) {
            double h = y - bottomM, belt = beltFraction * heightM, w = widthM / 2;
            if (h < 0 || h > heightM) return 0;
            double r = Math.min(cornerRadiusM, Math.min(w, Math.max(belt, 1e-6)));
            if (h < r) return w - r + Math.sqrt(Math.max(r * r - (r - h) * (r - h), 0));
            if (h <= belt) return w;
            // the side glass curves in (tumblehome): a quarter ellipse from the belt to the roof's edge
            double f = (h - belt) / Math.max(heightM - belt, 1e-6);
            return w * (roofWidthRatio + (1 - roofWidthRatio) * Math.sqrt(Math.max(1 - f * f, 0)));
        }
    }
}
