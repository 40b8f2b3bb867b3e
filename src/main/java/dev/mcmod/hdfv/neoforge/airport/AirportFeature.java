package dev.mcmod.hdfv.neoforge.airport;

import dev.mcmod.hdfv.airport.AirportLayout;
import dev.mcmod.hdfv.airport.AirportPlanner;
import dev.mcmod.hdfv.airport.Fixture;
import dev.mcmod.hdfv.airport.RunwayMarkings;
import dev.mcmod.hdfv.assembly.Room;
import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.neoforge.assembly.HdfvAssembly;
import dev.mcmod.hdfv.neoforge.assembly.RoomControllerBlock;
import dev.mcmod.hdfv.neoforge.assembly.RoomDoorBlock;
import dev.mcmod.hdfv.neoforge.multiblock.ControllerBlock;
import dev.mcmod.hdfv.neoforge.power.BatteryBlockEntity;
import dev.mcmod.hdfv.neoforge.power.HdfvPower;
import dev.mcmod.hdfv.neoforge.power.PowerBlock;
import dev.mcmod.hdfv.neoforge.villager.HdfvVillagers;
import dev.mcmod.hdfv.structure.Pattern;
import dev.mcmod.hdfv.structure.Structures;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Lays out the airports {@link AirportWorldgen} plans, one chunk at a time. Placed once per
 * chunk, it asks for the plan of the region holding the chunk and, when the chunk meets the
 * airport's footprint, writes the part of the airport that falls in it: the graded ground with
 * its paved, painted and turfed surface ({@link AirportLayout#ground}, {@link AirportLayout#marks}),
 * the hangar, the control tower's shell from {@link Structures#TOWER_PATTERN}, the things standing
 * on the field and in the tower ({@link AirportLayout#things}) and the light fixtures
 * ({@link AirportLayout#fixtures}). Only the chunk's own columns are written, so the chunks of one
 * airport can be generated in any order.
 */
public final class AirportFeature extends Feature<NoneFeatureConfiguration> {

    /** How many blocks of dirt lie under raised ground before the stone fill. */
    private static final int SOIL = 3;

    public AirportFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> c) {
        if (!HdfvConfig.airports()) return false;
        WorldGenLevel level = c.level();
        ChunkPos chunk = new ChunkPos(c.origin());
        AirportPlanner.Plan p = AirportWorldgen.plan(level, c.chunkGenerator(), chunk);
        if (p == null) return false;
        int x0 = chunk.getMinBlockX(), z0 = chunk.getMinBlockZ();
        int x1 = x0 + 15, z1 = z0 + 15;
        if (!AirportLayout.footprint(p).meets(x0, z0, x1, z1)) return false;
        Area area = new Area(level, x0, z0, x1, z1);

        grade(area, p);
        hangar(area, p);
        tower(area, p);
        things(area, p);
        for (Fixture f : AirportLayout.fixtures(p)) {
            area.set(f.x(), f.y(), f.z(), HdfvAirports.FIXTURES.get(f.kind()).get().defaultBlockState());
        }
        return true;
    }

    /** The chunk being written: writes outside it are dropped. */
    private record Area(WorldGenLevel level, int minX, int minZ, int maxX, int maxZ) {
        boolean holds(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        void set(int x, int y, int z, BlockState state) {
            if (holds(x, z)) level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_CLIENTS);
        }
    }

    // ------------------------------------------------------------------ ground

    /**
     * Grades every column of the chunk to {@link AirportLayout#gradedY} and gives it its surface:
     * asphalt (painted where the plan marks it) on runway and taxiways, concrete on the apron and
     * under the tower, the assembly floor in the hangar, turf around them, and the natural top on
     * the slope out to the untouched ground.
     */
    private static void grade(Area area, AirportPlanner.Plan p) {
        WorldGenLevel level = area.level();
        Map<Long, RunwayMarkings.Mark> marks = AirportLayout.marks(p);
        AirportLayout.Bounds footprint = AirportLayout.footprint(p);
        for (int x = area.minX(); x <= area.maxX(); x++) {
            for (int z = area.minZ(); z <= area.maxZ(); z++) {
                if (!footprint.contains(x, z)) continue;
                AirportLayout.Ground ground = AirportLayout.ground(p, x, z);
                int natural = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                int target = AirportLayout.gradedY(p, x, z, natural);
                if (ground == AirportLayout.Ground.NONE && target == natural) continue;

                BlockState naturalTop = level.getBlockState(new BlockPos(x, natural - 1, z));
                // Raise the ground: stone, then soil under the surface.
                for (int y = natural; y < target - 1; y++) {
                    area.set(x, y, z, (y >= target - 1 - SOIL ? Blocks.DIRT : Blocks.STONE).defaultBlockState());
                }
                // Cut it down: everything above the surface goes, water included.
                for (int y = target; y < Math.max(top, natural); y++) {
                    area.set(x, y, z, Blocks.AIR.defaultBlockState());
                }
                area.set(x, target - 1, z, surface(p, ground, marks.get(RunwayMarkings.key(x, z)),
                        target < natural && ground == AirportLayout.Ground.NONE ? naturalTop : null));
            }
        }
    }

    /** The top block of one column; {@code slopeTop} is the natural top kept on a cut slope. */
    private static BlockState surface(AirportPlanner.Plan p, AirportLayout.Ground ground,
            RunwayMarkings.Mark mark, BlockState slopeTop) {
        MarkedSurfaceBlock paved = switch (ground) {
            case RUNWAY, TAXIWAY -> HdfvAirports.ASPHALT.get();
            case APRON, TOWER -> HdfvAirports.CONCRETE.get();
            default -> null;
        };
        if (paved != null) return mark != null ? paved.marked(mark) : paved.defaultBlockState();
        return switch (ground) {
            case HANGAR -> HdfvAssembly.ASSEMBLY_FLOOR.get().defaultBlockState();
            case TURF -> HdfvAirports.TURF.get().defaultBlockState();
            default -> slopeTop != null && !slopeTop.isAir() ? slopeTop : Blocks.GRASS_BLOCK.defaultBlockState();
        };
    }

    // ------------------------------------------------------------------ hangar

    /**
     * The hangar: steel walls and roof over its floor, the door side a hangar door between the
     * corner posts under a one-block lintel, and a hangar room controller in the middle of the back
     * wall facing in, so the building is a working {@link Room#HANGAR}.
     */
    private static void hangar(Area area, AirportPlanner.Plan p) {
        AirportLayout.HangarSite h = AirportLayout.hangar(p);
        if (!new AirportLayout.Bounds(h.minX(), h.minZ(), h.maxX(), h.maxZ())
                .meets(area.minX(), area.minZ(), area.maxX(), area.maxZ())) return;
        int y0 = p.surfaceY();
        int roof = y0 + h.height();
        BlockState wall = Blocks.IRON_BLOCK.defaultBlockState();
        // From the back wall the room lies toward the door.
        Direction in = Direction.getNearest(h.doorDx(), 0, h.doorDz());
        Direction.Axis doorAxis = h.doorDz() != 0 ? Direction.Axis.X : Direction.Axis.Z;
        BlockState door = HdfvAssembly.DOORS.get("hangar_door").get().defaultBlockState()
                .setValue(RoomDoorBlock.AXIS, doorAxis).setValue(RoomDoorBlock.OPEN, false)
                .setValue(RoomDoorBlock.PHASE, 0);
        int backX = h.doorDx() > 0 ? h.minX() : h.doorDx() < 0 ? h.maxX() : (h.minX() + h.maxX()) / 2;
        int backZ = h.doorDz() > 0 ? h.minZ() : h.doorDz() < 0 ? h.maxZ() : (h.minZ() + h.maxZ()) / 2;
        for (int x = Math.max(h.minX(), area.minX()); x <= Math.min(h.maxX(), area.maxX()); x++) {
            for (int z = Math.max(h.minZ(), area.minZ()); z <= Math.min(h.maxZ(), area.maxZ()); z++) {
                boolean edgeX = x == h.minX() || x == h.maxX();
                boolean edgeZ = z == h.minZ() || z == h.maxZ();
                boolean corner = edgeX && edgeZ;
                boolean doorSide = h.doorDx() > 0 ? x == h.maxX() : h.doorDx() < 0 ? x == h.minX()
                        : h.doorDz() > 0 ? z == h.maxZ() : z == h.minZ();
                for (int y = y0; y < roof; y++) {
                    BlockState s;
                    if (!edgeX && !edgeZ) {
                        s = Blocks.AIR.defaultBlockState();
                    } else if (doorSide && !corner && y < roof - 1) {
                        s = door.setValue(RoomDoorBlock.TOP, y == roof - 2)
                                .setValue(RoomDoorBlock.EDGE, y == y0 ? 1 : 0);
                    } else {
                        s = wall;
                    }
                    area.set(x, y, z, s);
                }
                area.set(x, roof, z, wall);
            }
        }
        area.set(backX, y0 + 1, backZ, HdfvAssembly.CONTROLLERS.get(Room.HANGAR).get().defaultBlockState()
                .setValue(RoomControllerBlock.FACING, in));
    }

    // ------------------------------------------------------------------- tower

    /**
     * The control tower's shell, every cell of {@link Structures#TOWER_PATTERN} at the site's
     * courses: the controller beside the door facing the runway, the member blocks, and air where
     * the drawing wants the cab and the shaft empty.
     */
    private static void tower(Area area, AirportPlanner.Plan p) {
        AirportLayout.TowerSite t = AirportLayout.tower(p);
        if (t == null) return;
        // The controller stands at the site, the door one column over.
        int[] at = AirportLayout.inside(t, 0, 0);
        Direction front = Direction.from2DDataValue(t.facing());
        for (Pattern.Cell cell : Structures.TOWER_PATTERN.cells(at[0], t.y(), at[1], t.facing(), t.courses())) {
            if (!area.holds(cell.x(), cell.z())) continue;
            BlockState s;
            if (cell.kind() == null) {
                s = Blocks.AIR.defaultBlockState();
            } else if (cell.kind().equals(Structures.TOWER)) {
                s = HdfvAirports.TOWER.get().defaultBlockState().setValue(ControllerBlock.FACING, front);
            } else {
                var member = HdfvAirports.MEMBERS.get(cell.kind());
                if (member == null) continue;
                s = member.get().defaultBlockState();
            }
            area.set(cell.x(), cell.y(), cell.z(), s);
        }
        // The doorway itself is left open.
        int[] door = AirportLayout.inside(t, 0, -1);
        area.set(door[0], t.y(), door[1], Blocks.AIR.defaultBlockState());
        area.set(door[0], t.y() + 1, door[1], Blocks.AIR.defaultBlockState());
    }

    // ------------------------------------------------------------------ things

    /** A facing of {@link AirportLayout.Thing}: 0–3 south, west, north, east; 4 hangs from above. */
    private static Direction facing(int f) {
        return f == 4 ? Direction.DOWN : Direction.from2DDataValue(f);
    }

    private static void things(Area area, AirportPlanner.Plan p) {
        List<AirportLayout.Thing> things = AirportLayout.things(p);
        // Ducts join ducts beside them and the battery standing on them.
        Set<BlockPos> ducts = new HashSet<>();
        Set<BlockPos> batteries = new HashSet<>();
        for (AirportLayout.Thing th : things) {
            if (th.kind() == AirportLayout.ThingKind.DUCT) ducts.add(new BlockPos(th.x(), th.y(), th.z()));
            if (th.kind() == AirportLayout.ThingKind.BATTERY) batteries.add(new BlockPos(th.x(), th.y(), th.z()));
        }
        for (AirportLayout.Thing th : things) {
            int x = th.x(), y = th.y(), z = th.z();
            Direction f = facing(th.facing());
            BlockState s = switch (th.kind()) {
                case WINDSOCK -> HdfvAirports.WINDSOCK.get().defaultBlockState();
                case HOLD_SIGN -> HdfvAirports.HOLD_SIGN.get().defaultBlockState()
                        .setValue(AirfieldBlocks.Sign.FACING, f);
                case FLOODLIGHT -> HdfvAirports.FLOODLIGHT.get().defaultBlockState()
                        .setValue(AirfieldBlocks.Floodlight.FACING, f);
                case BATTERY -> HdfvPower.block(PowerBlock.Kind.BATTERY).defaultBlockState()
                        .setValue(PowerBlock.FACING, f);
                case STAIR -> HdfvAirports.STEEL_STAIRS.get().defaultBlockState().setValue(StairBlock.FACING, f);
                case COLUMN -> HdfvAirports.STEEL_COLUMN.get().defaultBlockState();
                case GRATING -> HdfvAirports.STEEL_GRATING.get().defaultBlockState();
                case LAMP -> HdfvAirports.INTERIOR_LAMP.get().defaultBlockState()
                        .setValue(AirfieldBlocks.InteriorLamp.FACING, f);
                case FLOOR -> HdfvAirports.TOWER_FLOOR.get().defaultBlockState();
                case DUCT -> duct(new BlockPos(x, y, z), ducts, batteries);
                case BED, VILLAGER -> null;
            };
            if (s != null) {
                area.set(x, y, z, s);
                // The tower's batteries come charged.
                if (area.holds(x, z) && area.level().getBlockEntity(new BlockPos(x, y, z)) instanceof BatteryBlockEntity b) {
                    b.setStoredJ(b.capacityJ());
                }
            } else if (th.kind() == AirportLayout.ThingKind.BED) {
                // The thing marks the foot; the head lies one step along its facing.
                BlockState bed = Blocks.WHITE_BED.defaultBlockState().setValue(BedBlock.FACING, f);
                area.set(x, y, z, bed.setValue(BedBlock.PART, BedPart.FOOT));
                area.set(x + f.getStepX(), y, z + f.getStepZ(), bed.setValue(BedBlock.PART, BedPart.HEAD));
            } else if (area.holds(x, z)) {
                controller(area.level(), x, y, z);
            }
        }
    }

    /** A cable duct joined to the ducts beside it and to a battery above. */
    private static BlockState duct(BlockPos pos, Set<BlockPos> ducts, Set<BlockPos> batteries) {
        BlockState s = HdfvAirports.CABLE_DUCT.get().defaultBlockState();
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            s = s.setValue(PipeBlock.PROPERTY_BY_DIRECTION.get(d), ducts.contains(n) || batteries.contains(n));
        }
        return s;
    }

    /** The tower's controller on duty: a tower-controller villager, kept for good. */
    private static void controller(WorldGenLevel level, int x, int y, int z) {
        Villager v = EntityType.VILLAGER.create(level.getLevel());
        if (v == null) return;
        v.setVillagerData(v.getVillagerData().setProfession(HdfvVillagers.TOWER_CONTROLLER.get()).setLevel(2));
        v.moveTo(x + 0.5, y, z + 0.5, 0.0f, 0.0f);
        v.setPersistenceRequired();
        level.addFreshEntity(v);
    }
}
