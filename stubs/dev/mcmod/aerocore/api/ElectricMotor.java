// Stand-in for aerocore's ElectricMotor: the constant-torque / constant-power envelope of a traction motor.
package dev.mcmod.aerocore.api;

public record ElectricMotor(double maxTorqueNm, double maxPowerW, double maxSpeedRpm) {

    /** Torque at a throttle of -1..1 (negative regenerates) and shaft speed: capped by torque, then power, then speed. */
    public double torque(double throttle, double shaftRadPerS) {
        double w = Math.abs(shaftRadPerS), top = maxSpeedRpm * Math.PI / 30;
        double envelope = Math.min(maxTorqueNm, w > 1e-9 ? maxPowerW / w : maxTorqueNm);
        // fades to nothing over the last 5 % of the speed range
        envelope *= Math.clamp((top - w) / (0.05 * top), 0, 1);
        return Math.clamp(throttle, -1, 1) * envelope;
    }
}
