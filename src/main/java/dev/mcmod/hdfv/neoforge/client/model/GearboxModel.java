/*
 * Builds the drawn solids for gearboxes and transfer cases out of lathed profiles, boxes,
 * cylinders and extruded gears, with every length multiplied by a factor taken from the design's
 * scale. For gearboxes, body fills two meshes, one for the case with its kind-specific fittings
 * and one for the pack inside. The public callers then give both meshes the same turn and choose
 * which to keep. A highlight name swaps the colour of the matching piece for a single highlight
 * colour. Transfer cases are a single static housing mesh with no pack.
 */
package dev.mcmod.hdfv.neoforge.client.model;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.part.TransferPart;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.part.drive.GearboxDesign;
import dev.mcmod.hdfv.part.drive.Gearboxes;
import dev.mcmod.hdfv.part.drive.TransferCaseDesign;

/**
 * The gearbox solids: the bell and case, the selector, pan or control unit of
 * each kind, and the pack inside — spur gear pairs on a main shaft and a
 * layshaft for manual and dual-clutch boxes, planetary sets behind a torque
 * converter for automatics, or the CVT's pulleys. The case can be cut away to
 * show the pack.
 */
public final class GearboxModel {
	/**
	 * Packed ARGB colours shared by the builders below; a matching highlight name replaces CASE,
	 * GEAR, KNOB, FLANGE, CONVERTER or BELT with the highlight colour.
	 */
	static final int CASE = 0xFFB9BEC4;
	static final int CASE_DARK = 0xFF8E949B;
	static final int PAN = 0xFF4A4E53;
	static final int GEAR = 0xFFC8CCD1;
	static final int SHAFT = 0xFF8A8F95;
	static final int FLANGE = 0xFF5A5E63;
	static final int KNOB = 0xFF1A1B1D;
	static final int LINE = 0xFF2B2E31;
	static final int UNIT = 0xFF22252A;
	static final int BELT = 0xFF9DA2A8;
	static final int CONVERTER = 0xFFA0A5AB;

	private GearboxModel() {
	}

	/**
	 * The section axis is X when transverse and Z otherwise, so it swaps along with the quarter
	 * turn. Without a cutaway the pack mesh is built but left out, and only the closed case is
	 * drawn.
	 */
	public static EngineModel build(GearboxDesign d, String highlight, boolean cutaway) {
		var m = new EngineModel(new PartMesh());
		// Case and pack get the same turn, so a transverse box is rotated as a whole.
		var casing = new PartMesh();
		var inside = new PartMesh();
		body(d, highlight, casing, inside);
		var turn = d.gearbox().transverse()
			? Orientation.rotationVector(Vec3d.Y.scale(-Math.PI / 2))
			: Orientation.IDENTITY;
		var c = new PartMesh().add(casing, turn, Vec3d.ZERO);
		var in = new PartMesh().add(inside, turn, Vec3d.ZERO);
		if (cutaway) {
			// The case is sectioned and the pack shown whole behind it.
			m.section(c, Vec3d.ZERO, d.gearbox().transverse() ? Vec3d.X : Vec3d.Z);
			// The pack is already turned, so it is added with the identity turn.
			m.fixed.add(in, Orientation.IDENTITY, Vec3d.ZERO);
		} else {
			m.fixed.add(c, Orientation.IDENTITY, Vec3d.ZERO);
		}
		return m;
	}

	/**
	 * The gearbox case as one static mesh, without the pack inside.
	 */
	public static PartMesh mesh(GearboxDesign d) {
		// body always writes both targets; the pack mesh is filled here only to be dropped.
		var casing = new PartMesh();
		var inside = new PartMesh();
		// A null highlight matches none of the names, so every piece keeps its stock colour.
		body(d, null, casing, inside);
		var turn = d.gearbox().transverse()
			? Orientation.rotationVector(Vec3d.Y.scale(-Math.PI / 2))
			: Orientation.IDENTITY;
		return new PartMesh().add(casing, turn, Vec3d.ZERO);
	}

	private static void body(GearboxDesign d, String highlight, PartMesh casing,
			PartMesh inside) {
		// Lengths grow with the cube root of scale: a scale of 8 gives s = 2. Values not
		// multiplied by s, such as lever radii, knob size and gear module, stay fixed.
		double s = Math.cbrt(d.gearbox().scale());
		Gearboxes.Kind kind = d.kind();
		int case_ = "gearbox".equals(highlight) ? 0xFFFFA53A : CASE;
		boolean converter = kind == Gearboxes.Kind.AUTOMATIC || kind == Gearboxes.Kind.CVT;

		// At s = 1 a manual case runs from 0.32 to -0.38, which is 0.70 long; the other kinds
		// reach -0.48, which is 0.80 long.
		double bell = (converter ? 0.19 : 0.17) * s, front = 0.32 * s, caseR = 0.12 * s,
			rear = kind == Gearboxes.Kind.MANUAL ? -0.38 * s : -0.48 * s;
		// The first array gives fractions of the front-to-rear span and the second the radii at
		// them. Both ends are at radius zero, so the solid is closed.
		casing.lathe(new Vec3d(front, 0, 0), new Vec3d(rear, 0, 0),
			new double[] { 0, 0, 0.04, 0.22, 0.30, 0.75, 0.85, 1, 1 },
			new double[] { 0, bell, bell * 1.02, bell * 0.8, caseR * 1.1, caseR, caseR * 0.6, caseR * 0.45, 0 },
			null, 32, case_, false);
		// Bellhousing ribs and case ribs.
		for (int k = 0; k < 6; k++) {
			// Six ribs are spaced 60° apart and offset by 0.26 rad; each runs radially from 0.98
			// to 1.08 of the bell radius.
			double a = Math.PI * 2 * k / 6 + 0.26;
			Vec3d dir = new Vec3d(0, Math.cos(a), Math.sin(a));
			casing.box(new Vec3d(front - 0.02 * s, 0, 0).add(dir.scale(bell * 0.98)),
				new Vec3d(front - 0.02 * s, 0, 0).add(dir.scale(bell * 1.08))
					.add(new Vec3d(-0.015 * s, 0, 0)),
				CASE_DARK);
		}
		for (int k = 0; k < 4; k++) {
			double a = Math.PI / 4 + Math.PI / 2 * k;
			Vec3d dir = new Vec3d(0, Math.cos(a), Math.sin(a));
			// The ±0.006 Z offsets are unscaled and give each rib its thickness.
			casing.box(new Vec3d(0.10 * s, 0, 0).add(dir.scale(caseR * 0.95)).add(new Vec3d(0, 0, -0.006)),
				new Vec3d(-0.30 * s, 0, 0).add(dir.scale(caseR * 1.08)).add(new Vec3d(0, 0, 0.006)),
				CASE_DARK);
		}
		// Tail cap and the output flange.
		Vec3d tail = new Vec3d(rear, 0, 0);
		casing.cylinder(tail, tail.add(new Vec3d(-0.025 * s, 0, 0)), 0.06 * s, 0.06 * s, 16, FLANGE);

		switch (kind) {
		case MANUAL -> {
			// The lever shares the "gears" highlight with the gear pack.
			int lever = "gears".equals(highlight) ? 0xFFFFA53A : KNOB;
			// The tower sits on top of the case, just inside its radius.
			Vec3d tower = new Vec3d(-0.18 * s, caseR * 0.95, 0);
			casing.box(tower.add(new Vec3d(-0.05 * s, 0, -0.04 * s)),
				tower.add(new Vec3d(0.05 * s, 0.06 * s, 0.04 * s)), CASE_DARK);
			casing.cylinder(tower.add(new Vec3d(0, 0.06 * s, 0)),
				tower.add(new Vec3d(-0.03 * s, 0.30 * s, 0)), 0.008, 0.007, 10, SHAFT);
			casing.add(new PartMesh().sphere(0.025, lever), Orientation.IDENTITY,
				tower.add(new Vec3d(-0.03 * s, 0.32 * s, 0)));
		}
		case AUTOMATIC -> {
			// The pan hangs below the case, between 0.75 and 1.25 case radii down.
			casing.box(new Vec3d(-0.30 * s, -caseR * 1.25, -caseR * 0.8),
				new Vec3d(0.12 * s, -caseR * 0.75, caseR * 0.8), PAN);
			// Two lines are drawn, one on each side, mirrored in Z.
			for (int z : new int[] { -1, 1 })
				casing.tube(PartMesh.bezier(new Vec3d(0.05 * s, -0.02, z * caseR),
					new Vec3d(0.15 * s, -0.02, z * caseR * 1.6), new Vec3d(0.25 * s, 0.03, z * caseR * 1.6),
					new Vec3d(0.30 * s, 0.05, z * caseR * 1.3), 10), 0.006, 8, LINE);
		}
		case DUAL_CLUTCH -> casing.box(new Vec3d(-0.15 * s, -0.05 * s, caseR * 0.85),
			new Vec3d(0.12 * s, 0.08 * s, caseR * 1.35), UNIT);
		case CVT -> {
			// These housings sit on the same centres as the pulleys drawn further down, each
			// 0.02·s wider in radius than its pulley.
			casing.lathe(new Vec3d(0, 0.07 * s, caseR * 0.6), new Vec3d(0, 0.07 * s, -caseR * 0.6),
				new double[] { 0, 0, 1, 1 }, new double[] { 0, 0.11 * s, 0.11 * s, 0 }, null, 24, case_, true);
			casing.lathe(new Vec3d(-0.20 * s, -0.06 * s, caseR * 0.6), new Vec3d(-0.20 * s, -0.06 * s, -caseR * 0.6),
				new double[] { 0, 0, 1, 1 }, new double[] { 0, 0.12 * s, 0.12 * s, 0 }, null, 24, case_, true);
			casing.box(new Vec3d(-0.32 * s, -caseR * 1.2, -caseR * 0.7),
				new Vec3d(0.10 * s, -caseR * 0.8, caseR * 0.7), PAN);
		}
		default -> { }
		}

		// Gear colour, highlighted when the gears are selected.
		int gears = "gears".equals(highlight) ? 0xFFFFA53A : GEAR;
		if (converter) {
			int conv = "converter".equals(highlight) ? 0xFFFFA53A : CONVERTER;
			// The converter diameter comes from the design in metres and is not multiplied by s.
			double cr = d.converter().diameterM() * 0.5 * 0.95;
			// Torque converter just behind the bell.
			inside.lathe(new Vec3d(front - 0.02 * s, 0, 0), new Vec3d(front - 0.14 * s, 0, 0),
				new double[] { 0, 0, 0.3, 0.7, 1, 1 },
				new double[] { 0, cr * 0.7, cr, cr, cr * 0.75, 0 }, null, 28, conv, false);
		} else {
			int clutch = "clutch".equals(highlight) ? 0xFFFFA53A : FLANGE;
			double cr = d.clutch().outerDiameterM() * 0.5;
			WheelModel.annulus(inside, new Vec3d(front - 0.04 * s, 0, 0),
				new Vec3d(front - 0.06 * s, 0, 0), d.clutch().innerDiameterM() * 0.5, cr, 28, clutch);
			// A dual-clutch box gets a second, smaller disc, spanning 0.4 to 0.8 of the first
			// one's outer radius.
			if (kind == Gearboxes.Kind.DUAL_CLUTCH)
				WheelModel.annulus(inside, new Vec3d(front - 0.08 * s, 0, 0),
					new Vec3d(front - 0.10 * s, 0, 0), cr * 0.4, cr * 0.8, 28, clutch);
		}

		// Stages laid out along the pack.
		double x0 = front - 0.18 * s, x1 = rear + 0.08 * s, spacing = 0.05 * s;
		if (kind == Gearboxes.Kind.CVT) {
			int belt = "variator".equals(highlight) ? 0xFFFFA53A : BELT;
			// Driver and driven pulleys, each a pair of cones.
			for (double[] p : new double[][] { { 0, 0.07, 0.09 }, { -0.20, -0.06, 0.10 } }) {
				Vec3d c = new Vec3d(p[0] * s, p[1] * s, 0);
				// The two cones face each other and narrow from p[2]·s to 0.03·s at the pulley
				// centre, leaving a V for the belt.
				inside.cylinder(c.add(new Vec3d(0, 0, -0.03 * s)), c, p[2] * s, 0.03 * s, 24, belt);
				inside.cylinder(c.add(new Vec3d(0, 0, 0.03 * s)), c, p[2] * s, 0.03 * s, 24, belt);
			}
			// A CVT has no ratio gears or through shaft, so it stops here.
			return;
		}
		double[] r = d.ratios();
		double centre = 0.085 * s;
		if (kind == Gearboxes.Kind.AUTOMATIC) {
			// Planetary sets: ring gear, sun and three planets.
			int sets = Math.max(2, (r.length + 1) / 2);
			for (int i = 0; i < sets; i++) {
				// At s = 1, x0 = 0.14 and x1 = -0.40, so three sets start at x = 0.12, -0.06 and
				// -0.24.
				double x = x0 - i * (x0 - x1) / Math.max(sets, 1) - 0.02 * s, ring = 0.09 * s;
				WheelModel.annulus(inside, new Vec3d(x, 0, 0), new Vec3d(x - 0.04 * s, 0, 0),
					ring * 0.85, ring, 32, gears);
				inside.cylinder(new Vec3d(x, 0, 0), new Vec3d(x - 0.04 * s, 0, 0),
					ring * 0.3, ring * 0.3, 20, SHAFT);
				// The planets sit at 0.57 of the ring radius with radius 0.24. They span 0.33 to
				// 0.81, clear of the 0.3 sun and of the ring's 0.85 inner radius.
				for (int k = 0; k < 3; k++) {
					double a = Math.PI * 2 * k / 3;
					Vec3d c = new Vec3d(x, Math.cos(a) * ring * 0.57, Math.sin(a) * ring * 0.57);
					inside.cylinder(c, c.add(new Vec3d(-0.04 * s, 0, 0)),
						ring * 0.24, ring * 0.24, 14, gears);
				}
			}
			inside.cylinder(new Vec3d(front, 0, 0), new Vec3d(rear, 0, 0), 0.015 * s, 0.015 * s, 10, SHAFT);
			return;
		}
		// Main shaft and layshaft with one gear pair per ratio, the pair's radii
		// summing to the shaft spacing.
		inside.cylinder(new Vec3d(front, 0, 0), new Vec3d(rear, 0, 0), 0.016 * s, 0.016 * s, 10, SHAFT);
		// The layshaft runs below the main shaft, one centre distance down, and starts 0.02·s
		// behind x0.
		inside.cylinder(new Vec3d(x0 + 0.02 * s, -centre, 0), new Vec3d(x1, -centre, 0),
			0.014 * s, 0.014 * s, 10, SHAFT);
		for (int i = 0; i < r.length; i++) {
			// Each step is the smaller of spacing and an even share of the span. At s = 1 with 5
			// ratios, 0.44/6 = 0.073, so the step is 0.05 and gears sit at 0.09, 0.04 … -0.11.
			double x = x0 - (i + 1) * Math.min(spacing, (x0 - x1) / (r.length + 1));
			// The ratio becomes main/lay radius. With r = 3 and centre = 0.085, main = 0.06375 and
			// lay = 0.02125.
			double main = centre * r[i] / (1 + r[i]), lay = centre - main;
			gear(inside, new Vec3d(x, 0, 0), main, 0.022 * s, gears);
			gear(inside, new Vec3d(x, -centre, 0), lay, 0.022 * s, gears);
		}
	}

	private static void gear(PartMesh out, Vec3d centre, double pitchR, double width, int color) {
		double module = 0.003;
		// The tooth count is the pitch diameter over the module, with a minimum of 10. A pitch
		// radius of 0.06375 gives round(42.5) = 43 teeth, and 0.02125 gives 14.
		int teeth = Math.max(10, (int) Math.round(2 * pitchR / module));
		// The teeth run from 1.25 modules below the pitch radius to one module above it. The gear
		// is extruded backwards along X by width.
		out.extrude(Shapes.gear(pitchR - 1.25 * module, pitchR + module, teeth), centre,
			Vec3d.Z, Vec3d.Y, new Vec3d(-width, 0, 0), color, false);
	}

	public static EngineModel build(TransferCaseDesign d, String highlight) {
		var m = new EngineModel(new PartMesh());
		// A transfer case has no moving parts, so its whole housing goes into the fixed mesh.
		m.fixed.add(mesh(d), Orientation.IDENTITY, Vec3d.ZERO);
		return m;
	}

	/**
	 * The transfer case's housing as a static mesh.
	 */
	public static PartMesh mesh(TransferCaseDesign d) {
		double s = Math.cbrt(d.scale());
		var out = new PartMesh();
		// Case with front and rear outputs (+X front, −X rear).
		out.box(new Vec3d(-0.15 * s, -0.22 * s, -0.12 * s), new Vec3d(0.15 * s, 0.12 * s, 0.14 * s), CASE);
		out.lathe(new Vec3d(0.15 * s, 0, 0), new Vec3d(-0.15 * s, 0, 0),
			new double[] { 0, 0, 1, 1 }, new double[] { 0, 0.13 * s, 0.13 * s, 0 }, null, 24, CASE, true);
		out.cylinder(new Vec3d(-0.15 * s, 0, 0), new Vec3d(-0.24 * s, 0, 0),
			0.05 * s, 0.04 * s, 16, CASE_DARK);
		out.cylinder(new Vec3d(-0.24 * s, 0, 0), new Vec3d(-0.26 * s, 0, 0),
			0.055 * s, 0.055 * s, 16, FLANGE);
		// The front output is offset down and to +Z from the rear output's axis.
		Vec3d front = new Vec3d(0.15 * s, -0.16 * s, 0.07 * s);
		out.cylinder(front, front.add(new Vec3d(0.06 * s, 0, 0)), 0.045 * s, 0.04 * s, 16, CASE_DARK);
		out.cylinder(front.add(new Vec3d(0.06 * s, 0, 0)),
			front.add(new Vec3d(0.08 * s, 0, 0)), 0.05 * s, 0.05 * s, 16, FLANGE);
		// Shift lever for part-time or low-range cases.
		if (d.kind() == TransferPart.Kind.PART_TIME
			|| d.lowRatio() > 1.0) {
			Vec3d tower = new Vec3d(0, 0.12 * s, 0);
			// The lever and knob radii are not multiplied by s.
			out.cylinder(tower, tower.add(new Vec3d(0.04 * s, 0.32 * s, 0)), 0.007, 0.006, 8, SHAFT);
			out.add(new PartMesh().sphere(0.022, KNOB), Orientation.IDENTITY,
				tower.add(new Vec3d(0.045 * s, 0.34 * s, 0)));
		}
		if (d.kind() == TransferPart.Kind.ON_DEMAND)
			out.box(new Vec3d(-0.08 * s, 0.12 * s, -0.08 * s),
				new Vec3d(0.06 * s, 0.20 * s, 0.08 * s), UNIT);
		return out;
	}
}
