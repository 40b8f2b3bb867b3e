// Stand-in for aerocore's SynthInstance: a sound instance whose samples come from the mod -- a buffer defined in
// RuntimeSounds, or a Voice rendered block by block as it plays. The sound device behind it is a sink, so each
// tick renders the next block and hands it to nothing.
package dev.mcmod.aerocore.neoforge.client.sound;

import dev.mcmod.aerocore.api.acoustics.Voice;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SynthInstance extends AbstractTickableSoundInstance {
    /** Samples per game tick at the voice rate. */
    static final int BLOCK = (int) Math.round(Voice.RATE / 20);
    /** Streamed instances playing now, for the stream budget. */
    static final AtomicInteger STREAMS = new AtomicInteger();

    private final Voice voice;
    private final float[] block = new float[BLOCK];
    private long played;
    private boolean finished;
    private Efx.Path path = Efx.Path.CLEAR;
    /** The samples handed to the device on the last tick. */
    private float[] handed = new float[0];

    private SynthInstance(ResourceLocation id, SoundSource source, boolean looped, Voice voice) {
        super(id, source);
        this.looping = looped;
        this.voice = voice;
        this.attenuation = Attenuation.NONE; // gains are computed by the mod
        if (voice != null) STREAMS.incrementAndGet();
    }

    /** Plays the buffer defined in RuntimeSounds under the id, once or looped. */
    public static SynthInstance buffered(ResourceLocation id, SoundSource source, boolean looped) {
        return new SynthInstance(id, source, looped, null);
    }

    /** Plays a voice as a live stream under the id. */
    public static SynthInstance streamed(ResourceLocation id, SoundSource source, Voice voice) {
        return new SynthInstance(id, source, true, voice);
    }

    public SynthInstance at(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public SynthInstance volume(float volume) {
        this.volume = Math.max(0, volume);
        return this;
    }

    public SynthInstance pitch(float pitch) {
        this.pitch = Math.clamp(pitch, 0.5f, 2f);
        return this;
    }

    public SynthInstance relative(boolean relative) {
        this.relative = relative;
        return this;
    }

    /** The filter path (gain, high-frequency gain, reverb send) last set by Efx. */
    public Efx.Path path() { return path; }

    void path(Efx.Path p) { path = p; }

    /** Renders the next tick's samples at the pitch; a buffer ends (or wraps when looped) at its end. */
    @Override
    public void tick() {
        if (isStopped()) return;
        int n = Math.max(1, Math.round(BLOCK * pitch));
        if (voice != null) {
            float[] out = n <= block.length ? block : new float[n];
            voice.render(out, 0, n);
            played += n;
            handed = java.util.Arrays.copyOf(out, n);
            return;
        }
        float[] samples = RuntimeSounds.samples(location);
        if (samples == null || samples.length == 0) {
            finish();
            return;
        }
        handed = new float[Math.min(n, samples.length)];
        for (int i = 0; i < handed.length; i++) handed[i] = samples[(int) ((played + i) % samples.length)];
        played += n;
        if (played >= samples.length) {
            if (looping) played %= samples.length;
            else finish();
        }
    }

    /** The samples the last tick handed to the (sink) device. */
    public float[] handed() { return handed.clone(); }

    /** Stops the sound. */
    public void finish() {
        if (finished) return;
        finished = true;
        if (voice != null) STREAMS.decrementAndGet();
        stop();
    }
}
