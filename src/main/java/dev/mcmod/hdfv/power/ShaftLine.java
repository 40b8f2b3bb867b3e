package dev.mcmod.hdfv.power;

import java.util.List;

/**
 * Integrator of a mechanical shaft line.
 *
 * Each tick the ends report what they can supply and what they ask; supply
 * is drawn in proportion to availability, and demand is served either at a
 * held speed or from a free-spinning rotor whose kinetic energy is
 * integrated tick to tick.
 */
public final class ShaftLine {
    private ShaftLine() {}

    /** One end of the line this tick: what it can supply, what it asks, effective inertia. */
    public record End(double availableW, double demandW, double inertiaKgM2) {}

    /**
     * One tick's result. {@code givenW}/{@code gotW} are per-end flows;
     * {@code frictionW} is this tick's bearing loss; {@code standsW} is the
     * demand plus friction the supply could not cover while the speed was
     * held, zero in the free-spinning case.
     */
    public record Result(double rpm, double[] givenW, double[] gotW,
                         double frictionW, double standsW) {}

    /** Effective inertia of a line carrying {@code shafts} shafts. */
    public static double inertia(List<End> ends, int shafts) {
        double j = shafts * PowerPlant.shaftInertia();
        for (End e : ends) j += e.inertiaKgM2();
        // The floor keeps the speed recovery in step() from dividing by zero on a line with no
        // shafts and no ends.
        return Math.max(j, 0.001);
    }

    /**
     * Advance the line {@code dt} seconds.
     *
     * @param standRpm when not NaN the line holds that speed: every end gets
     *        its full demand, suppliers give min(available, demand +
     *        friction), and the shortfall is reported as {@code standsW}.
     *        NaN integrates the rotor's kinetic energy, spinning up toward
     *        nominal and drawing on the stored energy during a deficit.
     */
    public static Result step(double rpm, List<End> ends, int shafts,
                              double dt, double standRpm) {
        double j = inertia(ends, shafts);
        // Friction is taken at the incoming speed, not the speed after the tick.
        double friction = shafts * PowerPlant.shaftFrictionW(rpm);
        double asked = 0, available = 0;
        for (End e : ends) {
            asked += Math.max(e.demandW(), 0);
            available += Math.max(e.availableW(), 0);
        }
        double[] given = new double[ends.size()];
        double[] got = new double[ends.size()];

        if (!Double.isNaN(standRpm)) {
            double need = asked + friction;
            double give = Math.min(available, need);
            // While held, every end gets its full demand whatever the supply, and the uncovered
            // remainder becomes standsW, which is never negative.
            share(ends, given, give, available);
            for (int i = 0; i < got.length; i++) {
                got[i] = Math.max(ends.get(i).demandW(), 0);
            }
            return new Result(standRpm, given, got, friction, need - give);
        }

        double w = PowerPlant.omega(rpm);
        double wNominal = PowerPlant.omega(PowerPlant.NOMINAL_RPM);
        double energy = 0.5 * j * w * w; // kinetic reserve

        // Below nominal, supply is also drawn to spin the rotor back up to
        // nominal speed within this tick.
        double spinUp = w < wNominal ? 0.5 * j * (wNominal * wNominal - w * w) / dt : 0;
        double give = Math.min(available, asked + friction + spinUp);
        share(ends, given, give, available);
        // The whole kinetic reserve is offered as if spent within this tick.
        double pool = give + energy / dt;
        // Supply is spent in order: bearing friction, then spin-up, then
        // the machines.
        friction = Math.min(friction, pool);
        double toSpeed = Math.min(spinUp, Math.max(0, give - friction));
        double delivered = Math.min(asked, Math.max(0, pool - friction - toSpeed));
        // The spin-up share of give is not subtracted, so it stays in the rotor as kinetic energy.
        // Stored energy never goes below zero.
        double after = Math.max(0, energy + (give - friction - delivered) * dt);
        // Every end gets the same fraction of its demand.
        double fraction = asked > 0 ? delivered / asked : 0;
        for (int i = 0; i < got.length; i++) {
            got[i] = Math.max(ends.get(i).demandW(), 0) * fraction;
        }
        // Supply never raises the speed above nominal, and a line already above nominal can only
        // hold or lose speed.
        double w2 = Math.min(Math.sqrt(2 * after / j), Math.max(w, wNominal));
        return new Result(w2 * 30 / Math.PI, given, got, friction, 0);
    }

    /** Draw {@code give} from the ends in proportion to what each can supply. */
    private static void share(List<End> ends, double[] given, double give, double available) {
        for (int i = 0; i < given.length; i++) {
            double a = Math.max(ends.get(i).availableW(), 0);
            // With nothing available, every end gives zero.
            given[i] = available > 0 ? give * a / available : 0;
        }
    }
}
