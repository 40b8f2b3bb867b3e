/*
 * Builds one NBT snapshot of a tower for its screen: status flags, holder, heights, power,
 * runways, per-group light steps, flights, radar tracks, conflicts and log, stamped with the
 * current game time. Holder, heights, runway in use and ATIS are simply absent when null, while
 * every other key is always written. A non-finite ETA or a NaN height above ground is written as
 * -1 instead.
 */
package dev.mcmod.hdfv.neoforge.airport;

import dev.mcmod.aerocore.neoforge.vehicle.VehicleTracks;
import dev.mcmod.hdfv.airport.AircraftKind;
import dev.mcmod.hdfv.airport.Atc;
import dev.mcmod.hdfv.airport.Runway;
import dev.mcmod.hdfv.structure.Structures;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Everything the tower's screen shows, gathered into NBT.
 */
final class TowerView {
    private TowerView() {}

    static CompoundTag of(ServerLevel level, TowerBlockEntity t) {
        CompoundTag v = new CompoundTag();
        v.putBoolean("Formed", t.formed());
        v.putBoolean("Powered", t.powered());
        v.putBoolean("Manned", t.manned());
        if (t.holder() != null) {
            v.putUUID("Holder", t.holder());
            // A holder who is not online has no entry in the player list, so the name falls back
            // to "?" while the UUID is still sent.
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(t.holder());
            v.putString("HolderName", p == null ? "?" : p.getGameProfile().getName());
        }
        Structures.TowerHeights h = t.heights();
        if (h != null) {
            v.putDouble("EyeM", h.eyeM());
            v.putDouble("AntennaM", h.antennaM());
        }
        v.putBoolean("Radar", t.hasRadar());
        v.putDouble("ZoneM", t.zoneM());
        v.putDouble("PowerW", t.lastPowerW());
        v.putInt("Energy", t.energy().getEnergyStored());
        v.putInt("EnergyMax", t.energy().getMaxEnergyStored());

        ListTag runways = new ListTag();
        for (Runway r : t.runways(level)) runways.add(net.minecraft.nbt.StringTag.valueOf(r.name()));
        v.put("Runways", runways);
        if (t.inUse() != null) v.putString("InUse", t.inUse().designator());
        if (t.atis() != null) v.put("Atis", AirportNetwork.atis(t.atis()));
        // Exactly six groups are read. Auto packs one bit per group: if groups 0 and 2 are
        // automatic, Auto is 0b101 = 5.
        int[] steps = new int[6];
        int auto = 0;
        for (int g = 0; g < steps.length; g++) {
            steps[g] = t.step(g);
            if (t.auto(g)) auto |= 1 << g;
        }
        v.putIntArray("Steps", steps);
        v.putInt("Auto", auto);
        double[] lit = t.intensities();
        int[] litPermille = new int[lit.length];
        // Intensities are sent as rounded thousandths, e.g. 0.4567 becomes 457, so the screen
        // receives an int array.
        for (int i = 0; i < lit.length; i++) litPermille[i] = (int) Math.round(lit[i] * 1000);
        v.putIntArray("Lit", litPermille);
        v.putInt("Fixtures", t.fixtures(level).size());

        ListTag flights = new ListTag();
        for (Atc.Flight f : t.result().flights()) {
            // GROUND flights are left off the list entirely.
            if (f.kind() == AircraftKind.GROUND) continue;
            CompoundTag c = new CompoundTag();
            c.putUUID("Id", f.id());
            c.putString("Name", f.name());
            c.putString("Kind", f.kind().name());
            c.putString("Phase", f.phase().name());
            c.putString("Intent", f.intent().name());
            c.putString("Instruction", f.instruction().name());
            c.putInt("Sequence", f.sequence());
            // Double.isFinite rejects both infinity and NaN, so either becomes -1.
            c.putDouble("Eta", Double.isFinite(f.etaS()) ? f.etaS() : -1);
            ListTag w = new ListTag();
            for (Atc.Warning x : f.warnings()) w.add(net.minecraft.nbt.StringTag.valueOf(x.name()));
            c.put("Warnings", w);
            flights.add(c);
        }
        v.put("Flights", flights);

        ListTag tracks = new ListTag();
        for (VehicleTracks.Track r : t.tracks()) {
            CompoundTag c = new CompoundTag();
            c.putUUID("Id", r.id());
            c.putString("Name", r.blueprint().name());
            // Dx and Dz are offsets from the tower block's corner coordinates, not its centre. Msl
            // is height over the level's sea level, e.g. y = 100 with sea level 63 gives 37.
            c.putDouble("Dx", r.position().x() - t.getBlockPos().getX());
            c.putDouble("Dz", r.position().z() - t.getBlockPos().getZ());
            c.putDouble("Msl", r.position().y() - level.getSeaLevel());
            c.putDouble("Agl", Double.isNaN(r.heightAboveGroundM()) ? -1 : r.heightAboveGroundM());
            c.putDouble("Gs", r.groundSpeedMps());
            c.putDouble("Vs", r.verticalSpeedMps());
            c.putDouble("Track", r.trackDeg());
            tracks.add(c);
        }
        v.put("Tracks", tracks);

        ListTag conflicts = new ListTag();
        for (Atc.Conflict c : t.result().conflicts()) {
            CompoundTag x = new CompoundTag();
            // Each conflict names its two aircraft only by UUID, with a free-text reason.
            x.putUUID("A", c.a());
            x.putUUID("B", c.b());
            x.putString("Reason", c.reason());
            conflicts.add(x);
        }
        v.put("Conflicts", conflicts);

        ListTag log = new ListTag();
        for (String l : t.log()) log.add(net.minecraft.nbt.StringTag.valueOf(l));
        v.put("Log", log);
        // The game time marks the tick at which this snapshot was taken.
        v.putLong("Time", level.getGameTime());
        return v;
    }
}
