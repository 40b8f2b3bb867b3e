package dev.mcmod.hdfv.neoforge.design;

import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.HdfvRegistry;
import dev.mcmod.hdfv.neoforge.PlayerHands;
import dev.mcmod.hdfv.neoforge.client.DesignScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Drives the design editor through the client screen, with the server answering over the host's
 * ticks.
 */
class DesignTest {
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception { host = ExampleHost.boot(); }

    @BeforeEach
    void emptyHands() {
        // Each test starts with empty hands and no screen; the tick passes this state to the
        // client before the next test acts.
        host.player.getInventory().clearContent();
        host.client.setScreen(null);
        host.tick();
    }

    static DesignScreen screen() { return assertInstanceOf(DesignScreen.class, host.client.screen); }

    /** Clicks the widget whose label is {@code key} on the open screen. */
    static void press(String key) {
        // The label is looked up through translation, so the match holds in whichever language is
        // loaded.
        String label = Component.translatable(key).getString();
        var b = screen().children().stream().filter(c -> c instanceof Button w && w.getMessage().getString().equals(label))
                .map(c -> (Button) c).findFirst().orElseThrow(() -> new AssertionError("no button " + label));
        // The click lands one pixel inside the button's corner; true means the screen handled it.
        assertTrue(screen().mouseClicked(b.getX() + 1, b.getY() + 1, 0));
    }

    /** A blueprint of the first sample design (an inline four engine) under another name. */
    static ItemStack held(String name) {
        return Blueprints.of(Designs.named(Designs.SAMPLES.get(0).design().get(), name));
    }

    /** Retypes the {@code n}th text field on the screen (0: the design's name), as the player would. */
    static void type(int n, String text) {
        var box = (EditBox) screen().children().stream().filter(c -> c instanceof EditBox).skip(n).findFirst().orElseThrow();
        // Clicking focuses the box, and End puts the cursor last so each backspace deletes one
        // character until the box is empty.
        screen().mouseClicked(box.getX() + 1, box.getY() + 1, 0);
        screen().keyPressed(GLFW.GLFW_KEY_END, 0, 0);
        while (!box.getValue().isEmpty()) screen().keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        // Characters are typed one by one, as key events, rather than set directly on the box.
        for (char c : text.toCharArray()) screen().charTyped(c, 0);
    }

    static void rename(String to) { type(0, to); }

    /** The player right-clicks in the air with what the hand holds (its use runs on the client). */
    static void useHeld(InteractionHand hand) {
        host.tick(); // the client has the inventory the server gave
        // The item's use is called with the client's level and player, not the server's.
        host.client.player.getItemInHand(hand).getItem().use(host.client.level, host.client.player, hand);
    }

    /** The editor's save button: the server's answer shows on the screen once it is back. */
    static void save(String key, Blueprints.Result answer) {
        press(key);
        // The tick lets the server's reply arrive before the screen is drawn.
        host.tick();
        List<String> shown = new ArrayList<>();
        // This graphics object records every string drawn, so the status line can be found among
        // the screen's text.
        screen().render(new GuiGraphics(host.client, new MultiBufferSource.BufferSource()) {
            @Override
            public int drawString(Font font, Component text, int x, int y, int argb, boolean shadow) {
                shown.add(text.getString());
                return super.drawString(font, text, x, y, argb, shadow);
            }
        }, 0, 0, 0);
        assertTrue(shown.contains(Blueprints.message(answer).getString()), shown.toString());
    }

    @Test
    void aDesignRenamedAtTheTableIsSavedOnABlankAsANewBlueprint() {
        // The editor reopens on the design last edited: here, the sample engine on a sheet looked at before.
        host.player.setItemInHand(InteractionHand.MAIN_HAND, held("Sample"));
        useHeld(InteractionHand.MAIN_HAND);
        host.player.getInventory().clearContent();
        var pos = new BlockPos(0, 80, 0);
        PlayerHands.place(host, pos, HdfvRegistry.DESIGN_TABLE.get());
        host.tick();
        // a bare-handed right-click on the table opens the editor on the client
        host.client.level.getBlockState(pos).useWithoutItem(host.client.level, host.client.player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        rename("Test engine");
        assertTrue(screen().mouseClicked(8, 38 + 11 + 2, 0)); // the engine's block page, from the page list
        type(3, "120"); // a bore wider than the bore spacing: the check flags it, the save still files it
        // Two blanks are given, and saving as new uses one, leaving one.
        host.player.getInventory().add(new ItemStack(HdfvRegistry.BLANK_BLUEPRINT.get(), 2));
        save("hdfv.screen.save_new", Blueprints.Result.SAVED);
        var inv = host.player.getInventory();
        assertEquals(1, inv.items.stream().filter(s -> s.is(HdfvRegistry.BLANK_BLUEPRINT.get())).mapToInt(ItemStack::getCount).sum());
        ItemStack written = inv.items.stream().filter(s -> s.is(HdfvRegistry.BLUEPRINT.get())).findFirst().orElseThrow();
        var info = Blueprints.info(Blueprints.json(written));
        assertEquals("Test engine", info.design().name());
        // The too-wide bore is the only flagged problem, so the saved info counts one invalid
        // entry.
        assertEquals(1, info.invalid(), info.toString());
    }

    static String said() {
        var m = host.client.player.messages();
        // This is the client's last chat line, or null when nothing was said.
        return m.isEmpty() ? null : m.get(m.size() - 1).getString();
    }

    @Test
    void theTabletOverwritesTheBlueprintInTheOtherHandForFreeButANewOneNeedsABlank() {
        host.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(HdfvRegistry.DESIGN_TABLET.get()));
        host.player.setItemInHand(InteractionHand.OFF_HAND, held("Old"));
        useHeld(InteractionHand.MAIN_HAND);
        rename("New");
        save("hdfv.screen.save_held", Blueprints.Result.OVERWRITTEN);
        assertEquals("New", Blueprints.info(Blueprints.json(host.player.getItemInHand(InteractionHand.OFF_HAND))).design().name());
        // The overwrite consumed nothing: the off-hand is not in this list, so the one stack left
        // is the tablet.
        assertEquals(1, host.player.getInventory().items.stream().filter(s -> !s.isEmpty()).count()); // the tablet

        // With the screen closed, saves go straight over the network, as a client could send them.
        host.client.setScreen(null);
        DesignNetwork.save(Blueprints.json(host.player.getItemInHand(InteractionHand.OFF_HAND)), Blueprints.Target.NEW);
        host.tick();
        // No blank is in the inventory, so a new sheet is refused, and the inventory stays the
        // same.
        assertEquals(Blueprints.message(Blueprints.Result.NEEDS_BLANK).getString(), said());
        assertEquals(1, host.player.getInventory().items.stream().filter(s -> !s.isEmpty()).count());
        // The main hand holds the tablet, so writing to it is refused.
        DesignNetwork.save(Blueprints.json(host.player.getItemInHand(InteractionHand.OFF_HAND)), Blueprints.Target.MAIN_HAND);
        host.tick();
        assertEquals(Blueprints.message(Blueprints.Result.NOT_A_BLUEPRINT).getString(), said());
    }

    @Test
    void anUnreadableBlueprintOpensAFreshEditorAndUnreadableDataIsNeverStored() {
        ItemStack bad = new ItemStack(HdfvRegistry.BLUEPRINT.get());
        bad.set(HdfvRegistry.DESIGN.get(), "{not a design");
        host.player.setItemInHand(InteractionHand.MAIN_HAND, bad);
        useHeld(InteractionHand.MAIN_HAND);
        // A readable blueprint replaces the bad one, so the last check shows the unreadable
        // payload never overwrote it.
        host.player.setItemInHand(InteractionHand.MAIN_HAND, held("Kept"));
        press("hdfv.screen.save_new"); // the editor saves onto a new sheet, never over the unreadable one
        host.tick();
        host.client.setScreen(null);
        DesignNetwork.save("{not a design", Blueprints.Target.MAIN_HAND);
        host.tick();
        assertEquals(Blueprints.message(Blueprints.Result.UNREADABLE).getString(), said());
        assertEquals("Kept", Blueprints.info(Blueprints.json(host.player.getMainHandItem())).design().name());
    }
}
