// Stand-in for Minecraft's Level: holds block states, block entities and entities by position, and ticks them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.BlockCapability;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD =
        ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registries;
    private final Holder<Biome> biome;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final PriorityQueue<Scheduled> scheduled = new PriorityQueue<>();
    private long scheduledCount;
    protected long gameTime;
    protected long dayTime;
    protected float rainLevel;
    protected float thunderLevel;

    /** A block tick due at a game time; ties run in the order they were scheduled. */
    private record Scheduled(long due, long order, BlockPos pos, Block block) implements Comparable<Scheduled> {
        @Override
        public int compareTo(Scheduled o) {
            return due != o.due ? Long.compare(due, o.due) : Long.compare(order, o.order);
        }
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, RegistryAccess registries, Holder<Biome> biome) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.registries = registries;
        this.biome = biome;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public RegistryAccess registryAccess() { return registries; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public MinecraftServer getServer() { return null; }
    /**
     * getServer here always gives null, so unless a subclass overrides it, each call returns a
     * new, empty RecipeManager; the game's level hands out the recipe manager that holds the
     * loaded recipes.
     */
    public RecipeManager getRecipeManager() { return getServer() == null ? new RecipeManager() : getServer().getRecipeManager(); }
    public RandomSource getRandom() { return random; }

    // ---- height ----
    @Override public int getMinBuildHeight() { return -64; }
    /**
     * These are fixed overworld values for every dimension; the game reads the build height from
     * the dimension type, so the Nether, for one, spans 0 to 256.
     */
    @Override public int getHeight() { return 384; }
    @Override public int getSeaLevel() { return 63; }
    @Override public boolean hasChunk(int chunkX, int chunkZ) { return true; } // the whole world is always loaded

    /**
     * Builds a new LevelChunk on each call; the game returns the one chunk object it has loaded
     * there.
     */
    public LevelChunk getChunk(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }

    /** The y above the highest block the heightmap counts in that column. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    // ---- blocks ----
    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    /**
     * Sets the state and runs what follows: the old block's onRemove and the new one's onPlace (server side),
     * block-entity creation, neighbour shape updates and a client update, as the flags ask.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        boolean moved = (flags & 64) != 0;
        if (!isClientSide) old.onRemove(this, pos, state, moved);
        else if (!old.is(state.getBlock())) removeBlockEntity(pos);
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null || !be.getType().isValid(state)) {
                BlockEntity made = eb.newBlockEntity(pos, state);
                if (made != null) setBlockEntity(made);
            } else {
                be.setBlockState(state);
            }
        }
        if (!isClientSide) state.onPlace(this, pos, old, moved);
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        // Neighbours only get updateShape here; with UPDATE_NEIGHBORS the game also calls
        // neighborChanged on each of them, which never happens in this method.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                BlockState ns = getBlockState(n);
                if (ns.isAir()) continue;
                BlockState updated = ns.updateShape(d.getOpposite(), state, this, n, pos);
                if (updated != ns) setBlock(n, updated, flags & ~Block.UPDATE_NEIGHBORS);
            }
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean moving) {
        // Always leaves air; the game puts the block form of the fluid at the position, so a
        // waterlogged block leaves its water behind.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (moving ? 64 : 0));
    }

    /** Clients would be told here; this world has none of its own to tell. */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduled.add(new Scheduled(gameTime + delay, scheduledCount++, pos.immutable(), block));
    }

    // ---- block entities ----
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be == null || be.isRemoved() ? null : be;
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (!be.getType().isValid(getBlockState(pos))) return;
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    public List<BlockEntity> blockEntities() { return List.copyOf(blockEntities.values()); }

    /** A changed block entity marks its chunk for saving; saves here are the in-memory state itself. */
    public void blockEntityChanged(BlockPos pos) {}

    /** Runs every block entity's ticker, as its block hands it out for the current state. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        for (BlockEntity be : List.copyOf(blockEntities.values())) {
            if (be.isRemoved()) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (!(state.getBlock() instanceof EntityBlock eb)) continue;
            BlockEntityTicker ticker = eb.getTicker(this, state, be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
        }
    }

    /** Runs the block ticks that are due. */
    protected void runScheduledTicks() {
        while (!scheduled.isEmpty() && scheduled.peek().due() <= gameTime) {
            Scheduled s = scheduled.poll();
            BlockState state = getBlockState(s.pos());
            if (state.is(s.block()) && this instanceof net.minecraft.server.level.ServerLevel sl) state.tick(sl, s.pos(), random);
        }
    }

    // ---- capabilities (NeoForge) ----
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    // ---- entities ----
    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    public List<Entity> entities() { return List.copyOf(entities); }

    public Entity getEntity(int id) {
        for (Entity e : entities()) if (e.getId() == id) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities()) {
            if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public abstract List<? extends Player> players();

    public Player getPlayerByUUID(java.util.UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    protected void tickEntities() {
        for (Entity e : List.copyOf(entities)) {
            if (e.isRemoved()) entities.remove(e);
            else if (e.getVehicle() == null) tickRiding(e);
        }
        entities.removeIf(Entity::isRemoved);
    }

    /** An entity ticks, is put at its place on what it rides, then its passengers tick after it. */
    private void tickRiding(Entity e) {
        e.setOldPosAndRot();
        e.tick();
        if (e.getVehicle() != null) e.getVehicle().positionRider(e);
        for (Entity p : e.getPassengers()) if (!p.isRemoved()) tickRiding(p);
    }

    // ---- ray casts ----
    /** Marches the ray block by block and returns the first shape it enters, or a miss at its end. */
    public BlockHitResult clip(ClipContext c) {
        Vec3 a = c.getFrom(), b = c.getTo();
        double len = a.distanceTo(b);
        // Takes four samples per block of ray length, so a ray that only grazes a block's corner
        // between two samples misses it, where the game's walk visits every block the ray crosses.
        int steps = Math.max(1, (int) Math.ceil(len * 4));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 p = a.add(b.subtract(a).scale((double) i / steps));
            BlockPos pos = BlockPos.containing(p.x, p.y, p.z);
            if (pos.equals(last)) continue;
            last = pos;
            BlockState s = getBlockState(pos);
            VoxelShape shape = c.getBlockShape(s, this, pos);
            var hit = shape.clip(a, b, pos);
            if (hit.isEmpty() && c.stopsAtFluid(s)) hit = new AABB(pos).clip(a, b);
            if (hit.isPresent()) return new BlockHitResult(hit.get(), faceOf(hit.get(), pos), pos, false);
        }
        Vec3 d = b.subtract(a);
        return BlockHitResult.miss(b, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(b.x, b.y, b.z));
    }

    private static Direction faceOf(Vec3 hit, BlockPos pos) {
        double dx = hit.x - pos.getX() - 0.5, dy = hit.y - pos.getY() - 0.5, dz = hit.z - pos.getZ() - 0.5;
        return Direction.getNearest(dx, dy, dz);
    }

    // ---- time and weather ----
    @Override public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public boolean isRaining() { return rainLevel > 0.2; }
    public boolean isThundering() { return thunderLevel > 0.9 && isRaining(); }

    /** Rain falls on a position open to the sky while it rains. */
    public boolean isRainingAt(BlockPos pos) {
        // Only the heightmap decides here; the game also needs the biome at the position to give
        // rain, not snow or nothing.
        return isRaining() && pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    /** How much the sky has darkened, 0 (noon, clear) to 11: from the sun's height, rain and thunder. */
    public int getSkyDarken() {
        // The day fraction turns linearly into the sun angle here; the game bends it through
        // DimensionType.timeOfDay, so values between noon and midnight differ from the game's.
        double angle = ((dayTime % 24000) / 24000.0 - 0.25) * 2 * Math.PI; // 0 at noon (day time 6000)
        double light = Math.clamp(Math.cos(angle) * 2 + 0.5, 0, 1);
        light *= 1 - rainLevel * 5 / 16.0;
        light *= 1 - thunderLevel * 5 / 16.0;
        return (int) ((1 - light) * 11);
    }

    /** Sky brightness for rendering, 0.2 (night, storm) to 1 (clear noon). */
    public float getSkyDarken(float partialTick) {
        double angle = (((dayTime % 24000) + partialTick) / 24000.0 - 0.25) * 2 * Math.PI;
        double light = Math.clamp(Math.cos(angle) * 2 + 0.2, 0, 1);
        light *= 1 - rainLevel * 5 / 16.0;
        light *= 1 - thunderLevel * 5 / 16.0;
        return (float) (light * 0.8 + 0.2);
    }

    /**
     * Every position gives the biome passed to the constructor; the game looks it up by position.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    // ---- sinks: the sound device and the particle engine are not rebuilt ----
    public void addParticle(ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) {}

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z, double vx, double vy, double vz) {}
}
