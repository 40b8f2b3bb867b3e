/*
 * Checks that the engine sound built from live part readings behaves like a real engine, and that
 * machine hums, one-shot events and far-away loops bake to audible samples. The Stand record
 * answers the SoundInputs calls from four fixed values. heard() makes a fresh sound for an inline
 * four, feeds it one update and balances its mix, and the tests then read its sources and bake
 * loops. Loops are judged by RMS level and by Goertzel power at chosen frequencies, at 44100
 * samples a second.
 */
package dev.mcmod.hdfv.sound;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.acoustics.Surface;
import dev.mcmod.hdfv.part.engine.SampleEngines;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SoundTest {

    /** An engine on a stand as the part reports it: speed, load, throttle, running. */
    record Stand(double rpm, double load, double throttle, boolean running) implements SoundInputs {
        /**
         * Slot 0 gives the load, slot 1 gives 1 or 0 for running and any other slot gives 1,
         * whatever the id; a NaN load throws instead, which the second test uses to make the
         * engine's reading fail.
         */
        public double shown(String id, int i) {
            if (Double.isNaN(load)) throw new IllegalStateException("no reading");
            return i == 0 ? load : i == 1 ? (running ? 1 : 0) : 1;
        }
        /**
         * Turns rpm into radians per second as rpm × π / 30, so 3000 rpm gives about 314.2; the
         * rotor index is ignored, so every rotor turns at the same speed.
         */
        public double rotorSpeed(int r) { return rpm * Math.PI / 30; }
        public double input(String id, String name) { return name.equals("throttle") ? throttle : 1; }
        public double control(String n) { return 0; }
        public Vec3d velocity() { return Vec3d.ZERO; }
        public Surface surface(String p, int m) { return null; }
        public boolean wet() { return false; }
    }

    /**
     * An empty buffer gives NaN here, since a sum of 0 is divided by a length of 0.
     */
    static double rms(float[] x) {
        double s = 0;
        for (float f : x) s += f * f;
        return Math.sqrt(s / x.length);
    }

    /** Power of one frequency in a buffer (Goertzel). */
    static double power(float[] x, double hz) {
        // The coefficient assumes 44100 samples a second, the same rate that makes a half-second
        // loop 22050 samples long.
        double c = 2 * Math.cos(2 * Math.PI * hz / 44100), s1 = 0, s2 = 0;
        for (float v : x) {
            double s0 = v + c * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        // Squared magnitude divided by N², so a unit sine exactly at hz gives about 0.25 whatever
        // the buffer length, and buffers of different lengths can be compared.
        return (s1 * s1 + s2 * s2 - c * s1 * s2) / x.length / x.length;
    }

    static VehicleSound heard(Stand in) {
        // Each call builds a new sound, so the two engines compared in one test share no state.
        var s = VehicleSound.engine(SampleEngines.inlineFour(), 7);
        s.update(in);
        s.balance(5, false, VehicleSound.unity(), 293, 50);
        return s;
    }

    @Test
    void aRunningEngineSoundsAtItsFiringRateAndLouderAsItRevs() {
        var slow = heard(new Stand(1500, 0.5, 0.5, true));
        var fast = heard(new Stand(3000, 0.5, 0.5, true));
        float[] a = slow.bakeLoop(0.5), b = fast.bakeLoop(0.5);
        assertEquals(22050, a.length);
        assertTrue(rms(a) > 0.01 && rms(b) > 0.01);
        // a four-cylinder four-stroke fires twice a revolution: rpm / 30 Hz, and nothing between its harmonics
        assertTrue(power(a, 50) > 100 * power(a, 75));
        // At 3000 rpm the fundamental is 100 Hz, and 150 Hz is the midpoint to 200 Hz.
        assertTrue(power(b, 100) > 100 * power(b, 150));
        // The 3000 rpm engine's harmonics are 100, 200, 300 Hz and so on, so it must be nearly
        // silent at 50 Hz.
        assertTrue(power(a, 50) > 100 * power(b, 50));                  // the slower one's fundamental only
        assertTrue(fast.sources().getFirst().levelDb() > slow.sources().getFirst().levelDb());
        assertEquals(VehicleSound.Far.PISTON, fast.farKind());
        // the engines' group volume scales them in the mix
        var muted = VehicleSound.unity();
        muted.put(VehicleSound.Group.ENGINES, 0.0);
        // Balancing again without a new update is enough to apply the new group volumes; an
        // engines volume of 0 must give exact zero samples.
        fast.balance(5, false, muted, 293, 50);
        assertEquals(0, rms(fast.bakeLoop(0.1)));
    }

    @Test
    void aStoppedEngineIsSilentAndAFailingUpdaterIsHeardAsSilence() {
        var off = heard(new Stand(0, 0, 0, false));
        assertEquals(-100, off.sources().getFirst().levelDb());
        assertNull(off.farKind());
        assertEquals(0, rms(off.bakeLoop(0.2)));
        assertTrue(off.sources().getFirst().detail().endsWith(" off"));
        // cranking without firing still sounds
        assertTrue(heard(new Stand(200, 0, 0, false)).sources().getFirst().detail().contains("cranking"));

        // The NaN load makes shown throw; the sound must catch it, fall to -100 dB and carry the
        // exception's message in its detail.
        var broken = heard(new Stand(2000, Double.NaN, 0.5, true)).sources().getFirst();
        assertEquals(-100, broken.levelDb());
        assertTrue(broken.detail().contains("no reading"));
    }

    @Test
    void machineHumsAreBakedToLevelAndSentOnlyWhenTheyChangeEnough() {
        var hum = MachineSound.electricMachine(250, 10_000, 50_000);
        float[] loop = MachineSound.bake(hum, 0.5, 3);
        // The baked hum is scaled to an RMS of 0.25, within 0.001.
        assertEquals(0.25, rms(loop), 1e-3);
        assertTrue(hum.levelDb() > 0);
        assertEquals(-100, MachineSound.Hum.stand(true, 0.5).levelDb());
        assertFalse(MachineSound.electricMachine(2, 0, 50_000).running());
        // A move of 5 in the first argument and 500 in the second stays under the change
        // threshold, while 20 in the first or 6000 in the second crosses it.
        assertFalse(hum.differs(MachineSound.electricMachine(255, 10_500, 50_000)));
        assertTrue(hum.differs(MachineSound.electricMachine(270, 10_000, 50_000)));
        assertTrue(hum.differs(MachineSound.electricMachine(250, 16_000, 50_000)));
        assertEquals(0.3, MachineSound.steamEngine(100, 0, 15_000).load(), 1e-12);
        for (var e : MachineSound.Event.values()) {
            // Every event kind must be audible and yet begin at zero.
            var sound = MachineSound.event(e, 2, 1);
            assertTrue(rms(sound.samples()) > 0, e.name());
            assertEquals(0, sound.samples()[0], 1e-6, e.name());         // faded in
        }
        // Every far-away kind, looped for 0.2 s at 30 and 1, must be audible.
        for (var kind : VehicleSound.Far.values())
            assertTrue(rms(VehicleSound.loop(VehicleSound.far(kind, 30, 1), 0.2)) > 0, kind.name());
    }
}
