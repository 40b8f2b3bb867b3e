// Stand-in for aerocore's WingStructure: a two-spar wing box as a cantilever beam under its design lift.
package dev.mcmod.aerocore.api.aero;

/**
 * The half span carries half the design lift (all of it on a half wing), spread in proportion to chord and
 * elliptically. Spar caps take the bending, webs the shear; the box tapers with the section.
 */
public final class WingStructure {
    private WingStructure() {}

    /** Spars at chord fractions; root cap and web thickness, the caps' tip/root ratio, skin and ribs. */
    public record Box(double frontSpar, double rearSpar, double capThicknessM, double webThicknessM, double tipTaper,
                      double skinThicknessM, double ribSpacingM, double ribThicknessM) {}

    public record Materials(double boxDensityKgM3, double boxModulusPa, double skinDensityKgM3) {}

    public record Result(double massKg, double capStressPa, double webShearPa, double tipDeflectionM, double capsKg,
                         double websKg, double skinKg, double ribsKg) {}

    private static final int STATIONS = 50;

    public static Result analyze(Wing.Planform p, double rootThickness, double tipThickness, Box box, Materials m,
                                 double designLiftN) {
        double semi = p.semiSpanM(), lift = p.mirrored() ? designLiftN / 2 : designLiftN;
        int n = STATIONS;
        double dy = semi / n;
        double[] load = new double[n], shear = new double[n + 1], moment = new double[n + 1];
        double total = 0;
        for (int i = 0; i < n; i++) {
            double eta = (i + 0.5) / n;
            // Schrenk: the mean of a chord-shaped and an elliptic distribution
            load[i] = 0.5 * (p.chordAt(eta) / p.rootChordM() + Math.sqrt(1 - eta * eta)) * dy;
            total += load[i];
        }
        for (int i = n - 1; i >= 0; i--) {
            load[i] *= lift / total;
            shear[i] = shear[i + 1] + load[i];
            moment[i] = moment[i + 1] + shear[i + 1] * dy + load[i] * dy / 2;
        }
        double width = box.rearSpar() - box.frontSpar();
        double worstCap = 0, worstWeb = 0, caps = 0, webs = 0, skins = 0, ribMass = 0, slope = 0, deflection = 0;
        for (int i = 0; i < n; i++) {
            double eta = (double) i / n, c = p.chordAt(eta);
            double t = rootThickness + (tipThickness - rootThickness) * eta;
            double h = 0.9 * t * c, w = width * c;
            double cap = box.capThicknessM() * (1 + (box.tipTaper() - 1) * eta), web = box.webThicknessM();
            double areaCap = cap * w;
            // two caps h apart: sigma = M / (A h), I = 2 A (h/2)^2
            worstCap = Math.max(worstCap, moment[i] / (areaCap * h));
            worstWeb = Math.max(worstWeb, shear[i] / (2 * h * web));
            double ei = m.boxModulusPa() * 2 * areaCap * h * h / 4;
            slope += moment[i] / ei * dy;
            deflection += slope * dy;
            double skin = 2.05 * c * dy * box.skinThicknessM() * m.skinDensityKgM3();
            double ribs = dy / box.ribSpacingM() * 0.7 * c * h * box.ribThicknessM() * m.boxDensityKgM3();
            caps += 2 * areaCap * dy * m.boxDensityKgM3();
            webs += 2 * h * web * dy * m.boxDensityKgM3();
            skins += skin;
            ribMass += ribs;
        }
        double k = p.mirrored() ? 2 : 1;
        return new Result(k * (caps + webs + skins + ribMass), worstCap, worstWeb, deflection, k * caps, k * webs,
                k * skins, k * ribMass);
    }
}
