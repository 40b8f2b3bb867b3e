package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.storage.PressureVessel;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A solid motor's casing — the pressure vessel that holds the grain, and
 * the part that decides what pressure a motor can stand.
 *
 * <p>Composite walls (CFRP, GFRP) are rated with
 * {@link PressureVessel#compositeCylinderBurstPa}, metal walls with
 * {@link PressureVessel#metalCylinderBurstPa}.</p>
 *
 * <p>The hoop radius is taken from the grain ({@link #burstPa(double)}),
 * measured to the middle of the wall.</p>
 *
 * @param material          the wall material — a composite or a metal
 * @param wallThicknessM    metres
 * @param safetyFactor      the margin the casing designs to, 1 to 4
 */
public record RocketCasingDesign(
        String name, EngineMaterial material,
        double wallThicknessM, double safetyFactor,
        double massGivenKg) implements EngineComponent {

    public static final String TYPE = "hdfv:rocket_casing";

    public RocketCasingDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(material, "material");
    }

    @Override
    public String type() {
        return TYPE;
    }

    /**
     * Only CFRP and GFRP count as composite. Every other material is rated with the metal formula.
     */
    boolean composite() {
        return material.equals(EngineMaterial.CFRP)
                || material.equals(EngineMaterial.GFRP);
    }

    /**
     * The burst pressure of the casing around this grain ({@link PressureVessel}).
     *
     * @param grainDiameterM the grain's outer diameter
     * @return pascals, unreduced by the safety factor
     */
    public double burstPa(double grainDiameterM) {
        // This is the radius to the middle of the wall. For example, a 0.10 m grain with a 3 mm
        // wall gives r = 0.0515 m.
        double r = grainDiameterM / 2.0 + wallThicknessM / 2.0;
        return composite()
                ? PressureVessel.compositeCylinderBurstPa(wallThicknessM, r, material.yieldPa())
                : PressureVessel.metalCylinderBurstPa(wallThicknessM, r, material.yieldPa());
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // The negated comparisons reject NaN. The 0.1 m bound is exclusive, and zero thickness
        // fails.
        if (!(wallThicknessM > 0) || !(wallThicknessM < 0.1)) {
            issues.add(DesignIssue.invalid("wallThicknessM", "The wall is 0 to 100 mm thick"));
        }
        if (!(safetyFactor >= 1.0) || !(safetyFactor <= 4.0)) {
            issues.add(DesignIssue.invalid("safetyFactor", "The safety factor is 1 to 4"));
        }
        material.check(issues, "material");
        EngineComponent.Rules.mass(issues, massGivenKg);
        return issues;
    }

    /**
     * The casing mass for one grain.
     *
     * <p>Shell plus two flat ends —
     * {@code A = 1.1·πDL + 2×πD²/4}, times the wall and the density.</p>
     *
     * @param grainDiameterM outer diameter of the grain
     * @param grainLengthM   length of the grain
     * @return kilograms
     */
    public double massFor(double grainDiameterM, double grainLengthM) {
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        // The diameter is taken at mid-wall, matching the radius used in burstPa.
        double D = grainDiameterM + wallThicknessM; // mid-wall
        // 3.4557… is 1.1·π, the shell grown by a tenth. The second term is the two flat ends, 2 ×
        // πD²/4 = π/2·D².
        double area = 3.455751918948773 * D * grainLengthM + Math.PI / 2.0 * D * D;
        return area * wallThicknessM * material.densityKgPerM3();
    }

    @Override
    public double massKg() {
        // Without a given mass this reports zero, because the estimate needs the grain's size. Use
        // massFor for the real figure.
        return Double.isNaN(massGivenKg) ? 0.0 : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(new Object[]{"material", material.toJson(),
                "wallThicknessM", wallThicknessM, "safetyFactor", safetyFactor,
                "massKg", EngineComponent.Rules.mass(massGivenKg)});
    }

    static RocketCasingDesign read(String name, Fields f) {
        return new RocketCasingDesign(name,
                EngineComponent.Rules.material(f, "material", EngineMaterial.ALUMINIUM_2024),
                f.number("wallThicknessM", 0.0025), f.number("safetyFactor", 1.5),
                EngineComponent.Rules.massOr(f));
    }
}
