package dev.mcmod.hdfv.petroleum;

import dev.mcmod.aerocore.api.petroleum.Lift;

/**
 * Well physics as pure functions of the field under the well and the equipment on the surface:
 * drilling time, pump jack displacement, production rate and lift power.
 */
public final class Oilwell {

    private Oilwell() {}

    /** The drilling rig's power, W. */
    public static final double RIG_W = 75_000;

    /** The drill bit's diameter, metres. */
    public static final double BIT_M = 0.2;

    /** Production casing mass, kg per metre. */
    public static final double CASING_KG_PER_M = 9.7;

    /** The nominal pump jack's plunger diameter and stroke, metres. */
    public static final double PLUNGER_M = 0.0445, STROKE_M = 1.63;
    /** The nominal pump jack's strokes a minute. */
    public static final double STROKES_PER_MIN = 10;

    /**
     * A pump jack's stroke geometry, as the rod-pump displacement formula reads it.
     *
     * @param strokesPerMin the beam's strokes a minute, 4 to 15;
     * @param strokeM       the beam's stroke;
     * @param plungerM      the downhole plunger diameter.
     */
    public record Jack(double strokesPerMin, double strokeM, double plungerM) {
        public static final double MIN_SPM = 4, MAX_SPM = 15;
        /**
         * For example, 48 in × 0.0254 = 1.2192 m.
         */
        public static final double[] STROKES = {1.2192, 1.6256, 2.1336, 3.048}; // 48/64/84/120 in
        public static final double[] PLUNGERS = {0.03175, 0.0381, 0.04445, 0.05715}; // 1.25-2.25 in
        /** The nominal jack. */
        public static final Jack NOMINAL = new Jack(STROKES_PER_MIN, STROKE_M, PLUNGER_M);

        public Jack {
            // The negated form rejects NaN in any of the three values.
            if (!(strokesPerMin >= MIN_SPM && strokesPerMin <= MAX_SPM) || !(strokeM > 0) || !(plungerM > 0)) {
                throw new IllegalArgumentException(
                        "A pump jack makes 4 to 15 strokes a minute of a positive stroke and plunger");
            }
        }

        /** The pump's displacement, m3/s. */
        public double displacementM3PerS() {
            return Lift.rodPumpM3PerS(plungerM, strokeM, strokesPerMin);
        }
    }

    /** The nominal jack's displacement, m3/s. */
    public static double jackDisplacementM3PerS() {
        return Lift.rodPumpM3PerS(PLUNGER_M, STROKE_M, STROKES_PER_MIN);
    }

    /**
     * The nominal jack's rate: its displacement, capped by what the reservoir's inflow gives.
     *
     * @return {@code m3/s} reservoir fluid.
     */
    public static double jackRateM3PerS(OilFields.Field f, double producedM3) {
        // The pump never delivers more than the reservoir gives, so a weak field caps the rate
        // below displacement.
        return Math.min(jackDisplacementM3PerS(), f.pumpedInflow(producedM3));
    }

    /**
     * The given jack's rate: its displacement, capped by what the reservoir's inflow gives.
     */
    public static double jackRateM3PerS(OilFields.Field f, double producedM3, Jack jack) {
        // NOMINAL is matched by identity. An equal Jack built separately goes through
        // displacementM3PerS, which uses the same formula and arguments.
        return Math.min(jack == Jack.NOMINAL ? jackDisplacementM3PerS() : jack.displacementM3PerS(),
                f.pumpedInflow(producedM3));
    }

    /**
     * The power to lift {@code rateM3PerS} of oil from the field's depth to the surface.
     */
    public static double jackW(OilFields.Field f, double rateM3PerS) {
        return Lift.liftPowerW(rateM3PerS, f.oilDensity(), f.depthM(), 0);
    }

    /**
     * Seconds to drill down to the field at the rig's power and bit size.
     */
    public static double drillS(OilFields.Field f) {
        // Rock strength is one value for the whole field, so drilling time grows linearly with
        // depth.
        return f.depthM() * f.drillSPerM(RIG_W, BIT_M);
    }

}
