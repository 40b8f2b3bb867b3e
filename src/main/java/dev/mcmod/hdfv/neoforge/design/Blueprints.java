package dev.mcmod.hdfv.neoforge.design;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.neoforge.HdfvRegistry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Reading and writing designs in blueprint item data. */
public final class Blueprints {

    private Blueprints() {
    }

    /** Where the saved blueprint ends up. */
    public enum Target {
        /**
         * Sent by ordinal, so reordering constants changes what a received value means.
         */
        NEW,
        MAIN_HAND,
        OFF_HAND
    }

    /** Said back to the player as a message. */
    public enum Result {
        /**
         * Sent by ordinal, and names build the translation keys in message, so renaming or
         * reordering changes both.
         */
        SAVED,
        /** Replaced the blueprint they were holding instead of taking a new one. */
        OVERWRITTEN,
        /** No blank left to write on, and the player has no infinite materials. */
        NEEDS_BLANK,
        NOT_A_BLUEPRINT,
        UNREADABLE
    }

    /** A blueprint written with {@code design}. */
    public static ItemStack of(PartDesign design) {
        ItemStack stack = new ItemStack(HdfvRegistry.BLUEPRINT.get());
        stack.set(HdfvRegistry.DESIGN.get(), Designs.write(design));
        return stack;
    }

    /** The design sitting in a blueprint stack, or null if it is not one or carries no design. */
    public static String json(ItemStack stack) {
        return stack.is(HdfvRegistry.BLUEPRINT.get()) ? stack.get(HdfvRegistry.DESIGN.get()) : null;
    }

    /**
     * What the tooltip needs, read once per design and cached. The cache keeps the 64 most
     * recently used entries.
     */
    public record Info(PartDesign design, String error, int invalid, int extrapolation) {
    }

    /**
     * The true flag selects access order: get moves an entry to the end, so the eldest is the
     * least recently used and goes once size passes 64. Because get itself reorders the map, reads
     * need the lock too. A race between get and put only parses the same string twice.
     */
    private static final Map<String, Info> INFO = Collections.synchronizedMap(
            new LinkedHashMap<String, Info>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Info> eldest) {
                    return size() > 64;
                }
            });

    public static Info info(String json) {
        Info cached = INFO.get(json);
        if (cached != null) {
            return cached;
        }
        Info info;
        try {
            PartDesign d = Designs.read(json);
            List<DesignIssue> issues = d.check();
            int invalid = (int) issues.stream().filter(i -> i.kind() == DesignIssue.Kind.INVALID).count();
            // Every issue that is not INVALID counts as extrapolation.
            info = new Info(d, null, invalid, issues.size() - invalid);
        } catch (RuntimeException e) {
            // Failures are cached too, so unreadable data is not parsed again on every tooltip; a
            // null message becomes the text "null".
            info = new Info(null, String.valueOf(e.getMessage()), 0, 0);
        }
        INFO.put(json, info);
        return info;
    }

    /**
     * Validates and then writes. Unreadable data is never stored.
     * <p>
     * Overwriting a held blueprint spends nothing; a new blueprint uses up a blank unless the player
     * has infinite materials, and is dropped if the inventory is full.
     */
    public static Result save(Player player, String json, Target target) {
        String canonical;
        try {
            // Re-serialized rather than trusted as sent: the payload arrives as a client string and
            // the server must not store anything it could not have produced itself.
            canonical = Designs.write(Designs.read(json));
        } catch (RuntimeException e) {
            return Result.UNREADABLE;
        }
        // Overwriting spends no blank, whatever the game mode.
        if (target != Target.NEW) {
            ItemStack held = player.getItemInHand(target == Target.MAIN_HAND
                    ? InteractionHand.MAIN_HAND
                    : InteractionHand.OFF_HAND);
            if (!held.is(HdfvRegistry.BLUEPRINT.get())) {
                return Result.NOT_A_BLUEPRINT;
            }
            held.set(HdfvRegistry.DESIGN.get(), canonical);
            return Result.OVERWRITTEN;
        }
        if (!player.hasInfiniteMaterials()) {
            Inventory inv = player.getInventory();
            int blank = -1;
            for (int i = 0; i < inv.getContainerSize() && blank < 0; i++) {
                if (inv.getItem(i).is(HdfvRegistry.BLANK_BLUEPRINT.get())) {
                    blank = i;
                }
            }
            if (blank < 0) {
                return Result.NEEDS_BLANK;
            }
            // The blank is spent before the new stack exists, but the written blueprint is dropped
            // when the inventory is full, so it is not lost.
            inv.getItem(blank).shrink(1);
        }
        ItemStack written = new ItemStack(HdfvRegistry.BLUEPRINT.get());
        written.set(HdfvRegistry.DESIGN.get(), canonical);
        if (!player.getInventory().add(written)) {
            player.drop(written, false);
        }
        return Result.SAVED;
    }

    public static Component message(Result result) {
        // Locale.ROOT keeps keys fixed under locales with unusual casing rules, e.g. SAVED becomes
        // hdfv.save.saved.
        return Component.translatable("hdfv.save." + result.name().toLowerCase(Locale.ROOT));
    }
}
