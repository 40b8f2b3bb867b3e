// Stand-in for Minecraft's Language: en_us translations read from assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.PlainJson;

public class Language {
    private static final Language INSTANCE = new Language();

    private final Map<String, String> table = new ConcurrentHashMap<>();
    private final Set<String> triedNamespaces = ConcurrentHashMap.newKeySet();

    public static Language getInstance() { return INSTANCE; }

    /** The translation of a key, or the key itself. */
    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public String getOrDefault(String key, String fallback) {
        load(key);
        return table.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        load(key);
        return table.containsKey(key);
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return FormattedCharSequence.forward(text.getString(), Style.EMPTY);
    }

    /** A key names its mod somewhere among its dot-separated parts ("item.hdfv.x", "hdfv.welcome"):
     *  each part is tried once as a namespace whose lang file may be on the classpath. */
    private void load(String key) {
        for (String part : key.split("\\.")) {
            if (part.isEmpty() || !triedNamespaces.add(part)) continue;
            try {
                Enumeration<URL> files = Language.class.getClassLoader().getResources("assets/" + part + "/lang/en_us.json");
                Set<URL> seen = new HashSet<>();
                while (files.hasMoreElements()) {
                    URL url = files.nextElement();
                    if (!seen.add(url)) continue;
                    try (InputStream in = url.openStream()) {
                        Object json = PlainJson.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        if (json instanceof Map<?, ?> m)
                            m.forEach((k, v) -> { if (v instanceof String s) table.putIfAbsent((String) k, s); });
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
