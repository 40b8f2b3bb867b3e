/*
 * Builds the mod when NeoForge constructs it. It first registers the server and client config
 * specs with the container. It then hands the mod event bus to each feature's register method so
 * that feature can attach its own registries and listeners. Last, it hooks command registration
 * onto the game bus. All of this runs once, in the constructor. The features get only the bus and
 * share no state through this class.
 */
package dev.mcmod.hdfv.neoforge;

import dev.mcmod.hdfv.neoforge.airport.HdfvAirports;
import dev.mcmod.hdfv.neoforge.assembly.HdfvAssembly;
import dev.mcmod.hdfv.neoforge.design.DesignNetwork;
import dev.mcmod.hdfv.neoforge.fluid.HdfvFluidRegistry;
import dev.mcmod.hdfv.neoforge.fuel.HdfvFuel;
import dev.mcmod.hdfv.neoforge.machine.HdfvMachines;
import dev.mcmod.hdfv.neoforge.machining.HdfvMachining;
import dev.mcmod.hdfv.neoforge.material.HdfvComponents;
import dev.mcmod.hdfv.neoforge.material.HdfvMaterials;
import dev.mcmod.hdfv.neoforge.multiblock.HdfvMultiblocks;
import dev.mcmod.hdfv.neoforge.paint.DecalCommands;
import dev.mcmod.hdfv.neoforge.paint.DecalNetwork;
import dev.mcmod.hdfv.neoforge.paint.HdfvPaint;
import dev.mcmod.hdfv.neoforge.petroleum.HdfvPetroleum;
import dev.mcmod.hdfv.neoforge.petroleum.HdfvRefinery;
import dev.mcmod.hdfv.neoforge.power.HdfvPower;
import dev.mcmod.hdfv.neoforge.refit.HdfvRefit;
import dev.mcmod.hdfv.neoforge.smelting.HdfvSmelting;
import dev.mcmod.hdfv.neoforge.sound.FarSignatures;
import dev.mcmod.hdfv.neoforge.sound.SoundSync;
import dev.mcmod.hdfv.neoforge.tutorial.HdfvTutorial;
import dev.mcmod.hdfv.neoforge.vehicle.HdfvVehicleCommands;
import dev.mcmod.hdfv.neoforge.villager.HdfvVillagers;
import dev.mcmod.hdfv.part.HdfvParts;

import net.minecraft.commands.Commands;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** NeoForge entry point: registers the configs, the content, the network
 *  payloads and the commands. */
@Mod(Hdfv.MOD_ID)
public final class Hdfv {
    public static final String MOD_ID = "hdfv";

    public Hdfv(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, HdfvConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, HdfvClientConfig.SPEC);
        HdfvParts.register();
        HdfvRegistry.register(modBus);
        HdfvMaterials.register(modBus);
        HdfvComponents.register(modBus);
        HdfvSmelting.register(modBus);
        HdfvMachines.register(modBus);
        HdfvVillagers.register(modBus);
        HdfvAssembly.register(modBus);
        HdfvMultiblocks.register(modBus);
        HdfvFluidRegistry.register(modBus);
        HdfvPower.register(modBus);
        HdfvPetroleum.register(modBus);
        HdfvRefinery.register(modBus);
        HdfvFuel.register(modBus);
        HdfvPaint.register(modBus);
        HdfvRefit.register(modBus);
        HdfvMachining.register(modBus);
        HdfvAirports.register(modBus);
        HdfvTutorial.register(modBus);
        // These three are method references added as mod-bus listeners, so NeoForge calls them
        // later, when the matching mod event fires, rather than during this constructor.
        modBus.addListener(SoundSync::register);
        FarSignatures.register();
        HdfvParticles.register(modBus);
        modBus.addListener(DesignNetwork::register);
        modBus.addListener(DecalNetwork::register);
        // Commands go on NeoForge.EVENT_BUS, the game bus, because RegisterCommandsEvent is posted
        // there and not on the mod bus; a listener added to modBus would never run.
        NeoForge.EVENT_BUS.addListener(Hdfv::registerCommands);
    }

    /**
     * Runs each time commands are registered. Every branch hangs under the single root literal
     * hdfv, so a new feature's commands become one more then(...) here.
     */
    private static void registerCommands(RegisterCommandsEvent event) {
        // The root only gathers the branches: each feature builds its own.
        event.getDispatcher().register(Commands.literal("hdfv")
            .then(HdfvVehicleCommands.tree())
            .then(HdfvTutorial.command())
            .then(DecalCommands.tree()));
    }
}
