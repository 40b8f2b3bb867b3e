package dev.mcmod.hdfv.part.air;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.part.engine.EngineComponent;
import dev.mcmod.hdfv.part.engine.EngineMaterial;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The blades: a straight, uniformly twisted blade shaped by its root and tip chords
 * and thicknesses.
 *
 * @param blades        how many blades the hub carries
 * @param radiusM       rotor radius, R
 * @param rootCutout    where the blade starts as a fraction of the radius; the inboard
 *                      stub keeps no lift
 * @param rootChordM    chord at the root
 * @param tipChordM     chord at the tip
 * @param twistDeg      geometric twist from root to tip, negative to unload the tips
 * @param rootThickness root t/c
 * @param tipThickness  tip t/c
 * @param material      the base material
 * @param fill          the fraction of the section the base material accounts for
 * @param massGivenKg   one blade set's mass (NaN estimates it from the volume)
 */
public record RotorBladeDesign(String name, int blades, double radiusM, double rootCutout,
		double rootChordM, double tipChordM, double twistDeg, double rootThickness,
		double tipThickness, EngineMaterial material, double fill, double massGivenKg)
		implements EngineComponent {
	/** The codec tag. */
	public static final String TYPE = "hdfv:rotor_blades";

	/**
	 * Checks the inputs.
	 *
	 * @param name         the component's name
	 * @param blades       how many blades the hub carries
	 * @param radiusM      rotor radius, R
	 * @param rootCutout   where the blade starts as a fraction of the radius; the inboard
	 *                     stub keeps no lift
	 * @param rootChordM   chord at the root
	 * @param tipChordM    chord at the tip
	 * @param twistDeg     geometric twist from root to tip, negative to unload the tips
	 * @param rootThickness root t/c
	 * @param tipThickness tip t/c
	 * @param material     the base material
	 * @param fill         the fraction of the section the base material accounts for
	 * @param massGivenKg  one blade set's mass (NaN estimates it from the volume)
	 */
	public RotorBladeDesign {
		Objects.requireNonNull(name, "name");
		Objects.requireNonNull(material, "material");
	}

	@Override
	public String type() {
		return TYPE;
	}

	/**
	 * The chord at a station along the radius.
	 *
	 * @param x station as a fraction of the radius
	 * @return the linear taper's chord, metres
	 */
	public double chordAt(double x) {
		// Linear from the root chord at x = rootCutout to the tip chord at x = 1. Example: root
		// 0.5 m, tip 0.3 m, cutout 0.2, x = 0.6 gives 0.5 − 0.2·0.4/0.8 = 0.4 m. Inboard of the
		// cutout the line is extended, not clamped.
		return rootChordM + (tipChordM - rootChordM) * (x - rootCutout) / (1 - rootCutout);
	}

	/**
	 * The thickness ratio at a station, the linear taper's.
	 *
	 * @param x station as a fraction of the radius
	 * @return thickness over chord
	 */
	public double thicknessAt(double x) {
		// The same root-to-tip line as chordAt, applied to t/c.
		return rootThickness + (tipThickness - rootThickness) * (x - rootCutout) / (1 - rootCutout);
	}

	/**
	 * The blade design checks: count, radius, cutout, chords, twist, thicknesses,
	 * fill, material and mass.
	 *
	 * @return the issues found
	 */
	@Override
	public List<DesignIssue> check() {
		var issues = new ArrayList<DesignIssue>();
		Rules.count(issues, "blades", blades, 2, 8);
		Rules.positive(issues, "radiusM", radiusM);
		// The negated form rejects NaN as well, since every comparison with NaN is false. The 50 %
		// cap keeps the taper's divisor, 1 − rootCutout, at 0.5 or more.
		if (!(rootCutout >= 0.05) || !(rootCutout < 0.5))
			issues.add(DesignIssue.invalid("rootCutout",
					"The root cutout must be 5 to 50 % of the radius"));
		Rules.positive(issues, "rootChordM", rootChordM);
		Rules.positive(issues, "tipChordM", tipChordM);
		// NaN fails this hard limit. Only a twist inside ±30° is then compared with the usual −20
		// to 0 band.
		if (!(Math.abs(twistDeg) <= 30))
			issues.add(DesignIssue.invalid("twistDeg", "Twist must be within 30 degrees"));
		else
			DesignIssue.range(issues, "twistDeg", twistDeg, -20, 0,
					"helicopter blades (washed out 8 to 18 degrees)");
		if (!(rootThickness > 0.04) || !(rootThickness < 0.4))
			issues.add(DesignIssue.invalid("rootThickness",
					"Thickness must be 4 to 40 % of the chord"));
		if (!(tipThickness > 0.04) || !(tipThickness < 0.4))
			issues.add(DesignIssue.invalid("tipThickness",
					"Thickness must be 4 to 40 % of the chord"));
		// Fill may be exactly 1, meaning a solid section, but must exceed 5 %.
		if (!(fill > 0.05) || !(fill <= 1))
			issues.add(DesignIssue.invalid("fill",
					"The material's share of the section must be 5 to 100 %"));
		material.check(issues, "material");
		Rules.mass(issues, massGivenKg);
		return issues;
	}

	/**
	 * ∫A(r)·r^p dr over the blade from the cutout to the tip, by the midpoint rule,
	 * with the section area taken as 0.685·t/c·c².
	 *
	 * @param power the moment's power on r
	 * @return the integral
	 */
	double sectionIntegral(int power) {
		// Forty midpoint slices in radius fraction x. Each slice is scaled by radiusM twice: r =
		// x·R, and dr = R·dx, so the result is in metres.
		var n = 40;
		var dx = (1 - rootCutout) / n;
		var sum = 0.0;
		for (var i = 0; i < n; i++) {
			var x = rootCutout + (i + 0.5) * dx;
			var c = chordAt(x);
			var area = 0.685 * thicknessAt(x) * c * c;
			sum += area * Math.pow(x * radiusM, power) * dx * radiusM;
		}
		return sum;
	}

	/**
	 * One blade's mass: the given figure, or the section volume times the filled density.
	 *
	 * @return kg
	 */
	public double bladeMassKg() {
		// A given mass is for the whole set and is split per blade: 120 kg over 4 blades is 30 kg.
		// NaN means the blade's volume × density × fill.
		return Double.isNaN(massGivenKg)
				? sectionIntegral(0) * material.densityKgPerM3() * fill
				: massGivenKg / blades;
	}

	/**
	 * All blades' mass.
	 *
	 * @return kg
	 */
	@Override
	public double massKg() {
		// With a given mass this returns that mass unchanged, since blades × (given / blades) =
		// given.
		return blades * bladeMassKg();
	}

	/**
	 * Centrifugal stress at the root cross section at a rotor speed.
	 *
	 * @param rpm rotor speed
	 * @return pascals, to be kept well under the material's yield (blades also bend)
	 */
	public double rootStress(double rpm) {
		// rpm to rad/s: 300 rpm is 31.4 rad/s.
		var omega = rpm * Math.PI / 30;
		// Mass over volume, so a given blade mass also drives the stress. The floor keeps a
		// zero-volume blade from dividing by zero.
		var linear = bladeMassKg() / Math.max(sectionIntegral(0), 1e-12); // effective density, kg/m³
		// ρ·ω²·∫A·r dr: the centrifugal pull of the blade outboard of the cutout, in newtons.
		var spin = linear * omega * omega * sectionIntegral(1);
		// Only the filled share of the root section carries the pull, so a lower fill raises the
		// stress.
		var root = 0.685 * rootThickness * rootChordM * rootChordM * fill; // loaded root area
		return spin / root;
	}

	/**
	 * The parameters as document fields.
	 *
	 * @return the parameters
	 */
	@Override
	public Map<String, Object> parameters() {
		// These keys must match the ones read() asks for. Mass goes out under "massKg", and read()
		// recovers it through Rules.massOr.
		return Fields.object("blades", blades, "radiusM", radiusM, "rootCutout", rootCutout,
				"rootChordM", rootChordM, "tipChordM", tipChordM, "twistDeg", twistDeg,
				"rootThickness", rootThickness, "tipThickness", tipThickness,
				"material", material.toJson(), "fill", fill,
				"massKg", Rules.mass(massGivenKg));
	}

	/**
	 * Reads the blades from document fields.
	 *
	 * @param name the component's name
	 * @param f    the JSON fields
	 * @return the component read
	 */
	static RotorBladeDesign read(String name, Fields f) {
		// Arguments follow the record's component order. Radius and both chords have no default
		// here.
		return new RotorBladeDesign(name,
				f.integer("blades", 4),
				f.number("radiusM"),
				f.number("rootCutout", 0.2),
				f.number("rootChordM"),
				f.number("tipChordM"),
				f.number("twistDeg", -12),
				f.number("rootThickness", 0.12),
				f.number("tipThickness", 0.09),
				Rules.material(f, "material", EngineMaterial.ALUMINIUM_2024),
				f.number("fill", 0.35),
				Rules.massOr(f));
	}
}
