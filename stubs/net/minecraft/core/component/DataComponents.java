// Stand-in for Minecraft's DataComponents: the vanilla stack components HDFV sets, registered under minecraft ids.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DataComponents {
    public static final DataComponentType<Component> ITEM_NAME = register("item_name");

    private DataComponents() {}

    private static <T> DataComponentType<T> register(String name) {
        // The type is built with neither codec, so item_name is never saved or synced here;
        // vanilla's item_name has both.
        DataComponentType<T> type = DataComponentType.<T>builder().build();
        BuiltInRegistries.<DataComponentType<?>>registry(Registries.DATA_COMPONENT_TYPE)
                .register(ResourceKey.create(Registries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name)), type);
        return type;
    }
}
