// Stand-in for aerocore's Transmission: sound through walls by the mass law, area-weighted over a cabin's elements.
package dev.mcmod.aerocore.api.acoustics;

import java.util.List;

public final class Transmission {
    private Transmission() {}

    /** Characteristic impedance of air, rho c, Pa s/m. */
    static final double RHO_C = 413.0;
    /** The broadband reference and the high-frequency probe, Hz. */
    static final double MID_HZ = 500.0, HF_HZ = 4000.0;

    /** One wall element: its area and surface density (0 for an opening). */
    public record Element(double areaM2, double surfaceKgPerM2) {
        public static Element opening(double areaM2) {
            return new Element(areaM2, 0.0);
        }

        /** Energy transmission coefficient of a limp panel at normal incidence: 1 / (1 + (π f m / ρc)²). */
        public double tau(double hz) {
            double x = Math.PI * hz * Math.max(0, surfaceKgPerM2) / RHO_C;
            return 1 / (1 + x * x);
        }
    }

    /** A cabin's insulation: the broadband amplitude gain and the gain at 4 kHz relative to it. */
    public record Insulation(double gain, double gainHf) {
        public static final Insulation NONE = new Insulation(1.0, 1.0);
    }

    /** The insulation of walls made of these elements; leaks dominate once the walls are heavy. */
    public static Insulation insulation(List<Element> walls) {
        double area = 0, mid = 0, hf = 0;
        for (Element e : walls) {
            double s = Math.max(0, e.areaM2());
            area += s;
            mid += s * e.tau(MID_HZ);
            hf += s * e.tau(HF_HZ);
        }
        if (!(area > 0)) return Insulation.NONE;
        return new Insulation(Math.sqrt(mid / area), Math.sqrt(hf / Math.max(mid, 1e-30)));
    }
}
