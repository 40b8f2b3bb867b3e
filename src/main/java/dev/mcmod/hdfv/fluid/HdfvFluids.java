package dev.mcmod.hdfv.fluid;

import dev.mcmod.aerocore.api.storage.Hydrogen;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the crude-oil line moves and burns, with density and
 * viscosity per fluid — the piping model needs both.
 */
public final class HdfvFluids {

    private HdfvFluids() {}

    /**
     * The two hydrogen fuels travel as fluids: {@code liquid_hydrogen} is
     * cryogenic, at 20 K; {@code hydrogen} is compressed gas at
     * {@code HYDROGEN_PA}. {@link HydrogenStorage} names the stores each
     * may sit in.
     */
    public static final String LIQUID_HYDROGEN = "liquid_hydrogen";
    public static final String HYDROGEN = "hydrogen";

    /** The storage pressure of compressed hydrogen, 700 bar. */
    public static final double HYDROGEN_PA = 700e5;

    /** A fluid, everything the catalogue gives a pipe or a gauge. */
    public record Spec(String id, double densityKgPerM3, double viscosityPaS, int colour,
                       boolean pressurised) {}

    /**
     * Insertion order fixes the order that all() returns.
     */
    private static final Map<String, Spec> ALL = new LinkedHashMap<>();

    static {
        // id, kg/m³, Pa·s, tint, pressurised
        put("crude_oil",         835.0, 5e-3, 0x2B2118, false);
        put("heavy_crude_oil",   922.0, 250e-3, 0x16120D, false);
        // Entries marked pressurised are liquefied gases; only HYDROGEN counts as compressed gas
        // for storage.
        put("lpg",               540.0, 1.2e-4, 0xE7EEF3, true);   // propane/butane liquid
        put("naphtha",           700.0, 5e-4, 0xE9E0B8, false);
        put("gasoline",          745.0, 5e-4, 0xE6C25A, false);
        put("premium_gasoline",  750.0, 5e-4, 0xD99A3C, false);
        put("kerosene",          800.0, 1.3e-3, 0xD8E2F0, false);
        put("diesel",            840.0, 2.8e-3, 0xC9B14A, false);
        put("gas_oil",           910.0, 50e-3, 0x6B4A1F, false);
        put("fuel_oil",          980.0, 500e-3, 0x1D1A16, false);
        put("lubricating_oil",   870.0, 150e-3, 0xB88A2B, false);
        put("methanol",          792.0, 0.59e-3, 0xE0F0FF, false);
        put("ethylene",          568.0, 1.5e-4, 0xF4F7FA, true);
        put("propylene",         514.0, 1.0e-4, 0xF0F4F2, true);
        put("butadiene",         621.0, 1.5e-4, 0xF2ECE0, true);
        put("aromatics",         870.0, 6e-4, 0xF5E6C8, false);
        // the hydrogen fuels
        put(LIQUID_HYDROGEN,      70.85, 1.33e-5, 0xDCEFFF, true);  // kg/m³ at 20 K
        // compressed gas at HYDROGEN_PA: its gas density at 288.15 K
        put(HYDROGEN, Hydrogen.gasDensity(HYDROGEN_PA, 288.15),
                8.9e-6, 0xF4F8FF, true);
    }

    private static void put(String id, double density, double viscosity, int colour, boolean pressurised) {
        ALL.put(id, new Spec(id, density, viscosity, colour, pressurised));
    }

    /** Cryogenic fluids — handling them is not the same problem as oil. */
    public static boolean cryogenic(String id) {
        // Only liquid hydrogen counts as cryogenic; ethylene's 170 K does not make it cryogenic
        // for storage.
        return LIQUID_HYDROGEN.equals(id);
    }

    /** The fluids that live as a pressurised gas, not a liquid. */
    public static boolean compressedGas(String id) {
        // LPG and the other pressurised entries still count as liquids here.
        return HYDROGEN.equals(id);
    }

    /** A fluid's working temperature: liquid hydrogen at 20 K, ethylene
     *  at 170 K, everything else at 293 K. */
    public static int temperatureK(String id) {
        return LIQUID_HYDROGEN.equals(id) ? 20
                : "ethylene".equals(id) ? 170 : 293;
    }

    /**
     * Returns null for an unknown id, and also for "water", since WATER is not in the table.
     */
    public static Spec of(String id) { return ALL.get(id); }
    /**
     * This is an unmodifiable copy in table order, so callers cannot change the catalogue.
     */
    public static List<Spec> all() { return List.copyOf(ALL.values()); }

    /** Water, kept outside the catalogue. */
    public static final Spec WATER = new Spec("water", 998.0, 1e-3, 0x3F76E4, false);
}
