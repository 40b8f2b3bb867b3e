// Stand-in for Minecraft's BlockItem: the item form of a block, which places it where used.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        Item.bindBlock(block, this);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }

    /** Places the block's state for the context if the spot is free, and uses up one item. */
    public InteractionResult place(BlockPlaceContext c) {
        if (!c.canPlace()) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(c);
        if (state == null || !c.getLevel().setBlock(c.getClickedPos(), state, Block.UPDATE_ALL | Block.UPDATE_IMMEDIATE)) {
            return InteractionResult.FAIL;
        }
        BlockState placed = c.getLevel().getBlockState(c.getClickedPos());
        if (placed.is(block)) block.setPlacedBy(c.getLevel(), c.getClickedPos(), placed, c.getPlayer(), c.getItemInHand());
        if (c.getPlayer() == null || !c.getPlayer().getAbilities().instabuild) c.getItemInHand().shrink(1);
        return InteractionResult.sidedSuccess(c.getLevel().isClientSide);
    }

    @Override
    public String getDescriptionId() { return block.getDescriptionId(); }
}
