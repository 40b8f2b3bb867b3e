package dev.mcmod.hdfv.neoforge.petroleum;

import dev.mcmod.aerocore.api.acoustics.ProcessNoise;
import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.neoforge.fluid.HdfvFluidRegistry;
import dev.mcmod.hdfv.neoforge.sound.SoundSync;
import dev.mcmod.hdfv.petroleum.OilFields;
import dev.mcmod.hdfv.sound.MachineSound;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * A wellhead on an oil field.
 *
 * <p>Each tick the well's choked flow rate is computed from the field's
 * shared depletion ({@link OilFieldData}) and the choke bore; the flow accrues
 * fractionally and whole litres are lifted into a one-bucket tank. What is
 * lifted is added to the field's produced total. The tank can only be drained
 * from outside: {@link #handler()} refuses every fill.
 */
public final class WellheadBlockEntity extends BlockEntity implements Configurable {

    /** One bucket, in litres. */
    public static final int LITRES = 1000;

    public enum State {
        /** Not on a petroleum field. */
        NO_FIELD,
        /** Flowing. */
        FLOWING,
        /** No natural flow — needs pumping. */
        NEEDS_PUMP,
        /** Pumped within the last tick. */
        PUMPED,
        /** Flowing, but the tank is full and took nothing. */
        FULL
    }

    private final FluidTank tank = new FluidTank(LITRES) {
        @Override
        protected void onContentsChanged() {
            // Any change to the tank marks the block entity dirty, so its contents are saved.
            setChanged();
        }
    };

    /** The part-litre owed between whole units. */
    private double owedL;
    private State state = State.NO_FIELD;
    /**
     * This starts far in the past, so a new or reloaded well never reads as just pumped.
     */
    private long pumpedAt = -100L;

    /** The choke setting: index into {@link #CHOKES_64THS}. */
    private int choke;
    /** Last step's flow rate, for the GUI. */
    private double lastRate;

    /** Choke bean bores, in 1/64 inch. */
    public static final int[] CHOKES_64THS = {0, 8, 12, 16, 24, 32, 48, 64};

    public WellheadBlockEntity(BlockPos pos, BlockState state) {
        super(HdfvPetroleum.WELLHEAD_ENTITY.get(), pos, state);
    }

    public State state() {
        return state;
    }

    /** The oil held in the tank — at most a bucket's worth. */
    public FluidStack fluid() {
        return tank.getFluid();
    }

    /**
     * A drain-only view onto the tank: it can be drawn from, but nothing can
     * be fed in.
     */
    public IFluidHandler handler() {
        // A fresh wrapper is made on every call. Fill always returns 0 and isFluidValid is false,
        // so inserters see a tank that takes nothing.
        return new IFluidHandler() {
            @Override public int getTanks() { return 1; }
            @Override public FluidStack getFluidInTank(int slot) { return tank.getFluid(); }
            @Override public int getTankCapacity(int slot) { return LITRES; }
            @Override public boolean isFluidValid(int slot, FluidStack stack) { return false; }
            @Override public int fill(FluidStack resource, FluidAction action) { return 0; }
            @Override public FluidStack drain(FluidStack resource, FluidAction action) {
                return tank.drain(resource, action);
            }
            @Override public FluidStack drain(int maxDrain, FluidAction action) {
                return tank.drain(maxDrain, action);
            }
        };
    }

    /** The field this well sits on, or {@code null} if none (or not on the server). */
    public OilFields.Field field() {
        // Only the server can resolve the field, so on the client this is always null.
        return level instanceof ServerLevel server
                ? OilFieldData.of(server).field(server, worldPosition) : null;
    }

    /** Whether this well is flowing. */
    public boolean flowing() {
        return state == State.FLOWING;
    }

    /** Runs the step's work, then reports the machine sound. */
    public void tick() {
        tickWork();
        // The sound is reported after the work so it matches this tick's state.
        dev.mcmod.hdfv.neoforge.sound.SoundSync.report(this, hum());
    }

    private dev.mcmod.hdfv.sound.MachineSound.Hum hum() {
        // Only FLOWING has a pump hum. FULL, PUMPED and NEEDS_PUMP report null.
        return state == State.FLOWING ? dev.mcmod.hdfv.sound.MachineSound.plant(
                dev.mcmod.aerocore.api.acoustics.ProcessNoise.Process.PUMP, 2000.0, 0.5, true) : null;
    }

    private void tickWork() {
        if (!(level instanceof ServerLevel server)) return;
        OilFields.Field field = field();
        if (field == null) {
            state = State.NO_FIELD;
            return;
        }
        // The flow comes from the field's shared depletion, limited by the choke bore.
        OilFieldData data = OilFieldData.of(server);
        double rate = field.chokedRate(chokeBoreM(), data.produced(field.id()));
        // A negative rate is shown as 0, but the state check below still uses the raw rate.
        lastRate = Math.max(rate, 0.0);
        if (rate > 0.0) {
            // The step's volume is the rate times the configured seconds per tick.
            int got = lift(field, rate * dev.mcmod.hdfv.neoforge.HdfvConfig.workSecondsPerTick());
            // Nothing lifted into a full tank means FULL; otherwise it is flowing.
            state = got == 0 && tank.getFluidAmount() >= LITRES ? State.FULL : State.FLOWING;
        } else {
            // No flow: PUMPED right after a pump, otherwise it needs one.
            state = server.getGameTime() - pumpedAt <= 1L ? State.PUMPED : State.NEEDS_PUMP;
        }
    }

    /** The choke bore diameter, in metres. */
    public double chokeBoreM() {
        // Example: index 5 is 32/64 inch, which is 0.0127 m. Index 0 is a zero bore.
        return CHOKES_64THS[choke] * 0.0254 / 64.0;
    }

    // ---- Configurable ----

    @Override
    public PetroleumMenu.Kind kind() {
        return PetroleumMenu.Kind.WELLHEAD;
    }

    @Override
    public Component set(String setting, double value) {
        if (!setting.equals("choke")) return Component.translatable("hdfv.gui.no_setting");
        // This form also rejects NaN, which fails both comparisons.
        if (!(value >= 0 && value < CHOKES_64THS.length)) {
            return Configurable.outOfRange(setting, 0, CHOKES_64THS.length - 1);
        }
        // Fractions truncate, so 2.7 selects index 2. A null return means the setting took.
        choke = (int) value;
        setChanged();
        return null;
    }

    @Override
    public CompoundTag view() {
        CompoundTag tag = new CompoundTag();
        tag.putString("State", state.name().toLowerCase(Locale.ROOT));
        tag.putInt("Choke", choke);
        // The rate only while it's actually flowing; otherwise 0.
        tag.putDouble("Rate", state == State.FLOWING || state == State.FULL ? lastRate : 0.0);
        FluidStack oil = tank.getFluid();
        tag.putString("Fluid", oil.isEmpty() ? "" : HdfvFluidRegistry.id(oil.getFluid()));
        tag.putInt("Litres", oil.getAmount());
        OilFields.Field field = field();
        if (field != null && level instanceof ServerLevel server) {
            double produced = OilFieldData.of(server).produced(field.id());
            // The open-bore rate and the reservoir pressure, from the field's shared depletion.
            tag.putDouble("Open", Math.max(field.naturalRate(produced), 0.0));
            // Pascals to bar: 100 000 Pa is 1 bar.
            tag.putDouble("PressureBar", field.reservoir().pressurePa(produced) / 100_000.0);
            tag.putDouble("Depth", field.depthM());
        }
        return tag;
    }

    /** The client's copy of {@link #view()}, received through the update tag. */
    private CompoundTag shown = new CompoundTag();

    @Override
    public CompoundTag shown() {
        return shown;
    }

    /** Push the view to clients with a block update. */
    @Override
    public void sendView() {
        if (level != null && !level.isClientSide) {
            // Flag 2 sends the update to clients. The state is passed as both old and new because
            // only the data changed.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    /** Ship the view with the chunk and on every block update. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only the view goes out; the tank contents, the owed litres and the choke index are read
        // on the client from it alone.
        CompoundTag tag = new CompoundTag();
        tag.put("View", view());
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        shown = tag.getCompound("View");
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket pkt,
                             HolderLookup.Provider registries) {
        // The packet carries the same tag as the chunk data, so both paths fill shown.
        handleUpdateTag(pkt.getTag(), registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Accrue {@code cubicMeters} of oil in fractional litres and lift the whole
     * litres into the tank, adding what was taken to the field's produced total.
     * Returns the litres actually put into the tank.
     */
    public int lift(OilFields.Field field, double cubicMeters) {
        // Worked example: 0.0004 m³ is 0.4 L. With 0.8 L owed, want is 1.2, so one litre goes in
        // and 0.2 stays owed.
        double want = cubicMeters * 1000.0 + owedL;
        int units = (int) Math.floor(want);
        int accepted = units <= 0 ? 0 : tank.fill(
                new FluidStack(HdfvFluidRegistry.fluid(field.fluid()), units),
                IFluidHandler.FluidAction.EXECUTE);
        double taken;
        // This also holds when units is 0, so a sub-litre step only grows the owed fraction.
        if (accepted == units) {
            // Everything landed; keep only the fraction left over.
            owedL = want - units;
            taken = cubicMeters * 1000.0;
        } else {
            // The tank filled up: the owed part was counted already, so count only the rest.
            double fromOwed = Math.min(accepted, owedL);
            owedL -= fromOwed;
            taken = accepted - fromOwed;
        }
        if (level instanceof ServerLevel server) {
            // The field total grows only by oil that reached the tank, so a full tank stops
            // depleting the field.
            OilFieldData.of(server).add(field.id(), taken / 1000.0);
        }
        return accepted;
    }

    /** True while the tank has no space left. */
    public boolean full() {
        return tank.getSpace() <= 0;
    }

    /** Record a fresh pump. */
    void pumped() {
        if (level != null) {
            // Game time is kept so tickWork can keep PUMPED for one tick after a pump with no
            // natural flow.
            pumpedAt = level.getGameTime();
            state = State.PUMPED;
        }
    }

    /** The inspect line: state, oil held, and depth. */
    public Component status() {
        OilFields.Field field = field();
        FluidStack oil = tank.getFluid();
        return Component.translatable("hdfv.wellhead.status",
                Component.translatable("hdfv.wellhead.state." + state.name().toLowerCase(Locale.ROOT)),
                oil.isEmpty() ? Component.translatable("hdfv.fluid.empty") : oil.getHoverName(),
                oil.getAmount(),
                field == null ? "-" : String.format(Locale.ROOT, "%.0f", field.depthM()));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tank.writeToNBT(registries, tag);
        tag.putDouble("OwedL", owedL);
        tag.putInt("Choke", choke);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        tank.readFromNBT(registries, tag);
        owedL = tag.getDouble("OwedL");
        // floorMod keeps a bad saved index inside the table: 9 loads as 1 and −1 loads as 7. A
        // missing tag loads as 0.
        choke = Math.floorMod(tag.getInt("Choke"), CHOKES_64THS.length);
    }
}
