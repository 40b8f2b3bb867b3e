package dev.mcmod.hdfv.drive;

import dev.mcmod.aerocore.api.vehicle.part.TransferPart;
import dev.mcmod.hdfv.part.drive.Gearboxes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a car's dashboard shows, worked out from its kit and this frame's readings: the speed on the
 * car's own scale, the engine speed, the gear under the lever's pattern, and the row of lamps. The
 * drawing is the HUD's business; this is what it draws.
 */
public final class Dashboard {

    private Dashboard() {}

    /** Kilometres per hour in a metre per second. */
    public static final double KPH = 3.6;
    /** Miles per hour in a metre per second. */
    public static final double MPH = 3600 / 1609.344;
    /** The speed dial reaches this far past the car's top speed before rounding up. */
    public static final double SCALE_MARGIN = 1.1;
    /** The speed dial's full scale when the car's top speed is unknown, km/h or mph. */
    public static final int KPH_SCALE = 200, MPH_SCALE = 120;
    /** The least full scale of the speed dial. */
    public static final int LEAST_SCALE = 40;
    /** Below this share of fuel the low-fuel lamp lights, and below {@link #FUEL_BLINK} it blinks. */
    public static final double LOW_FUEL = 0.1, FUEL_BLINK = 0.05;

    /**
     * What the gearbox reports: the gear engaged (0 neutral, -1 reverse, -2 park), its ratio, and
     * where the lever or selector stands.
     */
    public record Box(double engaged, double ratio, double lever) {}

    /** What the transfer case reports: the range engaged (1 low) and whether its lock is in. */
    public record Transfer(double range, double lock) {}

    /**
     * This frame's readings.
     *
     * @param speedMps  the car's speed, m/s
     * @param rpm       the engine's speed, rpm
     * @param box       the gearbox's report, or null without a gearbox
     * @param transfer  the transfer case's report, or null without a case
     * @param controls  the car's control values, by name
     * @param fuelShare the share of fuel left, or -1 for a car without a tank
     * @param running   whether the engine runs
     */
    public record Readings(double speedMps, double rpm, Box box, Transfer transfer,
                           Map<String, Double> controls, double fuelShare, boolean running) {
        double control(String name) {
            return controls.getOrDefault(name, 0d);
        }
    }

    /** The lamps along the foot of the panel, in the order they stand. */
    public enum Lamp {
        TURN_LEFT, TURN_RIGHT, HANDBRAKE, ENGINE, LOW_FUEL, MODE, CENTRE_LOCK, REAR_LOCK, FRONT_LOCK,
        AUTO_CLUTCH, RIDE_HEIGHT, TRAILER
    }

    /** One lamp that is on: what it reads, and whether it blinks on the panel's beat. */
    public record Lit(Lamp lamp, String label, boolean blinking) {}

    /**
     * The gear panel.
     *
     * @param letters  the pattern painted on the lever, one letter per position; empty without one
     * @param lit      the index in {@code letters} of the position in use, -1 for none
     * @param text     the gear shown large; empty without a gearbox
     * @param grinding whether a manual change is being forced without the clutch
     * @param changing whether a change is under way
     */
    public record Gear(String letters, int lit, String text, boolean grinding, boolean changing) {
        public static final Gear NONE = new Gear("", -1, "", false, false);
    }

    /**
     * The whole face.
     *
     * @param speed      the speed in {@code speedUnit}
     * @param speedUnit  "km/h" or "mph"
     * @param speedScale the speed dial's full scale in {@code speedUnit}
     * @param rpm        the engine speed
     * @param gear       the gear panel
     * @param lamps      the lamps that are on, in row order
     * @param fuelShare  the share of fuel left, or -1 for a car without a tank
     */
    public record Face(double speed, String speedUnit, int speedScale, double rpm, Gear gear,
                       List<Lit> lamps, double fuelShare) {}

    /** The face of the kit's dashboard for these readings, in miles per hour or kilometres per hour. */
    public static Face of(CarKit kit, Readings r, boolean mph) {
        double unit = mph ? MPH : KPH;
        return new Face(Math.abs(r.speedMps()) * unit, mph ? "mph" : "km/h", scale(kit, unit, mph),
                Math.max(0, r.rpm()), gear(kit, r), lamps(kit, r), r.fuelShare());
    }

    /**
     * The speed dial's full scale: past the car's top speed, rounded up to 20s, or to 40s above 200,
     * so that the labelled ticks land on the scale's end.
     */
    static int scale(CarKit kit, double unit, boolean mph) {
        if (Double.isNaN(kit.topSpeedMps())) return mph ? MPH_SCALE : KPH_SCALE;
        double top = kit.topSpeedMps() * unit * SCALE_MARGIN;
        int s = (int) Math.ceil(top / 20) * 20;
        if (s > 200) s = (int) Math.ceil(top / 40) * 40;
        return Math.max(LEAST_SCALE, s);
    }

    /** The gear panel: P-R-N-D(-M) for a selector, R-N-1.. for a manual lever. */
    static Gear gear(CarKit kit, Readings r) {
        if (kit.gearbox() == null) return Gear.NONE;
        Box box = r.box();
        int engaged = box == null ? 0 : (int) Math.round(box.engaged());
        if (kit.selector()) {
            int sel = (int) Math.round(box == null ? r.control("selector") : box.lever());
            sel = Math.clamp(sel, Gearboxes.PARK, kit.manualMode() ? Gearboxes.MANUAL_MODE : Gearboxes.DRIVE);
            String letters = kit.manualMode() ? "PRNDM" : "PRND";
            boolean stepped = kit.gearbox() != Gearboxes.Kind.CVT;
            String text = switch (sel) {
                case Gearboxes.PARK -> "P";
                case Gearboxes.REVERSE -> "R";
                case Gearboxes.NEUTRAL -> "N";
                case Gearboxes.DRIVE -> stepped && engaged > 0 ? "D" + engaged : "D";
                default -> "M" + Math.max(engaged, 1);
            };
            // The box has not yet taken up what the selector asks.
            boolean changing = box != null && (sel >= Gearboxes.DRIVE ? engaged <= 0 : engaged != sel);
            return new Gear(letters, sel + 2, text, false, changing);
        }
        int lever = (int) Math.round(box == null ? r.control("gear") : box.lever());
        lever = Math.clamp(lever, Gearboxes.REVERSE, Math.max(kit.forwardGears(), 0));
        // The pattern reads one letter a position; past nine gears it cannot, and is left off.
        StringBuilder letters = new StringBuilder();
        if (kit.forwardGears() <= 9) {
            letters.append("RN");
            for (int g = 1; g <= kit.forwardGears(); g++) letters.append(g);
        }
        boolean changing = box != null && engaged != lever;
        boolean clutch = r.control("clutch") > 0.5 || kit.autoClutch() && r.control("auto_clutch") > 0.5;
        return new Gear(letters.toString(), letters.isEmpty() ? -1 : lever + 1, DriverInputs.gearName(lever),
                changing && !clutch && lever != Gearboxes.NEUTRAL, changing);
    }

    /** The lamps that are on, in row order. */
    static List<Lit> lamps(CarKit kit, Readings r) {
        List<Lit> out = new ArrayList<>();
        int indicators = (int) Math.round(r.control("indicators"));
        if (indicators == DriverInputs.INDICATE_LEFT || indicators == DriverInputs.HAZARD) {
            out.add(new Lit(Lamp.TURN_LEFT, "", false));
        }
        if (indicators == DriverInputs.INDICATE_RIGHT || indicators == DriverInputs.HAZARD) {
            out.add(new Lit(Lamp.TURN_RIGHT, "", false));
        }
        if (kit.handbrake() && r.control("handbrake") > 0.5) out.add(new Lit(Lamp.HANDBRAKE, "P", false));
        if (kit.engine() != null && !r.running()) out.add(new Lit(Lamp.ENGINE, "", false));
        if (r.fuelShare() >= 0 && r.fuelShare() < LOW_FUEL) {
            out.add(new Lit(Lamp.LOW_FUEL, "", r.fuelShare() < FUEL_BLINK));
        }
        if (!kit.modes().isEmpty()) {
            DriveMode asked = asked(kit, r), in = engaged(kit, r, asked);
            // A mode blinks until the case has taken it up.
            out.add(new Lit(Lamp.MODE, in.label, in != asked));
            if (kit.transfer() == TransferPart.Kind.FULL_TIME && in.centreLocked) {
                out.add(new Lit(Lamp.CENTRE_LOCK, "C", in != asked));
            }
        }
        if (kit.diffLocks() > 0) {
            int locked = (int) Math.round(r.controls().getOrDefault("diff_lock", r.control("lock")));
            if (locked >= 1) out.add(new Lit(Lamp.REAR_LOCK, kit.diffLocks() == 1 ? "" : "R", false));
            if (locked >= 2 && kit.diffLocks() > 1) out.add(new Lit(Lamp.FRONT_LOCK, "F", false));
        }
        if (kit.autoClutch() && r.control("auto_clutch") > 0.5) out.add(new Lit(Lamp.AUTO_CLUTCH, "AUTO", false));
        if (kit.rideHeight() && r.control("ride_height") != 0) {
            out.add(new Lit(Lamp.RIDE_HEIGHT, r.control("ride_height") > 0 ? "HIGH" : "LOW", false));
        }
        if (kit.fifthWheel()) {
            // Coupling: 1 coupled, 2 lowering the trailer onto its legs.
            int coupling = (int) Math.round(r.control("coupling"));
            if (coupling > 0) out.add(new Lit(Lamp.TRAILER, "TRAILER", coupling == 2));
        }
        return out;
    }

    /** The mode the controls ask for: the first of the kit's modes they match, else the first. */
    static DriveMode asked(CarKit kit, Readings r) {
        boolean locked = kit.centreLock() != null && r.control(kit.centreLock()) > 0.5;
        for (DriveMode m : kit.modes()) {
            boolean same = switch (kit.transfer()) {
                case PART_TIME -> m.mode == Math.round(r.control("mode"));
                case FULL_TIME -> m.range == Math.round(r.control("range")) && m.centreLocked == locked;
                case ON_DEMAND -> m.range == Math.round(r.control("range"));
            };
            if (same) return m;
        }
        return kit.modes().get(0);
    }

    /** The mode the case reports it is in, or the mode asked for when it reports nothing or a mode
     *  the kit does not offer. */
    static DriveMode engaged(CarKit kit, Readings r, DriveMode asked) {
        Transfer t = r.transfer();
        if (t == null) return asked;
        int range = (int) Math.round(t.range());
        boolean locked = t.lock() > 0.5;
        for (DriveMode m : kit.modes()) {
            if (m.range == range && (kit.transfer() == TransferPart.Kind.ON_DEMAND || m.centreLocked == locked)) {
                return m;
            }
        }
        return asked;
    }
}
