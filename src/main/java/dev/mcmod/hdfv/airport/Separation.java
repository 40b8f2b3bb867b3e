package dev.mcmod.hdfv.airport;

/**
 * Departure separation: how long successive departures must wait behind one another, longer when a lighter one
 * follows a heavier one.
 */
public final class Separation {

    /** Ordinary interval behind the departure ahead: 1 min. */
    public static final double DEPARTURE_S = 60.0;
    /** Interval for a lighter departure behind a heavier one: 2 min. */
    public static final double WAKE_S = 120.0;
    /** Distance between successive departures (m). */
    public static final double DEPARTURE_DISTANCE_M = 500.0 * 3.0;

    private Separation() {
    }

    /**
     * The interval a departure must keep behind another ({@code before}): 2 min when it is in a lighter wake category
     * than {@code before}, otherwise 1 min.
     */
    public static double departureInterval(WakeCategory before, WakeCategory next) {
        // Relies on the enum order LIGHT < MEDIUM < HEAVY. LIGHT behind HEAVY waits 120 s; HEAVY
        // behind LIGHT waits 60 s. This is the same test as wakeHolds.
        return before.ordinal() > next.ordinal() ? WAKE_S : DEPARTURE_S;
    }

    /** True when a departure of category {@code next} needs the wake interval behind {@code before}. */
    public static boolean wakeHolds(WakeCategory before, WakeCategory next) {
        return before.ordinal() > next.ordinal();
    }
}
