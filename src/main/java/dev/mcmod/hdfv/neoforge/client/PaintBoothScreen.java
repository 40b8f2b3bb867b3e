/*
 * Client screen for the paint booth menu: it reads the pending vehicle JSON from the booth block
 * entity at the menu position, parses it into a blueprint (cached by text) and lists the parts
 * that Repaint accepts as paintable. The selected part drives the paint page (one widget per look)
 * and the sticker page (picture gallery, sticker list and transform buttons), while the work page
 * shows the booth's report and sends its job commands. No change is applied locally: every edit
 * goes out through PaintBoothNetwork, and containerTick rebuilds the widgets once the pending JSON
 * differs from the JSON they were built for. In the preview, a press starts a drag; releasing it
 * without movement on the sticker page places or moves a sticker, and releasing after movement
 * only turned the model.
 */
package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.look.BodySurface;
import dev.mcmod.hdfv.look.Sticker;
import dev.mcmod.hdfv.look.WingSurface;
import dev.mcmod.hdfv.neoforge.paint.HdfvPaint;
import dev.mcmod.hdfv.neoforge.paint.PaintBoothBlockEntity;
import dev.mcmod.hdfv.neoforge.paint.PaintBoothBlockEntity.Edit;
import dev.mcmod.hdfv.neoforge.paint.PaintBoothBlockEntity.Op;
import dev.mcmod.hdfv.neoforge.paint.PaintBoothMenu;
import dev.mcmod.hdfv.neoforge.paint.PaintBoothNetwork;
import dev.mcmod.hdfv.paint.Repaint;
import dev.mcmod.hdfv.paint.Repaint.Look;
import dev.mcmod.hdfv.part.air.WingDesign;
import dev.mcmod.hdfv.part.body.BodyDesign;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * The paint booth's screen.
 *
 * <p>Shows the looks and stickers of the vehicle pending in the booth and
 * sends each edit to the booth; the work page runs the booth itself.
 */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PaintBoothScreen extends AbstractContainerScreen<PaintBoothMenu> {

    /** The booth's pages: paint, stickers, work. */
    public enum Page { PAINT, STICKERS, WORK }

    /**
     * The page field is static, so a page chosen here stays chosen for the next screen opened.
     */
    void devPage(Page p) { page = p; rebuildWidgets(); }
    /**
     * Arms a gallery picture by index and places it at a fraction of the preview; for example, fx
     * 0.5 maps to leftPos + 176 + 108, and fy is scaled by the sticker view height because the
     * page is forced to STICKERS first. An out-of-range index does nothing.
     */
    void devPlace(int picture, double fx, double fy) {
        var g = gallery();
        if (picture < 0 || picture >= g.size()) return;
        page = Page.STICKERS; armed = g.get(picture);
        place(leftPos + PANEL_X + fx * PANEL_W, topPos + PANEL_Y + fy * STICKER_VIEW_H);
    }
    /**
     * A part that is not paintable does not stay selected, because rebuildWidgets runs init, which
     * replaces the unknown id with its fallback choice.
     */
    void devSelect(String part) { selected = part; sticker = -1; rebuildWidgets(); }
    /**
     * Sends the look edit at once for the selected part, without the half-second wait that typed
     * fields go through.
     */
    void devLook(String pageName, String param, String text) {
        send(new Edit(Op.LOOK, selected, pageName, param, text, -1, null));
    }
    void devAction(Op op) { send(Edit.of(op)); }
    void devView(float yaw, float pitch) {
        preview.drag(0, 0);
        preview.devView(yaw, pitch);
    }

    /** The part list. */
    private static final int LIST_X = 8, LIST_Y = 100, LIST_W = 162, LIST_H = 42, ROW = 10;
    /** Model preview + side panel. */
    private static final int PANEL_X = 176, PANEL_Y = 18, PANEL_W = 216;
    /**
     * The preview is taller on the sticker page; viewHeight picks between these two, and inView,
     * place, render and renderBg all follow that choice.
     */
    private static final int PAINT_VIEW_H = 96, STICKER_VIEW_H = 112;
    /** Paint page rows. */
    private static final int LOOK_Y = 118, LOOK_ROW = 14, LOOK_ROWS = 7;
    /** Sticker page rows. */
    private static final int GALLERY_Y = 134, THUMB = 16, THUMBS = 9;
    /**
     * The three sticker rows, each ROW high, fill the band from 172 to 202; the wheel and click
     * hit tests use this same band.
     */
    private static final int STICKER_ROWS_Y = 172, STICKER_ROWS = 3;

    /**
     * New stickers start one metre wide; scaled later keeps the width between 0.02 and 20.
     */
    private static final double DEFAULT_WIDTH_M = 1.0;
    private static final int TEXT = 0xFF404040, LIGHT = 0xFFE0E0E0;
    /**
     * RED marks problems and starved power, GREEN the report message, and AMBER the hint line and
     * the working progress.
     */
    private static final int RED = 0xFFFF7F6F, GREEN = 0xFF5FDF7F, AMBER = 0xFFFFD040;
    /** Static, so the last page opened is kept between screens. */
    private static Page page = Page.PAINT;

    /**
     * Text typed into a look field, sent once typing has paused for half a
     * second.
     */
    private Look typedLook;
    /** The part the typed text belongs to. */
    private String typedPart;
    /**
     * The text and time of the last keystroke; containerTick measures the pause from typedAt.
     */
    private String typedText;
    private long typedAt;

    /**
     * Kept as a field, so the camera survives widget rebuilds and page switches within one screen.
     */
    private final VehiclePreview preview = new VehiclePreview();
    /** The part whose looks and stickers are shown. Survives rebuilds. */
    private String selected = "";
    /** The selected sticker of the part, or -1. */
    private int sticker = -1;
    /** A picture waiting for a place to fall, or null. */
    private String armed;
    /**
     * Each offset is the index of the first visible row or thumbnail. lookScroll is clamped in
     * paintWidgets, galleryScroll in thumbnails, stickerScroll in stickerLabels and on the wheel,
     * and listScroll only on the wheel.
     */
    private int listScroll, lookScroll, galleryScroll, stickerScroll;
    /**
     * dragging is set by a press inside the preview; moved turns true once a single drag step
     * exceeds half a pixel.
     */
    private boolean dragging, moved;
    /**
     * The JSON text that parsed was built from; vehicle() parses again only when the text differs.
     */
    private String parsedFor;
    /** The pending JSON the widgets were built for; they rebuild when it changes. */
    private String builtFor;
    /**
     * Null when there is no booth, no pending JSON, or JSON that failed to parse.
     */
    private VehicleBlueprint parsed;
    /**
     * A one-off message shown on the sticker page when DecalUpload has no status of its own.
     */
    private Component status = Component.empty();

    /**
     * Registered on the mod bus for the client only, so the menu type opens this screen.
     */
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(HdfvPaint.MENU.get(),
                (menu, inventory, title) -> new PaintBoothScreen(menu, inventory, title));
    }

    public PaintBoothScreen(PaintBoothMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = PaintBoothMenu.WIDTH;
        imageHeight = PaintBoothMenu.HEIGHT;
        // Moves the inventory title down to sit under the part list and side panel.
        inventoryLabelY = 145;
    }

    /**
     * Null when the level is missing or the block at the menu position is not a paint booth, for
     * example when the booth is not loaded.
     */
    private PaintBoothBlockEntity booth() {
        return minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(menu.pos) instanceof PaintBoothBlockEntity be
                ? be : null;
    }

    /**
     * An empty string stands for no booth and is read as no vehicle by vehicle().
     */
    private String json() {
        var be = booth();
        return be == null ? "" : be.pendingJson();
    }

    /**
     * parts, design, stickers and the label code call this many times per frame, so the text
     * comparison stops the same JSON from being parsed again. A RuntimeException from bad JSON
     * leaves an empty part list instead of crashing the screen.
     */
    private VehicleBlueprint vehicle() {
        String json = json();
        if (!json.equals(parsedFor)) {
            parsedFor = json;
            try {
                parsed = json.isEmpty() ? null : VehicleBlueprint.fromJsonText(json);
            } catch (RuntimeException e) {
                parsed = null;
            }
        }
        return parsed;
    }

    /** The paintable parts, in blueprint order. */
    private List<VehicleBlueprint.Entry> parts() {
        var v = vehicle();
        if (v == null) return List.of();
        return v.parts().stream().filter(e -> Repaint.paintable(e.design())).toList();
    }

    /**
     * Null when the selected id is not among the paintable parts; every caller returns early or
     * uses an empty list in that case.
     */
    private PartDesign design() {
        return parts().stream().filter(e -> e.id().equals(selected))
                .map(VehicleBlueprint.Entry::design).findFirst().orElse(null);
    }

    /**
     * An empty list when nothing is selected.
     */
    private List<Sticker> stickers() {
        var d = design();
        return d == null ? List.of() : Repaint.stickers(d);
    }

    /**
     * The screen changes nothing itself; the result shows up only when the booth's pending JSON
     * changes and containerTick rebuilds the widgets.
     */
    private void send(Edit e) { PaintBoothNetwork.send(menu.pos, e); }

    /* ---------------- widgets, per page ---------------- */

    @Override
    protected void init() {
        super.init();
        // Records the JSON these widgets are built from, so containerTick can tell when the booth
        // has moved on.
        builtFor = json();
        // Choose something to work on.
        var parts = parts();
        // Keeps the selection across rebuilds while the part is still paintable. Otherwise it
        // prefers the first part that takes stickers, then the first paintable part, then "". For
        // example, with parts [nose without stickers, body], body is chosen.
        if (parts.stream().noneMatch(e -> e.id().equals(selected))) {
            selected = parts.stream().filter(e -> Repaint.takesStickers(e.design()))
                    .map(VehicleBlueprint.Entry::id).findFirst()
                    .orElse(parts.isEmpty() ? "" : parts.get(0).id());
            sticker = -1;
        }
        String[] keys = {"hdfv.paint_booth.page.paint", "hdfv.paint_booth.page.stickers",
                "hdfv.paint_booth.page.work"};
        // One tab per page, laid out 50 pixels apart; the tab of the current page is inactive, so
        // pressing it again does nothing.
        for (int i = 0; i < 3; i++) {
            var p = Page.values()[i];
            Button b = Button.builder(Component.translatable(keys[i]), press -> {
                        page = p;
                        rebuildWidgets();
                    })
                    .bounds(leftPos + 246 + 50 * i, topPos + 3, 48, 12).build();
            b.active = page != p;
            addRenderableWidget(b);
        }
        switch (page) {
            case PAINT -> paintWidgets();
            case STICKERS -> stickerWidgets();
            case WORK -> workWidgets();
            default -> {
            }
        }
    }

    /**
     * One row per look, starting at lookScroll and showing at most LOOK_ROWS. With 10 looks, for
     * example, the scroll is clamped to 0..3.
     */
    private void paintWidgets() {
        var d = design();
        if (d == null) return;
        var looks = Repaint.looks(d);
        lookScroll = Math.clamp(lookScroll, 0, Math.max(0, looks.size() - LOOK_ROWS));
        int x = leftPos + PANEL_X + 108, y = topPos + LOOK_Y;
        for (int i = lookScroll; i < looks.size() && i < lookScroll + LOOK_ROWS; i++, y += LOOK_ROW) {
            Look look = looks.get(i);
            // A look whose parameter is not found leaves an empty row, because y still advances.
            var p = Designs.parameters(d, look.page()).stream()
                    .filter(q -> q.name().equals(look.param())).findFirst().orElse(null);
            if (p == null) continue;
            // A choice is sent as soon as it is cycled. If the current text is not among the
            // choices, the button starts on the first one.
            if (p.type() == RecordEditor.Type.CHOICE) {
                List<String> choices = p.choices();
                String now = p.text();
                addRenderableWidget(CycleButton.<String>builder(c -> DesignScreen.choice(look.page(), p, c))
                        .withValues(choices)
                        .withInitialValue(choices.contains(now) ? now : choices.get(0))
                        .displayOnlyValue().create(x, y, 100, 12, Component.empty(),
                                (btn, v) -> send(new Edit(Op.LOOK, selected,
                                        look.page(), look.param(), v, -1, null))));
            } else {
                // Colour fields are 72 wide and shifted 28 to the right, which leaves room for the
                // 24-wide button at x; swatches() paints the current colour over that button.
                int w = p.type() == RecordEditor.Type.COLOR ? 72 : 100;
                EditBox box = new EditBox(font,
                        x + (p.type() == RecordEditor.Type.COLOR ? 28 : 0), y, w, 12,
                        Component.empty());
                box.setMaxLength(32);
                box.setValue(p.text());
                // Nothing is sent here; containerTick sends the text once typing pauses.
                box.setResponder(text -> {
                    typedLook = look;
                    typedPart = selected;
                    typedText = text;
                    typedAt = Util.getMillis();
                });
                addRenderableWidget(box);
                if (p.type() == RecordEditor.Type.COLOR) {
                    // The next colour is worked out when the widgets are built; once the edit
                    // lands, the changed JSON triggers a rebuild that computes the following
                    // colour.
                    String next = RecordEditor.nextColor(String.valueOf(p.value()));
                    addRenderableWidget(Button.builder(Component.empty(),
                                    b -> send(new Edit(Op.LOOK, selected,
                                            look.page(), look.param(), next, -1, null)))
                            .bounds(x, y, 24, 12).build());
                }
            }
        }
    }

    private void stickerWidgets() {
        int x = leftPos + PANEL_X, y = topPos + GALLERY_Y;
        // "<" stops at zero; ">" has no upper limit here because thumbnails() clamps galleryScroll
        // every frame.
        addRenderableWidget(Button.builder(Component.literal("<"),
                        press -> galleryScroll = Math.max(0, galleryScroll - 1))
                .bounds(x, y, 10, THUMB).build());
        addRenderableWidget(Button.builder(Component.literal(">"),
                        press -> galleryScroll++)
                .bounds(x + 12 + THUMBS * (THUMB + 2), y, 10, THUMB).build());
        addRenderableWidget(Button.builder(Component.translatable("hdfv.paint_booth.upload"),
                        press -> DecalUpload.pick())
                .bounds(x + 12 + THUMBS * (THUMB + 2) + 12, y, 30, THUMB).build());
        // Size, rotation, mirroring, pairing, drawing order and removal of the
        // selected sticker.
        int by = topPos + 216, bw = 23;
        // Each pair is a translation key and an action, and array order sets the button order.
        // Nine buttons, each 23 wide plus a 1-pixel gap, fill 215 of the panel's 216 pixels.
        Object[][] buttons = {
                {"hdfv.paint_booth.narrower", (Runnable) () -> change(s -> scaled(s, 1 / 1.15))},
                {"hdfv.paint_booth.wider", (Runnable) () -> change(s -> scaled(s, 1.15))},
                {"hdfv.paint_booth.turn_left", (Runnable) () -> change(s -> turned(s, 15))},
                {"hdfv.paint_booth.turn_right", (Runnable) () -> change(s -> turned(s, -15))},
                {"hdfv.paint_booth.flip", (Runnable) () -> change(s -> new Sticker(s.image(), s.aspect(),
                        s.place(), s.widthM(), s.rotationDeg(), !s.flip(), s.pair(), s.layer()))},
                {"hdfv.paint_booth.pair", (Runnable) () -> change(s -> new Sticker(s.image(), s.aspect(),
                        s.place(), s.widthM(), s.rotationDeg(), s.flip(), !s.pair(), s.layer()))},
                {"hdfv.paint_booth.raise", (Runnable) () -> change(s -> layered(s, 1))},
                {"hdfv.paint_booth.lower", (Runnable) () -> change(s -> layered(s, -1))},
                {"hdfv.paint_booth.remove", (Runnable) () -> {
                    // After removal the index no longer names this sticker, so the selection is
                    // cleared.
                    if (sticker >= 0) {
                        send(new Edit(Op.REMOVE, selected, "", "", "", sticker, null));
                        sticker = -1;
                    }
                }}};
        for (int i = 0; i < buttons.length; i++) {
            Runnable r = (Runnable) buttons[i][1];
            Button b = Button.builder(Component.translatable((String) buttons[i][0]),
                    press -> r.run()).bounds(leftPos + PANEL_X + i * (bw + 1), by, bw, 14).build();
            // The tooltip key is the button key with ".tip" appended.
            b.setTooltip(Tooltip.create(Component.translatable((String) buttons[i][0] + ".tip")));
            // Without a selected sticker all nine buttons are inactive; selecting a row rebuilds
            // the widgets and enables them.
            b.active = sticker >= 0;
            addRenderableWidget(b);
        }
        DecalUpload.refresh();
    }

    /**
     * Five buttons, 42 wide at a 43-pixel step, span 215 pixels of the panel.
     */
    private void workWidgets() {
        int x = leftPos + PANEL_X, y = topPos + 212;
        Object[][] buttons = {
                {"hdfv.paint_booth.scan", Op.SCAN},
                {"hdfv.paint_booth.door", Op.DOOR},
                {"hdfv.paint_booth.reset", Op.RESET},
                {"hdfv.paint_booth.start", Op.START},
                {"hdfv.paint_booth.cancel", Op.CANCEL}};
        for (int i = 0; i < buttons.length; i++) {
            Op op = (Op) buttons[i][1];
            addRenderableWidget(Button.builder(Component.translatable((String) buttons[i][0]),
                    b -> send(Edit.of(op))).bounds(x + 43 * i, y, 42, 18).build());
        }
    }

    /** Send a rewrite of the selected sticker. */
    private void change(Change how) {
        // Checks the index against the current sticker list, builds the replacement from the
        // current sticker and sends it as a SET at the same index.
        var s = stickers();
        if (sticker < 0 || sticker >= s.size()) return;
        send(new Edit(Op.SET, selected, "", "", "", sticker, how.of(s.get(sticker))));
    }

    private interface Change { Sticker of(Sticker s); }

    /**
     * Each step multiplies or divides the width by 1.15, for example 1.0 to 1.15 to 1.3225 metres,
     * and the result is kept between 0.02 and 20.
     */
    private static Sticker scaled(Sticker s, double by) {
        return new Sticker(s.image(), s.aspect(), s.place(),
                Math.clamp(s.widthM() * by, 0.02, 20), s.rotationDeg(), s.flip(), s.pair(), s.layer());
    }

    /**
     * Keeps the angle in (-180, 180]: 175 + 15 = 190 becomes -170, and -175 - 15 = -190 becomes
     * 170, while exactly 180 stays.
     */
    private static Sticker turned(Sticker s, double by) {
        double r = s.rotationDeg() + by;
        return new Sticker(s.image(), s.aspect(), s.place(), s.widthM(),
                r > 180 ? r - 360 : r < -180 ? r + 360 : r, s.flip(), s.pair(), s.layer());
    }

    /**
     * Layers stay in 0..63, matching the limit of 64 stickers that the work page shows.
     */
    private static Sticker layered(Sticker s, int by) {
        return new Sticker(s.image(), s.aspect(), s.place(), s.widthM(),
                s.rotationDeg(), s.flip(), s.pair(), Math.clamp(s.layer() + by, 0, 63));
    }

    /* ---------------- per frame ---------------- */

    @Override
    protected void containerTick() {
        super.containerTick();
        // Sends once more than 500 ms have passed since the last keystroke, then clears typedLook
        // so the same text is not sent again.
        if (typedLook != null && Util.getMillis() - typedAt > 500) {
            send(new Edit(Op.LOOK, typedPart, typedLook.page(), typedLook.param(),
                    typedText, -1, null));
            typedLook = null;
        }
        // Rebuild when the pending edit changes, but not while a field is being typed in.
        if (!json().equals(builtFor) && !(getFocused() instanceof EditBox)) rebuildWidgets();
    }

    /** A value still being typed goes out before the menu closes. */
    @Override
    public void onClose() {
        // Flushes text whose half-second pause has not yet passed, so the last keystrokes are not
        // dropped.
        if (typedLook != null) {
            send(new Edit(Op.LOOK, typedPart, typedLook.page(), typedLook.param(),
                    typedText, -1, null));
            typedLook = null;
        }
        super.onClose();
    }

    private int viewHeight() { return page == Page.STICKERS ? STICKER_VIEW_H : PAINT_VIEW_H; }

    /**
     * Always false on the work page, which has no preview.
     */
    private boolean inView(double mx, double my) {
        return page != Page.WORK && mx >= leftPos + PANEL_X && mx < leftPos + PANEL_X + PANEL_W
                && my >= topPos + PANEL_Y && my < topPos + PANEL_Y + viewHeight();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Row = ly / ROW + listScroll; for example, ly 25 with scroll 1 gives row 3. A click on an
        // empty row is still consumed.
        int lx = (int) mx - leftPos - LIST_X, ly = (int) my - topPos - LIST_Y;
        if (lx >= 0 && lx < LIST_W && ly >= 0 && ly < LIST_H) {
            int row = ly / ROW + listScroll;
            var parts = parts();
            if (row < parts.size()) {
                selected = parts.get(row).id();
                sticker = -1;
                lookScroll = 0;
                rebuildWidgets();
            }
            return true;
        }
        // Checked in this order: list, gallery, sticker rows, preview; only then do the widgets
        // get the click through super.
        if (page == Page.STICKERS && clickGallery(mx, my)) return true;
        if (page == Page.STICKERS && clickStickerRow(mx, my)) return true;
        if (inView(mx, my)) {
            // Remember the grab: whether it turns the model or lays a sticker is
            // only known when the finger comes back up.
            dragging = true;
            moved = false;
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Only a press that never moved places a sticker, and only on the sticker page; any drag
        // just turned the model.
        if (dragging && !moved && page == Page.STICKERS) place(mx, my);
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            // The model turns even with moves under the threshold; the threshold only decides
            // whether the release still counts as a click.
            if (Math.abs(dx) + Math.abs(dy) > 0.5) moved = true;
            preview.drag(dx, dy);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // In the list, LIST_H / ROW gives four visible rows, so 10 parts allow a scroll of 0..6;
        // wheel up, a positive sy, moves toward the top.
        if (inView(mx, my)) { preview.zoom(sy); return true; }
        int lx = (int) mx - leftPos - LIST_X, ly = (int) my - topPos - LIST_Y;
        if (lx >= 0 && lx < LIST_W && ly >= 0 && ly < LIST_H) {
            listScroll = Math.clamp(listScroll - (int) Math.signum(sy), 0,
                    Math.max(0, parts().size() - LIST_H / ROW));
            return true;
        }
        // Only the lower bound applies here; the rebuild lets paintWidgets clamp the upper one.
        if (page == Page.PAINT && mx >= leftPos + PANEL_X && my >= topPos + LOOK_Y) {
            lookScroll = Math.max(0, lookScroll - (int) Math.signum(sy));
            rebuildWidgets();
            return true;
        }
        if (page == Page.STICKERS && my >= topPos + STICKER_ROWS_Y
                && my < topPos + STICKER_ROWS_Y + STICKER_ROWS * ROW) {
            stickerScroll = Math.clamp(stickerScroll - (int) Math.signum(sy), 0,
                    Math.max(0, stickers().size() - STICKER_ROWS));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public void onFilesDrop(List<Path> files) {
        // status is set only when DecalUpload accepts the dropped files.
        if (DecalUpload.dropped(files)) status = Component.translatable("hdfv.paint_booth.dropped");
    }

    /* ---------------- gallery ---------------- */

    /** The listed pictures plus every image already used on the vehicle. */
    private List<String> gallery() {
        // Keeps the first occurrence of each image: uploaded pictures come first, then images
        // already on the vehicle in part order, with no duplicates.
        var out = new LinkedHashSet<String>();
        var mine = DecalUpload.pictures();
        if (mine != null) for (var l : mine.pictures()) out.add(l.sha());
        var v = vehicle();
        if (v != null) for (var e : v.parts()) for (var s : Repaint.stickers(e.design())) out.add(s.image());
        return new ArrayList<>(out);
    }

    /**
     * Each thumbnail takes an 18-pixel slot, 16 plus a 2-pixel gap. For example, mx - x0 = 40
     * gives index 2 + galleryScroll, and a click in a gap counts for the thumbnail to its left.
     */
    private boolean clickGallery(double mx, double my) {
        int x0 = leftPos + PANEL_X + 12, y0 = topPos + GALLERY_Y;
        if (my < y0 || my >= y0 + THUMB || mx < x0 || mx >= x0 + THUMBS * (THUMB + 2)) return false;
        int i = (int) ((mx - x0) / (THUMB + 2)) + galleryScroll;
        var g = gallery();
        if (i < g.size()) arm(g.get(i));
        return true;
    }

    /**
     * Clicking the selected row deselects it. Any click on a row disarms the gallery picture, so
     * the next preview click moves a sticker instead of adding one.
     */
    private boolean clickStickerRow(double mx, double my) {
        int y0 = topPos + STICKER_ROWS_Y;
        if (mx < leftPos + PANEL_X || mx >= leftPos + PANEL_X + PANEL_W
                || my < y0 || my >= y0 + STICKER_ROWS * ROW) return false;
        int i = (int) ((my - y0) / ROW) + stickerScroll;
        if (i < stickers().size()) {
            sticker = i == sticker ? -1 : i;
            armed = null;
            rebuildWidgets();
        }
        return true;
    }

    /** A gallery thumbnail was chosen: the next click in the model places it. */
    private void arm(String sha) {
        // Clicking the armed picture again disarms it. Arming clears the sticker selection, so the
        // next placement adds a sticker rather than moving one.
        armed = sha.equals(armed) ? null : sha;
        if (armed != null) sticker = -1;
        rebuildWidgets();
    }

    private void place(double mx, double my) {
        // Null when the click misses every part, in which case nothing happens.
        var hit = preview.pick(mx, my, leftPos + PANEL_X, topPos + PANEL_Y, PANEL_W, viewHeight());
        if (hit == null) return;
        PartDesign d = hit.design();
        // The hit point, in the part's local space, becomes surface coordinates: x and t on a
        // body, eta, chord, surface and side on a wing. Any other design gives null.
        Sticker.Place place = switch (d) {
            case BodyDesign b -> {
                var l = new BodySurface(b.shape()).locate(hit.local());
                yield new Sticker.OnBody(l.x(), l.t());
            }
            case WingDesign w -> {
                var l = new WingSurface(w).locate(hit.local());
                yield new Sticker.OnWing(l.eta(), l.chord(), l.surface(), l.side());
            }
            default -> null;
        };
        // The finger touched a part: that is what the list should show next.
        if (!hit.id().equals(selected) && armed == null) {
            selected = hit.id();
            sticker = -1;
            rebuildWidgets();
            return;
        }
        if (place == null) {
            status = Component.translatable("hdfv.paint_booth.no_stickers_here");
            return;
        }
        // The new sticker's index is the current count, so it is selected as the entry after the
        // existing ones. Its layer is count % 64; for example, 3 existing stickers give index 3
        // and layer 3, and 64 give layer 0.
        if (armed != null) {
            selected = hit.id();
            int count = Repaint.stickers(d).size();
            send(new Edit(Op.ADD, hit.id(), "", "", "", -1, new Sticker(armed,
                    aspect(armed), place, DEFAULT_WIDTH_M, 0, false, false, count % 64)));
            sticker = count;
            armed = null;
            rebuildWidgets();
        } else if (sticker >= 0) {
            change(s -> new Sticker(s.image(), s.aspect(), place, s.widthM(),
                    s.rotationDeg(), s.flip(), s.pair(), s.layer()));
        }
    }

    /** Height over width of a picture, from the listing or the cache; 1 if unknown. */
    private static double aspect(String sha) {
        // Checks the listing first, then the cache's width and height. For example, 200 wide by
        // 100 high gives 0.5; results are kept between 0.05 and 20.
        var mine = DecalUpload.pictures();
        if (mine != null) for (var l : mine.pictures())
            if (l.sha().equals(sha) && l.width() > 0) return Math.clamp((double) l.height() / l.width(), 0.05, 20);
        int[] size = DecalCache.size(sha);
        return size == null ? 1 : Math.clamp((double) size[1] / size[0], 0.05, 20);
    }

    /* ---------------- drawing ---------------- */

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        MaterialScreens.panel(g, leftPos, topPos, imageWidth, imageHeight);
        for (var s : menu.slots) MaterialScreens.slot(g, leftPos + s.x, topPos + s.y);
        // The part list.
        g.fill(leftPos + LIST_X - 1, topPos + LIST_Y - 1,
                leftPos + LIST_X + LIST_W + 1, topPos + LIST_Y + LIST_H + 1, 0xFF8B8B8B);
        g.fill(leftPos + LIST_X, topPos + LIST_Y,
                leftPos + LIST_X + LIST_W, topPos + LIST_Y + LIST_H, 0xFF2B2B2B);
        // The side panel.
        int bottom = page == Page.WORK ? 207 : page == Page.STICKERS ? 213 : 232;
        int top = page == Page.WORK ? 18 : PANEL_Y + viewHeight() + 2;
        g.fill(leftPos + PANEL_X - 1, topPos + top - 1,
                leftPos + PANEL_X + PANEL_W + 1, topPos + bottom + 1, 0xFF8B8B8B);
        g.fill(leftPos + PANEL_X, topPos + top,
                leftPos + PANEL_X + PANEL_W, topPos + bottom, 0xFF2B2B2B);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background, widgets and labels first; the preview, thumbnails and
        // swatches are drawn over them, and the tooltip comes last.
        super.render(g, mouseX, mouseY, partialTick);
        if (page != Page.WORK)
            preview.render(g, font, leftPos + PANEL_X, topPos + PANEL_Y, PANEL_W, viewHeight(),
                    json(), "");
        if (page == Page.STICKERS) thumbnails(g);
        if (page == Page.PAINT) swatches(g);
        renderTooltip(g, mouseX, mouseY);
    }

    /** Fetch and draw the gallery thumbnails. One not yet shown stays a plain grey square. */
    private void thumbnails(GuiGraphics g) {
        // Clamping here bounds the ">" button. Each visible picture is requested from DecalCache
        // every frame, the armed one gets an AMBER-coloured border, and the image itself is drawn
        // only once the cache reports SHOWN.
        var pictures = gallery();
        galleryScroll = Math.clamp(galleryScroll, 0, Math.max(0, pictures.size() - THUMBS));
        int x = leftPos + PANEL_X + 12, y = topPos + GALLERY_Y;
        for (int i = galleryScroll; i < pictures.size() && i < galleryScroll + THUMBS; i++, x += THUMB + 2) {
            String sha = pictures.get(i);
            DecalCache.want(sha);
            g.fill(x - 1, y - 1, x + THUMB + 1, y + THUMB + 1,
                    sha.equals(armed) ? 0xFFFFD040 : 0xFF8B8B8B);
            g.fill(x, y, x + THUMB, y + THUMB, 0xFF505050);
            if (DecalCache.state(sha) == DecalCache.State.SHOWN)
                g.blit(DecalCache.texture(sha), x, y, 0, 0, THUMB, THUMB, THUMB, THUMB);
        }
    }

    /** A colour swatch next to each colour row. */
    private void swatches(GuiGraphics g) {
        // Mirrors the row loop of paintWidgets, so each swatch lands on that row's colour button;
        // values that are not colour strings get no swatch.
        var d = design();
        if (d == null) return;
        var looks = Repaint.looks(d);
        int y = topPos + LOOK_Y;
        for (int i = lookScroll; i < looks.size() && i < lookScroll + LOOK_ROWS; i++, y += LOOK_ROW) {
            var v = Repaint.look(d, looks.get(i));
            if (v instanceof String c && RecordEditor.isColor(c, false)) {
                int x = leftPos + PANEL_X + 108;
                g.fill(x + 3, y + 2, x + 21, y + 10, RecordEditor.argb(c));
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Labels are drawn relative to leftPos and topPos, which is why the coordinates below omit
        // them.
        g.drawString(font, title, 8, 6, TEXT, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY,
                TEXT, false);
        // One label per slot, at y 35, 57 and 79.
        String[] slots = {"hdfv.paint_booth.slot.cans",
                "hdfv.paint_booth.slot.film", "hdfv.paint_booth.slot.blueprint"};
        for (int i = 0; i < slots.length; i++)
            g.drawString(font, Component.translatable(slots[i]), 30, 30 + 22 * i + 5, TEXT, false);

        // Part list: one row each, scrolled.
        g.drawString(font, Component.translatable("hdfv.paint_booth.parts"),
                LIST_X, LIST_Y - 10, TEXT, false);
        var parts = parts();
        int y = LIST_Y + 1;
        // Stops once a row would overflow the box: rows start at 101, 111, 121 and 131, and the
        // next at 141 would end past 142, so four rows show.
        for (int i = listScroll; i < parts.size() && y + ROW <= LIST_Y + LIST_H; i++, y += ROW) {
            var e = parts.get(i);
            boolean on = e.id().equals(selected);
            if (on) g.fill(LIST_X, y - 1, LIST_X + LIST_W, y + ROW - 1, 0xFF3F5F7F);
            int n = Repaint.stickers(e.design()).size();
            // Parts that carry stickers show their count, and the whole line is cut to fit the
            // list width.
            g.drawString(font, font.plainSubstrByWidth(e.id()
                    + (n > 0 ? "  (" + n + ")" : ""), LIST_W - 4),
                    LIST_X + 2, y, on ? 0xFFFFFFFF : 0xFFC0C0C0, false);
        }
        if (parts.isEmpty())
            g.drawString(font, Component.translatable("hdfv.paint_booth.no_vehicle"),
                    LIST_X + 2, LIST_Y + 2, 0xFF808080, false);

        switch (page) {
            case PAINT -> paintLabels(g);
            case STICKERS -> stickerLabels(g);
            case WORK -> workLabels(g);
            default -> {
            }
        }
    }

    private void paintLabels(GuiGraphics g) {
        var d = design();
        if (d == null) return;
        var looks = Repaint.looks(d);
        int y = LOOK_Y + 2;
        for (int i = lookScroll; i < looks.size() && i < lookScroll + LOOK_ROWS; i++, y += LOOK_ROW) {
            Look l = looks.get(i);
            // All pages whose name starts with "module" share the "module" key and are prefixed
            // with the rest of the name; for example, "module2" shows "2: " before the name.
            String pageKey = l.page().startsWith("module") ? "module" : l.page();
            Component name = Component.translatable("hdfv.param." + pageKey + "." + l.param());
            if (l.page().startsWith("module"))
                name = Component.literal(l.page().substring("module".length()) + ": ").append(name);
            g.drawString(font, font.plainSubstrByWidth(name.getString(), 104),
                    PANEL_X + 2, y, LIGHT, false);
        }
        // Shows the visible range, for example 4 to 10 of 10 when lookScroll is 3 and there are 10
        // looks.
        if (looks.size() > LOOK_ROWS)
            g.drawString(font, Component.translatable("hdfv.paint_booth.more",
                    lookScroll + 1, Math.min(looks.size(), lookScroll + LOOK_ROWS), looks.size()),
                    PANEL_X + 2, LOOK_Y + LOOK_ROWS * LOOK_ROW + 2, 0xFF808080, false);
    }

    private void stickerLabels(GuiGraphics g) {
        int y = GALLERY_Y + THUMB + 3;
        Component upload = DecalUpload.status();
        Component hint = armed != null ? Component.translatable("hdfv.paint_booth.click_to_place")
                : sticker >= 0 ? Component.translatable("hdfv.paint_booth.click_to_move")
                : Component.translatable("hdfv.paint_booth.pick_picture");
        // Upload status comes first, then status, then the hint for the current state.
        g.drawString(font, font.plainSubstrByWidth((upload.getString().isEmpty()
                        ? (status.getString().isEmpty() ? hint : status) : upload).getString(), PANEL_W - 4),
                PANEL_X + 2, y, AMBER, false);
        // The stickers on this part, scrollable, one line each.
        var list = stickers();
        stickerScroll = Math.clamp(stickerScroll, 0, Math.max(0, list.size() - STICKER_ROWS));
        int ry = STICKER_ROWS_Y + 1;
        for (int i = stickerScroll; i < list.size() && i < stickerScroll + STICKER_ROWS; i++, ry += ROW) {
            var s = list.get(i);
            boolean on = i == sticker;
            if (on) g.fill(PANEL_X, ry - 1, PANEL_X + PANEL_W, ry + ROW - 1, 0xFF3F5F7F);
            // A wing sticker shows its surface in lower case with eta/chord, and any other sticker
            // shows the body x; the image appears by its first six characters.
            String where = s.place() instanceof Sticker.OnWing w
                    ? String.format(Locale.ROOT, "%s %.2f/%.2f", w.surface().name().toLowerCase(Locale.ROOT),
                    w.eta(), w.chord())
                    : String.format(Locale.ROOT, "x %.2f", ((Sticker.OnBody) s.place()).x());
            String line = String.format(Locale.ROOT, "%d  %s  %.2f m  %.0f°%s%s  L%d  %s",
                    i + 1, s.image().substring(0, 6), s.widthM(), s.rotationDeg(),
                    s.flip() ? "  ⇋" : "", s.pair() ? "  ×2" : "", s.layer(), where);
            g.drawString(font, font.plainSubstrByWidth(line, PANEL_W - 4),
                    PANEL_X + 2, ry, on ? 0xFFFFFFFF : 0xFFC0C0C0, false);
        }
        if (list.isEmpty())
            g.drawString(font, Component.translatable("hdfv.paint_booth.no_stickers"),
                    PANEL_X + 2, ry, 0xFF808080, false);
    }

    private void workLabels(GuiGraphics g) {
        var be = booth();
        // With no booth an empty tag is used, so every lookup below reads as zero or empty.
        CompoundTag r = be == null ? new CompoundTag() : be.report();
        List<Component> lines = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        if (r.contains("Vehicle")) { lines.add(Component.translatable("hdfv.paint_booth.vehicle",
                r.getString("Vehicle"))); colours.add(LIGHT); }
        // Lines and colours are filled in pairs, so colours.get(i) always belongs to lines.get(i).
        for (Component p : PaintBoothBlockEntity.problems(r)) { lines.add(p); colours.add(RED); }
        CompoundTag job = r.getCompound("Job");
        double hours = job.getDouble("Hours");
        // Hours above zero mean there is a job to describe; otherwise, with a vehicle pending, a
        // single "nothing" line appears.
        if (hours > 0) {
            // What the job needs, against what the slots hold.
            lines.add(Component.translatable("hdfv.paint_booth.job.paint",
                    fmt(job.getDouble("Repaint")), job.getInt("Cans"), count(0)));
            colours.add(LIGHT);
            lines.add(Component.translatable("hdfv.paint_booth.job.film",
                    fmt(job.getDouble("Film")), job.getInt("Films"), count(1)));
            colours.add(LIGHT);
            // Converts game hours to real minutes at 1000 ticks per hour and 20 ticks per second;
            // for example, 3 hours is 3000 ticks, 150 seconds, 2.5 minutes.
            double minutes = hours * 1000.0 / 20.0 / 60.0;
            lines.add(Component.translatable("hdfv.paint_booth.job.time",
                    fmt(hours), fmt(minutes), fmt(job.getDouble("KWh"))));
            colours.add(LIGHT);
        } else if (be != null && !be.pendingJson().isEmpty()) {
            lines.add(Component.translatable("hdfv.paint_booth.nothing"));
            colours.add(0xFFC0C0C0);
        }
        lines.add(Component.translatable("hdfv.paint_booth.stickers",
                job.getInt("Stickers"), 64));
        colours.add(0xFFC0C0C0);
        if (menu.working()) {
            lines.add(Component.translatable(menu.starved()
                    ? "hdfv.paint_booth.waiting_power" : "hdfv.paint_booth.working",
                    String.format(Locale.ROOT, "%.1f", menu.permille() / 10.0)));
            colours.add(menu.starved() ? RED : AMBER);
        }
        lines.add(Component.translatable("hdfv.paint_booth.energy", menu.energy()));
        colours.add(0xFFC0C0C0);
        // The message is a serialized text component; one that fails to parse is skipped.
        if (r.contains("Message")) {
            try {
                // Parsed with the level's registry access; a null result is skipped as well.
                Component m = Component.Serializer.fromJson(r.getString("Message"), minecraft.level.registryAccess());
                if (m != null) { lines.add(m); colours.add(GREEN); }
            } catch (RuntimeException ignored) {
            }
        }

        // Wrapped lines advance 10 pixels each; once y passes 200, the remaining text is dropped
        // so it stays above the panel's bottom at 207.
        int y = 21;
        for (int i = 0; i < lines.size(); i++)
            for (FormattedCharSequence part : font.split(lines.get(i), PANEL_W - 6)) {
                if (y > 200) break;
                g.drawString(font, part, PANEL_X + 3, y, colours.get(i), false);
                y += 10;
            }
    }

    /**
     * Slot 0 holds the cans and slot 1 the film, matching the slot labels.
     */
    private int count(int slot) { return menu.slots.get(slot).getItem().getCount(); }

    /**
     * Values below 10 get two decimals and larger ones one; for example, 3.14159 shows 3.14 and
     * 12.345 shows 12.3.
     */
    private static String fmt(double v) {
        return String.format(Locale.ROOT, v < 10 ? "%.2f" : "%.1f", v);
    }
}
