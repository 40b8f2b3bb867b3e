package dev.mcmod.hdfv.part.air;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The swash-plate limits and the rate damping gains.
 *
 * @param minCollectiveDeg the lowest collective stop, the pitch flown in down-collective
 * @param maxCollectiveDeg the highest collective stop
 * @param cyclicDeg        the cyclic travel
 * @param designRpm        the rotor speed the blades stress-check against
 * @param pitchDamping     per-rad/s gain feeding pitch rate against cyclic
 * @param rollDamping      per-rad/s gain feeding roll rate against cyclic
 * @param yawDamping       per-rad/s gain feeding yaw rate against collective
 */
public record RotorControlDesign(String name, double minCollectiveDeg, double maxCollectiveDeg,
		double cyclicDeg, double designRpm, double pitchDamping, double rollDamping,
		double yawDamping) implements EngineComponent {
	/** The codec tag. */
	public static final String TYPE = "hdfv:rotor_control";

	/**
	 * Checks the inputs.
	 *
	 * @param name             the component's name
	 * @param minCollectiveDeg the lowest collective stop, the pitch flown in down-collective
	 * @param maxCollectiveDeg the highest collective stop
	 * @param cyclicDeg        the cyclic travel
	 * @param designRpm        the rotor speed the blades stress-check against
	 * @param pitchDamping     per-rad/s gain feeding pitch rate against cyclic
	 * @param rollDamping      per-rad/s gain feeding roll rate against cyclic
	 * @param yawDamping       per-rad/s gain feeding yaw rate against collective
	 */
	public RotorControlDesign {
		Objects.requireNonNull(name, "name");
	}

	@Override
	public String type() {
		return TYPE;
	}

	/**
	 * The rotor control checks: collective stops, cyclic travel, design speed and
	 * damping gains.
	 *
	 * @return the issues found
	 */
	@Override
	public List<DesignIssue> check() {
		var issues = new ArrayList<DesignIssue>();
		// The negated comparisons reject NaN stops too.
		if (!(minCollectiveDeg >= -30) || !(minCollectiveDeg <= 30))
			issues.add(DesignIssue.invalid("minCollectiveDeg",
					"Collective stops must be within 30 degrees"));
		// Equal stops are allowed and fix the collective, because loads() then maps every input to
		// the same pitch.
		if (!(maxCollectiveDeg >= minCollectiveDeg) || !(maxCollectiveDeg <= 35))
			issues.add(DesignIssue.invalid("maxCollectiveDeg",
					"The upper collective stop must be above the lower, at most 35 degrees"));
		if (!(cyclicDeg >= 0) || !(cyclicDeg <= 20))
			issues.add(DesignIssue.invalid("cyclicDeg", "Cyclic travel must be 0 to 20 degrees"));
		Rules.positive(issues, "designRpm", designRpm);
		// At most one issue is added, at the first gain out of range; the loop stops there.
		for (var g : new double[] { pitchDamping, rollDamping, yawDamping })
			if (!Double.isFinite(g) || Math.abs(g) > 20) {
				issues.add(DesignIssue.invalid("pitchDamping",
						"Rate damping gains must be within 20 per rad/s"));
				break;
			}
		return issues;
	}

	@Override
	public double massKg() {
		// Controls add no mass to the rotor.
		return 0;
	}

	@Override
	public Map<String, Object> parameters() {
		return Fields.object("minCollectiveDeg", minCollectiveDeg,
				"maxCollectiveDeg", maxCollectiveDeg, "cyclicDeg", cyclicDeg,
				"designRpm", designRpm, "pitchDamping", pitchDamping,
				"rollDamping", rollDamping, "yawDamping", yawDamping);
	}

	/**
	 * Reads the controls from document fields.
	 *
	 * @param name the component's name
	 * @param f    the JSON fields
	 * @return the component read
	 */
	static RotorControlDesign read(String name, Fields f) {
		// Defaults are 0 to 16° collective, 8° cyclic, 300 rpm and no rate damping.
		return new RotorControlDesign(name,
				f.number("minCollectiveDeg", 0),
				f.number("maxCollectiveDeg", 16),
				f.number("cyclicDeg", 8),
				f.number("designRpm", 300),
				f.number("pitchDamping", 0),
				f.number("rollDamping", 0),
				f.number("yawDamping", 0));
	}
}
