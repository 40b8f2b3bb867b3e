/*
 * Describes an oil system as a record. check validates the grade name against EngineOil.GRADES,
 * and massKg sizes the mass from oil volume and sump kind unless a mass is given. parameters and
 * read carry the fields out and back in.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.EngineOil;

import java.util.Objects;

public record LubricationDesign(String name, String oilGrade, double oilVolumeM3,
                                LubricationDesign.Sump sump, double massGivenKg) implements EngineComponent {
    public static final String TYPE = "hdfv:lubrication";
    public static final double OIL_DENSITY = 870.0, OIL_SPECIFIC_HEAT = 1900.0;

    public enum Sump { WET, DRY }

    public LubricationDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(oilGrade, "oilGrade");
        Objects.requireNonNull(sump, "sump");
    }

    @Override public String type() { return TYPE; }
    public EngineOil oil() { return EngineOil.grade(oilGrade); }

    @Override
    public java.util.List<dev.mcmod.aerocore.api.vehicle.DesignIssue> check() {
        java.util.List<dev.mcmod.aerocore.api.vehicle.DesignIssue> issues = new java.util.ArrayList<>();
        boolean known = false;
        // Loops over every grade without stopping and matches case-insensitively, so a grade
        // written in a different letter case still counts as known.
        for (EngineOil o : EngineOil.GRADES) known |= o.grade().equalsIgnoreCase(oilGrade);
        if (!known) issues.add(dev.mcmod.aerocore.api.vehicle.DesignIssue.invalid(
                "oilGrade", "Unknown oil grade " + oilGrade));
        EngineComponent.Rules.positive(issues, "oilVolumeM3", oilVolumeM3);
        EngineComponent.Rules.mass(issues, massGivenKg);
        return issues;
    }

    @Override
    public double massKg() {
        // Oil at 870 kg/m³, plus a fixed 6 kg for a dry sump or 2 kg for a wet one. The default
        // 0.004 m³ gives 3.48 kg of oil, so 5.48 kg wet or 9.48 kg dry.
        return Double.isNaN(massGivenKg)
                ? oilVolumeM3 * OIL_DENSITY + (sump == Sump.DRY ? 6 : 2) : massGivenKg;
    }

    @Override
    public java.util.Map<String, Object> parameters() {
        return dev.mcmod.aerocore.api.vehicle.Fields.object(
                "oilGrade", oilGrade, "oilVolumeM3", oilVolumeM3,
                "sump", sump.name().toLowerCase(), "massKg", EngineComponent.Rules.mass(massGivenKg));
    }

    static LubricationDesign read(String name, dev.mcmod.aerocore.api.vehicle.Fields f) {
        // Absent fields fall back to grade 10W-30, 0.004 m³ and a wet sump; the mass comes from
        // Rules.massOr.
        return new LubricationDesign(name, f.string("oilGrade", "10W-30"), f.number("oilVolumeM3", 0.004),
                EngineComponent.Rules.choice(f, "sump", Sump.class, Sump.WET), EngineComponent.Rules.massOr(f));
    }
}
