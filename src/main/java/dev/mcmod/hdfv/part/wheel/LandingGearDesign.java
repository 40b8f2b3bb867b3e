/*
 * Combines a leg layout, tyre, wheel, brake and strut into one landing-gear design that checks how
 * they fit and compiles into a LegPart. check gathers each component's own issues first and only
 * then cross-checks seat width, brake fit, stroke and tyre load; compile refuses to build while
 * any issue is invalid. The compiled part carries a WheelCorner placed the leg's length below the
 * mount, the summed mass as a box, and a retraction from frontal area and an area-weighted drag
 * coefficient.
 */
package dev.mcmod.hdfv.part.wheel;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.part.LegPart;
import dev.mcmod.aerocore.api.wheel.Tyre;
import dev.mcmod.aerocore.api.wheel.WheelCorner;
import dev.mcmod.hdfv.part.air.Components;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** One landing-gear leg and its wheel: the tyre, the wheel, the brake and the strut. */
public record LandingGearDesign(
        String name,
        LegLayoutDesign leg,
        TyreDesign tyre,
        RimDesign wheel,
        BrakeDesign brake,
        StrutDesign strut)
        implements PartDesign {

    public static final String TYPE = "hdfv:landing_gear";

    /** Standard gravity, for the static load. */
    public static final double G = 9.80665;

    public LandingGearDesign {
        Objects.requireNonNull(name, "name");
        // All five components must be present; the message does not say which one was null.
        for (Object component : new Object[]{leg, tyre, wheel, brake, strut}) {
            Objects.requireNonNull(component, "component");
        }
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** The components by name, in order. */
    public Map<String, EngineComponent> components() {
        Map<String, EngineComponent> map = new LinkedHashMap<>();
        map.put("leg", leg);
        map.put("strut", strut);
        map.put("tyre", tyre);
        map.put("wheel", wheel);
        map.put("brake", brake);
        return map;
    }

    /** The inertia the compiled corner carries: the wheel and the brake rotor. */
    public double rimInertiaKgM2() {
        // The wheel's inertia is sized from the tyre's rim diameter.
        return wheel.inertiaKgM2(tyre.rimDiameterM()) + brake.rotorInertiaKgM2();
    }

    /** The leg's mass: tyre, wheel, brake and strut. */
    public double totalMassKg() {
        return tyre.massKg() + wheel.massKg(tyre.rimDiameterM()) + brake.massKg() + strut.massKg();
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = Components.issues(components());
        // Cross-checks run only once every component is valid on its own.
        if (Components.invalid(issues)) {
            return issues;
        }
        Tyre t = tyre.tyre();
        // The section's seat width needs to fit the rim's
        double seat = wheel.widthM() / tyre.sectionWidthM();
        if (seat < 0.45 || seat > 1.2) {
            issues.add(DesignIssue.invalid("wheel.rimWidthIn",
                    "The tyre cannot seat on a rim this wide"));
        }
        // The brake must fit inside the wheel
        if (brake.kind() != BrakeDesign.Kind.NONE) {
            // Drums need 0.02 m less than the rim diameter and other brake kinds may reach 0.03 m
            // past it; for a 0.3 m rim a drum fits up to 0.28 m and a disc up to 0.33 m.
            double room = tyre.rimDiameterM() + (brake.kind().drum() ? -0.02 : 0.03);
            if (brake.rotorDiameterM() > room) {
                issues.add(DesignIssue.invalid("brake.rotorDiameterM",
                        "The brake does not fit inside the wheel"));
            }
        }
        if (strut.kind() == StrutDesign.Kind.OLEO && leg.lengthM() < strut.strokeM() + 0.1) {
            issues.add(DesignIssue.invalid("leg.lengthM",
                    "The leg is too short for the strut's stroke"));
        }
        // The tyre carries the static load of its leg
        double load = strut.designLoadKg() * G;
        if (load > t.maxLoadN()) {
            issues.add(DesignIssue.invalid("strut.designLoadKg",
                    "The tyre's rated load is " + Math.round(t.maxLoadN()) + " N; this leg carries "
                            + Math.round(load) + " N"));
        } else {
            DesignIssue.range(issues, "tyreLoad", load / t.nominalLoadN(), 0.2, 1.0,
                    "aircraft tyres stand at or below their rated load");
        }
        return issues;
    }

    public MassProperties mass() {
        double r = tyre.tyre().radiusM();
        // The box is centred 0.6 of the leg length below the mount and spans the tyre diameter,
        // the leg length and the section width.
        return Components.box(totalMassKg(),
                new Vec3d(0, -0.6 * leg.lengthM(), 0),
                new Vec3d(2 * r, leg.lengthM(), tyre.sectionWidthM()));
    }

    @Override
    public Part compile() {
        // Compiling revalidates, so an invalid design throws instead of building; the same issues
        // then feed the extrapolations.
        List<DesignIssue> issues = check();
        DesignException.throwIfInvalid(issues);
        Tyre t = tyre.tyre();
        WheelCorner corner = new WheelCorner(new WheelCorner.Spec(
                new Vec3d(0, -leg.lengthM(), 0),
                leg.side().sign,
                0.0,
                t,
                rimInertiaKgM2(),
                strut.suspension(),
                brake.brake(),
                0.0));
        return new LegPart(this, corner, leg.steer(), Math.toRadians(leg.maxSteerDeg()),
                leg.trailM(), brake.control(), mass(), Components.extrapolations(issues), retraction());
    }

    /** The retraction, with the leg's frontal area and drag coefficient; null when the leg is fixed. */
    public LegPart.Retraction retraction() {
        if (!leg.retractable()) {
            return null;
        }
        // The tyre and the strut are the leg's two bodies in the slipstream
        double tyreArea = 2 * tyre.sectionWidthM() * tyre.tyre().radiusM();
        // e.g. a 0.05 m piston gives 0.074 m; a piston under 0.024 m counts as 0.024 m.
        double strutWidth = switch (strut.kind()) {
            case OLEO -> Math.max(strut.pistonDiameterM(), 0.024) + 0.024;
            case SPRING_STEEL -> 0.026;
            case RIGID -> 0.05;
        };
        double strutArea = strutWidth * leg.lengthM();
        // Drag coefficients, weighted by area: 0.25 for the tyre, 1.0 for an oleo strut, 1.2 otherwise
        double cd = (tyreArea * 0.25 + strutArea * (strut.kind() == StrutDesign.Kind.OLEO ? 1.0 : 1.2))
                / (tyreArea + strutArea);
        // e.g. a 0.2 m section of 0.3 m radius gives 0.12 m² and a 0.074 m oleo on a 1 m leg 0.074
        // m², so cd = (0.03 + 0.074) / 0.194 ≈ 0.54.
        return new LegPart.Retraction(leg.retractTimeS(), leg.retractAxis(),
                Math.PI / 2, tyreArea + strutArea, cd);
    }

    public Map<String, Object> parameters() {
        return Components.parameters(components());
    }

    public static PartDesign read(Fields f) {
        // A missing name defaults to "landing gear"; each component is read from its own key.
        return new LandingGearDesign(
                f.string("name", "landing gear"),
                Components.read(f, "leg", LegLayoutDesign::read),
                Components.read(f, "tyre", TyreDesign::read),
                Components.read(f, "wheel", RimDesign::read),
                Components.read(f, "brake", BrakeDesign::read),
                Components.read(f, "strut", StrutDesign::read));
    }
}
