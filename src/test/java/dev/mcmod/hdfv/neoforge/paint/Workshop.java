package dev.mcmod.hdfv.neoforge.paint;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.assembly.AssemblyPlan;
import dev.mcmod.hdfv.assembly.AutoWiring;
import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.assembly.HdfvAssembly;
import dev.mcmod.hdfv.neoforge.assembly.HdfvVehicle;
import dev.mcmod.hdfv.neoforge.power.HdfvPower;
import dev.mcmod.hdfv.neoforge.power.PowerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A workshop room in the host's level, built block by block, and a vehicle parked in it. */
public final class Workshop {
    /** Interior x from ox+1 to ox+12, y 1..4, z 1..7; a 3 x 3 door in the east wall. */
    public static final int LENGTH = 12, WIDTH = 7, HEIGHT = 4;

    public final ExampleHost host;
    public final int ox;
    public final BlockPos controller;

    /** Builds the shell with its door, two work lights, the controller in the west wall facing in and power behind it. */
    public Workshop(ExampleHost host, int ox, BlockState controllerState) {
        this.host = host;
        this.ox = ox;
        // The controller sits in the west wall (x offset 0) at z 4, the middle of the seven
        // interior rows. Its power block goes one block further west, at x offset -1.
        this.controller = new BlockPos(ox, 1, 4);
        // The loop runs from 0 to LENGTH + 1 and so on, which puts the walls, floor and roof at
        // the edges. Everything strictly inside is cleared to air. Anything fixed to the shell has
        // to be set after this loop, or it would be overwritten.
        for (int x = 0; x <= LENGTH + 1; x++)
            for (int z = 0; z <= WIDTH + 1; z++)
                for (int y = 0; y <= HEIGHT + 1; y++) {
                    boolean shell = x == 0 || x == LENGTH + 1 || z == 0 || z == WIDTH + 1 || y == 0 || y == HEIGHT + 1;
                    set(x, y, z, shell ? Blocks.STONE : Blocks.AIR);
                }
        // The door is three rows wide (z 3..5), centred on z 4 like the controller, and spans y
        // 1..3.
        for (int z = 3; z <= 5; z++)
            for (int y = 1; y <= 3; y++) set(LENGTH + 1, y, z, HdfvAssembly.DOORS.get("hangar_door").get());
        set(3, HEIGHT + 1, 4, HdfvAssembly.WORK_LIGHT.get());
        set(9, HEIGHT + 1, 4, HdfvAssembly.WORK_LIGHT.get());
        // This is set after the shell loop, because the loop writes stone at x offset 0. Flag 3
        // both updates neighbours and sends the change to clients.
        host.level.setBlock(controller, controllerState.setValue(PaintBoothBlock.FACING, Direction.EAST), 3);
        set(-1, 1, 4, HdfvPower.block(PowerBlock.Kind.CREATIVE_POWER));
    }

    /**
     * Only x is offset by ox; y and z are absolute positions in the level.
     */
    public void set(int x, int y, int z, Block block) {
        host.level.setBlock(new BlockPos(ox + x, y, z), block.defaultBlockState(), 3);
    }

    /** A finished vehicle from the layout, as a room raises one: frame origin over the floor's middle, parked. */
    public HdfvVehicle park(VehicleBlueprint layout) {
        AssemblyPlan p = AssemblyPlan.of(layout);
        HdfvVehicle v = HdfvAssembly.VEHICLE.get().create(host.level);
        // This centres the vehicle's bounds in the room. The interior covers blocks ox+1..ox+12,
        // so the middle is ox+7. Rows 1..7 put the middle at z 4.5. The lowest point ends at y
        // 1.02, just above the floor.
        Vec3d mid = p.min().add(p.max()).scale(0.5);
        v.setBlueprint(AutoWiring.wire(layout),
                new Vec3d(ox + 1 + LENGTH / 2.0 - mid.x(), 1 - p.min().y() + 0.02, 1 + WIDTH / 2.0 - mid.z()),
                Orientation.IDENTITY);
        v.setBuilt(1);
        v.setControl("handbrake", 1);
        v.setControl("selector", -2); // left in P
        host.level.addFreshEntity(v);
        return v;
    }

    /** The chunk is saved and loaded again: the controller's block entity comes back from what it saved. */
    public BlockEntity reload() {
        BlockEntity old = host.level.getBlockEntity(controller);
        // The returned entity replaces the old one in the level. Callers must use it from then on,
        // not the instance they held before.
        CompoundTag saved = old.saveWithoutMetadata(host.level.registryAccess());
        BlockEntity loaded = ((EntityBlock) old.getBlockState().getBlock()).newBlockEntity(controller, old.getBlockState());
        loaded.loadWithComponents(saved, host.level.registryAccess());
        host.level.setBlockEntity(loaded);
        return loaded;
    }

    /** The player walks up to the controller and right-clicks it with an empty hand. */
    public void open() {
        // The player stands at x offset 2.5, east of the controller. The click hits the
        // controller's east face, the side it faces.
        host.player.setPos(ox + 2.5, 1, 4.5);
        host.player.gameMode.useItemOn(host.player, host.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(controller), Direction.EAST, controller, false));
    }
}
