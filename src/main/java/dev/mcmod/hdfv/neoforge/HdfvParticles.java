/*
 * Declares eight vehicle particle types in the "hdfv" namespace, all built by one factory, and the
 * options record they emit. Each factory call makes its own anonymous ParticleType whose save
 * codec and network codec rebuild Options pointing back at that same type, so decoded options
 * report the type that read them. register must be handed the mod event bus before any holder here
 * resolves.
 */
package dev.mcmod.hdfv.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** HDFV's vehicle {@link ParticleType}s. Each type is options-driven: its {@link ParticleOptions} carry the particle's
 *  size, colour and life, serialised by a {@link MapCodec} and a {@link StreamCodec}. */
public final class HdfvParticles {

      private HdfvParticles() {
      }

      /** A colour-options particle's payload: its size, colour and life. */
      public record Options(ParticleType<Options> type, float size, int colour, float lifeS) implements ParticleOptions {

            /**
             * The type is not serialised; it comes from whichever ParticleType decoded the
             * options, so options built in code must be given the matching holder's value.
             */
            @Override
            public ParticleType<Options> getType() {
                  return type;
            }
      }

      public static final DeferredRegister<ParticleType<?>> TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "hdfv");

      /**
       * Every registration passes the same factory, but the register invokes it once per id, so
       * these eight holders get distinct type instances that share only their codec layout.
       */
      public static final DeferredHolder<ParticleType<?>, ParticleType<Options>> SMOKE = TYPES.register("exhaust_smoke", HdfvParticles::type);
      public static final DeferredHolder<ParticleType<?>, ParticleType<Options>> SOOT = TYPES.register("soot", HdfvParticles::type);
      public static final DeferredHolder<ParticleType<?>, ParticleType<Options>> SPARK = TYPES.register("spark", HdfvParticles::type);
      public static final DeferredHolder<ParticleType<?>, ParticleType<Options>> TYRE_SMOKE = TYPES.register("tyre_smoke", HdfvParticles::type);
      public static final DeferredHolder<ParticleType<?>, ParticleType<Options>> DUST = TYPES.register("dust", HdfvParticles::type);
      public static final DeferredHolder<ParticleType<?>, ParticleType<Options>> MUD = TYPES.register("mud", HdfvParticles::type);
      public static final DeferredHolder<ParticleType<?>, ParticleType<Options>> SNOW_PUFF = TYPES.register("snow_puff", HdfvParticles::type);
      public static final DeferredHolder<ParticleType<?>, ParticleType<Options>> ROAD_SPRAY = TYPES.register("road_spray", HdfvParticles::type);

      private static ParticleType<Options> type() {
            return new ParticleType<>(false) {
                  // The saved key for lifeS is "life", so data must use "size", "colour" and
                  // "life"; "this" is the anonymous type, which ties each decoded Options to the
                  // type that decoded it.
                  private final MapCodec<Options> codec = RecordCodecBuilder.mapCodec(i -> i.group(
                              Codec.FLOAT.fieldOf("size").forGetter(Options::size),
                              Codec.INT.fieldOf("colour").forGetter(Options::colour),
                              Codec.FLOAT.fieldOf("life").forGetter(Options::lifeS))
                        .apply(i, (size, colour, life) -> new Options(this, size, colour, life)));
                  // Fields are written and read in the listed order, float, int, float, so
                  // encoding and decoding must keep this sequence.
                  private final StreamCodec<RegistryFriendlyByteBuf, Options> stream = StreamCodec.composite(
                        ByteBufCodecs.FLOAT, Options::size,
                        ByteBufCodecs.INT, Options::colour,
                        ByteBufCodecs.FLOAT, Options::lifeS,
                        (size, colour, life) -> new Options(this, size, colour, life));

                  @Override public MapCodec<Options> codec() { return codec; }
                  @Override public StreamCodec<? super RegistryFriendlyByteBuf, Options> streamCodec() { return stream; }
            };
      }

      /**
       * Call once, with the mod bus, before registration runs; until then the holders above stay
       * unbound.
       */
      public static void register(IEventBus modBus) {
            TYPES.register(modBus);
      }
}
