/*
 * Reads a vehicle layout kept as JSON text in the VEHICLE_LAYOUT data component and uses it to
 * name the item and fill its tooltip. layout parses the text afresh on each call; getName and
 * appendHoverText both fall back to the blank form whenever it returns null.
 */
package dev.mcmod.hdfv.neoforge.assembly;

import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.assembly.Room;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A vehicle blueprint: carries a vehicle layout as JSON in a data component. Without one it is blank.
 */
public final class VehicleBlueprintItem extends Item {
    public VehicleBlueprintItem(Properties p) { super(p); }

    /**
     * Returns null for a missing or empty component, and also when parsing throws a
     * RuntimeException, so malformed text shows as a blank blueprint instead of passing the
     * exception on.
     */
    static VehicleBlueprint layout(ItemStack s) {
        String json = s.get(HdfvAssembly.VEHICLE_LAYOUT.get());
        if (json == null || json.isEmpty()) return null;
        try {
            return VehicleBlueprint.fromJsonText(json);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    @Override public Component getName(ItemStack s) {
        VehicleBlueprint b = layout(s);
        return b == null ? super.getName(s) : Component.translatable("item.hdfv.vehicle_blueprint.named", b.name());
    }

    @Override public void appendHoverText(ItemStack s, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        VehicleBlueprint b = layout(s);
        if (b == null) {
            tooltip.add(Component.translatable("hdfv.vehicle_blueprint.blank").withStyle(ChatFormatting.GRAY));
            return;
        }
        // The room key is built from the lowercased room name, using Locale.ROOT so the key does
        // not change with the system locale.
        tooltip.add(Component.translatable("hdfv.vehicle_blueprint.parts", b.parts().size(),
                Component.translatable("hdfv.room." + Room.of(b).name().toLowerCase(Locale.ROOT)))
                .withStyle(ChatFormatting.GRAY));
    }
}
