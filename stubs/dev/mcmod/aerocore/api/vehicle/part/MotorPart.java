// Stand-in for aerocore's MotorPart: an electric motor driving its rotor along local x.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.ElectricMotor;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;

public final class MotorPart extends BasePart {
    private final ElectricMotor motor;
    private final double rotorInertiaKgM2, efficiency;

    public MotorPart(PartDesign design, ElectricMotor motor, double rotorInertiaKgM2, double efficiency,
            MassProperties mass, List<DesignIssue> issues) {
        super(design, mass, issues);
        this.motor = motor;
        this.rotorInertiaKgM2 = rotorInertiaKgM2;
        this.efficiency = efficiency;
    }

    @Override public List<Rotor> rotors() { return List.of(new Rotor(Vec3d.X, rotorInertiaKgM2, true)); }

    @Override public List<String> inputs() { return List.of("throttle"); }

    @Override public int shownValues() { return 2; }

    /** The motor's torque at the throttle and speed; electrical power is the shaft power over the efficiency. */
    @Override
    public void loads(PartStep step) {
        double throttle = Math.clamp(step.input("throttle", 0), -1, 1);
        double w = step.rotorSpeed(0);
        double t = motor.torque(throttle, w);
        double h = Math.max(1e-3, Math.abs(w) * 1e-3);
        double slope = (motor.torque(throttle, w + h) - motor.torque(throttle, w - h)) / (2 * h);
        step.rotorTorque(0, t, slope, false);
        double shaft = t * w;
        double electric = shaft >= 0 ? shaft / efficiency : shaft * efficiency;
        step.show(0, t);
        step.show(1, electric);
        step.diagnostic("torqueNm", t);
        step.diagnostic("electricPowerW", electric);
    }
}
