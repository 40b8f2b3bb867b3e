// Stand-in for NeoForge's KeyConflictContext: the built-in contexts; UNIVERSAL is always live and clashes with all.
package net.neoforged.neoforge.client.settings;

/**
 * This stub has only UNIVERSAL. NeoForge also has GUI and IN_GAME.
 */
public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL {
        @Override public boolean isActive() { return true; }

        @Override public boolean conflicts(IKeyConflictContext other) { return true; }
    }
}
