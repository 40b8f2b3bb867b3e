/*
 * Client screen for a room controller block, with two pages switched by a static flag. The room
 * page sends the five action buttons as menu button clicks and shows the build state and the scan
 * report from the block entity. The layout page sends blueprint edits over AssemblyNetwork,
 * addressed by the controller's position, and draws a 3D preview. Both pages draw the part list
 * from layout(), which re-parses the blueprint only when its JSON changes and keeps `selected` on
 * an existing part. Mouse input goes by area: the list takes row selection and scrolling, and the
 * preview takes dragging and zoom.
 */
package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.assembly.Placing;
import dev.mcmod.hdfv.neoforge.assembly.AssemblyNetwork;
import dev.mcmod.hdfv.neoforge.assembly.HdfvAssembly;
import dev.mcmod.hdfv.neoforge.assembly.RoomControllerBlockEntity;
import dev.mcmod.hdfv.neoforge.assembly.RoomMenu;
import dev.mcmod.hdfv.neoforge.machine.Workpieces;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** 部屋コントローラ画面。部屋ページ（スキャン結果・建造操作）と配置編集ページ（部品の追加・取付・移動）を切り替える。 */
@EventBusSubscriber(modid = "hdfv", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class RoomScreen extends AbstractContainerScreen<RoomMenu> {
    /**
     * Binds this screen to the room menu type during client registration on the mod bus.
     */
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(HdfvAssembly.ROOM_MENU.get(), RoomScreen::new);
    }

    /**
     * Registers the vehicle entity renderer and the room controller block entity renderer from the
     * same client subscriber.
     */
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(HdfvAssembly.VEHICLE.get(), HdfvVehicleRenderer::new);
        event.registerBlockEntityRenderer(HdfvAssembly.ROOM_CONTROLLER.get(), RoomControllerRenderer::new);
    }

    /**
     * Part list box in pixels from leftPos/topPos; with ROW 10, LIST_H 132 holds 13 whole rows.
     */
    private static final int LIST_X = 48, LIST_Y = 18, LIST_W = 122, LIST_H = 132, ROW = 10;
    /**
     * Right-hand panel; VIEW_H is the height of the preview area on the layout page, and the
     * layout buttons start just below it.
     */
    private static final int PANEL_X = 176, PANEL_Y = 18, PANEL_W = 216, VIEW_H = 122;

    /**
     * Keeps its own rotation and zoom, changed only through drag and zoom calls from this screen.
     */
    private final VehiclePreview preview = new VehiclePreview();
    /**
     * Static, so the chosen page is shared by every instance and still holds when the screen is
     * opened again.
     */
    private static boolean layoutPage; // trueで配置編集ページを表示。
    /** 選択中の部品ID。 */
    private String selected = "";
    /**
     * Kept in 0..7 by floorMod and used as the menu slot index in layoutLabels.
     */
    private int drawing; // 追加に使う図面スロット番号。
    /**
     * Index of the first visible list row, clamped in mouseScrolled.
     */
    private int scroll;
    private boolean dragging;
    /**
     * Starts null, so the first layout() call always parses, because the JSON it compares is never
     * null.
     */
    private String parsedFor;
    /**
     * Stays at its last value while the block entity is missing.
     */
    private VehicleBlueprint parsed = new VehicleBlueprint("vehicle", List.of(), List.of());
    /**
     * Host part id to point name to Mount, rebuilt with parsed and read by mounts().
     */
    private Map<String, Map<String, Mount>> points = Map.of();

    public RoomScreen(RoomMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = RoomMenu.WIDTH;
        this.imageHeight = RoomMenu.HEIGHT;
        this.inventoryLabelY = imageHeight - 93;
    }

    /**
     * Null when there is no client level or the block at the menu position is not a room
     * controller.
     */
    private RoomControllerBlockEntity be() {
        return minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(menu.pos) instanceof RoomControllerBlockEntity r ? r : null;
    }

    /**
     * Returns the cached blueprint and re-parses only when the block entity's JSON differs from
     * parsedFor. With no block entity the JSON is "", and the old blueprint is kept.
     */
    private VehicleBlueprint layout() {
        RoomControllerBlockEntity r = be();
        String json = r == null ? "" : r.layoutJson();
        if (!json.equals(parsedFor)) {
            parsedFor = json;
            parsed = r == null ? parsed : r.layout();
            points = Placing.points(parsed);
            // If the selected part is gone, the selection falls back to the last part in the list,
            // or to "" when the list is empty.
            if (parsed.part(selected) == null) {
                selected = parsed.parts().isEmpty() ? "" : parsed.parts().get(parsed.parts().size() - 1).id();
            }
        }
        return parsed;
    }

    @Override
    protected void init() {
        super.init();
        int x = leftPos + PANEL_X;
        // ページ切替ボタン。
        addRenderableWidget(Button.builder(Component.translatable("hdfv.room.page.room"),
                        b -> page(false)).bounds(leftPos + 296, topPos + 3, 46, 12).build());
        addRenderableWidget(Button.builder(Component.translatable("hdfv.room.page.layout"),
                        b -> page(true)).bounds(leftPos + 346, topPos + 3, 46, 12).build());
        // The layout page adds its own buttons and returns, so the room action buttons exist only
        // on the room page.
        if (layoutPage) {
            initLayout(x);
            return;
        }
        String[] keys = {"hdfv.room.scan", "hdfv.room.door", "hdfv.room.start", "hdfv.room.launch", "hdfv.room.dismantle"};
        // The id at each index is the button id sent to the server: 0 scan, 1 door, 2 start, 3
        // launch, 4 dismantle.
        int[] id = {0, 1, 2, 3, 4};
        for (int i = 0; i < keys.length; i++) {
            int n = id[i];
            addRenderableWidget(Button.builder(Component.translatable(keys[i]), b -> click(n))
                    .bounds(x + 44 * i, topPos + 212, 42, 18).build());
        }
    }

    /**
     * ページを切り替え、開いているこの画面があればウィジェットを作り直す。
     * @param layout trueの場合は配置編集ページを開く
     */
    public static void devPage(boolean layout) {
        // Sets the page and, only if a RoomScreen is open, rebuilds its widgets; otherwise the
        // flag takes effect at the next init.
        layoutPage = layout;
        if (Minecraft.getInstance().screen instanceof RoomScreen screen) screen.rebuildWidgets();
    }

    private void page(boolean layout) {
        layoutPage = layout;
        // rebuildWidgets clears the widgets and runs init again, so the button set matches the new
        // page.
        rebuildWidgets();
    }

    private void initLayout(int x) {
        // First button row sits 4 px below the preview area, and each later row is 18 px lower.
        int y = topPos + LIST_Y + VIEW_H + 4;
        // floorMod wraps the slot: stepping left from 0 gives 7, and stepping right from 7 gives
        // 0.
        addRenderableWidget(Button.builder(Component.literal("<"),
                        b -> drawing = Math.floorMod(drawing - 1, 8))
                .bounds(x, y, 14, 16).build());
        addRenderableWidget(Button.builder(Component.literal(">"),
                        b -> drawing = Math.floorMod(drawing + 1, 8))
                .bounds(x + 130, y, 14, 16).build());
        // ADD carries only the drawing slot; the part, host and point strings are empty and the
        // offsets zero.
        addRenderableWidget(Button.builder(Component.translatable("hdfv.layout.add"),
                b -> send(new RoomControllerBlockEntity.Edit(RoomControllerBlockEntity.Op.ADD, drawing, "",
                        "", "", dev.mcmod.aerocore.api.Vec3d.ZERO, 0, 0, 0))).bounds(x + 148, y, 68, 16).build());
        y += 18;
        // Sends the current selection, which is "" when no part is selected.
        addRenderableWidget(Button.builder(Component.translatable("hdfv.layout.remove"),
                b -> send(new RoomControllerBlockEntity.Edit(RoomControllerBlockEntity.Op.REMOVE, 0, selected,
                        "", "", dev.mcmod.aerocore.api.Vec3d.ZERO, 0, 0, 0))).bounds(x, y, 50, 16).build());
        addRenderableWidget(Button.builder(Component.translatable("hdfv.layout.mount"),
                b -> nextMount()).bounds(x + 52, y, 112, 16).build());
        // Sends ATTACH with an empty host part and point, whereas nextMount fills both.
        addRenderableWidget(Button.builder(Component.translatable("hdfv.layout.free"),
                b -> send(new RoomControllerBlockEntity.Edit(RoomControllerBlockEntity.Op.ATTACH, 0, selected,
                        "", "", dev.mcmod.aerocore.api.Vec3d.ZERO, 0, 0, 0))).bounds(x + 166, y, 50, 16).build());
        y += 18;
        // 移動／回転は小刻み0.1/15°・Shiftで大刻み1/90°。
        String[] move = {"X-", "X+", "Y-", "Y+", "Z-", "Z+"};
        // Buttons k=0..5 pair minus/plus per axis; the tooltip axis letter comes from i/2, so i=3
        // gives "y".
        for (int i = 0; i < move.length; i++) {
            int k = i;
            addRenderableWidget(Button.builder(Component.literal(move[i]), b -> nudge(k))
                    .bounds(x + 22 * i, y, 20, 16)
                    .tooltip(Tooltip.create(Component.translatable("hdfv.layout.move." + "xyz".charAt(i / 2)))).build());
        }
        String[] turn = {"yaw_left", "yaw_right", "roll"};
        for (int i = 0; i < turn.length; i++) {
            // Rotation buttons continue at k=6..8, so nudge tells them apart from the moves.
            int k = 6 + i;
            addRenderableWidget(Button.builder(Component.translatable("hdfv.layout." + turn[i]), b -> nudge(k))
                    .bounds(x + 132 + 28 * i, y, 26, 16)
                    .tooltip(Tooltip.create(Component.translatable("hdfv.layout." + turn[i] + ".tip"))).build());
        }
        y += 18;
        addRenderableWidget(Button.builder(Component.translatable("hdfv.layout.save"),
                b -> send(RoomControllerBlockEntity.Edit.of(RoomControllerBlockEntity.Op.SAVE))).bounds(x, y, 70, 16).build());
        addRenderableWidget(Button.builder(Component.translatable("hdfv.layout.load"),
                b -> send(RoomControllerBlockEntity.Edit.of(RoomControllerBlockEntity.Op.LOAD))).bounds(x + 73, y, 70, 16).build());
        addRenderableWidget(Button.builder(Component.translatable("hdfv.layout.clear"),
                b -> send(RoomControllerBlockEntity.Edit.of(RoomControllerBlockEntity.Op.CLEAR))).bounds(x + 146, y, 70, 16).build());
    }

    /**
     * Does nothing while there is no game mode.
     */
    private void click(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    private void send(RoomControllerBlockEntity.Edit e) {
        AssemblyNetwork.send(menu.pos, e);
    }

    /** 選択中の部品を移動・回転する。小刻み0.1/15°・Shiftで大刻み1/90°。 */
    private void nudge(int k) {
        // Sends nothing while no part is selected.
        if (selected.isEmpty()) return;
        boolean big = hasShiftDown();
        double m = big ? 1.0 : 0.1;
        double a = big ? 90 : 15;
        // Rotation keys leave the offset at ZERO. Example: k=3 with Shift gives (0, 1, 0) and no
        // rotation.
        Vec3d d = switch (k) {
            case 0 -> new Vec3d(-m, 0, 0);
            case 1 -> new Vec3d(m, 0, 0);
            case 2 -> new Vec3d(0, -m, 0);
            case 3 -> new Vec3d(0, m, 0);
            case 4 -> new Vec3d(0, 0, -m);
            case 5 -> new Vec3d(0, 0, m);
            default -> Vec3d.ZERO;
        };
        // k=6 turns by +a and k=7 by −a; pitch is always 0 from this screen, and roll only ever
        // goes in the positive direction.
        double yaw = k == 6 ? a : k == 7 ? -a : 0;
        double roll = k == 8 ? (big ? 90 : 15) : 0;
        send(new RoomControllerBlockEntity.Edit(RoomControllerBlockEntity.Op.NUDGE, 0, selected, "", "", d,
                yaw, 0, roll));
    }

    /** 選択中の部品を取り付けられる接点（自身・自身にぶら下がる部品を除く）。 */
    private List<String[]> mounts() {
        // Pairs of [host id, point name] in the iteration order of points. The selected part and
        // any host whose attach chain reaches it are skipped, so an attachment cannot close a
        // loop.
        List<String[]> out = new ArrayList<>();
        VehicleBlueprint bp = layout();
        for (var host : points.entrySet()) {
            if (host.getKey().equals(selected) || hangsOn(bp, host.getKey(), selected)) continue;
            for (String point : host.getValue().keySet()) out.add(new String[]{host.getKey(), point});
        }
        return out;
    }

    /**
     * Follows attachPart links up from start and returns true if target appears, start itself
     * included; stops at a null link or a missing part.
     */
    private static boolean hangsOn(VehicleBlueprint bp, String start, String target) {
        for (String at = start; at != null; ) {
            if (at.equals(target)) return true;
            var e = bp.part(at);
            at = e == null ? null : e.mount().attachPart();
        }
        return false;
    }

    /** 選択中の部品の取付先を順に切り替える。 */
    private void nextMount() {
        var e = layout().part(selected);
        List<String[]> options = mounts();
        if (e == null || options.isEmpty()) return;
        // Stays −1 when the current mount is not an option, so the first option is picked; with
        // three options, index 2 wraps to index 0.
        int at = -1;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i)[0].equals(e.mount().attachPart())
                    && options.get(i)[1].equals(e.mount().attachPoint())) at = i;
        }
        String[] next = options.get((at + 1) % options.size());
        send(new RoomControllerBlockEntity.Edit(RoomControllerBlockEntity.Op.ATTACH, 0, selected,
                next[0], next[1], dev.mcmod.aerocore.api.Vec3d.ZERO, 0, 0, 0));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // List hit test in panel-relative pixels; a click below the last part is still consumed.
        int lx = (int) mx - leftPos - LIST_X, ly = (int) my - topPos - LIST_Y;
        if (lx >= 0 && lx < LIST_W && ly >= 0 && ly < LIST_H) {
            // Example: ly=25 with scroll 2 gives row 4.
            int row = ly / ROW + scroll;
            List<VehicleBlueprint.Entry> parts = layout().parts();
            if (row < parts.size()) selected = parts.get(row).id();
            return true;
        }
        // A drag starts only inside the preview on the layout page; other clicks fall through to
        // buttons and slots.
        if (layoutPage && inView(mx, my)) {
            dragging = true;
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any button release ends the drag.
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            preview.drag(dx, dy);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Over the preview, the wheel zooms instead of reaching the list or widgets.
        if (layoutPage && inView(mx, my)) {
            preview.zoom(sy);
            return true;
        }
        int lx = (int) mx - leftPos - LIST_X, ly = (int) my - topPos - LIST_Y;
        if (lx >= 0 && lx < LIST_W && ly >= 0 && ly < LIST_H) {
            // Highest first row that still fills the list: 20 parts with 13 visible rows gives 7.
            // Scrolling up (sy>0) lowers scroll.
            int last = Math.max(0, layout().parts().size() - LIST_H / ROW);
            scroll = Math.clamp(scroll - (int) Math.signum(sy), 0, last);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /**
     * Covers only the preview area, not the button rows below it.
     */
    private boolean inView(double mx, double my) {
        return mx >= leftPos + PANEL_X && mx < leftPos + PANEL_X + PANEL_W
                && my >= topPos + PANEL_Y && my < topPos + PANEL_Y + VIEW_H;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        MaterialScreens.panel(g, leftPos, topPos, imageWidth, imageHeight);
        for (Slot slot : menu.slots) MaterialScreens.slot(g, leftPos + slot.x, topPos + slot.y);
        // 左に部品一覧、部屋ページでは右に報告パネル。
        g.fill(leftPos + LIST_X - 1, topPos + LIST_Y - 1, leftPos + LIST_X + LIST_W + 1,
                topPos + LIST_Y + LIST_H + 1, 0xFF8B8B8B);
        g.fill(leftPos + LIST_X, topPos + LIST_Y, leftPos + LIST_X + LIST_W,
                topPos + LIST_Y + LIST_H, 0xFF2B2B2B);
        if (!layoutPage) { // 配置ページではプレビューが右側を描画する。
            // Report box ends at topPos+206, just above the action buttons at topPos+212.
            g.fill(leftPos + PANEL_X - 1, topPos + PANEL_Y - 1, leftPos + PANEL_X + PANEL_W + 1, topPos + 207,
                    0xFF8B8B8B);
            g.fill(leftPos + PANEL_X, topPos + PANEL_Y, leftPos + PANEL_X + PANEL_W, topPos + 206,
                    0xFF2B2B2B);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The preview is drawn after super.render, so it covers the background, and it receives
        // the raw JSON each frame.
        super.render(g, mouseX, mouseY, partialTick);
        if (layoutPage) {
            preview.render(g, font, leftPos + PANEL_X, topPos + PANEL_Y, PANEL_W, VIEW_H,
                    be() == null ? "" : be().layoutJson(), selected);
        }
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, 8, 6, 0xFF404040, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
        g.drawString(font, Component.translatable("hdfv.room.drawings"), 8, LIST_Y + 2, 0xFF404040, false);
        g.drawString(font, Component.translatable("hdfv.room.vehicle_drawing"),
                8, 106, 0xFF404040, false);
        List<VehicleBlueprint.Entry> parts = layout().parts();
        int y = LIST_Y + 1;
        // Starts at scroll and stops before a row would cross the list's bottom edge.
        for (int i = scroll; i < parts.size() && y + ROW <= LIST_Y + LIST_H; i++, y += ROW) {
            VehicleBlueprint.Entry e = parts.get(i);
            boolean sel = e.id().equals(selected);
            if (sel) g.fill(LIST_X, y - 1, LIST_X + LIST_W, y + ROW - 1, 0xFF3F5F7F);
            g.drawString(font, font.plainSubstrByWidth(e.id(), LIST_W - 4), LIST_X + 2, y,
                    sel ? 0xFFFFFFFF : 0xFFC0C0C0, false);
        }
        if (parts.isEmpty()) {
            g.drawString(font, Component.translatable("hdfv.layout.none"), LIST_X + 2, LIST_Y + 2, 0xFF808080, false);
        }
        if (layoutPage) layoutLabels(g);
        else roomLabels(g);
    }

    /** 配置編集ページの表示（図面・選択部品の取付位置・問題点）。 */
    private void layoutLabels(GuiGraphics g) {
        // 選択中の図面。
        int y = PANEL_Y + VIEW_H + 8;
        // Reads the menu slot whose index is drawing.
        PartDesign design = Workpieces.drawing(menu.slots.get(drawing).getItem());
        // Shown 1-based: slot 0 appears as "1: name", or "1: -" without a design.
        String name = (drawing + 1) + ": " + (design == null ? "-" : design.name());
        g.drawString(font, font.plainSubstrByWidth(name, 112), PANEL_X + 17, y, 0xFF404040, false);
        VehicleBlueprint.Entry e = layout().part(selected);
        if (e != null) {
            Mount ap = e.mount();
            // Example line: "host.point  1.0 0.5 -2.0  90/0/15", or "-" in place of the mount when
            // the part is unattached.
            String mount = ap.attached() ? ap.attachPart() + "." + ap.attachPoint() : "-";
            String line = String.format(java.util.Locale.ROOT, "%s  %.1f %.1f %.1f  %.0f/%.0f/%.0f",
                    mount, ap.position().x(), ap.position().y(), ap.position().z(),
                    ap.yawDeg(), ap.pitchDeg(), ap.rollDeg());
            g.drawString(font, font.plainSubstrByWidth(line, PANEL_W), PANEL_X, PANEL_Y + VIEW_H + 78,
                    0xFF404040, false);
        }
        RoomControllerBlockEntity r = be();
        // Only the first issue is shown.
        if (r != null && !r.issues().isEmpty()) {
            g.drawString(font, font.plainSubstrByWidth(r.issues().get(0), PANEL_W),
                    PANEL_X, PANEL_Y + VIEW_H + 88, 0xFFBF3F2F, false);
        }
    }

    /** 部屋ページの表示（建造状態とスキャン結果）。 */
    private void roomLabels(GuiGraphics g) {
        RoomControllerBlockEntity r = be();
        // Without a block entity the report is empty, which shows the unscanned line.
        CompoundTag m = r == null ? new CompoundTag() : r.report();
        List<Component> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        // State 1 shows progress and crew, 2 shows done, and any other value adds no line.
        // permille 537 shows as "53.7"; the line is yellow with crew and red without.
        if (menu.buildState() == 1) {
            // 建造中：進捗と作業員数。
            lines.add(Component.translatable("hdfv.build.progress",
                    String.format(java.util.Locale.ROOT, "%.1f", menu.permille() / 10.0), menu.crew()));
            colors.add(menu.crew() > 0 ? 0xFFFFD040 : 0xFFFF7F6F);
        } else if (menu.buildState() == 2) {
            lines.add(Component.translatable("hdfv.build.done"));
            colors.add(0xFF5FDF7F);
        }
        if (m.isEmpty()) {
            lines.add(Component.translatable("hdfv.room.unscanned"));
            colors.add(0xFFC0C0C0);
        } else {
            // Room size and door lines appear only for a closed room; the Size entries are passed
            // in the order 0, 2, 1, 3.
            if (m.getBoolean("Closed")) {
                int[] s = m.getIntArray("Size");
                lines.add(Component.translatable("hdfv.room.size", s[0], s[2], s[1], s[3]));
                colors.add(0xFFE0E0E0);
                int[] door = m.getIntArray("Door");
                lines.add(door.length == 2
                        ? Component.translatable("hdfv.room.doors", m.getInt("Doors"), door[0], door[1])
                        : Component.translatable("hdfv.room.no_doors"));
                colors.add(0xFFE0E0E0);
                // CraneKg is shown in thousands with no decimals: 2400 gives "2".
                lines.add(Component.translatable("hdfv.room.crane",
                        String.format(java.util.Locale.ROOT, "%.0f", m.getInt("CraneKg") / 1000.0)));
                colors.add(0xFFE0E0E0);
                lines.add(Component.translatable("hdfv.room.stations", m.getInt("Stations")));
                colors.add(0xFFE0E0E0);
                if (m.getInt("Slipway") > 0) {
                    lines.add(Component.translatable("hdfv.room.slipway", m.getInt("Slipway")));
                    colors.add(0xFFE0E0E0);
                }
            }
            if (m.contains("Vehicle")) {
                var v = m.getCompound("Vehicle");
                // Vehicle sizes are stored in tenths: 125 shows as 12.5.
                int[] s = v.getIntArray("Size");
                lines.add(Component.translatable("hdfv.room.vehicle",
                        Component.translatable("hdfv.room." + v.getString("Room")),
                        s[0] / 10.0, s[1] / 10.0, s[2] / 10.0, v.getInt("Hours"), v.getInt("Heaviest"),
                        v.getInt("Parts"), v.getInt("Pieces")));
                colors.add(0xFFA0C8FF);
            }
            // An empty problem list adds the ready line; otherwise each problem adds its own red
            // line.
            ListTag problems = m.getList("Problems", Tag.TAG_COMPOUND);
            if (problems.isEmpty()) {
                lines.add(Component.translatable("hdfv.room.ready"));
                colors.add(0xFF5FDF7F);
            }
            for (Tag p : problems) {
                lines.add(RoomControllerBlockEntity.problem((CompoundTag) p));
                colors.add(0xFFFF7F6F);
            }
        }
        // lines and colors are filled in step, so index i matches. Text wraps to the panel width
        // and stops at y 200, inside the box that ends at 206.
        int y = LIST_Y + 3;
        for (int i = 0; i < lines.size() && y < 200; i++) {
            for (FormattedCharSequence line : font.split(lines.get(i), PANEL_W - 6)) {
                if (y >= 200) break;
                g.drawString(font, line, PANEL_X + 3, y, colors.get(i), false);
                y += 10;
            }
        }
    }
}
