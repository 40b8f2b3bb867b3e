/*
 * Server-side saved data, kept in the overworld's data storage under NAME, holding one Entry per
 * picture sha. add creates an entry or adds a user to an existing one, remove forgets an entry,
 * and drop takes a user off every entry and returns the shas left with no users. Each change calls
 * setDirty so the game writes the data out, and load and save convert it to and from an NBT
 * "Pictures" list. Lookups are public, while the mutators are package-private.
 */
package dev.mcmod.hdfv.neoforge.paint;

import dev.mcmod.hdfv.look.Sticker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * What the server side holds of every stored decal picture, keyed by sha: its
 * size, who stored it first and when, and which players list it.
 */
public final class DecalIndex extends SavedData {

    public static final String NAME = "hdfv_decals";

    /**
     * Entries are immutable, so a change always puts a new Entry in place of the old one.
     */
    public record Entry(String sha, int width, int height, int bytes, long time, UUID first, String firstName, Set<UUID> users) {

        public Entry {
            // Users are copied into an unmodifiable set that keeps insertion order, so the first
            // user listed stays first.
            users = Collections.unmodifiableSet(new LinkedHashSet<UUID>(users));
        }

    }

    /**
     * Insertion order is kept, so listings follow the order pictures were first added. Replacing
     * an entry with put keeps its place.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

    public static DecalIndex of(MinecraftServer server) {
        // If no saved file exists, a new empty index is created and registered.
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<DecalIndex>(DecalIndex::new, DecalIndex::load, null), NAME);
    }

    public Entry get(String sha) {
        return entries.get(sha);
    }

    public int size() {
        return entries.size();
    }

    /**
     * A null user returns every entry.
     */
    public List<Entry> entries(UUID user) {
        List<Entry> out = new ArrayList<Entry>();

        for (Entry e : entries.values()) {
            if (user == null || e.users().contains(user)) {
                out.add(e);
            }
        }

        return out;
    }

    /**
     * Unlike entries, this does not treat null as everyone, so a null user counts nothing.
     */
    public int count(UUID user) {
        int n = 0;

        for (Entry e : entries.values()) {
            if (e.users().contains(user)) {
                n++;
            }
        }

        return n;
    }

    /**
     * An existing entry keeps its original size, time and first uploader, and only gains the user.
     * setDirty runs even when the user was already listed.
     */
    void add(String sha, int width, int height, int bytes, long time, UUID user, String name) {
        Entry e = entries.get(sha);

        if (e == null) {
            entries.put(sha, new Entry(sha, width, height, bytes, time, user, name, Set.of(user)));
        } else if (!e.users().contains(user)) {
            Set<UUID> users = new LinkedHashSet<UUID>(e.users());

            users.add(user);

            entries.put(sha, new Entry(sha, e.width(), e.height(), e.bytes(), e.time(), e.first(), e.firstName(), users));
        }

        setDirty();
    }

    /** Forgets a picture, whoever listed it. */
    Entry remove(String sha) {
        Entry e = entries.remove(sha);

        if (e != null) {
            setDirty();
        }

        return e;
    }

    /**
     * Takes a player off every picture they listed.
     *
     * @return the pictures that are no one's any more.
     */
    List<String> drop(UUID user) {
        List<String> orphans = new ArrayList<String>();

        // The iteration runs over a copy because the loop removes and replaces map entries, which
        // would break an iterator over the live map.
        for (Entry e : List.copyOf(entries.values())) {
            if (!e.users().contains(user)) {
                continue;
            }

            Set<UUID> users = new LinkedHashSet<UUID>(e.users());

            users.remove(user);

            // Example: with users {A, B}, dropping A keeps the entry with {B}. Dropping B
            // afterwards removes the entry and returns its sha.
            if (users.isEmpty()) {
                entries.remove(e.sha());

                orphans.add(e.sha());
            } else {
                entries.put(e.sha(), new Entry(e.sha(), e.width(), e.height(), e.bytes(), e.time(), e.first(), e.firstName(), users));
            }

            setDirty();
        }

        return orphans;
    }

    /**
     * A linear scan over all entries; the remove command relies on getting exactly one hit.
     */
    public List<Entry> starting(String prefix) {
        List<Entry> out = new ArrayList<Entry>();

        for (Entry e : entries.values()) {
            if (e.sha().startsWith(prefix)) {
                out.add(e);
            }
        }

        return out;
    }

    private static DecalIndex load(CompoundTag tag, HolderLookup.Provider registries) {
        DecalIndex index = new DecalIndex();

        // 10 is the NBT compound tag type and 11, in the users loop below, is the int array type.
        for (Tag t : tag.getList("Pictures", 10)) {
            CompoundTag c = (CompoundTag) t;
            String sha = c.getString("Sha");

            // Entries with a sha that Sticker.isImage rejects, or with no First UUID, are skipped
            // without error.
            if (!Sticker.isImage(sha) || !c.hasUUID("First")) {
                continue;
            }

            Set<UUID> users = new LinkedHashSet<UUID>();

            for (Tag u : c.getList("Users", 11)) {
                users.add(NbtUtils.loadUUID(u));
            }

            // An entry saved without users gets its first uploader as its only user, so no loaded
            // entry has an empty user set.
            if (users.isEmpty()) {
                users.add(c.getUUID("First"));
            }

            index.entries.put(sha, new Entry(sha, c.getInt("Width"), c.getInt("Height"), c.getInt("Bytes"), c.getLong("Time"), c.getUUID("First"), c.getString("Name"), users));
        }

        return index;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();

        for (Entry e : entries.values()) {
            CompoundTag c = new CompoundTag();

            c.putString("Sha", e.sha());
            c.putInt("Width", e.width());
            c.putInt("Height", e.height());
            c.putInt("Bytes", e.bytes());
            c.putLong("Time", e.time());
            c.putUUID("First", e.first());
            c.putString("Name", e.firstName());

            ListTag users = new ListTag();

            for (UUID u : e.users()) {
                // Each UUID is written as a four-int array, the form that NbtUtils.loadUUID reads
                // back on load.
                users.add(new IntArrayTag(UUIDUtil.uuidToIntArray(u)));
            }

            c.put("Users", users);

            list.add(c);
        }

        tag.put("Pictures", list);

        return tag;
    }

}
