package dev.mcmod.hdfv.neoforge.power;

import dev.mcmod.hdfv.neoforge.sound.SoundSync;
import dev.mcmod.hdfv.power.PowerPlant;
import dev.mcmod.hdfv.power.ShaftLine;
import dev.mcmod.hdfv.sound.MachineSound;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * A shaft-driven generator: turns shaft power into FE through the {@link PowerPlant#GENERATOR}
 * efficiency curve and feeds it to the energy network. It draws only what the FE buffer has room for —
 * a full buffer stops the draw — and nothing below its cut-in speed.
 */
public final class GeneratorBlockEntity extends PowerBlockEntity implements ShaftEnd {

    /** Rated electric output in watts; the buffer holds two ticks' worth. */
    private static final double RATED_W = 50_000;

    /**
     * Capacity is two ticks at rated output, rounded up; the buffer's fill is restored through
     * set() in load().
     */
    private final Buffer buffer = new Buffer((int) Math.ceil(2.0 * fePerTick(RATED_W)),
            0, Integer.MAX_VALUE, this::setChanged);
    private double owedFe;
    private double lastW, rpm;

    public GeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(HdfvPower.GENERATOR_ENTITY.get(), pos, state);
    }

    public IEnergyStorage energy() {
        return buffer;
    }

    public double lastElectricW() {
        return lastW;
    }

    @Override
    public ShaftLine.End lineEnd(double lineRpm) {
        // The carried fraction counts against free room, so the draw never outruns what the buffer
        // can take.
        var room = watts(buffer.room() - owedFe);
        // Electric target is clamped to 0…RATED_W; a full buffer gives 0 and stops the draw.
        double electric = Math.min(Math.max(room, 0.0), RATED_W);
        // No draw below the cut-in speed of 225 rpm.
        double mech = lineRpm >= 225.0 && electric > 0
                ? PowerPlant.GENERATOR.inputForOutput(electric) : 0;
        return new ShaftLine.End(0, mech, PowerPlant.GENERATOR_INERTIA);
    }

    @Override
    public void settle(double lineRpm, double givenW, double gotW, double standLoadW) {
        rpm = lineRpm;
        // gotW is mechanical power actually delivered. The efficiency curve turns it into electric
        // watts, which are 0 when nothing arrived.
        lastW = gotW > 0 ? PowerPlant.GENERATOR.outputForInput(gotW) : 0;
        // The fraction carries across ticks: 12.7 FE adds 12 now and owes 0.7 to the next tick.
        double fe = fePerTick(lastW) + owedFe;
        int whole = (int) Math.floor(fe);
        buffer.add(whole);
        owedFe = fe - whole;
    }

    @Override
    public void tick() {
        if (level == null) return;
        ShaftNetworks.tick(level, worldPosition);
        EnergyNetworks.tick(level, worldPosition);
        // The generator's hum, only while the shaft turns.
        SoundSync.report(this,
                rpm > 5 ? MachineSound.electricMachine(
                        rpm, lastW, RATED_W) : null);
    }

    @Override
    public Component status() {
        return Component.translatable("hdfv.power.generator",
                String.format(Locale.ROOT, "%.1f", lastW / 1000), String.format(Locale.ROOT, "%.0f", rpm));
    }

    @Override
    protected void save(CompoundTag tag, HolderLookup.Provider registries) {
        // The owed fraction is saved too, so no partial FE is lost across a reload.
        tag.putInt("fe", buffer.getEnergyStored());
        tag.putDouble("owed", owedFe);
    }

    @Override
    protected void load(CompoundTag tag, HolderLookup.Provider registries) {
        buffer.set(tag.getInt("fe"));
        owedFe = tag.getDouble("owed");
    }
}
