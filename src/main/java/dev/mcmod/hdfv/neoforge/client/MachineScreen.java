/*
 * Draws the GUI for every machine station and lays it out from values the menu carries: the panel
 * height, where the player inventory starts, the input count and the consumable row. The
 * constructor sizes the panel. `init` adds two buttons that send click ids 0 and 1 to the server.
 * `renderBg` paints the panel, the slot frames and a progress bar. `renderLabels` writes the
 * status, the time left and the consumable notes, then either the bench's recipe preview or the
 * structure, routing and start-selection lines. Whether the station is the assembly bench moves
 * the buttons, the bar and the status row.
 */
package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.hdfv.neoforge.machine.HdfvMachines;
import dev.mcmod.hdfv.neoforge.machine.MachineBlock;
import dev.mcmod.hdfv.neoforge.machine.MachineBlockEntity;
import dev.mcmod.hdfv.neoforge.machine.MachineMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.registries.DeferredBlock;

/**
 * The machine GUI. The grid geometry is whatever the menu says - {@link MachineMenu#inputs inputs} wide,
 * {@link MachineMenu#consumableY where} - so this one screen draws every station, assembly bench included.
 */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MachineScreen extends AbstractContainerScreen<MachineMenu> {

  /**
   * Binds the machine menu type to this constructor, so opening that menu on the client builds a
   * MachineScreen; it is subscribed on the mod bus and on the client only.
   */
  @SubscribeEvent
  public static void screens(RegisterMenuScreensEvent event) {
    event.register(HdfvMachines.MACHINE_MENU.get(), MachineScreen::new);
  }

  public MachineScreen(MachineMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title);
    this.imageWidth = MachineMenu.WIDTH;
    // The height comes from the menu, so stations with extra rows get a taller panel than the
    // fixed 176 width.
    this.imageHeight = menu.height;
    // The inventory label sits 11 px above the first player-inventory row, wherever the menu put
    // that row.
    this.inventoryLabelY = menu.playerTop - 11;
  }

  @Override
  protected void init() {
    // The superclass sets `leftPos` and `topPos` here, and every button below is placed relative
    // to them, so it has to run first.
    super.init();
    // Button id 0/1 is prev/next either way; only the placement differs.
    if (menu.station != dev.mcmod.hdfv.manufacture.Station.ASSEMBLY_BENCH) {
      // Straight machines get their arrows in the mid band.
      addRenderableWidget(
          Button.builder(Component.literal("<"), b -> click(0)).bounds(leftPos + 44, topPos + 62, 14, 14).build());
      // The two 14 px arrows frame the gap from 58 to 152, where the selected workpiece name is
      // drawn at x 60 with at most 90 px.
      addRenderableWidget(
          Button.builder(Component.literal(">"), b -> click(1)).bounds(leftPos + 152, topPos + 62, 14, 14).build());
    } else {
      // The bench keeps a narrow pair in the top right corner, beside the title.
      addRenderableWidget(
          Button.builder(Component.literal("<"), b -> click(0)).bounds(leftPos + imageWidth - 38, topPos + 3, 14, 12)
              .build());
      // At widths w-38 and w-22, each 14 px wide, the pair leaves a 2 px gap between them and ends
      // 8 px from the right edge.
      addRenderableWidget(
          Button.builder(Component.literal(">"), b -> click(1)).bounds(leftPos + imageWidth - 22, topPos + 3, 14, 12)
              .build());
    }
  }

  /**
   * Does nothing when there is no game mode to send through; otherwise the button id reaches the
   * server-side menu under this menu's container id.
   */
  private void click(int id) {
    if (minecraft != null && minecraft.gameMode != null) {
      minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }
  }

  @Override
  protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
    MaterialScreens.panel(g, leftPos, topPos, imageWidth, imageHeight);
    // Every slot gets a frame, including the player inventory, since the whole panel is drawn by
    // hand.
    for (Slot s : menu.slots) MaterialScreens.slot(g, leftPos + s.x, topPos + s.y);

    // The progress bar on the blank band, drawn as filled rectangles.
    boolean bench = menu.station == dev.mcmod.hdfv.manufacture.Station.ASSEMBLY_BENCH;
    // The bench bar runs 160 px at (8, 80); other stations get an 86 px bar at (44, 40), between
    // the arrow buttons' columns. Both bars are 4 px tall.
    int bx = leftPos + (bench ? 8 : 44), by = topPos + (bench ? 80 : 40), bw = bench ? 160 : 86;
    g.fill(bx, by, bx + bw, by + 4, MaterialScreens.SLOT);
    if (menu.total() > 0) {
      // The long cast keeps width × progress from overflowing int, and the zero-total check avoids
      // dividing by zero. For example, width 86, progress 300 and total 1200 give a 21 px fill.
      g.fill(bx, by, bx + (int) ((long) bw * menu.progress() / menu.total()), by + 4, 0xFF3FBF5F);
    }
  }

  @Override
  protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
    g.drawString(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
    // The player inventory label only shows when there are no consumable slots.
    if (menu.consumables == 0) {
      g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    boolean bench = menu.station == dev.mcmod.hdfv.manufacture.Station.ASSEMBLY_BENCH;
    // In `renderLabels` coordinates are relative to the panel, so 86 and 46 put the status row 2
    // px below the 4 px bar.
    int y = bench ? 86 : 46;
    MachineBlockEntity.State st = menu.state();
    // The key is built from the lower-cased state name, e.g. NO_TOOL becomes
    // hdfv.machine.state.no_tool. It is drawn green only for WORKING and red for every other
    // state.
    net.minecraft.network.chat.Component status = net.minecraft.network.chat.Component.translatable(
        "hdfv.machine.state." + st.name().toLowerCase(java.util.Locale.ROOT));
    g.drawString(font, status, 8, y, st == MachineBlockEntity.State.WORKING ? 0xFF2F7F3F : 0xFF8F2F2F, false);

    // Working time left as m:ss, counting 20 ticks per second.
    if (menu.total() > 0) {
      // Remaining ticks are clamped at zero, then turned into whole seconds. For example, total
      // 2400 and progress 500 leave 1900 ticks, which is 95 s and shows as "1:35".
      int s = Math.max(menu.total() - menu.progress(), 0) / 20;
      net.minecraft.network.chat.Component left = net.minecraft.network.chat.Component.translatable(
          "hdfv.machine.time_left", String.format(java.util.Locale.ROOT, "%d:%02d", s / 60, s % 60));
      // Right-aligned so the text ends 8 px from the panel's right edge.
      g.drawString(font, left, imageWidth - 8 - font.width(left), y, 0xFF404040, false);
    }

    if (menu.consumables > 0) {
      // The caption sits 5 px below the top of the consumable row the menu reports.
      g.drawString(font, net.minecraft.network.chat.Component.translatable("hdfv.machine.consumables"), 8,
          menu.consumableY + 5, 0xFF404040, false);
    }

    // A missing consumable is named on the same line a missing part would use.
    if (st == MachineBlockEntity.State.NO_TOOL && menu.missingConsumable() != null) {
      net.minecraft.network.chat.Component need = net.minecraft.network.chat.Component.translatable(
          "hdfv.machine.needs_consumable", net.minecraft.network.chat.Component.translatable(
              "hdfv.consumable." + menu.missingConsumable().id()));
      // This red line at y 56 shares its spot with the routing line further down, but they never
      // clash: one needs NO_TOOL and the other NO_JOB.
      g.drawString(font, font.plainSubstrByWidth(need.getString(), imageWidth - 16), 8, 56, 0xFF8F2F2F, false);
    }

    // The bench branch always returns, so the structure, routing and start lines below apply only
    // to the other stations.
    if (bench) {
      // Without a drawing the bench shows which recipe its current inputs would build.
      if (!menu.drawing().isEmpty() || minecraft == null || minecraft.level == null) return;
      java.util.List<net.minecraft.world.item.ItemStack> in = new java.util.ArrayList<>();
      // Slots 1 to `inputs` are read as the inputs; slot 0 is skipped.
      for (int i = 0; i < menu.inputs; i++) in.add(menu.getSlot(1 + i).getItem());
      java.util.List<net.minecraft.world.item.crafting.RecipeHolder<dev.mcmod.hdfv.neoforge.material.AssemblingRecipe>>
          found = MachineBlockEntity.recipes(minecraft.level, new dev.mcmod.hdfv.neoforge.material.AssemblingRecipe.Input(in));
      // No matching recipe means no preview at all.
      if (found.isEmpty()) return;
      // floorMod wraps any selection into the list, including negative ones. With 3 recipes, a
      // selection of -1 picks index 2, and the counter reads "3/3".
      dev.mcmod.hdfv.neoforge.material.AssemblingRecipe r = found.get(
          Math.floorMod(menu.selected(), found.size())).value();
      net.minecraft.network.chat.Component what = net.minecraft.network.chat.Component.translatable("hdfv.machine.builds",
          r.result().getHoverName(),
          found.size() > 1 ? (Math.floorMod(menu.selected(), found.size()) + 1) + "/" + found.size() : "");
      // The text may use the space between the title and the corner buttons. Right-aligned to end
      // at w-42, it finishes just left of the button pair at w-38, on the title's row.
      String text = font.plainSubstrByWidth(what.getString(), imageWidth - 44 - font.width(title));
      g.drawString(font, text, imageWidth - 42 - font.width(text), 6, 0xFF2F4F7F, false);
      return;
    }

    // The CNC line: controller kind, axis count and simultaneous axes.
    if (menu.station == dev.mcmod.hdfv.manufacture.Station.CNC && minecraft != null && minecraft.level != null) {
      // A null config means no controller, so the "none" text is shown.
      dev.mcmod.hdfv.manufacture.CncConfig cnc = MachineBlockEntity.cncAt(minecraft.level, menu.pos);
      net.minecraft.network.chat.Component axes = cnc == null
          ? net.minecraft.network.chat.Component.translatable("hdfv.cnc.none")
          // Ids starting with "cnc_" share the "other" name.
          : net.minecraft.network.chat.Component.translatable("hdfv.cnc.axes",
              net.minecraft.network.chat.Component.translatable("hdfv.cnc."
                  + (cnc.id().startsWith("cnc_") ? "other" : cnc.id())),
              cnc.axes(), cnc.simultaneous());
      // This is drawn at y 78, the same row the structure line below starts on.
      g.drawString(font, font.plainSubstrByWidth(axes.getString(), imageWidth - 16), 8, 78, 0xFF2F4F7F, false);
    }

    // The second text line: what this station is built as.
    if (dev.mcmod.hdfv.manufacture.ToolConfig.STATIONS.contains(menu.station)
        && minecraft != null && minecraft.level != null) {
      // A null match means no formed structure was found at the menu's position for this station.
      dev.mcmod.hdfv.structure.Pattern.Match m =
          MachineBlockEntity.machineAt(minecraft.level, menu.pos, menu.station);
      net.minecraft.network.chat.Component line;
      // A missing accessory takes priority over describing the build.
      if (st == MachineBlockEntity.State.NEEDS_ACCESSORY && menu.missing() != null) {
        line = net.minecraft.network.chat.Component.translatable("hdfv.machine.needs",
            net.minecraft.network.chat.Component.translatable("block.hdfv." + menu.missing().kind));
      } else if (m != null && dev.mcmod.hdfv.structure.Structures.toolConfig(menu.station, m) != null) {
        dev.mcmod.hdfv.manufacture.ToolConfig cfg =
            dev.mcmod.hdfv.structure.Structures.toolConfig(menu.station, m);
        net.minecraft.network.chat.MutableComponent acc = net.minecraft.network.chat.Component.empty();
        // `k` counts the accessories so commas go only between names; if it stays 0, the whole
        // list becomes the "no accessories" text.
        int k = 0;
        for (dev.mcmod.hdfv.manufacture.ToolConfig.Accessory a : cfg.accessories()) {
          if (k++ > 0) acc.append(", ");
          acc.append(net.minecraft.network.chat.Component.translatable("block.hdfv." + a.kind));
        }
        if (k == 0) acc = net.minecraft.network.chat.Component.translatable("hdfv.machine.no_accessories");
        // Frames that grow upwards get the "high" wording.
        dev.mcmod.hdfv.manufacture.MachineFrame frame =
            dev.mcmod.hdfv.manufacture.MachineFrame.of(menu.station);
        boolean high = frame != null && frame.growth ==
            dev.mcmod.hdfv.manufacture.MachineFrame.Growth.UP;
        // The drive is checked in order: numerical first, then electric, and shaft otherwise.
        net.minecraft.network.chat.Component drive = net.minecraft.network.chat.Component.translatable(
            dev.mcmod.hdfv.structure.Structures.numerical(m) ? "hdfv.drive.numerical"
                : dev.mcmod.hdfv.structure.Structures.electric(m) ? "hdfv.drive.electric"
                : "hdfv.drive.shaft");
        // With a head, the family wording names that head block; without one, the plain tool
        // wording is used. Both take the size, drive and accessory list.
        line = cfg.head() != null
            ? net.minecraft.network.chat.Component.translatable(
                high ? "hdfv.machine.family_high" : "hdfv.machine.family",
                net.minecraft.network.chat.Component.translatable("block.hdfv." + cfg.head().kind),
                cfg.size(), drive, acc)
            : net.minecraft.network.chat.Component.translatable(
                high ? "hdfv.machine.tool_high" : "hdfv.machine.tool", cfg.size(), drive, acc);
      } else {
        // A formed family machine without a matching head says so; anything else is not formed.
        line = net.minecraft.network.chat.Component.translatable(
            menu.station.family && m != null ? "hdfv.machine.no_head" : "hdfv.machine.state.not_formed");
      }
      // The line is wrapped to the panel width less 8 px margins on each side. Only the first two
      // pieces are drawn, at y 78 and 88.
      java.util.List<net.minecraft.util.FormattedCharSequence> lines =
          font.split(line, imageWidth - 16);
      // At most two wrapped lines.
      for (int i = 0; i < lines.size() && i < 2; i++) {
        g.drawString(font, lines.get(i), 8, 78 + 10 * i, 0xFF2F4F7F, false);
      }
    }

    // A workpiece is carried: say where its next job is and name the selected start.
    dev.mcmod.hdfv.neoforge.machine.Workpieces.Drawing d =
        dev.mcmod.hdfv.neoforge.machine.Workpieces.drawingOf(menu.drawing());
    // If the carried item yields no drawing, nothing more is drawn.
    if (d == null) return;
    dev.mcmod.hdfv.manufacture.PartPlan plan = d.plan();

    // The routing line only appears once there is no job on this station.
    if (st == MachineBlockEntity.State.NO_JOB) {
      java.util.List<ItemStack> inputs = new java.util.ArrayList<>();
      for (int i = 0; i < menu.inputs; i++) inputs.add(menu.getSlot(1 + i).getItem());
      // The destination is worked out from the station, the plan, the drawing's hash and the
      // current inputs. Only a non-empty list of stations produces a line.
      MachineBlockEntity.Next next = MachineBlockEntity.whereNext(menu.station, plan, d.hash(), inputs);
      if (!next.stations().isEmpty()) {
        net.minecraft.network.chat.MutableComponent names = net.minecraft.network.chat.Component.empty();
        int k = 0;
        for (dev.mcmod.hdfv.manufacture.Station s : next.stations()) {
          if (k++ > 0) names.append(net.minecraft.network.chat.Component.translatable("hdfv.machine.separator"));
          // The name comes from the station's registered machine block; a station with no block
          // falls back to its enum name.
          DeferredBlock<MachineBlock> b = HdfvMachines.MACHINES.get(s);
          names.append(b == null ? net.minecraft.network.chat.Component.literal(s.name())
              : b.get().getName());
        }
        // Chooses the "starts at" wording when the workpiece would begin at those stations, and
        // "next at" otherwise.
        net.minecraft.network.chat.Component line = net.minecraft.network.chat.Component.translatable(
            next.starting() ? "hdfv.machine.starts_at" : "hdfv.machine.next_at", names);
        g.drawString(font, font.plainSubstrByWidth(line.getString(), imageWidth - 16), 8, 56, 0xFF8F2F2F, false);
      }
    }

    // The selected startable workpiece, clamped to the list with floorMod.
    java.util.List<dev.mcmod.hdfv.manufacture.Workpiece> start =
        MachineBlockEntity.startable(menu.station, plan);
    if (!start.isEmpty()) {
      // The same floorMod wrap as the bench preview, so the prev/next clicks can cycle past either
      // end.
      dev.mcmod.hdfv.manufacture.Workpiece w = start.get(Math.floorMod(menu.selected(), start.size()));
      net.minecraft.network.chat.Component name =
          net.minecraft.network.chat.Component.translatable(dev.mcmod.hdfv.manufacture.Workpiece.nameKey(w.key()));
      // Name and count are cut to 90 px so they fit between the arrow buttons.
      String text = font.plainSubstrByWidth(name.getString() + " ×" + w.count(), 90);
      g.drawString(font, text, 60, 65, 0xFF404040, false);
    }
  }

  @Override
  public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    super.render(g, mouseX, mouseY, partialTick);
    // The tooltip is drawn after everything else so it lies on top of the widgets and labels.
    renderTooltip(g, mouseX, mouseY);
  }

}
