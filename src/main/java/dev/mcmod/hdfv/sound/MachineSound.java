package dev.mcmod.hdfv.sound;

import dev.mcmod.aerocore.api.acoustics.GasJetNoise;
import dev.mcmod.aerocore.api.acoustics.ImpactNoise;
import dev.mcmod.aerocore.api.acoustics.MotorNoise;
import dev.mcmod.aerocore.api.acoustics.Noise;
import dev.mcmod.aerocore.api.acoustics.ProcessNoise;
import dev.mcmod.aerocore.api.acoustics.Voice;
import dev.mcmod.hdfv.manufacture.Head;
import dev.mcmod.hdfv.manufacture.Station;

/**
 * Sound descriptions and renders for the heavy equipment: machine tools,
 * presses, furnaces, ovens, drives and plant. Continuous hums are described
 * by a {@link Hum}; one-off work sounds are rendered by {@link #event}.
 *
 * @see ProcessNoise for what each process sounds like
 */
public final class MachineSound {
  private MachineSound() {}

  /** A rendered buffer and its level in dB. */
  public record Sound(float[] samples, double levelDb) {}

  /**
   * One machine's hum: process class, rated power, the spindle's teeth and
   * revolutions, the stroke rate, the load and whether it is running.
   * Non-finite or negative figures are sanitised to defined values.
   */
  public record Hum(ProcessNoise.Process process, double powerW, int teeth,
                    double revPerS, double strokeHz, double load,
                    boolean running) {
    public Hum {
      // NaN, infinite and negative figures all become 0; load ends in [0, 1] and teeth in [0,
      // 255], so the factories can pass raw ratios.
      powerW = Double.isFinite(powerW) ? Math.max(0, powerW) : 0;
      revPerS = Double.isFinite(revPerS) ? Math.max(0, revPerS) : 0;
      strokeHz = Double.isFinite(strokeHz) ? Math.max(0, strokeHz) : 0;
      load = Double.isFinite(load) ? Math.clamp(load, 0, 1) : 0;
      teeth = Math.clamp(teeth, 0, 255);
    }

    /** The stand hum: no process class, only load and running state. */
    public static Hum stand(boolean running, double load) {
      return new Hum(null, 0, 0, 0, 0, load, running);
    }

    public ProcessNoise.Spec spec(long seed) {
      // The model never gets less than 50 W, even for a zero-power hum such as the stand.
      return new ProcessNoise.Spec(process, Math.max(50, powerW), teeth,
          revPerS, strokeHz, seed);
    }

    public ProcessNoise.State state() { return new ProcessNoise.State(load, running); }

    public double levelDb() {
      // -100 dB marks silence when there is no process class.
      return process == null ? -100
          : ProcessNoise.soundPowerDb(spec(0), state());
    }

    /**
     * Quantised change test: load steps of 0.1, revolutions and stroke rate
     * past 5 %, power past 10 %. Class, teeth or running state changes always
     * count.
     */
    public boolean differs(Hum sent) {
      if (sent == null || sent.process != process || sent.teeth != teeth
          || sent.running != running) return true;
      return Math.abs(load - sent.load) >= 0.1
          || off(revPerS, sent.revPerS, 0.05)
          || off(strokeHz, sent.strokeHz, 0.05)
          || off(powerW, sent.powerW, 0.1);
    }

    private static boolean off(double a, double b, double share) {
      // Tolerance is relative to the last sent value, with a 1e-3 floor and an absolute minimum
      // change of 1e-3. Sent 10 rev/s needs a change above 0.5 to count; from 0, any change above
      // 1e-3 counts.
      return Math.abs(a - b) > share * Math.max(Math.abs(b), 1e-3)
          && Math.abs(a - b) > 1e-3;
    }
  }

  /**
   * The process class a station's work sounds like. A set head decides
   * first; otherwise the foundry, vulcanizer and composite oven have their
   * own sound, and any other station follows the step.
   */
  public static ProcessNoise.Process process(
      Station station, Head head, dev.mcmod.hdfv.manufacture.Process step
  ) {
    // Heads not listed fall through to the station and step rules below.
    if (head != null) // the chosen head decides the sound when it has one
      switch (head) {
      case CYLINDRICAL_GRINDING, INTERNAL_GRINDING, SURFACE_GRINDING,
           CENTRELESS_GRINDING, TOOL_GRINDING, GEAR_GRINDING
        -> { return ProcessNoise.Process.GRINDING; }
      case HONING, LAPPING, POLISHING, DEBURRING, CHAMFERING ->
        { return ProcessNoise.Process.FINISHING; }
      case HOBBING, GEAR_SHAPING, SHAVING ->
        { return ProcessNoise.Process.GEAR_CUTTING; }
      case SHAPER, SLOTTER, BROACHING ->
        { return ProcessNoise.Process.STROKE; }
      case BAND_SAW, COLD_SAW, HACKSAW ->
        { return ProcessNoise.Process.SAWING; }
      case SINKER_EDM, WIRE_EDM, HOLE_EDM ->
        { return ProcessNoise.Process.SPARK_EROSION; }
      case ECM -> { return ProcessNoise.Process.ELECTROCHEMICAL; }
      case LASER -> { return ProcessNoise.Process.LASER; }
      case PLASMA -> { return ProcessNoise.Process.PLASMA; }
      case WATERJET -> { return ProcessNoise.Process.WATERJET; }
      case THREAD_ROLLING, FLAT_DIE_ROLLING, TAPPING ->
        { return ProcessNoise.Process.THREADING; }
      case THREAD_MILLING -> { return ProcessNoise.Process.MILLING; }
      case SQUEEZE_RIVETER -> { return ProcessNoise.Process.RIVET_SQUEEZE; }
      case IMPACT_RIVETER -> { return ProcessNoise.Process.RIVET_IMPACT; }
      case DRILL_RIVETER -> { return ProcessNoise.Process.RIVET_DRILL; }
      default -> {}
    }
    // These stations override the step, so an idle foundry, vulcanizer or composite oven never
    // falls back to HUM.
    if (station == Station.FOUNDRY) return ProcessNoise.Process.BURNER;
    if (station == Station.VULCANIZER) return ProcessNoise.Process.STEAM;
    if (station == Station.COMPOSITE_OVEN) // lay-up is a blower, anything
      // else is the curing oven
      return step == dev.mcmod.hdfv.manufacture.Process.LAYUP
          ? ProcessNoise.Process.FAN : ProcessNoise.Process.CURING;
    if (step == null) return ProcessNoise.Process.HUM; // idle station
    // This switch expression has no default, so every step must map; a new step constant fails to
    // compile until it has a case.
    return switch (step) {
      case CAST -> ProcessNoise.Process.BURNER;
      case FORGE, FORM -> ProcessNoise.Process.PRESS;
      case LAYUP -> ProcessNoise.Process.FAN;
      case CURE -> ProcessNoise.Process.CURING;
      case VULCANIZE -> ProcessNoise.Process.STEAM;
      case TURN -> ProcessNoise.Process.TURNING;
      case MILL -> ProcessNoise.Process.MILLING;
      case PLANE -> ProcessNoise.Process.STROKE;
      case BORE -> ProcessNoise.Process.BORING;
      case DRILL -> ProcessNoise.Process.DRILLING;
      case GRIND -> ProcessNoise.Process.GRINDING;
      case WELD -> ProcessNoise.Process.WELD_MIG;
      case ASSEMBLE -> ProcessNoise.Process.COMPRESSOR;
      case SAW -> ProcessNoise.Process.SAWING;
      case LAP, POLISH, DEBURR -> ProcessNoise.Process.FINISHING;
      case TAP, THREAD -> ProcessNoise.Process.THREADING;
      // a profile on the welding station is a torch cut, elsewhere a
      // milling pass
      case PROFILE -> station == Station.WELDING_STATION
          ? ProcessNoise.Process.BURNER : ProcessNoise.Process.MILLING;
      case RIVET -> ProcessNoise.Process.RIVET_IMPACT;
    };
  }

  /**
   * A machine's hum from its station, head and step: the rated power (or a
   * nominal one), nominal teeth and revolutions per process class, and the
   * stroke rate for reciprocating heads. Working load is the share, kept
   * between 0.2 and 1.
   */
  public static Hum machine(
      Station station, Head head, dev.mcmod.hdfv.manufacture.Process step,
      double ratedW, double share, boolean working
  ) {
    var p = process(station, head, step);
    // A rated power of 0, negative or NaN falls back to 1500 W for assembly and 3000 W otherwise.
    double power = ratedW > 0
        ? ratedW : step == dev.mcmod.hdfv.manufacture.Process.ASSEMBLE
        ? 1500
        : 3000;
    int teeth = 0;
    double rev = 0, stroke = 0;
    switch (p) {
      case TURNING, BORING -> { teeth = 1; rev = 8; }
      case MILLING -> { teeth = 4; rev = 10; }
      case GEAR_CUTTING -> { teeth = 12; rev = 2; }
      case DRILLING, THREADING, RIVET_DRILL -> { teeth = 2; rev = 12; }
      case GRINDING, FINISHING -> rev = 30;
      case SAWING -> { // blade teeth and speed per saw type
        if (head == Head.COLD_SAW) { teeth = 120; rev = 1.0; }
        else if (head == Head.HACKSAW) { teeth = 60; rev = 0.5; }
        else { teeth = 200; rev = 0.5; } // band saw
      }
      case RIVET_SQUEEZE -> {
        stroke = 0.5;
      }
      case STROKE -> stroke = // strokes per second per head
          (head == Head.BROACHING ? 0.2
              : (head == Head.SHAPER || head == Head.SLOTTER) ? 1.0 : 0.33);
      case PRESS, COMPRESSOR, PUMP, FAN -> {
        if (p == ProcessNoise.Process.PRESS) stroke = 0.33; // 3 s per cycle
        else if (p == ProcessNoise.Process.COMPRESSOR
            || p == ProcessNoise.Process.PUMP) { teeth = 2; rev = 24; }
        else if (p == ProcessNoise.Process.FAN) { teeth = 6; rev = 16; }
      }
      default -> {}
    }
    // An idle machine gets load 0, a working one at least 0.2. A NaN share stays NaN through clamp
    // and is then set to 0 by Hum.
    return new Hum(p, power, teeth, rev, stroke,
        working ? Math.clamp(share, 0.2, 1) : 0, working);
  }

  /**
   * An electric drive's hum: its speed sets the revolutions, its load is
   * the actual over the rated power. It runs above 5 rpm.
   */
  public static Hum electricMachine(
      double rpm, double powerW, double ratedW) {
    boolean running = rpm > 5;
    // Power over rated can exceed 1; Hum clamps it. 2 kW of 4 kW rated gives load 0.5, and 1500
    // rpm gives 25 rev/s. The load is kept even at 5 rpm or below, where running is false.
    return new Hum(ProcessNoise.Process.HUM, Math.max(ratedW, 500),
        0, rpm / 60, 0, ratedW > 0 ? powerW / ratedW : 0, running);
  }

  /** A steam engine at its rpm; while running its load is at least 0.3. */
  public static Hum steamEngine(double rpm, double powerW, double ratedW) {
    boolean running = rpm > 5;
    // An unknown rating assumes half load, and while running the load is floored at 0.3.
    return new Hum(ProcessNoise.Process.STEAM, Math.max(ratedW, 500),
        0, rpm / 60, 0, running ? Math.max(0.3, ratedW > 0
        ? powerW / ratedW : 0.5) : 0, running);
  }

  /** A treadle drive: a belt that sounds while it is pedalled. */
  public static Hum treadle(double rpm, boolean pedalled) {
    // While pedalled the load stays 0.6 even at 5 rpm or below, where running is false.
    return new Hum(ProcessNoise.Process.BELT, 150, 0, rpm / 60, 0,
        pedalled ? 0.6 : 0, pedalled && rpm > 5);
  }

  /** A plant consumer: it hums at its load while running and is silent
   *  otherwise. */
  public static Hum plant(ProcessNoise.Process process, double powerW,
                          double load, boolean running) {
    int teeth = process == ProcessNoise.Process.FAN ? 6
        : process == ProcessNoise.Process.PUMP
        || process == ProcessNoise.Process.COMPRESSOR ? 2 : 0;
    double rev = process == ProcessNoise.Process.FAN ? 16
        : process == ProcessNoise.Process.PUMP
        || process == ProcessNoise.Process.COMPRESSOR ? 24 : 0;
    return new Hum(process, powerW, teeth, rev, 0,
        running ? load : 0, running);
  }

  /** A drilling rig: a motor turning its string while drilling. */
  public static Hum drillingRig(double powerW, boolean drilling) {
    return new Hum(ProcessNoise.Process.DRILLING, powerW, 3, 2.0, 0,
        drilling ? 0.8 : 0, drilling);
  }

  /** A pump jack: a periodic knock at its stroke rate. */
  public static Hum pumpJack(double powerW, double strokesPerMinute,
                             boolean pumping) {
    // 12 strokes per minute is 0.2 Hz.
    return new Hum(ProcessNoise.Process.STROKE, powerW, 0, 0,
        strokesPerMinute / 60, pumping ? 0.5 : 0, pumping);
  }

  /** Work events — the sounds between hums. */
  public enum Event { DOOR, WELD, RIVET, HOIST, GUSHER, DONE }

  /** Render one event fresh. */
  public static Sound event(Event e, double argument, long seed) {
    return switch (e) {
      // The door run is clamped to 0.5 to 12 s.
      case DOOR -> door(Math.clamp(argument, 0.5, 12), seed);
      case WELD -> new Sound(loop(new ProcessNoise(new ProcessNoise.Spec(
          ProcessNoise.Process.WELD_MIG, 6000, 0, 0, 0, seed)),
          new ProcessNoise.State(1, true), 0.7), 92);
      case RIVET -> { // ~0.45 s of blows
        var gun = new ProcessNoise(new ProcessNoise.Spec(
            ProcessNoise.Process.RIVET_IMPACT, 600, 0, 0, 0, seed));
        yield new Sound(loop(gun, new ProcessNoise.State(1, true), 0.45), 104);
      }
      case HOIST -> { // one lift: a second of the drive winding
        var hoist = new MotorNoise(MotorNoise.Spec.small(4000, seed));
        hoist.set(new MotorNoise.State(25, 0.7, 0));
        float[] s = Voice.render(hoist, 1.0);
        fade(s, 0.15);
        yield new Sound(s, 84);
      }
      case GUSHER -> {
        var jet = new GasJetNoise(new GasJetNoise.Spec(
            2.0, 3.0e6, 0.12, 330, seed));
        jet.release();
        float[] s = Voice.render(jet, 4.0); // long enough to hear it sustain
        fade(s, 0.3);
        yield new Sound(s, 128);
      }
      case DONE -> new Sound(buzzer(seed), 86);
    };
  }

  /** Door: the motor winding, a chain rattle the whole way, the slap at the
   *  end stops. */
  private static Sound door(double seconds, long seed) {
    var motor = new MotorNoise(MotorNoise.Spec.small(1500, seed));
    motor.set(new MotorNoise.State(24, 0.8, 0));
    float[] run = Voice.render(motor, seconds);
    var chain = new Noise(seed + 1);
    // chain slack: a click every 50-90 ms along the run
    var link = ImpactNoise.Spec.steelPart(0.05);
    float[] clink = ImpactNoise.render(link, 0.30, seed + 2);
    for (int at = 0; at < run.length;
         at += (int) (44100 * (0.05 + 0.04 * chain.uniform()))) {
      // A click that starts near the end is cut off at the run's end rather than written past it.
      for (int i = 0; i < clink.length && at + i < run.length; i++)
        run[at + i] += 0.3f * clink[i];
    }
    fade(run, 0.10);
    float[] stop = ImpactNoise.render(ImpactNoise.Spec.steelPart(0.8),
        0.8, seed + 3);
    float[] out = new float[run.length + stop.length];
    System.arraycopy(run, 0, out, 0, run.length);
    for (int i = 0; i < stop.length; i++)
      out[run.length - Math.min(run.length, 2205) + i] += stop[i];
    return new Sound(out, 96);
  }

  private static float[] buzzer(long seed) {
    // 0.6 s of a 400 Hz square wave, amplitude-modulated at 50 Hz
    float[] s = new float[26460];
    for (int i = 0; i < s.length; i++) {
      double t = i / 44100.0;
      // Phase within the current 400 Hz cycle; the first half of each cycle is high.
      double p = ((t * 400) % 1.0);
      s[i] = (float) (0.5 * (p < 0.5 ? 1 : -1)
          * (0.7 + 0.3 * Math.sin(2 * Math.PI * 50 * t)));
    }
    fade(s, 0.02);
    return s;
  }

  /** Render a model in the given state, faded at both ends. */
  private static float[] loop(ProcessNoise model,
                              ProcessNoise.State state, double seconds) {
    model.set(state);
    float[] s = Voice.render(model, seconds);
    fade(s, 0.05);
    return s;
  }

  /** Linear fade-in and fade-out over {@code seconds} at each end. */
  private static void fade(float[] s, double seconds) {
    // n is capped at half the buffer so fade-in and fade-out never overlap; an empty or one-sample
    // buffer is left unchanged. 0.05 s is 2205 samples.
    int n = Math.min(s.length / 2, (int) (seconds * 44100));
    for (int i = 0; i < n; i++) {
      // Gain rises from 0 to (n-1)/n, so the first and last samples become 0.
      float g = (float) i / n;
      s[i] *= g;
      s[s.length - 1 - i] *= g;
    }
  }

  /** One machine's hum as a seamless loop, normalised to 0.25 rms. */
  public static float[] bake(Hum hum, double seconds, long seed) {
    var model = new ProcessNoise(hum.spec(seed));
    model.set(hum.state());
    Voice.render(model, 0.30); // settle the model before recording
    int length = (int) (seconds * 44100);
    int fade = Math.max(1, 44100 / 5);
    // Renders fade samples past the loop length; those extra samples are only blended into the
    // head, never kept on their own.
    float[] x = Voice.render(model, (length + fade) / 44100.0);
    float[] y = new float[length];
    for (int i = 0; i < length; i++) {
      // At i = 0 the head takes x[length], the sample that follows x[length - 1], so wrapping from
      // the last sample back to the first is continuous. By i = fade the head is pure x. For 2 s
      // that is length 88200 and fade 8820 (0.2 s), with 97020 samples rendered.
      if (i < fade) { // crossfade the tail into the head so the loop is seamless
        double g = i / (double) fade;
        y[i] = (float) (x[i] * g + x[length + i] * (1 - g));
      } else y[i] = x[i];
    }
    // normalise to 0.25 rms, with the gain capped at 20
    double sum = 0;
    for (float v : y) sum += v * v;
    // max(1, ...) keeps an empty buffer from dividing by zero.
    double rms = Math.sqrt(sum / Math.max(1, y.length));
    if (rms > 1e-6) {
      // The cap keeps a near-silent hum from being lifted into loud noise: rms 0.05 gets gain 5,
      // but rms 0.001 would need 250 and gets 20. Below 1e-6 rms the buffer is left unscaled.
      float g = (float) Math.min(20.0, 0.25 / rms);
      for (int i = 0; i < y.length; i++) y[i] *= g;
    }
    return y;
  }

}
