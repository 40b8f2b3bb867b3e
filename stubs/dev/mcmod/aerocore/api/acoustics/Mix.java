// Stand-in for aerocore's Mix: a voice that sums other voices, each through its own gain.
package dev.mcmod.aerocore.api.acoustics;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Mix implements Voice {

    /** One voice in the mix and its gain. */
    public static final class Input {
        private final Voice voice;
        private volatile double gain;

        Input(Voice voice, double gain) { this.voice = voice; this.gain = gain; }

        public double gain() { return gain; }

        public void gain(double gain) { this.gain = gain; }
    }

    private final List<Input> inputs = new CopyOnWriteArrayList<>();
    private float[] scratch = new float[0];

    public Input add(Voice voice, double gain) {
        Input in = new Input(voice, gain);
        inputs.add(in);
        return in;
    }

    @Override
    public void render(float[] out, int offset, int n) {
        Arrays.fill(out, offset, offset + n, 0f);
        if (scratch.length < n) scratch = new float[n];
        for (Input in : inputs) {
            in.voice.render(scratch, 0, n); // every voice advances, heard or not
            float g = (float) in.gain;
            if (g != 0) for (int i = 0; i < n; i++) out[offset + i] += g * scratch[i];
        }
    }
}
