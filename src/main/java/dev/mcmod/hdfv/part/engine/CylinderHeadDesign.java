package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.PistonGeometry;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The cylinder head: combustion-chamber shape and volume, the valvetrain
 * (layout, valve counts and angle), the port throats, the discharge
 * coefficient, and the spark plugs (which set the flame's travel).
 */
public record CylinderHeadDesign(
        String name,
        Layout layout,
        int intakeValves,
        int exhaustValves,
        Chamber chamber,
        /** Clearance (combustion chamber) volume in m³. */
        double chamberVolumeM3,
        /** Included angle between intake and exhaust valves, degrees. */
        double valveAngleDeg,
        /** Intake-port throat diameter as a fraction of the valve head diameter. */
        double intakeThroatRatio,
        /** Exhaust-port throat diameter as a fraction of the valve head diameter. */
        double exhaustThroatRatio,
        /** Port discharge coefficient. */
        double portFlowCoefficient,
        /** Spark plugs per cylinder. */
        int sparkPlugs,
        /** The plug's offset from the bore centreline, m (0 = central). */
        double plugOffsetM,
        /** Head-gasket compressed thickness in m. */
        double gasketThicknessM,
        EngineMaterial material,
        /** Head mass override in kg; NaN for the rule. */
        double massGivenKg
) implements EngineComponent {

    public static final String TYPE = "hdfv:cylinder_head";

    public enum Layout { OHV, SOHC, DOHC }

    public enum Chamber { DOME, FLAT }

    public CylinderHeadDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(layout, "layout");
        Objects.requireNonNull(chamber, "chamber");
        Objects.requireNonNull(material, "material");
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        Rules.count(issues, "intakeValves", intakeValves, 1, 3);
        Rules.count(issues, "exhaustValves", exhaustValves, 1, 3);
        Rules.count(issues, "sparkPlugs", sparkPlugs, 0, 2);
        Rules.positive(issues, "chamberVolumeM3", chamberVolumeM3);
        // The test is negated so that a NaN angle is invalid too. Only an angle inside 0 to 120 is
        // compared against the production range.
        if (!(valveAngleDeg >= 0.0 && valveAngleDeg < 120.0)) {
            issues.add(DesignIssue.invalid("valveAngleDeg", "Included valve angle must be 0 to 120 degrees"));
        } else {
            DesignIssue.range(issues, "valveAngleDeg", valveAngleDeg, 0.0, 60.0, "production heads");
        }
        Rules.positive(issues, "gasketThicknessM", gasketThicknessM);
        Rules.nonnegative(issues, "plugOffsetM", plugOffsetM);
        // Keys starting with "in" read the intake ratio; any other key reads the exhaust ratio.
        for (var key : new String[]{"intakeThroatRatio", "exhaustThroatRatio"}) {
            double r = key.startsWith("in") ? intakeThroatRatio : exhaustThroatRatio;
            // Both bounds are exclusive, and the negated form makes NaN fail.
            if (!(r > 0.4 && r < 1.0)) {
                issues.add(DesignIssue.invalid(key, "The port throat must be 40-100 % of the valve head diameter"));
            } else {
                DesignIssue.range(issues, key, r, 0.8, 0.92, "usual throat-to-valve ratios");
            }
        }
        // The interval is open at 0 and closed at 1, so exactly 1.0 passes.
        if (!(portFlowCoefficient > 0.0 && portFlowCoefficient <= 1.0)) {
            issues.add(DesignIssue.invalid("portFlowCoefficient", "Discharge coefficient must be in (0, 1]"));
        } else {
            DesignIssue.range(issues, "portFlowCoefficient", portFlowCoefficient, 0.55, 0.85, "normal porting (a model choice)");
        }
        // A non-positive gasket already has its issue from positive().
        if (gasketThicknessM > 0.0) {
            DesignIssue.range(issues, "gasketThicknessM", gasketThicknessM, 0.0003, 0.002, "head gaskets");
        }
        material.check(issues, "material");
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    /** Head casting height above the deck in m, by valvetrain. */
    public double castingHeight() {
        // Casting height is 0.09 m for OHV, 0.11 m for SOHC and 0.13 m for DOHC.
        return layout == Layout.OHV ? 0.09 : layout == Layout.SOHC ? 0.11 : 0.130;
    }

    /**
     * Head mass for a block, kg: the head casting's box hull over every bank
     * at 35 % fill.
     */
    public double massFor(EngineBlockDesign block) {
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        // This is the same width the block uses in its own massKg.
        double width = block.boreM() + 2.0 * block.wallThicknessM() + 0.020;
        double boxVolume = block.banks() * block.length() * width * castingHeight();
        // Example, DOHC inline-4 with bore 0.086, spacing 0.095 and wall 0.006: width 0.118 m,
        // length 0.432 m, box ≈ 0.00663 m³, and 35 % of that is metal.
        return material.densityKgPerM3() * boxVolume * 0.35;
    }

    @Override
    public double massKg() {
        // Per-block: see massFor. A standalone estimate has no cylinder count, and
        // there is no rule for a head's size from nothing.
        return Double.isNaN(massGivenKg) ? 0.0 : massGivenKg;
    }

    /** Chamber area factor for the given bore, by chamber shape. */
    public double chamberAreaFactor(double boreM) {
        // Only FLAT takes the flat-chamber factor; DOME takes the dome factor.
        return chamber == Chamber.FLAT
                ? PistonGeometry.flatChamberAreaFactor(boreM, chamberVolumeM3)
                : PistonGeometry.domeChamberAreaFactor(boreM, chamberVolumeM3);
    }

    /** The flame's travel in m for this head's plug count and offset. */
    public double flameTravel(double boreM) {
        return PistonGeometry.flameTravel(boreM, sparkPlugs, plugOffsetM);
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "layout", layout.name().toLowerCase(),
                "intakeValves", intakeValves,
                "exhaustValves", exhaustValves,
                "chamber", chamber.name().toLowerCase(),
                "chamberVolumeM3", chamberVolumeM3,
                "valveAngleDeg", valveAngleDeg,
                "intakeThroatRatio", intakeThroatRatio,
                "exhaustThroatRatio", exhaustThroatRatio,
                "portFlowCoefficient", portFlowCoefficient,
                "sparkPlugs", sparkPlugs,
                "plugOffsetM", plugOffsetM,
                "gasketThicknessM", gasketThicknessM,
                "material", material.toJson(),
                "massKg", Rules.mass(massGivenKg)
        );
    }

    static CylinderHeadDesign read(String name, Fields f) {
        // The chamber is read first because the default valve angle depends on it: 40° for a dome,
        // 0° for a flat chamber.
        var chamber = Rules.choice(f, "chamber", Chamber.class, Chamber.DOME);
        return new CylinderHeadDesign(
                name,
                Rules.choice(f, "layout", Layout.class, Layout.DOHC),
                f.integer("intakeValves", 2),
                f.integer("exhaustValves", 2),
                chamber,
                f.number("chamberVolumeM3"),
                f.number("valveAngleDeg", chamber == Chamber.DOME ? 40.0 : 0.0),
                f.number("intakeThroatRatio", 0.87),
                f.number("exhaustThroatRatio", 0.87),
                f.number("portFlowCoefficient", 0.70),
                f.integer("sparkPlugs", 1),
                f.number("plugOffsetM", 0.0),
                f.number("gasketThicknessM", 0.8e-3),
                Rules.material(f, "material", EngineMaterial.ALUMINIUM_A356),
                Rules.massOr(f)
        );
    }
}
