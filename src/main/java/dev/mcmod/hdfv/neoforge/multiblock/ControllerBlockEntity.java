package dev.mcmod.hdfv.neoforge.multiblock;

import dev.mcmod.hdfv.neoforge.power.Buffer;
import dev.mcmod.hdfv.neoforge.power.EnergyNetworks;
import dev.mcmod.hdfv.neoforge.power.PowerBlockEntity;
import dev.mcmod.hdfv.neoforge.sound.SoundSync;
import dev.mcmod.hdfv.sound.MachineSound;
import dev.mcmod.hdfv.structure.Pattern;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Base block entity for a machine's controller.
 *
 * <p>Subclasses define the machine: the pattern, the work to do and the status. The shared plumbing —
 * the {@link Multiblock}, the {@link Buffer energy store}, serialisation, the server tick — lives here,
 * so a machine body stays a few lines.
 */
public abstract class ControllerBlockEntity extends BlockEntity implements Multiblocks.Holder {

    /** The machine's structure, checked against its pattern. */
    protected final Multiblock multiblock;
    /** What the machine draws, pulled from the attached energy network. */
    protected final Buffer energy;

    protected ControllerBlockEntity(
            BlockEntityType<?> type, BlockPos pos, BlockState state, Pattern pattern, double ratedWatts) {
        super(type, pos, state);
        this.multiblock = new Multiblock(pattern, pos);
        // The first argument is two ticks of rated demand plus 10 FE: at 12.5 FE/t that is
        // ceil(25) + 10 = 35.
        this.energy = new Buffer(
                (int) Math.ceil(2 * PowerBlockEntity.fePerTick(ratedWatts)) + 10,
                Integer.MAX_VALUE, 0, this::setChanged);
    }

    @Override
    public Multiblock multiblock() {
        return multiblock;
    }

    /** The machine's energy buffer. */
    public Buffer energy() {
        return energy;
    }

    /** Server tick: keep the multiblock honest, then let the machine work. */
    public final void tick() {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // The multiblock ticks first so work() sees this tick's formed state.
        multiblock.tick(server);
        work(server, multiblock.formed());
        // Reported every tick, null included, so a machine that stops humming is noticed.
        SoundSync.report(this, hum());
    }

    /** Run the machine's work. Called every tick on the server, with whether the structure is formed. */
    protected abstract void work(ServerLevel level, boolean formed);

    /**
     * The steady hum this machine voices while running, or {@code null} to stay quiet. It is reported to
     * {@link SoundSync} every server tick.
     */
    protected MachineSound.Hum hum() {
        return null;
    }

    /** What the machine is doing, for the action bar. */
    public abstract Component status();

    /**
     * A player's use of the controller with the held stack (empty when used without an item). Returns
     * whether the use was handled.
     */
    public boolean use(Player player, InteractionHand hand, ItemStack held) {
        return false;
    }

    /** Items dropped into the world when this controller is broken. */
    public List<ItemStack> drops() {
        return List.of();
    }

    /** Hook run when the controller is broken, after its multiblock has dissolved. */
    protected void broken(ServerLevel level) {
    }

    /**
     * Draw the given power from the network through the buffer and return the fraction of the demand
     * that was met. Fractional FE is carried over between calls.
     */
    protected double draw(double watts) {
        // Reset first so the early return below reports zero watts.
        lastW = 0;
        // Zero, negative or NaN demand draws nothing.
        if (!(watts > 0)) {
            // No demand counts as fully met.
            return 1;
        }
        if (level != null) {
            EnergyNetworks.pull(level, worldPosition, energy);
        }
        double need = PowerBlockEntity.fePerTick(watts);
        double owed = need + owedFe;
        // All of the rounded-up demand must be stored, but only the whole part is taken; the rest
        // carries. Need 2.4 with nothing owed requires 3, takes 2 and owes 0.4; next tick owes
        // 2.8, requires 3, takes 2 and owes 0.8. The 1e-9 stops float error from rounding
        // 3.0000000001 up to 4.
        if (energy.getEnergyStored() >= Math.ceil(owed - 1e-9)) {
            int draw = (int) Math.floor(owed);
            energy.use(draw);
            owedFe = owed - draw;
            lastW = watts;
            return 1;
        }
        // Shortfall: everything stored is taken and the carry is dropped. Need 4 with 1 stored
        // gives 0.25, and lastW is a quarter of the demand.
        int have = energy.getEnergyStored();
        energy.use(have);
        owedFe = 0;
        lastW = watts * have / need;
        return have / need;
    }

    /** Fractional FE carried between power pulls, in [0, 1). */
    private double owedFe;

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Energy", energy.getEnergyStored());
        tag.putDouble("OwedFe", owedFe);
        // Machine state is written after the base keys, so a subclass using "Energy" or "OwedFe"
        // would overwrite them.
        save(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without these keys loads as an empty buffer with nothing owed.
        energy.set(tag.getInt("Energy"));
        owedFe = tag.getDouble("OwedFe");
        load(tag, registries);
    }

    /** Persist machine-specific state. Empty by default. */
    protected void save(CompoundTag tag, HolderLookup.Provider registries) {
    }

    /** Restore machine-specific state; the counterpart to {@link #save}. */
    protected void load(CompoundTag tag, HolderLookup.Provider registries) {
    }

    /**
     * State sent to clients for rendering; empty by default. Call {@link #sendView()} after it changes.
     */
    public CompoundTag view() {
        return new CompoundTag();
    }

    /** The most recently received view. */
    private CompoundTag shown = new CompoundTag();

    public CompoundTag shown() {
        return shown;
    }

    /** Tell the watchers to re-read {@link #view}. */
    public void sendView() {
        // Only the server pushes updates; a client call does nothing.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive only the view, never the energy or saved machine state.
        CompoundTag tag = new CompoundTag();
        tag.put("View", view());
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // A tag without "View" gives an empty compound, clearing what was shown.
        shown = tag.getCompound("View");
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider registries) {
        // The packet carries getUpdateTag, so chunk loads and later updates go through the same
        // path.
        handleUpdateTag(pkt.getTag(), registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Power actually drawn by the last call to {@link #draw}, in watts; zero when nothing was drawn. */
    protected double lastW;
}
