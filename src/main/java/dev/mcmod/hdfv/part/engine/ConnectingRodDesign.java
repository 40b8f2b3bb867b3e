package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.EngineStrength;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The connecting rod: a forged beam bored through at both ends.
 *
 * @param name          the part's name
 * @param lengthM       its length, centre to centre
 * @param bigEndBoreM   the crankpin bearing's bore
 * @param bigEndWidthM  its width
 * @param smallEndBoreM the piston pin's bore
 * @param beamAreaM2    the beam's cross-section area
 * @param material      the forging
 * @param massGivenKg   if given, the whole part's mass
 */
public record ConnectingRodDesign(String name, double lengthM, double bigEndBoreM,
                                   double bigEndWidthM, double smallEndBoreM, double beamAreaM2,
                                   EngineMaterial material, double massGivenKg)
        implements EngineComponent {

    public static final String TYPE = "hdfv:connecting_rod";

    public ConnectingRodDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(material, "material");
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        Rules.positive(issues, "lengthM", lengthM);
        Rules.positive(issues, "bigEndBoreM", bigEndBoreM);
        Rules.positive(issues, "bigEndWidthM", bigEndWidthM);
        Rules.positive(issues, "smallEndBoreM", smallEndBoreM);
        Rules.positive(issues, "beamAreaM2", beamAreaM2);
        // The eyes take 0.725 of the big bore and 0.8 of the small one. For example, 0.05 m and
        // 0.02 m bores need a length above 0.05225 m. A non-positive length is already reported
        // above.
        if (lengthM > 0 && 0.725 * bigEndBoreM + 0.8 * smallEndBoreM >= lengthM) {
            issues.add(DesignIssue.invalid("lengthM", "The rod's eyes overlap: it is too short for its bores"));
        }
        material.check(issues, "material");
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    /** Its straight-beam length, between the eyes. */
    private double beamLength() {
        // Clamped at 0 so that an overlapping rod adds no negative beam mass.
        return Math.max(0, lengthM - 0.725 * bigEndBoreM - 0.8 * smallEndBoreM);
    }

    /** Its big end's solid, in proportion to the bore squared and the width. */
    private double bigEndVolume() {
        double bore = bigEndBoreM;
        return 0.8659014751456867 * bore * bore * bigEndWidthM;
    }

    /** Its small end's solid: the pin boss, at 0.8 of the big end's width. */
    private double smallEndVolume() {
        double bore = smallEndBoreM;
        return 1.2252211349000197 * bore * bore * 0.8 * bigEndWidthM;
    }

    /** Derived: the rod's material, summed over the ends and the beam between them. */
    @Override
    public double massKg() {
        // A given mass wins over the summed estimate.
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        return material.densityKgPerM3()
                      * (beamAreaM2 * beamLength() + bigEndVolume() + smallEndVolume());
    }

    /** Its centre of mass from the big end, as a fraction of its length: the share of its
     *  mass taken as reciprocating; a third when it has no volume. */
    public double reciprocatingFraction() {
        // Moments are taken about the big end: its eye at 0, the small end at the full length, the
        // beam at its midpoint.
        double beam = beamAreaM2 * beamLength();
        double big = bigEndVolume();
        double small = smallEndVolume();
        double total = beam + big + small;
        double beamCentre = 0.725 * bigEndBoreM + beamLength() / 2;
        // Equal end volumes and no beam give one half.
        return total > 0 ? (beam * beamCentre + small * lengthM) / (total * lengthM) : 1.0 / 3;
    }

    /** The speed it survives at the fatigue limit. */
    public double fatigueSpeedLimit(double reciprocatingKg, double crankRadiusM) {
        // Uses the fatigue strength, not yield, and the beam area alone.
        return EngineStrength.rodSpeedLimit(
                material.fatiguePa(), beamAreaM2, reciprocatingKg, crankRadiusM, lengthM);
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("lengthM", lengthM, "bigEndBoreM", bigEndBoreM,
                "bigEndWidthM", bigEndWidthM, "smallEndBoreM", smallEndBoreM,
                "beamAreaM2", beamAreaM2, "material", material.toJson(),
                "massKg", Rules.mass(massGivenKg));
    }

    static ConnectingRodDesign read(String name, Fields f) {
        // Steel 4340 is the default material; every dimension must be given.
        return new ConnectingRodDesign(name,
                f.number("lengthM"), f.number("bigEndBoreM"), f.number("bigEndWidthM"),
                f.number("smallEndBoreM"), f.number("beamAreaM2"),
                Rules.material(f, "material", EngineMaterial.STEEL_4340), Rules.massOr(f));
    }
}
