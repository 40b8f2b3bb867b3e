package dev.mcmod.hdfv.manufacture;

import dev.mcmod.aerocore.api.vehicle.Material;
import dev.mcmod.hdfv.part.engine.EngineMaterial;

import java.util.Locale;

/**
 * What a part is made of: density, the energy it takes to cut, how fast a carbide tool cuts it,
 * where it melts, how it cools in a mould, whether it casts or forges, and its weld deposition
 * rate. One catalogue for foundry, forge and machine shop alike, with a mapping from engine and
 * vehicle materials to an entry.
 */
public enum Alloy {
    // family                        kg/m3  sp.energy   tool V    melt K     latent   c solid  c liq  mould  cast  forge deposit
    GREY_IRON(      Family.IRON,      7150,  1.6e9,     2.0,      1473,      272000,  460,     830,   2.2e6, true, false, 3.0),
    DUCTILE_IRON(   Family.IRON,      7100,  2.0e9,     1.8,      1450,      272000,  460,     830,   2.2e6, true, false, 3.0),
    STEEL(          Family.STEEL,     7850,  3.0e9,     3.0,      1773,      272000,  486,     820,   2.5e6, true, true,  3.5),
    /** 4340-class alloy steel. */
    ALLOY_STEEL(    Family.STEEL,     7850,  4.0e9,     2.0,      1748,      272000,  475,     820,   2.5e6, true, true,  3.5),
    /** Heat-resisting valve steel. */
    VALVE_STEEL(    Family.STEEL,     7750,  4.5e9,     1.5,      1700,      270000,  460,     800,   2.5e6, false, true, 1.0),
    STAINLESS_STEEL(Family.STAINLESS, 8000,  4.0e9,     1.7,      1700,      270000,  500,     800,   2.5e6, true, true,  0.8),
    ALUMINIUM_CAST( Family.ALUMINIUM, 2680,  7.0e8,     5.0,       888,      389000,  963,    1180,   1.6e6, true, false, 2.0),
    ALUMINIUM_PISTON(Family.ALUMINIUM,2700,  8.0e8,     4.5,       845,      389000,  864,    1180,   1.6e6, true, true,  2.0),
    /** 2618 alloy. */
    ALUMINIUM_2618( Family.ALUMINIUM, 2760,  8.0e8,     4.5,       822,      389000,  875,    1180,   1.6e6, false, true, 2.0),
    /** 7075 alloy. */
    ALUMINIUM_7075( Family.ALUMINIUM, 2810,  9.0e8,     4.0,       750,      389000,  960,    1180,   1.6e6, false, true, 1.5),
    /** 2024 alloy. */
    ALUMINIUM_2024( Family.ALUMINIUM, 2780,  9.0e8,     4.0,       775,      389000,  875,    1180,   1.6e6, false, true, 1.5),
    MAGNESIUM(      Family.MAGNESIUM, 1810,  4.5e8,     6.0,       868,      368000, 1000,    1360,   1.4e6, true, false,  1.5),
    TITANIUM(       Family.TITANIUM,  4430,  3.5e9,     0.8,      1928,      365000,  526,     830,   3.0e6, true, true,  0.6),
    /** Forged nickel-base superalloy. */
    INCONEL_718(    Family.NICKEL,    8190,  6.0e9,     0.5,      1609,      298000,  435,     720,   4.0e6, false, true, 0.6),
    INCONEL_713C(   Family.NICKEL,    7910,  6.0e9,     0.4,      1561,      298000,  420,     720,   4.0e6, true, false, 0.6),
    /** Cast nickel-base superalloy. */
    CMSX_4(         Family.NICKEL,    8700,  6.5e9,     0.3,      1653,      298000,  400,     720,   6.0e6, true, false, 0.6),
    BRONZE(         Family.COPPER,    7600,  2.2e9,     4.0,      1223,      200000,  380,     500,   2.0e6, true, true,  1.5),
    COPPER(         Family.COPPER,    8960,  2.5e9,     4.0,      1358,      205000,  385,     495,   2.0e6, true, true,  1.0),
    /** Carbon-fibre composite: neither cast nor forged. */
    CFRP(           Family.COMPOSITE, 1550,  1.0e9,     3.0,         0,           0, 1000,    1000,   0,     false, false, 0),
    /** Glass-fibre composite: neither cast nor forged. */
    GFRP(           Family.COMPOSITE, 1900,  1.0e9,     3.0,         0,           0, 1000,    1000,   0,     false, false, 0),
    /**
     * Wood and rubber, like the composites, carry zero melting point, latent heat, mould constant
     * and deposition rate, and are neither castable nor forgeable.
     */
    SPRUCE(         Family.WOOD,       430,  50e6,      15.0,        0,           0, 1700,    1700,   0,     false, false, 0),
    OAK(            Family.WOOD,       750,  80e6,      12.0,        0,           0, 1700,    1700,   0,     false, false, 0),
    PLYWOOD(        Family.WOOD,       600,  70e6,      12.0,        0,           0, 1700,    1700,   0,     false, false, 0),
    RUBBER(         Family.RUBBER,    1150,  50e6,       5.0,        0,           0, 1900,    1900,   0,     false, false, 0);

    /**
     * metal() relies on declaration order: every family up to and including COPPER counts as
     * metal, everything after it as non-metal. A new metal family must be declared before
     * COMPOSITE, or nearest() and chip recovery will treat it as non-metal.
     */
    public enum Family {
        IRON, STEEL, STAINLESS, ALUMINIUM, MAGNESIUM, TITANIUM, NICKEL, COPPER, COMPOSITE, WOOD, RUBBER;

        public boolean metal() {
            return ordinal() <= COPPER.ordinal();
        }
    }

    public final Family family;
    /** kg/m3. */
    public final double density;
    /** Specific cutting energy, J/m3. */
    public final double specificEnergy;
    /** Relative cutting speed of a carbide tool in this material. */
    public final double carbideSpeed;
    /** Melting temperature, K (0 for non-metals). */
    public final double meltingK;
    /** Latent heat of fusion, J/kg. */
    public final double latentHeat;
    /** Specific heat of the solid and of the melt, J/kg·K. */
    public final double solidSpecificHeat, liquidSpecificHeat;
    /** Chvorinov mould constant, s·m⁻². */
    public final double mouldConstant;
    public final boolean castable;
    public final boolean forgeable;
    /** Weld deposition rate, kg/h. */
    public final double depositionKgPerH;

    /**
     * The arguments follow the column order of the table above. The doubles are positional, so
     * swapping two columns still compiles.
     */
    Alloy(Family family, double density, double specificEnergy, double carbideSpeed,
            double meltingK, double latentHeat, double solidSpecificHeat, double liquidSpecificHeat,
            double mouldConstant, boolean castable, boolean forgeable, double depositionKgPerH) {
        this.family = family;
        this.density = density;
        this.specificEnergy = specificEnergy;
        this.carbideSpeed = carbideSpeed;
        this.meltingK = meltingK;
        this.latentHeat = latentHeat;
        this.solidSpecificHeat = solidSpecificHeat;
        this.liquidSpecificHeat = liquidSpecificHeat;
        this.mouldConstant = mouldConstant;
        this.castable = castable;
        this.forgeable = forgeable;
        this.depositionKgPerH = depositionKgPerH;
    }

    /**
     * Locale.ROOT keeps the id the same under any default locale, so byId matches everywhere.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The match is exact and case-sensitive on the lower-case id. An unknown or null id throws
     * IllegalArgumentException rather than returning null.
     */
    public static Alloy byId(String id) {
        for (var a : values()) if (a.id().equals(id)) return a;
        throw new IllegalArgumentException("No alloy " + id);
    }

    /**
     * The catalogue's entry for an engine material: named grades map directly, anything else to
     * the metal of nearest density.
     */
    public static Alloy of(EngineMaterial m) {
        // Names must match exactly. Some grades share an entry: spring_steel with steel_4340,
        // hastelloy_x with inconel_718, and graphite with cfrp.
        return switch (m.name()) {
            case "grey_iron" -> GREY_IRON;
            case "ductile_iron" -> DUCTILE_IRON;
            case "steel_1045" -> STEEL;
            case "steel_4340" -> ALLOY_STEEL;
            case "valve_steel" -> VALVE_STEEL;
            case "aluminium_a356" -> ALUMINIUM_CAST;
            case "aluminium_4032" -> ALUMINIUM_PISTON;
            case "aluminium_2618" -> ALUMINIUM_2618;
            case "aluminium_7075" -> ALUMINIUM_7075;
            case "aluminium_2024" -> ALUMINIUM_2024;
            case "magnesium_az91" -> MAGNESIUM;
            case "titanium_6al4v" -> TITANIUM;
            case "inconel_718" -> INCONEL_718;
            case "inconel_713c" -> INCONEL_713C;
            case "cmsx_4" -> CMSX_4;
            case "spring_steel" -> ALLOY_STEEL;
            case "stainless_321" -> STAINLESS_STEEL;
            case "hastelloy_x" -> INCONEL_718;
            case "cfrp" -> CFRP;
            case "gfrp" -> GFRP;
            case "spruce" -> SPRUCE;
            case "graphite" -> CFRP;
            default -> nearest(m.densityKgPerM3());
        };
    }

    /**
     * The catalogue's entry for a {@link Material}: named materials map directly, anything else to
     * the metal of nearest density.
     */
    public static Alloy of(Material m) {
        return switch (m.name()) {
            case "steel" -> STEEL;
            case "stainless_steel" -> STAINLESS_STEEL;
            case "aluminium" -> ALUMINIUM_CAST;
            case "titanium" -> TITANIUM;
            case "bronze" -> BRONZE;
            case "grp" -> GFRP;
            case "cfrp" -> CFRP;
            case "plywood" -> PLYWOOD;
            case "oak" -> OAK;
            default -> nearest(m.densityKgPerM3());
        };
    }

    /**
     * Only metal families are candidates, so an unmapped material never lands on composite, wood
     * or rubber. The strict < keeps the earlier entry on a tie, and STEEL is the start, so 7850
     * gives STEEL, not ALLOY_STEEL. For example, 4000 kg/m3 gives TITANIUM (430 away) rather than
     * ALUMINIUM_7075 (1190 away). A NaN density returns STEEL.
     */
    static Alloy nearest(double density) {
        var best = STEEL;
        for (var a : values())
            if (a.family.metal() && Math.abs(a.density - density) < Math.abs(best.density - density)) best = a;
        return best;
    }
}
