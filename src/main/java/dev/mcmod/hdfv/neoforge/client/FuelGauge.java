package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.neoforge.fuel.Fuelling;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * A fuel bar left of the hotbar, drawn only for a vehicle that has a tank. It is
 * green above a quarter full, amber above a tenth and red below that.
 *
 * <p>It is not drawn while the dashboard is shown.</p>
 */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FuelGauge {
    private FuelGauge() {}

    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent e) {
        e.registerAbove(VanillaGuiLayers.HOTBAR,
                ResourceLocation.fromNamespaceAndPath("hdfv", "fuel_gauge"), FuelGauge::render);
    }

    private static final int WIDTH = 100;

    static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null
                || !(mc.player.getVehicle() instanceof PartVehicle v) || v.tankCount() == 0) {
            return;
        }
        // The dashboard takes the gauge's place, so nothing is drawn while it shows.
        if (DashboardHud.shown(mc)) {
            return;
        }
        double litres = Fuelling.litres(v);
        double capacity = Fuelling.capacityLitres(v);
        String fuel = "";
        // The first tank that names a fuel names it for the gauge.
        for (int k = 0; k < v.tankCount() && fuel.isEmpty(); k++) {
            fuel = v.tankFuel(k);
        }
        // A zero capacity gives an empty bar instead of a division by zero. Litres over capacity
        // still draw a full bar.
        double share = capacity > 0 ? Math.clamp(litres / capacity, 0.0, 1.0) : 0.0;
        // The 91 is half the hotbar's 182-pixel width, so the gauge sits 12 pixels left of the
        // hotbar. For example, a GUI width of 427 gives 213 - 91 - 100 - 12 = 10. The minimum of 4
        // keeps it on screen when the window is narrow.
        int x = Math.max(4, g.guiWidth() / 2 - 91 - WIDTH - 12);
        int y = g.guiHeight() - 12;
        // A translucent black frame, one pixel wider than the bar on each side.
        g.fill(x - 1, y - 1, x + WIDTH + 1, y + 5, 0xC0000000);
        // Exactly a quarter full is amber, and exactly a tenth full is red.
        int colour = share > 0.25 ? 0xFF3FB950 : share > 0.10 ? 0xFFE3B341 : 0xFFE5534B;
        g.fill(x, y, x + (int) Math.round(WIDTH * share), y + 4, colour);
        Component text = Component.translatable("hdfv.hud.fuel",
                Math.round(litres), Math.round(capacity),
                fuel.isEmpty() ? Component.translatable("hdfv.hud.fuel_empty") : Fuelling.name(fuel));
        // The text turns red at a tenth full or below, matching the red bar.
        g.drawString(mc.font, text, x, y - 10, share > 0.10 ? 0xFFFFFFFF : 0xFFE5534B, true);
    }
}
