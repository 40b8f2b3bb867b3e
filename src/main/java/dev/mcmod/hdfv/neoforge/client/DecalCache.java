package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.neoforge.client.PartFinishes;
import dev.mcmod.aerocore.neoforge.client.RuntimeTexture;
import dev.mcmod.hdfv.look.Finishes;
import dev.mcmod.hdfv.look.Sticker;
import dev.mcmod.hdfv.neoforge.paint.DecalNetwork;
import dev.mcmod.hdfv.part.air.WingDesign;
import dev.mcmod.hdfv.part.body.BodyDesign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;

/**
 * The client's working set of sticker artwork: which pictures this game has asked for, their state,
 * their pixels, and when each one was last named by anything the player can see.
 *
 * <p>Past {@link #MOST} pictures, the longest-unnamed ones that have not been named within
 * {@link #KEEP} are forgotten. A picture still unanswered is asked again every {@link #REASK}
 * for as long as something keeps naming it.
 *
 * <p>A picture arrives piecemeal, in order, and is shown only once whole and readable; an unreadable
 * one is marked gone and never asked again.
 */
@EventBusSubscriber(modid = "hdfv", value = Dist.CLIENT)
public final class DecalCache {

    private DecalCache() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** How many pictures to keep at once; past this the longest-unnamed is forgotten. */
    private static final int MOST = 128;
    /** A picture larger than this is refused rather than buffered. */
    private static final int LARGEST = 8 << 20;
    /** How long an unanswered picture waits before it is asked for again, in nanoseconds. */
    private static final long REASK = 30_000_000_000L;
    /** How recently a picture must have been named to be asked again, or to be safe from being
     *  forgotten past {@link #MOST}, in nanoseconds. */
    private static final long KEEP = 10_000_000_000L;

    /**
     * Only the look uses this field. OPAQUE below repeats 0.6 as a literal, 128 + round(127 × 0.6)
     * = 204, so it does not follow a change here.
     */
    public static final double GLOSS = 0.6;
    /** The alpha given to every pixel at least half opaque; the rest become fully clear. */
    private static final int OPAQUE = 128 + (int) Math.round(127 * 0.6);

    /**
     * ASKED from the first want until a whole picture reads, SHOWN once it does, and GONE when it
     * cannot be read or is reported gone. Only ASKED entries are ever asked again.
     */
    public enum State { ASKED, SHOWN, GONE }

    private static final class Entry {
        final RuntimeTexture texture;
        State state = State.ASKED;
        long touched;
        long asked;
        byte[] incoming;
        int got;
        int width, height;

        Entry(RuntimeTexture texture) { this.texture = texture; }
    }

    private static final Map<String, Entry> ENTRIES = new HashMap<>();

    /** Mark a picture as named by the part in front of the player; asks once, remembers its texture. */
    public static void want(String sha) {
        // Anything Sticker.isImage refuses is ignored: no entry, no finish and no request.
        if (!Sticker.isImage(sha)) return;
        long now = System.nanoTime();
        Entry e = ENTRIES.get(sha);
        if (e == null) {
            // The finish is defined at once over a clear 1-by-1 texture, so it paints nothing
            // until the pixels arrive, then shows them in place.
            e = new Entry(new RuntimeTexture(transparent(), true));
            PartFinishes.define(Finishes.decal(sha).id(), look(sha), e.texture);
            ENTRIES.put(sha, e);
            e.asked = now;
            DecalNetwork.ask(sha);
        }
        // This is refreshed on every call, new entry or not, and it alone keeps an entry re-asked
        // and safe from eviction.
        e.touched = now;
    }

    /** Mark a whole set as named again. */
    public static void want(Iterable<String> shas) {
        for (String s : shas) want(s);
    }

    /** The pictures each part design names, worked out once per design. Weak, so a design no longer
     *  in use does not stay pinned. */
    private static final Map<PartDesign, List<String>> IMAGES = Collections.synchronizedMap(new WeakHashMap<>());

    /** Asks for every picture a part design names. */
    public static void wantFor(PartDesign d) {
        if (d == null) return;
        want(IMAGES.computeIfAbsent(d, DecalCache::images));
    }

    /** The distinct pictures a part design names, whatever its kind. */
    private static List<String> images(PartDesign d) {
        List<Sticker> stickers =
                d instanceof BodyDesign b ? b.settings().stickers()
                        : d instanceof WingDesign w ? w.structure().stickers()
                        : List.of();
        return stickers.stream().map(Sticker::image).distinct().toList();
    }

    public static State state(String sha) {
        Entry e = ENTRIES.get(sha);
        return e == null ? null : e.state;
    }

    /** Pixel size of a shown picture, for proportional sizing. */
    public static int[] size(String sha) {
        Entry e = ENTRIES.get(sha);
        return e == null || e.state != State.SHOWN ? null : new int[]{e.width, e.height};
    }

    /** The texture a decal finish with this digest should paint with. */
    public static ResourceLocation texture(String sha) {
        return ENTRIES.containsKey(sha) ? key(sha) : null;
    }

    public static void received(String sha, int total, int offset, byte[] data) {
        Entry e = ENTRIES.get(sha);
        // Chunks are dropped for an unknown entry, an entry already shown, or a total of zero or
        // over 8 MiB (8,388,608 bytes).
        if (e == null || e.state == State.SHOWN || total <= 0 || total > LARGEST) return;
        // A chunk at offset 0, or one with a new total, starts a fresh buffer, so a resend from
        // the start always restarts assembly.
        if (offset == 0 || e.incoming == null || e.incoming.length != total) {
            e.incoming = new byte[total];
            e.got = 0;
        }
        // A gap, repeat or overrun drops the buffer, and later chunks keep failing until one
        // arrives at offset 0. A picture of 10000 bytes in chunks of 4096 arrives at offsets 0,
        // 4096 and 8192.
        if (offset != e.got || offset + data.length > total) {
            e.incoming = null;
            return;
        }
        System.arraycopy(data, 0, e.incoming, offset, data.length);
        e.got += data.length;
        if (e.got < total) return;
        // The buffer is released before decoding, so a failed read holds nothing.
        byte[] png = e.incoming;
        e.incoming = null;
        try {
            NativeImage image = NativeImage.read(new ByteArrayInputStream(png));
            for (int y = 0; y < image.getHeight(); y++)
                for (int x = 0; x < image.getWidth(); x++) {
                    int p = image.getPixelRGBA(x, y);
                    // Alpha is cut to two levels: OPAQUE where the picture is at least half
                    // opaque, clear elsewhere.
                    image.setPixelRGBA(x, y, (p & 0x00FF_FFFF)
                            | ((p >>> 24) >= 128 ? OPAQUE << 24 : 0));
                }
            e.width = image.getWidth();
            e.height = image.getHeight();
            e.texture.replace(image);
            e.state = State.SHOWN;
        } catch (IOException | RuntimeException ex) {
            LOGGER.warn("Sticker picture {} could not be read: {}", sha, ex.toString());
            e.state = State.GONE;
        }
    }

    public static void gone(String sha) {
        Entry e = ENTRIES.get(sha);
        if (e == null) return;
        // The entry is kept rather than forgotten, so tick never asks for it again.
        e.state = State.GONE;
        e.incoming = null;
        // The entry and its finish stay; only the pixels go.
        e.texture.replace(transparent());
    }

    /** Ask again for unanswered pictures still named, and forget the longest-unnamed past the cap. */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (ENTRIES.isEmpty()) return;
        long now = System.nanoTime();
        // A picture not yet answered is asked again now and then while something still names it.
        for (Map.Entry<String, Entry> m : ENTRIES.entrySet()) {
            Entry e = m.getValue();
            // These are nanoTime differences, which stay correct across wraparound. A picture
            // named once and then left unnamed for 10 seconds is not asked for again.
            if (e.state == State.ASKED && now - e.asked > REASK && now - e.touched < KEEP) {
                e.asked = now;
                DecalNetwork.ask(m.getKey());
            }
        }
        if (ENTRIES.size() <= MOST) return;
        List<Map.Entry<String, Entry>> old = new ArrayList<>(ENTRIES.entrySet());
        old.sort(Comparator.comparingLong(m -> m.getValue().touched));
        for (Map.Entry<String, Entry> m : old) {
            // Entries are sorted oldest first, so the first one named within KEEP ends the sweep.
            // Of 140 entries with 130 named in the last 10 seconds, only 10 go and 130 stay.
            if (ENTRIES.size() <= MOST || now - m.getValue().touched < KEEP) break;
            forget(m.getKey());
        }
    }

    @SubscribeEvent
    public static void leave(ClientPlayerNetworkEvent.LoggingOut event) {
        // This walks a copy, because forget removes from the map.
        for (String sha : List.copyOf(ENTRIES.keySet())) forget(sha);
    }

    private static void forget(String sha) {
        ENTRIES.remove(sha);
        PartFinishes.undefine(Finishes.decal(sha).id());
    }

    private static ResourceLocation key(String sha) {
        return ResourceLocation.fromNamespaceAndPath("hdfv", "decal/" + sha);
    }

    /** The shared sticker look: the picture under a white tint, with a gloss sheen. */
    private static PartFinishes.Look look(String sha) {
        return new PartFinishes.Look(key(sha), 1.0, GLOSS, 0.0, 0xFFFFFFFF, 0.0, 0.0, 0.25, 0.0);
    }

    private static NativeImage transparent() {
        NativeImage image = new NativeImage(1, 1, true);
        image.setPixelRGBA(0, 0, 0);
        return image;
    }
}
