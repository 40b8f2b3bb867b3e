// Stand-in for aerocore's BodyStructure: a body's shell as a thin-walled beam (masses, bending, hoop and twist) and slamming plates.
package dev.mcmod.aerocore.api.body;

import java.util.ArrayList;
import java.util.List;

public final class BodyStructure {
    private BodyStructure() {}

    /** Monocoque: the skin alone; semi-monocoque: skin with stringers and frames; space frame: tubes under panels. */
    public enum Build { MONOCOQUE, SEMI_MONOCOQUE, SPACE_FRAME }

    /** One module's structure: material, skin, stringers (a share of the skin's area), frames, floor, doors, windows. */
    public record Module(Build build, double densityKgM3, double yieldPa, double modulusPa, double skinM,
                         double stringerShare, double frameSpacingM, double frameAreaM2, double floorKgM2, int doors,
                         double doorWidthM, double doorHeightM, double windowShare, double pressurePa) {}

    public record PointMass(double xM, double kg) {}

    public record ModuleMass(double skinKg, double framesKg, double floorKg, double openingsKg, double totalKg) {}

    /** The worst skin bending stress and cabin hoop stress, and the modules they occur in. */
    public record Result(double maxBendingPa, int maxBendingModule, double maxHoopPa, int maxHoopModule) {}

    /** Stations' x and the torsional stiffness matrix between them (N m/rad; rows sum to zero). */
    public record Torsion(double[] stationXM, double[][] stiffnessNmPerRad) {}

    /** Girth of a station's outline. */
    private static double girth(BodyShape.Station s) {
        double g = 0;
        var o = s.outline();
        for (int p = 0; p < o.size(); p++) {
            double[] a = o.get(p), b = o.get((p + 1) % o.size());
            g += Math.hypot(b[0] - a[0], b[1] - a[1]);
        }
        return g;
    }

    private static double meanGirth(BodyShape shape, int i) {
        double g = 0;
        int n = 0;
        for (var s : shape.stations()) if (s.xM() >= shape.moduleRearX(i) - 1e-9 && s.xM() <= shape.moduleFrontX(i) + 1e-9) { g += girth(s); n++; }
        return n > 0 ? g / n : 0;
    }

    /** Skin (with stringers), frames at their spacing, the floor, and doublers round each door. */
    public static List<ModuleMass> masses(BodyShape shape, List<Module> modules) {
        List<ModuleMass> out = new ArrayList<>();
        for (int i = 0; i < modules.size(); i++) {
            Module m = modules.get(i);
            double len = shape.moduleFrontX(i) - shape.moduleRearX(i), g = meanGirth(shape, i);
            double x = 0.5 * (shape.moduleFrontX(i) + shape.moduleRearX(i));
            double stringers = m.build() == Build.SEMI_MONOCOQUE ? m.stringerShare() : 0;
            double skin = g * len * m.skinM() * (1 + stringers) * m.densityKgM3();
            double frames = m.build() == Build.MONOCOQUE ? 0
                    : Math.floor(len / Math.max(m.frameSpacingM(), 0.05) + 1) * g * m.frameAreaM2() * m.densityKgM3();
            double floor = m.floorKgM2() * 0.8 * shape.widthAt(x) * len;
            double openings = m.doors() * 2 * (m.doorWidthM() + m.doorHeightM()) * 0.05 * 2 * m.skinM() * m.densityKgM3();
            out.add(new ModuleMass(skin, frames, floor, openings, skin + frames + floor + openings));
        }
        return out;
    }

    private static int moduleAt(BodyShape shape, double x) {
        for (int i = 0; i < shape.modules().size(); i++) if (x >= shape.moduleRearX(i) - 1e-9) return i;
        return shape.modules().size() - 1;
    }

    /** Second moment of the skin ring about its horizontal centroid axis: I = t_eff sum y'^2 ds. */
    private static double[] bendingSection(BodyShape.Station s, Module m) {
        var o = s.outline();
        double len = 0, ys = 0;
        for (int p = 0; p < o.size(); p++) {
            double[] a = o.get(p), b = o.get((p + 1) % o.size());
            double ds = Math.hypot(b[0] - a[0], b[1] - a[1]);
            len += ds;
            ys += 0.5 * (a[0] + b[0]) * ds;
        }
        double yc = len > 0 ? ys / len : 0, i = 0, c = 0;
        for (int p = 0; p < o.size(); p++) {
            double[] a = o.get(p), b = o.get((p + 1) % o.size());
            double ds = Math.hypot(b[0] - a[0], b[1] - a[1]), y = 0.5 * (a[0] + b[0]) - yc;
            i += y * y * ds;
            c = Math.max(c, Math.abs(a[0] - yc));
        }
        double openings = 1 - 0.5 * m.windowShare();
        double t = m.skinM() * (1 + (m.build() == Build.SEMI_MONOCOQUE ? m.stringerShare() : 0)) * openings;
        return new double[]{i * t, c};
    }

    /**
     * The body as a beam under {@code loadFactor} g: its own structure and the point masses, held at the supports
     * ({x, share} pairs; null floats it on buoyancy in proportion to section area). Shear and moment integrated
     * from the tail; bending stress M c / I at each station; hoop stress p r / t in pressurised modules.
     */
    public static Result analyze(BodyShape shape, List<Module> modules, List<PointMass> carried, double loadFactor,
                                 double g, List<double[]> supports) {
        var st = shape.stations();
        int n = st.size();
        double[] load = new double[n];
        var masses = masses(shape, modules);
        double total = 0;
        for (int i = 0; i < modules.size(); i++) {
            double rear = shape.moduleRearX(i), front = shape.moduleFrontX(i);
            int count = 0;
            for (var s : st) if (s.xM() >= rear && s.xM() <= front) count++;
            for (int k = 0; k < n; k++)
                if (st.get(k).xM() >= rear && st.get(k).xM() <= front) load[k] += masses.get(i).totalKg() / Math.max(count, 1);
        }
        for (PointMass p : carried) load[nearest(st, p.xM())] += p.kg();
        for (double w : load) total += w;
        for (int k = 0; k < n; k++) load[k] *= -loadFactor * g;
        double weight = total * loadFactor * g;
        if (supports == null || supports.isEmpty()) {
            // floating: buoyancy by section area, trimmed (a linear tilt of the waterline) so its moment balances
            double area = 0, ax = 0, mw = 0;
            for (int k = 0; k < n; k++) { area += st.get(k).areaM2(); ax += st.get(k).areaM2() * st.get(k).xM(); mw += -load[k] * st.get(k).xM(); }
            double xc = ax / Math.max(area, 1e-12), spread = 0;
            for (var s : st) spread += s.areaM2() * (s.xM() - xc) * (s.xM() - xc);
            double c = spread > 0 ? (mw / Math.max(weight, 1e-12) - xc) * area / spread : 0;
            for (int k = 0; k < n; k++)
                load[k] += weight * st.get(k).areaM2() * (1 + c * (st.get(k).xM() - xc)) / Math.max(area, 1e-12);
        } else if (supports.size() == 2) {
            // two supports share the weight so that forces and moments balance
            double xa = supports.get(0)[0], xb = supports.get(1)[0], mx = 0;
            for (int k = 0; k < n; k++) mx += -load[k] * st.get(k).xM();
            double rb = Math.abs(xb - xa) > 1e-9 ? (mx - weight * xa) / (xb - xa) : weight / 2;
            load[nearest(st, xa)] += weight - rb;
            load[nearest(st, xb)] += rb;
        } else {
            double shares = 0;
            for (double[] s : supports) shares += s[1];
            for (double[] s : supports) load[nearest(st, s[0])] += weight * s[1] / shares;
        }
        // moments from the free tail and from the free nose; each station takes the one from its own free end
        // (they agree when the supports balance the moments)
        double[] fromTail = new double[n], fromNose = new double[n];
        double shear = 0;
        for (int k = 1; k < n; k++) {
            shear += load[k - 1];
            fromTail[k] = fromTail[k - 1] + shear * (st.get(k).xM() - st.get(k - 1).xM());
        }
        shear = 0;
        for (int k = n - 2; k >= 0; k--) {
            shear += load[k + 1];
            fromNose[k] = fromNose[k + 1] + shear * (st.get(k + 1).xM() - st.get(k).xM());
        }
        double first = Double.MAX_VALUE, last = -Double.MAX_VALUE;
        if (supports != null) for (double[] sp : supports) { first = Math.min(first, sp[0]); last = Math.max(last, sp[0]); }
        double worst = 0;
        int worstModule = 0;
        for (int k = 0; k < n; k++) {
            double x = st.get(k).xM();
            double moment = x <= first ? fromTail[k] : x >= last ? fromNose[k] : 0.5 * (fromTail[k] + fromNose[k]);
            int mod = moduleAt(shape, x);
            double[] sec = bendingSection(st.get(k), modules.get(mod));
            double sigma = sec[0] > 0 ? Math.abs(moment) * sec[1] / sec[0] : 0;
            if (sigma > worst) { worst = sigma; worstModule = mod; }
        }
        double hoop = 0;
        int hoopModule = 0;
        for (int i = 0; i < modules.size(); i++) {
            Module m = modules.get(i);
            if (!(m.pressurePa() > 0) || m.build() == Build.SPACE_FRAME) continue;
            double x = 0.5 * (shape.moduleFrontX(i) + shape.moduleRearX(i));
            double r = 0.5 * Math.max(shape.widthAt(x), shape.topAt(x) - shape.bottomAt(x));
            double s = m.pressurePa() * r / m.skinM();
            if (s > hoop) { hoop = s; hoopModule = i; }
        }
        return new Result(worst, worstModule, hoop, hoopModule);
    }

    private static int nearest(List<BodyShape.Station> st, double x) {
        int best = 0;
        for (int k = 1; k < st.size(); k++) if (Math.abs(st.get(k).xM() - x) < Math.abs(st.get(best).xM() - x)) best = k;
        return best;
    }

    /** A clamped plate panel of span b under pressure p: t = b sqrt(0.5 p / sigma). */
    public static double plateThicknessM(double pressurePa, double panelM, double allowablePa) {
        return panelM * Math.sqrt(0.5 * pressurePa / allowablePa);
    }

    /**
     * ISO 12215-5 planing bottom pressure: n_cg = 0.32 (L/(10 B) + 0.084)(50 - deadrise) V^2 B^2 / m (V in knots, at
     * most 7 g); P = 0.1 m / (L B) (1 + n_cg) kPa, times the design category's factor.
     */
    public static double bottomPressurePa(double massKg, double waterlineLengthM, double beamM, double deadriseDeg,
                                          double knots, double categoryFactor) {
        double ncg = 0.32 * (waterlineLengthM / (10 * beamM) + 0.084) * (50 - Math.clamp(deadriseDeg, 10, 30))
                * knots * knots * beamM * beamM / massKg;
        ncg = Math.min(ncg, 7);
        return 1000 * 0.1 * massKg / (waterlineLengthM * beamM) * (1 + ncg) * categoryFactor;
    }

    /**
     * The shell's torsion between stations {@code at}: Bredt's GJ = 4 A^2 G t / girth along the body (doors and
     * windows thin the shell), G = E / 2.6; the stations joined by the flexibility between them.
     */
    public static Torsion torsion(BodyShape shape, List<Module> modules, double[] at) {
        int n = at.length;
        double[][] k = new double[n][n];
        var st = shape.stations();
        for (int i = 0; i + 1 < n; i++) {
            double lo = Math.min(at[i], at[i + 1]), hi = Math.max(at[i], at[i + 1]), flex = 0;
            for (int s = 1; s < st.size(); s++) {
                double a = Math.max(st.get(s - 1).xM(), lo), b = Math.min(st.get(s).xM(), hi);
                if (b <= a) continue;
                var station = st.get(s);
                Module m = modules.get(moduleAt(shape, 0.5 * (a + b)));
                double open = Math.max(1 - 0.7 * m.windowShare() - 0.2 * m.doors() / 2.0, 0.05);
                double gj = 4 * station.areaM2() * station.areaM2() * m.modulusPa() / 2.6 * m.skinM() * open / girth(station);
                flex += (b - a) / Math.max(gj, 1e-9);
            }
            double ks = flex > 0 ? 1 / flex : 0;
            k[i][i] += ks; k[i + 1][i + 1] += ks; k[i][i + 1] -= ks; k[i + 1][i] -= ks;
        }
        return new Torsion(at.clone(), k);
    }
}
