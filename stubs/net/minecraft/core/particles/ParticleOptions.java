// Stand-in for Minecraft's ParticleOptions: a particle's type and parameters.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
