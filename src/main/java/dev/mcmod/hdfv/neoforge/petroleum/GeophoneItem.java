package dev.mcmod.hdfv.neoforge.petroleum;

import dev.mcmod.hdfv.neoforge.tutorial.Milestones;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/**
 * The geophone: used on a block, it reports the oil field underneath - depth,
 * fluid, recoverable volume left, whether it flows on its own, and the
 * distance and direction to the field's centre.
 */
public final class GeophoneItem extends Item {
    public GeophoneItem(Item.Properties p) {
        super(p);
    }

    @Override
    public InteractionResult useOn(UseOnContext c) {
        // The reading runs only on the server and needs a player to report to; otherwise the use
        // just succeeds for the side it ran on.
        if (!(c.getLevel() instanceof ServerLevel level) || c.getPlayer() == null)
            return InteractionResult.sidedSuccess(c.getLevel().isClientSide);
        BlockPos pos = c.getClickedPos();
        OilFieldData data = OilFieldData.of(level);
        var f = data.field(level, pos);
        if (f == null)
            c.getPlayer().displayClientMessage(Component.translatable("hdfv.geophone.none"), false);
        else {
            // Recoverable volume still in the ground, to two significant figures.
            double produced = data.produced(f.id());
            // Clamped at 0 in case production has passed the recoverable estimate.
            double left = Math.max(0, f.reservoir().recoverableM3() - produced);
            // Two significant figures, e.g. 12345 prints as "1.2e+04" and 45 as "45".
            String rounded = String.format(Locale.ROOT, "%.2g", left);
            // Direction and horizontal distance to the field's centre.
            double dx = f.centreX() - (pos.getX() + 0.5), dz = f.centreZ() - (pos.getZ() + 0.5);
            // When the offsets are equal, north or south wins over east or west.
            String way = Math.abs(dx) > Math.abs(dz)
                    ? (dx > 0 ? "east" : "west")
                    : (dz > 0 ? "south" : "north");
            c.getPlayer().displayClientMessage(Component.translatable("hdfv.geophone.field",
                    Math.round(f.depthM() / 50) * 50, // depth rounded to 50 m
                    Component.translatable("fluid_type.hdfv." + f.fluid()),
                    rounded,
                    Component.translatable(f.naturalRate(produced) > 0 ? "hdfv.geophone.flows" : "hdfv.geophone.pump"),
                    Math.round(Math.hypot(dx, dz)),
                    Component.translatable("hdfv.geophone." + way)), false);
        }
        // The milestone is recorded on every server-side use, with or without a field.
        Milestones.reach(c.getPlayer(), "prospected",
                f == null ? "none" : "field");
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack s, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("hdfv.geophone.use"));
    }
}
