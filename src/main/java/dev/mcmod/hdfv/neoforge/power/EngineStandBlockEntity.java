package dev.mcmod.hdfv.neoforge.power;

import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.hdfv.design.Bench;
import dev.mcmod.hdfv.fluid.FuelGrades;
import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.neoforge.fluid.HdfvFluidRegistry;
import dev.mcmod.hdfv.neoforge.machine.Workpieces;
import dev.mcmod.hdfv.neoforge.sound.SoundSync;
import dev.mcmod.hdfv.neoforge.tutorial.Milestones;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.power.EngineUnit;
import dev.mcmod.hdfv.power.ShaftLine;
import dev.mcmod.hdfv.sound.MachineSound;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * One test stand: a piston engine over a fuel tank. {@linkplain #install Seat a design}, fill the tank,
 * then {@linkplain #use toggle it on}. The engine is warmed up off the calling thread; while running it
 * burns fuel from the tank and reports its speed and rated power to the shaft network ({@link ShaftEnd}).
 * Shift-using the stand while it is stopped cycles the governor point.
 *
 * <p>Clients receive a quantized view of the running state, rpm and load through {@code getUpdateTag},
 * sent only when that view changes.
 */
public final class EngineStandBlockEntity extends PowerBlockEntity implements ShaftEnd {

    /** Fuel the stand holds. */
    public static final int TANK_LITRES = 200;

    /** The stand's own, human-facing states — what the sentence in `status()` names. */
    public enum State {EMPTY, WARMING, STOPPED, STARTING, RUNNING, OUT_OF_FUEL, TRIPPED}

    /** Governor points the throttle cycles through, as fractions of the engine's limiting RPM. */
    public static final double[] GOVERNOR = {0.5, 0.6, 0.7, 0.8};

    private ItemStack engine = ItemStack.EMPTY;
    /**
     * Every content change marks the block dirty, so the fuel level is saved. The filter is
     * accepts(), which depends on the installed design.
     */
    private final FluidTank tank = new FluidTank(TANK_LITRES, this::accepts) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };

    /** The engine under test, built for the installed design; not usable until warmed up. */
    private EngineUnit unit;
    /** The warmed-up unit; volatile because it is published from a pool thread. */
    private volatile EngineUnit ready;
    /**
     * Index into GOVERNOR; 2 selects 0.7 of the rev limit.
     */
    private int governor = 2;
    /** What throttle the player asked for. */
    private boolean wantRunning;
    /** Player who last turned the stand on — {@code engine_running} advances for them only. */
    private UUID startedBy;

    /** Stand load from the last settle, applied on the next step. */
    private double pendingLoadW;
    /** Fractional litres burnt but not yet drained from the tank. */
    private double owedLitres;
    /** Total fuel consumed, for the economy readout. */
    private double burntLitres;
    /** Full-load peak power of the installed design. */
    private double ratedW;
    private State state = State.EMPTY;
    /** Quantized rpm and load sent to clients. */
    private double viewRpm, viewLoad;
    /** The last sent view, to skip resending an identical one. */
    private String sentView = "";
    /** What last changed on the wire, for the inspector. */
    public String lastChange = "";
    /**
     * A second copy of the last sent view, kept as a tag so lastChange can compare it field by
     * field.
     */
    private net.minecraft.nbt.CompoundTag sentTag;
    private int sends;
    // Client render state, taken from the last update tag.
    private boolean shownRunning;
    private double shownRpm, shownLoad;
    public double drawnAngle;
    public long drawnNanos;
    /** Extra test load added to the stand's load. */
    public double testLoadW;

    public EngineStandBlockEntity(BlockPos pos, BlockState state) {
        super(HdfvPower.STAND_ENTITY.get(), pos, state);
    }

    public IFluidHandler tank() {
        return tank;
    }

    public State state() {
        return state;
    }

    /** The warmed-up engine; null until ready. */
    public EngineUnit unit() {
        return ready;
    }

    public double burntLitres() {
        return burntLitres;
    }

    public ItemStack engine() {
        return engine;
    }

    public boolean shownRunning() {
        return shownRunning;
    }

    public double shownRpm() {
        return shownRpm;
    }

    public double shownLoad() {
        return shownLoad;
    }

    public int sends() {
        return sends;
    }

    /** The installed design, or null if the slot is empty or holds another kind of part. */
    public PistonEngineDesign design() {
        PartDesign d = engine.isEmpty() ? null : Workpieces.partDesign(engine);
        return d instanceof PistonEngineDesign p ? p : null;
    }

    private boolean accepts(FluidStack f) {
        String id = HdfvFluidRegistry.id(f.getFluid());
        PistonEngineDesign d = design();
        return d == null ? FuelGrades.of(id) != null
                : d.acceptedFluids().contains(id);
    }

    /** Seat an engine if the stand is empty; rebuild the unit. */
    public boolean install(ItemStack part) {
        if (engine.isEmpty() && Workpieces.partDesign(part) instanceof PistonEngineDesign) {
            // The stand holds exactly one engine; use() shrinks the held stack itself.
            this.engine = part.copyWithCount(1);
            build();
            setChanged();
            return true;
        }
        return false;
    }

    /** The governor's RPM ceiling: its fraction of the engine's limiting speed, rounded to 50 rpm. */
    public double governorRpm() {
        var d = design();
        // For example, 0.6 × 5300 rpm = 3180, and 3180 / 50 = 63.6 rounds to 64, giving 3200 rpm.
        // Without a design this returns 0.
        return d == null ? 0 : Math.round(GOVERNOR[governor] * d.ignition().revLimitRpm() / 50.0) * 50.0;
    }

    /** (Re)build the engine under test; the warm-up runs asynchronously. */
    private void build() {
        PistonEngineDesign d = design();
        // Clear ready first so onShaft() is false and step() shows WARMING until the new unit is
        // warm.
        ready = null;
        unit = d == null ? null : new EngineUnit(d, governorRpm());
        if (unit == null) return;
        final EngineUnit u = unit;
        // Runs on the common pool; the unit is captured in u because the field may be replaced
        // before this finishes.
        CompletableFuture.runAsync(() -> {
            u.warmUp();
            double rated = Bench.fullLoad(d).peakPower().powerW();
            // Only publish if no newer build replaced this unit meanwhile.
            if (unit == u) {
                ratedW = rated;
                ready = u;
            }
        });
    }

    /** Finish any in-flight warm-up now — for tooling/tests that need the engine ready synchronously. */
    public void awaitReady() {
        // Warms up on the calling thread. A pool warm-up still in flight will later find unit == u
        // and publish again.
        if (unit != null && ready == null) {
            unit.warmUp();
            ratedW = Bench.fullLoad(unit.engine).peakPower().powerW();
            ready = unit;
        }
    }

    /** Throttle: on or off. */
    public void setRunning(boolean on) {
        wantRunning = on;
    }

    // ---- ShaftEnd ----------------------------------------------------------------------------------

    @Override
    public boolean onShaft() {
        return ready != null;
    }

    @Override
    public ShaftLine.End lineEnd(double lineRpm) {
        // The stand feeds the line through standRpm/standRatedW, not as an ordinary end.
        return new ShaftLine.End(0, 0, 0);
    }

    @Override
    public double standRpm() {
        // NaN rather than 0 when there is no warmed-up, engaged engine.
        return ready != null && ready.engaged() ? ready.lineRpm() : Double.NaN;
    }

    @Override
    public double standRatedW() {
        return ratedW;
    }

    @Override
    public void settle(double lineRpm, double givenW, double gotW, double standLoadW) {
        // Only stored here. The engine sees this load on the next step(), one tick later.
        this.pendingLoadW = standLoadW;
    }

    @Override
    public void tick() {
        // Step before publish so the view sent to clients reflects this tick.
        step();
        publish();
        // The stand's hum, only while the engine runs.
        var u = ready;
        SoundSync.report(this, u != null && u.running()
                ? MachineSound.Hum.stand(true, viewLoad) : null);
    }

    private void step() {
        if (level == null) return;
        // Read the volatile once, so a warm-up published mid-step can't change the unit between
        // checks.
        var u = ready;
        if (engine.isEmpty()) {
            state = State.EMPTY;
            return;
        }
        if (u == null) {
            state = State.WARMING;
            return;
        }
        // A trip only turns the throttle off when it was on. Otherwise the previous state stands.
        if (u.tripped() && wantRunning) {
            wantRunning = false;
            state = State.TRIPPED;
        }
        if (wantRunning && tank.isEmpty()) {
            wantRunning = false;
            state = State.OUT_OF_FUEL;
        }
        // Forward the throttle only when it differs from the engine's own state.
        if (wantRunning != u.running()) u.setRunning(wantRunning);

        // Integrate the engine one tick under the load the solver last reported.
        u.run(0.05, pendingLoadW + testLoadW);
        // Fuel debit: litres = mass rate × work seconds per tick, carrying the fractional remainder
        // and counting only what the tank actually gave.
        FluidStack f = tank.getFluid();
        if (!f.isEmpty() && u.fuelKgPerS() > 0) {
            // For example, 0.004 kg/s over 1 work second at 800 kg/m³ is 0.005 L. Added to an owed
            // 0.998, that gives 1.003: drain 1 and carry 0.003.
            double litres = u.fuelKgPerS() * HdfvConfig.workSecondsPerTick()
                    / HdfvFluidRegistry.spec(f.getFluid()).densityKgPerM3() * 1000.0 + owedLitres;
            int whole = (int) Math.floor(litres);
            int drained = tank.drain(whole, IFluidHandler.FluidAction.EXECUTE)
                    .getAmount();
            // Counts this tick's burn minus any part the tank could not supply, so burntLitres
            // never exceeds what left the tank.
            burntLitres += litres - owedLitres - (whole - drained);
            owedLitres = litres - whole;
            // A short drain means the tank ran dry this tick. Stop the engine at once instead of
            // waiting for the next tank check.
            if (drained < whole) {
                wantRunning = false;
                u.setRunning(false);
                state = State.OUT_OF_FUEL;
            }
        }
        // OUT_OF_FUEL and TRIPPED stay shown until the player turns the stand on again.
        if (state != State.OUT_OF_FUEL && state != State.TRIPPED || wantRunning)
            state = !u.running() ? State.STOPPED
                    : u.engaged() ? State.RUNNING : State.STARTING;
        // The milestone fires once per start. startedBy is cleared even when that player is
        // offline.
        if (state == State.RUNNING && startedBy != null && level instanceof ServerLevel sl) {
            if (sl.getPlayerByUUID(startedBy) instanceof ServerPlayer sp)
                Milestones.reach(sp, "engine_running");
            startedBy = null;
        }
        ShaftNetworks.tick(level, worldPosition);
        // Runs every step that gets this far, because fuel, owed litres and the throttle may all
        // have changed.
        setChanged();
    }

    // ---- sync ------------------------------------------------------------------------------------

    private CompoundTag view(HolderLookup.Provider registries) {
        var t = new CompoundTag();
        if (!engine.isEmpty()) t.put("engine", engine.save(registries));
        var u = ready;
        t.putBoolean("running", u != null && u.running());
        t.putDouble("rpm", viewRpm);
        t.putDouble("load", viewLoad);
        return t;
    }

    /** Follow the engine with hysteresis so quantization doesn't make the view flicker. */
    private void follow() {
        var u = ready;
        boolean running = u != null && u.running();
        // Load is engine power over rated power, clamped to 0–1.5. It is 0 while stopped or before
        // ratedW is known.
        double rpm = running ? u.engineRpm() : 0, load = running && ratedW > 0
                ? Math.clamp(u.powerW() / ratedW, 0, 1.5) : 0;
        // Thresholds are 0.75 of the 50 rpm and 0.05 load quanta. From a view of 3000, 3030 rpm is
        // ignored and 3040 rounds to 3050. When stopped, both values snap to the current value,
        // which is 0.
        if (Math.abs(rpm - viewRpm) > 37.5 || !running)
            viewRpm = Math.round(rpm / 50.0) * 50.0;
        if (Math.abs(load - viewLoad) > 0.0375 || !running)
            viewLoad = Math.round(load / LOAD_QUANTUM) * LOAD_QUANTUM;
    }

    private static final double LOAD_QUANTUM = 0.05;

    /** Publish the rendered view to watchers, skipping identical sends. */
    private void publish() {
        if (level == null || level.isClientSide) return;
        follow();
        // Compared as text so only a change in what clients would receive triggers a send.
        String now = view(level.registryAccess()).toString();
        if (now.equals(sentView)) return;
        // Built again instead of reusing the string, so sentTag is a tag that can be read field by
        // field.
        var was = sentTag; sentTag = view(level.registryAccess());
        lastChange = was == null ? "first" : "engine " + (was.get("engine") == null
                ? "none" : was.get("engine").equals(sentTag.get("engine")) ? "same" : "changed")
                + ", running " + was.getBoolean("running") + "/" + sentTag.getBoolean("running")
                + ", rpm " + was.getDouble("rpm") + "/" + sentTag.getDouble("rpm")
                + ", load " + was.getDouble("load") + "/" + sentTag.getDouble("load");
        sentView = now; sends++;
        // UPDATE_CLIENTS makes the game send getUpdatePacket(), which carries view() to watchers.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return view(registries);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the client applies the view; the server's engine stack is authoritative.
        if (level == null || !level.isClientSide) return;
        var sent = tag.contains("engine")
                ? ItemStack.parseOptional(registries, tag.getCompound("engine")) : ItemStack.EMPTY;
        // The stack is replaced only when item or components differ, so an identical resend keeps
        // the current instance.
        if (!ItemStack.isSameItemSameComponents(sent, engine)) {
            engine = sent;
        }
        shownRunning = tag.getBoolean("running");
        shownRpm = tag.getDouble("rpm");
        shownLoad = tag.getDouble("load");
    }

    @Override
    public void onDataPacket(Connection connection,
                             ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        handleUpdateTag(packet.getTag(), registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // ---- interaction -----------------------------------------------------------------------------

    @Override
    public boolean use(Player player, InteractionHand hand, ItemStack held) {
        // An installable engine takes priority over every other interaction.
        if (!held.isEmpty() && install(held)) {
            held.shrink(1);
            return true;
        }
        // Fluid containers go to the tank, which still applies the accepts() filter.
        if (!held.isEmpty() && FluidUtil.getFluidHandler(held).isPresent())
            return FluidUtil.interactWithFluidHandler(player, hand, tank);
        // Any other held item is left to the caller.
        if (!held.isEmpty()) return false;
        if (player.isShiftKeyDown()) {
            // Changing the governor also changes the RPM ceiling; refuse while running so the engine can't
            // snap to a new target mid-test. Players stop, set the point, then throttle up.
            if (!wantRunning && (ready == null || !ready.running())) {
                governor = (governor + 1) % GOVERNOR.length;
                // Rebuilds the unit at the new ceiling, so the stand warms up again before it can
                // run.
                build();
            }
        } else {
            // Sets only the wish; step() applies it, and may refuse it for an empty tank or a
            // tripped engine.
            wantRunning = !wantRunning;
            if (wantRunning) {
                state = State.STOPPED; // placeholder until the next step reads the engine
                startedBy = player.getUUID();
            }
        }
        setChanged();
        return true;
    }

    // ---- status + persistence ----------------------------------------------------------------------

    @Override
    public Component status() {
        var u = ready;
        var f = tank.getFluid();
        var fuel = f.isEmpty() ? Component.translatable("hdfv.fluid.empty") : f.getHoverName();
        return Component.translatable("hdfv.power.stand",
                Component.translatable("hdfv.power.stand.state." + state.name().toLowerCase(Locale.ROOT)),
                String.format(Locale.ROOT, "%.0f", u == null ? 0 : u.engineRpm()),
                String.format(Locale.ROOT, "%.0f", governorRpm()),
                String.format(Locale.ROOT, "%.1f", u == null ? 0 : u.powerW() / 1000),
                fuel, f.getAmount());
    }

    @Override
    protected void save(CompoundTag tag, HolderLookup.Provider registries) {
        if (!engine.isEmpty()) tag.put("engine", engine.save(registries));
        tank.writeToNBT(registries, tag);
        tag.putInt("governor", governor);
        // The throttle persists, so a stand saved while running resumes once its rebuilt unit is
        // warm.
        tag.putBoolean("running", wantRunning);
        tag.putDouble("owed", owedLitres);
        tag.putDouble("burnt", burntLitres);
    }

    @Override
    protected void load(CompoundTag tag, HolderLookup.Provider registries) {
        engine = tag.contains("engine")
                ? ItemStack.parseOptional(registries, tag.getCompound("engine")) : ItemStack.EMPTY;
        tank.readFromNBT(registries, tag);
        // floorMod keeps any stored value a valid index; a missing key reads as 0.
        governor = Math.floorMod(tag.getInt("governor"), GOVERNOR.length);
        wantRunning = tag.getBoolean("running");
        owedLitres = tag.getDouble("owed");
        burntLitres = tag.getDouble("burnt");
        // This must follow the governor read, because build() takes its RPM ceiling from
        // governorRpm().
        build(); // rebuild the unit for the loaded engine
    }
}
