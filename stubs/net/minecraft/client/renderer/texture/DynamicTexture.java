// Stand-in for Minecraft's DynamicTexture: a texture over a NativeImage held in memory, replaced at will.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    public NativeImage getPixels() { return pixels; }

    public void setPixels(NativeImage pixels) {
        if (this.pixels != null && this.pixels != pixels) this.pixels.close();
        this.pixels = pixels;
    }

    /** The GPU copy is not rebuilt; the image in memory is the texture. */
    public void upload() {}

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
