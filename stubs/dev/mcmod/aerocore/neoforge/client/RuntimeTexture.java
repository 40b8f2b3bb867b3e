// Stand-in for aerocore's RuntimeTexture: a texture made at run time whose picture can be replaced.
package dev.mcmod.aerocore.neoforge.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;

public class RuntimeTexture extends DynamicTexture {
    /** {@code blur}: sampled smoothly rather than by nearest pixel (a sampler setting of the renderer, a sink here). */
    public RuntimeTexture(NativeImage image, boolean blur) {
        super(image);
        upload();
    }

    /** Swaps the picture for a new one and uploads it. */
    public void replace(NativeImage image) {
        NativeImage old = getPixels();
        setPixels(image);
        upload();
        if (old != null && old != image) old.close();
    }
}
