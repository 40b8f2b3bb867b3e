// Stand-in for aerocore's Tolerance: ISO 286 international tolerance grades.
package dev.mcmod.aerocore.api.manufacture;

public final class Tolerance {
    private Tolerance() {}

    /** Standard tolerance unit i = 0.45 ∛D + 0.001 D µm, D in mm; grade IT6 is 10 i and each grade up is 10^(1/5). */
    public static double itM(double sizeM, int grade) {
        double d = Math.max(1, sizeM * 1000);
        double i = 0.45 * Math.cbrt(d) + 0.001 * d;
        return 10 * i * Math.pow(10, (grade - 6) / 5.0) * 1e-6;
    }

    /** The coarsest grade whose tolerance fits within {@code toleranceM} at this size. */
    public static int grade(double sizeM, double toleranceM) {
        if (!(toleranceM > 0)) return 1;
        double unit = itM(sizeM, 6);
        return (int) Math.floor(6 + 5 * Math.log10(toleranceM / unit) + 1e-9);
    }
}
