// Stand-in for aerocore's Voice: a mono sound source that renders float samples at 44.1 kHz on demand.
package dev.mcmod.aerocore.api.acoustics;

@FunctionalInterface
public interface Voice {

    /** The sample rate every voice renders at, Hz. */
    double RATE = 44100.0;

    /** Render the next {@code n} samples into {@code out} from {@code offset}. */
    void render(float[] out, int offset, int n);

    /** The next {@code seconds} of a voice as a fresh buffer, rendered in blocks as a live stream would be. */
    static float[] render(Voice voice, double seconds) {
        float[] out = new float[(int) Math.max(0, Math.round(seconds * RATE))];
        for (int at = 0; at < out.length; at += 1024) voice.render(out, at, Math.min(1024, out.length - at));
        return out;
    }
}
