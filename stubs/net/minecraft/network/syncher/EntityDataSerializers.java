// Stand-in for Minecraft's EntityDataSerializers: the serializers of synced entity values that HDFV uses.
package net.minecraft.network.syncher;

import net.minecraft.network.codec.ByteBufCodecs;

public final class EntityDataSerializers {
    private EntityDataSerializers() {}

    public static final EntityDataSerializer<Float> FLOAT = () -> ByteBufCodecs.FLOAT;
}
