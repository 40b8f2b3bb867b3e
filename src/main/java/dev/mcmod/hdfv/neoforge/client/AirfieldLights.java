package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.aerocore.neoforge.client.FieldLamps;
import dev.mcmod.hdfv.airport.AirfieldLighting;
import dev.mcmod.hdfv.neoforge.airport.AirportClientState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Drives the {@link FieldLamps} field-lighting registry per airport from the client airport state,
 *  keyed by control tower. */
@EventBusSubscriber(modid = "hdfv", value = Dist.CLIENT)
public final class AirfieldLights {

    private AirfieldLights() {}

    /** The lamp owner for one airport, anchored at its tower. */
    record Owner(BlockPos tower) {}

    /** What we last pushed to the lamp registry for one airport — re-push only when changed. */
    private record Shown(int version, float[] circuits) {}

    /**
     * Keyed by tower position. An entry exists only while lamps for that tower are held in
     * FieldLamps, so every removal here must also remove the owner there.
     */
    private static final Map<BlockPos, Shown> SHOWN = new HashMap<>();

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) {
            // With no level, every pushed owner is dropped once. The emptiness check makes later
            // level-less ticks do nothing.
            if (!SHOWN.isEmpty()) {
                SHOWN.keySet().forEach(tower -> FieldLamps.remove(new Owner(tower)));
                SHOWN.clear();
            }
            return;
        }
        var now = AirportClientState.airfields();
        // Towers that the client state no longer reports lose their lamps before their entry is
        // dropped.
        SHOWN.keySet().removeIf(tower -> {
            if (now.containsKey(tower)) return false;
            FieldLamps.remove(new Owner(tower));
            return true;
        });
        for (var e : now.entrySet()) {
            // Owner is a record, so a fresh Owner for the same tower equals the one used earlier,
            // and put, circuit and remove all reach the same registry entry.
            var owner = new Owner(e.getKey());
            var a = e.getValue();
            var was = SHOWN.get(e.getKey());
            if (was == null || was.version() != a.version()) {
                FieldLamps.put(mc.level.dimension(), owner,
                        AirfieldLighting.lamps(a.runways(), a.fixtures()));
                was = new Shown(a.version(), null);          // a new fixture set invalidates the levels too
            }
            if (was.circuits() == null || !Arrays.equals(was.circuits(), a.circuits())) {
                // six circuits; any the airfield doesn't send are switched off
                for (int c = 0; c < 6; c++)
                    FieldLamps.circuit(owner, c, c < a.circuits().length ? a.circuits()[c] : 0f);
                // A clone is stored so that later changes to the airfield's array still compare as
                // different on the next tick.
                was = new Shown(was.version(), a.circuits().clone());
            }
            SHOWN.put(e.getKey(), was);
        }
    }
}
