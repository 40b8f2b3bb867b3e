// Stand-in for Minecraft's Component: chat text as contents, a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.util.PlainJson;

public interface Component extends FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The contents' text followed by every sibling's. */
    @Override
    default String getString() {
        StringBuilder b = new StringBuilder(getContents().text());
        for (Component s : getSiblings()) b.append(s.getString());
        return b.toString();
    }

    /** A mutable copy: the same contents and style, the siblings copied. */
    default MutableComponent copy() {
        MutableComponent c = new MutableComponent(getContents()).setStyle(getStyle());
        // Each sibling is copied in turn, so editing the copy's siblings leaves this component's
        // alone; vanilla copies only the sibling list and shares the sibling components
        // themselves.
        for (Component s : getSiblings()) c.append(s.copy());
        return c;
    }

    static MutableComponent literal(String text) { return new MutableComponent(new ComponentContents.Literal(text)); }

    static MutableComponent empty() { return literal(""); }

    static MutableComponent translatable(String key) { return translatable(key, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new ComponentContents.Translatable(key, null, args(args)));
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return translatableWithFallback(key, fallback, new Object[0]);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(new ComponentContents.Translatable(key, fallback, args(args)));
    }

    /** The arguments as given, nulls included. */
    private static List<Object> args(Object[] args) { return Collections.unmodifiableList(Arrays.asList(args.clone())); }

    static MutableComponent keybind(String name) { return new MutableComponent(new ComponentContents.Keybind(name)); }

    /** Components as JSON text: text/translate/fallback/with/keybind, the style's fields and "extra" siblings. */
    final class Serializer {
        private Serializer() {}

        public static String toJson(Component c, HolderLookup.Provider registries) { return PlainJson.write(tree(c)); }

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            return json == null ? null : read(PlainJson.parse(json));
        }

        private static Object tree(Component c) {
            Map<String, Object> m = new LinkedHashMap<>();
            switch (c.getContents()) {
                case ComponentContents.Literal l -> m.put("text", l.value());
                case ComponentContents.Keybind k -> m.put("keybind", k.name());
                case ComponentContents.Translatable t -> {
                    m.put("translate", t.key());
                    if (t.fallback() != null) m.put("fallback", t.fallback());
                    if (!t.args().isEmpty()) {
                        List<Object> with = new ArrayList<>();
                        for (Object a : t.args()) with.add(a instanceof Component ac ? tree(ac) : String.valueOf(a));
                        m.put("with", with);
                    }
                }
            }
            Style s = c.getStyle();
            if (s.color() != null) m.put("color", String.format("#%06X", s.color()));
            if (s.bold() != null) m.put("bold", s.bold());
            if (s.underlined() != null) m.put("underlined", s.underlined());
            if (s.clickEvent() != null)
                m.put("clickEvent", object("action", s.clickEvent().action().getSerializedName(), "value", s.clickEvent().value()));
            if (s.hoverEvent() != null && s.hoverEvent().getAction() == HoverEvent.Action.SHOW_TEXT)
                m.put("hoverEvent", object("action", "show_text", "contents", tree(s.hoverEvent().getValue(HoverEvent.Action.SHOW_TEXT))));
            if (!c.getSiblings().isEmpty()) {
                List<Object> extra = new ArrayList<>();
                for (Component sib : c.getSiblings()) extra.add(tree(sib));
                m.put("extra", extra);
            }
            return m;
        }

        private static Map<String, Object> object(String k1, Object v1, String k2, Object v2) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put(k1, v1);
            m.put(k2, v2);
            return m;
        }

        private static MutableComponent read(Object json) {
            if (json instanceof String s) return literal(s);
            if (json instanceof List<?> l) {
                MutableComponent first = read(l.get(0));
                for (int i = 1; i < l.size(); i++) first.append(read(l.get(i)));
                return first;
            }
            if (!(json instanceof Map<?, ?> m)) return literal(String.valueOf(json));
            MutableComponent c;
            if (m.get("translate") instanceof String key) {
                List<Object> args = new ArrayList<>();
                if (m.get("with") instanceof List<?> with)
                    for (Object a : with) args.add(a instanceof String str ? str : read(a));
                c = translatableWithFallback(key, (String) m.get("fallback"), args.toArray());
            } else if (m.get("keybind") instanceof String name) {
                c = keybind(name);
            } else {
                c = literal(String.valueOf(m.get("text") == null ? "" : m.get("text")));
            }
            Style style = Style.EMPTY;
            // Only the #RRGGBB form is read; a named color such as "red", which vanilla accepts,
            // is ignored.
            if (m.get("color") instanceof String col && col.startsWith("#")) style = style.withColor(Integer.parseInt(col.substring(1), 16));
            if (m.get("bold") instanceof Boolean b) style = style.withBold(b);
            if (m.get("underlined") instanceof Boolean u) style = style.withUnderlined(u);
            // Only run_command exists here, so any other action name makes valueOf throw; vanilla
            // also reads open_url, suggest_command and other actions.
            if (m.get("clickEvent") instanceof Map<?, ?> ce)
                style = style.withClickEvent(new ClickEvent(ClickEvent.Action.valueOf(
                        String.valueOf(ce.get("action")).toUpperCase(java.util.Locale.ROOT)), String.valueOf(ce.get("value"))));
            if (m.get("hoverEvent") instanceof Map<?, ?> he && "show_text".equals(he.get("action")))
                style = style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, read(he.get("contents"))));
            c.setStyle(style);
            if (m.get("extra") instanceof List<?> extra) for (Object e : extra) c.append(read(e));
            return c;
        }
    }
}
