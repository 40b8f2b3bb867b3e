// Stand-in for Minecraft's StringRepresentable: a value with a lower-case name for saving (block state values).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
