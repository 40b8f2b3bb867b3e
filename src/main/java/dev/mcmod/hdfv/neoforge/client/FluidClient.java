/*
 * Gives each fluid from HdfvFluids.all() client rendering extensions: the vanilla water still and
 * flowing textures, tinted with that fluid's colour. Registration runs during
 * RegisterClientExtensionsEvent on the mod bus, and each spec is matched to its FluidType by id.
 */
package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.hdfv.fluid.HdfvFluids;
import dev.mcmod.hdfv.neoforge.fluid.HdfvFluidRegistry;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.fluids.FluidType;

/** Client textures and tint for the mod's fluids: water textures tinted with each fluid's colour. */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FluidClient {
    private FluidClient() {}

    private static final ResourceLocation STILL =
            ResourceLocation.withDefaultNamespace("block/water_still");
    private static final ResourceLocation FLOWING =
            ResourceLocation.withDefaultNamespace("block/water_flow");

    @SubscribeEvent
    public static void extensions(RegisterClientExtensionsEvent e) {
        for (HdfvFluids.Spec spec : HdfvFluids.all()) {
            // Sets the alpha byte so the tint is fully opaque; an RGB colour of 0x3366CC tints as
            // 0xFF3366CC.
            int tint = 0xFF000000 | spec.colour();
            // Each fluid gets its own anonymous extension that captures its tint; the target type
            // is looked up in FLUID_TYPES by the spec's id.
            e.registerFluidType(new IClientFluidTypeExtensions() {
                @Override
                public ResourceLocation getStillTexture() {
                    return STILL;
                }

                @Override
                public ResourceLocation getFlowingTexture() {
                    return FLOWING;
                }

                @Override
                public int getTintColor() {
                    return tint;
                }
            }, HdfvFluidRegistry.FLUID_TYPES.get(spec.id()).get());
        }
    }
}
