/*
 * Holds the properties one material needs, a table of named standard materials, and the conversion
 * between a material and design JSON. A design names a standard by a bare string or gives an
 * object of properties; fromJson falls back to the name lookup when that object has no density,
 * and toJson writes a bare name whenever the record equals a standard, so standards round-trip as
 * strings. The constructor throws on non-finite properties, while check only reports non-positive
 * ones as design issues, so building a material and validating it are separate steps.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.List;
import java.util.Objects;

/**
 * The material a rotor or casing is cut from, reduced to what a load can do to it: density, yield
 * strength, fatigue strength, stiffness, and how well it carries heat.
 *
 * <p>Standards are referred to by name so a design does not repeat seven properties; anything
 * else gives its properties.
 */
public record EngineMaterial(
        String name,
        double densityKgPerM3,
        double yieldPa,
        double fatiguePa,
        double modulusPa,
        double conductivityWPerMK,
        double specificHeatJPerKgK,
        double serviceTemperatureK
) {
    /**
     * Each standard gives, in order, its name, density, yield strength, fatigue strength, modulus,
     * conductivity, specific heat and service temperature, in the units its field names carry.
     */
    public static final EngineMaterial GREY_IRON = new EngineMaterial(
            "grey_iron", 7150, 214e6, 97e6, 110e9, 52, 460, 673);
    public static final EngineMaterial DUCTILE_IRON = new EngineMaterial(
            "ductile_iron", 7100, 310e6, 195e6, 169e9, 36, 460, 673);
    public static final EngineMaterial ALUMINIUM_A356 = new EngineMaterial(
            "aluminium_a356", 2680, 186e6, 90e6, 72e9, 151, 963, 473);
    public static final EngineMaterial ALUMINIUM_4032 = new EngineMaterial(
            "aluminium_4032", 2680, 315e6, 110e6, 79e9, 154, 864, 523);
    public static final EngineMaterial ALUMINIUM_2618 = new EngineMaterial(
            "aluminium_2618", 2760, 372e6, 124e6, 74e9, 146, 875, 523);
    public static final EngineMaterial ALUMINIUM_7075 = new EngineMaterial(
            "aluminium_7075", 2810, 503e6, 159e6, 72e9, 130, 960, 423);
    public static final EngineMaterial STEEL_1045 = new EngineMaterial(
            "steel_1045", 7850, 310e6, 280e6, 205e9, 50, 486, 673);
    public static final EngineMaterial STEEL_4340 = new EngineMaterial(
            "steel_4340", 7850, 862e6, 480e6, 205e9, 44, 475, 723);
    public static final EngineMaterial TITANIUM_6AL4V = new EngineMaterial(
            "titanium_6al4v", 4430, 880e6, 510e6, 114e9, 6.7, 526, 673);
    public static final EngineMaterial VALVE_STEEL = new EngineMaterial(
            "valve_steel", 7750, 580e6, 350e6, 200e9, 15, 460, 1033);
    public static final EngineMaterial MAGNESIUM_AZ91 = new EngineMaterial(
            "magnesium_az91", 1810, 150e6, 70e6, 45e9, 72, 1000, 423);
    public static final EngineMaterial STAINLESS_321 = new EngineMaterial(
            "stainless_321", 8000, 205e6, 240e6, 193e9, 16, 500, 1088);
    public static final EngineMaterial INCONEL_718 = new EngineMaterial(
            "inconel_718", 8190, 1035e6, 500e6, 200e9, 11.4, 435, 923);
    public static final EngineMaterial INCONEL_713C = new EngineMaterial(
            "inconel_713c", 7910, 740e6, 250e6, 206e9, 10.9, 420, 1253);
    public static final EngineMaterial CMSX_4 = new EngineMaterial(
            "cmsx_4", 8700, 900e6, 400e6, 130e9, 10, 400, 1373);
    public static final EngineMaterial ALUMINIUM_2024 = new EngineMaterial(
            "aluminium_2024", 2780, 345e6, 138e6, 73.1e9, 121, 875, 423);
    public static final EngineMaterial SPRUCE = new EngineMaterial(
            "spruce", 430, 60e6, 20e6, 10.8e9, 0.12, 1700, 343);
    public static final EngineMaterial CFRP = new EngineMaterial(
            "cfrp", 1550, 600e6, 250e6, 70e9, 5, 1000, 393);
    public static final EngineMaterial GFRP = new EngineMaterial(
            "gfrp", 1900, 300e6, 90e6, 25e9, 0.3, 1000, 373);
    public static final EngineMaterial SPRING_STEEL = new EngineMaterial(
            "spring_steel", 7850, 1200e6, 600e6, 205e9, 45, 475, 673);
    public static final EngineMaterial HASTELLOY_X = new EngineMaterial(
            "hastelloy_x", 8220, 360e6, 250e6, 205e9, 9.2, 486, 1450);
    public static final EngineMaterial GRAPHITE = new EngineMaterial(
            "graphite", 1800, 30e6, 15e6, 11e9, 120, 710, 3300);

    /**
     * Both name lookup and toJson search only this list, so a constant left out of it cannot be
     * read by name and would be written out with all its properties.
     */
    public static final List<EngineMaterial> STANDARD = List.of(
            GREY_IRON, DUCTILE_IRON, ALUMINIUM_A356, ALUMINIUM_4032, ALUMINIUM_2618, ALUMINIUM_7075,
            STEEL_1045, STEEL_4340, TITANIUM_6AL4V, VALVE_STEEL, MAGNESIUM_AZ91,
            STAINLESS_321, INCONEL_718, INCONEL_713C, CMSX_4,
            ALUMINIUM_2024, SPRUCE, CFRP, GFRP,
            SPRING_STEEL, HASTELLOY_X, GRAPHITE
    );

    /**
     * Only a null name and NaN or infinite properties are rejected here; zero or negative values
     * still construct and are left for check to report.
     */
    public EngineMaterial {
        Objects.requireNonNull(name, "name");
        for (double v : new double[]{densityKgPerM3, yieldPa, fatiguePa, modulusPa,
                conductivityWPerMK, specificHeatJPerKgK, serviceTemperatureK}) {
            if (!Double.isFinite(v)) {
                throw new IllegalArgumentException("Material properties must be finite");
            }
        }
    }

    /**
     * Appends issues and never throws; density problems go under field plus ".density", the other
     * groups under field itself, and each group adds at most one issue however many of its values
     * fail.
     */
    public void check(List<DesignIssue> issues, String field) {
        if (!(densityKgPerM3 > 0)) {
            issues.add(DesignIssue.invalid(field + ".density", "Material density must be positive"));
        }
        if (!(yieldPa > 0) || !(fatiguePa > 0) || !(modulusPa > 0)) {
            issues.add(DesignIssue.invalid(field, "Material strengths and modulus must be positive"));
        }
        if (!(conductivityWPerMK > 0) || !(specificHeatJPerKgK > 0)) {
            issues.add(DesignIssue.invalid(field, "Material conductivity and specific heat must be positive"));
        }
        if (!(serviceTemperatureK > 0)) {
            issues.add(DesignIssue.invalid(field, "Material service temperature must be positive"));
        }
    }

    /**
     * Record equality compares every component, name included, so a custom object that repeats a
     * standard's name and all seven values is written as just that name, while one differing in
     * any value keeps its full form.
     */
    public Object toJson() {
        for (EngineMaterial standard : STANDARD) {
            if (standard.equals(this)) {
                return name;
            }
        }
        // These keys are the ones fromJson reads back, so a renamed key here would stop a custom
        // material from reloading.
        return Fields.object("name", name, "density", densityKgPerM3,
                "yield", yieldPa, "fatigue", fatiguePa, "modulus", modulusPa,
                "conductivity", conductivityWPerMK, "specificHeat", specificHeatJPerKgK,
                "serviceTemperature", serviceTemperatureK);
    }

    /**
     * A string goes straight to the name lookup; anything else is read as an object whose name
     * defaults to custom.
     */
    public static EngineMaterial fromJson(Object value, String path) {
        if (value instanceof String name) {
            return standard(name, path);
        }
        Fields fields = Fields.of(value, path);
        String name = fields.string("name", "custom");
        // An object without density is treated as a reference, so an object holding only the name
        // steel_4340 yields that standard, and an object with neither name nor density looks up
        // custom, which is not in the table and throws.
        if (!fields.has("density")) {
            return standard(name, path);
        }
        // Every property but service temperature is read without a default; a custom material that
        // omits it gets 600 K.
        return new EngineMaterial(
                name,
                fields.number("density"),
                fields.number("yield"),
                fields.number("fatigue"),
                fields.number("modulus"),
                fields.number("conductivity"),
                fields.number("specificHeat"),
                fields.number("serviceTemperature", 600)
        );
    }

    /**
     * Matching is exact and case-sensitive, unlike Rules.choice, so Steel_4340 does not find
     * steel_4340.
     */
    public static EngineMaterial standard(String name, String path) {
        for (EngineMaterial material : STANDARD) {
            if (material.name.equals(name)) {
                return material;
            }
        }
        throw new IllegalArgumentException(path + ": unknown engine material " + name
                + " (give its properties)");
    }
}
