package dev.mcmod.hdfv.drive;

import dev.mcmod.aerocore.api.vehicle.part.TransferPart;
import dev.mcmod.hdfv.part.drive.Gearboxes;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the seated driver's key presses into the control values a vehicle's kit reads: steering
 * eased toward the keys' intent under a speed-dependent ceiling, brake and handbrake, the gear
 * selector or manual lever, drive modes, diff locks, ride height, coupling, turn signals and horn.
 * Controls of parts that are not installed are left out.
 */
public final class DriverInputs {

    /**
     * Seconds per tick.
     */
    public static final double TICK = 0.05;
    /**
     * How fast steer moves away from centre, per second.
     */
    public static final double STEER_RATE = 3.0;
    /**
     * How fast steer moves back toward centre or across it, per second.
     */
    public static final double STEER_RETURN = 5.0;
    /**
     * Speed at which the steering ceiling has fallen to half, m/s.
     */
    public static final double STEER_HALF_SPEED = 25;
    /**
     * Speed below which the lever may go from neutral into reverse, m/s (5 km/h).
     */
    public static final double REVERSE_BELOW_MPS = 5.0 / 3.6;
    /**
     * A handbrake press shorter than this many ticks toggles the handbrake; a longer one holds it
     * only while pressed.
     */
    public static final int HANDBRAKE_HOLD_TICKS = 8;
    /**
     * Length of an outgoing shift pulse, ticks.
     */
    public static final int PULSE_TICKS = 2;
    /**
     * The coupling counter wraps at this value.
     */
    public static final int COUPLE_WRAP = 1000;

    /**
     * Indicator states; 0 is off.
     */
    public static final int INDICATE_LEFT = -1, INDICATE_RIGHT = 1, HAZARD = 2;

    /**
     * Steer a signalled turn must pass before a return to centre cancels the signal.
     */
    public static final double CANCEL_STEER = 0.25;
    /**
     * What the seated driver pressed this tick; the counts are clicks.
     *
     * @param selector selector clicks
     */
    public record Keys(boolean left, boolean right, boolean back, boolean brake, boolean handbrake,
                       boolean clutch, int shiftUp, int shiftDown, int selector,
                       int driveMode, int diffLock, int rideHeight, int couple,
                       int indicateLeft, int indicateRight, int hazard, boolean horn) {

        public static final Keys NONE =
                new Keys(false, false, false, false, false, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false);

        public Keys(boolean left, boolean right, boolean back, boolean brake,
                    boolean handbrake, boolean clutch, int shiftUp, int shiftDown,
                    int selector, int driveMode, int diffLock, int rideHeight, int couple) {
            this(left, right, back, brake, handbrake, clutch, shiftUp, shiftDown, selector,
                    driveMode, diffLock, rideHeight, couple, 0, 0, 0, false);
        }

        public Keys(boolean left, boolean right, boolean back, boolean brake,
                    boolean handbrake, boolean clutch, int shiftUp, int shiftDown,
                    int selector, int driveMode, int diffLock, int rideHeight) {
            this(left, right, back, brake, handbrake, clutch, shiftUp, shiftDown, selector,
                    driveMode, diffLock, rideHeight, 0);
        }

        public Keys(boolean left, boolean right, boolean back, boolean brake,
                    boolean handbrake, boolean clutch, int shiftUp, int shiftDown,
                    int selector, int driveMode, int diffLock) {
            this(left, right, back, brake, handbrake, clutch, shiftUp, shiftDown, selector,
                    driveMode, diffLock, 0, 0);
        }
    }

    /**
     * A confirmation for the seated: a translation key plus its arguments.
     */
    public record Message(String key, Object... args) {
    }

    /**
     * Steer one tick on from {@code steer} toward the keys' intent, under a ceiling that falls
     * with the inverse square of speed.
     */
    public static double steer(double steer, boolean left, boolean right, double speedMps) {
        var v = Math.abs(speedMps);
        // Ceiling on steer: 1 at rest, 0.5 at 25 m/s, 0.2 at 50 m/s (1 / (1 + 2²)).
        var lock = 1 / (1 + (v / STEER_HALF_SPEED) * (v / STEER_HALF_SPEED));
        // Left is positive and right negative; both keys together aim at centre.
        var aim = ((left ? 1 : 0) - (right ? 1 : 0)) * lock;
        // Moving further from centre uses the turn-in rate; returning or crossing centre the
        // faster return rate
        var outward = (aim != 0 && Math.signum(aim) == Math.signum(steer)
                && Math.abs(aim) > Math.abs(steer)) || steer == 0 && aim != 0;
        // Per tick that is 0.15 turning in and 0.25 returning.
        var rate = (outward ? STEER_RATE : STEER_RETURN) * TICK;
        // Within one step of the aim it lands on the aim exactly, so it never overshoots and
        // hunts. With steer 0.9 and aim 0.5 it goes 0.65, then 0.5.
        var next = Math.abs(aim - steer) <= rate ? aim : steer + Math.signum(aim - steer) * rate;
        // Rounded to thousandths
        return Math.round(next * 1000) / 1000d;
    }

    /**
     * Display name of a lever position: R below neutral, N at neutral, then the gear number.
     */
    public static String gearName(int lever) {
        return lever < 0 ? "R" : lever == 0 ? "N" : Integer.toString(lever);
    }

    private double steer;
    private boolean handbrakeOn;
    /**
     * Whether the handbrake key is being held.
     */
    private boolean handbrakeDown;
    /**
     * Where the handbrake stood when the key went down, and for how many ticks it has been held.
     */
    private boolean handbrakeBefore;
    /**
     * Counts held ticks after the press tick, so a release on the tick after the press reads 1.
     */
    private int handbrakeTicks;

    /**
     * Selector position: -2 P, -1 R, 0 N, 1 D, 2 M; and the manual lever's gear, -1 being reverse.
     */
    private int selector, lever;
    /**
     * Index into {@link CarKit#modes}.
     */
    private int mode;
    /**
     * 0 locks off; with two lockers 1 rear and 2 both.
     */
    private int diffLock;
    /**
     * -1 low, 0 normal, 1 high.
     */
    private int ride;
    /**
     * Ticks left of the outgoing shift pulse, signed, and ticks of gap owed after it.
     */
    private int pulse, gap;
    /**
     * Shift pulses not yet started.
     */
    private final ArrayDeque<Integer> shifts = new ArrayDeque<>();
    /**
     * The latest confirmation for the seated, cleared once read.
     */
    private Message message;
    private int couple;
    private int indicators;
    private int beforeHazard;
    /**
     * Whether steering has turned the signalled way since the signal came on.
     */
    private boolean turnedThatWay;

    /**
     * Take the vehicle's present control values as the starting state: wheels centred, the
     * switches where {@code controls} reads them, and nothing queued.
     */
    public void adopt(CarKit kit, Map<String, Double> controls) {
        steer = 0;
        handbrakeOn = controls.getOrDefault("handbrake", 0d) > 0.5;
        handbrakeDown = false;
        selector = (int) Math.round(controls.getOrDefault("selector", 0d));
        // A saved M on a kit without manual mode falls back to D.
        if (selector == 2 && !kit.manualMode()) selector = 1;
        lever = (int) Math.round(controls.getOrDefault("gear", 0d));
        // Reads "diff_lock", else the "lock" control, and caps it at the kit's locker count.
        diffLock = (int) Math.min(Math.round(
                controls.getOrDefault("diff_lock", controls.getOrDefault("lock", 0d))), kit.diffLocks());
        // "ride_height" carries half the state (tick writes 0.5 * ride), so doubling gives back
        // -1, 0 or 1. For example 0.5 gives 1.
        ride = Math.clamp(Math.round(2 * controls.getOrDefault("ride_height", 0d)), -1, 1);
        couple = (int) Math.round(controls.getOrDefault("couple", 0d));
        indicators = (int) Math.round(controls.getOrDefault("indicators", 0d));
        // With no remembered state, turning off hazards that were on at adoption leaves all
        // signals off.
        beforeHazard = 0;
        turnedThatWay = false;
        // The first mode whose settings match the controls, else the first mode
        mode = 0;
        var modes = kit.modes();
        for (var i = 0; i < modes.size(); i++) {
            var m = modes.get(i);
            // A mode is recognised by the same controls tick writes for that transfer kind.
            var same = switch (kit.transfer()) {
                case PART_TIME -> m.mode == Math.round(controls.getOrDefault("mode", 0d));
                case FULL_TIME -> m.range == Math.round(controls.getOrDefault("range", 0d))
                        && m.centreLocked == (kit.centreLock() != null
                        && controls.getOrDefault(kit.centreLock(), 0d) > 0.5);
                case ON_DEMAND -> m.range == Math.round(controls.getOrDefault("range", 0d));
            };
            if (same) { mode = i; break; }
        }
        // A shift queued or mid-pulse is dropped rather than replayed on the new state.
        pulse = 0;
        gap = 0;
        shifts.clear();
        message = null;
    }

    /**
     * The pending confirmation, returned once.
     */
    public Message message() {
        var m = message;
        message = null;
        return m;
    }

    /**
     * The selected drive mode, or {@code null} when the kit has none.
     */
    public DriveMode mode(CarKit kit) {
        var modes = kit.modes();
        // The index is capped in case the kit now lists fewer modes than when it was chosen.
        return modes.isEmpty() ? null : modes.get(Math.min(mode, modes.size() - 1));
    }

    /**
     * The control values {@code k} asks for this tick, keyed by control name.
     */
    public Map<String, Double> tick(CarKit kit, Keys k, double speedMps, boolean autoClutch) {
        // Insertion order keeps the controls in a fixed order from tick to tick.
        var out = new LinkedHashMap<String, Double>();
        var v = Math.abs(speedMps);
        // The ceiling uses speed only, so it is the same when reversing.
        steer = steer(steer, k.left(), k.right(), v);
        // Steer keeps moving even on a kit that does not steer, because the indicator cancel reads
        // it.
        if (kit.steers()) out.put("steer", steer);
        // The back key brakes too.
        out.put("brake", k.back() || k.brake() ? 1d : 0d);
        // The handbrake is on while its key is held; on release a short press toggles it and a
        // long one lets it off
        if (k.handbrake() && !handbrakeDown) {
            handbrakeDown = true;
            handbrakeTicks = 0;
            handbrakeBefore = handbrakeOn;
            // On while held, whatever it was before.
            handbrakeOn = true;                  // hold it
        } else if (k.handbrake()) {
            handbrakeTicks++;
        } else if (handbrakeDown) {
            handbrakeDown = false;
            // On release a press under 8 held ticks flips the state from before the press. A
            // longer hold, or a tap when it was already on, leaves it off.
            handbrakeOn = handbrakeTicks < HANDBRAKE_HOLD_TICKS && !handbrakeBefore;
            // The state is tracked without a handbrake; only the output and confirmation need one.
            if (kit.handbrake()) message = new Message(handbrakeOn
                    ? "hdfv.drive.handbrake_on" : "hdfv.drive.handbrake_off");
        }
        if (kit.handbrake()) out.put("handbrake", handbrakeOn ? 1d : 0d);

        // A selector takes precedence; the manual lever is used only without one.
        if (kit.selector()) {
            selector(kit, k, out);
        } else if (kit.gearbox() == Gearboxes.Kind.MANUAL) {
            lever(kit, k, v, autoClutch, out);
        }

        var modes = kit.modes();
        // Each click steps the mode cyclically; with no modes it reports once and stops.
        for (var i = 0; i < k.driveMode(); i++) {
            if (modes.isEmpty()) { message = new Message("hdfv.drive.no_modes"); break; }
            mode = (mode + 1) % modes.size();
            message = new Message("hdfv.drive.mode." + modes.get(mode).name().toLowerCase());
        }
        if (!modes.isEmpty()) {
            var m = modes.get(Math.min(mode, modes.size() - 1));
            // Part-time transfers are driven by "mode", the others by "range", matching what adopt
            // reads.
            if (kit.transfer() == TransferPart.Kind.PART_TIME) {
                out.put("mode", (double) m.mode);
            } else {
                out.put("range", (double) m.range);
            }
            if (kit.centreLock() != null) out.put(kit.centreLock(), m.centreLocked ? 1d : 0d);
        }
        for (var i = 0; i < k.diffLock(); i++) {
            if (kit.diffLocks() == 0) { message = new Message("hdfv.drive.no_locker"); break; }
            // Cycles 0 to diffLocks. With one locker that is off, on; with two it is off, rear,
            // both.
            diffLock = (diffLock + 1) % (kit.diffLocks() + 1);
            message = new Message("hdfv.drive.diff_lock." + (diffLock == 0 ? "off"
                    : diffLock == 1 && kit.diffLocks() == 1 ? "on" : diffLock == 1 ? "rear" : "both"));
        }
        if (kit.diffLocks() > 0) {
            out.put("diff_lock", (double) diffLock);
            // "lock" mirrors whether any locker is engaged, for kits that read it.
            if (kit.lock()) out.put("lock", diffLock > 0 ? 1d : 0d);
        }
        for (var i = 0; i < k.rideHeight(); i++) {
            if (!kit.rideHeight()) { message = new Message("hdfv.drive.no_air"); break; }
            // Cycles normal, high, low, normal; the output is 0, 0.5 and -0.5.
            ride = ride == 0 ? 1 : ride == 1 ? -1 : 0;
            message = new Message("hdfv.drive.ride_height." +
                    (ride > 0 ? "high" : ride < 0 ? "low" : "normal"));
        }
        if (kit.rideHeight()) out.put("ride_height", 0.5 * ride);

        // Each click changes the counter, wrapping at 1000 (999 plus 1 gives 0).
        if (k.couple() > 0 && !kit.fifthWheel()) {
            message = new Message("hdfv.hitch.no_fifth_wheel");
        } else if (k.couple() > 0) couple = (couple + k.couple()) % COUPLE_WRAP;
        if (kit.fifthWheel()) out.put("couple", (double) couple);

        // Runs after the steer update so the cancel check sees this tick's steer.
        indicate(k);
        out.put("indicators", (double) indicators);
        out.put("horn", k.horn() ? 1d : 0d);
        return out;
    }

    /**
     * Left and right toggle their signal; hazard toggles and then restores what was on before.
     * A turn signal cancels itself once steering has passed {@link #CANCEL_STEER} its way and
     * come back near centre.
     */
    private void indicate(Keys k) {
        // An even number of hazard clicks in one tick ends where it started.
        for (var i = 0; i < k.hazard(); i++) {
            // Turning hazards off restores the signal that was on before them.
            if (indicators == HAZARD) indicators = beforeHazard;
            else { beforeHazard = indicators; indicators = HAZARD; }
            message = new Message(indicators == HAZARD
                    ? "hdfv.drive.hazard_on" : "hdfv.drive.hazard_off");
        }
        // Left clicks are applied before right, so with both in one tick the right clicks act
        // last.
        for (var i = 0; i < k.indicateLeft() + k.indicateRight(); i++) {
            var want = i < k.indicateLeft() ? INDICATE_LEFT : INDICATE_RIGHT;
            // Clicking the lit side turns it off; clicking the other side switches over.
            indicators = indicators == want ? 0 : want;
            // Any change needs a fresh turn before it can cancel itself.
            turnedThatWay = false;
            message = new Message(indicators == 0 ? "hdfv.drive.indicator_off"
                    : want == INDICATE_LEFT ? "hdfv.drive.indicator_left" : "hdfv.drive.indicator_right");
        }
        if (indicators == INDICATE_LEFT || indicators == INDICATE_RIGHT) {
            // Positive steer is left, so "way" is positive when steering the signalled way.
            var way = indicators == INDICATE_LEFT ? steer : -steer;
            // Cancels only after passing 0.25 that way and then falling below 0.05; hazards never
            // cancel themselves.
            if (way > CANCEL_STEER) turnedThatWay = true;
            else if (turnedThatWay && way < 0.05) { indicators = 0; turnedThatWay = false; }
        }
    }

    /** The indicator state: 0 off, {@link #INDICATE_LEFT}, {@link #INDICATE_RIGHT} or {@link #HAZARD}. */
    public int indicators() {
        return indicators;
    }

    private void selector(CarKit kit, Keys k, Map<String, Double> out) {
        for (var i = 0; i < k.selector(); i++) {
            // Each click steps P, R, N, D and from D back to P; from M it returns to D
            selector = selector == 2 ? 1 : selector >= 1 ? -2 : selector + 1;
            // The index selector + 2 is therefore 0 to 3, P through D.
            message = new Message("hdfv.flight.selector." + "PRND".charAt(selector + 2));
        }
        // Up clicks are handled before down clicks.
        for (var i = 0; i < k.shiftUp() + k.shiftDown(); i++) {
            // Manual shifts are allowed only in D or M; they put the selector in M and are
            // queued as pulses
            var dir = i < k.shiftUp() ? 1 : -1;
            // A refused click ends all of this tick's shift clicks.
            if (!kit.manualMode()) {
                message = new Message("hdfv.drive.no_manual_mode");
                break;
            }
            if (selector != 1 && selector != 2) {
                message = new Message("hdfv.drive.shift_in_drive");
                break;
            }
            // A shift from D switches the selector to M.
            selector = 2;
            shifts.add(dir);
            message = new Message(dir > 0 ? "hdfv.drive.shift_up" : "hdfv.drive.shift_down");
        }
        out.put("selector", (double) selector);
        // Called every tick so queued shifts drain even when no key is pressed.
        if (kit.manualMode()) out.put("shift", (double) shiftPulse());
    }

    /**
     * This tick's shift signal: each queued shift becomes a signed pulse {@link #PULSE_TICKS}
     * ticks long, followed by one tick at zero. Idles at zero.
     */
    private int shiftPulse() {
        // With PULSE_TICKS 2 one up shift reads +1, +1, then 0; the next queued shift starts the
        // tick after.
        if (pulse != 0) {
            var s = Integer.signum(pulse);
            pulse -= s;
            // The zero tick makes two shifts the same way show as two pulses, not one longer
            // pulse.
            if (pulse == 0) gap = 1;
            return s;
        }
        if (gap > 0) { gap--; return 0; }
        if (!shifts.isEmpty()) {
            var s = shifts.poll();
            // This tick is the pulse's first
            pulse = s * (PULSE_TICKS - 1);
            // With PULSE_TICKS 1 the pulse ends on its first tick, so the gap is owed at once.
            if (pulse == 0) gap = 1;
            return s;
        }
        return 0;
    }

    private void lever(CarKit kit, Keys k, double v, boolean autoClutch, Map<String, Double> out) {
        // Each selector click puts the lever in neutral.
        for (var i = 0; i < k.selector(); i++) { lever = 0; message = new Message("hdfv.drive.gear", gearName(lever)); }
        for (var i = 0; i < k.shiftUp(); i++) {
            // The lever stops at the top forward gear; the click still reports the gear.
            if (lever < kit.forwardGears()) lever++;
            message = new Message("hdfv.drive.gear", gearName(lever));
        }
        for (var i = 0; i < k.shiftDown(); i++) {
            // No reverse from neutral while still rolling
            if (lever == 0 && v > REVERSE_BELOW_MPS) {
                // Only neutral into reverse is refused while rolling (above about 1.39 m/s);
                // forward downshifts are not.
                message = new Message("hdfv.drive.reverse_stop");
                break;
            }
            // Reverse (-1) is the lowest position.
            if (lever > -1) lever--;
            message = new Message("hdfv.drive.gear", gearName(lever));
        }
        out.put("gear", (double) lever);
        out.put("clutch", k.clutch() ? 1d : 0d);
        if (kit.autoClutch()) out.put("auto_clutch", autoClutch ? 1d : 0d);
    }

    public double steer() {
        return steer;
    }

}
