// Stand-in for aerocore's ElectricMachine: a motor or generator's losses, fixed plus copper, by its rating.
package dev.mcmod.aerocore.api.power;

/**
 * @param ratedW      rated output
 * @param ratedLossW  losses at rated output: 40 % fixed (iron, friction), 60 % copper growing with load squared
 */
public record ElectricMachine(double ratedW, double ratedLossW) {

    /** A machine of a rating, its full-load efficiency rising with size: 1 - 0.2 (kW)^-0.3. */
    public static ElectricMachine of(double ratedW) {
        double eta = 1 - 0.2 * Math.pow(Math.max(ratedW, 1) / 1000, -0.3);
        eta = Math.clamp(eta, 0.5, 0.98);
        return new ElectricMachine(ratedW, ratedW * (1 - eta) / eta);
    }

    public double lossW(double outputW) {
        double x = Math.abs(outputW) / ratedW;
        return ratedLossW * (0.4 + 0.6 * x * x);
    }

    /** Output over input at an output. */
    public double efficiency(double outputW) {
        double out = Math.abs(outputW);
        return out > 0 ? out / (out + lossW(out)) : 0;
    }

    /** Input power for an output. */
    public double inputForOutput(double outputW) {
        return outputW + lossW(outputW);
    }

    /** Output power an input gives; nothing until the fixed losses are met. */
    public double outputForInput(double inputW) {
        if (inputW <= lossW(0)) return 0;
        double lo = 0, hi = inputW;
        for (int i = 0; i < 60; i++) {
            double mid = 0.5 * (lo + hi);
            if (inputForOutput(mid) < inputW) lo = mid; else hi = mid;
        }
        return lo;
    }
}
