package dev.mcmod.hdfv.part.truck;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Coupling;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.part.FramePart;
import dev.mcmod.hdfv.part.air.Components;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The fifth wheel of a truck.
 *
 * <p>The plate on the tractor's frame whose jaw catches the semitrailer's kingpin.</p>
 *
 * @param name           the part name
 * @param plateDiameterM the plate diameter (m)
 * @param heightM        the plate height above its base (m)
 * @param pitchLimitDeg  the pitch limit either way (deg)
 * @param rollLimitDeg   the roll limit of an oscillating plate (deg); 0 holds the roll
 * @param kingpin        the kingpin size the jaw catches ({@link Kingpin})
 * @param ratedLoadKg    the rated load (kg)
 * @param dValueKn       the D value (kN)
 * @param captureM       the distance at which the jaw catches the kingpin (m)
 */
public record FifthWheelDesign(
        String name,
        double plateDiameterM,
        double heightM,
        double pitchLimitDeg,
        double rollLimitDeg,
        Kingpin kingpin,
        double ratedLoadKg,
        double dValueKn,
        double captureM) implements PartDesign {

    /**
     * The {@code type} this payload is tagged with
     */
    public static final String TYPE = "hdfv:fifth_wheel";

    /**
     * The highest D value (kN) a 2 inch kingpin takes
     */
    public static final double TWO_INCH_MAX_D_KN = 162.0;

    /**
     * The kingpin size the jaw catches
     */
    public enum Kingpin {
        /**
         * 2 inch kingpin
         */
        TWO_INCH(0.0508),
        /**
         * 3.5 inch kingpin
         */
        THREE_AND_HALF_INCH(0.08890);

        /**
         * The pin diameter (m)
         */
        public final double diameterM;

        /**
         * @param diameterM the pin diameter (m)
         */
        Kingpin(double diameterM) {
            this.diameterM = diameterM;
        }
    }

    /**
     * Only nulls are rejected; the ranges are tested in check().
     */
    public FifthWheelDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kingpin, "kingpin");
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
        // The negated form reports NaN too, since every comparison with NaN is false. The checks
        // below follow the same pattern.
        if (!(plateDiameterM >= 0.6) || !(plateDiameterM <= 1.2)) {
            issues.add(DesignIssue.invalid("plateDiameterM", "A fifth wheel's plate is 0.6 to 1.2 m across"));
        }
        if (!(heightM >= 0.1) || !(heightM <= 0.4)) {
            issues.add(DesignIssue.invalid("heightM", "A fifth wheel stands 0.1 to 0.4 m over its base"));
        }
        if (!(pitchLimitDeg >= 3.0) || !(pitchLimitDeg <= 20.0)) {
            issues.add(DesignIssue.invalid("pitchLimitDeg", "The plate pitches 3 to 20 degrees either way"));
        }
        if (!(rollLimitDeg >= 0.0) || !(rollLimitDeg <= 6.0)) {
            issues.add(DesignIssue.invalid("rollLimitDeg", "An oscillating plate rolls at most 6 degrees (0: it holds the roll)"));
        }
        if (!(ratedLoadKg >= 1000.0) || !(ratedLoadKg <= 40000.0)) {
            issues.add(DesignIssue.invalid("ratedLoadKg", "A fifth wheel carries 1 to 40 t"));
        }
        if (!(dValueKn >= 20.0) || !(dValueKn <= 300.0)) {
            issues.add(DesignIssue.invalid("dValueKn", "A D value is 20 to 300 kN"));
        } else if (kingpin == Kingpin.TWO_INCH && dValueKn > TWO_INCH_MAX_D_KN) {
            issues.add(DesignIssue.invalid("dValueKn", "A 2\" kingpin takes at most 162 kN"));
        }
        if (!(captureM >= 0.02) || !(captureM <= 0.5)) {
            issues.add(DesignIssue.invalid("captureM", "The jaw catches the kingpin 2 to 50 cm away"));
        }
        return issues;
    }

    /**
     * The mass (kg).
     *
     * <p>It rises with the D value and with the plate's area.</p>
     *
     * @return kg
     */
    public double massKg() {
        // The mass grows linearly with D and with plate area. The standard 0.9 m plate at 152 kN
        // gives 40 + 0.9 · 152 · 1 = 176.8 kg; a 1.2 m plate scales the second term by (1.2/0.9)²
        // ≈ 1.78, giving about 283 kg.
        return 40.0 + 0.9 * dValueKn * Math.pow(plateDiameterM / 0.9, 2.0);
    }

    /**
     * The mass properties, as a box standing on the base.
     *
     * @return the mass properties
     */
    public MassProperties mass() {
        // The centre is half the height up, so the box's base lies on the part's origin. Its
        // footprint is 0.8 · diameter by diameter.
        return Components.box(massKg(), new Vec3d(0.0, 0.5 * heightM, 0.0), new Vec3d(0.8 * plateDiameterM, heightM, plateDiameterM));
    }

    /**
     * The jaw's position on top of the plate.
     *
     * @return the position in the part's frame
     */
    public Vec3d jaw() {
        // This is the top of the mass box, the same height above the base origin.
        return new Vec3d(0.0, heightM, 0.0);
    }

    /**
     * Compiles the design.
     *
     * @return the {@link FramePart}
     */
    @Override
    public Part compile() {
        List<DesignIssue> issues = check();
        // An invalid design throws before any part is built. The same issue list goes on as
        // extrapolations, so check() runs only once.
        DesignException.throwIfInvalid(issues);
        return new FramePart(
                this,
                mass(),
                Map.of("jaw", Mount.at(jaw())),
                List.of(),
                null,
                Components.extrapolations(issues));
    }

    /**
     * The coupling formed when the jaw catches a trailer's kingpin.
     *
     * <p>A plate with a roll limit gets a roll allowance; otherwise it holds the roll.</p>
     *
     * @param leaderPoint   the jaw's point on the tractor
     * @param followerPoint the kingpin's point on the trailer
     * @param jackknifeRad  the jackknife limit (rad)
     * @return the coupling
     */
    public Coupling coupling(Vec3d leaderPoint, Vec3d followerPoint, double jackknifeRad) {
        Coupling c = Coupling.fifthWheel(leaderPoint, followerPoint, Math.toRadians(pitchLimitDeg), jackknifeRad)
                .withCapture(captureM);
        // Only a positive roll limit adds roll freedom; at 0 the coupling holds the roll. Both
        // limits are given in degrees and passed on in radians.
        return rollLimitDeg > 0 ? c.withRoll(Math.toRadians(rollLimitDeg), 0.0, 0.0) : c;
    }

    /**
     * The design's parameters.
     *
     * @return the parameters
     */
    public Map<String, Object> parameters() {
        return Fields.object(
                "plateDiameterM", plateDiameterM,
                "heightM", heightM,
                "pitchLimitDeg", pitchLimitDeg,
                "rollLimitDeg", rollLimitDeg,
                "kingpin", kingpin.name().toLowerCase(Locale.ROOT),
                "ratedLoadKg", ratedLoadKg,
                "dValueKn", dValueKn,
                "captureM", captureM);
    }

    /**
     * Build from JSON fields, defaulting to the {@link #standard()} values.
     *
     * @param f the fields
     * @return the design
     */
    public static PartDesign read(Fields f) {
        // Every missing field, the name included, falls back to the standard wheel.
        FifthWheelDesign d = FifthWheelDesign.standard();
        return new FifthWheelDesign(
                f.string("name", d.name),
                f.number("plateDiameterM", d.plateDiameterM),
                f.number("heightM", d.heightM),
                f.number("pitchLimitDeg", d.pitchLimitDeg),
                f.number("rollLimitDeg", d.rollLimitDeg),
                FifthWheelDesign.Kingpin.valueOf(f.string("kingpin", "two_inch").toUpperCase(Locale.ROOT)),
                f.number("ratedLoadKg", d.ratedLoadKg),
                f.number("dValueKn", d.dValueKn),
                f.number("captureM", d.captureM));
    }

    /**
     * The standard fifth wheel: a 2 inch kingpin, rated 20 t at a D value of 152 kN.
     *
     * @return the standard fifth wheel
     */
    public static FifthWheelDesign standard() {
        // These values pass check(): a 0.9 m plate, 0.2 m high, 12 degree pitch, no roll, 20 t,
        // and 152 kN, which is under the 162 kN cap for a 2-inch pin.
        return new FifthWheelDesign(
                "fifth wheel",
                0.9,
                0.2,
                12.0,
                0.0,
                FifthWheelDesign.Kingpin.TWO_INCH,
                20000.0,
                152.0,
                0.15);
    }
}
