/*
 * Loads and caches handbook entries for the client's selected language, parsing each markdown
 * resource through HandbookText.parse. The cached list is rebuilt when the language changes or
 * after a resource reload clears it. The lazy rebuild in get() and the reload listener both lock
 * on the class, so a reload cannot clear the cache in the middle of a rebuild.
 */
package dev.mcmod.hdfv.neoforge.client;

import com.mojang.logging.LogUtils;

import dev.mcmod.hdfv.handbook.HandbookText;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.slf4j.Logger;

/**
 * Handbook pages, read as markdown from the hdfv resources under handbook/&lt;lang&gt;.
 * English pages are read first and pages of the selected language replace them by
 * id, so a page without a translation still reads. The list is dropped on a
 * resource reload and read again when next asked for.
 */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
final class HandbookPages {
    private HandbookPages() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Unmodifiable page list, null before the first read and after a reload; language records
     * which language the list was built for.
     */
    private static List<HandbookText.Entry> entries;
    private static String language;

    /** Every page the loaded resources ship, sorted by section and order. */
    static synchronized List<HandbookText.Entry> get() {
        String lang = Minecraft.getInstance().getLanguageManager().getSelected();
        // A language switch rebuilds the list even when no reload has happened.
        if (entries == null || !lang.equals(language)) {
            entries = load(Minecraft.getInstance().getResourceManager(), lang);
            language = lang;
        }
        return entries;
    }

    /**
     * Linear scan by id over the list from get(); returns null when no page has that id.
     */
    static HandbookText.Entry find(String id) {
        for (HandbookText.Entry e : get()) {
            if (e.id().equals(id)) {
                return e;
            }
        }
        return null;
    }

    private static List<HandbookText.Entry> load(ResourceManager resources, String lang) {
        Map<String, HandbookText.Entry> byId = new LinkedHashMap<>();
        // English is read first, so a later put for the same id from the selected language
        // replaces it; the sort below sets the final order.
        read(resources, "en_us", byId);
        if (!lang.equals("en_us")) {
            read(resources, lang, byId);
        }
        List<HandbookText.Entry> out = new ArrayList<>(byId.values());
        // List.sort is stable, so pages with equal section and order keep their map order.
        out.sort(Comparator.comparing(HandbookText.Entry::section)
                .thenComparingInt(HandbookText.Entry::order));
        return List.copyOf(out);
    }

    private static void read(ResourceManager resources, String lang,
            Map<String, HandbookText.Entry> into) {
        // Lists resources under handbook/ plus the language in every namespace, keeping only hdfv
        // files that end in .md.
        Map<ResourceLocation, Resource> found = resources.listResources(
                "handbook/" + lang, p -> p.getNamespace().equals("hdfv") && p.getPath().endsWith(".md"));
        for (Map.Entry<ResourceLocation, Resource> e : found.entrySet()) {
            // A page that fails to open or parse is logged and skipped, so one bad file does not
            // stop the rest.
            try (BufferedReader r = e.getValue().openAsReader()) {
                HandbookText.Entry entry = HandbookText.parse(
                        r.lines().collect(Collectors.joining("\n")));
                // Within one language, a second file with the same id replaces the first, in
                // whatever order listResources returns them.
                into.put(entry.id(), entry);
            } catch (Exception ex) {
                LOGGER.warn("hdfv handbook: {} not read: {}", e.getKey(), ex.getMessage());
            }
        }
    }

    @SubscribeEvent
    static void reloads(RegisterClientReloadListenersEvent event) {
        // Only clears the cache; the files are read again on the next get().
        event.registerReloadListener((ResourceManagerReloadListener) resources -> {
            synchronized (HandbookPages.class) {
                entries = null;
            }
        });
    }
}
