/*
 * Runs one smelter. Each tick it refills its energy buffer from the network, finds the
 * ElectricRecipe that matches the four input slots, and pays that recipe's joules in per-tick
 * instalments capped at the rated power. When the full amount is paid, it consumes the inputs and
 * adds the result and byproducts. Progress is bound to the recipe id held in batch, so a change of
 * recipe restarts the count. The ContainerData mirror feeds progress, state, draw and batch kWh to
 * SmelterMenu, and tick() also flips the block's LIT property and reports process noise.
 */
package dev.mcmod.hdfv.neoforge.smelting;

import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.neoforge.material.AlloyingRecipe;
import dev.mcmod.hdfv.neoforge.material.ElectricRecipe;
import dev.mcmod.hdfv.neoforge.material.HdfvMaterials;
import dev.mcmod.hdfv.neoforge.power.Buffer;
import dev.mcmod.hdfv.neoforge.power.EnergyNetworks;
import dev.mcmod.hdfv.recipe.Metallurgy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * One block entity serves both machines; the recipe type (and the acoustic process — plasma arc vs
 * electrolytic hum) follow the block placed. Holds {@value #SLOTS} slots: {@value #INPUTS} inputs,
 * then the result slot, then two byproduct slots. It <b>draws all its power from the network</b>
 * into its {@link Buffer}, and only works while that buffer has energy.
 *
 * <p>Per tick it uses at most its rated power ({@link #ratedW()}) while the joules accumulate; the
 * outputs drop only when the recipe's energy is fully paid. The acoustics scale with the power
 * actually drawn.
 */
public final class SmelterBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * RESULT equals INPUTS, so the inputs are slots 0–3, the result is slot 4, the byproducts are
     * slots 5 and 6, and SLOTS is 7.
     */
    public static final int INPUTS = 4, RESULT = 4, BYPRODUCT = 5;
    public static final int SLOTS = BYPRODUCT + 2;

    /**
     * The menu receives the ordinal through data index 1, so reordering these constants changes
     * how the client reads the state.
     */
    public enum State { IDLE, NO_RECIPE, NO_POWER, OUTPUT_FULL, WORKING }

    /**
     * The override makes every container change also mark the block entity dirty, so the change
     * gets saved.
     */
    final SimpleContainer items = new SimpleContainer(SLOTS) { @Override public void setChanged() { super.setChanged(); SmelterBlockEntity.this.setChanged(); } };
    private final Buffer energy;
    /**
     * Joules paid toward the current batch. It resets to 0 when the recipe changes, when a batch
     * completes, or through idle.
     */
    private double doneJ;
    /**
     * Recipe id that doneJ belongs to. It is null until a recipe first matches, and progress()
     * reports 0 whenever the current match differs from it.
     */
    private ResourceLocation batch;
    private State state = State.IDLE;
    private int drawn, batchKwh10;  // last-tick draw in ‰ of rated power; batchKwh10 = the recipe's per-batch kWh ×10

    /**
     * Index 0 is progress in ‰, 1 is the state ordinal, 2 is the draw in ‰, and every other index
     * returns batchKwh10. set ignores writes because the values are computed here. Values are
     * ints, so kWh is sent ×10: 1.25 kWh becomes round(12.5) = 13, which the menu shows as 1.3.
     */
    final ContainerData data = new ContainerData() {
        @Override public int get(int i) { return switch (i) {
            case 0 -> progress();
            case 1 -> state.ordinal();
            case 2 -> drawn;
            default -> batchKwh10;
        }; }
        @Override public void set(int i, int v) {}
        @Override public int getCount() { return 4; }
    };

    public SmelterBlockEntity(BlockPos pos, BlockState state) {
        // ratedW() reads the block state that super has just stored, so the buffer size depends on
        // which machine was placed. For example, if a full tick came to 300 FE, the capacity would
        // be max(600, 1000) = 1000.
        super(HdfvSmelting.SMELTER_ENTITY.get(), pos, state);
        // The buffer holds at least two ticks of full rated draw (and never less than 1000 FE).
        int perTick = (int) Math.ceil(ratedW() * HdfvConfig.workSecondsPerTick() / HdfvConfig.joulesPerFE());
        this.energy = new Buffer(Math.max(2 * perTick, 1000), Integer.MAX_VALUE, 0, this::setChanged);
    }

    /** Arc furnace vs electrolysis cell (read off the block). */
    public ElectricRecipe.Machine machine() {
        // Falls back to ARC_FURNACE when the block is not a SmelterBlock.
        return getBlockState().getBlock() instanceof SmelterBlock sb
                ? sb.machine : ElectricRecipe.Machine.ARC_FURNACE;
    }

    /** Rated electrical power while working (W). */
    public double ratedW() {
        return machine() == ElectricRecipe.Machine.ARC_FURNACE ? Metallurgy.ARC_FURNACE_W
                : Metallurgy.CELL_W;
    }

    public IEnergyStorage energy() { return energy; }
    public State state() { return state; }
    public SimpleContainer items() { return items; }

    /**
     * Looks the recipe up again on every call. It returns 0 when nothing matches or the match is
     * not batch; otherwise it returns doneJ in thousandths of the recipe's joules, capped at 1000.
     * For example, 30 kJ paid of 120 kJ gives 250.
     */
    int progress() {
        Optional<RecipeHolder<ElectricRecipe>> r = recipe();
        return r.isEmpty() || !r.get().id().equals(batch) ? 0
                : (int) Math.min(1000, 1000 * doneJ / r.get().value().joules());
    }

    AlloyingRecipe.Input input() {
        List<ItemStack> in = new ArrayList<>();
        for (int i = 0; i < INPUTS; i++) in.add(items.getItem(i));
        return new AlloyingRecipe.Input(in);
    }

    @SuppressWarnings("unchecked")
    Optional<RecipeHolder<ElectricRecipe>> recipe() {
        if (level == null) return Optional.empty();
        RecipeType<ElectricRecipe> type = machine() == ElectricRecipe.Machine.ARC_FURNACE
                ? (RecipeType<ElectricRecipe>) (RecipeType<?>) HdfvMaterials.ARC_FURNACE.get()
                : (RecipeType<ElectricRecipe>) (RecipeType<?>) HdfvMaterials.ELECTROLYSIS.get();
        return level.getRecipeManager().getRecipeFor(type, input(), level);
    }

    // ----- slot accounting --------------------------------------------------------------------

    private boolean fits(int slot, ItemStack add) {
        // An empty addition always fits. Otherwise the slot must be empty, or hold the same item
        // and components with room under its max stack size: 60 + 5 on a 64-stack does not fit.
        if (add.isEmpty()) return true;
        ItemStack s = items.getItem(slot);
        return s.isEmpty()
                || (ItemStack.isSameItemSameComponents(s, add)
                    && s.getCount() + add.getCount() <= s.getMaxStackSize());
    }

    /**
     * An empty slot receives a copy, so the recipe's own result stack is never placed in the
     * container. Otherwise the existing stack grows in place, which relies on fits() having been
     * checked.
     */
    private void grow(int slot, ItemStack add) {
        if (add.isEmpty()) return;
        ItemStack s = items.getItem(slot);
        if (s.isEmpty()) items.setItem(slot, add.copy()); else s.grow(add.getCount());
    }

    /** Called by {@link SmelterBlock}'s ticker. */
    public void tick() {
        State was = state;
        tickWork();
        boolean lit = state == State.WORKING;
        // The block is rewritten only when WORKING was entered or left this tick, and only if the
        // state has a LIT property. Flag 3 notifies neighbours and sends the change to clients.
        if (was == State.WORKING != lit && level != null && getBlockState().hasProperty(SmelterBlock.LIT))
            level.setBlock(worldPosition, getBlockState().setValue(SmelterBlock.LIT, state == State.WORKING), 3);
        // Noise follows the live draw: plasma for the arc furnace, hum for the electrolysis cell;
        // nothing is reported while not working.
        var sound = machine() == ElectricRecipe.Machine.ARC_FURNACE
                ? dev.mcmod.aerocore.api.acoustics.ProcessNoise.Process.PLASMA
                : dev.mcmod.aerocore.api.acoustics.ProcessNoise.Process.HUM;
        // drawn / 1000.0 passes the load as a 0–1 fraction of rated power.
        dev.mcmod.hdfv.neoforge.sound.SoundSync.report(this, state == State.WORKING
                ? dev.mcmod.hdfv.sound.MachineSound.plant(sound, ratedW(), drawn / 1000.0, true) : null);
    }

    private void tickWork() {
        // drawn is cleared first, so every early return leaves it at 0 for the menu and the sound.
        drawn = 0;
        if (level != null) EnergyNetworks.pull(level, worldPosition, energy);  // refill from the network first
        Optional<RecipeHolder<ElectricRecipe>> holder = recipe();
        // With no match, idle zeroes doneJ and sets NO_RECIPE, but batch keeps its old id.
        if (holder.isEmpty()) { idle(State.NO_RECIPE); batchKwh10 = 0; return; }
        ElectricRecipe r = holder.get().value();
        // A new recipe id discards any joules paid toward the previous recipe.
        if (!holder.get().id().equals(batch)) { batch = holder.get().id(); doneJ = 0; }
        batchKwh10 = (int) Math.round(r.kwh() * 10);

        // Output room is checked before buffer energy is spent, so a full result or byproduct slot
        // stops work without using power. Only the first two byproducts are considered.
        boolean room = fits(RESULT, r.result());
        var by = r.byproducts();
        if (!by.isEmpty()) room &= fits(BYPRODUCT, by.get(0));
        if (by.size() > 1) room &= fits(BYPRODUCT + 1, by.get(1));
        if (!room) { state = State.OUTPUT_FULL; setChanged(); return; }

        double perTickJ = ratedW() * HdfvConfig.workSecondsPerTick();   // at most this much per tick
        double wantJ = Math.min(perTickJ, r.joules() - doneJ);
        // The request rounds up and is limited by what the buffer holds. For example, with 5000 J
        // per tick, 3000 J remaining and 10 J/FE, the request is ceil(300) = 300 FE.
        int fe = Math.min(energy.getEnergyStored(), (int) Math.ceil(wantJ / HdfvConfig.joulesPerFE()));
        // Zero FE means the buffer is empty. doneJ is kept, so the batch resumes when power
        // returns.
        if (fe <= 0) { state = State.NO_POWER; setChanged(); return; }

        energy.use(fe);
        // Adds the joules actually bought, which can exceed the remainder slightly because the FE
        // request was rounded up.
        doneJ += fe * HdfvConfig.joulesPerFE();
        // Continuing the example, 300 FE × 10 J against a 5000 J tick gives round(600) = 600 ‰.
        drawn = (int) Math.min(1000, Math.round(1000 * fe * HdfvConfig.joulesPerFE() / perTickJ));  // 0‥1000 ‰ of rated power
        state = State.WORKING;
        // The 1e-6 tolerance absorbs floating-point error, so an exactly paid batch finishes on
        // this tick.
        if (doneJ + 1e-6 >= r.joules()) {                                       // the whole process paid
            // slots() pairs ingredient k with input slot slots[k], and that ingredient's count is
            // removed from that slot. If slots() returns null, nothing is consumed or produced,
            // yet doneJ still resets below.
            int[] slots = r.slots(input());
            if (slots != null) {
                for (int k = 0; k < slots.length; k++)
                    items.getItem(slots[k]).shrink(r.ingredients().get(k).count());
                grow(RESULT, r.result());
                if (!by.isEmpty()) grow(BYPRODUCT, by.get(0));
                if (by.size() > 1) grow(BYPRODUCT + 1, by.get(1));
            }
            doneJ = 0;
        }
        setChanged();
    }

    /**
     * Marks the entity dirty only when something changes, so a machine that stays idle is not
     * flagged every tick.
     */
    private void idle(State s) {
        if (state != s || doneJ != 0) { state = s; doneJ = 0; setChanged(); }
    }

    public IItemHandler handler() {
        return new IItemHandler() {
            @Override public int getSlots() { return SLOTS; }
            @Override public ItemStack getStackInSlot(int i) { return items.getItem(i); }
            @Override public ItemStack insertItem(int i, ItemStack s, boolean sim) {
                // Insertion is accepted only into slots 0–3. It merges with a matching stack up to
                // that stack's max size and returns the remainder, or the whole stack when nothing
                // fits.
                if (i >= INPUTS || s.isEmpty()) return s;
                ItemStack cur = items.getItem(i);
                if (!cur.isEmpty() && !ItemStack.isSameItemSameComponents(cur, s)) return s;
                int n = Math.min(s.getMaxStackSize() - cur.getCount(), s.getCount());
                if (n <= 0) return s;
                // setItem in the empty-slot case reaches the container's setChanged, but growing
                // in place does not, hence the explicit call.
                if (!sim) { if (cur.isEmpty()) items.setItem(i, s.copyWithCount(n)); else { cur.grow(n); setChanged(); } }
                return s.copyWithCount(s.getCount() - n);
            }
            @Override public ItemStack extractItem(int i, int n, boolean sim) {
                // Extraction is allowed only from slots 4–6, so automation cannot pull inputs back
                // out.
                if (i < INPUTS || n <= 0) return ItemStack.EMPTY;
                ItemStack cur = items.getItem(i);
                if (cur.isEmpty()) return ItemStack.EMPTY;
                ItemStack out = cur.copyWithCount(Math.min(n, cur.getCount()));
                if (!sim) { cur.shrink(out.getCount()); setChanged(); }
                return out;
            }
            // Reports 64 for every slot, while insertItem limits by the inserted stack's own max
            // size.
            @Override public int getSlotLimit(int i) { return 64; }
            @Override public boolean isItemValid(int i, ItemStack s) { return i < INPUTS; }
        };
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Saving the energy, paid joules and batch id lets a reload resume mid-batch. The batch id
        // is omitted when it is null.
        ContainerHelper.saveAllItems(tag, items.getItems(), registries);
        tag.putInt("Energy", energy.getEnergyStored());
        tag.putDouble("DoneJ", doneJ);
        if (batch != null) tag.putString("Batch", batch.toString());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        NonNullList<ItemStack> list = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, list, registries);
        for (int i = 0; i < SLOTS; i++) items.setItem(i, list.get(i));
        energy.set(tag.getInt("Energy"));
        doneJ = tag.getDouble("DoneJ");
        // tryParse yields null for a malformed id, so the next tick treats the match as a new
        // recipe and resets doneJ.
        batch = tag.contains("Batch") ? ResourceLocation.tryParse(tag.getString("Batch")) : null;
    }

    @Override public net.minecraft.network.chat.Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id, net.minecraft.world.entity.player.Inventory inv,
                                                                          net.minecraft.world.entity.player.Player player) {
        // The menu gets the live container and data objects, so GUI slot edits act directly on
        // this block entity's items.
        return new SmelterMenu(id, inv, items, data, worldPosition);
    }
}
