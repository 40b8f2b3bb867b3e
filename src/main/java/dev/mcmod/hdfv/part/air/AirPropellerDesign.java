/*
 * Assembles a propeller part from three components: blades, the section that supplies the root and
 * tip airfoils, and the hub. check() first gathers the components' own issues and stops if any is
 * invalid. It then tests the blade geometry, the tip Mach number at the hub's maxRpm, the
 * blade-root stress against the material, and the solidity and activity-factor bands. compile()
 * throws on invalid issues and passes the extrapolations on. The compiled part forwards to an
 * AirPropellerPart, except that a constant-speed hub adds one internal state: the blade angle in
 * radians, stepped each tick toward the speed that the rpm input selects.
 */
package dev.mcmod.hdfv.part.air;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.aero.AirPropeller;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;
import dev.mcmod.aerocore.api.vehicle.part.AirPropellerPart;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A propeller: blades, the section they are cut from, and the hub — optionally on a
 * constant-speed governor. The aerodynamics is {@link dev.mcmod.aerocore.api.aero.AirPropeller}'s.
 */
public record AirPropellerDesign(String name, PropellerBladeDesign blades, SectionDesign section, PropellerHubDesign hub) implements PartDesign {
    /** Registry id. */
    public static final String TYPE = "hdfv:air_propeller";

    public AirPropellerDesign {
        Objects.requireNonNull(name, "name");
        for (var c : new Object[] { blades, section, hub })
            Objects.requireNonNull(c, "component");
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** The parts, keyed by role. */
    public Map<String, EngineComponent> components() {
        // The LinkedHashMap keeps the order blades, section, hub, so issues and parameters come
        // out in that order. A new map is built on each call.
        Map<String, EngineComponent> m = new LinkedHashMap<>();
        m.put("blades", blades);
        m.put("section", section);
        m.put("hub", hub);
        return m;
    }

    /** The blade geometry the evaluator spins. */
    public AirPropeller.Geometry geometry() {
        return new AirPropeller.Geometry(blades.blades(), blades.diameterM(), blades.hubRatio(),
                blades.rootChordRatio(), blades.tipChordRatio(), blades.pitchRatio(), blades.twistDeg(),
                section.airfoil(blades.rootThickness()), section.airfoil(blades.tipThickness()));
    }

    /** Blades and hub, kg. */
    public double totalMassKg() {
        double b = blades.massKg();
        // When no hub mass is given, it is derived from the blade mass. For 10 kg of blades, a
        // variable hub gives 10 + 0.6·10 = 16 kg and a fixed hub gives 10 + 0.15·10 = 11.5 kg.
        return b + hub.massKg(b);
    }

    /** The tip Mach number the hub's rated speed gives the propeller standing still. */
    public double tipMach() {
        // Tip speed is π·rpm/60·diameter, divided by a sound speed of 340.3 m/s. For example, 2700
        // rpm on a 2 m propeller gives about 282.7 m/s, which is Mach 0.83.
        return Math.PI * hub.maxRpm() / 60 * blades.diameterM() / 340.3;
    }

    @Override
    public List<DesignIssue> check() {
        var issues = Components.issues(components());
        // Returning here keeps geometry() and the stress checks from running on components that
        // are already out of range.
        if (Components.invalid(issues))
            return issues;
        AirPropeller.Geometry g;
        // If the Geometry constructor rejects a combination that the per-component rules let
        // through, the rejection becomes an invalid "blades" issue instead of an exception.
        try {
            g = geometry();
        } catch (IllegalArgumentException e) {
            issues.add(DesignIssue.invalid("blades", e.getMessage()));
            return issues;
        }
        double mach = tipMach();
        // Above Mach 1.1 the design is invalid, and the message rounds the Mach number to two
        // decimals. At or below 1.1 it is range-checked against 0 to 0.9, so 0.83 passes and 1.0
        // falls outside the band.
        if (mach > 1.1)
            issues.add(DesignIssue.invalid("hub.maxRpm", "The tips would pass Mach " + Math.round(mach * 100) / 100.0 + " standing still"));
        else
            DesignIssue.range(issues, "tipMach", mach, 0, 0.9,
                    "propellers keep their tips below about Mach 0.9 (compressibility losses and noise)");

        // Blade-root stress at the rated speed: past yield is invalid, past the fatigue
        // strength an extrapolation.
        double stress = blades.rootStress(hub.maxRpm());
        double yield = blades.material().yieldPa();
        if (stress > yield)
            issues.add(DesignIssue.invalid("blades.rootThickness", "The blade roots would yield turning at the rated speed"));
        else
            DesignIssue.range(issues, "rootStressOverFatigue", stress / blades.material().fatiguePa(), 0, 1,
                    "blades kept below their material's fatigue strength");

        DesignIssue.range(issues, "solidity", g.solidity(), 0.03, 0.25,
                "propellers of NACA Report 640 and later");
        DesignIssue.range(issues, "activityFactor", g.activityFactor(), 60, 220,
                "propeller activity factors (Hamilton Standard)");
        return issues;
    }

    /** Blade, hub and spin-inertia mass properties, about the hub point. */
    public MassProperties mass() {
        double m = totalMassKg();
        double spin = blades.spinInertia() + 0.5 * hub.massKg(blades.massKg())
                * Math.pow(blades.hubRatio() * blades.radiusM(), 2);
        // Spin inertia adds the hub, treated as a uniform disc of radius hubRatio·radius (½·m·r²).
        // Each transverse axis gets half of the spin value, and the centre of mass sits at the hub
        // point.
        return new MassProperties(m, dev.mcmod.aerocore.api.Vec3d.ZERO, spin, spin / 2, spin / 2, 0, 0, 0);
    }

    @Override
    public Part compile() {
        var issues = check();
        // This throws on any invalid issue, so geometry() below is only rebuilt after check() has
        // passed. The remaining extrapolation issues travel with the compiled part.
        DesignException.throwIfInvalid(issues);
        return new Compiled(this, new AirPropellerPart(this, geometry(),
                hub.fineDeg(), hub.coarseDeg(), mass(), Components.extrapolations(issues)));
    }

    public Map<String, Object> parameters() {
        return Components.parameters(components());
    }

    /** Decode a compound propeller record. */
    public static PartDesign read(Fields f) {
        return new AirPropellerDesign(f.string("name", "propeller"),
                Components.read(f, "blades", PropellerBladeDesign::read),
                Components.read(f, "section", SectionDesign::read),
                Components.read(f, "hub", PropellerHubDesign::read));
    }

    /**
     * Wraps the AirPropellerPart and forwards most calls to it. The governed flag is fixed at
     * construction from the hub's governor, and it switches inputs, internal state and loads over
     * to the constant-speed path.
     */
    private static final class Compiled implements Part {
        private final AirPropellerDesign design;
        private final AirPropellerPart inner;
        /** Whether a constant-speed governor sets the blade angle. */
        private final boolean governed;

        Compiled(AirPropellerDesign design, AirPropellerPart inner) {
            this.design = design;
            this.inner = inner;
            this.governed = design.hub().governor() == PropellerHubDesign.Governor.CONSTANT_SPEED;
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
            // A governed propeller takes only the rpm lever, which loads() maps onto the hub's
            // speed range.
            return governed ? List.of("rpm") : inner.inputs();
        }

        public boolean early() {
            return true;
        }

        @Override
        public void warmUp() {
            inner.warmUp();
        }

        @Override
        public int internalStates() {
            return governed ? 1 : 0;
        }

        @Override
        public int shownValues() {
            return inner.shownValues();
        }

        @Override
        public double[] initialInternals() {
            // The governed blade angle starts at the fine stop, in radians. It matches the single
            // internal state that internalStates() declares.
            return governed ? new double[] { Math.toRadians(design.hub().fineDeg()) } : new double[0];
        }

        @Override
        public void loads(PartStep step) {
            if (!governed) {
                inner.loads(step);
                return;
            }
            // Constant speed: the blade angle moves on the speed error at a limited rate,
            // kept between the hub's stops; the setting persists between steps.
            var h = design.hub();
            // The rpm input defaults to 1 and is clamped to 0..1; it sets the target between
            // minRpm and maxRpm. With the read() defaults of 1800 and 2700, an input of 0.5 asks
            // for 2250 rpm.
            double target = h.minRpm() + Math.clamp(step.input("rpm", 1), 0, 1) * (h.maxRpm() - h.minRpm());
            // rotorSpeed(0) is in rad/s, and multiplying by 30/π converts it to rpm.
            double rpm = step.rotorSpeed(0) * 30 / Math.PI;
            double error = (rpm - target) / target;
            double rate = Math.toRadians(PropellerHubDesign.GOVERNOR_RATE)
                    * Math.clamp(error / PropellerHubDesign.GOVERNOR_FULL_ERROR, -1, 1);
            double setting = Math.clamp(step.internal(0) + rate * step.dt(),
                    Math.toRadians(h.fineDeg()), Math.toRadians(h.coarseDeg()));
            // The clamped setting is stored first so the next step starts from it, and the same
            // angle is then passed to inner.loads.
            step.setInternal(0, setting);
            inner.loads(step, setting);
            step.diagnostic("targetRpm", target);
        }
    }
}
