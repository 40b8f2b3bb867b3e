/*
 * Turns gaseous hydrogen into liquid hydrogen on the server tick, using one FluidTank for gas, one
 * for liquid and an FE buffer for energy. Each tick, tickWork converts a config-scaled mass of
 * hydrogen into litres of gas, litres of liquid and FE. It checks all three against stock, space
 * and charge, and only then drains, fills and spends whole units, carrying the fractions to the
 * next tick. handler() shows both tanks to outside pipes as a two-tank view that fills only the
 * gas tank and drains only the liquid tank. The tanks, the buffer, the carried fractions and the
 * kilogram total are saved to NBT, but the state enum is not.
 */
package dev.mcmod.hdfv.neoforge.fluid;

import dev.mcmod.aerocore.api.acoustics.ProcessNoise;
import dev.mcmod.hdfv.fluid.HdfvFluids;
import dev.mcmod.hdfv.fluid.HydrogenStorage;
import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.neoforge.sound.SoundSync;
import dev.mcmod.hdfv.sound.MachineSound;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * Hydrogen liquefier. Gaseous hydrogen goes into one tank and liquid hydrogen comes out of the
 * other; each tick of work condenses a fixed mass of hydrogen and draws the liquefaction energy
 * for it from the FE buffer.
 */
public final class HydrogenLiquefierBlockEntity extends BlockEntity {

    /** What the machine is doing, for the readout. */
    public enum State { IDLE, NO_POWER, NO_HYDROGEN, FULL, RUNNING }

    /** Energy buffer size in FE. */
    public static final int BUFFER_FE = 20_000;

    /** Size of each tank in litres. */
    public static final int LITRES = 500;

    /**
     * Accepts only fluids whose registry id is "hydrogen", and any change marks the block entity
     * dirty so it gets saved.
     */
    final FluidTank gas = new FluidTank(LITRES,
            stack -> "hydrogen".equals(HdfvFluidRegistry.id(stack.getFluid()))) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };
    /**
     * Keyed to "liquid_hydrogen" in the same way; only tickWork fills it, since the handler gives
     * no way in.
     */
    final FluidTank liquid = new FluidTank(LITRES,
            stack -> "liquid_hydrogen".equals(HdfvFluidRegistry.id(stack.getFluid()))) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };
    /**
     * Uses the same Buffer type as PumpBlockEntity, with this entity's setChanged passed in
     * alongside the size.
     */
    private final PumpBlockEntity.Buffer energy = new PumpBlockEntity.Buffer(BUFFER_FE, this::setChanged);

    /** Fractional litres and FE carried over to the next tick. */
    private double gasOwed;
    private double liquidOwed;
    /**
     * After a running tick each carried remainder lies in [0, 1), since it is the value minus its
     * floor.
     */
    private double feOwed;

    /** Cumulative kg liquefied — a readout for the operator. */
    private double madeKg;

    /**
     * Not saved, so after a load it reads IDLE until a tick with a level sets it.
     */
    private State state = State.IDLE;

    public HydrogenLiquefierBlockEntity(BlockPos pos, BlockState state) {
        super(HdfvFluidRegistry.LIQUEFIER_ENTITY.get(), pos, state);
    }

    public IEnergyStorage energy() {
        return energy;
    }

    public State state() {
        return state;
    }

    public FluidStack gas() {
        return gas.getFluid();
    }

    public FluidStack liquid() {
        return liquid.getFluid();
    }

    /** Kilograms this machine has liquefied in its lifetime — for the status readout. */
    public double madeKg() {
        return madeKg;
    }

    // --- capability surface: tank 0 is gas in, tank 1 is liquid out ---------------------------

    public IFluidHandler handler() {
        // Built fresh on each call but reads and writes the live tanks. Any tank index other than
        // 0 maps to the liquid tank.
        return new IFluidHandler() {
            @Override
            public int getTanks() {
                return 2;
            }

            @Override
            public FluidStack getFluidInTank(int tank) {
                return tank == 0 ? gas.getFluid() : liquid.getFluid();
            }

            @Override
            public int getTankCapacity(int tank) {
                return LITRES;
            }

            @Override
            public boolean isFluidValid(int tank, FluidStack stack) {
                return tank == 0 ? gas.isFluidValid(stack) : liquid.isFluidValid(stack);
            }

            @Override
            public int fill(FluidStack resource, FluidAction action) {
                // Fill ignores which tank the caller means, and both drain forms only ever take
                // from the liquid tank.
                return gas.fill(resource, action);   // only gas goes in; liquid only comes out
            }

            @Override
            public FluidStack drain(FluidStack resource, FluidAction action) {
                return liquid.drain(resource, action);
            }

            @Override
            public FluidStack drain(int maxDrain, FluidAction action) {
                return liquid.drain(maxDrain, action);
            }
        };
    }

    // --- per-tick work ------------------------------------------------------------------------

    /** Does one tick of work, then reports the machine's hum. */
    public void tick() {
        tickWork();
        SoundSync.report(this, hum());
    }

    /** Compressor hum while running; silent otherwise. */
    private MachineSound.Hum hum() {
        // Returns null when not running, so no hum is reported while idle or blocked.
        return state == State.RUNNING
                ? MachineSound.plant(ProcessNoise.Process.COMPRESSOR, 30_000.0, 0.9, true)
                : null;
    }

    private void tickWork() {
        // Without a level no work is done, and the state is left as it was.
        if (level == null) {
            return;
        }
        double seconds = HdfvConfig.workSecondsPerTick();
        // The rate is 1/360 kg per second of work, so 3600 seconds make 10 kg. At 0.05 s per tick,
        // for example, each tick moves about 0.000139 kg.
        double kgPerTick = seconds * (1.0 / 360.0);   // 10 kg per hour of work
        // Mass divided by density in kg/m³ gives m³, and times 1000 gives litres, with last tick's
        // owed fraction added on top.
        double gasL = kgPerTick / HdfvFluids.of("hydrogen").densityKgPerM3() * 1000.0 + gasOwed;
        double liquidL = kgPerTick / HdfvFluids.of("liquid_hydrogen").densityKgPerM3() * 1000.0
                + liquidOwed;
        // Joules for this mass divided by joules per FE, plus the carried FE fraction.
        double fe = kgPerTick * HydrogenStorage.LIQUEFACTION_J_PER_KG / HdfvConfig.joulesPerFE() + feOwed;

        // Each check uses the ceiling, so a tick starts only if it could cover the rounded-up
        // amount. Only the first failing check is reported: an empty gas tank shows NO_HYDROGEN
        // even when power is also missing.
        if (gas.getFluidAmount() < Math.ceil(gasL)) {
            state = State.NO_HYDROGEN;
            return;
        }
        if (liquid.getSpace() < Math.ceil(liquidL)) {
            state = State.FULL;
            return;
        }
        if (energy.getEnergyStored() < Math.ceil(fe)) {
            state = State.NO_POWER;
            return;
        }

        // Only whole units move. For example, a gasL of 2.4 passes the check against 3, drains 2
        // and carries 0.4, which raises the next tick's need.
        int ml = (int) Math.floor(gasL);
        int mlOut = (int) Math.floor(liquidL);
        int feTake = (int) Math.floor(fe);
        if (ml > 0) {
            gas.drain(ml, IFluidHandler.FluidAction.EXECUTE);
        }
        if (mlOut > 0) {
            liquid.fill(new FluidStack(HdfvFluidRegistry.fluid("liquid_hydrogen"), mlOut),
                    IFluidHandler.FluidAction.EXECUTE);
        }
        energy.use(feTake);
        // Remainders are updated only on a running tick, so a blocked tick neither loses nor adds
        // fractions.
        gasOwed = gasL - ml;
        liquidOwed = liquidL - mlOut;
        feOwed = fe - feTake;
        madeKg += kgPerTick;
        state = State.RUNNING;
        // Marks the entity dirty for madeKg and the carried fractions, which the tank callbacks do
        // not cover.
        setChanged();
    }

    // --- persistence --------------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Each tank writes into its own sub-compound under its own key.
        tag.put("gas", gas.writeToNBT(registries, new CompoundTag()));
        tag.put("liquid", liquid.writeToNBT(registries, new CompoundTag()));
        tag.put("energy", energy.serializeNBT(registries));
        tag.putDouble("gasOwed", gasOwed);
        tag.putDouble("liquidOwed", liquidOwed);
        tag.putDouble("feOwed", feOwed);
        tag.putDouble("madeKg", madeKg);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        gas.readFromNBT(registries, tag.getCompound("gas"));
        liquid.readFromNBT(registries, tag.getCompound("liquid"));
        // A tag without an energy entry leaves the buffer as constructed. The doubles below read
        // as 0 when absent.
        if (tag.contains("energy")) {
            energy.deserializeNBT(registries, tag.get("energy"));
        }
        gasOwed = tag.getDouble("gasOwed");
        liquidOwed = tag.getDouble("liquidOwed");
        feOwed = tag.getDouble("feOwed");
        madeKg = tag.getDouble("madeKg");
    }
}
