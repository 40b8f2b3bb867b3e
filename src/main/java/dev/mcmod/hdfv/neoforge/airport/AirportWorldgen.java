/*
 * Plans airports one region at a time for the overworld and stores each finished plan with the
 * world's airfield data. Loading the level builds a Context holding the seed, the prevailing wind
 * direction, the regions that are old, the structure sets to avoid and a map of plan futures
 * seeded from saved plans. Unloading drops the Context and its queued plans. Whichever thread
 * first asks for a region plans it: chunk generation, a caller of planOf or nearest, or the
 * background AHEAD thread. The shared future map makes every other caller wait for that result, so
 * each region is planned at most once per Context. New plans go into PENDING, and the server
 * thread registers them after each tick. Every 100 ticks the regions around players are queued for
 * background planning. Probe answers the planner's terrain questions from the chunk generator
 * without generating chunks.
 */
package dev.mcmod.hdfv.neoforge.airport;

import com.mojang.logging.LogUtils;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.neoforge.probe.WorldAir;
import dev.mcmod.hdfv.airport.AirportLayout;
import dev.mcmod.hdfv.airport.AirportPlanner;
import dev.mcmod.hdfv.airport.Fixture;
import dev.mcmod.hdfv.airport.RunwayMarkings;
import dev.mcmod.hdfv.neoforge.HdfvConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;

/**
 * Plans airports region by region as the overworld generates. Regions that had region files
 * before airports were planned are never planned over, and sites keep clear of villages and
 * pillager outposts.
 */
@EventBusSubscriber(modid = "hdfv")
public final class AirportWorldgen {

    private AirportWorldgen() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Biomes an airport may be built in. */
    public static final TagKey<Biome> HAS_AIRPORT = TagKey.create(Registries.BIOME,
            ResourceLocation.fromNamespaceAndPath("hdfv", "has_airport"));
    /**
     * Matches region file names with signed coordinates; for example "r.-1.2.mca" gives region x
     * -1 in group 1 and z 2 in group 2.
     */
    private static final Pattern REGION_FILE = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");

    /**
     * oldRegions and avoid are immutable copies. The plans map is shared by every planning thread
     * of the level. A completed future holding an empty Optional means the region has no airport,
     * either because the planner returned null or because planning threw.
     */
    private record Context(long seed, double prevailingTowardRad, Set<Long> oldRegions,
            List<Holder<StructureSet>> avoid,
            Map<Long, CompletableFuture<Optional<AirportPlanner.Plan>>> plans) {}
    /** Planning state per loaded level; removed when the level unloads. */
    private static final Map<ServerLevel, Context> CONTEXTS = new ConcurrentHashMap<>();
    /** A new plan waiting to be registered on the server thread. */
    private record Pending(ServerLevel level, AirportPlanner.Plan plan) {}
    /**
     * Filled by any planning thread and drained only by tick on the server thread.
     */
    private static final Queue<Pending> PENDING = new ConcurrentLinkedQueue<>();
    /** How often, in ticks, the regions around players are planned ahead. */
    private static final int AHEAD_TICKS = 100;

    /** Build its planning state. The region files it was made of are remembered for good. */
    @SubscribeEvent
    public static void loaded(LevelEvent.Load event) {
        // Only the overworld gets a Context, so for every other level the lookups below return
        // null or "no airports in this level".
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) {
            return;
        }
        AirfieldData data = AirfieldData.of(level);
        // When oldRegions is null, the level has not been loaded with airports before. Every
        // region file already on disk becomes old, and the version is recorded so the branch below
        // is skipped.
        if (data.oldRegions() == null) {
            data.setOldRegions(regionFiles(level));
            data.setPlannerVersion(2);
        }
        // The log call reads plannerVersion before it is raised, so it reports the world's
        // previous version. The old set is the union of what was recorded and the files present
        // now.
        if (data.plannerVersion() < 2) {
            // Regions generated under an older planner count as old too.
            Set<Long> old = new java.util.HashSet<>(data.oldRegions());
            old.addAll(regionFiles(level));
            data.setOldRegions(old);
            LOGGER.info("Airports: the planner is version {} now (the world's was {}); {} region files are old to it",
                    2, data.plannerVersion(), old.size());
            data.setPlannerVersion(2);
        }
        // A set that is missing from the registry is simply not avoided; ifPresent adds only the
        // holders that exist.
        List<Holder<StructureSet>> avoid = new ArrayList<>();
        Registry<StructureSet> sets = level.registryAccess().registryOrThrow(Registries.STRUCTURE_SET);
        sets.getHolder(BuiltinStructureSets.VILLAGES).ifPresent(avoid::add);
        sets.getHolder(BuiltinStructureSets.PILLAGER_OUTPOSTS).ifPresent(avoid::add);
        Map<Long, CompletableFuture<Optional<AirportPlanner.Plan>>> plans = new ConcurrentHashMap<>();
        // Saved plans become already-completed futures. Their regions are never planned again, and
        // planned() returns them at once without blocking.
        for (var e : data.plans().entrySet()) {
            plans.put(e.getKey(), CompletableFuture.completedFuture(Optional.of(e.getValue())));
        }
        long seed = level.getSeed();
        // The wind direction is computed once per load from the seed and dimension and reused for
        // every region.
        CONTEXTS.put(level, new Context(seed, WorldAir.prevailingTowardRad(seed, level.dimension()),
                Set.copyOf(data.oldRegions()), List.copyOf(avoid), plans));
        if (!data.oldRegions().isEmpty()) {
            LOGGER.info("Airports: {} region files were there before airports; none is planned over them",
                    data.oldRegions().size());
        }
    }

    @SubscribeEvent
    public static void unloaded(LevelEvent.Unload event) {
        // Queued plans of this level are dropped so tick cannot register them afterwards.
        // Background tasks already submitted see that the Context has gone and skip planning.
        if (event.getLevel() instanceof ServerLevel level) {
            CONTEXTS.remove(level);
            PENDING.removeIf(p -> p.level() == level);
        }
    }

    /** The regions that have a non-empty region file on disk. */
    static Set<Long> regionFiles(ServerLevel level) {
        // The region folder lives under the dimension's storage folder inside the world directory.
        Path dir = DimensionType.getStorageFolder(level.dimension(),
                level.getServer().getWorldPath(LevelResource.ROOT)).resolve("region");
        var out = new java.util.HashSet<Long>();
        // With no region folder, no region is old.
        if (!Files.isDirectory(dir)) {
            return out;
        }
        try (Stream<Path> files = Files.list(dir)) {
            files.forEach(f -> {
                Matcher m = REGION_FILE.matcher(f.getFileName().toString());
                try {
                    // Zero-length files are skipped, so a region file that exists but holds
                    // nothing does not make its region old.
                    if (m.matches() && Files.size(f) > 0) {
                        out.add(AirportPlanner.regionKey(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
                    }
                } catch (IOException ignored) {
                    out.add(AirportPlanner.regionKey(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
                }
            });
        } catch (IOException e) {
            // When the folder cannot be listed, regions -4 to 3 on both axes (64 regions) are
            // marked old.
            LOGGER.warn("Airports: could not list {}; treating the world as old everywhere near spawn", dir, e);
            for (int x = -4; x < 4; x++) {
                for (int z = -4; z < 4; z++) {
                    out.add(AirportPlanner.regionKey(x, z));
                }
            }
        }
        return out;
    }

    /** The plan for the region holding this chunk's centre, or null. */
    static AirportPlanner.Plan plan(WorldGenLevel level, ChunkGenerator generator, ChunkPos chunk) {
        ServerLevel server = level.getLevel();
        Context c = CONTEXTS.get(server);
        if (c == null) {
            return null;
        }
        // The chunk's middle block decides the region, so a chunk always maps to exactly one
        // region.
        int rx = AirportPlanner.regionOf(chunk.getMiddleBlockX());
        int rz = AirportPlanner.regionOf(chunk.getMiddleBlockZ());
        return plan(server, c, generator, rx, rz);
    }

    /**
     * Runs the planner on the calling thread when this call wins putIfAbsent; a worldgen thread
     * that wins blocks until the plan is done. Callers that lose the race block in join until the
     * winner finishes. On a RuntimeException the future is completed empty before rethrowing, so
     * waiters do not hang and the region has no airport until the next load.
     */
    private static AirportPlanner.Plan plan(ServerLevel server, Context c, ChunkGenerator generator,
            int rx, int rz) {
        long key = AirportPlanner.regionKey(rx, rz);
        // The first caller for a region plans it; any other caller waits for that result.
        var f = c.plans().get(key);
        if (f == null) {
            var mine = new CompletableFuture<Optional<AirportPlanner.Plan>>();
            f = c.plans().putIfAbsent(key, mine);
            if (f == null) {
                f = mine;
                // The start time is used only for the elapsed milliseconds in the log lines.
                long t0 = System.nanoTime();
                try {
                    // A fresh Probe per region means the column caches and the 30000-sample budget
                    // both apply to one plan only.
                    Probe probe = new Probe(generator, server.getChunkSource().randomState(), server,
                            server.getChunkSource().getGeneratorState(), c);
                    AirportPlanner.Plan p = AirportPlanner.plan(c.seed(), rx, rz, c.prevailingTowardRad(),
                            probe, HdfvConfig.airportTiers());
                    // The future is completed before the plan is queued and logged, so waiting
                    // threads are released as early as possible.
                    mine.complete(Optional.ofNullable(p));
                    if (p != null) {
                        PENDING.add(new Pending(server, p));
                        LOGGER.info("Airports: region {} {} has a {} one, runway {} m along {} at {} {}, surface y {}"
                                + " ({} samples, {} ms)",
                                rx, rz, p.tier(), p.lengthM(), p.axis(), p.runway().centre().x(),
                                p.runway().centre().z(), p.surfaceY(), probe.samples(), (System.nanoTime() - t0) / 1_000_000);
                    } else {
                        LOGGER.debug("Airports: region {} {} has none ({} samples, {} ms)", rx, rz,
                                probe.samples(), (System.nanoTime() - t0) / 1_000_000);
                    }
                } catch (RuntimeException e) {
                    mine.complete(Optional.empty());
                    throw e;
                }
            }
        }
        // Returns immediately for saved plans; otherwise this waits until planning of the region
        // has completed.
        return f.join().orElse(null);
    }

    /** A region's plan if it has already been made, or null; never plans and never blocks. */
    public static AirportPlanner.Plan planned(ServerLevel level, int rx, int rz) {
        Context c = CONTEXTS.get(level);
        if (c == null) {
            return null;
        }
        var f = c.plans().get(AirportPlanner.regionKey(rx, rz));
        // A region still being planned returns null here rather than blocking.
        return f != null && f.isDone() ? f.join().orElse(null) : null;
    }

    /** A region's plan, planning the region now if needed. */
    public static AirportPlanner.Plan planOf(ServerLevel level, int rx, int rz) {
        Context c = CONTEXTS.get(level);
        if (c == null) {
            return null;
        }
        // Uses the level's own generator and may run a full plan on the calling thread.
        return plan(level, c, level.getChunkSource().getGenerator(), rx, rz);
    }

    /** The planner's account of a region, followed by how many columns it sampled and how long it took. */
    public static List<String> diagnose(ServerLevel level, int rx, int rz) {
        Context c = CONTEXTS.get(level);
        if (c == null) {
            return List.of("no airports in this level");
        }
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        Probe probe = new Probe(generator, level.getChunkSource().randomState(), level,
                level.getChunkSource().getGeneratorState(), c);
        long t0 = System.nanoTime();
        // Calls the planner's diagnose with a fresh Probe, leaving the plans map untouched. The
        // airport tiers from config are not passed here.
        List<String> out = new ArrayList<>(AirportPlanner.diagnose(c.seed(), rx, rz, c.prevailingTowardRad(), probe));
        // The time covers only the planner call, not the Probe construction.
        out.add(probe.samples() + " columns sampled, " + (System.nanoTime() - t0) / 1_000_000 + " ms");
        return out;
    }

    /** What the planner sees at a column next to what generation actually wrote there. */
    public static String probeAt(ServerLevel level, int x, int z) {
        Context c = CONTEXTS.get(level);
        if (c == null) {
            return "no airports in this level";
        }
        Probe probe = new Probe(level.getChunkSource().getGenerator(), level.getChunkSource().randomState(), level,
                level.getChunkSource().getGeneratorState(), c);
        // Planner heights come from the generator's base column, while the heightmaps below come
        // from the chunk as it was actually generated.
        int s = probe.surfaceY(x, z);
        int g = probe.groundY(x, z);
        // The biome is sampled at ground height; "?" is shown when the holder has no registry key.
        String biome = probe.biome(x, g, z).unwrapKey().map(k -> k.location().toString()).orElse("?");
        // Chunk coordinates and local coordinates come from shifting and masking; for example x =
        // -1 is chunk -1, local 15. Asking for a LevelChunk loads or fully generates that chunk.
        LevelChunk chunk = level.getChunk(x >> 4, z >> 4);
        // The heightmap height is the top block's y, so adding 1 gives the first free y, the same
        // convention Probe uses for surface and ground.
        int ws = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 0xf, z & 0xf) + 1;
        int of = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, x & 0xf, z & 0xf) + 1;
        String top = level.getBlockState(new BlockPos(x, ws - 1, z)).getBlock().getDescriptionId();
        return String.format("%d %d: planner surface %d ground %d %s (suits %b); generated surface %d floor %d, top %s",
                x, z, s, g, biome, probe.suitableBiome(x, z), ws, of, top);
    }

    /**
     * Plans any region in range that has no plan yet.
     */
    public static AirportPlanner.Plan nearest(ServerLevel level, double x, double z, int regions) {
        return nearest(level, x, z, regions, true);
    }

    /** The nearest airport within the given number of regions, searched ring by ring outwards.
        Regions not planned yet are planned only when {@code plan} is set. */
    public static AirportPlanner.Plan nearest(ServerLevel level, double x, double z, int regions, boolean plan) {
        // Flooring before the cast keeps negative positions in the right block: -0.5 becomes -1,
        // not 0.
        int rx = AirportPlanner.regionOf((int) Math.floor(x));
        int rz = AirportPlanner.regionOf((int) Math.floor(z));
        AirportPlanner.Plan best = null;
        double bestD = Double.MAX_VALUE;
        for (int r = 0; r <= regions; r++) {
            for (int i = -r; i <= r; i++) {
                for (int j = -r; j <= r; j++) {
                    // Keeps only the cells at Chebyshev distance r, so ring 0 is the player's own
                    // region and ring r holds 8r regions.
                    if (Math.max(Math.abs(i), Math.abs(j)) != r) {
                        continue;
                    }
                    // With plan set, this may block while each unplanned region is planned;
                    // otherwise only finished plans are considered.
                    AirportPlanner.Plan p = plan ? planOf(level, rx + i, rz + j) : planned(level, rx + i, rz + j);
                    if (p != null) {
                        Vec3d centre = p.runway().centre();
                        // Distance is horizontal only, from the given point to the runway centre.
                        double d = Math.hypot(centre.x() - x, centre.z() - z);
                        if (d < bestD) {
                            bestD = d;
                            best = p;
                        }
                    }
                }
            }
            // Stops after ring r once the best distance is under r region widths. For r = 0 this
            // never fires because bestD cannot be negative, so the eight neighbouring regions are
            // always searched.
            if (best != null && bestD < r * AirportPlanner.REGION) {
                break;
            }
        }
        return best;
    }

    /** Whether airports are planned in this level. */
    public static boolean planning(ServerLevel level) {
        return CONTEXTS.containsKey(level);
    }

    /** Registers finished plans and, every 100 ticks, plans ahead of the players. */
    @SubscribeEvent
    public static void tick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // Every queued plan is registered here on the server thread, including plans from worldgen
        // and planner threads. Plans whose level has no Context any more are discarded.
        Pending p;
        while ((p = PENDING.poll()) != null) {
            if (CONTEXTS.containsKey(p.level())) {
                register(p.level(), p.plan());
            }
        }
        // getTickCount is the server's tick counter, so the look-ahead runs on every 100th tick.
        if (event.getServer().getTickCount() % AHEAD_TICKS == 0) {
            ahead();
        }
    }

    /** A single low-priority daemon thread that plans regions ahead of the players. */
    private static final java.util.concurrent.ExecutorService AHEAD =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "hdfv airport planner");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });

    /**
     * Region keys submitted to AHEAD and not yet finished. A key is removed in the task's finally
     * block, so the region can be queued again later if it still has no entry in plans.
     */
    private static final Set<Long> QUEUED = ConcurrentHashMap.newKeySet();

    /** Queues the region each player is in and the eight around it for planning, unless they
        are planned or queued already. */
    private static void ahead() {
        // With airports switched off in config, nothing is planned ahead.
        if (!HdfvConfig.airports()) {
            return;
        }
        for (var e : CONTEXTS.entrySet()) {
            ServerLevel level = e.getKey();
            Context c = e.getValue();
            ChunkGenerator generator = level.getChunkSource().getGenerator();
            // Flat worlds are skipped unless config allows airports in them.
            if (generator instanceof FlatLevelSource && !HdfvConfig.airportsInFlatWorlds()) {
                continue;
            }
            for (ServerPlayer player : level.players()) {
                int rx = AirportPlanner.regionOf((int) Math.floor(player.getX()));
                int rz = AirportPlanner.regionOf((int) Math.floor(player.getZ()));
                for (int i = -1; i <= 1; i++) {
                    for (int j = -1; j <= 1; j++) {
                        int ax = rx + i;
                        int az = rz + j;
                        long key = AirportPlanner.regionKey(ax, az);
                        // containsKey also sees plans in progress, and QUEUED.add fails for keys
                        // already waiting. Together they keep at most one task per region, up to
                        // nine per player every 100 ticks.
                        if (c.plans().containsKey(key) || !QUEUED.add(key)) {
                            continue;
                        }
                        // ax, az and key are copies made per iteration so the task captures fixed
                        // values.
                        AHEAD.execute(() -> {
                            try {
                                // The identity check skips the task if the level was unloaded, or
                                // reloaded with a new Context, after it was queued.
                                if (CONTEXTS.get(level) == c) {
                                    plan(level, c, generator, ax, az);
                                }
                            } catch (RuntimeException ex) {
                                // plan() has already completed the region's future empty, so the
                                // failure leaves that region without an airport for this load.
                                LOGGER.error("Airport planning failed for region {} {}; no airport there", ax, az, ex);
                            } finally {
                                QUEUED.remove(key);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Stores a plan with the world's airfield data, together with its light fixtures, the
     * threshold markings, the tower and the floodlights.
     */
    static void register(ServerLevel level, AirportPlanner.Plan p) {
        // Gathers the runway lights, threshold marks, tower position and floodlight positions,
        // then stores them with the plan in one addPlan call.
        List<Fixture> lights = AirportLayout.fixtures(p);
        Map<Long, int[]> thresholds = new HashMap<>();
        for (var m : AirportLayout.marks(p).entrySet()) {
            // Only threshold paint is kept; every other marking is ignored here.
            if (m.getValue().paint() != RunwayMarkings.Paint.THRESHOLD) {
                continue;
            }
            // The mark key encodes a column, and keyX and keyZ recover its block x and z.
            int x = RunwayMarkings.keyX(m.getKey());
            int z = RunwayMarkings.keyZ(m.getKey());
            // Keyed by the block one below the plan's surface y, with the mark's dx and dz
            // direction as the value.
            thresholds.put(BlockPos.asLong(x, p.surfaceY() - 1, z), new int[]{m.getValue().dx(), m.getValue().dz()});
        }
        var t = AirportLayout.tower(p);
        List<BlockPos> floods = new ArrayList<>();
        for (var th : AirportLayout.things(p)) {
            if (th.kind() == AirportLayout.ThingKind.FLOODLIGHT) {
                floods.add(new BlockPos(th.x(), th.y(), th.z()));
            }
        }
        // A plan without a tower stores a null tower position.
        AirfieldData.of(level).addPlan(p, lights, thresholds, t == null ? null : new BlockPos(t.x(), t.y(), t.z()),
                floods);
    }

    /**
     * Answers the planner's questions about terrain from the generator itself, without
     * generating chunks: column heights, biomes, old regions and nearby settlements.
     */
    static final class Probe implements AirportPlanner.TerrainProbe {
        private final ChunkGenerator generator;
        private final RandomState random;
        private final LevelHeightAccessor heights;
        private final ChunkGeneratorStructureState structures;
        private final Context context;
        /**
         * Keys pack x and z into a BlockPos long with y fixed at 0; values are {surface, ground}.
         * Each Probe is made for a single call and used from the thread that made it.
         */
        private final Map<Long, int[]> columns = new HashMap<>();
        /**
         * Counts base columns computed, that is cache misses of column(); rough heights from the
         * density function are not counted.
         */
        private int samples;

        /** The initial density without jaggedness, or null when the generator is not noise based. */
        private final net.minecraft.world.level.levelgen.DensityFunction initial;
        private final int minY;
        private final int maxY;

        Probe(ChunkGenerator generator, RandomState random, LevelHeightAccessor heights,
                ChunkGeneratorStructureState structures, Context context) {
            this.generator = generator;
            this.random = random;
            this.heights = heights;
            this.structures = structures;
            this.context = context;
            // For noise-based generators the scan range is clipped to both the noise settings and
            // the level's build height. For example, noise minY -64 with height 384 gives maxY
            // 320.
            if (generator instanceof net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator noise) {
                var settings = noise.generatorSettings().value().noiseSettings();
                this.initial = random.router().initialDensityWithoutJaggedness();
                this.minY = Math.max(settings.minY(), heights.getMinBuildHeight());
                this.maxY = Math.min(settings.minY() + settings.height(), heights.getMaxBuildHeight());
                this.seaLevel = generator.getSeaLevel();
            } else {
                this.initial = null;
                this.seaLevel = 0;
                this.minY = this.maxY = 0;
            }
        }

        /** A quick ground height from the initial density: scanned downwards in steps of eight
            blocks to the first solid sample, then refined block by block within that step. */
        private int preliminary(int x, int z) {
            // Starts at the highest y that lies on an 8-block grid counted from minY. For example,
            // minY 0 and maxY 100 give 100 mod 8 = 4, so the scan starts at l = 96.
            int l = maxY - Math.floorMod(maxY - minY, 8);
            // A density above 0.390625 counts as solid here, both in this scan and in the
            // refinement below.
            while (l >= minY
                    && initial.compute(new net.minecraft.world.level.levelgen.DensityFunction.SinglePointContext(x, l, z)) <= 0.390625) {
                l -= 8;
            }
            // No solid sample anywhere in range reports the ground at minY.
            if (l < minY) {
                return minY;
            }
            // Checks the seven blocks above the solid sample l, capped below maxY, from the top
            // down. For example, if l = 64 is solid and 68 is the highest solid block in 65–71,
            // the result is 69. If none is solid, the result is l + 1.
            for (int k = Math.min(l + 7, maxY - 1); k > l; k--) {
                if (initial.compute(new net.minecraft.world.level.levelgen.DensityFunction.SinglePointContext(x, k, z)) > 0.390625) {
                    return k + 1;
                }
            }
            return l + 1;
        }

        int samples() {
            return samples;
        }

        /** Planning gives up once more than 30000 columns have been sampled. */
        @Override
        public boolean exhausted() {
            // The check is strict, so the planner is exhausted only after the 30001st column.
            return samples > 30_000;
        }

        /** The surface and ground heights of the generator's base column, cached per column. */
        private int[] column(int x, int z) {
            // samples is incremented inside the mapping function, so cached columns do not count
            // towards the limit.
            return columns.computeIfAbsent(BlockPos.asLong(x, 0, z), k -> {
                samples++;
                // The base column is the generator's terrain before features and structures are
                // placed.
                var column = generator.getBaseColumn(x, z, heights, random);
                int top = heights.getMaxBuildHeight() - 1;
                int bottom = heights.getMinBuildHeight();
                int surface = bottom;
                int ground = bottom;
                // Scans from the top down. surface is set at the first non-air block, which can be
                // water; ground is set at the first block that blocks motion, which water does
                // not. For example, water topped at y 62 over stone at y 40 gives surface 63 and
                // ground 41. An all-air column leaves both at the minimum build height.
                for (int y = top; y >= bottom; y--) {
                    BlockState s = column.getBlock(y);
                    if (surface == bottom && !s.isAir()) {
                        surface = y + 1;
                    }
                    if (s.blocksMotion()) {
                        ground = y + 1;
                        break;
                    }
                }
                // The surface is never reported below the ground.
                return new int[]{Math.max(surface, ground), ground};
            });
        }

        private final Map<Long, Integer> rough = new HashMap<>();

        /** The ground height from the initial density, cached per column. */
        @Override
        public int roughGroundY(int x, int z) {
            // Without a density function, the rough ground is the exact ground, and that costs a
            // full column sample.
            if (initial == null) {
                return groundY(x, z);
            }
            return rough.computeIfAbsent(BlockPos.asLong(x, 0, z), k -> preliminary(x, z));
        }

        @Override
        public int roughSurfaceY(int x, int z) {
            // Fills up to sea level, so rough ground at 50 with sea level 63 gives a rough surface
            // of 63.
            return initial == null ? surfaceY(x, z) : Math.max(roughGroundY(x, z), seaLevel);
        }

        /** The generator's sea level for noise based generators, otherwise 0. */
        private final int seaLevel;

        @Override
        public int surfaceY(int x, int z) {
            return column(x, z)[0];
        }

        @Override
        public int groundY(int x, int z) {
            return column(x, z)[1];
        }

        private Holder<Biome> biome(int x, int y, int z) {
            // Biomes are sampled at quarter resolution; QuartPos.fromBlock shifts right by 2, so
            // block x = -5 becomes quart -2.
            return generator.getBiomeSource().getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y),
                    QuartPos.fromBlock(z), random.sampler());
        }

        @Override
        public boolean suitableBiome(int x, int z) {
            // The biome at the ground the airport sits on.
            return biome(x, groundY(x, z), z).is(HAS_AIRPORT);
        }

        @Override
        public boolean blocked(int minX, int minZ, int maxX, int maxZ) {
            // Shifting by 9 gives region file coordinates (32 chunks of 16 blocks), with inclusive
            // bounds: x = -1 is region -1, 511 is 0 and 512 is 1. If any region the rectangle
            // touches is old, the whole area is blocked.
            for (int rx = minX >> 9; rx <= maxX >> 9; rx++) {
                for (int rz = minZ >> 9; rz <= maxZ >> 9; rz++) {
                    if (context.oldRegions().contains(AirportPlanner.regionKey(rx, rz))) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public List<int[]> settlements(int minX, int minZ, int maxX, int maxZ) {
            List<int[]> out = new ArrayList<>();
            // Inclusive chunk bounds of the area; an arithmetic shift floors negatives, so block
            // -1 is chunk -1.
            int cx0 = minX >> 4;
            int cz0 = minZ >> 4;
            int cx1 = maxX >> 4;
            int cz1 = maxZ >> 4;
            for (Holder<StructureSet> set : context.avoid()) {
                // Only random-spread placements are checked; sets with any other placement type
                // are ignored.
                if (!(set.value().placement() instanceof RandomSpreadStructurePlacement p)) {
                    continue;
                }
                int spacing = p.spacing();
                // The placement cells the area can touch.
                for (int gx = Math.floorDiv(cx0, spacing); gx <= Math.floorDiv(cx1, spacing); gx++) {
                    for (int gz = Math.floorDiv(cz0, spacing); gz <= Math.floorDiv(cz1, spacing); gz++) {
                        // The chunk the placement picks in this cell, if it lies inside the area
                        // and is a structure chunk.
                        ChunkPos c = p.getPotentialStructureChunk(context.seed(), gx * spacing, gz * spacing);
                        if (c.x < cx0 || c.x > cx1 || c.z < cz0 || c.z > cz1
                                || !p.isStructureChunk(structures, c.x, c.z)) {
                            continue;
                        }
                        // The structure's position is taken as the middle block of its start
                        // chunk.
                        int bx = c.getMiddleBlockX();
                        int bz = c.getMiddleBlockZ();
                        // Sampling this biome costs a full column, which also counts towards the
                        // sample limit.
                        Holder<Biome> b = biome(bx, groundY(bx, bz), bz);
                        // Counted only if one of the set's structures can generate in that biome.
                        for (var e : set.value().structures()) {
                            if (e.structure().value().biomes().contains(b)) {
                                // Adds at most one entry per placement cell, even when several
                                // structures of the set could generate in that biome.
                                out.add(new int[]{bx, bz});
                                break;
                            }
                        }
                    }
                }
            }
            return out;
        }
    }
}
