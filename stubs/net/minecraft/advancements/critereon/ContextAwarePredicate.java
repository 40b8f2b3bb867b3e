// Stand-in for Minecraft's ContextAwarePredicate: conditions on the player; this stand-in keeps none, so it matches everyone.
package net.minecraft.advancements.critereon;

import net.minecraft.server.level.ServerPlayer;

public final class ContextAwarePredicate {
    public static final ContextAwarePredicate ANY = new ContextAwarePredicate();

    private ContextAwarePredicate() {}

    public boolean matches(ServerPlayer player) { return true; }
}
