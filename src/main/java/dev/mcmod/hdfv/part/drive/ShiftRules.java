package dev.mcmod.hdfv.part.drive;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartAfter;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;
import dev.mcmod.aerocore.api.vehicle.part.TransferPart;
import dev.mcmod.aerocore.api.vehicle.part.TransmissionPart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The control rules on the drive parts: the gear commands, the clutch command of the manual, the lock-up
 * signal of the automatic and the CVT, the launch and preselection of the dual-clutch, and the coupling
 * command of an on-demand transfer case. They are handed to the wrapped part as overridden inputs.
 */
public final class ShiftRules {
    /** Internal states the automatic gearbox rules add. */
    static final int MEMORY = 4;
    /** The slip below which a clutch counts as caught (rad/s). */
    static final double CAUGHT = 8.0;
    /** Internal states the manual's clutch rule adds. */
    static final int CLUTCH_MEMORY = 2;
    /** Time from open to fully closed clutch (s). */
    public static final double CLUTCH_IN_S = 0.25;

    private ShiftRules() {
    }

    /** A part with a control rule on its inputs; everything else passes through untouched. */
    private abstract static class Ruled implements Part {
        final PartDesign owner;
        final Part inner;
        final int memory;
        final int shown;

        /**
         * memory is how many internal states the rule adds, shown how many shown values; both are
         * 0 for a plain pass-through.
         */
        Ruled(PartDesign owner, Part inner, int memory, int shown) {
            this.owner = owner;
            this.inner = inner;
            this.memory = memory;
            this.shown = shown;
        }

        @Override
        public PartDesign design() {
            return owner;
        }

        @Override
        public MassProperties mass() {
            return inner.mass();
        }

        @Override
        public List<CollisionSphere> collision() {
            return inner.collision();
        }

        @Override
        public List<DesignIssue> issues() {
            return inner.issues();
        }

        @Override
        public List<Rotor> rotors() {
            return inner.rotors();
        }

        @Override
        public List<Link> links() {
            return inner.links();
        }

        @Override
        public int port(String name) {
            return inner.port(name);
        }

        @Override
        public int internalStates() {
            // The rule's extra states are added to the wrapped part's count; initialInternals
            // sizes itself from this sum.
            return inner.internalStates() + memory;
        }

        @Override
        public double[] initialInternals() {
            // The padded slots start at 0.0, so a rule starts with gear 0, a zero timer, no caught
            // clutch and zero engagement.
            return Arrays.copyOf(inner.initialInternals(), internalStates());
        }

        @Override
        public int shownValues() {
            return inner.shownValues() + shown;
        }

        @Override
        public void after(PartAfter step) {
            inner.after(step);
        }

        @Override
        public void warmUp() {
            inner.warmUp();
        }
    }

    /** The gearbox with its shift rule. */
    static Part gearbox(GearboxDesign design, TransmissionPart box) {
        // The manual keeps the box's own inputs and adds two; the other kinds replace the input
        // list outright.
        if (design.kind() == Gearboxes.Kind.MANUAL) {
            return new Ruled(design, box, CLUTCH_MEMORY, 1) {
                @Override
                public List<String> inputs() {
                    List<String> in = new ArrayList<>(box.inputs());
                    in.addAll(List.of("auto_clutch", "throttle"));
                    return in;
                }

                @Override
                public void loads(PartStep step) {
                    // Only with auto_clutch above 0.5 does the rule override the clutch; otherwise
                    // the driver's clutch input reaches the box unchanged.
                    if (step.input("auto_clutch", 0) > 0.5) {
                        autoClutch(design, box, step);
                    }
                    // The overrides must be set before the wrapped part's loads, which reads them
                    // as its inputs.
                    box.loads(step);
                    step.show(3, Math.round(step.input("gear", 0)));
                }
            };
        }
        return new Ruled(design, box, MEMORY, 1) {
            @Override
            public List<String> inputs() {
                return switch (design.kind()) {
                    case AUTOMATIC -> List.of("selector", "shift", "throttle");
                    case DUAL_CLUTCH -> List.of("selector", "shift", "throttle", "brake");
                    // The default branch covers the CVT, which takes no shift or brake input.
                    default -> List.of("selector", "throttle");
                };
            }

            @Override
            public void loads(PartStep step) {
                // The selector defaults to 1 and is rounded into -2..2; 2 is the hand-shift mode.
                int sel = (int) Math.round(Math.clamp(step.input("selector", 1), -2, 2));
                double throttle = Math.clamp(step.input("throttle", 0), 0, 1);
                if (design.kind() == Gearboxes.Kind.CVT) {
                    cvt(design, box, step, sel, throttle);
                } else {
                    stepped(design, box, step, sel, throttle);
                }
                step.show(3, sel);
                box.loads(step);
            }
        };
    }

    /** Engine speed in rev/min at an output speed in the gear. */
    private static double rpm(GearboxDesign d, double outputRadPerS, int gear) {
        double[] r = d.ratios();
        // gear must be 1..forwardGears, since ratios is indexed from gear 1. At 100 rad/s output
        // and ratio 3: 100 * 3 * 60 / 2π ≈ 2865 rev/min.
        return Math.abs(outputRadPerS) * r[gear - 1] * 60.0 / (2.0 * Math.PI);
    }

    /** Index of the rules' first internal state. */
    private static final int CLOCK = 7;

    /** The stepped box: shift decisions plus the automatic's lock-up or the dual-clutch's launch and preselection. */
    private static void stepped(GearboxDesign d, TransmissionPart box, PartStep step,
            int sel, double throttle) {
        // States from s0: the engaged gear, the time in it, the previous shift input, and the
        // launch's caught flag at s0+3. The manual's clutch rule uses s0 and s0+1 for other
        // values; no box runs both rules.
        int s0 = CLOCK;
        int n = d.forwardGears();
        ShiftScheduleDesign s = d.control();
        int gear = (int) step.internal(s0);
        int next = gear;
        double since = step.internal(s0 + 1) + step.dt();
        double lastShift = step.internal(s0 + 2);
        double shift = step.input("shift", 0);
        boolean shifting = box.shifting(step);
        // The output speed is taken from the box's last rotor.
        double out = step.rotorSpeed(box.rotors().size() - 1);
        switch (sel) {
            case 0 -> next = 0;
            case -1 -> next = -1;
            case -2 -> next = -2;
            default -> {
                // Leaving neutral or reverse for a forward mode goes to first; the gear change
                // then resets the hold timer.
                if (next < 1) {
                    next = 1;
                }
                if (sel == 2) {
                    // Compared with the previous step's input, so a held paddle shifts only once.
                    if (shift > 0.5 && lastShift <= 0.5 && next < n) {
                        next++;
                    } else if (shift < -0.5 && lastShift >= -0.5 && next > 1
                            && rpm(d, out, next - 1) < s.upFullRpm()) {
                        next--;
                    } else if (next > 1 && since > ShiftScheduleDesign.HOLD && !shifting
                            && rpm(d, out, next) < 0.8 * s.downLightRpm()) {
                        // Even in hand-shift mode, drop a gear when the engine falls well below the
                        // light-throttle down-shift speed.
                        next--;
                    }
                } else if (since > ShiftScheduleDesign.HOLD && !shifting) {
                    // Thresholds follow the throttle. Automatic shifts wait HOLD seconds in a gear
                    // and never start while a change is in progress.
                    double up = s.upRpm(throttle);
                    double down = s.downRpm(throttle);
                    if (next < n && rpm(d, out, next) > up) {
                        next++;
                    } else if (next > 1 && rpm(d, out, next) < down
                            && rpm(d, out, next - 1) < up) {
                        // Down only if the lower gear stays below the up-shift speed, so the box
                        // does not shift straight back up.
                        next--;
                    } else if (throttle > 0.95 && next > 1
                            && rpm(d, out, next - 1) < 0.9 * s.upFullRpm()) {
                        // Kickdown: one gear down at nearly full throttle, where the lower gear
                        // leaves room below the full-throttle up-shift.
                        next--;
                    }
                }
            }
        }
        // Any change of gear, including one made by the selector, restarts the hold timer.
        if (next != gear) {
            since = 0;
        }
        step.override("gear", next);
        if (d.kind() == Gearboxes.Kind.AUTOMATIC) {
            // rpm's gear index must not fall below 1. Lock-up also needs a full second in gear,
            // longer than HOLD, and drops out above 0.85 throttle.
            boolean lock = next >= s.lockupGear() && rpm(d, out, Math.max(next, 1)) > s.lockupRpm()
                    && !shifting && since > 1.0 && throttle < 0.85;
            step.override("lockup", lock ? 1.0 : 0.0);
        } else {
            launch(d, step, next, throttle);
            // The dual-clutch's preselection: the gear expected next, up under throttle or from first,
            // otherwise down.
            int pre = next >= 1
                    ? ((throttle > 0.05 || next == 1) ? next + 1 : next - 1) : 1;
            // On a 7-gear box in seventh under throttle, 8 becomes 6.
            if (pre > n) {
                pre = n - 1;
            }
            // Neutral and reverse give 1 here. On a one-gear box, 2 becomes 0 above, then 2 again
            // here, and the min below leaves 1.
            if (pre < 1 || pre == next) {
                pre = next == 1 ? 2 : 1;
            }
            step.override("preselect", Math.min(pre, n));
        }
        step.setInternal(s0, next);
        // The time in gear is capped so the stored value stays bounded.
        step.setInternal(s0 + 1, Math.min(since, 1000));
        step.setInternal(s0 + 2, shift);
    }

    /** The manual's automatic clutch: opens in neutral or while the lever differs from the engaged gear,
     * closes once the slip is caught. The driver's pedal can still open it further. */
    private static void autoClutch(GearboxDesign d, TransmissionPart box, PartStep step) {
        ShiftScheduleDesign s = d.control();
        int s0 = CLOCK;
        // The lever is rounded and clamped to -1..gears, so -2 is never seen here.
        int lever = (int) Math.round(Math.clamp(step.input("gear", 0), -1, box.gears()));
        int engaged = box.engaged(step);
        boolean held = step.internal(s0) > 0.5;
        double in = step.internal(s0 + 1);
        double engine = step.rotorSpeed(0) * 60.0 / (2.0 * Math.PI);
        double idle = s.idleRpm();
        double throttle = Math.clamp(step.input("throttle", 0), 0, 1);
        double command;
        // Zeroing the stored engagement makes the clutch open fully on this very step.
        if (lever == 0) {
            held = false;
            command = 0;
            in = 0;
        } else if (lever != engaged) {
            held = false;
            command = 0;
            in = 0;
        } else {
            double slip = Math.abs(step.rotorSpeed(0) - step.rotorSpeed(1));
            // Caught above 0.9 of idle but released only below 0.85, so the flag does not flicker
            // near the threshold.
            if (held && engine < 0.85 * idle) {
                held = false;
            }
            if (!held && slip < CAUGHT && engine > 0.9 * idle) {
                held = true;
            }
            if (held) {
                command = 1;
            } else if (engine < 0.9 * idle) {
                command = 0;
            } else {
                // Engagement grows as the engine climbs from idle toward the throttle's launch target.
                double target = idle + throttle * (s.launchRpm() - idle);
                // With idle 800, launch 2200 and throttle 0.5, the target is 1500. At 1150 rev/min
                // x = 0.5 and the command is 0.25. The floor of 100 rev/min avoids dividing by
                // zero at closed throttle.
                double x = Math.clamp((engine - idle)
                        / Math.max(target - idle, 100.0), 0.0, 1.0);
                command = x * x;
            }
        }
        // Opens at once, closes no faster than CLUTCH_IN_S allows.
        in = command < in ? command : Math.min(command, in + step.dt() / CLUTCH_IN_S);
        // The override is an opening, 1 minus the engagement. The larger of it and the pedal wins.
        step.override("clutch", Math.max(Math.clamp(step.input("clutch", 0), 0, 1), 1.0 - in));
        step.setInternal(s0, held ? 1.0 : 0.0);
        step.setInternal(s0 + 1, in);
    }

    /** The dual-clutch's launch control: modulates the clutch of the shaft carrying the selected gear until
     * its slip is caught. */
    private static void launch(GearboxDesign d, PartStep step, int gear, double throttle) {
        ShiftScheduleDesign s = d.control();
        int s0 = CLOCK;
        double engine = step.rotorSpeed(0) * 60.0 / (2.0 * Math.PI);
        double idle = s.idleRpm();
        // Odd forward gears on shaft 1, even gears and reverse on shaft 2, none at 0 or -2.
        int shaft = (gear == 0 || gear == -2) ? 0
                : (gear >= 0 && gear % 2 != 0) ? 1 : 2;
        boolean held = step.internal(s0 + 3) > 0.5;
        // With no shaft the slip is infinite, so the clutch is never caught.
        double slip = shaft == 0 ? Double.POSITIVE_INFINITY
                : Math.abs(step.rotorSpeed(0) - step.rotorSpeed(shaft));
        if (held && (engine < 0.85 * idle || shaft == 0)) {
            held = false;
        }
        if (!held && shaft != 0 && slip < CAUGHT && engine > 0.9 * idle) {
            held = true;
        }
        double command;
        if (held) {
            command = 1;
        } else if (engine < 0.9 * idle) {
            command = 0;
        } else {
            // A creep share plus a quadratic rise as the engine climbs toward the launch target;
            // no creep while braking at closed throttle.
            double target = idle + throttle * (s.launchRpm() - idle);
            double x = Math.clamp((engine - idle) / Math.max(target - idle, 100.0), 0, 1);
            boolean braking = step.input("brake", 0) > 0.1 && throttle < 0.02;
            // With a creep share of 0.04 the clutch engages 0.04 at the engine's idle, or 0 when
            // braking at closed throttle. It then rises to 1 at the target.
            command = (braking ? 0 : s.creepShare()) + (1.0 - s.creepShare()) * x * x;
        }
        step.override("clutch", command);
        step.setInternal(s0 + 3, held ? 1.0 : 0.0);
    }

    /** The CVT: throttle's target engine speed mapped to the ratio, lock-up in drive. */
    private static void cvt(GearboxDesign d, TransmissionPart box, PartStep step,
            int sel, double throttle) {
        CvtControlDesign c = d.cvtControl();
        double low = d.variator().lowRatio();
        double high = d.variator().highRatio();
        // Hand-shift mode drives the CVT like plain drive.
        int mode = sel == 2 ? 1 : sel;
        double out = Math.abs(step.rotorSpeed(box.rotors().size() - 1));
        double aim = low;
        double engine = Math.abs(step.rotorSpeed(0));
        double turbineSpeed = Math.abs(step.rotorSpeed(1));
        // nu: the converter's speed ratio, turbine over engine.
        double nu = engine > 1.0 ? Math.clamp(turbineSpeed / engine, 0.3, 1.0) : 1.0;
        // At standstill, or outside drive, the aim stays at the low ratio.
        if (mode == 1 && out > 0.001) {
            // The ratio that puts the engine on its target speed, allowing for the converter's slip.
            double omega = c.targetRpm(throttle) * 2.0 * Math.PI / 60.0;
            // Math.clamp throws if high exceeds low. A 2000 rev/min target is 209.4 rad/s; with nu
            // 0.9 and output 100 rad/s the aim is 1.88 before the clamp.
            aim = Math.clamp(omega * nu / out, high, low);
        }
        double turbine = turbineSpeed * 60.0 / (2.0 * Math.PI);
        // The CVT's lock-up is judged on the turbine speed, not the engine's.
        boolean lock = mode == 1 && turbine > c.lockupRpm() && throttle < 0.85;
        step.override("gear", mode);
        step.override("ratio", aim);
        step.override("lockup", lock ? 1.0 : 0.0);
    }

    /** The transfer case; the on-demand kind gets its coupling preload rule. */
    static Part transfer(TransferCaseDesign design, TransferPart inner) {
        // Other kinds pass straight through, with no added states or shown values.
        if (design.kind() != TransferPart.Kind.ON_DEMAND) {
            return new Ruled(design, inner, 0, 0) {
                @Override
                public List<String> inputs() {
                    return inner.inputs();
                }

                @Override
                public void loads(PartStep step) {
                    inner.loads(step);
                }
            };
        }
        return new Ruled(design, inner, 0, 0) {
            @Override
            public List<String> inputs() {
                return design.lowRatio() > 1.0 ? List.of("range", "throttle") : List.of("throttle");
            }

            @Override
            public void loads(PartStep step) {
                double throttle = Math.clamp(step.input("throttle", 0), 0, 1);
                double prop = Math.abs(step.rotorSpeed(design.frontPrimary() ? 2 : 3))
                        * 60.0 / (2.0 * Math.PI);
                // The on-demand electronics: pre-load the coupling below the threshold speed, according
                // to the throttle.
                double couple = prop < design.preloadBelowRpm() ? design.preloadShare() * throttle : 0;
                // Set before the inner loads, which reads it as its input.
                step.override("couple", couple);
                inner.loads(step);
            }
        };
    }
}
