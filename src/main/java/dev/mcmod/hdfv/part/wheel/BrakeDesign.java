package dev.mcmod.hdfv.part.wheel;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.wheel.Brake;
import dev.mcmod.aerocore.api.wheel.BrakeControl;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The brake assembly on each wheel: rotor, calipers or wheel cylinders, fluid, lines and (optionally) an
 * anti-lock module. Torque is a piston force over an effective radius times a friction coefficient, or a
 * drum's self-energising factor; mass follows the rotor's volume.
 *
 * @param maxPressurePa the hydraulic system's maximum (hard-braking) line pressure, Pa
 * @param handbrakeShare the fraction of the total brake torque the parking brake carries
 * @param abs whether an ABS modulator governs this assembly
 * @param massGivenKg the part's total mass, or NaN to compute it
 */
public record BrakeDesign(String name, Kind kind, double rotorDiameterM, double rotorThicknessM,
                          double pistonDiameterM, int pistons, double maxPressurePa, double handbrakeShare,
                          boolean abs, double massGivenKg) implements EngineComponent, RecordEditor.Shown {

    public static final String TYPE = "hdfv:brake";

    public enum Kind {
        NONE(null),
        DISC(Brake.Type.DISC),
        VENTED_DISC(Brake.Type.VENTED_DISC),
        DRUM_LEADING_TRAILING(Brake.Type.DRUM_LEADING_TRAILING),
        DRUM_TWO_LEADING(Brake.Type.DRUM_TWO_LEADING),
        DRUM_DUO_SERVO(Brake.Type.DRUM_DUO_SERVO);

        /** The drag law it maps to; null for {@link #NONE}. */
        public final Brake.Type type;

        Kind(Brake.Type type) {
            this.type = type;
        }

        /** Whether it is a drum (self-energising) rather than a disc. */
        public boolean drum() {
            // NONE's null type keeps it from counting as a drum, so every drum branch also
            // excludes it.
            return type != null && name().startsWith("DRUM");
        }
    }

    /** Rotor density, kg/m^3 (used for the drum housing's mass). */
    public static final double IRON = 7_200.0;
    /** Pad friction's effective radius as a fraction of the rotor diameter. */
    public static final double PAD_RADIUS = 0.41;

    public BrakeDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean shows(String parameter) {
        // Without a brake only the kind selector is shown; every other field stays hidden until a
        // real kind is picked.
        return kind != Kind.NONE || parameter.equals("kind");
    }

    /** The total piston area, m^2. */
    public double pistonAreaM2() {
        return pistons * Math.PI / 4 * pistonDiameterM * pistonDiameterM;
    }

    /** The designed maximum brake torque, N*m: force x effective radius x a friction coefficient. */
    public double maxTorqueNm() {
        if (kind == Kind.NONE) return 0.0;
        double force = maxPressurePa * pistonAreaM2();
        // With read's defaults, one 54 mm piston has 0.00229 m^2, so 8 MPa gives about 18,300 N,
        // and a disc then yields 0.8 x 18,300 x 0.41 x 0.28, about 1,680 N*m. Drums instead scale
        // the force times the drum radius by their type's factor(0.4).
        return kind.drum()
                ? kind.type.factor(0.4) * force * rotorDiameterM / 2.0
                : 0.8 * force * PAD_RADIUS * rotorDiameterM;
    }

    /** The rotor mass (disc: the ring; drum: the shoes' housing), kg. */
    public double rotorMassKg() {
        if (kind == Kind.NONE) return 0.0;
        double d = rotorDiameterM;
        if (kind.drum()) {
            // Drum housing: a shell of the rotor width plus the backing plate, 3.5% of the diameter thick.
            double wall = 0.035 * d;
            return IRON * (Math.PI * d * rotorThicknessM * wall + Math.PI / 4 * d * d * wall);
        }
        // Disc: an annulus between a hub (55% of the diameter) and the outer rim; a vented rotor
        // loses ~35% of it to the vane gaps.
        double annulus = Math.PI / 4 * (d * d - Math.pow(0.55 * d, 2));
        // With the defaults (vented, 280 mm across, 25 mm thick) the annulus is 0.0429 m^2, giving
        // 8280 x 0.0429 x 0.025 x 0.65, about 5.8 kg.
        return 8280.0 * annulus * rotorThicknessM * (kind == Kind.VENTED_DISC ? 0.65 : 1.0);
    }

    /** The rotor's cooled surface area (both disc faces / the drum inside plus its open ends), m^2. */
    public double cooledAreaM2() {
        double d = rotorDiameterM;
        // The disc counts both faces of the same annulus used for its mass, hence pi/2 rather than
        // pi/4.
        return kind.drum()
                ? Math.PI * d * rotorThicknessM + Math.PI / 4 * d * d
                : Math.PI / 2 * (d * d - Math.pow(0.55 * d, 2));
    }

    /** The rotor mass's effective inertia about its axis, kg*m^2 (disc: the ring's; drum: the shell's). */
    public double rotorInertiaKgM2() {
        if (kind == Kind.NONE) return 0.0;
        double r = rotorDiameterM / 2.0;
        // The drum's mass rides its housing of the rotor's width; the disc's is the ring's moment.
        return kind.drum()
                ? rotorMassKg() * r * r * 0.8
                : rotorMassKg() * (r * r + Math.pow(0.55 * r, 2)) / 2.0;
    }

    /** The runtime brake, or null without one. */
    public Brake brake() {
        // NONE builds no runtime brake, so a wheel without one carries none.
        return kind == Kind.NONE ? null
                : new Brake(kind.type, maxTorqueNm(), rotorMassKg(), rotorDiameterM, cooledAreaM2());
    }

    /** The runtime ABS control, or null without ABS. */
    public BrakeControl control() {
        // The ABS flag is ignored on a wheel with no brake.
        return abs && kind != Kind.NONE ? new AntiLock() : null;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        Rules.mass(issues, massGivenKg);
        if (kind == Kind.NONE) return issues;
        // Each limit is written as a negated comparison, so NaN fails it as well as an
        // out-of-range value.
        if (!(rotorDiameterM > 0.05) || !(rotorDiameterM < 2.0))
            issues.add(DesignIssue.invalid("rotorDiameterM", "The disc or drum must be 50 mm to 2 m across"));
        if (!(rotorThicknessM > 0.003) || !(rotorThicknessM < 0.3))
            issues.add(DesignIssue.invalid("rotorThicknessM", "The disc's thickness or drum's width must be 3 to 300 mm"));
        if (!(pistonDiameterM > 0.005) || !(pistonDiameterM < 0.15))
            issues.add(DesignIssue.invalid("pistonDiameterM", "The pistons must be 5 to 150 mm across"));
        // Drum wheel cylinders are capped at 2 pistons and disc calipers at 6.
        Rules.count(issues, "pistons", pistons, 1, kind.drum() ? 2 : 6);
        if (!(maxPressurePa > 300_000.0) || !(maxPressurePa < 25_000_000.0))
            issues.add(DesignIssue.invalid("maxPressurePa", "The line pressure must be 0.3 to 25 MPa"));
        if (!(handbrakeShare >= 0.0) || !(handbrakeShare <= 1.0))
            issues.add(DesignIssue.invalid("handbrakeShare", "The parking brake's share must be 0 to 1"));
        // Typical-range notes are added only once every hard limit passes, so a broken design
        // reports only its errors.
        if (!issues.isEmpty()) return issues;
        // Typical ranges: hydraulic car brakes run ~6-10 MPa at a full stop (up to ~16 MPa);
        // disc thickness is checked against each disc type's own range.
        DesignIssue.range(issues, "maxPressurePa", maxPressurePa, 4_000_000.0, 16_000_000.0,
                "hydraulic brake line pressures at a full stop (Limpert: 6-10 MPa for cars, up to 16 MPa)");
        if (kind == Kind.VENTED_DISC)
            DesignIssue.range(issues, "rotorThicknessM", rotorThicknessM, 0.018, 0.040,
                    "vented discs 18-40 mm thick");
        else if (kind == Kind.DISC)
            DesignIssue.range(issues, "rotorThicknessM", rotorThicknessM, 0.005, 0.016,
                    "solid discs (aircraft 5-8 mm, cars 9-13 mm)");
        return issues;
    }

    @Override
    public double massKg() {
        // A given mass wins over everything, even for NONE.
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        if (kind == Kind.NONE) return 0.0;
        // Calipers or wheel cylinders + carrier + fluid/lines on the hub.
        return rotorMassKg() + (kind.drum() ? 3 : 2 + pistons);
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "kind", kind.name().toLowerCase(),
                "rotorDiameterM", rotorDiameterM,
                "rotorThicknessM", rotorThicknessM,
                "pistonDiameterM", pistonDiameterM,
                "pistons", pistons,
                "maxPressurePa", maxPressurePa,
                "handbrakeShare", handbrakeShare,
                "abs", abs,
                "massKg", Rules.mass(massGivenKg)
        );
    }

    /** Reads a design; range problems are left to {@link #check}. */
    public static BrakeDesign read(String name, Fields f) {
        return new BrakeDesign(
                name,
                EngineComponent.Rules.choice(f, "kind", Kind.class, Kind.VENTED_DISC),
                f.number("rotorDiameterM", 0.28),
                f.number("rotorThicknessM", 0.025),
                f.number("pistonDiameterM", 0.054),
                f.integer("pistons", 1),
                f.number("maxPressurePa", 8e6),
                f.number("handbrakeShare", 0.0),
                f.bool("abs", false),
                Rules.massOr(f)
        );
    }

    /** A wheel without a brake. */
    public static BrakeDesign none() {
        // While kind is NONE these dimensions feed no torque, mass or range check, since those all
        // stop early on NONE.
        return new BrakeDesign("brake", Kind.NONE, 0.2, 0.012, 0.04, 1, 8e6, 0.0, false, Double.NaN);
    }
}
