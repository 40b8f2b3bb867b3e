package dev.mcmod.hdfv.neoforge.power;

import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.neoforge.sound.SoundSync;
import dev.mcmod.hdfv.power.PowerPlant;
import dev.mcmod.hdfv.power.ShaftLine;
import dev.mcmod.hdfv.sound.MachineSound;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The Steam Engine: fuel in, power out.
 *
 * <p>The engine burns fuel items from its single slot to cover the heat
 * needed for the power it hands to the shaft; it supplies power while it has
 * heat queued or fuel to take.
 */
public final class SteamEngineBlockEntity extends PowerBlockEntity implements ShaftEnd {

    /**
     * One slot that accepts only items fuelOf recognises.
     */
    private final ItemStackHandler fuel = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack s) { return fuelOf(s) != null; }
        @Override
        protected void onContentsChanged(int slot) { setChanged(); }
    };

    /** J of fuel queued to heat the water; refilled from {@link #fuel}. */
    private double heatJ;
    private double lastW;
    private double rpm;
    // lifetime fuel burnt
    private double burntKg;

    public SteamEngineBlockEntity(BlockPos pos, BlockState state) {
        super(HdfvPower.STEAM_ENTITY.get(), pos, state);
    }

    public ItemStackHandler items() { return fuel; }

    public double lastShaftW() { return lastW; }

    public double burntKg() { return burntKg; }

    /** Coal coke - the tag c:coal_coke. */
    public static final TagKey<Item> COKE_TAG =
        ItemTags.create(ResourceLocation.fromNamespaceAndPath("c", "coal_coke"));

    /** The fuel this stack counts as, or null if the engine doesn't take it. */
    public static PowerPlant.FuelItem fuelOf(ItemStack s) {
        if (s.is(Items.COAL)) return PowerPlant.COAL;
        if (s.is(Items.CHARCOAL)) return PowerPlant.CHARCOAL;
        if (s.is(Items.COAL_BLOCK)) return PowerPlant.COAL_BLOCK;
        if (s.is(ItemTags.LOGS_THAT_BURN)) return PowerPlant.LOG;
        if (s.is(ItemTags.PLANKS)) return PowerPlant.PLANK;
        if (s.is(Items.STICK)) return PowerPlant.STICK;
        if (s.is(COKE_TAG)) return PowerPlant.COKE;
        return null;
    }

    /** J of input heat needed for {@code shaftW} over one game tick. */
    private double fuelHeatNeeded(double shaftW) {
        // Example: 1000 W over 0.05 s at efficiency 0.1 needs 500 J of heat.
        return (shaftW * HdfvConfig.workSecondsPerTick()) / PowerPlant.STEAM.overallEfficiency();
    }

    @Override public ShaftLine.End lineEnd(double lineRpm) {
        // supplies its premise when it has heat queued or a fuel item to take
        boolean fired = heatJ > 0 || !fuel.getStackInSlot(0).isEmpty();
        // Offers the full STEAM_W whenever heat or any fuel item is present, and 0 W otherwise;
        // the flywheel inertia is always offered.
        return new ShaftLine.End(fired ? PowerPlant.STEAM_W : 0, 0, PowerPlant.STEAM_FLYWHEEL_INERTIA);
    }

    @Override public void settle(double lineRpm, double givenW, double gotW, double standLoadW) {
        rpm = lineRpm;
        lastW = givenW;
        double need = fuelHeatNeeded(givenW);
        // pull fuel items to top the heat queue up to one tick's worth
        while (heatJ < need && !fuel.getStackInSlot(0).isEmpty()) {
            PowerPlant.FuelItem f = fuelOf(fuel.getStackInSlot(0));
            // A stack that is not fuel is never taken, so break stops the loop from spinning on
            // it.
            if (f == null) break;
            fuel.extractItem(0, 1, false);
            heatJ += f.heatJ();
            burntKg += f.kg();
        }
        // When fuel runs out, the shortfall is dropped, not carried into the next tick.
        heatJ = Math.max(0, heatJ - need);
        setChanged();
    }

    @Override public void tick() {
        if (level == null) return;
        // If another end already solved this network this tick, this engine's state is only read
        // at the next tick.
        ShaftNetworks.tick(level, worldPosition);
        SoundSync.report(this,
            rpm > 5 && lastW > 1 ? MachineSound.steamEngine(rpm, lastW, PowerPlant.STEAM_W) : null);
    }

    @Override
    public boolean use(Player player, InteractionHand hand, ItemStack held) {
        if (fuelOf(held) == null) return false;
        // Inserts a copy and hands back whatever did not fit.
        ItemStack left = fuel.insertItem(0, held.copy(), false);
        player.setItemInHand(hand, left);
        return true;
    }

    @Override
    public Component status() {
        return Component.translatable("hdfv.power.steam",
            String.format(Locale.ROOT, "%.1f", lastW / 1000.0),
            String.format(Locale.ROOT, "%.0f", rpm),
            fuel.getStackInSlot(0).getCount());
    }

    @Override
    protected void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("fuel", fuel.serializeNBT(registries));
        tag.putDouble("heatJ", heatJ);
        tag.putDouble("burntKg", burntKg);
    }

    @Override
    protected void load(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("fuel")) fuel.deserializeNBT(registries, tag.getCompound("fuel"));
        heatJ = tag.getDouble("heatJ");
        burntKg = tag.getDouble("burntKg");
    }
}
