/*
 * Registers and sends the single client-to-server edit packet for room controllers. The client
 * calls send with a position and an Edit, and the codec writes it field by field. On the server,
 * readEdit bounds the op, string lengths, offset and angles. The handler then checks that the
 * player's open RoomMenu is for that position and still valid, and passes the edit to the block
 * entity's apply, showing any refusal.
 */
package dev.mcmod.hdfv.neoforge.assembly;

import dev.mcmod.aerocore.api.Vec3d;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The room assembler's network: one client-to-server edit packet, applied only
 * while the player has that room's menu open and is still in range.
 */
public final class AssemblyNetwork {
    private AssemblyNetwork() {}

    /**
     * Replaces NaN or infinite input with 0 and clamps the rest to ±limit, e.g. finite(25, 10) is
     * 10 and finite(-400, 360) is -360.
     */
    private static double finite(double v, double limit) {
        return Double.isFinite(v) ? Math.clamp(v, -limit, limit) : 0.0;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // "1" is the protocol version attached to this channel's payloads.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(EditPayload.TYPE, EditPayload.STREAM_CODEC, (payload, context) -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The packet is dropped unless the open menu is a RoomMenu for this exact position and
            // its stillValid check passes, so edits reach only the room whose screen is open.
            if (!(player.containerMenu instanceof RoomMenu menu)
                    || !menu.pos.equals(payload.pos())
                    || !menu.stillValid(player)) return;
            // The block entity is fetched again from the level, since the menu holds only a
            // position.
            if (!(player.level().getBlockEntity(payload.pos()) instanceof RoomControllerBlockEntity room)) return;
            Component refused = room.apply(payload.edit());
            // A null result means there is nothing to report. Otherwise the message goes to the
            // action bar because of the true argument.
            if (refused != null) player.displayClientMessage(refused, true);
        });
    }

    public static void send(BlockPos pos, RoomControllerBlockEntity.Edit edit) {
        PacketDistributor.sendToServer(new EditPayload(pos, edit));
    }

    /** One edit to the room controller at a position; reading clamps the offset and angles. */
    public record EditPayload(BlockPos pos, RoomControllerBlockEntity.Edit edit) implements CustomPacketPayload {
        public static final Type<EditPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("hdfv", "layout_edit"));

        public static final StreamCodec<FriendlyByteBuf, EditPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> writeEdit(buf, payload),
                buf -> readEdit(buf));

        private static EditPayload readEdit(FriendlyByteBuf buf) {
            BlockPos pos = buf.readBlockPos();
            RoomControllerBlockEntity.Op[] ops = RoomControllerBlockEntity.Op.values();
            // floorMod maps any received number into range instead of throwing, e.g. -1 becomes
            // the last op.
            RoomControllerBlockEntity.Op op = ops[Math.floorMod(buf.readVarInt(), ops.length)];
            int slot = buf.readVarInt();
            // readUtf(64) rejects strings longer than 64 characters, matching the writer's cap.
            String id = buf.readUtf(64);
            String part = buf.readUtf(64);
            String point = buf.readUtf(64);
            Vec3d by = new Vec3d(
                    finite(buf.readDouble(), 10),
                    finite(buf.readDouble(), 10),
                    finite(buf.readDouble(), 10));
            // Offsets are bounded to ±10 per axis and the three angles to ±360.
            return new EditPayload(pos, new RoomControllerBlockEntity.Edit(op, slot, id, part, point, by,
                    finite(buf.readDouble(), 360),
                    finite(buf.readDouble(), 360),
                    finite(buf.readDouble(), 360)));
        }

        /**
         * Field order here must match readEdit exactly, since the buffer carries no field names.
         */
        private static void writeEdit(FriendlyByteBuf buf, EditPayload p) {
            RoomControllerBlockEntity.Edit e = p.edit();
            buf.writeBlockPos(p.pos());
            // The op travels as its ordinal, so client and server must share the same Op order.
            buf.writeVarInt(e.op().ordinal());
            buf.writeVarInt(e.slot());
            buf.writeUtf(e.id(), 64);
            buf.writeUtf(e.part(), 64);
            buf.writeUtf(e.point(), 64);
            buf.writeDouble(e.by().x());
            buf.writeDouble(e.by().y());
            buf.writeDouble(e.by().z());
            buf.writeDouble(e.yawDeg());
            buf.writeDouble(e.pitchDeg());
            buf.writeDouble(e.rollDeg());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
