// Stand-in for Minecraft's ChatFormatting: the colours (with their RGB) and text formats HDFV uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY(0x555555), GRAY(0xAAAAAA), GREEN(0x55FF55), AQUA(0x55FFFF), RED(0xFF5555), YELLOW(0xFFFF55), GOLD(0xFFAA00),
    BOLD(null), UNDERLINE(null);

    private final Integer color;

    ChatFormatting(Integer color) { this.color = color; }

    public boolean isColor() { return color != null; }

    /** The colour as 0xRRGGBB, or null for a format. */
    public Integer getColor() { return color; }
}
