// Stand-in for aerocore's ValveLift: a cam's lift against crank angle.
package dev.mcmod.aerocore.api.engine;

/**
 * @param centreRad   crank angle of peak lift (firing top centre at 0; a cycle is 4 pi)
 * @param durationRad crank angle the valve is off its seat
 * @param fullness    profile exponent: 2 a parabola, higher a fuller, flatter-topped lobe
 */
public record ValveLift(double centreRad, double durationRad, double maxLiftM, double fullness) {

    /** Lift at a crank angle, metres. */
    public double lift(double crankRad) {
        double x = 2 * wrap(crankRad - centreRad) / durationRad;
        if (Math.abs(x) >= 1) return 0;
        return maxLiftM * (1 - Math.pow(Math.abs(x), fullness));
    }

    /** Crank angle the valve opens and closes at. */
    public double openRad() {
        return centreRad - durationRad / 2;
    }

    public double closeRad() {
        return centreRad + durationRad / 2;
    }

    private static double wrap(double a) {
        double c = 4 * Math.PI;
        a = a % c;
        if (a < -c / 2) a += c;
        if (a >= c / 2) a -= c;
        return a;
    }
}
