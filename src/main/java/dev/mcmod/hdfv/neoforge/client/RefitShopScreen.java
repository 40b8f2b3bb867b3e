/*
 * Client screen for the refit shop menu: it reads the pending blueprint json from the shop block
 * entity at the menu's position, parses and caches it, and lists that vehicle's parts beside a
 * rotatable preview. The page chosen by the tabs decides which parts are listed and which widgets
 * are built: parameter rows, lamp tools or the work buttons. No change is applied locally; every
 * action goes out as a RefitShopBlockEntity.Edit through RefitNetwork and shows once the pending
 * json changes. containerTick then rebuilds the widgets, and it sends typed text only after 600 ms
 * without a keystroke. Mouse input is split between the part list, the lamp list and the preview,
 * where a click that did not drag places or moves a lamp.
 */
package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.look.BodySurface;
import dev.mcmod.hdfv.look.LampLayout;
import dev.mcmod.hdfv.look.LampRules;
import dev.mcmod.hdfv.look.LampSpec;
import dev.mcmod.hdfv.neoforge.refit.HdfvRefit;
import dev.mcmod.hdfv.neoforge.refit.RefitNetwork;
import dev.mcmod.hdfv.neoforge.refit.RefitShopBlockEntity;
import dev.mcmod.hdfv.neoforge.refit.RefitShopMenu;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.refit.Refit;

import java.util.ArrayList;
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
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Refit shop screen: a list of the vehicle's own parts beside a live preview, with pages for
 * shape, size, kit, rim, tune, lamps and the work itself.
 */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RefitShopScreen extends AbstractContainerScreen<RefitShopMenu> {

    /**
     * Binds the shop's menu type to this screen's constructor, so opening that menu on the client
     * opens this screen.
     */
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        // The lambda matches the menu screen factory shape of menu, player inventory and title.
        event.register(HdfvRefit.MENU.get(), (menu, inventory, title) ->
                new RefitShopScreen(menu, inventory, title));
    }

    /**
     * Part list geometry in pixels relative to the screen's corner: 42 px of 10 px rows gives four
     * full rows.
     */
    private static final int LIST_X = 8, LIST_Y = 100, LIST_W = 162, LIST_H = 42, ROW = 10;
    /**
     * The right-hand panel and its preview box; 216 px is exactly seven 30 px tabs spaced 31 px
     * apart.
     */
    private static final int PANEL_X = 176, PANEL_Y = 18, PANEL_W = 216, VIEW_H = 96;
    /**
     * Parameter rows start at y 118, 14 px each, with at most seven shown before scrolling.
     */
    private static final int PARAM_Y = 118, PARAM_ROW = 14, PARAM_ROWS = 7;
    /**
     * Colours are ARGB with full alpha, as GuiGraphics.fill and drawString expect.
     */
    private static final int TEXT = 0xFF404040, LIGHT = 0xFFE0E0E0, RED = 0xFFFF7F6F;
    private static final int GREEN = 0xFF5FDF7F, AMBER = 0xFFFFD040, GREY = 0xFFC0C0C0;

    /**
     * Holds the preview's orbit and zoom between frames; mouse drags and scrolls over the view are
     * passed to it.
     */
    private final VehiclePreview preview = new VehiclePreview();

    /** Which page shows, switched by the tabs under the title; the active tab is disabled. */
    public enum Page {
        /**
         * Each parameter page carries the Refit category whose adjustables it lists; LAMPS and
         * WORK have none, and code checks for a null category to skip parameter widgets and
         * swatches.
         */
        SHAPE(Refit.Category.SHAPE), SIZE(Refit.Category.SIZE), KIT(Refit.Category.KIT),
        RIM(Refit.Category.RIM), TUNE(Refit.Category.TUNE), LAMPS(null), WORK(null);
        final Refit.Category category;
        Page(Refit.Category category) { this.category = category; }
    }

    /**
     * Shared by every instance, so a newly opened shop starts on the page last used.
     */
    private static Page page = Page.SHAPE; // static: kept across rebuilds and reopening
    private String selected = "";    // selected part id, "" = none
    private int lamp = -1;          // selected lamp, -1 = none (placing uses the template)
    private boolean adding;         // a click on the preview places a new lamp from the template
    /**
     * Default template for new lamps: low headlight, round, on the front face, paired, 0.16 m
     * across, with empty light and housing colours.
     */
    private LampSpec template = new LampSpec(LampRules.Role.HEAD_LOW, LampSpec.Style.ROUND,
            LampSpec.Face.FRONT, 0, 0, -0.7, 0.55, 0, true, 0.16, "", "", 0, 0);
    /**
     * First visible row of the part list and of the parameter rows; paramWidgets clamps
     * paramScroll on every rebuild.
     */
    private int listScroll, paramScroll;
    /**
     * First visible row of the four-row lamp list.
     */
    private int lampScroll;
    private boolean dragging, moved; // orbit drag vs click-to-place
    private String parsedFor;        // pending json the cache below was parsed from
    /** The pending json the widgets were built for; a different value rebuilds them once
     * nothing is being typed into. */
    private String builtFor;
    /** The blueprint parsed from {@link #parsedFor}, or null. */
    private VehicleBlueprint parsed;
    /**
     * A message that replaces the lamp page hint, set when a preview click misses a body.
     */
    private Component status = Component.empty();

    /** A parameter or scale edit still being typed: sent once editing pauses. */
    private Refit.Adjustable typed;
    /**
     * Text, part id and time of the last keystroke; the part is kept so a selection change before
     * the send does not redirect the edit.
     */
    private String typedText;
    private String typedPart;
    private long typedAt;

    /**
     * Takes the image size from the menu constants so the slot positions the menu sets line up
     * with the drawn panel.
     */
    public RefitShopScreen(RefitShopMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = RefitShopMenu.WIDTH;
        this.imageHeight = RefitShopMenu.HEIGHT;
        // Moves the inventory title below the part list and parameter area.
        this.inventoryLabelY = 145;
    }

    /**
     * Looks the block entity up again on each call rather than keeping a reference; null when
     * there is no level or the block at menu.pos is not a shop, and callers then fall back to
     * empty json, scale 1.0 or an empty report.
     */
    private RefitShopBlockEntity shop() {
        return minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(menu.pos) instanceof RefitShopBlockEntity be ? be : null;
    }

    /**
     * An empty string stands for no shop or no vehicle; vehicle() maps it to a null blueprint.
     */
    private String json() {
        RefitShopBlockEntity be = shop();
        return be == null ? "" : be.pendingJson();
    }

    /**
     * Parses only when the json string differs from the last one seen. parsedFor is set before
     * parsing, so json that fails to parse yields null and is not parsed again each frame;
     * parsedFor starts null, so the first call always parses.
     */
    private VehicleBlueprint vehicle() {
        String json = json();
        if (!json.equals(parsedFor)) {
            parsedFor = json;
            try {
                parsed = json.isEmpty() ? null : VehicleBlueprint.fromJsonText(json);
            } catch (RuntimeException ignored) {
                parsed = null;
            }
        }
        return parsed;
    }

    /**
     * Which parts the list shows depends on the page: body parts for LAMPS, refittable parts for
     * WORK, and on parameter pages only parts with at least one adjustable in that page's
     * category. Returns an empty list when there is no blueprint.
     */
    private List<VehicleBlueprint.Entry> parts() {
        VehicleBlueprint v = vehicle();
        if (v == null) return List.of();
        return v.parts().stream().filter(e -> switch (page) {
            case LAMPS -> e.design() instanceof BodyDesign;
            case WORK -> Refit.refittable(e.design());
            default -> !Refit.adjustables(e.design(), page.category).isEmpty();
        }).toList();
    }

    /**
     * Null when nothing is selected, there is no blueprint, or the selected id is not in it.
     */
    private PartDesign design() {
        VehicleBlueprint v = vehicle();
        VehicleBlueprint.Entry e = v == null ? null : v.part(selected);
        return e == null ? null : e.design();
    }

    /**
     * Empty unless the selected part is a body, so the lamp list, lamp edits and placement work
     * only on bodies.
     */
    private List<LampSpec> lamps() {
        return design() instanceof BodyDesign b ? Refit.lamps(b) : List.of();
    }

    /**
     * Every edit is addressed by the shop's block position.
     */
    private void send(RefitShopBlockEntity.Edit e) {
        RefitNetwork.send(menu.pos, e);
    }

    /**
     * Always fills in the current selection as the part, so edits act on whatever part is selected
     * when they are built.
     */
    private RefitShopBlockEntity.Edit edit(RefitShopBlockEntity.Op op, String page, String param,
                                           String text, int index, double value, LampSpec lamp) {
        return new RefitShopBlockEntity.Edit(op, selected, page, param, text, index, value, lamp);
    }

    // ---- widgets, rebuilt whenever the list or its selection changes ----

    @Override
    protected void init() {
        // Runs on the first open and on every rebuildWidgets, since a rebuild clears the widgets
        // and calls init again.
        super.init();
        // Recording the json the widgets were built from lets containerTick notice a later change.
        builtFor = json();
        List<VehicleBlueprint.Entry> parts = parts();
        // If the selection is not among this page's parts, for example after switching to LAMPS
        // with a non-body selected, the first listed part is selected instead, or none when the
        // list is empty; the lamp choice is dropped with it.
        if (parts.stream().noneMatch(e -> e.id().equals(selected))) {
            selected = parts.isEmpty() ? "" : parts.get(0).id();
            lamp = -1;
        }
        // Page tabs along the top of the panel.
        Page[] pages = Page.values();
        // Tabs are 30 px wide at a 31 px pitch, so the seventh, at i = 6, starts 186 px in and
        // ends at 216, the panel's width.
        for (int i = 0; i < pages.length; i++) {
            Page p = pages[i];
            Button b = Button.builder(Component.translatable(
                            "hdfv.refit_shop.page." + p.name().toLowerCase(Locale.ROOT)),
                    press -> {
                        // Changing page resets the parameter scroll and rebuilds, which also runs
                        // the selection fallback above for the new page's list.
                        page = p;
                        paramScroll = 0;
                        rebuildWidgets();
                    }).bounds(leftPos + PANEL_X + i * 31, topPos + 3, 30, 12).build();
            b.active = page != p; // the current page's tab is disabled
            addRenderableWidget(b);
        }
        switch (page) {
            case LAMPS -> lampWidgets();
            case WORK -> workWidgets();
            default -> paramWidgets();
        }
    }

    /**
     * Empty when no part is selected or the page has no category, which is the case for LAMPS and
     * WORK.
     */
    private List<Refit.Adjustable> adjustables() {
        PartDesign d = design();
        return d == null || page.category == null ? List.of() : Refit.adjustables(d, page.category);
    }

    /**
     * Both row helpers must agree with each other for widgets, labels and swatches to line up.
     */
    private int paramRows() {
        return page == Page.SIZE ? PARAM_ROWS - 1 : PARAM_ROWS; // one row spent on the scale
    }

    /**
     * On SIZE the first row holds the scale, so parameters start one row, 14 px, lower.
     */
    private int paramTop() {
        return PARAM_Y + (page == Page.SIZE ? PARAM_ROW : 0);
    }

    /**
     * Builds one widget per visible adjustable of the selected part, placed 108 px into the panel,
     * with the labels drawn to its left by paramLabels; on SIZE a scale row comes first.
     */
    private void paramWidgets() {
        if (page == Page.SIZE) {
            // Scale row: step buttons around a typed value, rounded to three decimals.
            RefitShopBlockEntity be = shop();
            // The scale is read when the widgets are built, and the step buttons below capture
            // that value.
            double scale = be == null ? 1.0 : be.scale();
            int x = leftPos + PANEL_X + 108;
            int y = topPos + PARAM_Y;
            // Steps divide or multiply by 1.05 and round to three decimals: from 1.000, minus
            // sends 0.952 and plus sends 1.05.
            addRenderableWidget(Button.builder(Component.literal("-"),
                    press -> send(edit(RefitShopBlockEntity.Op.SCALE, "", "", "", -1,
                            Math.round(scale / 1.05 * 1000) / 1000.0, null)))
                    .bounds(x, y, 14, 12).build());
            EditBox box = new EditBox(font, x + 16, y, 52, 12, Component.empty());
            box.setValue(String.format(Locale.ROOT, "%.3f", scale));
            // Typing only records the edit; containerTick sends it once typing pauses.
            box.setResponder(t -> { // the "scale" param marks this as the scale edit
                typed = new Refit.Adjustable("", "scale", Refit.Category.SIZE);
                typedText = t;
                typedPart = selected;
                typedAt = Util.getMillis();
            });
            addRenderableWidget(box);
            addRenderableWidget(Button.builder(Component.literal("+"),
                    press -> send(edit(RefitShopBlockEntity.Op.SCALE, "", "", "", -1,
                            Math.round(scale * 1.05 * 1000) / 1000.0, null)))
                    .bounds(x + 70, y, 14, 12).build());
        }
        PartDesign d = design();
        if (d == null) return;
        List<Refit.Adjustable> list = adjustables();
        // Clamps the scroll so the last page of rows stays full: 10 adjustables with 7 rows allow
        // a scroll of 0 to 3, and fewer adjustables than rows force 0.
        paramScroll = Math.clamp(paramScroll, 0, Math.max(0, list.size() - paramRows()));
        int x = leftPos + PANEL_X + 108;
        int y = topPos + paramTop();
        // The loop's own update advances y, so an adjustable whose parameter is not found still
        // takes its row and keeps the widgets aligned with the labels and swatches, which step the
        // same way.
        for (int i = paramScroll; i < list.size() && i < paramScroll + paramRows(); i++, y += PARAM_ROW) {
            Refit.Adjustable a = list.get(i);
            // Parameters are looked up by name on the adjustable's page of the selected design.
            RecordEditor.Parameter p = Designs.parameters(d, a.page()).stream()
                    .filter(q -> q.name().equals(a.param())).findFirst().orElse(null);
            if (p == null) continue;
            if (p.type() == RecordEditor.Type.CHOICE || p.type() == RecordEditor.Type.SWITCH) {
                // A toggle is a click: cycling sends straight away.
                List<String> choices = p.type() == RecordEditor.Type.SWITCH
                        ? List.of("true", "false") : p.choices();
                // If the current text is not one of the choices, the button starts on the first
                // choice instead of failing.
                String now = p.text();
                addRenderableWidget(CycleButton.<String>builder(c -> p.type() == RecordEditor.Type.SWITCH
                                ? Component.translatable(c.equals("true") ? "hdfv.screen.yes" : "hdfv.screen.no")
                                : DesignScreen.choice(a.page(), p, c))
                        .withValues(choices).withInitialValue(choices.contains(now) ? now : choices.get(0))
                        .displayOnlyValue().create(x, y, 100, 12, Component.empty(),
                                (cycle, value) -> send(edit(RefitShopBlockEntity.Op.SET,
                                        a.page(), a.param(), value, -1, 0, null))));
            } else {
                // A colour row moves its text box 28 px right to make room for a 24 px button that
                // steps to the next palette colour.
                boolean colour = p.type() == RecordEditor.Type.COLOR;
                EditBox box = new EditBox(font, x + (colour ? 28 : 0), y, colour ? 72 : 70, 12, Component.empty());
                // NUMBERS values may hold several numbers, so they get 120 characters where every
                // other type gets 32.
                box.setMaxLength(p.type() == RecordEditor.Type.NUMBERS ? 120 : 32);
                box.setValue(p.text());
                // Shows the start of a value longer than the box instead of its end.
                box.moveCursorToStart(false);
                // As with the scale box, this only stamps the pending edit; nothing is sent from
                // here.
                box.setResponder(text -> {
                    typed = a;
                    typedText = text;
                    typedPart = selected;
                    typedAt = Util.getMillis();
                });
                addRenderableWidget(box);
                if (colour) {
                    // The next colour is worked out once when the widgets are built, from the
                    // value at that time.
                    String next = RecordEditor.nextColor(String.valueOf(p.value()));
                    addRenderableWidget(Button.builder(Component.empty(),
                            press -> send(edit(RefitShopBlockEntity.Op.SET, a.page(), a.param(), next, -1, 0, null)))
                            .bounds(x, y, 24, 12).build());
                }
            }
        }
    }

    private void lampWidgets() {
        // Two rows of seven 30 px buttons at a 31 px pitch fill 216 px, the panel's width,
        // starting at y 186.
        int x = leftPos + PANEL_X, y = topPos + 186, w = 30;
        // Every button carries a tooltip saying what it does.
        Object[][] row1 = {
                {"hdfv.refit_shop.lamp.kit", (Runnable) () -> { send(edit(RefitShopBlockEntity.Op.LAMPS_KIT, "", "", "", -1, 0, null)); lamp = -1; }},
                {"hdfv.refit_shop.lamp.add", (Runnable) () -> { adding = !adding; lamp = -1; rebuildWidgets(); }},
                {"hdfv.refit_shop.lamp.remove", (Runnable) () -> { if (lamp >= 0) { send(edit(RefitShopBlockEntity.Op.LAMP_REMOVE, "", "", "", lamp, 0, null)); lamp = -1; } }},
                {"hdfv.refit_shop.lamp.role", (Runnable) () -> change(l -> new LampSpec(next(l.role(), LampRules.Role.values(), LampRules.Role.PANEL), l.style(), l.face(), l.x(), l.t(), l.across(), l.up(), l.standM(), l.pair(), l.sizeM(), l.lightColor(), l.housingColor(), l.yawDeg(), l.pitchDeg()))},
                {"hdfv.refit_shop.lamp.style", (Runnable) () -> change(l -> new LampSpec(l.role(), next(l.style(), LampSpec.Style.values(), null), l.face(), l.x(), l.t(), l.across(), l.up(), l.standM(), l.pair(), l.sizeM(), l.lightColor(), l.housingColor(), l.yawDeg(), l.pitchDeg()))},
                {"hdfv.refit_shop.lamp.pair", (Runnable) () -> change(l -> new LampSpec(l.role(), l.style(), l.face(), l.x(), l.t(), l.across(), l.up(), l.standM(), !l.pair(), l.sizeM(), l.lightColor(), l.housingColor(), l.yawDeg(), l.pitchDeg()))},
                {"hdfv.refit_shop.lamp.smaller", (Runnable) () -> change(l -> sized(l, 1 / 1.15))},
        };
        // Each entry pairs a translation key with its action; the loop below casts both back out.
        Object[][] row2 = {
                {"hdfv.refit_shop.lamp.larger", (Runnable) () -> change(l -> sized(l, 1.15))},
                {"hdfv.refit_shop.lamp.left", (Runnable) () -> change(l -> aimed(l, 5, 0))},
                {"hdfv.refit_shop.lamp.right", (Runnable) () -> change(l -> aimed(l, -5, 0))},
                {"hdfv.refit_shop.lamp.up", (Runnable) () -> change(l -> aimed(l, 0, 5))},
                {"hdfv.refit_shop.lamp.down", (Runnable) () -> change(l -> aimed(l, 0, -5))},
                {"hdfv.refit_shop.lamp.colour", (Runnable) () -> change(l -> new LampSpec(l.role(), l.style(), l.face(), l.x(), l.t(), l.across(), l.up(), l.standM(), l.pair(), l.sizeM(), l.lightColor().isEmpty() ? RecordEditor.PALETTE.get(0) : RecordEditor.nextColor(l.lightColor()), l.housingColor(), l.yawDeg(), l.pitchDeg()))},
                {"hdfv.refit_shop.lamp.housing", (Runnable) () -> change(l -> new LampSpec(l.role(), l.style(), l.face(), l.x(), l.t(), l.across(), l.up(), l.standM(), l.pair(), l.sizeM(), l.lightColor(), l.housingColor().isEmpty() ? RecordEditor.PALETTE.get(1) : RecordEditor.nextColor(l.housingColor()), l.yawDeg(), l.pitchDeg()))},
        };
        // Each label and tooltip come from the same key, the tooltip with .tip appended.
        for (int r = 0; r < 2; r++) {
            Object[][] row = r == 0 ? row1 : row2;
            for (int i = 0; i < row.length; i++) {
                Runnable run = (Runnable) row[i][1];
                String key = (String) row[i][0];
                Button b = Button.builder(Component.translatable(key), press -> run.run())
                        .bounds(x + i * (w + 1), y + r * 15, w, 14).build();
                b.setTooltip(Tooltip.create(Component.translatable(key + ".tip")));
                // Kit and add can always be pressed; the other buttons only act on a selected lamp
                // or on the template, so they stay inactive until a lamp is selected or adding is
                // on.
                b.active = key.endsWith(".kit") || key.endsWith(".add") || lamp >= 0 || adding;
                addRenderableWidget(b);
            }
        }
    }

    /** The next value in the cycle, skipping what does not apply. */
    private static <E extends Enum<E>> E next(E now, E[] all, E skip) {
        // Wraps past the last constant; if the next one is skip it steps once more, so with skip
        // PANEL the role cycle passes over PANEL, and with null nothing is skipped.
        E n = all[(now.ordinal() + 1) % all.length];
        return n == skip ? all[(n.ordinal() + 1) % all.length] : n;
    }

    /**
     * Size is clamped to 0.02 through 3 m: 0.16 grows to 0.184 with one press of larger, and
     * repeated presses stop at 3.
     */
    private static LampSpec sized(LampSpec l, double by) {
        return new LampSpec(l.role(), l.style(), l.face(), l.x(), l.t(), l.across(), l.up(), l.standM(), l.pair(),
                Math.clamp(l.sizeM() * by, 0.02, 3), l.lightColor(), l.housingColor(), l.yawDeg(), l.pitchDeg());
    }

    /**
     * Yaw and pitch move 5 degrees a press, clamped to plus or minus 60: a yaw of 58 plus 5
     * becomes 60.
     */
    private static LampSpec aimed(LampSpec l, double yaw, double pitch) {
        return new LampSpec(l.role(), l.style(), l.face(), l.x(), l.t(), l.across(), l.up(), l.standM(), l.pair(),
                l.sizeM(), l.lightColor(), l.housingColor(),
                Math.clamp(l.yawDeg() + yaw, -60, 60), Math.clamp(l.pitchDeg() + pitch, -60, 60));
    }

    /** Applies a change to the lamp being placed, or else to the selected one. */
    private void change(Change how) {
        // While adding, only the local template changes and nothing is sent, so the next placement
        // uses it.
        if (adding) { template = how.of(template); return; }
        List<LampSpec> list = lamps();
        // A stale index, left from before the lamp list changed, sends nothing.
        if (lamp < 0 || lamp >= list.size()) return;
        send(edit(RefitShopBlockEntity.Op.LAMP_SET, "", "", "", lamp, 0, how.of(list.get(lamp))));
    }

    /**
     * The function applied to a lamp spec by each lamp button.
     */
    private interface Change {
        LampSpec of(LampSpec lamp);
    }

    private void workWidgets() {
        // Six 35 px buttons at a 36 px pitch along y 212.
        int x = leftPos + PANEL_X, y = topPos + 212;
        Object[][] buttons = {
                {"hdfv.refit_shop.scan", RefitShopBlockEntity.Op.SCAN},
                {"hdfv.refit_shop.door", RefitShopBlockEntity.Op.DOOR},
                {"hdfv.refit_shop.reset", RefitShopBlockEntity.Op.RESET},
                {"hdfv.refit_shop.write", RefitShopBlockEntity.Op.WRITE},
                {"hdfv.refit_shop.start", RefitShopBlockEntity.Op.START},
                {"hdfv.refit_shop.cancel", RefitShopBlockEntity.Op.CANCEL},
        };
        for (int i = 0; i < buttons.length; i++) {
            RefitShopBlockEntity.Op op = (RefitShopBlockEntity.Op) buttons[i][1];
            // WRITE is built with edit() so it carries the selected part id; the other ops are
            // sent through Edit.of without the selection.
            Button b = Button.builder(Component.translatable((String) buttons[i][0]),
                    press -> send(op == RefitShopBlockEntity.Op.WRITE
                            ? edit(RefitShopBlockEntity.Op.WRITE, "", "", "", -1, 0, null)
                            : RefitShopBlockEntity.Edit.of(op)))
                    .bounds(x + i * 36, y, 35, 18).build();
            if (op == RefitShopBlockEntity.Op.WRITE) {
                b.setTooltip(Tooltip.create(Component.translatable("hdfv.refit_shop.write.tip")));
            }
            addRenderableWidget(b);
        }
    }

    // ---- rebuilds ----

    @Override
    protected void containerTick() {
        super.containerTick();
        // Sends a typed value once 600 ms have passed since the last keystroke; typing again
        // restarts that wait.
        if (typed != null && Util.getMillis() - typedAt > 600) {
            // The scale box marks its edit with the param name scale; that text must parse as a
            // double, and if it does not, nothing is sent and the pending edit is still cleared.
            if (typed.param().equals("scale")) {
                try {
                    send(new RefitShopBlockEntity.Edit(RefitShopBlockEntity.Op.SCALE, typedPart, "", "", "", -1,
                            Double.parseDouble(typedText.trim()), null));
                } catch (NumberFormatException ignored) { } // not a number: nothing is sent
            } else {
                // Other fields send their raw text with the page and parameter they were built
                // for, addressed to the part kept in typedPart.
                send(new RefitShopBlockEntity.Edit(RefitShopBlockEntity.Op.SET, typedPart, typed.page(), typed.param(),
                        typedText, -1, 0, null));
            }
            typed = null;
        }
        // A different pending json rebuilds, unless a value is being typed into.
        if (!json().equals(builtFor) && !(getFocused() instanceof EditBox)) {
            // Rebuilding while an EditBox has focus would replace the box being typed into, so
            // that case waits until focus leaves it.
            rebuildWidgets();
        }
    }

    /** A value still being typed goes out before the menu closes. */
    @Override
    public void onClose() {
        // Zeroing the timestamp makes the 600 ms check pass, so containerTick sends any pending
        // edit immediately.
        typedAt = 0;
        containerTick();
        super.onClose();
    }

    // ---- input ----

    private boolean inView(double mx, double my) {
        // The preview is not drawn on WORK, so the view area ignores input there.
        return page != Page.WORK
                && mx >= leftPos + PANEL_X && mx < leftPos + PANEL_X + PANEL_W
                && my >= topPos + PANEL_Y && my < topPos + PANEL_Y + VIEW_H;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Converts the click to part-list coordinates; a click at ly 23 picks row 2 plus the
        // scroll.
        int lx = (int) mx - leftPos - LIST_X, ly = (int) my - topPos - LIST_Y;
        if (lx >= 0 && lx < LIST_W && ly >= 0 && ly < LIST_H) {
            int row = ly / ROW + listScroll;
            List<VehicleBlueprint.Entry> parts = parts();
            if (row < parts.size()) {
                selected = parts.get(row).id();
                lamp = -1;
                paramScroll = 0;
                rebuildWidgets();
            }
            // Any click inside the list is consumed, even below the last part.
            return true;
        }
        // The lamp list overlaps the panel, so it is checked before the preview area.
        if (page == Page.LAMPS && clickLampRow(mx, my)) return true;
        if (inView(mx, my)) {
            // Whether this becomes an orbit or a click is decided by mouseDragged and
            // mouseReleased.
            dragging = true; // orbit, or place a lamp when it turns out not to have dragged
            moved = false;
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    /** A click in the lamp list selects that lamp; clicking the selected one again deselects it. */
    private boolean clickLampRow(double mx, double my) {
        // The lamp list covers four 10 px rows from y 130, which lampLabels draws from y 131.
        int y0 = topPos + 130;
        if (mx < leftPos + PANEL_X || mx >= leftPos + PANEL_X + PANEL_W || my < y0 || my >= y0 + 40) return false;
        int i = (int) ((my - y0) / 10) + lampScroll;
        if (i < lamps().size()) {
            // Selecting a lamp ends adding, so lamp buttons then act on the selected lamp and not
            // the template.
            lamp = i == lamp ? -1 : i;
            adding = false;
            rebuildWidgets();
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // A press in the view that never moved counts as a click, and only the lamp page uses it
        // to place a lamp.
        if (dragging && !moved && page == Page.LAMPS) placeLamp(mx, my);
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            // Movement above half a pixel in total counts as a drag and cancels the click, so
            // slight jitter still places a lamp.
            if (Math.abs(dx) + Math.abs(dy) > 0.5) moved = true;
            preview.drag(dx, dy);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    /**
     * Scrolling goes to the first area under the pointer: preview zoom, part list, lamp list, then
     * parameter rows.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (inView(mx, my)) {
            preview.zoom(sy);
            return true;
        }
        int lx = (int) mx - leftPos - LIST_X, ly = (int) my - topPos - LIST_Y;
        if (lx >= 0 && lx < LIST_W && ly >= 0 && ly < LIST_H) {
            // One row per notch; with 7 parts and 4 visible rows the scroll stays between 0 and 3.
            listScroll = Math.clamp(listScroll - (int) Math.signum(sy), 0,
                    Math.max(0, parts().size() - LIST_H / ROW));
            return true;
        }
        if (page == Page.LAMPS && mx >= leftPos + PANEL_X && my >= topPos + 130 && my < topPos + 130 + 40) {
            lampScroll = Math.clamp(lampScroll - (int) Math.signum(sy), 0,
                    Math.max(0, lamps().size() - 40 / 10));
            return true;
        }
        if (page.category != null && mx >= leftPos + PANEL_X && my >= topPos + paramTop()) {
            // Only the lower bound is applied here; the rebuild's paramWidgets clamps the upper
            // bound.
            paramScroll = Math.max(0, paramScroll - (int) Math.signum(sy));
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /** A click on a body in the preview: while adding it places a new lamp from the template,
     * otherwise it moves the selected lamp there. */
    private void placeLamp(double mx, double my) {
        // Asks the preview which part is under the pointer and where on it, in that part's local
        // coordinates.
        VehiclePreview.Hit hit = preview.pick(mx, my, leftPos + PANEL_X, topPos + PANEL_Y, PANEL_W, VIEW_H);
        if (hit == null || !(hit.design() instanceof BodyDesign b)) {
            status = Component.translatable("hdfv.refit_shop.lamp.not_body");
            return;
        }
        // Clicking another body selects it first, and the lamp index is then worked out against
        // that body.
        if (!hit.id().equals(selected)) {
            selected = hit.id();
            lamp = -1;
            rebuildWidgets();
        }
        // LampLayout.placeAt fits the template or the selected lamp to the clicked point on the
        // body's surface.
        BodySurface s = new BodySurface(b.shape());
        if (adding) {
            send(edit(RefitShopBlockEntity.Op.LAMP_ADD, "", "", "", -1, 0,
                    LampLayout.placeAt(b, s, hit.local(), template)));
            // The index is the current lamp count, taken before the added lamp appears in the
            // body's list.
            lamp = Refit.lamps(b).size(); // the new one, once the server has added it
            adding = false;
            rebuildWidgets();
        } else if (lamp >= 0 && lamp < Refit.lamps(b).size()) {
            send(edit(RefitShopBlockEntity.Op.LAMP_SET, "", "", "", lamp, 0,
                    LampLayout.placeAt(b, s, hit.local(), Refit.lamps(b).get(lamp))));
        }
    }

    // ---- rendering ----

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Draws the panel and slot backgrounds, then a 1 px grey border around a dark fill for the
        // part list and the right panel.
        MaterialScreens.panel(g, leftPos, topPos, imageWidth, imageHeight);
        for (Slot s : menu.slots) MaterialScreens.slot(g, leftPos + s.x, topPos + s.y);
        g.fill(leftPos + LIST_X - 1, topPos + LIST_Y - 1,
                leftPos + LIST_X + LIST_W + 1, topPos + LIST_Y + LIST_H + 1, 0xFF8B8B8B);
        g.fill(leftPos + LIST_X, topPos + LIST_Y,
                leftPos + LIST_X + LIST_W, topPos + LIST_Y + LIST_H, 0xFF2B2B2B);
        // The panel box depends on the page: WORK spans y 18 to 207, LAMPS 116 to 183, and the
        // parameter pages 116 to 232.
        int top = page == Page.WORK ? 18 : 116;
        int bottom = page == Page.WORK ? 18 + 189 : page == Page.LAMPS ? 18 + 165 : 232;
        g.fill(leftPos + PANEL_X - 1, topPos + top - 1,
                leftPos + PANEL_X + PANEL_W + 1, topPos + bottom + 1, 0xFF8B8B8B);
        g.fill(leftPos + PANEL_X, topPos + top,
                leftPos + PANEL_X + PANEL_W, topPos + bottom, 0xFF2B2B2B);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The preview, swatches and refusal banner are drawn after super.render so they sit over
        // the widgets, and tooltips come last so they sit over everything.
        super.render(g, mouseX, mouseY, partialTick);
        if (page != Page.WORK) {
            // outside the lamp page a selected non-body part is passed on to the preview
            preview.render(g, font, leftPos + PANEL_X, topPos + PANEL_Y, PANEL_W, VIEW_H,
                    json(), page != Page.LAMPS && !(design() instanceof BodyDesign) ? selected : "");
        }
        if (page.category != null) swatches(g);
        refusal(g);
        renderTooltip(g, mouseX, mouseY);
    }

    /** Colour parameters show their current value as a swatch beside the value field. */
    private void swatches(GuiGraphics g) {
        // Walks the visible rows the same way paramWidgets does, so each swatch lands on its
        // colour button.
        PartDesign d = design();
        if (d == null) return;
        List<Refit.Adjustable> list = adjustables();
        int y = topPos + paramTop();
        for (int i = paramScroll; i < list.size() && i < paramScroll + paramRows(); i++, y += PARAM_ROW) {
            Refit.Adjustable a = list.get(i);
            Object v = Designs.parameters(d, a.page()).stream().filter(q -> q.name().equals(a.param()))
                    .map(RecordEditor.Parameter::value).findFirst().orElse(null);
            // Only string values accepted by isColor get a swatch, an 18 by 8 px fill inside the
            // 24 px button.
            if (v instanceof String c && RecordEditor.isColor(c, false)) {
                int x = leftPos + PANEL_X + 108;
                g.fill(x + 3, y + 2, x + 21, y + 10, RecordEditor.argb(c));
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel corner, because AbstractContainerScreen
        // shifts drawing by leftPos and topPos before calling renderLabels.
        g.drawString(font, title, 8, 6, TEXT, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT, false);

        String[] slots = {"hdfv.refit_shop.slot.blanks", "hdfv.refit_shop.slot.vehicle"};
        for (int i = 0; i < slots.length; i++) {
            // Slot labels sit at y 35 and 57, beside the two slots.
            g.drawString(font, Component.translatable(slots[i]), 30, 30 + i * 22 + 5, TEXT, false);
        }

        // The list: the vehicle's own parts, one click to select.
        g.drawString(font, Component.translatable("hdfv.refit_shop.parts"),
                LIST_X, LIST_Y - 10, TEXT, false);
        List<VehicleBlueprint.Entry> parts = parts();
        // A row is drawn only if it fits inside the box, which with 10 px rows starting at 101
        // gives four rows.
        for (int i = listScroll, y = LIST_Y + 1; i < parts.size()
                && y + ROW <= LIST_Y + LIST_H; i++, y += ROW) {
            VehicleBlueprint.Entry e = parts.get(i);
            boolean on = e.id().equals(selected);
            if (on) g.fill(LIST_X, y - 1, LIST_X + LIST_W, y + ROW - 1, 0xFF3F5F7F);
            // Each row shows the part id and the design name, trimmed to fit the list.
            g.drawString(font, font.plainSubstrByWidth(e.id() + "  " + e.design().name(), LIST_W - 4),
                    LIST_X + 2, y, on ? 0xFFFFFFFF : GREY, false);
        }
        if (parts.isEmpty()) {
            g.drawString(font, Component.translatable("hdfv.refit_shop.no_parts"),
                    LIST_X + 2, LIST_Y + 2, 0xFF808080, false);
        }

        // Each page draws its own labels, matching the widgets init chose.
        switch (page) {
            case LAMPS -> lampLabels(g);
            case WORK -> workLabels(g);
            default -> paramLabels(g);
        }
    }

    private void paramLabels(GuiGraphics g) {
        // Labels the scale row that paramWidgets adds on SIZE.
        if (page == Page.SIZE) {
            g.drawString(font, Component.translatable("hdfv.refit_shop.scale"),
                    PANEL_X + 2, PARAM_Y + 2, AMBER, false);
        }
        PartDesign d = design();
        if (d == null) return;
        List<Refit.Adjustable> list = adjustables();
        // Labels sit 2 px below their widget rows and are trimmed to 104 px so they end before the
        // widgets at 108.
        int y = paramTop() + 2;
        for (int i = paramScroll; i < list.size() && i < paramScroll + paramRows(); i++, y += PARAM_ROW) {
            Refit.Adjustable a = list.get(i);
            Component name = DesignScreen.label(a.page(), a.param());
            // Numbered subpart pages prefix the label with their number.
            String prefix = a.page().matches("[a-z]+\\d+")
                    ? a.page().replaceAll("\\D", "") + ": " : "";
            RecordEditor.Parameter p = Designs.parameters(d, a.page()).stream()
                    .filter(q -> q.name().equals(a.param())).findFirst().orElse(null);
            String unit = p == null || p.unit().isEmpty() ? "" : " (" + p.unit() + ")";
            g.drawString(font, font.plainSubstrByWidth(prefix + name.getString() + unit, 104),
                    PANEL_X + 2, y, LIGHT, false);
        }
        // When rows are hidden, shows the visible range and total: 10 adjustables scrolled by 3
        // with 7 rows gives 4, 10 and 10.
        if (list.size() > paramRows()) {
            g.drawString(font, Component.translatable("hdfv.paint_booth.more",
                            paramScroll + 1, Math.min(list.size(), paramScroll + paramRows()), list.size()),
                    PANEL_X + 2, paramTop() + paramRows() * PARAM_ROW + 2, 0xFF808080, false);
        }
    }

    /** The server's refusal, in red, for 100 ticks after it was given. */
    private void refusal(GuiGraphics g) {
        // The refusal is read from the block entity's report, as a json text component under
        // Refused, with the game time it was given under RefusedAt.
        RefitShopBlockEntity be = shop();
        if (be == null || minecraft == null || minecraft.level == null || !be.report().contains("Refused")) return;
        // Compares against game time, so the banner clears after 100 ticks even if the report
        // keeps the entry.
        if (minecraft.level.getGameTime() - be.report().getLong("RefusedAt") > 100) return;
        Component why;
        try {
            why = Component.Serializer.fromJson(be.report().getString("Refused"),
                    minecraft.level.registryAccess());
        } catch (RuntimeException e) {
            return;
        }
        // Text that fails to parse, or parses to null, draws nothing.
        if (why == null) return;
        List<FormattedCharSequence> lines = font.split(why, PANEL_W - 6);
        // At most two wrapped lines are shown, and the box rises to fit them: one line on a
        // parameter page starts at 114 − 10 − 2 = 102, ending just above the parameter rows.
        int x = leftPos + PANEL_X, y = topPos + (page == Page.WORK ? 196 : PARAM_Y - 4) - 10 * Math.min(lines.size(), 2) - 2;
        g.fill(x, y, x + PANEL_W, y + 10 * Math.min(lines.size(), 2) + 2, 0xD0300808);
        for (int i = 0; i < lines.size() && i < 2; i++) {
            g.drawString(font, lines.get(i), x + 3, y + 2 + 10 * i, RED, false);
        }
    }

    private void lampLabels(GuiGraphics g) {
        // The hint follows the click mode: adding names the template's role, a selected lamp says
        // a click moves it, and otherwise it asks for a pick.
        Component hint = adding
                ? Component.translatable("hdfv.refit_shop.lamp.click_to_add",
                Component.translatable("hdfv.lamp.role." + template.role().name().toLowerCase(Locale.ROOT)))
                : lamp >= 0 ? Component.translatable("hdfv.refit_shop.lamp.click_to_move")
                : Component.translatable("hdfv.refit_shop.lamp.pick");
        g.drawString(font, font.plainSubstrByWidth(status.getString().isEmpty()
                        ? hint.getString() : status.getString(), PANEL_W - 4),
                PANEL_X + 2, PARAM_Y, AMBER, false);
        List<LampSpec> list = lamps();
        PartDesign d = design();
        // A note is shown when the body has lamps but its settings say it does not use its own
        // lamps.
        if (d instanceof BodyDesign b && !b.settings().ownLamps() && !list.isEmpty()) {
            g.drawString(font, Component.translatable("hdfv.refit_shop.lamp.kit_lamps"),
                    PANEL_X + 110, 172, GREY, false);
        }
        if (d instanceof BodyDesign && list.isEmpty()) {
            g.drawString(font, Component.translatable("hdfv.refit_shop.lamp.none"),
                    PANEL_X + 2, 131, GREY, false);
        }
        // The scroll is clamped here every frame, so a shrinking lamp list cannot leave it past
        // the end; with 6 lamps it stays between 0 and 2.
        lampScroll = Math.clamp(lampScroll, 0, Math.max(0, list.size() - 4));
        for (int i = lampScroll, y = 131; i < list.size() && i < lampScroll + 4; i++, y += 10) {
            LampSpec l = list.get(i);
            boolean on = i == lamp;
            if (on) g.fill(PANEL_X, y - 1, PANEL_X + PANEL_W, y + 9, 0xFF3F5F7F);
            // Side lamps show their x position; lamps on other faces show the face name.
            String where = l.face() == LampSpec.Face.SIDE ? String.format(Locale.ROOT, "x %.2f", l.x())
                    : Component.translatable("hdfv.refit_shop.lamp.face."
                    + l.face().name().toLowerCase(Locale.ROOT)).getString();
            // Each row reads number, role, style, size in metres, ×2 for a pair, and position,
            // trimmed to the panel width.
            String line = String.format(Locale.ROOT, "%d  %s  %s  %.2f m%s  %s",
                    i + 1, Component.translatable("hdfv.lamp.role."
                            + l.role().name().toLowerCase(Locale.ROOT)).getString(),
                    Component.translatable("hdfv.lamp.style."
                            + l.style().name().toLowerCase(Locale.ROOT)).getString(),
                    l.sizeM(), l.pair() ? "  ×2" : "", where);
            g.drawString(font, font.plainSubstrByWidth(line, PANEL_W - 4), PANEL_X + 2, y, on ? 0xFFFFFFFF : GREY, false);
        }
        // LampSpec.count gives the lamps a spec stands for, so pairs weigh more in the total shown
        // against 32.
        int count = list.stream().mapToInt(LampSpec::count).sum();
        g.drawString(font, Component.translatable("hdfv.refit_shop.lamp.count", count, 32),
                PANEL_X + 2, 172, 0xFF808080, false);
    }

    /**
     * Builds the report text as parallel lists of lines and colours, adding to both together so
     * index i of one matches the other; needs are kept apart because they are drawn last and may
     * be cut short.
     */
    private void workLabels(GuiGraphics g) {
        RefitShopBlockEntity be = shop();
        CompoundTag r = be == null ? new CompoundTag() : be.report();
        List<Component> lines = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        if (r.contains("Vehicle")) {
            lines.add(Component.translatable("hdfv.refit_shop.vehicle",
                    r.getString("Vehicle"), fmt(r.getDouble("Scale"))));
            colours.add(LIGHT);
        }
        for (Component problem : RefitShopBlockEntity.problems(r)) {
            lines.add(problem);
            colours.add(RED);
        }

        // A missing Job compound reads as empty, so Hours is 0 and the job section is skipped.
        CompoundTag j = r.getCompound("Job");
        List<Component> needs = new ArrayList<>();
        if (j.getDouble("Hours") > 0) {
            if (!j.getString("Rebuilt").isEmpty()) {
                lines.add(Component.translatable("hdfv.refit_shop.job.rebuilt", j.getString("Rebuilt")));
                colours.add(LIGHT);
            }
            if (!j.getString("Adjusted").isEmpty()) {
                lines.add(Component.translatable("hdfv.refit_shop.job.adjusted", j.getString("Adjusted")));
                colours.add(LIGHT);
            }
            // Converts at 1000 ticks an hour and 20 ticks a second: 3 hours gives 3000 / 20 / 60 =
            // 2.5 minutes.
            double minutes = j.getDouble("Hours") * 1000 / 20 / 60;
            lines.add(Component.translatable("hdfv.refit_shop.job.time",
                    fmt(j.getDouble("Hours")), fmt(minutes), fmt(j.getDouble("KWh"))));
            colours.add(LIGHT);
            // Each need is a json text component; one that fails to parse is left out.
            for (Tag t : j.getList("Needs", Tag.TAG_STRING)) {
                try {
                    Component c = Component.Serializer.fromJson(t.getAsString(),
                            minecraft.level.registryAccess());
                    if (c != null) needs.add(Component.literal("• ").append(c));
                } catch (RuntimeException ignored) { }
            }
            // What the job hands back.
            if (j.getInt("Back") > 0 || !j.getString("Refund").isEmpty() || j.getInt("LampsBack") > 0) {
                needs.add(Component.translatable("hdfv.refit_shop.job.back",
                        j.getInt("Back"), j.getString("Refund"), j.getInt("LampsBack")));
            }
        } else if (be != null && !be.pendingJson().isEmpty()) {
            lines.add(Component.translatable("hdfv.refit_shop.nothing"));
            colours.add(GREY);
        }

        // Mass, length and downforce before and after the work.
        CompoundTag f = r.getCompound("Figures");
        // The six figures are shown only when the before-mass is present.
        if (f.contains("Mass0")) {
            lines.add(Component.translatable("hdfv.refit_shop.figures",
                    fmt(f.getDouble("Mass0")), fmt(f.getDouble("Mass1")),
                    fmt(f.getDouble("Length0")), fmt(f.getDouble("Length1")),
                    fmt(f.getDouble("Downforce0")), fmt(f.getDouble("Downforce1"))));
            colours.add(0xFF9FD7FF);
        }

        if (menu.working()) {
            // Progress is kept in thousandths, so 537 shows as 53.7, in red while the job waits
            // for power.
            lines.add(Component.translatable(menu.starved()
                            ? "hdfv.refit_shop.waiting_power" : "hdfv.refit_shop.working",
                    String.format(Locale.ROOT, "%.1f", menu.permille() / 10.0)));
            colours.add(menu.starved() ? RED : AMBER);
        }
        lines.add(Component.translatable("hdfv.refit_shop.energy", menu.energy()));
        colours.add(GREY);
        if (r.contains("Message")) {
            try {
                Component m = Component.Serializer.fromJson(r.getString("Message"),
                        minecraft.level.registryAccess());
                if (m != null) {
                    lines.add(m);
                    colours.add(GREEN);
                }
            } catch (RuntimeException ignored) { }
        }

        // Lines stop once y passes 200, leaving the rest of the panel for the work buttons.
        int y = PANEL_Y + 3, bottom = 200;
        for (int i = 0; i < lines.size(); i++) {
            for (FormattedCharSequence part : font.split(lines.get(i), PANEL_W - 6)) {
                if (y > bottom) break;
                g.drawString(font, part, PANEL_X + 3, y, colours.get(i), false);
                y += 10;
            }
        }
        for (int i = 0; i < needs.size(); i++) {
            List<FormattedCharSequence> parts = font.split(needs.get(i), PANEL_W - 6);
            // A need is drawn only if it fits; the last may end up to 10 px lower than the others,
            // since no more line is needed after it. Otherwise a line reports how many are left:
            // at y 190 a two-line need that is not the last would reach 210, so the count is drawn
            // at 190 instead.
            if (y + 10 * parts.size() > bottom + 10 || i < needs.size() - 1
                    && y + 10 * parts.size() > bottom) {
                g.drawString(font, Component.translatable("hdfv.refit_shop.more_needs",
                        needs.size() - i), PANEL_X + 3, y, GREY, false);
                break;
            }
            for (FormattedCharSequence part : parts) {
                g.drawString(font, part, PANEL_X + 3, y, GREY, false);
                y += 10;
            }
        }
    }

    /**
     * Small values keep two decimals and larger ones none: 3.14159 gives 3.14 and 123.6 gives 124.
     */
    private static String fmt(double v) {
        return String.format(Locale.ROOT, Math.abs(v) < 10 ? "%.2f" : "%.0f", v);
    }

    // ---- dev hooks: drive the screen's state without the mouse ----

    void devPage(Page p) {
        // Sets the page without a tab press, resetting the scroll and rebuilding just as the tab
        // buttons do.
        page = p;
        paramScroll = 0;
        rebuildWidgets();
    }

    void devSelect(String part) {
        // The id is not checked here; the rebuild falls back to the first listed part if it is not
        // among this page's parts.
        selected = part;
        lamp = -1;
        rebuildWidgets();
    }

    void devSet(String pg, String param, String text) {
        // Sends a parameter edit straight away, without the typing delay.
        send(edit(RefitShopBlockEntity.Op.SET, pg, param, text, -1, 0, null));
    }

    void devScale(double s) {
        send(edit(RefitShopBlockEntity.Op.SCALE, "", "", "", -1, s, null));
    }

    void devAction(RefitShopBlockEntity.Op op) {
        // Sends the same edits as the matching work buttons, with WRITE carrying the selection.
        send(op == RefitShopBlockEntity.Op.WRITE
                ? edit(RefitShopBlockEntity.Op.WRITE, "", "", "", -1, 0, null)
                : RefitShopBlockEntity.Edit.of(op));
    }

    void devView(float yaw, float pitch) {
        preview.drag(0, 0);
        preview.devView(yaw, pitch);
    }

    void devScroll(int rows) {
        // Negative counts become 0; the rebuild clamps the upper end.
        paramScroll = Math.max(0, rows);
        rebuildWidgets();
    }

    /** Place one lamp the way the add button and a click do: template, then a click on the body. */
    void devLamp(LampRules.Role role, LampSpec.Style style, boolean pair, double size,
                 double fx, double fy) {
        // fx and fy are fractions of the preview box, so 0.5 and 0.5 click its centre.
        page = Page.LAMPS;
        // The template is fixed on the front face with the given role, style, pairing and size,
        // with no colours or aim.
        template = new LampSpec(role, style, LampSpec.Face.FRONT, 0, 0, 0, 0.5, 0, pair, size, "", "", 0, 0);
        adding = true;
        // placeLamp clears adding again once a body is hit.
        placeLamp(leftPos + PANEL_X + fx * PANEL_W, topPos + PANEL_Y + fy * VIEW_H);
    }

    void devLampKit() {
        // Same edit as the kit button, without resetting the lamp selection.
        send(edit(RefitShopBlockEntity.Op.LAMPS_KIT, "", "", "", -1, 0, null));
    }
}
