package dev.mcmod.hdfv.neoforge.fuel;

import dev.mcmod.aerocore.api.acoustics.ProcessNoise;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.fluid.FuelGrades;
import dev.mcmod.hdfv.neoforge.fluid.HdfvFluidRegistry;
import dev.mcmod.hdfv.neoforge.petroleum.Configurable;
import dev.mcmod.hdfv.neoforge.petroleum.PetroleumMenu;
import dev.mcmod.hdfv.neoforge.sound.SoundSync;
import dev.mcmod.hdfv.sound.MachineSound;

import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * The forecourt: fuel from the intake tank, put into a vehicle.
 *
 * <p>It banks two things rather than moving fuel per tick. {@code owed} is the work performed at
 * {@link #LITRES_PER_MINUTE}; {@code pumped} is the whole litres that have actually gone into the
 * vehicle, which is what the screen reports. The two differ because the vehicle may take less than
 * was offered.</p>
 *
 * <h3>Why it stops rather than warns</h3>
 *
 * <p>Fuelling runs with nobody watching. When the vehicle is full, leaves, or the tank runs dry, it
 * stops on its own, and {@link State} is what it left behind for the player to read.</p>
 */
public final class FuelDispenserBlockEntity extends BlockEntity implements Configurable {

    /** Intake capacity, litres. */
    public static final int LITRES = 2_000;

    /** Where the dispenser is, for reading. */
    public enum State { IDLE, FUELLING, FULL, EMPTY, GONE, REFUSED, DONE }

    /** Pre-set amounts, in litres. `0` is "fill up". */
    public static final int[] AMOUNTS = {0, 10, 20, 50};

    /** The dispenser does not fill tanks in one tick; it pumps at this rate. */
    public static final double LITRES_PER_MINUTE = 50.0;

    /** How close a vehicle has to be to the dispenser block to be pumped. */
    public static final double REACH_M = 6.0;

    final FluidTank tank;

    /** The vehicle being fuelled, if any. Identified by UUID, so it survives saving. */
    private UUID target;

    /** Work measured but not yet added to whole litres ({@link #tick}). */
    private double owed;

    /** Whole litres actually put into the vehicle this stint. */
    private int pumped;

    /** What the screen asked for: an index into {@link #AMOUNTS}. */
    private int amount;

    private State state = State.IDLE;

    public FuelDispenserBlockEntity(final BlockPos pos, final BlockState state) {
        super(HdfvFuel.DISPENSER_ENTITY.get(), pos, state);
        // The intake takes only fluids FuelGrades has a grade for.
        tank = new FluidTank(LITRES, f -> FuelGrades.of(HdfvFluidRegistry.id(f.getFluid())) != null) {
            @Override protected void onContentsChanged() {
                // Fuel arriving un-sticks a dry dispenser without anyone restarting it.
                if (FuelDispenserBlockEntity.this.state == State.EMPTY && !isEmpty()) FuelDispenserBlockEntity.this.state = State.IDLE;
                FuelDispenserBlockEntity.this.setChanged();
            }
        };
    }

    public State state() { return state; }

    public int pumped() { return pumped; }

    public FluidStack fluid() { return tank.getFluid(); }

    /**
     * Whether it is fuelling depends on `target` alone, not on `state`.
     */
    public boolean fuelling() { return target != null; }

    public IFluidHandler handler() { return tank; }

    /** What the tank holds, in the id the compatibility rules understand. */
    private String fuel() { return tank.isEmpty() ? null : HdfvFluidRegistry.id(tank.getFluid().getFluid()); }

    /** The vehicle standing closest to the block, within reach. */
    PartVehicle nearest() {
        if (level == null) return null;
        final Vec3 c = Vec3.atCenterOf(worldPosition);
        // The box around the block is cut down to a sphere of REACH_M around its centre, and the
        // nearest vehicle is chosen by squared distance.
        return level.getEntitiesOfClass(PartVehicle.class, new AABB(worldPosition).inflate(REACH_M),
                v -> v.distanceToSqr(c) <= REACH_M * REACH_M).stream()
                .min(Comparator.comparingDouble(v -> v.distanceToSqr(c))).orElse(null);
    }

    /**
     * Begins fuelling {@code vehicle}; returns the message for the player, either that fuelling
     * started or why not. Keeping the outcome a {@link Component} rather than a boolean is what lets
     * the caller say so instead of silently doing nothing.
     */
    public Component start(final PartVehicle vehicle) {
        // A dry tank is reported before a missing vehicle, so EMPTY shows even when nothing is
        // near.
        if (tank.isEmpty()) {
            state = State.EMPTY;
            return Component.translatable("hdfv.dispenser.state.empty");
        }
        // No vehicle leaves `state` as it was.
        if (vehicle == null) return Component.translatable("hdfv.dispenser.no_vehicle", (int) REACH_M);
        final Component no = Fuelling.refusal(vehicle, fuel());
        if (no != null) {
            state = State.REFUSED;
            return no;
        }
        // Both counters restart, so `pumped` counts this stint only.
        target = vehicle.getUUID();
        owed = 0;
        pumped = 0;
        state = State.FUELLING;
        setChanged();
        return Component.translatable("hdfv.dispenser.started",
                Fuelling.name(fuel()), Math.round(Fuelling.litres(vehicle)), Math.round(Fuelling.capacityLitres(vehicle)));
    }

    /** The shift-right-click interaction: stop if fuelling, otherwise take the nearest vehicle. */
    public Component use() {
        if (target != null) {
            // Stopping by hand keeps `pumped`, so the status still shows what went in.
            stop(State.IDLE);
            return status();
        }
        return start(nearest());
    }

    private void stop(final State why) {
        target = null;
        // `owed` is cleared, so the next start does not begin with work already banked.
        owed = 0;
        state = why;
        setChanged();
    }

    /** Server tick. Stands down on its own when the vehicle is gone or the tank is dry. */
    public void tick() {
        tickWork();
        // The hum is reported every tick, and a null hum ends it once fuelling stops.
        SoundSync.report(this, hum());
    }

    /** The note pushed while the pump is being run; `null` stops it. */
    private MachineSound.Hum hum() {
        return state == State.FUELLING
                ? MachineSound.plant(ProcessNoise.Process.PUMP, 750, 0.8, true)
                : null;
    }

    private void tickWork() {
        if (target == null) return;
        // Entities are looked up by UUID only on a ServerLevel.
        if (!(level instanceof ServerLevel server)) return;
        final Entity e = server.getEntity(target);
        // A vehicle that is unloaded, is no longer a PartVehicle or has moved beyond reach counts
        // as GONE.
        if (!(e instanceof PartVehicle vehicle) || e.distanceToSqr(Vec3.atCenterOf(worldPosition)) > REACH_M * REACH_M) {
            stop(State.GONE);
            return;
        }
        if (tank.isEmpty()) {
            stop(State.EMPTY);
            return;
        }
        final String fuel = fuel();
        // The refusal is checked again every tick, because the vehicle fills up while it is being
        // pumped.
        if (Fuelling.refusal(vehicle, fuel) != null) {
            // A vehicle with no room left is FULL, not a wrong-fuel refusal.
            stop(Fuelling.room(vehicle, fuel) < 1 ? State.FULL : State.REFUSED);
            return;
        }

        // Litres per tick, at 20 ticks a second.
        owed += LITRES_PER_MINUTE / 1200.0;
        // At 50/1200 ≈ 0.0417 L a tick, `owed` reaches one whole litre every 24 ticks.
        final int whole = (int) Math.floor(owed);
        if (whole < 1) return;

        // The player's limit clamps the transfer; `owed` still drops by the whole litres below.
        final int limit = limitLitres();
        // A limit of 0 means fill up. Otherwise only the rest of the pre-set is asked for: a limit
        // of 10 with 9 already pumped wants 1.
        final int want = limit > 0 ? Math.min(whole, limit - pumped) : whole;
        // The transfer is capped by what the intake holds, and the intake is drained only by what
        // the vehicle actually took.
        final int put = Fuelling.fill(vehicle, fuel, Math.min(want, tank.getFluidAmount()));
        tank.drain(put, IFluidHandler.FluidAction.EXECUTE);
        // `owed` drops by the whole litres even when less went in, so refused work is not carried
        // into later ticks.
        owed -= whole;
        pumped += put;

        if (limit > 0 && pumped >= limit) stop(State.DONE);
        else if (put < want) stop(tank.isEmpty() ? State.EMPTY : State.FULL);
    }

    /** The selected pre-set, in litres. */
    public int limitLitres() { return AMOUNTS[Math.floorMod(amount, AMOUNTS.length)]; }

    // Configurable

    @Override
    public PetroleumMenu.Kind kind() { return PetroleumMenu.Kind.DISPENSER; }

    @Override
    public Component set(final String key, final double value) {
        switch (key) {
            case "amount" -> {
                final int i = (int) value;
                // The index must be a whole number in range: 1.5 casts to 1, and the i != value
                // check rejects it.
                if (i < 0 || i >= AMOUNTS.length || i != value) return Configurable.outOfRange("amount", 0, AMOUNTS.length - 1);
                amount = i;
            }
            case "start" -> {
                if (value > 0.5) {
                    // Starting while already fuelling says nothing.
                    if (target != null) return null;
                    final Component said = start(nearest());
                    // A message comes back only when the start failed.
                    return target != null ? null : said;
                }
                if (target != null) stop(State.IDLE);
            }
            // An unknown key returns here, before setChanged.
            default -> { return Component.translatable("hdfv.gui.no_setting"); }
        }
        setChanged();
        return null;
    }

    // Reading

    @Override
    public CompoundTag view() {
        final CompoundTag t = new CompoundTag();
        t.putString("State", state.name().toLowerCase(Locale.ROOT));
        // With no fluid, the id is an empty string.
        t.putString("Fluid", tank.isEmpty() ? "" : HdfvFluidRegistry.id(tank.getFluid().getFluid()));
        t.putInt("Litres", tank.getFluidAmount());
        t.putInt("Capacity", LITRES);
        t.putInt("Pumped", pumped);
        t.putInt("Amount", amount);
        t.putBoolean("Fuelling", target != null);
        // While fuelling, the vehicle being fuelled; otherwise the nearest one.
        final PartVehicle v = target != null && level instanceof ServerLevel server
                && server.getEntity(target) instanceof PartVehicle pv ? pv : nearest();
        if (v != null) {
            // The blueprint name is used when it is present and not empty. Otherwise the entity's
            // own name is shown.
            t.putString("Vehicle", v.blueprint() != null && !v.blueprint().name().isEmpty()
                    ? v.blueprint().name() : v.getName().getString());
            t.putDouble("VehicleLitres", Fuelling.litres(v));
            t.putDouble("VehicleCapacity", Fuelling.capacityLitres(v));
        }
        return t;
    }

    /**
     * The client's copy of the last view it received, rather than state computed locally.
     */
    private CompoundTag shown = new CompoundTag();

    @Override
    public CompoundTag shown() { return shown; }

    @Override
    public void sendView() {
        // Flag 2 sends the block update to clients, and that update carries getUpdatePacket.
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /** Carries the current view to clients. */
    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        final CompoundTag t = new CompoundTag();
        // The update tag carries only the view. The tank and target stay on the server.
        t.put("View", view());
        return t;
    }

    @Override
    public void handleUpdateTag(final CompoundTag tag, final HolderLookup.Provider registries) {
        shown = tag.getCompound("View");
    }

    @Override
    public void onDataPacket(final Connection connection,
                             final ClientboundBlockEntityDataPacket packet,
                             final HolderLookup.Provider registries) {
        // Packets arrive through the same path as the initial update tag.
        handleUpdateTag(packet.getTag(), registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** A one-line status: state, fluid, amount held, capacity and litres pumped. */
    public Component status() {
        final FluidStack f = tank.getFluid();
        return Component.translatable("hdfv.dispenser.status",
                Component.translatable("hdfv.dispenser.state." + state.name().toLowerCase(Locale.ROOT)),
                f.isEmpty() ? Component.translatable("hdfv.dispenser.dry") : f.getHoverName(), f.getAmount(), LITRES, pumped);
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tank.writeToNBT(registries, tag);
        // `target` is written only when set, to match the hasUUID check on load.
        if (target != null) tag.putUUID("Target", target);
        tag.putDouble("Owed", owed);
        tag.putInt("Pumped", pumped);
        tag.putInt("Amount", amount);
        tag.putString("State", state.name());
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        tank.readFromNBT(registries, tag);
        target = tag.hasUUID("Target") ? tag.getUUID("Target") : null;
        owed = tag.getDouble("Owed");
        pumped = tag.getInt("Pumped");
        amount = Math.floorMod(tag.getInt("Amount"), AMOUNTS.length);
        try {
            // A state name this enum does not know loads as IDLE.
            state = State.valueOf(tag.getString("State"));
        } catch (IllegalArgumentException ignored) {
            state = State.IDLE;
        }
        // A tank that came back with fuel in it should offer to pump, not sit dry.
        if (state == State.EMPTY && !tank.isEmpty()) state = State.IDLE;
    }
}
