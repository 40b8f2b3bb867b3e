package dev.mcmod.hdfv.manufacture;

/**
 * Chip recycling: the metal removed by cutting, recovered as scrap. Operations that do not cut,
 * and non-metal workpieces, yield nothing.
 */
public final class Chips {

    /** Default fraction of the removed metal recovered as chips. */
    public static final double RECOVERY = 0.8;

    private Chips() {
    }

    /** @return the kilograms of chips recovered from the operation's removed stock (metal cutting only),
     *          with the recovery fraction clamped to [0, 1]. */
    public static double kg(Operation op, Workpiece w, double recovery) {
        if (!op.process().cutting() || !w.alloy().family.metal()) return 0;
        // A negative removed volume counts as none. For example, 1e-4 m3 of STEEL at 0.8 recovery
        // gives 1e-4 × 7850 × 0.8 = 0.628 kg.
        return Math.max(op.removedM3(), 0) * w.alloy().density * Math.clamp(recovery, 0, 1);
    }
}
