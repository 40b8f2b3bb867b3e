/*
 * Describes a jet engine's air inlet as a record: the constructor rejects null references, check()
 * validates the numbers, massKg() uses the given mass or estimates one from a cylindrical shell,
 * and parameters() and read() convert to and from JSON fields with defaults.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.Turbojet;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A jet engine's air inlet. */
public record JetInletDesign(String name,
                             Turbojet.Inlet kind,
                             double captureAreaM2,
                             double recovery,
                             double lengthM,
                             EngineMaterial material,
                             double massGivenKg) implements EngineComponent {

    public static final String TYPE = "hdfv:jet_inlet";

    /**
     * Only references are checked here; out-of-range numbers are left for check() to report.
     */
    public JetInletDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(material, "material");
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        EngineComponent.Rules.positive(issues, "captureAreaM2", captureAreaM2);
        // A recovery of 0.9 passes this test and goes on to the range comparison; 0.4 or 1.2 is
        // invalid outright.
        if (recovery > 0.5 && recovery <= 1) {
            // Subsonic inlets recover 0.93-0.995 of ram.
            DesignIssue.range(issues, "recovery", recovery, 0.93, 0.995, "subsonic inlets");
        } else {
            issues.add(DesignIssue.invalid("recovery", "Recovery must be in (0.5, 1]"));
        }
        EngineComponent.Rules.nonnegative(issues, "lengthM", lengthM);
        material.check(issues, "material");
        EngineComponent.Rules.mass(issues, massGivenKg);
        return issues;
    }

    @Override
    public double massKg() {
        // Diameter of a circle with the capture area: 0.25 m² gives d ≈ 0.564 m. A NaN given mass
        // means none was given, so the estimate is the tube's side area π·d·length times the wall
        // factor from shell(d) times the material density.
        double d = Math.sqrt(4 * captureAreaM2 / Math.PI);
        return Double.isNaN(massGivenKg)
                ? Math.PI * d * lengthM * EngineComponent.Rules.shell(d) * material.densityKgPerM3()
                : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(new Object[]{
                "kind", kind.name().toLowerCase(),
                "captureAreaM2", captureAreaM2,
                "recovery", recovery,
                "lengthM", lengthM,
                "material", material.toJson(),
                "massKg", EngineComponent.Rules.mass(massGivenKg)});
    }

    /**
     * Missing fields take defaults: a PITOT kind, recovery 0.98, length 0.3 m and ALUMINIUM_7075.
     */
    static JetInletDesign read(String name, Fields f) {
        return new JetInletDesign(name,
                EngineComponent.Rules.choice(f, "kind", Turbojet.Inlet.class, Turbojet.Inlet.PITOT),
                // Required: the capture area has no default.
                f.number("captureAreaM2"),
                f.number("recovery", 0.98),
                f.number("lengthM", 0.3),
                EngineComponent.Rules.material(f, "material", EngineMaterial.ALUMINIUM_7075),
                EngineComponent.Rules.massOr(f));
    }
}
