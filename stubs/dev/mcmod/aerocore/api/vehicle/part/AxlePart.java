// Stand-in for aerocore's AxlePart: two wheel stations on an axle, steered with Ackermann geometry, braked,
// and driven through a final drive and differential.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;
import dev.mcmod.aerocore.api.wheel.BrakeControl;
import dev.mcmod.aerocore.api.wheel.WheelCorner;

import java.util.ArrayList;
import java.util.List;

/** Rotors: the drive input first when driven, then the left and the right wheel (the last two). */
public class AxlePart extends BasePart {
    public enum Differential { OPEN, SPOOL, CLUTCH, TORSEN, VISCOUS }

    public record Drive(double finalRatio, double efficiency, double inputInertiaKgM2, Differential differential,
            double preloadNm, double lockFactor, double biasRatio, double viscousNmsPerRad, boolean lockable,
            boolean transverse) {}

    /** The outer wheel's lock; ackermann 0 turns both wheels alike, 1 gives full Ackermann geometry. */
    public record Steering(double maxSteerRad, double ackermann, double wheelbaseM) {}

    /**
     * Shown per wheel (turned angle, steer angle in radians, suspension compression in metres), then the extras per
     * wheel (the tread's sliding speed in m/s, the tyre's load in kN).
     */
    private static final int SHOWN_PER_WHEEL = 3, EXTRA = 6;
    private final WheelCorner left, right;
    private final Drive drive;
    private final Steering steering;
    private final double handbrakeNm;
    private final BrakeControl control;
    /** The left wheel's rotor; the right one follows it. */
    private final int l;

    public AxlePart(PartDesign design, WheelCorner left, WheelCorner right, Drive drive, Steering steering,
            double antiRollNPerM, double handbrakeNm, BrakeControl control, MassProperties mass,
            List<DesignIssue> issues) {
        super(design, mass, issues);
        this.left = left;
        this.right = right;
        this.drive = drive;
        this.steering = steering;
        this.handbrakeNm = handbrakeNm;
        this.control = control;
        this.l = drive != null ? 1 : 0;
    }

    public WheelCorner left() { return left; }

    public WheelCorner right() { return right; }

    /** The index of the first extra shown value: two per wheel, left then right. */
    public int extraShown() { return EXTRA; }

    @Override
    public List<Rotor> rotors() {
        List<Rotor> r = new ArrayList<>(List.of(Wheels.rotor(left), Wheels.rotor(right)));
        if (drive != null) r.addFirst(new Rotor(drive.transverse() ? Vec3d.Z : Vec3d.X, drive.inputInertiaKgM2(), false));
        return r;
    }

    @Override
    public int port(String name) {
        return switch (name) {
            case "left" -> l;
            case "right" -> l + 1;
            case "input" -> drive != null ? 0 : -1;
            default -> -1;
        };
    }

    @Override
    public List<CollisionSphere> collision() {
        return List.of(new CollisionSphere(left.hub(0), left.spec().tyre().radiusM()),
                new CollisionSphere(right.hub(0), right.spec().tyre().radiusM()));
    }

    @Override
    public List<String> inputs() {
        List<String> in = new ArrayList<>(List.of("brake", "handbrake"));
        if (steering != null) in.add("steer");
        if (drive != null && drive.lockable()) in.add("lock");
        return in;
    }

    /** Internal states: each wheel's brake and controller memory, then each tyre's deflections and turned angle. */
    @Override public int internalStates() { return 2 * Wheels.memory(control) + 2 * Wheels.DEFLECTIONS; }

    @Override public int shownValues() { return EXTRA + 4; }

    @Override public boolean probes() { return steering != null; }

    /** The probe shows the wheels' steer angles before the step. */
    @Override
    public void probe(PartStep step) {
        double[] a = steerAngles(step);
        step.show(1, a[0]);
        step.show(SHOWN_PER_WHEEL + 1, a[1]);
    }

    /** Ackermann: the inner wheel turns to atan(L / (R - t/2)), the outer to atan(L / (R + t/2)). */
    double[] steerAngles(PartStep step) {
        if (steering == null) return new double[2];
        double s = Math.clamp(step.input("steer", 0), -1, 1) * steering.maxSteerRad();
        if (Math.abs(s) < 1e-9) return new double[2];
        double track = left.spec().trackM();
        double radius = steering.wheelbaseM() / Math.tan(Math.abs(s));
        double inner = Math.atan(steering.wheelbaseM() / Math.max(radius - track / 2, 1e-3));
        double outer = Math.atan(steering.wheelbaseM() / (radius + track / 2));
        double in = Math.abs(s) + steering.ackermann() * (inner - Math.abs(s));
        double out = Math.abs(s) + steering.ackermann() * (outer - Math.abs(s));
        // Steering left (positive) makes the left wheel the inner one.
        return s > 0 ? new double[] {in, out} : new double[] {-out, -in};
    }

    @Override
    public void loads(PartStep step) {
        step.onTyres();
        probe(step);
        int mem = Wheels.memory(control);
        double brake = step.input("brake", 0), hand = Math.clamp(step.input("handbrake", 0), 0, 1) * handbrakeNm;
        Wheels.brake(step, left, control, l, 0, brake, hand);
        Wheels.brake(step, right, control, l + 1, mem, brake, hand);
        if (drive != null) differential(step);
        double[] steer = steerAngles(step);
        double ll = Wheels.contact(step, left, l, steer[0], 0, 2 * mem, 0, EXTRA);
        double lr = Wheels.contact(step, right, l + 1, steer[1], 0, 2 * mem + Wheels.DEFLECTIONS, SHOWN_PER_WHEEL,
                EXTRA + 2);
        step.diagnostic("wheelLoadN", ll + lr);
        step.diagnostic("leftRadPerS", step.rotorSpeed(l));
        step.diagnostic("rightRadPerS", step.rotorSpeed(l + 1));
    }

    /**
     * The final drive turns the carrier at input / ratio, held to the wheels' mean speed, so the carrier's torque
     * splits evenly between the wheels (open); the wheels are locked together (spool or locked), or their speed
     * difference is resisted by a clutch pack, a Torsen's bias or a viscous coupling.
     */
    private void differential(PartStep step) {
        double ratio = drive.finalRatio();
        double input = step.constrain(new int[] {0, 1, 2}, new double[] {1, -ratio / 2, -ratio / 2},
                Double.POSITIVE_INFINITY, drive.efficiency());
        double wheelTorque = Math.abs(input * ratio);
        boolean locked = drive.differential() == Differential.SPOOL
                || drive.lockable() && step.input("lock", 0) > 0.5;
        double holds = locked ? Double.POSITIVE_INFINITY : switch (drive.differential()) {
            case CLUTCH -> drive.preloadNm() + drive.lockFactor() * wheelTorque;
            case TORSEN -> (drive.biasRatio() - 1) / (drive.biasRatio() + 1) * wheelTorque;
            default -> 0;
        };
        Clutches.couple(step, 1, 2, 1, holds, 1);
        if (!locked && drive.differential() == Differential.VISCOUS) {
            double resist = drive.viscousNmsPerRad() * (step.rotorSpeed(1) - step.rotorSpeed(2));
            step.rotorTorque(1, -resist, -drive.viscousNmsPerRad(), false);
            step.rotorTorque(2, resist, -drive.viscousNmsPerRad(), false);
        }
    }
}
