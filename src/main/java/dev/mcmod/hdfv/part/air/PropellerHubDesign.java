package dev.mcmod.hdfv.part.air;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The hub: the blade-angle range the propeller can reach, and whether a constant-speed
 * governor is moving it. A fixed-pitch hub is a degenerate range ({@code coarse = fine}).
 */
public record PropellerHubDesign(String name, double fineDeg, double coarseDeg, Governor governor,
        double minRpm, double maxRpm, double massGivenKg) implements EngineComponent {
    /** Registry id. */
    public static final String TYPE = "hdfv:propeller_hub";
    /** The governor's blade-angle rate at full error, deg/s. */
    public static final double GOVERNOR_RATE = 15;
    /** The speed error the servo moves at full rate, as a fraction of target. */
    public static final double GOVERNOR_FULL_ERROR = 0.05;

    /** What moves the blades. */
    public enum Governor {
        /** Fixed pitch. */
        NONE,
        /** Moves the blades to hold a set speed. */
        CONSTANT_SPEED
    }

    public PropellerHubDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(governor, "governor");
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** Whether the blade angle can move at all. */
    public boolean variable() {
        // Strictly greater: equal stops are fixed pitch.
        return coarseDeg > fineDeg;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        if (!(fineDeg >= -30) || !(fineDeg <= 30))
            issues.add(DesignIssue.invalid("fineDeg", "The fine stop must be within 30 degrees"));
        // Together with the fine-stop rule, the usable range is -30 to 60 degrees, with coarse
        // never below fine.
        if (!(coarseDeg >= fineDeg) || !(coarseDeg <= 60))
            issues.add(DesignIssue.invalid("coarseDeg", "The coarse stop must be at or above the fine one, at most 60 degrees"));
        // Only a governed hub needs a speed range that turns, has a positive floor and is not
        // inverted.
        if (governor == Governor.CONSTANT_SPEED) {
            if (!variable())
                issues.add(DesignIssue.invalid("governor", "A constant-speed governor needs blades that turn (coarse above fine)"));
            Rules.positive(issues, "minRpm", minRpm);
            if (!(maxRpm >= minRpm))
                issues.add(DesignIssue.invalid("maxRpm", "The highest governed speed must be at least the lowest"));
        }
        // Every hub needs a rated speed, since the tip Mach and root stress use it even at fixed
        // pitch.
        if (!(maxRpm > 0))
            issues.add(DesignIssue.invalid("maxRpm", "The rated speed must be positive"));
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    /** The hub's mass given the blades', kg — a fraction of the blades' unless given. */
    public double massKg(double bladesKg) {
        // For example, 20 kg of blades gives a 12 kg variable hub or a 3 kg fixed hub.
        return Double.isNaN(massGivenKg) ? (variable() ? 0.6 : 0.15) * bladesKg : massGivenKg;
    }

    @Override
    public double massKg() {
        // Without a given mass the hub's share is charged from the blades' mass.
        return Double.isNaN(massGivenKg) ? 0 : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("fineDeg", fineDeg, "coarseDeg", coarseDeg,
                "governor", governor.name().toLowerCase(), "minRpm", minRpm, "maxRpm", maxRpm,
                "massKg", Rules.mass(massGivenKg));
    }

    /** Decode: {@code fineDeg?, coarseDeg?, governor?, minRpm?, maxRpm?, massKg?}. */
    static PropellerHubDesign read(String name, Fields f) {
        // The defaults give a fixed-pitch hub at 0 degrees with no governor, rated at 2700 rpm.
        return new PropellerHubDesign(name, f.number("fineDeg", 0), f.number("coarseDeg", 0),
                Rules.choice(f, "governor", Governor.class, Governor.NONE), f.number("minRpm", 1800),
                f.number("maxRpm", 2700), Rules.massOr(f));
    }
}
