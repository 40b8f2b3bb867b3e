// Stand-in for Minecraft's TextureAtlasSprite: a named image on the atlas; its pixels are not loaded.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public record TextureAtlasSprite(ResourceLocation name) {
}
