// Stand-in for aerocore's Material: a named structural material and its density.
package dev.mcmod.aerocore.api.vehicle;

import java.util.List;

public record Material(String name, double densityKgPerM3) {
    public static final Material STEEL = new Material("steel", 7850);
    public static final Material ALUMINIUM = new Material("aluminium", 2700);
    public static final Material BRONZE = new Material("bronze", 8800);
    private static final List<Material> NAMED = List.of(STEEL, ALUMINIUM, BRONZE);

    /** A named material, or null. */
    public static Material named(String name) {
        for (Material m : NAMED) if (m.name.equals(name)) return m;
        return null;
    }
}
