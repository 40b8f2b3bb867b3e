package dev.mcmod.hdfv.manufacture;

import dev.mcmod.aerocore.api.power.ElectricMachine;

import java.util.List;

/**
 * A CNC machine's configuration: an optional rotary table and its tilting trunnion, or a turning
 * spindle with an optional sub-spindle, up to two turrets and a turret Y axis. It decides which
 * operations the machine can run, how many setups a part needs, and the machine's rated power draw.
 */
public record CncConfig(boolean rotaryTable, boolean tilt, boolean turningSpindle, boolean subSpindle,
                        int turrets, boolean turretY) {

    public static final CncConfig VMC_3         = new CncConfig(false, false, false, false, 0, false);
    public static final CncConfig VMC_4         = new CncConfig(true,  false, false, false, 0, false);
    public static final CncConfig VMC_5         = new CncConfig(true,  true,  false, false, 0, false);
    public static final CncConfig MILL_TURN_5   = new CncConfig(false, true,  true,  false, 0, false);
    public static final CncConfig MILL_TURN_9   = new CncConfig(false, true,  true,  true,  1, false);
    public static final CncConfig MILL_TURN_12  = new CncConfig(false, true,  true,  true,  2, true);

    /** The preset machines. */
    public static final List<CncConfig> PRESETS = List.of(VMC_3, VMC_4, VMC_5, MILL_TURN_5, MILL_TURN_9, MILL_TURN_12);

    public static final double SPINDLE_W = 22_000;
    public static final double SUB_SPINDLE_W = 11_000;
    public static final double TURRET_W = 5_500;
    public static final double ROTARY_W = 1_500;
    /** Fixed base draw. */
    public static final double BASE_W = 2_000;
    /** Added base draw per axis. */
    public static final double BASE_PER_AXIS_W = 500;

    /**
     * These rules keep the rotary table and the turning spindle exclusive but allow a tilt on
     * either, so MILL_TURN_5 tilts without a rotary table.
     */
    public CncConfig {
        if (rotaryTable && turningSpindle) throw new IllegalArgumentException(
                "A mill-turn's spindle is its rotary axis: no rotary table");
        if (!turningSpindle && (subSpindle || turrets > 0 || turretY)) throw new IllegalArgumentException(
                "Sub-spindles and turrets go on a mill-turn");
        if (tilt && !turningSpindle && !rotaryTable) throw new IllegalArgumentException(
                "A trunnion tilts the rotary table");
        if (turrets < 0 || turrets > 2) throw new IllegalArgumentException("At most two turrets");
        if (turretY && turrets == 0) throw new IllegalArgumentException("A Y axis needs a turret");
    }

    /** The axis total: X, Y, Z, then the rotary, spindle and turret axes. */
    public int axes() {
        // A sub-spindle and each turret count as two axes. For MILL_TURN_12: 3 + tilt 1 + spindle
        // 1 + sub 2 + 2 × 2 turrets + Y 1 = 12, and the preset names follow this count.
        return 3 + (rotaryTable ? 1 : 0) + (tilt ? 1 : 0) + (turningSpindle ? 1 : 0)
                + (subSpindle ? 2 : 0) + 2 * turrets + (turretY ? 1 : 0);
    }

    /** How many axes work at once: linear, plus the rotary axis of a rotary table or mill-turn,
     *  plus a trunnion's tilt. */
    public int simultaneous() {
        // This is never more than five, because turrets and the sub-spindle add axes but not
        // simultaneous ones.
        return 3 + (rotaryTable || turningSpindle ? 1 : 0) + (tilt ? 1 : 0);
    }

    public boolean can(Operation op) {
        if (!op.process().cutting() || !Station.CNC.can(op)) return false;
        if (op.axes() > simultaneous()) return false;
        // Bit 0x40 marks work around the part; the low six bits are single faces.
        boolean around = (op.faces() & 0x40) != 0;
        if (op.process() == Process.TURN || (around && op.process() == Process.GRIND)) return turningSpindle;
        // Work around the part needs a rotary axis.
        if (around) return turningSpindle || rotaryTable;
        return true;
    }

    /** Setups needed to reach the given faces. */
    public int setups(int faces) {
        faces &= 0x7f;
        if (faces == 0) return 0;
        boolean around = (faces & 0x40) != 0;
        int n;
        if (turningSpindle) {
            // Face 8 takes the sub-spindle when there is one, otherwise a re-clamp.
            n = (faces & ~8) != 0 ? 1 : 0;
            // With a sub-spindle, face 8 adds a setup only when it is the sole face; without one
            // it always adds a setup. Faces 0x09 need 2 setups, or 1 with a sub-spindle.
            if ((faces & 8) != 0)
                n += subSpindle ? (n == 0 ? 1 : 0) : 1;
        } else if (rotaryTable) {
            // Faces 0x33 and the around-wall share one clamp; faces 0x0c each take their own.
            n = ((faces & 0b11_0011) != 0 || around ? 1 : 0)
                    + Integer.bitCount(faces & 0b00_1100);
            // A trunnion reaches everything but face 2 from one clamp.
            if (tilt) n = Math.min(n, ((faces & ~0b00_0010) != 0 ? 1 : 0) + ((faces & 0b00_0010) != 0 ? 1 : 0));
        } else {
            // On a three-axis machine each face takes its own setup, and work around the part adds
            // four more, so faces 0x41 need 5.
            n = Integer.bitCount(faces & 0x3f) + (around ? 4 : 0);
        }
        // Any requested face needs at least one setup.
        return Math.max(n, 1);
    }

    /** Parts per cycle: 40% more per turret, 20% more with a sub-spindle. */
    public double parallel() {
        // For MILL_TURN_12: 1 + 0.8 + 0.2 = 2.0.
        return 1 + 0.4 * turrets + (subSpindle ? 0.2 : 0);
    }

    /** Rated spindle output, W. */
    public double spindleW() {
        return SPINDLE_W;
    }

    /** Base draw beyond the motors: a fixed share plus one per axis. */
    public double baseW() {
        return BASE_W + BASE_PER_AXIS_W * axes();
    }

    /** Rated input draw: every motor at its input for rated output, plus the base draw. */
    public double ratedW() {
        // Every configuration has a spindle. The rotary table and the trunnion are each sized as a
        // ROTARY_W motor.
        double w = input(SPINDLE_W) + baseW();
        if (subSpindle) w += input(SUB_SPINDLE_W);
        w += turrets * input(TURRET_W);
        if (rotaryTable) w += input(ROTARY_W);
        if (tilt) w += input(ROTARY_W);
        return w;
    }

    /** What a shaft output asks of a sized motor. */
    static double input(double outputW) {
        return ElectricMachine.of(outputW).inputForOutput(outputW);
    }

    /** The preset machines by their ids; other configurations key by axis count. */
    public String id() {
        // equals compares record components, so any configuration equal to a preset gets that
        // preset's id. Non-presets with the same axis count share an id: a mill-turn with one
        // turret and one with only a sub-spindle are both cnc_6.
        if (this.equals(VMC_3)) return "vmc_3";
        if (this.equals(VMC_4)) return "vmc_4";
        if (this.equals(VMC_5)) return "vmc_5";
        if (this.equals(MILL_TURN_5)) return "mill_turn_5";
        if (this.equals(MILL_TURN_9)) return "mill_turn_9";
        if (this.equals(MILL_TURN_12)) return "mill_turn_12";
        return "cnc_" + axes();
    }
}
