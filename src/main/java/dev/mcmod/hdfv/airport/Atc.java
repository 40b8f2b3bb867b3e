package dev.mcmod.hdfv.airport;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Sequences an airport's traffic.
 *
 * <p>Phase is derived from where each track is, and advisories follow from
 * comparing a phase change with the instruction last issued to the track.</p>
 *
 * <p>Metres and seconds throughout, with no randomness.</p>
 */
public final class Atc {
    /** Ground speed above which traffic on the runway is rolling. */
    public static final double ROLL_MPS = 15;
    /** Speed below which traffic counts as stopped. */
    public static final double STOPPED_MPS = 0.5;
    /** Margin for {@link Runway#over} when judging who is on the runway. */
    public static final double RUNWAY_MARGIN_M = 5;
    /** Highest above the ground that still counts as on the runway. */
    public static final double RUNWAY_HEIGHT_M = 10;
    /** Stopped within this of the runway in use counts as holding. */
    public static final double HOLD_M = 60;
    /** The first arrival is cleared to land once its ETA is within this. */
    public static final double LAND_ETA_S = 120;
    /** An arrival closer than this keeps a departure from being cleared. */
    public static final double ARRIVAL_GAP_S = 60;
    /** An arrival closer than this keeps a departure from lining up. */
    public static final double LINE_UP_GAP_S = 90;
    /** A cleared arrival closer than this with the runway occupied is sent
     *  around. */
    public static final double GO_AROUND_ETA_S = 30;
    /** A take-off clearance not acted on within this is withdrawn. */
    public static final double TAKEOFF_TIMEOUT_S = 90;
    /** A taxi clearance not acted on within this is withdrawn. */
    public static final double TAXI_TIMEOUT_S = 300;
    /** Traffic not reported for this long is forgotten. */
    public static final double ABSENT_S = 30;
    /** Stopped this long after leaving the runway, traffic is back on the
     *  ground. */
    public static final double VACATED_S = 30;
    /** Slowest ground speed assumed for an ETA. */
    public static final double MIN_SPEED_MPS = 20;
    /** Length of the approach cone, metres out. */
    public static final double FINAL_M = 8000;
    /** Crosswind worth saying, m/s (= 15 kt). */
    public static final double CROSSWIND_MPS = 7.716666666666667;

    public enum Phase { GROUND, HOLDING, LINED_UP, TAKEOFF_ROLL, DEPARTED, AIRBORNE, FINAL, ROLLOUT, VACATED }

    public enum Instruction {
        NONE, TAXI_TO_HOLD, HOLD_POSITION, LINE_UP_AND_WAIT, CLEARED_TAKEOFF,
        CONTINUE_APPROACH, CLEARED_LAND, GO_AROUND, TAXI_TO_APRON,
        /** A rotorcraft, cleared to depart from where it stands rather than
         *  from the runway. */
        TAKEOFF_HERE,
        /** A rotorcraft, cleared to set down where it is rather than being
         *  sequenced to the runway. */
        LAND_HERE,
        /** Acknowledgement of a self-announced movement on a field without
         *  control. Clears nothing. */
        SELF_ANNOUNCE,
        /** Confirms an earlier call was withdrawn. */
        CANCELLED
    }

    public enum Warning {
        TAKEOFF_WITHOUT_CLEARANCE,
        LANDED_WITHOUT_CLEARANCE,
        /** Traffic entered the runway while another movement was cleared to
         *  take off from it or land on it. */
        RUNWAY_INCURSION,
        /** A take-off or landing off the runway in use, or against its
         *  direction. */
        WRONG_RUNWAY,
        /** Cleared for a movement in a crosswind worth saying. */
        STRONG_CROSSWIND
    }

    /** A pilot's call to the tower. {@link #CANCEL} withdraws an earlier
     *  call. */
    public enum Request { CALL, CANCEL }

    /** A pilot's stated intent, filed when the pilot calls. */
    public enum Intent { NONE, DEPART, ARRIVE, DEPART_HERE, LAND_HERE }

    /** One moving track, as reported. */
    public record Traffic(
        UUID id,
        String name,
        AircraftKind kind,
        WakeCategory wake,
        Vec3d position,
        Vec3d velocity,
        double heightM,
        boolean onGround,
        /** Whether the track is currently seen. */
        boolean seen
    ) {
        /** Horizontal speed. */
        double groundSpeed() {
            // Vertical speed is ignored, so rolling and stopped are judged on horizontal motion
            // alone.
            return Math.hypot(velocity.x(), velocity.z());
        }
    }

    public record Snapshot(
        double timeS,
        /** Runway and direction of use, or null with none. */
        Runway.Use inUse,
        List<Runway> runways,
        /** The tower is manned. */
        boolean manned,
        /** A player gives the instructions. */
        boolean human,
        /** The wind, blowing <em>toward</em> {@code (x, z)}. Used for the
         *  crosswind advisory only. */
        Vec3d windToward,
        List<Traffic> traffic
    ) {}

    /** A player's instruction to one movement. */
    public record Command(UUID id, Instruction instruction) {}

    /** One flight strip, for display. */
    public record Flight(
        UUID id,
        String name,
        AircraftKind kind,
        Phase phase,
        Intent intent,
        Instruction instruction,
        String runway,
        /** Position in the sequence, 0 when not sequenced. */
        int sequence,
        /** Seconds to the threshold, infinite on the ground. */
        double etaS,
        Set<Warning> warnings
    ) {}

    /**
     * A call. While {@code instruction} is null this is a warning (and
     * {@code warning} is set); otherwise it is an instruction addressed to
     * {@code id}, read over {@code runway}.
     */
    public record Transmission(UUID id, Instruction instruction, String runway, int sequence, Warning warning) {}

    /**
     * Two movements whose clearances as issued cannot both be met, reported
     * for display.
     */
    public record Conflict(UUID a, UUID b, String reason) {}

    public record Result(List<Flight> flights, List<Transmission> transmissions, List<Conflict> conflicts) {}

    /**
     * Per-track state carried between steps. Phase, runway flag and ETA are recomputed on each
     * report, while intent, instruction and timestamps persist.
     */
    private static final class Strip {
        final UUID id;
        Traffic last;
        Phase phase = Phase.GROUND;
        Phase before = Phase.GROUND;
        /** Over the runway on the previous step. */
        boolean wasOver;
        Intent intent = Intent.NONE;
        Instruction instruction = Instruction.NONE;
        /** Position in the sequence, 0 when not sequenced. */
        int sequence;
        double issuedS;
        /** When the current intent was called, oldest-called first. */
        double calledS;
        double seenS;
        double stoppedSinceS;
        double etaS = Double.POSITIVE_INFINITY;
        /** Over the runway this step. */
        boolean overRunway;
        final Set<Warning> warnings = EnumSet.noneOf(Warning.class);

        Strip(UUID id) {
            this.id = id;
        }
    }

    /** The most recent take-off, kept for wake separation. */
    private record Departure(UUID id, double rollS, WakeCategory wake) {}

    /**
     * Insertion order is first-report order. It decides which pair an incursion reports and the
     * order of transmissions. Through the stable sorts it also orders arrivals or departures with
     * equal keys.
     */
    private final Map<UUID, Strip> strips = new LinkedHashMap<>();
    private Departure lastDeparture;

    /** Drop everything. */
    public void clear() {
        strips.clear();
        lastDeparture = null;
    }

    /**
     * Advance to {@code s}. Calls in {@code requests} are answered; when a
     * player gives the instructions, {@code commands} are applied, otherwise a
     * manned tower sequences the traffic itself.
     */
    public Result step(Snapshot s, Map<UUID, Request> requests, List<Command> commands) {
        List<Transmission> said = new ArrayList<>();
        boolean control = s.manned() || s.human();

        // Observe and classify.
        List<Strip> seen = new ArrayList<>();
        for (Traffic t : s.traffic()) {
            Strip st = strips.computeIfAbsent(t.id(), Strip::new);
            st.seenS = s.timeS();
            // The previous phase and runway flag are saved before they are recomputed. over() must
            // run before phase(), which reads overRunway.
            st.before = st.phase;
            st.wasOver = st.overRunway;
            st.overRunway = over(s.runways(), t);
            st.phase = phase(s, st, t);
            st.etaS = eta(s, t);
            st.last = t;
            // This runs after phase(), so the VACATED check sees the last time the track moved
            // before this step. timeS minus this value is how long it has stood still.
            if (t.groundSpeed() > STOPPED_MPS) st.stoppedSinceS = s.timeS();
            seen.add(st);
        }

        // Only aircraft are judged against their clearances; anything on the
        // ground entering the runway is checked for incursions.
        for (Strip st : seen) {
            // Runs before calls and commands, so a movement is judged against the instruction it
            // held coming into this step.
            if (control && st.last.kind().flies()) warn(s, st, st.before, said);
            if (control && !st.wasOver && st.overRunway && st.last.onGround()) incursion(s, st, said);
        }

        // Forget traffic that has not been reported for a while.
        strips.values().removeIf(st -> s.timeS() - st.seenS > ABSENT_S);

        // Calls only count for aircraft that have reported.
        for (Map.Entry<UUID, Request> r : requests.entrySet()) {
            Strip st = strips.get(r.getKey());
            if (st != null && st.last != null && st.last.kind().flies()) call(s, st, r.getValue(), control, said);
        }

        // The player's instructions, or else computed ones on a manned tower.
        if (s.human()) {
            for (Command c : commands) {
                Strip st = strips.get(c.id());
                if (st != null && st.last != null && st.last.kind().flies()) issue(s, st, c.instruction(), st.sequence, said);
            }
        } else if (s.manned()) {
            control(s, said);
        }

        // Flights and conflicts reflect the instructions issued above in this same step.
        return new Result(flights(s), said, conflicts(s));
    }

    /** On or just above a runway, within the margin. */
    private static boolean over(List<Runway> runways, Traffic t) {
        if (t.heightM() > RUNWAY_HEIGHT_M) return false;
        for (Runway r : runways) {
            if (r.over(t.position().x(), t.position().z(), RUNWAY_MARGIN_M)) return true;
        }
        return false;
    }

    private Phase phase(Snapshot s, Strip st, Traffic t) {
        Phase p = st.phase;
        if (!t.onGround()) {
            // Lifting off from a roll is always DEPARTED, even inside the cone. A departure keeps
            // that phase until it turns into the cone.
            if (p == Phase.TAKEOFF_ROLL || (p == Phase.DEPARTED && !inCone(s.inUse(), t))) return Phase.DEPARTED;
            // A track passing overhead on some other heading stays airborne.
            return inCone(s.inUse(), t) ? Phase.FINAL : Phase.AIRBORNE;
        }
        // Once in ROLLOUT, a track stays there while on the runway at any speed. A touch-and-go
        // therefore lifts off as FINAL or AIRBORNE and never records a take-off roll.
        if (st.overRunway) {
            // Fast on the runway is a roll.
            if (p == Phase.FINAL || p == Phase.AIRBORNE || p == Phase.ROLLOUT
                || (p == Phase.DEPARTED && t.groundSpeed() < ROLL_MPS)) return Phase.ROLLOUT;
            if (t.groundSpeed() > ROLL_MPS) return Phase.TAKEOFF_ROLL;
            // This is hysteresis: a roll continues until speed drops below 3 m/s (0.2 × 15).
            // Between 3 and 15 m/s, a track that was not rolling counts as LINED_UP.
            return p == Phase.TAKEOFF_ROLL && t.groundSpeed() > ROLL_MPS * 0.2 ? Phase.TAKEOFF_ROLL : Phase.LINED_UP;
        }
        if (p == Phase.ROLLOUT || p == Phase.VACATED) {
            // The stop timer is taken from the previous step. A track leaving the runway must
            // stand still for more than VACATED_S before it is GROUND.
            return s.timeS() - st.stoppedSinceS > VACATED_S && t.groundSpeed() < STOPPED_MPS
                ? Phase.GROUND : Phase.VACATED;
        }
        // Reached only outside every runway's 5 m margin. HOLDING therefore means under 2 m/s
        // within 60 m of the in-use runway but not on it.
        if (s.inUse() != null && t.groundSpeed() < 2) {
            var r = s.inUse().runway();
            if (r.over(t.position().x(), t.position().z(), HOLD_M)) return Phase.HOLDING;
        }
        return Phase.GROUND;
    }

    /**
     * Inside the cone of arrival: a corridor along the extended centreline
     * that widens and rises away from the threshold, so traffic passing
     * overhead on another heading is not mistaken for an arrival.
     */
    static boolean inCone(Runway.Use u, Traffic t) {
        if (u == null) return false;
        double along = u.along(t.position().x(), t.position().z());
        // along must lie between -FINAL_M and 0, and the distance out is -along.
        if (along > 0 || along < -FINAL_M) return false;
        double off = Math.abs(u.runway().offsetFrom(u.end(), t.position().x(), t.position().z()));
        // Half-width and ceiling grow with distance: 150 m and 100 m at the threshold, 1350 m and
        // 1060 m at 8000 m out.
        if (off > 150 + 0.15 * -along) return false;
        if (t.heightM() > 100 + 0.12 * -along) return false;
        // Heading must be toward the runway, not away.
        Vec3d d = u.direction();
        // A track with no horizontal velocity gives 0 and is not in the cone.
        return t.velocity().x() * d.x() + t.velocity().z() * d.z() > 0;
    }

    private static double eta(Snapshot s, Traffic t) {
        if (s.inUse() == null || t.onGround()) return Double.POSITIVE_INFINITY;
        // Straight to the threshold; out of the cone a margin is added.
        var th = s.inUse().threshold();
        double d = Math.hypot(t.position().x() - th.x(), t.position().z() - th.z());
        double v = Math.max(t.groundSpeed(), MIN_SPEED_MPS);
        // Speed is floored at MIN_SPEED_MPS, and outside the cone ROLL_MPS × 4 = 60 is added. At
        // 3000 m and 60 m/s this gives 50 s in the cone and 110 s outside. At 10 m/s the speed
        // counts as 20, giving 150 s.
        return inCone(s.inUse(), t) ? d / v : d / v + ROLL_MPS * 4;
    }

    private void warn(Snapshot s, Strip st, Phase before, List<Transmission> said) {
        // Only an instruction that was actually issued counts as a clearance.
        if (st.phase == Phase.TAKEOFF_ROLL && before != Phase.TAKEOFF_ROLL) {
            // Checked only on the step the roll begins, so each take-off is judged once.
            if (st.instruction != Instruction.CLEARED_TAKEOFF
                && st.instruction != Instruction.TAKEOFF_HERE) warning(st, Warning.TAKEOFF_WITHOUT_CLEARANCE, said);
            if (wrongEnd(s, st.last)) warning(st, Warning.WRONG_RUNWAY, said);
            // Recorded for wake spacing whether or not the take-off was cleared.
            lastDeparture = new Departure(st.id, s.timeS(), st.last.wake());
        }
        // A landing cannot be told from an overrun.
        if (st.phase == Phase.ROLLOUT && (before == Phase.FINAL || before == Phase.AIRBORNE)) {
            // Checked once, on the step a track coming from the air first reaches ROLLOUT.
            if (st.instruction != Instruction.CLEARED_LAND
                && st.instruction != Instruction.LAND_HERE) warning(st, Warning.LANDED_WITHOUT_CLEARANCE, said);
            if (wrongEnd(s, st.last)) warning(st, Warning.WRONG_RUNWAY, said);
        }
    }

    /** Off the runway in use, or moving against its direction. */
    private static boolean wrongEnd(Snapshot s, Traffic t) {
        if (s.inUse() == null) return false;
        var r = s.inUse().runway();
        // Off the in-use runway counts as wrong even when over another runway.
        if (!r.over(t.position().x(), t.position().z(), RUNWAY_MARGIN_M)) return true;
        Vec3d d = s.inUse().direction();
        return t.velocity().x() * d.x() + t.velocity().z() * d.z() < 0;
    }

    /**
     * {@code entering} has just stepped onto the runway while something else is
     * cleared to take off from it or about to land on it.
     */
    private void incursion(Snapshot s, Strip entering, List<Transmission> said) {
        // A movement cleared onto the runway is expected to be on it.
        if (entering.instruction == Instruction.LINE_UP_AND_WAIT
            || entering.instruction == Instruction.CLEARED_TAKEOFF) return;
        // Stops at the first conflicting movement in map order, so each entry warns at most one
        // pair. Strips not reported this step still count here.
        for (Strip other : strips.values()) {
            if (other == entering || other.last == null) continue;
            boolean takingOff = other.instruction == Instruction.CLEARED_TAKEOFF
                && (other.phase == Phase.LINED_UP || other.phase == Phase.TAKEOFF_ROLL);
            // A cleared arrival counts only within ARRIVAL_GAP_S of the threshold.
            boolean landing = other.instruction == Instruction.CLEARED_LAND && other.etaS < ARRIVAL_GAP_S;
            if (!takingOff && !landing) continue;
            warning(entering, Warning.RUNWAY_INCURSION, said);
            warning(other, Warning.RUNWAY_INCURSION, said);
            return;
        }
    }

    private static void warning(Strip st, Warning w, List<Transmission> said) {
        st.warnings.add(w);
        // A warning goes out as a transmission with no instruction. The strip's warning set only
        // grows while the strip exists.
        said.add(new Transmission(st.id, null, null, 0, w));
    }

    /**
     * A pilot's call. A cancel withdraws the intent. Without control the call
     * is only acknowledged; with control it files an intent, or repeats the
     * standing instruction when one is already in force.
     */
    private void call(Snapshot s, Strip st, Request r, boolean control, List<Transmission> said) {
        // A cancel is handled with or without control.
        if (r == Request.CANCEL) {
            st.intent = Intent.NONE;
            st.sequence = 0;
            // After the cancel is transmitted the strip is left with NONE, not CANCELLED, and with
            // sequence 0.
            issue(s, st, Instruction.CANCELLED, 0, said);
            st.instruction = Instruction.NONE;
            return;
        }
        if (!control) {
            // Self-announcement: acknowledged, nothing cleared.
            said.add(new Transmission(st.id, Instruction.SELF_ANNOUNCE, designator(s), 0, null));
            return;
        }
        // Already answered: repeat the standing instruction rather than
        // re-deriving the intent.
        if (st.intent != Intent.NONE && st.instruction != Instruction.NONE) {
            said.add(new Transmission(st.id, st.instruction, designator(s), st.sequence, null));
            return;
        }
        boolean heli = st.last.kind() == AircraftKind.ROTORCRAFT;
        // Stamped even when no intent is filed. Departures are sequenced by this time.
        st.calledS = s.timeS();
        // This switch expression over Phase has no default, so a new phase will not compile until
        // it is handled here.
        Intent intent = switch (st.phase) {
            // A rotorcraft standing on the runway files an ordinary departure and is sequenced
            // with the others.
            case GROUND, HOLDING -> heli && !st.overRunway ? Intent.DEPART_HERE : Intent.DEPART;
            case LINED_UP -> Intent.DEPART;
            // Rolling, or already away: nothing to file.
            case TAKEOFF_ROLL, DEPARTED -> Intent.NONE;
            case AIRBORNE -> heli ? Intent.LAND_HERE : Intent.ARRIVE;
            case FINAL -> Intent.ARRIVE;
            // Already landed: sent to the apron below.
            case ROLLOUT, VACATED -> Intent.NONE;
        };
        st.intent = intent;
        if (st.phase == Phase.ROLLOUT || st.phase == Phase.VACATED) {
            issue(s, st, Instruction.TAXI_TO_APRON, 0, said);
        } else if (st.intent == Intent.NONE) {
            // Answered with no instruction, so the call still gets a reply.
            said.add(new Transmission(st.id, Instruction.NONE, designator(s), 0, null));
        }
    }

    private void issue(Snapshot s, Strip st, Instruction i, int sequence, List<Transmission> said) {
        // Repeating the standing instruction and sequence is silent, so control can reissue every
        // step. issuedS is also left alone, which the timeouts rely on.
        if (st.instruction == i && st.sequence == sequence) return;
        st.instruction = i;
        st.sequence = sequence;
        st.issuedS = s.timeS();
        said.add(new Transmission(st.id, i, designator(s), sequence, null));
        // A take-off or landing clearance in a strong crosswind gets an
        // advisory.
        if ((i == Instruction.CLEARED_TAKEOFF || i == Instruction.CLEARED_LAND)
            && s.inUse() != null
            && Math.abs(RunwayChoice.crosswind(s.inUse(), s.windToward())) > CROSSWIND_MPS) {
            // The crosswind check runs only when a clearance is newly given.
            warning(st, Warning.STRONG_CROSSWIND, said);
        }
    }

    private static String designator(Snapshot s) {
        return s.inUse() == null ? "" : s.inUse().designator();
    }

    /** Something other than {@code me} is reported this step and is on the
     *  runway in use. Only fresh reports are trusted. */
    private boolean occupiedExcept(Snapshot s, Strip me) {
        if (s.inUse() == null) return false;
        var r = s.inUse().runway();
        for (Strip o : strips.values()) {
            // Exact comparison holds because seenS is assigned from this same timeS when the track
            // is reported.
            if (o == me || o.last == null || o.seenS != s.timeS()) continue;
            var t = o.last;
            if (t.heightM() > RUNWAY_HEIGHT_M) continue;
            if (r.over(t.position().x(), t.position().z(), RUNWAY_MARGIN_M)) return true;
        }
        return false;
    }

    private double nextArrival(Strip except) {
        double eta = Double.POSITIVE_INFINITY;
        for (Strip o : strips.values()) {
            // Only FINAL counts, so an arrival outside the cone does not hold up departures. The
            // result is infinite when there is none.
            if (o != except && o.phase == Phase.FINAL) eta = Math.min(eta, o.etaS);
        }
        return eta;
    }

    private boolean anyone(Phase phase) {
        for (Strip o : strips.values()) if (o.phase == phase) return true;
        return false;
    }

    /** Another departure is already cleared for take-off and is holding,
     *  lined up or rolling. */
    private boolean departureCleared(Strip except) {
        for (Strip o : strips.values()) {
            if (o != except && o.instruction == Instruction.CLEARED_TAKEOFF
                    && (o.phase == Phase.LINED_UP || o.phase == Phase.TAKEOFF_ROLL
                        || o.phase == Phase.HOLDING)) return true;
        }
        return false;
    }

    /**
     * Whether {@code next} may depart behind the last departure: never while
     * that one is still rolling, otherwise once the wake interval has passed,
     * or sooner when wake separation does not apply and the two are far
     * enough apart.
     */
    private boolean spaced(Snapshot s, Strip next) {
        var d = lastDeparture;
        // The last departure is never held behind its own wake.
        if (d == null || d.id().equals(next.id)) return true;
        var before = strips.get(d.id());
        if (before != null && before.last != null && before.last.onGround()
                && before.phase == Phase.TAKEOFF_ROLL) return false;
        // Once the wake interval has passed, spacing is met regardless of distance.
        if (s.timeS() - d.rollS() >= Separation.departureInterval(d.wake(), next.last.wake())) return true;
        // Short of the interval, distance helps only when wake separation does not apply and the
        // earlier departure is still tracked.
        if (Separation.wakeHolds(d.wake(), next.last.wake()) || before == null || before.last == null) return false;
        double dx = before.last.position().x() - next.last.position().x();
        double dz = before.last.position().z() - next.last.position().z();
        return Math.hypot(dx, dz) >= Separation.DEPARTURE_DISTANCE_M;
    }

    private void control(Snapshot s, List<Transmission> said) {
        // Revoke clearances not acted on, and tidy up finished movements.
        for (Strip st : strips.values()) {
            // Withdrawn by dropping the intent, so the movement leaves the departure sequence
            // until it calls again.
            if (st.instruction == Instruction.CLEARED_TAKEOFF && s.timeS() - st.issuedS > TAKEOFF_TIMEOUT_S
                    && st.phase != Phase.TAKEOFF_ROLL && st.phase != Phase.DEPARTED) {
                st.intent = Intent.NONE;
                issue(s, st, Instruction.HOLD_POSITION, 0, said);
            }
            // Cleared to land but out of the cone again.
            if (st.instruction == Instruction.CLEARED_LAND && st.phase == Phase.AIRBORNE) {
                issue(s, st, Instruction.CONTINUE_APPROACH, st.sequence, said);
            }
            if (st.instruction == Instruction.TAXI_TO_HOLD && s.timeS() - st.issuedS > TAXI_TIMEOUT_S) {
                st.intent = Intent.NONE;
                // Reset to NONE rather than held, and issue transmits the NONE.
                issue(s, st, Instruction.NONE, 0, said);
            }
            // Actually moved off, with or without our say-so.
            boolean gone = st.phase == Phase.DEPARTED
                || (st.intent == Intent.DEPART_HERE && st.phase == Phase.AIRBORNE)
                || (st.intent == Intent.LAND_HERE && (st.phase == Phase.GROUND || st.phase == Phase.HOLDING));
            // Cleared without any transmission.
            if (gone && st.intent != Intent.NONE) {
                st.intent = Intent.NONE;
                st.instruction = Instruction.NONE;
                st.sequence = 0;
            }
            // Intent is dropped first so the arrival does not re-enter the sequence below.
            if (st.phase == Phase.VACATED && st.intent == Intent.ARRIVE) {
                st.intent = Intent.NONE;
                issue(s, st, Instruction.TAXI_TO_APRON, 0, said);
            }
        }

        // Arrivals, nearest first; a go-around goes to the back.
        List<Strip> arrivals = new ArrayList<>();
        for (Strip st : strips.values()) {
            if (st.intent == Intent.ARRIVE && (st.phase == Phase.FINAL || st.phase == Phase.AIRBORNE)) {
                arrivals.add(st);
            }
        }
        // A go-around sorts as infinitely far. The sort is stable, so several go-arounds keep map
        // order.
        arrivals.sort(Comparator.comparingDouble(st -> st.instruction == Instruction.GO_AROUND
            ? Double.POSITIVE_INFINITY : st.etaS));
        for (int i = 0; i < arrivals.size(); i++) {
            Strip st = arrivals.get(i);
            int n = i + 1;
            // A cleared arrival that is no longer first falls through and loses its clearance to
            // CONTINUE_APPROACH.
            if (st.instruction == Instruction.CLEARED_LAND) {
                // The continue keeps this GO_AROUND from being overwritten later in the same step.
                if (st.etaS < GO_AROUND_ETA_S && occupiedExcept(s, st)) {
                    issue(s, st, Instruction.GO_AROUND, 0, said);
                    st.calledS = s.timeS();
                    continue;
                }
                // Still first: the landing clearance stands.
                if (n == 1) continue;
            }
            // A fresh go-around on final is left alone for a while.
            if (st.instruction == Instruction.GO_AROUND && st.phase == Phase.FINAL
                    && s.timeS() - st.issuedS < GO_AROUND_ETA_S) continue;
            // Only the first arrival is cleared to land, and only with the
            // runway clear.
            boolean clear = n == 1 && st.phase == Phase.FINAL
                && st.etaS <= LAND_ETA_S && !occupiedExcept(s, st) && !departureCleared(st)
                && !anyone(Phase.ROLLOUT);
            // Cleared arrivals carry sequence 0. The others are told their place, counting from 1.
            issue(s, st, (clear
                ? Instruction.CLEARED_LAND : Instruction.CONTINUE_APPROACH), clear ? 0 : n, said);
        }

        // Departures, in the order they called.
        List<Strip> departures = new ArrayList<>();
        for (Strip st : strips.values()) {
            if ((st.intent == Intent.DEPART || st.intent == Intent.DEPART_HERE)
                    && (st.phase == Phase.GROUND || st.phase == Phase.HOLDING || st.phase == Phase.LINED_UP)) {
                departures.add(st);
            }
            // Unsequenced: there is nothing to hold them for.
            if (st.intent == Intent.LAND_HERE && st.phase != Phase.GROUND) {
                // Reissued every step while off the ground, but issue keeps it silent after the
                // first time.
                issue(s, st, Instruction.LAND_HERE, 0, said);
            }
        }
        // Stable sort on call time, so equal times keep map order.
        departures.sort(Comparator.comparingDouble(st -> st.calledS));
        boolean first = true;
        for (Strip st : departures) {
            // An unseen track is skipped without taking the first slot.
            if (!st.last.seen()) continue;
            // A rotorcraft departs where it stands, clear of a close arrival.
            if (st.intent == Intent.DEPART_HERE) {
                // The 30 is seconds of ETA, and AIRBORNE arrivals are not counted.
                if (nextArrival(st) > 30) {
                    issue(s, st, Instruction.TAKEOFF_HERE, 0, said);
                }
                continue;
            }
            // Like the rotorcraft above, a movement still on the ground never takes the first
            // slot. The slot goes to the earliest caller holding or lined up.
            if (st.phase == Phase.GROUND) {
                // Only a movement with no instruction is sent to the hold, so a standing
                // HOLD_POSITION is left alone.
                if (st.instruction == Instruction.NONE) issue(s, st, Instruction.TAXI_TO_HOLD, 0, said);
                continue;
            }
            if (st.instruction == Instruction.CLEARED_TAKEOFF) {
                // A standing take-off clearance keeps the first slot, and everyone after it waits.
                first = false;
                continue;
            }
            // Behind the first departure: wait in place.
            if (!first) {
                issue(s, st, st.phase == Phase.LINED_UP
                    ? Instruction.LINE_UP_AND_WAIT : Instruction.HOLD_POSITION, 0, said);
                continue;
            }
            first = false;
            boolean free = !occupiedExcept(s, st) && !anyone(Phase.ROLLOUT) && !departureCleared(st);
            double arrival = nextArrival(st);
            // The take-off gap (over 60 s) is looser than the line-up gap (over 90 s). With the
            // next arrival 75 s out, a spaced departure is cleared and an unspaced one holds.
            // Beyond 90 s, an unspaced one lines up.
            if (free && arrival > ARRIVAL_GAP_S && spaced(s, st)) {
                issue(s, st, Instruction.CLEARED_TAKEOFF, 0, said);
            } else if (free && arrival > LINE_UP_GAP_S) {
                issue(s, st, Instruction.LINE_UP_AND_WAIT, 0, said);
            } else {
                issue(s, st, Instruction.HOLD_POSITION, 0, said);
            }
        }
    }

    private List<Flight> flights(Snapshot s) {
        List<Flight> out = new ArrayList<>();
        for (Strip st : strips.values()) {
            if (st.last == null) continue;
            // Warnings are copied, so a returned flight does not change with later steps.
            out.add(new Flight(
                st.id, st.last.name(), st.last.kind(), st.phase,
                st.intent, st.instruction, designator(s), st.sequence, st.etaS,
                Set.copyOf(st.warnings)));
        }
        return out;
    }

    /**
     * Separation problems in what is currently issued: a landing clearance
     * while another movement is on the runway or cleared to take off, two
     * take-off clearances at once, and a take-off clearance with an arrival
     * close on final. Computed from the live state.
     */
    private List<Conflict> conflicts(Snapshot s) {
        List<Conflict> out = new ArrayList<>();
        List<Strip> all = new ArrayList<>(strips.values());
        for (Strip a : all) {
            if (a.instruction == Instruction.CLEARED_LAND) {
                for (Strip b : all) {
                    if (b == a || b.last == null) continue;
                    // Uses each strip's last known state, so a strip not reported this step can
                    // still conflict.
                    boolean onRunway = b.overRunway && b.last.onGround();
                    if (!onRunway && b.instruction != Instruction.CLEARED_TAKEOFF) continue;
                    out.add(new Conflict(a.id, b.id, onRunway ? "occupied" : "takeoff"));
                }
            }
            if (a.instruction == Instruction.CLEARED_TAKEOFF) {
                for (Strip b : all) {
                    if (b == a) continue;
                    // One pair is reported once, however the ids compare.
                    if (b.instruction == Instruction.CLEARED_TAKEOFF && a.id.compareTo(b.id) < 0) {
                        out.add(new Conflict(a.id, b.id, "two_takeoffs"));
                    }
                    // The arrival need not be cleared to land, only on FINAL and under
                    // ARRIVAL_GAP_S.
                    if (b.phase == Phase.FINAL && b.etaS < ARRIVAL_GAP_S) {
                        out.add(new Conflict(a.id, b.id, "arrival"));
                    }
                }
            }
        }
        return out;
    }
}
