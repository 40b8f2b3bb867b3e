/*
 * Presents a blueprint stack from the design JSON held in its design data component. The name and
 * tooltip both pass that string through Blueprints.info, which parses, checks and caches it, so
 * repeated tooltip draws do not reparse it. Using the item opens the design screen on the client
 * only.
 */
package dev.mcmod.hdfv.neoforge.design;

import dev.mcmod.hdfv.neoforge.HdfvRegistry;
import dev.mcmod.hdfv.neoforge.client.ClientAccess;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Carries a stored design. */
public final class BlueprintItem extends Item {

    public BlueprintItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        // A null value means the stack carries no design, so the plain item name is shown.
        String json = stack.get(HdfvRegistry.DESIGN.get());
        if (json == null) {
            return super.getName(stack);
        }
        Blueprints.Info info = Blueprints.info(json);
        // Blueprints.info returns a null design when parsing threw, so unreadable data also keeps
        // the plain name instead of failing.
        if (info.design() == null) {
            return super.getName(stack);
        }
        // The translation receives the design's own name as its argument.
        return Component.translatable("item.hdfv.blueprint.named", info.design().name());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        String json = stack.get(HdfvRegistry.DESIGN.get());
        if (json == null) {
            tooltip.add(Component.translatable("hdfv.blueprint.empty").withStyle(ChatFormatting.GRAY));
            return;
        }
        Blueprints.Info info = Blueprints.info(json);
        if (info.design() == null) {
            tooltip.add(Component.translatable("hdfv.blueprint.unreadable").withStyle(ChatFormatting.RED));
            return;
        }
        tooltip.add(typeName(info.design().type()).withStyle(ChatFormatting.GRAY));
        // Issues are split by kind: invalid counts the INVALID ones and extrapolation counts all
        // others, so 5 issues with 2 invalid give a red line for 2 and a yellow line for 3.
        if (info.invalid() > 0) {
            tooltip.add(Component.translatable("hdfv.blueprint.invalid", info.invalid())
                    .withStyle(ChatFormatting.RED));
        }
        if (info.extrapolation() > 0) {
            tooltip.add(Component.translatable("hdfv.blueprint.extrapolation", info.extrapolation())
                    .withStyle(ChatFormatting.YELLOW));
        }
        // The green line appears only when the design has no issues of either kind.
        if (info.invalid() == 0 && info.extrapolation() == 0) {
            tooltip.add(Component.translatable("hdfv.blueprint.ok").withStyle(ChatFormatting.GREEN));
        }
    }

    /**
     * Family name out of the design type id, translated under {@code hdfv.type.<namespace>.<path>}.
     * Falls back to the raw type id when no translation exists.
     */
    public static MutableComponent typeName(String type) {
        // Every colon becomes a dot, so a type "ns:path" looks up "hdfv.type.ns.path".
        return Component.translatableWithFallback("hdfv.type." + type.replace(':', '.'), type);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Only the client opens the screen, but both sides report success for the held stack.
        if (level.isClientSide()) {
            ClientAccess.openDesignScreen(player);
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }
}
