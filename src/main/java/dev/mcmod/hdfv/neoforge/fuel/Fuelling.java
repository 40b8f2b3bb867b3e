package dev.mcmod.hdfv.neoforge.fuel;

import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.fluid.FuelGrades;
import dev.mcmod.hdfv.fluid.HdfvFluids;
import dev.mcmod.hdfv.fluid.HydrogenStorage;
import dev.mcmod.hdfv.neoforge.fluid.HdfvFluidRegistry;
import dev.mcmod.hdfv.neoforge.tutorial.Milestones;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

/**
 * Fuel servicing at the vehicle. A right-click on a vehicle with a fluid
 * handler in hand pours the held fuel into the vehicle's propellant tanks.
 * Pure derivations and the pouring itself.
 *
 * <p>Fuel is chosen by the tanks' design grades, not by the handler. No tank
 * aboard means no fuel goes in.
 */
public final class Fuelling {
    private Fuelling() {}

    /** The fuel ids the installed parts of {@code v} can take. */
    public static Set<String> takes(PartVehicle v) {
        // LinkedHashSet keeps install order and drops duplicates, so the "wrong" refusal lists
        // each fuel once, in part order. A missing vehicle gives an empty set.
        Set<String> out = new LinkedHashSet<>();
        Vehicle vehicle = v.vehicle();
        if (vehicle == null) return out;
        for (Vehicle.Installed p : vehicle.installed()) {
            Set<String> t = FuelGrades.takenBy(p.part().design());
            // A design with no grade set adds nothing, so the set can stay empty even with parts
            // aboard.
            if (t != null) out.addAll(t);
        }
        return out;
    }

    /** The fuel's density (kg/m³), or water-like if the id is unknown. */
    public static double density(String fluid) {
        HdfvFluids.Spec s = HdfvFluids.of(fluid);
        // Unknown ids fall back to 1000 kg/m³, so for them one kilogram reads as one litre.
        return s == null ? 1_000.0 : s.densityKgPerM3();
    }

    /** A fuel's translated name. Players never read fluid ids. */
    public static MutableComponent name(String fluid) {
        return Component.translatable("fluid_type.hdfv." + fluid);
    }

    /**
     * Whether tank {@code k}'s grade takes {@code fluid}. The answer the refusals
     * are built from, asked tank by tank.
     */
    static boolean accepts(PartVehicle v, int k, String fluid) {
        Vehicle vehicle = v.vehicle();
        // A tank index past the vehicle's tank list answers false rather than throwing.
        if (vehicle == null || k >= vehicle.tanks().size()) return false;
        Vehicle.Tank t = vehicle.tanks().get(k);
        return HydrogenStorage.tankTakes(vehicle.installed().get(t.part()).part().design(), t.tank().own(), fluid);
    }

    /**
     * Why nothing went in, as one line — or {@code null} if fuel would go
     * in. First refusal wins.
     */
    public static Component refusal(PartVehicle v, String fluid) {
        // The checks run from broadest to narrowest and the first match is returned, so their
        // order decides which reason the player sees.
        if (fluid == null || FuelGrades.of(fluid) == null) {
            return Component.translatable("hdfv.fuel.not_fuel",
                    fluid == null ? Component.literal("?") : name(fluid));
        }
        if (v.tankCount() == 0) return Component.translatable("hdfv.fuel.no_tank");
        Set<String> takes = takes(v);
        // An empty set refuses nothing here; the tank-by-tank check below then decides.
        if (!takes.isEmpty() && !takes.contains(fluid)) {
            MutableComponent list = Component.empty();
            int i = 0;
            for (String t : takes) {
                // Only the first name goes in without a separator.
                if (i++ > 0) list.append(", ");
                list.append(name(t));
            }
            return Component.translatable("hdfv.fuel.wrong", name(fluid), list);
        }
        boolean any = false;
        for (int k = 0; k < v.tankCount(); k++) any |= accepts(v, k, fluid);
        if (!any) return Component.translatable("hdfv.fuel.wrong_tank", name(fluid));
        // Less than one whole litre of room counts as full.
        if (room(v, fluid) < 1) {
            // No room left; if another fuel is aboard, that's the reason.
            for (int k = 0; k < v.tankCount(); k++) {
                String now = v.tankFuel(k);
                if (!now.isEmpty() && !now.equals(fluid))
                    return Component.translatable("hdfv.fuel.other", name(now));
            }
            return Component.translatable("hdfv.fuel.full");
        }
        return null;
    }

    /** Litres of {@code fluid} the accepting tanks can still take. */
    public static int room(PartVehicle v, String fluid) {
        double rho = density(fluid);
        double litres = 0;
        for (int k = 0; k < v.tankCount(); k++) {
            String now = v.tankFuel(k);
            // A tank already holding another fuel is skipped; tanks are never mixed.
            if (!now.isEmpty() && !now.equals(fluid)) continue;
            if (!accepts(v, k, fluid)) continue;
            // Space is in kilograms at this fuel's density. For example, 0.05 m³ at 800 kg/m³
            // holds 40 kg; with 10 kg aboard, 30 kg is left, which is 37.5 L and floors to 37.
            double space = Math.max(0, v.tankCapacityM3(k) * rho - v.tankKg(k));
            // The floor is taken per tank, the same way fill does it, so room never promises more
            // than fill can place. The 1e-9 keeps a value like 37.9999999 from dropping to 37.
            litres += Math.floor(space / rho * 1000.0 + 1e-9);
        }
        return (int) litres;
    }

    /**
     * Pour up to {@code litres} of {@code fluid} into the vehicle's compatible
     * tanks, first fit. Returns the litres actually poured. Mixed fuels are
     * refused — a tank holds one fuel at a time.
     */
    public static int fill(PartVehicle v, String fluid, int litres) {
        double rho = density(fluid);
        int left = litres;
        // First fit in tank order, stopping as soon as nothing is left to pour.
        for (int k = 0; k < v.tankCount() && left > 0; k++) {
            String now = v.tankFuel(k);
            if (!now.isEmpty() && !now.equals(fluid)) continue;
            if (!accepts(v, k, fluid)) continue;
            double kg = v.tankKg(k);
            double space = Math.max(0, v.tankCapacityM3(k) * rho - kg);
            // This must match the floor in room; otherwise the drain in interact could exceed what
            // fill places.
            int can = (int) Math.floor(space / rho * 1000.0 + 1e-9);
            int put = Math.min(can, left);
            if (put > 0) {
                // The mass grows by litres × density / 1000. For example, 37 L at 800 kg/m³ adds
                // 29.6 kg.
                v.setTank(k, fluid, kg + put * rho / 1000.0, rho);
                left -= put;
            }
        }
        // This can be less than asked; callers drain only this much.
        return litres - left;
    }

    /**
     * Litres of fuel aboard, as a player reads it: each tank's mass converted
     * by its fuel's density.
     */
    public static double litres(PartVehicle v) {
        double l = 0;
        for (int k = 0; k < v.tankCount(); k++) {
            String f = v.tankFuel(k);
            // Empty tanks add nothing; unknown fuels convert at 1000 kg/m³.
            if (!f.isEmpty()) l += v.tankKg(k) / density(f) * 1000.0;
        }
        return l;
    }

    /** Total tank capacity in litres. */
    public static double capacityLitres(PartVehicle v) {
        double l = 0;
        // Counts every tank, whatever its grade or contents.
        for (int k = 0; k < v.tankCount(); k++) l += v.tankCapacityM3(k) * 1000.0;
        return l;
    }

    // -- interaction ---------------------------------------------------------

    /** Right-click a vehicle with a filled fluid container to pour. The container
     *  is drained of what went in. An empty hand or an empty container does
     *  nothing here. */
    static void interact(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getTarget() instanceof PartVehicle v)) return;
        ItemStack held = e.getItemStack();
        if (held.isEmpty()) return;
        // The handler works on a one-item copy, so the amounts are for a single container and the
        // held stack isn't touched by the simulations.
        Optional<IFluidHandlerItem> handler = FluidUtil.getFluidHandler(held.copyWithCount(1));
        if (handler.isEmpty()) return;
        // Simulated only, to read what the container holds without draining it.
        FluidStack in = handler.get().drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        if (in.isEmpty()) return;

        Player player = e.getEntity();
        // Cancelled on both sides so the client doesn't run its own use of the item; only the
        // server goes on past this point.
        e.setCanceled(true);
        e.setCancellationResult(
                InteractionResult.sidedSuccess(player.level().isClientSide));
        if (player.level().isClientSide) return;

        String fluid = HdfvFluidRegistry.id(in.getFluid());
        // Say the wrong fuel on the wrong vehicle instead of swallowing the pour.
        Component no = refusal(v, fluid);
        if (no != null) {
            player.displayClientMessage(no, true);
            return;
        }
        IFluidHandlerItem h = handler.get();
        // Clamped to the room left. A container that gives only fixed portions can return nothing
        // here even with room left, and that is reported as full.
        FluidStack out = h.drain(Math.min(in.getAmount(), room(v, fluid)),
                IFluidHandler.FluidAction.SIMULATE);
        if (out.isEmpty()) {
            player.displayClientMessage(Component.translatable("hdfv.fuel.full"), true);
            return;
        }
        // fill may place less than was simulated, so only what actually went in is drained below.
        int put = fill(v, fluid, out.getAmount());
        h.drain(put, IFluidHandler.FluidAction.EXECUTE);
        // Read after the executed drain, so this is the container as left by the pour.
        give(player, e.getHand(), held, h.getContainer());
        Milestones.reach(player, "fuelled", "can");
        player.displayClientMessage(Component.translatable("hdfv.fuel.poured",
                put, name(fluid), Math.round(litres(v)), Math.round(capacityLitres(v))), true);
    }

    /** Put the drained container in the player's hand or inventory. Creative keeps
     *  its bottomless fluid sources as they were. */
    private static void give(Player player, InteractionHand hand, ItemStack held, ItemStack container) {
        // In creative, a container that changes item (a filled one turning empty) is not handed
        // back, so the held item stays as it was.
        if (player.getAbilities().instabuild && !held.is(container.getItem())) return;
        if (held.getCount() == 1) {
            player.setItemInHand(hand, container);
            return;
        }
        // From a stack, one container is used up. The drained one goes to the inventory, or is
        // dropped at the player when the inventory can't take it.
        held.shrink(1);
        if (!player.getInventory().add(container)) player.drop(container, false);
    }
}
