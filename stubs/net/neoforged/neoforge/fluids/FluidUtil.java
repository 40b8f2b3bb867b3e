// Stand-in for NeoForge's FluidUtil: moving fluid between held containers and fluid handlers.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public final class FluidUtil {
    private FluidUtil() {}

    /** The fluid handler of one item of the stack, if its item has one. */
    public static Optional<IFluidHandlerItem> getFluidHandler(ItemStack stack) {
        return Optional.ofNullable(Capabilities.FluidHandler.ITEM.getCapability(stack.copyWithCount(1), null));
    }

    /** Fills the container from the source, as much as both allow up to max. */
    public static FluidActionResult tryFillContainer(ItemStack container, IFluidHandler source, int max, Player player, boolean doFill) {
        return getFluidHandler(container).map(h -> {
            FluidStack can = source.drain(max, FluidAction.SIMULATE);
            int n = h.fill(can, FluidAction.SIMULATE);
            if (can.isEmpty() || n <= 0) return FluidActionResult.FAILURE;
            if (!doFill) return new FluidActionResult(h.getContainer());
            FluidStack moved = source.drain(can.copyWithAmount(n), FluidAction.EXECUTE);
            h.fill(moved, FluidAction.EXECUTE);
            return new FluidActionResult(h.getContainer());
        }).orElse(FluidActionResult.FAILURE);
    }

    /** Empties the container into the destination, as much as both allow up to max. */
    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler destination, int max, Player player, boolean doDrain) {
        return getFluidHandler(container).map(h -> {
            FluidStack can = h.drain(max, FluidAction.SIMULATE);
            int n = destination.fill(can, FluidAction.SIMULATE);
            if (can.isEmpty() || n <= 0) return FluidActionResult.FAILURE;
            if (!doDrain) return new FluidActionResult(h.getContainer());
            FluidStack moved = h.drain(can.copyWithAmount(n), FluidAction.EXECUTE);
            destination.fill(moved, FluidAction.EXECUTE);
            return new FluidActionResult(h.getContainer());
        }).orElse(FluidActionResult.FAILURE);
    }

    /** Uses the held container on the handler: fills it up, or else empties it in; the held stack is replaced. */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, IFluidHandler handler) {
        ItemStack held = player.getItemInHand(hand);
        if (held.isEmpty() || handler == null) return false;
        FluidActionResult r = tryFillContainer(held, handler, Integer.MAX_VALUE, player, true);
        if (!r.isSuccess()) r = tryEmptyContainer(held, handler, Integer.MAX_VALUE, player, true);
        if (!r.isSuccess()) return false;
        if (held.getCount() == 1) player.setItemInHand(hand, r.getResult());
        else {
            held.shrink(1);
            player.getInventory().placeItemBackInInventory(r.getResult());
        }
        return true;
    }

    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, Level level, BlockPos pos, Direction side) {
        return interactWithFluidHandler(player, hand, level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side));
    }
}
