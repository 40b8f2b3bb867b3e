// Stand-in for aerocore's Conversion: product mass shares of the refinery's reactors, as functions of severity.
package dev.mcmod.aerocore.api.petroleum;

import java.util.LinkedHashMap;
import java.util.Map;

/** Product to mass share of one kilogram of feed; the shares add up to one. */
public record Conversion(Map<String, Double> yields) {

    public static final Conversion FCC = fcc(530);
    public static final Conversion REFORMER = reformer(98);
    public static final Conversion NAPHTHA_CRACKER = steamCracking("naphtha", 835);
    public static final Conversion PROPANE_CRACKER = steamCracking("lpg", 835);

    public Conversion {
        yields = Map.copyOf(yields);
    }

    /** Fluid catalytic cracking: a hotter riser converts more gas oil, and overcracks more to gas. */
    public static Conversion fcc(double riserOutletC) {
        double s = clamp((riserOutletC - 530) / 50, -1, 1);
        double converted = 0.75 + 0.08 * s;
        double dryGas = 0.04 * (1 + 0.5 * s), lpg = 0.18 * (1 + 0.3 * s), coke = 0.05;
        return of("dry_gas", dryGas, "lpg", lpg, "coke", coke,
                "gasoline", converted - dryGas - lpg - coke,
                "light_cycle_oil", 0.7 * (1 - converted), "slurry", 0.3 * (1 - converted));
    }

    /** Catalytic reforming: each octane point costs reformate to gas and gives hydrogen. */
    public static Conversion reformer(double researchOctane) {
        double over = researchOctane - 90;
        double reformate = 0.88 - 0.008 * over, hydrogen = 0.02 + 0.001 * over;
        double gas = 1 - reformate - hydrogen;
        return of("reformate", reformate, "hydrogen", hydrogen, "lpg", 0.6 * gas, "fuel_gas", 0.4 * gas);
    }

    /** Steam cracking of naphtha or LPG: a hotter coil makes more ethylene and aromatics, less propylene. */
    public static Conversion steamCracking(String feed, double coilOutletC) {
        double s = clamp((coilOutletC - 835) / 50, -1, 1);
        if (feed.equals("naphtha")) {
            double[] v = {0.30 + 0.04 * s, 0.15 - 0.02 * s, 0.05, 0.12 + 0.02 * s, 0.08 - 0.02 * s, 0.05, 0.01};
            return of("ethylene", v[0], "propylene", v[1], "butadiene", v[2], "aromatics", v[3], "c4", v[4],
                    "fuel_oil", v[5], "hydrogen", v[6], "methane", 1 - sum(v));
        }
        double[] v = {0.40 + 0.05 * s, 0.16 - 0.03 * s, 0.03, 0.05, 0.03, 0.015};
        return of("ethylene", v[0], "propylene", v[1], "butadiene", v[2], "aromatics", v[3], "c4", v[4],
                "hydrogen", v[5], "methane", 1 - sum(v));
    }

    private static Conversion of(Object... pairs) {
        var m = new LinkedHashMap<String, Double>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], (Double) pairs[i + 1]);
        return new Conversion(m);
    }

    private static double sum(double[] v) {
        double t = 0;
        for (double x : v) t += x;
        return t;
    }

    private static double clamp(double x, double lo, double hi) {
        return Math.max(lo, Math.min(hi, x));
    }
}
