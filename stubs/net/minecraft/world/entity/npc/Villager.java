// Stand-in for Minecraft's Villager: a villager with its data (profession) and its brain's memories.
package net.minecraft.world.entity.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.level.Level;

public class Villager extends LivingEntity {
    public static final EntityType<Villager> TYPE =
        EntityType.Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).build("minecraft:villager");

    private VillagerData data = new VillagerData(VillagerProfession.NONE, 1);
    private final Brain<Villager> brain = new Brain<>();
    private int age;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() { return data; }
    public void setVillagerData(VillagerData d) { data = d; }
    public Brain<Villager> getBrain() { return brain; }
    /** Kept for good: never despawns. */
    public void setPersistenceRequired() { }

    @Override public boolean isBaby() { return age < 0; }

    @Override
    public void tick() {
        super.tick();
        if (age < 0) age++;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) { age = tag.getInt("Age"); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putInt("Age", age); }
}
