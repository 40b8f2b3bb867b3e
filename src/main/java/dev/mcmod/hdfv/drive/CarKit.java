package dev.mcmod.hdfv.drive;

import dev.mcmod.aerocore.api.vehicle.Binding;
import dev.mcmod.aerocore.api.vehicle.Connection;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.aerocore.api.vehicle.part.AxlePart;
import dev.mcmod.aerocore.api.vehicle.part.TransferPart;
import dev.mcmod.hdfv.assembly.Room;
import dev.mcmod.hdfv.part.MotorDesign;
import dev.mcmod.hdfv.part.drive.GearboxDesign;
import dev.mcmod.hdfv.part.drive.Gearboxes;
import dev.mcmod.hdfv.part.drive.TransferCaseDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.ShaftTurbineDesign;
import dev.mcmod.hdfv.part.truck.FifthWheelDesign;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.part.wheel.SuspensionDesign;

import java.util.List;

/**
 * The controls a car's installed parts give its driver, read off the blueprint: the engine and its
 * rev scale, the gearbox and how it is worked, the transfer case and its drive modes, the
 * differential lockers, steering, parking brake, air suspension and fifth wheel. A control whose
 * part is not installed is absent.
 *
 * @param car          whether the blueprint is a car at all: a vehicle on axles built in the car
 *                     factory
 * @param engine       id of the engine that drives the gearbox, else the first engine; null without
 * @param piston       whether that engine is a piston engine
 * @param redlineRpm   the engine's rev limit, rpm; 0 without an engine
 * @param fullScaleRpm the rev dial's full scale, rpm; 0 for a car without a rev scale (no engine,
 *                     or an electric motor)
 * @param gearbox      the gearbox's kind; null without a gearbox
 * @param gearboxId    id of the gearbox; null without
 * @param forwardGears the gearbox's forward gears; 0 without
 * @param transfer     the transfer case's kind; null without a case
 * @param transferId   id of the transfer case; null without
 * @param modes        the drive modes the case offers, in the order the mode key steps through them
 * @param centreLock   the control the case's lock is bound to; null when the case has no lock
 * @param diffLocks    how many axle lockers the driver works, at most two (rear, then both)
 * @param lock         whether a locker is bound to the plain {@code lock} control as well
 * @param steers       whether an axle steers
 * @param handbrake    whether an axle carries a parking brake
 * @param rideHeight   whether an axle rides on air springs whose height the driver sets
 * @param fifthWheel   whether a fifth wheel is installed
 * @param topSpeedMps  the speed at the rev limit in the tallest gear not above direct drive, m/s; NaN
 *                     when the driveline does not say
 */
public record CarKit(boolean car, String engine, boolean piston, double redlineRpm, double fullScaleRpm,
                     Gearboxes.Kind gearbox, String gearboxId, int forwardGears,
                     TransferPart.Kind transfer, String transferId, List<DriveMode> modes, String centreLock,
                     int diffLocks, boolean lock, boolean steers, boolean handbrake, boolean rideHeight,
                     boolean fifthWheel, double topSpeedMps) {

    /** The control a transfer case's lock is bound to when its blueprint does not say. */
    public static final String CENTRE_LOCK = "centre_lock";

    /** The most lockers the diff-lock key steps through: rear, then both. */
    public static final int MAX_LOCKERS = 2;

    /** The rev dial reaches this far past the rev limit before rounding up to whole thousands. */
    public static final double DIAL_MARGIN = 1.1;

    /** Nothing to drive. */
    public static final CarKit NONE = new CarKit(false, null, false, 0, 0, null, null, 0, null, null,
            List.of(), null, 0, false, false, false, false, false, Double.NaN);

    public CarKit {
        modes = List.copyOf(modes);
    }

    /** Whether the gearbox is worked by a P-R-N-D selector rather than a manual lever. */
    public boolean selector() {
        return gearbox != null && gearbox != Gearboxes.Kind.MANUAL;
    }

    /** Whether the selector has a manual mode the shift keys step through. */
    public boolean manualMode() {
        return gearbox == Gearboxes.Kind.AUTOMATIC || gearbox == Gearboxes.Kind.DUAL_CLUTCH;
    }

    /** Whether the manual gearbox can work its own clutch. */
    public boolean autoClutch() {
        return gearbox == Gearboxes.Kind.MANUAL;
    }

    /** The kit the blueprint's parts give. */
    public static CarKit of(VehicleBlueprint b) {
        VehicleBlueprint.Entry engine = null, box = null, transfer = null;
        int lockers = 0;
        boolean lock = false, steers = false, handbrake = false, air = false, fifth = false, axles = false;
        double wheelRadius = Double.NaN, finalRatio = Double.NaN;
        for (var e : b.parts()) {
            PartDesign d = e.design();
            if (d instanceof GearboxDesign && box == null) box = e;
            if (d instanceof TransferCaseDesign && transfer == null) transfer = e;
            if (d instanceof FifthWheelDesign) fifth = true;
            if (d instanceof AxleDesign a) {
                axles = true;
                steers |= a.layout().steered();
                handbrake |= a.brake().handbrakeShare() > 0;
                air |= a.suspension().springKind() == SuspensionDesign.SpringKind.AIR;
                var diff = a.differential();
                if (diff.driven()) {
                    finalRatio = diff.finalRatio();
                    wheelRadius = a.tyre().tyre().radiusM();
                    if (diff.lockable() && diff.differential() != AxlePart.Differential.SPOOL) {
                        lockers++;
                        for (Binding bi : e.bindings()) lock |= bi.channel().equals("lock");
                    }
                }
            }
        }
        if (!axles || Room.of(b) != Room.CAR_FACTORY) return NONE;
        // The engine on the gearbox's input shaft, else the first engine.
        for (var e : b.parts()) {
            if (!engine(e.design())) continue;
            if (engine == null) engine = e;
            if (drives(b, e.id(), box)) {
                engine = e;
                break;
            }
        }

        double redline = engine == null ? 0 : switch (engine.design()) {
            case PistonEngineDesign p -> p.ignition().revLimitRpm();
            case ShaftTurbineDesign t -> t.outputRpm();
            case MotorDesign m -> m.maxSpeedRpm();
            default -> 0;
        };
        boolean scale = engine != null && !(engine.design() instanceof MotorDesign) && redline > 0;
        double full = scale ? Math.ceil(redline * DIAL_MARGIN / 1000.0) * 1000.0 : 0;

        GearboxDesign g = box == null ? null : (GearboxDesign) box.design();
        double top = Double.NaN;
        if (g != null && redline > 0 && g.ratios().length > 0) {
            // Overdrives are for cruising: a car runs out of power before the rev limit in them, so
            // the top speed is taken in the tallest gear not above direct drive.
            double least = Double.POSITIVE_INFINITY, direct = Double.POSITIVE_INFINITY;
            for (double r : g.ratios()) {
                least = Math.min(least, Math.abs(r));
                if (Math.abs(r) >= 1) direct = Math.min(direct, Math.abs(r));
            }
            double ratio = Double.isFinite(direct) ? direct : least;
            top = redline * 2 * Math.PI / 60.0 / (ratio * finalRatio) * wheelRadius;
        }

        TransferCaseDesign t = transfer == null ? null : (TransferCaseDesign) transfer.design();
        String centre = null;
        if (t != null && (t.kind() == TransferPart.Kind.PART_TIME
                || t.kind() == TransferPart.Kind.FULL_TIME && t.lockable())) {
            centre = CENTRE_LOCK;
            for (Binding bi : transfer.bindings()) if (bi.input().equals("lock")) centre = bi.channel();
        }
        return new CarKit(true, engine == null ? null : engine.id(),
                engine != null && engine.design() instanceof PistonEngineDesign, redline, full,
                g == null ? null : g.kind(), box == null ? null : box.id(), g == null ? 0 : g.forwardGears(),
                t == null ? null : t.kind(), transfer == null ? null : transfer.id(),
                t == null ? List.of() : DriveMode.of(t.kind(), t.lowRatio() > 1,
                        t.kind() == TransferPart.Kind.FULL_TIME && t.lockable()),
                centre, Math.min(lockers, MAX_LOCKERS), lock, steers, handbrake, air, fifth,
                Double.isFinite(top) && top > 0 ? top : Double.NaN);
    }

    private static boolean engine(PartDesign d) {
        return d instanceof PistonEngineDesign || d instanceof ShaftTurbineDesign || d instanceof MotorDesign;
    }

    /** Whether a shaft runs from the part to the gearbox. */
    private static boolean drives(VehicleBlueprint b, String from, VehicleBlueprint.Entry box) {
        if (box == null) return false;
        for (Connection c : b.connections()) {
            if (c instanceof Connection.Shaft s && s.from().equals(from) && s.to().equals(box.id())) return true;
        }
        return false;
    }
}
