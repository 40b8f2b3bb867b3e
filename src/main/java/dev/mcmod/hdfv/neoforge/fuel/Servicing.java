package dev.mcmod.hdfv.neoforge.fuel;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.api.vehicle.VehicleState;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.neoforge.machine.Workpieces;
import dev.mcmod.hdfv.part.engine.PulsejetDesign;
import dev.mcmod.hdfv.part.engine.SolidRocketDesign;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Vehicle servicing: loading a spent solid's grain, swapping reeds, and
 * letting a jettisoned part fall as an inventory item.
 */
public final class Servicing {
    private Servicing() {}

    /** Fraction of rated reed life past which a reed set is swapped. */
    public static final double REEDS_WORN = 0.1;
    /** Cap on a dropped part's speed. */
    private static final double MAX_DROP_SPEED = 2.0;

    /** Right-click a vehicle with a resupply item: a solid grain (right grade,
     *  empty bore) is one load of loose items; a reed set services every worn
     *  reed valve at once. Creative loads are free. */
    static void interact(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getTarget() instanceof PartVehicle v)) return;
        ItemStack held = e.getItemStack();
        String propellant = held.is(HdfvFuel.KNSB_GRAIN.get()) ? "knsb"
                : held.is(HdfvFuel.APCP_GRAIN.get()) ? "apcp" : null;
        boolean reeds = held.is(HdfvFuel.REED_SET.get());
        // Returns without cancelling, so other listeners still see the click.
        if (propellant == null && !reeds) return;

        Player player = e.getEntity();
        // Cancelled on both sides; only the server changes tanks and items.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.sidedSuccess(player.level().isClientSide));
        if (player.level().isClientSide) return;

        boolean free = player.isCreative();
        player.displayClientMessage(propellant != null
                ? load(v, propellant, held, free)
                : reed(v, held, free), true);
    }

    /** Pack every empty own solid of the right grade: consume the grain items and
     *  fill the tank. A half-spent or burned grain is not serviced. */
    public static Component load(PartVehicle v, String propellant, ItemStack held, boolean creative) {
        Vehicle vehicle = v.vehicle();
        VehicleState st = v.vehicleState();
        // A missing vehicle or state reads as no booster to load.
        if (vehicle == null || st == null) return Component.translatable("hdfv.service.no_booster");
        int loaded = 0, shortfall = 0;
        double kg = 0;
        for (int k = 0; k < vehicle.tanks().size(); k++) {
            Vehicle.Tank t = vehicle.tanks().get(k);
            Vehicle.Installed part = vehicle.installed().get(t.part());
            // Only the vehicle's own tanks on solid rocket parts are candidates.
            if (!t.tank().own() || !(part.part().design()
                    instanceof SolidRocketDesign s)) continue;
            // Internal slot 0 marks a burned motor.
            if (s.grain().propellant().equals(propellant)
                    && v.tankKg(k) <= 0.01 * s.grain().propellantKg()
                    && st.internal(part.id(), 0) <= 0.5) {
                // Counts as empty at up to 1% of the grain mass left, e.g. 0.02 kg for a 2 kg
                // grain.
                int items = s.grainItems();
                if (!creative && held.getCount() < items) {
                    // This motor is skipped but the loop goes on, so a later motor that needs
                    // fewer items can still load. The largest need is what gets reported.
                    shortfall = Math.max(shortfall, items);
                    continue;
                }
                // Items are taken per motor, so one stack loads motors in tank order until it runs
                // short.
                if (!creative) held.shrink(items);
                // This sets a full grain mass; it does not add to what is there.
                v.setTank(k, propellant, s.grain().propellantKg(),
                        s.grain().propellantModel().densityKgPerM3());
                loaded++;
                kg += s.grain().propellantKg();
            }
        }
        if (loaded > 0) return Component.translatable("hdfv.service.loaded",
                loaded, Math.round(kg * 10.0) / 10.0);
        if (shortfall > 0) return Component.translatable("hdfv.service.short", shortfall);
        return Component.translatable("hdfv.service.no_booster");
    }

    /** Reset the reed counter on every reed valve whose reeds are past
     *  {@link #REEDS_WORN} of rated life. */
    public static Component reed(PartVehicle v, ItemStack held, boolean creative) {
        Vehicle vehicle = v.vehicle();
        VehicleState st = v.vehicleState();
        int fitted = 0;
        if (vehicle != null && st != null) for (Vehicle.Installed p : vehicle.installed()) {
            if (!(p.part().design() instanceof PulsejetDesign j)) continue;
            if (j.valve().valveless()) continue;
            double life = j.valve().reedLifeCycles();
            // Internal slot 2 counts reed use.
            if (st.internal(p.id(), 2) < REEDS_WORN * life) continue;
            // One reed set is used per valve; once the stack is empty, the remaining worn valves
            // are skipped.
            if (!creative && held.isEmpty()) continue;
            if (!creative) held.shrink(1);
            st.setInternal(p.id(), 2, 0.0);
            fitted++;
        }
        return fitted > 0 ? Component.translatable("hdfv.service.reeds", fitted)
                : Component.translatable("hdfv.service.no_reeds");
    }

    /** A jettisoned part leaves physics: a server item entity carries the part's
     *  own inventory item, with its throw speed capped. */
    static void jettisoned(PartVehicle.Jettisoned e) {
        Level level = e.vehicle().level();
        // Item entities are spawned only on the server.
        if (level.isClientSide) return;
        for (PartVehicle.Jettisoned.Dropped d : e.parts()) {
            PartDesign design = d.entry().design();
            ItemEntity item = new ItemEntity(level,
                    d.position().x(), d.position().y(), d.position().z(),
                    Workpieces.part(design));
            // Scaled by 0.05, e.g. a velocity of length 60 gives 3.0, which the cap below cuts to
            // 2.0.
            Vec3d per = d.velocity().scale(0.05);
            double speed = per.length();
            // Scaling the whole vector keeps the direction of the throw.
            if (speed > MAX_DROP_SPEED) per = per.scale(MAX_DROP_SPEED / speed);
            item.setDeltaMovement(per.x(), per.y(), per.z());
            level.addFreshEntity(item);
        }
    }
}
