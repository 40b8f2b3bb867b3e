package dev.mcmod.hdfv.neoforge.airport;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * The tower's screen. There's nothing to move between slots — the block entity
 * holds everything — so this exists to satisfy {@code player.openMenu} and to
 * provide the distance check.
 */
public final class TowerMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    /**
     * This is null on the client, where the opening position is never sent.
     */
    private final BlockPos from;

    TowerMenu(int id, BlockPos pos, BlockPos from) {
        super(HdfvAirports.TOWER_MENU.get(), id);
        this.pos = pos;
        this.from = from;
    }

    /** Client side: the position arrives in the open packet. */
    public TowerMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client has no opening position, so stillValid falls back to measuring from the tower
        // itself.
        this(id, buf.readBlockPos(), null);
    }

    static void open(ServerPlayer player, TowerBlockEntity tower) {
        BlockPos pos = tower.getBlockPos();
        // Remember where the player stood when opening; the distance check is measured from there.
        BlockPos from = player.blockPosition();
        // The position written here is the one the client constructor reads back with
        // readBlockPos.
        player.openMenu(new SimpleMenuProvider(
                (syncId, inv, owner) -> new TowerMenu(syncId, pos, from),
                tower.getBlockState().getBlock().getName()),
                buf -> buf.writeBlockPos(pos));
        // Send the view right away on open.
        AirportNetwork.sendView((ServerLevel) player.level(), tower);
    }

    /** Still a tower, and the player within 8 blocks of where the screen was opened. */
    @Override
    public boolean stillValid(Player player) {
        if (!(player.level().getBlockEntity(pos) instanceof TowerBlockEntity)) return false;
        BlockPos at = from == null ? pos : from;
        // 64.0 is 8 squared. Distance is measured to the centre of the block the player stood on.
        return player.distanceToSqr(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots, so shift-click never moves anything.
        return ItemStack.EMPTY;
    }
}
