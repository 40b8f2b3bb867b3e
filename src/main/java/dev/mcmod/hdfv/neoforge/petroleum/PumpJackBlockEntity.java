/*
 * Runs a pump-jack multiblock on each work tick: it finds the wellhead cell in the matched
 * structure, reads its oil field and settles on one State, pumping only when the well is not
 * flowing, the jack is running and power is drawn. The volume comes from Oilwell.jackRateM3PerS,
 * using the field's production so far and the current jack settings, scaled by the power share and
 * the tick length, and goes to the wellhead's lift. Settings arrive through set, persist through
 * save and load, and reach the menu through view. A separate block-update sync sends only the
 * pumping flag and spm to clients, and only when either changes.
 */
package dev.mcmod.hdfv.neoforge.petroleum;

import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.neoforge.multiblock.ControllerBlockEntity;
import dev.mcmod.hdfv.petroleum.OilFields;
import dev.mcmod.hdfv.petroleum.Oilwell;
import dev.mcmod.hdfv.sound.MachineSound;
import dev.mcmod.hdfv.structure.Pattern;
import dev.mcmod.hdfv.structure.Structures;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The pump jack: lifts oil from the wellhead in its structure into the wellhead's tank, at a rate
 * set by its stroke settings and the field's production so far, while drawing power. */
public final class PumpJackBlockEntity extends ControllerBlockEntity implements Configurable {
    /**
     * The order of checks in work decides which state wins: NOT_FORMED, NO_FIELD, IDLE, STOPPED,
     * NO_POWER, then FULL or PUMPING.
     */
    public enum State {NOT_FORMED, NO_FIELD, IDLE, NO_POWER, FULL, PUMPING, STOPPED}

    private boolean running = true;
    private double spm = 10;        // strokes per min, rounded to whole numbers when set
    private int stroke = 1;         // index into STROKES
    private int plunger = 2;        // index into PLUNGERS
    private State state = State.NOT_FORMED;
    /**
     * The rate actually delivered in m³/s on the last tick; it is zero for every non-pumping
     * outcome.
     */
    private double lastRate;
    /** The animation's truth on the client (block-entity data sync). */
    private boolean shownPumping;
    /**
     * The last values that sync pushed; sentSpm starts as NaN, so spm != sentSpm holds on the
     * first sync and forces one update.
     */
    private boolean sentPumping;
    private double shownSpm = 10;   // strokes per minute as last synced to the client
    private double sentSpm = Double.NaN;

    public PumpJackBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) HdfvPetroleum.JACK_ENTITY.get(), pos, state, Structures.PUMP_JACK_PATTERN, 15000);
    }

    public State state() {
        return state;
    }

    public double lastRateM3PerS() {
        return lastRate;
    }

    public boolean shownPumping() {
        return shownPumping;
    }

    /** The strokes per minute last synced to the client. */
    public double shownSpm() {
        return shownSpm;
    }

    /** The wellhead in the jack's structure, or null. */
    public WellheadBlockEntity wellhead() {
        Pattern.Match m = multiblock.match();
        // Null when the structure is not matched or the level is not set.
        if (m == null || level == null) return null;
        for (Pattern.Cell c : m.cells()) {
            // Returns the first wellhead cell that has a WellheadBlockEntity; a wellhead cell
            // without one is skipped.
            if (!"wellhead".equals(c.kind())) continue;
            if (level.getBlockEntity(new BlockPos(c.x(), c.y(), c.z())) instanceof WellheadBlockEntity w) {
                return w;
            }
        }
        return null;
    }

    @Override
    protected MachineSound.Hum hum() {
        // Sound plays only while pumping, and the power passed to it is never below 3000.
        return state == State.PUMPING
                ? MachineSound.pumpJack(Math.max(lastW, 3000), spm, true)
                : null;
    }

    @Override
    protected void work(ServerLevel level, boolean formed) {
        // Reset first, so every early return reports a zero rate.
        lastRate = 0;
        if (!formed) {
            state = State.NOT_FORMED;
            sync();
            return;
        }
        WellheadBlockEntity w = wellhead();
        OilFields.Field f = w == null ? null : w.field();
        if (f == null) {
            state = State.NO_FIELD;
            sync();
            return;
        }
        // A flowing well needs no jack.
        if (w.flowing()) {
            state = State.IDLE;
            sync();
            return;
        }
        if (!running) {
            state = State.STOPPED;
            sync();
            return;
        }
        // The field's cumulative production is read from level-wide data keyed by field id, and it
        // feeds into the rate.
        double produced = OilFieldData.of(level).produced(f.id());
        double rate = Oilwell.jackRateM3PerS(f, produced, jack());
        // draw receives the power demand for the computed rate and returns the fraction supplied;
        // a share of zero or less ends the tick with NO_POWER.
        double share = draw(Oilwell.jackW(f, rate));
        if (share <= 0) {
            state = State.NO_POWER;
            sync();
            return;
        }
        // Volume per tick is rate × share × seconds per tick; for example, a rate of 0.002 with a
        // share of 0.5 lifts 0.001 times the tick length.
        int put = w.lift(f, rate * share * HdfvConfig.workSecondsPerTick());
        w.pumped();
        lastRate = rate * share;
        // FULL only when nothing went in, the jack would pump and the tank reports full; a small
        // non-zero put still counts as PUMPING.
        state = (put == 0 && rate > 0 && w.full()) ? State.FULL : State.PUMPING;
        sync();
    }

    /** The jack settings as a rate model; the default settings give NOMINAL itself. */
    public Oilwell.Jack jack() {
        // Default settings return the shared NOMINAL instance instead of building an equal one.
        boolean nominal = spm == 10 && stroke == 1 && plunger == 2;
        return nominal ? Oilwell.Jack.NOMINAL
                : new Oilwell.Jack(spm, Oilwell.Jack.STROKES[stroke], Oilwell.Jack.PLUNGERS[plunger]);
    }

    @Override
    public PetroleumMenu.Kind kind() {
        return PetroleumMenu.Kind.JACK;
    }

    @Override
    public Component set(String key, double value) {
        switch (key) {
            case "running" -> running = value > 0.5;
            case "spm" -> {
                // The negated form also rejects NaN, because every comparison with NaN is false;
                // an accepted 7.6 is stored as 8.
                if (!(value >= 4 && value <= 15)) return Configurable.outOfRange(key, 4, 15);
                spm = Math.rint(value);
            }
            case "stroke" -> {
                if (!(value >= 0 && value < Oilwell.Jack.STROKES.length))
                    return Configurable.outOfRange(key, 0, Oilwell.Jack.STROKES.length - 1);
                // The range check runs before the cast, which truncates, so 1.9 becomes index 1.
                stroke = (int) value;
            }
            case "plunger" -> {
                if (!(value >= 0 && value < Oilwell.Jack.PLUNGERS.length))
                    return Configurable.outOfRange(key, 0, Oilwell.Jack.PLUNGERS.length - 1);
                plunger = (int) value;
            }
            default -> {
                return Component.translatable("hdfv.gui.no_setting");
            }
        }
        // Reached only after an accepted change; refusals and unknown keys return before marking
        // the entity dirty.
        setChanged();
        return null;
    }

    @Override
    public CompoundTag view() {
        CompoundTag t = new CompoundTag();
        t.putString("State", state.name().toLowerCase(Locale.ROOT));
        t.putBoolean("Running", running);
        t.putDouble("Spm", spm);
        t.putInt("Stroke", stroke);
        t.putInt("Plunger", plunger);
        t.putDouble("Rate", lastRate);
        t.putDouble("Displacement", jack().displacementM3PerS());
        t.putDouble("PowerW", lastW);
        WellheadBlockEntity w = wellhead();
        OilFields.Field f = w == null ? null : w.field();
        // Field details are added only on the server and only with a field; otherwise the view
        // holds just settings, rate and power.
        if (f != null && level instanceof ServerLevel s) {
            double produced = OilFieldData.of(s).produced(f.id());
            t.putDouble("Inflow", f.pumpedInflow(produced));
            // Dividing pascals by 100000 gives bar.
            t.putDouble("PressureBar", f.reservoir().pressurePa(produced) / 100000.0);
            t.putDouble("Produced", produced);
            t.putDouble("Depth", f.depthM());
        }
        return t;
    }

    @Override
    protected void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("Running", running);
        tag.putDouble("Spm", spm);
        tag.putInt("Stroke", stroke);
        tag.putInt("Plunger", plunger);
    }

    @Override
    protected void load(CompoundTag tag, HolderLookup.Provider registries) {
        // Missing keys fall back to the defaults; spm is clamped to 4..15 and indices wrap with
        // floorMod, so with n entries -1 becomes n-1.
        running = !tag.contains("Running") || tag.getBoolean("Running");
        spm = tag.contains("Spm") ? Math.clamp(tag.getDouble("Spm"), 4, 15) : 10;
        stroke = tag.contains("Stroke") ? Math.floorMod(tag.getInt("Stroke"), Oilwell.Jack.STROKES.length) : 1;
        plunger = tag.contains("Plunger") ? Math.floorMod(tag.getInt("Plunger"), Oilwell.Jack.PLUNGERS.length) : 2;
    }

    // ---- rendering sync ----
    private void sync() {
        boolean on = state == State.PUMPING;
        // A block update goes out only when the pumping flag or spm changed, not on every tick.
        if ((on != sentPumping || spm != sentSpm) && level != null) {
            sentPumping = on;
            sentSpm = spm;
            // Counts the block updates this entity has sent.
            updatesSent++;
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag t = super.getUpdateTag(registries);
        // The client reads these two values in handleUpdateTag.
        t.putBoolean("Pumping", state == State.PUMPING);
        t.putDouble("Spm", spm);
        return t;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.handleUpdateTag(tag, registries);
        shownPumping = tag.getBoolean("Pumping");
        // shownSpm is overwritten only when the tag carries Spm, so a tag without it keeps the
        // last value.
        if (tag.contains("Spm")) shownSpm = tag.getDouble("Spm");
    }

    int updatesSent;

    @Override
    public Component status() {
        return Component.translatable("hdfv.jack.status",
                Component.translatable("hdfv.jack.state." + state.name().toLowerCase(Locale.ROOT)),
                String.format(Locale.ROOT, "%.1f", lastRate * 86400.0));
    }
}
