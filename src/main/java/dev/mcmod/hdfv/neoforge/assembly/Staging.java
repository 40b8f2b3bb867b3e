package dev.mcmod.hdfv.neoforge.assembly;

import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.assembly.AssemblyPlan;
import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.manufacture.Alloy;
import dev.mcmod.hdfv.manufacture.Pace;
import dev.mcmod.hdfv.manufacture.PartPlan;
import dev.mcmod.hdfv.manufacture.Plans;
import dev.mcmod.hdfv.manufacture.StructureWork;
import dev.mcmod.hdfv.manufacture.Workpiece;
import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.neoforge.machine.Workpieces;
import dev.mcmod.hdfv.neoforge.material.HdfvMaterials;
import dev.mcmod.hdfv.neoforge.material.Stock;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * What a build takes from the room's stores, and what comes back when a vehicle is dismantled.
 *
 * <p>Parts and workpieces are counted in whole items; steel is counted in kilograms of one alloy,
 * rounded to whole bits.
 */
public final class Staging {
    private Staging() { }

    /**
     * One kind of thing the build is waiting for.
     *
     * <p>{@code amount} is counted in whole items, or in kilograms of {@code alloy} when that is set;
     * {@code worth} says how much a matching stack contributes.
     */
    public record Need(Component name, double amount, Predicate<ItemStack> is, ToDoubleFunction<ItemStack> worth,
            Alloy alloy) {
        /** A need counted in items of one kind. */
        public static Need items(Component name, int count, Item item) {
            // Each stack is worth its count, so five matching items cover five.
            return new Need(name, count, s -> s.is(item), ItemStack::getCount, null);
        }
    }

    static List<Need> needs(AssemblyPlan p) { return needs(p.parts(), p.pieces(), p.stockKg()); }
    /** What a build takes: the finished parts, the finished workpieces and the steel per alloy. */
    public static List<Need> needs(List<AssemblyPlan.Need> parts, List<AssemblyPlan.Piece> pieceList,
            Map<Alloy, Double> stockKg) {
        List<Need> out = new ArrayList<>();
        for (AssemblyPlan.Need n : parts) {
            // A part is matched by its serialized design.
            String json = Designs.write(n.design());
            out.add(new Need(Component.translatable("item.hdfv.part.named", n.design().name()), n.count(),
                    s -> { PartDesign d = Workpieces.partDesign(s);
                           return d != null && Designs.write(d).equals(json); },
                    ItemStack::getCount, null));
        }
        // Pieces: distinct by design hash and workpiece key, counts of one kind summed.
        Map<String, Integer> pieces = new LinkedHashMap<>();
        Map<String, AssemblyPlan.Piece> named = new LinkedHashMap<>();
        for (AssemblyPlan.Piece piece : pieceList) {
            String key = Workpieces.hash(Designs.write(piece.design()))
                + "/" + piece.workpiece().key();
            pieces.merge(key, piece.workpiece().count(), Integer::sum);
            // The first piece seen under a key supplies the name and design for the message.
            named.putIfAbsent(key, piece);
        }
        for (var e : pieces.entrySet()) {
            AssemblyPlan.Piece piece = named.get(e.getKey());
            String hash = e.getKey().substring(0, e.getKey().indexOf('/'));
            String key = piece.workpiece().key();
            out.add(new Need(Component.translatable("item.hdfv.workpiece.named",
                    piece.design().name(), Component.translatable(Workpiece.nameKey(key))),
                e.getValue(),
                s -> {
                    Workpieces.Data d = Workpieces.data(s);
                    return d != null && d.finished() && d.hash().equals(hash) && d.key().equals(key);
                },
                ItemStack::getCount, null));
        }
        // Steel: merged per alloy and rounded to whole bits, a bit being a tenth of an ingot.
        Map<Alloy, Double> kg = new EnumMap<>(Alloy.class);
        // Copying into an EnumMap lists alloys in enum order, whatever order the plan used.
        stockKg.forEach((alloy, v) -> kg.merge(alloy, v, Double::sum));
        for (var e : kg.entrySet()) {
            Alloy a = e.getKey();
            int bits = Pace.nuggets(e.getValue(), HdfvConfig.kgPerIngot());
            // The amount is a whole number of bits: with 10 kg per ingot, 23 bits asks for 23 * 10
            // / 10 = 23.0 kg. Stock::kg lets ingots and bits both count by mass.
            out.add(new Need(Component.translatable("hdfv.staging.kg",
                    Component.translatable("hdfv.alloy." + a.id())), bits * HdfvConfig.kgPerIngot() / 10.0,
                s -> (s.is(HdfvMaterials.STOCK.get()) || s.is(HdfvMaterials.STOCK_BIT.get()))
                    && Stock.alloy(s) == a, Stock::kg, a));
        }
        return out;
    }

    /** How much of a need the stores hold. */
    public static double have(Need n, List<IItemHandler> stores) {
        double sum = 0;
        for (IItemHandler h : stores)
            for (int i = 0; i < h.getSlots(); i++) {
                ItemStack s = h.getStackInSlot(i);
                if (!s.isEmpty() && n.is().test(s)) sum += n.worth().applyAsDouble(s);
            }
        return sum;
    }

    /** What is still short in the stores, one message per need. */
    static List<Component> missing(AssemblyPlan p, List<IItemHandler> stores) { return missing(needs(p), stores); }
    public static List<Component> missing(List<Need> needs, List<IItemHandler> stores) {
        List<Component> out = new ArrayList<>();
        for (Need n : needs) {
            double shortfall = n.amount() - have(n, stores);
            // The tolerance absorbs floating error in summed kilograms, so an exact match never
            // reports a tiny shortfall.
            if (shortfall > 1e-6) out.add(Component.translatable("hdfv.staging.short",
                fmt(shortfall), n.name()));
        }
        return out;
    }

    private static String fmt(double v) {
        // Whole values print without a decimal (3.0 prints "3", 2.5 prints "2.5"). Locale.ROOT
        // keeps the decimal point a dot.
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    /** Take what the needs ask for out of the stores. */
    static void take(AssemblyPlan p, List<IItemHandler> stores) { take(needs(p), stores); }
    public static void take(List<Need> needs, List<IItemHandler> stores) {
        // Items are taken whole. Steel becomes so many bits of one alloy, drawn from loose bits first
        // and then from whole ingots; whatever an ingot overdraws is given back as bits.
        for (Need n : needs) {
            if (n.alloy() == null) {
                // Item needs were built from ints, so rounding recovers the exact count.
                int left = (int) Math.round(n.amount());
                for (IItemHandler h : stores)
                    for (int i = 0; i < h.getSlots() && left > 0; i++) {
                        ItemStack s = h.getStackInSlot(i);
                        if (!s.isEmpty() && n.is().test(s)) left -= h.extractItem(i, left, false).getCount();
                    }
                continue;
            }
            // This turns kilograms back into the bit count that needs() rounded to; rounding again
            // removes float error from the division.
            int bits = (int) Math.round(n.amount() / (HdfvConfig.kgPerIngot() / 10.0));
            // The false pass takes loose bits and the true pass whole ingots, so ingots are broken
            // only when bits run out.
            for (boolean wholes : new boolean[] { false, true }) {
                for (IItemHandler h : stores)
                    for (int i = 0; i < h.getSlots() && bits > 0; i++) {
                        ItemStack s = h.getStackInSlot(i);
                        if (s.isEmpty() || !n.is().test(s) || s.is(HdfvMaterials.STOCK.get()) != wholes) continue;
                        int per = wholes ? 10 : 1;
                        // Ceiling division. Needing 13 bits from ingots asks for 2 ingots, leaving
                        // bits = 13 - 20 = -7, and those 7 bits are returned below.
                        int want = (bits + per - 1) / per;
                        int got = h.extractItem(i, want, false).getCount();
                        bits -= got * per;
                    }
            }
            // Change from a broken ingot goes back into the stores.
            if (bits < 0) give(Stock.bits(n.alloy(), -bits), stores, null);
        }
    }

    /** Insert a stack into the stores; whatever does not fit goes to {@code overflow}, if given. */
    public static void give(ItemStack s, List<IItemHandler> stores, Consumer<ItemStack> overflow) {
        ItemStack left = s;
        for (IItemHandler h : stores) {
            // The loop stops once everything is placed, so later stores are not touched.
            if (left.isEmpty()) return;
            left = ItemHandlerHelper.insertItemStacked(h, left, false);
        }
        if (!left.isEmpty() && overflow != null) overflow.accept(left);
    }

    /** Dismantling a vehicle gives back half the steel of its room-built parts. */
    static List<ItemStack> salvage(VehicleBlueprint b) {
        List<ItemStack> out = new ArrayList<>();
        for (VehicleBlueprint.Entry e : b.parts()) {
            PartPlan plan = Plans.of(e.design());
            if (!plan.roomBuilt()) {
                // Parts not built in the room come back whole.
                out.add(Workpieces.part(e.design()));
                continue;
            }
            Map<Alloy, Double> kg = new EnumMap<>(Alloy.class);
            // Half of each finished mass is returned. Workpiece mass counts once per piece.
            for (StructureWork w : plan.structure()) kg.merge(w.alloy(), 0.5 * w.finishedKg(), Double::sum);
            for (Workpiece w : plan.workpieces()) kg.merge(w.alloy(), 0.5 * w.finishedKg() * w.count(), Double::sum);
            kg.forEach((a, v) -> {
                // Flooring drops any fraction of a bit. With 1 kg per bit, 130.4 kg gives 130
                // bits, handed out as stacks of 64, 64 and 2.
                for (int bits = (int) Math.floor(v / (HdfvConfig.kgPerIngot() / 10.0)); bits > 0;) {
                    int n = Math.min(bits, 64);
                    out.add(Stock.bits(a, n));
                    bits -= n;
                }
            });
        }
        return out;
    }

    /** A fresh workpiece stack for a part, sized to the piece count up to the stack limit. */
    public static ItemStack workpieceOf(PartDesign d, Workpiece w) {
        ItemStack s = Workpieces.start(d, w, w.route().size());
        // A piece count above the stack limit is cut to one full stack.
        s.setCount(Math.min(w.count(), s.getMaxStackSize()));
        return s;
    }
}
