/*
 * Carries setting changes from the petroleum screens to the server as one payload of position, key
 * and value. send builds the payload on the client; the codec caps the key at 32 characters and
 * passes the value through finite while decoding. handle forwards to apply only for a
 * ServerPlayer. apply accepts the change only when that player's open PetroleumMenu targets the
 * same position and is still valid; it then hands key and value to the block entity's
 * Configurable.set, shows any refusal in the action bar and resends the view.
 */
package dev.mcmod.hdfv.neoforge.petroleum;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Settings traffic for the petroleum forms: the client sends (position, key, value);
 * the server applies or refuses it and re-sends the view. */
public final class PetroleumNetwork {
    private PetroleumNetwork() {}

    public record SetPayload(BlockPos pos, String key, double value) implements CustomPacketPayload {
        public static final Type<SetPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("hdfv", "petroleum_set"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetPayload> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeBlockPos(p.pos()); buf.writeUtf(p.key(), 32); buf.writeDouble(p.value()); },
                buf -> new SetPayload(buf.readBlockPos(), buf.readUtf(32), finite(buf.readDouble())));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Clamps a value read from the wire; a non-finite value becomes 0. */
    private static double finite(double v) {
        // For example NaN becomes 0, 5e7 becomes 1e6 and -2e6 becomes -1e6.
        return Double.isFinite(v) ? Math.clamp(v, -1e6, 1e6) : 0;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // "1" is the protocol version string given to the registrar.
        event.registrar("1").playToServer(SetPayload.TYPE, SetPayload.CODEC, PetroleumNetwork::handle);
    }

    private static void handle(SetPayload p, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) apply(player, p);
    }

    /** Server side. */
    static boolean apply(ServerPlayer player, SetPayload p) {
        // Rejects packets for a block other than the one whose menu is open, and packets sent
        // after the player moved away or the block changed.
        if (!(player.containerMenu instanceof PetroleumMenu menu)
                || !menu.pos.equals(p.pos()) || !menu.stillValid(player)) {
            return false;
        }
        if (!(player.level().getBlockEntity(p.pos()) instanceof Configurable c)) return false;
        Component refused = c.set(p.key(), p.value());
        if (refused != null) player.displayClientMessage(refused, true);
        // The view is resent even after a refusal, so the screen shows the values actually in
        // effect.
        c.sendView();
        return true;
    }

    public static void send(BlockPos pos, String key, double value) {
        PacketDistributor.sendToServer(new SetPayload(pos, key, value));
    }
}
