package dev.mcmod.hdfv.neoforge.fluid;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * A portable jerry can holding up to {@value #CAPACITY} litres of one fluid, stored as a data
 * component on the item. Right-click a fluid-handling block to fill the can from it,
 * shift-right-click to empty the can into it.
 */
public final class JerryCanItem extends Item {

    /** The can's content capacity in litres. */
    static final int CAPACITY = 20;

    public JerryCanItem(Item.Properties properties) {
        super(properties);
    }

    /** A can holding the given fluid, capped at the can's capacity. */
    public static ItemStack filled(Fluid fluid, int litres) {
        ItemStack stack = new ItemStack(HdfvFluidRegistry.JERRY_CAN.get());
        stack.set(HdfvFluidRegistry.FLUID_CONTENT.get(),
                SimpleFluidContent.copyOf(new FluidStack(fluid, Math.min(litres, CAPACITY))));
        return stack;
    }

    /** What the can holds, as a copy; empty if it has no fluid content. */
    public static FluidStack content(ItemStack stack) {
        SimpleFluidContent fc = stack.get(HdfvFluidRegistry.FLUID_CONTENT.get());
        // The copy keeps callers from altering the stored component.
        return fc == null ? FluidStack.EMPTY : fc.copy();
    }

    /** Block interaction: fill from a tank (plain right-click), empty into one (shift). */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // The handler is looked up for the clicked face, so sided tanks see the correct side.
        IFluidHandler tank = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, context.getClickedFace());
        Player player = context.getPlayer();
        // PASS leaves the click to other handling when the block has no fluid handler or there is
        // no player.
        if (tank == null || player == null) {
            return InteractionResult.PASS;
        }
        // The client only reports success. The fluid is moved on the server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = context.getItemInHand();
        // No transfer limit beyond what the can and tank allow. Shift empties the can, a plain
        // click fills it.
        FluidActionResult result = player.isShiftKeyDown()
                ? FluidUtil.tryEmptyContainer(stack, tank, Integer.MAX_VALUE, player, true)
                : FluidUtil.tryFillContainer(stack, tank, Integer.MAX_VALUE, player, true);
        if (result.isSuccess()) {
            // The fluid lives in the item's component, so the returned stack replaces the held
            // one.
            player.setItemInHand(context.getHand(), result.getResult());
        }
        // FAIL when nothing could be moved in the chosen direction.
        return result.isSuccess() ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    /** Lists the contents in litres against the capacity, plus a usage hint. */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        var content = content(stack);
        if (content.isEmpty()) {
            // The capacity is passed as an argument for the translated text.
            tooltip.add(Component.translatable("hdfv.fluid.can_empty", CAPACITY));
        } else {
            tooltip.add(Component.translatable("hdfv.fluid.can",
                    content.getHoverName(), content.getAmount(), CAPACITY));
        }
        tooltip.add(Component.translatable("hdfv.fluid.can_use"));
    }
}
