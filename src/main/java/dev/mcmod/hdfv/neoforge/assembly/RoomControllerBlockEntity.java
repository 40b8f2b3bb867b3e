/*
 * Keeps a room's drawing slots and vehicle layout, derives a build plan from that layout, and runs
 * the build from start to roll-out. The layout JSON is edited through apply, and plan() re-derives
 * the AssemblyPlan only when that string changes. scan() walks the room, picks a riveter head and
 * writes a report tag. start() takes parts from storage and spawns the vehicle entity; each tick
 * then adds work per crew member and cure time one step at a time. launch and rollOut move the
 * finished vehicle outside the chosen door. scan, the building UUID and the counters are shared by
 * every step, are saved to NBT, and are shipped to clients into the shown fields.
 */
package dev.mcmod.hdfv.neoforge.assembly;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.assembly.AssemblyPlan;
import dev.mcmod.hdfv.assembly.AutoWiring;
import dev.mcmod.hdfv.assembly.BuildSequence;
import dev.mcmod.hdfv.assembly.Placing;
import dev.mcmod.hdfv.assembly.Room;
import dev.mcmod.hdfv.assembly.RoomRules;
import dev.mcmod.hdfv.assembly.RoomScan;
import dev.mcmod.hdfv.manufacture.Head;
import dev.mcmod.hdfv.manufacture.Machining;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.manufacture.ToolConfig;
import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.neoforge.HdfvRegistry;
import dev.mcmod.hdfv.neoforge.machine.MachineBlockEntity;
import dev.mcmod.hdfv.neoforge.machine.Workpieces;
import dev.mcmod.hdfv.neoforge.sound.SoundSync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/** The controller's memory, rules, and the building itself. */
public final class RoomControllerBlockEntity extends BlockEntity implements MenuProvider {
  /** The nine drawing slots: eight part drawings and the vehicle blueprint. */
  public static final int PART_DRAWINGS = 8;
  /**
   * The eight part drawings use slots 0 to 7, so the vehicle blueprint sits at index 8 and the
   * container holds nine slots.
   */
  public static final int VEHICLE_DRAWING = 8;
  public static final int DRAWINGS = 9;

  public final Room room;
  /**
   * The override passes slot changes on to the block entity, so edits made through the menu mark
   * it dirty and get saved.
   */
  final SimpleContainer drawings =
      new SimpleContainer(DRAWINGS) {
        @Override
        public void setChanged() {
          super.setChanged();
          RoomControllerBlockEntity.this.setChanged();
        }
      };

  /**
   * Built by scan(), saved with the block and sent to clients; problemKeys and start() read its
   * "Problems" list.
   */
  CompoundTag report = new CompoundTag();
  /**
   * Null until scan() runs and never saved, so after a load it is rebuilt lazily by the methods
   * that need it (tickBuild, toggleDoor, launch, dismantle).
   */
  RoomScan.Scan scan;

  String layout = ""; // vehicle blueprint JSON; "" until drawn
  /**
   * The layout string the cached plan was derived from; it starts null, so the first plan() call
   * always derives, even for "".
   */
  private String planFor;
  private AssemblyPlan plan;
  /**
   * Up to six messages from the last failed derivation; empty when the plan derived or the layout
   * is empty.
   */
  private List<String> issues = List.of();

  /**
   * UUID of the spawned vehicle; non-null from start() until roll-out, dismantle or loss of the
   * entity. The four counters are measured in ticks.
   */
  UUID building;
  long workDone, workTotal, cureDone, cureTotal;

  /**
   * Recomputed every 20 ticks while building; each unit adds one work tick per tick.
   */
  int crew;
  /**
   * Counts ticks only while a build runs and is not saved; it sets the 20, 40 and 200 tick
   * cadences and throttles effects.
   */
  private int clock;
  /**
   * Set when launch had to open the door; tickBuild rolls the vehicle out once the door is fully
   * open.
   */
  boolean launching;

  // server→client display, shipped in the block update tag
  int[] shownBox = new int[0];
  boolean shownCrane;
  int shownState;
  float shownBuilt;

  public int[] shownBox() {
    return shownBox;
  }

  public boolean shownCrane() {
    return shownCrane;
  }

  public int shownState() {
    return shownState;
  }

  public float shownBuilt() {
    return shownBuilt;
  }

  /**
   * Menu slots: 0 is the state (0 idle, 1 building, 2 finished), 1 is progress in thousandths
   * (built 0.4567 gives 457), and any other index is crew. set does nothing because every value is
   * derived.
   */
  final ContainerData data =
      new ContainerData() {
        @Override
        public int get(int i) {
          return switch (i) {
            case 0 -> building == null ? 0 : (finished() ? 2 : 1);
            case 1 -> Math.round(1000 * built());
            default -> crew;
          };
        }

        @Override
        public void set(int i, int v) {}

        @Override
        public int getCount() {
          return 3;
        }
      };
  private Head riveter; // best riveter head near the room, or null for hand work

  /**
   * The room kind comes from the block, so the state must belong to a RoomControllerBlock or the
   * cast fails.
   */
  public RoomControllerBlockEntity(BlockPos pos, BlockState state) {
    super(HdfvAssembly.ROOM_CONTROLLER.get(), pos, state);
    this.room = ((RoomControllerBlock) state.getBlock()).room;
  }

  public CompoundTag report() {
    return report;
  }

  public String layoutJson() {
    return layout;
  }

  /**
   * An empty or unparseable layout gives an empty blueprint named "vehicle" instead of throwing.
   */
  public VehicleBlueprint layout() {
    if (layout.isEmpty()) return new VehicleBlueprint("vehicle", List.of(), List.of());
    try {
      return VehicleBlueprint.fromJsonText(layout);
    } catch (RuntimeException bad) {
      return new VehicleBlueprint("vehicle", List.of(), List.of());
    }
  }

  /** The derived build instructions, re-derived only when the layout changes. */
  public AssemblyPlan plan() {
    // When the layout changed, plan and issues are cleared before re-deriving, so a failed
    // derivation leaves plan null. An empty layout returns null with no issues.
    if (layout.equals(planFor)) return plan;
    planFor = layout;
    plan = null;
    issues = List.of();
    VehicleBlueprint l = layout();
    if (l.parts().isEmpty()) return null;
    try {
      // A DesignException keeps only INVALID issues, formatted "parameter: message", first six.
      // Any other runtime failure becomes a single issue holding its message, or "null" when there
      // is none.
      plan = AssemblyPlan.of(AutoWiring.wire(l));
    } catch (DesignException bad) {
      issues =
          bad.issues().stream()
              .filter(i -> i.kind() == dev.mcmod.aerocore.api.vehicle.DesignIssue.Kind.INVALID)
              .map(i -> i.parameter() + ": " + i.message())
              .limit(6)
              .toList();
    } catch (RuntimeException bad) {
      issues = List.of(String.valueOf(bad.getMessage()));
    }
    return plan;
  }

  public List<String> issues() {
    // Calling plan() first makes the returned list match the current layout.
    plan();
    return issues;
  }

  /**
   * The riveter head chosen among the formed riveter benches inside or next to the room —
   * re-scanned whenever the box is.
   */
  public Head riveter() {
    return riveter;
  }

  private Head riveterAt(RoomScan.Scan s) {
    // Only a closed scan is searched. The window is the box widened by two blocks in X and Z, from
    // two below the floor to one above the top; unloaded chunks are skipped.
    if (level == null || s == null || !s.closed()) return null;
    Head best = null;
    // Shifting right by 4 floors block coordinates to chunk coordinates, also for negatives: minX
    // -3 gives (-5)>>4 = -1.
    for (int cx = (s.minX() - 2) >> 4; cx <= (s.maxX() + 2) >> 4; cx++)
      for (int cz = (s.minZ() - 2) >> 4; cz <= (s.maxZ() + 2) >> 4; cz++) {
        if (!level.hasChunk(cx, cz)) continue;
        for (var e : level.getChunk(cx, cz).getBlockEntities().values()) {
          if (!(e instanceof MachineBlockEntity m)) continue;
          if (m.station != Station.RIVETER || !m.formed()) continue;
          BlockPos p = e.getBlockPos();
          if (p.getX() < s.minX() - 2
              || p.getX() > s.maxX() + 2
              || p.getZ() < s.minZ() - 2
              || p.getZ() > s.maxZ() + 2
              || p.getY() < s.minY() - 2
              || p.getY() > s.maxY() + 1) continue;
          ToolConfig t = m.tool();
          if (t == null || t.head() == null) continue;
          // A lower roomRivetS wins; on a tie the head found first is kept.
          if (best == null || Machining.roomRivetS(t.head()) < Machining.roomRivetS(best))
            best = t.head();
        }
      }
    return best;
  }

  /** Walk the box now. Run on open and on demand; the result persists. */
  public RoomScan.Scan scan() {
    // Order matters: the walk comes first, the riveter search needs its bounds, and the rules
    // check needs both the scan and the plan.
    if (level == null) return null;
    Direction f = getBlockState().getValue(RoomControllerBlock.FACING);
    this.scan =
        RoomScan.scan(
            new WorldGrid(level),
            worldPosition.getX(),
            worldPosition.getY(),
            worldPosition.getZ(),
            f.getStepX(),
            f.getStepZ());
    this.riveter = riveterAt(scan);
    AssemblyPlan p = plan();
    List<RoomRules.Problem> problems = RoomRules.check(room, scan, p);

    CompoundTag r = new CompoundTag();
    // Leak holds the scan's leak coordinates. Size is length, height, width and cell count. Door
    // is written only when the rules pick one.
    r.putBoolean("Closed", scan.closed());
    r.putIntArray("Leak", new int[] {scan.leakX(), scan.leakY(), scan.leakZ()});
    r.putIntArray(
        "Size",
        new int[] {scan.lengthX(), scan.heightY(), scan.widthZ(), scan.cells()});
    RoomScan.Door door = RoomRules.door(scan, p);
    r.putInt("Doors", scan.doors().size());
    if (door != null) r.putIntArray("Door", new int[] {door.widthM(), door.heightM()});
    // Crane capacity is 5000 kg per crane cell; 3 cells report 15000.
    r.putInt("CraneKg", (int) Math.round(scan.craneCells() * 5000.0));
    r.putInt("Stations", scan.weldingStations());
    r.putInt("Slipway", scan.slipwayCells());

    ListTag list = new ListTag();
    for (RoomRules.Problem pr : problems) {
      CompoundTag t = new CompoundTag();
      t.putString("Key", pr.key());
      ListTag args = new ListTag();
      for (Object a : pr.args()) args.add(StringTag.valueOf(String.valueOf(a)));
      t.put("Args", args);
      list.add(t);
    }
    r.put("Problems", list);

    if (p != null) {
      CompoundTag v = new CompoundTag();
      v.putString("Room", p.room().name().toLowerCase(java.util.Locale.ROOT));
      // Dimensions are stored in tenths of a metre, so 12.34 m becomes 123. Hours are rounded up
      // and use the chosen riveter.
      v.putIntArray(
          "Size",
          new int[] {
            (int) Math.round(p.lengthM() * 10),
            (int) Math.round(p.widthM() * 10),
            (int) Math.round(p.heightM() * 10)
          });
      v.putInt("Hours", (int) Math.ceil(p.laborHours(riveter)));
      v.putInt("Heaviest", (int) Math.round(p.heaviestKg()));
      v.putInt("Parts", p.parts().stream().mapToInt(AssemblyPlan.Need::count).sum());
      v.putInt("Pieces", p.pieces().size());
      r.put("Vehicle", v);
    }
    this.report = r;
    // Saves and pushes a block update so open screens show the new report.
    changed();
    return scan;
  }

  /**
   * Reflects the last scan only; start() rescans before it calls this.
   */
  public List<String> problemKeys() {
    return report.getList("Problems", Tag.TAG_COMPOUND).stream()
        .map(t -> ((CompoundTag) t).getString("Key"))
        .toList();
  }

  /** Render one problem with real numbers; never show a raw key. */
  public static Component problem(CompoundTag t) {
    // Arguments are stored as strings. For wrong_room each one becomes a translated room name; for
    // part_does_not_fit only the second becomes a translated side; all others stay plain text.
    String key = t.getString("Key");
    List<Object> args = new ArrayList<>();
    for (Tag a : t.getList("Args", Tag.TAG_STRING)) {
      String s = a.getAsString();
      if (key.equals("wrong_room")) args.add(Component.translatable("hdfv.room." + s));
      else if (key.equals("part_does_not_fit") && args.size() == 1)
        args.add(Component.translatable("hdfv.room.side." + s));
      else args.add(s);
    }
    return Component.translatable("hdfv.room.problem." + key, args.toArray());
  }

  /** The scan door the rolling vehicle leaves by; flips open→shut and back. */
  public boolean toggleDoor() {
    // The door is addressed by its minimum corner; the toggle fails when there is no door or that
    // block has no OPEN property.
    if (scan == null) scan();
    RoomScan.Door door = scan == null ? null : RoomRules.door(scan, plan());
    if (door == null || level == null) return false;
    BlockPos at = new BlockPos(door.minX(), door.minY(), door.minZ());
    BlockState st = level.getBlockState(at);
    if (!st.hasProperty(RoomDoorBlock.OPEN)) return false;
    boolean open = !st.getValue(RoomDoorBlock.OPEN);
    RoomDoorBlock.setOpen(level, at, open);
    return true;
  }

  /**
   * Both phases must be complete: work reached, then cure reached.
   */
  public boolean finished() {
    return building != null && workDone >= workTotal && cureDone >= cureTotal;
  }

  /**
   * With no totals the build counts as done. workDone is capped because crew can push it past
   * workTotal: totals 100 and 50 with workDone 103 and cureDone 10 give 110/150 ≈ 0.733.
   */
  public float built() {
    if (workTotal + cureTotal <= 0) return 1;
    return (float)
        Math.min(
            1, (double) (Math.min(workDone, workTotal) + cureDone) / (workTotal + cureTotal));
  }

  /** The item handlers of the room's storage blocks. */
  List<IItemHandler> stores() {
    // Uses storage positions from the last scan, asks with a null side, and skips blocks that
    // expose no item handler.
    List<IItemHandler> out = new ArrayList<>();
    if (scan == null || level == null) return out;
    for (int[] c : scan.storage()) {
      IItemHandler h =
          level.getCapability(Capabilities.ItemHandler.BLOCK, new BlockPos(c[0], c[1], c[2]), null);
      if (h != null) out.add(h);
    }
    return out;
  }

  /** The vehicle this room raised, if it still exists. */
  public HdfvVehicle vehicle() {
    // Server only; null when the entity is not loaded or is not an HdfvVehicle.
    if (building == null || !(level instanceof ServerLevel sl)) return null;
    return sl.getEntity(building) instanceof HdfvVehicle v ? v : null;
  }

  /** Begin: re-plan, check the room, draw the parts from storage, raise the hull. */
  public Component start() {
    // Checks run before anything is taken: busy, plan, fresh scan, room problems, then missing
    // parts. Staging.take runs only when nothing is short.
    if (building != null) return Component.translatable("hdfv.build.busy");
    AssemblyPlan p = plan();
    if (p == null)
      return Component.translatable(layout.isEmpty() ? "hdfv.layout.empty" : "hdfv.build.bad_layout");
    scan();
    if (!problemKeys().isEmpty()) return Component.translatable("hdfv.build.room");
    List<IItemHandler> stores = stores();
    List<Component> missing = Staging.missing(p, stores);
    if (!missing.isEmpty()) {
      MutableComponent m = Component.translatable("hdfv.build.missing");
      // Shows at most six missing entries; with nine missing, six lines appear followed by a
      // "more" line counting 3.
      for (int i = 0; i < missing.size() && i < 6; i++) m.append("\n- ").append(missing.get(i));
      if (missing.size() > 6)
        m.append(Component.translatable("hdfv.build.more", missing.size() - 6));
      return m;
    }
    Staging.take(p, stores);

    // raise the hull in the middle of the room floor
    HdfvVehicle v = HdfvAssembly.VEHICLE.get().create(level);
    // If the entity type cannot create an entity, a bare message is returned and the parts already
    // taken are not given back.
    if (v == null) return Component.literal("vehicle");
    RoomScan.Door door = RoomRules.door(scan, p);
    Orientation q = facing(door);
    // The plan box centre is yawed into the door's facing, and origin is chosen so that centre
    // lands on the floor centre. The +1 treats max block coordinates as inclusive: minX 10 and
    // maxX 19 give 15.
    Vec3d boxCentre = p.min().add(p.max()).scale(0.5);
    Vec3d turned = q.rotate(new Vec3d(boxCentre.x(), 0, boxCentre.z()));
    Vec3d roomCentre =
        new Vec3d(
            0.5 * (scan.minX() + scan.maxX() + 1),
            scan.minY(),
            0.5 * (scan.minZ() + scan.maxZ() + 1));
    // Lifting by the floor minus the plan's lowest y, plus 0.02, sets the lowest point just above
    // the floor.
    Vec3d origin =
        new Vec3d(
            roomCentre.x() - turned.x(),
            scan.minY() - p.min().y() + 0.02,
            roomCentre.z() - turned.z());
    v.setBlueprint(AutoWiring.wire(layout()), origin, q);
    for (int k = 0; k < v.tankCount(); k++) v.setTank(k, "", 0, 1000);
    v.setBuilt(0);
    v.setRoom(worldPosition);
    level.addFreshEntity(v);

    building = v.getUUID();
    workDone = 0;
    cureDone = 0;
    // Labour hours times ticks per hour, rounded up and at least 1: 2.5 h at 1000 ticks per hour
    // gives 2500. cureTotal may be 0, which skips the cure phase.
    workTotal = Math.max(1, (long) Math.ceil(p.laborHours(riveter) * HdfvConfig.ticksPerWorkHour()));
    cureTotal = (long) Math.ceil(p.cureHours() * HdfvConfig.ticksPerWorkHour());
    crew = crew();
    changed();
    // Null means the build started.
    return null;
  }

  /** Yaw the vehicle by the door's outward direction. */
  static Orientation facing(RoomScan.Door door) {
    return Orientation.rotationVector(
        Vec3d.Y.scale(Math.atan2(-door.outZ(), door.outX())));
  }

  /**
   * Who is building: each station with an operator counts one; with none, and no welding needed,
   * a player standing inside the room counts as one.
   */
  int crew() {
    // Each station block with at least one operator counts one. Only when none does and the plan
    // needs no welding can one player inside the box stand in.
    if (scan == null || level == null) return 0;
    int n = 0;
    for (int[] c : scan.stations()) {
      if (level.getBlockEntity(new BlockPos(c[0], c[1], c[2]))
          instanceof MachineBlockEntity m
          && m.operators() > 0) n++;
    }
    AssemblyPlan p = plan();
    if (n == 0 && p != null && !p.needsWelding())
      for (var pl : level.players())
        if (scan.holds(pl.getX(), pl.getY(), pl.getZ())) {
          n = 1;
          break;
        }
    return n;
  }

  public static void tick(
      Level level, BlockPos pos, BlockState state, RoomControllerBlockEntity be) {
    be.tick();
  }

  void tick() {
    tickBuild();
    // Fan noise is reported while work is pending and someone is working; null is reported
    // otherwise.
    SoundSync.report(
        this,
        building != null && crew > 0 && workDone < workTotal
            ? dev.mcmod.hdfv.sound.MachineSound.plant(
                dev.mcmod.aerocore.api.acoustics.ProcessNoise.Process.FAN, 4000, 0.6, true)
            : null);
  }

  private void tickBuild() {
    if (building == null) return;
    // While launching, progress is frozen; the vehicle rolls out once the door is fully open or
    // can no longer be found.
    if (launching) {
      BlockPos d = door();
      if (d == null || RoomDoorBlock.fullyOpen(level, d)) {
        launching = false;
        rollOut();
      }
      return;
    }
    // The post-increment test runs on the first tick (clock 0) and then every 20 ticks.
    if (clock++ % 20 == 0) {
      HdfvVehicle v = vehicle();
      // The build is dropped only after a short grace period and only once the entities around the
      // room are loaded, so a vehicle that is merely unloaded is not mistaken for a lost one.
      if (v == null && clock > 40 && entitiesLoaded()) {
        building = null; // it was destroyed or never loaded; do not stall forever
        changed();
        return;
      }
      if (scan == null) scan(); // survives restarts
      crew = crew();
      // Capped at 0.999 until finished, so the vehicle shows fully built only when both phases are
      // done.
      if (v != null) v.setBuilt(finished() ? 1 : Math.min(built(), 0.999F));
    }
    if (clock % 40 == 0) changed(); // push the gauges to open guis
    // Work comes first; cure starts only once work is complete; with both done the tick returns
    // early.
    if (workDone < workTotal) {
      workDone += crew; // each person adds one work-tick per tick; nobody means it waits
      if (crew > 0) show();
    } else if (cureDone < cureTotal) {
      cureDone++; // the clock, not attention: nobody needs to watch it set
    } else return;
    // Reached only on the tick that completes the last counter, since every later tick returns
    // above.
    if (finished()) {
      HdfvVehicle v = vehicle();
      if (v != null) v.setBuilt(1);
      changed();
    } else if (clock % 200 == 0) setChanged(); // progress survives a crash
  }

  /** True once the entities of every chunk over the room, and one chunk around it, are loaded. */
  private boolean entitiesLoaded() {
    // Covers the room's chunks plus a one-chunk ring: minX 0 and maxX 15 check chunk columns -1 to
    // 1.
    if (scan == null || !(level instanceof ServerLevel sl)) return false;
    for (int cx = (scan.minX() >> 4) - 1; cx <= (scan.maxX() >> 4) + 1; cx++)
      for (int cz = (scan.minZ() >> 4) - 1; cz <= (scan.maxZ() >> 4) + 1; cz++)
        if (!sl.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.asLong(cx, cz)))
          return false;
    return true;
  }

  /** The scan door the rolling vehicle leaves by. */
  BlockPos door() {
    // The minimum corner of the door the rules choose, or null without a scan or door.
    RoomScan.Door door = scan == null ? null : RoomRules.door(scan, plan());
    return door == null ? null : new BlockPos(door.minX(), door.minY(), door.minZ());
  }

  /** Roll it out: opens the door first if needed, then moves the finished vehicle out. */
  public Component launch() {
    // Needs a finished vehicle. A door that is not fully open is opened and launching is set, so
    // tickBuild finishes the job; null is returned in both cases.
    HdfvVehicle v = vehicle();
    if (v == null || !finished()) return Component.translatable("hdfv.build.not_done");
    if (scan == null) scan();
    AssemblyPlan p = plan();
    RoomScan.Door door = scan == null ? null : RoomRules.door(scan, p);
    if (door == null || p == null) return Component.translatable("hdfv.room.problem.no_door");
    BlockPos at = new BlockPos(door.minX(), door.minY(), door.minZ());
    if (!RoomDoorBlock.fullyOpen(level, at)) {
      RoomDoorBlock.setOpen(level, at, true);
      launching = true;
      return null;
    }
    rollOut();
    return null;
  }

  /** Places the vehicle outside the door; in a shipyard, on the water surface. */
  private void rollOut() {
    HdfvVehicle v = vehicle();
    AssemblyPlan p = plan();
    RoomScan.Door door = scan == null ? null : RoomRules.door(scan, p);
    if (v == null || door == null || p == null) return;
    // target half the vehicle's length plus a margin beyond the door
    double reach = 0.5 * p.lengthM() + 1.5;
    // Along the door's facing axis, distance is measured from its outer face (max+1 when facing
    // positive, min when negative); across it the door is centred. A one-block door at x 20 facing
    // +X with length 10 gives 21 + 6.5 = 27.5.
    double cx =
        door.outX() != 0
            ? (door.outX() > 0 ? door.maxX() + 1 : door.minX()) + door.outX() * reach
            : 0.5 * (door.minX() + door.maxX() + 1);
    double cz =
        door.outZ() != 0
            ? (door.outZ() > 0 ? door.maxZ() + 1 : door.minZ()) + door.outZ() * reach
            : 0.5 * (door.minZ() + door.maxZ() + 1);
    double ground = door.minY();
    // Searches down from door level to the first water block, stopping at the minimum build
    // height, then climbs to the top water block; the vehicle sits 0.9 above that block's base.
    if (room == Room.SHIPYARD) {
      BlockPos at = BlockPos.containing(cx, door.minY(), cz);
      while (at.getY() > level.getMinBuildHeight()
          && !level.getFluidState(at).is(FluidTags.WATER)) at = at.below();
      while (level.getFluidState(at.above()).is(FluidTags.WATER)) at = at.above();
      ground = at.getY() + 0.9;
    }
    Orientation q = facing(door);
    Vec3d boxCentre = p.min().add(p.max()).scale(0.5);
    Vec3d turned = q.rotate(new Vec3d(boxCentre.x(), 0, boxCentre.z()));
    // Same placement rule as start(): the yawed box centre is put over (cx, cz).
    v.place(new Vec3d(cx - turned.x(), ground - p.min().y() + 0.02, cz - turned.z()), q);
    v.setRoom(null); // it left the bay; whatever it does now is not the room's business
    // Clearing building frees the room for the next start().
    building = null;
    changed();
  }

  /** Weld sparks, rivet and hoist sounds near the part currently being built. */
  private void show() {
    // Runs only on the server and only on every fourth tick; the throttles below are multiples of
    // that.
    if (!(level instanceof ServerLevel server) || clock % 4 != 0) return;
    HdfvVehicle v = vehicle();
    if (v == null || v.vehicle() == null || v.blueprint() == null) return;
    BuildSequence seq = sequence(v.blueprint());
    // The step is picked from the overall built fraction.
    BuildSequence.Step step = seq.at(built());
    if (step == null || step.part() == null) return;
    Vehicle.Installed in = v.vehicle().installed(step.part());
    if (in == null) return;
    Vec3d local = in.mount().position();
    // For skin and skeleton steps, x moves from the plan's front aft: max x 5, length 10 and
    // within 0.3 give 2; the part mount's y and z are kept.
    if (step.kind() == BuildSequence.Kind.SKIN || step.kind() == BuildSequence.Kind.SKELETON) {
      // The skin goes on in strips from the nose aft, on whichever part is being skinned right now
      AssemblyPlan planSkin = plan();
      if (planSkin != null)
        local = new Vec3d(planSkin.max().x() - step.within(built()) * planSkin.lengthM(), local.y(), local.z());
    }
    // part-local position to world, turned about the centre of mass
    Vec3d com = v.vehicle().properties().centerOfMassLocal();
    Vec3d world =
        v.visualOrientation(1f)
            .rotate(local.subtract(com))
            .add(new Vec3d(v.getX(), v.getY(), v.getZ()));
    // Sparks appear every call (4 ticks), weld sounds every 12, rivets every 16, crit particles
    // every 8, and the hoist sound every 20, two blocks up.
    switch (step.kind()) {
      case SKELETON, SKIN -> {
        // weld sparks
        server.sendParticles(
            net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
            world.x(), world.y(), world.z(), 8, 0.25, 0.25, 0.25, 0.2);
        if (clock % 12 == 0)
          dev.mcmod.hdfv.neoforge.sound.SoundSync.event(
              level,
              new net.minecraft.world.phys.Vec3(world.x(), world.y(), world.z()),
              dev.mcmod.hdfv.sound.MachineSound.Event.WELD,
              0);
      }
      case FIT -> {
        if (clock % 16 == 0)
          dev.mcmod.hdfv.neoforge.sound.SoundSync.event(
              level,
              new net.minecraft.world.phys.Vec3(world.x(), world.y(), world.z()),
              dev.mcmod.hdfv.sound.MachineSound.Event.RIVET,
              0);
        if (clock % 8 == 0)
          server.sendParticles(
              net.minecraft.core.particles.ParticleTypes.CRIT,
              world.x(), world.y(), world.z(), 3, 0.2, 0.2, 0.2, 0.1);
      }
      case HOIST -> {
        if (clock % 20 == 0)
          dev.mcmod.hdfv.neoforge.sound.SoundSync.event(
              level,
              new net.minecraft.world.phys.Vec3(world.x(), world.y() + 2, world.z()),
              dev.mcmod.hdfv.sound.MachineSound.Event.HOIST,
              0);
      }
      default -> {}
    }
  }

  // Build sequences keyed by the blueprint JSON; bounded, least recently used first out,
  // thread-safe.
  private static final Map<String, BuildSequence> SEQUENCES =
      Collections.synchronizedMap(
          new LinkedHashMap<String, BuildSequence>(8, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, BuildSequence> e) {
              return size() > 16;
            }
          });

  public static BuildSequence sequence(dev.mcmod.aerocore.api.vehicle.VehicleBlueprint b) {
    // The key is the full JSON text, so blueprints with equal JSON share one sequence.
    return SEQUENCES.computeIfAbsent(b.toJsonText(), k -> BuildSequence.of(b));
  }

  /** Cancel a build, or gut a finished vehicle: pieces go back to storage. */
  public Component dismantle() {
    // Without a tracked vehicle, the first HdfvVehicle found inside the scanned box is taken
    // instead, so a finished or unlinked vehicle can also be gutted.
    if (scan == null) scan();
    HdfvVehicle v = vehicle();
    if (v == null && scan != null && level != null) {
      // fall back to any vehicle standing inside the room's box
      net.minecraft.world.phys.AABB box =
          new net.minecraft.world.phys.AABB(
              scan.minX(), scan.minY(), scan.minZ(),
              scan.maxX() + 1, scan.maxY() + 1, scan.maxZ() + 1);
      v =
          level.getEntitiesOfClass(HdfvVehicle.class, box).stream().findFirst().orElse(null);
    }
    if (v == null || v.blueprint() == null)
      return Component.translatable("hdfv.build.nothing");
    List<IItemHandler> stores = stores();
    // Salvaged stacks go into storage first; anything left over is dropped one block above the
    // controller.
    for (ItemStack s : Staging.salvage(v.blueprint()))
      Staging.give(
          s,
          stores,
          left ->
              Containers.dropItemStack(
                  level,
                  worldPosition.getX() + 0.5,
                  worldPosition.getY() + 1,
                  worldPosition.getZ() + 0.5,
                  left));
    v.ejectPassengers();
    v.discard();
    building = null;
    changed();
    return null;
  }

  /** One attachment editing instruction from the management screen. */
  public enum Op {
    /** Pull the drawing in drawing slot {@code slot} in as a loose part. */
    ADD,
    /** Delete part {@code id}. */
    REMOVE,
    /** Set where part {@code id} hangs: on part {@code part} (empty = the hull). */
    ATTACH,
    /** Nudge part {@code id} on its mount. */
    NUDGE,
    /** Forget the whole vehicle. */
    CLEAR,
    /** Print the layout onto the vehicle blueprint sheet in drawing slot 8. */
    SAVE,
    /** Read a printed layout back from drawing slot 8. */
    LOAD
  }

  /** One editing instruction; inert fields are ignored for its op. */
  public record Edit(
      Op op, int slot, String id, String part, String point,
      Vec3d by, double yawDeg, double pitchDeg, double rollDeg) {
    /**
     * Gives neutral values for the fields the op ignores.
     */
    public static Edit of(Op op) {
      return new Edit(op, 0, "", "", "", Vec3d.ZERO, 0, 0, 0);
    }
  }

  /** Apply one edit; null on success, otherwise a message to show the player. */
  public Component apply(Edit e) {
    // Each case either returns a message, returns early, or sets next, which then replaces the
    // layout below.
    VehicleBlueprint l = layout();
    VehicleBlueprint next;
    switch (e.op()) {
      case ADD -> {
        // Only slots 0 to 7 are read, and they must hold a drawing Workpieces can read.
        dev.mcmod.aerocore.api.vehicle.PartDesign d =
            e.slot() >= 0 && e.slot() < PART_DRAWINGS
                ? Workpieces.drawing(drawings.getItem(e.slot()))
                : null;
        if (d == null) return Component.translatable("hdfv.layout.no_drawing");
        next = Placing.add(l, d);
      }
      case REMOVE -> {
        if (l.part(e.id()) == null)
          return Component.translatable("hdfv.layout.no_part", e.id());
        try {
          next = Placing.remove(l, e.id());
        } catch (IllegalArgumentException held) {
          return Component.translatable("hdfv.layout.holds", e.id(), held.getMessage());
        }
      }
      case ATTACH -> {
        if (l.part(e.id()) == null)
          return Component.translatable("hdfv.layout.no_part", e.id());
        // An empty mount means the hull. A part cannot hang on itself, on an unknown part, or on a
        // part already hanging below it: with A on B, attaching B to A gives hangsOn(l, "A", "B")
        // true.
        if (!e.part().isEmpty()
            && (e.part().equals(e.id())
                || l.part(e.part()) == null
                || hangsOn(l, e.part(), e.id())))
          return Component.translatable("hdfv.layout.bad_mount", e.part());
        next =
            Placing.attach(
                l,
                e.id(),
                e.part().isEmpty() ? null : e.part(),
                e.part().isEmpty() ? null : e.point());
      }
      case NUDGE -> {
        if (l.part(e.id()) == null)
          return Component.translatable("hdfv.layout.no_part", e.id());
        next = Placing.nudge(l, e.id(), e.by(), e.yawDeg(), e.pitchDeg(), e.rollDeg());
      }
      // Keeps the blueprint name and drops every part and link.
      case CLEAR -> next = new VehicleBlueprint(l.name(), List.of(), List.of());
      case SAVE -> {
        // Writes the current layout onto the slot 8 item and returns early, so the layout and
        // report stay unchanged.
        ItemStack s = drawings.getItem(VEHICLE_DRAWING);
        if (!s.is(HdfvAssembly.VEHICLE_BLUEPRINT.get()))
          return Component.translatable("hdfv.layout.no_vehicle_blueprint");
        if (l.parts().isEmpty()) return Component.translatable("hdfv.layout.empty");
        s.set(HdfvAssembly.VEHICLE_LAYOUT.get(), layout);
        drawings.setChanged();
        return null;
      }
      case LOAD -> {
        String json =
            drawings.getItem(VEHICLE_DRAWING).get(HdfvAssembly.VEHICLE_LAYOUT.get());
        if (json == null || json.isEmpty())
          return Component.translatable("hdfv.layout.no_vehicle_blueprint");
        VehicleBlueprint loaded;
        try {
          // The loaded blueprint has its wiring stripped before it replaces the layout.
          loaded = AutoWiring.stripped(VehicleBlueprint.fromJsonText(json));
        } catch (RuntimeException bad) {
          return Component.literal(String.valueOf(bad.getMessage()));
        }
        next = loaded;
      }
      default -> {
        return null;
      }
    }
    // the printed layout travels as the blueprint flat, not the wired copy
    this.layout = next.parts().isEmpty() ? "" : next.toJsonText();
    // Rescanning refreshes the report, plan and riveter for the new layout; with no level, only
    // the change is recorded.
    if (level != null) scan();
    else changed();
    return null;
  }

  /** True when {@code ancestor} is {@code id} or already hangs (however deep) on {@code id}. */
  private static boolean hangsOn(VehicleBlueprint l, String ancestor, String id) {
    // Walks the mount chain upward from ancestor until the hull (null attachPart) or an unknown
    // part.
    String at = ancestor;
    while (at != null) {
      if (at.equals(id)) return true;
      VehicleBlueprint.Entry e = l.part(at);
      at = e == null ? null : e.mount().attachPart();
    }
    return false;
  }

  /**
   * Flag 2 sends the update to clients so the update tag reaches open screens.
   */
  private void changed() {
    setChanged();
    if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
  }

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    // The scan and plan are not saved; the build counters and launching are saved only while a
    // build exists.
    tag.put("Report", report);
    tag.putByteArray("Layout", Packed.pack(layout));
    ContainerHelper.saveAllItems(tag, drawings.getItems(), registries);
    if (building != null) {
      tag.putUUID("Building", building);
      tag.putLongArray("Work", new long[] {workDone, workTotal, cureDone, cureTotal});
      tag.putBoolean("Launching", launching);
    }
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    report = tag.getCompound("Report");
    layout = unpack(tag);
    NonNullList<ItemStack> list = NonNullList.withSize(DRAWINGS, ItemStack.EMPTY);
    ContainerHelper.loadAllItems(tag, list, registries);
    for (int i = 0; i < DRAWINGS; i++) drawings.setItem(i, list.get(i));
    building = tag.hasUUID("Building") ? tag.getUUID("Building") : null;
    // The counters are replaced only when exactly four values are present.
    long[] w = tag.getLongArray("Work");
    if (w.length == 4) {
      workDone = w[0];
      workTotal = w[1];
      cureDone = w[2];
      cureTotal = w[3];
    }
    launching = tag.getBoolean("Launching");
  }

  // ===== client sync: state lives in the block entity, not the screen =====

  @Override
  public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
    // Box and crane are sent only for a closed scan. State uses the same codes as menu slot 0.
    // issues() may re-derive the plan on the server.
    CompoundTag tag = new CompoundTag();
    if (scan != null && scan.closed()) {
      tag.putIntArray(
          "Box", new int[] {scan.minX(), scan.minY(), scan.minZ(), scan.maxX(), scan.maxY(), scan.maxZ()});
      tag.putBoolean("Crane", scan.craneCells() > 0);
    }
    tag.putInt("State", building == null ? 0 : (finished() ? 2 : 1));
    tag.putFloat("Built", built());
    tag.put("Report", report);
    tag.putByteArray("Layout", Packed.pack(layout));
    ListTag list = new ListTag();
    for (String i : issues()) list.add(StringTag.valueOf(i));
    tag.put("Issues", list);
    return tag;
  }

  @Override
  public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
    shownBox = tag.getIntArray("Box");
    shownCrane = tag.getBoolean("Crane");
    shownState = tag.getInt("State");
    shownBuilt = tag.getFloat("Built");
    report = tag.getCompound("Report");
    layout = unpack(tag);
    issues = tag.getList("Issues", Tag.TAG_STRING).stream().map(Tag::getAsString).toList();
    // Matching planFor to layout keeps the client's plan() from re-deriving, so the client keeps
    // the server's issues.
    planFor = layout;
  }

  /** Reads the packed layout; a bad layout blob is "", not a crash. */
  private static String unpack(CompoundTag tag) {
    try {
      return Packed.unpack(tag.getByteArray("Layout"));
    } catch (IllegalArgumentException bad) {
      return "";
    }
  }

  @Override
  public void onDataPacket(
      Connection connection, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider registries) {
    // Packets take the same path as the chunk update tag; ClientboundBlockEntityDataPacket.create
    // builds them from getUpdateTag.
    handleUpdateTag(pkt.getTag(), registries);
  }

  @Override
  public Packet<ClientGamePacketListener> getUpdatePacket() {
    return ClientboundBlockEntityDataPacket.create(this);
  }

  @Override
  public Component getDisplayName() {
    // Translation key per room kind, for example block.hdfv.shipyard_controller for SHIPYARD.
    return Component.translatable(
        "block.hdfv." + room.name().toLowerCase(java.util.Locale.ROOT) + "_controller");
  }

  @Override
  public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
    return new RoomMenu(id, inventory, this);
  }

  /** Which slots may hold what. */
  static boolean fits(int slot, ItemStack s) {
    return slot < PART_DRAWINGS
        ? s.is(HdfvRegistry.BLUEPRINT.get())
        : s.is(HdfvAssembly.VEHICLE_BLUEPRINT.get());
  }
}
