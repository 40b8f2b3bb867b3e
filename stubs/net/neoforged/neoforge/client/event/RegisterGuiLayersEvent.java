// Stand-in for NeoForge's RegisterGuiLayersEvent: an ordered list of named HUD layers, each placed above another.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event {
    private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers;

    /** Starts from the vanilla layers, bottom first. */
    public RegisterGuiLayersEvent(List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> vanilla) {
        this.layers = new ArrayList<>(vanilla);
    }

    /** Puts the layer right above {@code other}, or on top when {@code other} is not there. */
    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        int at = layers.size();
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).getKey().equals(other)) at = i + 1;
        layers.add(at, Map.entry(id, layer));
    }

    public List<ResourceLocation> order() { return layers.stream().map(Map.Entry::getKey).toList(); }

    /** Draws every layer bottom first, on the client's thread. */
    public void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft.getInstance().executeBlocking(() -> {
            for (var l : layers) l.getValue().render(graphics, delta);
        });
    }
}
