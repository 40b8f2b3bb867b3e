package dev.mcmod.hdfv.sound;

import dev.mcmod.aerocore.api.acoustics.Voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The one-shot voice: sounds that play as events. Events are queued from another thread and
 * mixed in render.
 */
final class EventVoice implements Voice {

    /**
     * The read position into samples. Only render touches it.
     */
    private static final class Event {
        final float[] samples;
        final double levelDb;
        int at;

        Event(float[] samples, double levelDb) {
            this.samples = samples;
            this.levelDb = levelDb;
        }
    }

    private final ConcurrentLinkedQueue<Event> queued = new ConcurrentLinkedQueue<>();
    private final List<Event> playing = new ArrayList<>();
    /**
     * Read by levelDb and written by play, so every access holds this list's lock.
     */
    private final List<double[]> heard = new ArrayList<>();   // {end nanos, level dB}

    /** Samples are mono at 44100 Hz, level in dB. */
    void play(float[] samples, double levelDb) {
        // Empty sounds and anything at or below -90 dB are not worth mixing.
        if (samples == null || samples.length == 0 || levelDb <= -90.0) return;
        queued.add(new Event(samples, levelDb));
        synchronized (heard) {
            // End time from length at 44100 Hz: 22050 samples sound for 0.5 s.
            heard.add(new double[]{System.nanoTime() + samples.length * 1e9 / 44100.0, levelDb});
        }
    }

    /** The loudest event still sounding, in dB, or -100 when none is. */
    double levelDb() {
        double now = System.nanoTime();
        double level = -100;
        synchronized (heard) {
            var it = heard.iterator();
            while (it.hasNext()) {
                var h = it.next();
                if (h[0] < now) {
                    it.remove();
                } else {
                    level = Math.max(level, h[1]);
                }
            }
        }
        return level;
    }

    @Override public void render(float[] out, int offset, int n) {
        Arrays.fill(out, offset, offset + n, 0f);
        Event e;
        while ((e = queued.poll()) != null) playing.add(e);
        if (playing.isEmpty()) return;
        // Gains are relative to the loudest playing event, which plays at full scale.
        double top = -100;
        for (var event : playing) top = Math.max(top, event.levelDb);
        var it = playing.iterator();
        while (it.hasNext()) {
            var event = it.next();
            // Relative gain: an event 6 dB below the loudest plays at about 0.5.
            float g = (float) Math.pow(10, (event.levelDb - top) / 20);
            // The last block of an event may be shorter than n, and the rest stays silent.
            int k = Math.min(n, event.samples.length - event.at);
            for (int i = 0; i < k; i++) out[offset + i] += event.samples[event.at + i] * g;
            event.at += k;
            if (event.at >= event.samples.length) it.remove();
        }
    }
}
