/*
 * Client screen that builds a machine's setting rows and readouts from the NBT its block entity
 * shows, and rebuilds its buttons whenever the row layout derived from that NBT changes. The row
 * list is recomputed from view() on every use. init() builds buttons for it and stores a layout
 * string; containerTick() compares a fresh string and calls rebuildWidgets() on any difference,
 * otherwise it only refreshes switch texts. Clicks look their row up again and send the row's key
 * and chosen value through PetroleumNetwork with the menu's block position. renderLabels paints
 * state, row labels and values, then the two readout columns; the page field picks what column and
 * unit machines show.
 */
package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.hdfv.neoforge.fluid.HdfvFluidRegistry;
import dev.mcmod.hdfv.neoforge.fuel.FuelDispenserBlockEntity;
import dev.mcmod.hdfv.neoforge.petroleum.Configurable;
import dev.mcmod.hdfv.neoforge.petroleum.HdfvPetroleum;
import dev.mcmod.hdfv.neoforge.petroleum.HdfvRefinery;
import dev.mcmod.hdfv.neoforge.petroleum.PetroleumMenu;
import dev.mcmod.hdfv.neoforge.petroleum.PetroleumNetwork;
import dev.mcmod.hdfv.neoforge.petroleum.WellheadBlockEntity;
import dev.mcmod.hdfv.petroleum.Oilwell;
import dev.mcmod.hdfv.petroleum.Refining;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Operation screen for the oil-industry machines: a stack of setting rows, each with a
 * {@code <} / {@code >} pair, a switch or preset buttons, then the machine's readouts laid out
 * in two columns below them. The refinery column and units split their rows over three pages
 * named by the tabs along the top. Every widget sends its value through {@link PetroleumNetwork};
 * the layout follows whatever the block entity's shown NBT reports.
 */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PetroleumScreen extends AbstractContainerScreen<PetroleumMenu> {
    /**
     * Registers the constructor as the factory for the petroleum menu type; the class annotation
     * subscribes this on the mod bus on the client side only.
     */
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(HdfvPetroleum.MENU.get(), PetroleumScreen::new);
    }

    /**
     * ROW is the vertical pitch of setting rows in pixels and ROWS_Y the panel-relative y of the
     * first row's text; init places each row's buttons 2 px above that text.
     */
    private static final int ROW = 13, ROWS_Y = 30;
    /**
     * ARGB colours for plain text and for state text that renderLabels judges good or bad.
     */
    private static final int TEXT = 0xFF404040, GOOD = 0xFF2F7F3F, BAD = 0xFF8F2F2F;

    // --- pages of the refinery screens, one tab each along the top.
    private static final List<String> PAGES = List.of("process", "yields", "outlets");
    /**
     * The catalytic cracker's riser temperature presets, named by the product they favour.
     */
    private static final Map<String, Double> FCC_PRESETS =
            Map.of("diesel", 500.0, "gasoline", 540.0, "olefins", 560.0);
    /**
     * Index into PAGES, only consulted when paged(); init never resets it, so it survives
     * rebuildWidgets and starts at 0.
     */
    private int page;

    /**
     * One row of a machine's configuration stack: the label, the current-value text, and the
     * values its `<` / `>` buttons send — or a single switch ({@code toggle}), or a row of values
     * to click directly ({@code presets} != null, each button labelled with the preset's name).
     * An inactive switch is greyed out. {@code extra} is text painted to the right of the value
     * (an outlet's litres).
     */
    private record Row(Component label, Component value, String key, double less, double more,
                       boolean toggle, boolean active, String extra,
                       List<Map.Entry<String, Double>> presets) {
        /**
         * A plain `<` / `>` row: no switch, no presets, no extra text, always active.
         */
        static Row step(Component label, Component value, String key, double less, double more) {
            return new Row(label, value, key, less, more, false, true, null, null);
        }
    }

    /**
     * One readout line: a label and its figure, the figure right-aligned in its column.
     */
    private record Line(Component text, String figure) {
    }

    /**
     * The row layout the widgets were built for, as text; a change rebuilds them.
     */
    private String layout = "";
    /**
     * The on/off buttons of the current rows, in row order; their messages follow the shown state.
     */
    private final List<Button> toggles = new ArrayList<>();

    /**
     * Width is fixed by PetroleumMenu.WIDTH, height comes from the menu; the inventory label sits
     * 11 px above menu.playerTop and is only drawn when playerTop is not negative.
     */
    public PetroleumScreen(PetroleumMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = PetroleumMenu.WIDTH;
        imageHeight = menu.height;
        inventoryLabelX = 48;
        inventoryLabelY = menu.playerTop - 11;
    }

    /**
     * Flips straight to a page on the paged screens.
     */
    public void devPage(int p) {
        // Non-paged screens and out-of-range indices ignore the request; rebuildWidgets re-runs
        // init so the tabs and rows follow the new page.
        if (paged() && p >= 0 && p < PAGES.size()) {
            page = p;
            rebuildWidgets();
        }
    }

    /**
     * X of a row's `<` button; the outlets page moves it left to widen the value field.
     */
    private int lessX() {
        // Worked values: on the outlets page lessX is 52, valueW 112 and moreX 52 + 12 + 112 =
        // 176; on every other page they are 82, 80 and 174.
        return paged() && page == 2 ? 52 : 82;
    }

    private int valueW() {
        return paged() && page == 2 ? 112 : 80;
    }

    private int moreX() {
        // The value field sits between the 12-px-wide `<` button and the `>` button.
        return lessX() + 12 + valueW();
    }

    /**
     * Where a row's extra text (the outlet litres) paints.
     */
    private int extraX() {
        // 18 px past the `>` button's left edge, so 6 px clear of its right edge; 194 on the
        // outlets page.
        return moreX() + 18;
    }

    private boolean paged() {
        // Only column and unit kinds have pages and tabs; every other kind ignores page.
        return menu.kind == PetroleumMenu.Kind.COLUMN || menu.kind == PetroleumMenu.Kind.UNIT;
    }

    /**
     * The machine's shown NBT (empty when there is no level or no configurable block entity).
     */
    private CompoundTag view() {
        // With no level, or a block entity that is not Configurable, the empty tag makes rows()
        // and lines() return nothing, so only the title and state area remain.
        return minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(menu.pos) instanceof Configurable c
                ? c.shown() : new CompoundTag();
    }

    @Override
    protected void init() {
        // super.init() sets leftPos and topPos, which every bounds call below depends on.
        super.init();
        // Cleared so it holds only this pass's switches, in row order, as containerTick expects.
        toggles.clear();
        if (paged()) {
            // Page tabs along the top edge.
            for (int i = 0; i < PAGES.size(); i++) {
                // Tabs are right-aligned in 44-px steps: with three pages the last tab starts at
                // imageWidth - 52 and ends 10 px from the right edge, the first starts at
                // imageWidth - 140.
                final int p = i;
                Button b = Button.builder(Component.translatable("hdfv.gui.page." + PAGES.get(i)),
                                button -> {
                                    page = p;
                                    rebuildWidgets();
                                })
                        .bounds(leftPos + imageWidth - 8 - (PAGES.size() - i) * 44, topPos + 3,
                                42, 12)
                        .build();
                // The current page's tab is disabled, which marks it as selected.
                b.active = page != i;
                addRenderableWidget(b);
            }
        }
        // The layout recorded here is what containerTick compares against to decide on a rebuild.
        var rows = rows(view());
        layout = layoutOf(rows);
        for (int i = 0; i < rows.size(); i++) {
            var r = rows.get(i);
            // Buttons sit 2 px above the row's text y (ROWS_Y + i * ROW) used in renderLabels.
            int y = topPos + ROWS_Y + i * ROW - 2;
            // Only the index is captured; click() fetches the row again at click time, so the sent
            // value comes from the freshest view rather than the one the buttons were built from.
            final int at = i;
            if (r.presets() != null) {
                // The presets share the span from lessX to the right edge of `>`: on a normal page
                // 174 + 12 - 82 = 104, so three presets get 34 px each, drawn 32 wide with a 2 px
                // gap.
                int w = (moreX() + 12 - lessX()) / r.presets().size();
                for (int k = 0; k < r.presets().size(); k++) {
                    var e = r.presets().get(k);
                    // Preset buttons send their fixed value under the row's key directly, without
                    // going through click().
                    addRenderableWidget(Button.builder(
                                    Component.translatable("hdfv.gui.preset." + e.getKey()),
                                    button -> send(r.key(), e.getValue()))
                            .bounds(leftPos + lessX() + k * w, y, w - 2, 12).build());
                }
            } else if (r.toggle()) {
                // An on/off switch spans the whole button run and sends the opposite of its state.
                Button b = Button.builder(r.value(), button -> click(at, true))
                        .bounds(leftPos + lessX(), y, moreX() + 12 - lessX(), 12).build();
                // A disabled switch still renders and keeps its place in toggles.
                b.active = r.active();
                toggles.add(b);
                addRenderableWidget(b);
            } else {
                // `<` sends the row's less value, `>` its more value.
                addRenderableWidget(Button.builder(Component.literal("<"), button -> click(at, false))
                        .bounds(leftPos + lessX(), y, 12, 12).build());
                addRenderableWidget(Button.builder(Component.literal(">"), button -> click(at, true))
                        .bounds(leftPos + moreX(), y, 12, 12).build());
            }
        }
    }

    /** Which page, which rows and which switches show — what {@link #init()} laid the widgets out for. */
    private String layoutOf(List<Row> rows) {
        // Only page, keys, switch marks and active marks go in, e.g.
        // "0:running!;throughput;...;vacuum!-;", so a changed value alone never triggers a
        // rebuild, while a switch turning inactive does.
        StringBuilder s = new StringBuilder(page + ":");
        for (Row r : rows) s.append(r.key()).append(r.toggle() ? "!" : "").append(r.active() ? "" : "-").append(';');
        return s.toString();
    }

    private void click(int row, boolean more) {
        var rows = rows(view());
        // If the view has shrunk since the buttons were built (for example it became empty), the
        // click is dropped.
        if (row >= rows.size()) return;
        var r = rows.get(row);
        // For switch rows less and more are equal, so either flag sends the opposite of the
        // current state.
        send(r.key(), more ? r.more() : r.less());
    }

    private void send(String key, double value) {
        PetroleumNetwork.send(menu.pos, key, value);
    }

    /**
     * Rebuilds the widgets when the row layout changed, and otherwise only updates the switch
     * texts (their rows never move).
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        var rows = rows(view());
        if (!layoutOf(rows).equals(layout)) {
            rebuildWidgets();
            return;
        }
        // t walks the toggle buttons alongside the switch rows; the size check keeps it within the
        // buttons built, should the counts differ.
        int t = 0;
        for (var r : rows) {
            if (r.toggle() && t < toggles.size()) toggles.get(t++).setMessage(r.value());
        }
    }

    // -- shared formatting.

    private static Component setting(String key) {
        // Labels resolve through the setting translation key built from the row key.
        return Component.translatable("hdfv.gui.setting." + key);
    }

    private static Component onOff(boolean on) {
        return Component.translatable(on ? "hdfv.gui.on" : "hdfv.gui.off");
    }

    private static String f0(double v) {
        // Locale.ROOT keeps the decimal format independent of the client locale; 0.6 * 100 formats
        // as "60".
        return String.format(Locale.ROOT, "%.0f", v);
    }

    private static String f1(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * On/off row: the switch shows the current state, and both clicks send the opposite.
     */
    private static Row toggle(String key, boolean on, boolean active) {
        // An on switch sends 0.0, an off switch 1.0, whichever button path calls it.
        return new Row(setting(key), onOff(on), key,
                on ? 0.0 : 1.0, on ? 0.0 : 1.0, true, active, null, null);
    }

    private static Row stepped(String key, double now, double step, double min, double max, Component value) {
        // Worked example: throughput 0.95 with step 0.1 in 0.2..1.0 gives less 0.85 and more
        // clamp(1.05) = 1.0; at a bound the click just resends that bound.
        return Row.step(setting(key), value, key, clamp(now - step, min, max), clamp(now + step, min, max));
    }

    private static Row indexed(String key, int now, int count, Component value) {
        // Index steps stop at the ends: now 0 of 5 gives less 0 and more 1, now 4 gives less 3 and
        // more 4.
        return Row.step(setting(key), value, key, Math.max(now - 1, 0), Math.min(now + 1, count - 1));
    }

    private static Component degrees(double c) {
        return Component.translatable("hdfv.gui.celsius", f0(c));
    }

    /**
     * A product id's name: item products by their item, everything else by its fluid.
     */
    static Component product(String id) {
        // An empty id shows the route "none" text; Refining.item decides whether the name comes
        // from the item or the fluid.
        if (id.isEmpty()) return Component.translatable("hdfv.gui.route.none");
        return Refining.item(id)
                ? new ItemStack(HdfvRefinery.product(id)).getHoverName()
                : new FluidStack(HdfvFluidRegistry.fluid(id), 1).getHoverName();
    }

    /**
     * A fluid id's name — the readouts' counterpart of {@link #product}, "empty" for none.
     */
    private static Component fluidOf(String id) {
        // Same as product except that an empty id reads as the empty-fluid text instead of "none".
        return id.isEmpty() ? Component.translatable("hdfv.fluid.empty") : product(id);
    }

    // -- the rows each machine offers (none while the view is empty).

    private List<Row> rows(CompoundTag v) {
        List<Row> rows = new ArrayList<>();
        // An empty view yields no rows, which also leaves the layout as just the page prefix.
        if (v.isEmpty()) return rows;
        switch (menu.kind) {
            case COLUMN, UNIT -> {
                // The yields page (1) adds no rows; it shows readouts only.
                if (page == 0) { // process: running, throughput and the unit's own settings.
                    rows.add(toggle("running", v.getBoolean("Running"), true));
                    double tp = v.getDouble("Throughput");
                    // Throughput is a fraction shown as a percentage, e.g. 0.6 becomes "60 %".
                    rows.add(stepped("throughput", tp, 0.1, 0.2, 1.0, Component.literal(f0(tp * 100) + " %")));
                    if (menu.kind == PetroleumMenu.Kind.COLUMN) {
                        // Each cut point steps by 5 degrees within its own range, for example
                        // naphtha from 150 to 200.
                        rows.add(stepped("naphtha", v.getDouble("Naphtha"), 5, 150, 200, degrees(v.getDouble("Naphtha"))));
                        rows.add(stepped("kerosene", v.getDouble("Kerosene"), 5, 220, 270, degrees(v.getDouble("Kerosene"))));
                        rows.add(stepped("diesel", v.getDouble("Diesel"), 5, 320, 380, degrees(v.getDouble("Diesel"))));
                        // Without a vacuum stage the row is an inactive switch showing the
                        // no-vacuum text and sending 0.
                        if (v.getBoolean("HasVacuum")) {
                            rows.add(toggle("vacuum", v.getBoolean("VacuumOn"), true));
                        } else {
                            rows.add(new Row(setting("vacuum"), Component.translatable("hdfv.gui.no_vacuum"),
                                    "vacuum", 0, 0, true, false, null, null));
                        }
                    } else {
                        // The reactor id picks the extra rows; any other id adds none.
                        switch (v.getString("Reactor")) {
                            // Both riser rows use the key "riser"; the presets are sorted by
                            // temperature because Map.of has no fixed iteration order, so the
                            // buttons read diesel, gasoline, olefins from left to right.
                            case "fcc_reactor" -> {
                                rows.add(stepped("riser", v.getDouble("Riser"), 5, 480, 560,
                                        degrees(v.getDouble("Riser"))));
                                // Preset buttons set the riser temperature directly.
                                rows.add(new Row(Component.translatable("hdfv.gui.preset"), Component.empty(),
                                        "riser", 0, 0, false, true, null,
                                        FCC_PRESETS.entrySet().stream()
                                                .sorted(Map.Entry.comparingByValue()).toList()));
                            }
                            case "reformer_reactor" -> rows.add(stepped("octane", v.getDouble("Octane"),
                                    1, 95, 104, Component.translatable("hdfv.gui.ron", f0(v.getDouble("Octane")))));
                            case "cracking_furnace" -> rows.add(stepped("coil", v.getDouble("Coil"), 5,
                                    800, 860, degrees(v.getDouble("Coil"))));
                            case "polymer_reactor" -> {
                                // the polymer choice, stepped by index.
                                int i = Math.floorMod(v.getInt("Polymer"), Refining.POLYMERS.size());
                                // The stored index is wrapped with floorMod, so a negative or
                                // too-large value still names a polymer, e.g. -1 wraps to the last
                                // one.
                                rows.add(indexed("polymer", i, Refining.POLYMERS.size(),
                                        Component.translatable("hdfv.refinery.unit." + Refining.POLYMERS.get(i).name())));
                            }
                            default -> {
                            }
                        }
                    }
                } else if (page == 2) { // outlets: the route of each outlet.
                    // Routable product ids in NBT order; a route's position in this list is the
                    // index the outlet rows send.
                    var names = new ArrayList<String>();
                    for (var t : v.getList("Routable", Tag.TAG_STRING)) names.add(t.getAsString());
                    var outs = v.getList("Outlets", Tag.TAG_COMPOUND);
                    for (int i = 0; i < outs.size(); i++) {
                        var o = outs.getCompound(i);
                        boolean set = o.getBoolean("Set");
                        String route = o.getString("Route");
                        // -2 = automatic, -1 = none, otherwise the index into the routable
                        // products; the clicks cycle through all of them.
                        int now = !set ? -2 : route.isEmpty() ? -1 : names.indexOf(route);
                        // Indices are shifted by 2 so auto = 0, none = 1, product k = k + 2, then
                        // wrapped modulo n and shifted back. With 3 names (n = 5) and auto: less
                        // is floorMod(-1, 5) - 2 = 2, the last product, and more is floorMod(1, 5)
                        // - 2 = -1, none; from the last product more wraps to -2, auto. A route
                        // missing from the list gives indexOf -1 and steps as if it were none.
                        int n = names.size() + 2; // names + auto + none
                        // An empty route reads as "none"; an unset outlet wraps the name in the
                        // auto text, greyed.
                        Component value = product(route).copy();
                        // Each outlet's key is "route." plus its zero-based index, while its label
                        // counts from 1; its litres go in the row's extra text.
                        if (!set) value = Component.translatable("hdfv.gui.route.auto", value)
                                .withStyle(ChatFormatting.DARK_GRAY);
                        // The outlet's litres paint beside the value.
                        rows.add(new Row(Component.translatable("hdfv.gui.outlet", i + 1), value,
                                "route." + i, Math.floorMod(now + 2 - 1, n) - 2,
                                Math.floorMod(now + 2 + 1, n) - 2, false, true,
                                Component.translatable("hdfv.gui.litres", o.getInt("Litres")).getString(),
                                null));
                    }
                }
            }
            case RIG -> {
                // The running switch is disabled once the state is struck_oil.
                rows.add(toggle("running", v.getBoolean("Running"),
                        !"struck_oil".equals(v.getString("State"))));
                double t = v.getDouble("Target");
                // Target steps by 50 m up to 3000, never below 100 or the drilled depth rounded up
                // to 50: drilled 430 gives a floor of 450.
                rows.add(stepped("target", t, 50, Math.max(100, Math.ceil(v.getDouble("Drilled") / 50) * 50),
                        3000, Component.translatable("hdfv.gui.metres", f0(t))));
            }
            case JACK -> {
                rows.add(toggle("running", v.getBoolean("Running"), true));
                // Strokes per minute step by 1 between 4 and 15.
                rows.add(stepped("spm", v.getDouble("Spm"), 1, 4, 15,
                        Component.translatable("hdfv.gui.spm", f0(v.getDouble("Spm")))));
                // Stroke shown in metres, plunger in inches.
                int s = v.getInt("Stroke");
                int p = v.getInt("Plunger");
                // The shown stroke comes from the STROKES entry at the wrapped index, with two
                // decimals in metres.
                rows.add(indexed("stroke", s, Oilwell.Jack.STROKES.length,
                        Component.translatable("hdfv.gui.metres",
                                String.format(Locale.ROOT, "%.2f", Oilwell.Jack.STROKES[
                                        Math.floorMod(s, Oilwell.Jack.STROKES.length)]))));
                // The plunger value is divided by 0.0254 to show inches, e.g. 0.0381 shows as
                // "1.50".
                rows.add(indexed("plunger", p, Oilwell.Jack.PLUNGERS.length,
                        Component.translatable("hdfv.gui.inches",
                                String.format(Locale.ROOT, "%.2f", Oilwell.Jack.PLUNGERS[
                                        Math.floorMod(p, Oilwell.Jack.PLUNGERS.length)] / 0.0254))));
            }
            case WELLHEAD -> {
                // The index is wrapped into the choke table; a bore of 0 shows as fully open, any
                // other as the bore in 64ths.
                int c = Math.floorMod(v.getInt("Choke"), WellheadBlockEntity.CHOKES_64THS.length);
                int bore = WellheadBlockEntity.CHOKES_64THS[c];
                rows.add(indexed("choke", c, WellheadBlockEntity.CHOKES_64THS.length,
                        bore == 0 ? Component.translatable("hdfv.gui.choke.open")
                                : Component.translatable("hdfv.gui.choke", bore)));
            }
            case DISPENSER -> {
                // The index is wrapped into the amounts table; 0 litres shows as the "full" text.
                int a = Math.floorMod(v.getInt("Amount"), FuelDispenserBlockEntity.AMOUNTS.length);
                int l = FuelDispenserBlockEntity.AMOUNTS[a];
                rows.add(indexed("amount", a, FuelDispenserBlockEntity.AMOUNTS.length,
                        l == 0 ? Component.translatable("hdfv.gui.amount.full")
                                : Component.translatable("hdfv.gui.litres", l)));
                // The start switch follows the Fuelling flag.
                rows.add(toggle("start", v.getBoolean("Fuelling"), true));
            }
            default -> {
            }
        }

        return rows;
    }

    /**
     * {@code [left, right]} readout columns; a {@code null} figure spans the whole column.
     */
    private List<List<Line>> lines(CompoundTag v) {
        List<Line> left = new ArrayList<>();
        List<Line> right = new ArrayList<>();
        // An empty view gives two empty columns, so renderLabels draws no readouts.
        if (v.isEmpty()) return List.of(left, right);
        switch (menu.kind) {
            case COLUMN, UNIT -> {
                // The unit's name, "-" when there is none.
                Component unit = Component.translatable("hdfv.gui.unit",
                        v.contains("Unit") ? Component.translatable("hdfv.refinery.unit." + v.getString("Unit"))
                                : Component.literal("-"));
                // The process page shows the unit name only on units; column machines show no
                // readouts there, and the outlets page never shows any.
                if (page == 0 && menu.kind == PetroleumMenu.Kind.UNIT) {
                    left.add(new Line(unit, null));
                } else if (page == 1) {
                    right.add(new Line(unit, null));
                    left.add(new Line(Component.translatable("hdfv.gui.yields").withStyle(ChatFormatting.UNDERLINE), null));
                    CompoundTag y = v.getCompound("Yields");
                    // The TreeMap orders yields by key first; the stable descending sort by value
                    // then keeps equal yields in alphabetical order.
                    Map<String, Double> sorted = new TreeMap<>();
                    for (String k : y.getAllKeys()) sorted.put(k, y.getDouble(k));
                    // Yield fractions show as percentages with one decimal, e.g. 0.2534 becomes
                    // "25.3 %".
                    sorted.entrySet().stream().sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                            .forEach(e -> left.add(new Line(product(e.getKey()), f1(e.getValue() * 100) + " %")));
                    if (v.contains("Burnt")) left.add(new Line(Component.translatable("hdfv.gui.burnt"),
                            f1(v.getDouble("Burnt") * 100) + " %"));
                    for (var t : v.getList("Feeds", Tag.TAG_COMPOUND)) {
                        var f = (CompoundTag) t;
                        right.add(new Line(Component.translatable("hdfv.gui.feed",
                                fluidOf(f.getString("Fluid"))), f.getInt("Litres") + " L"));
                    }
                    // Capacity is per second and shown per hour: 0.5 kg/s shows as "1800 kg/h".
                    right.add(new Line(Component.translatable("hdfv.gui.capacity"),
                            f0(v.getDouble("CapacityKgPerS") * 3600) + " kg/h"));
                    right.add(new Line(Component.translatable("hdfv.gui.processed"),
                            f0(v.getDouble("FeedKg")) + " kg"));
                    right.add(new Line(Component.translatable("hdfv.gui.burnt_total"),
                            f0(v.getDouble("BurntKg")) + " kg"));
                    // Watts shown as kilowatts: 12500 shows as "12.5 kW".
                    right.add(new Line(Component.translatable("hdfv.gui.power"),
                            f1(v.getDouble("PowerW") / 1000) + " kW"));
                }
            }
            case RIG -> {
                left.add(new Line(Component.translatable("hdfv.gui.drilled"),
                        f0(v.getDouble("Drilled")) + " / " + f0(v.getDouble("Target")) + " m"));
                left.add(new Line(Component.translatable("hdfv.gui.casing_steel"), f0(v.getDouble("Steel")) + " kg"));
                right.add(new Line(Component.translatable("hdfv.gui.power"), f1(v.getDouble("PowerW") / 1000) + " kW"));
            }
            case JACK -> {
                // Per-second volumes are multiplied by 86400 to show per day; the other jack and
                // wellhead flow figures use the same scaling.
                left.add(new Line(Component.translatable("hdfv.gui.rate"), f1(v.getDouble("Rate") * 86400) + " m³/d"));
                left.add(new Line(Component.translatable("hdfv.gui.displacement"),
                        f1(v.getDouble("Displacement") * 86400) + " m³/d"));
                if (v.contains("Inflow"))
                    left.add(new Line(Component.translatable("hdfv.gui.inflow"), f1(v.getDouble("Inflow") * 86400) + " m³/d"));
                left.add(new Line(Component.translatable("hdfv.gui.power"), f1(v.getDouble("PowerW") / 1000) + " kW"));
                // Pressure, depth and produced volume show only when the view carries a pressure.
                if (v.contains("PressureBar")) {
                    right.add(new Line(Component.translatable("hdfv.gui.pressure"), f0(v.getDouble("PressureBar")) + " bar"));
                    right.add(new Line(Component.translatable("hdfv.gui.depth"), f0(v.getDouble("Depth")) + " m"));
                    right.add(new Line(Component.translatable("hdfv.gui.produced"), f0(v.getDouble("Produced")) + " m³"));
                }
            }
            case WELLHEAD -> {
                left.add(new Line(Component.translatable("hdfv.gui.rate"), f1(v.getDouble("Rate") * 86400) + " m³/d"));
                if (v.contains("Open"))
                    left.add(new Line(Component.translatable("hdfv.gui.open_flow"), f1(v.getDouble("Open") * 86400) + " m³/d"));
                // The stored fluid's name with its litres, or the empty-fluid text.
                left.add(new Line(fluidOf(v.getString("Fluid")), v.getInt("Litres") + " L"));
                if (v.contains("PressureBar")) {
                    right.add(new Line(Component.translatable("hdfv.gui.pressure"), f0(v.getDouble("PressureBar")) + " bar"));
                    right.add(new Line(Component.translatable("hdfv.gui.depth"), f0(v.getDouble("Depth")) + " m"));
                }
            }
            case DISPENSER -> {
                left.add(new Line(fluidOf(v.getString("Fluid")),
                        v.getInt("Litres") + " / " + v.getInt("Capacity") + " L"));
                left.add(new Line(Component.translatable("hdfv.gui.pumped"), v.getInt("Pumped") + " L"));
                // Without a vehicle the right column gets a single line with no figure, which
                // spans the whole column.
                if (v.contains("Vehicle"))
                    right.add(new Line(Component.literal(v.getString("Vehicle")),
                            f0(v.getDouble("VehicleLitres")) + " / " + f0(v.getDouble("VehicleCapacity")) + " L"));
                else
                    right.add(new Line(Component.translatable("hdfv.dispenser.no_vehicle", 6), null));
            }
            default -> {
            }
        }
        return List.of(left, right);
    }

    private FormattedCharSequence fit(Component c, int width) {
        // Truncates the component to the pixel width, then converts it to visual order for
        // drawing.
        return Language.getInstance().getVisualOrder(font.substrByWidth(c, width));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Tooltips are drawn after the widgets so they sit on top.
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // One slot frame per menu slot, at the slot's panel-relative position.
        MaterialScreens.panel(g, leftPos, topPos, imageWidth, imageHeight);
        for (Slot s : menu.slots) MaterialScreens.slot(g, leftPos + s.x, topPos + s.y);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Drawing here is relative to the panel's top-left corner, so x = 8 means 8 px in from its
        // left edge.
        g.drawString(font, title, titleLabelX, titleLabelY, TEXT, false);
        if (menu.playerTop >= 0) {
            g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT, false);
        }

        CompoundTag v = view();
        String st = v.getString("State");
        // The switch expression has no default, so it covers every Kind; the family picks the
        // state translation key.
        String family = switch (menu.kind) {
            case COLUMN, UNIT -> "refinery";
            case RIG -> "rig";
            case JACK -> "jack";
            case WELLHEAD -> "wellhead";
            case DISPENSER -> "dispenser";
        };
        if (!st.isEmpty()) {
            // Any non-empty state outside this list is drawn in BAD.
            boolean good = List.of("running", "drilling", "pumping", "flowing", "pumped",
                    "fuelling", "struck_oil", "done").contains(st);
            g.drawString(font, Component.translatable("hdfv." + family + ".state." + st), 8, 18,
                    good ? GOOD : BAD, false);
        }

        var rows = rows(v);
        for (int i = 0; i < rows.size(); i++) {
            var r = rows.get(i);
            int y = ROWS_Y + i * ROW;
            // Labels are clipped to end 12 px before the `<` button: 70 px wide normally, 40 px on
            // the outlets page.
            g.drawString(font, fit(r.label(), lessX() - 12), 8, y, TEXT, false);
            if (!r.toggle() && r.presets() == null) { // switch and preset rows show their value on the buttons
                FormattedCharSequence value = fit(r.value(), valueW() - 4);
                // The value is centred in the field between the buttons: x = lessX + 12 + (valueW
                // - text width) / 2.
                g.drawString(font, value, lessX() + 12 + (valueW() - font.width(value)) / 2, y, TEXT, false);
            }
            if (r.extra() != null) g.drawString(font, r.extra(), extraX(), y, TEXT, false);
        }

        // Readouts in two columns under the rows, figure right-aligned in its own column.
        var cols = lines(v);
        // Readouts start 4 px below the last row, or at ROWS_Y when there are no rows.
        int top = ROWS_Y + rows.size() * ROW + (rows.isEmpty() ? 0 : 4);
        // Each column gets half of the width left after 8 px margins; the right column starts 6 px
        // past the left one's width.
        int half = (imageWidth - 16) / 2;
        for (int c = 0; c < 2; c++) {
            int x = 8 + c * (half + 6), y = top;
            for (Line l : cols.get(c)) {
                // A figure reserves its own width plus 4 px, and the label is fitted into the rest
                // of the column.
                int fw = l.figure() == null ? 0 : font.width(l.figure()) + 4;
                g.drawString(font, fit(l.text(), l.figure() == null ? half : half - fw), x, y, TEXT, false);
                // The figure's right edge sits 6 px inside the column's right edge.
                if (l.figure() != null) g.drawString(font, l.figure(), x + half - 6 - font.width(l.figure()), y, TEXT, false);
                // Readout lines are 10 px apart.
                y += 10;
            }
        }
    }
}
