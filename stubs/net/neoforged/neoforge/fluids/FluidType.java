// Stand-in for NeoForge's FluidType: a fluid's name and physical properties (density kg/m3, viscosity, temperature K).
package net.neoforged.neoforge.fluids;

import net.minecraft.network.chat.Component;

public class FluidType {
    private final String descriptionId;
    private final int density;
    private final int viscosity;
    private final int temperature;

    public FluidType(Properties p) {
        this.descriptionId = p.descriptionId;
        this.density = p.density;
        this.viscosity = p.viscosity;
        this.temperature = p.temperature;
    }

    public String getDescriptionId() { return descriptionId; }
    public Component getDescription() { return Component.translatable(descriptionId); }
    public Component getDescription(FluidStack stack) { return getDescription(); }
    public int getDensity() { return density; }
    public int getViscosity() { return viscosity; }
    public int getTemperature() { return temperature; }

    /** Defaults are water's: 1000 kg/m3, viscosity 1000, 300 K. */
    public static final class Properties {
        private String descriptionId = "fluid";
        private int density = 1000;
        private int viscosity = 1000;
        private int temperature = 300;

        private Properties() {}

        public static Properties create() { return new Properties(); }

        public Properties descriptionId(String id) { descriptionId = id; return this; }
        public Properties density(int d) { density = d; return this; }
        public Properties viscosity(int v) { viscosity = v; return this; }
        public Properties temperature(int t) { temperature = t; return this; }
    }
}
