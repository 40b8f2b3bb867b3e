/*
 * Shows the mod's handbook as a screen. init picks the open entry and builds the previous, next
 * and done buttons. render draws the milestone bar, the scrolling entry list and the open entry's
 * blocks, and the input handlers change which entry is open or how far each pane is scrolled. open
 * is the one path that switches entries: it resets the text scroll, records the id in the static
 * last field and rebuilds the widgets so the buttons follow. renderEntry records the link
 * rectangles each frame, and mouseClicked reads them back, so clicks land only where the last
 * frame drew.
 */
package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.hdfv.handbook.HandbookText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;

import org.lwjgl.glfw.GLFW;

/** The handbook: the entries {@link HandbookPages} reads, listed down the left with the ones
 *  whose milestone is done ticked, the open entry's text beside them, and the milestones done
 *  out of all there are across the top. Opens at the entry asked for, else at the one last read,
 *  else at the first. */
public final class HandbookScreen extends Screen {

    /** The ids of this mod's advancements the player has completed, as the server last sent them. */
    public static final List<String> DONE = new CopyOnWriteArrayList<>();

    /**
     * Pixel layout: the list's left edge and width, the y where list and text start, one list
     * row's height and one text line's height.
     */
    private static final int LIST_X = 6, LIST_W = 110, TOP = 26, ENTRY = 11, LINE = 10;

    private static final int WHITE = 0xFFFFFFFF, GREY = 0xFFA0A0A0, GREEN = 0xFF7CDB6A,
            GOLD = 0xFFFFD24A, LINK = 0xFF6FB7FF;

    /** The entry read last, reopened when none is asked for. */
    private static String last;

    /**
     * Never null; empty means no entry was asked for.
     */
    private final String asked;
    private List<HandbookText.Entry> entries = List.of();
    private HandbookText.Entry entry;
    /**
     * listScroll and scroll are pixel offsets of the list and text panes; contentHeight is the
     * text's full height measured on the last render, and it caps scroll in mouseScrolled.
     */
    private int listScroll, scroll, contentHeight;
    /** The {@code {see}} links as drawn: x0, y0, x1, y1 and the entry they open. */
    private final List<Link> links = new ArrayList<>();

    private record Link(int x0, int y0, int x1, int y1, String entry) {}

    public HandbookScreen(String entryOrEmpty) {
        super(Component.translatable("item.hdfv.handbook"));
        // Null is folded to an empty id so init needs only the isEmpty test.
        this.asked = entryOrEmpty == null ? "" : entryOrEmpty;
    }

    @Override
    protected void init() {
        // Entries are reloaded on every init, including the rebuild that follows each open.
        entries = HandbookPages.get();
        // Only the first init chooses an entry; later inits, on resize or from rebuildWidgets,
        // keep the entry the player moved to.
        if (entry == null) {
            HandbookText.Entry found = asked.isEmpty() ? null : HandbookPages.find(asked);
            // An id that find no longer resolves falls through to the next choice: asked, then
            // last read, then first.
            if (found == null && last != null) found = HandbookPages.find(last);
            if (found == null && !entries.isEmpty()) found = entries.getFirst();
            entry = found;
            if (entry != null) last = entry.id();
        }
        int x = contentX(), bw = 60;
        Button previous = Button.builder(Component.translatable("hdfv.handbook.previous"), b -> step(-1))
                .bounds(x, height - 24, bw, 18).build();
        Button next = Button.builder(Component.translatable("hdfv.handbook.next"), b -> step(1))
                .bounds(x + bw + 4, height - 24, bw, 18).build();
        // at is -1 when no entry is open, which disables both buttons; with five entries and the
        // last open, at is 4 and next is off because 5 < 5 fails.
        int at = entries.indexOf(entry);
        previous.active = at > 0;
        next.active = at >= 0 && at + 1 < entries.size();
        addRenderableWidget(previous);
        addRenderableWidget(next);
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width - LIST_X - bw, height - 24, bw, 18).build());
    }

    /** Opens an entry by id; false when there is none by that id. */
    private boolean open(String id) {
        HandbookText.Entry e = HandbookPages.find(id);
        if (e == null) return false;
        entry = e;
        last = e.id();
        scroll = 0;
        // rebuildWidgets runs init again, so the buttons' active state tracks the new position
        // while entry, already set, is kept.
        rebuildWidgets();
        return true;
    }

    /** The entry before or after the open one in the list. */
    private void step(int by) {
        // An index out of range does nothing, so keys at either end are ignored; with no entry
        // open, indexOf gives -1 and step(1) opens the first.
        int at = entries.indexOf(entry) + by;
        if (at >= 0 && at < entries.size()) open(entries.get(at).id());
    }

    private int contentX() {
        return LIST_X + LIST_W + 10;
    }

    private int bottom() {
        return height - 30;
    }

    /** Whether an entry's milestone is done; entries without one never are. */
    private static boolean done(HandbookText.Entry e) {
        // An entry with an empty advancement id is never counted done.
        return !e.advancement().isEmpty() && DONE.contains(e.advancement());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(font, title, LIST_X, 8, WHITE);

        // The milestones done, as a count and a bar.
        int milestones = 0, reached = 0;
        for (HandbookText.Entry e : entries) {
            // Only entries with a milestone count toward the total, so the bar is hidden when none
            // have one.
            if (e.advancement().isEmpty()) continue;
            milestones++;
            if (done(e)) reached++;
        }
        if (milestones > 0) {
            Component progress = Component.translatable("hdfv.handbook.progress", reached, milestones);
            int px = width - LIST_X - 80;
            g.drawString(font, progress, px - 6 - font.width(progress), 8, GREY);
            g.fill(px, 9, px + 80, 15, 0xFF303030);
            // Multiplying before dividing keeps the integer fill from truncating to zero: 3 of 8
            // gives 240 / 8 = 30 of 80 px.
            g.fill(px, 9, px + 80 * reached / milestones, 15, GREEN);
        }

        renderList(g, mouseX, mouseY);
        // Cleared before drawing so only this frame's links are clickable; with no entry open the
        // list stays empty.
        links.clear();
        if (entry == null) {
            g.drawString(font, Component.translatable("hdfv.handbook.empty"), contentX(), TOP, GREY);
            return;
        }
        renderEntry(g, mouseX, mouseY);
    }

    private void renderList(GuiGraphics g, int mouseX, int mouseY) {
        int bottom = bottom();
        g.fill(LIST_X - 2, TOP - 2, LIST_X + LIST_W, bottom, 0x60000000);
        // Clips rows scrolled above TOP or past bottom.
        g.enableScissor(LIST_X - 2, TOP - 2, LIST_X + LIST_W, bottom);
        for (int i = 0; i < entries.size(); i++) {
            HandbookText.Entry e = entries.get(i);
            // Row i sits at TOP + i * ENTRY, shifted up by listScroll; i = 3 with listScroll 11
            // gives 26 + 33 - 11 = 48.
            int y = TOP + i * ENTRY - listScroll;
            boolean hover = mouseX >= LIST_X && mouseX < LIST_X + LIST_W && mouseY >= y && mouseY < y + ENTRY
                    && mouseY < bottom;
            if (e == entry) g.fill(LIST_X - 2, y - 1, LIST_X + LIST_W, y + ENTRY - 1, 0x80305080);
            else if (hover) g.fill(LIST_X - 2, y - 1, LIST_X + LIST_W, y + ENTRY - 1, 0x40FFFFFF);
            // Branch entries sit indented under the main line; a done milestone is ticked.
            int indent = e.section() == HandbookText.Section.BRANCH ? 6 : 0;
            String mark = done(e) ? "\u2714 " : "";
            // The title is cut to fit the row, narrower by the indent.
            g.drawString(font, font.plainSubstrByWidth(mark + e.title(), LIST_W - 4 - indent),
                    LIST_X + 2 + indent, y + 1, done(e) ? GREEN : WHITE, false);
        }
        g.disableScissor();
    }

    private void renderEntry(GuiGraphics g, int mouseX, int mouseY) {
        // w runs from the text pane's left edge to a right margin equal to LIST_X.
        int x0 = contentX(), w = width - LIST_X - x0, bottom = bottom();
        g.drawString(font, Component.literal(entry.title()).withStyle(ChatFormatting.BOLD), x0, TOP, GOLD);
        if (done(entry)) {
            Component tick = Component.translatable("hdfv.handbook.done");
            g.drawString(font, tick, x0 + w - font.width(tick), TOP, GREEN);
        }
        // The text pane starts 14 px below the title line.
        int top = TOP + 14;
        g.enableScissor(x0, top, x0 + w, bottom);
        // Each block advances y by what it drew; y starts at the unscrolled position minus scroll.
        int y = top - scroll;
        for (HandbookText.Block b : entry.blocks()) {
            switch (b) {
                case HandbookText.Heading h -> {
                    y += 4;
                    y = text(g, spans(h.spans()).withStyle(ChatFormatting.BOLD), x0, y, w, GOLD);
                }
                case HandbookText.Paragraph p -> {
                    if (p.bullet()) {
                        g.drawString(font, "\u2022", x0 + 2, y, GREY, false);
                        y = text(g, spans(p.spans()), x0 + 10, y, w - 10, WHITE);
                    } else {
                        y = text(g, spans(p.spans()), x0, y, w, WHITE) + 4;
                    }
                }
                case HandbookText.Items i -> {
                    MutableComponent names = Component.empty();
                    for (int k = 0; k < i.ids().size(); k++) {
                        if (k > 0) names.append(", ");
                        names.append(itemName(i.ids().get(k)));
                    }
                    y = text(g, Component.translatable("hdfv.handbook.items", names), x0, y, w, GREY) + 4;
                }
                case HandbookText.Image i -> {
                    // The picture fills the width at two to one.
                    int ih = w / 2;
                    g.blit(ResourceLocation.fromNamespaceAndPath("hdfv", "textures/gui/handbook/" + i.name() + ".png"),
                            x0, y, 0, 0, w, ih, w, ih);
                    // The picture is half the width high, so a 300 px pane gives 150 px plus a 4
                    // px gap.
                    y += ih + 4;
                }
                case HandbookText.Recipe r -> y = text(g,
                        Component.translatable("hdfv.handbook.recipe", itemName(r.id())), x0, y, w, GREY) + 4;
                case HandbookText.Design d -> y = text(g,
                        Component.translatable("hdfv.handbook.design", d.sample()), x0, y, w, GREY) + 4;
                case HandbookText.See s -> {
                    // A target that cannot be found shows its raw id and gets no link, so it is
                    // drawn but not clickable.
                    HandbookText.Entry to = HandbookPages.find(s.entry());
                    Component label = Component.translatable("hdfv.handbook.see",
                            to == null ? s.entry() : to.title());
                    int lw = font.width(label);
                    boolean hover = mouseX >= x0 && mouseX < x0 + lw && mouseY >= y && mouseY < y + LINE
                            && mouseY >= top && mouseY < bottom;
                    g.drawString(font, label, x0, y, hover ? WHITE : LINK, false);
                    // The stored rectangle is clipped to the visible pane, so a click on the
                    // hidden part of a half-scrolled link misses.
                    if (to != null) links.add(new Link(x0, Math.max(y, top), x0 + lw, Math.min(y + LINE, bottom), to.id()));
                    y += LINE + 4;
                }
            }
        }
        g.disableScissor();
        // Adding scroll back gives a height that does not change with scrolling.
        contentHeight = y + scroll - top;
    }

    /** Draws wrapped text from {@code y}; returns the y below it. */
    private int text(GuiGraphics g, Component text, int x, int y, int w, int colour) {
        // font.split wraps to width w, and each wrapped line moves down LINE px.
        for (FormattedCharSequence line : font.split(text, w)) {
            g.drawString(font, line, x, y, colour, false);
            y += LINE;
        }
        return y;
    }

    /** A heading's or paragraph's spans as one component: bold text, keys as bound, item names. */
    private static MutableComponent spans(List<HandbookText.Span> spans) {
        MutableComponent out = Component.empty();
        for (HandbookText.Span s : spans) {
            out.append(switch (s) {
                case HandbookText.Text t -> t.bold()
                        ? Component.literal(t.text()).withStyle(ChatFormatting.BOLD) : Component.literal(t.text());
                // The keybind component shows whatever key is bound when it is drawn.
                case HandbookText.Key k -> Component.keybind(k.mapping()).withStyle(ChatFormatting.YELLOW);
                case HandbookText.ItemName i -> itemName(i.id()).withStyle(ChatFormatting.AQUA);
            });
        }
        return out;
    }

    /** The name of the item with this id, or the id when no such item is registered. */
    private static MutableComponent itemName(String id) {
        // tryParse gives null for a malformed id, which then shows as the literal id.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        Item item = rl == null ? null : BuiltInRegistries.ITEM.get(rl);
        return item == null ? Component.literal(id) : Component.translatable(item.getDescriptionId());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && mouseX >= LIST_X && mouseX < LIST_X + LIST_W && mouseY >= TOP && mouseY < bottom()) {
            // Row from y: mouseY 50 with listScroll 11 gives (50 - 26 + 11) / 11 = 3.18, row 3;
            // the size check covers empty space below the last row.
            int i = (int) ((mouseY - TOP + listScroll) / ENTRY);
            if (i >= 0 && i < entries.size()) {
                open(entries.get(i).id());
                return true;
            }
        }
        // Links are tried only after the list, so a click inside the list never reaches them.
        if (button == 0) {
            for (Link l : links) {
                if (mouseX >= l.x0() && mouseX < l.x1() && mouseY >= l.y0() && mouseY < l.y1()) {
                    open(l.entry());
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The pointer left of the list's right edge scrolls the list; anywhere else scrolls the
        // text.
        if (mouseX < LIST_X + LIST_W) {
            // The limit is the total list height minus the visible height, and it is zero when all
            // rows fit.
            int max = Math.max(0, entries.size() * ENTRY - (bottom() - TOP));
            // A positive scrollY, wheel up, lowers the offset, and each notch moves two rows.
            listScroll = (int) Math.clamp(listScroll - scrollY * ENTRY * 2, 0, max);
        } else {
            // The visible text height leaves out the 14 px title band above the pane.
            int max = Math.max(0, contentHeight - (bottom() - TOP - 14));
            scroll = (int) Math.clamp(scroll - scrollY * LINE * 2, 0, max);
        }
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Left and Page Up match the previous button, and right and Page Down match next; both
        // consume the key even at an end.
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_PAGE_UP) {
            step(-1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_PAGE_DOWN) {
            step(1);
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }
}
