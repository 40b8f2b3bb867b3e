// Stand-in for Minecraft's Villager: a villager with its data (profession), its brain's memories, the job site it
// claims and the trades it offers.
package net.minecraft.world.entity.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class Villager extends LivingEntity {
    public static final EntityType<Villager> TYPE =
        EntityType.Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).build("minecraft:villager");
    /** How far a villager looks for a job site, in blocks. */
    private static final int JOB_SITE_RANGE = 48;

    private VillagerData data = new VillagerData(VillagerProfession.NONE, 1);
    private final Brain<Villager> brain = new Brain<>();
    private int age;
    private MerchantOffers offers;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() { return data; }

    /** A new profession brings new offers. */
    public void setVillagerData(VillagerData d) {
        if (d.getProfession() != data.getProfession()) offers = null;
        data = d;
    }

    public Brain<Villager> getBrain() { return brain; }
    /** Kept for good: never despawns. */
    public void setPersistenceRequired() { }

    @Override public boolean isBaby() { return age < 0; }

    @Override
    public void tick() {
        super.tick();
        if (age < 0) age++;
        if (level() instanceof ServerLevel server && tickCount % 20 == 0) findJobSite(server);
    }

    /**
     * Forgets a job site that is no longer one; without one, an adult claims the nearest free site in range that its
     * profession takes, or, unemployed, any profession's site, taking that profession.
     */
    private void findJobSite(ServerLevel level) {
        PoiManager pois = level.getPoiManager();
        Optional<GlobalPos> site = brain.getMemory(MemoryModuleType.JOB_SITE);
        if (site.isPresent() && pois.getType(site.get().pos()).isEmpty()) brain.eraseMemory(MemoryModuleType.JOB_SITE);
        if (site.isPresent() || isBaby()) return;
        boolean unemployed = data.getProfession() == VillagerProfession.NONE;
        Predicate<Holder<PoiType>> takes = unemployed ? t -> professionAt(t) != null
                : data.getProfession().acquirableJobSite();
        Optional<BlockPos> taken = pois.take(takes, blockPosition(), JOB_SITE_RANGE);
        if (taken.isEmpty()) return;
        brain.setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), taken.get()));
        if (unemployed) setVillagerData(data.setProfession(professionAt(pois.getType(taken.get()).orElseThrow())));
    }

    /** The registered profession whose job site this is, or null. */
    private static VillagerProfession professionAt(Holder<PoiType> site) {
        for (VillagerProfession p : BuiltInRegistries.<VillagerProfession>registry(Registries.VILLAGER_PROFESSION))
            if (p.heldJobSite().test(site)) return p;
        return null;
    }

    /** The offers, picked when first asked for: two of the trades posted for the profession at its level, at random. */
    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            var byLevel = VillagerTrades.TRADES.get(data.getProfession());
            VillagerTrades.ItemListing[] posted = byLevel == null ? null : byLevel.get(data.level());
            List<VillagerTrades.ItemListing> left = new ArrayList<>(posted == null ? List.of() : List.of(posted));
            while (offers.size() < 2 && !left.isEmpty()) {
                VillagerTrades.ItemListing picked = left.remove(level().getRandom().nextInt(left.size()));
                MerchantOffer o = picked.getOffer(this, level().getRandom());
                if (o != null) offers.add(o);
            }
        }
        return offers;
    }

    /** A right-click opens the trading menu, when the villager is grown and has offers. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive() || isSleeping() || player.isSecondaryUseActive()) return super.interact(player, hand);
        if (!isBaby() && player instanceof ServerPlayer sp && !getOffers().isEmpty()) {
            sp.openMenu(new SimpleMenuProvider(
                    (id, inventory, p) -> new MerchantMenu(id, inventory, getOffers(), this), getName()), buf -> {});
        }
        return InteractionResult.sidedSuccess(level().isClientSide());
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) { age = tag.getInt("Age"); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putInt("Age", age); }
}
