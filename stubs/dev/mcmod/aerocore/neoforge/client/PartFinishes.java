// Stand-in for aerocore's PartFinishes: finishes defined at run time by id -- how they look and the texture
// they paint with, registered with the host's texture manager.
package dev.mcmod.aerocore.neoforge.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public final class PartFinishes {
    /**
     * A finish's look: its texture, how much of it shows (coverage), gloss, metalness, a tint, emission, bump
     * depth, clear-coat and sheen, each 0..1.
     */
    public record Look(ResourceLocation texture, double coverage, double gloss, double metallic, int tint,
            double emission, double bump, double clearcoat, double sheen) {}

    private record Defined(Look look, RuntimeTexture texture) {}

    private static final Map<String, Defined> DEFINED = new HashMap<>();

    private PartFinishes() {}

    public static synchronized void define(String finishId, Look look, RuntimeTexture texture) {
        DEFINED.put(finishId, new Defined(look, texture));
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && texture != null) mc.getTextureManager().register(look.texture(), texture);
    }

    public static synchronized void undefine(String finishId) {
        Defined d = DEFINED.remove(finishId);
        Minecraft mc = Minecraft.getInstance();
        if (d != null && mc != null && d.texture() != null) mc.getTextureManager().release(d.look().texture());
    }
}
