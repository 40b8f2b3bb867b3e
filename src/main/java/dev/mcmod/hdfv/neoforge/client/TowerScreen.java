/*
 * Draws an ATC tower's container screen from a synced compound view, looked up by the menu's block
 * position, and turns clicks into commands sent to the server. The view feeds both the widget tree
 * and each frame's drawing: init builds buttons from it, renderLabels paints the scope, cards and
 * field panel from it, and containerTick rebuilds the widgets whenever layoutOf's signature of the
 * view changes. containerTick also keeps up to eight recent scope points per track, adding one
 * only when the view's Time serial changes. The public dev methods run the same send and selection
 * paths as the buttons.
 */
package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.hdfv.airport.Atc;
import dev.mcmod.hdfv.neoforge.airport.AirportClientState;
import dev.mcmod.hdfv.neoforge.airport.AirportNetwork;
import dev.mcmod.hdfv.neoforge.airport.HdfvAirports;
import dev.mcmod.hdfv.neoforge.airport.TowerMenu;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** ATC tower GUI: the traffic picture, the per-flight order buttons for whoever holds
 *  the tower, and the runway panel (ATIS, circuits) everyone can read. The whole screen
 *  is rebuilt when control of the tower changes. */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TowerScreen extends AbstractContainerScreen<TowerMenu> {
    /**
     * Runs on the mod bus on the client only and binds the tower menu type to this screen's
     * constructor, so opening a tower menu opens this screen.
     */
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(HdfvAirports.TOWER_MENU.get(),
                (menu, inventory, title) -> new TowerScreen(menu, inventory, title));
    }

    /** The screen size and the radar scope size. */
    private static final int W = 344, H = 226, R = 150;

    /**
     * Colours are packed ARGB ints, the form GuiGraphics.fill and drawString take.
     */
    private static final int PANEL = 0xFFC6C6C6, DARK = 0xFF0B1A12, RING = 0xFF1F4A2C,
            SWEEP = 0xFF3FDC6A, BLIP = 0xFFB8FFC8, TEXT = 0xFF404040,
            GOOD = 0xFF2F7F3F, BAD = 0xFF8F2F2F, PICK = 0xFF3050A0;

    /** The order buttons, laid out three per row. */
    private static final Atc.Instruction[] ORDERS = {
            Atc.Instruction.TAXI_TO_HOLD, Atc.Instruction.HOLD_POSITION,
            Atc.Instruction.LINE_UP_AND_WAIT, Atc.Instruction.CLEARED_TAKEOFF,
            Atc.Instruction.CONTINUE_APPROACH, Atc.Instruction.CLEARED_LAND,
            Atc.Instruction.GO_AROUND, Atc.Instruction.TAXI_TO_APRON, Atc.Instruction.CANCELLED};

    /** The open page: 0 traffic, 1 field. */
    private int page;
    /**
     * The selected aircraft, or null when none is selected; set by a row click or devPick and kept
     * across rebuilds, and part of layoutOf so changing it rebuilds the screen.
     */
    private UUID picked;
    /** The widget shape the screen was last built for — when it stops matching the menu
     *  view, the screen is rebuilt. */
    private String layout = "";
    /** The serial of the last view applied — the trails only accrue per new frame. */
    private long lastTime = Long.MIN_VALUE;
    /** The recent scope positions per aircraft, painted as dots. */
    private final Map<UUID, Deque<double[]>> trails = new HashMap<>();

    /**
     * A circuit's index is its id everywhere: sent as the low half of a UUID, read as bit c of
     * Auto and as entry c of Steps and Lit, and used as a translation key suffix.
     */
    private static final String[] CIRCUITS = {"runway", "approach", "papi", "taxiway", "obstruction", "beacon"};

    public TowerScreen(TowerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = W;
        // Setting the image size before init lets the base class centre leftPos and topPos on the
        // W by H panel.
        this.imageHeight = H;
    }

    /* ---------------- programmatic handles ---------------- */

    /** The page tab handler — clicking a tab does exactly this. */
    public void devPage(int index) {
        // Only pages 0 and 1 exist, so any other index is ignored.
        if (index < 0 || index >= 2) return;
        page = index;
        rebuildWidgets();
    }

    /** The take/release toggle button's handler — clicking it does exactly this. */
    public boolean devTake() {
        // Only sends the request; the holder shown on screen changes once a new view arrives and
        // layoutOf triggers a rebuild.
        CompoundTag v = view();
        send(inControl(v) ? AirportNetwork.CommandKind.RELEASE : AirportNetwork.CommandKind.TAKE, null, 0);
        return true;
    }

    /** Select the aircraft in the given traffic slot, as clicking its row does.
     *  @return false when the slot is empty. */
    public boolean devPick(int slot) {
        // Slots index the whole synced Flights list, so slots past the seventh, which have no
        // visible row, can still be picked.
        ListTag flights = view().getList("Flights", Tag.TAG_COMPOUND);
        if (slot < 0 || slot >= flights.size()) return false;
        picked = flights.getCompound(slot).getUUID("Id");
        rebuildWidgets();
        return true;
    }

    /** An order button's handler — same send path the button uses.
     *  @return false with no selection or an unknown order. */
    public boolean devOrder(String instructionName) {
        if (picked == null) return false;
        try {
            // The name is upper-cased with Locale.ROOT, so "cleared_land" becomes CLEARED_LAND,
            // and the constant's ordinal is sent; valueOf throws for unknown names, which lands in
            // the catch. Any Instruction constant is accepted, not only those in ORDERS.
            send(AirportNetwork.CommandKind.INSTRUCT, picked,
                    Atc.Instruction.valueOf(instructionName.toUpperCase(java.util.Locale.ROOT)).ordinal());
            return true;
        } catch (IllegalArgumentException unknown) {
            return false;
        }
    }

    private CompoundTag view() {
        // Looked up on every call, so each read sees the most recently synced view for this tower.
        return AirportClientState.view(menu.pos);
    }

    private boolean inControl(CompoundTag v) {
        // The minecraft and player fields are checked because either can be null, and with no
        // Holder in the view nobody counts as in control.
        return minecraft != null && minecraft.player != null && v.hasUUID("Holder")
                && v.getUUID("Holder").equals(minecraft.player.getUUID());
    }

    private void send(AirportNetwork.CommandKind kind, UUID aircraft, int value) {
        // The payload carries the tower position for routing; value is the order ordinal, the
        // target circuit step, the auto flag, or 0 depending on kind.
        PacketDistributor.sendToServer(new AirportNetwork.CommandPayload(menu.pos,
                new AirportNetwork.Command(kind, aircraft == null ? new UUID(0, 0) : aircraft, value)));
    }

    @Override
    protected void init() {
        super.init();
        CompoundTag v = view();
        // Recorded before any widget is built, so containerTick compares later views against the
        // view this build used.
        layout = layoutOf(v);
        // Two page tabs across the top: the scope, and the runway/ATIS panel.
        for (int i = 0; i < 2; i++) {
            final int index = i;
            Button b = Button.builder(
                            Component.translatable("hdfv.tower.page." + (i == 0 ? "traffic" : "field")),
                            x -> { page = index; rebuildWidgets(); })
                    .bounds(leftPos + W - 8 - 52 * (2 - i), topPos + 3, 50, 12).build();
            // The open page's tab is greyed, so only the other tab can be clicked.
            b.active = page != i;
            addRenderableWidget(b);
        }
        if (page == 0) {
            // The take/release toggle, disabled while someone else holds the tower.
            boolean mine = inControl(v);
            boolean held = v.hasUUID("Holder");
            // The label and the lambda capture mine at build time; this stays current because
            // inControl is part of layoutOf, so a change of holder rebuilds the button.
            Button take = Button.builder(Component.translatable(
                                    mine ? "hdfv.tower.release" : "hdfv.tower.take"),
                            x -> send(mine ? AirportNetwork.CommandKind.RELEASE
                                    : AirportNetwork.CommandKind.TAKE, null, 0))
                    .bounds(leftPos + 8, topPos + H - 20, R, 14).build();
            // Enabled for the holder, to release, or when nobody holds the tower, to take it.
            take.active = mine || !held;
            addRenderableWidget(take);

            // Traffic rows: a transparent pick area over each flight card.
            int i = 0;
            for (Tag t : v.getList("Flights", Tag.TAG_COMPOUND)) {
                CompoundTag f = (CompoundTag) t;
                // At most seven rows, matching the seven cards traffic draws on the same 18 pixel
                // pitch; renderLabels draws relative to leftPos and topPos, so x 164 here lines up
                // with sx there.
                if (i >= 7) break;
                UUID id = f.getUUID("Id");
                Button row = addRenderableWidget(Button.builder(Component.literal(""),
                        x -> { picked = id; rebuildWidgets(); })
                        .bounds(leftPos + 164, topPos + 20 + i * 18, 172, 17).build());
                // Zero alpha hides the button while keeping it clickable, so only the card drawn
                // by traffic shows.
                row.setAlpha(0);
                i++;
            }

            // The command panel for the held tower with a selection.
            if (mine && picked != null) {
                // Nine orders fill three rows of three: k % 3 picks a column 58 pixels apart and k
                // / 3 a row 14 apart from H-52, so k = 4 lands in the middle column of the second
                // row. The lambda reads the picked field at click time.
                int bw = 56;
                for (int k = 0; k < ORDERS.length; k++) {
                    Atc.Instruction o = ORDERS[k];
                    addRenderableWidget(Button.builder(
                                    Component.translatable("hdfv.tower.order." + o.name().toLowerCase(java.util.Locale.ROOT)),
                                    x -> send(AirportNetwork.CommandKind.INSTRUCT, picked, o.ordinal()))
                            .bounds(leftPos + 164 + (k % 3) * (bw + 2), topPos + H - 52 + (k / 3) * 14, bw, 13).build());
                }
            }
            // The traffic page stops here so the circuit widgets are only built on the field page.
            return;
        }
        // Circuit panels: step selector and auto toggle per circuit.
        for (int c = 0; c < CIRCUITS.length; c++) {
            final int circuit = c;
            int y = topPos + 104 + c * 14;
            // A missing or short Steps array reads as 0. The arrows send an absolute target built
            // from the step captured now, so step 3 sends 2 or 4; layoutOf includes Steps, so a
            // new step rebuilds the buttons with fresh values.
            int step = v.getIntArray("Steps").length > c ? v.getIntArray("Steps")[c] : 0;
            // Shift binds tighter than &, so this tests bit c: with Auto = 5 (binary 101),
            // circuits 0 and 2 read as auto.
            boolean auto = (v.getInt("Auto") >> c & 1) != 0;
            addRenderableWidget(Button.builder(Component.literal("<"),
                    x -> send(AirportNetwork.CommandKind.CIRCUIT_STEP, new UUID(0, circuit), step - 1))
                    .bounds(leftPos + 90, y, 12, 12).build());
            addRenderableWidget(Button.builder(Component.literal(">"),
                    x -> send(AirportNetwork.CommandKind.CIRCUIT_STEP, new UUID(0, circuit), step + 1))
                    .bounds(leftPos + 134, y, 12, 12).build());
            // Sends the opposite of the current flag, 0 to switch auto off and 1 to switch it on.
            addRenderableWidget(Button.builder(Component.translatable(
                                    auto ? "hdfv.tower.auto_on" : "hdfv.tower.auto_off"),
                            x -> send(AirportNetwork.CommandKind.CIRCUIT_AUTO, new UUID(0, circuit), auto ? 0 : 1))
                    .bounds(leftPos + 150, y, 46, 12).build());
        }
        // Placed where the take button sits on the traffic page, since only one page's widgets
        // exist at a time.
        addRenderableWidget(Button.builder(Component.translatable("hdfv.tower.paint"),
                x -> send(AirportNetwork.CommandKind.PAINT, null, 0))
                .bounds(leftPos + 8, topPos + H - 20, 120, 14).build());
    }

    /** Everything an open screen's shape can change on — differing from the last build
     *  means the widgets must be recreated. */
    private String layoutOf(CompoundTag v) {
        // Holds only what changes the widgets: page, control, holder presence, selection, every
        // flight id in order, circuit steps and auto bits. Track positions and Time are left out,
        // so movement alone never forces a rebuild.
        StringBuilder s = new StringBuilder()
                .append(page).append(inControl(v)).append(v.hasUUID("Holder")).append(picked);
        for (Tag t : v.getList("Flights", Tag.TAG_COMPOUND)) s.append(((CompoundTag) t).getUUID("Id"));
        s.append(java.util.Arrays.toString(v.getIntArray("Steps"))).append(v.getInt("Auto"));
        return s.toString();
    }

    @Override
    public void containerTick() {
        super.containerTick();
        CompoundTag v = view();
        // rebuildWidgets reruns init, which stores the new layout, so one mismatch triggers one
        // rebuild.
        if (!layoutOf(v).equals(layout)) rebuildWidgets();
        // Advance the scope trails one step per fresh view, never per client frame.
        long time = v.getLong("Time");
        // Trails advance only when the Time serial changes, so ticks with no new view add no
        // duplicate points.
        if (time != lastTime) {
            lastTime = time;
            java.util.Set<UUID> seen = new java.util.HashSet<>();
            for (Tag t : v.getList("Tracks", Tag.TAG_COMPOUND)) {
                CompoundTag r = (CompoundTag) t;
                UUID id = r.getUUID("Id");
                seen.add(id);
                Deque<double[]> trail = trails.computeIfAbsent(id, k -> new ArrayDeque<>());
                // Newest points go at the tail, so iteration runs oldest first; past eight, the
                // oldest is dropped.
                trail.addLast(new double[]{r.getDouble("Dx"), r.getDouble("Dz")});
                while (trail.size() > 8) trail.removeFirst();
            }
            // Aircraft missing from this frame's Tracks lose their trails, so the map never keeps
            // trails for dropped tracks.
            trails.keySet().retainAll(seen);
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // A flat panel with a light top edge and a dark bottom edge; the scope and text are drawn
        // later in renderLabels.
        g.fill(leftPos, topPos, leftPos + W, topPos + H, PANEL);
        g.fill(leftPos, topPos, leftPos + W, topPos + 1, 0xFFFFFFFF);
        g.fill(leftPos, topPos + H - 1, leftPos + W, topPos + H, 0xFF555555);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Coordinates here are relative to leftPos and topPos, as the base class translates before
        // calling renderLabels.
        g.drawString(font, this.title, 8, 6, TEXT, false);
        CompoundTag v = view();
        if (page == 0) traffic(g, v); else field(g, v);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    private void traffic(GuiGraphics g, CompoundTag v) {
        // With R = 150, the scope radius is 75 and its centre sits at (83, 95) in panel
        // coordinates.
        int x0 = 8, y0 = 20, r = R / 2;
        int cx = x0 + r, cy = y0 + r;
        // The scope, with three range rings and a crosshair.
        g.fill(x0, y0, x0 + R, y0 + R, DARK);
        // The range never drops below 500, so a missing or small ZoneM still gives a usable scale.
        // With ZoneM 1500, scale is 75 / 1500 = 0.05 pixels per unit, so a track 1500 out lands on
        // the edge.
        double range = Math.max(500, v.getDouble("ZoneM"));
        // Rings at 25, 50 and 75 pixels, each marking a third of the range.
        for (int ring = 1; ring <= 3; ring++) circle(g, cx, cy, r * ring / 3.0, RING);
        g.fill(cx, y0, cx + 1, y0 + R, RING);
        g.fill(x0, cy, x0 + R, cy + 1, RING);
        boolean radar = v.getBoolean("Radar") && v.getBoolean("Powered");
        if (radar) {
            // The sweep: one revolution every four seconds.
            double a = (System.currentTimeMillis() % 4000L) / 4000.0 * Math.PI * 2;
            for (int k = 0; k < r; k++)
                g.fill(cx + (int) Math.round(Math.sin(a) * k), cy - (int) Math.round(Math.cos(a) * k),
                        cx + (int) Math.round(Math.sin(a) * k) + 1, cy - (int) Math.round(Math.cos(a) * k) + 1, SWEEP);
        }
        double scale = r / range;
        for (Tag t : v.getList("Tracks", Tag.TAG_COMPOUND)) {
            CompoundTag tr = (CompoundTag) t;
            UUID id = tr.getUUID("Id");
            int px = cx + (int) Math.round(tr.getDouble("Dx") * scale);
            int py = cy + (int) Math.round(tr.getDouble("Dz") * scale);
            // Tracks beyond the scope radius are skipped whole, trail and labels included.
            if (Math.hypot(px - cx, py - cy) > r) continue;
            // The recent positions, oldest dimmest.
            Deque<double[]> trail = trails.get(id);
            if (trail != null) {
                int k = 0;
                for (double[] pt : trail) {
                    int tx = cx + (int) Math.round(pt[0] * scale);
                    int ty = cy + (int) Math.round(pt[1] * scale);
                    // Alpha rises 24 per point from 48 for the oldest and is capped at 192, so the
                    // seventh and eighth points both draw at 192.
                    int alpha = 48 + 24 * k++;
                    g.fill(tx, ty, tx + 1, ty + 1, (Math.min(alpha, 192) << 24) | 0x00B8FFC8);
                }
            }
            // The selected aircraft's blip is drawn in a different colour from the rest.
            g.fill(px - 1, py - 1, px + 2, py + 2, id.equals(picked) ? 0xFFFFFF60 : BLIP);
            // The callsign above the blip, altitude and ground speed below it.
            String label = tr.getString("Name");
            if (label.length() > 10) label = label.substring(0, 10);
            g.drawString(font, label, px + 3, py - 8, BLIP, false);
            g.drawString(font,
                    Component.empty().append(AtcWords.height(tr.getDouble("Msl"))).append(" ")
                            .append(AtcWords.speed(tr.getDouble("Gs"))),
                    px + 3, py + 1, 0xFF80C090, false);
        }
        g.drawString(font, AtcWords.distance(range), x0 + 2, y0 + R - 9, 0xFF60A070, false);
        if (!radar) g.drawString(font,
                Component.translatable(v.getBoolean("Powered") ? "hdfv.tower.visual" : "hdfv.tower.unpowered"),
                x0 + 4, y0 + 4, 0xFFD0A040, false);

        // Control panel: who holds the tower, then the traffic cards.
        int sx = 164, sy = 20, sw = 172;
        boolean mine = inControl(v);
        Component who = v.hasUUID("Holder")
                ? Component.translatable("hdfv.tower.held_by", v.getString("HolderName"))
                : Component.translatable(v.getBoolean("Manned") ? "hdfv.tower.manned" : "hdfv.tower.unmanned");
        // Drawn at y 148, below the seven card slots that end at 146.
        g.drawString(font, who, sx, sy + 126 + 2, mine ? GOOD : TEXT, false);

        int i = 0;
        // ListOf yields the entries already cast, so the cards loop can use CompoundTag directly.
        ListOf flights = new ListOf(v.getList("Flights", Tag.TAG_COMPOUND));
        if (flights.size() == 0) g.drawString(font, Component.translatable("hdfv.tower.no_traffic"), sx + 2, sy + 4, TEXT, false);
        for (CompoundTag f : flights) {
            if (i >= 7) break;
            int y = sy + i * 18;
            UUID id = f.getUUID("Id");
            boolean warn = !f.getList("Warnings", Tag.TAG_STRING).isEmpty();
            g.fill(sx, y, sx + sw, y + 17, id.equals(picked) ? 0xFFDDE4F4 : 0xFFEEEEEE);
            // The left stripe shows warnings first; otherwise arriving or LAND_HERE flights get
            // one colour and all others another.
            g.fill(sx, y, sx + 2, y + 17, warn ? BAD : (f.getString("Intent").startsWith("ARRIVE")
                    || f.getString("Intent").equals("LAND_HERE") ? PICK : GOOD));
            String name = f.getString("Name");
            g.drawString(font, name.length() > 14 ? name.substring(0, 14) : name, sx + 4, y + 1, TEXT, false);
            g.drawString(font, AtcWords.phase(f.getString("Phase")), sx + 92, y + 1, 0xFF606060, false);
            // A warning replaces the instruction line, and only the first warning is shown.
            var order = warn
                    ? AtcWords.warning(f.getList("Warnings", Tag.TAG_STRING).getString(0))
                    : AtcWords.instruction(f.getString("Instruction"), v.getString("InUse"), f.getInt("Sequence"));
            // Wrapped to sw-6 = 166 pixels and only the first line drawn, so a long order is cut
            // to one line.
            List<FormattedCharSequence> lines = font.split(order, sw - 6);
            if (!lines.isEmpty()) g.drawString(font, lines.get(0), sx + 4, y + 9, warn ? BAD : TEXT, false);
            i++;
        }
        if (mine && picked == null && flights.size() > 0)
            g.drawString(font, Component.translatable("hdfv.tower.pick"), sx, 176, TEXT, false);
        // Only the first conflict's reason is shown, at y 162, above the holder line.
        if (!v.getList("Conflicts", Tag.TAG_COMPOUND).isEmpty()) {
            CompoundTag c = v.getList("Conflicts", Tag.TAG_COMPOUND).getCompound(0);
            g.drawString(font, Component.translatable("hdfv.tower.conflict", c.getString("Reason")), sx, 162, BAD, false);
        }
    }

    /**
     * getList with TAG_COMPOUND returns only compound entries, so the cast holds; the iterator
     * copies them into a fresh list on each call.
     */
    private record ListOf(ListTag tag) implements Iterable<CompoundTag> {
        int size() { return tag.size(); }
        @Override public java.util.Iterator<CompoundTag> iterator() {
            List<CompoundTag> out = new ArrayList<>();
            for (Tag t : tag) out.add((CompoundTag) t);
            return out.iterator();
        }
    }

    private static void circle(GuiGraphics g, int cx, int cy, double r, int colour) {
        // The dot count grows with the radius, at least 24: a 25 pixel ring gets 150 dots and the
        // 75 pixel ring 450, so rounding leaves few gaps.
        int n = (int) Math.max(24, r * 6);
        for (int k = 0; k < n; k++) {
            double a = Math.PI * 2 * k / n;
            int x = cx + (int) Math.round(Math.cos(a) * r), y = cy + (int) Math.round(Math.sin(a) * r);
            g.fill(x, y, x + 1, y + 1, colour);
        }
    }

    private void field(GuiGraphics g, CompoundTag v) {
        int x = 8, y = 20;
        // An unformed tower shows that alone; otherwise the power state decides the text, while
        // the colour follows Powered alone.
        Component state = !v.getBoolean("Formed") ? Component.translatable("hdfv.tower.status.unformed")
                : Component.translatable(v.getBoolean("Powered") ? "hdfv.tower.status.powered"
                : "hdfv.tower.status.unpowered");
        g.drawString(font, state, x, y, v.getBoolean("Powered") ? GOOD : BAD, false);
        // PowerW is shown divided by 1000 with one decimal, so 2500 prints as 2.5, formatted in
        // the default locale.
        g.drawString(font, Component.translatable("hdfv.tower.power",
                String.format("%.1f", v.getDouble("PowerW") / 1000.0), v.getInt("Energy"), v.getInt("EnergyMax")),
                x + 120, y, TEXT, false);
        y += 11;
        // The eye height and range line only appears when the view carries EyeM.
        if (v.contains("EyeM"))
            g.drawString(font, Component.translatable("hdfv.tower.heights",
                    AtcWords.height(v.getDouble("EyeM")), AtcWords.distance(v.getDouble("ZoneM")),
                    Component.translatable(v.getBoolean("Radar") ? "hdfv.tower.radar" : "hdfv.tower.no_radar")),
                    x, y, TEXT, false);
        y += 11;
        List<String> runways = new ArrayList<>();
        for (Tag t : v.getList("Runways", Tag.TAG_STRING)) runways.add(t.getAsString());
        // An empty runway list or a missing InUse shows as "-".
        g.drawString(font, Component.translatable("hdfv.tower.runways", runways.isEmpty() ? "-" : String.join(", ", runways),
                v.contains("InUse") ? v.getString("InUse") : "-"), x, y, TEXT, false);
        y += 13;

        if (v.contains("Atis"))
            for (var l : font.split(AtcWords.atis(v.getCompound("Atis")), 328)) {
                g.drawString(font, l, x, y, TEXT, false);
                y += 10;
            }

        // Circuit panels.
        int[] lit = v.getIntArray("Lit");
        int[] steps = v.getIntArray("Steps");
        g.drawString(font, Component.translatable("hdfv.tower.lights", v.getInt("Fixtures")), x, 92, TEXT, false);
        for (int c = 0; c < CIRCUITS.length; c++) {
            // Rows line up with the init buttons at 104 + c * 14, moved down 2 to sit in the
            // middle of their 12 pixel height.
            int yy = 104 + c * 14 + 2;
            g.drawString(font, Component.translatable("hdfv.tower.circuit." + CIRCUITS[c]), x, yy, TEXT, false);
            int step = c < steps.length ? steps[c] : 0;
            g.drawString(font, step == 0 ? Component.translatable("hdfv.tower.off") : Component.literal(String.valueOf(step)),
                    110, yy, TEXT, false);
            // Bar width is 40 × clamp(log10(l) / 3 + 1, 0, 1): l = 1 fills it, 0.1 gives 27, 0.01
            // gives 13, and 0.001 or less gives none. A zero or negative l is raised to 0.001
            // before the log and draws grey.
            double l = c < lit.length ? lit[c] / 1000.0 : 0;
            g.fill(204, yy, 204 + 40, yy + 7, 0xFF707070);
            g.fill(204, yy, 204 + (int) Math.round(40 * Math.min(1, Math.max(0, Math.log10(Math.max(l, 0.001)) / 3 + 1))),
                    yy + 7, l > 0 ? 0xFFF0E080 : 0xFF707070);
        }

        // The log, right-hand column of the field page.
        ListTag log = v.getList("Log", Tag.TAG_STRING);
        int ly = 104;
        g.drawString(font, Component.translatable("hdfv.tower.log"), 252, 92, TEXT, false);
        // Only the last nine entries show, each cut to 84 pixels, 10 pixels apart from y 104.
        for (int k = Math.max(0, log.size() - 9); k < log.size(); k++) {
            String s = log.getString(k);
            g.drawString(font, font.plainSubstrByWidth(s, 84), 252, ly, 0xFF505050, false);
            ly += 10;
        }
    }
}
