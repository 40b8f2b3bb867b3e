/*
 * Edits one part design on the client. The header row names the design, picks a category, kind and
 * sample for new designs, and saves. The left list switches between an overview, the design's
 * parameter pages and, for some part types, a bench page; the content area draws the chosen page,
 * with a rotatable preview where it fits. Field edits replace `design` with the value `Designs`
 * returns, and `refresh` then re-runs the check and recomputes the per-parameter verdicts and
 * figures. `init` rebuilds every widget whenever the page or layout changes. Bench runs go through
 * a future on one daemon thread, and `render` polls it each frame and draws the result by its
 * type. The static `last` and `lastPage` carry the design and page over to the next time the
 * screen opens with no design.
 */
package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.engine.Turbojet;
import dev.mcmod.aerocore.api.frame.Frame;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.TowingTank;
import dev.mcmod.aerocore.api.wheel.kinematics.KinematicTable;
import dev.mcmod.hdfv.design.Bench;
import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.design.ListedDesign;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.design.WheelBench;
import dev.mcmod.hdfv.look.ChassisLayout;
import dev.mcmod.hdfv.neoforge.design.BlueprintItem;
import dev.mcmod.hdfv.neoforge.design.Blueprints;
import dev.mcmod.hdfv.neoforge.design.DesignNetwork;
import dev.mcmod.hdfv.part.air.AirPropellerDesign;
import dev.mcmod.hdfv.part.air.RotorDesign;
import dev.mcmod.hdfv.part.air.WingDesign;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.BodyModuleDesign;
import dev.mcmod.hdfv.part.body.BodySettingsDesign;
import dev.mcmod.hdfv.part.chassis.ChassisDesign;
import dev.mcmod.hdfv.part.engine.EngineMaterial;
import dev.mcmod.hdfv.part.engine.JetEngineDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.PulsejetDesign;
import dev.mcmod.hdfv.part.engine.RamjetDesign;
import dev.mcmod.hdfv.part.engine.ScramjetDesign;
import dev.mcmod.hdfv.part.engine.ShaftTurbineDesign;
import dev.mcmod.hdfv.part.engine.SolidRocketDesign;
import dev.mcmod.hdfv.part.engine.TurboRamjetDesign;
import dev.mcmod.hdfv.part.engine.TurbofanDesign;
import dev.mcmod.hdfv.part.wheel.AxleDesign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** The blueprint editor: page list down the left, one page at a time in the content area, and a
 *  preview of the design beside it where there is room.
 *
 *  <p>Edits accumulate into a {@link PartDesign} held in the screen and travel to the server in one
 *  packet when saved. A field that does not parse keeps the last value the model would accept.
 */
public final class DesignScreen extends Screen {
    /**
     * Page key for the first list entry; `entries` always puts it first, and `pageName` turns it
     * into the key "hdfv.screen.overview".
     */
    static final String OVERVIEW = "overview";

    /**
     * Page key for the bench entry, which `entries` appends last and only for the part types it
     * names.
     */
    static final String BENCH = "bench";

    /**
     * LIST_X is the left margin of the page list and also the right and bottom margin of the
     * content (see `width - LIST_X` and `height - LIST_X`). TOP is where the list and the pages
     * start, and ENTRY is the height of one list line; a click at mouseY maps to entry (mouseY -
     * TOP + listScroll) / ENTRY.
     */
    private static final int LIST_X = 6, LIST_W = 84, TOP = 38, ENTRY = 11;

    /**
     * ROW is the vertical pitch of parameter rows and the scroll step of one wheel notch on a
     * page; FIELD_W and FIELD_H size each field.
     */
    private static final int ROW = 16, FIELD_W = 58, FIELD_H = 14;

    /**
     * Colours are ARGB with full alpha, passed straight to drawString and fill.
     */
    private static final int WHITE = 0xFFFFFFFF, GREY = 0xFFA0A0A0, RED = 0xFFFF5555, YELLOW = 0xFFFFD24A;

    /**
     * EDIT is the text colour of a field whose text the model accepted; RED replaces it while the
     * text is refused.
     */
    private static final int GREEN = 0xFF7CDB6A, BLUE = 0xFF6FB7FF, ORANGE = 0xFFFF9F43, EDIT = 0xFFE0E0E0;

    // Bench runs are slow simulation; they run off the render thread so the game never stalls. One is enough
    private static final ExecutorService BENCH_THREAD = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread does not keep the game process alive at exit. With one thread a second
        // run would queue, but `runBench` refuses to start while one is in flight.
        Thread t = new Thread(r, "hdfv-bench");
        t.setDaemon(true);
        return t;
    });

    /**
     * The design at the last `refresh`, kept across screen instances; the constructor reopens it
     * when given no design, even if it was never saved.
     */
    private static PartDesign last;

    /**
     * Updated by `open`, `changeList` and `onClose`, and read only when the screen opens without a
     * design.
     */
    private static String lastPage = OVERVIEW;

    /**
     * Replaced as a whole by each edit rather than changed in place; `resultFor` is compared with
     * it by reference to spot a stale bench result.
     */
    private PartDesign design;

    /**
     * Where `save` sends the design: NEW picks the save-as-new label, and anything else shows the
     * "editing held" note on the overview.
     */
    private Blueprints.Target target;

    /**
     * OVERVIEW, BENCH or one of `Designs.pages(design)`; `pending` and `worst` key their entries
     * as page + "." + parameter name.
     */
    private String page;

    /** Field text the model refused, kept on screen until it parses or the design is replaced. */
    private final Map<String, String> pending = new HashMap<>();

    /** Invalid values and extrapolation notes from the last check. */
    private List<DesignIssue> issues = List.of();

    /** Per-parameter concern: a limit beats an advisory. */
    private final Map<String, DesignIssue.Kind> worst = new HashMap<>();

    /**
     * Recomputed on each `refresh`, and measured by `placeOverviewPreview` before `renderOverview`
     * draws them.
     */
    private List<Designs.Figure> figures = List.of();

    // The category, kind and sample the header row offers for a new design.

    private int sample;

    // How far the page list and the page are scrolled

    private int listScroll, scroll, contentHeight;

    /**
     * Set by `pickKind` from the design and by the category button; changing it resets `kind` to
     * the first kind of the new category.
     */
    private Designs.Category category;

    /**
     * Kind id used for translation keys and passed to `Designs.samples` and `Designs.fresh`; it
     * picks what New and Load sample create, not the current design's type.
     */
    private String kind;

    /**
     * The kind the add button inserts. `buildModuleTools` resets it to the first offered kind when
     * the current list does not offer it, so the CABIN start value only lasts while a list offers
     * it.
     */
    private Enum<?> addKind = BodyModuleDesign.Kind.CABIN;

    /** Height the add/remove panel takes off the foot of the page list. */
    private static final int MODULE_TOOLS = 46;

    // The outcome of the last save, drawn at the top right

    private Component status;

    /**
     * Grey until a save or a server reply sets a status.
     */
    private int statusColor = GREY;

    // The parameter page as laid out: one row per parameter

    private static final int SWATCH = 12;

    /**
     * Cleared at the top of each `init` and filled only by `buildParameters`. `layout`,
     * `renderParameters` and the swatch click all read it, so it is empty on the overview, on the
     * bench and under an enlarged preview.
     */
    private final List<Row> rows = new ArrayList<>();

    /**
     * Measured in `buildParameters`. `rowsHeight` is also zeroed for an enlarged non-overview page
     * so the page does not scroll past nothing.
     */
    private int labelWidth, columnWidth, rowsHeight;

    /** The design drawn beside whatever page is showing, dragged and scrolled. */
    private final Preview preview = new Preview();

    /** Where the preview draws and the controls over it; null when there is nothing to draw. */
    private int[] previewRect;

    /**
     * Set only when a left click lands on the preview and no widget took it; any mouse release
     * clears it.
     */
    private boolean dragging;

    /**
     * Kept past `init` so `render` can draw these buttons a second time above the preview's own
     * drawing; null when not built.
     */
    private Button cutawayButton, enlargeButton, doorsButton;

    /** The preview fills the content area in place of the page. */
    private boolean enlarged;

    /** Column widths from the last measure, so the overview can place figure values. */
    private int figureLabels, figureValues;

    // The bench run in flight and the last result

    private CompletableFuture<Object> running;

    /**
     * Start time in milliseconds; the running line shows whole seconds elapsed since it.
     */
    private long runningSince;

    /**
     * One of several result types from `compute`; `renderBench` picks the drawing method with an
     * instanceof chain.
     */
    private Object result;

    /**
     * The design instance the last run was started for; any design replacement after the start,
     * including `load`, makes the shown result stale.
     */
    private PartDesign resultFor;

    /**
     * Message of the failed run's cause, or the text "null" when the cause had no message.
     */
    private String benchError;

    /**
     * Shared by every bench type and both start at 0. `runBench` reads their values when Run is
     * pressed, and `buildBench` lifts a speed under 5 to 50 for wings and bodies.
     */
    private double altitude, speed;

    /** The colour a row's field names, falling back to the body's paint when empty */
    private int swatch(Row r) {
        // A text box gives its live, trimmed text, so the swatch follows typing before the model
        // accepts it; other widgets fall back to the parameter's stored value.
        String v = r.widget() instanceof EditBox box ? box.getValue().trim() : String.valueOf(r.parameter().value());
        // Any parse failure in `RecordEditor` lands in the catch and draws mid grey, as does an
        // empty colour on a design that is not a body or a body with no paint colour.
        try {
            v = RecordEditor.color(v);
            if (v.isEmpty() && design instanceof BodyDesign body) v = body.settings().paintColor();
            return v.isEmpty() ? 0xFF808080 : RecordEditor.argb(v);
        }
        catch (RuntimeException ignored) { return 0xFF808080; }
    }

    /**
     * Part types benched at a flight condition; each gets both an altitude field (0 to 20000 m)
     * and a speed field (0 to 1000 m/s).
     */
    private static boolean flies(PartDesign d) {
        return d instanceof JetEngineDesign
                || d instanceof TurbofanDesign
                || d instanceof ShaftTurbineDesign;
    }

    /**
     * Part types benched across Mach or airspeed at one altitude; they get only an altitude field
     * (0 to 30000 m).
     */
    private static boolean sweeps(PartDesign d) {
        return d instanceof RamjetDesign
                || d instanceof ScramjetDesign
                || d instanceof TurboRamjetDesign
                || d instanceof PulsejetDesign
                || d instanceof SolidRocketDesign;
    }

    /**
     * Airframe parts get no cutaway or doors button on the preview; `compute` also runs wings at
     * the chosen speed.
     */
    private static boolean airframe(PartDesign d) {
        return d instanceof WingDesign
                || d instanceof AirPropellerDesign
                || d instanceof RotorDesign;
    }

    /** Opens over {@code design}, or over the design last edited when null. */
    public DesignScreen(PartDesign design, Blueprints.Target target, Component status) {
        // The title key is only the narrator title; the screen draws its own header.
        super(Component.translatable("hdfv.screen.title"));
        // With no design given, the last edited design comes back on the page it was on; with none
        // edited yet, the first sample opens on the overview.
        if (design == null) {
            this.design = last != null ? last : Designs.SAMPLES.get(0).design().get();
            this.page = last != null ? lastPage : OVERVIEW;
        }
        else {
            this.design = design;
            this.page = OVERVIEW;
        }
        this.target = target;
        // Points the header at the opened design's own category and kind, so New and Load sample
        // start from the same type.
        pickKind(this.design);
        // A status passed in is an error to show
        if (status != null) {
            this.status = status;
            this.statusColor = RED;
        }
        // A remembered page can be missing from the design's entries, for example a list entry
        // that no longer exists, so the page falls back to the overview.
        if (!entries().contains(page)) page = OVERVIEW;
        // Runs before `init` so issues, worst verdicts and figures exist for the first layout and
        // frame; it also records this design in `last`.
        refresh();
    }

    /** Points the header's category, kind and sample at those of {@code d} */
    private void pickKind(PartDesign d) {
        // Any design type reaches `Designs.kindOf`, and its category and id drive the header
        // buttons.
        Designs.Kind k = Designs.kindOf(d);
        category = k.category();
        kind = k.id();
        // Stays 0 unless a sample's design equals `d`; with several equal samples the loop keeps
        // the last index.
        sample = 0;
        // Each sample's supplier is called once here to build a design for the equality test.
        List<Designs.Sample> samples = Designs.samples(kind);
        for (int i = 0; i < samples.size(); i++)
            if (samples.get(i).design().get().equals(d)) sample = i;
    }

    /** Overview, the design's pages, then the bench for designs that have one. */
    private List<String> entries() {
        // List order is overview, the design's pages in `Designs.pages` order, then bench. Clicks,
        // drawing and scroll limits all index into this list, so they must keep calling it rather
        // than caching it.
        List<String> e = new ArrayList<>();
        e.add(OVERVIEW);
        e.addAll(Designs.pages(design));
        if (design instanceof PistonEngineDesign
                || flies(design) || sweeps(design) || airframe(design)
                || design instanceof BodyDesign
                || design instanceof AxleDesign
                || design instanceof ChassisDesign) e.add(BENCH);
        return e;
    }

    /**
     * Called after every change to `design`. It reads no widgets and builds none, so a field keeps
     * focus while the check re-runs under it.
     */
    private void refresh() {
        // A part that will not construct cannot be checked, and says so rather than crashing the menu
        try {
            issues = design.check();
        } catch (RuntimeException e) {
            // The failure becomes one INVALID issue on the pseudo-parameter "design", which makes
            // `invalid()` true and so blocks the bench and marks the summary red.
            issues = List.of(
                    DesignIssue.invalid("design", String.valueOf(e.getMessage())));
        }
        // Rebuilt from scratch each time. An issue whose place has no page or no parameter does
        // not enter `worst` and is listed only on the overview and in page issue lists.
        worst.clear();
        for (DesignIssue i : issues) {
            Designs.Place p = Designs.place(design, i);
            // The merge keeps INVALID once any issue on that field is INVALID; otherwise the newer
            // kind replaces the older one, so EXTRAPOLATION followed by INVALID ends as INVALID.
            if (p.page() != null && p.parameter() != null)
                worst.merge(p.page() + "." + p.parameter(), i.kind(),
                        (a, b) -> a == DesignIssue.Kind.INVALID ? a : b);
        }
        // Figures follow the edited design, so the overview never shows values from before the
        // latest accepted edit.
        figures = Designs.figures(design);
        // Every accepted edit is remembered here, so reopening the screen without a design
        // restores unsaved work.
        last = design;
    }

    /** Whether any issue makes the design invalid. */
    private boolean invalid() {
        // True when at least one issue is INVALID; EXTRAPOLATION issues alone leave the design
        // runnable and saveable.
        return issues.stream()
                .anyMatch(i -> i.kind() == DesignIssue.Kind.INVALID);
    }

    /** Adopts {@code d} as the design being edited, staying on the current page if it has one. */
    private void load(PartDesign d, Blueprints.Target t) {
        // Used by New design and Load sample. Refused field texts belong to the old design, so
        // `pending` is cleared with it.
        design = d;
        target = t;
        pickKind(d);
        pending.clear();
        scroll = 0;
        // Only the shown result is dropped. A run still in flight lands later with `resultFor` set
        // to the old design and is marked stale.
        result = null;
        benchError = null;
        // The current page stays when the new design has one of the same key; otherwise the
        // overview opens.
        if (!entries().contains(page)) page = OVERVIEW;
        refresh();
        // The parameter widgets depend on the design, so they are rebuilt.
        rebuildWidgets();
    }

    /**
     * Each page builds different widgets, so switching pages rebuilds the screen and starts the
     * page at the top.
     */
    private void open(String p) {
        page = p;
        lastPage = p;
        scroll = 0;
        rebuildWidgets();
    }

    /** Commits {@code text} to the field, or keeps it pending and red until it parses. */
    private void edit(String name, String text, EditBox box) {
        // For example, page "p" and parameter "n" give the key "p.n", the same form
        // `buildParameters` and `renderParameters` look up.
        String key = page + "." + name;
        try {
            // `Designs.set` either returns a design with the new value or throws. On a throw,
            // `design` keeps the last accepted value and only the text is remembered.
            design = Designs.set(design, page, name, text);
            pending.remove(key);
            // `box` is null for cycle buttons and for `devSet`, which have no text colour to
            // reset.
            if (box != null) box.setTextColor(EDIT);
        } catch (RuntimeException e) {
            pending.put(key, text);
            if (box != null) box.setTextColor(RED);
        }
        // Refresh runs on success and failure alike, but the widgets are not rebuilt, so typing
        // goes on uninterrupted.
        refresh();
    }

    /** Sends the design to the server as json. */
    private void save() {
        // The design is serialised by `Designs.write`; the refused texts in `pending` are not part
        // of it.
        String json = Designs.write(design);
        // A design over the size limit is not sent at all, and only the status line reports it.
        if (json.length() > Designs.MAX_JSON) {
            setStatus(Component.translatable("hdfv.save.too_long"), RED);
            return;
        }
        // The server's answer arrives later through `saved`; the status set next only says the
        // packet left.
        DesignNetwork.save(json, target);
        // A yellow status with the pending variant says the sent design carries the last accepted
        // values, not the red texts still on screen.
        setStatus(Component.translatable(pending.isEmpty() ? "hdfv.save.sent" : "hdfv.save.sent_pending"),
                pending.isEmpty() ? GREY : YELLOW);
    }

    /** Shows a message at the top right */
    void setStatus(Component message, int color) {
        // Stays until replaced; `render` right-aligns it against the save button's edge.
        status = message;
        statusColor = color;
    }

    /** What the server said comes back through here and lands on the screen still open */
    void saved(Blueprints.Result r) {
        // Only SAVED and OVERWRITTEN are green; every other result shows its message in red.
        setStatus(Blueprints.message(r), r == Blueprints.Result.SAVED || r == Blueprints.Result.OVERWRITTEN ? GREEN : RED);
    }

    private int contentX() {
        // 6 + 84 + 8 = 98, the left edge of every page, bench and overview preview.
        return LIST_X + LIST_W + 8;
    }

    @Override
    protected void init() {
        // `rebuildWidgets` clears the screen's widgets and calls `init` again, so the row list
        // must start empty or stale rows would be laid out.
        rows.clear();
        // The save label follows the target, so the button reads differently when a held blueprint
        // is being overwritten.
        Component save = Component.translatable(target == Blueprints.Target.NEW ? "hdfv.screen.save_new" : "hdfv.screen.save_held");
        int saveWidth = font.width(save) + 12;

        // New design and sample sit beside the save button. They take what the name leaves, and if
        // that is still too little they all give a little, so nothing is pushed off the row
        Component fresh = Component.translatable("hdfv.screen.new_design");
        Component loadSample = Component.translatable("hdfv.screen.load_sample");
        // Category, New and Load sample keep fixed widths; name, kind and sample width give way
        // when the row is short.
        int categoryW = 58, kindW = 92, freshW = font.width(fresh) + 10, sampleW = 100, loadW = font.width(loadSample) + 10;
        // Worked example: width 427 with a 50-pixel save button, New 70 and Load 60 gives room =
        // 427 - 6 - 50 - 8 - 6 - 203 = 154.
        int room = width - LIST_X - saveWidth - 8 - LIST_X - (categoryW + freshW + loadW + 15);
        // In that example 154 - 92 - 100 = -38 is clamped up to the 50-pixel minimum name width.
        int nameW = Math.clamp(room - kindW - sampleW, 50, 110);
        // Continuing the example, over = 50 + 92 + 100 - 154 = 88 pixels to recover.
        int over = nameW + kindW + sampleW - room;
        if (over > 0) {
            // The kind button gives up to 32 pixels, down to 60 wide, leaving 56 in the example;
            // the sample button then gives up to 36, down to 64 wide, which ends at kind 60 and
            // sample 64.
            int k = Math.min(over, kindW - 60); kindW -= k; over -= k;
            sampleW -= Math.clamp(over, 0, sampleW - 64);
        }
        int x = LIST_X;

        EditBox name = new EditBox(font, x, 8, nameW, FIELD_H, Component.translatable("hdfv.screen.name"));
        // Names are capped at 64 characters in the field.
        name.setMaxLength(64);
        name.setValue(design.name());
        // A blank name is ignored, so the design keeps its last non-blank name while the field is
        // emptied and retyped; surrounding spaces are stripped before `Designs.named`.
        name.setResponder(s -> {
            if (!s.isBlank()) {
                design = Designs.named(design, s.strip());
                refresh();
            }
        });
        addRenderableWidget(name);
        x += nameW + 4;

        // The category cycles over every `Designs.Category` value. It changes only what New and
        // Load sample offer, never the design being edited.
        addRenderableWidget(CycleButton.<Designs.Category>builder(c -> Component.translatable("hdfv.category." + c.name().toLowerCase(Locale.ROOT)))
                .withValues(Designs.Category.values())
                .withInitialValue(category)
                .displayOnlyValue()
                .withTooltip(c -> Tooltip.create(Component.translatable("hdfv.screen.category")))
                .create(x, 7, categoryW, 16, Component.translatable("hdfv.screen.category"), (b, v) -> {
                    category = v;
                    // A new category resets the kind to its first entry and the sample to 0, and
                    // the rebuild repopulates the kind and sample buttons.
                    kind = Designs.kinds(v).get(0).id();
                    sample = 0;
                    rebuildWidgets();
                }));
        x += categoryW + 3;

        // If the stored kind is not in this category's list, the button shows the first kind while
        // `kind` keeps its old value until changed.
        List<Designs.Kind> kinds = Designs.kinds(category);
        Designs.Kind shown = kinds.stream().filter(k -> k.id().equals(kind)).findFirst().orElse(kinds.get(0));
        addRenderableWidget(CycleButton.<Designs.Kind>builder(k -> Component.translatable("hdfv.kind." + k.id()))
                .withValues(kinds)
                .withInitialValue(shown)
                .displayOnlyValue()
                .create(x, 7, kindW, 16, Component.translatable("hdfv.screen.kind"), (b, v) -> {
                    kind = v.id();
                    sample = 0;
                    rebuildWidgets();
                }));
        x += kindW + 3;

        // The new design's name is the translated "new" pattern filled with the translated kind
        // name, and it always targets a new blueprint.
        addRenderableWidget(Button.builder(fresh, b -> {
            String named = I18n.get("hdfv.screen.new_name", I18n.get("hdfv.kind." + kind));
            load(Designs.fresh(kind, named), Blueprints.Target.NEW);
        }).bounds(x, 7, freshW, 16)
                .tooltip(Tooltip.create(Component.translatable("hdfv.screen.new_design.hint")))
                .build());

        // Samples of the chosen kind, loaded as a new design.
        x += freshW + 3;
        // Kinds without samples get neither the sample button nor the load button.
        List<Designs.Sample> samples = Designs.samples(kind);
        if (!samples.isEmpty()) {
            // Clamped because a kind change can leave an index past the end of a shorter sample
            // list.
            sample = Math.clamp(sample, 0, samples.size() - 1);
            addRenderableWidget(CycleButton.<Designs.Sample>builder(s -> Component.translatable("hdfv.sample." + s.id()))
                    .withValues(samples)
                    .withInitialValue(samples.get(sample))
                    .displayOnlyValue()
                    .create(x, 7, sampleW, 16, Component.translatable("hdfv.screen.sample"), (b, v) -> sample = samples.indexOf(v)));
            x += sampleW + 3;
            // Each load calls the sample supplier anew, so the sample is rebuilt from its source
            // and loaded as a new blueprint.
            addRenderableWidget(Button.builder(loadSample, b -> load(samples.get(sample).design().get(), Blueprints.Target.NEW))
                    .bounds(x, 7, loadW, 16)
                    .build());
        }

        // Right-aligned with the same margin the page list keeps on the left.
        addRenderableWidget(Button.builder(save, b -> save())
                .bounds(width - LIST_X - saveWidth, 7, saveWidth, 16)
                .build());

        // An enlarged preview takes the whole content area, so the page's own widgets are not built
        previewRect = null;
        cutawayButton = null;
        doorsButton = null;
        enlargeButton = null;

        // Enlarging applies only off the bench and only to designs the preview can draw; otherwise
        // the flag stays set but the normal page is built.
        if (enlarged && !page.equals(BENCH) && Preview.draws(design)) {
            previewRect = new int[]{contentX(), TOP, width - LIST_X - contentX(), height - TOP - LIST_X};
            // No parameter rows are shown
            if (!page.equals(OVERVIEW)) rowsHeight = 0;
        } else if (Designs.pages(design).contains(page)) buildParameters();
        else if (page.equals(BENCH)) buildBench();
        else placeOverviewPreview();

        // The list tools appear on every page of a listed design, not only on its list entries,
        // because the add button works from anywhere.
        if (design instanceof ListedDesign) buildModuleTools();

        // The preview's own controls, drawn over it
        if (previewRect != null) {
            // Airframe parts show no cutaway toggle, and with it no doors toggle.
            if (!airframe(design)) {
                Component label = Component.translatable(preview.cutaway ? "hdfv.screen.cutaway_on" : "hdfv.screen.cutaway_off");
                cutawayButton = addRenderableWidget(Button.builder(label, b -> {
                    preview.cutaway = !preview.cutaway;
                    rebuildWidgets();
                }).bounds(previewRect[0] + 2, previewRect[1] + previewRect[3] - 14, font.width(label) + 8, 12).build());
                // The doors toggle sits right of the cutaway button and only appears when at least
                // one body module has doors.
                if (design instanceof BodyDesign body
                        && body.modules().stream().anyMatch(m -> m.doors() > 0)) {
                    Component doors = Component.translatable(preview.doorsOpen ? "hdfv.screen.doors_open" : "hdfv.screen.doors_shut");
                    doorsButton = addRenderableWidget(Button.builder(doors, b -> {
                        preview.doorsOpen = !preview.doorsOpen;
                        rebuildWidgets();
                    }).bounds(previewRect[0] + font.width(label) + 14, previewRect[1] + previewRect[3] - 14,
                            font.width(doors) + 8, 12).build());
                }
            }
            Component size = Component.translatable(enlarged ? "hdfv.screen.shrink" : "hdfv.screen.enlarge");
            // Enlarge sits at the preview's bottom-right corner, 2 pixels in from the edge.
            enlargeButton = addRenderableWidget(Button.builder(size, b -> {
                enlarged = !enlarged;
                // The old scroll belongs to the other layout
                scroll = 0;
                rebuildWidgets();
            }).bounds(previewRect[0] + previewRect[2] - font.width(size) - 10, previewRect[1] + previewRect[3] - 14,
                    font.width(size) + 8, 12).build());
        }
        // Positions the parameter fields for the current scroll; the widgets above were placed
        // directly.
        layout();
    }

    /** The controls under an editable list */
    private void buildModuleTools() {
        // Only called when the design is a `ListedDesign`, so the cast holds.
        ListedDesign list = (ListedDesign) design;
        // The list name forms each translation key here, for example name + "_add" under
        // "hdfv.screen.".
        String name = list.listName();
        // Three rows at the foot of the page list
        int y = height - LIST_X - MODULE_TOOLS + 2;
        // -1 when the page shown is not a list entry
        int at = list.listIndex(page);
        // `kinds.get(0)` assumes at least one item kind is offered.
        List<? extends Enum<?>> kinds = list.itemKinds();
        // A remembered kind from another list type is replaced by this list's first kind.
        if (addKind == null || !kinds.contains(addKind)) addKind = kinds.get(0);
        // Fills the list column width (86 pixels) at x 4, 13 pixels high.
        addRenderableWidget(CycleButton.<Enum<?>>builder(k -> Component.translatable(list.kindKey(k)))
                .withValues(new ArrayList<>(kinds))
                .withInitialValue(addKind)
                .displayOnlyValue()
                .create(4, y, 86, 13, Component.translatable("hdfv.screen." + name + "_kind"), (b, v) -> addKind = v));
        // Rows are 15 pixels apart: kind, add, then the four small buttons.
        y += 15;
        addRenderableWidget(Button.builder(Component.translatable("hdfv.screen." + name + "_add"), b -> {
            // A new item goes after the shown entry, or after the last item when the page is not
            // an entry, and the screen then opens the new item at after + 1.
            int after = at >= 0 ? at : list.items() - 1;
            changeList(list.added(after, addKind), after + 1);
        }).bounds(4, y, 86, 13).build());

        // Remove, move, copy act on the page being shown
        if (at < 0) return;
        // Four 20-pixel buttons, 2 apart, sit at x 4, 26, 48 and 70, fitting inside the 86-pixel
        // column.
        int w = 20;
        String[] keys = {name + "_up", name + "_down", name + "_copy", name + "_remove"};
        for (int k = 0; k < 4; k++) {
            // Copied because the lambda needs a value that does not change with the loop counter.
            int which = k;
            Button button = Button.builder(Component.translatable("hdfv.screen." + keys[k]), b -> {
                        switch (which) {
                            // Up shows the moved item at its new index, never below 0; down shows
                            // it at the next index, capped at the last index.
                            case 0 -> changeList(list.moved(at, -1), Math.max(at - 1, 0));
                            case 1 -> changeList(list.moved(at, 1), Math.min(at + 1, list.items() - 1));
                            case 2 -> changeList(list.duplicated(at), at + 1);
                            // Remove shows the same index, capped at the new last index: with 3
                            // items, removing index 2 shows min(2, 1) = 1, because `list` still
                            // holds the count before removal.
                            default -> changeList(list.removed(at), Math.min(at, list.items() - 2));
                        }
                    }).bounds(4 + k * (w + 2), y + 15, w, 13)
                    .tooltip(Tooltip.create(Component.translatable("hdfv.screen." + keys[k] + ".hint")))
                    .build();
            // Up is off on the first item and down on the last; remove is off once the list is at
            // its minimum size; copy is always enabled.
            button.active = switch (which) {
                case 0 -> at > 0;
                case 1 -> at < list.items() - 1;
                case 3 -> list.items() > list.minItems();
                default -> true;
            };
            addRenderableWidget(button);
        }
    }

    /** Adopts a list edit and moves to a page that still exists. */
    private void changeList(ListedDesign changed, int show) {
        // A list edit can renumber pages, so refused texts keyed by old page names are dropped.
        design = changed;
        pending.clear();
        // A negative index is lifted to 0 before `listPage` turns it into a page key.
        page = changed.listPage(Math.max(show, 0));
        // Stored so a later reopen returns to the same entry.
        lastPage = page;
        scroll = 0;
        refresh();
        rebuildWidgets();
    }

    /** The preview in the space the figures are not using, so both can be read at once. */
    private void placeOverviewPreview() {
        // These widths are kept so `renderOverview` draws the values in a column that matches this
        // placement.
        figureLabels = 0;
        figureValues = 0;
        for (Designs.Figure f : figures) {
            figureLabels = Math.max(figureLabels, font.width(Component.translatable("hdfv.figure." + f.key())));
            figureValues = Math.max(figureValues, font.width(figureText(f)));
        }
        // The preview starts after the label column, a 10-pixel gap, the value column and 12 more
        // pixels; for example labels 80 and values 50 put it at 98 + 80 + 10 + 50 + 12 = 250.
        int px = contentX() + figureLabels + 10 + figureValues + 12;
        int pw = width - LIST_X - px;
        // The height is at most 1.1 times the width: with width 427 the preview is 171 wide and at
        // most 188 tall.
        int ph = Math.min(height - TOP - LIST_X, (int) (pw * 1.1));
        // Narrower than 90 pixels, no preview is drawn and the overview text gets the full width.
        if (pw >= 90 && Preview.draws(design))
            previewRect = new int[]{px, TOP, pw, ph};
    }

    /** A figure's value with its unit. */
    private static String figureText(Designs.Figure f) {
        // `Plot.number` formats the value; an empty unit adds no trailing space.
        return Plot.number(f.value()) + (f.unit().isEmpty() ? "" : " " + f.unit());
    }

    /** One widget per parameter: free text for a number, a cycling button for a switch or choice. */
    private void buildParameters() {
        // The parameters for the current page, in the order their rows will run down the columns.
        List<RecordEditor.Parameter> parameters = Designs.parameters(design, page);

        // Column width from the longest label, unit and choice; labels are capped and clipped
        int units = 0, choices = 0;
        // Labels longer than 130 pixels are clipped when drawn, with the full text in the tooltip.
        labelWidth = 0;
        for (RecordEditor.Parameter p : parameters) {
            labelWidth = Math.max(labelWidth, font.width(label(page, p.name())));
            units = Math.max(units, font.width(p.unit()));
            if (p.type() == RecordEditor.Type.CHOICE)
                for (String c : p.choices()) choices = Math.max(choices, font.width(choice(page, p, c)) + 10);
        }
        labelWidth = Math.min(labelWidth, 130);
        // Choice buttons are at least as wide as a field plus its unit and at most 120 pixels.
        int choiceWidth = Math.min(Math.max(FIELD_W + units, choices), 120);
        // A column is label, 4-pixel gap, the wider of field-plus-unit and choice button, then 12
        // pixels of spacing.
        columnWidth = labelWidth + 4 + Math.max(FIELD_W + units, choiceWidth) + 12;
        // Always 1 or 2 columns, with 1 even when the screen is narrower than a single column.
        int columns = Math.max(1, Math.min(2, (width - contentX() - LIST_X) / columnWidth));
        // Ceiling division: 7 parameters in 2 columns gives 4 per column, so parameter 5 lands in
        // column 1 at offset 16.
        int perColumn = (parameters.size() + columns - 1) / columns;
        // The page height before any issues are added below the rows.
        rowsHeight = perColumn * ROW;

        // A clipped label shows in full in its tooltip
        for (int i = 0; i < parameters.size(); i++) {
            RecordEditor.Parameter p = parameters.get(i);
            AbstractWidget widget = switch (p.type()) {
                // A switch commits "true" or "false" through `edit` on each press, with no text
                // box to colour.
                case SWITCH -> CycleButton.booleanBuilder(Component.translatable("hdfv.screen.yes"),
                                Component.translatable("hdfv.screen.no"))
                        .displayOnlyValue()
                        .withInitialValue((Boolean) p.value())
                        .create(0, 0, FIELD_W, FIELD_H, label(page, p.name()), (b, v) -> edit(p.name(), String.valueOf(v), null));

                // A current value outside the choices stays selectable at the front
                case CHOICE -> {
                    // The list is copied before the current value is added, so the parameter's own
                    // choices are left untouched.
                    List<String> values = new ArrayList<>(p.choices());
                    if (!values.contains(p.text())) values.add(0, p.text());
                    // Each option is shown through `choice`, so oil grades and non-standard
                    // materials appear as written.
                    yield CycleButton.<String>builder(v -> choice(page, p, v))
                            .withValues(values)
                            .withInitialValue(p.text())
                            .displayOnlyValue()
                            .create(0, 0, choiceWidth, FIELD_H, label(page, p.name()),
                                    (b, v) -> edit(p.name(), v, null));
                }

                default -> {
                    // Text fields serve every type other than SWITCH and CHOICE.
                    EditBox box = new EditBox(font, 0, 0, FIELD_W, FIELD_H, label(page, p.name()));
                    // Number lists legitimately exceed 32 characters
                    box.setMaxLength(p.type() == RecordEditor.Type.NUMBERS ? 128 : 32);
                    String key = page + "." + p.name();
                    // A refused text is put back after a rebuild, so it stays red and editable
                    // instead of snapping back to the model value.
                    box.setValue(pending.getOrDefault(key, p.text()));
                    // The cursor goes to the start so a value longer than the field shows its
                    // beginning.
                    box.moveCursorToStart(false);
                    // The colour follows the same pending test the label uses in
                    // `renderParameters`.
                    box.setTextColor(pending.containsKey(key) ? RED : EDIT);
                    if (p.type() == RecordEditor.Type.ESTIMATE)
                        box.setHint(Component.translatable("hdfv.screen.estimate").withStyle(ChatFormatting.DARK_GRAY));
                    // A hint from the design replaces the estimate hint
                    String hint = Designs.hint(design, page, p.name());
                    // The design's hint is set after the estimate hint and so replaces it.
                    if (hint != null) box.setHint(Component.literal(hint).withStyle(ChatFormatting.DARK_GRAY));
                    // Every keystroke goes through `edit`, so the model is updated as soon as the
                    // text parses.
                    box.setResponder(s -> edit(p.name(), s, box));
                    yield box;
                }
            };
            // Widgets are created at (0, 0); `layout` sets their real positions.
            addRenderableWidget(widget);
            // Index i goes to column i / perColumn, at offset (i % perColumn) times ROW before
            // scrolling.
            rows.add(new Row(p, widget, i / perColumn, (i % perColumn) * ROW));
        }

        // The preview beside the columns when there is room
        int besideX = contentX() + columns * columnWidth + 4;
        int besideWidth = width - LIST_X - besideX;
        // The preview needs at least 80 pixels of width; its height is the smaller of that width
        // and 60% of the content height.
        if (besideWidth >= 80 && Preview.draws(design))
            previewRect = new int[]{besideX, TOP, besideWidth, Math.min(besideWidth, (int) ((height - TOP - LIST_X) * 0.6))};
    }

    private void buildBench() {
        // Input fields run left to right from the content edge; each group moves x on so the Run
        // button lands after the last group.
        int x = contentX();
        int y = TOP;

        // Wings and bodies are run at one speed, at least 5 m/s
        if (design instanceof WingDesign
                || design instanceof BodyDesign) {
            // The speed field sits 40 pixels in, leaving room for the label `renderBench` draws at
            // the content edge.
            EditBox spd = new EditBox(font, x + 40, y, 50, FIELD_H, Component.translatable("hdfv.bench.speed"));
            // The shared speed may still be 0 or come from a turbine run; wings and bodies need at
            // least 5 m/s, so it is reset to 50.
            if (speed < 5.0) speed = 50.0;
            spd.setValue(Plot.number(speed));
            // Only values from 5 to 340 are accepted, and the lower bound matches the floor in
            // `compute`.
            spd.setResponder(s -> speed = number(s, spd, 5, 340, speed));
            addRenderableWidget(spd);
            x += 130;
        }
        if (sweeps(design)) {
            // Same position as the speed field above; no bench type gets both of these single
            // fields.
            EditBox alt = new EditBox(font, x + 40, y, 50, FIELD_H, Component.translatable("hdfv.bench.altitude"));
            alt.setValue(Plot.number(altitude));
            alt.setResponder(s -> altitude = number(s, alt, 0, 30000, altitude));
            addRenderableWidget(alt);
            x += 130;
        }
        // Turbines run at a chosen altitude and speed
        if (flies(design)) {
            // Turbines get altitude at x + 40 and speed at x + 140, so the group is 230 pixels
            // wide.
            EditBox alt = new EditBox(font, x + 40, y, 50, FIELD_H, Component.translatable("hdfv.bench.altitude"));
            alt.setValue(Plot.number(altitude));
            alt.setResponder(s -> altitude = number(s, alt, 0, 20000, altitude));
            addRenderableWidget(alt);
            EditBox spd = new EditBox(font, x + 140, y, 50, FIELD_H, Component.translatable("hdfv.bench.speed"));
            spd.setValue(Plot.number(speed));
            spd.setResponder(s -> speed = number(s, spd, 0, 1000, speed));
            addRenderableWidget(spd);
            x += 230;
        }
        // Sized to one parameter row tall and raised one pixel to line up with the fields.
        Button run = Button.builder(Component.translatable("hdfv.bench.run"), b -> runBench())
                .bounds(x, y - 1, 70, ROW).build();

        // An invalid design cannot be run
        run.active = !invalid();
        addRenderableWidget(run);
    }

    /**
     * Accepts only a parse inside [min, max]. Anything else colours the box red and returns
     * `current`, so a wing speed typed as "400" (range 5 to 340) leaves the speed as it was.
     */
    private double number(String text, EditBox box, double min, double max, double current) {
        try {
            double value = Double.parseDouble(text.strip());
            if (value >= min && value <= max) {
                box.setTextColor(EDIT);
                return value;
            }
        } catch (NumberFormatException ignored) { }
        box.setTextColor(RED);
        return current;
    }

    /** Places the field widgets for the current scroll, without rebuilding them. */
    private void layout() {
        // The bottom is `height - LIST_X`, the same margin the page list keeps.
        int x0 = contentX(), y0 = TOP, bottom = height - LIST_X;
        for (Row r : rows) {
            int y = y0 + r.y() - scroll;
            // Each field sits right of its label: content edge, plus column times column width,
            // plus label width and 4 pixels.
            r.widget().setX(x0 + r.column() * columnWidth + labelWidth + 4);
            r.widget().setY(y);
            // A field partly scrolled out is hidden whole, which also stops it taking clicks while
            // its label is clipped.
            r.widget().visible = y >= y0 && y + FIELD_H <= bottom;
        }
    }

    /**
     * Half-open on the right and bottom edges; false whenever no preview area was laid out.
     */
    private boolean overPreview(double mx, double my) {
        return previewRect != null && mx >= previewRect[0] && mx < previewRect[0] + previewRect[2]
                && my >= previewRect[1] && my < previewRect[1] + previewRect[3];
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // Drag turns the preview only when the press started on it; other drags go to the widgets.
        if (dragging) {
            preview.drag(dx, dy);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Cleared on release of any button, so a drag never outlives the press.
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel zooms the preview first, even when it overlaps the page or list.
        if (overPreview(mouseX, mouseY)) {
            preview.zoom(scrollY);
            return true;
        }
        if (mouseX < LIST_X + LIST_W) {
            // The scroll limit is the list's full height minus the visible part: 30 entries of 11
            // in a 200-pixel list allows 130 pixels of scroll.
            int max = Math.max(0, entries().size() * ENTRY - (listBottom() - TOP));
            // Each notch scrolls two entries.
            listScroll = (int) Math.clamp(listScroll - scrollY * ENTRY * 2, 0, max);
            return true;
        }
        // The bench does not scroll; the overview and parameter pages do
        if (!page.equals(BENCH)) {
            // `contentHeight` comes from the last frame's drawing, so the limit follows what was
            // actually drawn.
            int max = Math.max(0, contentHeight - (height - TOP - LIST_X));
            scroll = (int) Math.clamp(scroll - scrollY * ROW, 0, max);
            // Fields move with the page without being rebuilt, so focus and text are kept.
            layout();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {

        // A click on a swatch steps the field to the next palette colour
        if (button == 0)
            for (Row r : rows)
                if (r.parameter().type() == RecordEditor.Type.COLOR
                        && r.widget().visible && r.widget() instanceof EditBox box) {
                    // The swatch sits 4 pixels right of the field, where `renderParameters` draws
                    // it.
                    int sx = r.widget().getX() + FIELD_W + 4, y = r.widget().getY();
                    if (mouseX >= sx && mouseX < sx + SWATCH && mouseY >= y && mouseY < y + FIELD_H) {
                        // Setting the value goes through the box's responder, so the palette step
                        // is committed by `edit` as if typed.
                        box.setValue(RecordEditor.nextColor(box.getValue()));
                        return true;
                    }
                }

        if (button == 0 && mouseX >= LIST_X && mouseX < LIST_X + LIST_W && mouseY >= TOP && mouseY < listBottom()) {
            // The same index formula `renderList` uses to place entries, so the clicked line is
            // the one drawn under the mouse.
            int i = (int) ((mouseY - TOP + listScroll) / ENTRY);
            List<String> e = entries();
            // Clicks below the last entry fall through to the widgets.
            if (i >= 0 && i < e.size()) {
                open(e.get(i));
                return true;
            }
        }
        // Widgets get the click before the preview, so the buttons drawn over the preview work
        // instead of starting a drag.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;

        if (button == 0 && overPreview(mouseX, mouseY)) {
            dragging = true;
            // Focus leaves any text field, so keys pressed during a drag do not edit it.
            setFocused(null);
            return true;
        }
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the editor is open.
        return false;
    }

    /** Starts a bench run of the current design on the bench thread. */
    void runBench() {
        // Only one run at a time, and never for an invalid design.
        if (running != null || invalid()) return;
        // Design, altitude and speed are copied to locals so the bench thread works on the values
        // at the moment Run was pressed, whatever is edited afterwards.
        PartDesign d = design;
        double alt = altitude;
        double v = speed;
        result = null;
        benchError = null;
        // Marks the result that will arrive with the design it came from, for the stale check in
        // `renderBench`.
        resultFor = d;
        runningSince = Util.getMillis();
        // The future completes on the bench thread; `pollBench` collects it from the render
        // thread.
        running = CompletableFuture.supplyAsync(() -> compute(d, alt, v), BENCH_THREAD);
    }

    private static Object compute(PartDesign d, double altitudeM, double speedMps) {
        // The checks go in turn and the first matching type picks the bench; each returns a
        // different result type that `renderBench` tells apart.
        if (d instanceof PistonEngineDesign p) return Bench.fullLoad(p);
        if (d instanceof JetEngineDesign j) {
            // A 21-point throttle sweep at the given flight condition, each point packed as
            // throttle, thrust, TSFC and turbine inlet temperature, the column order `JetBench.of`
            // relies on.
            List<double[]> rows = Bench.throttleSweep(j, Bench.flight(altitudeM, speedMps), 21).stream()
                    .map(p -> new double[]{p.throttle(), p.thrustN(), p.tsfcGPerKNs(), p.point().tt4()}).toList();
            // The jet bench also carries the start-up run and the wet point at the same flight
            // condition.
            return JetBench.of(rows, Bench.startAndRunUp(j), altitudeM, speedMps,
                    Bench.wet(j, Bench.flight(altitudeM, speedMps)));
        }
        if (d instanceof RamjetDesign r)
            return new MachBench(Bench.machSweep(r, altitudeM), altitudeM, false);
        if (d instanceof ScramjetDesign x)
            return new MachBench(Bench.machSweep(x, altitudeM), altitudeM, false);
        if (d instanceof TurboRamjetDesign t)
            return new MachBench(Bench.machSweep(t, altitudeM), altitudeM, true);
        if (d instanceof PulsejetDesign pj) return Bench.pulsejet(pj, altitudeM);
        if (d instanceof SolidRocketDesign sr) return Bench.rocket(sr, altitudeM);
        if (d instanceof TurbofanDesign f) {
            List<double[]> rows = Bench.throttleSweep(f, Bench.flight(altitudeM, speedMps), 21).stream()
                    .map(p -> new double[]{p.throttle(), p.thrustN(), p.tsfcGPerKNs(), p.point().tt4()}).toList();
            // Same sweep and start-up as the jet, with no wet point, so `renderBench` skips that
            // line.
            return JetBench.of(rows, Bench.startAndRunUp(f), altitudeM, speedMps, null);
        }
        // Wings and bodies are run at 5 m/s or faster, whatever speed was captured.
        if (d instanceof WingDesign w) return Bench.wingCurve(w, Math.max(speedMps, 5));
        if (d instanceof AirPropellerDesign propeller)
            return Bench.propellerCurve(propeller);
        if (d instanceof RotorDesign rotor) return Bench.rotorHover(rotor);
        if (d instanceof BodyDesign b) return Bench.body(b, Math.max(speedMps, 5));
        if (d instanceof AxleDesign axle) return WheelBench.axle(axle);
        // The chassis analysis comes from the design itself rather than from `Bench`.
        if (d instanceof ChassisDesign c) return c.analysis();
        if (d instanceof ShaftTurbineDesign shaft) {
            // One flight condition serves both the 21-point power sweep and the 31-point torque
            // curve.
            Turbojet.Flight flight = Bench.flight(altitudeM, speedMps);
            return new ShaftBench(Bench.powerSweep(shaft, flight, 21), Bench.torqueCurve(shaft, flight, 31),
                    Bench.startAndRunUp(shaft), altitudeM, speedMps);
        }
        // A type with a bench entry but no branch here fails the run, and the message reaches the
        // screen through `pollBench`.
        throw new IllegalStateException("No bench for " + d.type());
    }

    private void pollBench() {
        // Does nothing until the future is done, so `render` can call it every frame.
        if (running == null || !running.isDone()) return;
        try {
            // A failure inside `supplyAsync` arrives wrapped, so the cause's message is shown
            // rather than the wrapper's.
            result = running.join();
        } catch (RuntimeException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            benchError = String.valueOf(cause.getMessage());
        }
        // Cleared on success and failure alike, which lets Run start again.
        running = null;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super first: it draws the background and the widgets beneath our pages
        super.render(g, mouseX, mouseY, partialTick);
        // The result lands on the render thread, so `result`, `benchError` and `running` are only
        // written here and on this thread.
        pollBench();
        // Page drawing adds hover lines here; they are drawn last so the tooltip lies over
        // everything.
        List<Component> tooltip = new ArrayList<>();

        renderList(g, mouseX, mouseY);
        int x0 = contentX();

        // The summary counts INVALID issues and every other kind as separate numbers; it is red
        // when any issue is invalid and yellow when there are only others.
        long bad = issues.stream().filter(i -> i.kind() == DesignIssue.Kind.INVALID).count();
        long out = issues.size() - bad;
        MutableComponent summary = BlueprintItem.typeName(design.type()).append("  ");
        summary.append(issues.isEmpty()
                ? Component.translatable("hdfv.screen.ok").withStyle(ChatFormatting.GREEN)
                : Component.translatable("hdfv.screen.issues", bad, out)
                .withStyle(bad > 0 ? ChatFormatting.RED : ChatFormatting.YELLOW));
        g.drawString(font, summary, x0, 26, WHITE);
        // The status is right-aligned on the same line as the summary.
        if (status != null) g.drawString(font, status, width - LIST_X - font.width(status), 26, statusColor);

        // An enlarged preview replaces the page
        if (!enlarged || previewRect == null) {
            // The page is not drawn when an enlarged preview is actually showing; if the preview
            // could not be placed, the page is drawn as usual.
            if (page.equals(OVERVIEW)) renderOverview(g);
            else if (page.equals(BENCH)) renderBench(g);
            else renderParameters(g, mouseX, mouseY, tooltip);
        }

        if (previewRect != null) {
            preview.render(g, previewRect[0], previewRect[1], previewRect[2], previewRect[3],
                    design, page);
            // The preview draws over the buttons `super.render` already drew, so they are drawn
            // again 400 units nearer.
            g.pose().pushPose();
            g.pose().translate(0, 0, 400);
            if (cutawayButton != null) cutawayButton.render(g, mouseX, mouseY, partialTick);
            if (doorsButton != null) doorsButton.render(g, mouseX, mouseY, partialTick);
            if (enlargeButton != null) enlargeButton.render(g, mouseX, mouseY, partialTick);
            g.pose().popPose();
        }

        if (!tooltip.isEmpty()) g.renderComponentTooltip(font, tooltip, mouseX, mouseY);
    }

    /** Where the page list stops: above the add/remove panel when the model lists its own parts. */
    private int listBottom() {
        // With a screen 240 high the list ends at 234, or at 188 for a listed design with its
        // tools below.
        return height - LIST_X - (design instanceof ListedDesign ? MODULE_TOOLS : 0);
    }

    private void renderList(GuiGraphics g, int mouseX, int mouseY) {
        List<String> e = entries();
        int bottom = listBottom();
        // The translucent backing covers the whole list area, and the scissor clips entries
        // scrolled past either end.
        g.fill(LIST_X - 2, TOP - 2, LIST_X + LIST_W, bottom, 0x60000000);
        g.enableScissor(LIST_X - 2, TOP - 2, LIST_X + LIST_W, bottom);
        for (int i = 0; i < e.size(); i++) {
            int y = TOP + i * ENTRY - listScroll;
            String key = e.get(i);
            boolean selected = key.equals(page);
            // Hover also needs the mouse above the list's bottom, so a clipped entry under the
            // tools does not light up.
            boolean hover = mouseX >= LIST_X && mouseX < LIST_X + LIST_W && mouseY >= y && mouseY < y + ENTRY && mouseY < bottom;
            if (selected) g.fill(LIST_X - 2, y - 1, LIST_X + LIST_W, y + ENTRY - 1, 0x80305080);
            else if (hover) g.fill(LIST_X - 2, y - 1, LIST_X + LIST_W, y + ENTRY - 1, 0x40FFFFFF);

            // Worst verdict on the page; a pending edit counts as invalid
            int color = WHITE;
            // The overview and bench entries have no parameters and stay white.
            if (!key.equals(OVERVIEW) && !key.equals(BENCH)) {
                for (DesignIssue issue : issues) {
                    Designs.Place p = Designs.place(design, issue);
                    // An INVALID issue makes the entry red; any other kind makes it yellow unless
                    // it is already red.
                    if (key.equals(p.page()))
                        color = issue.kind() == DesignIssue.Kind.INVALID
                                ? RED : (color == RED ? RED : YELLOW);
                }
                // A refused text on any field of the page turns its entry red too.
                for (String k : pending.keySet()) if (k.startsWith(key + ".")) color = RED;
            }

            // The label is cut to fit the list width minus 4 pixels.
            g.drawString(font, font.plainSubstrByWidth(pageLabel(key).getString(), LIST_W - 4),
                    LIST_X + 2, y + 1, color, false);
        }
        g.disableScissor();
    }

    private void renderParameters(GuiGraphics g, int mouseX, int mouseY, List<Component> tooltip) {
        int x0 = contentX();
        int y0 = TOP;
        int bottom = height - LIST_X;
        // Clips rows to the content area, so rows scrolled above TOP or below the margin are not
        // drawn.
        g.enableScissor(x0, y0, width - LIST_X, bottom);

        for (Row r : rows) {
            int y = y0 + r.y() - scroll;
            int x = x0 + r.column() * columnWidth;
            // Rows wholly outside the visible band are skipped; a partly visible row is drawn
            // clipped.
            if (y + FIELD_H < y0 || y > bottom) continue;

            String name = r.parameter().name();
            boolean changed = pending.containsKey(page + "." + name);
            DesignIssue.Kind kind = worst.get(page + "." + name);
            // A refused text or an INVALID verdict is red, an extrapolation is yellow, and
            // anything else is white.
            int color = changed || kind == DesignIssue.Kind.INVALID ? RED
                    : (kind == DesignIssue.Kind.EXTRAPOLATION ? YELLOW : WHITE);
            // The label is clipped to its width so a long name does not read into the field beside it.
            g.drawString(font, font.plainSubstrByWidth(label(page, name).getString(), labelWidth), x, y + 3, color, false);
            // Choice buttons show their value in their own text, so they get no unit.
            if (r.parameter().type() != RecordEditor.Type.CHOICE && !r.parameter().unit().isEmpty())
                g.drawString(font, r.parameter().unit(), x + labelWidth + 4 + FIELD_W + 4, y + 3, GREY, false);
            // A colour field shows a swatch beside it
            if (r.parameter().type() == RecordEditor.Type.COLOR) {
                // The swatch shares the unit's position, 4 pixels right of the field, and
                // `mouseClicked` uses the same position for its hit test.
                int sx = x + labelWidth + 4 + FIELD_W + 4;
                g.fill(sx, y + 1, sx + SWATCH, y + FIELD_H - 1, 0xFF000000);
                g.fill(sx + 1, y + 2, sx + SWATCH - 1, y + FIELD_H - 2, swatch(r));
                if (mouseX >= sx && mouseX < sx + SWATCH && mouseY >= y && mouseY < y + FIELD_H
                        && mouseY >= y0 && mouseY < bottom)
                    tooltip.add(Component.translatable("hdfv.screen.palette"));
            }

            // Hovering a label that is visible inside the content band adds its full name, its
            // hint if the language has one, and its issues to the tooltip.
            if (mouseX >= x && mouseX < x + labelWidth && mouseY >= y && mouseY < y + FIELD_H && mouseY >= y0 && mouseY < bottom) {
                tooltip.add(label(page, name));
                String hint = "hdfv.param." + langPage(page) + "." + name + ".hint";
                if (I18n.exists(hint)) tooltip.add(Component.translatable(hint).withStyle(ChatFormatting.GRAY));
                for (DesignIssue i : issues) {
                    Designs.Place p = Designs.place(design, i);
                    if (page.equals(p.page()) && name.equals(p.parameter())) tooltip.add(issueText(i, p));
                }
            }
        }

        // Issues go beside the columns when there is a preview or room, else below them
        int columns = rows.isEmpty() ? 1 : rows.get(rows.size() - 1).column() + 1;
        int besideX = x0 + columns * columnWidth + 4;
        int besideWidth = width - LIST_X - besideX;
        // Issues go beside the columns when a preview claims that side or at least 150 pixels are
        // free; otherwise they go below the rows at full width.
        boolean beside = previewRect != null || besideWidth >= 150;
        int ix = beside ? besideX : x0;
        int iw = beside ? besideWidth : width - x0 - LIST_X;
        // Under a preview the issues start 6 pixels below it and do not scroll; otherwise they
        // move with the page.
        int y = previewRect != null ? previewRect[1] + previewRect[3] + 6
                : (beside ? y0 : y0 + rowsHeight + 6) - scroll;

        // Only issues placed on this page are listed here; the overview lists every issue.
        List<DesignIssue> here = issues.stream().filter(i -> page.equals(Designs.place(design, i).page())).toList();
        int lines = 0;
        for (DesignIssue i : here) {
            // Each issue is wrapped to the chosen width and drawn 10 pixels per line, with 3
            // pixels between issues.
            for (FormattedCharSequence line : font.split(issueText(i, Designs.place(design, i)), iw)) {
                g.drawString(font, line, ix, y, i.kind() == DesignIssue.Kind.INVALID ? RED : YELLOW, false);
                y += 10;
                lines++;
            }
            y += 3;
        }
        g.disableScissor();
        // With a preview the issues sit under it and only the rows scroll
        int issueHeight = lines * 10 + here.size() * 3;
        // With a preview only the rows scroll. Beside the columns the taller of rows and issues
        // sets the height; below them, rows, gap and issues add up.
        contentHeight = previewRect != null ? rowsHeight
                : beside ? Math.max(rowsHeight, issueHeight) : rowsHeight + 6 + issueHeight;
    }

    private void renderOverview(GuiGraphics g) {
        int x0 = contentX();
        int y0 = TOP;
        int bottom = height - LIST_X;
        // Text stops at the preview's left edge less the margin, or at the right margin when there
        // is no preview.
        int w = (previewRect != null ? previewRect[0] - LIST_X : width - LIST_X) - x0;
        g.enableScissor(x0, y0, x0 + w, bottom);

        // Everything on the overview moves with the scroll.
        int y = y0 - scroll;
        // Figures as label and value columns
        for (Designs.Figure f : figures) {
            g.drawString(font, Component.translatable("hdfv.figure." + f.key()), x0, y, GREY, false);
            // Values line up in one column because `figureLabels` was measured over every label.
            g.drawString(font, figureText(f), x0 + figureLabels + 10, y, WHITE, false);
            y += 10;
        }
        y += 6;
        // A held blueprint gets a note that saving writes back to it.
        if (target != Blueprints.Target.NEW) {
            g.drawString(font, Component.translatable("hdfv.screen.editing_held"), x0, y, BLUE, false);
            y += 12;
        }

        for (DesignIssue i : issues) {
            Designs.Place p = Designs.place(design, i);
            // An issue with a page is prefixed with that page's label and a separator; one without
            // a page is shown bare.
            MutableComponent line = p.page() == null ? Component.empty() : pageLabel(p.page()).append(" › ");
            for (FormattedCharSequence s : font.split(line.append(issueText(i, p)), w)) {
                g.drawString(font, s, x0, y, i.kind() == DesignIssue.Kind.INVALID ? RED : YELLOW, false);
                y += 10;
            }
        }
        g.disableScissor();
        // Adds back the scroll, so the height is the full text height whatever the scroll
        // position.
        contentHeight = y + scroll - y0;
    }

    private void renderBench(GuiGraphics g) {
        int x0 = contentX();
        int w = width - x0 - LIST_X;
        // Results start below the row of input fields.
        int y = TOP + FIELD_H + 6;
        int bottom = height - LIST_X;

        // Labels and units sit where `buildBench` put their fields: label at the content edge,
        // field at 40, unit at 94 (field 40 + width 50 + 4).
        if (design instanceof WingDesign
                || design instanceof BodyDesign) {
            g.drawString(font, Component.translatable("hdfv.bench.speed"), x0, TOP + 3, GREY, false);
            g.drawString(font, "m/s", x0 + 94, TOP + 3, GREY, false);
        }
        if (sweeps(design)) {
            g.drawString(font, Component.translatable("hdfv.bench.altitude"), x0, TOP + 3, GREY, false);
            g.drawString(font, "m", x0 + 94, TOP + 3, GREY, false);
        }
        if (flies(design)) {
            g.drawString(font, Component.translatable("hdfv.bench.altitude"), x0, TOP + 3, GREY, false);
            g.drawString(font, "m", x0 + 94, TOP + 3, GREY, false);
            g.drawString(font, Component.translatable("hdfv.bench.speed"), x0 + 104, TOP + 3, GREY, false);
            g.drawString(font, "m/s", x0 + 194, TOP + 3, GREY, false);
        }

        // The checks run in order: an invalid design, then a run in progress, then an error, then
        // no result yet. Each shows a single line and stops.
        if (invalid()) {
            g.drawString(font, Component.translatable("hdfv.bench.invalid"), x0, y, RED, false);
            return;
        }
        if (running != null) {
            g.drawString(font, Component.translatable("hdfv.bench.running",
                            (Util.getMillis() - runningSince) / 1000), x0, y, YELLOW, false);
            return;
        }
        if (benchError != null) {
            g.drawString(font, Component.translatable("hdfv.bench.failed", benchError), x0, y, RED, false);
            return;
        }
        if (result == null) {
            g.drawString(font, Component.translatable("hdfv.bench.hint"), x0, y, GREY, false);
            return;
        }
        // A result for an earlier version of the design is still shown, marked stale
        if (resultFor != design)
            g.drawString(font, Component.translatable("hdfv.bench.stale"), x0 + w - font.width(Component.translatable("hdfv.bench.stale")), TOP + 3, YELLOW, false);

        if (result instanceof Bench.PistonCurve c) {
            // A curve with no peak torque has no points to plot, so only the message is drawn.
            if (c.peakTorque() == null) {
                g.drawString(font, Component.translatable("hdfv.bench.no_points"), x0, y, RED, false);
                return;
            }
            g.drawString(font, Component.translatable("hdfv.bench.peak_torque",
                    Plot.number(c.peakTorque().torqueNm()), Plot.number(c.peakTorque().rpm())), x0, y, ORANGE, false);
            g.drawString(font, Component.translatable("hdfv.bench.peak_power",
                    Plot.number(c.peakPower().powerW() / 1000), Plot.number(c.peakPower().rpm())), x0, y + 10, BLUE, false);
            // The count of knocking points is shown beside the best BSFC.
            long knocking = c.points().stream().filter(Bench.PistonPoint::knocking).count();
            g.drawString(font, Component.translatable("hdfv.bench.best_bsfc",
                    Plot.number(c.bestBsfcGPerKWh()), knocking), x0, y + 20, GREY, false);

            // Power is drawn in kW next to torque in N·m, over the rpm span from the first to the
            // last point.
            int n = c.points().size();
            double[] rpm = new double[n], torque = new double[n], power = new double[n];
            for (int i = 0; i < n; i++) {
                Bench.PistonPoint p = c.points().get(i);
                rpm[i] = p.rpm();
                torque[i] = p.torqueNm();
                power[i] = p.powerW() / 1000;
            }
            Plot.draw(g, font, x0, y + 34, w, bottom - y - 34, rpm[0], rpm[n - 1], "rpm",
                    Component.translatable("hdfv.bench.torque").getString(), ORANGE,
                    Component.translatable("hdfv.bench.power").getString(), BLUE,
                    List.of(new Plot.Series(rpm, torque, ORANGE, false), new Plot.Series(rpm, power, BLUE, true)));
        }
        else if (result instanceof JetBench j) {
            // The last sweep row is the one reported in the full-throttle line.
            int last = j.throttle().length - 1;
            Bench.JetRun r = j.run();
            // Small engines show thrust in N, larger ones in kN
            boolean small = r.fullThrustN() < 1000;
            double scale = small ? 1 : 1e-3;
            String thrustUnit = small ? "N" : "kN";
            int ty = y;
            for (FormattedCharSequence line : font.split(Component.translatable("hdfv.bench.full_throttle",
                    Plot.number(j.altitudeM()), Plot.number(j.speedMps()),
                    Plot.number(j.thrustN()[last] * scale) + " " + thrustUnit,
                    Plot.number(j.tsfc()[last]), Plot.number(j.turbineInletK()[last])), w)) {
                g.drawString(font, line, x0, ty, ORANGE, false);
                ty += 10;
            }
            for (FormattedCharSequence line : font.split(Component.translatable("hdfv.bench.start",
                    seconds(r.lightOffS()), seconds(r.idleS()), seconds(r.fullThrustS() - r.throttleS())), w)) {
                g.drawString(font, line, x0, ty, BLUE, false);
                ty += 10;
            }
            if (j.wet() != null) {
                g.drawString(font, Component.translatable("hdfv.bench.wet",
                        Plot.number(j.wet().thrustN() * scale) + " " + thrustUnit,
                        // kg/s per N times 1e6 is g/(kN*s), the unit every other TSFC reads in
                        Plot.number(j.wet().fuelKgPerS() / j.wet().thrustN() * 1e6)), x0, ty, RED, false);
                ty += 10;
            }

            int n = j.throttle().length;
            // The two plots split the height left below the text.
            int h = (bottom - ty - 4) / 2;
            double[] throttle = new double[n], thrust = new double[n], tsfc = j.tsfc();
            for (int i = 0; i < n; i++) {
                // Throttle fractions become percent for the 0 to 100 axis.
                throttle[i] = 100 * j.throttle()[i];
                thrust[i] = j.thrustN()[i] * scale;
            }
            String thrustLabel = Component.translatable("hdfv.bench.thrust", thrustUnit).getString();
            Plot.draw(g, font, x0, ty + 2, w, h - 2, 0, 100, Component.translatable("hdfv.bench.throttle").getString(),
                    thrustLabel, ORANGE, Component.translatable("hdfv.bench.tsfc").getString(), GREY,
                    List.of(new Plot.Series(throttle, thrust, ORANGE, false), new Plot.Series(throttle, tsfc, GREY, true)));

            // The run-up is plotted as spool speed in percent and thrust in the same unit as the
            // sweep.
            double[] t = r.timeS(), speedPercent = new double[t.length], f = new double[t.length];
            for (int i = 0; i < t.length; i++) {
                speedPercent[i] = 100 * r.speedFraction()[i];
                f[i] = r.thrustN()[i] * scale;
            }
            // A run with fewer than two samples has no time span to plot, so the second plot is
            // left out.
            if (t.length > 1)
                Plot.draw(g, font, x0, ty + 2 + h, w, h, 0, t[t.length - 1],
                        Component.translatable("hdfv.bench.time").getString(),
                        Component.translatable("hdfv.bench.spool").getString(), GREEN,
                        thrustLabel, ORANGE,
                        List.of(new Plot.Series(t, speedPercent, GREEN, false), new Plot.Series(t, f, ORANGE, true)));
        }
        else if (result instanceof MachBench m) renderMachBench(g, m, x0, y, w, bottom);
        else if (result instanceof Bench.PulseBench p) renderPulseBench(g, p, x0, y, w, bottom);
        else if (result instanceof Bench.RocketBench r) renderRocketBench(g, r, x0, y, w, bottom);
        else if (result instanceof ShaftBench s) renderShaftBench(g, s, x0, y, w, bottom);
        else if (result instanceof Bench.WingCurve c) renderWingBench(g, c, x0, y, w, bottom);
        else if (result instanceof Bench.PropellerCurve p) renderPropellerBench(g, p, x0, y, w, bottom);
        else if (result instanceof Bench.RotorCurve c) renderRotorBench(g, c, x0, y, w, bottom);
        else if (result instanceof Bench.BodyBench b) renderBodyBench(g, b, x0, y, w, bottom);
        else if (result instanceof WheelBench.AxleBench a) renderAxleBench(g, a, x0, y, w, bottom);
        else if (result instanceof ChassisDesign.Analysis a)
            renderChassisBench(g, a, x0, y, w, bottom);
    }

    /** Ride figures, then camber, toe, wheel rate and side angle over compression */
    private void renderAxleBench(GuiGraphics g, WheelBench.AxleBench a, int x0, int y, int w, int bottom) {
        // Roll centre and design compression are turned from metres to millimetres for the
        // summary.
        for (FormattedCharSequence line : font.split(Component.translatable("hdfv.bench.axle_summary",
                Plot.number(a.rideFrequencyHz()), Plot.number(a.dampingRatio()),
                Plot.number(a.rollStiffnessNmPerDeg()), Plot.number(a.rollCentreM() * 1000),
                Plot.number(a.designCompressionM() * 1000)), w)) {
            g.drawString(font, line, x0, y, ORANGE, false);
            y += 10;
        }
        // The steering-axis line appears only when the axle reports an axis; its angles are turned
        // from radians to degrees and its offsets to millimetres.
        if (a.axis() != null) {
            KinematicTable.SteeringAxis s = a.axis();
            for (FormattedCharSequence line : font.split(Component.translatable("hdfv.bench.axle_axis",
                    Plot.number(Math.toDegrees(s.casterRad())), Plot.number(Math.toDegrees(s.kingpinRad())),
                    Plot.number(s.scrubM() * 1000), Plot.number(s.trailM() * 1000)), w)) {
                g.drawString(font, line, x0, y, BLUE, false);
                y += 10;
            }
        }
        String mm = Component.translatable("hdfv.bench.compression").getString();
        // The two plots split the height left under the text.
        int h = (bottom - y - 4) / 2;

        // With a kinematics table, camber and toe come from it; without one, camber comes from the
        // travel points and no toe is drawn.
        boolean table = !a.kinematics().isEmpty();
        int n = table ? a.kinematics().size() : a.travel().size();
        double[] c = new double[n], camber = new double[n], toe = new double[n];
        for (int i = 0; i < n; i++) {
            if (table) {
                WheelBench.KinematicPoint k = a.kinematics().get(i);
                c[i] = k.compressionM() * 1000; camber[i] = k.camberDeg(); toe[i] = k.toeDeg();
            }
            else {
                WheelBench.TravelPoint t = a.travel().get(i);
                c[i] = t.compressionM() * 1000; camber[i] = t.camberDeg();
            }
        }
        // The x span runs from the first to the last compression in millimetres, so the points are
        // expected in order of compression.
        Plot.draw(g, font, x0, y + 2, w, h - 2, c[0], c[n - 1], mm,
                Component.translatable("hdfv.bench.camber").getString(), ORANGE,
                table ? Component.translatable("hdfv.bench.toe").getString() : "", BLUE,
                table ? List.of(new Plot.Series(c, camber, ORANGE, false), new Plot.Series(c, toe, BLUE, true))
                        : List.of(new Plot.Series(c, camber, ORANGE, false)));

        // The wheel-rate plot always uses the travel points, in kN/m.
        int m = a.travel().size();
        double[] tc = new double[m], rate = new double[m];
        for (int i = 0; i < m; i++) {
            tc[i] = a.travel().get(i).compressionM() * 1000;
            rate[i] = a.travel().get(i).rateNPerM() / 1000;
        }
        List<Plot.Series> lower = new ArrayList<>(List.of(new Plot.Series(tc, rate, GREEN, false)));
        String right = "";
        // With a table the side angle is added, plotted against the table's compressions rather
        // than the travel ones.
        if (table) {
            double[] angle = new double[n];
            for (int i = 0; i < n; i++) angle[i] = a.kinematics().get(i).sideAngleDeg();
            lower.add(new Plot.Series(c, angle, GREY, true));
            right = Component.translatable("hdfv.bench.side_angle").getString();
        }
        Plot.draw(g, font, x0, y + 2 + h, w, h, tc[0], tc[m - 1], mm,
                Component.translatable("hdfv.bench.wheel_rate").getString(), GREEN, right, GREY, lower);
    }

    /** Chassis figures, twist between neighbouring stations, and member usage along the frame */

    private void renderChassisBench(GuiGraphics g, ChassisDesign.Analysis a,
                                    int x0, int y, int w, int bottom) {
        // A failed analysis shows only its message.
        if (a.failure() != null) {
            g.drawString(font, Component.translatable("hdfv.bench.failed", a.failure()), x0, y, RED, false);
            return;
        }
        // "-" stands in when no member is singled out; otherwise the worst member's role and its
        // station counted from 1.
        String worst = "-";
        if (a.worstMember() >= 0) {
            ChassisLayout.Member mem = a.layout().members.get(a.worstMember());
            worst = Component.translatable("hdfv.bench.member." + mem.role().name().toLowerCase(Locale.ROOT),
                    mem.station() + 1).getString();
        }
        // Torsion is shown divided by 1000 and bending divided by 1e6, with "-" for a non-finite
        // bending figure. Usage is a percentage, and the text turns red above 100%.
        Component summary = Component.translatable("hdfv.bench.chassis_summary",
                Plot.number(a.massKg()),
                Plot.number(a.endTwistNmPerDeg() / 1000),
                Double.isFinite(a.bendingNPerM()) ? Plot.number(a.bendingNPerM() / 1e6) : "-",
                Plot.number(100 * a.usage()), worst);
        for (FormattedCharSequence line : font.split(summary, w)) {
            g.drawString(font, line, x0, y, a.usage() > 1 ? RED : ORANGE, false);
            y += 10;
        }
        // A twist matrix of two or fewer stations gives no pairs line.
        if (a.twist() != null && a.twist().length > 2) {
            // One figure per pair of neighbouring stations
            StringBuilder pairs = new StringBuilder();
            // Each pair takes entry [i][i+1], negated, times π/180 and divided by 1000; an entry
            // of -57296 reads as about 1.0.
            for (int i = 0; i + 1 < a.twist().length; i++)
                pairs.append(i == 0 ? "" : ", ").append(Plot.number(-a.twist()[i][i + 1]
                        * Math.toRadians(1) / 1000));
            for (FormattedCharSequence line : font.split(
                    Component.translatable("hdfv.bench.chassis_pairs", pairs.toString()), w)) {
                g.drawString(font, line, x0, y, BLUE, false);
                y += 10;
            }
        }

        Frame f = a.layout().frame;
        double length = 0;
        // The frame's length is the largest node x, and it sets the plot's x span.
        for (Vec3d p : f.nodes()) length = Math.max(length, p.x());
        // 40 bins give 41 sample positions from 0 to the length.
        int bins = 40;
        double[] x = new double[bins + 1], rails = new double[bins + 1],
                others = new double[bins + 1], limit = new double[bins + 1];
        // NaN marks bins no member reaches, so those spans are left out of the line.
        Arrays.fill(rails, Double.NaN);
        Arrays.fill(others, Double.NaN);
        for (int k = 0; k <= bins; k++) {
            x[k] = length * k / bins;
            // A flat 100% line shows where usage reaches the limit.
            limit[k] = 100;
        }
        for (int i = 0; i < f.memberCount(); i++) {
            Frame.Member mem = f.member(i);
            double xa = f.position(mem.a()).x(), xb = f.position(mem.b()).x();
            // A member covers the bins from the floor of its start to the ceiling of its end: on a
            // 4 m frame, a member from 1.0 to 1.5 m covers bins 10 to 15.
            int from = (int) Math.floor(Math.min(xa, xb) / length * bins);
            int to = (int) Math.ceil(Math.max(xa, xb) / length * bins);
            // Rails and other members are plotted separately, as peak usage along the length
            double[] row = a.layout().members.get(i).role() == ChassisLayout.Role.RAIL ? rails : others;
            // The span is clamped to the bins, and a member with to below from still marks bin
            // `from`.
            for (int k = Math.max(0, from); k <= Math.min(bins, Math.max(to, from)); k++) {
                double u = 100 * a.memberUsage()[i];
                // Each bin keeps the highest usage of any rail, or any other member, crossing it.
                row[k] = Double.isNaN(row[k]) ? u : Math.max(row[k], u);
            }
        }
        Plot.draw(g, font, x0, y + 2, w, bottom - y - 4, 0, length,
                Component.translatable("hdfv.bench.along_frame").getString(),
                Component.translatable("hdfv.bench.member_usage").getString(), ORANGE,
                "", GREY, List.of(new Plot.Series(x, limit, RED, false),
                new Plot.Series(x, rails, ORANGE, false),
                new Plot.Series(x, others, BLUE, false)));
    }

    /** Thrust, specific impulse and, where the engine bypasses, bypass share across Mach at one altitude */

    private void renderMachBench(GuiGraphics g, MachBench b, int x0, int y, int w, int bottom) {
        // The strongest lit point stands for the sweep in the summary
        Bench.MachPoint best = null;
        // The best lit point with finite thrust leads the summary. The best Isp is taken over
        // every point with a finite value, lit or not, so it need not be the same point.
        double bestIsp = 0;
        for (Bench.MachPoint p : b.sweep()) {
            if (p.lit() && Double.isFinite(p.thrustN()) && (best == null || p.thrustN() > best.thrustN())) best = p;
            if (Double.isFinite(p.specificImpulseS())) bestIsp = Math.max(bestIsp, p.specificImpulseS());
        }
        // A sweep with no lit point shows only the altitude and a no-thrust message.
        Component summary = best == null
                ? Component.translatable("hdfv.bench.mach_none", Plot.number(b.altitudeM()))
                : Component.translatable("hdfv.bench.mach_summary", Plot.number(b.altitudeM()),
                Plot.number(best.thrustN() / 1000), Plot.number(best.mach()), Plot.number(bestIsp));
        for (FormattedCharSequence line : font.split(summary, w)) {
            g.drawString(font, line, x0, y, ORANGE, false);
            y += 10;
        }

        int n = b.sweep().size();
        double[] mach = new double[n], thrust = new double[n], isp = new double[n], bypass = new double[n];
        for (int i = 0; i < n; i++) {
            Bench.MachPoint p = b.sweep().get(i);
            mach[i] = p.mach();
            thrust[i] = p.thrustN() / 1000;
            isp[i] = p.specificImpulseS();
            bypass[i] = 100 * p.bypassRatio();
        }
        // With the bypass plot the height is split in two; otherwise the thrust plot takes it all.
        int h = b.bypass() ? (bottom - y - 4) / 2 : bottom - y - 4;
        // Thrust in kN and specific impulse share the Mach axis from the first to the last sweep
        // point.
        Plot.draw(g, font, x0, y + 2, w, h - 2, mach[0], mach[n - 1],
                Component.translatable("hdfv.bench.mach").getString(),
                Component.translatable("hdfv.bench.thrust", "kN").getString(), ORANGE,
                Component.translatable("hdfv.bench.isp").getString(), GREY,
                List.of(new Plot.Series(mach, thrust, ORANGE, false), new Plot.Series(mach, isp, GREY, true)));
        if (b.bypass())
            Plot.draw(g, font, x0, y + 2 + h, w, h, mach[0], mach[n - 1],
                    Component.translatable("hdfv.bench.mach").getString(),
                    Component.translatable("hdfv.bench.bypass_share").getString(), GREEN, "", GREY,
                    List.of(new Plot.Series(mach, bypass, GREEN, false)));
    }

    /** Thrust and frequency over airspeed, and one cycle of chamber pressure. */
    private void renderPulseBench(GuiGraphics g, Bench.PulseBench b, int x0, int y, int w, int bottom) {
        // The first sweep point decides whether the engine runs and supplies the summary thrust.
        Bench.PulsePoint rest = b.sweep().get(0);
        // Half the peak-to-peak swing of the pressure trace, divided by 1000, is reported in kPa:
        // a trace from 80000 to 140000 Pa gives 30.
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (double p : b.pressureTracePa()) {
            lo = Math.min(lo, p);
            hi = Math.max(hi, p);
        }
        Component summary = rest.running()
                ? Component.translatable("hdfv.bench.pulse_summary", Plot.number(b.altitudeM()),
                Plot.number(rest.thrustN()), Plot.number(b.frequencyHz()), Plot.number((hi - lo) / 2000))
                : Component.translatable("hdfv.bench.pulse_dead", Plot.number(b.altitudeM()));
        for (FormattedCharSequence line : font.split(summary, w)) {
            g.drawString(font, line, x0, y, ORANGE, false);
            y += 10;
        }

        // Frequency is left out where the engine is not running
        int n = b.sweep().size();
        // The upper plot takes half the remaining height and the pressure cycle the other half.
        int h = (bottom - y - 4) / 2;
        double[] v = new double[n], thrust = new double[n], hz = new double[n];
        for (int i = 0; i < n; i++) {
            Bench.PulsePoint p = b.sweep().get(i);
            v[i] = p.speedMps();
            thrust[i] = p.thrustN();
            // NaN leaves the frequency line blank where the engine is not running.
            hz[i] = p.running() ? p.frequencyHz() : Double.NaN;
        }
        // The airspeed axis starts at 0 and ends at the last sweep speed.
        Plot.draw(g, font, x0, y + 2, w, h - 2, 0, v[n - 1],
                Component.translatable("hdfv.bench.airspeed").getString(),
                Component.translatable("hdfv.bench.thrust", "N").getString(), ORANGE,
                Component.translatable("hdfv.bench.frequency").getString(), BLUE,
                List.of(new Plot.Series(v, thrust, ORANGE, false), new Plot.Series(v, hz, BLUE, true)));

        int m = b.pressureTracePa().length;
        double[] phase = new double[m], kpa = new double[m];
        for (int i = 0; i < m; i++) {
            // Samples are spread evenly over one cycle: 37 samples give steps of 10 degrees from 0
            // to 360.
            phase[i] = 360d * i / (m - 1);
            kpa[i] = b.pressureTracePa()[i] / 1000;
        }
        Plot.draw(g, font, x0, y + 2 + h, w, h, 0, 360,
                Component.translatable("hdfv.bench.phase").getString(),
                Component.translatable("hdfv.bench.chamber_kpa").getString(), RED, "", GREY,
                List.of(new Plot.Series(phase, kpa, RED, false)));
    }

    /** The grain from ignition to burnout, thrust and chamber pressure across the burn. */
    private void renderRocketBench(GuiGraphics g, Bench.RocketBench b, int x0, int y, int w, int bottom) {
        // The summary shows the peak chamber pressure in MPa and total impulse divided by 1000.
        double maxPa = 0;
        for (double p : b.chamberPa()) maxPa = Math.max(maxPa, p);
        for (FormattedCharSequence line : font.split(Component.translatable("hdfv.bench.rocket_summary",
                Plot.number(b.altitudeM()), Plot.number(b.burnS()), Plot.number(b.totalImpulse() / 1000),
                Plot.number(b.specificImpulseS()), Plot.number(maxPa / 1e6)), w)) {
            g.drawString(font, line, x0, y, ORANGE, false);
            y += 10;
        }

        // Thrust in kN and chamber pressure in MPa are plotted over the burn time, up to the last
        // sample.
        int n = b.timeS().length;
        double[] kn = new double[n], mpa = new double[n];
        for (int i = 0; i < n; i++) {
            kn[i] = b.thrustN()[i] / 1000;
            mpa[i] = b.chamberPa()[i] / 1e6;
        }
        Plot.draw(g, font, x0, y + 2, w, bottom - y - 4, 0, b.timeS()[n - 1],
                Component.translatable("hdfv.bench.time").getString(),
                Component.translatable("hdfv.bench.thrust", "kN").getString(), ORANGE,
                Component.translatable("hdfv.bench.chamber_mpa").getString(), RED,
                List.of(new Plot.Series(b.timeS(), kn, ORANGE, false), new Plot.Series(b.timeS(), mpa, RED, true)));
    }

    /** Full-power figures and start-up, then power over throttle, torque over output speed and the
     *  spool-up run. */
    private void renderShaftBench(GuiGraphics g, ShaftBench b, int x0, int y, int w, int bottom) {
        // The last point of the power sweep is reported as full power and sets the 5% cutoff
        // below.
        Bench.ShaftPoint full = b.sweep().get(b.sweep().size() - 1);
        Bench.ShaftRun r = b.run();

        for (FormattedCharSequence line : font.split(Component.translatable("hdfv.bench.shaft_full",
                Plot.number(b.altitudeM()), Plot.number(b.speedMps()),
                Plot.number(full.powerW() / 1000), Plot.number(full.psfcGPerKWh()),
                Plot.number(full.torqueNm()), Plot.number(full.point().tt4())), w)) {
            g.drawString(font, line, x0, y, BLUE, false);
            y += 10;
        }
        for (FormattedCharSequence line : font.split(Component.translatable("hdfv.bench.shaft_start",
                seconds(r.lightOffS()), seconds(r.idleS()), seconds(r.fullPowerS() - r.throttleS())), w)) {
            g.drawString(font, line, x0, y, GREEN, false);
            y += 10;
        }

        int n = b.sweep().size();
        // The throttle plot takes the top half; the torque and spool plots share the bottom half
        // side by side.
        int h = (bottom - y - 4) / 2;
        double[] throttle = new double[n], power = new double[n], psfc = new double[n];
        for (int i = 0; i < n; i++) {
            Bench.ShaftPoint p = b.sweep().get(i);
            throttle[i] = 100 * p.throttle();
            power[i] = p.powerW() / 1000;
            // Points with next to no power are left out of the fuel curve
            psfc[i] = p.powerW() > 0.05 * full.powerW() ? p.psfcGPerKWh() : Double.NaN;
        }
        String powerLabel = Component.translatable("hdfv.bench.power").getString();
        Plot.draw(g, font, x0, y + 2, w, h - 2, 0, 100,
                Component.translatable("hdfv.bench.throttle").getString(), powerLabel, BLUE,
                Component.translatable("hdfv.bench.psfc").getString(), GREY,
                List.of(new Plot.Series(throttle, power, BLUE, false), new Plot.Series(throttle, psfc, GREY, true)));

        // Half width, so the spool-up plot sits beside it.
        int half = (w - 6) / 2;
        int m = b.torque().size();
        double[] speed = new double[m], torque = new double[m], shaft = new double[m];
        for (int i = 0; i < m; i++) {
            Bench.TorquePoint p = b.torque().get(i);
            // Output speed fractions become percent, and the torque plot spans 0 to the last
            // point.
            speed[i] = 100 * p.outputSpeed();
            torque[i] = p.torqueNm();
            shaft[i] = p.powerW() / 1000;
        }
        Plot.draw(g, font, x0, y + 2 + h, half, h, 0, speed[m - 1],
                Component.translatable("hdfv.bench.output_speed").getString(),
                Component.translatable("hdfv.bench.torque").getString(), ORANGE,
                powerLabel, BLUE,
                List.of(new Plot.Series(speed, torque, ORANGE, false), new Plot.Series(speed, shaft, BLUE, true)));

        double[] t = r.timeS();
        // Gas-generator and power-turbine speeds in percent are drawn with power in kW over the
        // run time; fewer than two samples leave the bottom-right empty.
        if (t.length > 1) {
            double[] ng = new double[t.length], np = new double[t.length], kw = new double[t.length];
            for (int i = 0; i < t.length; i++) {
                ng[i] = 100 * r.gasGeneratorSpeed()[i];
                np[i] = 100 * r.powerTurbineSpeed()[i];
                kw[i] = r.powerW()[i] / 1000;
            }
            Plot.draw(g, font, x0 + half + 6, y + 2 + h, w - half - 6, h, 0, t[t.length - 1],
                    Component.translatable("hdfv.bench.time").getString(),
                    Component.translatable("hdfv.bench.spool").getString(), GREEN, powerLabel, BLUE,
                    List.of(new Plot.Series(t, ng, GREEN, false), new Plot.Series(t, np, ORANGE, false),
                            new Plot.Series(t, kw, BLUE, true)));
        }
    }

    /** Lift and drag over angle of attack, clean and, where there is one, with the flap deflected. */
    private void renderWingBench(GuiGraphics g, Bench.WingCurve c, int x0, int y, int w, int bottom) {
        for (FormattedCharSequence line : font.split(Component.translatable("hdfv.bench.wing_summary",
                Plot.number(c.speedMps()), Plot.number(c.maximum().cl()),
                Plot.number(c.maximum().alphaDeg()), Plot.number(c.bestLiftOverDrag())), w)) {
            g.drawString(font, line, x0, y, ORANGE, false);
            y += 10;
        }
        // The flap line appears only when the wing has a deflected curve, named after the
        // trailing-edge page.
        if (c.deflected() != null) {
            g.drawString(font, Component.translatable("hdfv.bench.wing_flap",
                            pageName("trailingEdge"), Plot.number(c.deflectedMaximum())), x0, y, BLUE, false);
            y += 10;
        }

        int n = c.clean().size();
        double[] a = new double[n], cl = new double[n], cd = new double[n], fl = new double[n];
        for (int i = 0; i < n; i++) {
            a[i] = c.clean().get(i).alphaDeg();
            cl[i] = c.clean().get(i).cl();
            cd[i] = c.clean().get(i).cd();
            // The flap curve is read at the same index as the clean point and plotted against the
            // clean angles; without a flap it is NaN throughout and draws nothing.
            fl[i] = c.deflected() == null ? Double.NaN : c.deflected().get(i).cl();
        }
        // Lift with and without the flap and drag share the angle-of-attack axis from the first to
        // the last clean point.
        Plot.draw(g, font, x0, y + 2, w, bottom - y - 2, a[0], a[n - 1],
                Component.translatable("hdfv.bench.alpha").getString(),
                Component.translatable("hdfv.bench.lift_coefficient").getString(), ORANGE,
                Component.translatable("hdfv.bench.drag_coefficient").getString(), GREY,
                List.of(new Plot.Series(a, cl, ORANGE, false), new Plot.Series(a, fl, BLUE, false),
                        new Plot.Series(a, cd, GREY, true)));
    }

    private void renderPropellerBench(GuiGraphics g, Bench.PropellerCurve c, int x0, int y, int w, int bottom) {
        for (FormattedCharSequence line : font.split(Component.translatable("hdfv.bench.prop_summary",
                Plot.number(c.rpm()), Plot.number(c.staticThrustN() / 1000),
                Plot.number(c.staticPowerW() / 1000),
                Plot.number(Math.round(c.peakEfficiency() * 100) / 100.0),
                Plot.number(c.peakAdvanceRatio())), w)) {
            g.drawString(font, line, x0, y, ORANGE, false);
            y += 10;
        }

        int n = c.fine().size();
        double[] j = new double[n], eta = new double[n], ct = new double[n];
        for (int i = 0; i < n; i++) {
            // Efficiency is drawn in percent and the thrust coefficient as it is, over advance
            // ratio.
            j[i] = c.fine().get(i).advanceRatio();
            eta[i] = 100 * c.fine().get(i).efficiency();
            ct[i] = c.fine().get(i).ct();
        }
        // The coarse-pitch curve may be empty
        int m = c.coarse().size();
        double[] jc = new double[m], etac = new double[m];
        for (int i = 0; i < m; i++) {
            jc[i] = c.coarse().get(i).advanceRatio();
            etac[i] = 100 * c.coarse().get(i).efficiency();
        }
        // The axis ends at the larger last advance ratio of the two curves; an empty curve counts
        // as 1.
        double jMax = Math.max(n > 0 ? j[n - 1] : 1, m > 0 ? jc[m - 1] : 1);
        List<Plot.Series> series = new ArrayList<>(List.of(new Plot.Series(j, eta, ORANGE, false),
                new Plot.Series(j, ct, GREY, true)));
        // The coarse-pitch efficiency line is added only when that curve has points.
        if (m > 0) series.add(new Plot.Series(jc, etac, BLUE, false));
        Plot.draw(g, font, x0, y + 2, w, bottom - y - 2, 0, jMax,
                Component.translatable("hdfv.bench.advance_ratio").getString(),
                Component.translatable("hdfv.bench.efficiency").getString(), ORANGE,
                Component.translatable("hdfv.bench.thrust_coefficient").getString(), GREY, series);
    }

    private void renderRotorBench(GuiGraphics g, Bench.RotorCurve c, int x0, int y, int w, int bottom) {
        // Without a design point the summary is left out and the plot starts at the top.
        if (c.design() != null)
            for (FormattedCharSequence line : font.split(Component.translatable("hdfv.bench.rotor_summary",
                    Plot.number(c.rpm()), Plot.number(c.design().thrustN() / 1000),
                    Plot.number(c.design().powerW() / 1000),
                    Plot.number(Math.round(c.design().figureOfMerit() * 100) / 100.0),
                    Plot.number(c.design().collectiveDeg())), w)) {
                g.drawString(font, line, x0, y, ORANGE, false);
                y += 10;
            }

        int n = c.points().size();
        double[] coll = new double[n], thrust = new double[n], power = new double[n];
        for (int i = 0; i < n; i++) {
            Bench.RotorPoint p = c.points().get(i);
            // Thrust and power are turned to kN and kW and plotted over collective from the first
            // to the last point.
            coll[i] = p.collectiveDeg();
            thrust[i] = p.thrustN() / 1000;
            power[i] = p.powerW() / 1000;
        }
        Plot.draw(g, font, x0, y + 2, w, bottom - y - 2, coll[0], coll[n - 1],
                Component.translatable("hdfv.bench.collective").getString(),
                Component.translatable("hdfv.bench.rotor_thrust").getString(), ORANGE,
                Component.translatable("hdfv.bench.rotor_power").getString(), BLUE,
                List.of(new Plot.Series(coll, thrust, ORANGE, false), new Plot.Series(coll, power, BLUE, true)));
    }

    private void renderBodyBench(GuiGraphics g, Bench.BodyBench b, int x0, int y, int w, int bottom) {
        // Drag area and drag coefficient are shown to three decimals, and mass to the nearest
        // kilogram.
        for (FormattedCharSequence line : font.split(Component.translatable("hdfv.bench.body_summary",
                Plot.number(b.speedMps()), Plot.number(round(b.dragAreaM2(), 3)),
                Plot.number(round(b.dragCoefficient(), 3)),
                Plot.number(Math.round(b.massKg()))), w)) {
            g.drawString(font, line, x0, y, ORANGE, false);
            y += 10;
        }

        // A car also gets the road point nearest the bench speed
        boolean car = b.purpose() == BodySettingsDesign.Purpose.CAR;
        if (car) {
            // Picks the level-road point whose speed is closest to the bench speed; `orElseThrow`
            // means a car result is expected to have road points.
            Bench.BodyRoadPoint at = b.level().stream()
                    .min(Comparator.comparingDouble(p -> Math.abs(p.speedMps() - b.speedMps())))
                    .orElseThrow();
            g.drawString(font, Component.translatable("hdfv.bench.body_road",
                            Plot.number(at.speedMps()), Plot.number(Math.round(at.dragN())),
                            Plot.number(round(at.powerW() / 1000, 1)), Plot.number(Math.round(at.liftN()))),
                    x0, y, BLUE, false);
            y += 10;
        }

        List<TowingTank.Run> water = b.water();
        if (water != null && !water.isEmpty()) {
            // If the last water run was lost, the one before it is reported as the top held speed,
            // unless it is the only run.
            TowingTank.Run last = water.get(water.size() - 1);
            TowingTank.Run top = last.lost() && water.size() > 1 ? water.get(water.size() - 2) : last;
            // With a hump the line also gives its resistance and speed; without one, a shorter
            // line is used.
            TowingTank.Run hump = b.hump();
            Component text = hump != null
                    ? Component.translatable("hdfv.bench.body_water",
                            Plot.number(round(b.draftM(), 2)), Plot.number(Math.round(hump.resistanceN())),
                            Plot.number(round(hump.speedMps(), 1)),
                            Plot.number(round(top.speedMps(), 1)),
                            Plot.number(Math.round(top.resistanceN())),
                            Plot.number(round(top.trimDeg(), 1)))
                    : Component.translatable("hdfv.bench.body_water_plain",
                            Plot.number(round(b.draftM(), 2)), Plot.number(round(top.speedMps(), 1)),
                            Plot.number(Math.round(top.resistanceN())), Plot.number(round(top.trimDeg(), 1)));
            for (FormattedCharSequence line : font.split(text, w)) {
                g.drawString(font, line, x0, y, BLUE, false);
                y += 10;
            }
            // A lost last run gets a red warning with the speed where it happened; otherwise any
            // run trimmed more than 0.5° bow down gets a yellow one.
            if (last.lost()) {
                for (FormattedCharSequence line : font.split(
                        Component.translatable("hdfv.bench.body_lost", Plot.number(round(last.speedMps(), 1))), w)) {
                    g.drawString(font, line, x0, y, RED, false);
                    y += 10;
                }
            }
            else if (water.stream().anyMatch(r -> r.trimDeg() < -0.5))
                for (FormattedCharSequence line : font.split(
                        Component.translatable("hdfv.bench.body_bow_down"), w)) {
                    g.drawString(font, line, x0, y, YELLOW, false);
                    y += 10;
                }
        }

        // With water runs the plots share the height in two rows
        int h = water != null ? (bottom - y - 4) / 2 : bottom - y - 2;
        // Cars plot drag power and lift over road speed; other bodies plot lift, drag and pitching
        // moment over angle of attack.
        if (car) {
            int n = b.level().size();
            double[] v = new double[n], kw = new double[n], lift = new double[n];
            for (int i = 0; i < n; i++) {
                Bench.BodyRoadPoint p = b.level().get(i);
                v[i] = p.speedMps();
                kw[i] = p.powerW() / 1000;
                lift[i] = p.liftN();
            }
            Plot.draw(g, font, x0, y + 2, w, h - 2, v[0], v[n - 1],
                    Component.translatable("hdfv.bench.speed_axis").getString(),
                    Component.translatable("hdfv.bench.drag_power").getString(), BLUE,
                    Component.translatable("hdfv.bench.body_lift").getString(), GREY,
                    List.of(new Plot.Series(v, kw, BLUE, false), new Plot.Series(v, lift, GREY, true)));
        }
        else {
            int n = b.air().size();
            double[] a = new double[n], lift = new double[n], drag = new double[n], moment = new double[n];
            for (int i = 0; i < n; i++) {
                Bench.BodyAirPoint p = b.air().get(i);
                a[i] = p.alphaDeg();
                lift[i] = p.liftN();
                drag[i] = p.dragN();
                moment[i] = p.momentNm();
            }
            Plot.draw(g, font, x0, y + 2, w, h - 2, a[0], a[n - 1],
                    Component.translatable("hdfv.bench.alpha").getString(),
                    Component.translatable("hdfv.bench.body_force").getString(), ORANGE,
                    Component.translatable("hdfv.bench.pitching_moment").getString(), GREY,
                    List.of(new Plot.Series(a, lift, ORANGE, false), new Plot.Series(a, drag, BLUE, false),
                            new Plot.Series(a, moment, GREY, true)));
        }

        // Without water runs the air or road plot has taken the whole height and nothing is left
        // to draw.
        if (water == null) return;
        int half = (w - 6) / 2;
        int m = 0;
        // Only the runs that held are counted and plotted.
        for (TowingTank.Run run : water) if (!run.lost()) m++;

        // Resistance and trim beside the heel curve, when at least two runs held
        if (m > 1) {
            double[] v = new double[m], res = new double[m], trim = new double[m];
            int i = 0;
            for (TowingTank.Run run : water) {
                if (run.lost()) continue;
                v[i] = run.speedMps();
                res[i] = run.resistanceN();
                trim[i] = run.trimDeg();
                i++;
            }
            Plot.draw(g, font, x0, y + 2 + h, half, h, 0, v[m - 1],
                    Component.translatable("hdfv.bench.speed_axis").getString(),
                    Component.translatable("hdfv.bench.resistance").getString(), ORANGE,
                    Component.translatable("hdfv.bench.trim").getString(), BLUE,
                    List.of(new Plot.Series(v, res, ORANGE, false), new Plot.Series(v, trim, BLUE, true)));
        }

        int k = b.heel().size();
        double[] heel = new double[k], gz = new double[k];
        for (int i = 0; i < k; i++) {
            heel[i] = b.heel().get(i).heelDeg();
            // The righting arm is rounded to four decimals and drawn over heel from 0 to 90
            // degrees.
            gz[i] = round(b.heel().get(i).gzM(), 4);
        }
        Plot.draw(g, font, x0 + half + 6, y + 2 + h, w - half - 6, h, 0, 90,
                Component.translatable("hdfv.bench.heel").getString(),
                Component.translatable("hdfv.bench.righting_arm").getString(), GREEN, "", GREY,
                List.of(new Plot.Series(heel, gz, GREEN, false)));
    }

    private static double round(double v, int places) {
        // For example round(1.23456, 2) scales to 123.456, rounds to 123 and returns 1.23.
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }

    private static String seconds(double s) {
        // Seconds are shown to one decimal, and a non-finite time, such as a stage never reached,
        // shows as a dash.
        return Double.isFinite(s) ? Plot.number(Math.round(s * 10) / 10.0) : "—";
    }

    /** A display name for a page key: overview and bench answer to their own screen keys, anything
     *  else falls back to the key itself */
    static MutableComponent pageName(String page) {
        // Any other key is looked up under "hdfv.page."; a missing translation shows the raw key.
        return page.equals(OVERVIEW) || page.equals(BENCH)
                ? Component.translatable("hdfv.screen." + page)
                : Component.translatableWithFallback("hdfv.page." + page, page);
    }

    /** A parameter's display name, keyed by page and then by name so two pages can share a name */
    static MutableComponent label(String page, String parameter) {
        // A missing translation shows the bare parameter name.
        return Component.translatableWithFallback(
                "hdfv.param." + langPage(page) + "." + parameter, parameter);
    }

    /** Entries of a list share their list's translation keys */
    static String langPage(String page) {
        // When `listOf` gives a list name, all entries of that list share its labels, hints and
        // choice keys.
        String list = ListedDesign.listOf(page);
        return list != null ? list : page;
    }

    /** The page's label, its position first where the page is an entry of the design's list. */
    private MutableComponent pageLabel(String page) {
        // Entries of the design's list read as their position counted from 1 and their kind, so
        // index 0 of a cabin reads "1. " plus the cabin kind's name.
        if (design instanceof ListedDesign l) {
            int i = l.listIndex(page);
            if (i >= 0 && i < l.items())
                return Component.literal((i + 1) + ". ").append(Component.translatable(l.kindKey(l.itemKind(i))));
        }
        return pageName(page);
    }

    /** One option of a CHOICE parameter: oil grades and non-standard materials show as written, the
     *  rest are translated, a page-specific key first. */
    static Component choice(String page, RecordEditor.Parameter p, String value) {
        // Oil grades are shown as written, whatever the page.
        if (p.name().equals("oilGrade")) return Component.literal(value);
        // Only the standard engine materials are translated; any other material value is shown as
        // written.
        if (p.value() instanceof EngineMaterial && EngineMaterial.STANDARD.stream().noneMatch(m -> m.name().equals(value)))
            return Component.literal(value);
        // A page-specific translation wins; otherwise the value's shared choice key is used.
        String specific = "hdfv.choice." + langPage(page) + "." + p.name() + "." + value;
        return Component.translatable(I18n.exists(specific) ? specific : "hdfv.choice." + value);
    }

    private MutableComponent issueText(DesignIssue i, Designs.Place p) {
        // Issues with a placed parameter use its label. Others use "hdfv.derived." plus the last
        // dotted part of the issue's parameter, so "a.b.c" looks up "c", with the full name as
        // fallback.
        Component name = p.parameter() != null ? label(p.page(), p.parameter())
                : Component.translatableWithFallback("hdfv.derived." + i.parameter().substring(i.parameter().lastIndexOf('.') + 1), i.parameter());
        if (i.kind() == DesignIssue.Kind.EXTRAPOLATION) {
            // Values are shown in the parameter's display unit
            RecordEditor.Display d = RecordEditor.display(i.parameter().substring(i.parameter().lastIndexOf('.') + 1));
            String unit = d.unit().isEmpty() ? "" : " " + d.unit();
            return Component.translatable("hdfv.issue.extrapolation", name,
                    Plot.number(d.of(i.value())) + unit, Plot.number(d.of(i.min())),
                    Plot.number(d.of(i.max())) + unit, i.source());
        }
        // Invalid issues show the name and the model's message.
        return Component.translatable("hdfv.issue.invalid", name, i.message());
    }

    @Override
    public void onClose() {
        // Remembers the page so the next open without a design returns to it.
        lastPage = page;
        super.onClose();
    }

    // Hooks for the development harness

    String page() { return page; }

    /**
     * Each visual toggle rebuilds, as the on-screen buttons do, so their labels match the new
     * state.
     */
    void devCutaway(boolean on) {
        preview.cutaway = on;
        rebuildWidgets();
    }

    void devDoors(boolean open) {
        preview.doorsOpen = open;
        rebuildWidgets();
    }

    void devEnlarge(boolean on) {
        enlarged = on;
        rebuildWidgets();
    }

    /**
     * View, zoom and focus go straight to the preview with no rebuild, since no widget shows them.
     */
    void devView(float yaw, float pitch) { preview.hold(yaw, pitch); }

    void devZoom(double factor) { preview.zoomTo(factor); }

    void devFocus(Vec3d point) { preview.focus(point); }

    /**
     * Reports the preview's size and bounds for the harness to inspect.
     */
    int devQuads() { return preview.size(); }

    Vec3d[] devBounds() { return preview.bounds(); }

    PartDesign devDesign() { return design; }

    boolean devCutawayOn() { return preview.cutaway; }

    /**
     * Only keys among the current entries are opened; others are ignored.
     */
    void devOpen(String p) {
        if (entries().contains(p)) open(p);
    }

    /** Scrolls the current page to its end */
    void devScrollToEnd() {
        // Uses the same limit as wheel scrolling, based on the height drawn in the last frame.
        scroll = Math.max(0, contentHeight - (height - TOP - LIST_X));
        layout();
    }

    /** Sets a parameter on page {@code p} as if typed there, then returns to the current page. */
    void devSet(String p, String parameter, String text) {
        // `edit` builds its key and calls `Designs.set` for the current page, so the page is
        // switched for the call and restored after it.
        String was = page;
        page = p;
        edit(parameter, text, null);
        page = was;
        // A rebuild makes the fields show the new value or the refused text.
        rebuildWidgets();
    }

    /** One parameter row: its widget, its column and its offset down the page before scrolling. */
    private record Row(RecordEditor.Parameter parameter, AbstractWidget widget, int column, int y) { }

    /** A throttle sweep as four columns, with the start-up run and the wet point. */
    private record JetBench(double[] throttle, double[] thrustN, double[] tsfc,
                            double[] turbineInletK, Bench.JetRun run,
                            double altitudeM, double speedMps, Bench.WetPoint wet) {
        /** Turns the sweep rows into columns. */
        static JetBench of(List<double[]> rows, Bench.JetRun run, double altitudeM, double speedMps,
                           Bench.WetPoint wet) {
            // Transposes n rows of four values into four arrays of n, in the column order
            // `compute` packs: 21 sweep rows become four arrays of 21.
            int n = rows.size();
            double[][] c = new double[4][n];
            for (int i = 0; i < n; i++)
                for (int k = 0; k < 4; k++) c[k][i] = rows.get(i)[k];
            return new JetBench(c[0], c[1], c[2], c[3], run, altitudeM, speedMps, wet);
        }
    }

    /**
     * `bypass` is true only for the turbo-ramjet branch in `compute`, and it adds the second plot
     * in `renderMachBench`.
     */
    private record MachBench(List<Bench.MachPoint> sweep, double altitudeM, boolean bypass) { }

    /** A shaft engine answers two ways: across throttle at the chosen conditions, and across output
     *  speed. */
    private record ShaftBench(List<Bench.ShaftPoint> sweep, List<Bench.TorquePoint> torque,
                              Bench.ShaftRun run, double altitudeM, double speedMps) { }
}
