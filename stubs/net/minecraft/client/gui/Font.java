// Stand-in for Minecraft's Font: a fixed-pitch measure (6 px a character, 9 px a line) and greedy word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Advance of every character, in GUI pixels. */
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) { return width(text.getString()); }

    public int width(FormattedCharSequence text) { return width(text(text)); }

    /** The longest head of {@code text} that fits in {@code width}. */
    public String plainSubstrByWidth(String text, int width) {
        int chars = Math.max(0, width / CHAR_WIDTH);
        int n = text.codePointCount(0, text.length());
        return n <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    public FormattedText substrByWidth(FormattedText text, int width) {
        return FormattedText.of(plainSubstrByWidth(text.getString(), width));
    }

    /** Wraps at spaces (and at explicit newlines); a word longer than a line is broken where it overflows. */
    public List<FormattedCharSequence> split(FormattedText text, int width) {
        List<FormattedCharSequence> out = new ArrayList<>();
        int chars = Math.max(1, width / CHAR_WIDTH);
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                int need = line.isEmpty() ? word.length() : line.length() + 1 + word.length();
                if (need > chars && !line.isEmpty()) {
                    out.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
                    line.setLength(0);
                }
                if (!line.isEmpty()) line.append(' ');
                line.append(word);
                while (line.length() > chars) {
                    out.add(FormattedCharSequence.forward(line.substring(0, chars), Style.EMPTY));
                    line.delete(0, chars);
                }
            }
            out.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
        }
        return out;
    }

    /** The characters of a sequence, read through its sink. */
    static String text(FormattedCharSequence sequence) {
        StringBuilder s = new StringBuilder();
        sequence.accept((index, style, codePoint) -> {
            s.appendCodePoint(codePoint);
            return true;
        });
        return s.toString();
    }
}
