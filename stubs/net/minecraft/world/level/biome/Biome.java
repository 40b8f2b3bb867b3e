// Stand-in for Minecraft's Biome: the climate of a biome.
package net.minecraft.world.level.biome;

public final class Biome {
    private final float temperature;

    public Biome(float temperature) {
        this.temperature = temperature;
    }

    public float getBaseTemperature() { return temperature; }
}
