package dev.mcmod.hdfv.neoforge.airport;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side airfield traffic: keeps a tower's chunk loaded while a flying vehicle is within 6000 blocks of it,
 * and syncs each tower's lights and circuit intensities to players within 8000 blocks.
 *
 * <p>Lights are re-sent only when the airfield data's version changes, and circuits only when their intensities
 * change. The chunk ticket is re-issued while an aircraft stays near rather than left to expire.</p>
 */
@net.neoforged.fml.common.EventBusSubscriber(modid = "hdfv")
public final class AirTraffic {

      /** How close a player must be to a tower to receive its lights. */
      public static final double NEAR_M = 8000;
      private AirTraffic() {
      }

      /**
       * Tickets compare by packed chunk position and last 100 ticks. The tick below renews them
       * every 40 ticks, so a chunk stays loaded at most 100 ticks after the last aircraft leaves.
       */
      private static final TicketType<ChunkPos> TICKET = TicketType.create("hdfv_tower",
            java.util.Comparator.comparingLong(ChunkPos::toLong), 100);

      private record Sent(int version, float[] circuits) {
      }

      /** What each player was last told about each tower; entries for vanished towers are swept on sync. */
      private static final java.util.Map<java.util.UUID, java.util.Map<BlockPos, Sent>> SENT = new java.util.HashMap<>();

      @net.neoforged.bus.api.SubscribeEvent
      public static void tick(net.neoforged.neoforge.event.tick.LevelTickEvent.Post event) {
            if (!(event.getLevel() instanceof net.minecraft.server.level.ServerLevel level)) return;
            // Runs once every 40 ticks, at game times 7, 47, 87 and so on.
            if (level.getGameTime() % 40 != 7) return;
            var data = AirfieldData.of(level);
            var towers = data.towers();
            // Stops early only when nothing was ever sent. If towers vanish while SENT still holds
            // entries, sync must still run so clients get the clearing packet.
            if (towers.isEmpty() && SENT.isEmpty()) return;
            var players = level.players();
            // Keep a tower's chunk loaded while an aircraft is near it.
            for (BlockPos tower : towers)
                  if (dev.mcmod.hdfv.neoforge.HdfvConfig.towerTickets() && aircraftNear(level, tower)) {
                        ChunkPos c = new ChunkPos(tower);
                        // Loads a radius of 2 chunks around the tower's chunk. The same ChunkPos
                        // serves as both the centre and the ticket value.
                        level.getChunkSource().addRegionTicket(TICKET, c, 2, c);
                  }

            for (ServerPlayer p : players) sync(level, data, p, towers);
      }

      /**
       * Caches the kind per blueprint. Weak keys let discarded blueprints be collected, and the
       * map is wrapped in synchronizedMap.
       */
      private static final java.util.Map<dev.mcmod.aerocore.api.vehicle.VehicleBlueprint, dev.mcmod.hdfv.airport.AircraftKind> KINDS =
          java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

      /** Whether a live vehicle whose kind flies is within 6000 blocks of the tower. */
      private static boolean aircraftNear(net.minecraft.server.level.ServerLevel level, BlockPos tower) {
            // Distance is measured on x and z only, so altitude never takes an aircraft out of
            // range.
            for (dev.mcmod.aerocore.neoforge.probe.CoupledBody b : dev.mcmod.aerocore.neoforge.probe.BodyWorld.bodies(level))
                  if (b instanceof dev.mcmod.aerocore.neoforge.vehicle.PartVehicle v
                      && !v.isRemoved() && v.blueprint() != null
                      && Math.hypot(v.getX() - tower.getX(), v.getZ() - tower.getZ()) <= 6000
                      && KINDS.computeIfAbsent(v.blueprint(), dev.mcmod.hdfv.airport.AircraftKind::of).flies())
                        return true;
            return false;
      }

      private static void sync(net.minecraft.server.level.ServerLevel level, AirfieldData data, ServerPlayer p,
                  java.util.Set<BlockPos> towers) {
            var mine = SENT.computeIfAbsent(p.getUUID(), k -> new java.util.HashMap<>());
            for (BlockPos tower : towers) {
                  // Horizontal distance only, as for aircraft.
                  boolean near = Math.hypot(p.getX() - tower.getX(), p.getZ() - tower.getZ()) <= NEAR_M;
                  var was = mine.get(tower);
                  // A player who leaves range gets one empty lights packet and the entry is
                  // dropped. Coming back into range then triggers a full resend.
                  if (!near) {
                        if (was != null) {
                              PacketDistributor.sendToPlayer(p,
                                    new AirportNetwork.LightsPayload(tower, AirportNetwork.lights(List.of(), List.of())));
                              mine.remove(tower);
                        }
                        continue;
                  }
                  // Lights are resent on first contact or when the airfield version changes. The
                  // new Sent has null circuits, which forces a circuit packet below.
                  if (was == null || was.version() != data.version()) {
                        // Send only the fixtures and runways for which this tower is the nearest one.
                        List<dev.mcmod.hdfv.airport.Fixture> fixtures = new ArrayList<>();
                        // Searches within 2500 blocks and keeps only what this tower is nearest
                        // to. A fixture between two towers is then sent by only one of them.
                        for (dev.mcmod.hdfv.airport.Fixture f : data.fixturesNear(tower.getX(), tower.getZ(), 2500))
                              if (TowerBlockEntity.nearestTower(data, f.x(), f.z()).equals(tower)) fixtures.add(f);
                        List<dev.mcmod.hdfv.airport.Runway> runways = new ArrayList<>();
                        for (dev.mcmod.hdfv.airport.Runway r : data.runwaysNear(tower.getX(), tower.getZ(), 2500))
                              if (TowerBlockEntity.nearestTower(data, r.centre().x(), r.centre().z()).equals(tower)) runways.add(r);
                        PacketDistributor.sendToPlayer(p,
                              new AirportNetwork.LightsPayload(tower, AirportNetwork.lights(fixtures, runways)));
                        was = new Sent(data.version(), null);
                        mine.put(tower, was);
                  }
                  // Stays all zeros when the tower chunk is unloaded or the block is not a tower.
                  // intensities() must have at least 6 entries.
                  float[] circuits = new float[6];
                  if (level.isLoaded(tower) && level.getBlockEntity(tower) instanceof TowerBlockEntity t) {
                        double[] lit = t.intensities();
                        for (int i = 0; i < circuits.length; i++) circuits[i] = (float) lit[i];
                  }
                  // Null circuits means none have been sent yet, so a packet always follows.
                  if (was.circuits() != null && java.util.Arrays.equals(was.circuits(), circuits)) continue;
                  PacketDistributor.sendToPlayer(p, new AirportNetwork.CircuitsPayload(tower, circuits));
                  mine.put(tower, new Sent(was.version(), circuits));
            }
            // sendGone always returns true. Thanks to &&, only towers missing from the data get a
            // clearing packet, and each is then removed.
            mine.keySet().removeIf(pos -> !towers.contains(pos) && sendGone(p, pos));
      }

      private static boolean sendGone(ServerPlayer p, BlockPos tower) {
            PacketDistributor.sendToPlayer(p,
                  new AirportNetwork.LightsPayload(tower, AirportNetwork.lights(List.of(), List.of())));
            return true;
      }

      @net.neoforged.bus.api.SubscribeEvent
      public static void loggedOut(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
            // Dropping the entry keeps SENT from growing with departed players.
            SENT.remove(event.getEntity().getUUID());
      }

      @net.neoforged.bus.api.SubscribeEvent
      public static void changedDimension(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
            // Forget what was sent so the player is synced afresh.
            SENT.remove(event.getEntity().getUUID());
      }

      @net.neoforged.bus.api.SubscribeEvent
      public static void respawned(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
            // Forget what was sent so the player is synced afresh.
            SENT.remove(event.getEntity().getUUID());
      }
}
