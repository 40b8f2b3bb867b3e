package dev.mcmod.hdfv.neoforge.airport;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A windsock. It holds only the render state it last showed.
 */
public final class WindsockBlockEntity extends BlockEntity {
    /** Render state — the angle and fill it last showed. */
    public double shownAngle = Double.NaN, shownFill;

    /**
     * shownAngle starts as NaN until an angle has been shown. shownFill starts at 0.
     */
    public WindsockBlockEntity(BlockPos pos, BlockState state) {
        super(HdfvAirports.WINDSOCK_ENTITY.get(), pos, state);
    }
}
