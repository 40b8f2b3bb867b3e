// Stand-in for aerocore's SectionPolar: a wing section's polar with a trailing-edge flap deflected.
package dev.mcmod.aerocore.api.aero;

import dev.mcmod.aerocore.api.AirfoilPolar;

/** The plain section polar plus the flap's shift of zero-lift angle (thin-airfoil flap effectiveness). */
public record SectionPolar(AirfoilPolar polar) {

    /** Plain hinged flaps, and slotted flaps whose slot keeps the flow on to larger angles. */
    public enum FlapType {
        PLAIN(1.0, 0.9), SLOTTED(1.25, 1.1);

        public final double effectiveness, stallFactor;

        FlapType(double effectiveness, double stallFactor) {
            this.effectiveness = effectiveness;
            this.stallFactor = stallFactor;
        }
    }

    public static SectionPolar of(Airfoil a) {
        return new SectionPolar(AirfoilPolar.thinAirfoil(a.thickness(), a.zeroLiftAngle()));
    }

    /**
     * Lift with a flap of chord fraction cf deflected by delta: Glauert's tau = 1 - (theta - sin theta)/pi,
     * cos theta = 2 cf - 1, tempered at large deflection; a flap also adds profile drag.
     */
    public double[] coefficients(double alphaRad, FlapType flap, double chordFraction, double deflectionRad) {
        double shift = 0;
        if (flap != null && chordFraction > 0 && deflectionRad != 0) {
            double th = Math.acos(Math.clamp(2 * chordFraction - 1, -1, 1));
            double tau = 1 - (th - Math.sin(th)) / Math.PI;
            double soften = 1 / (1 + Math.abs(deflectionRad) / Math.toRadians(40 * flap.stallFactor));
            shift = tau * flap.effectiveness * deflectionRad * soften;
        }
        // the flap moves the zero-lift angle and, less than fully, the stall: it raises the section's peak lift
        AirfoilPolar p = shift == 0 ? polar : new AirfoilPolar(polar.liftSlopePerRad(), polar.zeroLiftRad() - shift,
                polar.stallRad() + 0.7 * Math.abs(shift) * flap.stallFactor, polar.cd0(), polar.inducedK());
        double cl = p.lift(alphaRad);
        double cd = p.drag(alphaRad) + 0.9 * Math.pow(chordFraction, 1.4) * Math.pow(Math.sin(Math.abs(deflectionRad)), 2)
                * (flap == FlapType.SLOTTED ? 0.6 : 1);
        return new double[]{cl, cd};
    }
}
