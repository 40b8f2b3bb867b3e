/*
 * Carries paint booth edits from client to server in one custom payload. `send` wraps a position
 * and an `Edit` in `EditPayload`, whose codec writes the fields in a fixed order, with the
 * optional sticker after a presence flag via `write` and `read`. On the server the handler ignores
 * the edit unless the sender's open menu is a `PaintBoothMenu` for that same position and still
 * valid, then calls the booth's `apply` and shows any refusal above the hotbar. Decoding is
 * defensive: enum ordinals are wrapped with floorMod, doubles pass through `finite`, and the layer
 * is clamped to 0..63.
 */
package dev.mcmod.hdfv.neoforge.paint;

import dev.mcmod.hdfv.look.Sticker;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Paint booth edits, client to server. The screen sends
 * {@link PaintBoothBlockEntity.Edit}s, and the server applies each one only if
 * the player has that booth's menu open and is still within reach.
 */
public final class PaintBoothNetwork {
    private PaintBoothNetwork() {
    }

    /**
     * Field order here must match `read` exactly: image, aspect, a wing/body flag with that
     * place's fields, width, rotation, flip, pair, layer.
     */
    private static void write(FriendlyByteBuf buf, Sticker s) {
        buf.writeUtf(s.image(), 64);
        buf.writeDouble(s.aspect());
        if (s.place() instanceof Sticker.OnWing w) {
            buf.writeBoolean(true);
            buf.writeDouble(w.eta());
            buf.writeDouble(w.chord());
            // Enums travel as ordinals, so both sides must share the same constant order.
            buf.writeVarInt(w.surface().ordinal());
            buf.writeVarInt(w.side().ordinal());
        } else {
            // The false flag written next tells `read` to decode the two body coordinates.
            var b = (Sticker.OnBody) s.place();
            buf.writeBoolean(false);
            buf.writeDouble(b.x());
            buf.writeDouble(b.t());
        }
        buf.writeDouble(s.widthM());
        buf.writeDouble(s.rotationDeg());
        buf.writeBoolean(s.flip());
        buf.writeBoolean(s.pair());
        buf.writeVarInt(s.layer());
    }

    private static Sticker read(FriendlyByteBuf buf) {
        String image = buf.readUtf(64);
        // Each double gets its own bound; aspect and width are limited to plus or minus 20.
        double aspect = finite(buf.readDouble(), 20.0);
        Sticker.Place place;
        if (buf.readBoolean()) {
            double eta = finite(buf.readDouble(), 1.0);
            double chord = finite(buf.readDouble(), 1.0);
            var surfaces = Sticker.Surface.values();
            var sides = Sticker.Side.values();
            place = new Sticker.OnWing(eta, chord,
                    surfaces[Math.floorMod(buf.readVarInt(), surfaces.length)],
                    sides[Math.floorMod(buf.readVarInt(), sides.length)]);
        } else {
            // Out-of-range body coordinates are clamped rather than rejected.
            place = new Sticker.OnBody(finite(buf.readDouble(), 1000.0), finite(buf.readDouble(), 10.0));
        }
        double width = finite(buf.readDouble(), 20.0);
        double rotation = finite(buf.readDouble(), 180.0);
        boolean flip = buf.readBoolean();
        boolean pair = buf.readBoolean();
        // Layers outside 0..63 are pulled to the nearest end rather than refused.
        int layer = Math.clamp(buf.readVarInt(), 0, 63);
        return new Sticker(image, aspect, place, width, rotation, flip, pair, layer);
    }

    private static double finite(double v, double limit) {
        // NaN or infinite values become 0; finite ones are clamped, so finite(250, 180) gives 180.
        return Double.isFinite(v) ? Math.clamp(v, -limit, limit) : 0;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        var registrar = event.registrar("1");
        registrar.playToServer(EditPayload.TYPE, EditPayload.STREAM_CODEC, (payload, context) -> {
            // Edits from a context without a server player are dropped.
            if (!(context.player() instanceof ServerPlayer player))
                return;
            // The position check stops an edit aimed at a booth other than the one whose menu is
            // open.
            if (!(player.containerMenu instanceof PaintBoothMenu menu) || !menu.pos.equals(payload.pos()))
                return; // no booth open, or a different booth
            if (!menu.stillValid(player))
                return; // out of reach
            // The block entity is looked up again by position, since the menu does not expose its
            // booth.
            var be = player.level().getBlockEntity(payload.pos());
            if (be instanceof PaintBoothBlockEntity booth) {
                // `apply` returns null when the edit is accepted, otherwise the refusal text;
                // `true` shows it in the action bar rather than chat.
                var refused = booth.apply(payload.edit(), player);
                if (refused != null)
                    player.displayClientMessage(refused, true);
            }
        });
    }

    public static void send(BlockPos pos, PaintBoothBlockEntity.Edit edit) {
        PacketDistributor.sendToServer(new EditPayload(pos, edit));
    }

    public record EditPayload(BlockPos pos, PaintBoothBlockEntity.Edit edit) implements CustomPacketPayload {
        /**
         * Registered as hdfv:paint_booth_edit; the registrar version is "1".
         */
        public static final Type<EditPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("hdfv", "paint_booth_edit"));

        public static final StreamCodec<FriendlyByteBuf, EditPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    var e = p.edit();
                    buf.writeBlockPos(p.pos());
                    buf.writeVarInt(e.op().ordinal());
                    // Each string cap here must equal the one passed to `readUtf` in the decoder
                    // below.
                    buf.writeUtf(e.part(), 64);
                    buf.writeUtf(e.page(), 32);
                    buf.writeUtf(e.param(), 32);
                    buf.writeUtf(e.text(), 64);
                    // Shifting by one lets the "no index" value of -1 go out as 0; index 2 goes
                    // out as 3, and the decoder subtracts 1 again.
                    buf.writeVarInt(e.index() + 1); // an index of -1 is sent as 0
                    buf.writeBoolean(e.sticker() != null);
                    if (e.sticker() != null)
                        write(buf, e.sticker());
                },
                buf -> {
                    var pos = buf.readBlockPos();
                    var ops = PaintBoothBlockEntity.Op.values();
                    // An out-of-range op ordinal wraps to a valid one instead of failing.
                    var op = ops[Math.floorMod(buf.readVarInt(), ops.length)];
                    String part = buf.readUtf(64);
                    String page = buf.readUtf(32);
                    String param = buf.readUtf(32);
                    String text = buf.readUtf(64);
                    int index = buf.readVarInt() - 1;
                    // No sticker flag means the edit carries null for the sticker.
                    Sticker sticker = buf.readBoolean() ? read(buf) : null;
                    return new EditPayload(pos, new PaintBoothBlockEntity.Edit(op, part, page, param, text, index, sticker));
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
