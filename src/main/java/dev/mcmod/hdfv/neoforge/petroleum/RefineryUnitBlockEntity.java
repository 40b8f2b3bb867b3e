/*
 * Runs one refinery block in one of two modes, fixed when it is built: the distillation column, or
 * a process unit whose chemistry comes from the reactor in its matched structure. Each server work
 * tick takes the current yield from conversion(). It sizes a batch from capacity, available feed,
 * free outlet room and the power granted, then drains feed, fills outlets and the item buffer, and
 * carries leftover fractions in the owed map. outletPlan and routes use the position order from
 * outlets(), so work, view and player routing all refer to the same outlets. Settings arrive
 * through set(), which checks their ranges, and save and load round-trip every setting, tank and
 * remainder.
 */
package dev.mcmod.hdfv.neoforge.petroleum;

import dev.mcmod.aerocore.api.acoustics.ProcessNoise;
import dev.mcmod.aerocore.api.petroleum.CrudeAssay;
import dev.mcmod.aerocore.api.petroleum.Distillation;
import dev.mcmod.hdfv.fluid.HdfvFluids;
import dev.mcmod.hdfv.fluid.HydrogenStorage;
import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.neoforge.fluid.HdfvFluidRegistry;
import dev.mcmod.hdfv.neoforge.multiblock.ControllerBlockEntity;
import dev.mcmod.hdfv.neoforge.tutorial.Milestones;
import dev.mcmod.hdfv.petroleum.Refining;
import dev.mcmod.hdfv.sound.MachineSound;
import dev.mcmod.hdfv.structure.Pattern;
import dev.mcmod.hdfv.structure.Structures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.RangedWrapper;

/**
 * A refinery unit: either the distillation column, which splits crude by boiling point, or a process unit, which runs the
 * chemistry of its reactor. Feed is drawn from two tanks, products leave through the unit's outlets (items go to a small
 * buffer), and the unit stalls when it lacks feed, power, an outlet for a product or room in its outlets.
 */
public class RefineryUnitBlockEntity extends ControllerBlockEntity implements Configurable {

    /** Capacity of each feed tank in litres. */
    public static final int FEED_LITRES = 4000;
    /**
     * Column diameter and the liquid and vapour densities passed to Distillation.capacityKgPerS;
     * changing any of them rescales the feed rate of every column.
     */
    public static final double COLUMN_DIAMETER_M = 1.0;
    public static final double VAPOUR_DENSITY = 4.3;
    public static final double LIQUID_DENSITY = 700.0;

    /**
     * Result of the last work tick, shown by state(), status() and view(); every exit from work
     * sets exactly one of these.
     */
    public enum State {
        NOT_FORMED, BAD_REACTOR, NO_FEED, NO_POWER, OUTLETS_FULL, RUNNING, STOPPED, NO_ROUTE
    }

    /**
     * Builds the column variant; the true flag selects the column pattern and makes accepts() take
     * crude only.
     */
    public static RefineryUnitBlockEntity column(BlockPos pos, BlockState s) {
        return new RefineryUnitBlockEntity(HdfvRefinery.COLUMN_ENTITY.get(), pos, s, true);
    }

    /**
     * Builds the process variant, whose feeds and yields depend on the reactor found in the
     * matched structure.
     */
    public static RefineryUnitBlockEntity unit(BlockPos pos, BlockState s) {
        return new RefineryUnitBlockEntity(HdfvRefinery.UNIT_ENTITY.get(), pos, s, false);
    }

    /**
     * Fixed per instance; nearly every method branches on it to choose between column and reactor
     * behaviour.
     */
    private final boolean column;
    /** Two feed tanks; each holds one fluid the unit accepts. */
    final FluidTank[] feeds = { tank(), tank() };
    /**
     * Four-slot buffer for solid products; work fills it, and outputHandler exposes it to
     * automation as extract-only.
     */
    private final ItemStackHandler output = new ItemStackHandler(4) {
        @Override protected void onContentsChanged(int slot) { setChanged(); }
    };
    /** Remainders carried between ticks: litres per fluid product, kg per item product, and "feed:" litres per drained feed. */
    private final Map<String, Double> owed = new HashMap<>();
    /**
     * Index into Refining.POLYMERS; load stores it unwrapped, but conversion applies floorMod
     * again, so any stored value still selects a valid polymer.
     */
    private int polymer;
    /**
     * Cleared through set("running", 0); while false, work reports STOPPED and consumes nothing.
     */
    private boolean running = true;
    /** Lets players bypass the vacuum column. */
    private boolean vacuumOn = true;
    /** Throughput fraction, 0.2 to 1. */
    private double throughput = 1.0;
    /**
     * End boiling points of the three middle cuts, starting at the nominal values; set and load
     * change them only after Refining.Cuts accepts the whole new triple.
     */
    private double naphthaCut = Refining.Cuts.NOMINAL.naphthaEndC(), keroseneCut = Refining.Cuts.NOMINAL.keroseneEndC(),
            dieselCut = Refining.Cuts.NOMINAL.dieselEndC();
    /**
     * FCC riser temperature and reformer octane target; set limits them to the bounds in range(),
     * and load clamps them to the same bounds.
     */
    private double riserC = 530;
    private double octane = 98;
    /** Cracker coil temperature in C. */
    private double coilC = 835;
    /** Route per internal outlet: null auto (product order), "" nothing, else the product name. */
    private final String[] routing = new String[8];
    /**
     * Starts as NOT_FORMED until the first work tick runs.
     */
    private State state = State.NOT_FORMED;
    /**
     * Running totals in kg that only work increases and save persists; burntKg adds each batch's
     * kg times the yield's burnt fraction.
     */
    double feedKg, productKg, burntKg;

    protected RefineryUnitBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState s, boolean column) {
        // The column flag picks the multiblock pattern handed to the controller base.
        super(type, pos, s, column ? Structures.DISTILLATION_COLUMN : Structures.PROCESS, 200_000);
        this.column = column;
    }

    /**
     * The tank filter calls accepts() every time a fill is checked, so for a process unit the
     * fluids it accepts change when the matched reactor changes.
     */
    private FluidTank tank() {
        return new FluidTank(FEED_LITRES, f -> accepts(HdfvFluidRegistry.id(f.getFluid()))) {
            @Override protected void onContentsChanged() { setChanged(); }
        };
    }

    public State state() {
        return state;
    }

    /**
     * floorMod wraps any index, so -1 selects the last polymer and an index equal to the list size
     * selects the first.
     */
    public void setPolymer(int index) {
        polymer = Math.floorMod(index, Refining.POLYMERS.size());
        setChanged();
    }

    public ItemStackHandler output() {
        return output;
    }

    public double feedKg() {
        return feedKg;
    }

    public double productKg() {
        return productKg;
    }

    public double burntKg() {
        return burntKg;
    }

    /** Mass of product still owed to outlets or the item buffer, excluding feed remainders. */
    double owedKg() {
        // Fluid remainders are litres and are converted to kg with density(); item remainders are
        // already kg. Example: 500 L owed of a fluid at 800 kg/m^3 adds 400 kg.
        double kg = 0;
        for (var e : owed.entrySet()) {
            if (e.getKey().startsWith("feed:")) continue;
            kg += Refining.item(e.getKey()) ? e.getValue()
                    : e.getValue() * density(e.getKey()) / 1000D;
        }
        return kg;
    }

    boolean accepts(String fluid) {
        // A process unit takes a fluid if any yield of its current reactor lists it as a feed, and
        // takes nothing when no reactor matches.
        if (column) return fluid.equals("crude_oil") || fluid.equals("heavy_crude_oil");
        String reactor = reactor();
        if (reactor == null) return false;
        for (var y : yields(reactor)) if (y.feeds().containsKey(fluid)) return true;
        return false;
    }

    String reactor() {
        // Null for the column and for an unformed structure; otherwise it is the reactor kind that
        // Structures reads from the match.
        return column || multiblock.match() == null ? null : Structures.reactor(multiblock.match());
    }

    static List<Refining.Yield> yields(String reactor) {
        // An unknown reactor kind gives an empty list, which makes accepts() false and
        // conversion() null.
        return switch (reactor) {
            case "cracking_furnace" -> List.of(Refining.NAPHTHA_CRACKER, Refining.LPG_CRACKER);
            case "reformer_reactor" -> List.of(Refining.REFORMER, Refining.METHANOL);
            case "fcc_reactor" -> List.of(Refining.FCC);
            case "lube_extractor" -> List.of(Refining.LUBE);
            case "polymer_reactor" -> Refining.POLYMERS;
            default -> List.of();
        };
    }

    private double litres(String fluid) {
        double l = 0;
        // Adds up both tanks, so one fluid held in both counts as a single feed stock.
        for (FluidTank t : feeds) if (!t.isEmpty() && HdfvFluidRegistry.id(t.getFluid().getFluid()).equals(fluid)) l += t.getFluidAmount();
        return l;
    }

    boolean vacuum() {
        // Vacuum distillation needs both the player's switch and a vacuum_column part in the
        // matched structure.
        return vacuumOn && multiblock.match() != null && multiblock.match().has("vacuum_column");
    }

    public Refining.Cuts cuts() {
        return new Refining.Cuts(naphthaCut, keroseneCut, dieselCut);
    }

    /** The yield re-run at the unit's set conditions (riser temperature, target octane, coil temperature). */
    private Refining.Yield atConditions(Refining.Yield y) {
        if (y == Refining.FCC) return Refining.fcc(riserC);
        if (y == Refining.REFORMER) return Refining.reformer(octane);
        if (y == Refining.NAPHTHA_CRACKER) return Refining.cracker("naphtha", coilC);
        if (y == Refining.LPG_CRACKER) return Refining.cracker("lpg", coilC);
        return y;
    }

    /** The chemistry this unit would run right now, for the outlet hints and throughput. */
    public Refining.Yield conversion() {
        // The column distills whichever crude is in the first non-empty tank. A polymer reactor
        // follows the selected polymer. Any other reactor runs the first yield, in yields() order,
        // that has some feed present, and falls back to its first yield so the hints still show
        // while the tanks are empty.
        if (column) {
            for (FluidTank t : feeds) if (!t.isEmpty())
                return Refining.distillation(HdfvFluidRegistry.id(t.getFluid().getFluid()), vacuum(), cuts());
            return null;
        }
        String reactor = reactor();
        if (reactor == null) return null;
        if (reactor.equals("polymer_reactor"))
            return Refining.POLYMERS.get(Math.floorMod(polymer, Refining.POLYMERS.size()));
        for (var y : yields(reactor)) for (String f : y.feeds().keySet()) if (litres(f) > 0) return atConditions(y);
        return yields(reactor).isEmpty() ? null : atConditions(yields(reactor).get(0));
    }

    /** Feed draw capacity in kg/s at the set throughput. The column's depends on the loading: heavy crude boils less per kg. */
    double capacityKgPerS() {
        // Example: at throughput 0.5, with a crude that boils 0.6 of its mass below the flash
        // point, capacity is half the hull rate divided by 0.6. The 0.3 floor keeps a crude that
        // barely boils from raising capacity by more than about 3.3 times.
        if (column) {
            Refining.Yield y = conversion();
            var a = y != null && y.feeds().containsKey("heavy_crude_oil") ? CrudeAssay.HEAVY_SOUR : CrudeAssay.LIGHT_SWEET;
            // Capacity is feed in; a heavier crude boils off less per kg, so the same hull boils fewer kg/s of the barrel.
            return throughput * Distillation.capacityKgPerS(COLUMN_DIAMETER_M, LIQUID_DENSITY, VAPOUR_DENSITY)
                    / Math.max(0.3, a.massBoiledBelow(cuts().flashC()));
        }
        String reactor = reactor();
        // Process units use a fixed rate per reactor kind, scaled by throughput; without a reactor
        // the rate is 0 and work later reports NO_FEED.
        double units = reactor == null ? 0 : switch (reactor) {
            case "fcc_reactor", "reformer_reactor" -> 2;
            case "polymer_reactor" -> 0.5;
            default -> 1;
        };
        return units * throughput;
    }

    /** The unit's outlets, in the pattern's cell order (every reader and the snapshot share it). */
    List<UnitOutletBlockEntity> outlets() {
        List<UnitOutletBlockEntity> out = new ArrayList<>();
        var m = multiblock.match();
        // Returns an empty list when the structure is unformed or the level is not set, so plans
        // and routes come out empty.
        if (m == null || level == null) return out;
        for (Pattern.Cell c : m.cells()) {
            if (!"unit_outlet".equals(c.kind())) continue;
            // Cells whose block entity is missing or of another type are skipped, so the list can
            // be shorter than the number of outlet cells in the pattern.
            if (level.getBlockEntity(new BlockPos(c.x(), c.y(), c.z())) instanceof UnitOutletBlockEntity o) out.add(o);
        }
        return out;
    }

    /** Maps each planned product to the outlet at its position. */
    Map<String, UnitOutletBlockEntity> routes(Refining.Yield y, List<UnitOutletBlockEntity> outlets) {
        // The plan has one entry per found outlet, so index i always has an outlet. Positions
        // marked "" are left out, which means an unplanned fluid product has no key and work
        // reports NO_ROUTE.
        List<String> plan = outletPlan(y, outlets.size());
        Map<String, UnitOutletBlockEntity> r = new HashMap<>();
        for (int i = 0; i < plan.size(); i++) if (!plan.get(i).isEmpty()) r.put(plan.get(i), outlets.get(i));
        return r;
    }

    /** What each outlet position will carry: "" is nothing, automatic names come in product order. */
    List<String> outletPlan(Refining.Yield y, int size) {
        List<String> plan = new ArrayList<>();
        for (int i = 0; i < size; i++) plan.add("");
        if (column) {
            List<String> names = Refining.distillationOutlets(vacuum());
            for (int i = 0; i < names.size() && i < size; i++) plan.set(i, names.get(i));
        } else if (y != null) {
            int at = 0;
            // Automatic names skip items and ROUTED_ONLY gases, which only a player route can
            // place. They follow sorted key order, and products beyond the outlet count get no
            // position.
            for (String p : new TreeMap<>(y.products()).keySet())
                if (!Refining.item(p) && !Refining.ROUTED_ONLY.contains(p) && at < size) plan.set(at++, p);
        }
        // The player's positions override: a routed position takes its product and frees the auto-sorted one.
        for (int i = 0; i < size && i < routing.length; i++) {
            if (routing[i] == null) continue;
            if (!routing[i].isEmpty()) for (int j = 0; j < size; j++) if (plan.get(j).equals(routing[i])) plan.set(j, "");
            plan.set(i, routing[i]);
        }
        return plan;
    }

    /** Destinations the player may pick: every fluid product of any yield this unit can run. */
    List<String> routable() {
        // The TreeSet sorts and removes duplicates, so the indices that set("route.N") uses stay
        // stable for a given unit kind and reactor.
        TreeSet<String> out = new TreeSet<>();
        List<Refining.Yield> all = new ArrayList<>();
        if (column) {
            // The column lists products from every crude and vacuum combination, so the
            // destinations do not depend on which crude is loaded now.
            for (String crude : List.of("crude_oil", "heavy_crude_oil"))
                for (boolean v : new boolean[] { false, true }) all.add(Refining.distillation(crude, v));
        } else if (reactor() != null) all.addAll(yields(reactor()));
        for (var y : all) for (String p : y.products().keySet())
            if (!Refining.item(p)) out.add(p);
        return new ArrayList<>(out);
    }

    /** kg/m^3; unknown fluids fall back to water density. */
    static double density(String fluid) {
        // Fluids that HdfvFluids does not know are treated as 1000 kg/m^3.
        var spec = HdfvFluids.of(fluid);
        return spec == null ? 1000 : spec.densityKgPerM3();
    }

    @Override
    protected MachineSound.Hum hum() {
        // Silent unless running; the level passed in uses the last power reading, with a floor of
        // 30_000.
        if (state != State.RUNNING) return null;
        return MachineSound.plant(column ? ProcessNoise.Process.BURNER : ProcessNoise.Process.COMPRESSOR,
                Math.max(lastW, 30_000), 0.8, true);
    }

    @Override
    protected void work(ServerLevel level, boolean formed) {
        // Reset before any early return, so a tick that stalls shows no power use.
        lastW = 0;
        if (!formed) {
            state = State.NOT_FORMED;
            return;
        }
        Refining.Yield y = conversion();
        // Checked after formation and before the running flag, so a wrong reactor shows even while
        // the unit is stopped.
        if (!column && reactor() == null) {
            state = State.BAD_REACTOR;
            return;
        }
        if (!running) {
            state = State.STOPPED;
            return;
        }
        if (y == null) {
            state = State.NO_FEED;
            return;
        }
        // kg is the reaction mass for this tick: capacity times seconds, then cut by each feed's
        // stock divided by its fraction. Example: 400 L of a 750 kg/m^3 feed at fraction 1.5
        // allows 300 / 1.5 = 200 kg.
        double dt = HdfvConfig.workSecondsPerTick();
        double kg = capacityKgPerS() * dt;
        for (var f : y.feeds().entrySet()) kg = Math.min(kg, litres(f.getKey()) * density(f.getKey()) / 1000D / f.getValue());
        // The negated comparison also treats NaN as no feed.
        if (!(kg > 1e-6)) {
            state = State.NO_FEED;
            return;
        }
        var outlets = outlets();
        var routes = routes(y, outlets);
        // Routed-only gases are compressed into storage when an outlet takes them, otherwise flared.
        for (String h : Refining.ROUTED_ONLY) if (y.products().containsKey(h))
            y = routes.containsKey(h) ? y.compressing(h, HydrogenStorage.COMPRESSION_J_PER_KG) : y.flaring(h);
        // Any fluid product without an outlet stops the whole unit, even if other products have
        // room.
        for (var p : y.products().entrySet()) {
            if (Refining.item(p.getKey())) continue; // stockpiles in the buffer, never blocks the unit
            var o = routes.get(p.getKey());
            if (o == null) {
                state = State.NO_ROUTE;
                return; // a fluid product has no outlet
            }
            // Whole litres still owed are reserved first. Example: room 100 L with 2.3 L owed
            // leaves 97 L for new product.
            double room = o.room(new FluidStack(HdfvFluidRegistry.fluid(p.getKey()), 1))
                    - Math.ceil(owed.getOrDefault(p.getKey(), 0D));
            // Turns the free litres into kg of product and then into reaction kg using the product
            // fraction; the tightest outlet sets the batch size.
            kg = Math.min(kg, Math.max(0, room) * density(p.getKey()) / 1000D / p.getValue());
        }
        if (!(kg > 1e-6)) {
            state = State.OUTLETS_FULL; // product outlets full: back the unit up
            return;
        }
        // Asks for the batch's power in J/s; the share returned scales the batch, and zero stalls
        // it before any feed is taken.
        double share = draw(y.gridJPerKg() * kg / dt);
        if (share <= 0) {
            state = State.NO_POWER;
            return;
        }
        kg *= share; // brownout slows the reactor rather than dropping batches
        // Feed is drained only after power is granted, so a tick that stalls consumes nothing.
        for (var f : y.feeds().entrySet()) drain(f.getKey(), kg * f.getValue() * 1000D / density(f.getKey()));
        double made = 0;
        for (var p : y.products().entrySet()) {
            double pkg = kg * p.getValue();
            made += pkg;
            if (Refining.item(p.getKey())) { // solids come out whole: stockpile kg, eject items in the item's own mass
                double have = owed.getOrDefault(p.getKey(), 0D) + pkg;
                double each = Refining.ITEM_KG.get(p.getKey());
                // Example: 30 kg owed plus 25 kg made, with 20 kg items, ejects two items and
                // keeps 15 kg. The 1e-9 slack stops rounding from leaving a mass just short of one
                // item.
                while (have >= each - 1e-9) {
                    ItemStack left = new ItemStack(HdfvRefinery.product(p.getKey()));
                    for (int i = 0; i < output.getSlots() && !left.isEmpty(); i++) left = output.insertItem(i, left, false);
                    if (!left.isEmpty()) break; // buffer full: hold the rest as kg
                    have -= each;
                }
                owed.put(p.getKey(), have);
                continue;
            }
            // The carried fraction is added back, and only whole litres are offered. The part not
            // sent, including litres the outlet refused, stays owed for later ticks. routes.get
            // cannot be null here, because the loop above stops the tick for any fluid without a
            // route.
            double litres = pkg * 1000D / density(p.getKey()) + owed.getOrDefault(p.getKey(), 0D);
            int whole = (int) Math.floor(litres);
            int put = whole > 0 ? routes.get(p.getKey()).put(
                    new FluidStack(HdfvFluidRegistry.fluid(p.getKey()), whole)) : 0;
            owed.put(p.getKey(), litres - put);
        }
        // Totals grow only on ticks that reach RUNNING.
        feedKg += kg;
        productKg += made;
        burntKg += kg * y.burnt();
        state = State.RUNNING;
        setChanged();
        // The milestone check runs at most once per 100 game ticks, and only while something is
        // being produced.
        if (made > 0 && level instanceof ServerLevel server && server.getGameTime() % 100 == 0)
            Milestones.near(server, worldPosition, 16, "refined");
    }

    /** Draw whole feed litres across the tanks for the kg the chemistry consumed; fractions carry so small feeds never stall. */
    private void drain(String fluid, double litres) {
        // Example: asking for 2.4 L with 0.7 L owed gives want 3.1, so 3 L are drained and 0.1 L
        // is carried to the next tick.
        String key = "feed:" + fluid; // distinct from same-named product kg
        double want = litres + owed.getOrDefault(key, 0D);
        int whole = (int) Math.floor(want);
        int got = 0;
        for (FluidTank t : feeds) {
            // Tanks are drained in order. If they hold less than the whole amount, the shortfall
            // stays owed and adds to the next tick's draw.
            if (got >= whole || t.isEmpty() || !HdfvFluidRegistry.id(t.getFluid().getFluid()).equals(fluid)) continue;
            got += t.drain(whole - got, IFluidHandler.FluidAction.EXECUTE).getAmount();
        }
        owed.put(key, want - got);
    }

    public IFluidHandler feedHandler() {
        return new IFluidHandler() {
            // The pipe sees both tanks and their capacities, but fill decides the tank itself
            // rather than using the index.
            public int getTanks() { return feeds.length; }
            public FluidStack getFluidInTank(int i) { return feeds[i].getFluid(); }
            public int getTankCapacity(int i) { return FEED_LITRES; }
            public boolean isFluidValid(int i, FluidStack s) { return feeds[i].isFluidValid(s); }
            public int fill(FluidStack s, FluidAction a) {
                // Fluid goes first to the tank that already holds it, so one fluid does not take
                // both tanks while a second feed is waiting; a new fluid then takes the first
                // empty tank that accepts it.
                for (FluidTank t : feeds) if (!t.isEmpty() && FluidStack.isSameFluidSameComponents(t.getFluid(), s)) return t.fill(s, a);
                for (FluidTank t : feeds) if (t.isEmpty() && t.isFluidValid(s)) return t.fill(s, a);
                return 0; // third fluid while two are loaded stays out in the pipe
            }
            public FluidStack drain(FluidStack s, FluidAction a) { return FluidStack.EMPTY; } // the feed is fill-only
            public FluidStack drain(int n, FluidAction a) { return FluidStack.EMPTY; }
        };
    }

    /** Extract-only view of the item buffer. */
    public IItemHandler outputHandler() {
        // Inserts return the stack unchanged, so pipes and hoppers cannot push items into the
        // product buffer.
        return new RangedWrapper(output, 0, output.getSlots()) {
            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                return stack;
            }
        };
    }

    private static double[] range(String key) {
        // Inclusive bounds for the numeric settings. Load clamps riser, octane, coil and
        // throughput to the same numbers with its own literals, and checks the cuts only through
        // Refining.Cuts.
        return switch (key) {
            case "throughput" -> new double[] { 0.2, 1.0 };
            case "naphtha" -> new double[] { 150, 200 };
            case "kerosene" -> new double[] { 220, 270 };
            case "diesel" -> new double[] { 320, 380 };
            case "riser" -> new double[] { 480, 560 };
            case "octane" -> new double[] { 95, 104 };
            case "coil" -> new double[] { 800, 860 };
            default -> null;
        };
    }

    @Override
    public PetroleumMenu.Kind kind() { return column ? PetroleumMenu.Kind.COLUMN : PetroleumMenu.Kind.UNIT; }

    @Override
    public IItemHandler menuItems() { return output; } // slots 0-3

    @Override
    public Component set(String key, double value) {
        if (key.equals("running")) {
            running = value > 0.5;
            setChanged();
            return null;
        }
        if (key.equals("vacuum")) {
            vacuumOn = value > 0.5;
            setChanged();
            return null;
        }
        if (key.equals("polymer")) {
            if (!"polymer_reactor".equals(reactor())) return Component.translatable("hdfv.gui.no_setting");
            polymer = Math.floorMod((int) value, Refining.POLYMERS.size());
            setChanged();
            return null;
        }
        // Example: the value -2 returns the outlet to automatic, -1 leaves it empty, and 3 routes
        // it to the fourth name in routable().
        if (key.startsWith("route.")) { // value -2 = auto, -1 = nothing, else an index into routable()
            int i;
            try { i = Integer.parseInt(key.substring(6)); }
            catch (NumberFormatException e) { return Component.translatable("hdfv.gui.no_setting"); }
            if (i < 0 || i >= routing.length) return Component.translatable("hdfv.gui.no_setting");
            var names = routable();
            int v = (int) value;
            if (v == -2) routing[i] = null;
            else if (v == -1) routing[i] = "";
            else if (v < 0 || v >= names.size()) return Configurable.outOfRange("route", -2, names.size() - 1);
            else routing[i] = names.get(v);
            setChanged();
            return null;
        }
        double[] r = range(key);
        if (r == null) return Component.translatable("hdfv.gui.no_setting");
        // The 1e-9 slack accepts values that float rounding puts just past a bound, and NaN fails
        // the test.
        if (!(value >= r[0] - 1e-9 && value <= r[1] + 1e-9)) return Configurable.outOfRange(key, r[0], r[1]);
        switch (key) {
            case "throughput" -> throughput = value;
            case "naphtha", "kerosene", "diesel" -> {
                double n = key.equals("naphtha") ? value : naphthaCut;
                double k = key.equals("kerosene") ? value : keroseneCut;
                double d = key.equals("diesel") ? value : dieselCut;
                // If the constructor throws, none of the three cut fields has been changed yet.
                new Refining.Cuts(n, k, d); // validates the cut ordering before anything is applied
                naphthaCut = n;
                keroseneCut = k;
                dieselCut = d;
            }
            case "riser" -> riserC = value;
            case "octane" -> octane = value;
            case "coil" -> coilC = value;
            default -> { }
        }
        setChanged();
        return null;
    }

    @Override
    public CompoundTag view() {
        // Snapshot for the menu. It recomputes conversion, outlets and plan, so it matches what
        // the next work tick would use.
        CompoundTag t = new CompoundTag();
        t.putString("State", state.name().toLowerCase(Locale.ROOT));
        t.putBoolean("Running", running);
        t.putDouble("Throughput", throughput);
        t.putString("Reactor", column ? "" : String.valueOf(reactor()));
        t.putBoolean("HasVacuum", column && multiblock.match() != null
                && multiblock.match().has("vacuum_column"));
        t.putBoolean("VacuumOn", vacuumOn);
        t.putDouble("Naphtha", naphthaCut);
        t.putDouble("Kerosene", keroseneCut);
        t.putDouble("Diesel", dieselCut);
        t.putDouble("Riser", riserC);
        t.putDouble("Octane", octane);
        t.putDouble("Coil", coilC);
        t.putInt("Polymer", polymer);
        Refining.Yield y = conversion();
        if (y != null) {
            t.putString("Unit", y.name()); // the yield's name, translated on the client
            CompoundTag yields = new CompoundTag();
            y.products().forEach(yields::putDouble);
            t.put("Yields", yields);
            t.putDouble("Burnt", y.burnt());
        }
        ListTag feedList = new ListTag();
        for (FluidTank f : feeds) {
            CompoundTag c = new CompoundTag();
            c.putString("Fluid", f.isEmpty() ? "" : HdfvFluidRegistry.id(f.getFluid().getFluid()));
            c.putInt("Litres", f.getFluidAmount());
            feedList.add(c);
        }
        t.put("Feeds", feedList);
        // One entry per outlet in position order, plus the full list of routable destinations.
        var outs = outlets();
        // Uses the same plan as work, even when y is null; Set marks the positions the player has
        // routed.
        var plan = outletPlan(y, outs.size());
        ListTag outList = new ListTag();
        for (int i = 0; i < outs.size(); i++) {
            CompoundTag c = new CompoundTag();
            FluidStack f = outs.get(i).fluid();
            c.putString("Route", plan.get(i));
            c.putBoolean("Set", i < routing.length && routing[i] != null);
            c.putString("Fluid", f.isEmpty() ? "" : HdfvFluidRegistry.id(f.getFluid()));
            c.putInt("Litres", f.getAmount());
            outList.add(c);
        }
        t.put("Outlets", outList);
        ListTag names = new ListTag();
        for (String n : routable()) names.add(StringTag.valueOf(n));
        t.put("Routable", names);
        t.putDouble("FeedKg", feedKg);
        t.putDouble("BurntKg", burntKg);
        t.putDouble("CapacityKgPerS", capacityKgPerS());
        t.putDouble("PowerW", lastW);
        return t;
    }

    @Override
    public boolean use(Player player, InteractionHand hand, ItemStack held) {
        // A fluid container meets the feed; an empty hand cycles the polymer.
        if (!held.isEmpty() && FluidUtil.getFluidHandler(held).isPresent())
            return FluidUtil.interactWithFluidHandler(player, hand, feedHandler());
        // An empty hand cycles the polymer only on a polymer reactor; any other case returns
        // false.
        if (held.isEmpty() && "polymer_reactor".equals(reactor())) {
            polymer = Math.floorMod(polymer + 1, Refining.POLYMERS.size());
            setChanged();
            return true;
        }
        return false;
    }

    @Override
    public List<ItemStack> drops() {
        List<ItemStack> out = new ArrayList<>();
        // Only the buffer's stacks drop; fluid in the tanks and owed remainders are not returned
        // as items.
        for (int i = 0; i < output.getSlots(); i++) if (!output.getStackInSlot(i).isEmpty()) out.add(output.getStackInSlot(i));
        return out;
    }

    @Override
    public Component status() {
        // Shows the state, the yield that would run now, and the total feed in whole kg.
        Refining.Yield y = conversion();
        Component what = y == null ? Component.literal("-") : Component.translatable("hdfv.refinery.unit." + y.name());
        return Component.translatable("hdfv.refinery.status",
                Component.translatable("hdfv.refinery.state." + state.name().toLowerCase(Locale.ROOT)), what,
                String.format(Locale.ROOT, "%.0f", feedKg));
    }

    @Override
    protected void save(CompoundTag tag, HolderLookup.Provider registries) {
        for (int i = 0; i < feeds.length; i++) {
            CompoundTag t = new CompoundTag();
            feeds[i].writeToNBT(registries, t);
            tag.put("Feed" + i, t);
        }
        tag.put("Output", output.serializeNBT(registries));
        CompoundTag o = new CompoundTag();
        // Feed remainders are stored under their "feed:" keys alongside product remainders, so
        // both survive a reload.
        owed.forEach(o::putDouble);
        tag.put("Owed", o);
        tag.putInt("Polymer", polymer);
        tag.putDouble("FeedKg", feedKg);
        tag.putDouble("ProductKg", productKg);
        tag.putDouble("BurntKg", burntKg);
        tag.putBoolean("Running", running);
        tag.putBoolean("VacuumOn", vacuumOn);
        tag.putDouble("Throughput", throughput);
        tag.putDouble("NaphthaCut", naphthaCut);
        tag.putDouble("KeroseneCut", keroseneCut);
        tag.putDouble("DieselCut", dieselCut);
        tag.putDouble("Riser", riserC);
        tag.putDouble("Octane", octane);
        tag.putDouble("Coil", coilC);
        CompoundTag r = new CompoundTag();
        for (int i = 0; i < routing.length; i++) if (routing[i] != null) r.putString(String.valueOf(i), routing[i]);
        tag.put("Routing", r);
    }

    @Override
    protected void load(CompoundTag tag, HolderLookup.Provider registries) {
        for (int i = 0; i < feeds.length; i++) feeds[i].readFromNBT(registries, tag.getCompound("Feed" + i));
        if (tag.contains("Output")) output.deserializeNBT(registries, tag.getCompound("Output"));
        CompoundTag o = tag.getCompound("Owed");
        // Cleared first, so remainders from before the load do not survive.
        owed.clear();
        for (String k : o.getAllKeys()) owed.put(k, o.getDouble(k));
        polymer = tag.getInt("Polymer");
        feedKg = tag.getDouble("FeedKg");
        productKg = tag.getDouble("ProductKg");
        burntKg = tag.getDouble("BurntKg");
        // Absent keys fall back to the defaults.
        running = !tag.contains("Running") || tag.getBoolean("Running");
        vacuumOn = !tag.contains("VacuumOn") || tag.getBoolean("VacuumOn");
        // Missing keys fall back to the field defaults, and stored values are clamped to the
        // ranges set() allows.
        throughput = tag.contains("Throughput") ? Math.clamp(tag.getDouble("Throughput"), 0.2, 1.0) : 1;
        // A stored triple that Refining.Cuts rejects is ignored, keeping the current cuts.
        if (tag.contains("NaphthaCut")) {
            try {
                Refining.Cuts c = new Refining.Cuts(tag.getDouble("NaphthaCut"), tag.getDouble("KeroseneCut"),
                        tag.getDouble("DieselCut"));
                naphthaCut = c.naphthaEndC();
                keroseneCut = c.keroseneEndC();
                dieselCut = c.dieselEndC();
            } catch (IllegalArgumentException ignored) { }
        }
        riserC = tag.contains("Riser") ? Math.clamp(tag.getDouble("Riser"), 480, 560) : 530;
        octane = tag.contains("Octane") ? Math.clamp(tag.getDouble("Octane"), 95, 104) : 98;
        coilC = tag.contains("Coil") ? Math.clamp(tag.getDouble("Coil"), 800, 860) : 835;
        // Missing positions reset to null, meaning automatic, so no route from before the load is
        // kept.
        CompoundTag r = tag.getCompound("Routing");
        for (int i = 0; i < routing.length; i++)
            routing[i] = r.contains(String.valueOf(i)) ? r.getString(String.valueOf(i)) : null;
    }
}
