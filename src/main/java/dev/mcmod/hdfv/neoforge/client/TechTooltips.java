/*
 * Adds a dark gray tech-tier line to the tooltips of items registered under the hdfv namespace.
 * The item's stage is looked up in a TechStages map built from the client level's recipe manager
 * and registry access. Empty stacks, a missing level or items without a stage get no line.
 */
package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.hdfv.neoforge.material.TechStages;
import dev.mcmod.hdfv.recipe.TechTree;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** 本Modのアイテムのツールチップに技術段階と入手場所を出す。 */
@EventBusSubscriber(modid = "hdfv", value = Dist.CLIENT)
public final class TechTooltips {
    private TechTooltips() {
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.isEmpty() || !BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals("hdfv")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Keyed by TechStages.id(stack); a null result means the item has no stage.
        TechTree.Stage stage = TechStages.of(mc.level.getRecipeManager(), mc.level.registryAccess()).get(TechStages.id(stack));
        if (stage == null) return;
        // stage.where() picks the translation key for where the item is obtained.
        event.getToolTip().add(Component.translatable("hdfv.tier", stage.tier(),
                Component.translatable("hdfv.tier.where." + stage.where())).withStyle(ChatFormatting.DARK_GRAY));
    }
}
