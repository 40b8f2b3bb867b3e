package dev.mcmod.hdfv.assembly;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** What has to be true of a room, and of the vehicle itself, before the vehicle can be built in
 *  it: a sealed room of the right kind with a floor, a door the vehicle leaves by, room enough, a
 *  crane for heavy parts, welding stations for the structure and, in a shipyard, a slip-way. */
public final class RoomRules {
    private RoomRules() {
    }

    /** Load each crane rail cell above the room carries, kg. */
    public static final double CRANE_KG = 5000.0;

    /** Least ground clearance a vehicle may have before its underside scrapes, m. */
    public static final double CLEARANCE_M = 0.05;

    /** One failed check, as a message key with its arguments. */
    public record Problem(String key, List<Object> args) {
        public Problem(String key, Object... args) {
            this(key, List.of(args));
        }
    }

    /** Every reason the room cannot build the planned vehicle, empty when it can. Without a plan
     *  only the room itself is checked. Vehicle problems come from {@link #vehicle}. */
    public static List<Problem> check(Room room, RoomScan.Scan s, AssemblyPlan p) {
        List<Problem> out = new ArrayList<>();
        if (!s.closed()) {
            out.add(new Problem("open", s.leakX(), s.leakY(), s.leakZ()));
            // Nothing else is meaningful for an open room.
            return out;
        }
        if (p != null && p.room() != room) {
            out.add(new Problem("wrong_room", p.room().name().toLowerCase(Locale.ROOT)));
        }

        RoomScan.Door d = door(s, p);
        if (d == null) {
            out.add(new Problem("no_door"));
        } else {
            if (p != null && !fits(d, p)) {
                out.add(new Problem("door_small", fmt(p.widthM()), fmt(p.heightM())));
            }
            if (!d.apronClear()) out.add(new Problem("apron_blocked", RoomScan.APRON));
            if (room == Room.SHIPYARD && !d.waterOutside()) out.add(new Problem("no_water"));
            if (room != Room.SHIPYARD && !d.groundOutside()) out.add(new Problem("no_ground"));
        }
        if (p != null) {
            int big = Math.max(s.lengthX(), s.widthZ());
            int small = Math.min(s.lengthX(), s.widthZ());
            if (big < p.lengthM() || small < p.widthM() || s.heightY() < p.heightM()) {
                out.add(new Problem("room_small", fmt(p.lengthM()), fmt(p.widthM()), fmt(p.heightM())));
            }
        }

        if (s.floorMissing() > 0) out.add(new Problem("no_floor", s.floorMissing()));
        if (room == Room.SHIPYARD && s.slipwayCells() == 0) out.add(new Problem("no_slipway"));
        if (p != null && p.needsCrane()) {
            double lifts = s.craneCells() * CRANE_KG;
            if (s.craneCells() == 0) {
                out.add(new Problem("no_crane", Math.round(p.heaviestKg()), Math.round(AssemblyPlan.LIFT_KG)));
            } else if (lifts < p.heaviestKg()) {
                out.add(new Problem("crane_small", Math.round(p.heaviestKg()), Math.round(lifts)));
            }
        }
        if (p != null && p.needsWelding() && s.weldingStations() == 0) {
            out.add(new Problem("welding_station"));
        }
        if (p != null) out.addAll(vehicle(p));
        return out;
    }

    /** The door the vehicle leaves by, or {@code null} when the room is open or has none. Among
     *  the doors the vehicle fits through, one opening onto water (shipyard) or ground (elsewhere)
     *  comes first, then one with its apron clear, then the smallest; when it fits through none,
     *  and without a plan, the largest door. */
    public static RoomScan.Door door(RoomScan.Scan s, AssemblyPlan p) {
        if (!s.closed() || s.doors().isEmpty()) return null;
        Comparator<RoomScan.Door> size = Comparator.comparingInt(d -> d.widthM() * d.heightM());
        if (p == null) return s.doors().stream().max(size).orElse(null);
        boolean water = p.room() == Room.SHIPYARD;
        Comparator<RoomScan.Door> order = Comparator
                .comparingInt((RoomScan.Door d) -> (water ? d.waterOutside() : d.groundOutside()) ? 0 : 1)
                .thenComparingInt(d -> d.apronClear() ? 0 : 1);
        List<RoomScan.Door> fitting = s.doors().stream().filter(d -> fits(d, p)).toList();
        return fitting.isEmpty()
                ? s.doors().stream().max(size).orElse(null)
                : fitting.stream().min(order.thenComparing(size)).orElse(null);
    }

    /** Problems of the vehicle itself, whatever room it is in. */
    public static List<Problem> vehicle(AssemblyPlan p) {
        List<Problem> out = new ArrayList<>();
        for (Fitting.Misfit m : p.misfits()) {
            out.add(new Problem("part_does_not_fit", m.part(), m.side(), m.cm()));
        }
        for (String s : p.seatClashes()) out.add(new Problem("seat_clash", s));
        for (ChassisRules.Overload o : p.overloads()) {
            out.add(new Problem("overload", o.part(), Math.round(o.vehicleKg()), Math.round(o.designKg())));
        }
        for (String b : p.bodiesNeedingFrame()) out.add(new Problem("body_needs_frame", b));
        for (String a : p.missingArches()) out.add(new Problem("missing_arch", a));
        if (p.clearance() != null && p.clearance().minimumM() < CLEARANCE_M) {
            out.add(new Problem("ground_clearance",
                    (int) Math.round(p.clearance().minimumM() * 100), fmt(p.clearance().atXM())));
        }
        for (ChassisRules.TruckIssue t : p.truck()) out.add(new Problem(t.key(), t.parts()));
        if (!p.tankless().isEmpty()) out.add(new Problem("no_tank", String.join(", ", p.tankless())));
        return out;
    }

    /** Whether the vehicle passes through the door nose first. */
    private static boolean fits(RoomScan.Door d, AssemblyPlan p) {
        return d.widthM() >= p.widthM() - 1.0e-9 && d.heightM() >= p.heightM() - 1.0e-9;
    }

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }
}
