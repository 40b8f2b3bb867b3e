// Stand-in for aerocore's PlaningHull: a prismatic planing hull (constant deadrise), the form of Fridsma's tests.
package dev.mcmod.aerocore.api;

import java.util.ArrayList;
import java.util.List;

/** The sections of a prismatic hull with a fined bow, and its particulars. */
public record PlaningHull(double lengthM, double chineBeamM, double deadriseRad, double depthM, SlenderHull hull) {

    /**
     * Fridsma's prismatic model: constant V-bottom of deadrise beta up to the chines, vertical sides to the deck;
     * the forward 30 % rises and narrows into the stem.
     */
    public static PlaningHull fridsma(double lengthM, double chineBeamM, double deadriseRad, double depthM, int stations) {
        if (!(lengthM > 0) || !(chineBeamM > 0) || !(depthM > 0) || !(deadriseRad >= 0 && deadriseRad < Math.toRadians(60)))
            throw new IllegalArgumentException("A planing hull needs a length, beam, depth and a deadrise under 60 degrees");
        List<HullSection> out = new ArrayList<>();
        int n = Math.max(stations, 3);
        double half = chineBeamM / 2, vee = half * Math.tan(deadriseRad);
        if (!(vee < depthM)) throw new IllegalArgumentException("The deadrise reaches above the deck");
        for (int i = 0; i < n; i++) {
            double x = lengthM * i / (n - 1), f = x / lengthM;
            double bow = f > 0.7 ? (f - 0.7) / 0.3 : 0;
            double b = half * Math.max(1 - bow * bow, 0.03), keel = depthM * 0.8 * bow * bow;
            double chine = keel + b * Math.tan(deadriseRad);
            List<double[]> v = new ArrayList<>();
            v.add(new double[]{depthM, -b});
            v.add(new double[]{Math.min(chine, depthM * 0.99), -b});
            v.add(new double[]{keel, 0});
            v.add(new double[]{Math.min(chine, depthM * 0.99), b});
            v.add(new double[]{depthM, b});
            out.add(new HullSection(x, v));
        }
        return new PlaningHull(lengthM, chineBeamM, deadriseRad, depthM, new SlenderHull(out));
    }
}
