package dev.mcmod.hdfv.neoforge.airport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The runway line painter. Durability is the cost: each change to a
 * surface spends one use, and a spent tool breaks. A THRESHOLD sprayer
 * takes a facing from the player's horizontal direction; right-clicking
 * the same facing again on a threshold-painted surface clears it.
 */
public final class LinePaintItem extends Item {
    private final MarkedSurfaceBlock.Paint paint;

    public LinePaintItem(Item.Properties properties, MarkedSurfaceBlock.Paint paint) {
        super(properties);
        this.paint = paint;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        // Only the top face of a marked surface counts. PASS lets other use handling run.
        if (!(state.getBlock() instanceof MarkedSurfaceBlock) || context.getClickedFace() != Direction.UP) {
            return InteractionResult.PASS;
        }
        // The client reports success without changing anything; the server decides the new state.
        if (level.isClientSide) return InteractionResult.SUCCESS;

        Player player = context.getPlayer();
        // Quarter of the block from the click's horizontal offset:
        // bit0 = east half, bit1 = south half. Crouching paints the
        // whole block regardless.
        int cell = ((context.getClickLocation().x - pos.getX() >= 0.5) ? 1 : 0)
                | ((context.getClickLocation().z - pos.getZ() >= 0.5) ? 2 : 0);
        int bit = 1 << cell;
        boolean whole = player != null && player.isSecondaryUseActive();

        MarkedSurfaceBlock.Paint now = state.getValue(MarkedSurfaceBlock.PAINT);
        int mask = state.getValue(MarkedSurfaceBlock.MASK);
        BlockState next;
        if (paint == MarkedSurfaceBlock.Paint.THRESHOLD) {
            // Without a player, a threshold faces NORTH.
            Direction facing = player == null ? Direction.NORTH : player.getDirection();
            // Crouching always sets a threshold. Clearing needs the same facing as the one already
            // painted.
            boolean clear = now == MarkedSurfaceBlock.Paint.THRESHOLD
                    && state.getValue(MarkedSurfaceBlock.FACING) == facing
                    && !whole;
            // Clearing keeps the mask and falls back to WHITE if any quarter is still marked,
            // otherwise to NONE.
            next = clear
                    ? state.setValue(MarkedSurfaceBlock.PAINT,
                            mask == 0 ? MarkedSurfaceBlock.Paint.NONE : MarkedSurfaceBlock.Paint.WHITE)
                    : state.setValue(MarkedSurfaceBlock.PAINT, MarkedSurfaceBlock.Paint.THRESHOLD)
                            .setValue(MarkedSurfaceBlock.FACING, facing);
            if (player != null) {
                player.displayClientMessage(Component.translatable(
                        clear ? "hdfv.paint.threshold_cleared" : "hdfv.paint.threshold_set",
                        Component.translatable("hdfv.direction." + facing.getName())), true);
            }
        } else {
            // Re-spraying the same colour toggles the cell; painting
            // over the other colour resets and starts from this one.
            boolean same = now == paint || (now == MarkedSurfaceBlock.Paint.THRESHOLD
                    && paint == MarkedSurfaceBlock.Paint.WHITE);
            int target = whole ? 0b1111 : bit;
            int nextMask;
            if (!same) {
                nextMask = target;
            } else {
                // If all target bits are set they are cleared, otherwise they are all set. For
                // example, mask 0b0011 crouch-sprayed becomes 0b1111, and crouch-spraying 0b1111
                // gives 0.
                nextMask = (mask & target) == target ? (mask & ~target) : (mask | target);
            }
            // An empty mask drops the paint to NONE unless it is a threshold, which survives with
            // mask 0.
            MarkedSurfaceBlock.Paint nextPaint = nextMask == 0 && now != MarkedSurfaceBlock.Paint.THRESHOLD
                    ? MarkedSurfaceBlock.Paint.NONE
                    // White over a threshold keeps the threshold paint.
                    : (now == MarkedSurfaceBlock.Paint.THRESHOLD && paint == MarkedSurfaceBlock.Paint.WHITE)
                            ? MarkedSurfaceBlock.Paint.THRESHOLD
                            : paint;
            next = state.setValue(MarkedSurfaceBlock.PAINT, nextPaint)
                    .setValue(MarkedSurfaceBlock.MASK, nextMask);
        }

        // BlockState instances are shared per property combination, so identity tells whether
        // anything changed. A no-op spray costs no durability and sends no update.
        if (next != state) {
            level.setBlock(pos, next, Block.UPDATE_ALL);
            // Creative players spend no durability.
            if (player != null && !player.getAbilities().instabuild) {
                context.getItemInHand().hurtAndBreak(1, player,
                        LivingEntity.getSlotForHand(context.getHand()));
            }
        }
        // Returned even when nothing changed, so the click is still taken by the item.
        return InteractionResult.CONSUME;
    }
}
