/*
 * Describes one wing section as either a NACA four-digit shape or a CST shape with four weights
 * per surface, and turns it into an Airfoil for the wing and structure code. The naca factory also
 * fits and stores CST weights, so a record can switch family and keep a close shape. airfoil()
 * rebuilds the shape from whichever family is set, airfoil(double) carries it to another
 * thickness, and thicknessRatio() reports its thickness, or NaN when the geometry fails. check()
 * gives hard errors and soft range notes for each family, and read and parameters move the record
 * to and from field maps.
 */
package dev.mcmod.hdfv.part.air;

import dev.mcmod.aerocore.api.aero.Airfoil;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A wing section: either a NACA four-digit shape named by its camber, camber position and
 * thickness, or a CST shape given by its weights. NACA sections also store the CST weights
 * fitted to their shape. */
public record SectionDesign(String name, Family family,
        double camber, double camberPosition, double thickness,
        double upper1, double upper2, double upper3, double upper4,
        double lower1, double lower2, double lower3, double lower4,
        double trailingEdgeThickness) implements EngineComponent {

    public static final String TYPE = "hdfv:section";

    public enum Family { NACA4, CST }

    /**
     * Reference label passed to the NACA range checks in check().
     */
    private static final String NACA = "NACA four-digit sections (Abbott and von Doenhoff, Theory of Wing Sections)";

    /**
     * Only name and family are checked here; any number, NaN included, is accepted and judged
     * later by check().
     */
    public SectionDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(family, "family");
    }

    /** A NACA four-digit section with its shape fitted and stored as CST weights. */
    public static SectionDesign naca(String name, double camber, double position, double thickness) {
        // The fitted weights are read as w[0] for the upper surface and w[1] for the lower, four
        // of each.
        Airfoil a = Airfoil.naca4(camber, position, thickness);
        double[][] w = Airfoil.cstFit(a, 3);
        // A NACA section always gets a zero trailing-edge thickness, and its stored weights only
        // shape the airfoil if the family is later set to CST.
        return new SectionDesign(name, Family.NACA4, camber, position, thickness,
                round(w[0][0]), round(w[0][1]), round(w[0][2]), round(w[0][3]),
                round(w[1][0]), round(w[1][1]), round(w[1][2]), round(w[1][3]), 0.0);
    }

    /**
     * Keeps four decimal places: 0.123456 becomes 1234.56, rounds to 1235 and returns 0.1235.
     */
    private static double round(double v) {
        return Math.round(v * 10000.0) / 10000.0;
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** Sections carry no mass of their own. */
    @Override
    public double massKg() {
        return 0.0;
    }

    public Airfoil airfoil() {
        // Each family ignores the other family's fields: NACA never reads the weights, and CST
        // never reads camber, position or thickness.
        return family == Family.NACA4
                ? Airfoil.naca4(camber, camberPosition, thickness)
                : Airfoil.cst(new double[]{upper1, upper2, upper3, upper4},
                        new double[]{lower1, lower2, lower3, lower4}, trailingEdgeThickness);
    }

    /** This section's camber line and shape carried to another thickness: NACA scales in
     * kind, a CST scales both surfaces' offsets from their mean. */
    public Airfoil airfoil(double thicknessRatio) {
        if (family == Family.NACA4) {
            return Airfoil.naca4(camber, camberPosition, thicknessRatio);
        }
        Airfoil a = airfoil();
        // Scale factor on the half-thickness: a 0.12 shape carried to 0.15 gives k = 1.25.
        double k = thicknessRatio / a.thickness();
        double[] u = {upper1, upper2, upper3, upper4};
        double[] l = {lower1, lower2, lower3, lower4};
        double[] uu = new double[4];
        double[] ll = new double[4];
        for (int i = 0; i < 4; i++) {
            // The mean of each weight pair, which carries the camber, is kept, and only the
            // half-difference is scaled: u = 0.2, l = -0.1, k = 1.25 give mid 0.05 and half
            // 0.1875, so 0.2375 and -0.1375.
            double mid = 0.5 * (u[i] + l[i]);
            double half = 0.5 * (u[i] - l[i]) * k;
            uu[i] = mid + half;
            ll[i] = mid - half;
        }
        // The trailing-edge gap scales by the same k, so it stays in proportion to the new
        // thickness.
        return Airfoil.cst(uu, ll, trailingEdgeThickness * k);
    }

    /** Dimensionless thickness of the shape this section designs to — the structure solver's
     * input. NaN if the geometry cannot be built. */
    public double thicknessRatio() {
        // A failed geometry build becomes NaN, which WingDesign.check() rejects through its
        // positive-thickness test before it runs the structure analysis.
        try {
            return airfoil().thickness();
        } catch (IllegalArgumentException e) {
            return Double.NaN;
        }
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        if (family == Family.NACA4) {
            // Camber from 0 up to but not including 0.2 is valid; within that, only 0 to 0.06 lies
            // in the usual band, so 0.1 passes but gets a range note.
            if (camber >= 0.0 && camber < 0.2) {
                DesignIssue.range(issues, "camber", camber, 0.0, 0.06, NACA);
            } else {
                issues.add(DesignIssue.invalid("camber", "Camber must be at least 0 and below 0.2"));
            }
            // Camber position only matters for a cambered section; a symmetric one skips both
            // tests. A NaN position fails both comparisons and is reported as invalid.
            if (camber > 0.0 && !(camberPosition > 0.05 && camberPosition < 0.95)) {
                issues.add(DesignIssue.invalid("camberPosition", "The camber's position must be within the chord"));
            } else if (camber > 0.0) {
                DesignIssue.range(issues, "camberPosition", camberPosition, 0.2, 0.6, NACA);
            }
            // Negated comparisons make a NaN thickness invalid as well.
            if (!(thickness > 0.01) || !(thickness < 0.5)) {
                issues.add(DesignIssue.invalid("thickness", "Thickness must be between 0.01 and 0.5 of the chord"));
            } else {
                DesignIssue.range(issues, "thickness", thickness, 0.06, 0.24, NACA);
            }
        } else {
            // CST sections are checked against the thickness and camber bands of the NACA
            // sections tested by Abbott and von Doenhoff.
            try {
                // CST sections are judged on the thickness and camber measured from the built
                // shape, because the stored NACA fields do not drive their geometry.
                Airfoil a = airfoil();
                DesignIssue.range(issues, "thickness", a.thickness(), 0.06, 0.24,
                        "sections like those tested by Abbott and von Doenhoff");
                DesignIssue.range(issues, "camber", a.camber(), 0.0, 0.06,
                        "sections like those tested by Abbott and von Doenhoff");
            } catch (IllegalArgumentException e) {
                // A build failure is reported against upper1 as crossing surfaces.
                issues.add(DesignIssue.invalid("upper1", "The upper surface must lie above the lower one"));
            }
            if (!(trailingEdgeThickness >= 0.0) || !(trailingEdgeThickness < 0.05)) { // NaN counts as invalid
                issues.add(DesignIssue.invalid("trailingEdgeThickness",
                        "Trailing edge thickness must be 0 to 0.05 of the chord"));
            }
        }
        return issues;
    }

    @Override
    public Map<String, Object> parameters() {
        // Family is written in lower case, and the weights are written as four-item lists, which
        // is the shape read() expects.
        return Fields.object("family", family.name().toLowerCase(),
                "camber", camber, "camberPosition", camberPosition, "thickness", thickness,
                "upper", List.of(upper1, upper2, upper3, upper4),
                "lower", List.of(lower1, lower2, lower3, lower4),
                "trailingEdgeThickness", trailingEdgeThickness);
    }

    static SectionDesign read(String name, Fields f) {
        // NACA fields default to 0.02, 0.4 and 0.12. The base section built from them supplies
        // fitted CST weights, so input without weight lists still gets a consistent shape.
        SectionDesign base = naca(name, f.number("camber", 0.02), f.number("camberPosition", 0.4),
                f.number("thickness", 0.12));
        List<Object> u = f.list("upper", List.of(base.upper1, base.upper2, base.upper3, base.upper4));
        List<Object> l = f.list("lower", List.of(base.lower1, base.lower2, base.lower3, base.lower4));
        // Checked before num() indexes the lists, so short or long lists fail with a clear
        // message.
        if (u.size() != 4 || l.size() != 4) {
            throw new IllegalArgumentException(f.path() + ": CST needs four weights on each surface");
        }
        // The family defaults to NACA4. For a CST family the camber fields are still stored, but
        // airfoil() never reads them.
        return new SectionDesign(name, EngineComponent.Rules.choice(f, "family", Family.class, Family.NACA4),
                base.camber, base.camberPosition, base.thickness,
                num(u, 0), num(u, 1), num(u, 2), num(u, 3), num(l, 0), num(l, 1), num(l, 2), num(l, 3),
                f.number("trailingEdgeThickness", 0.0));
    }

    private static double num(List<Object> list, int i) {
        // Each entry must be a Number; any other type fails with a ClassCastException.
        return ((Number) list.get(i)).doubleValue();
    }
}
