// Stand-in for Minecraft's GuiGraphics: the pose stack, scissor stack and shader colour are kept; the fills,
// text and blits end in a sink that draws nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    /** Clip rectangles as {x1, y1, x2, y2}; each nested one is cut to the one around it. */
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] color = {1, 1, 1, 1};

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }

    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }

    public PoseStack pose() { return pose; }

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }

    public void flush() { bufferSource.endBatch(); }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] outer = scissors.peek();
        // Rectangles that do not overlap give x1 > x2 or y1 > y2 here, unlike Minecraft's scissor
        // stack, which pushes an empty rectangle.
        scissors.push(outer == null ? new int[]{x1, y1, x2, y2} : new int[]{
                Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])});
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    /**
     * Only stores the colour, unlike Minecraft, whose call also sets the shader colour that later
     * draws use.
     */
    public void setColor(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {}

    public void fillGradient(int x1, int y1, int x2, int y2, int topArgb, int bottomArgb) {}

    public void hLine(int x1, int x2, int y, int argb) { fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, argb); }

    public void vLine(int x, int y1, int y2, int argb) { fill(x, Math.min(y1, y2) + 1, x + 1, Math.max(y1, y2), argb); }

    public void renderOutline(int x, int y, int width, int height, int argb) {
        fill(x, y, x + width, y + 1, argb);
        fill(x, y + height - 1, x + width, y + height, argb);
        fill(x, y + 1, x + 1, y + height - 1, argb);
        fill(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    /** Draws nothing; returns where the text ends, as the real call does. */
    public int drawString(Font font, String text, int x, int y, int argb, boolean shadow) {
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, String text, int x, int y, int argb) { return drawString(font, text, x, y, argb, true); }

    public int drawString(Font font, Component text, int x, int y, int argb, boolean shadow) {
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int argb) { return drawString(font, text, x, y, argb, true); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {}

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {}

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {}
}
