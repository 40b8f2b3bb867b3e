package dev.mcmod.hdfv.fluid;

import dev.mcmod.aerocore.api.storage.Hydrogen;
import dev.mcmod.aerocore.api.storage.Insulation;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.hdfv.part.FuelTankDesign;

/**
 * Hydrogen boils, and the store you put it in decides how fast.
 *
 * <p>Which stores take compressed or cryogenic hydrogen, the boil-off of
 * liquid hydrogen through each store's insulation, and the work of
 * compressing and liquefying it.
 */
public final class HydrogenStorage {

    private HydrogenStorage() {}

    /** The kinds of store a fluid may sit in. */
    public enum Store { TANK, STORAGE_TANK, CAN, CRYOGENIC_TANK, CYLINDERS, PIPE }

    /** Ambient temperature, a block's surface and the cryogenic insulation. */
    public static final double AMBIENT_K = 293.15;
    /**
     * This is the six faces of a one-metre cube, each 1 m².
     */
    public static final double BLOCK_AREA_M2 = 6.0;          // one cubic block's exposed surface
    public static final double CRYOGENIC_INSULATION_M = 0.05; // MLI, in metres

    /** The reformer's 20 bar output pressure and the compressor's efficiency. */
    public static final double REFORMER_PA = 20e5;
    public static final double COMPRESSOR_EFFICIENCY = 0.55;

    /** The work to compress one kilogram from the reformer's 20 bar to
     *  the store's 700 bar. */
    public static final double COMPRESSION_J_PER_KG = Hydrogen.compressionWorkJPerKg(
            REFORMER_PA, HdfvFluids.HYDROGEN_PA, AMBIENT_K, COMPRESSOR_EFFICIENCY);

    /** The work to liquefy one kilogram. */
    public static final double LIQUEFACTION_J_PER_KG = Hydrogen.liquefactionWorkJPerKg(0.33);

    /** The liquefier's rate, kg per hour. */
    public static final double LIQUEFIER_KG_PER_HOUR = 10.0;

    /** Whether a store of this kind holds this fluid: compressed gas only
     *  in cylinders and pipes, cryogenic liquid anywhere but cans and
     *  cylinders, ambient liquids anywhere but cylinders. */
    public static boolean takes(Store store, String fluid) {
        // The gas check comes first, so hydrogen is the one fluid that cylinders accept.
        if (HdfvFluids.compressedGas(fluid)) return store == Store.CYLINDERS || store == Store.PIPE;
        if (store == Store.CYLINDERS) return false;
        // Liquid hydrogen may sit in a tank, a storage tank, a cryogenic tank or a pipe.
        if (HdfvFluids.cryogenic(fluid))   return store != Store.CAN;
        return true;
    }

    /**
     * The boil-off of liquid hydrogen from the heat flux through the
     * given insulation, ambient to 20.37 K, over the given area.
     */
    public static double boilOffKgPerS(Insulation insulation, double thicknessM, double areaM2) {
        // Heat flux per square metre from AMBIENT_K down to 20.37 K, times the area, gives the
        // heat load that Hydrogen turns into a boil-off rate.
        double q = insulation.heatFlux(thicknessM, AMBIENT_K, 20.37) * areaM2;
        return Hydrogen.boilOffKgPerS(q);
    }

    /** The boil-off of a one-cubic-metre store of the given kind. */
    public static double blockBoilOffKgPerS(Store store) {
        // One cubic metre gives an area of exactly BLOCK_AREA_M2, 6 m².
        return boilOffKgPerS(store, 1.0);
    }

    /** The boil-off of a store of the given volume, its surface taken as a cube's. */
    public static double boilOffKgPerS(Store store, double volumeM3) {
        // Surface grows as volume to the two-thirds power; for example, 8 m³ gives 6 × 4 = 24 m².
        // A negative volume is clamped to zero area.
        double area = BLOCK_AREA_M2 * Math.pow(Math.max(volumeM3, 0.0), 2.0 / 3.0);
        return switch (store) {
            // Ordinary tanks are treated as uninsulated, with zero thickness.
            case TANK, STORAGE_TANK -> boilOffKgPerS(Insulation.NONE, 0.0, area);
            case CAN, CYLINDERS, PIPE -> 0.0;  // no boil-off modelled
            case CRYOGENIC_TANK   -> boilOffKgPerS(Insulation.VACUUM_MLI, CRYOGENIC_INSULATION_M, area);
        };
    }

    /** Whether a tank on {@code owner} takes the fluid; never when {@code own}
     *  is set. Parts other than fuel tanks take ambient liquids only. */
    public static boolean tankTakes(PartDesign owner, boolean own, String fluid) {
        // An own tank is refused before the fluid is looked at.
        if (own) return false;
        boolean gas = HdfvFluids.compressedGas(fluid), cold = HdfvFluids.cryogenic(fluid);
        return owner instanceof FuelTankDesign t ? switch (t.kind()) {
            case ORDINARY      -> !gas && !cold;
            case CRYOGENIC     -> !gas;                 // ambient liquids as well as liquid hydrogen
            // High-pressure tanks hold compressed gas only.
            case HIGH_PRESSURE -> gas;
        } : !gas && !cold;
    }
}
