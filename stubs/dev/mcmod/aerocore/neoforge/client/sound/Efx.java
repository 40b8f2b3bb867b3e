// Stand-in for aerocore's Efx: the per-sound filter path (direct gain, high-frequency gain, reverb send) an OpenAL
// EFX device would apply; the device is a sink here, so the path is kept on the instance.
package dev.mcmod.aerocore.neoforge.client.sound;

public final class Efx {
    private static volatile boolean wanted = true;
    private static int filtered;

    private Efx() {}

    /** Gains 0..1: the direct sound, its high frequencies relative to it, and the send to the room's reverb. */
    public record Path(float gain, float gainHf, float send) {
        public static final Path CLEAR = new Path(1, 1, 0);
    }

    public static void want(boolean on) {
        wanted = on;
    }

    public static boolean available() {
        return wanted;
    }

    /** Sets the sound's path; a path other than clear counts as filtered. */
    public static void path(SynthInstance sound, Path path) {
        if (sound == null || !wanted) return;
        boolean was = !Path.CLEAR.equals(sound.path()), now = !Path.CLEAR.equals(path);
        synchronized (Efx.class) {
            filtered += (now ? 1 : 0) - (was ? 1 : 0);
        }
        sound.path(path);
    }

    /** How many sounds have a filtering path set. */
    public static synchronized int filtered() {
        return Math.max(0, filtered);
    }
}
