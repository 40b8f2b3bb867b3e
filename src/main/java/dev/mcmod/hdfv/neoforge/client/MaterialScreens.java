/*
 * Holds the flat panel and slot drawing that all the mod's container screens use, with two small
 * screens built on it: the alloy furnace and the smelter. It registers both screens for their menu
 * types and tints stock items by alloy colour. Each screen fixes a 176 × 166 panel, calls `panel`
 * and `slot`, then fills bars in proportion to values the menu syncs.
 */
package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.hdfv.manufacture.Alloy;
import dev.mcmod.hdfv.neoforge.material.AlloyFurnaceMenu;
import dev.mcmod.hdfv.neoforge.material.HdfvMaterials;
import dev.mcmod.hdfv.neoforge.material.Stock;
import dev.mcmod.hdfv.neoforge.smelting.HdfvSmelting;
import dev.mcmod.hdfv.neoforge.smelting.SmelterBlockEntity;
import dev.mcmod.hdfv.neoforge.smelting.SmelterMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * The block-entity GUIs that are not {@link MachineScreen}, plus the panel and slot drawing they share.
 */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MaterialScreens {

  /** Vanilla-ish panel chrome, kept inline so the screens stay flat-gui shaped. */
  static final int PANEL = 0xFFC6C6C6;
  static final int EDGE_LIGHT = 0xFFFFFFFF;
  static final int EDGE_DARK = 0xFF555555;
  /**
   * Also serves as the empty backdrop for every progress and fuel bar, MachineScreen's included.
   */
  static final int SLOT = 0xFF8B8B8B;
  static final int FLAME = 0xFFFF7A1A;
  static final int ARROW = 0xFFFFFFFF;
  static final int ARROW_BACK = 0xFF8B8B8B;

  private MaterialScreens() {}

  @SubscribeEvent
  public static void screens(RegisterMenuScreensEvent event) {
    // Links each menu type to its screen constructor, so the client opens the right GUI.
    event.register(HdfvMaterials.ALLOY_FURNACE_MENU.get(), AlloyFurnaceScreen::new);
    event.register(HdfvSmelting.SMELTER_MENU.get(), SmelterScreen::new);
  }

  /** Tints tint index 0 of stock items with their alloy's colour; everything else stays untinted. */
  @SubscribeEvent
  public static void colors(RegisterColorHandlersEvent.Item event) {
    event.register((stack, tint) -> {
      // Any tint layer other than 0 gets white, which leaves it untinted.
      if (tint != 0) return 0xFFFFFFFF;
      Alloy a = Stock.alloy(stack);
      // The alpha byte is forced to full. For example, an alloy colour 0x3366CC becomes
      // 0xFF3366CC; stacks with no alloy stay white.
      return a == null ? 0xFFFFFFFF : 0xFF_000000 | Stock.color(a);
    }, HdfvMaterials.STOCK.get(), HdfvMaterials.STOCK_BIT.get());
  }

  /** Panel background with a one-pixel bevel; the slots are drawn by the caller at their own spots. */
  static void panel(GuiGraphics g, int x, int y, int w, int h) {
    g.fill(x, y, x + w, y + h, PANEL);
    g.fill(x, y, x + w - 1, y + 1, EDGE_LIGHT);
    // Light goes along the top and left and dark along the bottom and right, giving a raised look.
    // The top-right and bottom-left corner pixels keep the panel grey.
    g.fill(x, y, x + 1, y + h - 1, EDGE_LIGHT);
    g.fill(x + 1, y + h - 1, x + w, y + h, EDGE_DARK);
    g.fill(x + w - 1, y + 1, x + w, y + h, EDGE_DARK);
  }

  static void slot(GuiGraphics g, int x, int y) {
    // The slot position is where the 16 px item goes. A dark 18 px square at -1 shows only on the
    // top and left, the light square covers the bottom and right edges, and the grey interior
    // fills 16 px, so the slot looks sunken.
    g.fill(x - 1, y - 1, x + 17, y + 17, EDGE_DARK);
    g.fill(x, y, x + 18, y + 18, EDGE_LIGHT);
    g.fill(x, y, x + 16, y + 16, SLOT);
  }

  /** The alloy furnace: fuel gauge and progress arrow as filled rectangles, no texture atlas needed. */
  public static final class AlloyFurnaceScreen extends AbstractContainerScreen<AlloyFurnaceMenu> {

    public AlloyFurnaceScreen(AlloyFurnaceMenu menu, Inventory inventory, Component title) {
      super(menu, inventory, title);
      imageWidth = 176;
      imageHeight = 166;
      // 94 px above the bottom is where the player inventory label goes; on this 166 px panel that
      // is y 72.
      inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
      int x = leftPos, y = topPos;
      panel(g, x, y, imageWidth, imageHeight);

      for (Slot s : menu.slots) {
        slot(g, x + s.x, y + s.y);
      }

      // Remaining fuel as the filled height of a 13 px square.
      int fx = x + 35 + 2, fy = y + 59 - 16;
      g.fill(fx, fy, fx + 13, fy + 13, SLOT);
      if (menu.burnMax() > 0 && menu.burn() > 0) {
        // The gauge fills upward, at least 1 px whenever any fuel burns. For example, burn 400 of
        // 1600 gives 13 × 400 / 1600 = 3 px.
        int h = Math.max(1, 13 * menu.burn() / menu.burnMax());
        g.fill(fx, fy + 13 - h, fx + 13, fy + 13, FLAME);
      }

      // Progress arrow, 30 px wide.
      int ax = x + 72, ay = y + 38;
      g.fill(ax, ay, ax + 30, ay + 8, SLOT);
      if (menu.total() > 0) {
        // The fill grows with progress over total, e.g. 30 of 120 gives 7 px; a zero total draws
        // only the empty backdrop.
        g.fill(ax, ay, ax + 30 * menu.progress() / menu.total(), ay + 8, EDGE_LIGHT);
      }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
      super.render(g, mouseX, mouseY, partialTick);
      renderTooltip(g, mouseX, mouseY);
    }
  }

  /** The smelter: one arrow, its energy bar, and a status line. */
  public static final class SmelterScreen extends AbstractContainerScreen<SmelterMenu> {

    public SmelterScreen(SmelterMenu menu, Inventory inventory, Component title) {
      super(menu, inventory, title);
      imageWidth = 176;
      imageHeight = 166;
      inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
      int x = leftPos, y = topPos;
      panel(g, x, y, imageWidth, imageHeight);
      for (Slot s : menu.slots) slot(g, x + s.x, y + s.y);
      // Recipe progress and drawn energy as two bars, both in thousandths.
      int ax = x + 72, ay = y + 30;
      g.fill(ax, ay, ax + 30, ay + 8, SLOT);
      // The menu values are thousandths, so 500 fills 15 of the 30 px. The energy bar below is 3
      // px tall and 4 px under the progress bar.
      g.fill(ax, ay, ax + 30 * menu.progress() / 1000, ay + 8, EDGE_LIGHT);
      g.fill(ax, ay + 12, ax + 30, ay + 15, SLOT);
      g.fill(ax, ay + 12, ax + 30 * menu.drawn() / 1000, ay + 15, FLAME);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
      // The superclass draws the title and inventory label first; the status and energy share row
      // 62 under the bars.
      super.renderLabels(g, mouseX, mouseY);
      SmelterBlockEntity.State st = menu.state();
      net.minecraft.network.chat.Component status = net.minecraft.network.chat.Component.translatable(
          "hdfv.smelter.state." + st.name().toLowerCase(java.util.Locale.ROOT));
      // The status is cut to 100 px so it stays clear of the right-aligned energy figure. It is
      // green only while WORKING.
      g.drawString(font, font.plainSubstrByWidth(status.getString(), 100), 8, 62,
          st == SmelterBlockEntity.State.WORKING ? 0xFF2F7F3F : 0xFF8F2F2F, false);
      if (menu.batchKwh() > 0) {
        net.minecraft.network.chat.Component e = net.minecraft.network.chat.Component.translatable(
            "hdfv.smelter.energy", String.format(java.util.Locale.ROOT, "%.1f", menu.batchKwh()));
        g.drawString(font, e, imageWidth - 8 - font.width(e), 62, 0xFF404040, false);
      }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
      super.render(g, mouseX, mouseY, partialTick);
      // The tooltip is drawn last so it sits above the slots and labels.
      renderTooltip(g, mouseX, mouseY);
    }
  }

}
