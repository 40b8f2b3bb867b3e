// Stand-in for aerocore's Tyre: a pneumatic tyre from its size and pressure, with a linear carcass spring and a combined-slip force curve.
package dev.mcmod.aerocore.api.wheel;

import dev.mcmod.aerocore.api.GroundContact;

public final class Tyre {
    public enum Construction { RADIAL, AIRCRAFT }

    /** Tread patterns: grip on dry and wet roads, and how well the grooves clear water. */
    public enum Tread {
        ROAD(1.0, 1.0), WINTER(0.9, 1.1), PERFORMANCE(1.1, 0.9), ALL_TERRAIN(0.9, 1.0), MUD_TERRAIN(0.8, 1.0),
        AIRCRAFT_RIB(0.95, 1.05), SLICK(1.15, 0.5);

        public final double grip, drainage;

        Tread(double grip, double drainage) {
            this.grip = grip;
            this.drainage = drainage;
        }
    }

    public record Spec(Construction construction, double sectionWidthM, double aspectRatio, double rimDiameterM,
                       double pressurePa, double ratedPressurePa, Tread tread, double compoundGrip) {}

    /** Longitudinal (along the wheel heading, + driving) and lateral (+ to the wheel's left) ground forces. */
    public record Forces(double longitudinalN, double lateralN) {}

    private final Spec spec;

    public Tyre(Spec spec) {
        if (!(spec.sectionWidthM() > 0) || !(spec.aspectRatio() > 0) || !(spec.rimDiameterM() > 0) || !(spec.pressurePa() > 0))
            throw new IllegalArgumentException("a tyre needs a positive width, aspect ratio, rim and pressure");
        this.spec = spec;
    }

    public Spec spec() {
        return spec;
    }

    public double sectionHeightM() {
        return spec.sectionWidthM() * spec.aspectRatio();
    }

    public double radiusM() {
        return spec.rimDiameterM() / 2 + sectionHeightM();
    }

    /** Rubber and cord shell: tread band plus both sidewalls, ~12 mm thick (aircraft 15 mm), 1150 kg/m3. */
    public double massKg() {
        double r = radiusM(), rim = spec.rimDiameterM() / 2, w = spec.sectionWidthM();
        double area = 2 * Math.PI * r * w + 2 * Math.PI * (r * r - rim * rim);
        double t = spec.construction() == Construction.AIRCRAFT ? 0.015 : 0.012;
        return 1150 * area * t;
    }

    /** Vertical stiffness at a pressure: the air's share grows with p*sqrt(w*D), plus the carcass's own. */
    private double stiffness(double pressurePa) {
        double w = spec.sectionWidthM(), d = 2 * radiusM();
        return 2.4 * pressurePa * Math.sqrt(w * d) + 15e3 * w / 0.2;
    }

    public double verticalStiffness(double deflectionM) {
        return stiffness(spec.pressurePa());
    }

    public double deflectionM(double loadN) {
        return Math.max(loadN, 0) / stiffness(spec.pressurePa());
    }

    public double verticalForceN(double deflectionM) {
        return deflectionM > 0 ? stiffness(spec.pressurePa()) * deflectionM : 0;
    }

    /** Rolling radius under load: the centre drops by the deflection, the tread rolls at about R - d/3. */
    public double effectiveRadiusM(double loadN) {
        return radiusM() - deflectionM(loadN) / 3;
    }

    /** Deflection allowed at full load: a fifth of the section height on road tyres, a third on aircraft tyres. */
    private double allowedDeflectionM() {
        return (spec.construction() == Construction.AIRCRAFT ? 0.32 : 0.2) * sectionHeightM();
    }

    /** The load at the allowed deflection and the inflation pressure. */
    public double nominalLoadN() {
        return stiffness(spec.pressurePa()) * allowedDeflectionM();
    }

    /** The load at the allowed deflection and the rated pressure. */
    public double maxLoadN() {
        return stiffness(Math.max(spec.ratedPressurePa(), spec.pressurePa())) * allowedDeflectionM();
    }

    /** Horne's rule, V = 9 sqrt(p psi) knots, scaled by how well the tread drains. */
    public double hydroplaningSpeedMps() {
        return 9 * 0.5144 * Math.sqrt(spec.pressurePa() / 6894.76) * spec.tread().drainage;
    }

    /** Peak friction coefficient: surface, tread, compound, falling with load over nominal and with water at speed. */
    public double peakFriction(GroundContact.Surface surface, double loadN, double speedMps) {
        double mu = 1.0 * surface.friction * spec.tread().grip * spec.compoundGrip();
        mu *= Math.clamp(1 - 0.1 * (loadN / nominalLoadN() - 1), 0.6, 1.15);
        if (surface.wet) {
            double v = Math.abs(speedMps) / hydroplaningSpeedMps();
            mu *= Math.clamp(1 - v * v, 0.05, 1);
        }
        return mu;
    }

    /**
     * Combined-slip forces: theoretical slips sx = k/(1+k), sy = tan(a)/(1+k) share one curve
     * F = mu Fz sin(1.6 atan(B s)); camber adds a small thrust.
     */
    public Forces forces(GroundContact.Surface surface, double loadN, double slipRatio, double tanSlipAngle,
                         double camberRad, double speedMps) {
        if (loadN <= 0) return new Forces(0, 0);
        double mu = peakFriction(surface, loadN, speedMps);
        double k = Math.max(slipRatio, -0.99);
        double sx = k / (1 + k), sy = tanSlipAngle / (1 + k);
        double s = Math.hypot(sx, sy);
        double b = 12.0 / 1.6; // initial slope: ~12 Fz per unit slip
        double f = mu * loadN * Math.sin(1.6 * Math.atan(b * s));
        double fx = s > 1e-12 ? f * sx / s : 0, fy = s > 1e-12 ? -f * sy / s : 0;
        fy -= 0.8 * camberRad * loadN * (spec.construction() == Construction.RADIAL ? 0.5 : 1.0) * surface.friction;
        return new Forces(fx, fy);
    }

    /** SAE rolling resistance, Crr = 0.005 + (0.01 + 0.0095 (v/100 km/h)^2) / p bar, times the surface's factor. */
    public double rollingResistanceN(GroundContact.Surface surface, double loadN, double speedMps) {
        double bar = spec.pressurePa() / 1e5, v = speedMps * 3.6 / 100;
        return (0.005 + (0.01 + 0.0095 * v * v) / bar) * surface.rolling * Math.max(loadN, 0);
    }
}
