package dev.mcmod.hdfv.neoforge.paint;

import com.mojang.logging.LogUtils;

import dev.mcmod.hdfv.look.Sticker;
import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.paint.DecalImages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Keeps the pictures players have uploaded.
 *
 * <p>They are kept in the world, under its {@code hdfv/decals} folder, and fetched to clients as
 * they are asked for. Each picture is stored under its hash, so the same picture is only kept once.
 */
public final class DecalStore {
    private DecalStore() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The limits an upload must meet, as read from the config. */
    public record Limits(boolean uploads, int perPlayer, int total, int maxBytes, int maxSide) {
        public static Limits config() {
            return new Limits(
                    HdfvConfig.decalUploads(),
                    HdfvConfig.decalsPerPlayer(),
                    HdfvConfig.decalsTotal(),
                    HdfvConfig.decalBytes(),
                    HdfvConfig.decalSide());
        }
    }

    /** What is wrong with a picture offered to the server. */
    public enum Refusal {
        DISABLED,
        NOT_PNG,
        TOO_LARGE,
        TOO_WIDE,
        HASH,
        PLAYER_QUOTA,
        SERVER_QUOTA,
        FAILED
    }

    /** The outcome of offering a picture: the refusal is null when it was accepted. */
    public record Result(String sha, Refusal refusal, int width, int height) {
        public boolean ok() {
            return refusal == null;
        }
    }

    public static Path folder(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("hdfv").resolve("decals");
    }

    private static Path file(MinecraftServer server, String sha) {
        if (!Sticker.isImage(sha)) {
            // Only names that pass isImage become paths, so a name can never point outside the
            // folder.
            throw new IllegalArgumentException("Not a picture's name");
        }
        return folder(server).resolve(sha + ".png");
    }

    /**
     * Accepts or refuses a picture, saving it and recording who uploaded it when accepted.
     *
     * <p>It is the file that decides whether a picture is a picture; the name it travelled under is
     * checked against it.
     */
    public static Result store(MinecraftServer server, UUID user, String name, String sha, byte[] png, Limits limits) {
        // This is checked again because store is public and may be reached without going through
        // receive.
        if (!Sticker.isImage(sha)) {
            return new Result(sha, Refusal.HASH, 0, 0);
        }
        if (!limits.uploads()) {
            return new Result(sha, Refusal.DISABLED, 0, 0);
        }
        DecalIndex index = DecalIndex.of(server);

        // A picture this player already has is accepted again without storing anything, before
        // any quota is checked.
        DecalIndex.Entry known = index.get(sha);
        if (known != null && known.users().contains(user)) {
            return new Result(sha, null, known.width(), known.height());
        }
        // The count includes every picture the player is recorded on. A picture someone else
        // uploaded first still counts here once this player adds it.
        if (index.count(user) >= limits.perPlayer()) {
            return new Result(sha, Refusal.PLAYER_QUOTA, 0, 0);
        }
        // The server quota counts pictures; one already known takes no new room.
        if (known == null && index.size() >= limits.total()) {
            return new Result(sha, Refusal.SERVER_QUOTA, 0, 0);
        }

        // The image is only decoded once every quota has passed.
        DecalImages.Checked checked = DecalImages.check(png, sha, limits.maxBytes(), limits.maxSide());
        if (!checked.ok()) {
            // With no default branch, this switch has to name every refusal the check can return.
            Refusal refusal = switch (checked.refusal()) {
                case NOT_PNG -> Refusal.NOT_PNG;
                case TOO_LARGE -> Refusal.TOO_LARGE;
                case TOO_WIDE -> Refusal.TOO_WIDE;
                case HASH -> Refusal.HASH;
            };
            // Sizes are passed on even when refused, so a TOO_WIDE reply can say how wide the
            // picture was.
            return new Result(sha, refusal, checked.width(), checked.height());
        }

        // Only written when not already on disk.
        Path target = file(server, sha);
        // A recorded picture whose file has gone missing is written again here.
        if (known == null || !Files.isRegularFile(target)) {
            try {
                Files.createDirectories(target.getParent());
                // Written whole and then moved over, so a server stopping in the middle of a write
                // never leaves behind a half-written picture.
                Path part = target.resolveSibling(sha + ".part");
                Files.write(part, png);
                // A file system that cannot move atomically throws an IOException here, which ends
                // as FAILED.
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                LOGGER.error("Could not save sticker picture {}", sha, e);
                return new Result(sha, Refusal.FAILED, 0, 0);
            }
        }
        // The record is added only after the file is in place.
        index.add(sha, checked.width(), checked.height(), png.length, System.currentTimeMillis(), user, name);
        LOGGER.info(
                "Sticker picture {} ({}x{}, {} bytes) uploaded by {}",
                sha,
                checked.width(),
                checked.height(),
                png.length,
                name);
        return new Result(sha, null, checked.width(), checked.height());
    }

    /** Reads what a recorded picture contains, null when there is no such picture or no such record. */
    public static byte[] read(MinecraftServer server, String sha) {
        // Only recorded pictures are served. A stray file in the folder is never read.
        if (!Sticker.isImage(sha) || DecalIndex.of(server).get(sha) == null) {
            return null;
        }
        try {
            return Files.readAllBytes(file(server, sha));
        } catch (IOException e) {
            // The index says it is there and the disk disagrees: a file deleted by hand, say. The
            // record is left as it is.
            LOGGER.warn("Sticker picture {} is recorded but cannot be read: {}", sha, e.toString());
            return null;
        }
    }

    /** Takes a picture away for good. */
    public static boolean remove(MinecraftServer server, String sha) {
        // The record is removed first. A file that then fails to delete is only logged, and the
        // removal still counts.
        if (!Sticker.isImage(sha) || DecalIndex.of(server).remove(sha) == null) return false;
        delete(server, sha);
        return true;
    }

    /** Drops everything a player has put up, returning how many of his pictures were recorded. */
    public static int purge(MinecraftServer server, UUID user) {
        DecalIndex index = DecalIndex.of(server);
        // Counted before drop, which changes the records.
        int among = index.count(user);
        for (String sha : index.drop(user)) {
            delete(server, sha);
        }
        return among;
    }

    public static List<DecalIndex.Entry> list(MinecraftServer server, UUID user) {
        return DecalIndex.of(server).entries(user);
    }

    private static void delete(MinecraftServer server, String sha) {
        try {
            Files.deleteIfExists(file(server, sha));
        } catch (IOException e) {
            LOGGER.warn("Could not delete sticker picture {}: {}", sha, e.toString());
        }
    }
}
