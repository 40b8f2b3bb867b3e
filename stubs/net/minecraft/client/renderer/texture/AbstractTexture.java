// Stand-in for Minecraft's AbstractTexture: a texture the texture manager can hold; nothing is uploaded.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {}
}
