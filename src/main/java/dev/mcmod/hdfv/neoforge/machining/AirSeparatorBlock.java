/*
 * The block side of the air separator, which creates the block entity, ticks it on the server only
 * and passes player use on to it. Right-clicking with an empty cylinder goes through the entity's
 * item handler, so the same rules apply as for hoppers and pipes: only that slot, at most 16
 * cylinders. An empty hand collects the filled cylinder and shows the status; sneaking switches
 * the product first. Placing or removing the block tells the energy networks.
 */
package dev.mcmod.hdfv.neoforge.machining;

import com.mojang.serialization.MapCodec;

import dev.mcmod.hdfv.neoforge.power.EnergyNetworks;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The air separator — FE and empty cylinders in, filled gas cylinders out; sneak-right-click
 *  switches the product. */
public final class AirSeparatorBlock extends BaseEntityBlock {
    public static final MapCodec<AirSeparatorBlock> CODEC = simpleCodec(AirSeparatorBlock::new);

    public AirSeparatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AirSeparatorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The client gets no ticker, so tick() and the work, power and sound logic run only on the
        // server.
        return level.isClientSide ? null : createTickerHelper(type, HdfvMachining.AIR_SEPARATOR_ENTITY.get(),
            (l, p, s, be) -> be.tick());
    }

    /** Drops an empty cylinder in. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (!held.is(HdfvMachining.EMPTY_CYLINDER.get()))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof AirSeparatorBlockEntity be) {
            // A copy is offered so the held stack is changed only afterwards, to whatever the
            // handler leaves. Example: 10 held and 12 already loaded, so 4 go in and the hand
            // keeps 6. Creative players keep their whole stack.
            ItemStack left = be.handler().insertItem(AirSeparatorBlockEntity.EMPTIES, held.copy(), false);
            if (!player.getAbilities().instabuild) held.setCount(left.getCount());
        }
        // This returns success on both sides whether or not anything fit, so a held cylinder never
        // falls through to the default block interaction.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Picks up the filled cylinders and reports the status; sneak-right-click switches the product. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof AirSeparatorBlockEntity be) {
            // switchGas runs before extraction and status, so the message already shows the new
            // product. A partial fill is dropped and its cylinder goes back to the input slot.
            if (player.isShiftKeyDown()) be.switchGas();
            // tickWork puts a single cylinder in the output slot and stalls until it is taken, so
            // this usually collects at most one.
            ItemStack full = be.handler().extractItem(AirSeparatorBlockEntity.FULLS, 16, false);
            // A cylinder that doesn't fit in the inventory is dropped at the player instead of
            // being lost.
            if (!full.isEmpty() && !player.getInventory().add(full)) player.drop(full, false);
            // The arguments are state, gas, current fill, cylinder capacity in kg, queued empties
            // and stored FE, in the order the translation key expects.
            player.displayClientMessage(Component.translatable("hdfv.air_separator.status",
                Component.translatable("hdfv.air_separator.state." + be.state().name().toLowerCase(Locale.ROOT)),
                Component.translatable("hdfv.gas." + be.product().id()),
                String.format(Locale.ROOT, "%.1f", be.filledKg()),
                String.format(Locale.ROOT, "%.1f", be.product().cylinderKg()),
                be.items().getItem(AirSeparatorBlockEntity.EMPTIES).getCount(),
                be.energy().getEnergyStored()), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        // This fires only when a different block is replaced, not on a state change of this same
        // block.
        if (!oldState.is(this)) EnergyNetworks.changed(level);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!newState.is(this)) {
            if (level.getBlockEntity(pos) instanceof AirSeparatorBlockEntity be) {
                // switchGas turns a partial fill back into an empty cylinder so it drops with the
                // rest. The product change it also makes has no effect, because the entity is
                // being removed.
                be.switchGas();
                Containers.dropContents(level, pos, be.items());
            }
            EnergyNetworks.changed(level);
        }
        // super runs last so the block entity can still be read above.
        super.onRemove(state, level, pos, newState, moved);
    }
}
