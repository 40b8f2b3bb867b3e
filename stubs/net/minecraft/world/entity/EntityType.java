// Stand-in for Minecraft's EntityType: makes entities of one kind and knows their size and tracking.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final int trackingRange;
    private final String id;

    public static final EntityType<Villager> VILLAGER = Villager.TYPE;

    private EntityType(Builder<T> b, String id) {
        this.factory = b.factory;
        this.width = b.width;
        this.height = b.height;
        this.trackingRange = b.trackingRange;
        this.id = id;
    }

    public T create(Level level) { return factory.create(this, level); }

    public float width() { return width; }
    public float height() { return height; }
    /** How far from a player, in chunks, the server tracks these entities to its client. */
    public int clientTrackingRange() { return trackingRange; }
    public Component getDescription() { return Component.translatable("entity." + id.replace(':', '.')); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;
        private int trackingRange = 5;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float w, float h) { width = w; height = h; return this; }
        public Builder<T> clientTrackingRange(int chunks) { trackingRange = chunks; return this; }
        /**
         * updateInterval, fireImmune and the category given to of are dropped here; Minecraft's
         * builder keeps them for how often updates are sent, immunity to fire, and spawning.
         */
        public Builder<T> updateInterval(int ticks) { return this; }
        public Builder<T> fireImmune() { return this; }
        public EntityType<T> build(String id) { return new EntityType<>(this, id); }
    }
}
