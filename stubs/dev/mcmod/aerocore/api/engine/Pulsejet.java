// Stand-in for aerocore's Pulsejet: a quarter-wave resonator breathing a chamber-full per cycle.
package dev.mcmod.aerocore.api.engine;

import static dev.mcmod.aerocore.api.engine.Turbojet.CP_H;
import static dev.mcmod.aerocore.api.engine.Turbojet.G_C;
import static dev.mcmod.aerocore.api.engine.Turbojet.G_H;
import static dev.mcmod.aerocore.api.engine.Turbojet.R;

public final class Pulsejet {

    private Pulsejet() {}

    /** Share of the chamber refilled with fresh air each cycle. */
    static final double BREATH_VALVED = 0.3, BREATH_VALVELESS = 0.25;
    /** Share of the burnt gas's temperature rise the tube's mean temperature carries. */
    static final double MEAN_SHARE = 0.4;
    /** Share of the constant-volume pressure rise the wave reaches. */
    static final double PEAK_SHARE = 0.1;

    public enum Kind { VALVED, VALVELESS }

    public record Design(Kind kind, double intakeDiameterM, double intakeLengthM, double valveAreaM2,
                         double openingPa, double reedFrequencyHz, double chamberDiameterM, double chamberLengthM,
                         double taperLengthM, double tailDiameterM, double tailLengthM, boolean intakeFacesRear,
                         double mixingTimeS, double combustionEfficiency, Fuel fuel) {
        public Design {
            if (!(chamberDiameterM > 0 && chamberLengthM > 0 && tailDiameterM > 0 && tailLengthM > 0
                    && taperLengthM >= 0)) {
                throw new IllegalArgumentException("The tube's dimensions must be positive");
            }
            if (tailDiameterM > chamberDiameterM) {
                throw new IllegalArgumentException("The tail pipe cannot be wider than the chamber");
            }
            if (kind == Kind.VALVELESS && !(intakeDiameterM > 0 && intakeLengthM > 0)) {
                throw new IllegalArgumentException("A valveless engine needs an intake pipe");
            }
            if (kind == Kind.VALVED && !(valveAreaM2 > 0)) {
                throw new IllegalArgumentException("A valved engine needs a valve area");
            }
        }

        /** Acoustic length of the resonator: chamber, taper and tail pipe. */
        public double tubeLength() {
            return chamberLengthM + taperLengthM + tailLengthM;
        }

        /** Overall length: a forward-facing valveless intake adds its own. */
        public double length() {
            boolean extra = kind == Kind.VALVELESS && !intakeFacesRear;
            return tubeLength() + (extra ? intakeLengthM : 0);
        }

        public double chamberVolumeM3() {
            return Math.PI / 4 * chamberDiameterM * chamberDiameterM * chamberLengthM;
        }

        /** Stoichiometric fuel flow at rest at sea level, kg/s. */
        public double nominalFuelKgPerS() {
            double mean = 288.15 + MEAN_SHARE * stoichiometricRise();
            double f = Math.sqrt(G_H * R * mean) / (4 * tubeLength());
            return 1.225 * chamberVolumeM3() * breath() * f / fuel.stoichiometricAirFuel();
        }

        double breath() {
            return kind == Kind.VALVED ? BREATH_VALVED : BREATH_VALVELESS;
        }

        double stoichiometricRise() {
            return combustionEfficiency * fuel.lowerHeatingValueJPerKg() / (fuel.stoichiometricAirFuel() * CP_H);
        }
    }

    /** One cycle's averages, and the chamber pressure over one period. */
    public record Cycle(boolean running, double airflowKgPerS, double equivalenceRatio, double frequencyHz,
                        double pressureAmplitudePa, double wallTemperatureK, double thrustN, double[] pressureTrace) {}

    public record Map(Design design, double topSpeedMps, double maxFuelKgPerS) {
        public static Map build(Design d, double topSpeedMps, double maxFuelKgPerS) {
            return new Map(d, topSpeedMps, maxFuelKgPerS);
        }

        /** The cycle at a flight condition with the given fuel flow. */
        public Cycle at(Turbojet.Flight flight, double fuelKgPerS) {
            Design d = design;
            double t0 = flight.temperatureK(), p0 = flight.pressurePa(), v0 = flight.speedMps();
            double q0 = 0.5 * flight.densityKgPerM3() * v0 * v0;
            double fill = flight.totalPressure() / (R * flight.totalTemperature());
            double fuel = Math.max(0, fuelKgPerS);
            // Frequency and breathing depend on the tube's mean temperature, which the burning sets.
            double rise = 0, f = 0, air = 0, phi = 0;
            for (int i = 0; i < 4; i++) {
                double mean = t0 + MEAN_SHARE * rise;
                f = Math.sqrt(G_H * R * mean) / (4 * d.tubeLength());
                air = fill * d.chamberVolumeM3() * d.breath() * f;
                phi = air > 0 ? fuel * d.fuel().stoichiometricAirFuel() / air : 0;
                double burnt = Math.min(fuel, air / d.fuel().stoichiometricAirFuel());
                rise = air > 0 ? d.combustionEfficiency() * burnt * d.fuel().lowerHeatingValueJPerKg() / (air * CP_H) : 0;
            }
            double amplitude = p0 * PEAK_SHARE * rise / t0;
            double lean = 0.5, rich = 2.0;
            boolean running = fuel > 0 && phi >= lean && phi <= rich
                    && d.mixingTimeS() * f < 0.6
                    && (d.kind() == Kind.VALVELESS || (f < d.reedFrequencyHz() && amplitude > d.openingPa()))
                    // Ram pressure above the wave's swing holds the valves open (or blows the intake through).
                    && q0 < 2 * amplitude;
            double area = Math.PI / 4 * d.chamberDiameterM() * d.chamberDiameterM();
            double drag = q0 * area * 0.3;
            if (!running) {
                return new Cycle(false, 0, phi, 0, 0, t0, -drag, new double[64]);
            }
            // The jet gets the Brayton share of the heat that a pressure rise of the wave's amplitude gives.
            double heat = air * CP_H * rise;
            double thermal = 1 - Math.pow(p0 / (p0 + amplitude), (G_C - 1) / G_C);
            double jet = thermal * heat;
            double out = air + fuel;
            double ve = Math.sqrt(Math.max(0, 2 * jet / out + v0 * v0 * air / out));
            double thrust = out * ve - air * v0 - drag;
            double wall = t0 + 0.6 * rise;
            double[] trace = new double[64];
            for (int i = 0; i < trace.length; i++) {
                double phase = 2 * Math.PI * i / trace.length;
                // A steep rise after ignition and a slower fall: fundamental plus second harmonic.
                trace[i] = p0 + amplitude * (0.85 * Math.sin(phase) + 0.15 * Math.sin(2 * phase));
            }
            return new Cycle(true, air, phi, f, amplitude, wall, thrust, trace);
        }
    }

}
