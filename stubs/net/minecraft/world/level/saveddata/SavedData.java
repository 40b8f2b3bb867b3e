// Stand-in for Minecraft's SavedData: named world data that lives in memory for the server's life, with a save-to-tag hook (nothing is written, so marking it dirty changes nothing).
package net.minecraft.world.level.saveddata;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { }

    /** How to make fresh data and how to load saved data; the data-fixer type is unused here (callers pass null). */
    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer,
                                               Object type) {}
}
