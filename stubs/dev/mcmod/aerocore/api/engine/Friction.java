// Stand-in for aerocore's Friction: a piston engine's friction mean effective pressure, part by part.
package dev.mcmod.aerocore.api.engine;

public final class Friction {

    private Friction() {}

    /** Valvetrain kinds, with their friction per valve relative to a direct-acting single cam. */
    public enum Valvetrain {
        OHV(2.0), SOHC_ROCKER_ARM(1.6), SOHC_FINGER_FOLLOWER(1.3), SOHC_DIRECT_ACTING(1.0),
        DOHC_FINGER_FOLLOWER(1.2), DOHC_DIRECT_ACTING(1.0);

        final double factor;

        Valvetrain(double factor) {
            this.factor = factor;
        }
    }

    /** The engine's rubbing parts. Dimensions in metres; {@code linerRoughness} in micrometres. */
    public record Engine(double boreM, double strokeM, int cylinders, double compressionRatio, int mainBearings,
                         double mainDiameterM, double mainWidthM, double pinDiameterM, double bigEndWidthM,
                         int camBearings, int valves, double maxLiftM, Valvetrain valvetrain, boolean rollerFollowers,
                         double ringTensionRatio, double linerRoughness) {
        public double displacementM3() {
            return Math.PI / 4 * boreM * boreM * strokeM * cylinders;
        }
    }

    /** The friction mean effective pressures, Pa. */
    public record Mep(double bearingsPa, double pistonPa, double valvetrainPa, double auxiliaryPa) {
        public double totalPa() {
            return bearingsPa + pistonPa + valvetrainPa + auxiliaryPa;
        }
    }

    /** Reference warm-oil dynamic viscosity, Pa s. */
    static final double MU = 0.010;

    /**
     * Friction at an engine speed. {@code viscosityScaling} multiplies the hydrodynamic terms (the oil's
     * friction scaling at its temperature).
     */
    public static Mep fmep(Engine e, double rpm, double intakePa, double ambientPa, double viscosityScaling) {
        double omega = rpm * Math.PI / 30;
        double vd = e.displacementM3();
        // Journal bearings, Petroff: torque 2 pi mu w r^3 L / c, clearance a thousandth of the radius.
        double main = petroff(e.mainDiameterM() / 2, e.mainWidthM(), omega) * e.mainBearings();
        double bigEnds = petroff(e.pinDiameterM() / 2, e.bigEndWidthM(), omega) * e.cylinders();
        double cams = petroff(0.0125, 0.018, omega / 2) * e.camBearings();
        double bearings = (main + bigEnds + cams) * 4 * Math.PI / vd * viscosityScaling;
        // Piston: hydrodynamic skirt shear with piston speed, ring tension boundary friction with more at low
        // speed, and the ring loading of the gas pressure.
        double sp = 2 * e.strokeM() * rpm / 60;
        double rough = Math.pow(Math.max(0.1, e.linerRoughness()) / 0.5, 0.3);
        double skirt = 3.5e3 * sp * viscosityScaling;
        double rings = 2.2e4 * e.ringTensionRatio() * (1 + 500 / Math.max(rpm, 50)) * rough;
        double gas = 1.2e3 * (intakePa / ambientPa) * e.compressionRatio();
        // Valvetrain: per valve, scaled by the lift; rollers halve the cam contact's share.
        double perValve = e.valvetrain().factor * (e.rollerFollowers() ? 0.5 : 1.0) * (e.maxLiftM() / 0.009);
        double valvetrain = 2.4e3 * perValve * e.valves() / e.cylinders() * (1 + 1000 / Math.max(rpm, 50));
        // Oil and water pumps and alternator.
        double auxiliary = 6e3 + 1.35 * rpm + 6.7e-4 * rpm * rpm;
        return new Mep(bearings, skirt + rings + gas, valvetrain, auxiliary);
    }

    private static double petroff(double radius, double width, double omega) {
        double clearance = 1e-3 * radius;
        return 2 * Math.PI * MU * omega * radius * radius * radius * width / clearance;
    }
}
