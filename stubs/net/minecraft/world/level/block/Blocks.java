// Stand-in for Minecraft's Blocks: the vanilla blocks HDFV and this world stand-in refer to, registered under minecraft ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    private Blocks() {}

    private static <B extends Block> B register(String id, B block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }

    public static final Block AIR = register("air", new Block(Properties.of().air().noCollission()) {
        @Override
        protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
    });
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6)));
    /**
     * In Minecraft, dirt's map colour is MapColor.DIRT and its sound is gravel. Its membership in
     * the dirt tag comes from data files, not from code.
     */
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.GRASS).strength(0.5F).sound(SoundType.GRASS)).tag(BlockTags.DIRT));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS).strength(0.6F).sound(SoundType.GRASS)).tag(BlockTags.DIRT));
    /**
     * In this stub gravel is a plain block. In Minecraft gravel falls when nothing supports it.
     */
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().mapColor(MapColor.STONE).strength(0.6F)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().mapColor(MapColor.METAL).strength(5, 6).sound(SoundType.METAL)));
    public static final BedBlock WHITE_BED = register("white_bed", new BedBlock(Properties.of().mapColor(MapColor.SNOW).strength(0.2F)));
    public static final LightBlock LIGHT = register("light", new LightBlock(Properties.of().air().noCollission()));
}
