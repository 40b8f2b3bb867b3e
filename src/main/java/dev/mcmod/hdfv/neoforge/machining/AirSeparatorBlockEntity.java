/*
 * Turns buffered FE into filled gas cylinders, one product at a time. Each server tick, tickWork
 * checks three blockers in order: no cylinder, output occupied, too little power. It records the
 * first one it finds as the state. Otherwise it charges one tick's worth of FE, adds that tick's
 * mass, and moves a finished cylinder to the output slot. The state then picks the compressor hum
 * reported to SoundSync. Slots, energy, product, fill and the FE remainder are all saved and
 * restored through NBT.
 */
package dev.mcmod.hdfv.neoforge.machining;

import dev.mcmod.aerocore.api.acoustics.ProcessNoise;
import dev.mcmod.hdfv.manufacture.Consumable;
import dev.mcmod.hdfv.manufacture.GasSupply;
import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.neoforge.power.Buffer;
import dev.mcmod.hdfv.neoforge.sound.SoundSync;
import dev.mcmod.hdfv.sound.MachineSound;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

/** Fills empty cylinders with one gas product at a time, drawing FE as the work accrues. */
public final class AirSeparatorBlockEntity extends BlockEntity {
    /** FE buffered for the work. */
    public static final int BUFFER_FE = 20000;

    /** Item slots: empty cylinders in, filled cylinders out. */
    public static final int EMPTIES = 0;
    public static final int FULLS = 1;

    public enum State { IDLE, NO_POWER, NO_CYLINDER, FULL, RUNNING }

    /**
     * The overridden setChanged marks the block entity dirty whenever the container itself changes
     * a slot.
     */
    final SimpleContainer items = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            super.setChanged();
            AirSeparatorBlockEntity.this.setChanged();
        }
    };
    /**
     * The callback marks the entity dirty when the stored energy changes.
     */
    private final Buffer energy = new Buffer(BUFFER_FE, Integer.MAX_VALUE, 0, this::setChanged);

    private GasSupply.Product product = GasSupply.Product.OXYGEN;
    /**
     * The mass in the cylinder being filled. A value above zero means one empty cylinder has
     * already been taken from the input slot.
     */
    private double filledKg;
    /** The fractional FE not yet charged against the buffer. */
    private double feOwed;
    private State state = State.IDLE;

    public AirSeparatorBlockEntity(BlockPos pos, BlockState state) {
        super(HdfvMachining.AIR_SEPARATOR_ENTITY.get(), pos, state);
    }

    public IEnergyStorage energy() { return this.energy; }
    public State state() { return this.state; }
    public GasSupply.Product product() { return this.product; }
    public double filledKg() { return this.filledKg; }
    public SimpleContainer items() { return this.items; }

    /** Switches to the next product, discarding the partial fill and handing its cylinder back. */
    public void switchGas() {
        this.product = this.product.next();
        // The cylinder taken when the fill began is added back. Building a new stack lets this
        // work when the input slot is empty.
        if (this.filledKg > 0.0) this.items.setItem(EMPTIES,
            new ItemStack(HdfvMachining.EMPTY_CYLINDER.get(), this.items.getItem(EMPTIES).getCount() + 1));
        this.filledKg = 0.0;
        setChanged();
    }

    /** What hoppers and pipes may do: empties in, fulls out. */
    public IItemHandler handler() {
        return new IItemHandler() {
            @Override
            public int getSlots() {
                return 2;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                return AirSeparatorBlockEntity.this.items.getItem(slot);
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // Anything other than empty cylinders offered to the input slot is returned
                // untouched.
                if (slot != AirSeparatorBlockEntity.EMPTIES || !isItemValid(slot, stack)) return stack;
                ItemStack cur = AirSeparatorBlockEntity.this.items.getItem(AirSeparatorBlockEntity.EMPTIES);
                // The cap is 16 per slot. Example: 12 loaded and 10 offered gives n = 4, and 6 are
                // returned.
                int n = Math.min(16 - cur.getCount(), stack.getCount());
                // n is zero or less when the slot is already full. A cylinder with different
                // components can't merge.
                if (n <= 0 || !(cur.isEmpty() || ItemStack.isSameItemSameComponents(cur, stack)))
                    return stack;
                if (!simulate) {
                    // setItem triggers the container's own setChanged, but grow changes the stack
                    // in place, so that branch marks the entity dirty by hand.
                    if (cur.isEmpty()) AirSeparatorBlockEntity.this.items.setItem(
                        AirSeparatorBlockEntity.EMPTIES, stack.copyWithCount(n));
                    else {
                        cur.grow(n);
                        AirSeparatorBlockEntity.this.setChanged();
                    }
                }
                return stack.copyWithCount(stack.getCount() - n);
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                // Only the output slot can be drained, and only by a positive amount.
                if (slot != AirSeparatorBlockEntity.FULLS || amount <= 0) return ItemStack.EMPTY;
                ItemStack cur = AirSeparatorBlockEntity.this.items.getItem(AirSeparatorBlockEntity.FULLS);
                if (cur.isEmpty()) return ItemStack.EMPTY;
                ItemStack out = cur.copyWithCount(Math.min(amount, cur.getCount()));
                if (!simulate) {
                    cur.shrink(out.getCount());
                    AirSeparatorBlockEntity.this.setChanged();
                }
                return out;
            }

            @Override
            public int getSlotLimit(int slot) {
                return 16;
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return slot == AirSeparatorBlockEntity.EMPTIES
                    && stack.is(HdfvMachining.EMPTY_CYLINDER.get());
            }
        };
    }

    public void tick() {
        tickWork();
        SoundSync.report(this, hum());
    }

    private MachineSound.Hum hum() {
        return this.state == State.RUNNING
            ? MachineSound.plant(ProcessNoise.Process.COMPRESSOR, 15_000.0, 0.9, true) : null;
    }

    private void tickWork() {
        if (this.level == null) return;
        // A fill already in progress carries on even with no spare empties; the state is
        // NO_CYLINDER only when neither exists.
        if (this.items.getItem(EMPTIES).isEmpty() && this.filledKg <= 0.0) {
            this.state = State.NO_CYLINDER;
            return;
        }
        // While the output slot holds a cylinder, no FE is drawn and the fill doesn't advance.
        if (!this.items.getItem(FULLS).isEmpty()) {
            this.state = State.FULL;
            return;
        }
        // Mass per tick is the hourly rate turned into a per-second rate, times the configured
        // work seconds per tick. Example: 36 kg/h at 0.05 s gives 0.0005 kg.
        double kg = this.product.kgPerHour() / 3600.0 * HdfvConfig.workSecondsPerTick();
        // Carrying the earlier remainder means fractional costs below one FE still add up over
        // ticks.
        double fe = kg * this.product.joulesPerKg() / HdfvConfig.joulesPerFE() + this.feOwed;
        // Power is tested against the rounded-up cost, but only the whole part is charged below.
        // Example: fe 2.4 needs 3 stored, uses 2 and carries 0.4.
        if (this.energy.getEnergyStored() < Math.ceil(fe)) {
            this.state = State.NO_POWER;
            return;
        }
        int e = (int) Math.floor(fe);
        this.energy.use(e);
        this.feOwed = fe - e;
        // A new fill takes its cylinder from the input slot.
        if (this.filledKg <= 0.0) this.items.getItem(EMPTIES).shrink(1);
        this.filledKg += kg;
        // Any mass past cylinderKg is dropped when the fill resets to zero.
        if (this.filledKg >= this.product.cylinderKg()) {
            // A full cylinder moves to the output slot.
            this.items.setItem(FULLS, HdfvMachining.stack(this.product.supply(), 1));
            this.filledKg = 0.0;
        }
        this.state = State.RUNNING;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, this.items.getItems(), registries);
        tag.putInt("energy", this.energy.getEnergyStored());
        tag.putString("product", this.product.id());
        tag.putDouble("filledKg", this.filledKg);
        tag.putDouble("feOwed", this.feOwed);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        NonNullList<ItemStack> list = NonNullList.withSize(2, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, list, registries);
        // Each slot is set through the container so that slots missing from the tag are cleared.
        for (int i = 0; i < 2; i++) this.items.setItem(i, list.get(i));
        this.energy.set(tag.getInt("energy"));
        // An unknown or missing id keeps the current product.
        for (GasSupply.Product p : GasSupply.Product.values())
            if (p.id().equals(tag.getString("product"))) this.product = p;
        this.filledKg = tag.getDouble("filledKg");
        this.feOwed = tag.getDouble("feOwed");
    }

    /** The product a supply fills, or null. */
    static GasSupply.Product productOf(Consumable.Supply supply) {
        // This reverses Product.supply() and returns the first product whose supply is the same
        // instance.
        for (GasSupply.Product p : GasSupply.Product.values()) if (p.supply() == supply) return p;
        return null;
    }
}
