/*
 * Tracks whether a pattern of blocks is built around one controller position and keeps the last
 * match found. tick limits scans to one every CHECK_TICKS calls after the first, and each scan
 * goes through check. check then does one of three things: it dissolves the build, keeps the same
 * cells, or marks the members again. Marking registers each cell except the controller in the
 * shared Multiblocks member map and sets MemberBlock.FORMED to true where the block has it.
 * dissolve and unmark undo this, clearing a map entry only while it still points at this
 * controller.
 */
package dev.mcmod.hdfv.neoforge.multiblock;

import dev.mcmod.hdfv.structure.Pattern;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class Multiblock {

    // Ticks between two scans of the shape once it has been looked at.
    public static final int CHECK_TICKS = 40;

    private final Pattern pattern;
    private final BlockPos controller;
    /**
     * Null means not formed, and formed() reads only this field.
     */
    private Pattern.Match match;
    /**
     * Stays false until the first check, so the first tick scans at once instead of waiting
     * CHECK_TICKS.
     */
    private boolean looked;
    private int clock;

    public Multiblock(Pattern pattern, BlockPos controller) {
        this.pattern = pattern;
        this.controller = controller.immutable();
    }

    public Pattern pattern() {
        return pattern;
    }

    public Pattern.Match match() {
        return match;
    }

    public boolean formed() {
        return match != null;
    }

    /**
     * Called once per server tick: scans at once the first time, then every
     * CHECK_TICKS ticks.
     */
    public void tick(ServerLevel level) {
        // ++clock runs only once looked is true. After a scan, calls 1 to 39 return early, and the
        // 40th brings clock to 40, scans and resets it.
        if (looked && ++clock < CHECK_TICKS) {
            return;
        }

        clock = 0;

        check(level);
    }

    /**
     * Looks at the shape and makes the blocks show it.
     *
     * @return whether the shape is formed.
     */
    public boolean check(ServerLevel level) {
        looked = true;

        BlockState cs = level.getBlockState(controller);
        boolean faces = cs.hasProperty(BlockStateProperties.HORIZONTAL_FACING);
        // A controller without a horizontal facing starts the search at data value 0.
        int facing = faces ? cs.getValue(BlockStateProperties.HORIZONTAL_FACING).get2DDataValue() : 0;
        // The returned match records the facing it was found in, read back later through
        // m.facing().
        Pattern.Match m = pattern.matchAnyFacing(Multiblocks.world(level), controller.getX(), controller.getY(), controller.getZ(), facing);

        if (m == null) {
            dissolve(level);

            return false;
        }

        // The same cells are already claimed and marked, so only the stored match object is
        // replaced, with no block updates.
        if (match != null && match.cells().equals(m.cells())) {
            match = m;

            return true;
        }

        // A different shape: the cells this build covered but the new one does
        // not must stop claiming their members.
        if (match != null) {
            // The new shape's cells are passed as the keep set, so cells shared by both builds
            // stay claimed and formed.
            unmark(level, match, positions(m));
        }

        match = m;

        for (Pattern.Cell c : m.cells()) {
            BlockPos p = new BlockPos(c.x(), c.y(), c.z());

            if (p.equals(controller)) {
                continue;
            }

            // This overwrites any controller stored earlier for this position.
            Multiblocks.put(level, p, controller);

            BlockState s = level.getBlockState(p);

            // The block is written only when FORMED is actually false, which avoids redundant
            // block updates.
            if (s.hasProperty(MemberBlock.FORMED) && !s.getValue(MemberBlock.FORMED)) {
                level.setBlock(p, s.setValue(MemberBlock.FORMED, true), Block.UPDATE_CLIENTS);
            }
        }

        // Writes back the facing the match was found in, so the controller turns to face its
        // build.
        if (faces && m.facing() != facing) {
            level.setBlock(controller, cs.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.from2DDataValue(m.facing())), Block.UPDATE_ALL);
        }

        return true;
    }

    /** Lets go of everything the shape claimed. */
    public void dissolve(ServerLevel level) {
        if (match == null) {
            return;
        }

        Pattern.Match was = match;

        // match is cleared before unmarking, so formed() already reports false while the members
        // are released.
        match = null;

        // An empty keep set releases every cell of the old match.
        unmark(level, was, Set.of());
    }

    private Set<BlockPos> positions(Pattern.Match m) {
        Set<BlockPos> out = new HashSet<BlockPos>();

        for (Pattern.Cell c : m.cells()) {
            out.add(new BlockPos(c.x(), c.y(), c.z()));
        }

        return out;
    }

    private void unmark(ServerLevel level, Pattern.Match m, Set<BlockPos> keep) {
        for (Pattern.Cell c : m.cells()) {
            BlockPos p = new BlockPos(c.x(), c.y(), c.z());

            // The controller is never put into the member map, so it is skipped here as well.
            if (p.equals(controller) || keep.contains(p)) {
                continue;
            }

            Multiblocks.remove(level, p, controller);

            BlockState s = level.getBlockState(p);

            if (s.hasProperty(MemberBlock.FORMED) && s.getValue(MemberBlock.FORMED)) {
                level.setBlock(p, s.setValue(MemberBlock.FORMED, false), Block.UPDATE_CLIENTS);
            }
        }
    }

}
