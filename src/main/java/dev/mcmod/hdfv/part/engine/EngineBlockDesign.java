package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The block's layout and geometry: bank arrangement, bores, the deck. A block's
 * mass is estimated from its metal volume; a V's second bank duplicates the
 * first, so the model takes {@link #banks}.
 */
public record EngineBlockDesign(
        String name,
        Layout layout,
        int cylinders,
        /**
         * V-angle between banks in degrees. Ignored for inline (1 bank) and
         * flat (180) layouts.
         */
        double bankAngleDeg,
        /** Cylinder bore in m. */
        double boreM,
        /**
         * Cylinder-to-cylinder centre distance along the crankshaft, in m; must
         * exceed the bore.
         */
        double boreSpacingM,
        /** Deck height in m. */
        double deckHeightM,
        /** Main bearings (including both ends). */
        int mainBearings,
        EngineMaterial material,
        /** Cast wall thickness in m. */
        double wallThicknessM,
        /** Cylinder-liner roughness factor for ring friction. */
        double linerRoughness,
        /** Block mass override in kg; NaN (field-omitted) means metal-volume rule. */
        double massGivenKg
) implements EngineComponent {

    public static final String TYPE = "hdfv:engine_block";

    public enum Layout { INLINE, VEE, FLAT }

    public EngineBlockDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(layout, "layout");
        Objects.requireNonNull(material, "material");
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** The number of cylinder banks the layout implies. */
    public int banks() {
        // Both vee and flat layouts have two banks.
        return layout == Layout.INLINE ? 1 : 2;
    }

    /** Cylinders per bank: an inline carries all cylinders; a V/flat carries
     * half, rounded up so an odd count still yields a valid (ragged) block
     * rather than one too short to hold its cylinders. */
    public int cylindersPerBank() {
        // A V8 gives 4 per bank. An odd vee count such as 7 also gives 4, while check() flags it.
        return layout == Layout.INLINE ? cylinders : (cylinders + 1) / 2;
    }

    /** The effective bank angle, degrees: 0 inline, 180 flat opposed, else the field. */
    public double effectiveBankAngle() {
        // bankAngleDeg is stored for any layout, but only a vee uses it.
        return layout == Layout.INLINE ? 0.0 : (layout == Layout.FLAT ? 180.0 : bankAngleDeg);
    }

    /**
     * The block's length in m along the crank: the run of bore spacings plus
     * a wall and 20 mm of casting at each end.
     */
    public double length() {
        // Example: an inline-4 with spacing 0.095 and wall 0.006 gives 4 × 0.095 + 2 × (0.020 +
        // 0.006) = 0.432 m.
        return cylindersPerBank() * boreSpacingM + 2.0 * (0.020 + wallThicknessM);
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // A count below one gets a single invalid issue and skips the range advice.
        if (cylinders < 1) {
            issues.add(DesignIssue.invalid("cylinders", "At least one cylinder"));
        } else {
            DesignIssue.range(issues, "cylinders", cylinders, 1, 16,
                    "production engines; friction model fitted on V6-V10");
        }
        if (layout != Layout.INLINE && cylinders % 2 != 0) {
            issues.add(DesignIssue.invalid("cylinders", "A vee or flat engine needs an even number of cylinders"));
        }
        // Only a vee checks the angle; a flat engine is fixed at 180.
        if (layout == Layout.VEE && !(bankAngleDeg > 0.0 && bankAngleDeg < 180.0)) {
            issues.add(DesignIssue.invalid("bankAngleDeg", "Bank angle must be between 0 and 180 degrees"));
        }
        Rules.positive(issues, "boreM", boreM);
        Rules.positive(issues, "deckHeightM", deckHeightM);
        Rules.positive(issues, "wallThicknessM", wallThicknessM);
        Rules.positive(issues, "linerRoughness", linerRoughness);
        // Bores must not overlap; below about 4 mm of bridge the bores are
        // siamesed, which this model does not represent.
        if (boreM > 0.0 && !(boreSpacingM > boreM)) {
            issues.add(DesignIssue.invalid("boreSpacingM",
                    "Cylinders overlap: bore spacing must exceed the bore"));
        }
        // The bridge range is checked only once the spacing clears the bore, so overlapping bores
        // get one issue, not two.
        if (boreM > 0.0 && boreSpacingM > boreM) {
            DesignIssue.range(issues, "bridgeM", boreSpacingM - boreM, 0.004, 0.05,
                    "below about 4 mm the bores are siamesed (no coolant between them; not modelled)");
        }
        if (boreM > 0.0) {
            DesignIssue.range(issues, "boreM", boreM, 0.050, 0.130,
                    "automotive engines; Bonatesta's burn correlation is scaled from a 79 mm bore");
        }
        // Allowed bearings run from 2 to one more than the cylinders per bank; an inline-6 allows
        // 2 to 7. This is skipped when the cylinder count is already invalid.
        if (cylinders >= 1) {
            Rules.count(issues, "mainBearings", mainBearings, 2, cylindersPerBank() + 1);
        }
        if (wallThicknessM > 0.0) {
            DesignIssue.range(issues, "wallThicknessM", wallThicknessM, 0.003, 0.012, "cast wall thicknesses");
        }
        if (linerRoughness > 0.0) {
            DesignIssue.range(issues, "linerRoughness", linerRoughness, 0.5, 1.5, "Sandoval's ring friction factors");
        }
        material.check(issues, "material");
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    /**
     * Block mass, kg, from its metal volume: the cylinder barrels, the jacket's
     * four walls the full deck height, the decks, a skirt of half the deck
     * height along both sides, and a bulkhead per main bearing per bank.
     */
    @Override
    public double massKg() {
        if (!Double.isNaN(massGivenKg)) return massGivenKg;

        double t = wallThicknessM;
        double h = deckHeightM;
        // The 20 mm margin matches the head's width in its massFor.
        double width = boreM + 2.0 * t + 0.020;
        double length = length();

        // Each barrel is a tube taken at mid-wall circumference: π (bore + t) × t × h.
        double barrels = cylinders * Math.PI * (boreM + t) * t * h;
        // Per bank: two side walls and two end walls, each the full deck height.
        double jacket = banks() * (2.0 * length * h * t + 2.0 * width * h * t);
        double deck = banks() * (length * width) * t;
        // The skirt runs the block's length on both sides at half the deck height.
        double skirt = 2.0 * (length * 0.5 * h * t);
        // Each bulkhead is a slab of width × h × t, one per main bearing in each bank.
        double bulkheads = mainBearings * banks() * (width * 0.5 * h * 2.0) * t;

        return material.densityKgPerM3() * (barrels + jacket + deck + skirt + bulkheads);
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "layout", layout.name().toLowerCase(),
                "cylinders", cylinders,
                "bankAngleDeg", bankAngleDeg,
                "boreM", boreM,
                "boreSpacingM", boreSpacingM,
                "deckHeightM", deckHeightM,
                "mainBearings", mainBearings,
                "material", material.toJson(),
                "wallThicknessM", wallThicknessM,
                "linerRoughness", linerRoughness,
                "massKg", Rules.mass(massGivenKg)
        );
    }

    /**
     * cylinders, boreM, boreSpacingM, deckHeightM and mainBearings have no defaults.
     */
    static EngineBlockDesign read(String name, Fields f) {
        return new EngineBlockDesign(
                name,
                Rules.choice(f, "layout", Layout.class, Layout.INLINE),
                f.integer("cylinders"),
                f.number("bankAngleDeg", 90.0),
                f.number("boreM"),
                f.number("boreSpacingM"),
                f.number("deckHeightM"),
                f.integer("mainBearings"),
                Rules.material(f, "material", EngineMaterial.GREY_IRON),
                f.number("wallThicknessM", 6e-3),
                f.number("linerRoughness", 1.0),
                Rules.massOr(f)
        );
    }
}
