/*
 * Carries a design save from the client to the server and the outcome back. save sends a
 * SavePayload, and the server handler runs Blueprints.save, replies with a SavedPayload and
 * records a tutorial milestone on success. The client handler then hands the result to
 * ClientAccess.saved. Both enums travel as ordinals, so client and server must declare their
 * constants in the same order.
 */
package dev.mcmod.hdfv.neoforge.design;

import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.neoforge.client.ClientAccess;
import dev.mcmod.hdfv.neoforge.tutorial.HdfvTutorial;
import dev.mcmod.hdfv.neoforge.tutorial.Milestones;

import io.netty.buffer.ByteBuf;

import java.util.function.IntFunction;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Payloads for saving a blueprint from the design screen. */
public final class DesignNetwork {

    private DesignNetwork() {
    }

    /**
     * Decoding wraps any id into range with floorMod instead of throwing: with the three Target
     * values, id 4 reads as MAIN_HAND and -1 as OFF_HAND. The array must not be empty, since
     * floorMod by zero throws.
     */
    private static <E extends Enum<E>> StreamCodec<ByteBuf, E> ordinal(E[] values) {
        IntFunction<E> byId = i -> values[Math.floorMod(i, values.length)];
        return ByteBufCodecs.idMapper(byId, Enum::ordinal);
    }

    /**
     * A chosen design to file away. {@link Blueprints.Target#NEW} means a fresh blueprint written on
     * a blank from the inventory; any other value overwrites the blueprint held in that hand instead.
     */
    public record SavePayload(String json, Blueprints.Target target) implements CustomPacketPayload {

        public static final Type<SavePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("hdfv", "save_design"));

        /**
         * The codec caps the JSON string at Designs.MAX_JSON, so an oversized design fails in the
         * codec before it reaches Blueprints.save; fields go out as json, then target.
         */
        public static final StreamCodec<ByteBuf, SavePayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(Designs.MAX_JSON), SavePayload::json,
                ordinal(Blueprints.Target.values()), SavePayload::target,
                SavePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** What the server said, sent back so the client can tell the player. */
    public record SavedPayload(Blueprints.Result result) implements CustomPacketPayload {

        public static final Type<SavedPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("hdfv", "design_saved"));

        public static final StreamCodec<ByteBuf, SavedPayload> STREAM_CODEC = StreamCodec.composite(
                ordinal(Blueprints.Result.values()), SavedPayload::result, SavedPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // These payloads are registered under version "1", which client and server must share.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(SavePayload.TYPE, SavePayload.STREAM_CODEC, (payload, context) -> {
            // Only a server player can save; any other context is ignored and gets no reply.
            if (context.player() instanceof ServerPlayer player) {
                Blueprints.Result result = Blueprints.save(player, payload.json(), payload.target());
                // The reply goes out for every result, failures included, so the client always
                // learns the outcome.
                PacketDistributor.sendToPlayer(player, new SavedPayload(result));
                if (result == Blueprints.Result.SAVED || result == Blueprints.Result.OVERWRITTEN) {
                    // The JSON is parsed again only to get the design type for the milestone; save
                    // already returned UNREADABLE for input it could not parse, so this branch is
                    // reached only after a successful parse.
                    Milestones.reach(player, "design_saved",
                            HdfvTutorial.family(
                                    Designs.read(payload.json()).type()));
                }
            }
        });
        registrar.playToClient(SavedPayload.TYPE, SavedPayload.STREAM_CODEC,
                (payload, context) -> ClientAccess.saved(payload.result()));
    }

    public static void save(String json, Blueprints.Target target) {
        // Nothing is checked here; the server validates the design and answers with a
        // SavedPayload.
        PacketDistributor.sendToServer(new SavePayload(json, target));
    }
}
