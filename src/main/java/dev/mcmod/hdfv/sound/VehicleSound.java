package dev.mcmod.hdfv.sound;

import dev.mcmod.aerocore.api.acoustics.Dsp;
import dev.mcmod.aerocore.api.acoustics.Filters;
import dev.mcmod.aerocore.api.acoustics.GasJetNoise;
import dev.mcmod.aerocore.api.acoustics.Horn;
import dev.mcmod.aerocore.api.acoustics.ImpactNoise;
import dev.mcmod.aerocore.api.acoustics.Loudness;
import dev.mcmod.aerocore.api.acoustics.Mix;
import dev.mcmod.aerocore.api.acoustics.MotorNoise;
import dev.mcmod.aerocore.api.acoustics.Noise;
import dev.mcmod.aerocore.api.acoustics.PistonEngineNoise;
import dev.mcmod.aerocore.api.acoustics.Propagation;
import dev.mcmod.aerocore.api.acoustics.RotorNoise;
import dev.mcmod.aerocore.api.acoustics.Surface;
import dev.mcmod.aerocore.api.acoustics.Transmission;
import dev.mcmod.aerocore.api.acoustics.TurbineNoise;
import dev.mcmod.aerocore.api.acoustics.TyreNoise;
import dev.mcmod.aerocore.api.acoustics.Voice;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.hdfv.look.LampRules;
import dev.mcmod.hdfv.part.MotorDesign;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.BodyModuleDesign;
import dev.mcmod.hdfv.part.body.BodySettingsDesign;
import dev.mcmod.hdfv.part.chassis.ChassisDesign;
import dev.mcmod.hdfv.part.chassis.ChassisStationDesign;
import dev.mcmod.hdfv.part.engine.JetEngineDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.SampleEngines;
import dev.mcmod.hdfv.part.engine.ShaftTurbineDesign;
import dev.mcmod.hdfv.part.engine.TurboRamjetDesign;
import dev.mcmod.hdfv.part.engine.TurbofanDesign;
import dev.mcmod.hdfv.part.truck.FifthWheelDesign;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/// A whole vehicle's sound, built once from its design: one [Voice] per source,
/// each in the outside or the inside mix, with gains set by [#balance] from the
/// listening position and levels set by [#update] from the measured state.
public final class VehicleSound {

    /// The volume groups a listener can balance against each other.
    public enum Group { ENGINES, DRIVING, CONTROLS, INTERIOR }

    /// One source: a voice, where it sits, and how it is listened to.
    public static final class Source {

        private final String partId;
        private final Group group;
        private final Voice voice;
        private final boolean inside;
        private final Updater updater;
        private Mix.Input input;
        private double levelDb = -100.0;
        private String detail = "";

        Source(String partId, Group group, Voice voice, boolean inside, Updater updater) {
            this.partId = partId;
            this.group = group;
            this.voice = voice;
            this.inside = inside;
            this.updater = updater;
        }

        /// The part this source sits on, or the name of a vehicle-wide source.
        public String partId() {
            return partId;
        }

        public Group group() {
            return group;
        }

        public Voice voice() {
            return voice;
        }

        public boolean inside() {
            return inside;
        }

        /// Sound power this source radiated at its last reading (dB(W)). Propagate this,
        /// do not add it to other sources' power; levels are sums of powers, dBs are not.
        public double levelDb() {
            return levelDb;
        }

        /// The gain last set on this source's mix input, 0 before it was added.
        public double gain() {
            return input == null ? 0.0 : input.gain();
        }

        /// What produced this source's sound at its last update and how loud.
        public String detail() {
            return detail;
        }
    }

    interface Updater {
        /// Drive the source's model from the measured state, return what dB(W) it now radiates.
        double update(SoundInputs in, StringBuilder detail);
    }

    private final List<Source> sources = new ArrayList<>();

    private final Mix outside = new Mix();

    private final Mix insideMix = new Mix();

    private final Filters.OnePole muffle = new Filters.OnePole(20000.0);

    private volatile double muffleHz = 20000.0;

    /// The live output: the outside mix through the muffle lowpass, plus the inside mix,
    /// soft-clipped together.
    private final Voice voice;

    private final boolean openBody;

    private final Transmission.Insulation cabin;

    private final EventVoice impacts = new EventVoice();

    /**
     * Starts half the range below zero, so the first impact always passes the 120 ms check and now
     * minus this value cannot overflow.
     */
    private long lastImpactNanos = Long.MIN_VALUE / 2;

    private double lastImpactDb = -100.0;

    private final long seed;

    /// The id of the engine source in a stand sound.
    public static final String STAND_ENGINE = "engine";

    private VehicleSound(boolean openBody, Transmission.Insulation cabin, long seed) {
        this.openBody = openBody;
        this.cabin = cabin;
        this.seed = seed;
        // One scratch buffer, grown only when a block is longer than any before, so steady
        // rendering allocates nothing.
        float[][] scratch = { new float[0] };
        voice = (out, offset, n) -> {
            if (scratch[0].length < n) scratch[0] = new float[n];
            // The outside mix renders straight into the output and is the only part lowpassed; the
            // inside mix is added unmuffled afterwards.
            outside.render(out, offset, n);
            // Reads the cutoff last set by balance once per block, so a retune takes effect at the
            // next block boundary.
            muffle.tune(muffleHz);
            for (int i = 0; i < n; i++) out[offset + i] = (float)muffle.lowpass(out[offset + i]);
            insideMix.render(scratch[0], 0, n);
            // Soft-clipped after the sum, so the two mixes together cannot exceed full scale.
            for (int i = 0; i < n; i++) out[offset + i] = (float)Dsp.softClip(out[offset + i] + scratch[0][i]);
        };
    }

    /// The sound profile of [vehicle]. Null when the vehicle has nothing that makes sound,
    /// callers skip those instead of starting empty channels.
    public static VehicleSound of(Vehicle vehicle, long seed) {
        boolean open = false;
        boolean boat = false;
        boolean aircraft = false;
        boolean heavy = vehicle.properties().massKg() > 7500.0; // heavy vehicles get airbrakes
        boolean cabinSeats = false;
        double length = 0.0;
        List<Transmission.Element> walls = new ArrayList<>();

        for (Vehicle.Installed p : vehicle.installed()) {
            if (p.part().design() instanceof BodyDesign b) {
                open |= SoundProfiles.open(b);
                walls.addAll(Cabin.walls(b));
                boat |= b.settings().purpose() == BodySettingsDesign.Purpose.BOAT;
                aircraft |= b.settings().purpose() == BodySettingsDesign.Purpose.AIRCRAFT;
                for (BodyModuleDesign m : b.modules()) {
                    length += m.lengthM();
                    cabinSeats |= m.seats() > 0;
                }
            }
            if (p.part().design() instanceof FifthWheelDesign) heavy = true;
            if (p.part().design() instanceof ChassisDesign c)
                for (ChassisStationDesign st : c.stations())
                    if (st.kind() == ChassisStationDesign.Kind.KINGPIN) heavy = true;
        }

        VehicleSound s = new VehicleSound(open,
                walls.isEmpty() ? Transmission.Insulation.NONE : Transmission.insulation(walls), seed);
        int k = 0;
        // Each part gets its own seed from its install index, so identical parts do not render
        // identical noise.
        for (Vehicle.Installed p : vehicle.installed()) PartSounds.add(s, p, seed * 31L + k++);
        // Checked before vehicleWide, which always adds brakes, wipers, impacts and scrape; after
        // it no vehicle would come out empty.
        if (s.sources.isEmpty()) return null;

        s.vehicleWide(boat, aircraft, heavy, length, cabinSeats && !open);
        return s;
    }

    /// A lone piston engine on a stand, no vehicle.
    public static VehicleSound engine(PistonEngineDesign design, long seed) {
        VehicleSound s = new VehicleSound(true, Transmission.Insulation.NONE, seed);
        PartSounds.piston(s, STAND_ENGINE, design, 3, 0, seed);
        return s;
    }

    /// Everything that is not a part: horn, indicator relay, brakes and coupling, wipers,
    /// impacts and scraping.
    private void vehicleWide(boolean boat, boolean aircraft, boolean airBraked, double lengthM, boolean closedCabin) {
        if (!aircraft) {
            // Ships get a horn sized to their length, airbraked vehicles a truck horn.
            Horn.Spec spec = boat ? Horn.ship(lengthM, seed)
                    : airBraked ? Horn.truck(seed) : Horn.car(seed);
            Horn horn = new Horn(spec);
            add(new Source("horn", Group.CONTROLS, horn, false, (in, d) -> {
                boolean on = in.control("horn") > 0.5;
                horn.sound(on);
                if (on) d.append(spec.kind().name().toLowerCase(Locale.ROOT));
                return Horn.soundPowerDb(spec, on);
            }));
        }

        if (closedCabin) {
            EventVoice relay = new EventVoice();
            ImpactNoise.Spec click = new ImpactNoise.Spec(0.0005, 0.02, 0.015, 5200.0, 0.01, Surface.STEEL);
            float[] on = ImpactNoise.render(click, 0.6, seed); // asymmetric clicks,
            float[] off = ImpactNoise.render(click, 0.4, seed + 1); // as closing a contact is not opening one
            boolean[] was = { false };
            add(new Source("relay", Group.CONTROLS, relay, true, (in, d) -> {
                // The lamps' own blink rule, so the relay clicks in step with them.
                double indicators = in.control("indicators");
                boolean lit = Math.abs(indicators) > 0.5
                        && LampRules.blinkOn(new LampRules.Inputs(0, 0, 0, false, in.time() * 20.0, in.blinkSeed(), indicators));
                // Only clicks while the indicators are on; turning them off mid-blink records the
                // unlit state without an off click.
                if (lit != was[0] && Math.abs(indicators) > 0.5) relay.play(lit ? on : off, 60.0);
                was[0] = lit;
                return relay.levelDb();
            }));
        }

        EventVoice brakes = new EventVoice();
        GasJetNoise.Spec chamber = new GasJetNoise.Spec(0.006, 850_000.0, 0.015, 293.0, seed);
        ImpactNoise.Spec pawl = new ImpactNoise.Spec(0.003, 0.05, 0.04, 5200.0, 0.004, Surface.STEEL);

        // The first update only records the controls, so a vehicle that starts with the hand brake
        // on or already coupled makes no sound for it.
        double[] was = { Double.NaN, Double.NaN }; // hand brake, coupling; NaN is the unset state
        // Updates the service brake has been held; a long hold vents the air chambers on release.
        int[] braking = { 0 };

        add(new Source("brakes", Group.CONTROLS, brakes, false, (in, d) -> {
            double handbrake = in.control("handbrake");
            double brake = in.control("brake");
            double coupling = in.control("coupling");

            // Compares the two sides of 0.5, so small moves of the lever that stay on one side
            // play nothing.
            if (!Double.isNaN(was[0]) && (handbrake > 0.5) != (was[0] > 0.5)) {
                if (airBraked) {
                    brakes.play(release(chamber, handbrake > 0.5 ? 1.0 : 0.4, seed), handbrake > 0.5 ? 118.0 : 108.0);
                } else if (handbrake > 0.5) {
                    brakes.play(ratchet(pawl, seed), 78.0); // audible as it sets, here
                } else {
                    brakes.play(ImpactNoise.render(pawl, 0.5, seed + 3), 74.0);
                }
            }
            if (brake > 0.5) {
                braking[0]++;
            } else {
                // More than 20 held updates before release vents the chambers; shorter dabs are
                // silent, and any release resets the count.
                if (airBraked && braking[0] > 20) brakes.play(release(chamber, 0.3, seed + 7), 104.0);
                braking[0] = 0;
            }
            // Coupling is rounded, so only whole-step changes count; landing on 1 plays the
            // coupling pair, landing on 0 the uncoupling pair, any other value is silent.
            if (!Double.isNaN(was[1]) && Math.rint(coupling) != Math.rint(was[1])) {
                ImpactNoise.Spec jaws = ImpactNoise.Spec.steelPart(0.6);
                if (Math.rint(coupling) == 1) {
                    brakes.play(ImpactNoise.render(jaws, 1.0, seed + 11), 112.0); // jaw slam
                    brakes.play(release(chamber, 0.2, seed + 12), 100.0); // + coupler air rush
                } else if (Math.rint(coupling) == 0) {
                    brakes.play(ImpactNoise.render(jaws, 0.7, seed + 13), 106.0);
                    brakes.play(release(chamber, 0.5, seed + 14), 108.0);
                }
            }
            was[0] = handbrake;
            was[1] = coupling;
            return brakes.levelDb();
        }));

        MotorNoise.Spec wiperSpec = MotorNoise.Spec.small(60.0, seed);
        MotorNoise wiper = new MotorNoise(wiperSpec);
        add(new Source("wipers", Group.CONTROLS, wiper, false, (in, d) -> {
            // Mode 1 runs them; mode 0 runs them when it rains on a closed cabin.
            double mode = Math.rint(in.control("wipers"));
            boolean on = !aircraft && (mode == 1 || (mode == 0 && in.raining() && closedCabin));
            MotorNoise.State st = new MotorNoise.State(on ? 45.0 : 0.0, on ? 0.6 : 0.0, 0);
            wiper.set(st);
            return on ? MotorNoise.soundPowerDb(wiperSpec, st) - 8.0 : -100.0;
        }));

        // Collisions reported through impact().
        add(new Source("impacts", Group.DRIVING, impacts, false, (in, d) -> impacts.levelDb()));

        Scrape scrape = new Scrape(seed);
        add(new Source("scrape", Group.DRIVING, scrape, false, (in, d) -> {
            SoundInputs.Scrape sc = in.scrape();
            scrape.set(sc);
            if (sc == null) return -100.0;
            d.append(String.format(Locale.ROOT, "%.0f W at %.1f m/s on %s", sc.powerW(), sc.slideMps(), sc.surface()));
            // 3e-5 of the scrape power is taken as sound power: 10 kW of sliding gives 0.3 W.
            // Surfaces that do not ring take 6 dB less.
            return Dsp.powerLevelDb(3e-5 * sc.powerW()) + (sc.surface().rings() ? 0 : -6);
        }));
    }

    /// A chamber dump: the stored volume scaled to the released share of it, rendered
    /// longer the larger the share.
    private static float[] release(GasJetNoise.Spec chamber, double share, long seed) {
        // The share is floored at 0.05, so a release never models an empty chamber.
        GasJetNoise g = new GasJetNoise(new GasJetNoise.Spec(chamber.volumeM3() * Math.max(0.05, share),
                chamber.pressurePa(), chamber.orificeM(), chamber.temperatureK(), seed));
        g.release();
        // Length grows with the share: 1.0 renders 1.05 s, 0.2 renders 0.33 s.
        return Voice.render(g, 0.15 + 0.9 * share);
    }

    /// A hand brake set: six pawl clicks, each a little harder than the last.
    private static float[] ratchet(ImpactNoise.Spec pawl, long seed) {
        // 19845 samples, 0.45 s at 44100 Hz; the sixth click starts at 15435, and any of its tail
        // past the end is cut.
        float[] out = new float[16537 + 3308];
        for (int c = 0; c < 6; c++) {
            // Strength rises from 0.4 to 0.65 over the six clicks.
            float[] click = ImpactNoise.render(pawl, 0.4 + 0.05 * c, seed + c);
            int at = (int)(c * 0.07 * 44100);
            for (int i = 0; i < click.length && at + i < out.length; i++) out[at + i] += click[i]; // 70 ms apart
        }
        return out;
    }


    public void impact(double impulseNs, double closingMps, Surface against) {
        ImpactNoise.Spec panel = ImpactNoise.Spec.carPanel(
                against == null ? Surface.ROCK : against);
        double level = ImpactNoise.soundPowerDb(panel, impulseNs, closingMps);
        long now = System.nanoTime();
        // A hit within 120 ms of the last one is dropped unless it is 6 dB louder.
        if (now - lastImpactNanos < 120_000_000L && level < lastImpactDb + 6.0) return;
        lastImpactNanos = now;
        lastImpactDb = level;
        // Harder strikes with closing speed, capped at full strength.
        double strength = Math.min(1.0, 0.25 + 0.15 * closingMps);
        // The impulse feeds the seed, so hits of different force do not repeat the same waveform.
        impacts.play(ImpactNoise.render(panel, strength, seed ^ (long)(impulseNs * 13)), level);
    }

    // One tyre's sound from its wheel speed, slip and load; a wheel standing still while
    // the vehicle moves counts as locked.
    static double tyre(SoundInputs in, StringBuilder d, String id, int wheel, TyreNoise model,
                       TyreNoise.Spec spec, double wheelSpeed, double slip, double load, double rated) {
        double ground = in.velocity().length();
        d.append(String.format(Locale.ROOT, "v %.1f wheel %.1f slip %.1f load %.1fk",
                ground, wheelSpeed, slip, load / 1000.0));
        // A wheel carrying 1 N or less, such as one off the ground, is silent and its model is set
        // still.
        if (load <= 1.0) { model.set(TyreNoise.State.STILL); return -100.0; }
        boolean locked = Math.abs(wheelSpeed) < 0.3 && ground > 2.0;
        Surface surface = in.surface(id, wheel);
        // The faster of wheel and ground speed, so both a wheel spinning in place and a locked
        // wheel skidding still have rolling speed.
        TyreNoise.State st = new TyreNoise.State(Math.max(Math.abs(wheelSpeed), ground),
                slip, load, rated, surface == null ? Surface.ROCK : surface, in.wet(), locked);
        model.set(st);
        return TyreNoise.soundPowerDb(spec, st);
    }

    void add(Source s) {
        // Joins its mix at zero gain; a source stays silent until balance sets it.
        s.input = (s.inside ? insideMix : outside).add(s.voice, 0.0);
        sources.add(s);
    }

    public List<Source> sources() {
        return sources;
    }

    /// The whole mix.
    public Voice voice() {
        return voice;
    }

    public boolean openBody() {
        return openBody;
    }

    public Transmission.Insulation cabin() {
        return cabin;
    }

    /// Run every updater and record each source's level and detail.
    /// Returns the loudest current source level (dB(W)).
    public double update(SoundInputs in) {
        double loudest = -100.0;
        StringBuilder d = new StringBuilder();
        for (Source s : sources) {
            d.setLength(0);
            double l;
            // A failing updater silences only its own source for this update; the exception text
            // becomes its detail and the other sources still run.
            try {
                l = s.updater.update(in, d);
            } catch (RuntimeException e) {
                l = -100;
                d.append(e);
            }
            s.detail = d.toString();
            // Infinite or NaN levels become the -100 silent floor, so one bad reading cannot swamp
            // loudest or the sums in levelAt.
            s.levelDb = Double.isFinite(l) ? l : -100.0;
            loudest = Math.max(loudest, s.levelDb);
        }
        return loudest;
    }

    /// Summed level (dB) heard at [distanceM]. Cabin sources count only inside the cabin;
    /// there, outside sources take the cabin insulation unless the body is open.
    public double levelAt(double distanceM, boolean insideCabin) {
        double sum = 0;
        for (Source s : sources) {
            // Cabin sources are left out of the outside total, matching balance, which silences
            // them there.
            if (s.inside && !insideCabin) continue;
            double a = heardDb(s, distanceM, insideCabin);
            sum += Math.pow(10.0, a / 10.0);
        }
        // The floor keeps an all-silent vehicle at -300 dB instead of taking the log of zero.
        return 10.0 * Math.log10(Math.max(sum, 1e-30));
    }

    /// One source's level at [distanceM], with the distance clamped near; outside sources
    /// heard from inside a closed body take the cabin insulation on top.
    private double heardDb(Source s, double distanceM, boolean insideCabin) {
        // Listeners are never nearer than 1.5 m inside the cabin or 0.5 m outside, so the level
        // stays finite as the distance reaches zero.
        double d = Math.max(distanceM, insideCabin ? 1.5 : 0.5);
        double l = Propagation.levelAt(s.levelDb, 0, d);
        if (insideCabin && !s.inside && !openBody) l += Dsp.gainToDb(cabin.gain());
        return l;
    }

    /// Retune every source from a listening position: each gain is the source's share of the
    /// total heard level times its group volume (and the interior volume inside), cabin sources
    /// are silenced outside, and the muffle cutoff is the lower of the air absorption and,
    /// inside a closed body, the cabin walls. Returns the loudness gain for the total level.
    public double balance(double distanceM, boolean insideCabin, Map<Group, Double> volumes, double temperatureK, double humidityPercent) {
        double total = levelAt(distanceM, insideCabin);
        double gain = Loudness.gain(total);
        for (Source s : sources) {
            if (s.input == null) continue;
            if (s.inside && !insideCabin) {
                s.input.gain(0);
                continue;
            }
            // Power ratio turned into amplitude: a source 6 dB below the total gets about 0.5, one
            // 20 dB below gets 0.1.
            double share = Math.pow(10.0, (heardDb(s, distanceM, insideCabin) - total) / 20.0);
            s.input.gain(share * volumes.getOrDefault(s.group, 1.0)
                    * (insideCabin ? volumes.getOrDefault(Group.INTERIOR, 1.0) : 1.0));
        }
        // Air absorption at standard sea-level pressure.
        double air = Propagation.airCutoffHz(distanceM, temperatureK, humidityPercent, 101325.0);
        double walls = insideCabin && !openBody
                ? 4000.0 / Math.sqrt(Math.max(1e-6, 1.0 / (cabin.gainHf() * cabin.gainHf()) - 1.0))
                : 20000.0;
        muffleHz = Math.min(air, walls);
        return gain;
    }

    /// One seamless loop of [seconds], rendered from the live voice.
    public float[] bakeLoop(double seconds) {
        return loop(voice, seconds);
    }

    /// The loop recipe for any [Voice]: a discarded 0.25 s warm-up block, then one stream
    /// whose extra 200 ms past the end is crossfaded linearly under its head.
    public static float[] loop(Voice voice, double seconds) {
        // The warm-up is rendered and dropped so filters and eased levels settle before the loop
        // starts.
        Voice.render(voice, 0.25);
        // 8820 samples is the 200 ms crossfade at 44100 Hz.
        int length = (int)(seconds * 44100), fade = Math.max(1, 8820);
        float[] x = Voice.render(voice, (length + fade) / 44100.0);
        float[] y = new float[length];
        for (int i = 0; i < length; i++) {
            double g = i < fade ? i / (double) fade : 1.0;
            // The head fades in while the samples just past the end fade out under it, so y wraps
            // from x[length - 1] onto x[length] without a jump.
            y[i] = (float)(x[i] * g + (i < fade ? x[length + i] * (1.0 - g) : 0));
        }
        return y;
    }

    /// The kinds of stand-in voice an engine is heard as from far away.
    public enum Far { PISTON, TURBINE, ROTOR, PROPELLER, JET, MOTOR }

    /// Run only the engine updaters and record their levels. Returns the loudest of them (dB(W)).
    public double updateEngines(SoundInputs in) {
        double loudest = -100.0;
        StringBuilder d = new StringBuilder();
        for (Source s : sources) {
            // Engine updaters run here without touching detail, so each engine source keeps the
            // detail from the last full update and errors are not recorded.
            if (s.group != Group.ENGINES) continue;
            d.setLength(0);
            double l;
            try {
                l = s.updater.update(in, d);
            } catch (RuntimeException e) {
                l = -100;
            }
            s.levelDb = Double.isFinite(l) ? l : -100.0;
            loudest = Math.max(loudest, s.levelDb);
        }
        return loudest;
    }

    /// The far kind of the loudest engine source above -90 dB(W), or null when there is none.
    public Far farKind() {
        Source top = null;
        for (Source s : sources) {
            if (s.group != Group.ENGINES) continue;
            // Above -90 only, so engines resting at the -100 floor never pick a far kind.
            if (s.levelDb > -90 && (top == null || s.levelDb > top.levelDb)) top = s;
        }
        if (top == null) return null;
        Voice v = top.voice;
        if (v instanceof PistonEngineNoise) return Far.PISTON;
        if (v instanceof MotorNoise) return Far.MOTOR;
        if (v instanceof RotorNoise r) return r.spec().kind() == RotorNoise.Kind.ROTOR ? Far.ROTOR : Far.PROPELLER;
        if (v instanceof TurbineNoise t) return switch (t.spec().kind()) {
            case TURBOJET, TURBOFAN, TURBOSHAFT -> Far.TURBINE;
            default -> Far.JET;
        };
        // Any other engine voice is heard far away as a turbine.
        return Far.TURBINE;
    }

    /// The rotor signal slot of the vehicle's first engine part, or -1 when it has none.
    public static int engineRotor(Vehicle vehicle) {
        for (Vehicle.Installed p : vehicle.installed()) {
            Object d = p.part().design();
            // Returns the first engine in install order; a shaft turbine reports the slot after
            // its first rotor, every other engine its first rotor.
            if (d instanceof ShaftTurbineDesign) return p.firstRotor() + 1; // the ROTOR's shaft signal
            if (d instanceof PistonEngineDesign || d instanceof JetEngineDesign
                    || d instanceof TurbofanDesign || d instanceof TurboRamjetDesign
                    || d instanceof MotorDesign) return p.firstRotor();
        }
        return -1;
    }

    /// A stand-in voice for one far kind, running at [revPerS].
    public static Voice far(Far kind, double revPerS, long seed) {
        double rev = Math.max(0.0, revPerS);
        return switch (kind) {
            case PISTON -> {
                var m = new PistonEngineNoise(SoundProfiles.piston(SampleEngines.vEightOhv(), seed));
                // rev/s times 60 gives rpm, floored at 600: 10 rev/s runs at 600 rpm.
                m.set(new PistonEngineNoise.State(Math.max(600, rev * 60), 0.8, 0.8, true, false, 1.0, 0.0));
                yield m;
            }
            case TURBINE -> {
                var m = new TurbineNoise(new TurbineNoise.Spec(TurbineNoise.Kind.TURBOFAN,
                        0.9, 22, 1.5, 60, 0.0, seed));
                m.set(new TurbineNoise.State(Math.max(20, rev), 380, 700, 0.0,
                        Math.toRadians(60.0), 0.0, true));
                yield m;
            }
            case ROTOR, PROPELLER -> {
                boolean rotor = kind == Far.ROTOR;
                var m = new RotorNoise(new RotorNoise.Spec(rotor ? RotorNoise.Kind.ROTOR : RotorNoise.Kind.PROPELLER,
                        rotor ? 4 : 3, rotor ? 12.0 : 2.6, seed));
                m.set(new RotorNoise.State(Math.max(rotor ? 3 : 20, rev), rotor ? 600_000.0 : 300_000.0, rotor ? 0.3 : 0.0, 0.0));
                yield m;
            }
            case JET -> {
                var m = new TurbineNoise(new TurbineNoise.Spec(TurbineNoise.Kind.ROCKET,
                        0.6, 0, 0.0, 0, 0.0, seed));
                m.set(new TurbineNoise.State(0, 1500, 2500, 1.0, Math.toRadians(60.0), 0.0, true));
                yield m;
            }
            case MOTOR -> {
                var m = new MotorNoise(MotorNoise.Spec.traction(100_000.0, seed));
                m.set(new MotorNoise.State(Math.max(5, rev), 0.8, 0));
                yield m;
            }
        };
    }

    /// Every group at unity volume.
    public static Map<Group, Double> unity() {
        Map<Group, Double> m = new EnumMap<>(Group.class);
        for (Group g : Group.values()) m.put(g, 1.0);
        return m;
    }

    static final class Cabin {

        private Cabin() {}

        /// Wall elements of every closed module with seats: the solid skin, the glazing share,
        /// and a small leak opening per door.
        static List<Transmission.Element> walls(BodyDesign b) {
            List<Transmission.Element> walls = new ArrayList<>();
            for (BodyModuleDesign m : b.modules()) {
                if (m.open() || m.seats() <= 0) continue;
                // Two side walls plus roof and floor, ends left out: 4 m long, 1.5 m high and 1.8
                // m wide gives 12 + 14.4 = 26.4 m².
                double side = 2 * m.lengthM() * m.heightM() + m.lengthM() * m.widthM() * 2;
                // The window share is capped at 0.9, so at least a tenth of the side is skin.
                double glass = side * Math.clamp(m.windowShare(), 0.0, 0.9);
                // Surface mass in kg/m², density times thickness with thickness floored at 0.5 mm:
                // 7850 kg/m³ at 1 mm gives 7.85 kg/m².
                double skinDensity = m.material().densityKgPerM3() * Math.max(0.0005, m.skinM());
                walls.add(new Transmission.Element(side - glass, skinDensity));
                walls.add(new Transmission.Element(glass, 10)); // glazing
                // 1 cm² of leak per door, and at least one even with no doors.
                walls.add(Transmission.Element.opening(0.0001 * Math.max(1, m.doors())));
            }
            return walls;
        }
    }

    // The noise of the body sliding on the ground, with random cracks.
    static final class Scrape implements Voice {

        private final Noise noise;
        private final Filters.Svf band = new Filters.Svf(1800.0, 0.6);
        /**
         * Set by set() and read once at the start of each block, so a whole block renders from one
         * reading.
         */
        private volatile SoundInputs.Scrape now;
        private double level, crack;

        Scrape(long seed) { noise = new Noise(seed); }

        void set(SoundInputs.Scrape s) { now = s; }

        @Override
        public void render(float[] out, int offset, int n) {
            SoundInputs.Scrape s = now;
            // 0 m/s gives 0.2, 4 m/s and above give full level; with no scrape the target is 0.
            double target = s == null ? 0 : Math.min(1.0, s.slideMps() / 5.0 + 0.2);
            double rings = s != null && s.surface().rings() ? 1.0 : 0.3; // softer cracks on surfaces that do not ring

            for (int i = 0; i < n; i++) {
                // Ease toward the target so level changes do not step.
                level += (target - level) * 0.002;
                band.process(noise.white());
                // Random cracks, more often the louder the scrape.
                if (noise.chance(level * 300.0 / 44100.0)) crack = 0.6 * rings;
                // Each crack falls to about a third within 20 samples.
                crack *= 0.95;
                out[offset + i] = (float) Dsp.softClip(
                        level * (band.band * 0.9 + crack * noise.white()));
            }
        }
    }
}
