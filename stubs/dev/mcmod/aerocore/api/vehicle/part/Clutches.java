// Part of the aerocore stand-in: a coupling between two rotors of a part, as the drive parts use it.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.vehicle.PartStep;

final class Clutches {
    private Clutches() {}

    /**
     * Couples rotor b to rotor a through a gear ratio r (ω_a = r ω_b when locked): the pair is held together with
     * the step, taking any torque up to {@code capacityNm} (a gear mesh has no limit), and slips at that torque
     * beyond it; b gets r times the torque less the efficiency when a drives it. Returns the torque the coupling
     * took from a in the last step.
     */
    static double couple(PartStep step, int a, int b, double ratio, double capacityNm, double efficiency) {
        if (!(capacityNm > 0) || ratio == 0) return 0;
        return -step.constrain(new int[] {a, b}, new double[] {1, -ratio}, capacityNm, efficiency);
    }
}
