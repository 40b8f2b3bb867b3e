// Stand-in for aerocore's LightSignal: how a field lamp flashes over time (steady, flashing, alternating colours, sequenced).
package dev.mcmod.aerocore.api.light;

/** Every {@code periodS / colours} seconds one flash of {@code onS}, starting {@code phaseS} into the cycle. */
public record LightSignal(double periodS, double onS, double phaseS, int[] colours) {

    /** A single-colour flash of {@code onS} once per period. */
    public static LightSignal flash(double periodS, double onS, double phaseS) {
        return new LightSignal(periodS, onS, phaseS, null);
    }

    /** Flashes taking each colour in turn (a rotating beacon), one per colour in a period. */
    public static LightSignal alternate(double periodS, double onS, int[] colours) {
        return new LightSignal(periodS, onS, 0, colours.clone());
    }

    /** Lamp {@code index} of {@code count} in a run that fires in order once per period. */
    public static LightSignal sequence(double periodS, int index, int count) {
        double slot = periodS / Math.max(count, 1);
        return new LightSignal(periodS, Math.min(0.05, slot), slot * index, null);
    }
}
