// Stand-in for NeoForge's FluidType: a fluid's name and physical properties (density kg/m3, viscosity, temperature K).
package net.neoforged.neoforge.fluids;

import net.minecraft.network.chat.Component;

public class FluidType {
    private final String descriptionId;

    public FluidType(Properties p) {
        this.descriptionId = p.descriptionId;
    }

    public Component getDescription() { return Component.translatable(descriptionId); }
    public Component getDescription(FluidStack stack) { return getDescription(); }

    /** Defaults are water's: 1000 kg/m3, viscosity 1000, 300 K. */
    public static final class Properties {
        private String descriptionId = "fluid";

        private Properties() {}

        public static Properties create() { return new Properties(); }

        public Properties descriptionId(String id) { descriptionId = id; return this; }
        public Properties density(int d) { return this; }
        public Properties viscosity(int v) { return this; }
        public Properties temperature(int t) { return this; }
    }
}
