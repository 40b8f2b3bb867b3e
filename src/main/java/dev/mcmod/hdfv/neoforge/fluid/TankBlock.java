/*
 * A single-block fluid tank whose HydrogenStorage.Store kind is fixed per block instance and
 * carried through its codec. The store decides whether a server ticker drives
 * TankBlockEntity.tick; cylinder stores never tick. Fluid containers exchange through FluidUtil,
 * an empty hand shows the entity's column() handler through contents(), and placement or removal
 * reports a pipe-network change. contents() is also the formatter the storage valve uses.
 */
package dev.mcmod.hdfv.neoforge.fluid;

import com.mojang.serialization.MapCodec;

import dev.mcmod.hdfv.fluid.HydrogenStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * A single-block fluid tank of one {@link HydrogenStorage.Store} kind.
 *
 * Right-click with an empty hand shows the contents above the hotbar;
 * right-click with a fluid container fills or drains it. Cylinder stores
 * get no ticker.
 */
public final class TankBlock extends BaseEntityBlock {

    /**
     * Fixed at construction; it decides whether getTicker returns a ticker.
     */
    private final HydrogenStorage.Store store;
    /**
     * Held per instance because it must capture this block's store.
     */
    private final MapCodec<TankBlock> codec;

    public TankBlock(BlockBehaviour.Properties props) {
        // Without an explicit kind the block is a plain TANK.
        this(props, HydrogenStorage.Store.TANK);
    }

    public TankBlock(BlockBehaviour.Properties props, HydrogenStorage.Store store) {
        super(props);
        this.store = store;
        // The lambda captures store, so a block rebuilt from properties keeps its kind instead of
        // falling back to TANK.
        this.codec = simpleCodec(p -> new TankBlock(p, store));
    }

    public HydrogenStorage.Store store() {
        return store;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState s, BlockEntityType<T> type) {
        // Null on the client and for CYLINDERS; otherwise a ticker only when the type is
        // TANK_ENTITY.
        return level.isClientSide || store == HydrogenStorage.Store.CYLINDERS
                ? null
                : createTickerHelper(type, HdfvFluidRegistry.TANK_ENTITY.get(),
                        (l, p, st, be) -> be.tick());
    }

    @Override
    protected RenderShape getRenderShape(BlockState s) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState s) {
        return new TankBlockEntity(pos, s);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState s, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Only held fluid containers interact with the tank.
        if (FluidUtil.getFluidHandler(stack).isEmpty())
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // A failed fill or drain still consumes the click, so the item's own use is not tried.
        return FluidUtil.interactWithFluidHandler(player, hand, level, pos, hit.getDirection())
                ? ItemInteractionResult.sidedSuccess(level.isClientSide())
                : ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState s, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Server only; the client would have no authoritative contents to show.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof TankBlockEntity t) {
            player.displayClientMessage(contents(t.column()), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /** The hdfv.fluid.contents line, shared with the multiblock valves. */
    public static net.minecraft.network.chat.Component contents(IFluidHandler h) {
        // Only tank 0 is read, so a handler with several tanks reports its first.
        FluidStack f = h.getFluidInTank(0);
        // An empty stack shows the translated empty label, and its amount reads 0, giving for
        // example "empty, 0, 8000".
        var name = f.isEmpty() ? net.minecraft.network.chat.Component.translatable("hdfv.fluid.empty")
                : f.getHoverName();
        return net.minecraft.network.chat.Component.translatable("hdfv.fluid.contents",
                name, f.getAmount(), h.getTankCapacity(0));
    }

    @Override
    protected void onPlace(BlockState s, Level level, BlockPos pos, BlockState old, boolean moved) {
        // A new tank changes the pipe networks.
        if (!old.is(this)) PipeNetworks.changed(level);
    }

    @Override
    protected void onRemove(BlockState s, Level level, BlockPos pos, BlockState now, boolean moved) {
        // Same-block state changes leave the networks as they were.
        if (!now.is(this)) PipeNetworks.changed(level);
        // The superclass call handles removal of the block entity.
        super.onRemove(s, level, pos, now, moved);
    }
}
