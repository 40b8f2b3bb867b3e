package dev.mcmod.hdfv.neoforge.airport;

import com.mojang.logging.LogUtils;

import dev.mcmod.aerocore.api.AirData;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.aerocore.neoforge.probe.WorldAir;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.aerocore.neoforge.vehicle.VehicleTracks;
import dev.mcmod.hdfv.airport.AircraftKind;
import dev.mcmod.hdfv.airport.AirfieldLighting;
import dev.mcmod.hdfv.airport.AirportLayout;
import dev.mcmod.hdfv.airport.Atc;
import dev.mcmod.hdfv.airport.Atis;
import dev.mcmod.hdfv.airport.Fixture;
import dev.mcmod.hdfv.airport.Runway;
import dev.mcmod.hdfv.airport.RunwayChoice;
import dev.mcmod.hdfv.airport.RunwayMarkings;
import dev.mcmod.hdfv.airport.TowerRules;
import dev.mcmod.hdfv.airport.WakeCategory;
import dev.mcmod.hdfv.neoforge.multiblock.ControllerBlockEntity;
import dev.mcmod.hdfv.neoforge.multiblock.Screened;
import dev.mcmod.hdfv.neoforge.power.EnergyNetworks;
import dev.mcmod.hdfv.neoforge.villager.HdfvVillagers;
import dev.mcmod.hdfv.structure.Pattern;
import dev.mcmod.hdfv.structure.Structures;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Controller of the airport tower multiblock: draws power, runs air traffic
 * control for the traffic it answers for, keeps the ATIS current and switches
 * the airfield lighting, floodlights, interior lamps and the cab light.
 */
public final class TowerBlockEntity extends ControllerBlockEntity implements Screened {

    /** Radius around the tower in which runways, fixtures and floodlights are looked up, metres. */
    public static final double AIRFIELD_M = 2500.0;
    /** Radio range, metres. */
    public static final double RADIO_M = 3000.0;
    /** A runway must lie within this distance of the tower to be controlled by it, metres. */
    public static final double RUNWAY_M = 1000.0;
    /** Draw of one interior lamp, watts. */
    public static final double LAMP_W = 20.0;
    /** Light level of the cab light. */
    public static final int CAB_LIGHT = 12;

    /** Per circuit brightness step, 0–5. */
    private final int[] steps = {3, 3, 3, 3, 5, 5};
    /** Per circuit: switch on with darkness instead of by step. All on by default. */
    private final boolean[] auto = {true, true, true, true, true, true};

    private final Atc atc = new Atc();
    private RunwayChoice.State runway;
    private Atis atis;
    /** Peak gust reported in the ATIS, refreshed every 600 ticks. */
    private double peakGust;
    /** Power state, whether a controller is on duty, and the power state last pushed to the view. */
    private boolean powered, manned, shownPowered;
    /** Interior lamps counted inside the shell, for the power demand. */
    private int interiorLamps;
    /** Whether the one-time repair of the interior ran. */
    private boolean insideChecked;
    /** The light block placed in the cab, if any. */
    private BlockPos cabLight;
    /** Who holds manual control right now; re-checked against open menus. */
    private UUID holder;
    private long clock;

    private Atc.Result result = new Atc.Result(List.of(), List.of(), List.of());
    private List<VehicleTracks.Track> tracks = List.of();
    /** Newest first, at most twelve lines. */
    private final Deque<String> log = new ArrayDeque<>();
    /** Pilot requests waiting for the next control step. */
    private final Map<UUID, Atc.Request> requests = new LinkedHashMap<>();
    private final List<Atc.Command> commands = new ArrayList<>();
    /** Line of sight is a raycast; do it every two seconds, not every tick. */
    private final Map<UUID, Boolean> seen = new HashMap<>();
    /** When each pilot was last spoken to, in ticks. */
    private final Map<UUID, Long> told = new HashMap<>();
    /** Pilot lights on: three CALLs in five seconds with the tower empty. */
    private double pilotLightsUntilS = Double.NEGATIVE_INFINITY;
    /** In-game seconds of recent CALLs per vehicle, pruned to the last five seconds. */
    private final Map<UUID, Deque<Double>> clicks = new HashMap<>();

    private static final Map<VehicleBlueprint, AircraftKind> KINDS =
            Collections.synchronizedMap(new WeakHashMap<>());

    public TowerBlockEntity(BlockPos pos, BlockState state) {
        super(HdfvAirports.TOWER_ENTITY.get(), pos, state, Structures.TOWER_PATTERN, 32900.0);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server) {
            // Registering here lets nearestTower find this tower when claiming runways, fixtures,
            // tracks and floodlights.
            AirfieldData.of(server).addTower(worldPosition);
            EnergyNetworks.changed(server);
        }
    }

    @Override
    protected void broken(ServerLevel level) {
        AirfieldData.of(level).removeTower(worldPosition);
        cabLight(level, null); // take the cab light away with the shell
    }

    public boolean formed() { return multiblock.formed(); }
    public boolean powered() { return powered; }
    public double lastPowerW() { return lastW; }
    public boolean manned() { return manned; }
    public Atis atis() { return atis; }
    public Runway.Use inUse() { return runway == null ? null : runway.use(); }
    public Atc.Result result() { return result; }
    public List<VehicleTracks.Track> tracks() { return tracks; }
    public List<String> log() { return List.copyOf(log); }

    public Structures.TowerHeights heights() {
        Pattern.Match m = multiblock.match();
        return m == null ? null : Structures.towerHeights(m);
    }

    public boolean hasRadar() {
        Pattern.Match m = multiblock.match();
        return m != null && m.has("tower_radar");
    }

    /** How far the best instrument on this shell sees right now. */
    public double zoneM() {
        Structures.TowerHeights h = heights();
        if (h == null) return 0;
        // Without a level, assume clear air.
        double visibility = level == null ? 20000 : WorldAir.visibilityM(level);
        // With radar the range ignores visibility entirely.
        if (hasRadar()) return TowerRules.radarRangeM(h.antennaM());
        return TowerRules.visualRangeM(h.eyeM(), visibility);
    }

    /** Runways this tower answers for: close to it and nearer to it than to any other tower. */
    public List<Runway> runways(ServerLevel server) {
        List<Runway> out = new ArrayList<>();
        AirfieldData data = AirfieldData.of(server);
        for (Runway r : data.runwaysNear(worldPosition.getX(), worldPosition.getZ(), AIRFIELD_M)) {
            if (r.distanceTo(worldPosition.getX() + 0.5, worldPosition.getZ() + 0.5) > RUNWAY_M) continue;
            // nearestTower breaks ties with a strict <, so the first tower in towers() order wins.
            // A runway goes to exactly one tower.
            if (nearestTower(data, r.centre().x(), r.centre().z()).equals(worldPosition)) out.add(r);
        }
        return out;
    }

    /** The airfield's lights answer to the nearest tower, like its runways. */
    public List<Fixture> fixtures(ServerLevel server) {
        AirfieldData data = AirfieldData.of(server);
        List<Fixture> out = new ArrayList<>();
        for (Fixture f : data.fixturesNear(worldPosition.getX(), worldPosition.getZ(), AIRFIELD_M)) {
            if (nearestTower(data, f.x(), f.z()).equals(worldPosition)) out.add(f);
        }
        return out;
    }

    /** The tower nearest to a point, or {@code BlockPos.ZERO} when there is none. */
    static BlockPos nearestTower(AirfieldData data, double x, double z) {
        BlockPos best = null;
        double d = Double.MAX_VALUE;
        for (BlockPos t : data.towers()) {
            double e = Math.hypot(t.getX() - x, t.getZ() - z);
            if (e < d) { d = e; best = t; }
        }
        return best == null ? BlockPos.ZERO : best;
    }

    public int step(int circuit) { return steps[circuit]; }
    public boolean auto(int circuit) { return auto[circuit]; }

    /** What the circuits and floodlights actually carry this tick. */
    public double[] intensities() {
        double[] out = new double[6];
        if (!powered || level == null) return out;
        boolean dark = level.getSkyDarken() >= 4 || WorldAir.visibilityM(level) < 5000; // storms count
        // Pilot lights count only while no controller is on duty and no player holds control. The
        // deadline is in seconds of game time (20 ticks per second).
        boolean pilots = !manned && holder == null && pilotLightsUntilS > level.getGameTime() * 0.05;
        for (int i = 0; i < out.length; i++) {
            // Automatic circuits follow darkness or the pilot lights; manual ones are on exactly
            // when their step is above 0.
            boolean on = auto[i] ? dark || pilots : steps[i] > 0;
            // An automatic circuit set to step 0 still lights, at step 3. STEPS is indexed 0–5,
            // which the clamps on steps keep.
            out[i] = on ? AirfieldLighting.STEPS[auto[i] && steps[i] == 0 ? 3 : steps[i]] : 0;
        }
        return out;
    }

    @Override
    protected void work(ServerLevel server, boolean formed) {
        clock++;
        // Unformed, the tower still keeps its ATIS current and keeps trying to remove the cab
        // light.
        if (!formed) {
            powered = false;
            if (clock % 100 == 0) updateAtis(server);
            if (clock % 40 == 0) cabLight(server, null);
            return;
        }
        if (clock % 20 == 0) {
            manned = onDuty(server);
            checkHolder(server);
        }

        double watts = TowerRules.CONSOLES_W
                + (hasRadar() ? TowerRules.RADAR_W : 0)
                + TowerRules.lightingW(fixtures(server), litFor(server))
                + interiorLamps * LAMP_W;
        powered = draw(watts) > 0.99;

        // The view is pushed only when the powered flag flips, not every tick.
        if (powered != shownPowered) { shownPowered = powered; sendView(); }
        // A null ATIS, as after loading, is rebuilt at once instead of waiting for the 100-tick
        // mark.
        if (clock % 100 == 0 || atis == null) updateAtis(server);
        if (powered && clock % 10 == 0) control(server);

        if (clock % 40 == 0) { floodlights(server); inside(server); }
        if (clock % 10 == 0) AirportNetwork.sendView(server, this);
    }

    private double[] litFor(ServerLevel server) {
        boolean was = powered;
        // intensities() returns all zeros while unpowered, so the lighting load is estimated as if
        // powered. Without this the demand would shrink whenever power failed. The real flag must
        // be restored before returning.
        powered = true; // estimate the demand as if powered
        double[] out = intensities();
        powered = was;
        return out;
    }

    /** Whether an awake adult tower controller with this block as job site is nearby. */
    private boolean onDuty(ServerLevel server) {
        GlobalPos desk = GlobalPos.of(server.dimension(), worldPosition);
        for (Villager v : server.getEntitiesOfClass(Villager.class, new AABB(worldPosition).inflate(8))) {
            if (v.isAlive() && !v.isSleeping() && !v.isBaby()
                    && v.getVillagerData().getProfession() == HdfvVillagers.TOWER_CONTROLLER.get()
                    && v.getBrain().getMemory(MemoryModuleType.JOB_SITE).map(desk::equals).orElse(false)) return true;
        }
        return false;
    }

    private void updateAtis(ServerLevel server) {
        List<Runway> rws = runways(server);
        // Weather is sampled 10 m above the first runway's centre, or above the tower when it has
        // none.
        Vec3d at = rws.isEmpty()
                ? new Vec3d(worldPosition.getX() + 0.5, worldPosition.getY() + 10, worldPosition.getZ() + 0.5)
                : rws.get(0).centre().add(new Vec3d(0, 10, 0));
        var air = WorldAir.at(server, at.x(), at.y(), at.z());

        // The peak gust is costly to sample; refresh it only every 600 ticks.
        if (clock % 600 == 0 || atis == null) {
            peakGust = WorldAir.peakGustMps(server, at.x(), at.y(), at.z(), 600, 3);
        }

        // Game time in seconds.
        double t = server.getGameTime() * 0.05;
        runway = RunwayChoice.next(runway, rws, air.meanWind(), t);

        double wind = Math.hypot(air.meanWind().x(), air.meanWind().z());
        // The empty designator stands for no runway in use.
        Atis now = Atis.of('A', runway == null ? "" : runway.use().designator(),
                AirData.bearingFromDeg(air.meanWind()), wind, peakGust, air.visibilityM(),
                server.isRaining(), server.isThundering(),
                air.temperatureK(), AirData.qnhPa(air.pressurePa(), air.altitudeM()));
        Atis next = Atis.update(atis, now);
        // Only a change of letter is logged; the first ATIS after loading is not.
        if (next != atis && atis != null && next.letter() != atis.letter()) say("atis " + next.letter());
        atis = next;
        setChanged();
    }

    private void control(ServerLevel server) {
        Structures.TowerHeights h = heights();
        if (h == null) return;
        double zone = zoneM();
        // Line of sight always uses the visual range, even when radar widens the zone.
        double visual = TowerRules.visualRangeM(h.eyeM(), WorldAir.visibilityM(server));
        AirfieldData data = AirfieldData.of(server);

        // Tracks in range that belong to this tower rather than another.
        tracks = VehicleTracks.near(server, new Vec3d(worldPosition.getX() + 0.5, worldPosition.getY(), worldPosition.getZ() + 0.5), zone)
                .stream().filter(t -> nearestTower(data, t.position().x(), t.position().z()).equals(worldPosition)).toList();
        // Eye height of the cab.
        Vec3 eye = new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() + h.eyeM(), worldPosition.getZ() + 0.5);
        List<Atc.Traffic> traffic = new ArrayList<>();
        for (VehicleTracks.Track t : tracks) {
            // The cache is static and shared by all towers. Weak keys let unused blueprints be
            // collected, and the synchronized wrapper guards concurrent access.
            AircraftKind kind = KINDS.computeIfAbsent(t.blueprint(), AircraftKind::of);
            // An unknown height counts as 100 m, so the track is treated as airborne.
            double height = Double.isNaN(t.heightAboveGroundM()) ? 100 : t.heightAboveGroundM();
            // && binds tighter than ||: on the ground when touching, or at most 3.5 m up with
            // vertical speed under 2.
            boolean ground = t.touching() || height <= 3.5 && Math.abs(t.velocity().y()) < 2;
            // A new track counts as seen until its first raycast.
            boolean sees = seen.computeIfAbsent(t.id(), k -> true);
            // control runs every 10 ticks, so this raycast runs on every fourth call. Between
            // raycasts the stored answer is reused.
            if (clock % 40 == 0) { // line of sight from the cab, within visual range
                Vec3 to = new Vec3(t.position().x(), t.position().y() + 0.5, t.position().z());
                // The distance test comes first, so no raycast is made beyond visual range. The
                // target point is 0.5 above the track position.
                sees = to.distanceTo(eye) <= visual && server.clip(new ClipContext(eye, to, ClipContext.Block.VISUAL,
                        ClipContext.Fluid.NONE, CollisionContext.empty())).getType() == HitResult.Type.MISS;
                seen.put(t.id(), sees);
            }
            traffic.add(new Atc.Traffic(t.id(), t.blueprint().name(), kind, WakeCategory.of(t.massKg()),
                    t.position(), t.velocity(), height, ground, sees));
        }

        // Requests and commands are copied and cleared before the step. Anything arriving
        // meanwhile waits for the next step, and the linked map keeps arrival order.
        Map<UUID, Atc.Request> asked = new LinkedHashMap<>(requests);
        requests.clear();
        List<Atc.Command> ordered = new ArrayList<>(commands);
        commands.clear();
        var wind = WorldAir.at(server, worldPosition.getX() + 0.5, worldPosition.getY() + 10,
                worldPosition.getZ() + 0.5).meanWind();

        result = atc.step(new Atc.Snapshot(server.getGameTime() * 0.05, inUse(), runways(server),
                manned, holder != null, wind, traffic), asked, ordered);

        for (Atc.Transmission transmission : result.transmissions()) {
            AirportNetwork.tell(server, this, transmission, AirportNetwork.Said.NEWS);
            // Any transmission restarts the 100-tick reminder timer for that id.
            told.put(transmission.id(), clock);
            say(describe(transmission));
        }
        // Flying traffic not spoken to for 100 ticks hears its instruction again.
        for (Atc.Flight f : result.flights()) {
            // The fallback is -2^62 rather than Long.MIN_VALUE, so clock minus it cannot overflow.
            // With MIN_VALUE the difference would wrap negative, stay below 100, and a flight
            // never spoken to would never get a reminder.
            if (!f.kind().flies() || clock - told.getOrDefault(f.id(), -4611686018427387904L) < 100) continue;
            AirportNetwork.tell(server, this,
                    new Atc.Transmission(f.id(), f.instruction(), f.runway(), f.sequence(), null),
                    AirportNetwork.Said.REMINDER);
            told.put(f.id(), clock);
        }
        // seen keeps only ids still tracked, so vanished vehicles do not pile up.
        seen.keySet().retainAll(tracks.stream().map(VehicleTracks.Track::id).toList());
    }

    private void say(String line) {
        // Seconds of tower clock, wrapped to five digits: clock 2,000,020 gives 100001, printed as
        // 00001.
        log.addFirst(String.format(Locale.ROOT, "%05d %s", clock / 20 % 100000, line));
        while (log.size() > 12) log.removeLast();
    }

    private String describe(Atc.Transmission transmission) {
        // Named by blueprint while tracked, otherwise by the start of its id.
        String who = tracks.stream().filter(t -> t.id().equals(transmission.id()))
                .map(t -> t.blueprint().name()).findFirst()
                .orElse(transmission.id().toString().substring(0, 8));
        // A warning replaces the instruction text; a sequence number shows only when above 0.
        return who + " " + (transmission.warning() != null
                ? "! " + transmission.warning().name().toLowerCase(Locale.ROOT)
                : transmission.instruction().name().toLowerCase(Locale.ROOT)
                        + (transmission.sequence() > 0 ? " #" + transmission.sequence() : "") + " " + transmission.runway());
    }

    /**
     * Keeps the interior lamps lit with the power, counts them for the demand,
     * and places the cab light while powered.
     */
    private void inside(ServerLevel server) {
        Pattern.Match m = multiblock.match();
        if (m == null) { interiorLamps = 0; cabLight(server, null); return; }
        AirportLayout.TowerSite site = new AirportLayout.TowerSite(
                worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(),
                m.facing(), m.repeats());
        // This stays false until repairInside succeeds, so the repair is retried every 40 ticks
        // until then.
        if (!insideChecked) insideChecked = repairInside(server, site);
        int lamps = 0;
        // The two base layers are 5 by 5 inside, the layers above 3 by 3.
        for (int layer = 0; layer <= 1 + m.repeats(); layer++) {
            boolean base = layer < 2;
            for (int row = base ? 1 : 2; row <= (base ? 5 : 4); row++) {
                for (int col = base ? -2 : -1; col <= (base ? 2 : 1); col++) {
                    int[] w = AirportLayout.inside(site, row, col);
                    BlockPos p = new BlockPos(w[0], site.y() + layer, w[1]);
                    // Unloaded cells are skipped, so the lamp count and demand can run low until
                    // they load.
                    if (!server.isLoaded(p)) continue;
                    BlockState s = server.getBlockState(p);
                    if (!(s.getBlock() instanceof AirfieldBlocks.InteriorLamp)) continue;
                    lamps++; // counted for demand whether or not it is lit
                    // The block is written only on a mismatch, to avoid needless updates.
                    if (s.getValue(AirfieldBlocks.InteriorLamp.LIT) != powered)
                        server.setBlock(p, s.setValue(AirfieldBlocks.InteriorLamp.LIT, powered), Block.UPDATE_CLIENTS);
                }
            }
        }
        interiorLamps = lamps;
        // The cab light sits above the top course, only while powered.
        int[] mid = AirportLayout.inside(site, 3, 0);
        // For example, repeats 3 puts the cab light at y + 7, over the centre cell at row 3,
        // column 0.
        cabLight(server, powered
                ? new BlockPos(mid[0], site.y() + 2 + m.repeats() + 2, mid[1]) : null);
    }

    /**
     * Once per formation: turns the steel stair treads to their proper facing,
     * clears the grating above the top tread and turns the old bed round.
     *
     * @return true once the interior was loaded and checked; false to try again
     *         later, when part of it is unloaded or the bed is occupied
     */
    private boolean repairInside(ServerLevel server, AirportLayout.TowerSite site) {
        // For example, courses 3 gives top 5 and six treads, k from 0 to 5.
        int top = 2 + site.courses();
        BlockPos[] steps = new BlockPos[top + 1];
        for (int k = 0; k <= top; k++) {
            int[] c = AirportLayout.STAIR_RING[AirportLayout.stairCell(site.courses(), k)];
            int[] w = AirportLayout.inside(site, c[0], c[1]);
            steps[k] = new BlockPos(w[0], site.y() + k, w[1]);
            // This bails out before changing anything, so a half-loaded shell is never partly
            // repaired by this loop.
            if (!server.isLoaded(steps[k])) return false; // come back when the shell is loaded
        }
        int fixed = 0;
        // Treads facing the wrong way are turned and made straight.
        for (int k = 0; k <= top; k++) {
            BlockState s = server.getBlockState(steps[k]);
            if (!s.is(HdfvAirports.STEEL_STAIRS.get())) continue;
            Direction want = Direction.from2DDataValue(AirportLayout.stairFacing(site,
                    AirportLayout.stairCell(site.courses(), k)));
            if (s.getValue(StairBlock.FACING) == want) continue;
            // The shape is forced straight; a corner shape from the old facing would be wrong.
            server.setBlock(steps[k], s.setValue(StairBlock.FACING, want)
                    .setValue(StairBlock.SHAPE, StairsShape.STRAIGHT), Block.UPDATE_CLIENTS);
            fixed++;
        }
        // Grating at the height of the top tread blocks the way up; clear it.
        BlockPos over = steps[top - 3].atY(site.y() + top);
        if (server.getBlockState(steps[top]).is(HdfvAirports.STEEL_STAIRS.get())
                && server.isLoaded(over) && server.getBlockState(over).is(HdfvAirports.STEEL_GRATING.get())) {
            server.setBlock(over, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            fixed++;
        }

        int[] foot = AirportLayout.inside(site, 3, -2), head = AirportLayout.inside(site, 4, -2);
        BlockPos oldFoot = new BlockPos(foot[0], site.y(), foot[1]);
        BlockPos oldHead = new BlockPos(head[0], site.y(), head[1]);
        if (server.isLoaded(oldFoot) && server.isLoaded(oldHead)) {
            BlockState footState = server.getBlockState(oldFoot);
            BlockState headState = server.getBlockState(oldHead);
            Direction back = Direction.from2DDataValue(AirportLayout.facing(site, 1, 0));
            if (footState.getBlock() instanceof BedBlock && headState.is(footState.getBlock())
                    && footState.getValue(BedBlock.PART) == BedPart.FOOT
                    && headState.getValue(BedBlock.PART) == BedPart.HEAD
                    && footState.getValue(BedBlock.FACING) == back) {
                // Returning false here leaves the treads already turned; the next attempt finds
                // them right and skips them.
                if (footState.getValue(BedBlock.OCCUPIED) || headState.getValue(BedBlock.OCCUPIED)) return false; // try again later
                // This starts from the default state, so OCCUPIED and other properties are reset.
                // The old head cell becomes the foot and the old foot the head, facing reversed,
                // so the same cells now match `back` no longer and the fix never repeats.
                BlockState bed = footState.getBlock().defaultBlockState().setValue(BedBlock.FACING, back.getOpposite());
                // UPDATE_KNOWN_SHAPE skips the neighbour shape updates, which could remove a bed
                // half whose partner does not match yet. Between these two calls the halves
                // briefly disagree.
                server.setBlock(oldHead, bed.setValue(BedBlock.PART, BedPart.FOOT),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                server.setBlock(oldFoot, bed.setValue(BedBlock.PART, BedPart.HEAD),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                fixed += 2;
            }
            if (fixed > 0) LogUtils.getLogger()
                    .info("Tower at {}: what 0.21.0 generated inside it put right ({} blocks)",
                            worldPosition.toShortString(), fixed);
            // Once both bed cells are loaded, the check counts as done whether or not a bed was
            // there. While either cell is unloaded, false brings it back.
            return true;
        }
        return false;
    }

    /** Moves the cab light to the given spot, or removes it when that is null. */
    private void cabLight(ServerLevel server, BlockPos at) {
        // The remembered spot is forgotten only after it was actually cleared. An unloaded or
        // replaced spot is kept and tried again.
        if (cabLight != null && !cabLight.equals(at) && server.isLoaded(cabLight)
                && server.getBlockState(cabLight).is(Blocks.LIGHT)) {
            server.setBlock(cabLight, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            cabLight = null;
            setChanged();
        }
        // The light goes only into loaded air, never over another block.
        if (at != null && !at.equals(cabLight) && server.isLoaded(at) && server.getBlockState(at).isAir()) {
            server.setBlock(at, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, CAB_LIGHT),
                    Block.UPDATE_ALL);
            cabLight = at;
            setChanged();
        }
    }

    /** Switches this tower's floodlights to follow circuit 3. */
    private void floodlights(ServerLevel server) {
        boolean on = intensities()[3] > 0;
        int changed = 0;
        // At most 16 changes per call.
        for (BlockPos p : AirfieldData.of(server).floodlightsNear(worldPosition.getX(), worldPosition.getZ(), AIRFIELD_M)) {
            // Past 16 changes the rest wait for the next call, 40 ticks later.
            if (changed >= 16 || !server.isLoaded(p)) continue;
            BlockState s = server.getBlockState(p);
            if (!(s.getBlock() instanceof AirfieldBlocks.Floodlight)) continue;
            if (s.getValue(AirfieldBlocks.Floodlight.LIT) == on) continue;
            // The nearest-tower search runs last, after the cheaper checks.
            if (!nearestTower(AirfieldData.of(server), p.getX(), p.getZ()).equals(worldPosition)) continue;
            server.setBlock(p, s.setValue(AirfieldBlocks.Floodlight.LIT, on), Block.UPDATE_CLIENTS);
            changed++;
        }
    }

    void request(UUID vehicle, Atc.Request r) {
        requests.put(vehicle, r);
        // Nobody in control: three CALLs from one pilot within five seconds
        // switch on the pilot lights.
        if (r == Atc.Request.CALL && level != null) {
            double now = level.getGameTime() * 0.05;
            var c = clicks.computeIfAbsent(vehicle, k -> new ArrayDeque<>());
            c.addLast(now);
            while (!c.isEmpty() && now - c.peekFirst() > 5) c.removeFirst();
            // Three CALLs within five seconds, only while nobody is in control.
            if (c.size() >= 3 && !manned && holder == null) {
                // Seconds of game time: 900 s is fifteen minutes.
                pilotLightsUntilS = now + 900; // fifteen minutes
                // Clearing stops a fourth CALL from retriggering at once.
                c.clear();
                say("pilot lights");
            }
        }
    }

    // ---- manual control ---------------------------------------------------------------

    /** @return a message for the player, or null when there is nothing to say. */
    Component command(ServerPlayer player, AirportNetwork.Command c) {
        switch (c.kind()) {
            case TAKE -> {
                // The holder may take control again; only someone else is refused.
                if (holder != null && !holder.equals(player.getUUID()))
                    return Component.translatable("hdfv.tower.taken");
                holder = player.getUUID();
                say(player.getGameProfile().getName() + " takes control");
            }
            case RELEASE -> {
                if (player.getUUID().equals(holder)) { holder = null; say("control released"); }
            }
            case INSTRUCT -> {
                if (!player.getUUID().equals(holder))
                    return Component.translatable("hdfv.tower.not_in_control");
                var all = Atc.Instruction.values();
                // floorMod maps any value, negative too, onto an instruction: -1 gives the last.
                commands.add(new Atc.Command(c.target(), all[Math.floorMod(c.value(), all.length)]));
            }
            case CIRCUIT_STEP -> {
                // The circuit index comes from the low bits of the target id; the step is clamped
                // to 0–5.
                steps[Math.floorMod(c.target().getLeastSignificantBits(), steps.length)] = Math.clamp(c.value(), 0, 5);
                setChanged();
            }
            case CIRCUIT_AUTO -> {
                auto[Math.floorMod(c.target().getLeastSignificantBits(), auto.length)] = c.value() != 0;
                setChanged();
            }
            case PAINT -> { return paintRunways(player); }
            default -> {}
        }
        return null;
    }

    public UUID holder() { return holder; }

    /** Whoever holds control and is no longer looking at this controller loses it. */
    private void checkHolder(ServerLevel server) {
        if (holder == null) return;
        ServerPlayer p = server.getServer().getPlayerList().getPlayer(holder);
        // Control is lost when the player is offline, in another menu, at another tower, or too
        // far for the menu. This is checked every 20 ticks.
        if (p == null || !(p.containerMenu instanceof TowerMenu m) || !m.pos.equals(worldPosition) || !m.stillValid(p)) {
            holder = null;
            say("control released");
        }
    }

    private Component paintRunways(ServerPlayer player) {
        if (!(level instanceof ServerLevel server)) return null;
        int painted = 0;
        for (Runway r : runways(server)) {
            for (var e : RunwayMarkings.of(r).entrySet()) {
                int x = RunwayMarkings.keyX(e.getKey()), z = RunwayMarkings.keyZ(e.getKey());
                // The marked surface lies one block below the runway's rounded height.
                BlockPos p = new BlockPos(x, (int) Math.round(r.y()) - 1, z);
                if (!server.isLoaded(p)) continue;
                BlockState s = server.getBlockState(p);
                if (!(s.getBlock() instanceof MarkedSurfaceBlock m)) continue;
                BlockState next = m.marked(e.getValue());
                // Only real changes are written and counted.
                if (next != s) {
                    server.setBlock(p, next, Block.UPDATE_CLIENTS);
                    painted++;
                }
            }
        }
        return Component.translatable("hdfv.tower.painted", painted);
    }

    // ---- screen ---------------------------------------------------------------------

    @Override
    public void openScreen(ServerPlayer player) { TowerMenu.open(player, this); }

    @Override
    public CompoundTag view() {
        CompoundTag t = new CompoundTag();
        t.putBoolean("Powered", powered);
        return t;
    }

    @Override
    public Component status() {
        if (!formed()) return Component.translatable("hdfv.tower.status.unformed");
        return Component.translatable(powered
                ? (manned ? "hdfv.tower.status.manned" : "hdfv.tower.status.unmanned")
                : "hdfv.tower.status.unpowered");
    }

    @Override
    protected void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putIntArray("Steps", steps);
        int autoBits = 0;
        // Bit i is set when circuit i is automatic; all six give 63.
        for (int i = 0; i < auto.length; i++) if (auto[i]) autoBits |= 1 << i;
        tag.putInt("Auto", autoBits);
        // Only the letter is saved; the ATIS itself is rebuilt on the first tick.
        if (atis != null) tag.putString("AtisLetter", String.valueOf(atis.letter()));
        if (cabLight != null) tag.putLong("CabLight", cabLight.asLong());
    }

    @Override
    protected void load(CompoundTag tag, HolderLookup.Provider registries) {
        int[] savedSteps = tag.getIntArray("Steps");
        // A missing tag yields an empty array and keeps the defaults; extra entries are ignored
        // and values are clamped.
        for (int i = 0; i < Math.min(savedSteps.length, steps.length); i++) steps[i] = Math.clamp(savedSteps[i], 0, 5);
        // Without the tag all circuits stay automatic.
        if (tag.contains("Auto")) {
            int autoBits = tag.getInt("Auto");
            for (int i = 0; i < auto.length; i++) auto[i] = (autoBits & (1 << i)) != 0;
        }
        // Restored so a cab light placed before unloading can still be removed.
        cabLight = tag.contains("CabLight") ? BlockPos.of(tag.getLong("CabLight")) : null;
    }

    /** The live entity a track points at, for when the menu wants more than position. */
    static PartVehicle vehicle(ServerLevel server, UUID id) {
        Entity e = server.getEntity(id);
        return e instanceof PartVehicle v ? v : null;
    }
}
