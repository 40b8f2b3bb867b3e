// Stand-in for aerocore's Surface: what a struck or rolled-on surface sounds like.
package dev.mcmod.aerocore.api.acoustics;

import dev.mcmod.aerocore.api.ContactMaterial;

import java.util.Locale;

/** Each surface: whether it rings when struck, its ring frequency, how hard it is (0 soft .. 1 rigid) and how
 *  rough it is to a rolling tyre (0 smooth .. 1 coarse). */
public enum Surface {
    STEEL(true, 2400, 1.0, 0.1),
    GLASS(true, 3200, 0.95, 0.05),
    ICE(true, 1800, 0.8, 0.05),
    ROCK(false, 900, 0.9, 0.5),
    CONCRETE(false, 1100, 0.9, 0.4),
    ASPHALT(false, 800, 0.8, 0.35),
    WOOD(true, 700, 0.6, 0.2),
    GRAVEL(false, 1500, 0.6, 1.0),
    DIRT(false, 300, 0.35, 0.6),
    SAND(false, 250, 0.25, 0.7),
    GRASS(false, 250, 0.2, 0.5),
    SNOW(false, 200, 0.1, 0.3),
    WATER(false, 150, 0.05, 0.0),
    OPEN(false, 0, 0.0, 0.0);

    private final boolean rings;
    private final double ringHz, hardness, roughness;

    Surface(boolean rings, double ringHz, double hardness, double roughness) {
        this.rings = rings;
        this.ringHz = ringHz;
        this.hardness = hardness;
        this.roughness = roughness;
    }

    public boolean rings() { return rings; }

    public double ringHz() { return ringHz; }

    public double hardness() { return hardness; }

    public double roughness() { return roughness; }

    /** The surface of a contact material, matched by its name; rock when none matches. */
    public static Surface of(ContactMaterial material) {
        if (material == null) return ROCK;
        String n = material.toString().toLowerCase(Locale.ROOT);
        for (Surface s : values()) if (s != OPEN && n.contains(s.name().toLowerCase(Locale.ROOT))) return s;
        if (n.contains("metal") || n.contains("iron") || n.contains("alumin")) return STEEL;
        if (n.contains("stone") || n.contains("brick") || n.contains("tarmac")) return ROCK;
        if (n.contains("mud") || n.contains("soil") || n.contains("clay")) return DIRT;
        if (n.contains("plank") || n.contains("log")) return WOOD;
        return ROCK;
    }
}
