/*
 * Checks the mod's tutorial in a booted example host. It covers three things: a new player gets
 * the handbook exactly once and it opens only on the client; the server loads one advancement per
 * milestone under a shared root, each triggered by the milestone trigger for its own event name;
 * and driving a sedan records its distance and completes the matching advancements, whose ids then
 * reach the client's handbook screen. All three tests share one host and its single player, so
 * advancements and tutorial data earned in one carry over to the others.
 */
package dev.mcmod.hdfv.neoforge.tutorial;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.hdfv.assembly.AutoWiring;
import dev.mcmod.hdfv.assembly.SampleLayouts;
import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.assembly.HdfvAssembly;
import dev.mcmod.hdfv.neoforge.assembly.HdfvVehicle;
import dev.mcmod.hdfv.neoforge.client.HandbookScreen;
import dev.mcmod.hdfv.neoforge.fuel.Fuelling;
import dev.mcmod.aerocore.neoforge.vehicle.VehicleNetwork;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TutorialTest {
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.boot();
    }

    /** The milestones the mod's code fires, each with its advancement hdfv:tutorial/<event> under the root. */
    static final List<String> EVENTS = List.of("atc_cleared", "coupled", "design_saved", "driven", "engine_running",
            "formed", "fuelled", "gusher", "height", "mach", "machined", "painted", "pedalled", "prospected", "refined",
            "refit_started", "rolled_out", "speed");

    /** An advancement the mod ships, as the server loaded it from the mod's data. */
    static AdvancementHolder shipped(String name) {
        // Fails with the advancement's id as the message when the server did not load it, so
        // callers never see null.
        var h = host.server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("hdfv", "tutorial/" + name));
        assertNotNull(h, "hdfv:tutorial/" + name);
        return h;
    }

    static boolean done(AdvancementHolder h) {
        // getOrStartProgress creates an empty progress record for an advancement the player has
        // not started, so an untouched advancement reads as not done.
        return host.player.getAdvancements().getOrStartProgress(h).isDone();
    }

    static int handbooks() {
        int n = 0;
        var inv = host.player.getInventory();
        // Counts inventory slots that hold a handbook, not the number of items in them.
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(HdfvTutorial.HANDBOOK.get())) n++;
        return n;
    }

    @Test
    void aNewPlayerGetsTheHandbookOnceAndItOpensOnTheClient() {
        assertEquals(1, handbooks());
        assertTrue(host.player.getData(HdfvTutorial.DATA).handbookGiven());
        // Replays the login event for the same player; the book count must stay at one afterwards.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(host.player));
        assertEquals(1, handbooks(), "logging in again gives no second book");

        // Right-clicked, the book opens on the client (as its use runs there); the server's use opens nothing.
        host.client.setScreen(null);
        // The same item's use is called once with the server level and player and once with the
        // client's, and the screen is checked after each.
        HdfvTutorial.HANDBOOK.get().use(host.level, host.player, InteractionHand.MAIN_HAND);
        assertNull(host.client.screen);
        HdfvTutorial.HANDBOOK.get().use(host.client.level, host.client.player, InteractionHand.MAIN_HAND);
        assertInstanceOf(HandbookScreen.class, host.client.screen);
        host.client.setScreen(null);
    }

    @Test
    void theServerLoadsOneShippedAdvancementPerMilestoneUnderTheRoot() {
        var root = shipped("root");
        // The root must have no parent, while each event's advancement must name the root as
        // parent and have exactly one criterion.
        assertTrue(root.value().parent().isEmpty());
        for (String event : EVENTS) {
            var a = shipped(event).value();
            assertEquals(Optional.of(root.id()), a.parent(), event);
            assertEquals(1, a.criteria().size(), event);
            var criterion = a.criteria().values().iterator().next();
            assertSame(HdfvTutorial.MILESTONE.get(), criterion.trigger(), event);
            // The criterion's trigger instance must be a Milestone.Instance whose event equals the
            // name in the advancement's path.
            assertEquals(event, assertInstanceOf(Milestone.Instance.class, criterion.triggerInstance()).event());
        }
        var ids = host.server.getAdvancements().getAllAdvancements().stream().map(h -> h.id().toString())
                .filter(id -> id.startsWith("hdfv:")).sorted().toList();
        assertEquals(EVENTS.size() + 1, ids.size(), ids.toString());
        // The root is the player's as soon as they play.
        host.tick();
        assertTrue(done(root));
    }

    @Test
    void drivingACarCountsItsMetresAndTicksTheMilestoneInTheHandbook() {
        AdvancementHolder driven = shipped("driven"), speed = shipped("speed"), mach = shipped("mach"),
                coupled = shipped("coupled");
        assertFalse(done(driven));

        // Paves a stone road 166 blocks along x and 25 wide, enough room for the 100 metres the
        // milestone needs.
        for (int x = -5; x <= 160; x++) for (int z = -12; z <= 12; z++)
            host.level.setBlock(new BlockPos(x, 99, z), Blocks.STONE.defaultBlockState(), 3);
        var layout = SampleLayouts.sedan();
        HdfvVehicle v = HdfvAssembly.VEHICLE.get().create(host.level);
        v.setBlueprint(AutoWiring.wire(layout), new Vec3d(0.5, 100.2, 0.5), Orientation.IDENTITY);
        v.setBuilt(1);
        host.level.addFreshEntity(v);
        Fuelling.fill(v, Fuelling.takes(v).iterator().next(), 40);
        // The player boards by a main-hand interaction through the server game mode.
        host.player.gameMode.interact(v, InteractionHand.MAIN_HAND);
        assertSame(host.player, v.getFirstPassenger());
        // Driven down the road in drive at full throttle: the tracker samples its speed once a second.
        VehicleNetwork.send(v, Map.of("selector", 1.0));
        host.client.options.keyUp.setDown(true);
        // 160 ticks is eight seconds at 20 ticks a second.
        for (int i = 0; i < 160; i++) host.tick();
        host.client.options.keyUp.setDown(false);

        // Metres are kept per vehicle kind in the player's tutorial data; getOrDefault gives 0 if
        // no car entry was ever written.
        double metres = host.player.getData(HdfvTutorial.DATA).metres().getOrDefault("car", 0.0);
        assertTrue(metres >= 100, "driven " + metres);
        assertTrue(host.player.distanceTo(v) < 2 && host.client.player.distanceTo(v) < 2, "the driver rides with the car");
        assertTrue(done(driven), "the first 100 m");
        assertTrue(done(speed), "50 km/h");
        assertFalse(done(mach), "Mach is an aircraft's milestone");
        assertFalse(done(coupled), "nothing was coupled");
        // The earned milestone reaches the client's handbook.
        assertTrue(HandbookScreen.DONE.contains("hdfv:tutorial/driven"), HandbookScreen.DONE.toString());
        assertFalse(HandbookScreen.DONE.contains("hdfv:tutorial/mach"));
        host.player.stopRiding();
        v.discard();
    }
}
