/*
 * On client setup, registers looks for body, chassis and fuel tank designs with Looks. A body's
 * mesh is built once per design and cached together with its posed pieces. At draw time, body
 * pieces after the first are drawn either as baked or moved by a placement function fed with the
 * vehicle's control values. Those values gain a door position that eases toward the "doors"
 * control at a fixed rate, and a wiper sweep driven by game time. Door state per vehicle lives in
 * DOORS, keyed weakly by the entity.
 */
package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.Lamp;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.neoforge.client.MeshBakery;
import dev.mcmod.aerocore.neoforge.client.PartLayers;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.aerocore.neoforge.client.PartRenderer;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.neoforge.client.model.BodyModel;
import dev.mcmod.hdfv.neoforge.client.model.ChassisModel;
import dev.mcmod.hdfv.neoforge.client.model.EngineModel;
import dev.mcmod.hdfv.neoforge.client.model.Looks;
import dev.mcmod.hdfv.neoforge.client.model.VehicleLamps;
import dev.mcmod.hdfv.part.FuelTankDesign;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.chassis.ChassisDesign;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.Util;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Quaternionf;

/** Registers the looks of bodies, chassis and fuel tanks. */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BodyRenderers {

	private BodyRenderers() {}

	/** A body design's baked mesh and its posed pieces, by piece index. */
	private record Built(PartMesh mesh, Map<Integer, Function<Map<String, Double>,
			EngineModel.Placement>> posed) {}

	/**
	 * Weak keys let a design's entry go once nothing else holds the design; the synchronized
	 * wrapper runs computeIfAbsent under its lock, so a design is built once even with concurrent
	 * callers.
	 */
	private static final Map<BodyDesign, Built> MESHES =
			Collections.synchronizedMap(new WeakHashMap<>());

	private static Built built(BodyDesign d) {
		return MESHES.computeIfAbsent(d, k -> {
			EngineModel m = BodyModel.build(k, null, false, false);
			// The mesh is taken at pose 0.0; the posed functions are kept to move pieces at draw
			// time.
			return new Built(m.at(0.0), Map.copyOf(m.posed));
		});
	}

	/** Each vehicle's smoothed door position and the time it was last moved. */
	private static final Map<PartVehicle, double[]> DOORS =
			Collections.synchronizedMap(new WeakHashMap<>());

	/** The doors' full sweep, in seconds. */
	private static final double DOOR_S = 1.2;

	/** The wipe cycle, in seconds. */
	private static final double WIPE_S = 1.3;

	/** The vehicle's controls, plus the smoothed door sweep and the wiper sweep. */
	private static Map<String, Double> values(PartVehicle entity, float partialTick) {
		// Copied so the extra "doors" and "wipe" entries never touch the vehicle's own control
		// map.
		var values = new HashMap<>(entity.controls());
		long now = Util.getMillis();
		double target = Math.clamp(values.getOrDefault("doors", 0.0), 0.0, 1.0);
		// A vehicle seen for the first time starts at its target, so doors already open do not
		// swing open on first render.
		double[] door = DOORS.computeIfAbsent(entity, e -> new double[]{target, now});
		// Elapsed time is clamped to 0 to 0.25 s, so after a pause the door moves at most 0.25 /
		// 1.2, about 0.21 of its sweep, in one frame.
		double dt = Math.clamp((now - door[1]) / 1000.0, 0.0, 0.25);
		door[1] = now;
		// The step is limited to dt / DOOR_S: at 60 frames a second that is about 0.014 a frame,
		// so closed to open takes 1.2 s.
		door[0] += Math.clamp(target - door[0], -dt / DOOR_S, dt / DOOR_S);
		values.put("doors", door[0]);
		// Wipers: 1 is on, 0 is automatic in rain.
		long setting = Math.round(values.getOrDefault("wipers", 0.0));
		boolean on = setting == 1 || (setting == 0 && entity.level().isRainingAt(entity.blockPosition().above()));
		// Game ticks times 0.05 give seconds (20 ticks a second), divided by the cycle, with the
		// fraction kept as the phase.
		double phase = (((double) entity.level().getGameTime() + partialTick) * 0.05 / WIPE_S) % 1.0;
		// 0.5 (1 - cos 2πφ) runs 0 to 1 and back once per cycle, e.g. 0.5 at φ 0.25 and 1 at φ
		// 0.5.
		values.put("wipe", on ? 0.5 * (1.0 - Math.cos(2 * Math.PI * phase)) : 0.0);
		return values;
	}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		Looks.register(BodyDesign.class, new PartRenderer() {
			@Override public void mesh(Part part, PartMesh out) {
				BodyDesign body = (BodyDesign) part.design();
				out.add(built(body).mesh(), Orientation.IDENTITY,
						Vec3d.ZERO);
			}
			@Override public MeshBakery.Spec bake(Part part) {
				return MeshBakery.Spec.WORLD.voxel(0.04);
			}
			@Override public void lamps(Part part, PartVehicle entity, String partId, float partialTick,
					List<Lamp> lamps, float[] level) {
				// Lamp levels are worked out from the vehicle's current inputs.
				VehicleLamps.levels(lamps, level, VehicleLamps.inputs(entity, partialTick));
			}
			@Override public void animate(Part part, PartVehicle entity, String partId, int firstRotor,
					float partialTick, PoseStack stack, PartLayers layers,
					int light, Drawn drawn) {
				// Request this design's decals.
				if (drawn == null || drawn.level() <= 1) {
					DecalCache.wantFor(part.design());
				}
				// With fewer than two pieces there is nothing to pose; piece 0 is never drawn
				// here.
				if (drawn == null || drawn.pieces() < 2) {
					return;
				}
				// Pieces after the first: posed ones are placed from the control values, the rest
				// drawn as they are.
				Built b = MESHES.get((BodyDesign) part.design());
				Map<String, Double> values = values(entity, partialTick);
				for (int p = 1; p < drawn.pieces(); p++) {
					var posed = b == null ? null : b.posed().get(p);
					if (posed == null) {
						layers.draw(drawn.piece(p), stack, light);
					} else {
						EngineModel.Placement place = posed.apply(values);
						// Push and pop keep each piece's offset and rotation from leaking into the
						// next piece.
						stack.pushPose();
						stack.translate(place.offset().x(), place.offset().y(), place.offset().z());
						Orientation r = place.rotation();
						// Orientation maps to a JOML quaternion in x, y, z, w order.
						stack.mulPose(new Quaternionf((float) r.x(), (float) r.y(), (float) r.z(), (float) r.w()));
						layers.draw(drawn.piece(p), stack, light);
						stack.popPose();
					}
				}
			}
		});
		Looks.register(ChassisDesign.class, new PartRenderer() {
			@Override public void mesh(Part part, PartMesh out) {
				// Chassis and tanks have no animate override, so they are drawn only as meshed.
				out.add(ChassisModel.mesh((ChassisDesign) part.design(), null),
						Orientation.IDENTITY, Vec3d.ZERO);
			}
		});
		Looks.register(FuelTankDesign.class, new PartRenderer() {
			@Override public void mesh(Part part, PartMesh out) {
				PartLooks.tank((FuelTankDesign) part.design(), out);
			}
		});
	}
}
