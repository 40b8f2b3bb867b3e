// Stand-in for aerocore's Brake: friction brake torque from lining friction that fades with heat, and a lumped rotor temperature.
package dev.mcmod.aerocore.api.wheel;

public record Brake(Type type, double maxTorqueNm, double rotorMassKg, double rotorDiameterM, double cooledAreaM2) {

    /** Layouts with their self-servo sensitivity: brake factor ~ mu / (1 - servo mu). */
    public enum Type {
        DISC(0.0, 1.0), VENTED_DISC(0.0, 1.7), DRUM_LEADING_TRAILING(0.5, 0.8), DRUM_TWO_LEADING(0.9, 0.8),
        DRUM_DUO_SERVO(1.4, 0.8);

        public final double servo, cooling;

        Type(double servo, double cooling) {
            this.servo = servo;
            this.cooling = cooling;
        }

        /** Brake factor: drag on the rubbing faces over the applied force (two pads, or two shoes). */
        public double factor(double mu) {
            return 2 * mu / Math.max(1 - servo * mu, 0.05);
        }
    }

    public static final double NOMINAL_FRICTION = 0.40, IRON_J_PER_KG_K = 460;

    /** Organic lining friction against temperature: steady to ~570 K, then fading away toward ~1100 K. */
    public static double liningFriction(double temperatureK) {
        double hot = Math.clamp((temperatureK - 570) / 530, 0, 1);
        double cold = Math.clamp((300 - temperatureK) / 300, 0, 1);
        return NOMINAL_FRICTION * (1 - 0.65 * hot * hot) * (1 - 0.1 * cold);
    }

    /** Torque at a demand of 0..1 and rotor temperature; the full torque is reached at nominal friction. */
    public double torqueNm(double demand, double temperatureK) {
        return Math.clamp(demand, 0, 1) * maxTorqueNm * type.factor(liningFriction(temperatureK)) / type.factor(NOMINAL_FRICTION);
    }

    /** One step of the rotor's heat balance: m c dT/dt = P - h A (T - T_air), h from forced convection at speed. */
    public double temperatureK(double temperatureK, double powerW, double speedMps, double airK, double dtS) {
        double h = (10 + 7.5 * Math.pow(Math.max(speedMps, 0), 0.8)) * type.cooling;
        double c = Math.max(rotorMassKg, 0.1) * IRON_J_PER_KG_K;
        return temperatureK + dtS * (powerW - h * cooledAreaM2 * (temperatureK - airK)) / c;
    }
}
