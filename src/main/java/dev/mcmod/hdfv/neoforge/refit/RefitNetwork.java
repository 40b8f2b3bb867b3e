/*
 * Carries one proposed dashboard edit from client to server as a custom payload. The client calls
 * send, and the stream codec writes the block position and the edit fields. On decoding, enum
 * ordinals are folded into range and every number is clamped through finite before any handler
 * sees it. The server handler applies the edit only when the sender has this shop's menu open and
 * still valid, and reports a refusal both to the player and to the block entity.
 */
package dev.mcmod.hdfv.neoforge.refit;

import dev.mcmod.hdfv.look.LampRules;
import dev.mcmod.hdfv.look.LampSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Server-authoritative dashboard: the client only proposes edits, and the server validates
 * each one against the open menu and the block entity before applying it.
 */
public final class RefitNetwork {
    private RefitNetwork() {}

    /**
     * Field order here is the wire format: read must consume the same fields in the same order,
     * and the 8-character caps on the two colour strings must match on both sides.
     */
    private static void write(FriendlyByteBuf buf, LampSpec l) {
        buf.writeVarInt(l.role().ordinal());
        buf.writeVarInt(l.style().ordinal());
        buf.writeVarInt(l.face().ordinal());
        buf.writeDouble(l.x());
        buf.writeDouble(l.t());
        buf.writeDouble(l.across());
        buf.writeDouble(l.up());
        buf.writeDouble(l.standM());
        buf.writeBoolean(l.pair());
        buf.writeDouble(l.sizeM());
        buf.writeUtf(l.lightColor(), 8);
        buf.writeUtf(l.housingColor(), 8);
        buf.writeDouble(l.yawDeg());
        buf.writeDouble(l.pitchDeg());
    }

    private static LampSpec read(FriendlyByteBuf buf) {
        var roles = LampRules.Role.values();
        var styles = LampSpec.Style.values();
        var faces = LampSpec.Face.values();
        // Ordinals are wrapped with floorMod rather than rejected, so any integer names some
        // constant: with three constants, 4 becomes 1 and -1 becomes 2.
        var role = roles[Math.floorMod(buf.readVarInt(), roles.length)];
        var style = styles[Math.floorMod(buf.readVarInt(), styles.length)];
        var face = faces[Math.floorMod(buf.readVarInt(), faces.length)];
        double x = finite(buf.readDouble(), 1000.0);
        double t = finite(buf.readDouble(), 10.0);
        double across = finite(buf.readDouble(), 1.0);
        double up = Math.clamp(finite(buf.readDouble(), 1.0), 0.0, 1.0);
        double stand = Math.clamp(finite(buf.readDouble(), 3.0), 0.0, 3.0);
        boolean pair = buf.readBoolean();
        // A NaN size first becomes 0.0 in finite and is then lifted to the 0.02 floor, so a
        // decoded lamp never has zero or negative size.
        double size = Math.clamp(finite(buf.readDouble(), 3.0), 0.02, 3.0);
        String light = buf.readUtf(8);
        String housing = buf.readUtf(8);
        // Yaw and pitch, clamped so a lamp can never hold a non-finite or wild aim.
        double yaw = finite(buf.readDouble(), 60.0);
        double pitch = finite(buf.readDouble(), 60.0);
        return new LampSpec(role, style, face, x, t, across, up, stand, pair, size,
                light, housing, yaw, pitch);
    }

    /** Non-finite client input must never reach model math. */
    private static double finite(double v, double limit) {
        // Example: finite(NaN, 10) gives 0.0, finite(25, 10) gives 10, and finite(-3, 10) stays
        // -3.
        return Double.isFinite(v) ? Math.clamp(v, -limit, limit) : 0.0;
    }

    /** Registers the dashboard payload. */
    public static void register(RegisterPayloadHandlersEvent event) {
        // The payload is registered only as play-to-server, so this handler runs on the receiving
        // server.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(
                EditPayload.TYPE,
                EditPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (!(context.player() instanceof ServerPlayer sp)) return;
                    // Only the player with THIS terminal open may write it.
                    if (!(sp.containerMenu instanceof RefitShopMenu m)
                            || !m.pos.equals(payload.pos())) return;
                    // stillValid also rechecks that a shop block entity still stands at the
                    // position and that the player is within 8 blocks of its centre, so a menu
                    // left open after walking away cannot write.
                    if (!m.stillValid(sp)) return;
                    BlockEntity be = sp.level().getBlockEntity(payload.pos());
                    if (!(be instanceof RefitShopBlockEntity shop)) return;
                    // A rejected edit is reported to the player and to the block entity.
                    Component refused = shop.apply(payload.edit(), sp);
                    if (refused != null) {
                        sp.displayClientMessage(refused, true);
                        shop.refused(refused);
                    }
                });
    }

    /** Client → server: propose one edit. */
    public static void send(BlockPos pos, RefitShopBlockEntity.Edit edit) {
        // The position lets the server match the edit against the menu the player has open.
        PacketDistributor.sendToServer(new EditPayload(pos, edit));
    }

    /** The wire form of one proposed {@link RefitShopBlockEntity.Edit}. */
    public record EditPayload(BlockPos pos, RefitShopBlockEntity.Edit edit)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<EditPayload> TYPE =
                new CustomPacketPayload.Type<>(
                        ResourceLocation.fromNamespaceAndPath("hdfv", "refit_shop_edit"));

        public static final StreamCodec<FriendlyByteBuf, EditPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    var e = p.edit();
                    buf.writeBlockPos(p.pos());
                    buf.writeVarInt(e.op().ordinal());
                    buf.writeUtf(e.part(), 64);
                    buf.writeUtf(e.page(), 32);
                    buf.writeUtf(e.param(), 32);
                    buf.writeUtf(e.text(), 128);
                    // The index is shifted by one so that -1, meaning no index, travels as 0.
                    // Decoding subtracts one and clamps to -1..32, so 0 reads back as -1 and a
                    // sent 40 reads back as 32.
                    buf.writeVarInt(e.index() + 1);
                    buf.writeDouble(e.value());
                    // A presence flag precedes the optional lamp, so a null lamp costs one byte
                    // and decodes back to null.
                    buf.writeBoolean(e.lamp() != null);
                    if (e.lamp() != null) RefitNetwork.write(buf, e.lamp());
                },
                buf -> {
                    BlockPos pos = buf.readBlockPos();
                    var ops = RefitShopBlockEntity.Op.values();
                    var op = ops[Math.floorMod(buf.readVarInt(), ops.length)];
                    String part = buf.readUtf(64);
                    String page = buf.readUtf(32);
                    String param = buf.readUtf(32);
                    String text = buf.readUtf(128);
                    int index = Math.clamp(buf.readVarInt() - 1, -1, 32);
                    double value = finite(buf.readDouble(), 10.0);
                    LampSpec lamp = buf.readBoolean() ? read(buf) : null;
                    return new EditPayload(
                            pos,
                            new RefitShopBlockEntity.Edit(
                                    op, part, page, param, text, index, value, lamp));
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
