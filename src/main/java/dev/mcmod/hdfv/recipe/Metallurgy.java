package dev.mcmod.hdfv.recipe;

import dev.mcmod.aerocore.api.manufacture.Casting;
import dev.mcmod.aerocore.api.metallurgy.Electrolysis;
import dev.mcmod.aerocore.api.metallurgy.Smelting;
import dev.mcmod.hdfv.manufacture.Alloy;

import java.util.Locale;

/**
 * The high-energy furnaces: the electric arc furnace and the reduction cell.
 */
public final class Metallurgy {

    private Metallurgy() {
    }

    /** Electrical power of an arc furnace. */
    public static final double ARC_FURNACE_W = 100_000;
    /** Electrical power of a reduction cell. */
    public static final double CELL_W = 60_000;
    /** Kroll cell consumption. */
    public static final double KROLL_KWH_PER_KG = 15;
    /** Specific energy of high-modulus pitch fibre. */
    public static final double PITCH_FIBRE_J_PER_KG = 25e6;
    /** Fraction of the arc energy that reaches the charge under vacuum. */
    public static final double VACUUM_EFFICIENCY = 0.65;

    private static final double J_PER_KWH = 3.6e6;

    /**
     * Energy to melt one kilogram from room temperature to {@code 100 K} above the melting point,
     * through a vacuum arc furnace.
     */
    public static double vacuumJPerKg(Alloy a) {
        final double meltK = a.meltingK;
        // Heats 1.0 kg from 293.15 K through melting to meltK + 100 K, so the result is per
        // kilogram.
        double melt = Casting.meltJ(1.0, a.solidSpecificHeat, 293.15, meltK,
                a.latentHeat, a.liquidSpecificHeat, meltK + 100.0);
        return Smelting.arcMeltJPerKg(melt, 0.0, VACUUM_EFFICIENCY);
    }

    /** Every furnace batch and the energy it takes. */
    public static enum Batch {
        /**
         * Each batch energy is a per-kilogram energy times a fixed multiplier, for example 80 ×
         * steelJPerKg for steel. All of them are computed once, when the enum loads.
         */
        STEEL("electric_furnace/steel", true, 80 * Smelting.steelJPerKg()),
        ALLOY_STEEL("electric_furnace/alloy_steel", true, 100 * Smelting.steelJPerKg()),
        STAINLESS_STEEL("electric_furnace/stainless_steel", true, 100 * Smelting.steelJPerKg()),
        VALVE_STEEL("electric_furnace/valve_steel", true, 90 * Smelting.steelJPerKg()),
        INCONEL_718("electric_furnace/inconel_718", true, 90 * vacuumJPerKg(Alloy.INCONEL_718)),
        INCONEL_713C("electric_furnace/inconel_713c", true, 90 * vacuumJPerKg(Alloy.INCONEL_713C)),
        CMSX_4("electric_furnace/cmsx_4", true, 80 * vacuumJPerKg(Alloy.CMSX_4)),
        TITANIUM("electric_furnace/titanium", true, 100 * vacuumJPerKg(Alloy.TITANIUM)),
        TITANIUM_INGOT("electric_furnace/titanium_ingot", true, 10 * vacuumJPerKg(Alloy.TITANIUM)),
        FERROSILICON("electric_furnace/ferrosilicon", true, 10 * Smelting.ferrosiliconJPerKg()),
        FERROCHROME("electric_furnace/ferrochrome", true, 10 * Smelting.ferrochromeJPerKg()),
        TITANIUM_SLAG("electric_furnace/titanium_slag", true, 10 * Smelting.titaniumSlagJPerKg()),
        /**
         * 1.62e9 J is 450 kWh, which matches 30 kg at KROLL_KWH_PER_KG (30 × 15 × 3.6e6).
         */
        TITANIUM_SPONGE("electric_furnace/titanium_sponge", true, 1.62e9),

        /**
         * 7.5e7 J matches 3 kg at PITCH_FIBRE_J_PER_KG (3 × 25e6).
         */
        CARBON_FIBRE("electric_furnace/carbon_fibre", true, 7.5e7),
        ALUMINIUM("electrolysis/aluminium", false, 10 * Electrolysis.HALL_HEROULT.jPerKg()),
        MAGNESIUM("electrolysis/magnesium", false, 10 * Electrolysis.MAGNESIUM_CHLORIDE.jPerKg()),
        AMMONIUM_PERCHLORATE("electrolysis/ammonium_perchlorate", false,
                Electrolysis.ammoniumPerchlorateJPerKg(Electrolysis.SODIUM_CHLORATE, Electrolysis.SODIUM_PERCHLORATE));

        /** Recipe id. */
        public final String recipe;
        /** Whether this is an arc furnace batch rather than an electrolysis one. */
        public final boolean arcFurnace;
        /** Joules per batch. */
        public final double joules;

        Batch(String recipe, boolean arcFurnace, double joules) {
            this.recipe = recipe;
            this.arcFurnace = arcFurnace;
            this.joules = joules;
        }

        public double kwh() {
            // For example, 7.5e7 J / 3.6e6 gives about 20.8 kWh.
            return joules / J_PER_KWH;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The batch that makes a given furnace recipe, or null if there is none. */
    public static Batch of(String recipe) {
        // Returns the first batch in declaration order whose recipe matches. An unknown or null
        // recipe gives null, so callers must check the result.
        for (Batch b : Batch.values()) {
            if (b.recipe.equals(recipe)) return b;
        }
        return null;
    }
}
