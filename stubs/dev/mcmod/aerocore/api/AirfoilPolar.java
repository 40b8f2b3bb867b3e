// Stand-in for aerocore's AirfoilPolar: lift and drag coefficients of a lifting section or surface against angle of attack.
package dev.mcmod.aerocore.api;

/**
 * Linear lift {@code slope (alpha - zeroLift)} up to the stall angle, then falling toward a flat plate's
 * {@code sin 2a}; drag {@code cd0 + k cl^2} below stall, growing to a flat plate's {@code 2 sin^2 a} beyond.
 */
public record AirfoilPolar(double liftSlopePerRad, double zeroLiftRad, double stallRad, double cd0, double inducedK) {

    /** A section of thickness ratio t and camber from thin-airfoil theory: slope 2 pi, zero lift at -2 camber. */
    public static AirfoilPolar thinAirfoil(double thickness, double zeroLiftRad) {
        double cf = 0.074 / Math.pow(3e6, 0.2);
        double cd0 = 2 * cf * (1 + 2 * thickness + 60 * Math.pow(thickness, 4));
        return new AirfoilPolar(2 * Math.PI, zeroLiftRad, Math.toRadians(10 + 40 * Math.min(thickness, 0.2)), cd0, 0.008);
    }

    /** Helmbold's finite-surface lift slope for aspect ratio A, with induced drag 1/(pi e A). */
    public static AirfoilPolar finite(double aspectRatio, double zeroLiftRad, double stallRad, double cd0) {
        double a = Math.max(aspectRatio, 0.05);
        double slope = 2 * Math.PI * a / (2 + Math.sqrt(a * a + 4));
        return new AirfoilPolar(slope, zeroLiftRad, stallRad, cd0, 1 / (Math.PI * 0.9 * a));
    }

    public double lift(double alphaRad) {
        double a = Math.IEEEremainder(alphaRad, 2 * Math.PI);
        double rel = a - zeroLiftRad;
        double plate = Math.sin(2 * a);
        if (Math.abs(rel) <= stallRad) return liftSlopePerRad * rel;
        // beyond stall: blend from the peak down to the flat plate over ~15 degrees
        double peak = liftSlopePerRad * Math.copySign(stallRad, rel);
        double t = Math.clamp((Math.abs(rel) - stallRad) / Math.toRadians(15), 0, 1);
        return peak * (1 - t) + plate * t;
    }

    public double drag(double alphaRad) {
        double a = Math.IEEEremainder(alphaRad, 2 * Math.PI);
        double cl = lift(a);
        double attached = cd0 + inducedK * cl * cl;
        double plate = 2 * Math.pow(Math.sin(a), 2) + cd0;
        double rel = Math.abs(a - zeroLiftRad);
        return rel <= stallRad ? attached : Math.max(attached, plate);
    }
}
