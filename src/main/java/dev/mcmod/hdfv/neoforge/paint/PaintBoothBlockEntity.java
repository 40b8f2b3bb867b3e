package dev.mcmod.hdfv.neoforge.paint;

import dev.mcmod.aerocore.api.acoustics.ProcessNoise;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.assembly.AssemblyPlan;
import dev.mcmod.hdfv.assembly.RoomScan;
import dev.mcmod.hdfv.look.Sticker;
import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.neoforge.assembly.HdfvAssembly;
import dev.mcmod.hdfv.neoforge.assembly.HdfvVehicle;
import dev.mcmod.hdfv.neoforge.assembly.Packed;
import dev.mcmod.hdfv.neoforge.assembly.RoomDoorBlock;
import dev.mcmod.hdfv.neoforge.assembly.WorldGrid;
import dev.mcmod.hdfv.neoforge.power.Buffer;
import dev.mcmod.hdfv.neoforge.power.EnergyNetworks;
import dev.mcmod.hdfv.neoforge.power.PowerBlockEntity;
import dev.mcmod.hdfv.neoforge.sound.SoundSync;
import dev.mcmod.hdfv.neoforge.tutorial.Milestones;
import dev.mcmod.hdfv.paint.PaintBoothRules;
import dev.mcmod.hdfv.paint.PaintJob;
import dev.mcmod.hdfv.paint.Repaint;
import dev.mcmod.hdfv.sound.MachineSound;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Controller of a paint booth: scans the room, holds the pending
 * looks-only edit of the vehicle inside, and runs the powered paint job
 * that applies it.
 */
public final class PaintBoothBlockEntity extends BlockEntity implements MenuProvider {
    public static final int CANS = 0;
    public static final int FILM = 1;
    public static final int BLUEPRINT = 2;
    public static final int SLOTS = 3;

    final SimpleContainer items = new SimpleContainer(SLOTS) {
        @Override
        public void setChanged() {
            super.setChanged();
            // Item changes mark the block entity dirty so the slots are saved.
            PaintBoothBlockEntity.this.setChanged();
        }
    };
    /**
     * Capacity is two ticks of the 120 kW curing draw plus 10 FE of slack. That is the most one
     * tick's pull needs, even with fractional FE owed from the tick before.
     */
    final Buffer energy = new Buffer((int) Math.ceil(2.0 * PowerBlockEntity.fePerTick(120000.0)) + 10,
            Integer.MAX_VALUE, 0, this::setChanged);

    CompoundTag report = new CompoundTag();
    RoomScan.Scan scan;
    /** The vehicle standing in the booth, by its UUID. */
    UUID target;
    /** Vehicle entity id + pending design JSON, as shipped to the screen
     *  through the update packet (what's shown may be an unapplied copy). */
    int targetId = -1;
    String pending = "";
    /** A job in progress; progress and totals are in ticks. */
    boolean working;
    double workDone;
    double workTotal;
    /** Book-time hours worth of spraying (as ticks); past it, curing. */
    double sprayTotal;
    double owedFe;
    /** Whether the last tick got less than full power. */
    boolean starved;

    /** Synced to the menu: working, progress per mille, starved, stored
     *  energy. */
    final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            return switch (i) {
                // Indexes: 0 working, 1 progress per mille, 2 starved, and any other index returns
                // stored energy. For example, 250 of 1000 ticks reads as 250.
                case 0 -> working ? 1 : 0;
                case 1 -> workTotal > 0
                        ? (int) Math.round(1000 * Math.min(1.0, workDone / workTotal))
                        : 0;
                case 2 -> starved ? 1 : 0;
                default -> energy.getEnergyStored();
            };
        }

        @Override
        public void set(int i, int value) {
        }

        @Override
        public int getCount() {
            return 4;
        }
    };

    public PaintBoothBlockEntity(BlockPos pos, BlockState state) {
        super(HdfvPaint.BOOTH.get(), pos, state);
    }

    public CompoundTag report() {
        return report;
    }

    public String pendingJson() {
        return pending;
    }

    public int targetId() {
        return targetId;
    }

    public boolean working() {
        return working;
    }

    VehicleBlueprint pendingBlueprint() {
        if (pending.isEmpty()) return null;
        try {
            return VehicleBlueprint.fromJsonText(pending);
        } catch (RuntimeException bad) {
            return null;
        }
    }

    PartVehicle vehicle() {
        if (target == null || !(level instanceof ServerLevel server)) return null;
        // Only a server level can resolve the UUID. A missing or dead entity gives null.
        return server.getEntity(target) instanceof PartVehicle v && v.isAlive() ? v : null;
    }

    /**
     * Scans the room and its contents, pulls power, fills the report
     * (problems and job) for the screen and, when idle, picks up the
     * vehicle inside as the edit target.
     */
    public RoomScan.Scan scan() {
        if (level == null) return null;
        Direction f = getBlockState().getValue(PaintBoothBlock.FACING);
        scan = RoomScan.scan(new WorldGrid(level), worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(),
                f.getStepX(), f.getStepZ());
        int exhausts = 0;
        int lights = 0;
        List<PartVehicle> vehicles = List.of();
        // Only a closed room is searched. An open one reports zero exhausts, lights and vehicles,
        // and box() is only used on scan bounds. The search runs one block past the room so walls,
        // floor and ceiling count.
        if (scan.closed()) {
            for (BlockPos p : BlockPos.betweenClosed(
                    scan.minX() - 1, scan.minY() - 1, scan.minZ() - 1,
                    scan.maxX() + 1, scan.maxY() + 1, scan.maxZ() + 1)) {
                Block b = level.getBlockState(p).getBlock();
                if (b == HdfvPaint.EXHAUST.get()) exhausts++;
                else if (b == HdfvAssembly.WORK_LIGHT.get()) lights++;
            }
            vehicles = level.getEntitiesOfClass(PartVehicle.class, box());
        }
        // Footprint of the vehicle the booth would wrap, for the fit
        // check — only consulted once the pad is closed and holds one.
        PartVehicle v = vehicles.size() == 1 ? vehicles.get(0) : null;
        double width = 0;
        double height = 0;
        if (v != null && v.blueprint() != null) {
            try {
                AssemblyPlan plan = AssemblyPlan.of(v.blueprint());
                width = plan.widthM();
                height = plan.heightM();
            } catch (RuntimeException ignored) {
                // the size stays zero
            }
        }
        // Pull power first so the report sees the current buffer.
        EnergyNetworks.pull(level, worldPosition, energy);
        boolean building = v instanceof HdfvVehicle hv && !hv.assembled();
        List<PaintBoothRules.Problem> problems = PaintBoothRules.check(new PaintBoothRules.Booth(
                scan, exhausts, lights, vehicles.size(), width, height, building, energy.getEnergyStored() > 0));
        // The screen works the vehicle actually standing in the bay. A
        // vehicle seen for the first time opens its design to edit; one
        // being edited stays edited.
        if (!working) {
            if (v == null) {
                target = null;
                pending = "";
            } else if (!v.getUUID().equals(target) || pending.isEmpty()) {
                target = v.getUUID();
                pending = v.blueprint() == null ? "" : v.blueprint().toJsonText();
            }
        }
        CompoundTag r = new CompoundTag();
        ListTag list = new ListTag();
        for (PaintBoothRules.Problem p : problems) {
            CompoundTag t = new CompoundTag();
            t.putString("Key", p.key());
            ListTag args = new ListTag();
            for (String a : p.args()) args.add(StringTag.valueOf(a));
            t.put("Args", args);
            list.add(t);
        }
        r.put("Problems", list);
        r.putIntArray("Counts", new int[]{exhausts, lights, vehicles.size()});
        if (v != null && v.blueprint() != null) {
            r.putString("Vehicle", v.blueprint().name());
        }
        // The whole report is replaced, so a Message left by cancel() or finish() disappears on
        // the next scan. summarize() then adds the Job figures.
        report = r;
        summarize();
        changed();
        return scan;
    }

    AABB box() {
        // Room bounds are inclusive block coordinates, so the max corner gets +1 to cover the last
        // block whole.
        return new AABB(scan.minX(), scan.minY(), scan.minZ(),
                scan.maxX() + 1, scan.maxY() + 1, scan.maxZ() + 1);
    }

    /** The paint/film/time/energy figures for the current edit — written
     *  into the report so the status pass shows them alongside the rest. */
    void summarize() {
        PartVehicle v = vehicle();
        VehicleBlueprint next = pendingBlueprint();
        PaintJob job = v != null && v.blueprint() != null && next != null
                ? PaintJob.of(v.blueprint(), next) : PaintJob.NONE;
        CompoundTag j = new CompoundTag();
        j.putDouble("Repaint", job.repaintM2());
        j.putDouble("Film", job.stickerM2());
        j.putInt("Cans", job.cans());
        j.putInt("Films", job.films());
        j.putDouble("Hours", job.hours());
        j.putDouble("KWh", job.kWh());
        // This is the sticker count of the whole pending design, not one part.
        j.putInt("Stickers", next == null ? 0 : Repaint.count(next));
        report.put("Job", j);
    }

    /** The report's problems as translated components. */
    public static List<Component> problems(CompoundTag report) {
        List<Component> out = new ArrayList<>();
        for (Tag t : report.getList("Problems", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            Object[] args = c.getList("Args", Tag.TAG_STRING).stream()
                    .map(Tag::getAsString).toArray();
            out.add(Component.translatable("hdfv.paint_booth.problem." + c.getString("Key"), args));
        }
        return out;
    }

    /** Actions the screen can send. */
    public enum Op { LOOK, ADD, SET, REMOVE, RESET, START, CANCEL, SCAN, DOOR }

    public record Edit(Op op, String part, String page, String param, String text, int index,
                       Sticker sticker) {
        public static Edit of(Op op) {
            return new Edit(op, "", "", "", "", -1, null);
        }
    }

    /**
     * Handles one screen action. Edits change the pending design of
     * {@code part}, are re-checked and must stay looks-only. Returns a
     * message for the player, or null.
     */
    public Component apply(Edit e, ServerPlayer player) {
        if (e.op() == Op.SCAN) {
            scan();
            return null;
        }
        if (e.op() == Op.DOOR) {
            return toggleDoor() ? null
                    : Component.translatable("hdfv.paint_booth.problem.no_door");
        }
        if (e.op() == Op.CANCEL) {
            return cancel(Component.translatable("hdfv.paint_booth.cancelled"));
        }
        // SCAN, DOOR and CANCEL are handled above and work during a job. Every edit and START is
        // refused while working.
        if (working) return Component.translatable("hdfv.paint_booth.busy");
        if (e.op() == Op.START) return start(player);
        PartVehicle v = vehicle();
        if (v == null || v.blueprint() == null) {
            return Component.translatable("hdfv.paint_booth.problem.no_vehicle");
        }
        VehicleBlueprint current = v.blueprint();
        VehicleBlueprint next = pendingBlueprint();
        // A null next means the pending text is empty or unparsable, and it is treated like RESET.
        if (e.op() == Op.RESET || next == null) {
            // RESET, or no readable pending design, starts over from the
            // vehicle as it stands.
            pending = current.toJsonText();
            summarize();
            changed();
            return null;
        }
        VehicleBlueprint edited;
        try {
            PartDesign d = next.parts().stream().filter(p -> p.id().equals(e.part()))
                    .map(VehicleBlueprint.Entry::design).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no part " + e.part()));
            PartDesign changed = switch (e.op()) {
                case LOOK -> Repaint.setLook(d, e.page(), e.param(), e.text());
                case ADD -> {
                    // The 64-sticker cap counts stickers across the whole design and applies only
                    // to ADD. SET replaces a sticker in place.
                    if (Repaint.count(next) >= 64) {
                        throw new IllegalArgumentException("at most 64 stickers");
                    }
                    List<Sticker> s = new ArrayList<>(Repaint.stickers(d));
                    s.add(e.sticker());
                    yield Repaint.withStickers(d, s);
                }
                case SET -> {
                    List<Sticker> s = new ArrayList<>(Repaint.stickers(d));
                    // An out-of-range index throws IndexOutOfBoundsException, which the catch
                    // below turns into an "invalid" message.
                    s.set(e.index(), e.sticker());
                    yield Repaint.withStickers(d, s);
                }
                case REMOVE -> {
                    List<Sticker> s = new ArrayList<>(Repaint.stickers(d));
                    s.remove(e.index());
                    yield Repaint.withStickers(d, s);
                }
                default -> d;
            };
            if (changed.check().stream().anyMatch(i -> i.kind() == DesignIssue.Kind.INVALID)) {
                return Component.translatable("hdfv.paint_booth.invalid",
                        changed.check().stream().filter(i -> i.kind() == DesignIssue.Kind.INVALID)
                                .map(DesignIssue::message).findFirst().orElse(""));
            }
            edited = Repaint.withPart(next, e.part(), changed);
        } catch (RuntimeException bad) {
            // valueOf turns a null exception message into text rather than passing null as an
            // argument.
            return Component.translatable("hdfv.paint_booth.invalid", String.valueOf(bad.getMessage()));
        }
        // Compared against the vehicle as it stands, so all accumulated edits together must stay
        // looks-only.
        if (!Repaint.looksOnly(current, edited)) {
            return Component.translatable("hdfv.paint_booth.not_looks");
        }
        pending = edited.toJsonText();
        summarize();
        changed();
        return null;
    }

    /** Opens or shuts the first door found, scanning first if nobody has;
     *  false if there's none. */
    boolean toggleDoor() {
        if (scan == null) scan();
        if (scan == null || scan.doors().isEmpty() || level == null) return false;
        // Only the first door of the scan is toggled. Its block at the minimum corner must carry
        // OPEN.
        RoomScan.Door d = scan.doors().get(0);
        BlockPos at = new BlockPos(d.minX(), d.minY(), d.minZ());
        BlockState st = level.getBlockState(at);
        if (!st.hasProperty(RoomDoorBlock.OPEN)) return false;
        RoomDoorBlock.setOpen(level, at, !st.getValue(RoomDoorBlock.OPEN));
        return true;
    }

    /**
     * Starts the job after a fresh scan: it needs no problems, a
     * looks-only change and, unless the player is in creative, enough cans
     * and film for the whole job, which are taken up front.
     */
    Component start(ServerPlayer player) {
        // A fresh scan runs here while still idle. If a different vehicle now stands in the bay,
        // this can swap the target and reset the pending design before the checks below.
        scan();
        List<Component> problems = problems(report);
        if (!problems.isEmpty()) return problems.get(0);
        PartVehicle v = vehicle();
        VehicleBlueprint next = pendingBlueprint();
        if (v == null || v.blueprint() == null || next == null) {
            return Component.translatable("hdfv.paint_booth.problem.no_vehicle");
        }
        if (!Repaint.looksOnly(v.blueprint(), next)) {
            return Component.translatable("hdfv.paint_booth.not_looks");
        }
        PaintJob job = PaintJob.of(v.blueprint(), next);
        if (job.empty()) return Component.translatable("hdfv.paint_booth.nothing");
        // Creative players need no consumables.
        boolean free = player != null && player.getAbilities().instabuild;
        if (!free) {
            if (count(CANS, HdfvPaint.PAINT_CAN.get()) < job.cans()) {
                return Component.translatable("hdfv.paint_booth.need_cans", job.cans());
            }
            if (count(FILM, HdfvPaint.STICKER_FILM.get()) < job.films()) {
                return Component.translatable("hdfv.paint_booth.need_film", job.films());
            }
            // Consumables are taken before the job begins. Neither cancel() nor a failed finish()
            // hands them back.
            items.removeItem(CANS, job.cans());
            items.removeItem(FILM, job.films());
        }
        double ticksPerHour = HdfvConfig.ticksPerWorkHour();
        // At least one tick, so the per-mille progress and the finish check always have a positive
        // total. For example, 0.5 h at 1000 ticks per hour is 500 ticks.
        workTotal = Math.max(1.0, Math.ceil(job.hours() * ticksPerHour));
        // Not clamped. When it is zero the whole job is curing at the higher draw.
        sprayTotal = Math.ceil((job.sprayHours() + job.filmHours()) * ticksPerHour);
        workDone = 0;
        owedFe = 0;
        working = true;
        // Shut every door of the room before the job runs.
        for (RoomScan.Door d : scan.doors()) {
            RoomDoorBlock.setOpen(level, new BlockPos(d.minX(), d.minY(), d.minZ()), false);
        }
        changed();
        if (player != null) Milestones.reach(player, "painted");
        return null;
    }

    private int count(int slot, Item item) {
        ItemStack s = items.getItem(slot);
        return s.is(item) ? s.getCount() : 0;
    }

    /** Stops the job and resets its progress. Reports the reason as the
     *  booth's last message.
     *
     *  @return the reason, or null when nothing was running */
    Component cancel(Component why) {
        if (!working) return null;
        working = false;
        workDone = 0;
        // Cancel only runs while working, so a level is present for the registry access.
        report.putString("Message", Component.Serializer.toJson(why, level.registryAccess()));
        changed();
        return why;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, PaintBoothBlockEntity be) {
        boolean was = be.working;
        tickJob(level, be);
        // Only a job that reached its total plays the done sound. cancel() zeroes workDone, so a
        // cancelled job stays silent. finish() sets workDone to workTotal whether or not the
        // blueprint applied.
        if (was && !be.working && be.workDone >= be.workTotal) {
            SoundSync.event(level, Vec3.atCenterOf(pos), MachineSound.Event.DONE, 0);
        }
        // Spray noise while spray and film time is left, curing noise after.
        boolean spraying = be.workDone < be.sprayTotal;
        SoundSync.report(be, be.working
                ? MachineSound.plant(spraying ? ProcessNoise.Process.SPRAY
                        : ProcessNoise.Process.CURING, (spraying ? 40.0 : 120.0) * 1000.0, 0.9, true)
                : null);
    }

    private static void tickJob(Level level, PaintBoothBlockEntity be) {
        if (!be.working) return;
        // The scan is not saved, so after a load the first working tick rescans. Because working
        // is already true, the target is kept.
        if (be.scan == null) be.scan();
        PartVehicle v = be.vehicle();
        // A vehicle gone from the room, or a room no longer closed,
        // cancels the job.
        if (v == null || be.scan == null || !be.scan.closed() || !be.box().contains(v.position())) {
            be.cancel(Component.translatable("hdfv.paint_booth.left"));
            return;
        }
        // Passengers are put out while the job runs.
        v.ejectPassengers();
        // The draw follows the phase: 40 kW while workDone is under sprayTotal, 120 kW for curing
        // after. tick() picks its noise from the same split.
        double watts = (be.workDone < be.sprayTotal ? 40.0 : 120.0) * 1000.0;
        double rate = be.power(watts);
        be.starved = rate < 1.0;
        be.workDone += rate;
        if (be.workDone >= be.workTotal) be.finish(v);
        else if (level.getGameTime() % 20 == 0) be.setChanged();
    }

    /** One tick's worth of power: pulled first, banking any fractional
     *  owed until a whole charge exists; the rate is what was actually
     *  fed, so half the power works at half speed. */
    private double power(double watts) {
        double need = PowerBlockEntity.fePerTick(watts);
        EnergyNetworks.pull(level, worldPosition, energy);
        double owed = need + owedFe;
        // The small epsilon keeps rounding error such as 3.0000000001 from demanding a fourth
        // whole FE. At 2.4 FE per tick the booth takes 2, 2, then 3, carrying 0.4, 0.8, then 0.2
        // as owedFe.
        if (energy.getEnergyStored() >= Math.ceil(owed - 1e-9)) {
            int whole = (int) Math.floor(owed);
            energy.use(whole);
            owedFe = owed - whole;
            return 1.0;
        }
        // Short on power: everything stored is spent and the owed fraction is dropped. Progress is
        // the fed share, so 1 FE against a 2.4 FE need advances about 0.42 of a tick. A zero need
        // counts as full speed.
        int have = energy.getEnergyStored();
        energy.use(have);
        owedFe = 0.0;
        return need > 0 ? have / need : 1.0;
    }

    /** Applies the pending design to the vehicle and copies the
     *  looks-only part changes onto the blueprint item in the blueprint
     *  slot. */
    void finish(PartVehicle v) {
        working = false;
        workDone = workTotal;
        VehicleBlueprint next = pendingBlueprint();
        Component message;
        // When replaceBlueprint refuses, the job still ends and its consumables are already spent.
        if (next != null && v.replaceBlueprint(next)) {
            message = Component.translatable("hdfv.paint_booth.done");
            // Update the blueprint item's layout to match the new looks.
            ItemStack drawing = items.getItem(BLUEPRINT);
            String layout = drawing.is(HdfvAssembly.VEHICLE_BLUEPRINT.get())
                    ? drawing.get(HdfvAssembly.VEHICLE_LAYOUT.get()) : null;
            if (layout != null) {
                try {
                    VehicleBlueprint l = VehicleBlueprint.fromJsonText(layout);
                    for (VehicleBlueprint.Entry e : next.parts()) {
                        VehicleBlueprint.Entry was = l.parts().stream()
                                .filter(p -> p.id().equals(e.id())).findFirst().orElse(null);
                        // Parts missing from the item's layout are skipped. Only looks-only
                        // differences are copied, and anything else in the layout stays as it was.
                        if (was == null || was.design().equals(e.design())) continue;
                        if (Repaint.looksOnly(was.design(), e.design())) {
                            l = Repaint.withPart(l, e.id(), e.design());
                        }
                    }
                    drawing.set(HdfvAssembly.VEHICLE_LAYOUT.get(), l.toJsonText());
                    items.setChanged();
                } catch (RuntimeException ignored) {
                    // an unreadable layout is left as it is
                }
            }
        } else {
            message = Component.translatable("hdfv.paint_booth.failed");
        }
        report.putString("Message", Component.Serializer.toJson(message, level.registryAccess()));
        summarize();
        changed();
    }

    void changed() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Report", report);
        // Pending is stored packed. unpack() falls back to an empty design if the bytes cannot be
        // read.
        tag.putByteArray("Pending", Packed.pack(pending));
        if (target != null) tag.putUUID("Target", target);
        ContainerHelper.saveAllItems(tag, items.getItems(), registries);
        tag.putInt("Energy", energy.getEnergyStored());
        // Job fields are written only while working. On load, absent keys read as false and 0.
        // owedFe and starved are not saved and start from zero.
        if (working) {
            tag.putBoolean("Working", true);
            tag.putDouble("WorkDone", workDone);
            tag.putDouble("WorkTotal", workTotal);
            tag.putDouble("SprayTotal", sprayTotal);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        report = tag.getCompound("Report");
        pending = unpack(tag);
        target = tag.hasUUID("Target") ? tag.getUUID("Target") : null;
        NonNullList<ItemStack> list = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, list, registries);
        for (int i = 0; i < SLOTS; i++) items.setItem(i, list.get(i));
        energy.set(tag.getInt("Energy"));
        working = tag.getBoolean("Working");
        workDone = tag.getDouble("WorkDone");
        workTotal = tag.getDouble("WorkTotal");
        sprayTotal = tag.getDouble("SprayTotal");
    }

    private static String unpack(CompoundTag tag) {
        try {
            return Packed.unpack(tag.getByteArray("Pending"));
        } catch (IllegalArgumentException bad) {
            return "";
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.put("Report", report);
        tag.putByteArray("Pending", Packed.pack(pending));
        PartVehicle v = vehicle();
        // Disk keeps the vehicle's UUID, but the client gets its entity id, or -1 when no live
        // vehicle is found.
        tag.putInt("Target", v == null ? -1 : v.getId());
        tag.putBoolean("Working", working);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        report = tag.getCompound("Report");
        pending = unpack(tag);
        // The client fills targetId and leaves target alone, so vehicle() and anything built on it
        // find nothing there.
        targetId = tag.getInt("Target");
        working = tag.getBoolean("Working");
    }

    @Override
    public void onDataPacket(Connection connection,
                             ClientboundBlockEntityDataPacket pkt,
                             HolderLookup.Provider registries) {
        handleUpdateTag(pkt.getTag(), registries);
    }

    @Override
    public Packet<ClientGamePacketListener>
            getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.hdfv.paint_booth_controller");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new PaintBoothMenu(id, inventory, this);
    }

    /** Which stock a slot takes — cans, film, or the plain drawing. */
    static boolean fits(int slot, ItemStack s) {
        return switch (slot) {
            case CANS -> s.is(HdfvPaint.PAINT_CAN.get());
            case FILM -> s.is(HdfvPaint.STICKER_FILM.get());
            // The default branch covers BLUEPRINT and any other index.
            default -> s.is(HdfvAssembly.VEHICLE_BLUEPRINT.get());
        };
    }
}
