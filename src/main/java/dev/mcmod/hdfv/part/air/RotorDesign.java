package dev.mcmod.hdfv.part.air;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.aero.HelicopterRotor;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;
import dev.mcmod.aerocore.api.vehicle.part.RotorPart;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The whole rotor system: one object, so its four parts cannot disagree about the
 * radius or the blade count. The combination itself is checked, and its functions
 * derive the physics geometry, the mass properties, and the tip speed.
 *
 * @param blades the blades
 * @param section the airfoil sections
 * @param hub the hub
 * @param controls swash-plate control authority
 */
public record RotorDesign(String name, RotorBladeDesign blades, SectionDesign section,
		RotorHubDesign hub, RotorControlDesign controls) implements PartDesign {
	/** The codec tag. */
	public static final String TYPE = "hdfv:rotor";

	/**
	 * Checks the inputs.
	 *
	 * @param name the component's name
	 * @param section the airfoil sections
	 */
	public RotorDesign {
		Objects.requireNonNull(name, "name");
		// The message names only "component", not which of the four was null.
		for (var component : new Object[] { blades, section, hub, controls })
			Objects.requireNonNull(component, "component");
	}

	@Override
	public String type() {
		return TYPE;
	}

	/**
	 * Insertion order fixes the order of issues and parameters. The role keys must match the ones
	 * read() uses.
	 */
	public Map<String, EngineComponent> components() {
		var m = new LinkedHashMap<String, EngineComponent>();
		m.put("blades", blades);
		m.put("section", section);
		m.put("hub", hub);
		m.put("controls", controls);
		return m;
	}

	/**
	 * The physics rotor geometry.
	 *
	 * @return the geometry derived from the parts' numbers
	 */
	public HelicopterRotor.Geometry geometry() {
		// Per-blade mass goes to the physics geometry. Offset and spring come through the hub's
		// accessors, which give 0 for a teetering hub.
		return new HelicopterRotor.Geometry(blades.blades(), blades.radiusM(),
				blades.rootCutout(), blades.rootChordM(), blades.tipChordM(), blades.twistDeg(),
				section.airfoil(blades.rootThickness()), section.airfoil(blades.tipThickness()),
				hub.offset(), blades.bladeMassKg(), hub.spring(), hub.clockwise());
	}

	/**
	 * The blades' and the hub's combined mass.
	 *
	 * @return the total mass kilograms
	 */
	public double totalMassKg() {
		var b = blades.massKg();
		// The hub's one-argument massKg is used because the no-argument form gives 0 while the hub
		// mass is derived from the blades.
		return b + hub.massKg(b);
	}

	/**
	 * Hover tip Mach number at the control's design speed, the figure the checks
	 * keep inside the normal 0.45 to 0.72.
	 *
	 * @return the tip Mach number at the design rotor speed
	 */
	public double tipMach() {
		var omega = controls.designRpm() * Math.PI / 30;
		// 340.3 m/s is the sea-level speed of sound. Example: 300 rpm at R = 5 m is 157 m/s, Mach
		// 0.46.
		return omega * blades.radiusM() / 340.3;
	}

	/**
	 * The disk area, πR².
	 *
	 * @return square metres
	 */
	public double diskAreaM2() {
		return Math.PI * blades.radiusM() * blades.radiusM();
	}

	/**
	 * The whole rotor system checks: components, hub and cutout geometry, teeter
	 * pairing, physics-geometry validity, tip Mach, blade root stress against the
	 * material's yield, and the Lock number and solidity ranges real rotors live in.
	 *
	 * @return the issues found
	 */
	@Override
	public List<DesignIssue> check() {
		var issues = Components.issues(components());
		// Component errors stop here, because the checks below derive figures from those same
		// numbers.
		if (Components.invalid(issues))
			return issues;
		// The negated form also rejects a NaN offset. Later checks assume the hinge is inboard of
		// the blade, so this returns at once.
		if (!(hub.offset() < blades.rootCutout())) {
			issues.add(DesignIssue.invalid("hub.hingeOffset",
					"The hinge must be inside the blades' root cutout"));
			return issues;
		}
		// This is reported, but checking goes on.
		if (hub.hubType() == RotorHubDesign.HubType.TEETERING && blades.blades() != 2)
			issues.add(DesignIssue.invalid("hub.hubType", "A teetering hub carries two blades"));
		HelicopterRotor rotor;
		// The physics constructor rejects unusable geometry by throwing IllegalArgumentException.
		// Its message is filed under "blades", and no rotor is left to check.
		try {
			rotor = new HelicopterRotor(geometry());
		} catch (IllegalArgumentException e) {
			issues.add(DesignIssue.invalid("blades", e.getMessage()));
			return issues;
		}
		/* The design speed's tip: above 0.95 in hover the advancing tip would break
		 * Mach 1 in forward flight. */
		var mach = tipMach();
		if (mach > 0.95)
			issues.add(DesignIssue.invalid("controls.designRpm",
					"The tips would be supersonic in forward flight"));
		else
			DesignIssue.range(issues, "tipMach", mach, 0.45, 0.72,
					"helicopter rotors' hover tip Mach numbers");
		/* Blade root stress at the design speed: the blades also bend, so the material
		 * stays well under yield. */
		var stress = blades.rootStress(controls.designRpm());
		var yield = blades.material().yieldPa();
		if (stress > yield)
			issues.add(DesignIssue.invalid("blades.fill",
					"The blade roots would yield turning at the design speed"));
		else
			DesignIssue.range(issues, "rootStressOverYield", stress / yield, 0, 0.5,
					"rotor blades kept well below yield in tension (they also bend)");
		/* Lock number at sea-level density, the standard helicopter ranges. */
		DesignIssue.range(issues, "lockNumber", rotor.lockNumber(1.225), 3, 12,
				"rotor blades' Lock numbers (Leishman)");
		DesignIssue.range(issues, "solidity", rotor.geometry().solidity(), 0.03, 0.2,
				"helicopter main and tail rotors");
		return issues;
	}

	/**
	 * The mass properties: the blades' inertia about the mast plus the hub's, taken
	 * whole about the spin axis and half about the other two.
	 *
	 * @return the mass properties at the principal axes
	 */
	public MassProperties mass() {
		var m = totalMassKg();
		var r = blades.radiusM();
		/* The blades' inertia about the mast, their mass spread evenly from the hinge
		 * to the tip: m·(R³ − e³) / (3·(R − e)). */
		var e = hub.offset() * r;
		// Example: 100 kg, R = 5 m, e = 0 gives 100·125/15 = 833 kg·m², the uniform rod's m·R²/3.
		// This needs e < R, which check() ensures through offset < cutout < 0.5.
		var bladeInertia = blades.massKg() * (r * r * r - e * e * e) / (3 * (r - e));
		/* The hub as a disk of the root cutout's radius. */
		var hubInertia = 0.5 * hub.massKg(blades.massKg())
				* Math.pow(blades.rootCutout() * r, 2);
		var jRotor = bladeInertia + hubInertia;
		// The spin axis is the second (y) slot. A flat disk's in-plane axes each take half, so the
		// two in-plane inertias sum to the spin one. The centre of mass is at the origin, with no
		// products of inertia.
		return new MassProperties(m, Vec3d.ZERO, jRotor / 2, jRotor, jRotor / 2, 0, 0, 0);
	}

	/**
	 * Compiles the checked design into a rotor part carrying the hub's spin inertia
	 * and the extrapolation warnings; errors throw.
	 *
	 * @return the part
	 */
	@Override
	public Part compile() {
		// Errors throw here. The remaining range warnings travel with the part as extrapolations.
		var issues = check();
		DesignException.throwIfInvalid(issues);
		// This must stay equal to the hub term in mass().
		var hubInertia = 0.5 * hub.massKg(blades.massKg())
				* Math.pow(blades.rootCutout() * blades.radiusM(), 2);
		var inner = new RotorPart(this, geometry(), controls.minCollectiveDeg(),
				controls.maxCollectiveDeg(), controls.cyclicDeg(), hubInertia, mass(),
				Components.extrapolations(issues));
		// The wrapper forwards every call to the inner part except loads, which turns the stick
		// inputs into swash-plate controls first.
		return new Compiled(this, inner);
	}

	/**
	 * Every component's parameters, nested by role.
	 *
	 * @return the parameters
	 */
	public Map<String, Object> parameters() {
		return Components.parameters(components());
	}

	/**
	 * Reads a nested design document back into a part design.
	 *
	 * @param f the JSON fields
	 * @return the part design read
	 */
	public static PartDesign read(Fields f) {
		// An unnamed rotor defaults to "rotor".
		return new RotorDesign(f.string("name", "rotor"),
				Components.read(f, "blades", RotorBladeDesign::read),
				Components.read(f, "section", SectionDesign::read),
				Components.read(f, "hub", RotorHubDesign::read),
				Components.read(f, "controls", RotorControlDesign::read));
	}

	/** A rotor design wrapped around its inner rotor part. */
	private static final class Compiled implements Part {
		/** A wrapped rotor's design. */
		private final RotorDesign design;
		/** A wrapped rotor's inner part. */
		private final RotorPart inner;

		/**
		 * Creates a compiled rotor.
		 *
		 * @param design the rotor design compiled
		 * @param inner the rotor part
		 */
		Compiled(RotorDesign design, RotorPart inner) {
			this.design = design;
			this.inner = inner;
		}

		@Override
		public PartDesign design() {
			return design;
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
		public List<String> inputs() {
			return inner.inputs();
		}

		@Override
		public int internalStates() {
			return inner.internalStates();
		}

		@Override
		public int shownValues() {
			return inner.shownValues();
		}

		/** Turns the collective and cyclic inputs, with rate damping, into swash-plate controls for the physics model. */
		@Override
		public void loads(PartStep step) {
			var c = design.controls();
			/* The rate damping: body rates in the body's own axes. */
			var w = step.state().orientation().inverse().rotate(step.angularVelocity());
			// Yaw rate about the body y axis feeds collective. The clamp keeps the result between
			// the two stops even when damping pushes past the stick.
			var collective = Math.clamp(step.input("collective", 0) + c.yawDamping() * w.y(), 0, 1);
			var pitch = Math.clamp(step.input("cyclicPitch", 0) + c.pitchDamping() * w.z(), -1, 1);
			// The roll term is subtracted while the pitch term is added. Reversing either sign
			// reverses that axis's damping.
			var roll = Math.clamp(step.input("cyclicRoll", 0) - c.rollDamping() * w.x(), -1, 1);
			// Collective 0 to 1 maps linearly between the stops: 0 to 16° at 0.5 gives 8°.
			var theta = Math.toRadians(c.minCollectiveDeg()
					+ collective * (c.maxCollectiveDeg() - c.minCollectiveDeg()));
			// Cyclic sticks in ±1 are scaled by the cyclic travel in radians. The turn direction
			// lets the model orient cyclic for either hand of rotor.
			inner.loads(step, HelicopterRotor.Controls
					.fromSticks(theta, pitch, roll, Math.toRadians(c.cyclicDeg()),
							design.hub().clockwise()));
		}
	}
}
