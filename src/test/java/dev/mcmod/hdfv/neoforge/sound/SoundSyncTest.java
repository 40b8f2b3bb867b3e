/*
 * Checks how machine hums travel from server to client through SoundSync. Identical reports are
 * sent once, and a louder hum waits out a rate limit. A change of running or process goes out at
 * once, and a null report stops the hum on both sides. The second test builds raw payloads by hand
 * to show that the hum and event codecs read every byte of malformed input. They drop a hum with
 * an unknown process, and clamp an event's ordinal and its NaN argument.
 */
package dev.mcmod.hdfv.neoforge.sound;

import dev.mcmod.aerocore.api.acoustics.ProcessNoise;
import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.PlayerHands;
import dev.mcmod.hdfv.neoforge.material.HdfvMaterials;
import dev.mcmod.hdfv.sound.MachineSound;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SoundSyncTest {
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.boot();
        host.tick(); // the client takes up its level
    }

    static RegistryFriendlyByteBuf buf() {
        // The payload codecs decode from a RegistryFriendlyByteBuf, which here wraps a growable
        // Netty heap buffer and the level's registry access.
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), host.level.registryAccess());
    }

    @Test
    void humsGoOutOnDiscreteChangesOnlyRateLimitedOtherwiseAndAStopOnce() {
        BlockPos pos = new BlockPos(3, 101, -6);
        PlayerHands.place(host, pos, HdfvMaterials.ALLOY_FURNACE_ITEM.get());
        var be = host.level.getBlockEntity(pos);
        var hum = MachineSound.plant(ProcessNoise.Process.BURNER, 15_000, 0.6, true);
        SoundSync.report(be, hum);
        // The second, identical report is not resent, so the position's send count stays at one.
        SoundSync.report(be, hum);
        assertEquals(1, SoundSync.sendsAt(host.level, pos));
        host.client.tick(); // the client takes what the server sent, before the furnace's own tick reports again
        assertEquals(hum.load(), SoundSync.heard().get(pos.asLong()).load(), 1e-9);   // on the 1/250 grid
        // a change that matters waits out the rate limit; one of running or process goes at once
        var louder = MachineSound.plant(ProcessNoise.Process.BURNER, 40_000, 0.6, true);
        assertTrue(louder.differs(hum));
        SoundSync.report(be, louder);
        // The louder hum differs but falls inside the rate limit, so nothing new is sent.
        assertEquals(1, SoundSync.sendsAt(host.level, pos));
        SoundSync.report(be, MachineSound.plant(ProcessNoise.Process.BURNER, 15_000, 0.6, false));
        // Switching running to false counts as a discrete change and is sent at once.
        assertEquals(2, SoundSync.sendsAt(host.level, pos));
        SoundSync.report(be, null);
        // A null report stops the hum: the server forgets what it sent, and after the client's
        // tick the client stops hearing it too.
        assertNull(SoundSync.sent(host.level, pos));
        host.client.tick();
        assertFalse(SoundSync.heard().containsKey(pos.asLong()));
    }

    @Test
    void malformedPayloadsDropTheHumOrClampTheEvent() {
        var b = buf();
        // The fields are written in the order the hum codec reads them. The process byte is
        // values().length, one past the highest known ordinal.
        b.writeBlockPos(BlockPos.ZERO);
        b.writeByte(ProcessNoise.Process.values().length);   // a process this build does not know
        b.writeFloat(1000);
        b.writeByte(0);
        b.writeFloat(0);
        b.writeFloat(0);
        b.writeByte(100);
        b.writeBoolean(true);
        var hum = SoundSync.HumPayload.CODEC.decode(b);
        assertNull(hum.hum());
        // The hum is dropped, but all its bytes are still consumed, so the buffer is not left
        // part-way through the payload.
        assertEquals(0, b.readableBytes(), "the whole payload is read");

        var e = buf();
        e.writeDouble(1);
        e.writeDouble(2);
        e.writeDouble(3);
        // The event ordinal 200 is past the defined events, and the argument is NaN.
        e.writeByte(200);
        e.writeFloat(Float.NaN);
        var event = SoundSync.EventPayload.CODEC.decode(e);
        MachineSound.Event[] all = MachineSound.Event.values();
        // An out-of-range ordinal decodes as the last event, and the NaN argument decodes as 0,
        // while the position passes through unchanged.
        assertEquals(all[all.length - 1], event.event());
        assertEquals(0, event.argument());
        assertEquals(new Vec3(1, 2, 3), event.at());
    }
}
