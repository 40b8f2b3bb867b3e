/*
 * Opens every block in the "hdfv" namespace that has a container screen and checks that the screen
 * lays out and draws. Each block is placed on its own grid cell and right-clicked bare-handed.
 * When a container screen opens, the test checks that the server and client menus agree, that the
 * mod binds a screen to that menu type, that the screen spans the scaled window width, and that
 * rendering draws something. Every menu type the mod binds a screen to must have been opened by at
 * least one block.
 */
package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.PlayerHands;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ScreensTest {

    /** Draw calls made through the graphics: fills and text. */
    static final class Counting extends GuiGraphics {
        /**
         * Counts fills and text draws; the only check on it is that it ends above zero.
         */
        int drawn;

        Counting(ExampleHost host) { super(host.client, new MultiBufferSource.BufferSource()); }

        /**
         * The fill is counted but nothing is drawn, because super is not called.
         */
        @Override public void fill(int x1, int y1, int x2, int y2, int argb) { drawn++; }

        @Override public int drawString(Font font, String text, int x, int y, int argb, boolean shadow) {
            drawn++;
            // Text is still drawn by the real method, so the width it returns stays correct.
            return super.drawString(font, text, x, y, argb, shadow);
        }
    }

    @Test
    void everyBoundScreenOpensFromItsBlockLaysOutAndDraws() throws Exception {
        var host = ExampleHost.boot();
        // Maps each menu type to the first block key that opened it; the keys listed here appear
        // in the final failure message.
        Map<MenuType<?>, String> opened = new LinkedHashMap<>();
        int i = 0;
        for (Block b : BuiltInRegistries.BLOCK) {
            var key = BuiltInRegistries.BLOCK.getKey(b);
            if (!key.getNamespace().equals("hdfv")) continue;
            // Grid of 20 columns, 8 blocks apart; for example i = 23 gives (24, 100, 8).
            BlockPos pos = new BlockPos(i % 20 * 8, 100, i / 20 * 8);
            i++;
            // Closes whatever the previous block opened, so the screen check below sees only this
            // block's screen.
            PlayerHands.close(host);
            PlayerHands.place(host, pos, b);
            PlayerHands.use(host, pos, ItemStack.EMPTY, false);
            // Blocks that open no container screen are skipped without any checks.
            if (!(host.client.screen instanceof AbstractContainerScreen<?> screen)) continue;
            MenuType<?> type = host.player.containerMenu.getType();
            assertSame(type, host.client.player.containerMenu.getType(), key.toString());
            assertTrue(host.mod.screens().containsKey(type), key.toString());
            opened.putIfAbsent(type, key.toString());
            assertEquals(host.client.getWindow().getGuiScaledWidth(), screen.width, key.toString());
            // Fails only when the screen has no widgets and the menu has no slots.
            assertFalse(screen.children().isEmpty() && host.client.player.containerMenu.slots.isEmpty(),
                    key + " has neither widgets nor slots");
            Counting g = new Counting(host);
            // Renders with the mouse at the corner and then at the centre, ticking after each
            // render.
            for (int[] mouse : new int[][]{{0, 0}, {screen.width / 2, screen.height / 2}}) {
                screen.render(g, mouse[0], mouse[1], 0.5f);
                screen.tick();
            }
            assertTrue(g.drawn > 0, key + " draws nothing");
        }
        // Closes the last screen so the host is left with no menu open.
        PlayerHands.close(host);
        // A bound screen type that no block opened fails here.
        for (MenuType<?> type : host.mod.screens().keySet())
            assertTrue(opened.containsKey(type), "no block opens " + type + "; opened " + opened.values());
    }
}
