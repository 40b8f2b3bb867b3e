// Stand-in for Minecraft's Player: a living entity with a profile, an inventory, abilities and an open menu.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public static final EntityType<Player> TYPE =
        EntityType.Builder.<Player>of((t, l) -> { throw new UnsupportedOperationException("players join, they are not spawned"); },
            MobCategory.MISC).sized(0.6F, 1.8F).build("minecraft:player");

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    /** Messages shown to the player: chat lines and action-bar lines, in order. */
    private final List<Component> messages = new ArrayList<>();

    protected Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(TYPE, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        setYRot(yRot);
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }

    @Override public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> super.getItemBySlot(slot);
        };
    }

    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> super.setItemSlot(slot, stack);
        }
    }

    @Override public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(getSlotForHand(hand), stack); }

    public boolean isCreative() { return abilities.instabuild; }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    /** The axis direction closest to where the player looks. */
    public Direction lookDirection() {
        var v = getLookAngle();
        return Direction.getNearest(v.x, v.y, v.z);
    }

    /** Puts the text on the action bar (overlay) or in chat; kept in order for whoever reads the screen. */
    public void displayClientMessage(Component message, boolean actionBar) { messages.add(message); }

    /**
     * Both this and displayClientMessage add to the same list, and the actionBar flag is ignored,
     * so nothing records whether a line was chat or overlay. Minecraft's server player sends each
     * kind to the client.
     */
    public void sendSystemMessage(Component message) { messages.add(message); }

    public List<Component> messages() { return messages; }

    /** Throws the stack into the world in front of the player. */
    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        // includeThrower is ignored and the item gets no motion. Minecraft's drop records the
        // thrower when asked and gives the item a throw velocity.
        ItemEntity e = new ItemEntity(level(), getX(), getY() + 1.3, getZ(), stack);
        e.setPickUpDelay(40);
        level().addFreshEntity(e);
        return e;
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    @Override public void tick() {
        super.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    /**
     * Loading and saving do nothing, and no synced data is defined. Minecraft's Player stores its
     * inventory, abilities and other state here.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
