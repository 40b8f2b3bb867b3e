/*
 * Models a vehicle that stays inert until a synced assembly share, clamped to 0..1, reaches 1, and
 * that remembers a room position. Ticking, control, boarding and the normal interaction all wait
 * on assembled(). setBuilt runs the inherited warmUp() once, on the step from unassembled to
 * assembled. The share and the room are saved to NBT; a save without a share loads as fully built.
 */
package dev.mcmod.hdfv.neoforge.assembly;

import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * A vehicle that stays inert until its assembly share reaches one, and
 * that remembers the room it belongs to.
 */
public class HdfvVehicle extends PartVehicle {

    /**
     * Kept in synced entity data so clients can read the progress. defineSynchedData sets it to 0,
     * so a new vehicle starts unassembled.
     */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Float> BUILT =
            net.minecraft.network.syncher.SynchedEntityData.defineId(HdfvVehicle.class,
                    net.minecraft.network.syncher.EntityDataSerializers.FLOAT);

    /**
     * Stored only in this field and in NBT, not in synced entity data.
     */
    private BlockPos room;

    public HdfvVehicle(
            net.minecraft.world.entity.EntityType<? extends HdfvVehicle> type,
            net.minecraft.world.level.Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(BUILT, 0f);
    }

    /** Assembly progress, 0..1, synced to clients. */
    public float built() {
        return entityData.get(BUILT);
    }

    public boolean assembled() {
        return built() >= 1f;
    }

    public void setBuilt(float share) {
        boolean was = assembled();
        // Math.clamp keeps the share in range: 1.3 becomes 1 and -0.2 becomes 0.
        entityData.set(BUILT, Math.clamp(share, 0f, 1f));
        // Runs only on the false-to-true step, so setting 1 again does not warm up twice. Loading
        // a built vehicle also takes this step, since the share starts at 0.
        if (!was && assembled()) warmUp();
    }

    /** The room it belongs to, or null if none was set. */
    public BlockPos room() {
        return room;
    }

    public void setRoom(BlockPos pos) {
        this.room = pos;
    }

    /** No simulation tick until assembly is complete. */
    @Override
    public boolean beginTick(net.minecraft.server.level.ServerLevel server) {
        // The && short-circuits, so the parent tick never runs while the vehicle is unassembled.
        return assembled() && super.beginTick(server);
    }

    protected boolean warmsUp() {
        return assembled();
    }

    @Override
    public boolean canControl(Player player) {
        return assembled() && super.canControl(player);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return assembled() && super.canAddPassenger(passenger);
    }

    @Override
    public net.minecraft.world.InteractionResult interact(Player player,
            net.minecraft.world.InteractionHand hand) {
        // An unassembled hull only reports its progress; sneaking falls
        // through to the normal interaction.
        if (!assembled() && !player.isSecondaryUseActive()) {
            // interact can run for each hand and on both sides; restricting it to the main hand on
            // the server sends the message once. A share of 0.456 shows as 46.
            if (hand == net.minecraft.world.InteractionHand.MAIN_HAND && !level().isClientSide) {
                player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                        "hdfv.vehicle.unassembled", Math.round(100f * built())), true);
            }
            // Returning success consumes the click, so super.interact is not reached.
            return net.minecraft.world.InteractionResult.sidedSuccess(level().isClientSide);
        }
        return super.interact(player, hand);
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Built", built());
        if (room != null) tag.put("Room", net.minecraft.nbt.NbtUtils.writeBlockPos(room));
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing "Built" tag means fully built, 1. Going through setBuilt clamps the value and
        // may trigger warmUp.
        setBuilt(tag.contains("Built") ? tag.getFloat("Built") : 1f);
        // readBlockPos gives an Optional, and an absent or unreadable "Room" leaves the field
        // null.
        room = net.minecraft.nbt.NbtUtils.readBlockPos(tag, "Room").orElse(null);
    }
}
