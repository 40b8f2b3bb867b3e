/*
 * Builds the sound voices for one installed vehicle part. `add` picks a builder by the type of the
 * part's design. Each builder makes a noise model from the design's fixed sizes and a seed, then
 * registers a `VehicleSound.Source`. That source's callback reads `SoundInputs`, sets the model's
 * state, appends a status line to the log and returns a level in dB. Event sounds such as knocks,
 * clunks and latches play through an `EventVoice` and fire on edges, so their callbacks keep the
 * previous reading in a small array captured by the lambda.
 */
package dev.mcmod.hdfv.sound;

import dev.mcmod.aerocore.api.acoustics.Dsp;
import dev.mcmod.aerocore.api.acoustics.FlowNoise;
import dev.mcmod.aerocore.api.acoustics.ImpactNoise;
import dev.mcmod.aerocore.api.acoustics.MotorNoise;
import dev.mcmod.aerocore.api.acoustics.Noise;
import dev.mcmod.aerocore.api.acoustics.PistonEngineNoise;
import dev.mcmod.aerocore.api.acoustics.RotorNoise;
import dev.mcmod.aerocore.api.acoustics.Surface;
import dev.mcmod.aerocore.api.acoustics.TurbineNoise;
import dev.mcmod.aerocore.api.acoustics.TyreNoise;
import dev.mcmod.aerocore.api.acoustics.WaterNoise;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.api.vehicle.part.AxlePart;
import dev.mcmod.hdfv.part.MotorDesign;
import dev.mcmod.hdfv.part.PropellerDesign;
import dev.mcmod.hdfv.part.air.AirPropellerDesign;
import dev.mcmod.hdfv.part.air.RotorDesign;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.BodyModuleDesign;
import dev.mcmod.hdfv.part.body.BodySettingsDesign;
import dev.mcmod.hdfv.part.drive.GearboxDesign;
import dev.mcmod.hdfv.part.drive.Gearboxes;
import dev.mcmod.hdfv.part.engine.Exhaust;
import dev.mcmod.hdfv.part.engine.JetEngineDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.PulsejetDesign;
import dev.mcmod.hdfv.part.engine.RamjetDesign;
import dev.mcmod.hdfv.part.engine.ScramjetDesign;
import dev.mcmod.hdfv.part.engine.ShaftTurbineDesign;
import dev.mcmod.hdfv.part.engine.SolidRocketDesign;
import dev.mcmod.hdfv.part.engine.TurboRamjetDesign;
import dev.mcmod.hdfv.part.engine.TurbofanDesign;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.part.wheel.LandingGearDesign;
import dev.mcmod.hdfv.part.wheel.SteerSchedule;
import dev.mcmod.hdfv.part.wheel.TyreDesign;

import java.util.Locale;

/** Voices for a part's machinery. */
final class PartSounds {

    private PartSounds() {}

    /**
     * The type checks run in order, so a design matching several branches gets only the first, and
     * one matching none adds no voice. Turbojets use 0.55 of the compressor tip diameter and 30
     * turbine blades only when the compressor has stages. The shaft turbine's spool is the rotor
     * after the first. Ramjets, scramjets and rockets pass -1, so their rev stays 0.
     */
    static void add(VehicleSound s, Vehicle.Installed p, long seed) {
        Part part = p.part();
        PartDesign design = part.design();
        String id = p.id();
        int rotor = p.firstRotor();
        if (design instanceof PistonEngineDesign d) {
            piston(s, id, d, part.shownValues(), rotor, seed);
        } else if (design instanceof JetEngineDesign d) {
            jet(s, id, design, TurbineNoise.Kind.TURBOJET, 0.55 * d.compressor().tipDiameterM(), 0, 0, d.compressor().stages() > 0 ? 30 : 0, rotor, seed);
        } else if (design instanceof TurbofanDesign d) {
            // The turbofan nozzle is 0.8 of the fan tip diameter, and the fan's blade count and
            // tip diameter are passed on, with 60 turbine blades.
            jet(s, id, design, TurbineNoise.Kind.TURBOFAN, 0.8 * d.fan().tipDiameterM(), d.fan().blades(), d.fan().tipDiameterM(), 60, rotor, seed);
        } else if (design instanceof TurboRamjetDesign d) {
            jet(s, id, design, TurbineNoise.Kind.TURBOJET, 0.6 * d.compressor().tipDiameterM(), 0, 0, 30, rotor, seed);
        } else if (design instanceof ShaftTurbineDesign d) {
            jet(s, id, design, TurbineNoise.Kind.TURBOSHAFT, 0.5 * d.compressor().tipDiameterM(), 0, 0, 30, rotor + 1, seed);
        } else if (design instanceof RamjetDesign d) {
            jet(s, id, design, TurbineNoise.Kind.RAMJET, diameter(d.inlet().captureAreaM2()), 0, 0, 0, -1, seed);
        } else if (design instanceof ScramjetDesign d) {
            jet(s, id, design, TurbineNoise.Kind.RAMJET, diameter(d.inlet().captureAreaM2()), 0, 0, 0, -1, seed);
        } else if (design instanceof SolidRocketDesign d) {
            // Scales the throat by the square root of the expansion ratio, floored at 1: a 0.1 m
            // throat with ratio 16 gives 0.4 m, and a ratio below 1 leaves the throat size
            // unchanged.
            jet(s, id, design, TurbineNoise.Kind.ROCKET, d.nozzle().throatDiameterM() * Math.sqrt(Math.max(1, d.nozzle().expansionRatio())), 0, 0, 0, -1, seed);
        } else if (design instanceof PulsejetDesign d) {
            pulsejet(s, id, d, seed);
        } else if (design instanceof MotorDesign d) {
            motor(s, id, d, rotor, seed);
        } else if (design instanceof AirPropellerDesign d) {
            rotor(s, id, RotorNoise.Kind.PROPELLER, d.blades().blades(), d.blades().diameterM(), rotor, -1, seed);
        } else if (design instanceof RotorDesign d) {
            // Only this rotor passes a shown index (6) for induced velocity, so only it can
            // produce blade slap; its diameter is twice the blade radius.
            rotor(s, id, RotorNoise.Kind.ROTOR, d.blades().blades(), 2 * d.blades().radiusM(), rotor, 6, seed);
        } else if (design instanceof PropellerDesign d) {
            rotor(s, id, RotorNoise.Kind.MARINE, d.blades(), d.diameterM(), rotor, -1, seed);
        } else if (design instanceof AxleDesign d) {
            axle(s, p, d, seed);
        } else if (design instanceof LandingGearDesign d) {
            leg(s, p, d, seed);
        } else if (design instanceof GearboxDesign g) {
            gearbox(s, id, g, seed);
        } else if (design instanceof BodyDesign d) {
            body(s, id, d, seed);
        }
    }

    /** Diameter of a circle with the given area. */
    static double diameter(double areaM2) {
        // Inverts A = πd²/4. Areas below 1e-4 m², zero and negative included, are raised to it, so
        // the result never drops below about 0.0113 m; 0.5 m² gives about 0.80 m.
        return Math.sqrt(4.0 * Math.max(1e-4, areaM2) / Math.PI);
    }

    // ─── Piston engines: shown values 0 load, 1 running, 2 boost ───

    static void piston(VehicleSound s, String id, PistonEngineDesign d,
                       int shownCount, int rotor, long seed) {
        // The model instance is shared with the source's callback, which replaces its state on
        // each call.
        PistonEngineNoise.Spec spec = SoundProfiles.piston(d, seed);
        PistonEngineNoise model = new PistonEngineNoise(spec);
        s.add(new VehicleSound.Source(id, VehicleSound.Group.ENGINES, model, false, (in, log) -> {
            // Converts rad/s to rpm by 30/π, ignoring direction: 100 rad/s gives about 955 rpm.
            double rpm = Math.abs(in.rotorSpeed(rotor)) * 30.0 / Math.PI;
            boolean running = in.shown(id, 1) > 0.5;
            // Cranking means turning over above 30 rpm while not running, with a non-negative
            // ignition input.
            boolean cranking = !running && rpm > 30.0 && in.input(id, "ignition") >= 0;
            // Boost is read only when the part shows more than two values and is floored at 1;
            // otherwise it is fixed at 1.
            double boost = shownCount > 2 ? Math.max(1.0, in.shown(id, 2)) : 1;
            PistonEngineNoise.State st = new PistonEngineNoise.State(rpm, in.shown(id, 0),
                    Math.clamp(in.input(id, "throttle"), 0, 1), running, cranking, boost, 0);
            model.set(st);
            log.append(String.format(Locale.ROOT, "%.0f rpm load %.2f thr %.2f boost %.2f%s%s",
                    rpm, st.load(), st.throttle(), boost, running ? "" : " off", cranking ? " cranking" : ""));
            return PistonEngineNoise.soundPowerDb(spec, st);
        }));
    }

    // ─── Jets and rockets: exhaust temperature and Mach from the part's shown values ───

    private static void jet(VehicleSound s, String id, PartDesign design, TurbineNoise.Kind kind,
                            double nozzleM, int fanBlades, double fanTipM, int turbineBlades,
                            int spoolRotor, long seed) {
        // Index of the exhaust's total temperature among the shown values, with Mach at the next
        // index; a negative index means no exhaust values, so temperature, Mach and jet speed all
        // read 0.
        int first = Exhaust.first(design);
        TurbineNoise.Spec spec = new TurbineNoise.Spec(kind, Math.max(0.02, nozzleM),
                fanBlades, fanTipM, turbineBlades, 0, seed);
        TurbineNoise model = new TurbineNoise(spec);
        s.add(new VehicleSound.Source(id, VehicleSound.Group.ENGINES, model, false, (in, log) -> {
            double rev = spoolRotor >= 0 ? Math.abs(in.rotorSpeed(spoolRotor)) / (2.0 * Math.PI) : 0;
            double total = first >= 0 ? in.shown(id, first) : 0;
            double mach = first >= 0 ? in.shown(id, first + 1) : 0;
            // Jet velocity from the exhaust's total temperature and Mach number.
            double staticK = total / (1 + 0.16500000000000004 * mach * mach);
            double jet = mach > 0 && staticK > 0 ? mach * Math.sqrt(381.71000000000004 * staticK) : 0;
            // Ramjets and rockets always take shown value 0 as flame; other kinds do so only when
            // the exhaust values start at index 2.
            double flame = kind == TurbineNoise.Kind.RAMJET || kind == TurbineNoise.Kind.ROCKET
                    ? in.shown(id, 0) : (first == 2 ? in.shown(id, 0) : 0);
            // Lit means over 1 m/s of jet or flame above 0.02. The temperature given to the model
            // is floored at 288 K, while the log shows the raw value.
            boolean lit = jet > 1 || flame > 0.02;
            TurbineNoise.State st = new TurbineNoise.State(rev, jet, Math.max(288, total),
                    flame, Math.toRadians(60), 0, lit);
            model.set(st);
            log.append(String.format(Locale.ROOT, "%.0f rev/s jet %.0f m/s %.0f K flame %.2f", rev, jet, total, flame));
            return TurbineNoise.soundPowerDb(spec, st);
        }));
    }

    private static void pulsejet(VehicleSound s, String id, PulsejetDesign d, long seed) {
        TurbineNoise.Spec spec = new TurbineNoise.Spec(TurbineNoise.Kind.PULSEJET,
                Math.max(0.03, d.tube().tailDiameterM()), 0, 0, 0, 0, seed);
        TurbineNoise model = new TurbineNoise(spec);
        s.add(new VehicleSound.Source(id, VehicleSound.Group.ENGINES, model, false, (in, log) -> {
            // Shown 2 is the lit flag, 0 the firing frequency in Hz and 1 the pressure swing in
            // Pa; a lit tube is modelled with a fixed 100 m/s jet at 900 K and full flame.
            boolean lit = in.shown(id, 2) > 0.5;
            double hz = in.shown(id, 0);
            TurbineNoise.State st = new TurbineNoise.State(0, lit ? 100.0 : 0, 900, lit ? 1.0 : 0,
                    Math.toRadians(60), hz, lit);
            model.set(st);
            // The returned level adds 0 dB at a 20 kPa swing and +10 dB at 200 kPa, with a floor
            // of -10 dB below 2 kPa; an unlit tube gets no offset.
            log.append(String.format(Locale.ROOT, "%.0f Hz swing %.0f Pa%s", hz, in.shown(id, 1), lit ? "" : " out"));
            // Scale the level by the chamber's pressure swing.
            return TurbineNoise.soundPowerDb(spec, st) + (lit
                    ? 10.0 * Math.log10(Math.max(0.1, in.shown(id, 1) / 2.0e4)) : 0);
        }));
    }

    // ─── Electric motor (traction) ───

    private static void motor(VehicleSound s, String id, MotorDesign d, int rotor, long seed) {
        // Sized from the motor's maximum power in watts.
        MotorNoise.Spec spec = MotorNoise.Spec.traction(d.maxPowerW(), seed);
        MotorNoise model = new MotorNoise(spec);
        s.add(new VehicleSound.Source(id, VehicleSound.Group.ENGINES, model, false, (in, log) -> {
            double rev = Math.abs(in.rotorSpeed(rotor)) / (2.0 * Math.PI);
            // Load follows the throttle input.
            double load = Math.abs(in.input(id, "throttle"));
            // Load uses the throttle's magnitude, so a negative throttle loads the motor too; the
            // model gets it clamped to 0..1 while the log prints the raw value.
            MotorNoise.State st = new MotorNoise.State(rev, Math.clamp(load, 0, 1), 0);
            model.set(st);
            log.append(String.format(Locale.ROOT, "%.0f rev/s load %.2f", rev, load));
            return MotorNoise.soundPowerDb(spec, st);
        }));
    }

    // ─── Propellers, rotors, props ───

    private static void rotor(VehicleSound s, String id, RotorNoise.Kind kind, int blades, double diameterM,
                      int rotor, int inducedShown, long seed) {
        // Blade count is floored at 1 and diameter at 0.05 m; the power estimate below uses this
        // floored diameter.
        RotorNoise.Spec spec = new RotorNoise.Spec(kind, Math.max(1, blades),
                Math.max(0.05, diameterM), seed);
        RotorNoise model = new RotorNoise(spec);
        // Shaft power estimate: P = Cp ρ n³ D⁵.
        double rho = kind == RotorNoise.Kind.MARINE ? 1025.0 : 1.2;
        // Marine props use seawater density and a lower power coefficient; every other kind uses
        // air.
        double cp = kind == RotorNoise.Kind.MARINE ? 0.03 : 0.05;
        s.add(new VehicleSound.Source(id, VehicleSound.Group.ENGINES, model, false, (in, log) -> {
            double rev = Math.abs(in.rotorSpeed(rotor)) / (2.0 * Math.PI);
            // Example: an air propeller 2 m across at 40 rev/s gives 0.05 × 1.2 × 64000 × 32 ≈ 123
            // kW.
            double power = cp * rho * Math.pow(rev, 3) * Math.pow(spec.diameterM(), 5);
            // Blade slap once sinking faster than half the rotor's induced velocity.
            double slap = 0;
            if (inducedShown >= 0) {
                double induced = Math.abs(in.shown(id, inducedShown));
                // Sink is the downward speed, so climbing gives a negative value and no slap.
                double sink = -in.velocity().y();
                // Slap needs induced velocity above 0.5 m/s and grows with sink beyond half of it,
                // capped at 1: induced 10 m/s and sink 8 m/s give (8 − 5) / 10 = 0.3.
                slap = induced > 0.5 && sink > 0.5 * induced
                        ? Math.min(1.0, (sink - 0.5 * induced) / induced) : 0;
            }
            // Cavitation only for marine props; out of water a marine prop is silent.
            double tipMach = RotorNoise.tipMach(spec, rev);
            // Tip speed is tip Mach times 343 m/s; cavitation ramps from 0 at 25 m/s to 1 at 40
            // m/s, so 32.5 m/s gives 0.5.
            double cavitation = kind == RotorNoise.Kind.MARINE
                    ? Math.clamp((tipMach * 343.0 - 25.0) / 15.0, 0, 1) : 0;
            // A marine prop out of water sets the still state, writes no log line and returns -100
            // dB.
            if (kind == RotorNoise.Kind.MARINE && !in.inWater()) {
                model.set(RotorNoise.State.STILL);
                return -100;
            }
            RotorNoise.State st = new RotorNoise.State(rev, power, slap, cavitation);
            model.set(st);
            log.append(String.format(Locale.ROOT, "%.1f rev/s tip M %.2f %.0f kW%s",
                    rev, tipMach, power / 1000, slap > 0 ? String.format(Locale.ROOT, " slap %.2f", slap) : ""));
            return RotorNoise.soundPowerDb(spec, st);
        }));
    }

    // ─── Drive train parts ───

    private static void axle(VehicleSound s, Vehicle.Installed p, AxleDesign d, long seed) {
        // With no axle part, neither tyre nor knock voices are added.
        AxlePart axle = SteerSchedule.axleOf(p.part());
        if (axle == null) return;
        String id = p.id();
        TyreDesign tyre = d.tyre();
        double radius = SoundProfiles.tyreRadius(tyre);
        double rated = SoundProfiles.ratedLoadN(tyre);
        int extra = axle.extraShown();
        int rotors = p.part().rotors().size();
        int first = p.firstRotor();
        for (int side = 0; side < 2; side++) {
            // The loop index is copied because a lambda can capture only an effectively final
            // local.
            int wheel = side;
            int r = first + rotors - 2 + side; // the wheel rotors are the part's last two
            // Each side gets its own seed (seed·7 plus the side), so the two tyres differ.
            TyreNoise.Spec spec = SoundProfiles.tyre(tyre, seed * 7 + side);
            TyreNoise model = new TyreNoise(spec);
            // Tyre values sit after the axle's extra shown values, two per wheel. The first is
            // passed as is, and the second, in kN, is converted to newtons. Wheel speed is rotor
            // speed times tyre radius.
            s.add(new VehicleSound.Source(id, VehicleSound.Group.DRIVING, model, false, (in, log) ->
                    VehicleSound.tyre(in, log, id, wheel, model, spec,
                            in.rotorSpeed(r) * radius,
                            in.shown(id, extra + 2 * wheel),
                            in.shown(id, extra + 2 * wheel + 1) * 1000.0,
                            rated)));
        }
        // Suspension hitting its end stop: one voice, a knock per side.
        double travel = Math.max(0.02, d.suspension().travelM());
        EventVoice knocks = new EventVoice();
        ImpactNoise.Spec stop = ImpactNoise.Spec.steelPart(0.25);
        // Last compression per side, starting at 0 and kept across calls in an array so the lambda
        // can update it.
        double[] was = {0, 0};
        s.add(new VehicleSound.Source(id, VehicleSound.Group.DRIVING, knocks, false, (in, log) -> {
            for (int side = 0; side < 2; side++) {
                // Shown 3·side + 2 is that side's compression, compared against the travel floored
                // at 0.02 m.
                double c = in.shown(id, 3 * side + 2);
                // A knock fires only on the call where compression first reaches 98% of travel,
                // and only above 1 m/s; resting at the stop does not repeat it.
                if (c >= travel * 0.98 && was[side] < travel * 0.98 && in.velocity().length() > 1) {
                    // Impact speed is the compression jump times 20, capped at 3. A 0.05 jump
                    // gives 1, so strength is 0.3 + 1/3 ≈ 0.63 at 95 dB; the level never falls
                    // below 85 dB.
                    double v = Math.min(3.0, Math.abs(c - was[side]) * 20);
                    knocks.play(ImpactNoise.render(stop, Math.min(1.0, 0.3 + v / 3), seed + side * 13L),
                            95 + 10 * Math.log10(Math.max(0.1, v)));
                }
                was[side] = c;
            }
            return knocks.levelDb();
        }));
    }

    private static void leg(VehicleSound s, Vehicle.Installed p, LandingGearDesign d, long seed) {
        String id = p.id();
        TyreDesign tyre = d.tyre();
        double radius = SoundProfiles.tyreRadius(tyre);
        double rated = SoundProfiles.ratedLoadN(tyre);
        TyreNoise.Spec spec = SoundProfiles.tyre(tyre, seed);
        TyreNoise model = new TyreNoise(spec);
        // Landing gear has one wheel, on the part's first rotor.
        int r = p.firstRotor();
        // shown: 3 and 4 feed the tyre (4 in kN), 5 is the fold fraction.
        s.add(new VehicleSound.Source(id, VehicleSound.Group.DRIVING, model, false, (in, log) ->
                VehicleSound.tyre(in, log, id, 0, model, spec,
                        in.rotorSpeed(r) * radius, in.shown(id, 3), in.shown(id, 4) * 1000.0, rated)));
        // Folding machinery: whirr in transition, lock clunk at the set ends.
        if (d.leg().retractTimeS() <= 0) return;
        MotorNoise.Spec motorSpec = MotorNoise.Spec.small(2000, seed);
        MotorNoise motor = new MotorNoise(motorSpec);
        EventVoice locks = new EventVoice();
        ImpactNoise.Spec lock = ImpactNoise.Spec.steelPart(0.4);
        // NaN marks the first call, which only records the fold fraction, so no whirr or clunk
        // fires on it.
        double[] was = {Double.NaN};
        s.add(new VehicleSound.Source(id, VehicleSound.Group.CONTROLS, motor, false, (in, log) -> {
            double f = in.shown(id, 5);
            // Moving means the fold fraction changed by more than 1e-4 since the last call.
            boolean moving = !Double.isNaN(was[0]) && Math.abs(f - was[0]) > 1.0e-4;
            // A clunk fires on reaching fully folded (≥ 0.999) or fully extended (≤ 0.001) from
            // the other side of that limit.
            if (!Double.isNaN(was[0]) && ((f >= 0.999 && was[0] < 0.999) || (f <= 0.001 && was[0] > 0.001))) {
                locks.play(ImpactNoise.render(lock, 0.8, seed + 5), 100);
            }
            was[0] = f;
            // The motor runs at a fixed 60 rev/s and 0.8 load while moving, and is silent
            // otherwise.
            MotorNoise.State st = new MotorNoise.State(moving ? 60 : 0, moving ? 0.8 : 0, 0);
            motor.set(st);
            log.append(String.format(Locale.ROOT, "folded %.2f%s", f, moving ? " moving" : ""));
            return MotorNoise.soundPowerDb(motorSpec, st);
        }));
        // The lock clunks are triggered in the motor source's callback but heard through this
        // separate source, whose level is the event voice's level.
        s.add(new VehicleSound.Source(id, VehicleSound.Group.CONTROLS, locks, false, (in, log) -> locks.levelDb()));
    }

    private static void gearbox(VehicleSound s, String id, GearboxDesign g, long seed) {
        boolean manual = g.kind() == Gearboxes.Kind.MANUAL;
        EventVoice clunks = new EventVoice();
        ImpactNoise.Spec gear = ImpactNoise.Spec.steelPart(manual ? 0.15 : 0.2);
        // shown: 0 gear, 1 shift state.
        double[] was = {Double.NaN, 0};
        int[] grindTicks = {0};
        Noise noise = new Noise(seed);
        s.add(new VehicleSound.Source(id, VehicleSound.Group.CONTROLS, clunks, false, (in, log) -> {
            // Rounding the gear means small drift in the shown value is not taken as a change.
            double engaged = Math.rint(in.shown(id, 0));
            double state = in.shown(id, 1);
            // A clunk fires on any gear change except to a gear of magnitude 20 or more; manual
            // boxes clunk harder and louder (82 vs 72 dB), and the seed varies by gear.
            if (!Double.isNaN(was[0]) && engaged != was[0] && Math.abs(engaged) < 20) {
                clunks.play(ImpactNoise.render(gear, manual ? 0.7 : 0.35, seed + (long) engaged),
                        manual ? 82 : 72);
            }
            // A grinding shift: a short burst of modulated noise every third tick.
            if (state > 1.5 && ++grindTicks[0] % 3 == 0) {
                // The tick counter advances only while the state is above 1.5 and is never reset,
                // so bursts play on every third grinding call.
                float[] rasp = new float[2205];
                for (int i = 0; i < rasp.length; i++) {
                    // Each sample is white noise times 0.4, times a half-sine window that starts
                    // and ends the burst at zero, times a modulation that swings between 0 and 1.
                    rasp[i] = (float) (0.4 * noise.white() * Math.sin(Math.PI * i / rasp.length)
                            * (0.5 + 0.5 * Math.sin(5654.8667764616275 * i / 44100.0)));
                }
                clunks.play(rasp, 88);
            }
            was[0] = engaged;
            log.append(String.format(Locale.ROOT, "gear %.0f state %.0f", engaged, state));
            return clunks.levelDb();
        }));
    }

    private static void body(VehicleSound s, String id, BodyDesign bodyDesign, long seed) {
        // Wind noise over the body; an open body or open doors add an opening.
        FlowNoise.Spec spec = SoundProfiles.flow(bodyDesign, seed);
        FlowNoise model = new FlowNoise(spec);
        // An open body counts as a full opening. Otherwise, doors above half give 0.6, and the
        // larger value is used.
        double opening = SoundProfiles.open(bodyDesign) ? 1.0 : 0;
        s.add(new VehicleSound.Source(id, VehicleSound.Group.DRIVING, model, false, (in, log) -> {
            FlowNoise.State st = new FlowNoise.State(in.velocity().length(),
                    Math.max(opening, in.control("doors") > 0.5 ? 0.6 : 0), 0.3);
            model.set(st);
            log.append(String.format(Locale.ROOT, "air %.1f m/s", st.airspeedMps()));
            return FlowNoise.soundPowerDb(spec, st);
        }));
        // Any door on the body: a latch sound when the doors control crosses half.
        int doors = 0;
        // Doors are summed over every body module.
        for (BodyModuleDesign m : bodyDesign.modules()) doors += m.doors();
        if (doors > 0) {
            EventVoice door = new EventVoice();
            ImpactNoise.Spec panel = ImpactNoise.Spec.carPanel(Surface.STEEL);
            double[] was = {Double.NaN};
            int count = doors;
            s.add(new VehicleSound.Source(id, VehicleSound.Group.CONTROLS, door, false, (in, log) -> {
                double now = in.control("doors");
                // Fires only when the doors control crosses 0.5 in either direction, never on the
                // first call.
                if (!Double.isNaN(was[0]) && ((now > 0.5) != (was[0] > 0.5))) {
                    // The level adds 10·log10 of the door count capped at 4: two doors shut at
                    // about 95 dB, and four or more at about 98 dB.
                    boolean opening2 = now > 0.5;
                    // Opening is lighter; shutting slams harder.
                    door.play(ImpactNoise.render(panel, opening2 ? 0.35 : 0.9,
                            seed + (opening2 ? 1 : 2)), (opening2 ? 78 : 92) + 10 * Math.log10(Math.min(4, count)));
                }
                was[0] = now;
                return door.levelDb();
            }));
        }
        // Boats and hulls with deadrise get hull wash plus a slam on water entry.
        if (bodyDesign.settings().purpose() == BodySettingsDesign.Purpose.BOAT
                || bodyDesign.modules().stream().anyMatch(m -> m.deadriseDeg() > 0)) {
            // Beam is the widest module's width, floored at 0.5 m. Deadrise starts at 15 degrees
            // and takes the last module with a positive deadrise.
            double beam = 0;
            double deadrise = 15;
            for (var m : bodyDesign.modules()) {
                beam = Math.max(beam, m.widthM());
                if (m.deadriseDeg() > 0) deadrise = m.deadriseDeg();
            }
            WaterNoise.Spec ws = new WaterNoise.Spec(Math.max(0.5, beam), deadrise, seed);
            WaterNoise water = new WaterNoise(ws);
            double[] wasVy = {0};
            boolean[] wasIn = {false};
            s.add(new VehicleSound.Source(id, VehicleSound.Group.DRIVING, water, false, (in, log) -> {
                boolean wet = in.inWater();
                // Speed through the water counts only horizontal motion.
                double v = Math.hypot(in.velocity().x(), in.velocity().z());
                double vy = in.velocity().y();
                // Slam when the hull enters the water falling faster than 1.5 m/s.
                if (wet && !wasIn[0] && wasVy[0] < -1.5) {
                    // Uses the vertical speed from the previous call, before entry; strength is
                    // fall speed over 6 m/s, capped at 1, so a 3 m/s fall gives 0.5.
                    water.slam(Math.min(1.0, -wasVy[0] / 6.0));
                }
                wasIn[0] = wet;
                wasVy[0] = vy;
                // The state takes horizontal speed, 0.6 of it, a value rising to 1 at 20 m/s, and
                // 1 or 0 for wet.
                WaterNoise.State st = new WaterNoise.State(v, Math.max(0, v * 0.6),
                        Math.min(1.0, v / 20.0), wet ? 1 : 0);
                water.set(st);
                log.append(String.format(Locale.ROOT, "water %.1f m/s%s", v, wet ? "" : " dry"));
                return WaterNoise.soundPowerDb(ws, st);
            }));
        }
    }

    /** Sound power level in dB from a power in watts. */
    static double db(double watts) {
        // Converts a power in watts to a level with the shared DSP helper.
        return Dsp.powerLevelDb(watts);
    }
}
