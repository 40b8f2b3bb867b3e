// Stand-in for aerocore's TransmissionPart: a gearbox's hardware -- input, two gear shafts and the output --
// with its clutch (or torque converter), the gear engaged after a shift time, or a CVT's belt ratio.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.drive.TorqueConverter;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;

/** Rotors: 0 input, 1 and 2 the gear shafts (odd and even gears on a dual clutch), 3 output. */
public class TransmissionPart extends BasePart {
    public enum Kind { MANUAL, AUTOMATIC, DUAL_CLUTCH, CVT }

    public record Spec(Kind kind, double[] ratios, double reverseRatio, double efficiency, double clutchNm,
            double synchroNm, TorqueConverter converter, double lockupNm, double shiftTimeS, double ratioRatePerS,
            double beltNm, double inputInertiaKgM2, double shaftInertiaKgM2, double outputInertiaKgM2,
            boolean transverse) {}

    /** Internal states: the engaged gear, the time left in a shift, the CVT's ratio; 3-6 kept free. */
    static final int ENGAGED = 0, SHIFT_LEFT = 1, RATIO = 2;
    private final Spec spec;

    public TransmissionPart(PartDesign design, Spec spec, MassProperties mass, List<DesignIssue> issues) {
        super(design, mass, issues);
        this.spec = spec;
    }

    public int gears() { return spec.ratios().length; }

    /** The gear the box has engaged: 0 neutral, -1 reverse, -2 park. */
    public int engaged(PartStep step) { return (int) Math.round(step.internal(ENGAGED)); }

    public boolean shifting(PartStep step) { return step.internal(SHIFT_LEFT) > 0; }

    @Override
    public List<Rotor> rotors() {
        Vec3d axis = spec.transverse() ? Vec3d.Z : Vec3d.X;
        return List.of(new Rotor(axis, spec.inputInertiaKgM2(), false), new Rotor(axis, spec.shaftInertiaKgM2(), false),
                new Rotor(axis, spec.shaftInertiaKgM2(), false), new Rotor(axis, spec.outputInertiaKgM2(), false));
    }

    @Override
    public int port(String name) {
        return switch (name) {
            case "input" -> 0;
            case "output" -> 3;
            default -> -1;
        };
    }

    @Override public List<String> inputs() { return List.of("gear", "clutch", "ratio", "lockup"); }

    @Override public int internalStates() { return 7; }

    @Override
    public double[] initialInternals() {
        double[] s = new double[7];
        s[RATIO] = spec.ratios().length > 0 ? spec.ratios()[0] : 1;
        return s;
    }

    /** Shown: the gear engaged, the shift (0 in gear, 1 changing, 2 grinding) and the ratio. */
    @Override public int shownValues() { return 3; }

    private double ratio(int gear) {
        if (gear > 0 && gear <= spec.ratios().length) return spec.ratios()[gear - 1];
        return gear == -1 ? -Math.abs(spec.reverseRatio()) : 0;
    }

    @Override
    public void loads(PartStep step) {
        double dt = step.dt();
        int want = (int) Math.round(Math.clamp(step.input("gear", 0), -2, gears()));
        int engaged = engaged(step);
        double left = Math.max(step.internal(SHIFT_LEFT) - dt, 0);
        // A manual's gear engages only once its synchroniser has brought the shaft to the gear's speed.
        boolean matched = spec.kind() != Kind.MANUAL || want == 0
                || Math.abs(step.rotorSpeed(1) - ratio(want) * step.rotorSpeed(3)) < 0.5;
        if (want != engaged) {
            // Leave the gear at once; the new one engages after the shift time.
            if (!shifting(step) && engaged != 0) left = spec.shiftTimeS();
            else if (left <= 0 && matched) engaged = want;
            if (left <= dt && matched) engaged = want;
        }
        step.setInternal(SHIFT_LEFT, want != engaged ? Math.max(left, dt) : 0);
        step.setInternal(ENGAGED, engaged);
        int shaft = spec.kind() == Kind.DUAL_CLUTCH && engaged % 2 == 0 && engaged != 0 ? 2 : 1;
        // Input to gear shaft: the clutch, or the converter with its lock-up clutch.
        if (spec.converter() != null) {
            // The pump's and turbine's torques with their slopes against their own speeds.
            double wp = step.rotorSpeed(0), wt = step.rotorSpeed(shaft), h = Math.max(1e-3, 1e-3 * Math.abs(wp));
            double pump = pump(wp, wt), turbine = turbine(wp, wt);
            step.rotorTorque(0, -pump, -(pump(wp + h, wt) - pump) / h, false);
            step.rotorTorque(shaft, turbine, (turbine(wp, wt + h) - turbine) / h, false);
            if (step.input("lockup", 0) > 0.5) Clutches.couple(step, 0, shaft, 1, spec.lockupNm(), 1);
        } else {
            double pedal = Math.clamp(step.input("clutch", 0), 0, 1);
            Clutches.couple(step, 0, shaft, 1, spec.clutchNm() * (1 - pedal), 1);
        }
        // Gear shaft to output: the engaged gear, or the CVT's belt at its moving ratio.
        double r, shift = want != engaged ? 1 : 0;
        if (spec.kind() == Kind.CVT) {
            double aim = Math.clamp(step.input("ratio", step.internal(RATIO)), minRatio(), maxRatio());
            double now = step.internal(RATIO);
            double move = spec.ratioRatePerS() * dt * now;
            r = now + Math.clamp(aim - now, -move, move);
            step.setInternal(RATIO, r);
            Clutches.couple(step, shaft, 3, r, spec.beltNm(), spec.efficiency());
        } else {
            r = ratio(engaged);
            // A manual's synchroniser works on the gear the lever selects from the moment the old one is left.
            double mesh = spec.kind() == Kind.MANUAL ? ratio(want) : r;
            if (engaged == -2) {
                // Park: the pawl holds the output still.
                step.constrain(new int[] {3}, new double[] {1}, Double.POSITIVE_INFINITY, 1);
            } else if (mesh != 0) {
                // A clutch-to-clutch box drives on the old gear through the shift. A gear meets its shaft through
                // the synchroniser (or the shift element's clutch) until their speeds agree, then is locked.
                boolean synced = Math.abs(step.rotorSpeed(shaft) - mesh * step.rotorSpeed(3)) < 0.5;
                // A manual's synchroniser matching speeds against a clutch that still drives grinds.
                if (!synced) shift = spec.kind() == Kind.MANUAL && step.input("clutch", 0) < 0.5 ? 2 : 1;
                double engage = spec.synchroNm() > 0 ? spec.synchroNm() : spec.clutchNm();
                Clutches.couple(step, shaft, 3, mesh, synced ? Double.POSITIVE_INFINITY : engage, spec.efficiency());
            }
        }
        step.show(0, engaged);
        step.show(1, shift);
        step.show(2, r);
        step.diagnostic("gear", engaged);
        step.diagnostic("ratio", r);
    }

    /** The converter's pump torque at the pump's and turbine's speeds, and the turbine's. */
    private double pump(double wp, double wt) {
        double nu = Math.abs(wp) > 1 ? Math.clamp(wt / wp, 0, 0.999) : 0;
        return spec.converter().pumpTorque(Math.abs(wp), nu) * Math.signum(wp);
    }

    private double turbine(double wp, double wt) {
        double nu = Math.abs(wp) > 1 ? Math.clamp(wt / wp, 0, 0.999) : 0;
        return spec.converter().torqueRatio(nu) * pump(wp, wt);
    }

    private double minRatio() {
        double m = Double.MAX_VALUE;
        for (double r : spec.ratios()) m = Math.min(m, r);
        return m == Double.MAX_VALUE ? 1 : m;
    }

    private double maxRatio() {
        double m = 0;
        for (double r : spec.ratios()) m = Math.max(m, r);
        return m == 0 ? 1 : m;
    }
}
