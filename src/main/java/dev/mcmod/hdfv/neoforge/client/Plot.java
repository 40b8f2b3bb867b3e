/*
 * Draws a line chart with a left and an optional right value axis into a GUI rectangle. draw gets
 * each axis range from its series via range and nice, lays out the plot area inside label margins,
 * paints background, grid, frame and labels, then joins each series' points with pixel segments.
 */
package dev.mcmod.hdfv.neoforge.client;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

final class Plot {
    private static final int FRAME = 0xFF808080;
    private static final int GRID = 0x30FFFFFF;
    private static final int FILL = 0x50000000;

    private Plot() {}

    /**
     * x and y are parallel point arrays, read for the length of x; right picks the right axis.
     */
    record Series(double[] x, double[] y, int color, boolean right) {}

    static void draw(
            GuiGraphics g,
            Font font,
            int x,
            int y,
            int w,
            int h,
            double xMin,
            double xMax,
            String xLabel,
            String leftLabel,
            int leftColor,
            String rightLabel,
            int rightColor,
            List<Series> series) {
        double[] left = range(series, false);
        double[] right = range(series, true);
        int px = x + 30, py = y + 10;
        // Margins: 30 px left for labels, 30 right when a right axis exists else 6, 10 above for
        // axis titles, 11 below for x labels; too small an area draws nothing.
        int pw = w - 30 - (right == null ? 6 : 30), ph = h - 10 - 11;
        if (pw < 20 || ph < 20) return;
        g.fill(x, y, x + w, y + h, FILL);
        for (int i = 1; i < 4; i++) {
            g.hLine(px, px + pw, py + ph * i / 4, GRID);
            g.vLine(px + pw * i / 4, py, py + ph, GRID);
        }
        g.renderOutline(px, py, pw + 1, ph + 1, FRAME);
        if (left != null) {
            g.drawString(font, number(left[1]), px - 2 - font.width(number(left[1])), py, leftColor, false);
            g.drawString(font, number(left[0]), px - 2 - font.width(number(left[0])), py + ph - 8, leftColor, false);
            g.drawString(font, leftLabel, px, y + 1, leftColor, false);
        }
        if (right != null) {
            g.drawString(font, number(right[1]), px + pw + 3, py, rightColor, false);
            g.drawString(font, number(right[0]), px + pw + 3, py + ph - 8, rightColor, false);
            g.drawString(font, rightLabel, px + pw - font.width(rightLabel), y + 1, rightColor, false);
        }
        g.drawString(font, number(xMin), px, py + ph + 2, 0xFFC0C0C0, false);
        g.drawString(font, number(xMax), px + pw - font.width(number(xMax)), py + ph + 2, 0xFFC0C0C0, false);
        g.drawString(font, xLabel, px + (pw - font.width(xLabel)) / 2, py + ph + 2, 0xFFC0C0C0, false);
        for (Series s : series) {
            double[] r = s.right() ? right : left;
            if (r == null) continue;
            double lastX = Double.NaN, lastY = Double.NaN;
            for (int i = 0; i < s.x().length; i++) {
                // A non-finite value breaks the line: clearing lastX makes the next finite point
                // start a new run.
                if (!Double.isFinite(s.y()[i])) {
                    lastX = Double.NaN;
                    continue;
                }
                double sx = px + (s.x()[i] - xMin) / (xMax - xMin) * pw;
                // Screen y grows downward, so r[1] maps to py and r[0] to the bottom edge.
                double sy = py + ph - (s.y()[i] - r[0]) / (r[1] - r[0]) * ph;
                if (!Double.isNaN(lastX)) segment(g, lastX, lastY, sx, sy, s.color());
                lastX = sx;
                lastY = sy;
            }
        }
    }

    private static double[] range(List<Series> series, boolean right) {
        // lo starts at 0 so each axis includes zero; null means the side has no finite values.
        double lo = 0, hi = Double.NEGATIVE_INFINITY;
        for (Series s : series) {
            if (s.right() != right) continue;
            for (double v : s.y())
                if (Double.isFinite(v)) {
                    lo = Math.min(lo, v);
                    hi = Math.max(hi, v);
                }
        }
        if (hi == Double.NEGATIVE_INFINITY) return null;
        // The 1e-9 floor keeps log10 in nice defined when every value is at most 0; e.g. values
        // from -3 to 0 give range [-5, 1e-9].
        hi = nice(Math.max(hi, 1e-9));
        lo = lo < 0 ? -nice(-lo) : 0;
        return new double[] {lo, hi};
    }

    static double nice(double v) {
        double p = Math.pow(10, Math.floor(Math.log10(v)));
        double m = v / p;
        // Rounds up to 1, 2 or 5 times a power of ten, e.g. 37 gives p 10, m 3.7, result 50.
        return (m <= 1 ? 1 : m <= 2 ? 2 : m <= 5 ? 5 : 10) * p;
    }

    private static void segment(GuiGraphics g, double x1, double y1, double x2, double y2, int color) {
        // Stepping by the larger span keeps successive pixels adjacent; steps 0 draws one pixel
        // instead of dividing by zero.
        int steps = (int) Math.ceil(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)));
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            int x = (int) Math.round(x1 + t * (x2 - x1));
            int y = (int) Math.round(y1 + t * (y2 - y1));
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    static String number(double v) {
        if (!Double.isFinite(v)) return "\u2014";
        if (v == 0) return "0";
        // Rounds the exact binary value to four significant digits and prints without exponent,
        // e.g. 50 strips to 5E+1 but prints "50", and 1234.567 prints "1235".
        return new BigDecimal(v).round(new MathContext(4)).stripTrailingZeros().toPlainString();
    }
}
