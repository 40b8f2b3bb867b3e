package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.engine.Blackbody;
import dev.mcmod.aerocore.api.engine.Plume;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.neoforge.client.PartLayers;
import dev.mcmod.aerocore.neoforge.client.PlumeRenderer;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.look.Finishes;
import dev.mcmod.hdfv.neoforge.HdfvParticles;
import dev.mcmod.hdfv.neoforge.client.model.PistonEngineModel;
import dev.mcmod.hdfv.part.engine.Exhaust;
import dev.mcmod.hdfv.part.engine.JetEngineDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.PulsejetDesign;
import dev.mcmod.hdfv.part.engine.RamjetDesign;
import dev.mcmod.hdfv.part.engine.ScramjetDesign;
import dev.mcmod.hdfv.part.engine.ShaftTurbineDesign;
import dev.mcmod.hdfv.part.engine.SolidRocketDesign;
import dev.mcmod.hdfv.part.engine.TurboRamjetDesign;
import dev.mcmod.hdfv.part.engine.TurbofanDesign;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 *  Engine exhaust through the {@link Plume} core.
 *
 *  <p>The plume body reads the sent exhaust state off the lerped vehicle: exit temperature,
 *  Mach and pressure ratio. Each client tick, jet-family engines and solid rockets emit smoke
 *  (and sparks for aluminised propellant), while piston engines and engine stands puff at
 *  start-up and, for diesels, under heavy load. Hot metal glows with a smoothed blackbody tint.
 */
@EventBusSubscriber(modid = "hdfv", value = Dist.CLIENT)
public final class Exhausts {
	private Exhausts() {}
	
	/** Ambient the plume shape is drawn against, Pa and K. */
	private static final double PA = 101_325, TA = 288;
	/** Metal heat-up and cool-down time constants, seconds. */
	private static final double HEAT_S = 4, COOL_S = 12;
	/** Kelvin where the metal glow starts and where it reaches full strength. */
	private static final double GLOW_FROM = 760, GLOW_FULL = 1300;
	/** Particle range, blocks. */
	private static final double RANGE = 128;
	
	/** Highest emission rate, particles per second. */
	private static final int PEAK_DENSE = 64;
	
	/** Fallback metal target, K. */
	private static final double TA_METAL = 288;
	
	/** Smoothed metal temperature and last update time in nanoseconds, keyed "<vehicle id>:<part id>". */
	private static final Map<String, double[]> METAL = new HashMap<>();
	/** Fractional particles owed per emitter, plus the last running state of each engine. */
	private static final Map<String, double[]> OWED = new HashMap<>();
	/** Piston exhaust outlets (local point and direction), built once per part. */
	private static final Map<Part, List<Vec3d[]>> OUTLETS = Collections.synchronizedMap(new WeakHashMap<>());
	private static ClientLevel lastLevel;
	
	/**
	 * Target metal temperature, K. Pistons follow their running state and load; other engines
	 * take a share of the exhaust temperature by kind.
	 */
	static double metalTarget(Part part, PartVehicle v, String id) {
		var d = part.design();
		if (d instanceof PistonEngineDesign p) {
			// Piston channel 1 is the running flag and channel 0 the load.
			return pistonTarget(p, v.shown(id, 1, 1.0F) > 0.5, v.shown(id, 0, 1.0F));
		}
		int o = Exhaust.first(d);
		if (o < 0) {
			return TA_METAL;
		}
		double t = v.shown(id, o + Exhaust.KELVIN, 1.0F);
		// The negated test also rejects NaN, not only zero and negatives.
		if (!(t > 0.0)) {
			return TA_METAL;
		}
		return switch (d) {
			case SolidRocketDesign s -> 0.55 * t;
			case RamjetDesign r -> 0.55 * t;
			case ScramjetDesign s -> 0.50 * t;
			// Pulsejets use a fixed target whatever the exhaust temperature.
			case PulsejetDesign p -> 1050;
			default -> 0.75 * t;
		};
	}
	
	/** Piston heat target: ambient when stopped, otherwise rising with load (clamped to 0..1.4). */
	static double pistonTarget(PistonEngineDesign p, boolean running, double load) {
		if (!running) {
			return TA_METAL;
		}
		double l = Math.clamp(load, 0, 1.4);
		// Diesels reach GLOW_FROM only above about 0.73 load (520 + 330 * 0.73). Petrol engines
		// reach it above about 0.48, and peak at 1148 K at load 1.4.
		return p.diesel() ? 520 + 330 * l : 560 + 420 * l;
	}
	
	/** Afterburner share for engines that have one fitted, else 0. */
	static double reheat(Part part, PartVehicle v, String id, float pt) {
		PartDesign d = part.design();
		boolean fitted = d instanceof TurboRamjetDesign || d instanceof JetEngineDesign j && j.afterburner().fitted() || d instanceof TurbofanDesign f && f.afterburner().fitted();
		return fitted ? v.shown(id, 0, pt) : 0;
	}
	
	/** Glow colour of the part's metal, ARGB; 0 while too cool to glow. */
	static int glow(Part part, PartVehicle v, String id, float pt) {
		// The smoothed tint uses the target at full tick, whatever pt is.
		return glowAt(v.getId() + ":" + id, metalTarget(part, v, id));
	}
	
	/**
	 * Plume family: solid rockets by propellant, everything else by fuel. Hydrogen only when
	 * every accepted fluid is hydrogen.
	 */
	static Plume.Family family(PartDesign d) {
		if (d instanceof SolidRocketDesign s) {
			return s.performance().design().propellant().name().contains("apcp")
				? Plume.Family.ALUMINISED_SOLID
				: Plume.Family.SUGAR_SOLID;
		}
		Set<String> fluids = switch (d) {
			case JetEngineDesign j -> j.acceptedFluids();
			case TurbofanDesign f -> f.control().acceptedFluids();
			case ShaftTurbineDesign s -> s.control().acceptedFluids();
			case TurboRamjetDesign z -> z.control().acceptedFluids();
			case RamjetDesign r -> r.acceptedFluids();
			case ScramjetDesign s -> s.acceptedFluids();
			case PulsejetDesign p -> p.acceptedFluids();
			default -> Set.<String>of();
		};
		// No fluids at all counts as hydrocarbon.
		boolean h2 = !fluids.isEmpty() && fluids.stream().allMatch(x -> x.contains("hydrogen"));
		return h2 ? Plume.Family.HYDROGEN : Plume.Family.HYDROCARBON;
	}
	
	/**
	 * The flame's strength, 0..1, by engine kind. Pulsejets flicker with their cycle while
	 * running; shaft turbines show no flame; other jets follow reheat, or else exhaust temperature.
	 */
	static double level(Part part, PartVehicle v, String id, float pt, double t) {
		return switch (part.design()) {
			case RamjetDesign r -> v.shown(id, 0, pt);
			case ScramjetDesign s -> v.shown(id, 0, pt);
			case SolidRocketDesign s -> v.shown(id, 0, pt);
			case PulsejetDesign p -> {
				double duty = v.shown(id, 0, pt);
				// The flame swings between 0.1 and 1.0 at duty cycles per second. When not running
				// it is 0, which plume treats as no flame.
				yield v.shown(id, 2, pt) > 0.5 ? 0.55 + 0.45 * Math.sin(2 * Math.PI * duty * Util.getMillis()
							/ 1000.0) : 0.0;
			}
			case ShaftTurbineDesign s -> 0.0;
			default -> {
				double r = reheat(part, v, id, pt);
				// Reheat above 0.02 maps onto 0.5..1.0.
				yield r > 0.02 ? 0.5 + 0.5 * r
					// 550 K reads as the floor, 1200 K as full
					: Math.clamp((t - 550) / 650.0, 0.15, 1.0);
			}
		};
	}
	
	/** Draw the plume body of one engine from its exit temperature, Mach and pressure ratio. */
	static void plume(Part part, PartVehicle v, String id, float pt, PoseStack pose, PartLayers baked) {
		int o = Exhaust.first(part.design());
		if (o < 0) {
			return;
		}
		double t = v.shown(id, o + Exhaust.KELVIN, pt);
		if (!(t > 0)) {
			return;
		}
		double l = level(part, v, id, pt, t);
		if (!(l > 0.02)) {
			return;
		}
		
		double m = v.shown(id, o + Exhaust.MACH, pt);
		double b = v.shown(id, o + Exhaust.PRESSURE, pt);
		double[] ex = JetFamilyRenderers.exit(part);
		double g = Exhaust.GAMMA;
		// Exit pressure from the pressure ratio against sea-level ambient
		double p = Math.max(0.05, b) * PA;
		// Static temperature from total temperature at the exit Mach
		double te = t / (1 + 0.5 * (g - 1) * m * m);
		Plume.Shape s = Plume.shape(new Plume.Exit(m, p, te, 2.0 * ex[1], g,
			PA, TA));
		Plume.Look look = Plume.look(family(part.design()), t, reheat(part, v, id, pt) > 0.02);
		PlumeRenderer.draw(baked, pose, s, look, Finishes.FX_FLAME, ex[0], ex[1], l,
			Util.getMillis() / 1000.0);
	}
	
	/**
	 * Smooth the heat target into the tint we render, keyed per engine. Heating follows
	 * HEAT_S, cooling the slower COOL_S.
	 */
	static int glowAt(String key, double target) {
		long now = System.nanoTime();
		double blue;
		synchronized (Exhausts.METAL) {
			double[] m = Exhausts.METAL.get(key);
			if (m == null) {
				// A key seen for the first time starts at its target, so metal already hot glows
				// at once instead of warming up.
				m = new double[] { target, now };
				Exhausts.METAL.put(key, m);
			}
			// The step is capped at 1 s so a long gap between draws moves the tint only partway.
			// Heating 288 K toward 1300 K over a 0.05 s frame moves it by 1 - exp(-0.05/4), about
			// 1.2 %.
			double dt = Math.min(1, (now - (long) m[1]) * 1e-9);
			m[0] += (target - m[0]) * (1 - Math.exp(-dt / (target > m[0] ? Exhausts.HEAT_S : Exhausts
				.COOL_S)));
			m[1] = now;
			blue = m[0];
		}
		if (blue < Exhausts.GLOW_FROM) {
			return 0;
		}
		// 230 of 255 at most
		int a = (int) Math.round(230 * Math.clamp((blue - Exhausts.GLOW_FROM) / (Exhausts
			.GLOW_FULL - Exhausts.GLOW_FROM), 0, 1));
		return Blackbody.argb(blue, a);
	}
	
	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// A new level starts all counters fresh
		if (level != lastLevel) {
			lastLevel = level;
			ExhaustParticle.LIVE.set(0);
			synchronized (METAL) {
				METAL.clear();
			}
			OWED.clear();
		}
		if (level == null || mc.player == null || mc.isPaused()) {
			return;
		}
		long now = System.nanoTime();
		synchronized (METAL) {
			// Forget metal not drawn for 30 s
			METAL.values().removeIf(m -> now - (long) m[1] > 30_000_000_000L);
		}
		Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
		for (PartVehicle v : level.getEntitiesOfClass(PartVehicle.class, mc.player.getBoundingBox().inflate(RANGE))) {
			Vehicle vehicle = v.vehicle();
			// The box query is centred on the player, while range is measured from the camera, so
			// both must pass.
			if (vehicle == null || v.distanceToSqr(camera) > RANGE * RANGE) {
				continue;
			}
			// The vehicle's motion over the last tick
			Vec3d drift = new Vec3d(v.getX() - v.xo, v.getY() - v.yo, v.getZ() - v.zo);
			for (Vehicle.Installed p : vehicle.installed()) {
				PartDesign d = p.part().design();
				if (d instanceof PistonEngineDesign e) {
					pistonSmoke(level, v, p, e, drift);
				} else if (Exhaust.first(d) >= 0 && !(d instanceof ShaftTurbineDesign)) {
					jetSmoke(level, v, p, drift);
				}
			}
		}
		standSmoke(level);
		// Drop counters of vehicles no longer in the level
		OWED.keySet().removeIf(k -> !k.startsWith("stand")
			&& level.getEntity(Integer.parseInt(k.substring(0, k.indexOf(':')))) == null);
	}
	
	/** An engine stand's last reported state. */
	record Stand(List<Vec3d[]> outlets, PistonEngineDesign design, boolean running, double load, long seenNanos) {}
	
	private static final Map<BlockPos, Stand> STANDS = new HashMap<>();
	
	static void standSeen(BlockPos pos, List<Vec3d[]> outlets, PistonEngineDesign design, boolean running, double load) {
		// Updates go under the same lock standSmoke holds while iterating.
		synchronized (STANDS) {
			STANDS.put(pos.immutable(), new Stand(outlets, design, running, load, System.nanoTime()));
		}
	}
	
	private static void standSmoke(ClientLevel level) {
		long now = System.nanoTime();
		synchronized (STANDS) {
			// Stands not reported for 2 s are gone
			STANDS.values().removeIf(stand -> now - stand.seenNanos() > 2_000_000_000L);
			for (Map.Entry<BlockPos, Stand> e : STANDS.entrySet()) {
				Stand s = e.getValue();
				String key = "stand" + e.getKey().asLong();
				// Seeded from the current state, so a stand first reported running gives no
				// start-up puff.
				double[] state = OWED.computeIfAbsent(key + ":run", k -> new double[] { s.running() ? 1.0 : 0.0 });
				boolean caught = s.running() && state[0] < 0.5;
				state[0] = s.running() ? 1.0 : 0.0;
				for (Vec3d[] o : s.outlets()) {
					// Stands do not move, so there is no drift.
					pistonPuffs(level, key, o[0], o[1], Vec3d.ZERO, s.design(), caught, s.running(), s.load());
				}
			}
		}
	}
	
	private static void jetSmoke(ClientLevel level, PartVehicle v, Vehicle.Installed p, Vec3d drift) {
		Part part = p.part();
		String id = p.id();
		int first = Exhaust.first(part.design());
		double kelvin = v.shown(id, first + Exhaust.KELVIN, 1.0F);
		if (!(kelvin > 0.0)) {
			return;
		}
		double flame = level(part, v, id, 1.0F, kelvin);
		Plume.Family family = family(part.design());
		Plume.Look look = Plume.look(family, kelvin, reheat(part, v, id, 1.0F) > 0.02);
		double[] exit = JetFamilyRenderers.exit(part);
		Vec3d out = v.partDirection(p, new Vec3d(-1.0, 0.0, 0.0), 1.0F);
		// The 0.3 floor on flame keeps some smoke at low throttle. The result never exceeds 64 per
		// second.
		double rate = Math.min(64.0, 64.0 * look.smoke() * Math.max(flame, 0.3));
		boolean solid = family == Plume.Family.ALUMINISED_SOLID || family == Plume.Family.SUGAR_SOLID;
		// Solid rockets get larger, longer-lived smoke, never smaller than 0.3.
		float size = (float) (solid ? Math.max(0.3, 6.0 * exit[1]) : 2.4 * exit[1]);
		float life = solid ? 5.0F : 2.0F;
		emit(level, v, p, new Vec3d(exit[0] - 2.0 * exit[1], 0.0, 0.0), exit[1], out.scale(0.35).add(drift), drift,
			HdfvParticles.SMOKE.get(), rate, size, look.smokeColour(), life, "s");
		// Burning aluminium throws sparks from the nozzle
		if (family == Plume.Family.ALUMINISED_SOLID) {
			emit(level, v, p, new Vec3d(exit[0], 0.0, 0.0), 0.5 * exit[1], out.scale(0.9).add(drift), drift,
				HdfvParticles.SPARK.get(), 14.0 * flame, 0.05F, 0xFFFFE8B0, 0.7F, "k");
		}
	}
	
	private static void pistonSmoke(ClientLevel level, PartVehicle v, Vehicle.Installed p, PistonEngineDesign e,
			Vec3d drift) {
		String key = v.getId() + ":" + p.id();
		boolean running = v.shown(p.id(), 1, 1.0F) > 0.5;
		double load = v.shown(p.id(), 0, 1.0F);
		// "caught" is the tick the engine went from stopped to running
		double[] state = OWED.computeIfAbsent(key + ":run", k -> new double[] { running ? 1.0 : 0.0 });
		boolean caught = running && state[0] < 0.5;
		state[0] = running ? 1.0 : 0.0;
		List<Vec3d[]> outlets = OUTLETS.computeIfAbsent(p.part(),
			part -> List.copyOf(PistonEngineModel.build(e, null, false).exhausts));
		for (Vec3d[] o : outlets) {
			pistonPuffs(level, key, v.partPoint(p, o[0], 1.0F), v.partDirection(p, o[1], 1.0F), drift, e, caught,
				running, load);
		}
	}
	
	/** A start-up puff when the engine catches, and diesel soot above 60 % load. */
	private static void pistonPuffs(ClientLevel level, String key, Vec3d at, Vec3d out, Vec3d drift,
			PistonEngineDesign e, boolean caught, boolean running, double load) {
		if (caught) {
			emitAt(level, key + ":c", at, 0.02, out.scale(0.12).add(drift), drift,
				e.diesel() ? HdfvParticles.SOOT.get() : HdfvParticles.SMOKE.get(),
				120.0, 0.18F, e.diesel() ? 0xC0222222 : 0x909A9A9A, 2.5F);
		}
		if (running && e.diesel() && load > 0.6) {
			emitAt(level, key + ":d", at, 0.02, out.scale(0.15).add(drift), drift,
				HdfvParticles.SOOT.get(), 40.0 * Math.clamp((load - 0.6) / 0.4, 0.0, 1.0), 0.14F,
				0xB0181818, 2.2F);
		}
	}
	
	/**
	 * One outlet's emission at a part-local point. scatter is the jitter radius, velocity the
	 * particles' start velocity and drift the vehicle's motion over the last tick.
	 */
	private static void emit(ClientLevel level, PartVehicle v, Vehicle.Installed p, Vec3d local, double scatter, Vec3d velocity, Vec3d drift, ParticleType<HdfvParticles.Options> type, double perSecond, float size, int colour, float life, String tag) {
		// Also skips NaN rates.
		if (!(perSecond > 0)) {
			return;
		}
		emitAt(level, v.getId() + ":" + p.id() + ":" + tag, v.partPoint(p, local, 1.0F), scatter, velocity, drift, type, perSecond, size, colour, life);
	}
	
	private static void emitAt(ClientLevel level, String key, Vec3d point, double scatter, Vec3d velocity, Vec3d drift, ParticleType<HdfvParticles.Options> type, double perSecond, float size, int colour, float life) {
		if (!(perSecond > 0)) {
			return;
		}
		// Whole particles are spawned as the per-tick share accumulates; the rate is capped
		double[] slot = Exhausts.OWED.computeIfAbsent(key, k -> new double[1]);
		// Ticks run at 20 a second, so the per-second rate is split per tick. For example, 30/s
		// adds 1.5 a tick, giving alternately 1 and 2 particles, and the 64/s cap gives at most
		// 3.2 a tick.
		slot[0] += Math.min(PEAK_DENSE, perSecond) / 20.0;
		HdfvParticles.Options options = new HdfvParticles.Options(type, size, colour, life);
		RandomSource r = level.random;
		while (slot[0] >= 1.0) {
			slot[0] -= 1.0;
			// Too many live particles: drop what is owed rather than catching up later
			if (ExhaustParticle.LIVE.get() >= ExhaustParticle.BUDGET) {
				// Owed particles are dropped rather than kept, so no burst comes when the budget
				// frees up.
				slot[0] = 0;
				return;
			}
			Vec3d jitter = new Vec3d((r.nextDouble() - 0.5) * 2 * scatter, (r.nextDouble() - 0.5) * 2 * scatter, (r.nextDouble() - 0.5) * 2 * scatter);
			// A random share of the last tick's motion spreads particles along the path just
			// travelled, so fast vehicles leave an unbroken trail.
			Vec3d at = point.add(jitter).add(drift.scale(r.nextDouble()));
			// The spread grows with speed relative to the vehicle, and the 0.01 floor keeps still
			// emitters from stacking particles on one point.
			double spread = 0.08 * velocity.subtract(drift).length() + 0.01;
			level.addAlwaysVisibleParticle(options, true, at.x(), at.y(), at.z(), velocity.x() + (r.nextDouble() - 0.5) * spread, velocity.y() + (r.nextDouble() - 0.5) * spread, velocity.z() + (r.nextDouble() - 0.5) * spread);
		}
	}
}
