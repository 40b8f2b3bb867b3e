// Stand-in for aerocore's LegPart: one landing-gear leg -- a wheel station that is fixed, steered or
// castering, braked, and optionally retracting into the airframe or telescoping (a trailer's landing leg).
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

public class LegPart extends BasePart {
    public enum Steer { FIXED, STEERABLE, CASTERING }

    /** Retracts in timeS about the axis by angleRad; extended, its frontal area drags with cd. */
    public record Retraction(double timeS, Vec3d axis, double angleRad, double areaM2, double cd) {}

    /** A leg that cranks down its stroke in crankTimeS. */
    public record Telescope(double strokeM, double crankTimeS) {}

    /**
     * Internal states: 0 retraction (0 down, 1 up), 1 telescope extension, the tyre's deflections and the
     * wheel's turned angle, then the brake's state. The input {@code retract} raises the leg at 1 (folds the gear
     * up, cranks the telescope in) and lowers it at 0.
     */
    private static final int RETRACT = 0, EXTEND = 1, TREAD = 2, BRAKE = TREAD + Wheels.DEFLECTIONS;
    private final WheelCorner wheel;
    private final Steer steer;
    private final double maxSteerRad;
    private final BrakeControl control;
    private final Retraction retraction;
    private final Telescope telescope;

    public LegPart(PartDesign design, WheelCorner wheel, Steer steer, double maxSteerRad, double trailM,
            BrakeControl control, MassProperties mass, List<DesignIssue> issues, Retraction retraction) {
        this(design, wheel, steer, maxSteerRad, trailM, control, mass, issues, retraction, null);
    }

    public LegPart(PartDesign design, WheelCorner wheel, Steer steer, double maxSteerRad, double trailM,
            BrakeControl control, MassProperties mass, List<DesignIssue> issues, Retraction retraction,
            Telescope telescope) {
        super(design, mass, issues);
        this.wheel = wheel;
        this.steer = steer;
        this.maxSteerRad = maxSteerRad;
        this.control = control;
        this.retraction = retraction;
        this.telescope = telescope;
    }

    public WheelCorner wheel() { return wheel; }

    @Override public List<Rotor> rotors() { return List.of(Wheels.rotor(wheel)); }

    @Override
    public List<CollisionSphere> collision() {
        return List.of(new CollisionSphere(wheel.hub(0), wheel.spec().tyre().radiusM()));
    }

    @Override
    public List<String> inputs() {
        List<String> in = new ArrayList<>(List.of("brake"));
        if (steer == Steer.STEERABLE) in.add("steer");
        if (retraction != null || telescope != null) in.add("retract");
        return in;
    }

    @Override public int internalStates() { return BRAKE + Wheels.memory(control); }

    @Override
    public double[] initialInternals() {
        double[] s = new double[internalStates()];
        s[EXTEND] = 1;
        return s;
    }

    /**
     * Shown: the wheel's turned angle, the steer angle (rad), the strut's compression (m), the tread's sliding speed
     * (m/s), the tyre's load (kN), and how far the leg is raised (0 down, 1 folded up or cranked in).
     */
    @Override public int shownValues() { return 6; }

    @Override
    public void loads(PartStep step) {
        step.onTyres();
        double dt = step.dt();
        double up = step.internal(RETRACT);
        boolean raise = step.input("retract", 0) > 0.5;
        if (retraction != null) {
            // The leg moves at full angle per timeS.
            double target = raise ? 1 : 0;
            up += Math.clamp(target - up, -dt / retraction.timeS(), dt / retraction.timeS());
            step.setInternal(RETRACT, up);
            drag(step, wheel.hub(0), (1 - up) * retraction.areaM2() * retraction.cd());
        }
        if (telescope != null) {
            double target = raise ? 0 : 1;
            double ext = step.internal(EXTEND);
            step.setInternal(EXTEND, ext + Math.clamp(target - ext, -dt / telescope.crankTimeS(),
                    dt / telescope.crankTimeS()));
        }
        if (up < 1) Wheels.brake(step, wheel, control, 0, BRAKE, step.input("brake", 0), 0);
        double angle = steer == Steer.STEERABLE ? Math.clamp(step.input("steer", 0), -1, 1) * maxSteerRad : 0;
        double drop = telescope != null ? -(1 - step.internal(EXTEND)) * telescope.strokeM() : 0;
        double load = up < 1 ? Wheels.contact(step, wheel, 0, angle, drop, TREAD, 0, 3) : 0;
        step.diagnostic("wheelLoadN", load);
        step.show(1, angle);
        step.show(5, telescope != null ? 1 - step.internal(EXTEND) : up);
        step.diagnostic("retracted", up);
    }
}
