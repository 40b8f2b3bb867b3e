/*
 * Treadle power source: every tenth tick it looks for a living player or villager in the block
 * space above and, while one is there, offers PowerPlant.TREADLE_W to the shaft line. Each tick it
 * runs the shared network solve, which reads its offer through lineEnd and reports back line speed
 * and delivered power through settle.
 */
package dev.mcmod.hdfv.neoforge.power;

import dev.mcmod.hdfv.neoforge.sound.SoundSync;
import dev.mcmod.hdfv.neoforge.tutorial.Milestones;
import dev.mcmod.hdfv.power.PowerPlant;
import dev.mcmod.hdfv.power.ShaftLine;
import dev.mcmod.hdfv.sound.MachineSound;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Treadle: a player or villager standing on top drives the shaft
 * with about 75 W.
 */
public final class TreadleBlockEntity extends PowerBlockEntity implements ShaftEnd {

    private boolean pedalled;
    private int clock;
    private double lastW;
    private double rpm;

    public TreadleBlockEntity(BlockPos pos, BlockState state) {
        super(HdfvPower.TREADLE_ENTITY.get(), pos, state);
    }

    public boolean pedalled() { return pedalled; }

    @Override public ShaftLine.End lineEnd(double lineRpm) {
        return new ShaftLine.End(pedalled ? PowerPlant.TREADLE_W : 0, 0, 0.05);
    }

    @Override public void settle(double lineRpm, double givenW, double gotW, double standLoadW) {
        rpm = lineRpm;
        lastW = givenW;
    }

    @Override public void tick() {
        if (level == null) return;
        // Post-increment means the scan runs on the first tick and then every tenth; between scans
        // pedalled keeps the last result.
        if (clock++ % 10 == 0) {
            // The box is the block above, widened 0.1 on x and z so riders near its edges still
            // count.
            AABB on = new AABB(worldPosition.above()).inflate(0.1, 0.0, 0.1);
            var riders = level.getEntitiesOfClass(LivingEntity.class, on,
                e -> e.isAlive() && !e.isSpectator()
                    && (e instanceof Player || e instanceof Villager));
            pedalled = !riders.isEmpty();
            // rpm here comes from the previous tick's settle, because the network solve runs
            // below.
            if (rpm > 5) {
                for (LivingEntity e : riders) {
                    Milestones.reach(e, "pedalled", "");
                }
            }
        }
        ShaftNetworks.tick(level, worldPosition);
        SoundSync.report(this, pedalled && rpm > 5
            ? MachineSound.treadle(rpm, true) : null);
    }

    @Override public Component status() {
        return Component.translatable("hdfv.power.treadle",
            String.format(Locale.ROOT, "%.0f", lastW),
            String.format(Locale.ROOT, "%.0f", rpm));
    }
}
