/*
 * Describes an electric motor by its torque, power and speed limits, rotor inertia, efficiency and
 * mass, and compiles it into a MotorPart. check validates each input and checks specific power
 * against a reference span. compile reruns check, models the housing as a uniform cube and hands
 * the envelope, inertia and efficiency to the part. motor and torque rebuild an ElectricMotor from
 * the three limits on every call.
 */
package dev.mcmod.hdfv.part;

import dev.mcmod.aerocore.api.ElectricMotor;
import dev.mcmod.aerocore.api.InertiaTensor;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.part.MotorPart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An electric drive: a torque envelope you spec directly, plus the rotor inertia, an efficiency
 * and the motor's mass as design inputs.
 */
public record MotorDesign(String name, double maxTorqueNm, double maxPowerW, double maxSpeedRpm,
        double rotorInertiaKgM2, double efficiency, double massKg) implements PartDesign {
    public static final String TYPE = "hdfv:electric_motor";

    /** Siemens SP260D, 5.2 kW/kg. */
    public static final double RECORD_SPECIFIC_POWER = 5_200;

    /**
     * Density used to size the cubic housing in compile.
     */
    public static final double HOUSING_DENSITY = 4_000;

    public MotorDesign {
        Objects.requireNonNull(name, "name");
    }

    @Override public String type() { return TYPE; }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        positive(issues, "maxTorqueNm", maxTorqueNm);
        positive(issues, "maxPowerW", maxPowerW);
        positive(issues, "maxSpeedRpm", maxSpeedRpm);
        positive(issues, "rotorInertiaKgM2", rotorInertiaKgM2);
        positive(issues, "massKg", massKg);
        // The negated tests also reject NaN; an efficiency of exactly 1 is allowed.
        if (!(efficiency > 0) || !(efficiency <= 1)) {
            issues.add(DesignIssue.invalid("efficiency", "Efficiency must be in (0, 1]"));
        }
        // Guarded so the ratio is only formed from positive inputs. For example, 100 kW over 25 kg
        // gives 4000 W/kg, inside 0 to RECORD_SPECIFIC_POWER.
        if (massKg > 0 && maxPowerW > 0) {
            DesignIssue.range(issues, "specificPowerWPerKg", maxPowerW / massKg, 0,
                    RECORD_SPECIFIC_POWER, "Siemens SP260D 5.2 kW/kg");
        }
        return issues;
    }

    /**
     * Shared with PlaningHullDesign; zero, negative values, NaN and infinity all fail.
     */
    static void positive(List<DesignIssue> issues, String name, double value) {
        if (!(value > 0) || !Double.isFinite(value)) {
            issues.add(DesignIssue.invalid(name, name + " must be positive"));
        }
    }

    @Override
    public Part compile() {
        List<DesignIssue> issues = check();
        DesignException.throwIfInvalid(issues);
        // A cubical housing of the motor's own mass at housing density.
        double side = Math.cbrt(massKg / HOUSING_DENSITY);
        var mass = MassProperties.of(massKg, Vec3d.ZERO,
                InertiaTensor.box(massKg,
                        new Vec3d(side, side, side)));
        return new MotorPart(this, motor(), rotorInertiaKgM2, efficiency, mass,
                issues.stream().filter(i -> i.kind() == DesignIssue.Kind.EXTRAPOLATION).toList());
    }

    public Map<String, Object> parameters() {
        // The name is not included.
        return Fields.object("maxTorqueNm", maxTorqueNm, "maxPowerW", maxPowerW, "maxSpeedRpm",
                maxSpeedRpm, "rotorInertiaKgM2", rotorInertiaKgM2, "efficiency", efficiency,
                "massKg", massKg);
    }

    public static PartDesign read(Fields f) {
        // Only efficiency has a default here, 0.90.
        return new MotorDesign(f.string("name", "motor"), f.number("maxTorqueNm"), f.number("maxPowerW"),
                f.number("maxSpeedRpm"), f.number("rotorInertiaKgM2"), f.number("efficiency", 0.90),
                f.number("massKg"));
    }

    /** The motor's torque envelope. */
    public ElectricMotor motor() {
        return new ElectricMotor(maxTorqueNm, maxPowerW, maxSpeedRpm);
    }

    /** The torque of the motor's envelope at this throttle and speed. */
    public double torque(double throttle, double shaftAngularVelocity) {
        // Builds a fresh ElectricMotor per call and delegates to it.
        return motor().torque(throttle, shaftAngularVelocity);
    }
}
