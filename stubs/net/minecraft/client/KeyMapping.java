// Stand-in for Minecraft's KeyMapping: a named key binding that is held down and counts its presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final IKeyConflictContext context;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, key, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int key, String category) {
        this.context = context;
    }

    /** Presses or releases the key, on the client's thread; a press counts one click while the mapping's context is active. */
    public void setDown(boolean down) {
        Minecraft.getInstance().executeBlocking(() -> {
            if (down && !this.down && context.isActive()) clicks++;
            this.down = down;
        });
    }

    public boolean isDown() { return down && context.isActive(); }

    /** Takes one counted press, if any is left. */
    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }
}
