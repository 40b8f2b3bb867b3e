// Stand-in for FML's ModConfig: a mod's config of one type; loading it makes its spec report loaded.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public record ModConfig(Type type, ModConfigSpec spec, ModContainer container) {
    /** Loads the values as they stand (their defaults unless set). */
    public void load() { spec.setLoaded(true); }

    public enum Type { CLIENT, SERVER }
}
