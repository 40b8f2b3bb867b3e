/*
 * Registers the "hdfv" machining content on NeoForge: one item per consumable supply, an empty gas
 * cylinder, and the air separation unit block with its block item and block entity type. Static
 * fields fill four deferred registers in declaration order, and register(IEventBus) attaches them
 * to the mod bus and adds the unit's energy and item capabilities. The other helpers map between
 * supplies and their items: supplyOf, stack, the creative tab listing and the id list.
 */
package dev.mcmod.hdfv.neoforge.machining;

import com.mojang.serialization.Codec;

import dev.mcmod.hdfv.manufacture.Consumable;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The NeoForge machining registrations: consumable supply items, the empty gas
 * cylinder, and the air separation unit with its block entity.
 */
public final class HdfvMachining {

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("hdfv");
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(
                    Registries.DATA_COMPONENT_TYPE, "hdfv");
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("hdfv");
    public static final DeferredRegister<BlockEntityType<?>>
            BLOCK_ENTITIES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE, "hdfv");

    /** Regrinds used on a stack; read as 0 when absent. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> REGRINDS =
            COMPONENTS.registerComponentType("regrinds",
                    b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /** Consumable → its registered item. */
    public static final Map<Consumable.Supply, DeferredItem<SupplyItem>> SUPPLIES =
            new EnumMap<>(Consumable.Supply.class);

    static {
        // Registers one item under each supply's own id, so every Supply constant gets exactly one
        // entry in SUPPLIES.
        for (Consumable.Supply s : Consumable.Supply.values()) {
            Item.Properties props = new Item.Properties();
            // Durable supplies wear down and cannot be repaired; the rest stack.
            props = s.durable ? props.durability(1000).setNoRepair()
                    : props.stacksTo(64);
            // The lambda needs an effectively final variable and props was reassigned, so it is
            // copied here. The factory ignores its own argument p and builds from this copy.
            Item.Properties finalProps = props;
            SUPPLIES.put(s, ITEMS.registerItem(s.id,
                    p -> new SupplyItem(finalProps, s), props));
        }
    }

    /** An empty gas cylinder. */
    public static final DeferredItem<Item> EMPTY_CYLINDER =
            ITEMS.registerSimpleItem("empty_gas_cylinder", new Item.Properties().stacksTo(16));

    // ─── Air separation ─────────────────────────────────────────────────────
    /** The air separation unit block. */
    public static final DeferredBlock<AirSeparatorBlock> AIR_SEPARATOR =
            BLOCKS.registerBlock("air_separation_unit", AirSeparatorBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(3.5f, 6f)
                            .sound(SoundType.METAL)
                            .requiresCorrectToolForDrops()
                            .noOcclusion());

    static {
        // Uses the same id as the block, so the block item is found under "air_separation_unit" in
        // the item registry.
        ITEMS.registerSimpleBlockItem("air_separation_unit", AIR_SEPARATOR);
    }

    /**
     * The supplier runs only when the register fires, so AIR_SEPARATOR.get() is resolved by then.
     * It must not be called during class loading.
     */
    public static final DeferredHolder<
            BlockEntityType<?>,
            BlockEntityType<AirSeparatorBlockEntity>>
            AIR_SEPARATOR_ENTITY = BLOCK_ENTITIES.register("air_separation_unit",
            () -> BlockEntityType.Builder
                    .of(AirSeparatorBlockEntity::new, AIR_SEPARATOR.get()).build(null));

    /** A supply item; it carries the consumable it stands for. */
    public static final class SupplyItem extends Item {

        /**
         * Set once at construction and read by supplyOf and the tooltip.
         */
        public final Consumable.Supply supply;

        public SupplyItem(Item.Properties properties, Consumable.Supply supply) {
            super(properties);
            this.supply = supply;
        }

        @Override
        public void appendHoverText(ItemStack stack,
                                    TooltipContext context,
                                    List<Component> tooltip,
                                    TooltipFlag flag) {
            // Only supplies that name what they are for get the first line. Its argument is the
            // translation of "hdfv.consumable." plus that target's id.
            if (supply.supplies != null) {
                tooltip.add(Component
                        .translatable("hdfv.consumable.for",
                                Component.translatable(
                                        "hdfv.consumable." + supply.supplies.id()))
                        .withStyle(ChatFormatting.GRAY));
            }
            // Shown only when the supply allows regrinds. It reads as used over allowed; for
            // example, a stack with REGRINDS 2 and supply.regrinds 5 passes 2 and 5 to the
            // translation.
            if (supply.regrinds > 0) {
                tooltip.add(Component
                        .translatable("hdfv.consumable.regrinds",
                                stack.getOrDefault(REGRINDS, 0), supply.regrinds)
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }

    private HdfvMachining() {}

    /** Which consumable an item is, or {@code null} if it is not one. */
    public static Consumable.Supply supplyOf(ItemStack stack) {
        // Any stack whose item is not a SupplyItem, including an empty stack, gives null.
        return stack.getItem() instanceof HdfvMachining.SupplyItem s ? s.supply : null;
    }

    /** A stack of the item for a consumable. */
    public static ItemStack stack(Consumable.Supply supply, int count) {
        // Throws if the supply has no entry, which cannot happen after the static block has run.
        return new ItemStack(SUPPLIES.get(supply).get(), count);
    }

    /** Creative tab contents. */
    public static void tab(CreativeModeTab.Output out) {
        // The order here is the tab order: the unit first, then the supplies in enum order, then
        // the empty cylinder.
        out.accept(AIR_SEPARATOR.get());
        for (DeferredItem<SupplyItem> s : SUPPLIES.values()) out.accept(s.get());
        out.accept(EMPTY_CYLINDER.get());
    }

    /**
     * Lists the same ids registered above, in the same order: every supply id, then the cylinder,
     * then the unit.
     */
    public static List<String> ids() {
        List<String> out = new ArrayList<>();
        for (Consumable.Supply s : Consumable.Supply.values()) out.add(s.id);
        out.add("empty_gas_cylinder");
        out.add("air_separation_unit");
        return out;
    }

    /**
     * Must be called once with the mod event bus, while the mod is being constructed, so the
     * registers fire before the registries freeze.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);

        // The providers ignore the side argument, so each side returns the same energy storage and
        // the same item handler.
        modBus.addListener((RegisterCapabilitiesEvent e) -> {
            // Energy and items are exposed on every side.
            e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK,
                    AIR_SEPARATOR_ENTITY.get(),
                    (be, side) -> be.energy());
            e.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
                    AIR_SEPARATOR_ENTITY.get(),
                    (be, side) -> be.handler());
        });
    }
}
