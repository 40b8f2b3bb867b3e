/*
 * Runs an alloy furnace each tick: it looks up a matching alloying recipe for the four input
 * slots, lights fuel only when that recipe's result and byproduct both fit, and advances or decays
 * cook progress. The ticker drives all state changes, and the block's LIT property is switched
 * only when burning starts or stops. Four counters are shared with the menu through a
 * ContainerData, and the live container is handed to both the menu and a side-aware item handler
 * for automation. Slots, burn, burnMax and progress are saved to NBT; total is set again from the
 * recipe on the next working tick.
 */
package dev.mcmod.hdfv.neoforge.material;

import dev.mcmod.aerocore.api.acoustics.ProcessNoise;
import dev.mcmod.hdfv.neoforge.sound.SoundSync;
import dev.mcmod.hdfv.sound.MachineSound;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The alloy furnace: burns fuel, advances cook progress while a recipe fits,
 * and loses progress when it cannot work.
 *
 * <p><b>Slots:</b> 0-3 inputs (the recipe's ingredients), 4 fuel, 5 result, 6
 * byproduct. The recipe comes from the RecipeManager.
 *
 * <p><b>Sound:</b> while burning it reports burner noise; otherwise nothing.
 */
public final class AlloyFurnaceBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * INPUTS is the input count, so inputs are slots 0 to 3 and FUEL is slot 4.
     */
    public static final int INPUTS = 4, FUEL = 4, RESULT = 5, BYPRODUCT = 6, SLOTS = 7;

    /** The furnace's slots; changes mark the block entity dirty. */
    final SimpleContainer items = new SimpleContainer(SLOTS) {
        @Override
        public void setChanged() {
            super.setChanged();
            // Forwards each container change to the block entity so the chunk is saved.
            AlloyFurnaceBlockEntity.this.setChanged();
        }
    };

    int burn;      // remaining burn ticks
    int burnMax;   // the fuel item's burn time, for the flame gauge
    int progress; // cook ticks so far
    int total;     // the current recipe's total — refreshed from the recipe

    /**
     * Gives the menu the four counters by index: 0 burn, 1 burnMax, 2 progress, and any other
     * index total. getCount must stay at 4 to match the menu's SimpleContainerData(4).
     */
    final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            return switch (i) {
                case 0 -> burn;
                case 1 -> burnMax;
                case 2 -> progress;
                default -> total;
            };
        }

        @Override
        public void set(int i, int v) {
            switch (i) {
                case 0 -> burn = v;
                case 1 -> burnMax = v;
                case 2 -> progress = v;
                default -> total = v;
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    };

    public AlloyFurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(HdfvMaterials.ALLOY_FURNACE_ENTITY.get(), pos, state);
    }

    /**
     * Snapshots slots 0 to 3 in order as the recipe input. The list holds the live stacks, not
     * copies.
     */
    AlloyingRecipe.Input input() {
        List<ItemStack> in = new ArrayList<>();
        for (int i = 0; i < INPUTS; i++) in.add(items.getItem(i));
        return new AlloyingRecipe.Input(in);
    }

    Optional<RecipeHolder<AlloyingRecipe>> recipe(Level level) {
        return level.getRecipeManager()
                .getRecipeFor(HdfvMaterials.ALLOYING.get(), input(), level);
    }

    /** Can this output move into its slot right now? */
    private boolean fits(int slot, ItemStack add) {
        if (add.isEmpty()) return true;
        var s = items.getItem(slot);
        return s.isEmpty() || (ItemStack.isSameItemSameComponents(s, add)
                && s.getCount() + add.getCount() <= s.getMaxStackSize());
    }

    public static void tick(Level level, BlockPos pos, BlockState state, AlloyFurnaceBlockEntity be) {
        // Captured before the decrement, so the lit-state comparison at the end sees a change only
        // across a real start or stop.
        boolean wasLit = be.burn > 0;
        boolean changed = false;

        // Fuel burns down even when there is no recipe. Decrementing first lets a furnace whose
        // burn reaches 0 relight in the same tick, so the block never flickers unlit between fuel
        // items.
        if (be.burn > 0) be.burn--;

        Optional<RecipeHolder<AlloyingRecipe>> holder = be.recipe(level);
        AlloyingRecipe r = holder.map(RecipeHolder::value).orElse(null);
        boolean can = r != null && be.fits(RESULT, r.result()) && be.fits(BYPRODUCT, r.byproduct());

        // Fuel is taken only when a recipe can run and burn has run out, so an idle furnace keeps
        // its fuel.
        if (can && be.burn == 0) {
            // Light from fuel when there is work to do.
            var fuel = be.items.getItem(FUEL);
            int t = fuel.isEmpty() ? 0 : fuel.getBurnTime(RecipeType.SMELTING);
            if (t > 0) {
                be.burnMax = t;
                be.burn = t;
                // Fuel with a crafting remainder (a lava bucket) leaves it in the slot.
                var remainder = fuel.getCraftingRemainingItem();
                fuel.shrink(1);
                // The remainder is placed only once the last item is used. A larger stack just
                // shrinks, because the slot cannot hold both.
                if (fuel.isEmpty() && !remainder.isEmpty()) be.items.setItem(FUEL, remainder);
                changed = true;
            }
        }

        if (can && be.burn > 0) {
            // total is refreshed on every working tick so the gauge follows whichever recipe
            // currently matches.
            be.total = r.ticks();
            // Completes on the tick progress reaches the recipe's ticks. For example, with 200
            // ticks the 200th working tick crafts and resets progress to 0.
            if (++be.progress >= r.ticks()) {
                // r.slots maps ingredient k to the input slot it matched, and each such stack is
                // shrunk by that ingredient's count. The stacks are changed in place, and the
                // changed flag below marks the block entity dirty.
                int[] slots = r.slots(be.input());
                for (int k = 0; k < slots.length; k++)
                    be.items.getItem(slots[k]).shrink(r.ingredients().get(k).count());
                grow(be, RESULT, r.result());
                grow(be, BYPRODUCT, r.byproduct());
                be.progress = 0;
            }
            changed = true;
        } else if (be.progress > 0) {
            // Without work or heat, progress falls back two ticks at a time.
            be.progress = Math.max(0, be.progress - 2);
            changed = true;
        }

        if (wasLit != be.burn > 0) {
            // setBlock is called only on a change, not every tick.
            level.setBlock(pos, state.setValue(AlloyFurnaceBlock.LIT, be.burn > 0), Block.UPDATE_ALL);
        }
        if (changed) be.setChanged();

        // Burner noise only while burning.
        SoundSync.report(be, be.burn > 0
                ? MachineSound.plant(
                        ProcessNoise.Process.BURNER, 15_000.0, 0.6, true)
                : null);
    }

    /**
     * Assumes fits has already passed. The first output is copied so the slot never holds the
     * recipe's own result stack, which later grows would otherwise change.
     */
    private static void grow(AlloyFurnaceBlockEntity be, int slot, ItemStack add) {
        if (add.isEmpty()) return;
        var s = be.items.getItem(slot);
        if (s.isEmpty()) be.items.setItem(slot, add.copy());
        else s.grow(add.getCount());
    }

    // ─── Automation ─────────────────────────────────────────────────────────

    /** Nothing inserts from below. From the top (or no side) everything goes to
     *  the inputs; from the sides fuel goes to the fuel slot and the rest to the
     *  inputs. Result and byproduct extract from any side. */
    public IItemHandler handler(Direction side) {
        // The side is fixed per handler, so each face gets its own handler instance.
        boolean below = side == Direction.DOWN;
        return new IItemHandler() {
            @Override public int getSlots() { return SLOTS; }
            @Override public ItemStack getStackInSlot(int i) { return items.getItem(i); }

            @Override
            public ItemStack insertItem(int i, ItemStack s, boolean simulate) {
                if (below || s.isEmpty() || !isItemValid(i, s)) return s;
                var cur = items.getItem(i);
                if (!cur.isEmpty() && !ItemStack.isSameItemSameComponents(cur, s)) return s;
                // For example, with 50 already in the slot, inserting 20 of a 64-stack item moves
                // 14 and returns 6.
                int n = Math.min(s.getMaxStackSize() - cur.getCount(), s.getCount());
                if (n <= 0) return s;
                if (!simulate) {
                    if (cur.isEmpty()) items.setItem(i, s.copyWithCount(n));
                    else { cur.grow(n); setChanged(); }
                }
                return s.copyWithCount(s.getCount() - n);
            }

            @Override
            public ItemStack extractItem(int i, int n, boolean simulate) {
                // Only the result and byproduct slots give items out. Inputs and fuel return
                // EMPTY, as does a request for zero or fewer items.
                if (i != RESULT && i != BYPRODUCT || n <= 0) return ItemStack.EMPTY;
                var cur = items.getItem(i);
                if (cur.isEmpty()) return ItemStack.EMPTY;
                var out = cur.copyWithCount(Math.min(n, cur.getCount()));
                if (!simulate) { cur.shrink(out.getCount()); setChanged(); }
                return out;
            }

            @Override public int getSlotLimit(int i) { return 64; }

            @Override
            public boolean isItemValid(int i, ItemStack s) {
                // From the top or with no side, fuel is refused in slot 4 but accepted in the
                // inputs. From a side, it goes only to slot 4 and non-fuel only to the inputs.
                // Slots 5 and 6 never accept inserts.
                boolean fuel = s.getBurnTime(RecipeType.SMELTING) > 0;
                boolean top = side == Direction.UP || side == null;
                if (i == FUEL) return fuel && !top;
                if (i < INPUTS) return top || !fuel;
                return false;
            }
        };
    }

    // ─── Persistence ────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Empty slots are not written, so the list created on load defaults them to EMPTY.
        ContainerHelper.saveAllItems(tag, items.getItems(), registries);
        tag.putInt("Burn", burn);
        tag.putInt("BurnMax", burnMax);
        tag.putInt("Progress", progress);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        NonNullList<ItemStack> list = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, list, registries);
        // Copied through setItem so the existing container instance keeps its identity, since it
        // is shared with open menus and handlers.
        for (int i = 0; i < SLOTS; i++) items.setItem(i, list.get(i));
        burn = tag.getInt("Burn");
        burnMax = tag.getInt("BurnMax");
        progress = tag.getInt("Progress");
    }

    // ─── Menu ───────────────────────────────────────────────────────────────

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.hdfv.alloy_furnace");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // Passes the live container and data so the server-side menu reads the furnace directly.
        return new AlloyFurnaceMenu(id, inventory, items, data, worldPosition);
    }
}
