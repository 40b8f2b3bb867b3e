// Stand-in for Minecraft's IntProvider: an integer drawn from a distribution on each use.
package net.minecraft.util.valueproviders;

public abstract class IntProvider {
}
