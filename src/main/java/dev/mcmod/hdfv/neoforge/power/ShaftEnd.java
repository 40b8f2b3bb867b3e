package dev.mcmod.hdfv.neoforge.power;

import dev.mcmod.hdfv.power.ShaftLine;

/**
 * A block entity that exchanges power with a shaft line: it declares its end of the line, and is
 * settled with the outcome once the line has been solved.
 */
public interface ShaftEnd {
    /** Whether this end takes part in the line. */
    default boolean onShaft() {
        // Ends take part by default.
        return true;
    }

    /** This end's contribution to the line at the given rpm. */
    ShaftLine.End lineEnd(double lineRpm);

    /**
     * NaN by default: this end reports no stand rpm.
     */
    default double standRpm() {
        return Double.NaN;
    }

    /**
     * Zero rated watts by default.
     */
    default double standRatedW() {
        return 0;
    }

    /** Called after the line is solved, with the settled rpm and the power exchanged. */
    void settle(double lineRpm, double givenW, double gotW, double standLoadW);
}
