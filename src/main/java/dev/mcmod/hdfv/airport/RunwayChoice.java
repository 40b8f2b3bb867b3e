package dev.mcmod.hdfv.airport;

import dev.mcmod.aerocore.api.AirData;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.List;

/**
 * Which runway is in use. Each runway end is scored by its headwind; a calm wind keeps the current runway, and there
 * is hysteresis - the current runway is kept unless another beats it by a clear margin after a dwell time, and a
 * strong tailwind switches it at once.
 */
public final class RunwayChoice {

    private RunwayChoice() {
    }

    /** Below this wind (m/s), direction is meaningless, so the current runway is kept. */
    public static final double CALM_MPS = 1.5;
    /** A runway in use with a tailwind this strong (5 kt) is switched immediately, ignoring the dwell. */
    public static final double TAILWIND_MPS = 2.5722222222222224;
    /** Another end must beat the current one by this much headwind to be worth changing. */
    public static final double BETTER_MPS = 2.0;
    /** Minimum time in use (s) before a switch for a better headwind. */
    public static final double DWELL_S = 5.0 * 60.0;
    /** Two ends within this headwind of each other are a tie: the longer runway wins. */
    public static final double TIE_MPS = 0.5;

    /** The chosen runway and when it started (for the dwell timer). */
    public record State(Runway.Use use, double sinceS) {
    }

    /** The next runway state given the wind the runway sees ({@code windToward}) and the current state. */
    public static State next(State state, List<Runway> runways, Vec3d windToward, double timeS) {
        if (runways.isEmpty()) {
            return null;
        }
        Runway.Use best = best(runways, windToward);
        // A runway that is no longer listed is replaced at once and the dwell timer restarts.
        if (state == null || !runways.contains(state.use().runway())) {
            return new State(best, timeS);
        }
        double wind = Math.hypot(windToward.x(), windToward.z());
        // Keeping the same state leaves sinceS unchanged, so the dwell keeps counting.
        if (wind < CALM_MPS || best.equals(state.use())) {
            return state;
        }
        double now = headwind(state.use(), windToward);
        double gain = headwind(best, windToward);
        // Negative headwind is tailwind; -2.57 m/s is 5 kt from behind.
        if (now < -TAILWIND_MPS) {
            return new State(best, timeS);           // strong tailwind: switch at once
        }
        // Both conditions must hold; a larger advantage does not shorten the dwell.
        if (gain - now >= BETTER_MPS && timeS - state.sinceS() >= DWELL_S) {
            return new State(best, timeS);           // clear advantage after the dwell: switch
        }
        return state;
    }

    /** The end with the best headwind (ties to the longer runway). */
    public static Runway.Use best(List<Runway> runways, Vec3d windToward) {
        Runway.Use best = null;
        // The best == null test makes the first end always taken, whatever its headwind.
        double bestWind = 0.0;
        for (Runway r : runways) {
            for (Runway.End e : Runway.End.values()) {
                Runway.Use u = new Runway.Use(r, e);
                double h = headwind(u, windToward);
                // Both ends of one runway share a length, so a tie between them keeps the LOW end.
                // A tie on a longer runway takes its headwind as the new mark even if it is up to
                // TIE_MPS lower, so the result can depend on list order.
                if (best == null || h > bestWind + TIE_MPS
                        || (Math.abs(h - bestWind) <= TIE_MPS && r.lengthM() > best.runway().lengthM())) {
                    best = u;
                    bestWind = h;
                }
            }
        }
        return best;
    }

    public static double headwind(Runway.Use use, Vec3d windToward) {
        // headingDeg is in degrees; AirData takes radians.
        return AirData.components(windToward, Math.toRadians(use.headingDeg())).headwindMps();
    }

    public static double crosswind(Runway.Use use, Vec3d windToward) {
        return AirData.components(windToward, Math.toRadians(use.headingDeg())).crosswindMps();
    }
}
