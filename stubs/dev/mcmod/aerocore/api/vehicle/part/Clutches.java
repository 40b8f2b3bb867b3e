// Part of the aerocore stand-in: a friction coupling between two rotors of a part, as the drive parts use it.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.vehicle.PartStep;

final class Clutches {
    private Clutches() {}

    /**
     * Couples rotor b to rotor a through a gear ratio r (ω_a = r ω_b when locked) by a slip damper that can carry
     * at most {@code capacityNm}: the torque -c (ω_a - r ω_b) on a, and r times it with the efficiency on b.
     * The damping c is half what would close the slip in one step, so the pair settles without overshoot.
     * Returns the torque the coupling takes from a.
     */
    static double couple(PartStep step, int a, int b, double ratio, double capacityNm, double efficiency,
            double inertiaA, double inertiaB) {
        if (!(capacityNm > 0) || ratio == 0) return 0;
        double slip = step.rotorSpeed(a) - ratio * step.rotorSpeed(b);
        double reduced = 1 / (1 / inertiaA + ratio * ratio / inertiaB);
        double c = 0.5 * reduced / step.dt();
        double t = Math.clamp(c * slip, -capacityNm, capacityNm);
        boolean sliding = Math.abs(t) >= capacityNm;
        double slope = sliding ? 0 : -c;
        step.rotorTorque(a, -t, slope, false);
        double delivered = t * ratio * (t * slip >= 0 ? efficiency : 1 / efficiency);
        step.rotorTorque(b, delivered, sliding ? 0 : -c * ratio * ratio, false);
        return t;
    }
}
