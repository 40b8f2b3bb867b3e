package dev.mcmod.hdfv.neoforge.client.sound;

import dev.mcmod.aerocore.api.acoustics.Dsp;
import dev.mcmod.aerocore.api.acoustics.Loudness;
import dev.mcmod.aerocore.api.acoustics.Noise;
import dev.mcmod.aerocore.api.acoustics.ProcessNoise;
import dev.mcmod.aerocore.api.acoustics.SonicBoom;
import dev.mcmod.aerocore.neoforge.client.sound.RuntimeSounds;
import dev.mcmod.aerocore.neoforge.client.sound.SoundHooks;
import dev.mcmod.aerocore.neoforge.client.sound.SynthInstance;
import dev.mcmod.hdfv.sound.MachineSound;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Short client cues: the synthesized boom and the subtitle shown with it. */
final class Cues {
    private Cues() {}

    /**
     * A sonic boom from a body of {@code lengthM} passing at {@code mach}, heard
     * {@code distanceM} away: the N-wave's duration, rounded to 5 ms, picks the
     * registered {@code hdfv:boom/n<ms>}, synthesized on first use and played at
     * {@code at}.
     */
    static void boom(ClientLevel level, Vec3 at, double lengthM, double mach, double distanceM,
                     double soundMps, double volume) {
        var wave = SonicBoom.nWave(Math.max(2, lengthM), mach, Math.max(distanceM, 1),
                101325, 101325, soundMps, 0.1, 1.9);
        // The negated test also drops a NaN overpressure.
        if (!(wave.overpressurePa() > 0)) return;
        // Rounds to 5 ms and clamps to 5 to 600 ms, so there are at most 120 boom sounds. For
        // example, 0.1234 s becomes 125 ms.
        int ms = Math.clamp(Math.round(wave.durationS() * 1000 / 5) * 5L, 5, 600);
        var id = RuntimeSounds.id("hdfv", "boom/n" + ms);
        // Synthesized on the calling thread the first time a duration is heard, then reused.
        if (!RuntimeSounds.defined(id)) RuntimeSounds.define(id, boomSamples(ms / 1000.0));
        // Volume follows the wave's peak level.
        double peakDb = Dsp.splDb(wave.overpressurePa());
        var s = SynthInstance.buffered(id, SoundSource.NEUTRAL, false);
        s.at(at.x, at.y, at.z);
        // The level is taken 5 dB below the peak, and the gain is capped at 1.
        s.volume((float) Math.min(1, Loudness.gain(peakDb - 5) * volume));
        Minecraft.getInstance().getSoundManager().play(s);
        subtitle("boom", at, 2000);
        SoundDebug.log("boom: {} Pa, {} ms at {} m (Mach {})", Math.round(wave.overpressurePa() * 10) / 10.0,
                ms, Math.round(distanceM), Math.round(mach * 100) / 100.0);
    }

    /**
     * The boom's samples: the N-wave followed by a tail, with low-passed noise
     * laid over both, rising through the wave and decaying after it.
     */
    static float[] boomSamples(double durationS) {
        float[] n = SonicBoom.samples(new SonicBoom.NWave(1, durationS), 0.0015, 1);
        int tail = 22050; // noise tail after the wave
        float[] out = new float[n.length + tail];
        System.arraycopy(n, 0, out, 0, n.length);
        // The noise is seeded from the duration, so the same duration always yields the same
        // samples.
        var noise = new Noise(Double.doubleToLongBits(durationS));
        double low = 0;
        for (int i = 0; i < out.length; i++) {
            low += (noise.white() - low) * 0.01; // one-pole lowpass
            // The envelope ramps linearly from 0 to 1 across the wave, then decays with a time
            // constant of 6615 samples. It ends near 0.036 at the end of the 22050-sample tail.
            double env = i < n.length
                    ? (double) i / n.length
                    : Math.exp(-(i - n.length) / (tail * 0.3));
            // The noise is added on top of the copied wave. The tail is noise alone.
            out[i] += (float) (1.5 * low * env);
        }
        return out;
    }

    /** Shows the {@code subtitles.hdfv.<key>} subtitle at {@code at}. */
    static void subtitle(String key, Vec3 at, double range) {
        SoundHooks.subtitle("subtitles.hdfv." + key, at.x, at.y, at.z, (float) range);
    }

    /**
     * A machine voice: the registered loop to pair with an AeroCore process.
     */
    static String machine(ProcessNoise.Process p) {
        // This switch expression has no default, so a new Process constant fails to compile until
        // it is mapped here.
        return switch (p) {
            case TURNING, MILLING, DRILLING, BORING, GRINDING, FINISHING,
                    GEAR_CUTTING, STROKE, SAWING, THREADING -> "machine";
            case SPARK_EROSION, ELECTROCHEMICAL, LASER, PLASMA, WATERJET -> "cutting";
            case RIVET_SQUEEZE, RIVET_IMPACT, RIVET_DRILL -> "rivet";
            case WELD_MIG, WELD_TIG -> "weld";
            case BURNER -> "burner";
            case PRESS -> "press";
            case STEAM -> "steam";
            case PUMP -> "pump";
            case COMPRESSOR -> "compressor";
            case FAN -> "fan";
            case SPRAY -> "spray";
            case CRANE -> "hoist";
            case HUM, BELT, CURING -> "motor";
        };
    }

    /** The sound name for a machine event. */
    static String event(MachineSound.Event e) {
        return switch (e) {
            case RIVET -> "rivet";
            case WELD -> "weld";
            case DONE -> "buzzer";
            case HOIST -> "hoist";
            case GUSHER -> "gusher";
            case DOOR -> "door_motor";
        };
    }
}
