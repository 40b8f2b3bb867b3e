package dev.mcmod.hdfv.neoforge.tutorial;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.hdfv.assembly.AutoWiring;
import dev.mcmod.hdfv.assembly.SampleLayouts;
import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.assembly.HdfvAssembly;
import dev.mcmod.hdfv.neoforge.assembly.HdfvVehicle;
import dev.mcmod.hdfv.neoforge.client.HandbookScreen;

import java.util.Map;
import java.util.Optional;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.Criterion;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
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

    /** An advancement of one milestone criterion, read from its data as the advancement loader would. */
    static AdvancementHolder milestone(String id, Map<String, Object> conditions) {
        var instance = Milestone.Instance.CODEC.parse(conditions).getOrThrow();
        var holder = new AdvancementHolder(ResourceLocation.fromNamespaceAndPath("hdfv", id), new Advancement(
                Optional.empty(), Map.of("reached", new Criterion<>(HdfvTutorial.MILESTONE.get(), instance))));
        host.server.getAdvancements().add(holder);
        return holder;
    }

    static boolean done(AdvancementHolder h) {
        return host.player.getAdvancements().getOrStartProgress(h).isDone();
    }

    static int handbooks() {
        int n = 0;
        var inv = host.player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(HdfvTutorial.HANDBOOK.get())) n++;
        return n;
    }

    @Test
    void aNewPlayerGetsTheHandbookOnceAndItOpensOnTheClient() {
        assertEquals(1, handbooks());
        assertTrue(host.player.getData(HdfvTutorial.DATA).handbookGiven());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(host.player));
        assertEquals(1, handbooks(), "logging in again gives no second book");

        // Right-clicked, the book opens on the client (as its use runs there); the server's use opens nothing.
        host.client.setScreen(null);
        HdfvTutorial.HANDBOOK.get().use(host.level, host.player, InteractionHand.MAIN_HAND);
        assertNull(host.client.screen);
        HdfvTutorial.HANDBOOK.get().use(host.client.level, host.client.player, InteractionHand.MAIN_HAND);
        assertInstanceOf(HandbookScreen.class, host.client.screen);
        host.client.setScreen(null);
    }

    @Test
    void drivingACarCountsItsMetresAndTicksTheMilestoneInTheHandbook() {
        var car = milestone("drive_a_car", Map.of("event", "driven", "kind", "car", "at_least", 5.0));
        var boat = milestone("sail_a_boat", Map.of("event", "driven", "kind", "boat"));
        var far = milestone("drive_far", Map.of("event", "driven", "at_least", 1e7));

        var layout = SampleLayouts.sedan();
        HdfvVehicle v = HdfvAssembly.VEHICLE.get().create(host.level);
        v.setBlueprint(AutoWiring.wire(layout), new Vec3d(0.5, 200, 0.5), Orientation.IDENTITY);
        v.setBuilt(1);
        host.level.addFreshEntity(v);
        host.player.gameMode.interact(v, InteractionHand.MAIN_HAND);
        assertSame(host.player, v.getFirstPassenger());
        // The car drops through the air: the tracker samples its speed once a second.
        for (int i = 0; i < 60; i++) host.tick();

        double metres = host.player.getData(HdfvTutorial.DATA).metres().getOrDefault("car", 0.0);
        assertTrue(metres > 5, "driven " + metres);
        assertTrue(done(car));
        assertFalse(done(boat), "another kind of vehicle");
        assertFalse(done(far), "not yet that far");
        // The earned milestone reaches the client's handbook.
        assertTrue(HandbookScreen.DONE.contains("hdfv:drive_a_car"), HandbookScreen.DONE.toString());
        assertFalse(HandbookScreen.DONE.contains("hdfv:sail_a_boat"));
        host.player.stopRiding();
        v.discard();
    }
}
