package dev.mcmod.hdfv.neoforge.power;

import dev.mcmod.hdfv.neoforge.HdfvConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The shared base for power blocks: a tick hook, a right-click verb, the watts/FE unit conversion,
 * and save/load hooks called from the block entity's own persistence.
 */
public abstract class PowerBlockEntity extends BlockEntity {
    protected PowerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Called every server tick. */
    public abstract void tick();

    /** Shown on the actionbar when the player uses the block. */
    public abstract Component status();

    /** Right-click verb. Returns whether the machine consumed the interaction. */
    public boolean use(Player player, InteractionHand hand, ItemStack held) {
        // By default the machine consumes nothing.
        return false;
    }

    /**
     * Watts → FE per tick, using the configured work seconds per tick and joules per FE.
     */
    public static double fePerTick(double watts) {
        // For instance, at 0.05 s per tick and 1 J per FE, 1000 W is 50 FE per tick.
        return watts * HdfvConfig.workSecondsPerTick() / HdfvConfig.joulesPerFE();
    }

    /**
     * The inverse of fePerTick. Both read the config on every call, so changed settings apply at
     * once.
     */
    public static double watts(double fePerTick) {
        return fePerTick * HdfvConfig.joulesPerFE() / HdfvConfig.workSecondsPerTick();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Subclasses override save and load instead, so the base data is always written first.
        save(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        load(tag, registries);
    }

    protected void save(CompoundTag tag, HolderLookup.Provider registries) {}

    protected void load(CompoundTag tag, HolderLookup.Provider registries) {}
}
