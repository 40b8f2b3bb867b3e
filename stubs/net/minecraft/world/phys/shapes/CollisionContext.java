// Stand-in for Minecraft's CollisionContext: who is asking for a collision shape (nobody, for empty()).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() {
        return Empty.INSTANCE;
    }

    enum Empty implements CollisionContext { INSTANCE }
}
