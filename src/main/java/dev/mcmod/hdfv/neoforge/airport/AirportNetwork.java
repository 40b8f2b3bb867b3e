/*
 * Registers and handles the airport radio's network payloads between client and server. Two
 * client-to-server payloads, a pilot's call and a tower-screen command, are checked in accept and
 * apply against the sender's vehicle, open menu and reach before any tower sees them. Four
 * server-to-client payloads carry compound tags or a float array that the client handlers pass
 * straight to AirportClientState. Server code builds those tags here: tell packs one transmission
 * for the players aboard an aircraft, atis and lights flatten records into tags, and sendView
 * pushes a tower's view to players whose open menu sits at that tower. A static map keyed by
 * player UUID keeps per-player call-rate counters between calls.
 */
package dev.mcmod.hdfv.neoforge.airport;

import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.airport.AircraftKind;
import dev.mcmod.hdfv.airport.Atc;
import dev.mcmod.hdfv.airport.Atis;
import dev.mcmod.hdfv.airport.Fixture;
import dev.mcmod.hdfv.airport.Runway;
import dev.mcmod.hdfv.neoforge.tutorial.Milestones;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Every packet the radio carries. The server checks each incoming packet before acting on it;
 *  the client only draws what it is sent. */
public final class AirportNetwork {
    private AirportNetwork() {
    }

    /** A pilot calls the tower with a request, or asks for the ATIS. Client → server. */
    public record CallPayload(int entityId, Atc.Request request, boolean atis) implements CustomPacketPayload {
        public static final Type<CallPayload> TYPE = new Type<>(id("atc_call"));
        /**
         * Fields go out as entity id, request ordinal, then the ATIS flag, and the reader must
         * take them back in that same order.
         */
        public static final StreamCodec<FriendlyByteBuf, CallPayload> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeVarInt(p.entityId());
                    // The request travels as its ordinal, so the sender and receiver need the same
                    // constant order. On decode, floorMod wraps any index into range, so -1
                    // becomes the last constant rather than throwing.
                    b.writeVarInt(p.request().ordinal());
                    b.writeBoolean(p.atis());
                },
                b -> new CallPayload(b.readVarInt(),
                        Atc.Request.values()[Math.floorMod(b.readVarInt(), Atc.Request.values().length)],
                        b.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A controller acts from the radio screen: one verb, one target, one value. */
    public enum CommandKind { TAKE, RELEASE, INSTRUCT, CIRCUIT_STEP, CIRCUIT_AUTO, PAINT }

    /**
     * What value means depends on kind, and the tower's command method interprets it.
     */
    public record Command(CommandKind kind, UUID target, int value) {
    }

    public record CommandPayload(BlockPos pos, Command command) implements CustomPacketPayload {
        public static final Type<CommandPayload> TYPE = new Type<>(id("tower_command"));
        public static final StreamCodec<FriendlyByteBuf, CommandPayload> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeBlockPos(p.pos());
                    // The same floorMod wrap applies here: with six kinds, 6 decodes as TAKE and
                    // -1 as PAINT.
                    b.writeVarInt(p.command().kind().ordinal());
                    // The target must be non-null when encoding, because writeUUID reads its two
                    // halves.
                    b.writeUUID(p.command().target());
                    b.writeVarInt(p.command().value());
                },
                b -> new CommandPayload(b.readBlockPos(),
                        new Command(CommandKind.values()[Math.floorMod(b.readVarInt(), CommandKind.values().length)],
                                b.readUUID(), b.readVarInt())));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Tower → the players aboard one aircraft. */
    public record StatusPayload(int entityId, CompoundTag status) implements CustomPacketPayload {
        public static final Type<StatusPayload> TYPE = new Type<>(id("atc_status"));
        /**
         * This is a composite codec of a var-int entity id and a whole compound tag, and it is
         * read in declaration order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatusPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, StatusPayload::entityId,
                ByteBufCodecs.COMPOUND_TAG, StatusPayload::status,
                StatusPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Tower → players who have its screen open. */
    public record ViewPayload(BlockPos pos, CompoundTag view) implements CustomPacketPayload {
        public static final Type<ViewPayload> TYPE = new Type<>(id("tower_view"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ViewPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ViewPayload::pos,
                ByteBufCodecs.COMPOUND_TAG, ViewPayload::view,
                ViewPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Tower → client: the airfield's light fixtures and runways. */
    public record LightsPayload(BlockPos tower, CompoundTag lights) implements CustomPacketPayload {
        public static final Type<LightsPayload> TYPE = new Type<>(id("airfield_lights"));
        public static final StreamCodec<RegistryFriendlyByteBuf, LightsPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, LightsPayload::tower,
                ByteBufCodecs.COMPOUND_TAG, LightsPayload::lights,
                LightsPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → client: one tower's circuit levels, each in [0, 1]. */
    public record CircuitsPayload(BlockPos tower, float[] levels) implements CustomPacketPayload {
        public static final Type<CircuitsPayload> TYPE = new Type<>(id("airfield_circuits"));
        public static final StreamCodec<FriendlyByteBuf, CircuitsPayload> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeBlockPos(p.tower());
                    // The length prefix is what the decoder below reads back before the floats.
                    b.writeVarInt(p.levels().length);
                    for (float f : p.levels()) {
                        b.writeFloat(f);
                    }
                },
                b -> {
                    BlockPos tower = b.readBlockPos();
                    // Cap the count at sixteen so a crafted packet cannot allocate an unbounded array.
                    float[] levels = new float[Math.min(16, b.readVarInt())];
                    for (int i = 0; i < levels.length; i++) {
                        // Worked values: 1.5 is stored as 1, -0.2 as 0, and NaN as 0.
                        float level = b.readFloat();
                        // Non-finite values become 0; the rest are clamped to [0, 1].
                        levels[i] = Float.isFinite(level) ? Math.clamp(level, 0f, 1f) : 0f;
                    }
                    return new CircuitsPayload(tower, levels);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Each player UUID maps to {tick the current window began, calls counted in that window}, and
     * accept updates the array in place.
     */
    private static final Map<UUID, long[]> CALLS = new HashMap<>();

    private static ResourceLocation id(String path) {
        // Every payload id lives in the "hdfv" namespace, so this one becomes hdfv:atc_call.
        return ResourceLocation.fromNamespaceAndPath("hdfv", path);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // All six payloads are registered under channel version "1".
        PayloadRegistrar r = event.registrar("1");
        // The server-bound payloads go to handlers that validate the sender before acting.
        r.playToServer(CallPayload.TYPE, CallPayload.CODEC, AirportNetwork::call);
        r.playToServer(CommandPayload.TYPE, CommandPayload.CODEC, AirportNetwork::command);
        // The client-bound handlers forward the decoded fields straight into AirportClientState
        // with no further checks.
        r.playToClient(StatusPayload.TYPE, StatusPayload.CODEC,
                (p, c) -> AirportClientState.status(p.entityId(), p.status()));
        r.playToClient(ViewPayload.TYPE, ViewPayload.CODEC,
                (p, c) -> AirportClientState.view(p.pos(), p.view()));
        r.playToClient(LightsPayload.TYPE, LightsPayload.CODEC,
                (p, c) -> AirportClientState.lights(p.tower(), p.lights()));
        r.playToClient(CircuitsPayload.TYPE, CircuitsPayload.CODEC,
                (p, c) -> AirportClientState.circuits(p.tower(), p.levels()));
    }

    private static void call(CallPayload p, IPayloadContext c) {
        // A packet is dropped unless its sender is a ServerPlayer standing in a ServerLevel.
        if (c.player() instanceof ServerPlayer player && player.level() instanceof ServerLevel server) {
            accept(server, player, p);
        }
    }

    /**
     * Handles a pilot's call: only the pilot of a flying aircraft may call. Returns whether the
     * call was taken.
     */
    static boolean accept(ServerLevel server, ServerPlayer player, CallPayload p) {
        // The entity id must resolve to a PartVehicle whose first passenger is this exact player,
        // with a blueprint whose aircraft kind flies. Anything else fails before the rate limiter,
        // so it uses up none of the player's quota.
        if (!(server.getEntity(p.entityId()) instanceof PartVehicle v)
                || v.getFirstPassenger() != player
                || v.blueprint() == null
                || !AircraftKind.of(v.blueprint()).flies()) {
            return false;
        }
        // At most four calls per player in each 20-tick window.
        long now = server.getGameTime();
        // Trace of the limiter: the first call at tick 100 creates {100, 0} and counts to 1. Calls
        // up to tick 119 keep counting, and the fifth returns false. A call at tick 120 sees 120 -
        // 100 = 20, so the window resets to {120, 0}. Calls refused later, such as for having no
        // tower, have already been counted.
        long[] c = CALLS.computeIfAbsent(player.getUUID(), k -> new long[]{now, 0});
        if (now - c[0] >= 20) {
            c[0] = now;
            c[1] = 0;
        }
        if (++c[1] > 4) {
            return false;
        }
        TowerBlockEntity tower = towerFor(server, v);
        if (tower == null) {
            // The true flag shows the message on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable("hdfv.atc.no_tower"), true);
            return false;
        }
        // For an ATIS request the runway is the designator of the tower's in-use runway, or ""
        // when there is none. The instruction is NONE and the sequence is 0.
        if (p.atis()) {
            // The ATIS is read straight back to the aircraft; no request is filed with the tower.
            tell(server, tower, new Atc.Transmission(v.getUUID(), Atc.Instruction.NONE,
                    tower.inUse() == null ? "" : tower.inUse().designator(), 0, null), Said.ATIS);
            return true;
        }
        // Otherwise the request is filed under the vehicle's UUID, and accept reports true once it
        // is handed over, whatever the tower makes of it.
        tower.request(v.getUUID(), p.request());
        return true;
    }

    /** Which tower would answer this aircraft: the nearest loaded one whose zone (at least 3000 m) covers it. */
    static TowerBlockEntity towerFor(ServerLevel server, PartVehicle v) {
        TowerBlockEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // Towers come from the list AirfieldData keeps for this level.
        for (BlockPos pos : AirfieldData.of(server).towers()) {
            // The isLoaded test comes first so the lookup never touches unloaded chunks. Entries
            // whose block is no longer a tower are skipped.
            if (!server.isLoaded(pos) || !(server.getBlockEntity(pos) instanceof TowerBlockEntity t)) {
                continue;
            }
            // Distance is horizontal only, so altitude never takes an aircraft out of range. For
            // example, an aircraft at x=1000, z=0 is 1000 from a tower at the origin and about
            // 2236 from one at x=0, z=2000. If both zones cover it, the origin tower wins.
            double d = Math.hypot(v.getX() - pos.getX(), v.getZ() - pos.getZ());
            // The range is the larger of the tower's zone and RADIO_M. Because the comparison is
            // strict, the tower found first keeps a tie.
            if (d <= Math.max(t.zoneM(), TowerBlockEntity.RADIO_M) && d < bestDist) {
                best = t;
                bestDist = d;
            }
        }
        return best;
    }

    private static void command(CommandPayload p, IPayloadContext c) {
        if (c.player() instanceof ServerPlayer player) {
            // Command packets from anything other than a ServerPlayer are ignored.
            apply(player, p);
        }
    }

    /** Returns whether the command reached a tower. */
    static boolean apply(ServerPlayer player, CommandPayload p) {
        // The menu must match the block named in the packet, and the player must still be within
        // reach — a controller cannot command somebody else's tower or one he walked away from.
        if (!(player.containerMenu instanceof TowerMenu menu)
                || !menu.pos.equals(p.pos()) || !menu.stillValid(player)) {
            return false;
        }
        // The block may have been broken or replaced while the menu stayed open, so it is checked
        // again.
        if (!(player.level().getBlockEntity(p.pos()) instanceof TowerBlockEntity tower)) {
            return false;
        }
        // A null result means the tower accepted the command; any other result is a refusal shown
        // on the action bar. Either way, apply returns true because a tower was reached.
        Component refusal = tower.command(player, p.command());
        if (refusal != null) {
            player.displayClientMessage(refusal, true);
        }
        return true;
    }

    /** Why the tower is speaking. */
    enum Said { NEWS, ATIS, REMINDER }

    /** Fan a tower's words out to every passenger of the addressed aircraft. */
    static void tell(ServerLevel server, TowerBlockEntity tower, Atc.Transmission x, Said said) {
        // The aircraft is found by UUID. If it no longer resolves, nobody hears the transmission.
        var v = TowerBlockEntity.vehicle(server, x.id());
        if (v == null) {
            return;
        }
        CompoundTag t = new CompoundTag();
        // The tower's position is packed into a long so the client can tell which tower spoke.
        t.putLong("Tower", tower.getBlockPos().asLong());
        t.putString("Said", said.name());
        // Instruction and Warning are left out when null, so the client must treat a missing key
        // as absent. Runway is always written, as "" when null.
        if (x.instruction() != null) {
            t.putString("Instruction", x.instruction().name());
        }
        if (x.warning() != null) {
            t.putString("Warning", x.warning().name());
        }
        t.putString("Runway", x.runway() == null ? "" : x.runway());
        t.putInt("Sequence", x.sequence());
        // The tower's current flight entry for this aircraft, if it has one, adds the phase and
        // the instruction in force. An aircraft the tower isn't tracking gets neither key.
        var f = tower.result().flights().stream().filter(g -> g.id().equals(x.id())).findFirst().orElse(null);
        if (f != null) {
            t.putString("Phase", f.phase().name());
            t.putString("Current", f.instruction().name());
        }
        // The tower counts as manned either when flagged manned or when someone holds it.
        t.putBoolean("Manned", tower.manned() || tower.holder() != null);
        var a = tower.atis();
        if (a != null) {
            t.put("Atis", atis(a));
        }
        StatusPayload p = new StatusPayload(v.getId(), t);
        // This is worked out once, so every player aboard reaches the milestone from the same
        // clearance.
        boolean granted = x.instruction() == Atc.Instruction.CLEARED_TAKEOFF
                || x.instruction() == Atc.Instruction.CLEARED_LAND;
        // Each ServerPlayer passenger gets the same payload object, and other passengers are
        // skipped.
        for (var passenger : v.getPassengers()) {
            if (passenger instanceof ServerPlayer sp) {
                PacketDistributor.sendToPlayer(sp, p);
                // A takeoff or landing clearance counts as a tutorial milestone.
                if (granted) {
                    Milestones.reach(sp, "atc_cleared");
                }
            }
        }
    }

    static CompoundTag atis(Atis a) {
        CompoundTag t = new CompoundTag();
        // The ATIS letter is a char, so it is stored as a one-character string.
        t.putString("Letter", String.valueOf(a.letter()));
        t.putString("Runway", a.runway());
        t.putInt("From", a.windFromDeg());
        t.putDouble("Wind", a.windMps());
        t.putDouble("Gust", a.gustMps());
        t.putDouble("Visibility", a.visibilityM());
        t.putBoolean("Rain", a.rain());
        t.putBoolean("Thunder", a.thunder());
        t.putInt("Temperature", a.temperatureC());
        t.putInt("Qnh", a.qnhHpa());
        return t;
    }

    /** Sends the tower's view to every player who has its screen open. */
    static void sendView(ServerLevel server, TowerBlockEntity tower) {
        // Only players whose open TowerMenu points at this tower's position are sent the view.
        List<ServerPlayer> watching = server.players().stream()
                .filter(p -> p.containerMenu instanceof TowerMenu m && m.pos.equals(tower.getBlockPos()))
                .toList();
        // Returning early here avoids building the view with TowerView.of when nobody is watching.
        if (watching.isEmpty()) {
            return;
        }
        // One payload is built and shared by all watchers.
        ViewPayload p = new ViewPayload(tower.getBlockPos(), TowerView.of(server, tower));
        for (ServerPlayer player : watching) {
            PacketDistributor.sendToPlayer(player, p);
        }
    }

    /** Packs the airfield's fixtures and runways for a {@link LightsPayload}. */
    static CompoundTag lights(java.util.List<Fixture> fixtures, java.util.List<Runway> runways) {
        CompoundTag t = new CompoundTag();
        // Four integers per fixture: kind, x, y, z.
        int[] f = new int[fixtures.size() * 4];
        for (int i = 0; i < fixtures.size(); i++) {
            Fixture x = fixtures.get(i);
            // Kind is sent as an ordinal, so both sides must list fixture kinds in the same order.
            f[4 * i] = x.kind().ordinal();
            f[4 * i + 1] = x.x();
            f[4 * i + 2] = x.y();
            f[4 * i + 3] = x.z();
        }
        t.putIntArray("Fixtures", f);
        ListTag r = new ListTag();
        // Each runway becomes one compound in list order, with its axis stored by enum name.
        for (Runway w : runways) {
            CompoundTag c = new CompoundTag();
            c.putString("Axis", w.axis().name());
            c.putDouble("Cross", w.cross());
            c.putDouble("Low", w.low());
            c.putDouble("High", w.high());
            c.putDouble("Y", w.y());
            c.putDouble("Width", w.widthM());
            c.putString("Suffix", w.suffix());
            r.add(c);
        }
        t.put("Runways", r);
        return t;
    }
}
