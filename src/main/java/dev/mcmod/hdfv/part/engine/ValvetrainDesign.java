package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.Friction;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The valve gear that opens and closes the valves: the springs that close them, and the buckets,
 * fingers or rockers that carry the cam's motion to them.
 *
 * @param name                 the part name
 * @param mechanism            how the cam reaches the valve ({@link Mechanism})
 * @param rollerFollowers      whether the followers run on rollers
 * @param springPreloadN       the spring preload that holds the closed valve seated (N)
 * @param springRateNPerM      the spring rate, the stiffness the cam works against (N/m)
 * @param followerMassKg       the mass of one follower (kg)
 * @param drive                what drives the camshaft from the crankshaft ({@link Drive})
 * @param intakePhaseRangeDeg  the intake cam phaser range (deg); 0 is a fixed cam
 * @param exhaustPhaseRangeDeg the same for the exhaust
 * @param massGivenKg          the given gear mass, or NaN
 */
public record ValvetrainDesign(
        String name,
        Mechanism mechanism,
        boolean rollerFollowers,
        double springPreloadN,
        double springRateNPerM,
        double followerMassKg,
        Drive drive,
        double intakePhaseRangeDeg,
        double exhaustPhaseRangeDeg,
        double massGivenKg) implements EngineComponent {

    /**
     * The {@code type} this payload is tagged with.
     */
    public static final String TYPE = "hdfv:valvetrain";

    /**
     * How the cam reaches the valve.
     */
    public enum Mechanism {
        /**
         * The cam works a bucket lifter sitting on the valve.
         */
        DIRECT_ACTING,
        /**
         * A finger follower, pivoted on the head.
         */
        FINGER_FOLLOWER,
        /**
         * A rocker arm.
         */
        ROCKER_ARM
    }

    /**
     * What drives the camshaft from the crankshaft.
     */
    public enum Drive {
        CHAIN, BELT, GEAR
    }

    /**
     * Only nulls are rejected; the numeric rules live in check().
     */
    public ValvetrainDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(mechanism, "mechanism");
        Objects.requireNonNull(drive, "drive");
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        Rules.positive(issues, "springPreloadN", springPreloadN);
        Rules.positive(issues, "springRateNPerM", springRateNPerM);
        Rules.nonnegative(issues, "followerMassKg", followerMassKg);

        Rules.nonnegative(issues, "intakePhaseRangeDeg", intakePhaseRangeDeg);
        Rules.nonnegative(issues, "exhaustPhaseRangeDeg", exhaustPhaseRangeDeg);
        // A phaser range of 0 is a fixed cam and stays valid; the range runs from 0 to 60 degrees.
        DesignIssue.range(issues, "intakePhaseRangeDeg", intakePhaseRangeDeg, 0, 60, "production cam phasers");
        DesignIssue.range(issues, "exhaustPhaseRangeDeg", exhaustPhaseRangeDeg, 0, 60, "production cam phasers");
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    /**
     * The friction regime this valvetrain stands in, for the engine's
     * {@link dev.mcmod.aerocore.api.engine.Friction Friction}.
     *
     * @param layout the head's layout
     * @return the regime
     */
    public Friction.Valvetrain friction(CylinderHeadDesign.Layout layout) {
        // OHV takes precedence over the mechanism. Any layout other than OHV or DOHC is treated as
        // single-cam.
        if (layout == CylinderHeadDesign.Layout.OHV) return Friction.Valvetrain.OHV;
        boolean dohc = layout == CylinderHeadDesign.Layout.DOHC;
        return switch (mechanism) {
            case DIRECT_ACTING -> dohc ? Friction.Valvetrain.DOHC_DIRECT_ACTING : Friction.Valvetrain.SOHC_DIRECT_ACTING;
            case FINGER_FOLLOWER -> dohc ? Friction.Valvetrain.DOHC_FINGER_FOLLOWER : Friction.Valvetrain.SOHC_FINGER_FOLLOWER;
            // A rocker arm always maps to the SOHC rocker regime, even in a DOHC head.
            case ROCKER_ARM -> Friction.Valvetrain.SOHC_ROCKER_ARM;
        };
    }

    /**
     * The whole gear's mass, given or estimated from the number of valves.
     *
     * @param valves the number of valves
     * @return kg
     */
    public double massFor(int valves) {
        // Estimate: one follower per valve plus 2 kg. 16 valves at the default 0.05 kg give 0.8 +
        // 2 = 2.8 kg; zero valves still give 2 kg.
        return Double.isNaN(massGivenKg)
                ? valves * followerMassKg + 2.0 // one follower per valve plus 2 kg for the rest of the gear
                : massGivenKg;
    }

    @Override
    public double massKg() {
        // Without a given mass this is 0, not the estimate, because the valve count is not known
        // here. The estimate only comes from massFor.
        return Double.isNaN(massGivenKg) ? 0.0 : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "mechanism", mechanism.name().toLowerCase(),
                "rollerFollowers", rollerFollowers,
                "springPreloadN", springPreloadN,
                "springRateNPerM", springRateNPerM,
                "followerMassKg", followerMassKg,
                "drive", drive.name().toLowerCase(),
                "intakePhaseRangeDeg", intakePhaseRangeDeg,
                "exhaustPhaseRangeDeg", exhaustPhaseRangeDeg,
                "massKg", Rules.mass(massGivenKg));
    }

    /**
     * Build from a {@code hdfv:valvetrain} JSON payload.
     *
     * @param name the part name
     * @param f    the fields
     * @return the design
     */
    static ValvetrainDesign read(String name, Fields f) {
        // Preload and spring rate have no default and must be given. Mechanism defaults to direct
        // acting, drive to chain, and both phasers to 0, that is fixed cams.
        return new ValvetrainDesign(
                name,
                Rules.choice(f, "mechanism", Mechanism.class, Mechanism.DIRECT_ACTING),
                f.bool("rollerFollowers", false),
                f.number("springPreloadN"),
                f.number("springRateNPerM"),
                f.number("followerMassKg", 0.05),
                Rules.choice(f, "drive", Drive.class, Drive.CHAIN),
                f.number("intakePhaseRangeDeg", 0.0),
                f.number("exhaustPhaseRangeDeg", 0.0),
                Rules.massOr(f));
    }
}
