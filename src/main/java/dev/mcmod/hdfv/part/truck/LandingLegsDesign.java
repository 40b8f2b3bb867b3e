package dev.mcmod.hdfv.part.truck;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.part.LegPart;
import dev.mcmod.aerocore.api.wheel.Brake;
import dev.mcmod.aerocore.api.wheel.Suspension;
import dev.mcmod.aerocore.api.wheel.Tyre;
import dev.mcmod.aerocore.api.wheel.WheelCorner;
import dev.mcmod.hdfv.part.air.Components;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The landing legs of a semitrailer.
 *
 * <p>Telescopic legs that are cranked down to stand the trailer on its feet, and cranked up to
 * travel.</p>
 *
 * @param name          the part name
 * @param lengthM       the leg's length let down (m)
 * @param strokeM       the crank stroke (m; at most 80 % of the length)
 * @param crankTimeS    the time for the whole stroke (s)
 * @param footDiameterM the foot diameter (m)
 * @param ratedLoadKg   the rated load (kg)
 */
public record LandingLegsDesign(
        String name,
        double lengthM,
        double strokeM,
        double crankTimeS,
        double footDiameterM,
        double ratedLoadKg) implements PartDesign {

    /**
     * The {@code type} this payload is tagged with
     */
    public static final String TYPE = "hdfv:landing_legs";

    /**
     * Standard gravity (m/s<sup>2</sup>)
     */
    public static final double G = 9.80665;

    /**
     * The width of the foot (m)
     */
    static final double FOOT_WIDTH_M = 0.2D;

    /**
     * The aspect ratio of the foot
     */
    static final double FOOT_ASPECT = 0.6D;

    /**
     * The stiffness of the leg's strut (N/m)
     */
    static final double STRUT_NPM = 3.0e6D;

    /**
     * Only a null name is rejected; the ranges are tested in check().
     */
    public LandingLegsDesign {
        Objects.requireNonNull(name, "name");
    }

    @Override
    public String type() {
        return TYPE;
    }

    /**
     * Checks the design's numbers against their ranges.
     *
     * @return the issues found
     */
    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        if (!(lengthM >= 0.4) || !(lengthM <= 2.0)) {
            issues.add(DesignIssue.invalid("lengthM", "A landing leg reaches 0.4 to 2 m let down"));
        }
        // The upper bound follows lengthM, so a NaN or bad length makes the stroke fail too. The
        // standard 0.45 m stroke is within 0.8 · 1.05 = 0.84 m.
        if (!(strokeM >= 0.1) || !(strokeM <= 0.8D * lengthM)) {
            issues.add(DesignIssue.invalid("strokeM", "A leg draws up 0.1 m to 80 % of its length"));
        }
        if (!(crankTimeS >= 1.0) || !(crankTimeS <= 60.0)) {
            issues.add(DesignIssue.invalid("crankTimeS", "Cranking takes 1 to 60 s"));
        }
        if (!(footDiameterM >= 0.3) || !(footDiameterM <= 0.6)) {
            issues.add(DesignIssue.invalid("footDiameterM", "A foot is 0.3 to 0.6 m across"));
        }
        if (!(ratedLoadKg >= 1000.0) || !(ratedLoadKg <= 30000.0)) {
            issues.add(DesignIssue.invalid("ratedLoadKg", "A leg takes 1 to 30 t"));
        }
        return issues;
    }

    /**
     * The mass (kg), rising with the rated load.
     *
     * @return kg
     */
    public double massKg() {
        // For the standard 12000 kg rating this gives 25 + 1.2 · 12 = 39.4 kg.
        return 25.0 + 1.2D * ratedLoadKg / 1000.0;
    }

    /**
     * The mass properties, as a box hanging down the leg's length.
     *
     * @return the mass properties
     */
    public MassProperties mass() {
        // The centre is half the length below the origin, so the box hangs from the mount down to
        // the foot.
        return Components.box(massKg(), new Vec3d(0.0, -0.5D * lengthM, 0.0), new Vec3d(0.15, lengthM, 0.15));
    }

    /**
     * The foot, modelled as a stiff tyre.
     *
     * @return the tyre
     */
    public Tyre foot() {
        // The rim is the foot diameter less 0.24 m, but never under 0.1 m. A 0.4 m foot gives 0.16
        // m; a 0.3 m foot would give 0.06 m and is raised to 0.1 m.
        double rim = Math.max(0.1D, footDiameterM - 0.24D);
        Tyre.Spec spec = new Tyre.Spec(
                Tyre.Construction.AIRCRAFT,
                FOOT_WIDTH_M, FOOT_ASPECT, rim,
                1.6e6D, 1.6e6D,
                Tyre.Tread.AIRCRAFT_RIB, 1.2D);
        return new Tyre(spec);
    }

    /**
     * Compiles the design.
     *
     * @return the {@link LegPart}
     */
    @Override
    public Part compile() {
        List<DesignIssue> issues = check();
        DesignException.throwIfInvalid(issues);
        // The strut is a stiff coil at STRUT_NPM, damped at 4 · 15000 = 60000 in both directions.
        Suspension strut = new Suspension(
                new Suspension.Geometry(0.0D, 0.0D, false),
                Suspension.Spring.coil(STRUT_NPM, 0.0D),
                Suspension.Damper.linear((4.0D * 15000.0D) * 1.0D, (4.0D * 15000.0D) * 1.0D),
                0.03D, 0.0D, 0.0D);
        Brake shoe = new Brake(Brake.Type.DRUM_LEADING_TRAILING, 2.0e4D, 5.0D, 0.15D, 0.02D);
        // The wheel corner sits at -lengthM, the foot of the let-down leg and the bottom of the
        // mass box.
        WheelCorner corner = new WheelCorner(new WheelCorner.Spec(
                new Vec3d(0.0, -lengthM, 0.0), 0.0D, 0.0D, foot(), 0.05D, strut, shoe, 0.0D));
        return new LegPart(
                this,
                corner,
                LegPart.Steer.FIXED,
                0.0,
                0.1,
                null,
                mass(),
                Components.extrapolations(issues),
                null,
                new LegPart.Telescope(strokeM, crankTimeS));
    }

    /**
     * The design's parameters.
     *
     * @return the parameters
     */
    public Map<String, Object> parameters() {
        return Fields.object(
                "lengthM", lengthM,
                "strokeM", strokeM,
                "crankTimeS", crankTimeS,
                "footDiameterM", footDiameterM,
                "ratedLoadKg", ratedLoadKg);
    }

    /**
     * Build from JSON fields, defaulting to the {@link #standard()} values.
     *
     * @param f the fields
     * @return the design
     */
    public static PartDesign read(Fields f) {
        // Every missing field, the name included, falls back to the standard leg.
        LandingLegsDesign d = LandingLegsDesign.standard();
        return new LandingLegsDesign(
                f.string("name", d.name),
                f.number("lengthM", d.lengthM),
                f.number("strokeM", d.strokeM),
                f.number("crankTimeS", d.crankTimeS),
                f.number("footDiameterM", d.footDiameterM),
                f.number("ratedLoadKg", d.ratedLoadKg));
    }

    /**
     * The standard landing leg.
     *
     * @return the standard landing leg
     */
    public static LandingLegsDesign standard() {
        // These values pass check(): a 1.05 m length, 0.45 m stroke, 6 s crank, 0.4 m foot and 12
        // t rating.
        return new LandingLegsDesign("landing leg", 1.05D, 0.45D, 6.0D, 0.4D, 12000.0D);
    }
}
