package dev.mcmod.hdfv.part.air;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * How the blades meet the mast.
 *
 * @param hubType               articulated, teetering, or hingeless
 * @param hingeOffset           flap hinge radius fraction for articulated and
 *                              hingeless hubs; read as 0 for a teetering hub
 * @param flapSpringNmPerRad    flap spring at the root, N·m per radian; N/A teetering
 * @param clockwise             the rotor's turn direction
 * @param massGivenKg           per-rotor hub mass (NaN derives it from blade mass)
 */
public record RotorHubDesign(String name, RotorHubDesign.HubType hubType,
		double hingeOffset, double flapSpringNmPerRad, boolean clockwise, double massGivenKg)
		implements EngineComponent {
	/** The codec tag. */
	public static final String TYPE = "hdfv:rotor_hub";

	/** What hub connects the blades. */
	public enum HubType {
		/** Free flapping hinges. */
		ARTICULATED,
		/** A seesaw carrying two blades. */
		TEETERING,
		/** A flexing root, the hinge materialised as bending stiffness. */
		HINGELESS
	}

	/**
	 * Checks the inputs.
	 *
	 * @param name               the component's name
	 * @param hubType            articulated, teetering, or hingeless
	 * @param hingeOffset        flap hinge radius fraction for articulated and
	 *                           hingeless hubs; read as 0 for a teetering hub
	 * @param flapSpringNmPerRad flap spring at the root, N·m per radian; N/A teetering
	 * @param clockwise          the rotor's turn direction
	 * @param massGivenKg        per-rotor hub mass (NaN derives it from blade mass)
	 */
	public RotorHubDesign {
		Objects.requireNonNull(name, "name");
		Objects.requireNonNull(hubType, "hubType");
	}

	@Override
	public String type() {
		return TYPE;
	}

	/**
	 * The hinge offset the rotor uses: 0 for a teetering hub.
	 *
	 * @return the offset as a fraction of the radius
	 */
	public double offset() {
		// A teetering hub ignores the stored offset, whatever it holds.
		return hubType == HubType.TEETERING ? 0 : hingeOffset;
	}

	/**
	 * The flap spring as stored: N/A for a teetering hub, so 0.
	 *
	 * @return the flapSpringNmPerRad value
	 */
	public double spring() {
		// Likewise, a teetering hub ignores the stored spring.
		return hubType == HubType.TEETERING ? 0 : flapSpringNmPerRad;
	}

	/**
	 * The hub checks: hinge offset and spring ranges, plus the mass record.
	 *
	 * @return the issues found
	 */
	@Override
	public List<DesignIssue> check() {
		var issues = new ArrayList<DesignIssue>();
		// The 0 to 30 % hard limit applies to every hub type, teetering included. Only articulated
		// and hingeless hubs get a typical band, and NaN fails the hard limit.
		if (!(hingeOffset >= 0) || !(hingeOffset < 0.3))
			issues.add(DesignIssue.invalid("hingeOffset", "The hinge offset must be 0 to 30 % of the radius"));
		else if (hubType == HubType.ARTICULATED)
			DesignIssue.range(issues, "hingeOffset", hingeOffset, 0.02, 0.06, "articulated rotors");
		else if (hubType == HubType.HINGELESS)
			DesignIssue.range(issues, "hingeOffset", hingeOffset, 0.08, 0.18,
					"equivalent offsets of hingeless rotors");
		// The spring must be non-negative for every type, even where spring() ignores it.
		Rules.nonnegative(issues, "flapSpringNmPerRad", flapSpringNmPerRad);
		Rules.mass(issues, massGivenKg);
		return issues;
	}

	/**
	 * The hub's mass given the blade set's: a typical fraction by type, unless written.
	 *
	 * @param bladesKg all blades' combined mass, kg
	 * @return the hub's mass, kg
	 */
	public double massKg(double bladesKg) {
		// A written mass always wins over the fraction.
		if (!Double.isNaN(massGivenKg))
			return massGivenKg;
		var fraction = switch (hubType) {
			case ARTICULATED -> 0.35;
			case TEETERING -> 0.25;
			case HINGELESS -> 0.30;
		};
		// Example: an articulated hub with 120 kg of blades is 0.35·120 = 42 kg.
		return fraction * bladesKg;
	}

	/**
	 * The written hub mass, or 0 while it is derived from the blades.
	 *
	 * @return kg
	 */
	@Override
	public double massKg() {
		// Callers needing the derived figure must use massKg(double) with the blade set's mass.
		return Double.isNaN(massGivenKg) ? 0 : massGivenKg;
	}

	/**
	 * The parameters as document fields.
	 *
	 * @return the parameters
	 */
	@Override
	public Map<String, Object> parameters() {
		// These keys must match read(). The hub type is written lower-case, and the mass goes out
		// under "massKg".
		return Fields.object("hubType", hubType.name().toLowerCase(),
				"hingeOffset", hingeOffset, "flapSpringNmPerRad", flapSpringNmPerRad,
				"clockwise", clockwise, "massKg", Rules.mass(massGivenKg));
	}

	/**
	 * Reads the hub from document fields.
	 *
	 * @param name the component's name
	 * @param f    the JSON fields
	 * @return the component read
	 */
	static RotorHubDesign read(String name, Fields f) {
		// Defaults are articulated, 4 % offset, no spring and counter-clockwise.
		return new RotorHubDesign(name,
				Rules.choice(f, "hubType", HubType.class, HubType.ARTICULATED),
				f.number("hingeOffset", 0.04),
				f.number("flapSpringNmPerRad", 0),
				f.bool("clockwise", false),
				Rules.massOr(f));
	}
}
