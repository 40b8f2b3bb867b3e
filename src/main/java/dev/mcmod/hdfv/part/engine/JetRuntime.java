package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.HullDynamics;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.engine.Gas;
import dev.mcmod.aerocore.api.engine.Turbojet;
import dev.mcmod.aerocore.api.vehicle.PartStep;

/** Plain physics helpers for the turbojet. */
final class JetRuntime {

    private JetRuntime() {}

    static final double FUEL_LAG = 0.10;
    static final double SURGE_TIME = 0.6;
    static final double FLAMEOUT = 0.10;
    static final double SPEED_GAIN = 1.5;
    /** Upper bound of the core speed at which the starter cuts out. */
    static final double STARTER_CUTOUT = 0.50;
    static final double STARTER_FREE_RUN = 0.15;
    /** carried speed trails the core by this much behind and may lead it by this much ahead */
    static final double SCHEDULE_LEAD = 0.05;
    static final double SCHEDULE_LAG = 0.02;
    static final double SURGE_SHARE = 0.3;
    /** least fuel flow burned while ignition is on */
    static final double PRIME_KG_PER_S = 1e-6;
    /**
     * Count of internal slots one stored solution occupies, starting at the caller's offset.
     */
    static final int SOLUTION = 7;

    /** @param drowned whether the inlet is under water */
    record Air(Turbojet.Flight flight, boolean drowned) {}

    /**
     * Ram air, and whether the inlet is drowning.
     */
    static Air air(PartStep step, Vec3d spec) {
        Vec3d throat = step.axis(Vec3d.X);
        Vec3d mouth = step.point(spec);
        HullDynamics.Water env = step.environment().point(mouth);
        FluidState still = env.air();
        // Drowned only when water is present here and the mouth sits below its surface.
        boolean drowned = env.hasWater() && mouth.y() < env.surfaceY();
        // From a² = γRT with γ = 1.4. a = 340 m/s and R = 287 give T ≈ 287.7 K.
        double tStill = still.speedOfSoundMps() * still.speedOfSoundMps()
                / (1.4 * Gas.AIR.gasConstant());
        // Ideal gas, p = ρRT. ρ = 1.225 at 287.7 K gives about 101 kPa.
        double pStill = still.densityKgPerM3() * Gas.AIR.gasConstant() * tStill;
        double vInlet = step.velocity(spec).subtract(still.velocity()).dot(throat);
        // Inflow is taken along the throat axis relative to the air. Air arriving from behind is
        // clamped to 0 rather than going negative.
        return new Air(new Turbojet.Flight(tStill, pStill, Math.max(0.0, vInlet)), drowned);
    }

    /** 0 out, 1 lit, 2 at rate, with hysteresis so a boundary cannot chatter */
    static int burner(double stateIn, double ignition, boolean drowned, double spoolIn, double lightAt, double runAt) {
        // Same rules, with fuel taken as present.
        return burner(stateIn, ignition, true, drowned, spoolIn, lightAt, runAt);
    }

    /**
     * With fuel, too.
     */
    static int burner(double stateIn, double ignition, boolean fuelLit, boolean drowned,
                      double spoolIn, double lightAt, double runAt) {
        // The state arrives as a double. It is decoded by thresholds so that stored 0, 1 and 2
        // round-trip.
        boolean lit = stateIn > 0.5;
        boolean rate = stateIn > 1.5;
        // Ignition off, no fuel or a drowned inlet always puts it out. Low spool flames out only a
        // burner that was already lit.
        if (ignition < 0.5 || !fuelLit || drowned || (lit && spoolIn < FLAMEOUT)) return 0;
        if (!lit && spoolIn >= lightAt) lit = true;
        // Rate carries over from the last state, so once reached it holds while lit even if spool
        // falls below runAt.
        if (lit && spoolIn >= runAt) rate = true;
        return rate && lit ? 2 : (lit ? 1 : 0);
    }

    /** Whether anything upstream is currently offering fuel. */
    static boolean fed(PartStep step) {
        return step.fuelSupply() >= 0.5;
    }

    /** Burns the requested flow; while ignition is on, at least the priming flow. */
    static void burn(PartStep step, java.util.Set<String> fuels, double ignition, double kgPerS) {
        // Negative requests burn nothing. With ignition on, at least the priming flow burns.
        step.burn(fuels, ignition >= 0.5 ? Math.max(kgPerS, PRIME_KG_PER_S) : Math.max(kgPerS, 0.0));
    }

    /** the cut-out sits below idle */
    static double cutout(double coreIdle) {
        // Idle 0.4 gives 0.36; idle 0.7 hits the 0.5 cap.
        return Math.min(STARTER_CUTOUT, 0.9 * coreIdle);
    }

    /** Starter torque, fading to nothing at the cut-out plus the free-run margin. */
    static double starter(double starterTorque, double coreSpin, double cutout) {
        // Linear fade to zero at cutout + 0.15. With cutout 0.36 and core 0.2, torque is 1 −
        // 0.2/0.51 ≈ 61%. Negative spin counts as 0, giving full torque.
        return starterTorque * Math.max(0.0, 1.0 - Math.max(0.0, coreSpin) / (cutout + STARTER_FREE_RUN));
    }

    /** The carried speed follows the core at a limited rate, within a band around it. */
    static double schedule(double carried, double commanded, double rate, double dt, boolean light) {
        // Unlit, the carried speed snaps straight to the command.
        if (!light) return commanded;
        // Carried 0.5, commanded 0.6, rate 1, dt 0.05: raised to 0.58, plus 0.05 gives 0.63, under
        // the 0.65 cap.
        return Math.min(
                Math.max(carried, commanded - SCHEDULE_LAG) + rate * dt,
                commanded + SCHEDULE_LEAD);
    }

    static double[] solution(PartStep step, int o) {
        double[] x = new double[SOLUTION];
        for (int i = 0; i < SOLUTION; i++) x[i] = step.internal(o + i);
        // A positive third slot marks a stored solution; anything else reads as none.
        return x[2] > 0 ? x : null;
    }

    static void keep(PartStep step, int o, double[] x) {
        // A null solution zeroes every slot, which solution() then reads back as null.
        for (int i = 0; i < SOLUTION; i++) step.setInternal(o + i, x != null ? x[i] : 0.0);
    }
}
