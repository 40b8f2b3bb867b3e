package dev.mcmod.hdfv.neoforge.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mcmod.aerocore.api.mesh.Finish;
import dev.mcmod.aerocore.api.mesh.Lamp;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.neoforge.client.Beautify;
import dev.mcmod.aerocore.neoforge.client.MeshBakery;
import dev.mcmod.aerocore.neoforge.client.PartLayers;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.aerocore.neoforge.client.PartRenderer;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.look.Finishes;
import dev.mcmod.hdfv.part.engine.EngineMaterial;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The look pipeline: which {@link Finish} each colour is, and the node that
 * stamps one onto geometry being baked.
 *
 * The table maps the shades the geometry is drawn with to finishes; geometry
 * that carries its own {@link Finish} keeps it, and a shade this table has never
 * seen falls back to a nearest-colour guess.
 */
public final class Looks {
	private Looks() {
	}


	/** Whether this client beautifies. */
	public static boolean beautify() {
		return Beautify.on();
	}

	/** Exact colour -> finish, built once from every colour the mod writes. */
	private static final Map<Integer, Finish> BY_COLOUR = new LinkedHashMap<>();
	/** Memoised guesses for colours that never made the table. */
	private static final ConcurrentHashMap<Integer, Finish> NEAREST = new ConcurrentHashMap<>();

	static {
		// The alloys carry their own colour (Shapes.material), so each one knows
		// its finish — stock aluminium is cast, stock steel is forged.
		for (var m : EngineMaterial.STANDARD) {
			int c = Shapes.material(m);
			String n = m.name();
			// Order matters only between overlapping prefixes. Any name not matched falls to
			// brushed steel.
			Finish f = n.startsWith("aluminium") || n.startsWith("magnesium") ? Finishes.CAST_ALUMINIUM
				: n.endsWith("_iron") ? Finishes.CAST_IRON
				: n.startsWith("titanium") ? Finishes.TITANIUM
				: n.startsWith("stainless") ? Finishes.STAINLESS
				: n.startsWith("inconel") ? Finishes.INCONEL
				: n.equals("cmsx_4") ? Finishes.SINGLE_CRYSTAL
				: n.equals("valve_steel") ? Finishes.MACHINED_STEEL
				: n.startsWith("steel") ? Finishes.FORGED_STEEL
				: n.equals("cfrp") ? Finishes.CARBON_WEAVE
				: n.equals("gfrp") ? Finishes.GFRP
				: n.equals("spruce") ? Finishes.PAINT : Finishes.BRUSHED_STEEL;
			// putIfAbsent lets the first alloy claim a shared colour. The fixed shades below use
			// put, so they override any alloy that lands on the same colour.
			BY_COLOUR.putIfAbsent(c & 0xffffff, f);
			BY_COLOUR.putIfAbsent(Shapes.machined(c) & 0xffffff, Finishes.MACHINED_STEEL);
		}
		// The fixed shades the model builders draw with.
		put(Finishes.RUBBER, 0xFF1C1D1F, 0xFF34363A);
		put(Finishes.PLASTIC, 0xFF26282B, 0xFF2D2F33, 0xFF1F2124, 0xFF1B1C1E);
		put(Finishes.PAINT, 0xFF8E2323, 0xFF2A5CAA, 0xFFA0282A, 0xFFD8B23A, 0xFF2C4F8A);
		put(Finishes.MACHINED_STEEL, 0xFF5D636B, 0xFF3C4046);
		put(Finishes.CERAMIC, 0xFFEFEFEF);
		put(Finishes.FORGED_STEEL, 0xFF4A4F55, 0xFF3A3F45);
		put(Finishes.GRAPHITE, 0xFF9A968E);
		put(Finishes.BRUSHED_STEEL, 0xFF3D4249);
		put(Finishes.PAINT, 0xFF2E3135, 0xFFD7DADD, 0xFFC23A2E);
		put(Finishes.FORGED_STEEL, 0xFF6D737B);
		put(Finishes.BRASS, 0xFFB08D57);
		put(Finishes.CAST_ALUMINIUM, 0xFF4A4D52);
		put(Finishes.BRUSHED_STEEL, 0xFF55595E);
		put(Finishes.PROPELLANT, 0xFFE3C99A, 0xFFC7B8A0);
		put(Finishes.RUBBER, 0xFF3A3436);
		// Heat ramp: every blend Shapes.heat emits reads as hot metal.
		for (double t = 0; t <= 1.0001; t += 0.05) put(Finishes.INCONEL, Shapes.heat(t));
		// Kept last so this shade is paint whatever an earlier entry mapped it to.
		put(Finishes.PAINT, 0xFFFFA53A); // the selection highlight — seen on anything
	}

	private static void put(Finish f, int... colours) {
		// Alpha is masked off, so colours that differ only in alpha share one finish.
		for (int c : colours) BY_COLOUR.put(c & 0xffffff, f);
	}

	/// The finish for a colour: the table's own, else a remembered guess from
	/// the nearest known shade or its luma and saturation.
	public static Finish of(int argb) {
		int rgb = argb & 0xffffff;
		var exact = BY_COLOUR.get(rgb);
		if (exact != null) return exact;
		// Guesses are computed once per colour and reused. Only colours missing from the table
		// reach here.
		return NEAREST.computeIfAbsent(rgb, Looks::nearest);
	}

	private static Finish nearest(int rgb) {
		int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
		// Nearest shade in RGB space: a guess should be out by a shade, not a
		// material. Only shades within reach count — the dark .. pale span is 441
		// apart, so cap well inside it and let the heuristic answer the rest.
		Finish best = null;
		// This is a squared-distance cap of 588, which means being within 14 on every channel. A
		// shade off by 10 on each channel (300) matches; one off by 14 on each (588) does not. On
		// a tie the earlier table entry wins, because the test is strict and the map keeps
		// insertion order.
		int bestDistance = 14 * 14 * 3;
		for (var e : BY_COLOUR.entrySet()) {
			int k = e.getKey();
			int dr = r - (k >> 16 & 0xff), dg = g - (k >> 8 & 0xff), db = b - (k & 0xff);
			int d = dr * dr + dg * dg + db * db;
			if (d < bestDistance) {
				bestDistance = d;
				best = e.getValue();
			}
		}
		if (best != null) return best;
		// Nothing close: make a colour judgement. Luma separates metal from
		// plastic/ink; saturation separates painted/graphic from anything grey.
		double max = Math.max(r, Math.max(g, b)) / 255.0;
		double min = Math.min(r, Math.min(g, b)) / 255.0;
		// These are the Rec. 709 luma weights. A grey of 128 on each channel gives luma 0.50 and
		// saturation 0, so it reads as brushed steel.
		double luma = (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255.0;
		// Guards pure black against dividing by zero.
		double saturation = max <= 0 ? 0 : (max - min) / max;
		// Darkness is tested first, so a dark saturated colour is plastic, not paint.
		if (luma < 0.16) return Finishes.PLASTIC;
		if (saturation > 0.35) return Finishes.PAINT;
		return luma > 0.78 ? Finishes.MACHINED_STEEL : Finishes.BRUSHED_STEEL;
	}

	/// Stamp a finish onto every quad that does not already carry one, chosen
	/// from the quad's colour. Geometry that names its own finish is left alone.
	public static <M extends MeshBuilder<M>> M finish(M mesh) {
		var quads = mesh.quads();
		for (int i = 0; i < quads.size(); i++) {
			var q = quads.get(i);
			if (q.finish() != null) continue;
			// Replaces the quad in the mesh's own list, so the caller's mesh is changed.
			quads.set(i, q.withFinish(of(q.color())));
		}
		return mesh;
	}

	/**
	 * Register a mesh renderer whose meshes are finished by the look pipeline.
	 */
	public static void register(Class<?> partOrDesign, PartRenderer renderer) {
		PartRenderer.register(partOrDesign, new Finished(renderer));
	}

	/// Look middleware: the wrapped renderer builds its mesh untouched, then
	/// every quad is finished. Baking, animation, lamps and glow pass straight
	/// through.
	private record Finished(PartRenderer inner) implements PartRenderer {
		@Override
		public void mesh(Part part, PartMesh out) {
			// Finishing runs after the inner build, so quads it already finished are kept.
			inner.mesh(part, out);
			Looks.finish(out);
		}

		@Override
		public MeshBakery.Spec bake(Part part) {
			return inner.bake(part);
		}

		@Override
		public void animate(Part part, PartVehicle entity, String partId, int firstRotor, float partialTick,
				PoseStack stack, VertexConsumer out, int light) {
			inner.animate(part, entity, partId, firstRotor, partialTick, stack, out, light);
		}

		@Override
		public void animate(Part part, PartVehicle entity, String partId, int firstRotor, float partialTick,
				PoseStack stack, PartLayers layers, int light) {
			inner.animate(part, entity, partId, firstRotor, partialTick, stack, layers, light);
		}

		@Override
		public void animate(Part part, PartVehicle entity, String partId, int firstRotor, float partialTick,
				PoseStack stack, PartLayers layers, int light, PartRenderer.Drawn drawn) {
			inner.animate(part, entity, partId, firstRotor, partialTick, stack, layers, light, drawn);
		}

		@Override
		public void lamps(Part part, PartVehicle entity, String partId, float partialTick,
				List<Lamp> lamps, float[] level) {
			inner.lamps(part, entity, partId, partialTick, lamps, level);
		}

		@Override
		public int glow(Part part, PartVehicle entity, String partId, float partialTick) {
			return inner.glow(part, entity, partId, partialTick);
		}
	}
}
