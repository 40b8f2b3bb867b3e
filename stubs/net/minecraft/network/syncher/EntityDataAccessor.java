// Stand-in for Minecraft's EntityDataAccessor: the key of one synced entity value, its id within the entity class.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
