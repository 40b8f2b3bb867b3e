// Stand-in for Minecraft's InputConstants: GLFW key codes and the kinds of input a key mapping binds.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final int KEY_M = GLFW.GLFW_KEY_M;
    public static final int KEY_COMMA = GLFW.GLFW_KEY_COMMA;
    public static final int KEY_PERIOD = GLFW.GLFW_KEY_PERIOD;

    public enum Type { KEYSYM }

    /** The keys held down now; a host presses and releases them. */
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    public static boolean isKeyDown(int key) { return HELD.contains(key); }

    private InputConstants() {}
}
