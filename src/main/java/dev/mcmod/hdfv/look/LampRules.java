package dev.mcmod.hdfv.look;

/**
 * The rules a lamp follows: when it shines and how bright.
 *
 * <p>Its whole input is the vehicle's continuous drive values, so the renderer and anything else that
 * shines a light are driving the same maths rather than re-deriving it.
 */
public final class LampRules {
    /** The selector value that means reverse. */
    public static final double REVERSE_SELECTOR = -1.0;
    /** Beacon period, in seconds. */
    public static final double BEACON_S = 1.0;
    /** Beacon flash length, in seconds. */
    public static final double BEACON_FLASH_S = 0.12;
    /** Strobe period, in seconds. */
    public static final double STROBE_S = 1.2;
    /** Length of each strobe flash, in seconds. */
    public static final double STROBE_FLASH_S = 0.05;
    /** Gap between the two strobe flashes, in seconds. */
    public static final double STROBE_GAP_S = 0.15;
    /** The level of a flashing lamp while it is lit. */
    public static final float FLASH = 2.5F;

    private LampRules() {
    }

    /** A lamp's role — what it is for. Independent of where it is set. */
    public enum Role {
        /** A dipped beam. */
        HEAD_LOW,
        /** A main beam. */
        HEAD_HIGH,
        /** A brake light, and the running light of the rear pair. */
        TAIL_BRAKE,
        /** Lights while the selector is in reverse. */
        REVERSE,
        /** A red navigation light (port). */
        NAV_RED,
        /** A green navigation light (starboard). */
        NAV_GREEN,
        /** An aircraft's tail position light. */
        NAV_WHITE,
        /** A slow flasher. */
        BEACON,
        /** A fast double flash. */
        STROBE,
        /** The cab lights, on while the engine runs or the lights are on. */
        PANEL,
        /** A vessel's port side light. */
        SIDE_RED,
        /** A vessel's starboard side light. */
        SIDE_GREEN,
        /** A vessel's masthead light. */
        MASTHEAD,
        /** A boat's stern light. */
        STERN,
        /** A fog light, then the left and right turn indicators. */
        FOG, TURN_LEFT, TURN_RIGHT
    }

    /**
     * The continuous values the rules read.
     *
     * @param lights      the light switch step, rounded and clamped to 0..3.
     * @param brake       the brake, {@code [0,1]} — a brake light burns with it, whatever else is set.
     * @param selector    the gear selector, signed: {@code +} forward, {@code -} reverse, {@code 0}
     *                    neutral; {@link #REVERSE_SELECTOR} lights the reverse lamps.
     * @param running     whether the engine runs.
     * @param ticks       the tick clock — for everything that flashes.
     * @param seed        a per-lamp phase, so a strobe does not blink in lockstep.
     * @param indicators  turn indication: {@code -1} left, {@code +1} right, {@code 2} hazards (both),
     *                    {@code 0} neither.
     */
    public record Inputs(double lights, double brake, double selector, boolean running, double ticks, int seed,
                         double indicators) {
        /**
         * Inputs with the indicators off.
         */
        public Inputs(double lights, double brake, double selector, boolean running, double ticks, int seed) {
            // The indicator value is 0 here, which indicating() reads as neither side.
            this(lights, brake, selector, running, ticks, seed, 0.0);
        }
    }

    /**
     * What a lamp outputs at one instant: {@code [0,1]} for steady lamps, {@link #FLASH} while a beacon
     * or strobe flashes.
     */
    public static float level(Role role, Inputs in) {
        // Rounds after clamping: 1.6 is step 2, and -1 or 7 become 0 and 3.
        int lights = (int) Math.round(Math.clamp(in.lights(), 0.0, 3.0));
        return switch (role) {
            case HEAD_LOW -> lights >= 2 ? 1 : 0;
            // A full beam: lit on the highest step only.
            case HEAD_HIGH -> lights >= 3 ? 1 : 0;
            // Full under the brake, dim with the lights on, off otherwise.
            case TAIL_BRAKE -> in.brake() > 0.05 ? 1 : lights >= 1 ? 0.4f : 0;
            // Lit while the selector is at reverse.
            case REVERSE -> Math.abs(in.selector() - REVERSE_SELECTOR) < 0.5 ? 1 : 0;
            // On from the lowest step.
            case NAV_RED, NAV_GREEN, NAV_WHITE, SIDE_RED, SIDE_GREEN, MASTHEAD, STERN ->
                    lights >= 1 ? 1 : 0;
            case FOG -> lights >= 2 ? 1 : 0;
            // A 0.12 s flash once a second while the engine runs or the lights are on.
            case BEACON -> (in.running() || lights >= 1) && within(in, BEACON_S, 0, BEACON_FLASH_S) ? FLASH : 0;
            // Two short flashes 0.15 s apart every 1.2 s, from the second step.
            case STROBE -> lights >= 2 && (within(in, STROBE_S, 0, STROBE_FLASH_S) || within(in, STROBE_S, STROBE_GAP_S, STROBE_FLASH_S)) ? FLASH : 0;
            case PANEL -> lights >= 1 || in.running() ? 1 : 0;
            case TURN_LEFT -> indicating(in, true) && blinkOn(in) ? 1 : 0;
            case TURN_RIGHT -> indicating(in, false) && blinkOn(in) ? 1 : 0;
        };
    }

    /**
     * Whether the named indicator is engaged: {@code -1} is left, {@code +1} right, and {@code 2}
     * (hazards) both.
     */
    public static boolean indicating(Inputs in, boolean left) {
        // Rounded, so 1.6 already reads as hazards and -0.4 as off.
        long v = Math.round(in.indicators());
        return v == 2 || (left ? v == -1 : v == 1);
    }

    /** The turn indicator's blink period, in seconds. */
    public static final double TURN_S = 2.0 / 3.0;

    /**
     * Whether a turn indicator is in the on half of its blink, phased by the lamp's seed.
     */
    public static boolean blinkOn(Inputs in) {
        // A period of about 0.667 s, lit for the first half, about 0.333 s.
        return within(in, TURN_S, 0, TURN_S / 2);
    }

    /**
     * Whether the tick clock, shifted by the lamp's seed phase and the offset, is inside the first
     * {@code flashS} seconds of a period of {@code periodS} seconds.
     */
    static boolean within(Inputs in, double periodS, double offsetS, double flashS) {
        // The seed's low 16 bits set the phase as a fraction of the period: a seed of 32768 starts
        // half a period in.
        double phase = (in.seed() & 0xFFFF) / 65536.0 * periodS;
        // Ticks to seconds at 20 ticks a second.
        double t = in.ticks() * 0.05 + phase - offsetS;
        // Java's % keeps the sign of t, so the period is added back to keep the result in [0,
        // periodS) when t is negative.
        double into = (t % periodS + periodS) % periodS;
        return into < flashS;
    }
}
