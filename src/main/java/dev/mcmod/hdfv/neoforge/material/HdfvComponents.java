/*
 * Registers one item for each Component and each Intermediate enum constant under the hdfv
 * namespace and keeps the deferred handles in enum-keyed maps. The static block fills both maps
 * when the class loads, but the items are only registered once register attaches ITEMS to the mod
 * bus, so stack and tab work only after registration. ids gives the same identifiers in the same
 * order without touching the registry.
 */
package dev.mcmod.hdfv.neoforge.material;

import dev.mcmod.hdfv.part.component.Component;
import dev.mcmod.hdfv.recipe.Intermediate;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Components and intermediates registered as items */
public final class HdfvComponents {
    private HdfvComponents() {}

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("hdfv");

    /**
     * EnumMap iterates in enum declaration order, so tab lists items in the same order as ids.
     */
    public static final Map<Component, DeferredItem<Item>> COMPONENTS = new EnumMap<>(Component.class);
    public static final Map<Intermediate, DeferredItem<Item>> INTERMEDIATES = new EnumMap<>(Intermediate.class);

    static {
        for (Component c : Component.values()) COMPONENTS.put(c, ITEMS.registerSimpleItem(c.id(), properties(c.kg)));
        for (Intermediate i : Intermediate.values()) INTERMEDIATES.put(i, ITEMS.registerSimpleItem(i.id(), properties(i.kg)));
    }

    // Heavy parts stack to 16, the rest to 64
    private static Item.Properties properties(double kg) {
        // The cutoff includes 10: a 10 kg part stacks to 16, and a 9.9 kg part stacks to 64.
        return new Item.Properties().stacksTo(kg >= 10 ? 16 : 64);
    }

    public static ItemStack stack(Component c, int count) {
        // Every constant has an entry from the static block; resolving the handle is only valid
        // after registration has run.
        return new ItemStack((ItemLike) COMPONENTS.get(c).get(), count);
    }

    public static ItemStack stack(Intermediate i, int count) {
        return new ItemStack((ItemLike) INTERMEDIATES.get(i).get(), count);
    }

    public static void tab(CreativeModeTab.Output out) {
        // Components are added first, then intermediates.
        for (DeferredItem<Item> i : COMPONENTS.values()) out.accept((ItemLike) i.get());
        for (DeferredItem<Item> i : INTERMEDIATES.values()) out.accept((ItemLike) i.get());
    }

    public static List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (Component c : Component.values()) ids.add(c.id());
        for (Intermediate i : Intermediate.values()) ids.add(i.id());
        return ids;
    }

    public static void register(IEventBus modBus) {
        // Without this call, none of the entries are registered and every handle stays unbound.
        ITEMS.register(modBus);
    }
}
