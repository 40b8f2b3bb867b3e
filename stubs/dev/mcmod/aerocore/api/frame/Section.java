// Stand-in for aerocore's Section: a thin-walled member cross-section with its area, second moments and torsion constant.
package dev.mcmod.aerocore.api.frame;

/**
 * Properties about the section's centroid: {@code iVertical} resists bending under vertical load (about the
 * horizontal axis, by height), {@code iLateral} under sideways load; {@code torsion} the St Venant constant J and
 * {@code torsionModulus} = T / shear stress. {@code outline} is the outer profile (width along x, height along y).
 */
public record Section(double areaM2, double iVertical, double iLateral, double torsion, double torsionModulus,
                      double heightM, double widthM, double[][] outline) {

    public static Section roundTube(double diameterM, double wallM) {
        double d = diameterM, di = Math.max(d - 2 * wallM, 0);
        double i = Math.PI / 64 * (Math.pow(d, 4) - Math.pow(di, 4));
        double[][] o = new double[24][];
        for (int k = 0; k < 24; k++) {
            double a = 2 * Math.PI * k / 24;
            o[k] = new double[]{d / 2 * Math.cos(a), d / 2 * Math.sin(a)};
        }
        return new Section(Math.PI / 4 * (d * d - di * di), i, i, 2 * i, 2 * i / (d / 2), d, d, o);
    }

    /** A closed box with side walls {@code webM} thick and top/bottom {@code flangeM} thick; J from Bredt's formula. */
    public static Section box(double widthM, double heightM, double webM, double flangeM) {
        double w = widthM, h = heightM, wi = Math.max(w - 2 * webM, 0), hi = Math.max(h - 2 * flangeM, 0);
        double am = (w - webM) * (h - flangeM);
        double j = 4 * am * am / (2 * (w - webM) / flangeM + 2 * (h - flangeM) / webM);
        return new Section(w * h - wi * hi, (w * h * h * h - wi * hi * hi * hi) / 12, (h * w * w * w - hi * wi * wi * wi) / 12,
                j, 2 * am * Math.min(webM, flangeM), h, w, rect(w, h));
    }

    public static Section rectTube(double widthM, double heightM, double wallM) {
        return box(widthM, heightM, wallM, wallM);
    }

    /** An open channel: a web {@code heightM} tall and two flanges {@code widthM} wide, all {@code wallM} thick. */
    public static Section channel(double heightM, double widthM, double wallM) {
        double h = heightM, w = widthM, t = wallM;
        double area = h * t + 2 * (w - t) * t;
        double iv = (w * h * h * h - (w - t) * Math.pow(h - 2 * t, 3)) / 12;
        // lateral: web at x = t/2, flanges centred at w/2, about the centroid
        double xc = (h * t * t / 2 + 2 * (w - t) * t * (t + (w - t) / 2)) / area;
        double il = h * t * t * t / 12 + h * t * Math.pow(xc - t / 2, 2)
                + 2 * (t * Math.pow(w - t, 3) / 12 + (w - t) * t * Math.pow(t + (w - t) / 2 - xc, 2));
        double j = (h + 2 * (w - t)) * t * t * t / 3;
        return new Section(area, iv, il, j, j / t, h, w,
                new double[][]{{0, -h / 2}, {w, -h / 2}, {w, -h / 2 + t}, {t, -h / 2 + t}, {t, h / 2 - t}, {w, h / 2 - t}, {w, h / 2}, {0, h / 2}});
    }

    public static Section iBeam(double heightM, double widthM, double webM, double flangeM) {
        double h = heightM, w = widthM, hw = h - 2 * flangeM;
        double j = (2 * w * flangeM * flangeM * flangeM + hw * webM * webM * webM) / 3;
        return new Section(2 * w * flangeM + hw * webM, (w * h * h * h - (w - webM) * hw * hw * hw) / 12,
                (2 * flangeM * w * w * w + hw * webM * webM * webM) / 12, j, j / Math.max(webM, flangeM), h, w, rect(w, h));
    }

    private static double[][] rect(double w, double h) {
        return new double[][]{{-w / 2, -h / 2}, {w / 2, -h / 2}, {w / 2, h / 2}, {-w / 2, h / 2}};
    }
}
