/*
 * Drives a shaft line from stored FE. Each tick, energy is pulled from the electric network and
 * offered to the line as mechanical watts through MOTOR's curve. Once the line settles, that power
 * is charged back against the buffer. Fractions of FE too small to draw are carried in owedFe and
 * saved along with it.
 */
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
 * Electric Motor: spins a shaft line from FE, turning stored electric watts into shaft watts through
 * MOTOR's conversion curve, capped at 15 kW.
 */
public final class MotorBlockEntity extends PowerBlockEntity implements ShaftEnd {
    /** Holds two ticks' worth of FE at full output. */
    private final Buffer buffer =
        new Buffer((int) Math.ceil(2 * fePerTick(PowerPlant.MOTOR.inputForOutput(PowerPlant.MOTOR_W))),
            Integer.MAX_VALUE, 0, this::setChanged);

    /**
     * FE already spent but not yet drawn from the buffer: the fractional part that settle leaves
     * over.
     */
    private double owedFe;
    private double lastW;
    private double rpm;

    public MotorBlockEntity(BlockPos pos, BlockState state) {
        super(HdfvPower.MOTOR_ENTITY.get(), pos, state);
    }

    public IEnergyStorage energy() {
        return buffer;
    }

    public double lastShaftW() {
        return lastW;
    }

    @Override
    public ShaftLine.End lineEnd(double lineRpm) {
        // Owed FE is subtracted first so the offer never counts energy already spent; e.g. 10 FE
        // stored with 0.4 owed offers watts(9.6).
        double electric = watts(buffer.getEnergyStored() - owedFe);
        // An empty buffer offers 0; otherwise the offer is MOTOR's output for that input, capped
        // at MOTOR_W.
        double mech = electric > 0 ? Math.min(PowerPlant.MOTOR_W, PowerPlant.MOTOR.outputForInput(electric)) : 0;
        return new ShaftLine.End(mech, 0, PowerPlant.MOTOR_INERTIA);
    }

    @Override
    public void settle(double lineRpm, double givenW, double gotW, double standLoadW) {
        this.rpm = lineRpm;
        lastW = givenW;
        // Fractional FE carries over to the next settle.
        double fe = (givenW > 0 ? fePerTick(PowerPlant.MOTOR.inputForOutput(givenW)) : 0) + owedFe;
        // E.g. 12.7 FE for this tick plus 0.4 owed makes 13.1: 13 are drawn and 0.1 is carried.
        int whole = (int) Math.floor(fe);
        buffer.use(whole);
        owedFe = fe - whole;
    }

    @Override
    public void tick() {
        if (level == null) return;
        EnergyNetworks.pull(level, worldPosition, buffer);
        ShaftNetworks.tick(level, worldPosition);
        // At 5 rpm or below, the sound is reported as null.
        SoundSync.report(this,
            rpm > 5 ? MachineSound.electricMachine(rpm, lastW, 15000.0) : null);
    }

    @Override
    public Component status() {
        // A lastW of 12345 W shows as "12.3" kW.
        return Component.translatable("hdfv.power.motor",
            String.format(Locale.ROOT, "%.1f", lastW / 1000),
            String.format(Locale.ROOT, "%.0f", rpm));
    }

    @Override
    protected void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("fe", buffer.getEnergyStored());
        // The owed fraction is saved so it survives a reload.
        tag.putDouble("owed", owedFe);
    }

    @Override
    protected void load(CompoundTag tag, HolderLookup.Provider registries) {
        buffer.set(tag.getInt("fe"));
        owedFe = tag.getDouble("owed");
    }
}
