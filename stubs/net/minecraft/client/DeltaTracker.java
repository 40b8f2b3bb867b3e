// Stand-in for Minecraft's DeltaTracker: the time between client ticks, from the system clock.
package net.minecraft.client;

public interface DeltaTracker {
    /** How far into the current 50 ms tick the game is, 0 to 1. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** Ticks of real time that passed between the last two frames. */
    float getRealtimeDeltaTicks();

    /** The client's own tracker, advanced once per client tick. */
    final class Timer implements DeltaTracker {
        private static final double TICK_NANOS = 50_000_000.0;
        private long last = -1;
        private float realtimeTicks;

        void advance(long nanos) {
            realtimeTicks = last < 0 ? 1 : (float) ((nanos - last) / TICK_NANOS);
            last = nanos;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            if (last < 0) return 0;
            return (float) Math.min(1.0, (System.nanoTime() - last) / TICK_NANOS);
        }

        @Override
        public float getRealtimeDeltaTicks() { return realtimeTicks; }
    }
}
