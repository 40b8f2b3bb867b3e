package dev.mcmod.hdfv.neoforge.fluid;

import dev.mcmod.hdfv.fluid.HdfvFluids;
import dev.mcmod.hdfv.fluid.Piping;
import dev.mcmod.hdfv.neoforge.HdfvConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * The powered pump: draws fluid from the pipe on its back, pushes it out the front.
 * It scans both pipe networks with {@link PipeNetworks} and rescans when the network
 * epoch changes, or every 100 ticks otherwise.
 */
public final class PumpBlockEntity extends BlockEntity {

    public enum State {
        IDLE,      // no work this tick
        NO_POWER,  // the input buffer cannot pay for this tick
        NO_SOURCE, // nothing to draw on the intake
        NO_ROOM,   // nowhere to put what is moved
        TOO_HIGH,  // no flow over the height difference
        PUMPING,
    }

    /** Capacity of the input energy buffer. */
    public static final int BUFFER_FE = 400;

    /**
     * Input buffer: any single insert may fill it to capacity, and it refuses all outside
     * extraction because max extract is 0. The pump spends from it only through use().
     */
    static final class Buffer extends EnergyStorage {
        private final java.lang.Runnable changed;
        Buffer(int capacity, java.lang.Runnable changed) {
            super(capacity, capacity, 0);
            this.changed = changed;
        }
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            int r = super.receiveEnergy(amount, simulate);
            // Only a real, non-simulated insert that stored something marks the block entity as
            // changed.
            if (r > 0 && !simulate) changed.run();
            return r;
        }
        void use(int fe) {
            // Clamped at zero, so spending more than is stored empties the buffer instead of going
            // negative.
            energy = java.lang.Math.max(0, energy - fe);
            changed.run();
        }
    }

    private final Buffer energy = new Buffer(BUFFER_FE, this::setChanged);
    /**
     * The networks are not saved. After a load in is null, so the first tick always rescans.
     */
    private PipeNetworks.Network in, out;
    private int epochSeen = -1;
    private int sinceScan;
    private double litresOwed; // fractional amount carried across ticks
    private double feOwed;     // fractional FE, same
    private double lastFlow, lastPower;
    private State state = State.IDLE;

    public PumpBlockEntity(BlockPos pos, BlockState s) {
        super(HdfvFluidRegistry.PUMP_ENTITY.get(), pos, s);
    }

    public IEnergyStorage energy() { return energy; }
    public State state() { return state; }
    public double lastFlowM3PerS() { return lastFlow; }
    public double lastPowerW() { return lastPower; }

    private void idle(State s) {
        state = s;
        lastFlow = 0;
        lastPower = 0;
    }

    public void tick() {
        tickWork();
        dev.mcmod.hdfv.neoforge.sound.SoundSync.report(this, hum());
    }

    /** A running pump holds the pump hum; otherwise no sound. */
    private dev.mcmod.hdfv.sound.MachineSound.Hum hum() {
        return state == State.PUMPING
                ? dev.mcmod.hdfv.sound.MachineSound.plant(
                        dev.mcmod.aerocore.api.acoustics.ProcessNoise.Process.PUMP, 1500, 0.8, true)
                : null;
    }

    private void tickWork() {
        if (level == null) return;
        Direction outlet = getBlockState().getValue(PumpBlock.FACING);
        int epoch = PipeNetworks.epoch(level);
        // Short-circuit: sinceScan only counts up on ticks where a missing scan or a new epoch has
        // not already forced a rescan.
        if (in == null || epoch != epochSeen || ++sinceScan >= PipeNetworks.RESCAN_TICKS) {
            in = PipeNetworks.scan(level, worldPosition, outlet.getOpposite());
            out = PipeNetworks.scan(level, worldPosition, outlet);
            epochSeen = epoch;
            sinceScan = 0;
        }
        List<IFluidHandler> sources = new java.util.ArrayList<>();
        List<IFluidHandler> sinks = new java.util.ArrayList<>();
        // An end already drawn from is not also filled.
        java.util.Set<BlockPos> drawn = new java.util.HashSet<>();
        for (PipeNetworks.End e : in.ends()) {
            IFluidHandler h = e.handler(level);
            if (h != null) { sources.add(h); drawn.add(e.pos()); }
        }
        for (PipeNetworks.End e : out.ends()) {
            IFluidHandler h = e.handler(level);
            if (h != null && !drawn.contains(e.pos())) sinks.add(h);
        }
        // What is on the intake: the first handler holding anything at all.
        FluidStack fluid = FluidStack.EMPTY;
        for (IFluidHandler h : sources) {
            FluidStack d = h.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
            if (!d.isEmpty()) { fluid = d; break; }
        }
        if (fluid.isEmpty()) {
            idle(State.NO_SOURCE);
            return;
        }
        HdfvFluids.Spec spec = HdfvFluidRegistry.spec(fluid.getFluid());
        int pipes = in.pipes() + out.pipes() + 1; // +1 for the pump itself
        double flow = Piping.flowM3PerS(spec, pipes, out.meanY() - in.meanY());
        // The test is negated so that a NaN flow also counts as no flow.
        if (!(flow > 0)) {
            idle(State.TOO_HIGH);
            return;
        }
        double seconds = HdfvConfig.workSecondsPerTick();
        double litres = Piping.litresPerTick(flow, seconds) + litresOwed;
        // Only whole mB move. For example, 12.6 including the carried fraction gives want 12, and
        // 0.6 carries over if all 12 arrive.
        int want = (int) Math.floor(litres);

        double fe = Piping.pumpW(spec, flow) * seconds / HdfvConfig.joulesPerFE();
        // The buffer must cover the whole tick, rounded up, before any work. With fe 2.4 and 0.7
        // owed, 4 FE must be stored even though only 3 are spent.
        if (energy.getEnergyStored() < Math.ceil(fe + feOwed)) {
            idle(State.NO_POWER);
            return;
        }

        // With want 0, nothing moves and share stays 1. The litre fraction keeps growing and the
        // full tick's FE is still paid.
        int moved = want > 0 ? move(fluid, want, sources, sinks) : 0;
        if (want > 0 && moved == 0) {
            idle(State.NO_ROOM);
            litresOwed = 0; // No room is no debt.
            return;
        }

        // Move less, pay less; the fractional FE carries to the next tick.
        double share = want > 0 ? (double) moved / want : 1;
        // A short move drops the litre fraction, just as a blocked move does.
        litresOwed = moved == want ? litres - want : 0;
        double pay = fe * share + feOwed;
        int whole = (int) Math.floor(pay);
        // Example: 6 of 12 moved, fe 2.4, 0.7 owed. Pay is 1.9, so 1 FE is used and 0.9 is owed.
        energy.use(whole);
        feOwed = pay - whole;

        state = State.PUMPING;
        lastFlow = flow * share;
        lastPower = Piping.pumpW(spec, flow) * share;
        setChanged();
    }

    /**
     * Moves up to {@code want} mB from the sources to the sinks: simulates both sides,
     * drains what both can handle, fills the sinks and gives back to the sources what
     * the sinks did not take. Returns how much actually arrived at a sink.
     */
    private static int move(FluidStack fluid, int want, List<IFluidHandler> sources, List<IFluidHandler> sinks) {
        // Both passes stop adding once want is reached, and each request asks only for what is
        // still missing.
        int room = 0, have = 0;
        for (IFluidHandler h : sinks) if (room < want)
            room += h.fill(fluid.copyWithAmount(want - room), IFluidHandler.FluidAction.SIMULATE);
        for (IFluidHandler h : sources) if (have < want)
            have += h.drain(fluid.copyWithAmount(want - have), IFluidHandler.FluidAction.SIMULATE).getAmount();
        // n is what both sides reported they can handle. If either side reports nothing, the move
        // ends before anything is executed.
        int n = java.lang.Math.min(want, java.lang.Math.min(room, have));
        if (n <= 0) return 0;

        int drained = 0;
        // Sources are drained by this fluid stack, so a source holding another fluid gives
        // nothing.
        for (IFluidHandler h : sources) if (drained < n)
            drained += h.drain(fluid.copyWithAmount(n - drained), IFluidHandler.FluidAction.EXECUTE).getAmount();
        int filled = 0;
        for (IFluidHandler h : sinks) if (filled < drained)
            filled += h.fill(fluid.copyWithAmount(drained - filled), IFluidHandler.FluidAction.EXECUTE);
        // The sinks took less than simulated: the drained rest goes back to the sources.
        if (filled < drained) {
            int back = drained - filled;
            for (IFluidHandler h : sources) if (back > 0)
                back -= h.fill(fluid.copyWithAmount(back), IFluidHandler.FluidAction.EXECUTE);
        }
        // Only fluid that reached a sink counts. Whatever was handed back to the sources is
        // excluded.
        return filled;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("energy", energy.serializeNBT(registries));
        tag.putDouble("litresOwed", litresOwed);
        tag.putDouble("feOwed", feOwed);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("energy")) energy.deserializeNBT(registries, tag.get("energy"));
        litresOwed = tag.getDouble("litresOwed");
        feOwed = tag.getDouble("feOwed");
    }
}
