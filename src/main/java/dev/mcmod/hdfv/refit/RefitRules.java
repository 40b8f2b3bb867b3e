package dev.mcmod.hdfv.refit;

import dev.mcmod.hdfv.assembly.AssemblyPlan;
import dev.mcmod.hdfv.assembly.RoomRules;
import dev.mcmod.hdfv.assembly.RoomScan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What has to be true of the shop before a refit can be done in it.
 */
public final class RefitRules {

    private RefitRules() {}

    /** Minimum number of lights in the shop. */
    public static final int LIGHTS = 2;

    /**
     * One failed check, as a message key with its arguments.
     * {@code vehicle} marks problems with the vehicle itself rather than
     * the shop.
     */
    public record Problem(String key, List<Object> args, boolean vehicle) {
        /**
         * Problems built this way are always shop problems. List.of rejects null arguments with
         * NullPointerException.
         */
        public Problem(String key, Object... args) {
            this(key, List.of(args), false);
        }
    }

    /**
     * Everything read off the shop when a refit is considered.
     */
    public record Shop(
        RoomScan.Scan scan,
        int lights,
        int vehicles,
        boolean building,
        boolean powered,
        AssemblyPlan before,
        AssemblyPlan after,
        RefitJob job,
        double scale
    ) {}

    /**
     * Every reason the shop cannot take this refit.
     *
     * <p>Both the current and the refitted vehicle must fit through a
     * door; the refitted one must also fit in the room. Vehicle problems
     * come from {@link RoomRules#vehicle}.</p>
     */
    public static List<Problem> check(Shop b) {
        List<Problem> out = new ArrayList<>();
        RoomScan.Scan s = b.scan();

        // Door, room and vehicle checks need a closed scan, so an open room reports only the leak.
        if (!s.closed()) {
            out.add(new Problem("open", s.leakX(), s.leakY(), s.leakZ()));
            // Nothing else is meaningful for an open room.
            return out;
        }
        if (s.doors().isEmpty()) {
            out.add(new Problem("no_door"));
        } else if (b.after() != null) {
            for (AssemblyPlan p : new AssemblyPlan[] {b.before(), b.after()}) {
                if (p == null) continue;

                RoomScan.Door d = RoomRules.door(s, p);
                // The tolerance lets a vehicle exactly as wide or tall as the door pass.
                if (d.widthM() < p.widthM() - 1.0e-9 || d.heightM() < p.heightM() - 1.0e-9) {
                    out.add(new Problem("door_small", fmt(p.widthM()), fmt(p.heightM())));
                    // At most one door problem is reported, with the sizes of the first plan that
                    // failed.
                    break;
                }
            }
            AssemblyPlan p = b.after();
            // The room's longer side is compared with the vehicle's length, so the vehicle's
            // orientation in the room does not matter.
            int big = Math.max(s.lengthX(), s.widthZ());
            int small = Math.min(s.lengthX(), s.widthZ());
            if (big < p.lengthM() || small < p.widthM() || s.heightY() < p.heightM()) {
                out.add(new Problem("room_small", fmt(p.lengthM()), fmt(p.widthM()), fmt(p.heightM())));
            }
        }

        if (b.lights() < LIGHTS) out.add(new Problem("few_lights", b.lights(), LIGHTS));
        if (b.vehicles() == 0) out.add(new Problem("no_vehicle"));
        else if (b.vehicles() > 1) out.add(new Problem("vehicles", b.vehicles()));
        if (b.building()) out.add(new Problem("building"));
        if (!b.powered()) out.add(new Problem("no_power"));
        if (b.job() != null && b.job().welding() && s.weldingStations() == 0) {
            out.add(new Problem("welding_station"));
        }

        // The message gives 0.5 and 2.0 as the range of allowed scales.
        if (!Scaling.validated(b.scale())) {
            out.add(new Problem("scale", fmt(b.scale()), fmt(0.5), fmt(2.0)));
        }
        // One vehicle present but the refitted design did not compile.
        if (b.vehicles() == 1 && b.after() == null) out.add(new Problem("does_not_compile"));

        if (b.after() != null) {
            for (RoomRules.Problem p : RoomRules.vehicle(b.after())) {
                // Marked as vehicle problems so they can be told apart from shop problems.
                out.add(new Problem(p.key(), p.args(), true));
            }
        }
        return out;
    }

    private static String fmt(double v) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
        return String.format(java.util.Locale.ROOT, "%.1f", v);
    }
}
