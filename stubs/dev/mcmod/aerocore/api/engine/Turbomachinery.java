// Stand-in for aerocore's Turbomachinery: 1-D rules of compressors and turbines (Euler work, loading, disc stress).
package dev.mcmod.aerocore.api.engine;

public final class Turbomachinery {

    private Turbomachinery() {}

    static final double CP = 1005.0, GAMMA = 1.4, R = 287.05;
    static final double P_STD = 101325.0, T_STD = 288.15;

    /** Rotor tip speed, m/s. */
    public static double tipSpeed(double tipDiameterM, double rpm) {
        return Math.PI * tipDiameterM * rpm / 60.0;
    }

    /** Stage loading: specific work per stage over tip speed squared. */
    public static double stageLoading(double workJPerKg, int stages, double tipSpeed) {
        return workJPerKg / (Math.max(1, stages) * tipSpeed * tipSpeed);
    }

    /** Net torque on a spool from turbine and compressor power at its speed. */
    public static double spoolTorque(double turbinePowerW, double compressorPowerW, double omega) {
        return (turbinePowerW - compressorPowerW) / omega;
    }

    /** Mean hoop stress of a solid rotating disc, rho U^2 / 3 (the load across a diameter over its section). */
    public static double discStress(double densityKgPerM3, double tipSpeed) {
        return densityKgPerM3 * tipSpeed * tipSpeed / 3.0;
    }

    /**
     * Flow area at the face: the annulus of an axial rotor; for an impeller the eye, whose tip sits at 0.7 of
     * the impeller's diameter.
     */
    public static double faceArea(boolean centrifugal, double tipDiameterM, double hubTipRatio) {
        double d = centrifugal ? 0.7 * tipDiameterM : tipDiameterM;
        return Math.PI / 4 * d * d * (1 - hubTipRatio * hubTipRatio);
    }

    /** Specific work of a compression at a polytropic efficiency, J/kg. */
    public static double compressorWork(double pressureRatio, double polytropicEfficiency, double inletK) {
        return CP * (compressorExitTemperature(pressureRatio, polytropicEfficiency, inletK) - inletK);
    }

    /** Total temperature leaving a compression at a polytropic efficiency. */
    public static double compressorExitTemperature(double pressureRatio, double polytropicEfficiency, double inletK) {
        return inletK * Math.pow(pressureRatio, (GAMMA - 1) / (GAMMA * polytropicEfficiency));
    }

    /** Stanitz's slip factor of a radial-bladed impeller: 1 - 0.63 pi / Z. */
    public static double slipFactor(int blades) {
        return 1 - 0.63 * Math.PI / Math.max(1, blades);
    }

    /** The most work radial-bladed impellers can do: sigma U^2 each. */
    public static double slipLimitedWork(int stages, int blades, double tipSpeed) {
        return stages * slipFactor(blades) * tipSpeed * tipSpeed;
    }

    /** Axial Mach number at a face passing a standard-day airflow (subsonic branch; 1 once choked). */
    public static double faceMach(double airflowKgPerS, double faceAreaM2) {
        double flux = airflowKgPerS * Math.sqrt(T_STD) / (faceAreaM2 * P_STD);
        double lo = 0, hi = 1;
        if (flux >= flowFunction(1)) return 1;
        for (int i = 0; i < 60; i++) {
            double mid = 0.5 * (lo + hi);
            if (flowFunction(mid) < flux) lo = mid; else hi = mid;
        }
        return 0.5 * (lo + hi);
    }

    private static double flowFunction(double m) {
        return Math.sqrt(GAMMA / R) * m * Math.pow(1 + 0.2 * m * m, -3);
    }

    /** Relative Mach number at the rotor tip: the axial flow and the blade speed together. */
    public static double relativeTipMach(double tipSpeed, double axialMach, double inletTotalK) {
        double t = inletTotalK / (1 + 0.2 * axialMach * axialMach);
        double a = Math.sqrt(GAMMA * R * t);
        double v = axialMach * a;
        return Math.sqrt(v * v + tipSpeed * tipSpeed) / a;
    }

    /** Blade metal temperature under film cooling of effectiveness eps: Tg - eps (Tg - Tc). */
    public static double bladeMetalTemperature(double gasK, double coolantK, double effectiveness) {
        return gasK - effectiveness * (gasK - coolantK);
    }

    /** The hottest gas that keeps the metal at its service temperature. */
    public static double maxGasTemperature(double metalK, double coolantK, double effectiveness) {
        return (metalK - effectiveness * coolantK) / (1 - effectiveness);
    }

    /** Delivered share of a reduction gearbox: 1.5 % lost per gear mesh. */
    public static double gearboxEfficiency(int meshes) {
        return Math.pow(0.985, Math.max(0, meshes));
    }
}
