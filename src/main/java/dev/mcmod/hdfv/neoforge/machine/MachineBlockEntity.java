package dev.mcmod.hdfv.neoforge.machine;

import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.hdfv.manufacture.Alloy;
import dev.mcmod.hdfv.manufacture.Chips;
import dev.mcmod.hdfv.manufacture.CncConfig;
import dev.mcmod.hdfv.manufacture.Consumable;
import dev.mcmod.hdfv.manufacture.Head;
import dev.mcmod.hdfv.manufacture.Machining;
import dev.mcmod.hdfv.manufacture.Operation;
import dev.mcmod.hdfv.manufacture.Pace;
import dev.mcmod.hdfv.manufacture.PartPlan;
import dev.mcmod.hdfv.manufacture.Plans;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.manufacture.ToolConfig;
import dev.mcmod.hdfv.manufacture.Wear;
import dev.mcmod.hdfv.manufacture.Workpiece;
import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.neoforge.machining.HdfvMachining;
import dev.mcmod.hdfv.neoforge.material.AssemblingRecipe;
import dev.mcmod.hdfv.neoforge.material.HdfvComponents;
import dev.mcmod.hdfv.neoforge.material.HdfvMaterials;
import dev.mcmod.hdfv.neoforge.material.Stock;
import dev.mcmod.hdfv.neoforge.multiblock.Multiblock;
import dev.mcmod.hdfv.neoforge.multiblock.Multiblocks;
import dev.mcmod.hdfv.neoforge.power.Buffer;
import dev.mcmod.hdfv.neoforge.power.EnergyNetworks;
import dev.mcmod.hdfv.neoforge.power.PowerBlockEntity;
import dev.mcmod.hdfv.neoforge.power.ShaftEnd;
import dev.mcmod.hdfv.neoforge.power.ShaftNetworks;
import dev.mcmod.hdfv.neoforge.power.SteamEngineBlockEntity;
import dev.mcmod.hdfv.neoforge.sound.SoundSync;
import dev.mcmod.hdfv.neoforge.villager.HdfvVillagers;
import dev.mcmod.hdfv.part.component.ComponentDesign;
import dev.mcmod.hdfv.power.PowerPlant;
import dev.mcmod.hdfv.power.ShaftLine;
import dev.mcmod.hdfv.sound.MachineSound;
import dev.mcmod.hdfv.structure.Pattern;
import dev.mcmod.hdfv.structure.Structures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * One machine: the inventory, the progress, and the rule for taking a workpiece from station to station — driven by {@link Plans}.
 *
 * Slot 0 is the drawing, 1..{@code inputs} the in-progress parts, then the outputs, then the consumables.
 */
public final class MachineBlockEntity extends BlockEntity implements MenuProvider, Multiblocks.Holder, ShaftEnd {

    /** What stopped the machine making progress this run. */
    public enum State {
        /** Not yet run. */
        IDLE,
        /** No drawing in slot 0. */
        NO_DRAWING,
        /** Something in slot 0 that is not a finished drawing. */
        BAD_DRAWING,
        /** Nothing on the drawing suits this station right now. */
        NO_JOB,
        /** A drawing is ready but no operator is at the machine. */
        NO_OPERATOR,
        /** Not enough stock of the workpiece's alloy in the inputs. */
        NO_MATERIAL,
        /** The next step can only be cut on the CNC. */
        CNC_ONLY,
        /** The output slots cannot take the result. */
        OUTPUT_FULL,
        /** Working. */
        WORKING,
        /** The part is built as a room, not at the bench. */
        ROOM_BUILT,
        /** Not every part made yet. */
        MISSING_PARTS,
        /** The structure is not formed. */
        NOT_FORMED,
        /** No power fed in — the job waits with its recorded work. */
        NO_POWER,
        /** The CNC's axes are too few for this cut. */
        NEEDS_AXES,
        /** The part is bigger than the machine's table. */
        TOO_BIG,
        /** The tool lacks an accessory this cut needs. */
        NEEDS_ACCESSORY,
        /** A consumable the job needs is missing. */
        NO_TOOL,
        /** The fitted head needs an electric drive. */
        NEEDS_ELECTRIC,
        /** Assembly: no recipe matches what is in the station. */
        NO_RECIPE
    }

    /** Slot 0: the drawing. */
    public static final int DRAWING = 0;

    /** First input slot. */
    public static final int FIRST_INPUT = 1;

    /** What the machine is. */
    public final Station station;

    /** Number of input slots. The assembly bench takes a whole room's worth of parts; an ordinary machine takes three. */
    public final int inputs;

    /** Number of output slots. */
    public final int outputs;

    /** Number of consumable slots, separate from the inputs. */
    public final int consumables;

    /** The inventory. */
    final SimpleContainer items;

    /** Progress of the current operation / assembly. */
    int progress;

    /** Ticks the current job needs (0 when idle). */
    int total;

    /** Index of the selected workpiece or recipe. */
    int selected;

    /** Hash of the last workpiece set up on this machine — changing it costs the setup again. */
    int lastKey = -1;

    /** Signature of the job in flight — a new one restarts the progress. */
    int lastJob;

    /** Why nothing is moving. */
    State state = State.NO_DRAWING;

    /** Players currently viewing this machine — its operators. */
    final Set<ServerPlayer> operators = new HashSet<>();

    /** Welder villagers standing within reach, counted as operators ({@link #operators()}). */
    int villagers;

    /** Operators beyond the players and villagers. */
    int extraOperators;

    /** Tick counter for the villager scan. */
    private int clock;

    /** What is playing — and the head behind it, scanned now and then ({@link dev.mcmod.hdfv.sound.MachineSound}). */
    private dev.mcmod.hdfv.manufacture.Process soundStep;

    private double soundWatts;
    private Head soundHead;
    private int soundClock;

    /** What the menu shows each tick. */
    final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            return switch (i) {
                // Container data travels in 16-bit pieces, so progress and total are split into
                // low and high halves. For example, 70000 is sent as 4464 and 1.
                case 0 -> progress & 0xFFFF;
                case 1 -> progress >>> 16;
                case 2 -> total & 0xFFFF;
                case 3 -> total >>> 16;
                case 4 -> state.ordinal();
                case 5 -> operators();
                case 6 -> selected;
                // Ordinals are shifted by one so that 0 can mean none.
                case 7 -> missing == null ? 0 : missing.ordinal() + 1;
                case 8 -> missingConsumable == null ? 0 : missingConsumable.ordinal() + 1;
                default -> {
                    var t = tool();
                    // The fitted head, 0 when there is none.
                    yield t == null || t.head() == null ? 0 : t.head().ordinal() + 1;
                }
            };
        }

        @Override
        public void set(int i, int v) {
        }

        @Override
        public int getCount() {
            return DATA;
        }
    };

    /** Fields synced to the menu. */
    public static final int DATA = 10;

    /** The machine's own energy buffer. */
    final Buffer energy;

    /** Work done on the current job, in full-rate ticks — a short power supply stretches the run instead of failing it. */
    double work;

    /** Fractional FE owed from earlier ticks. */
    private double owedFe;

    /** Heat banked from burnt fuel, joules — whole items fed in only as it empties. */
    private double fuelHeatJ;

    /** The rate the last tick got, 0..1. */
    private double lastRate;

    /** Shaft speed at the last settle. */
    private double lineRpm;

    /** Client side: whether the machine shows as working. */
    private boolean shownWorking;

    /** State last sent to the client ({@link #syncWorking}). */
    private boolean sentWorking;

    /** The structure around it — {@code null} for a machine without one. */
    final Multiblock multiblock;

    /** A waiting step that only the CNC can cut. */
    boolean tooFine;

    /** The CNC's axes are too few for the waiting cut. */
    boolean axesShort;

    /** The part is bigger than the machine's table. */
    boolean tooBig;

    /** The accessory a waiting cut wants and the machine is not wearing (the readout names it). */
    ToolConfig.Accessory missing;

    /** A machine sitting at {@code pos}. */
    public MachineBlockEntity(BlockPos pos, BlockState state) {
        super(HdfvMachines.MACHINE_ENTITY.get(), pos, state);
        this.station = ((MachineBlock) state.getBlock()).station;
        inputs = inputsOf(station);
        outputs = 2;
        consumables = consumablesOf(station);
        // Slot layout: drawing, inputs, two outputs, consumables. That makes 10 slots on the CNC,
        // 8 on the welding station and 21 on the assembly bench.
        items = new SimpleContainer(1 + inputs + outputs + consumables) {
            @Override
            public void setChanged() {
                // Forwarded so that every slot edit marks the block entity for saving.
                super.setChanged();
                MachineBlockEntity.this.setChanged();
            }
        };
        // The CNC has its own pattern; other stations may have none.
        var shape = station == Station.CNC ? Structures.CNC : Structures.machine(station);
        multiblock = shape == null ? null : new Multiblock(shape, pos);
        // The CNC sizes its buffer off the MILL_TURN_12 config.
        double rated = station == Station.CNC ? CncConfig.MILL_TURN_12.ratedW() : station.ratedW();
        // The buffer holds two ticks of the rated draw plus a margin of 10. At 50 FE a tick that
        // is 110 FE.
        energy = new Buffer((int) Math.ceil(2 * PowerBlockEntity.fePerTick(rated)) + 10, Integer.MAX_VALUE, 0, this::setChanged);
    }

    public IEnergyStorage energyHandler() {
        // Tool stations draw through their drive, not through this block.
        return needsPower(station) && !ToolConfig.STATIONS.contains(station) ? energy : null;
    }

    /** Whether {@code s} runs on power at all. */
    public static boolean needsPower(Station s) {
        return s != Station.ASSEMBLY_BENCH && s != Station.ASSEMBLY_ROOM;
    }

    /** Whether {@code s} is driven by a line shaft. */
    public static boolean shaftDriven(Station s) {
        return s == Station.LATHE || s == Station.MILLING_MACHINE || s == Station.PLANER
                || s == Station.BORING_MILL || s == Station.DRILL_PRESS || s == Station.FORGING_PRESS;
    }

    /** Whether {@code s} can burn fuel from its inputs. */
    public static boolean fuelFired(Station s) {
        return s == Station.FOUNDRY || s == Station.COMPOSITE_OVEN || s == Station.VULCANIZER;
    }

    /** Joules of fuel heat per joule of work. */
    static double fuelFactor(Station s) {
        return s == Station.FOUNDRY ? 2.6 : 2.0;
    }

    /** The machine's tool — every drive + head + cutter its formed structure carries, or {@code null} when it is not formed or the station is not one of {@link ToolConfig#STATIONS}. */
    public ToolConfig tool() {
        return multiblock != null && multiblock.formed() && ToolConfig.STATIONS.contains(station)
                ? Structures.toolConfig(station, multiblock.match()) : null;
    }

    /** The structure's drive block (level coords), or {@code null} when there is none. */
    public BlockPos drivePos() {
        if (multiblock == null || !multiblock.formed() || !ToolConfig.STATIONS.contains(station))
            return null;
        // The first cell marked 'D' is the drive.
        for (var c : multiblock.match().cells())
            if (c.symbol() == 'D') return new BlockPos(c.x(), c.y(), c.z());
        return null;
    }

    /** Whether the structure carries an electric drive. */
    public boolean electric() {
        return multiblock != null && multiblock.formed() && Structures.electric(multiblock.match());
    }

    /** The formed CNC's configuration, or {@code null}. */
    public CncConfig cnc() {
        return multiblock != null && multiblock.formed() ? Structures.cncConfig(multiblock.match()) : null;
    }

    /** Draws up to {@code watts} for this tick and returns the rate it actually gets, 0..1.
     *
     * A short supply slows the job rather than failing it. FE comes first; a shaft-driven machine makes up the rest from its line, and a fuel-fired one burns fuel at {@link #fuelFactor}.
     *
     * @param watts what the job needs this instant
     * @return the fraction gotten, 0..1 */
    double power(double watts) {
        // The negated test also catches NaN watts. Unpowered stations and zero-draw jobs always
        // run at full rate and ask nothing of the shaft.
        if (!needsPower(station) || !(watts > 0)) {
            shaftAskW = 0;
            return lastRate = 1.0;
        }
        double need = PowerBlockEntity.fePerTick(watts);
        boolean tool = ToolConfig.STATIONS.contains(station);
        var drive = tool ? drivePos() : null;
        // A tool station draws FE only through an electric drive.
        boolean fe = !tool || (drive != null && electric());
        // A tool station pulls network FE at its drive block, any other machine at its own block.
        if (level != null && fe) EnergyNetworks.pull(level, tool ? drive : worldPosition, energy);
        double owed = need + owedFe;
        double rate;
        if (!fe) rate = 0;
        else if (energy.getEnergyStored() >= Math.ceil(owed - 1e-9)) {
            int whole = (int) Math.floor(owed);
            energy.use(whole);
            owedFe = owed - whole;
            rate = 1.0;
        } else {
            int have = energy.getEnergyStored();
            energy.use(have);
            owedFe = 0;
            // On a short supply the buffer is emptied and the fraction owed is forgotten. The rate
            // is what was there over this tick's need, so 30 FE against a 60 FE need runs at 0.5.
            rate = have / need;
        }
        // Line demand, rated at the tool's or the station's power, at least 750 W.
        var cfg = tool ? tool() : null;
        double lineW = PowerPlant.lineDemandW(watts, Math.max(cfg != null ? cfg.powerW() : station.powerW, 750));
        // The shaft feeds the forging press, and tool stations whose drive is not electric.
        if ((station == Station.FORGING_PRESS || (tool && drive != null && !electric()))) {
            shaftAskW = lineW * (1 - rate);
            // The shaft's share comes from shaftGotW, written by the last settle(), so it lags one
            // line tick. It is capped so the rate never passes 1.
            rate += Math.max(0.0, Math.min(1.0 - rate, shaftGotW / lineW));
        } else shaftAskW = 0;
        if (rate < 1.0 && fuelFired(station)) {
            // Fuel covers only the share still missing. A foundry at 1000 W and rate 0.5, with one
            // work second per tick, needs 1000 × 1 × 2.6 × 0.5 = 1300 J. Items are burnt until the
            // bank holds that or the inputs run dry.
            double heat = watts * HdfvConfig.workSecondsPerTick() * fuelFactor(station) * (1.0 - rate);
            while (fuelHeatJ < heat && burnOne())
                ;
            double covered = Math.min(fuelHeatJ, heat);
            fuelHeatJ -= covered;
            // If the bank covers only part of the heat, the missing rate rises by the same
            // fraction. Half the heat lifts 0.5 to 0.75.
            rate += (1.0 - rate) * (heat > 0 ? covered / heat : 1.0);
        }
        return lastRate = Math.min(rate, 1.0);
    }

    /** Burns one fuel item from the inputs; false when there is none. */
    private boolean burnOne() {
        for (int i = FIRST_INPUT; i < FIRST_INPUT + inputs; i++) {
            var st = items.getItem(i);
            var f = st.isEmpty() ? null : SteamEngineBlockEntity.fuelOf(st);
            if (f != null) {
                st.shrink(1);
                fuelHeatJ += f.heatJ();
                setChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onShaft() {
        return station == Station.FORGING_PRESS;
    }

    @Override
    public ShaftLine.End lineEnd(double rpm) {
        // The line draw asked in power(), scaled by the shaft speed.
        return new ShaftLine.End(0, shaftAskW * PowerPlant.speedFactor(rpm), PowerPlant.MACHINE_INERTIA);
    }

    @Override
    public void settle(double rpm, double givenW, double gotW, double standLoadW) {
        lineRpm = rpm;
        shaftGotW = gotW;
    }

    /** Watts this machine asks of its shaft line ({@link #power}), and what {@link ShaftNetworks} gave it last. */
    private double shaftAskW, shaftGotW;

    /** Client side: whether the machine shows as working. */
    public boolean shownWorking() {
        // The client knows only this flag. getUpdateTag carries nothing else.
        return shownWorking;
    }

    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        var t = new net.minecraft.nbt.CompoundTag();
        t.putBoolean("working", state == State.WORKING);
        return t;
    }

    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        shownWorking = tag.getBoolean("working");
    }

    @Override
    public void onDataPacket(net.minecraft.network.Connection connection, net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket packet, net.minecraft.core.HolderLookup.Provider registries) {
        shownWorking = packet.getTag().getBoolean("working");
    }

    /** Sends the working flag to clients when it changes. */
    private void syncWorking() {
        boolean w = state == State.WORKING;
        // Only machines with a structure send the flag, and only when it flips.
        if (multiblock != null && w != sentWorking && level != null && !level.isClientSide) {
            sentWorking = w;
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** The CNC configuration of the structure at {@code origin}, or {@code null} when none is formed. */
    public static CncConfig cncAt(Level level, BlockPos origin) {
        var s = level.getBlockState(origin);
        // Facing is 0 when the block has no FACING property.
        int f = s.hasProperty(MachineBlock.FACING) ? s.getValue(MachineBlock.FACING).get2DDataValue() : 0;
        var m = Structures.CNC.matchAnyFacing(Multiblocks.world(level), origin.getX(), origin.getY(), origin.getZ(), f);
        return m == null ? null : Structures.cncConfig(m);
    }

    /** The formed structure of a machine at {@code origin}, in whatever direction it stands (the block's own facing), or {@code null} when it is not formed. */
    public static Pattern.Match machineAt(Level level, BlockPos origin, Station s) {
        var p = Structures.machine(s);
        if (p == null) return null;
        var bs = level.getBlockState(origin);
        int f = bs.hasProperty(MachineBlock.FACING) ? bs.getValue(MachineBlock.FACING).get2DDataValue() : 0;
        return p.matchAnyFacing(Multiblocks.world(level), origin.getX(), origin.getY(), origin.getZ(), f);
    }

    /** The run's speed the last tick, 0..1 — what the machine shows. */
    public double lastRate() {
        return lastRate;
    }

    /** Shaft speed at the last settle. */
    public double lineRpm() {
        return lineRpm;
    }

    /** The machine's energy buffer. */
    public Buffer energy() {
        return energy;
    }

    @Override
    public Multiblock multiblock() {
        return multiblock;
    }

    /** Whether the structure is standing (always true when the station has none). */
    public boolean formed() {
        return multiblock == null || multiblock.formed();
    }

    /** The items. */
    public SimpleContainer items() {
        return items;
    }

    /** The input slots as an assembling recipe input. */
    public AssemblingRecipe.Input recipeInput() {
        var st = new ArrayList<ItemStack>();
        for (int i = FIRST_INPUT; i < FIRST_INPUT + inputs; i++) st.add(items.getItem(i));
        return new AssemblingRecipe.Input(st);
    }

    /** Every assembly recipe that matches the inputs — most ingredients first, then by id. */
    public static List<RecipeHolder<AssemblingRecipe>> recipes(Level level, AssemblingRecipe.Input in) {
        // Sorted by total ingredient count descending, then by id. This puts the most specific
        // recipe first, and select and assembleRecipe index the same order.
        var out = new ArrayList<>(level.getRecipeManager().getRecipesFor(HdfvMaterials.ASSEMBLING.get(), in, level));
        // A stable order, so sync and run index the same list.
        out.sort(java.util.Comparator.comparingInt((RecipeHolder<AssemblingRecipe> r) ->
                -r.value().ingredients().stream().mapToInt(SizedIngredient::count).sum()).thenComparing(r -> r.id().toString()));
        return out;
    }

    /** Why the machine is or is not working. */
    public State state() {
        return state;
    }

    /** Progress. */
    public int progress() {
        return progress;
    }

    /** Runs the tick by hand, for tests. */
    public void tickForTest() {
        tick();
    }

    /** How many input slots a machine of {@code s} has. The assembly bench collects a whole room's set; everything else three. */
    public static int inputsOf(Station s) {
        return s == Station.ASSEMBLY_BENCH ? 18 : 3;
    }

    /** The first output slot. */
    public int firstOutput() {
        return FIRST_INPUT + inputs;
    }

    /** The consumable slots of a machine of {@code s}: four on the CNC, two on cutting stations and the welding station, none elsewhere. */
    public static int consumablesOf(Station s) {
        // Four consumable slots on the CNC, two on cutting stations and the welding station, none
        // elsewhere.
        return s == Station.CNC ? 4 : Arrays.asList(Station.CUTTING).contains(s) || s == Station.WELDING_STATION ? 2 : 0;
    }

    /** The first consumable slot. */
    public int firstConsumable() {
        return firstOutput() + outputs;
    }

    /** How many operators work this machine: players at it, welder villagers nearby ({@link #welders}) and extras. */
    public int operators() {
        return operators.size() + villagers + extraOperators;
    }

    /** The living, awake, grown welder villagers within three blocks of a welding station; 0 for any other station. */
    int welders() {
        if (station != Station.WELDING_STATION || level == null) return 0;
        var pro = HdfvVillagers.WELDER.get();
        return level.getEntitiesOfClass(Villager.class, new AABB(worldPosition).inflate(3),
                v -> v.isAlive() && !v.isSleeping() && !v.isBaby() && v.getVillagerData().getProfession() == pro).size();
    }

    /** An automation handle treating the parts as inputs, outputs and consumables. */
    public IItemHandler handler() {
        return new MachineItems(this);
    }

    /** The workpieces of a part that {@code station} could begin something on — the first operation doable there. */
    public static List<Workpiece> startable(Station station, PartPlan plan) {
        var out = new ArrayList<Workpiece>();
        for (var w : plan.workpieces()) {
            var first = w.route().isEmpty() ? null : w.route().get(0);
            if (first != null && doable(station, first)) out.add(w);
        }
        return out;
    }

    /** Where the drawing has work now.
     *
     * @param stations where the next step can be done
     * @param starting whether these are stations where unstarted work could begin */
    public record Next(Set<Station> stations, boolean starting) {
    }

    /** Where a part has work now.
     *
     * Parts of the drawing in the inputs point to the stations doing their next step, or to the assembly bench once all are finished. With none in hand, every station that could start a workpiece is listed.
     *
     * @param inputs every input slot of a machine at {@code here} */
    public static Next whereNext(Station here, PartPlan plan, String hash, List<ItemStack> inputs) {
        // A linked set keeps the stations in the order they were found.
        var next = new java.util.LinkedHashSet<Station>();
        boolean any = false, allDone = true;
        for (var s : inputs) {
            var data = Workpieces.data(s);
            if (data == null || !data.hash().equals(hash)) continue;
            any = true;
            if (data.finished()) continue;
            allDone = false;
            // current() rereads the step against the present plan before the route is indexed.
            var w = Workpieces.piece(plan, data.key());
            data = data.current(w);
            // Parts already past their last step add no station.
            if (w == null || data.step() >= w.route().size()) continue;
            addDoers(next, here, w.route().get(data.step()));
        }
        // Every part in hand finished: the assembly bench is next.
        if (any && allDone && here != Station.ASSEMBLY_BENCH) next.add(Station.ASSEMBLY_BENCH);
        if (!next.isEmpty()) return new Next(next, false);
        // Nothing in hand: wherever a workpiece could start.
        for (var w : plan.workpieces())
            if (!w.route().isEmpty()) addDoers(next, here, w.route().get(0));
        return new Next(next, true);
    }

    /** Adds every other station that can do {@code op}, the assembly room excepted. */
    private static void addDoers(java.util.Set<Station> out, Station here, Operation op) {
        // Every station except here and the assembly room.
        for (var s : Station.values())
            if (s != here && s != Station.ASSEMBLY_ROOM && doable(s, op)) out.add(s);
    }

    /** Whether {@code station} can do {@code op} at all — cutting by the cuts the station can make, anything else by its processes. */
    public static boolean doable(Station station, Operation op) {
        return op.process().cutting() ? station.can(op) : station.does(op.process());
    }

    /** Whether THIS machine can do {@code op} on {@code w} — the CNC by its configuration, a tooled machine by its tool, otherwise by the station ({@link #doable(Station, Operation)}). */
    boolean doable(Operation op, Workpiece w) {
        if (station == Station.CNC && op.process().cutting()) {
            var c = cnc();
            return c != null && c.can(op);
        }
        var t = tool();
        // A tooled machine needs the part to fit its table as well as the cut.
        if (t != null && op.process().cutting()) return t.fits(w) && t.can(op, w);
        return doable(station, op);
    }

    /** Whether a CNC could cut {@code op} but this CNC's configuration cannot. */
    boolean lacksAxes(Operation op) {
        // Only a CNC with a cut its station type allows but its built configuration lacks counts
        // as short of axes.
        if (station != Station.CNC || !op.process().cutting() || !Station.CNC.can(op)) return false;
        var c = cnc();
        return c == null || !c.can(op);
    }

    /** How many operations of {@code w}, from {@code from} on, this machine can do in a row. */
    int run(Workpiece w, int from) {
        int n = 0;
        while (from + n < w.route().size() && doable(w.route().get(from + n), w)) n++;
        return n;
    }

    /** The job for {@code n} steps of {@code w} from {@code from} — setup only for a fresh workpiece, slower with carbon tools. */
    Job job(int slot, Workpiece w, int from, int n) {
        var t = tool();
        Plans.Job pj = t != null ? Plans.jobOn(w, from, n, t)
                : Plans.job(w, from, n, station, station == Station.CNC ? cnc() : null);
        // Setup time and energy are added only when the workpiece differs from the last one
        // finished here. The carbon slowdown stretches only the piece time, not the setup.
        boolean fresh = w.key().hashCode() != lastKey;
        double slow = cutsWithTools(w, from, n) && toolMaterial() == Wear.Tool.CARBON
                ? Wear.timeFactor(Wear.Tool.CARBON) : 1.0;
        double seconds = pj.pieceS() * slow + (fresh ? pj.prepareS() : 0);
        double joules = pj.pieceJ() + (fresh ? pj.prepareJ() : 0);
        long ticks = Pace.ticks(seconds, HdfvConfig.ticksPerWorkHour());
        // The draw is the job's average power, joules over seconds. A zero-second job draws
        // nothing rather than dividing by zero.
        return new Job(slot, w, from, n, ticks, w.key().hashCode(), seconds > 0 ? joules / seconds : 0);
    }

    /** Whether any of the steps wears cutting tools. */
    boolean cutsWithTools(Workpiece w, int from, int n) {
        var t = tool();
        var h = t == null ? null : t.head();
        for (int i = from; i < from + n && i < w.route().size(); i++)
            if (Wear.consumable(w.route().get(i), station, h) == Consumable.CUTTING_TOOLS) return true;
        return false;
    }

    /** A job: the input slot (-1 for fresh stock), the workpiece, where on its route, how many steps, its ticks, its workpiece key and its draw in watts. */
    record Job(int slot, Workpiece piece, int from, int steps, long ticks, int key, double watts) {
    }

    /** Records why the tool refuses {@code op} on {@code w} ({@link #tooBig} / {@link #missing}); true when it does. */
    private boolean refuses(Workpiece w, Operation op) {
        var t = tool();
        // Refusals are recorded only for cutting steps this station does. Otherwise the other
        // reasons take over.
        if (t == null || !op.process().cutting() || !station.does(op.process())) return false;
        if (!t.fits(w)) {
            tooBig = true;
            return true;
        }
        var m = t.lacks(op, w);
        if (m != null) {
            missing = m;
            return true;
        }
        return false;
    }

    /** The next job on this station: a part in hand first, else the selected workpiece that can start here. */
    Job job(PartDesign d, PartPlan plan, String hash) {
        tooFine = axesShort = tooBig = false;
        missing = null;
        // Older workpiece data is brought up to the current plan first, so the step indexes below
        // agree with the routes.
        migrate(plan, hash);
        // Parts in hand first.
        for (int i = FIRST_INPUT; i < FIRST_INPUT + inputs; i++) {
            var data = Workpieces.data(items.getItem(i));
            if (data == null || !data.hash().equals(hash) || data.finished()) continue;
            var w = Workpieces.piece(plan, data.key());
            if (w != null) {
                // A job bundles every consecutive step this machine can do, starting from the
                // part's current step.
                int n = run(w, data.step());
                if (n > 0) return job(i, w, data.step(), n);
                var next = w.route().get(data.step());
                if (refuses(w, next)) continue;
                // A step only the CNC can cut, or one this CNC lacks the axes for.
                tooFine |= next.process().cutting() && station.does(next.process()) && Station.CNC.can(next) && station != Station.CNC;
                axesShort |= lacksAxes(next);
            }
        }
        // Any refusal among the parts in hand blocks starting new stock, so the display shows why
        // those parts are stuck.
        if (tooFine || axesShort || tooBig || missing != null) return null; // a reason on the display
        final List<Workpiece> start = new ArrayList<>();
        for (var w : startable(station, plan))
            if (!w.route().isEmpty()) {
                if (doable(w.route().get(0), w)) start.add(w);
                else refuses(w, w.route().get(0));
            }
        // With nothing startable, a refusal met while checking the first steps is shown instead of
        // NO_JOB.
        if (start.isEmpty() && (tooBig || missing != null)) return null; // a reason when there was nothing to start
        if (!start.isEmpty()) {
            // floorMod wraps a selection that is out of range or negative after the plan or the
            // inputs change.
            Workpiece w = start.get(Math.floorMod(selected, start.size()));
            return job(-1, w, 0, run(w, 0));
        }
        return null;
    }

    /** Setup ticks for {@code w}: none when it is the workpiece set up last. */
    long setup(Workpiece w) {
        if (w.key().hashCode() != lastKey) return Pace.ticks(station.setupS, HdfvConfig.ticksPerWorkHour());
        return 0;
    }

    /** Alloy {@code a}'s stock in the inputs, in kg. */
    double stockKg(Alloy a) {
        double kg = 0;
        for (int i = FIRST_INPUT; i < FIRST_INPUT + inputs; i++)
            if (Stock.alloy(items.getItem(i)) == a) kg += Stock.kg(items.getItem(i));
        return kg;
    }

    /** Takes {@code kg} of alloy {@code a} from the inputs — loose bits first, then whole stock broken into bits; false (nothing taken) when not enough. */
    boolean takeStock(Alloy a, double kg) {
        int bits = Pace.nuggets(kg, HdfvConfig.kgPerIngot());
        // Stock is checked against the demand rounded up to whole bits, a bit being a tenth of an
        // ingot's kg. Nothing is taken unless all of it is there.
        if (stockKg(a) < bits * HdfvConfig.kgPerIngot() / 10.0 - 1e-9) return false;
        for (int i = FIRST_INPUT; i < FIRST_INPUT + inputs && bits > 0; i++) {
            var s = items.getItem(i);
            if (s.is(HdfvMaterials.STOCK_BIT.get()) && Stock.alloy(s) == a) {
                int t = Math.min(bits, s.getCount());
                s.shrink(t);
                bits -= t;
            }
        }
        for (int i = FIRST_INPUT; i < FIRST_INPUT + inputs && bits > 0; i++) {
            var s = items.getItem(i);
            while (bits > 0 && s.is(HdfvMaterials.STOCK.get()) && Stock.alloy(s) == a && !s.isEmpty()) {
                s.shrink(1);
                // Each whole stock is worth 10 bits, and what this stock gives beyond the need
                // goes to the outputs. Needing 13 bits: the first stock leaves 3 still needed and
                // returns none; the second returns 7.
                int left = 10 - bits;
                bits = Math.max(bits - 10, 0);
                if (left > 0) put(Stock.bits(a, left));
            }
        }
        return true;
    }

    /** The bits left over when whole stock is broken for {@code kg} of {@code a}. */
    int leftoverBits(Alloy a, double kg) {
        int bits = Pace.nuggets(kg, HdfvConfig.kgPerIngot()), loose = 0;
        for (int i = FIRST_INPUT; i < FIRST_INPUT + inputs; i++) {
            var s = items.getItem(i);
            if (s.is(HdfvMaterials.STOCK_BIT.get()) && Stock.alloy(s) == a) loose += s.getCount();
        }
        int lacking = Math.max(bits - loose, 0);
        // The bits handed back when whole stock is broken, mirroring takeStock. For 13 bits
        // lacking, one stock covers 10 and a second covers 3, returning (10 - 3) % 10 = 7. For 20
        // lacking it returns 0. Both must stay in step, because this value reserves output room
        // before the job runs.
        return lacking == 0 ? 0 : (10 - lacking % 10) % 10;
    }

    /** Chip mass owed per alloy, in kg, not yet paid out as whole bits. */
    final Map<Alloy, Double> chipsOwed = new EnumMap<>(Alloy.class);

    /** The consumable the waiting job lacks. */
    Consumable missingConsumable;

    /** Whole stock bits the job's chips are worth, with what is owed from earlier; {@code take} banks the remainder. */
    int chipBits(Job job, boolean take) {
        var w = job.piece();
        double kg = 0;
        for (int i = job.from(); i < job.from() + job.steps() && i < w.route().size(); i++)
            kg += Chips.kg(w.route().get(i), w, HdfvConfig.chipRecovery());
        double bitKg = HdfvConfig.kgPerIngot() / 10.0;
        double owed = chipsOwed.getOrDefault(w.alloy(), 0.0) + kg;
        // Chips pay out in whole bits, and the remainder stays owed to the alloy. With 0.1 kg
        // bits, 0.05 owed plus 0.27 of chips makes 3 bits with 0.02 banked. The epsilon keeps 0.3
        // / 0.1 from flooring to 2.
        int bits = (int) Math.floor(owed / bitKg + 1e-9);
        // With take false this only counts, so the output check can reserve room without changing
        // what is owed.
        if (take) {
            double rest = owed - bits * bitKg;
            if (rest > 1e-9) chipsOwed.put(w.alloy(), rest);
            else chipsOwed.remove(w.alloy());
        }
        return bits;
    }

    /** Whether every stack fits the output slots beside one another. */
    boolean fitsAll(ItemStack first, List<ItemStack> more) {
        // The check runs on copies and places stacks in the same slot order as put. The real
        // placing afterwards (result, then leftover bits, then chips) lands where this predicted.
        var slots = new ArrayList<ItemStack>();
        for (int i = firstOutput(); i < firstOutput() + outputs; i++) slots.add(items.getItem(i).copy());
        final var stacks = new ArrayList<ItemStack>();
        stacks.add(first);
        stacks.addAll(more);
        for (var s : stacks) {
            boolean done = false;
            for (int i = 0; i < slots.size() && !done; i++) {
                var slot = slots.get(i);
                if (slot.isEmpty()) {
                    slots.set(i, s.copy());
                    done = true;
                } else if (ItemStack.isSameItemSameComponents(slot, s)
                        && slot.getCount() + s.getCount() <= slot.getMaxStackSize()) {
                    slot.grow(s.getCount());
                    done = true;
                }
            }
            if (!done) return false;
        }
        return true;
    }

    /** Puts {@code add} into the output slots. @return false when it did not fit */
    boolean put(ItemStack add) {
        for (int i = firstOutput(); i < firstOutput() + outputs; i++) {
            var s = items.getItem(i);
            if (s.isEmpty()) {
                items.setItem(i, add.copy());
                return true;
            }
            if (ItemStack.isSameItemSameComponents(s, add) && s.getCount() + add.getCount() <= s.getMaxStackSize()) {
                s.grow(add.getCount());
                return true;
            }
        }
        return false;
    }

    /** Whether {@code add} would fit without putting it in. */
    boolean fits(ItemStack add) {
        for (int i = firstOutput(); i < firstOutput() + outputs; i++) {
            var s = items.getItem(i);
            if (s.isEmpty()
                    || (ItemStack.isSameItemSameComponents(s, add) && s.getCount() + add.getCount() <= s.getMaxStackSize()))
                return true;
        }
        return false;
    }

    /** The ticker. */
    public static void tick(Level level, BlockPos pos, BlockState state, MachineBlockEntity be) {
        be.tick();
    }

    /** One tick: the work, the client sync, the sound. */
    void tick() {
        tickWork();
        syncWorking();
        sound();
    }

    /** Reports the machine's sound while it works. */
    private void sound() {
        if (level == null || level.isClientSide) return;
        if (state != State.WORKING) {
            SoundSync.report(this, null);
            soundClock = 0;
            return;
        }
        // The head is re-read every 40 ticks.
        if (soundClock++ % 40 == 0) {
            var t = tool();
            soundHead = t == null ? null : t.head();
        }
        SoundSync.report(this, MachineSound.machine(station, soundHead, soundStep, soundWatts, lastRate,true));
    }

    /** The step the job is on right now, by progress. */
    private dev.mcmod.hdfv.manufacture.Process stepOf(Job job) {
        var route = job.piece().route();
        if (route.isEmpty()) return null;
        // Maps the progress fraction onto the job's steps. Starting at step 2 with 3 steps at half
        // progress gives 2 + floor(1.5) = 3. The max guards total 0, and the clamp keeps the index
        // inside the route.
        int k = job.from() + (int) Math.floor(job.steps() * (double) progress / Math.max(1, total));
        return route.get(Math.clamp(k, 0, route.size() - 1)).process();
    }

    private void tickWork() {
        // The welders are rescanned once a second.
        if (clock++ % 20 == 0) villagers = welders();
        if (multiblock != null && level instanceof net.minecraft.server.level.ServerLevel sl) {
            multiblock.tick(sl);
            showFormed();
            // A CNC without a configuration or a tool station without a tool is not formed either.
            if (!multiblock.formed() || (station == Station.CNC && cnc() == null)
                    || (station.family && tool() == null)) {
                // Set directly, not through idle, so progress and work survive a structure that is
                // only briefly broken.
                state = State.NOT_FORMED;
                extraOperators = 0;
                return;
            }
            // An electric-only head needs an electric drive.
            var cfg = tool();
            if (cfg != null && cfg.head() != null && cfg.head().electricOnly && !electric()) {
                idle(State.NEEDS_ELECTRIC);
                extraOperators = 0;
                return;
            }
        }
        // The forging press ticks the shaft line at its own block.
        if (level != null && station == Station.FORGING_PRESS)
            ShaftNetworks.tick(level, worldPosition);
        // A tool station without an electric drive ticks the shaft line at its drive.
        if (level != null && ToolConfig.STATIONS.contains(station) && !electric()) {
            var d = drivePos();
            if (d != null) ShaftNetworks.tick(level, d);
        }
        // The shaft networks ticked above read the ask left by the previous power() call. Clearing
        // it here means a tick that never reaches power() asks nothing of the line next time.
        shaftAskW = 0;
        // Whoever left (logged off, walked away, opened something else) stops operating.
        operators.removeIf(p -> p.isRemoved()
                || !(p.containerMenu instanceof MachineMenu m && m.machine == this && near(p)));
        // A tool grinder regrinds worn tools before anything else.
        if (regrind()) {
            extraOperators = 0;
            return;
        }
        // No drawing on the assembly bench: it crafts by recipe.
        if (station == Station.ASSEMBLY_BENCH && items.getItem(DRAWING).isEmpty()) {
            assembleRecipe();
            extraOperators = 0;
            return;
        }
        var draw = Workpieces.drawingOf(items.getItem(DRAWING));
        if (draw == null) {
            idle(items.getItem(DRAWING).isEmpty() ? State.NO_DRAWING : State.BAD_DRAWING);
            extraOperators = 0;
            return;
        }
        PartDesign d = draw.design();
        PartPlan plan = draw.plan();
        String hash = draw.hash();
        // The assembly bench assembles the drawing's part from its finished workpieces.
        if (station == Station.ASSEMBLY_BENCH) {
            assemble(d, plan, hash);
            extraOperators = 0;
            return;
        }
        extraOperators = 0;
        var job = job(d, plan, hash);
        if (job == null) {
            // Reasons are shown in a fixed priority: too big, then a missing accessory, then
            // CNC-only, then too few axes, and no job only when none apply.
            idle(tooBig ? State.TOO_BIG : missing != null ? State.NEEDS_ACCESSORY : tooFine ? State.CNC_ONLY : axesShort ? State.NEEDS_AXES : State.NO_JOB);
            return;
        }
        if (job.slot() < 0) {
            // Fresh stock: the inputs must hold the whole piece's stock.
            if (stockKg(job.piece().alloy()) < job.piece().stockKg() - 1e-9) {
                idle(State.NO_MATERIAL);
                return;
            }
        }
        // The workpiece after this job's steps.
        var done = new Workpieces.Data(hash, d.name(), d.type(), job.piece().key(), job.from() + job.steps(),
                job.piece().route().size());
        // A finished component drawing yields the component itself.
        ItemStack result = new ItemStack(HdfvMachines.WORKPIECE.get());
        result.set(HdfvMachines.WORKPIECE_DATA.get(), done);
        if (d instanceof ComponentDesign c) {
            if (done.finished()) result = HdfvComponents.stack(c.kind(), 1);
        }
        // Leftover bits and chips go out beside the part, so all of it must fit.
        var also = new ArrayList<ItemStack>();
        if (job.slot() < 0) {
            int left = leftoverBits(job.piece().alloy(), job.piece().stockKg());
            if (left > 0) also.add(Stock.bits(job.piece().alloy(), left));
        }
        int chips = chipBits(job, false);
        if (chips > 0) also.add(Stock.bits(job.piece().alloy(), chips));
        if (!fitsAll(result, also)) {
            idle(State.OUTPUT_FULL);
            return;
        }
        // A new job restarts the progress.
        int sig = 31 * job.key() + 997 * job.slot() + job.from();
        if (sig != lastJob) {
            lastJob = sig;
            progress = 0;
            work = 0;
        }
        total = (int) Math.min(job.ticks(), Integer.MAX_VALUE);
        // Consumables are charged with progress ({@link #charge}).
        var use = wearOf(job, sig);
        missingConsumable = lacking(use, job.piece());
        if (missingConsumable != null) {
            // Set directly: the job keeps its progress while the consumable is missing.
            state = State.NO_TOOL;
            extraOperators = 0;
            setChanged();
            return;
        }
        // A manual machine waits for its operator.
        if (needsOperator() && operators() == 0) {
            state = State.NO_OPERATOR;
            extraOperators = 0;
            setChanged();
            return;
        }
        // The run goes at whatever rate the power supply gives.
        extraOperators = 0;
        // Power is drawn only after the consumable and operator checks pass, so a blocked machine
        // takes nothing from its supply.
        double rate = power(job.watts());
        if (!(rate > 1e-9)) {
            state = State.NO_POWER;
            setChanged();
            return;
        }
        state = State.WORKING;
        soundStep = stepOf(job);
        soundWatts = job.watts();
        work += rate;
        // Each tick charges rate/total of the job's wear. The shares add up to the whole bill just
        // as work reaches total.
        charge(use, job.piece(), total > 0 ? rate / total : 0);
        // Progress is the whole part of the accumulated work, so the rate stretches the run. At
        // rate 0.5, a 200-tick job takes 400 ticks. The 1e-9 absorbs float error such as
        // 199.99999999999997.
        progress = (int) Math.floor(work + 1e-9);
        if (progress < total) {
            setChanged();
            return;
        }
        put(result);
        if (job.slot() < 0) takeStock(job.piece().alloy(), job.piece().stockKg());
        else items.getItem(job.slot()).shrink(1);
        // The chips are paid out with the finished piece.
        int back = chipBits(job, true);
        if (back > 0) put(Stock.bits(job.piece().alloy(), back));
        // Remembering the key lets the next piece of the same workpiece skip its setup time.
        lastKey = job.key();
        progress = 0;
        work = 0;
        setChanged();
    }

    /** Keeps the block's FORMED property in step with the structure on tool stations. */
    private void showFormed() {
        if (!ToolConfig.STATIONS.contains(station) || level == null) return;
        BlockState s = getBlockState();
        boolean f = multiblock.formed();
        if (s.hasProperty(MachineBlock.FORMED) && s.getValue(MachineBlock.FORMED) != f)
            level.setBlock(worldPosition, s.setValue(MachineBlock.FORMED, f), Block.UPDATE_CLIENTS);
    }

    /** Whether a player is within six blocks of this machine — its block, or any block of its structure. */
    boolean near(Player p) {
        // 36 is six blocks squared, measured from block centres.
        if (p.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 36)
            return true;
        if (multiblock == null || !multiblock.formed()) return false;
        // A formed structure lets an operator stand near any of its blocks.
        for (var c : multiblock.match().cells())
            if (p.distanceToSqr(c.x() + 0.5, c.y() + 0.5, c.z() + 0.5) <= 36) return true;
        return false;
    }

    /** The assembly bench: once every workpiece is finished and in the inputs, assembles the part. */
    void assemble(PartDesign d, PartPlan plan, String hash) {
        if (plan.roomBuilt()) {
            idle(State.ROOM_BUILT);
            return;
        }
        for (var w : plan.workpieces())
            if (count(hash, w.key()) < w.count()) {
                idle(State.MISSING_PARTS);
                return;
            }
        ItemStack part = Workpieces.part(d);
        if (!fits(part)) {
            idle(State.OUTPUT_FULL);
            return;
        }
        total = (int) Pace.ticks(plan.assembleS(), HdfvConfig.ticksPerWorkHour());
        if (operators() == 0) {
            state = State.NO_OPERATOR;
            setChanged();
            return;
        }
        state = State.WORKING;
        soundStep = dev.mcmod.hdfv.manufacture.Process.ASSEMBLE;
        soundWatts = 1500;
        // Assembly advances one tick at a time and draws no power.
        if (++progress < total) {
            setChanged();
            return;
        }
        // The workpieces are consumed in the assembly.
        for (var w : plan.workpieces()) take(hash, w.key(), w.count());
        put(part);
        progress = 0;
        setChanged();
    }

    /** Crafts by recipe when the bench has no drawing: the selected matching recipe ({@link #selected}), one at a time.
     * <p>
     * No matching recipe is {@code NO_RECIPE}: the bench waits like a machine with no drawing.
     */
    void assembleRecipe() {
        if (level == null) return;
        var in = recipeInput();
        var found = recipes(level, in);
        if (found.isEmpty()) {
            idle(State.NO_RECIPE);
            return;
        }
        // The same wrapped index as in select(), over the same sorted list.
        var r = found.get(Math.floorMod(selected, found.size()));
        var out = r.value().result().copy();
        if (!fits(out)) {
            idle(State.OUTPUT_FULL);
            return;
        }
        // A different recipe restarts the progress.
        int sig = r.id().hashCode();
        if (sig != lastJob) {
            lastJob = sig;
            progress = 0;
            work = 0;
        }
        total = (int) Pace.ticks(r.value().seconds(), HdfvConfig.ticksPerWorkHour());
        if (operators() == 0) {
            state = State.NO_OPERATOR;
            setChanged();
            return;
        }
        state = State.WORKING;
        soundStep = dev.mcmod.hdfv.manufacture.Process.ASSEMBLE;
        soundWatts = 1500;
        if (++progress < total) {
            setChanged();
            return;
        }
        // The takes are rechecked at completion. If the inputs no longer satisfy the recipe, the
        // run starts over and nothing is consumed.
        var take = r.value().takes(in);
        if (take == null) {
            progress = 0; // the inputs no longer satisfy the recipe --- start over
            setChanged();
            return;
        }
        for (int i = 0; i < take.length; i++)
            if (take[i] > 0) items.getItem(FIRST_INPUT + i).shrink(take[i]);
        put(out);
        progress = 0;
        setChanged();
    }

    /** How many finished {@code key} parts of drawing {@code hash} are waiting in this machine. */
    int count(String hash, String key) {
        int n = 0;
        for (int i = FIRST_INPUT; i < FIRST_INPUT + inputs; i++) {
            var data = Workpieces.data(items.getItem(i));
            if (data == null || !data.hash().equals(hash) || !data.key().equals(key) || !data.finished()) continue;
            n += items.getItem(i).getCount();
        }
        return n;
    }

    /** Takes {@code n} finished {@code key} parts of drawing {@code hash} out of the inputs. */
    void take(String hash, String key, int n) {
        for (int i = FIRST_INPUT; i < FIRST_INPUT + inputs && n > 0; i++) {
            var data = Workpieces.data(items.getItem(i));
            if (data == null || !data.hash().equals(hash) || !data.key().equals(key) || !data.finished()) continue;
            int t = Math.min(n, items.getItem(i).getCount());
            items.getItem(i).shrink(t);
            n -= t;
        }
    }

    /** Stops the run at {@code s}, losing the accumulated progress with it. */
    private void idle(State s) {
        // Already idle for the same reason with nothing in flight: this returns early so an idle
        // machine does not mark itself changed every tick.
        if (state == s && progress == 0 && total == 0) return;
        state = s;
        progress = 0;
        work = 0;
        total = 0;
        setChanged();
    }

    /** Steps the selected workpiece or recipe by {@code delta}. */
    void select(int delta) {
        var draw = Workpieces.drawingOf(items.getItem(DRAWING));
        // n is at least 1, so floorMod always has a valid modulus.
        int n = draw == null ? 1 : Math.max(startable(station, draw.plan()).size(), 1);
        // The bench without a drawing picks a recipe among those that match its inputs.
        if (station == Station.ASSEMBLY_BENCH && items.getItem(DRAWING).isEmpty() && level != null)
            n = Math.max(recipes(level, recipeInput()).size(), 1);
        selected = Math.floorMod(selected + delta, n);
        // A new selection always restarts the run.
        progress = 0;
        work = 0;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items.getItems(), registries);
        tag.putInt("Progress", progress);
        tag.putDouble("Work", work);
        tag.putInt("Energy", energy.getEnergyStored());
        tag.putDouble("OwedFe", owedFe);
        tag.putDouble("FuelHeatJ", fuelHeatJ);
        tag.putInt("Selected", selected);
        tag.putInt("LastKey", lastKey);
        tag.putInt("LastJob", lastJob);
        // The consumable wear still owed ({@link #owed}) is saved too.
        for (int k = 0; k < owed.length; k++)
            if (owed[k] > 0) tag.putDouble("Owed_" + Consumable.values()[k].id(), owed[k]);
        tag.putDouble("RegrindWork", regrindWork);
        for (var e : chipsOwed.entrySet()) tag.putDouble("Chips_" + e.getKey().id(), e.getValue());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        var list = NonNullList.withSize(items.getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, list, registries);
        // Each setItem goes through the container, which marks the block entity changed.
        for (int i = 0; i < list.size(); i++) items.setItem(i, list.get(i));
        progress = tag.getInt("Progress");
        // Without saved work, the progress carries over.
        work = tag.contains("Work") ? tag.getDouble("Work") : progress;
        energy.set(tag.getInt("Energy"));
        owedFe = tag.getDouble("OwedFe");
        fuelHeatJ = tag.getDouble("FuelHeatJ");
        // Total and state are re-derived each tick.
        selected = tag.getInt("Selected");
        lastKey = tag.getInt("LastKey");
        lastJob = tag.getInt("LastJob");
        for (int k = 0; k < owed.length; k++)
            owed[k] = tag.getDouble("Owed_" + Consumable.values()[k].id());
        regrindWork = tag.getDouble("RegrindWork");
        chipsOwed.clear();
        for (var a : Alloy.values()) if (tag.contains("Chips_" + a.id())) chipsOwed.put(a, tag.getDouble("Chips_" + a.id()));
    }

    /** Whether the job needs someone at the machine — the tool's word when there is one, else the station's. */
    boolean needsOperator() {
        var t = tool();
        return t != null ? t.manual() : station.manual;
    }

    /** Consumable wear owed but not yet charged, per consumable. */
    final double[] owed = new double[Consumable.values().length];

    /** The job signature the cached wear ({@link #wearOf}) was worked out for. */
    private int wearSig = Integer.MIN_VALUE;

    private Map<Consumable, Double> wearUse = Map.of();

    /** Seconds one regrind takes before the tool's time factor. */
    public static final double REGRIND_S = 15 * 60;

    /** Work done on the current regrind, kept apart from {@link #work}. */
    double regrindWork;

    /** The consumables the job's steps use, per consumable — cached per job signature; empty when consumables are off. */
    Map<Consumable, Double> wearOf(Job job, int sig) {
        if (!HdfvConfig.consumables()) return Map.of();
        // Wear is cached per job signature, so it is worked out once per job, not every tick.
        if (sig == wearSig) return wearUse;
        Map<Consumable, Double> use = new EnumMap<>(Consumable.class);
        var t = tool();
        var h = t == null ? null : t.head();
        double speed = t != null ? t.speedFactor() : station.speedFactor;
        var material = toolMaterial();
        var w = job.piece();
        for (int i = job.from(); i < job.from() + job.steps() && i < w.route().size(); i++) {
            var op = w.route().get(i);
            // Steps with a fitted head are timed by the head's machining time; otherwise by the
            // station's plan time. Steps with non-finite time add no wear.
            double sec = h != null ? Machining.seconds(op, h, w) * t.timeFactor(op) : Plans.seconds(op, station, w);
            if (!Double.isFinite(sec)) continue;
            Wear.of(op, w, station, h, speed, sec, material).forEach((c, x) -> use.merge(c, x, Double::sum));
        }
        wearSig = sig;
        return wearUse = use;
    }

    /** The best material among the sharp cutting-tool packs in the consumable slots, HSS when there is none. */
    Wear.Tool toolMaterial() {
        // Only sharp packs count. CARBON ranks lowest, so it is used only when it is the only
        // sharp pack; with none at all the material is HSS.
        Wear.Tool best = null;
        for (int i = firstConsumable(); i < firstConsumable() + consumables; i++) {
            var t = toolOf(HdfvMachining.supplyOf(items.getItem(i)));
            if (t != null && !dull(items.getItem(i)) && (best == null || rank(t) > rank(best))) best = t;
        }
        return best == null ? Wear.Tool.HSS : best;
    }

    private static int rank(Wear.Tool t) {
        return switch (t) {
            case HSS -> 1;
            case CERMET -> 2;
            case CARBON -> 0;
        };
    }

    /** The material of a cutting-tool pack — {@code null} for anything else. */
    static Wear.Tool toolOf(Consumable.Supply s) {
        if (s == null) return null;
        return
                switch (s) {
                    case HSS_TOOL_SET -> Wear.Tool.HSS;
                    case CERMET_TOOL_SET -> Wear.Tool.CERMET;
                    case CARBON_TOOL_SET -> Wear.Tool.CARBON;
                    default -> null;
                };
    }

    /** Whether a damageable supply is fully worn. */
    static boolean dull(ItemStack s) {
        return s.isDamageableItem() && s.getDamageValue() >= s.getMaxDamage();
    }

    /** The slot whose supply answers {@code c} for this part — or -1. Rivets must match the part's alloy: aluminium rivets for aluminium and magnesium, the others otherwise; cutting tools must be of the current tool material. */
    int supplySlot(Consumable c, Workpiece w) {
        for (int i = firstConsumable(); i < firstConsumable() + consumables; i++) {
            var s = items.getItem(i);
            var sup = HdfvMachining.supplyOf(s);
            if (sup == null || sup.supplies != c || s.isEmpty() || dull(s)) continue;
            if (c == Consumable.RIVETS) {
                boolean light = w.alloy().family == Alloy.Family.ALUMINIUM || w.alloy().family == Alloy.Family.MAGNESIUM;
                if ((sup == Consumable.Supply.ALUMINIUM_RIVETS) != light) continue;
            }
            // Cutting tools are charged only from packs of the chosen material, which is the best
            // sharp one present.
            if (c == Consumable.CUTTING_TOOLS && toolOf(sup) != toolMaterial()) continue;
            return i;
        }
        return -1;
    }

    /** The first consumable in {@code use} with no supply in the machine, or {@code null}. */
    Consumable lacking(Map<Consumable, Double> use, Workpiece w) {
        for (var e : use.entrySet())
            if (e.getValue() > 0 && supplySlot(e.getKey(), w) < 0) return e.getKey();
        return null;
    }

    /** Charges {@code share} of {@code use} — whole units are spent, the fractions stay owed. */
    void charge(Map<Consumable, Double> use, Workpiece w, double share) {
        for (var e : use.entrySet()) {
            int k = e.getKey().ordinal();
            owed[k] += e.getValue() * share;
            int slot = supplySlot(e.getKey(), w);
            // The wear still accrues in owed and is charged once a supply turns up.
            if (slot < 0) continue; // nothing to spend: the bill waits
            var s = items.getItem(slot);
            var sup = HdfvMachining.supplyOf(s);
            if (sup.durable) {
                // Durable supplies take wear as damage, 1000 points per whole unit owed. Owed
                // 0.0037 deals 3 points and leaves 0.0007.
                int units = (int) Math.floor(owed[k] * 1000);
                if (units <= 0) continue;
                owed[k] -= units / 1000.0;
                int damage = s.getDamageValue() + units;
                if (damage < s.getMaxDamage()) s.setDamageValue(damage);
                // Worn out: a regrindable supply stays dull, a gas cylinder goes back empty, anything else is used up.
                else if (sup.regrinds > 0) s.setDamageValue(s.getMaxDamage());
                else if (sup.supplies == Consumable.ASSIST_GAS) {
                    var empty = new ItemStack(HdfvMachining.EMPTY_CYLINDER.get());
                    items.setItem(slot, ItemStack.EMPTY);
                    // The empty cylinder goes to the outputs, or back into its own slot when they
                    // are full.
                    if (!put(empty)) items.setItem(slot, empty);
                } else s.shrink(1);
            } else while (owed[k] >= 1.0 && !s.isEmpty()) {
                s.shrink(1);
                owed[k] -= 1.0;
            }
            setChanged();
        }
    }

    /** Brings older workpiece data of this drawing up to the current plan. */
    void migrate(PartPlan plan, String hash) {
        for (int i = FIRST_INPUT; i < firstConsumable(); i++) {
            var s = items.getItem(i);
            var d = Workpieces.data(s);
            if (d != null && d.older() && d.hash().equals(hash)) {
                // Both inputs and outputs are brought up to date. The data is rewritten only when
                // current() returned a different object.
                var now = d.current(Workpieces.piece(plan, d.key()));
                if (now != d) {
                    s.set(HdfvMachines.WORKPIECE_DATA.get(), now);
                    setChanged();
                }
            }
        }
    }

    /** Regrinds a worn, regrindable tool from the inputs on a tool-grinding head; past its regrinds it is scrapped. True when the machine was busy with (or held up by) it. */
    boolean regrind() {
        var t = tool();
        if (t == null || t.head() != Head.TOOL_GRINDING) return false;
        int slot = -1;
        for (int i = FIRST_INPUT; i < FIRST_INPUT + inputs; i++) {
            var s = items.getItem(i);
            var sup = HdfvMachining.supplyOf(s);
            // Only worn regrindable supplies in the input slots are sharpened, not those in the
            // consumable slots.
            if (sup != null && sup.regrinds > 0 && s.getDamageValue() > 0) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            // Nothing to sharpen — the regrind progress is dropped.
            regrindWork = 0;
            return false;
        }
        // One tool of the stack at a time.
        var worn = items.getItem(slot);
        // The count of regrinds travels with the tool. Going past the supply's limit scraps it
        // instead of returning it.
        int times = worn.getOrDefault(HdfvMachining.REGRINDS.get(), 0) + 1;
        var sharp = worn.copyWithCount(1);
        sharp.setDamageValue(0);
        sharp.set(HdfvMachining.REGRINDS.get(), times);
        boolean scrap = times > HdfvMachining.supplyOf(worn).regrinds;
        // A tool that will be scrapped needs no room in the outputs.
        if (!scrap && !fits(sharp)) {
            idle(State.OUTPUT_FULL);
            return true;
        }
        total = (int) Math.min(Pace.ticks(REGRIND_S * t.timeFactor(Operation.fixed(dev.mcmod.hdfv.manufacture.Process.GRIND, 0)), HdfvConfig.ticksPerWorkHour()), Integer.MAX_VALUE);
        if (needsOperator() && operators() == 0) {
            state = State.NO_OPERATOR;
            setChanged();
            return true;
        }
        double rate = power(0.5 * t.powerW() + t.baseW());
        if (!(rate > 1e-9)) {
            state = State.NO_POWER;
            setChanged();
            return true;
        }
        state = State.WORKING;
        // Regrind work is kept apart from the job's work, so a paused job's progress is not lost
        // while tools are sharpened.
        regrindWork += rate;
        progress = (int) Math.floor(regrindWork + 1e-9);
        if (progress < total) {
            setChanged();
            return true;
        }
        worn.shrink(1);
        if (!scrap) put(sharp);
        regrindWork = 0;
        progress = 0;
        setChanged();
        return true;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.hdfv." + MachineBlock.id(station));
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        var menu = new MachineMenu(id, inventory, this);
        // Whoever opens the machine counts as an operator.
        if (player instanceof ServerPlayer sp) operators.add(sp);
        return menu;
    }
}
