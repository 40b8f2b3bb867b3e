// Stand-in for Minecraft's VoxelShape: a block-local shape kept as a union of boxes (block units, 0..1).
package net.minecraft.world.phys.shapes;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public List<AABB> toAabbs() { return boxes; }

    /** The nearest entry point of the segment a..b into the shape placed at pos. */
    public Optional<Vec3> clip(Vec3 a, Vec3 b, BlockPos pos) {
        Vec3 best = null;
        for (AABB box : boxes) {
            Optional<Vec3> hit = box.move(pos).clip(a, b);
            if (hit.isPresent() && (best == null || hit.get().distanceToSqr(a) < best.distanceToSqr(a))) best = hit.get();
        }
        return Optional.ofNullable(best);
    }
}
