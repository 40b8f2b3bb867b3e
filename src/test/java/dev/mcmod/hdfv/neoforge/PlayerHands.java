package dev.mcmod.hdfv.neoforge;

import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.structure.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/**
 * What the tests do with the host's player: place blocks, use things on blocks and vehicles, click and close the
 * screens that open, build a pattern.
 */
public final class PlayerHands {
    private PlayerHands() {}

    /** The player places the item's block at {@code pos} (clicking the empty spot itself). */
    public static void place(ExampleHost host, BlockPos pos, ItemLike block) {
        use(host, pos, new ItemStack(block), false);
    }

    /** The player right-clicks the top of the block at {@code pos} holding {@code held}; returns what is left in hand. */
    public static ItemStack use(ExampleHost host, BlockPos pos, ItemStack held, boolean sneaking) {
        host.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        host.player.setShiftKeyDown(sneaking);
        // The hit names pos itself, on its up face. For an empty pos, place relies on the block
        // going there.
        host.player.gameMode.useItemOn(host.player, host.level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // Sneaking is released again so that later actions do not inherit it.
        host.player.setShiftKeyDown(false);
        // The result is read back from the hand, so it reflects any use or damage rather than the
        // stack passed in.
        return host.player.getMainHandItem();
    }

    /** The player clicks a slot of the open screen's menu (QUICK_MOVE: with shift held). */
    public static void click(ExampleHost host, int slot, ClickType type) {
        // Mouse button 0 is used. The id comes from the client player's current menu, so the click
        // goes to whichever screen is open.
        host.client.gameMode.handleInventoryMouseClick(host.client.player.containerMenu.containerId, slot, 0, type,
                host.client.player);
    }

    /** The player presses a button of the open screen's menu. */
    public static void button(ExampleHost host, int id) {
        host.client.gameMode.handleInventoryButtonClick(host.client.player.containerMenu.containerId, id);
    }

    /** The player presses Escape on the open screen. */
    public static void close(ExampleHost host) {
        // With no screen open, nothing happens.
        if (host.client.screen != null) host.client.screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
    }

    /** The player right-clicks the vehicle: climbs in. */
    public static void board(ExampleHost host, Entity vehicle) {
        host.player.gameMode.interact(vehicle, InteractionHand.MAIN_HAND);
    }

    /** The last line shown to the player, as text. */
    public static String said(ExampleHost host) {
        var m = host.player.messages();
        // Returns an empty string when the player has had no message yet.
        return m.isEmpty() ? "" : m.getLast().getString();
    }

    /** Places every block of the pattern but the controller (first kind of each slot), controller at {@code c}. */
    public static void build(ExampleHost host, Pattern p, BlockPos c, int facing, int repeats) {
        for (Pattern.Cell cell : p.cells(c.getX(), c.getY(), c.getZ(), facing, repeats)) {
            BlockPos pos = new BlockPos(cell.x(), cell.y(), cell.z());
            // Empty cells and the controller's own position are skipped.
            if (cell.kind() == null || pos.equals(c)) continue;
            // A cell kind may list alternatives separated by |. Only the first is placed, looked
            // up in the hdfv namespace.
            String kind = cell.kind().split("\\|")[0];
            place(host, pos, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("hdfv", kind)));
        }
    }

    public static void tick(ExampleHost host, int n) {
        for (int i = 0; i < n; i++) host.tick();
    }
}
