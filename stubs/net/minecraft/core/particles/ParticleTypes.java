// Stand-in for Minecraft's ParticleTypes: the vanilla particles HDFV names.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType(false);
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType(true);
    public static final SimpleParticleType CRIT = new SimpleParticleType(false);

    /** Block particles carry their state; they are not saved here, so their codecs refuse. */
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>(false) {
        @Override public MapCodec<BlockParticleOption> codec() {
            throw new UnsupportedOperationException("block particle options are not encoded in this stand-in");
        }

        @Override public StreamCodec<? super RegistryFriendlyByteBuf, BlockParticleOption> streamCodec() {
            throw new UnsupportedOperationException("block particle options are not encoded in this stand-in");
        }
    };
}
