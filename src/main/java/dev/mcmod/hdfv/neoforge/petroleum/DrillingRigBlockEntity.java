package dev.mcmod.hdfv.neoforge.petroleum;

import dev.mcmod.aerocore.api.petroleum.Lift;
import dev.mcmod.hdfv.manufacture.Alloy;
import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.neoforge.material.Stock;
import dev.mcmod.hdfv.neoforge.multiblock.ControllerBlockEntity;
import dev.mcmod.hdfv.neoforge.sound.SoundSync;
import dev.mcmod.hdfv.neoforge.tutorial.Milestones;
import dev.mcmod.hdfv.petroleum.Oilwell;
import dev.mcmod.hdfv.sound.MachineSound;
import dev.mcmod.hdfv.structure.Structures;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The drilling rig. Spends power and steel casing to drill down towards its
 * target depth. Reaching the depth of the oil field under the well turns the
 * well into a {@link WellheadBlock}; reaching the target without meeting a
 * field leaves a dry hole.
 */
public final class DrillingRigBlockEntity extends ControllerBlockEntity implements Configurable {
    /**
     * STRUCK_OIL is final; DRY_HOLE lasts until the target is raised past the depth drilled.
     */
    public enum State {
        NOT_FORMED, IDLE, NO_POWER, NO_CASING, DRILLING, STRUCK_OIL, DRY_HOLE
    }

    /** Casing stock: steel in, spent on the way down. */
    private final ItemStackHandler casing = new ItemStackHandler(3) {
        @Override
        public boolean isItemValid(int slot, ItemStack s) {
            Alloy a = Stock.alloy(s);
            return a == Alloy.STEEL || a == Alloy.ALLOY_STEEL;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Marks the rig dirty so slot changes are saved.
            setChanged();
        }
    };
    private boolean running;
    private double drilledM;

    // Casing steel already taken from the slots but not yet worn away, in kg.
    private double casingKg;
    /** The depth to drill to, in metres. Defaults to {@link #DRY_DEPTH_M}. */
    private double targetM = DRY_DEPTH_M;
    /** Accepted range for {@link #targetM}, metres. */
    public static final double MIN_TARGET_M = 100, MAX_TARGET_M = 3000;
    private State state = State.NOT_FORMED;

    public DrillingRigBlockEntity(BlockPos pos, BlockState state) {
        super(HdfvPetroleum.RIG_ENTITY.get(), pos, state, Structures.DRILLING_RIG, Oilwell.RIG_W); // 75 kW
    }

    public ItemStackHandler casing() {
        return casing;
    }

    public State state() {
        return state;
    }

    public double drilledM() {
        return drilledM;
    }

    public void setRunning(boolean on) {
        running = on;
        setChanged();
    }

    /** Position of the rotary cell of the formed structure, or null. */
    public BlockPos rotary() {
        // No match means the structure is not formed.
        var m = multiblock.match();
        if (m == null)
            return null;
        for (var c : m.cells()) {
            if ("rig_rotary".equals(c.kind()))
                return new BlockPos(c.x(), c.y(), c.z());
        }
        return null;
    }

    public double targetM() {
        return targetM;
    }

    public static final double DRY_DEPTH_M = 1000;
    /** Rock strength assumed where there is no field under the well. */
    public static final double DEFAULT_ROCK_PA = 80e6;

    /** Drilling sound while the bit is turning. */
    @Override
    protected MachineSound.Hum hum() {
        return state == State.DRILLING ? MachineSound.drillingRig(Oilwell.RIG_W, true) : null;
    }

    @Override
    protected void work(ServerLevel level, boolean formed) {
        // Once struck, the rotary cell has become a wellhead and the rig never works again.
        if (state == State.STRUCK_OIL)
            return;
        // A dry hole stays dry until the target is raised past the depth reached.
        if (state == State.DRY_HOLE) {
            // The 1e-9 margin absorbs rounding in the accumulated depth.
            if (drilledM < targetM - 1e-9)
                state = State.IDLE;
            else
                return;
        }
        if (!formed) {
            state = State.NOT_FORMED;
            return;
        }
        if (!running) {
            state = State.IDLE;
            return;
        }

        BlockPos well = rotary();
        var field = OilFieldData.of(level).field(level, well);
        // No field under the well: the hole can only end dry at the target.
        double fieldDepth = field != null ? field.depthM() : Double.POSITIVE_INFINITY;
        // Stop at whichever comes first, the field or the target.
        double target = Math.min(fieldDepth, targetM);
        double rock = field != null ? field.rockStrengthPa() : DEFAULT_ROCK_PA;

        // Metres the bit makes this tick at full power through this rock.
        double metres = Lift.penetrationMPerS(Oilwell.RIG_W, Oilwell.BIT_M, rock) * HdfvConfig.workSecondsPerTick();

        // The bit wears casing: 9.7 kg of steel per metre. Take joints until
        // this tick's metres are covered.
        while (casingKg < metres * Oilwell.CASING_KG_PER_M && takeSteel()) {
        }
        if (casingKg < metres * Oilwell.CASING_KG_PER_M) {
            state = State.NO_CASING;
            return;
        }
        // share scales the tick, and casing is worn only for the metres actually drilled. Example:
        // 0.5 m at 9.7 kg/m needs 4.85 kg on hand; at half power 0.25 m is drilled and 2.425 kg
        // worn, with the rest carried over.
        double share = draw(Oilwell.RIG_W);
        if (share <= 0) {
            state = State.NO_POWER;
            return;
        }
        metres *= share; // a power-limited tick drills proportionally less
        casingKg -= metres * Oilwell.CASING_KG_PER_M;
        // Depth is clamped to the stop point, so it never overshoots the field or the target.
        drilledM = Math.min(target, drilledM + metres);
        state = State.DRILLING;

        if (drilledM >= target - 1e-9) {
            // Oil is struck only when the field is no deeper than the target; otherwise the hole
            // ends dry at the target.
            if (field != null && drilledM >= fieldDepth - 1e-9) {
                // Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(well, HdfvPetroleum.WELLHEAD.get().defaultBlockState(), 3);
                SoundSync.event(level, Vec3.atCenterOf(well), MachineSound.Event.GUSHER, 0);
                state = State.STRUCK_OIL;
                if (level instanceof ServerLevel server)
                    Milestones.near(server, well, 32, "gusher");
            } else
                state = State.DRY_HOLE; // target reached without meeting the field
            // Either outcome stops the rig, so use and set no longer restart it by themselves.
            running = false;
        }
        setChanged();
    }

    /** Feed the bit one casing joint out of the slots. */
    private boolean takeSteel() {
        for (int i = 0; i < casing.getSlots(); i++) {
            ItemStack s = casing.getStackInSlot(i);
            if (!s.isEmpty()) {
                // Price the joint from a copy before extracting it.
                double kg = Stock.kg(s.copyWithCount(1));
                casing.extractItem(i, 1, false);
                casingKg += kg;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean use(Player player, InteractionHand hand, ItemStack held) {
        if (!held.isEmpty()) {
            // All slots share the same rule, so slot 0 stands for every slot.
            if (!casing.isItemValid(0, held))
                return false;
            // Fills the slots in order and hands back whatever did not fit.
            ItemStack left = held.copy();
            for (int i = 0; i < casing.getSlots() && !left.isEmpty(); i++)
                left = casing.insertItem(i, left, false);
            player.setItemInHand(hand, left);
            return true;
        }
        // Bare hand toggles the rig, except on a struck or dry hole.
        if (state != State.STRUCK_OIL && state != State.DRY_HOLE)
            running = !running;
        setChanged();
        return true;
    }

    @Override
    public PetroleumMenu.Kind kind() {
        return PetroleumMenu.Kind.RIG;
    }

    @Override
    public IItemHandler menuItems() {
        return casing;
    }

    @Override
    public Component set(String key, double value) {
        switch (key) {
            case "running" -> {
                // A struck well cannot be restarted.
                if (state == State.STRUCK_OIL)
                    return Component.translatable("hdfv.rig.state.struck_oil");
                // Values above 0.5 mean on, so 1 starts the rig and 0 stops it.
                running = value > 0.5;
            }
            case "target" -> {
                // Only targets inside the range and not shallower than the
                // hole already is.
                if (!(value >= MIN_TARGET_M && value <= MAX_TARGET_M))
                    return Configurable.outOfRange(key, MIN_TARGET_M, MAX_TARGET_M);
                if (value < drilledM)
                    return Component.translatable("hdfv.gui.rig.shallower");
                targetM = value;
                // Raising the target past the depth drilled reopens a dry hole for drilling.
                if (state == State.DRY_HOLE && targetM > drilledM + 1e-9)
                    state = State.IDLE;
            }
            default -> {
                return Component.translatable("hdfv.gui.no_setting");
            }
        }
        setChanged();
        return null;
    }

    @Override
    public CompoundTag view() {
        CompoundTag t = new CompoundTag();
        t.putString("State", state.name().toLowerCase(Locale.ROOT));
        t.putBoolean("Running", running);
        t.putDouble("Drilled", drilledM);
        t.putDouble("Target", targetM);
        // Steel on hand: the residue already taken plus every joint in the slots.
        double steel = casingKg;
        for (int i = 0; i < casing.getSlots(); i++)
            steel += Stock.kg(casing.getStackInSlot(i));
        t.putDouble("Steel", steel);
        // Power drawn, as last recorded by the controller.
        t.putDouble("PowerW", lastW);
        return t;
    }

    @Override
    public List<ItemStack> drops() {
        // Only the slot stacks drop; steel already taken into casingKg is lost.
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < casing.getSlots(); i++)
            if (!casing.getStackInSlot(i).isEmpty())
                out.add(casing.getStackInSlot(i));
        return out;
    }

    @Override
    public Component status() {
        // Steel in the slots, rounded per slot.
        int steel = 0;
        // Counts only the slots, rounded per slot, so it can differ from the Steel value in view.
        for (int i = 0; i < casing.getSlots(); i++)
            steel += (int) Math.round(Stock.kg(casing.getStackInSlot(i)));
        return Component.translatable("hdfv.rig.status",
                Component.translatable("hdfv.rig.state." + state.name().toLowerCase(Locale.ROOT)),
                String.format(Locale.ROOT, "%.0f", drilledM), steel);
    }

    @Override
    protected void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Casing", casing.serializeNBT(registries));
        tag.putBoolean("Running", running);
        tag.putDouble("Drilled", drilledM);
        tag.putDouble("CasingKg", casingKg);
        tag.putString("State", state.name());
        tag.putDouble("Target", targetM);
    }

    @Override
    protected void load(CompoundTag tag, HolderLookup.Provider registries) {
        // Saves without a target fall back to the default depth.
        targetM = tag.contains("Target") ? tag.getDouble("Target") : DRY_DEPTH_M;
        if (tag.contains("Casing"))
            casing.deserializeNBT(registries, tag.getCompound("Casing"));
        running = tag.getBoolean("Running");
        drilledM = tag.getDouble("Drilled");
        casingKg = tag.getDouble("CasingKg");
        try {
            // A missing or unrecognised name falls back to NOT_FORMED.
            state = State.valueOf(tag.getString("State"));
        } catch (IllegalArgumentException e) {
            state = State.NOT_FORMED;
        }
    }
}
