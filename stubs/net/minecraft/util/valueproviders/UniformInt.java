// Stand-in for Minecraft's UniformInt: an integer uniform over [min, max], both ends included.
package net.minecraft.util.valueproviders;

public final class UniformInt extends IntProvider {
    private UniformInt(int min, int max) {
        if (max < min) throw new IllegalArgumentException("max " + max + " < min " + min);
    }

    public static UniformInt of(int min, int max) { return new UniformInt(min, max); }
}
