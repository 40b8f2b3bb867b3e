/*
 * Checks the client's drawing by counting vertices rather than looking at pixels, with the
 * Counting buffer source standing in for real buffers. Every hdfv block whose block entity has a
 * registered renderer is placed on a grid, brought into a state that draws by form, ticked, and
 * then rendered from the client's copy of the block entity. The vehicle test fuels and runs a
 * sedan, requires a mesh of more than 1000 vertices, and records HUD strings on foot and when
 * seated. Each particle type must add exactly one particle and then expire within 400 ticks.
 */
package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.hdfv.assembly.AutoWiring;
import dev.mcmod.hdfv.assembly.SampleLayouts;
import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.HdfvParticles;
import dev.mcmod.hdfv.neoforge.PlayerHands;
import dev.mcmod.hdfv.neoforge.assembly.HdfvAssembly;
import dev.mcmod.hdfv.neoforge.assembly.HdfvVehicle;
import dev.mcmod.hdfv.neoforge.fuel.Fuelling;
import dev.mcmod.hdfv.neoforge.machine.Workpieces;
import dev.mcmod.hdfv.part.engine.SampleEngines;
import dev.mcmod.hdfv.structure.Structures;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RenderersTest {
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.boot();
        // A stone floor at y 99 under the origin for the vehicle at y 100.2 and the particles at y
        // 101.
        for (int x = -10; x <= 10; x++) for (int z = -10; z <= 10; z++)
            host.level.setBlock(new BlockPos(x, 99, z), Blocks.STONE.defaultBlockState(), 3);
    }

    /** A buffer source that counts the vertices handed to it. */
    static final class Counting extends MultiBufferSource.BufferSource {
        /**
         * Only addVertex raises this count; colour, texture and normal calls pass through
         * unchanged.
         */
        int vertices;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return new VertexConsumer() {
                @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
                @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
                @Override public VertexConsumer setUv(float u, float v) { return this; }
                @Override public VertexConsumer setUv1(int u, int v) { return this; }
                @Override public VertexConsumer setUv2(int u, int v) { return this; }
                @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
            };
        }
    }

    /** Puts a block that shows only when formed, loaded or lit in that state, as a player would. */
    static void form(String block, BlockPos pos) {
        var state = host.level.getBlockState(pos);
        // The block's horizontal facing as a 2D data value, or 0 when it has none, so each pattern
        // is built turned the same way as its controller.
        int facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING).get2DDataValue() : 0;
        switch (block) {
            case "cnc_machining_centre" -> PlayerHands.build(host, Structures.CNC, pos, facing, 1);
            case "pump_jack" -> PlayerHands.build(host, Structures.PUMP_JACK_PATTERN, pos, facing, 1);
            // The tower is built with six shaft courses, as the airport tests build it.
            case "control_tower" -> PlayerHands.build(host, Structures.TOWER_PATTERN, pos, facing, 6);
            // Using the stand while holding a diesel generator part mounts the engine on it.
            case "engine_stand" -> PlayerHands.use(host, pos, Workpieces.part(SampleEngines.generatorDiesel()), false);
            case "alloy_furnace" -> {
                // An empty-handed use opens the furnace's menu.
                PlayerHands.use(host, pos, ItemStack.EMPTY, false);
                for (ItemStack in : List.of(new ItemStack(Items.COPPER_INGOT, 9), new ItemStack(
                        BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("hdfv", "tin_ingot"))),
                        new ItemStack(Items.CHARCOAL, 2))) {
                    host.player.getInventory().setItem(0, in);
                    // The last nine menu slots are the hotbar, so size minus 9 is hotbar slot 0,
                    // where each input was just put: 9 copper, 1 tin and 2 charcoal.
                    PlayerHands.click(host, host.client.player.containerMenu.slots.size() - 9, ClickType.QUICK_MOVE);
                }
                PlayerHands.close(host);
            }
            // Every other block is only placed.
            default -> {}
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    void everyBlockEntityRendererMeshesItsBlock() {
        var providers = host.mod.renderers().blockEntityRenderers();
        Set<BlockEntityType<?>> drawn = new HashSet<>(), meshed = new HashSet<>();
        List<String> empty = new ArrayList<>();
        int i = 0;
        for (Block b : BuiltInRegistries.BLOCK) {
            var key = BuiltInRegistries.BLOCK.getKey(b);
            if (!key.getNamespace().equals("hdfv")) continue;
            // Lays the blocks out in rows of 20, 8 blocks apart from x 200, so structures do not
            // overlap. For example, the block at index 23 goes to x 224, z 16.
            BlockPos pos = new BlockPos(i % 20 * 8 + 200, 100, i / 20 * 8);
            i++;
            PlayerHands.place(host, pos, b);
            BlockEntity be = host.level.getBlockEntity(pos);
            // Blocks with no block entity, or with no renderer for its type, are skipped, though
            // they still take up a grid place.
            if (be == null || !providers.containsKey(be.getType())) continue;
            form(key.getPath(), pos);
            // Twenty-one ticks give structures time to form and machines time to light, and let
            // the client receive the state.
            for (int t = 0; t < 21; t++) host.tick();
            // The client's copy is rendered because it is what the client draws.
            be = host.client.level.getBlockEntity(pos); // the client draws its own copy
            BlockEntityRenderer r = ((BlockEntityRendererProvider) providers.get(be.getType()))
                    .create(new BlockEntityRendererProvider.Context());
            Counting buffers = new Counting();
            r.render(be, 0.5f, new PoseStack(), buffers, 0xF000F0, 0);
            // The bounding box is computed as well, though its result is not checked.
            r.getRenderBoundingBox(be);
            drawn.add(be.getType());
            if (buffers.vertices == 0) empty.add(key.toString());
            else meshed.add(be.getType());
        }
        // Every registered renderer must have been reached by some hdfv block.
        assertEquals(providers.keySet(), drawn);
        // and each one must have produced vertices; those that drew nothing are listed in the
        // message.
        assertEquals(providers.keySet(), meshed, "formed, loaded or lit, these still draw nothing: " + empty);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    void theVehicleRendererMeshesARunningCarWhoseHudShowsToItsDriver() {
        HdfvVehicle v = HdfvAssembly.VEHICLE.get().create(host.level);
        v.setBlueprint(AutoWiring.wire(SampleLayouts.sedan()), new Vec3d(0, 100.2, 0), Orientation.IDENTITY);
        v.setBuilt(1);
        host.level.addFreshEntity(v);
        // Forty units go into the first fuel input the car takes, and then it is run for 20 ticks.
        Fuelling.fill(v, Fuelling.takes(v).iterator().next(), 40);
        for (int t = 0; t < 20; t++) host.tick();
        EntityRenderer r = ((EntityRendererProvider) host.mod.renderers().entityRenderers().get(v.getType()))
                .create(new EntityRendererProvider.Context());
        Counting buffers = new Counting();
        r.render(v, 0, 0.5f, new PoseStack(), buffers, 0xF000F0);
        assertTrue(buffers.vertices > 1000, "vehicle mesh vertices: " + buffers.vertices);

        List<String> text = new ArrayList<>();
        // Records every string the HUD draws while still drawing it normally.
        GuiGraphics g = new GuiGraphics(host.client, new MultiBufferSource.BufferSource()) {
            @Override
            public int drawString(Font font, String s, int x, int y, int argb, boolean shadow) {
                text.add(s);
                return super.drawString(font, s, x, y, argb, shadow);
            }
        };
        host.mod.layers().render(g, host.client.getTimer());
        // Nobody is seated, so no layer may draw text.
        assertTrue(text.isEmpty(), "HUD on foot: " + text);
        // Once the player is seated, the HUD must show text.
        PlayerHands.board(host, v);
        host.tick();
        host.mod.layers().render(g, host.client.getTimer());
        assertFalse(text.isEmpty());
        host.player.stopRiding();
        v.discard();
    }

    @Test
    void everyParticleTypeMakesAParticleThatLivesAndDies() {
        var engine = host.client.particleEngine;
        for (var holder : List.of(HdfvParticles.SMOKE, HdfvParticles.SOOT, HdfvParticles.SPARK, HdfvParticles.TYRE_SMOKE,
                HdfvParticles.DUST, HdfvParticles.MUD, HdfvParticles.SNOW_PUFF, HdfvParticles.ROAD_SPRAY)) {
            // Each type must add exactly one particle, counted against the engine's size just
            // before the spawn.
            int before = engine.particles().size();
            host.client.level.addParticle(new HdfvParticles.Options(holder.get(), 0.5f, 0xFF808080, 0.5f),
                    0, 101, 0, 0.1, 0.2, 0);
            assertEquals(before + 1, engine.particles().size(), holder.toString());
        }
        // Ticks until no particles remain or 400 ticks have passed, whichever comes first.
        for (int t = 0; t < 400 && !engine.particles().isEmpty(); t++) host.tick();
        assertTrue(engine.particles().isEmpty(), "particles never expire");
    }
}
