// Stand-in for Minecraft's component contents: literal text, a translation key with arguments, or a key binding.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.locale.Language;

public sealed interface ComponentContents {
    /** The contents as plain text, arguments filled in. */
    String text();

    record Literal(String value) implements ComponentContents {
        @Override public String text() { return value; }
    }

    /** The format is the key's translation, else the fallback; with neither, the key followed by its arguments. */
    record Translatable(String key, String fallback, List<Object> args) implements ComponentContents {
        @Override
        public String text() {
            Language lang = Language.getInstance();
            String format = lang.has(key) ? lang.getOrDefault(key) : fallback;
            if (format == null) {
                if (args.isEmpty()) return key;
                List<String> shown = new ArrayList<>();
                for (Object a : args) shown.add(arg(a));
                return key + "(" + String.join(", ", shown) + ")";
            }
            return fill(format);
        }

        private static String arg(Object a) { return a instanceof Component c ? c.getString() : String.valueOf(a); }

        /** %s takes the next argument, %n$s the n-th, %% is a percent sign. */
        private String fill(String format) {
            StringBuilder out = new StringBuilder();
            int next = 0;
            for (int i = 0; i < format.length(); i++) {
                char c = format.charAt(i);
                if (c != '%' || i + 1 >= format.length()) { out.append(c); continue; }
                char d = format.charAt(i + 1);
                if (d == '%') { out.append('%'); i++; continue; }
                if (d == 's') { out.append(next < args.size() ? arg(args.get(next)) : ""); next++; i++; continue; }
                int j = i + 1;
                while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
                if (j > i + 1 && format.startsWith("$s", j)) {
                    int n = Integer.parseInt(format.substring(i + 1, j)) - 1;
                    out.append(n >= 0 && n < args.size() ? arg(args.get(n)) : "");
                    i = j + 1;
                    continue;
                }
                out.append(c);
            }
            return out.toString();
        }
    }

    /** A key binding's name; the client shows the bound key, here its translated name. */
    record Keybind(String name) implements ComponentContents {
        @Override public String text() { return Language.getInstance().getOrDefault(name); }
    }
}
