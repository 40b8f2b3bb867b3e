// Stand-in for Minecraft's Particle: position, motion, age and the plain per-tick physics; drawing is a sink.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    protected final ClientLevel level;
    protected double x, y, z, xd, yd, zd;
    protected boolean onGround, hasPhysics = true, removed;
    protected int age, lifetime;
    protected float gravity, friction = 0.98f;
    protected float rCol = 1, gCol = 1, bCol = 1, alpha = 1, roll, oRoll;
    protected final RandomSource random = RandomSource.create();

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.lifetime = (int) (4.0f / (random.nextFloat() * 0.9f + 0.1f));
    }

    public void tick() {
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7f;
            zd *= 0.7f;
        }
    }

    /** Moves; with physics on, a step into a non-air block is stopped and the particle lands on it. */
    public void move(double dx, double dy, double dz) {
        // The only check is whether the block at the target point is air, where Minecraft sweeps
        // the particle's bounding box against block collision shapes.
        if (hasPhysics && !level.getBlockState(BlockPos.containing(x + dx, y + dy, z + dz)).isAir()) {
            onGround = dy < 0;
            if (!level.getBlockState(BlockPos.containing(x + dx, y, z + dz)).isAir()) {
                xd = zd = 0;
                dx = dz = 0;
            }
            yd = 0;
            dy = 0;
        } else {
            onGround = false;
        }
        x += dx;
        y += dy;
        z += dz;
    }

    public void remove() { removed = true; }

    public boolean isAlive() { return !removed; }

    public abstract ParticleRenderType getRenderType();

    protected int getLightColor(float partialTick) {
        return LevelRenderer.getLightColor(level, BlockPos.containing(x, y, z));
    }
}
