// Stand-in for Minecraft's Lighting: the GPU light set-ups; the renderer is not rebuilt, so they set nothing.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {}

    public static void setupForEntityInInventory() {}

    public static void setupFor3DItems() {}
}
