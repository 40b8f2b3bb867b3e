/*
 * Exercises the airport features against one booted host shared by every test: runway painting and
 * fixtures, the windsock's renderer, the control tower's screen, network calls and commands, the
 * tower's saved data, a crafted circuits packet and a worldgen-planned airport. Shared world state
 * is built lazily and kept between tests. paveRunway is guarded by the paved flag, buildTower
 * returns the controller it finds already standing, and quietTower waits out traffic that an
 * earlier test left, so the tests can run in any order against the same strip at y 100 and the
 * same tower at TOWER. Payloads sent with PacketDistributor are followed by at least one tick
 * before their effect is asserted.
 */
package dev.mcmod.hdfv.neoforge.airport;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.neoforge.probe.WorldAir;
import dev.mcmod.hdfv.airport.AirportLayout;
import dev.mcmod.hdfv.airport.AirportPlanner;
import dev.mcmod.hdfv.airport.Atc;
import dev.mcmod.hdfv.airport.Fixture;
import dev.mcmod.hdfv.assembly.AssemblyPlan;
import dev.mcmod.hdfv.assembly.AutoWiring;
import dev.mcmod.hdfv.assembly.SampleLayouts;
import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.PlayerHands;
import dev.mcmod.hdfv.neoforge.assembly.HdfvAssembly;
import dev.mcmod.hdfv.neoforge.assembly.HdfvVehicle;
import dev.mcmod.hdfv.neoforge.client.TowerScreen;
import dev.mcmod.hdfv.neoforge.power.HdfvPower;
import dev.mcmod.hdfv.neoforge.power.PowerBlock;
import dev.mcmod.hdfv.structure.Structures;

import com.mojang.blaze3d.vertex.PoseStack;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AirportJobsTest {
    /**
     * Booted once in boot and used by every test and helper in the class.
     */
    static ExampleHost host;
    /** The runway's surface: asphalt at y 100 from x 0 to 60, z -4 to 4. */
    static final int Y = 100, LOW = 0, HIGH = 60;
    /**
     * The controller stands one block above the surface, midway along the strip at x 30 and at z
     * 18, outside the paved band of z -4 to 4.
     */
    static final BlockPos TOWER = new BlockPos(30, Y + 1, 18);

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.boot();
    }

    /** The player paves the strip and sprays a threshold across each end, facing into the runway. */
    static void paveRunway() {
        // Repeat calls from quietTower in later tests return here, so the strip and its thresholds
        // are laid only once per run.
        if (paved) return;
        paved = true;
        // Fills 61 by 9 blocks, x 0 to 60 and z -4 to 4 inclusive; flag 3 runs block updates and
        // sends the change to clients.
        for (int x = LOW; x <= HIGH; x++)
            for (int z = -4; z <= 4; z++) host.level.setBlock(new BlockPos(x, Y, z), HdfvAirports.ASPHALT.get().defaultBlockState(), 3);
        for (int z = -4; z <= 4; z++) {
            // A yaw of -90 faces +x, so the low end's threshold looks east into the strip, and a
            // yaw of 90 at the high end looks west.
            spray(LOW, z, -90);
            spray(HIGH, z, 90);
        }
    }

    static boolean paved;

    static ItemStack spray(int x, int z, float yRot) {
        // The yaw is set before the use, since the tests expect the painted threshold to follow
        // the player's facing.
        host.player.setYRot(yRot);
        // A fresh can is made for every spray, so the stack returned shows the wear of this one
        // spray only.
        return PlayerHands.use(host, new BlockPos(x, Y, z), new ItemStack(HdfvAirports.THRESHOLD_PAINT.get()), false);
    }

    /** The tower shell with six shaft courses, powered from below the controller. */
    static TowerBlockEntity buildTower() {
        // A tower left by an earlier test is reused rather than built over.
        if (host.level.getBlockEntity(TOWER) instanceof TowerBlockEntity t) return t;
        PlayerHands.place(host, TOWER, HdfvAirports.TOWER.get());
        // Builds the shell around the controller with facing 2 and 6 repeats of the shaft course,
        // then powers it from the block below before ticking.
        PlayerHands.build(host, Structures.TOWER_PATTERN, TOWER, 2, 6);
        PlayerHands.place(host, TOWER.below(), HdfvPower.block(PowerBlock.Kind.CREATIVE_POWER));
        // Twenty ticks give the structure time to form and draw power before the block entity is
        // returned.
        PlayerHands.tick(host, 20);
        return (TowerBlockEntity) host.level.getBlockEntity(TOWER);
    }

    /** A built seaplane standing on the surface block at height {@code y}. */
    static HdfvVehicle aircraftAt(double x, int y, double z) {
        var layout = SampleLayouts.seaplane();
        AssemblyPlan p = AssemblyPlan.of(layout);
        HdfvVehicle v = HdfvAssembly.VEHICLE.get().create(host.level);
        // The origin is lifted so that the plan's lowest point sits 0.02 above the top face of
        // block y. For example, with y 100 and a plan minimum of -0.5, the origin is at 101.52 and
        // the bottom at 101.02.
        v.setBlueprint(AutoWiring.wire(layout), new Vec3d(x, y + 1 - p.min().y() + 0.02, z), Orientation.IDENTITY);
        v.setBuilt(1);
        host.level.addFreshEntity(v);
        return v;
    }

    @Test
    void sprayedThresholdsMakeARunwayAndTheFieldKeepsItsFixtures() {
        // A one-block strip of its own, far from the tower's field.
        AirfieldData data = AirfieldData.of(host.level);
        // A separate 41-block strip at z 0, x 3000 to 3040, so these thresholds cannot pair with
        // the paved field's.
        int x0 = 3000, x1 = 3040;
        for (int x = x0; x <= x1; x++) host.level.setBlock(new BlockPos(x, Y, 0), HdfvAirports.ASPHALT.get().defaultBlockState(), 3);
        spray(x0, 0, -90);
        // An east-facing threshold at x0 and a west-facing one at x1 face each other and pair as
        // runway 09/27.
        ItemStack can = spray(x1, 0, 90);
        assertEquals(1, can.getDamageValue(), "each spray spends one use of the can");
        assertEquals(List.of("09/27"), data.runwaysNear(x0, 0, 100).stream().map(r -> r.name()).toList());
        // Spraying the same end with the same facing a second time removes its threshold, so the
        // pair breaks.
        spray(x0, 0, -90);
        assertTrue(data.runwaysNear(x0, 0, 100).isEmpty(), "the same facing sprayed again clears the threshold");
        // At x0, a yaw of 90 faces west, away from the strip, so there is nothing for it to pair
        // with.
        spray(x0, 0, 90);
        assertTrue(data.runwaysNear(x0, 0, 100).isEmpty(), "a threshold facing out of the strip pairs with nothing");

        BlockPos edge = new BlockPos(x0 + 10, Y + 1, 0);
        // The fixture goes on the asphalt one block above the surface, and the field's data lists
        // it at that position.
        PlayerHands.place(host, edge, HdfvAirports.FIXTURES.get(Fixture.Kind.RUNWAY_EDGE).get());
        assertTrue(data.fixtures().contains(new Fixture(Fixture.Kind.RUNWAY_EDGE, x0 + 10, Y + 1, 0)));
        // Taking away the block beneath is expected to drop the fixture from the world and from
        // the field's list alike.
        host.level.setBlock(edge.below(), Blocks.AIR.defaultBlockState(), 3);
        assertTrue(host.level.getBlockState(edge).isAir(), "a fixture falls with the ground under it");
        assertTrue(data.fixturesNear(x0 + 10, 0, 5).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void theWindsockPointsDownwind() {
        // Set at z 8, off the paved band, on the field's side of the runway.
        BlockPos at = new BlockPos(40, Y + 1, 8);
        PlayerHands.place(host, at, HdfvAirports.WINDSOCK.get());
        var sock = assertInstanceOf(WindsockBlockEntity.class, host.level.getBlockEntity(at));
        // The renderer map is untyped, hence the unchecked cast to the windsock's provider.
        var provider = (BlockEntityRendererProvider<WindsockBlockEntity>)
                host.mod.renderers().blockEntityRenderers().get(HdfvAirports.WINDSOCK_ENTITY.get());
        BlockEntityRenderer<WindsockBlockEntity> renderer = provider.create(new BlockEntityRendererProvider.Context());
        // shownAngle is read only after this render pass.
        renderer.render(sock, 0, new PoseStack(), new MultiBufferSource.BufferSource(), 0xF000F0, 0);
        // The wind is sampled five blocks above the centre of the sock's block.
        var air = WorldAir.at(host.level, at.getX() + 0.5, at.getY() + 5.5, at.getZ() + 0.5);
        Vec3d wind = air.meanWind().add(air.gust());
        // The horizontal wind must exceed 0.3, so that its direction is well defined before it is
        // compared.
        assertTrue(Math.hypot(wind.x(), wind.z()) > 0.3);
        double off = sock.shownAngle - Math.atan2(wind.z(), wind.x());
        // Comparing by cosine ignores whole turns of the angle; a cosine above 0.99 means the two
        // differ by less than about 8.1 degrees.
        assertTrue(Math.cos(off) > 0.99, "sock at " + sock.shownAngle + " for wind " + wind);
    }

    @Test
    void theTowerShowsItsFieldAndClearsADepartureOnTheControllersWord() {
        // Starts from the paved strip and the built tower, with no flights left over from an
        // earlier test.
        TowerBlockEntity tower = quietTower();
        assertTrue(tower.formed() && tower.powered(), tower.status().getString());
        assertEquals("09", tower.atis().runway(), "the runway into the wind");

        // The plane stands on the strip at x 30, beside the tower, with its base on the surface
        // block.
        HdfvVehicle plane = aircraftAt(30, Y, 0.5);
        host.player.gameMode.interact(plane, InteractionHand.MAIN_HAND);
        assertSame(host.player, plane.getFirstPassenger());
        // The call is made while seated, and it is handled on the tick that follows.
        PacketDistributor.sendToServer(new AirportNetwork.CallPayload(plane.getId(), Atc.Request.CALL, false));
        host.tick();
        // The seated pilot reaches over to the controller and opens the screen.
        PlayerHands.use(host, TOWER, ItemStack.EMPTY, false);
        var screen = assertInstanceOf(TowerScreen.class, host.client.screen);
        PlayerHands.tick(host, 20);
        var view = AirportClientState.view(TOWER);
        // List type 8 is NBT string and type 10 is NBT compound, so these read the runway names
        // and the flight entries.
        assertEquals("09/27", view.getList("Runways", 8).getString(0));
        assertEquals("A", view.getCompound("Atis").getString("Letter"));
        assertEquals("seaplane", view.getList("Flights", 10).getCompound(0).getString("Name"));
        // The air-traffic sync has told the client the field's runway and its lighting circuits.
        var field = AirportClientState.airfields().get(TOWER);
        assertEquals("09/27", field.runways().getFirst().name());
        // One lighting circuit is reported for each of the six shaft courses the tower was built
        // with.
        assertEquals(6, field.circuits().length);

        // An order with no flight picked is refused straight away, returning false.
        assertFalse(screen.devOrder("cleared_takeoff"), "nothing picked yet");
        assertTrue(screen.devPick(0));
        screen.devOrder("cleared_takeoff");
        host.tick();
        // The order was sent before the player took the tower, so it is turned down with this chat
        // line and earns no advancement.
        assertEquals("You are not in control of this tower", PlayerHands.said(host));
        var cleared = host.server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("hdfv", "tutorial/atc_cleared"));
        assertFalse(host.player.getAdvancements().getOrStartProgress(cleared).isDone());
        // The first take gives the tower to the player, and the holder becomes the player's UUID.
        screen.devTake();
        host.tick();
        assertEquals(host.player.getUUID(), tower.holder());
        screen.devOrder("cleared_takeoff");
        PlayerHands.tick(host, 20);
        var heard = AirportClientState.said(plane.getId());
        assertEquals("CLEARED_TAKEOFF", heard.getLast().status().getString("Instruction"), heard.toString());
        assertEquals(Atc.Instruction.CLEARED_TAKEOFF, tower.result().flights().getFirst().instruction());
        assertTrue(host.player.getAdvancements().getOrStartProgress(cleared).isDone(), "a clearance is a milestone");

        // Asked for the ATIS, the tower reads it straight back.
        PacketDistributor.sendToServer(new AirportNetwork.CallPayload(plane.getId(), Atc.Request.CALL, true));
        host.tick();
        var atis = AirportClientState.status(plane.getId()).status();
        assertEquals("ATIS", atis.getString("Said"));
        assertEquals("09", atis.getCompound("Atis").getString("Runway"));

        // The field page's circuit buttons: a step past the top is held at 5.
        screen.devPage(1);
        // The target UUID's low half, 2, picks the circuit, and the value 9, past the top step, is
        // held at 5.
        command(AirportNetwork.CommandKind.CIRCUIT_STEP, new UUID(0, 2), 9);
        assertEquals(5, tower.step(2));
        // Painting the runway's markings leaves the runway it was found from as it was.
        command(AirportNetwork.CommandKind.PAINT, new UUID(0, 0), 0);
        // The chat line is checked first to show that the paint command was accepted.
        assertTrue(PlayerHands.said(host).startsWith("Painted "), PlayerHands.said(host));
        // Counts the surface blocks of the strip that now carry any paint; more than 18 are
        // required.
        int marked = 0;
        for (int x = LOW; x <= HIGH; x++)
            for (int z = -4; z <= 4; z++)
                if (host.level.getBlockState(new BlockPos(x, Y, z)).getValue(MarkedSurfaceBlock.PAINT) != MarkedSurfaceBlock.Paint.NONE) marked++;
        assertTrue(marked > 18, "marked " + marked);
        assertEquals(List.of("09/27"), AirfieldData.of(host.level).runwaysNear(30, 0, 100).stream().map(r -> r.name()).toList());

        screen.devPage(0);
        // A second take hands the tower back, and then the seat, the screen and the plane are
        // cleared so later tests start empty.
        screen.devTake();
        host.tick();
        assertNull(tower.holder(), "the second press releases the tower");
        host.player.stopRiding();
        PlayerHands.close(host);
        plane.discard();
    }

    /** The tower, with any traffic an earlier test left gone from its strips (forgotten after 30 s unseen). */
    static TowerBlockEntity quietTower() {
        paveRunway();
        TowerBlockEntity tower = buildTower();
        while (!tower.result().flights().isEmpty()) PlayerHands.tick(host, 100);
        return tower;
    }

    /** What the tower screen's buttons send, taken by the server on its next tick. */
    static void command(AirportNetwork.CommandKind kind, UUID target, int value) {
        // The command names the tower by its controller's position, and it is handled on the next
        // tick.
        PacketDistributor.sendToServer(new AirportNetwork.CommandPayload(TOWER, new AirportNetwork.Command(kind, target, value)));
        host.tick();
    }

    @Test
    void callsAreTakenOnlyFromAFlyingAircraftsPilotAndAtMostFourASecond() {
        // Only the tower needs to exist; the runway is not paved here.
        buildTower();
        PlayerHands.tick(host, 20);
        HdfvVehicle plane = aircraftAt(30, Y, -2.5);
        var call = new AirportNetwork.CallPayload(plane.getId(), Atc.Request.CALL, false);
        // The player is not aboard yet, so the call is refused.
        assertFalse(AirportNetwork.accept(host.level, host.player, call), "not aboard");
        host.player.gameMode.interact(plane, InteractionHand.MAIN_HAND);
        // Four calls made within the same tick are all accepted once the player is aboard.
        for (int i = 0; i < 4; i++) assertTrue(AirportNetwork.accept(host.level, host.player, call), "call " + i);
        assertFalse(AirportNetwork.accept(host.level, host.player, call), "the fifth call within a second");
        host.player.stopRiding();
        plane.discard();

        // A command for a tower whose screen the player does not have open reaches nothing.
        PlayerHands.close(host);
        // With the screen closed, apply refuses even a TAKE aimed at this tower.
        assertFalse(AirportNetwork.apply(host.player, new AirportNetwork.CommandPayload(TOWER,
                new AirportNetwork.Command(AirportNetwork.CommandKind.TAKE, new UUID(0, 0), 0))));
    }

    @Test
    void aSavedTowerKeepsItsCircuitsAndClampsStepsOutOfRange() {
        TowerBlockEntity tower = quietTower();
        command(AirportNetwork.CommandKind.CIRCUIT_AUTO, new UUID(0, 4), 0);   // refused: the screen is not open
        assertTrue(tower.auto(4));
        // The saved tag holds one entry per circuit in the Steps int array.
        var tag = tower.saveWithoutMetadata(host.level.registryAccess());
        assertEquals(tower.step(5), tag.getIntArray("Steps")[5]);
        // A three-entry array with out-of-range values 9 and -2 stands in for a damaged save, and
        // the bitmask 0b10 sets only circuit 1 to auto.
        tag.putIntArray("Steps", new int[]{9, -2, 1});
        tag.putInt("Auto", 0b10);
        var loaded = new TowerBlockEntity(TOWER, tower.getBlockState());
        loaded.loadWithComponents(tag, host.level.registryAccess());
        // On load, 9 is held at the top step of 5 and -2 is raised to 0, while step 3, absent from
        // the array, comes back as 3.
        assertEquals(List.of(5, 0, 1, 3), List.of(loaded.step(0), loaded.step(1), loaded.step(2), loaded.step(3)));
        assertFalse(loaded.auto(0));
        assertTrue(loaded.auto(1));
    }

    @Test
    void aCraftedCircuitsPacketIsCappedAndClamped() {
        // Builds the wire form by hand: the tower position, a count of 40, then 40 floats, the
        // first NaN, the second 7 and the rest -3.
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeBlockPos(TOWER);
        buf.writeVarInt(40);
        for (int i = 0; i < 40; i++) buf.writeFloat(i == 0 ? Float.NaN : i == 1 ? 7f : -3f);
        float[] levels = AirportNetwork.CircuitsPayload.CODEC.decode(buf).levels();
        // The decoder keeps at most 16 levels and clamps each one into 0 to 1: NaN becomes 0, 7
        // becomes 1 and -3 becomes 0.
        assertEquals(16, levels.length);
        assertEquals(0f, levels[0]);
        assertEquals(1f, levels[1]);
        assertEquals(0f, levels[2]);
    }

    @Test
    void aPlayerBroughtToAPlannedAirportFindsItsRunwayAndAWorkingTower() {
        var level = host.level;
        // The level's plains are in the mod's has_airport biome tag, so worldgen plans the region an airport.
        assertTrue(level.getBiome(BlockPos.ZERO).is(AirportWorldgen.HAS_AIRPORT));
        // Asks worldgen for the airport plan at coordinates 4, 4; a plains level is expected to
        // have one.
        AirportPlanner.Plan plan = AirportWorldgen.planOf(level, 4, 4);
        assertNotNull(plan);
        // The plan is kept with the world's airfield data on the next tick and picked up when the level loads.
        host.tick();
        // Firing the level-load event makes the plan saved on the last tick readable through
        // planned.
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        assertEquals(plan, AirportWorldgen.planned(level, 4, 4));

        // The chunks around the player generate as the player comes: the runway where the plan has it,
        var mid = plan.runway().centre();
        // The runway surface lies one block below the plan's surface height, at the runway's
        // centre.
        BlockPos centre = BlockPos.containing(mid.x(), plan.surfaceY() - 1, mid.z());
        // Moving the player there generates the chunks around that spot on the next tick.
        host.player.setPos(mid.x(), plan.surfaceY(), mid.z());
        host.tick();
        assertSame(HdfvAirports.ASPHALT.get(), level.getBlockState(centre).getBlock());
        // and the tower at its site, which forms, draws on its batteries and answers for that runway.
        var site = AirportLayout.tower(plan);
        BlockPos controller = new BlockPos(site.x(), site.y(), site.z());
        host.player.setPos(site.x() + 0.5, site.y(), site.z() + 0.5);
        PlayerHands.tick(host, 40);
        var tower = assertInstanceOf(TowerBlockEntity.class, level.getBlockEntity(controller));
        assertTrue(tower.formed() && tower.powered(), tower.status().getString());
        var runways = tower.runways(level);
        assertEquals(1, runways.size(), runways.toString());
        // The tower's single runway must be the planned one, whose distance from the plan's centre
        // is zero.
        assertEquals(0, runways.getFirst().distanceTo(mid.x(), mid.z()), 1e-9);

        // The tower controller standing in it takes the tower for its job site, and the tower is manned.
        Villager controllerOnDuty = level.getEntitiesOfClass(Villager.class, new AABB(controller).inflate(8)).getFirst();
        assertEquals(GlobalPos.of(level.dimension(), controller), controllerOnDuty.getBrain().getMemory(MemoryModuleType.JOB_SITE).orElseThrow());
        assertTrue(tower.manned());
        // Two aircraft call from above the runway: the tower sequences them on its own.
        List<HdfvVehicle> arriving = List.of(aircraftAt(mid.x(), plan.surfaceY() + 60, mid.z() - 100),
                aircraftAt(mid.x(), plan.surfaceY() + 60, mid.z() + 100));
        for (HdfvVehicle plane : arriving) {
            // Each plane is boarded, makes its call and is left after one tick, so the player is
            // the pilot of only one at a time.
            host.player.gameMode.interact(plane, InteractionHand.MAIN_HAND);
            PacketDistributor.sendToServer(new AirportNetwork.CallPayload(plane.getId(), Atc.Request.CALL, false));
            PlayerHands.tick(host, 1);
            host.player.stopRiding();
        }
        PlayerHands.tick(host, 20);
        var flights = tower.result().flights();
        // With no player holding the tower, the manned tower numbers the two arrivals 1 and 2 and
        // tells both to continue the approach.
        assertEquals(List.of(1, 2), flights.stream().map(Atc.Flight::sequence).sorted().toList(), flights.toString());
        assertTrue(flights.stream().allMatch(f -> f.instruction() == Atc.Instruction.CONTINUE_APPROACH), flights.toString());
        arriving.forEach(HdfvVehicle::discard);

        // A departure calling at the hold behind a wall is not seen from the cab and hears nothing;
        // at the hold in the open it is seen through the cab's glass, however long it has stood, and cleared.
        var runway = plan.runway();
        // side is the sign of the tower's offset from the runway, and the hold is 29 blocks from
        // runway.cross() on the opposite sign. For example, with side 1 and cross 500, holdX is
        // 471 and the wall is at x 459.
        double side = Math.signum(runway.offset(site.x(), site.z())), holdX = runway.cross() - side * 29;
        BlockPos wall = BlockPos.containing(holdX - side * 12, plan.surfaceY(), site.z() - 20);
        // A stone wall 6 high and 13 wide along z, level with the hold, stands between it and the
        // tower.
        for (int y = 0; y < 6; y++)
            for (int z = -6; z <= 6; z++) level.setBlock(wall.offset(0, y, z), Blocks.STONE.defaultBlockState(), 3);
        HdfvVehicle departing = aircraftAt(holdX, plan.surfaceY(), site.z() - 20);
        host.player.gameMode.interact(departing, InteractionHand.MAIN_HAND);
        // The plane stands for 60 ticks before calling, as a departure waiting at the hold would.
        PlayerHands.tick(host, 60);
        PacketDistributor.sendToServer(new AirportNetwork.CallPayload(departing.getId(), Atc.Request.CALL, false));
        PlayerHands.tick(host, 20);
        assertTrue(AirportClientState.said(departing.getId()).isEmpty(), "unseen behind the wall");
        // Moved in line with the tower's z, in the open, and left to be seen and cleared.
        departing.place(new Vec3d(holdX, departing.getY(), site.z()), Orientation.IDENTITY);
        PlayerHands.tick(host, 120);
        assertEquals(List.of("CLEARED_TAKEOFF"), AirportClientState.said(departing.getId()).stream()
                .map(heard -> heard.status().getString("Instruction")).toList());
        host.player.stopRiding();
        departing.discard();
    }
}
