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
        // A part-time case takes its mode: 0 two-wheel high, 1 four-wheel high, 2 four-wheel low.
        double mode = spec.kind() == Kind.PART_TIME ? Math.round(step.input("mode", 0)) : 0;
        boolean low = (mode == 2 || step.input("range", 0) > 0.5) && spec.lowRatio() > 1;
        double range = low ? spec.lowRatio() : 1;
        double big = Double.POSITIVE_INFINITY;
        Clutches.couple(step, 0, 1, range, big, spec.efficiency());
        int primary = spec.frontPrimary() ? 2 : 3, secondary = spec.frontPrimary() ? 3 : 2;
        boolean locked = mode >= 1 || spec.lockable() && step.input("lock", 0) > 0.5;
        step.show(0, low ? 1 : 0);
        step.show(1, locked ? 1 : 0);
        double wf = step.rotorSpeed(2), wr = step.rotorSpeed(3);
        switch (spec.kind()) {
            case PART_TIME -> {
                Clutches.couple(step, 1, primary, 1, big, 1);
                if (locked) Clutches.couple(step, 1, secondary, 1, big, 1);
            }
            case FULL_TIME -> {
                // The centre differential: the carrier turns at the outputs' speeds weighted by the front's share
                // of its torque; a Torsen bias or viscous unit, or the lock, resists the outputs' difference.
                double share = spec.frontShare();
                double t = step.constrain(new int[] {1, 2, 3}, new double[] {1, -share, share - 1}, big, 1);
                double holds = locked ? big : spec.centre() == Centre.TORSEN
                        ? (spec.biasRatio() - 1) / (spec.biasRatio() + 1) * Math.abs(t) : 0;
                Clutches.couple(step, 2, 3, 1, holds, 1);
                if (!locked && spec.centre() == Centre.VISCOUS) {
                    double resist = spec.viscousNmsPerRad() * (wf - wr);
                    step.rotorTorque(2, -resist, -spec.viscousNmsPerRad(), false);
                    step.rotorTorque(3, resist, -spec.viscousNmsPerRad(), false);
                }
            }
            case ON_DEMAND -> {
                Clutches.couple(step, 1, primary, 1, big, 1);
                // The coupling's torque grows with the primary axle's slip over the secondary, plus the preload.
                double slip = step.rotorSpeed(primary) - step.rotorSpeed(secondary);
                double t = Math.clamp(spec.couplingNmsPerRad() * slip
                        + step.input("couple", 0) * spec.couplingMaxNm() * Math.signum(step.rotorSpeed(1)),
                        -spec.couplingMaxNm(), spec.couplingMaxNm());
                if (locked) Clutches.couple(step, primary, secondary, 1, big, 1);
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
