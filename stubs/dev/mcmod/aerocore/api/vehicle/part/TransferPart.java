// Stand-in for aerocore's TransferPart: a transfer case -- input, its range gear, front and rear outputs --
// part-time (rear only unless locked), full-time through a centre differential, or an on-demand coupling.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;

/** Rotors: 0 input, 1 the range gear's output (the carrier), 2 front, 3 rear. */
public class TransferPart extends BasePart {
    public enum Kind { PART_TIME, FULL_TIME, ON_DEMAND }

    public enum Centre { OPEN, TORSEN, VISCOUS }

    public record Spec(Kind kind, double lowRatio, double efficiency, double frontShare, Centre centre,
            double biasRatio, double viscousNmsPerRad, boolean lockable, double couplingNmsPerRad,
            double couplingMaxNm, boolean frontPrimary, double inputInertiaKgM2, double frontInertiaKgM2,
            double rearInertiaKgM2, boolean transverse) {}

    private final Spec spec;

    public TransferPart(PartDesign design, Spec spec, MassProperties mass, List<DesignIssue> issues) {
        super(design, mass, issues);
        this.spec = spec;
    }

    @Override
    public List<Rotor> rotors() {
        return List.of(new Rotor(Vec3d.X, spec.inputInertiaKgM2(), false), new Rotor(Vec3d.X, spec.inputInertiaKgM2(), false),
                new Rotor(Vec3d.X, spec.frontInertiaKgM2(), false), new Rotor(Vec3d.X, spec.rearInertiaKgM2(), false));
    }

    @Override
    public int port(String name) {
        return switch (name) {
            case "input" -> 0;
            case "front" -> 2;
            case "rear" -> 3;
            default -> -1;
        };
    }

    @Override public List<String> inputs() { return List.of("mode", "range", "lock", "couple"); }

    /** Shown: 0 the low range engaged, 1 the secondary axle locked to the primary (part-time 4WD or the lock). */
    @Override public int shownValues() { return 2; }

    @Override
    public void loads(PartStep step) {
        double in = spec.inputInertiaKgM2(), f = spec.frontInertiaKgM2(), r = spec.rearInertiaKgM2();
        // A part-time case takes its mode: 0 two-wheel high, 1 four-wheel high, 2 four-wheel low.
        double mode = spec.kind() == Kind.PART_TIME ? Math.round(step.input("mode", 0)) : 0;
        boolean low = (mode == 2 || step.input("range", 0) > 0.5) && spec.lowRatio() > 1;
        double range = low ? spec.lowRatio() : 1;
        double big = Double.MAX_VALUE;
        Clutches.couple(step, 0, 1, range, big, spec.efficiency(), in, in);
        int primary = spec.frontPrimary() ? 2 : 3, secondary = spec.frontPrimary() ? 3 : 2;
        boolean locked = mode >= 1 || spec.lockable() && step.input("lock", 0) > 0.5;
        step.show(0, low ? 1 : 0);
        step.show(1, locked ? 1 : 0);
        double wf = step.rotorSpeed(2), wr = step.rotorSpeed(3);
        switch (spec.kind()) {
            case PART_TIME -> {
                Clutches.couple(step, 1, primary, 1, big, 1, in, spec.frontPrimary() ? f : r);
                if (locked) Clutches.couple(step, 1, secondary, 1, big, 1, in, spec.frontPrimary() ? r : f);
            }
            case FULL_TIME -> {
                // The centre differential: the carrier drives both outputs, splitting its torque by frontShare;
                // a Torsen bias or viscous unit, or the lock, resists the outputs' difference.
                double t = Clutches.couple(step, 1, 3, 1, big, 1, in, r + f);
                step.rotorTorque(3, -t * spec.frontShare(), 0, false);
                step.rotorTorque(2, t * spec.frontShare(), 0, false);
                double diff = wf - wr;
                double resist = switch (spec.centre()) {
                    case OPEN -> 0;
                    case VISCOUS -> spec.viscousNmsPerRad() * diff;
                    case TORSEN -> Math.clamp((spec.biasRatio() - 1) * Math.abs(t) * Math.signum(diff),
                            -Math.abs(diff) * 1e3, Math.abs(diff) * 1e3);
                };
                if (locked) resist = Clutches.couple(step, 2, 3, 1, big, 1, f, r);
                else {
                    step.rotorTorque(2, -resist, -spec.viscousNmsPerRad(), false);
                    step.rotorTorque(3, resist, -spec.viscousNmsPerRad(), false);
                }
            }
            case ON_DEMAND -> {
                Clutches.couple(step, 1, primary, 1, big, 1, in, spec.frontPrimary() ? f : r);
                // The coupling's torque grows with the primary axle's slip over the secondary, plus the preload.
                double slip = step.rotorSpeed(primary) - step.rotorSpeed(secondary);
                double t = Math.clamp(spec.couplingNmsPerRad() * slip
                        + step.input("couple", 0) * spec.couplingMaxNm() * Math.signum(step.rotorSpeed(1)),
                        -spec.couplingMaxNm(), spec.couplingMaxNm());
                if (locked) Clutches.couple(step, primary, secondary, 1, big, 1, spec.frontPrimary() ? f : r,
                        spec.frontPrimary() ? r : f);
                else {
                    step.rotorTorque(primary, -t, -spec.couplingNmsPerRad(), false);
                    step.rotorTorque(secondary, t, -spec.couplingNmsPerRad(), false);
                }
            }
        }
        step.diagnostic("frontRadPerS", wf);
        step.diagnostic("rearRadPerS", wr);
    }
}
