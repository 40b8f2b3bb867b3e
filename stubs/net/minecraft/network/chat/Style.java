// Stand-in for Minecraft's Style: colour, formats and click/hover events of a piece of text; immutable.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** color is 0xRRGGBB or null; the flags are null where unset (inherited). */
public record Style(Integer color, Boolean bold, Boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    public Style withColor(ChatFormatting f) { return f != null && f.isColor() ? withColor(f.getColor()) : this; }
    public Style withColor(Integer rgb) { return new Style(rgb, bold, underlined, clickEvent, hoverEvent); }
    public Style withBold(Boolean b) { return new Style(color, b, underlined, clickEvent, hoverEvent); }
    public Style withUnderlined(Boolean u) { return new Style(color, bold, u, clickEvent, hoverEvent); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, underlined, e, hoverEvent); }
    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, underlined, clickEvent, e); }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case UNDERLINE -> withUnderlined(true);
            default -> withColor(f);
        };
    }
}
