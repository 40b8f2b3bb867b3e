/*
 * Registers the client-side renderers for five block entity types when NeoForge raises its
 * renderer registration event. Each type is paired with the constructor of its renderer.
 */
package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.hdfv.neoforge.airport.HdfvAirports;
import dev.mcmod.hdfv.neoforge.machine.HdfvMachines;
import dev.mcmod.hdfv.neoforge.material.HdfvMaterials;
import dev.mcmod.hdfv.neoforge.petroleum.HdfvPetroleum;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * The listener sits on the mod event bus and is registered only for the client distribution.
 */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MachineRenderers {
    private MachineRenderers() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw BlockEntityType cast drops the type parameter, so the compiler does not check it
        // against the renderer factory's entity type.
        event.registerBlockEntityRenderer((BlockEntityType) HdfvMachines.MACHINE_ENTITY.get(), CncRenderer::new);
        event.registerBlockEntityRenderer((BlockEntityType) HdfvPetroleum.JACK_ENTITY.get(), PumpJackRenderer::new);
        // The alloy furnace glows while lit.
        event.registerBlockEntityRenderer((BlockEntityType) HdfvMaterials.ALLOY_FURNACE_ENTITY.get(),
            MachineEffects.Furnace::new);
        // The tower and the windsock each get their own renderer type, registered from the airport
        // entries.
        event.registerBlockEntityRenderer((BlockEntityType) HdfvAirports.TOWER_ENTITY.get(), TowerRenderer::new);
        event.registerBlockEntityRenderer((BlockEntityType) HdfvAirports.WINDSOCK_ENTITY.get(), WindsockRenderer::new);
    }
}
