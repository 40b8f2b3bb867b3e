package dev.mcmod.hdfv.airport;

import java.util.List;

/** Simple sizing rules for the tower: radar and visual range, lighting loads and battery time. */
public final class TowerRules {

    private TowerRules() {
    }

    public static final double RADAR_W = 2_500.0;
    public static final double CONSOLES_W = 400.0;
    /** Radar range cap (m), whatever the antenna height. */
    public static final double MAX_RADAR_M = 6_000.0;

    /** Radar range grows with the square root of the antenna height, up to the cap. */
    public static double radarRangeM(double antennaHeightM) {
        // Heights under 1 m count as 1, giving a 600 m floor. The 6000 m cap is reached at 100 m,
        // where 600 × 10 = 6000.
        return Math.min(MAX_RADAR_M, 600.0 * Math.sqrt(Math.max(1.0, antennaHeightM)));
    }

    /**
     * Visual range: 1500 m plus 60 m per metre of eye height, and always capped at the weather's own visibility.
     */
    public static double visualRangeM(double eyeHeightM, double visibilityM) {
        // An eye height of 20 m gives 2700 m. A negative height counts as 0.
        double horizon = 1_500.0 + 60.0 * Math.max(0.0, eyeHeightM);
        return Math.min(visibilityM, horizon);
    }

    /** Power draw (W) of one fitting at full intensity. */
    public static double fittingW(Fixture.Kind kind) {
        // A switch expression over the enum with no default, so adding a Kind fails to compile
        // until it is listed here and in circuit().
        return switch (kind) {
            case APPROACH -> 300.0;
            case PAPI, RUNWAY_EDGE, THRESHOLD -> 200.0;
            case RUNWAY_CENTRE -> 105.0;
            case BEACON -> 1_000.0;
            case TAXI_EDGE, TAXI_CENTRE -> 45.0;
            case OBSTRUCTION -> 50.0;
            case APPROACH_FLASHER -> 100.0;
        };
    }

    /** The lighting circuit a fixture belongs to: 0 runway, 1 approach, 2 PAPI, 3 taxiway, 4 obstruction, 5 beacon. */
    public static int circuit(Fixture.Kind kind) {
        return switch (kind) {
            case RUNWAY_EDGE, THRESHOLD, RUNWAY_CENTRE -> 0;
            case APPROACH, APPROACH_FLASHER -> 1;
            case PAPI -> 2;
            case TAXI_EDGE, TAXI_CENTRE -> 3;
            case OBSTRUCTION -> 4;
            case BEACON -> 5;
        };
    }

    /**
     * The total lighting draw (W) given each circuit's intensity (0..1): every lit fitting draws its full wattage
     * scaled by the intensity to the power 2/3; fittings on dark circuits draw nothing.
     */
    public static double lightingW(List<Fixture> fixtures, double[] circuitIntensity) {
        double w = 0.0;
        for (Fixture f : fixtures) {
            // circuitIntensity needs at least six entries, indexed by circuit().
            double intensity = circuitIntensity[circuit(f.kind())];
            if (intensity > 0.0) {
                // At half intensity 0.5^(2/3) ≈ 0.63, so a 200 W edge light draws about 126 W.
                w += fittingW(f.kind()) * Math.pow(intensity, 2.0 / 3.0);
            }
        }
        return w;
    }

    /** Hours {@code storedJ} joules last at {@code loadW}; infinite with no load. */
    public static double hours(double storedJ, double loadW) {
        // 3.6 MJ at 100 W lasts 10 h. A zero or negative load gives infinity.
        return loadW <= 0.0 ? Double.POSITIVE_INFINITY : storedJ / loadW / 3600.0;
    }
}
