// Stand-in for aerocore's SlenderHull: a hull as transverse sections along x, with volumes and form particulars.
package dev.mcmod.aerocore.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

public record SlenderHull(List<HullSection> sections) {
    public SlenderHull {
        sections = List.copyOf(sections);
    }

    /** Form at a waterline: length and beam on it, draft, displaced volume and the block and prismatic coefficients. */
    public record Particulars(double waterlineY, double lengthM, double beamM, double draftM, double volumeM3,
                              double blockCoefficient, double prismaticCoefficient) {}

    /** Volume below a waterline height, trapezoidal between stations. */
    public double volumeBelow(double y) {
        double v = 0;
        for (int i = 1; i < sections.size(); i++) {
            HullSection a = sections.get(i - 1), b = sections.get(i);
            v += 0.5 * (a.areaBelow(y) + b.areaBelow(y)) * Math.abs(b.xM() - a.xM());
        }
        return v;
    }

    public double totalVolume() {
        return volumeBelow(Double.POSITIVE_INFINITY);
    }

    /** The waterline height that displaces {@code volumeM3}, bisected. */
    public double waterlineFor(double volumeM3) {
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (HullSection s : sections) { lo = Math.min(lo, s.keelY()); hi = Math.max(hi, s.topY()); }
        for (int i = 0; i < 80; i++) {
            double mid = 0.5 * (lo + hi);
            if (volumeBelow(mid) < volumeM3) lo = mid;
            else hi = mid;
        }
        return 0.5 * (lo + hi);
    }

    public Particulars particulars(double waterlineY) {
        double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, beam = 0, keel = Double.MAX_VALUE, maxArea = 0;
        for (HullSection s : sections) {
            if (s.areaBelow(waterlineY) <= 1e-12) continue;
            xMin = Math.min(xMin, s.xM());
            xMax = Math.max(xMax, s.xM());
            beam = Math.max(beam, s.beamAt(waterlineY));
            keel = Math.min(keel, s.keelY());
            maxArea = Math.max(maxArea, s.areaBelow(waterlineY));
        }
        double length = Math.max(xMax - xMin, 0), draft = Math.max(waterlineY - keel, 0), v = volumeBelow(waterlineY);
        double block = length * beam * draft > 0 ? v / (length * beam * draft) : 0;
        double prismatic = length * maxArea > 0 ? v / (length * maxArea) : 0;
        return new Particulars(waterlineY, length, beam, draft, v, block, prismatic);
    }

    /**
     * A hull {@code length} long, symmetric fore and aft about x = 0: rounded-bilge sections of half beam
     * {@code halfBeam} from the keel to the top, scaled across by {@code taper(s)} with s from -1 (stern) to 1 (bow).
     */
    public static SlenderHull tapered(double length, double halfBeam, double keelY, double topY, double bilgeRadius,
                                      int stations, DoubleUnaryOperator taper) {
        List<HullSection> out = new ArrayList<>();
        int n = Math.max(stations, 3);
        for (int i = 0; i < n; i++) {
            double s = -1 + 2.0 * i / (n - 1);
            double k = Math.max(taper.applyAsDouble(s), 0.02);
            double hb = halfBeam * k, r = Math.min(bilgeRadius * k, Math.min(hb, topY - keelY) * 0.99);
            List<double[]> v = new ArrayList<>();
            v.add(new double[]{topY, -hb});
            for (int a = 0; a <= 6; a++) { // port bilge round, from the side down to the bottom
                double t = Math.PI / 2 * a / 6;
                v.add(new double[]{keelY + r - r * Math.sin(t), -(hb - r + r * Math.cos(t))});
            }
            for (int a = 6; a >= 0; a--) { // starboard, mirrored
                double t = Math.PI / 2 * a / 6;
                v.add(new double[]{keelY + r - r * Math.sin(t), hb - r + r * Math.cos(t)});
            }
            v.add(new double[]{topY, hb});
            out.add(new HullSection(s * length / 2, v));
        }
        return new SlenderHull(out);
    }
}
