package dev.mcmod.hdfv.neoforge.refit;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.aerocore.api.vehicle.VehicleState;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.assembly.AssemblyPlan;
import dev.mcmod.hdfv.assembly.AutoWiring;
import dev.mcmod.hdfv.assembly.RoomScan;
import dev.mcmod.hdfv.look.KitLayout;
import dev.mcmod.hdfv.look.LampSpec;
import dev.mcmod.hdfv.manufacture.Alloy;
import dev.mcmod.hdfv.manufacture.Pace;
import dev.mcmod.hdfv.manufacture.Workpiece;
import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.neoforge.HdfvRegistry;
import dev.mcmod.hdfv.neoforge.assembly.HdfvAssembly;
import dev.mcmod.hdfv.neoforge.assembly.HdfvVehicle;
import dev.mcmod.hdfv.neoforge.assembly.Packed;
import dev.mcmod.hdfv.neoforge.assembly.RoomDoorBlock;
import dev.mcmod.hdfv.neoforge.assembly.Staging;
import dev.mcmod.hdfv.neoforge.assembly.WorldGrid;
import dev.mcmod.hdfv.neoforge.design.Blueprints;
import dev.mcmod.hdfv.neoforge.material.Stock;
import dev.mcmod.hdfv.neoforge.paint.HdfvPaint;
import dev.mcmod.hdfv.neoforge.power.Buffer;
import dev.mcmod.hdfv.neoforge.power.EnergyNetworks;
import dev.mcmod.hdfv.neoforge.power.PowerBlockEntity;
import dev.mcmod.hdfv.neoforge.tutorial.Milestones;
import dev.mcmod.hdfv.refit.Refit;
import dev.mcmod.hdfv.refit.RefitJob;
import dev.mcmod.hdfv.refit.RefitRules;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The refit-shop controller: inspects a closed room around a parked vehicle, previews the edited
 * blueprint and the bill of the change, writes part designs onto blanks, and on start takes the
 * needed items and works the refit over time, powered from the energy network.
 *
 * <p>Synced state is hand-written: getUpdateTag/handleUpdateTag/onDataPacket with the pending
 * blueprint packed (see {@link Packed}), a few scalars, and {@link #report} — the problem list and
 * the bill the screen renders.
 */
public final class RefitShopBlockEntity extends BlockEntity implements MenuProvider {

    /** Slot for blank blueprints; {@link #VEHICLE} holds the vehicle drawing. */
    public static final int BLANKS = 0;
    public static final int VEHICLE = 1;
    public static final int SLOTS = 2;

    final SimpleContainer items = new SimpleContainer(SLOTS) {
        @Override
        public void setChanged() {
            super.setChanged();
            RefitShopBlockEntity.this.setChanged();
        }
    };
    /** Two ticks of draw at 120 kW plus slack. */
    final Buffer energy = new Buffer(
            (int) Math.ceil(2 * PowerBlockEntity.fePerTick(120000.0)) + 10,
            Integer.MAX_VALUE, 0, this::setChanged);

    /** Problems, the job bill and the before/after figures the screen reads; rebuilt by
     *  {@link #scan()}. */
    CompoundTag report = new CompoundTag();
    RoomScan.Scan scan; // server-side only, not synced
    UUID target;
    /** Client-side entity id of the targeted vehicle, -1 if none. */
    int targetId = -1;
    String pending = "";
    double scale = 1.0;
    /** Job started in creative: nothing was taken, so nothing is given back. */
    boolean free;
    /** A job is underway; it ends on finish or cancel. */
    boolean working;
    double workDone, workTotal, watts;
    /** FE carried between ticks so the job spends exactly its watts. */
    double owedFe;
    /** Less than full power this tick. */
    boolean starved;

    /** Progress and power to the screen: 0 working, 1 permille done, 2 starved, 3 stored FE. */
    final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            return switch (i) {
            case 0 -> working ? 1 : 0;
            case 1 -> workTotal <= 0 ? 0 : (int) Math.round(1000 * Math.min(1, workDone / workTotal));
            case 2 -> starved ? 1 : 0;
            default -> energy.getEnergyStored();
            };
        }

        @Override
        public void set(int i, int v) {}

        @Override
        public int getCount() {
            return 4;
        }
    };

    public RefitShopBlockEntity(BlockPos pos, BlockState state) {
        super(HdfvRefit.SHOP.get(), pos, state);
    }

    // --- Accessors -----------------------------------------------------------------------------

    public CompoundTag report() {
        return report;
    }

    public String pendingJson() {
        return pending;
    }

    public double scale() {
        return scale;
    }

    public int targetId() {
        return targetId;
    }

    public boolean working() {
        return working;
    }

    /** A pending spec that fails to parse reads as none. */
    VehicleBlueprint pendingBlueprint() {
        if (pending.isEmpty()) {
            return null;
        }
        try {
            return VehicleBlueprint.fromJsonText(pending);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The targeted vehicle, looked up by UUID, or null if it is gone or not loaded. */
    PartVehicle vehicle() {
        if (target != null && level instanceof ServerLevel sl) {
            return sl.getEntity(target) instanceof PartVehicle v && v.isAlive() ? v : null;
        }
        return null;
    }

    // --- Menu + ContainerData ------------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.hdfv.refit_shop_controller");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new RefitShopMenu(id, inventory, this);
    }

    static boolean fits(int slot, ItemStack s) {
        return slot == BLANKS ? s.is(HdfvRegistry.BLANK_BLUEPRINT.get())
                : s.is(HdfvAssembly.VEHICLE_BLUEPRINT.get());
    }

    // --- Scanning — the preview ----------------------------------------------------------------

    /** Rescans the room, picks the target vehicle, pulls power and rebuilds the report. */
    public RoomScan.Scan scan() {
        if (level == null) {
            return null;
        }
        var f = getBlockState().getValue(RefitShopBlock.FACING);
        scan = RoomScan.scan(new WorldGrid(level), worldPosition.getX(), worldPosition.getY(),
                worldPosition.getZ(), f.getStepX(), f.getStepZ());
        int lights = 0;
        List<PartVehicle> vehicles = List.of();
        if (scan.closed()) {
            // Work lights are counted in the room including its walls
            for (BlockPos p : BlockPos.betweenClosed(scan.minX() - 1, scan.minY() - 1, scan.minZ() - 1,
                    scan.maxX() + 1, scan.maxY() + 1, scan.maxZ() + 1)) {
                if (level.getBlockState(p).getBlock() == HdfvAssembly.WORK_LIGHT.get()) {
                    lights++;
                }
            }
            vehicles = level.getEntitiesOfClass(PartVehicle.class, box());
        }
        PartVehicle v = vehicles.size() == 1 ? vehicles.get(0) : null;
        if (!working) {
            // Follow the vehicle in the bay; a new target starts from its own blueprint.
            if (v == null) {
                target = null;
                pending = "";
                scale = 1;
            } else if (!v.getUUID().equals(target) || pending.isEmpty()) {
                target = v.getUUID();
                pending = v.blueprint() == null ? "" : v.blueprint().toJsonText();
                scale = 1;
            }
        }
        EnergyNetworks.pull(level, worldPosition, energy);
        boolean building = v instanceof HdfvVehicle hv && !hv.assembled();
        report = new CompoundTag();
        if (v != null && v.blueprint() != null) {
            report.putString("Vehicle", v.blueprint().name());
        }
        // Cached for cheap re-summarising when the operator re-edits
        report.putIntArray("Counts", new int[]{lights, vehicles.size()});
        summarize(lights, vehicles.size(), building);
        changed();
        return scan;
    }

    AABB box() {
        return new AABB(scan.minX(), scan.minY(), scan.minZ(), scan.maxX() + 1, scan.maxY() + 1, scan.maxZ() + 1);
    }

    /** Writes the problems, the job bill and the before/after figures into {@code report}. */
    void summarize(int lights, int vehicles, boolean building) {
        PartVehicle v = vehicle();
        VehicleBlueprint before = v == null ? null : v.blueprint();
        VehicleBlueprint next = pendingBlueprint();
        AssemblyPlan was = plan(before), will = plan(next);
        RefitJob job = before != null && next != null ? RefitJob.of(before, next) : RefitJob.NONE;
        List<RefitRules.Problem> problems = scan == null ? List.of()
                : RefitRules.check(new RefitRules.Shop(scan, lights, vehicles, building,
                        energy.getEnergyStored() > 0, was, next == null ? null : will, job, scale));
        ListTag list = new ListTag();
        for (var p : problems) {
            CompoundTag t = new CompoundTag();
            t.putString("Key", (p.vehicle() ? "hdfv.room.problem." : "hdfv.refit_shop.problem.") + p.key());
            ListTag args = new ListTag();
            for (Object a : p.args()) {
                args.add(net.minecraft.nbt.StringTag.valueOf(String.valueOf(a)));
            }
            t.put("Args", args);
            list.add(t);
        }
        report.put("Problems", list);
        CompoundTag j = new CompoundTag();
        j.putString("Rebuilt", String.join(", ", job.rebuilt()));
        j.putString("Adjusted", String.join(", ", job.adjusted()));
        j.putInt("Pieces", job.pieces().stream().mapToInt(pc -> pc.workpiece().count()).sum());
        j.putInt("Back", job.returned().stream().mapToInt(pc -> pc.workpiece().count()).sum());
        j.putString("Stock", kg(job.stockKg()));
        j.putString("Refund", kg(job.refundKg()));
        j.putInt("Cans", job.cans());
        j.putInt("Lamps", job.lampUnits());
        j.putInt("LampsBack", job.lampsBack());
        j.putDouble("Hours", job.hours());
        j.putDouble("KWh", job.kWh());
        j.putBoolean("Welding", job.welding());
        // Needs flattened to serialized labels for the screen
        net.minecraft.nbt.ListTag needs = new net.minecraft.nbt.ListTag();
        for (Staging.Need n : needs(job)) {
            needs.add(net.minecraft.nbt.StringTag.valueOf(net.minecraft.network.chat.Component.Serializer
                    .toJson(n.name().copy().append(" × " + fmt(n.amount())), level.registryAccess())));
        }
        j.put("Needs", needs);
        report.put("Job", j);
        report.putDouble("Scale", scale);
        if (before != null && next != null) {
            CompoundTag fig = new CompoundTag();
            fig.putDouble("Mass0", mass(before));
            fig.putDouble("Mass1", mass(next));
            if (was != null && will != null) {
                fig.putDouble("Length0", was.lengthM());
                fig.putDouble("Length1", will.lengthM());
                fig.putDouble("Width0", was.widthM());
                fig.putDouble("Width1", will.widthM());
                fig.putDouble("Height0", was.heightM());
                fig.putDouble("Height1", will.heightM());
            }
            fig.putDouble("Downforce0", downforce(before));
            fig.putDouble("Downforce1", downforce(next));
            report.put("Figures", fig);
        }
    }

    /** Formats alloy masses as one display string. */
    private static String kg(Map<Alloy, Double> m) {
        StringBuilder b = new StringBuilder();
        m.forEach((a, v) -> b.append(b.length() == 0 ? "" : ", ").append(a.id()).append(' ')
                .append(fmt(v)).append(" kg"));
        return b.toString();
    }

    private static AssemblyPlan plan(VehicleBlueprint b) {
        if (b == null) {
            return null;
        }
        try {
            return AssemblyPlan.of(b);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double mass(VehicleBlueprint b) {
        try {
            return b.compile().properties().massKg();
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /** Downforce at 200 km/h, summed over every kitted body. */
    private static double downforce(VehicleBlueprint b) {
        double n = 0, v = 200.0 / 3.6;
        for (VehicleBlueprint.Entry e : b.parts()) {
            if (e.design() instanceof dev.mcmod.hdfv.part.body.BodyDesign d && d.kitted()) {
                try {
                    dev.mcmod.aerocore.api.body.RoadAero aero = KitLayout.of(d).aero;
                    if (aero != null) {
                        n += aero.loads(new dev.mcmod.aerocore.api.Vec3d(-v, 0, 0), 1.225, t -> 0.12).downforceN();
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        return n;
    }

    /** Turns the report's problem list into display components. */
    public static List<Component> problems(CompoundTag report) {
        List<Component> out = new ArrayList<>();
        for (Tag t : report.getList("Problems", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            String key = c.getString("Key");
            List<Object> args = new ArrayList<>();
            for (Tag a : c.getList("Args", Tag.TAG_STRING)) {
                // The second argument of part_does_not_fit is a side key, shown translated
                args.add(key.equals("hdfv.room.problem.part_does_not_fit") && args.size() == 1
                        ? Component.translatable("hdfv.room.side." + a.getAsString()) : a.getAsString());
            }
            out.add(Component.translatable(key, args.toArray()));
        }
        return out;
    }

    // --- Button handling -----------------------------------------------------------------------

    /** Records a refused action in the report for the screen. */
    void refused(Component why) {
        if (level == null) {
            return;
        }
        report.putString("Refused", net.minecraft.network.chat.Component.Serializer.toJson(why,
                level.registryAccess()));
        // Time-stamped for the screen
        report.putLong("RefusedAt", level.getGameTime());
        changed();
    }

    /** Everything the job takes: staged pieces and stock, paint cans and lamp units. */
    static List<Staging.Need> needs(RefitJob job) {
        List<Staging.Need> out = new ArrayList<>(Staging.needs(List.of(), job.pieces(), job.stockKg()));
        if (job.cans() > 0) {
            out.add(Staging.Need.items(Component.translatable("item.hdfv.paint_can"),
                    job.cans(), HdfvPaint.PAINT_CAN.get()));
        }
        if (job.lampUnits() > 0) {
            out.add(Staging.Need.items(Component.translatable("item.hdfv.lamp_unit"),
                    job.lampUnits(), HdfvRefit.LAMP_UNIT.get()));
        }
        return out;
    }

    /** Item handlers at the room's storage positions, fetched fresh on each call. */
    List<IItemHandler> stores() {
        List<IItemHandler> out = new ArrayList<>();
        if (scan == null || level == null) {
            return out;
        }
        for (int[] c : scan.storage()) {
            IItemHandler h = level.getCapability(Capabilities.ItemHandler.BLOCK, new BlockPos(c[0], c[1], c[2]), null);
            if (h != null) {
                out.add(h);
            }
        }
        return out;
    }

    /** Operations the screen sends. */
    public enum Op {
        /** Parameter edit: {@code part/page/param/text}. */
        SET,
        /** Fine-tune scale: {@code value} is the target factor. */
        SCALE,
        /** Lamp add/update/remove: {@code part/index/lamp}. */
        LAMP_ADD,
        LAMP_SET,
        LAMP_REMOVE,
        /** Reset a lamp set to its kit defaults: {@code part}. */
        LAMPS_KIT,
        /** Discards pending edits, back to the vehicle as built. */
        RESET,
        /** Starts the job. */
        START,
        /** Cancels the running job. */
        CANCEL,
        /** Re-read the room and the bay. */
        SCAN,
        /** Toggles the room's first door. */
        DOOR,
        /** Writes part {@code part}'s design onto a blank blueprint. */
        WRITE
    }

    public record Edit(Op op, String part, String page, String param, String text, int index, double value,
                       LampSpec lamp) {
        public static Edit of(Op op) {
            return new Edit(op, "", "", "", "", -1, 0, null);
        }
    }

    /** Applies one edit from the screen, then re-summarises. Returns a message for the player, or
     *  null when there is nothing to say. */
    public net.minecraft.network.chat.Component apply(Edit e, net.minecraft.server.level.ServerPlayer player) {
        if (e.op() == Op.SCAN) {
            scan();
            return null;
        }
        if (e.op() == Op.DOOR) {
            // Allowed without a vehicle and while working
            return toggleDoor() ? null : net.minecraft.network.chat.Component.translatable("hdfv.refit_shop.problem.no_door");
        }
        if (e.op() == Op.CANCEL) {
            return cancel(net.minecraft.network.chat.Component.translatable("hdfv.refit_shop.cancelled"));
        }
        // No edits while a job runs
        if (working) {
            return net.minecraft.network.chat.Component.translatable("hdfv.refit_shop.busy");
        }
        if (e.op() == Op.START) {
            return start(player);
        }
        PartVehicle v = vehicle();
        if (v == null || v.blueprint() == null) {
            return net.minecraft.network.chat.Component.translatable("hdfv.refit_shop.problem.no_vehicle");
        }
        VehicleBlueprint current = v.blueprint();
        VehicleBlueprint next = pendingBlueprint();
        if (e.op() == Op.RESET || next == null) {
            // Back to the vehicle as built; also recovers from a pending spec that fails to parse.
            pending = current.toJsonText();
            scale = 1.0;
            rescan();
            return null;
        }
        if (e.op() == Op.WRITE) {
            return write(e.part(), next, player);
        }
        VehicleBlueprint edited;
        try {
            edited = switch (e.op()) {
                case SET -> Refit.set(next, e.part(), e.page(), e.param(), e.text());
                case SCALE -> {
                    // Target factor clamped to 0.25..4
                    double to = Math.clamp(e.value(), 0.25, 4.0);
                    VehicleBlueprint s = Refit.rescale(next, scale, to);
                    scale = to;
                    yield s;
                }
                case LAMP_ADD, LAMP_SET, LAMP_REMOVE, LAMPS_KIT -> lamps(next, e);
                default -> next;
            };
        } catch (RuntimeException ex) {
            return net.minecraft.network.chat.Component.translatable("hdfv.refit_shop.invalid", String.valueOf(ex.getMessage()));
        }
        if (!Refit.sameVehicle(current, edited)) {
            // The edit must still describe the same vehicle
            return net.minecraft.network.chat.Component.translatable("hdfv.refit_shop.not_refit");
        }
        pending = edited.toJsonText();
        rescan();
        return null;
    }

    /** Routes a lamp op to {@link Refit#withLamps}. */
    private VehicleBlueprint lamps(VehicleBlueprint next, Edit e) {
        VehicleBlueprint.Entry body = next.part(e.part());
        if (body == null || !(body.design() instanceof dev.mcmod.hdfv.part.body.BodyDesign d)) {
            throw new IllegalArgumentException("not a body: " + e.part());
        }
        if (e.op() == Op.LAMPS_KIT) {
            return Refit.withLamps(next, e.part(), null);
        }
        java.util.List<LampSpec> lamps = new java.util.ArrayList<>(Refit.lamps(d));
        if (e.op() == Op.LAMP_ADD) {
            lamps.add(e.lamp());
        } else if (e.op() == Op.LAMP_SET) {
            lamps.set(e.index(), e.lamp());
        } else {
            lamps.remove(e.index());
        }
        return Refit.withLamps(next, e.part(), lamps);
    }

    /** Writes part {@code part}'s design onto a blank; the drawing goes to the player or is dropped
     *  on the controller. Returns the message for the player. */
    private net.minecraft.network.chat.Component write(String part, VehicleBlueprint next,
                                                        net.minecraft.server.level.ServerPlayer player) {
        VehicleBlueprint.Entry e = next.part(part);
        if (e == null) {
            return net.minecraft.network.chat.Component.translatable("hdfv.refit_shop.invalid", part);
        }
        ItemStack blanks = items.getItem(BLANKS);
        if (!blanks.is(HdfvRegistry.BLANK_BLUEPRINT.get())) {
            return net.minecraft.network.chat.Component.translatable("hdfv.refit_shop.need_blank");
        }
        blanks.shrink(1);
        items.setChanged();
        ItemStack drawn = Blueprints.of(e.design());
        if (player == null || !player.getInventory().add(drawn)) {
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1,
                    worldPosition.getZ() + 0.5, drawn);
        }
        return net.minecraft.network.chat.Component.translatable("hdfv.refit_shop.written",
                e.design().name());
    }

    /** Re-summarises from the cached counts without rescanning the room, then syncs. */
    private void rescan() {
        int[] counts = report.getIntArray("Counts");
        summarize(counts.length > 0 ? counts[0] : 0, counts.length > 1 ? counts[1] : 0, false);
        changed();
    }

    /** Toggles the room's first door. Returns false if the room has no door. */
    boolean toggleDoor() {
        if (scan == null) {
            scan();
        }
        if (scan == null || scan.doors().isEmpty() || level == null) {
            return false;
        }
        RoomScan.Door d = scan.doors().get(0);
        BlockPos at = new BlockPos(d.minX(), d.minY(), d.minZ());
        BlockState door = level.getBlockState(at);
        if (!door.hasProperty(RoomDoorBlock.OPEN)) {
            return false;
        }
        RoomDoorBlock.setOpen(level, at, !door.getValue(RoomDoorBlock.OPEN));
        return true;
    }

    /** Starts the job: rescans, checks the rules, takes the needed items from the room's storage
     *  unless in creative, and closes the doors. Returns the refusal text, or null on success. */
    Component start(ServerPlayer player) {
        scan();
        List<Component> problems = problems(report);
        if (!problems.isEmpty()) {
            return problems.get(0);
        }
        PartVehicle v = vehicle();
        VehicleBlueprint next = pendingBlueprint();
        if (v == null || v.blueprint() == null || next == null) {
            return Component.translatable("hdfv.refit_shop.problem.no_vehicle");
        }
        if (!Refit.sameVehicle(v.blueprint(), next)) {
            // Same guard as apply()
            return Component.translatable("hdfv.refit_shop.not_refit");
        }
        RefitJob job = RefitJob.of(v.blueprint(), next);
        if (job.empty()) {
            return Component.translatable("hdfv.refit_shop.nothing");
        }
        free = player != null && player.getAbilities().instabuild;
        if (!free) {
            List<Staging.Need> needs = needs(job);
            List<IItemHandler> stores = stores();
            List<Component> missing = Staging.missing(needs, stores);
            if (!missing.isEmpty()) {
                // One line per missing item, at most six
                MutableComponent m = Component.translatable("hdfv.refit_shop.missing");
                for (int i = 0; i < missing.size() && i < 6; i++) {
                    m.append("\n- ").append(missing.get(i));
                }
                if (missing.size() > 6) {
                    m.append(Component.translatable("hdfv.build.more", missing.size() - 6));
                }
                return m;
            }
            Staging.take(needs, stores);
        }
        workTotal = Math.max(1, Math.ceil(job.hours() * HdfvConfig.ticksPerWorkHour()));
        watts = job.hours() > 0 ? 1000 * job.kWh() / job.hours() : 0;
        workDone = 0;
        owedFe = 0;
        working = true;
        // Close the door behind the vehicle — the room seals and the work starts
        for (RoomScan.Door d : scan.doors()) {
            RoomDoorBlock.setOpen(level, new BlockPos(d.minX(), d.minY(), d.minZ()), false);
        }
        changed();
        if (player != null) {
            Milestones.reach(player, "refit_started");
        }
        return null;
    }

    /** Stops a running job, gives back what it took and reports {@code why}; returns null if nothing
     *  was running. */
    Component cancel(Component why) {
        if (!working) {
            return null;
        }
        working = false;
        workDone = 0;
        PartVehicle v = vehicle();
        VehicleBlueprint next = pendingBlueprint();
        if (!free && v != null && v.blueprint() != null && next != null) {
            returnTaken(RefitJob.of(v.blueprint(), next));
        }
        report.putString("Message", net.minecraft.network.chat.Component.Serializer.toJson(why, level.registryAccess()));
        changed();
        return why;
    }

    // --- Ticking -------------------------------------------------------------------------------

    public static void tick(Level level, BlockPos pos, BlockState state, RefitShopBlockEntity be) {
        boolean was = be.working;
        tickJob(level, be);
        if (was && !be.working && be.workDone >= be.workTotal) {
            // Only a finished job plays the done sound, not a cancel
            dev.mcmod.hdfv.neoforge.sound.SoundSync.event(level, Vec3.atCenterOf(pos),
                    dev.mcmod.hdfv.sound.MachineSound.Event.DONE, 0);
        }
        // Rivet sound at the vehicle every 50 ticks while working
        if (be.working && level.getGameTime() % 50 == 0) {
            PartVehicle v = be.vehicle();
            if (v != null) {
                dev.mcmod.hdfv.neoforge.sound.SoundSync.event(level,
                        v.position().add(0, 0.5, 0), dev.mcmod.hdfv.sound.MachineSound.Event.RIVET, 0);
            }
        }
        // Compressor loop while working, none when idle
        dev.mcmod.hdfv.neoforge.sound.SoundSync.report(be, be.working
                ? dev.mcmod.hdfv.sound.MachineSound.plant(dev.mcmod.aerocore.api.acoustics.ProcessNoise.Process.COMPRESSOR,
                        Math.max(be.watts, 3000), 0.7, true) : null);
    }

    /** Advances a running job; cancels it when the vehicle is gone or the room is open. */
    private static void tickJob(Level level, RefitShopBlockEntity be) {
        if (!be.working) {
            return;
        }
        if (be.scan == null) {
            be.scan(); // controller loaded mid-job: rebuild the footprint
        }
        PartVehicle v = be.vehicle();
        if (v == null && be.scan != null && !be.entitiesLoaded()) {
            return; // after a reload the vehicle is not back in the level yet
        }
        if (v == null || be.scan == null || !be.scan.closed() || !be.box().contains(v.position())) {
            be.cancel(net.minecraft.network.chat.Component.translatable("hdfv.refit_shop.left"));
            return;
        }
        v.ejectPassengers(); // nobody rides the vehicle while it is worked on
        double rate = be.power(be.watts); // fraction of this tick's energy that was paid
        be.starved = rate < 1;
        be.workDone += rate;
        if (be.workDone >= be.workTotal) {
            be.finish(v);
        } else if (level.getGameTime() % 20 == 0) {
            be.setChanged(); // save progress once a second
        }
    }

    /** True once the entities of every chunk the room covers are loaded. */
    private boolean entitiesLoaded() {
        if (!(level instanceof ServerLevel sl)) {
            return false;
        }
        for (int cx = scan.minX() >> 4; cx <= scan.maxX() >> 4; cx++) {
            for (int cz = scan.minZ() >> 4; cz <= scan.maxZ() >> 4; cz++) {
                if (!sl.areEntitiesLoaded(ChunkPos.asLong(cx, cz))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Settle one tick's FE bill with carry (see {@link #owedFe}): pull what's there, pay the whole
     *  FE and carry the fraction. Returns the fraction performed — 1 on a full settle, 0 when dark. */
    private double power(double w) {
        double need = PowerBlockEntity.fePerTick(w);
        EnergyNetworks.pull(level, worldPosition, energy);
        double owed = need + owedFe;
        if (energy.getEnergyStored() >= Math.ceil(owed - 1e-9)) {
            int whole = (int) Math.floor(owed);
            energy.use(whole);
            owedFe = owed - whole;
            return 1;
        }
        int have = energy.getEnergyStored();
        energy.use(have);
        owedFe = 0; // the store emptied; the remainder is dropped
        return need > 0 ? have / need : 1;
    }

    /** The job finished: applies the pending blueprint to the vehicle, settles it on the floor,
     *  returns freed parts, stock and lamps, and updates the vehicle drawing in its slot. */
    void finish(PartVehicle v) {
        working = false;
        workDone = workTotal;
        VehicleBlueprint before = v.blueprint();
        VehicleBlueprint next = pendingBlueprint();
        RefitJob job = before == null || next == null ? RefitJob.NONE : RefitJob.of(before, next);
        Map<String, Double> spilled = next == null ? null : v.refit(next, f -> {
            dev.mcmod.hdfv.fluid.HdfvFluids.Spec spec = dev.mcmod.hdfv.fluid.HdfvFluids.of(f);
            return spec == null ? 1000 : spec.densityKgPerM3();
        });
        Component message;
        if (spilled == null) {
            // The refit could not be applied
            message = Component.translatable("hdfv.refit_shop.failed");
        } else {
            settle(v, next);
            if (!free) {
                giveBack(job);
            }
            double kg = spilled.values().stream().mapToDouble(d -> d).sum();
            message = kg > 0.05 ? Component.translatable("hdfv.refit_shop.done_spilled", fmt(kg))
                    : Component.translatable("hdfv.refit_shop.done");
            // Re-stamp a vehicle drawing in the slot with the refitted layout
            ItemStack drawing = items.getItem(VEHICLE);
            if (drawing.is(HdfvAssembly.VEHICLE_BLUEPRINT.get())) {
                drawing.set(HdfvAssembly.VEHICLE_LAYOUT.get(), AutoWiring.stripped(next).toJsonText());
                items.setChanged();
            }
            pending = next.toJsonText(); // the spec is now the truth: a re-check finds nothing to do
            scale = 1;
        }
        report.putString("Message", net.minecraft.network.chat.Component.Serializer.toJson(message,
                level.registryAccess()));
        rescan();
    }

    /** Puts the vehicle back on the room floor at its current origin and orientation. */
    private void settle(PartVehicle v, VehicleBlueprint next) {
        AssemblyPlan p = plan(next);
        VehicleState st = v.vehicleState();
        if (p == null || st == null || scan == null) {
            return;
        }
        Vec3d o = st.origin();
        v.place(new Vec3d(o.x(), scan.minY() - p.min().y() + 0.02, o.z()), st.body().orientation());
    }

    /** Returns freed pieces, refunded stock and lamp units to the room's storage, dropping what
     *  doesn't fit on the controller. */
    private void giveBack(RefitJob job) {
        List<IItemHandler> stores = stores();
        java.util.function.Consumer<ItemStack> drop = s -> Containers.dropItemStack(level,
                worldPosition.getX() + 0.5, worldPosition.getY() + 1, worldPosition.getZ() + 0.5, s);
        for (AssemblyPlan.Piece p : job.returned()) {
            Workpiece w = p.workpiece();
            int left = w.count();
            while (left > 0) {
                ItemStack s = Staging.workpieceOf(p.design(), w);
                s.setCount(Math.min(left, s.getMaxStackSize()));
                left -= s.getCount();
                Staging.give(s, stores, drop);
            }
        }
        // Refunded stock as bits, a tenth of an ingot each, in stacks of up to 64
        Map<Alloy, Double> refund = new EnumMap<>(Alloy.class);
        refund.putAll(job.refundKg());
        refund.forEach((a, kg) -> {
            int bits = (int) Math.floor(kg / (HdfvConfig.kgPerIngot() / 10.0));
            while (bits > 0) {
                int n = Math.min(bits, 64);
                Staging.give(Stock.bits(a, n), stores, drop);
                bits -= n;
            }
        });
        if (job.lampsBack() > 0) {
            Staging.give(new ItemStack(HdfvRefit.LAMP_UNIT.get(), job.lampsBack()), stores, drop);
        }
    }

    /** Returns what {@link #start} took for {@code job} to the room's storage: its pieces, stock bits,
     *  paint cans and lamp units, dropping what doesn't fit on the controller. */
    private void returnTaken(RefitJob job) {
        List<ItemStack> taken = new ArrayList<>();
        for (AssemblyPlan.Piece p : job.pieces()) {
            taken.add(Staging.workpieceOf(p.design(), p.workpiece()).copyWithCount(p.workpiece().count()));
        }
        job.stockKg().forEach((a, kg) -> taken.add(Stock.bits(a, Pace.nuggets(kg, HdfvConfig.kgPerIngot()))));
        taken.add(new ItemStack(HdfvPaint.PAINT_CAN.get(), job.cans()));
        taken.add(new ItemStack(HdfvRefit.LAMP_UNIT.get(), job.lampUnits()));
        List<IItemHandler> stores = stores();
        for (ItemStack s : taken) {
            while (!s.isEmpty()) {
                Staging.give(s.split(s.getMaxStackSize()), stores, d -> Containers.dropItemStack(level,
                        worldPosition.getX() + 0.5, worldPosition.getY() + 1, worldPosition.getZ() + 0.5, d));
            }
        }
    }

    static String fmt(double v) {
        return String.format(Locale.ROOT, v < 10 ? "%.2f" : "%.1f", v);
    }

    // --- Persistence + sync --------------------------------------------------------------------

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
        tag.putByteArray("Pending", Packed.pack(pending));
        tag.putDouble("Scale", scale);
        if (target != null) {
            tag.putUUID("Target", target);
        }
        ContainerHelper.saveAllItems(tag, items.getItems(), registries);
        tag.putInt("Energy", energy.getEnergyStored());
        if (working) {
            // A running job survives a reload
            tag.putBoolean("Working", true);
            tag.putDouble("WorkDone", workDone);
            tag.putDouble("WorkTotal", workTotal);
            tag.putDouble("Watts", watts);
            if (free) {
                tag.putBoolean("Free", true);
            }
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        report = tag.getCompound("Report");
        pending = unpack(tag);
        scale = tag.contains("Scale") ? tag.getDouble("Scale") : 1;
        target = tag.hasUUID("Target") ? tag.getUUID("Target") : null;
        NonNullList<ItemStack> list = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, list, registries);
        for (int i = 0; i < SLOTS; i++) {
            items.setItem(i, list.get(i));
        }
        energy.set(tag.getInt("Energy"));
        working = tag.getBoolean("Working");
        workDone = tag.getDouble("WorkDone");
        workTotal = tag.getDouble("WorkTotal");
        watts = tag.getDouble("Watts");
        free = tag.getBoolean("Free");
    }

    /** A corrupt pending spec must not fail the load; it reads as none. */
    private static String unpack(CompoundTag tag) {
        try {
            return Packed.unpack(tag.getByteArray("Pending"));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.put("Report", report);
        tag.putByteArray("Pending", Packed.pack(pending));
        tag.putDouble("Scale", scale);
        PartVehicle v = vehicle();
        tag.putInt("Target", v == null ? -1 : v.getId());
        tag.putBoolean("Working", working);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        report = tag.getCompound("Report");
        pending = unpack(tag);
        scale = tag.getDouble("Scale");
        targetId = tag.getInt("Target");
        working = tag.getBoolean("Working");
    }

    @Override
    public void onDataPacket(net.minecraft.network.Connection net, ClientboundBlockEntityDataPacket pkt,
                             HolderLookup.Provider registries) {
        handleUpdateTag(pkt.getTag(), registries);
    }

    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
