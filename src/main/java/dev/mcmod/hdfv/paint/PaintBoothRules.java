package dev.mcmod.hdfv.paint;

import dev.mcmod.hdfv.assembly.RoomScan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The spray booth as pure rules.
 *
 * <p>A paint booth is valid only when it is a sealed room with a door, is ventilated, lit, holds
 * one vehicle, and has power.
 */
public final class PaintBoothRules {

    /** Exhaust fans a booth needs. */
    public static final int EXHAUSTS = 1;
    /** Lamps a booth needs. */
    public static final int LIGHTS = 2;

    private PaintBoothRules() {}

    /** Why a booth cannot paint, as a translation key plus its arguments. */
    public record Problem(String key, java.util.List<String> args) {
        public Problem(String key) {
            this(key, java.util.List.of());
        }
    }

    /** Facts about a booth's room. */
    public record Booth(
            RoomScan.Scan scan,
            int exhausts,
            int lights,
            int vehicles,
            double vehicleWidthM,
            double vehicleHeightM,
            boolean building,
            boolean powered) {}

    /**
     * Every reason this booth cannot paint, empty when it works.
     */
    public static List<Problem> check(Booth b) {
        List<Problem> out = new ArrayList<>();
        RoomScan.Scan s = b.scan();
        if (!s.closed()) {
            out.add(new Problem(
                    "open",
                    java.util.List.of(
                            String.valueOf(s.leakX()), String.valueOf(s.leakY()), String.valueOf(s.leakZ()))));
            return out; // everything else is unknowable until the shell is sealed
        }
        // The door size check runs only when exactly one vehicle is present, since a single width
        // and height are given. The 1e-9 slack lets a door exactly as large as the vehicle pass
        // despite floating-point rounding.
        if (s.doors().isEmpty()) {
            out.add(new Problem("no_door"));
        } else if (b.vehicles() == 1) {
            // Some door must be wide and tall enough for the vehicle inside.
            boolean fits = s.doors().stream()
                    .anyMatch(d -> d.widthM() + 1e-9 >= b.vehicleWidthM()
                            && d.heightM() + 1e-9 >= b.vehicleHeightM());
            if (!fits)
                out.add(new Problem(
                        "door_small",
                        java.util.List.of(PaintBoothRules.fmt(b.vehicleWidthM()), PaintBoothRules.fmt(b.vehicleHeightM()))));
        }
        // The remaining checks never stop early, so every missing requirement is reported at once,
        // in this order.
        if (b.exhausts() < EXHAUSTS) out.add(new Problem("no_exhaust"));
        if (b.lights() < LIGHTS) out.add(new Problem("few_lights", java.util.List.of(String.valueOf(b.lights()), String.valueOf(LIGHTS))));
        if (b.vehicles() == 0) out.add(new Problem("no_vehicle"));
        else if (b.vehicles() > 1) out.add(new Problem("vehicles", java.util.List.of(String.valueOf(b.vehicles()))));
        if (b.building()) out.add(new Problem("building"));
        if (!b.powered()) out.add(new Problem("no_power"));
        return out;
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the player's locale, and one decimal
     * is shown, e.g. 1.84 becomes "1.8".
     */
    private static String fmt(double m) {
        return String.format(java.util.Locale.ROOT, "%.1f", m);
    }
}
