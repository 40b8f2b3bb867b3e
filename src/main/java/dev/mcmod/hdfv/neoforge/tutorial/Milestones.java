/*
 * Static call sites for the registered Milestone trigger. The shorter reach overloads fill in an
 * empty kind and a value of 0. The Entity overload drops anything that is not a ServerPlayer, and
 * near fires one event for each player within a radius.
 */
package dev.mcmod.hdfv.neoforge.tutorial;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Call sites for the milestone trigger. */
public final class Milestones {

    private Milestones() {
    }

    public static void reach(ServerPlayer player, String event) {
        // With kind "" and value 0, any instance that sets a non-empty kind, or an at_least above
        // 0, will not match.
        reach(player, event, "", 0);
    }

    public static void reach(ServerPlayer player, String event, String kind) {
        reach(player, event, kind, 0);
    }

    public static void reach(ServerPlayer player, String event, String kind, double value) {
        // All overloads end here, resolving the registered trigger through HdfvTutorial.MILESTONE.
        HdfvTutorial.MILESTONE.get().trigger(player, event, kind, value);
    }

    public static void reach(Entity who, String event, String kind) {
        // Any entity that is not a ServerPlayer is silently ignored.
        if (who instanceof ServerPlayer player) reach(player, event, kind, 0);
    }

    /** Fires {@code event} for every player within {@code radius} blocks of {@code at}. */
    public static void near(ServerLevel level, BlockPos at, double radius, String event) {
        for (ServerPlayer p : level.players()) {
            // Squared distances are compared, so no square root is needed. With a radius of 8 the
            // limit is 64, and a player offset by (5, 0, 5) gives 50 and is reached.
            if (p.blockPosition().distSqr(at) <= radius * radius) reach(p, event);
        }
    }
}
