// Stand-in for Minecraft's SynchedEntityData: an entity's synced values by key, defined once and then read and set.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public final class SynchedEntityData {
    /** Ids handed out per entity class; a subclass continues from its nearest superclass with ids. */
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final Object[] values;

    private SynchedEntityData(Object[] values) {
        this.values = values;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> type, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Integer count = ID_COUNTS.get(c);
            if (count != null) {
                id = count;
                break;
            }
        }
        // No cap on ids here; Minecraft throws once an id passes 254.
        ID_COUNTS.put(type, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        return (T) values[defined(key)];
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        // Only stores the value here; Minecraft's set also skips an equal value, marks the entry
        // dirty for syncing and calls the entity's onSyncedDataUpdated.
        values[defined(key)] = value;
    }

    private int defined(EntityDataAccessor<?> key) {
        if (key.id() >= values.length || values[key.id()] == null) throw new IllegalArgumentException("Data id " + key.id() + " was never defined");
        return key.id();
    }

    /** Collects each value's key and starting value while the entity is being made. */
    public static final class Builder {
        private final Entity entity;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (value == null) throw new IllegalArgumentException("Data id " + key.id() + " of " + entity.getClass().getName() + " starts as null");
            if (values.putIfAbsent(key.id(), value) != null) {
                throw new IllegalArgumentException("Duplicate data id " + key.id() + " for " + entity.getClass().getName());
            }
            return this;
        }

        public SynchedEntityData build() {
            // Gaps between ids are allowed here and left null; Minecraft's build throws when an id
            // below the highest is not defined.
            Object[] array = new Object[values.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1];
            values.forEach((id, v) -> array[id] = v);
            return new SynchedEntityData(array);
        }
    }
}
