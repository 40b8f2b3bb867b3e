// Stand-in for Minecraft's Window: the game window's size; no real window is opened.
package com.mojang.blaze3d.platform;

public class Window {
    private final int guiScaledWidth, guiScaledHeight;
    /** There is no real window, so never full screen. */
    private final boolean fullscreen = false;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public int getGuiScaledWidth() { return guiScaledWidth; }

    public int getGuiScaledHeight() { return guiScaledHeight; }

    public boolean isFullscreen() { return fullscreen; }
}
