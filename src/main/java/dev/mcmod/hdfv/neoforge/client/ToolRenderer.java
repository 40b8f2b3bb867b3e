package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.manufacture.ToolConfig;
import dev.mcmod.hdfv.neoforge.machine.MachineBlockEntity;
import dev.mcmod.hdfv.structure.Pattern;
import dev.mcmod.hdfv.structure.Structures;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;

/**
 * Draws the machine tools on their controllers: each station's fixed frame is
 * built once per {@link Key} and cached, while the moving parts (carriage,
 * table, ram, head, quills) follow a sine feed while the machine works. The
 * fitted accessories come from {@link ToolConfig} and, on the lathe and the
 * milling machine, from the match's own accessory cells.
 */
final class ToolRenderer {
	private static final int GREEN = -10518676, DARK_GREEN = -12428981, DARK = -13749963;

	private static final int STEEL = -7564906, BRIGHT = -3551533, IRON = -11907243;

	private static final int BRASS = -5206724, HEAD = -4669756, BLUE = -12952950;

	private static final int LCD = -9449109, SCREEN = -13947085;

	/** Grinding wheel, workpiece and jig plate. */
	private static final int WHEEL = -2568000, WORK = -5788237, JIG = -5787464;

	private ToolRenderer() {
	}

	/**
	 * The last pattern match seen for a block entity, with the game time it was
	 * taken.
	 */
	private static final class Seen {
		Pattern.Match match;
		/**
		 * Starting at half of Long.MIN_VALUE keeps now - at from overflowing, yet still leaves it
		 * far above 20. The first call therefore always scans.
		 */
		long at = Long.MIN_VALUE / 2;
	}

	/**
	 * Weak keys let an entry go once its block entity is no longer referenced elsewhere.
	 */
	private static final java.util.Map<MachineBlockEntity, Seen> SEEN = new java.util.WeakHashMap<>();

	private static Pattern.Match match(MachineBlockEntity be) {
		Seen s = SEEN.computeIfAbsent(be, b -> new Seen());
		// Rescan at most every 20 ticks, or when the game time went backwards.
		long now = be.getLevel().getGameTime();
		// A null match is cached like any other, so a broken structure stays hidden for up to 20
		// ticks before it is looked at again.
		if (now - s.at >= 20 || now < s.at) {
			s.at = now;
			s.match = MachineBlockEntity.machineAt(be.getLevel(), be.getBlockPos(), be.station);
		}
		return s.match;
	}

	/**
	 * An accessory cell in the station frame: {@code col} across, {@code layer}
	 * up and {@code row} in depth, relative to the controller plus the given
	 * offsets, with the cell's kind.
	 */
	private record Local(int col, int layer, int row, String kind) {
	}

	/** The mesh cache key: station, facing, size, tool kit and accessory cells pin the geometry. */
	private record Key(Station station, int facing, int size, ToolConfig config, java.util.List<Local> cells) {
	}

	/** Horizontal front direction per facing (south/west/north/east). */
	private static final int[][] FRONT = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}};

	/**
	 * The lathe's spindle axis in the fixed station frame — the chuck, the
	 * workpiece, the tailstock and the steady rest all centre on it.
	 */
	private static final double LATHE_AXIS = 1.42, LATHE_MID = 0.5;

	private static java.util.List<Local> locals(Pattern.Match m, BlockPos controller, int col, int layer, int row) {
		// floorMod keeps a negative facing within 0..3 before the table lookup.
		int[] f = FRONT[Math.floorMod(m.facing(), 4)];
		int dx = -f[0], dz = -f[1];
		int rx = -dz, rz = dx;
		java.util.List<Local> out = new java.util.ArrayList<>();
		for (Pattern.Cell c : m.cells()) {
			// Rotate the world offset from the controller into the station frame.
			int wx = c.x() - controller.getX(), wz = c.z() - controller.getZ();
			// The world offset is projected on the right axis (rx, rz) for the column and on the
			// back axis (dx, dz) for the row. With facing 0, a cell at controller + (2, 0, -3)
			// gives ox = 2 and oz = 3, so depth grows away from the front.
			int ox = wx * rx + wz * rz, oz = wx * dx + wz * dz;
			out.add(new Local(ox + col, (c.y() - controller.getY()) + layer, oz + row, c.kind()));
		}
		return out;
	}

	static void render(MachineBlockEntity be, float partialTick, PoseStack pose,
					   MultiBufferSource buffers, int light) {
		// There is no level to read the game time or the structure from, so nothing is drawn.
		if (be.getLevel() == null)
			return;
		Pattern.Match m = match(be);
		if (m == null)
			return;
		ToolConfig cfg = Structures.toolConfig(be.station, m);
		// t is in seconds. For example, game tick 100 with a partial tick of 0.5 gives 5.025.
		double t = ((double) be.getLevel().getGameTime() + partialTick) / 20.0;
		boolean working = be.shownWorking();
		// The accessory cells shown on the lathe and the milling machine.
		java.util.List<Local> cells = switch (be.station) {
			// The offsets 0, 1, 0 match the lathe and mill PatternFrame below. This lets a cell's
			// col be used directly as an x position in the frame, as the steady rest and readout
			// do.
			case LATHE, MILLING_MACHINE -> locals(m, be.getBlockPos(), 0, 1, 0).stream()
					.filter(c -> ToolConfig.Accessory.STEADY_REST.kind.equals(c.kind())
							|| ToolConfig.Accessory.DIGITAL_READOUT.kind.equals(c.kind())
							|| ToolConfig.Accessory.DIVIDING_HEAD.kind.equals(c.kind())
							|| ToolConfig.Accessory.MILL_ROTARY_TABLE.kind.equals(c.kind()))
					.toList();
			default -> java.util.List.of();
		};
		// Machine size: stacked height for the boring mill and the drill press,
		// bed length otherwise.
		int size = be.station == Station.BORING_MILL || be.station == Station.DRILL_PRESS ? m.repeats() : m.length();
		PatternFrame frame = switch (be.station) {
			case LATHE, MILLING_MACHINE -> new PatternFrame(m.facing(), 0, 1, 0);
			case PLANER -> new PatternFrame(m.facing(), 1, 1, 0);
			default -> new PatternFrame(m.facing(), 0, 0, 0);
		};
		var f = frame;
		// Stations outside ToolConfig.STATIONS still get the match lookup and config above, but
		// draw nothing.
		if (!ToolConfig.STATIONS.contains(be.station))
			return;
		java.util.function.Supplier<PartMesh> movingAt = () -> {
			var moving = new PartMesh();
			switch (be.station) {
				case LATHE -> latheMoving(f, moving, cfg, size, t, working);
				case MILLING_MACHINE -> millMoving(f, moving, cells, size, t, working);
				case PLANER -> planerMoving(f, moving, size, t, working);
				case BORING_MILL -> boringMoving(f, moving, cfg, size, t, working);
				case DRILL_PRESS -> drillMoving(f, moving, cfg, size, t, working);
				default -> {
				}
			}
			return moving;
		};
		// Cells and config are part of the key, so adding or moving an accessory cell yields a
		// different key rather than reusing a stale mesh.
		Key key = new Key(be.station, m.facing(), size, cfg, cells);
		java.util.function.Supplier<PartMesh> fixedMesh = () -> {
			var fixed = new PartMesh();
			switch (key.station()) {
				case LATHE -> latheFixed(f, fixed, cfg, cells, size);
				case MILLING_MACHINE -> millFixed(f, fixed, cells, size);
				case PLANER -> planerFixed(f, fixed, cfg, size);
				case BORING_MILL -> boringFixed(f, fixed, cfg, size);
				case DRILL_PRESS -> drillFixed(f, fixed, cfg, size);
				default -> {
				}
			}
			return fixed;
		};
		if (working)
			// Working: the moving parts are rebuilt every frame in front of the
			// cached fixed frame.
			MachineMeshes.draw(key, fixedMesh, movingAt.get(), be.getBlockPos(), pose, buffers, light);
		else
			// Resting: the moving parts stand still, so they are cached too under
			// their own key.
			MachineMeshes.drawResting(key, fixedMesh, java.util.List.of(key, "rest"), movingAt, be.getBlockPos(),
					pose, buffers, light);
	}

	/**
	 * The feed position as a fraction of the travel: a sine shuttle while
	 * working, else the given {@code rest} position.
	 */
	private static double swing(boolean working, double t, double rate, double rest) {
		// The result stays within 0..1, and rate is in radians per second. A rate of 0.25 takes 2π
		// / 0.25, about 25 s, per full shuttle.
		return working ? 0.5 + 0.5 * Math.sin(t * rate) : rest;
	}

	// ---- operation programs ----
	// The fixed frames and the moving parts are built apart: the fixed frame is
	// cached per key and only the moving parts are rebuilt while working.

	// ---- fixed frames (cached: beds, stands, quills — never move) ----

	/** A readout panel with three bar lines on its face. */
	private static void readout(PatternFrame f, PartMesh m, double x0, double y0, double z, double x1, double y1) {
		f.box(m, x0, y0, z - 0.06, x1, y1, z, SCREEN);
		for (int k = 0; k < 3; k++) {
			// The bars sit 0.07, 0.14 and 0.21 below the panel top, and the third is drawn at 60%
			// width. They lie 0.01 in front of the screen face so the two never overlap.
			double y = y1 - 0.07 - 0.07 * k;
			f.box(m, x0 + 0.05, y - 0.02, z - 0.07, x0 + 0.05 + (x1 - x0 - 0.1) * (k == 2 ? 0.6 : 0.9), y, z - 0.06, LCD);
		}
	}

	private static void latheFixed(PatternFrame f, PartMesh m, ToolConfig cfg, java.util.List<Local> cells, int n) {
		double axis = LATHE_AXIS, mid = LATHE_MID, end = n + 2.0;
		// Bed with a foot at the far end and the two ways on top.
		f.box(m, 1.0, 0.0, 0.15, end, 0.7, 0.85, GREEN);
		f.box(m, end - 0.9, 0.0, 0.1, end - 0.1, 0.7, 0.9, DARK_GREEN);
		f.box(m, 1.0, 0.7, 0.2, end, 0.8, 0.33, BRIGHT);
		f.box(m, 1.0, 0.7, 0.67, end, 0.8, 0.8, BRIGHT);
		// Lead screw along the front of the bed.
		f.cylinder(m, 1.0, 0.6, 0.08, end - 0.05, 0.6, 0.08, 0.02, STEEL);
		// Headstock with its cap and the two levers on its front.
		f.box(m, 0.05, 1.0, 0.1, 0.95, 1.85, 0.9, GREEN);
		f.box(m, 0.1, 1.85, 0.15, 0.9, 1.95, 0.85, DARK_GREEN);
		f.box(m, 0.3, 1.5, 0.04, 0.34, 1.75, 0.1, DARK);
		f.box(m, 0.55, 1.45, 0.04, 0.59, 1.7, 0.1, DARK);
		if (cfg.has(ToolConfig.Accessory.TAILSTOCK)) {
			double tailX = n + 1.3;
			f.box(m, tailX, 0.8, 0.2, tailX + 0.55, 1.3, 0.8, GREEN);
			f.box(m, tailX + 0.05, 1.3, 0.3, tailX + 0.5, axis + 0.12, 0.7, GREEN);
			// The 0.15 quill length here must match the workpiece end in latheMoving.
			f.cylinder(m, tailX, axis, mid, tailX - 0.15, axis, mid, 0.05, STEEL);  // quill, pointing at the chuck
			f.cylinder(m, tailX + 0.55, axis, mid, tailX + 0.62, axis, mid, 0.14, DARK); // handwheel
		}
		for (var c : cells) {
			if (ToolConfig.Accessory.STEADY_REST.kind.equals(c.kind())) {
				double x = c.col() + 0.5;
				f.box(m, x - 0.05, 0.8, 0.22, x + 0.05, axis + 0.25, 0.30, GREEN);
				f.box(m, x - 0.05, 0.8, 0.70, x + 0.05, axis + 0.25, 0.78, GREEN);
				f.box(m, x - 0.05, axis + 0.17, 0.22, x + 0.05, axis + 0.25, 0.78, GREEN);
				f.box(m, x - 0.03, axis - 0.03, 0.30, x + 0.03, axis + 0.03, mid - 0.07, BRASS);     // jaws
				f.box(m, x - 0.03, axis + 0.07, mid - 0.03, x + 0.03, axis + 0.17, mid + 0.03, BRASS);
			} else if (ToolConfig.Accessory.DIGITAL_READOUT.kind.equals(c.kind())) {
				// The readout panel on its pillar at the front of the bed.
				readout(f, m, c.col() + 0.2, 1.30, 0.0, c.col() + 0.8, 1.65);
				f.box(m, c.col() + 0.45, 0.80, 0.02, c.col() + 0.55, 1.30, 0.08, DARK); // its pillar
			}
		}
	}

	private static void latheMoving(PatternFrame f, PartMesh m, ToolConfig cfg, int n, double t, boolean working) {
		double axis = LATHE_AXIS, mid = LATHE_MID;
		// Spindle and chuck — the jaws spin with it.
		double spin = working ? t * 12.0 : 0.4;
		f.cylinder(m, 0.95, axis, mid, 1.13, axis, mid, 0.21, STEEL);
		for (int k = 0; k < 3; k++) {
			// The three jaws are spaced 2π/3 apart around the axis.
			double q = spin + k * 2 * Math.PI / 3;
			double jy = axis + 0.14 * Math.cos(q), jz = mid + 0.14 * Math.sin(q);
			f.box(m, 1.13, jy - 0.035, jz - 0.035, 1.21, jy + 0.035, jz + 0.035, BRIGHT);
		}
		// Workpiece while working — from the chuck to the tailstock quill, or a
		// short stub without a tailstock.
		boolean tail = cfg.has(ToolConfig.Accessory.TAILSTOCK);
		double tailX = n + 1.3;
		if (working)
			f.cylinder(m, 1.21, axis, mid, tail ? tailX - 0.15 : Math.min(1.91, tailX - 0.2), axis, mid, 0.07, WORK);
		// Carriage — shuttles along the bed.
		double cx = 1.25 + (n - 0.25) * swing(working, t, 0.25, 0.15);
		f.box(m, cx, 0.8, 0.10, cx + 0.5, 1.0, 0.9, GREEN);
		f.box(m, cx, 0.45, 0.0, cx + 0.5, 0.95, 0.12, DARK_GREEN);
		// Apron handwheel, cross slide and the toolpost — a quick-change post when
		// fitted — with the tool bit at the spindle axis, and the toolpost grinder
		// when fitted.
		f.cylinder(m, cx + 0.10, 0.75, -0.04, cx + 0.10, 0.75, 0.0, 0.08, DARK); // handwheel
		f.box(m, cx + 0.12, 1.0, 0.15, cx + 0.38, 1.1, 0.62, IRON);
		if (cfg.has(ToolConfig.Accessory.QUICK_CHANGE_POST)) {
			f.box(m, cx + 0.15, 1.1, 0.16, cx + 0.35, 1.38, 0.36, STEEL);   // the post, rising off the slide
			f.box(m, cx + 0.20, 1.38, 0.20, cx + 0.30, 1.42, 0.45, DARK);   // its handle
		} else {
			f.box(m, cx + 0.18, 1.1, 0.2, cx + 0.32, 1.32, 0.34, IRON);   // bare toolpost
		}
		// The bit's tip stops at mid - 0.07, which is the workpiece's radius, so it just touches
		// the turned surface.
		f.box(m, cx + 0.22, axis - 0.03, 0.34, cx + 0.27, axis + 0.01, mid - 0.07, BRIGHT);
		if (cfg.has(ToolConfig.Accessory.TOOLPOST_GRINDER)) {
			f.cylinder(m, cx + 0.15, axis, 0.78, cx + 0.23, axis, 0.78, 0.13, WHEEL); // grinding wheel
			f.box(m, cx + 0.23, axis - 0.08, 0.70, cx + 0.45, axis + 0.08, 0.86, BLUE); // its motor riding the cross slide
		}
	}

	private static void millFixed(PatternFrame f, PartMesh m, java.util.List<Local> cells, int n) {
		// Column, overarm and head.
		f.box(m, 0.10, 1.0, 0.15, 0.90, 2.95, 0.85, GREEN);
		f.box(m, 0.05, 2.35, 0.20, 1.75, 2.90, 0.80, GREEN);
		f.box(m, 1.15, 1.95, 0.25, 1.70, 2.35, 0.75, HEAD);
		// Bed under the table's travel, with its top.
		f.box(m, 1.0, 0.0, 0.2, n + 1.0, 0.75, 0.8, GREEN);
		f.box(m, 1.0, 0.75, 0.15, n + 1.0, 0.85, 0.85, DARK_GREEN);
		for (var c : cells)
			if (ToolConfig.Accessory.DIGITAL_READOUT.kind.equals(c.kind()))
				readout(f, m, c.col() + 0.2, 0.30, 0.2, c.col() + 0.8, 0.65); // readout on the bed's side
	}

	private static void millMoving(PatternFrame f, PartMesh m, java.util.List<Local> cells, int n, double t, boolean working) {
		double x = 1.42;
		// The quill sinks as the mill plunges; the cutter spins.
		double feed = working ? 0.08 * (0.5 + 0.5 * Math.sin(t * 1.7)) : 0.0;
		double spin = working ? t * 14.0 : 0.0;
		f.cylinder(m, x, 1.95, 0.5, x, 1.68 - feed, 0.5, 0.06, STEEL);                      // quill
		f.cylinder(m, x, 1.68 - feed, 0.5, x, 1.55 - feed, 0.5, 0.07, BRIGHT);              // collet
		for (int k = 0; k < 2; k++) {
			double q = spin + k * Math.PI;
			f.box(m, x + 0.075 * Math.cos(q) - 0.015, 1.56 - feed, 0.5 + 0.075 * Math.sin(q) - 0.015,
					x + 0.075 * Math.cos(q) + 0.015, 1.67 - feed, 0.5 + 0.075 * Math.sin(q) + 0.015, DARK);
		}
		// Table — shuttles along x under the cutter; the accessories ride it.
		double dx = working ? 0.35 * Math.sin(t * 0.4) : 0.0;
		f.box(m, 0.95 + dx, 0.85, 0.10, n + 1.05 + dx, 1.0, 0.9, IRON);
		for (double z : new double[] {0.3, 0.5, 0.7})
			f.box(m, 0.95 + dx, 1.0, z - 0.02, n + 1.05 + dx, 1.005, z + 0.02, DARK);      // T-slots
		// Workpiece under the cutter while working.
		if (working)
			f.box(m, x - 0.2, 1.0, 0.35, x + 0.2, 1.22, 0.65, WORK);
		for (var c : cells) {
			// Each accessory takes the table's dx so it rides along with the table.
			double cxm = c.col() + 0.5 + dx;
			if (ToolConfig.Accessory.DIVIDING_HEAD.kind.equals(c.kind())) {
				f.box(m, cxm - 0.3, 1.0, 0.25, cxm + 0.05, 1.12, 0.75, STEEL);           // the head's body
				f.cylinder(m, cxm - 0.25, 1.3, 0.5, cxm + 0.1, 1.3, 0.5, 0.20, STEEL);   // spindle housing
				f.cylinder(m, cxm - 0.32, 1.3, 0.5, cxm - 0.25, 1.3, 0.5, 0.12, DARK);   // crank disc
			} else if (ToolConfig.Accessory.MILL_ROTARY_TABLE.kind.equals(c.kind())) {
				// The rotary table rides the table, turning while working.
				double q = working ? t * 0.6 : 0.0;
				f.cylinder(m, cxm, 1.0, 0.5, cxm, 1.14, 0.5, 0.36, IRON);
				for (int k = 0; k < 4; k++) {
					double a = q + k * Math.PI / 2;
					f.box(m, cxm + 0.25 * Math.cos(a) - 0.03, 1.14, 0.5 + 0.25 * Math.sin(a) - 0.03,
							cxm + 0.25 * Math.cos(a) + 0.03, 1.145, 0.5 + 0.25 * Math.sin(a) + 0.03, DARK);
				}
			}
		}
	}

	private static void planerFixed(PatternFrame f, PartMesh m, ToolConfig cfg, int n) {
		// Bed with its two ways.
		double end = n + 2.0;
		f.box(m, 1.0, 0.0, 1.1, end, 0.55, 1.9, GREEN);
		f.box(m, 1.0, 0.55, 1.2, end, 0.6, 1.3, BRIGHT);
		f.box(m, 1.0, 0.55, 1.7, end, 0.6, 1.8, BRIGHT);
		// The housings on both sides of the bed, the bridge across their tops and
		// the cross rail between them.
		f.box(m, 1.1, 0.0, 0.15, 1.9, 2.1, 0.9, GREEN);
		f.box(m, 1.1, 0.0, 2.1, 1.9, 2.1, 2.85, GREEN);
		f.box(m, 1.15, 2.1, 0.15, 1.85, 2.55, 2.85, GREEN);
		f.box(m, 1.2, 1.25, 1.05, 1.8, 1.45, 1.95, DARK_GREEN); // the cross rail
		// The main head on the rail and its tool.
		f.box(m, 1.30, 1.45, 1.30, 1.70, 2.10, 1.70, HEAD);
		f.box(m, 1.45, 1.02, 1.45, 1.55, 1.25, 1.55, BRIGHT);
		// Optional second head on the rail and side head on the housing.
		if (cfg.has(ToolConfig.Accessory.SECOND_HEAD)) {
			f.box(m, 1.30, 1.45, 1.75, 1.70, 2.10, 1.95, HEAD);
			f.box(m, 1.45, 1.02, 1.80, 1.55, 1.25, 1.90, BRIGHT); // its tool
		}
		if (cfg.has(ToolConfig.Accessory.SIDE_HEAD)) {
			f.box(m, 1.30, 0.80, 1.95, 1.70, 1.20, 2.10, HEAD);
			f.box(m, 1.45, 0.95, 1.85, 1.55, 1.05, 1.95, BRIGHT); // its tool
		}
		// Operator console at the front with its screen.
		f.box(m, 1.25, 1.0, -0.05, 1.75, 1.45, 0.15, DARK);
		f.box(m, 1.32, 1.3, -0.06, 1.68, 1.38, -0.05, LCD);
	}

	private static void planerMoving(PatternFrame f, PartMesh m, int n, double t, boolean working) {
		// The table strokes along the bed under the heads.
		double len = 0.6 * (n + 1);
		double span = (n + 1) - len; // free travel of the table
		double dx = span * swing(working, t, 0.6, 0.3);
		f.box(m, 1.05 + dx, 0.60, 1.05, 1.05 + dx + len, 0.78, 1.95, IRON);
		for (double z : new double[] {1.25, 1.5, 1.75})
			f.box(m, 1.05 + dx, 0.78, z - 0.02, 1.05 + dx + len, 0.785, z + 0.02, DARK);
		// Workpiece riding the table while working.
		if (working)
			f.box(m, 1.25 + dx, 0.78, 1.30, 1.25 + dx + 0.6 * len, 1.0, 1.70, WORK);
	}

	private static void boringFixed(PatternFrame f, PartMesh m, ToolConfig cfg, int n) {
		// Column on its base, with its way and cap.
		f.box(m, 0.05, 0.0, 0.05, 0.95, 0.9, 0.95, GREEN);
		f.box(m, 0.15, 0.9, 0.15, 0.85, n + 1.0, 0.85, GREEN);
		f.box(m, 0.85, 0.9, 0.3, 0.9, n + 1.0, 0.4, BRIGHT);
		f.box(m, 0.05, n + 1.0, 0.05, 0.95, n + 1.8, 0.95, DARK_GREEN);
		// Table base; a plain table on it unless the rotary table is fitted.
		f.box(m, 1.02, 0.0, 0.05, 1.98, 0.7, 0.95, GREEN);
		// When the rotary table is fitted, boringMoving draws the turntable in the same 0.7..0.84
		// band, so the plain table is left out to avoid two overlapping tops.
		if (!cfg.has(ToolConfig.Accessory.BORING_ROTARY_TABLE))
			f.box(m, 1.0, 0.7, 0.02, 2.0, 0.84, 0.98, IRON); // plain table
		if (cfg.has(ToolConfig.Accessory.DIGITAL_READOUT))
			readout(f, m, 0.2, 1.40, 1.06, 0.8, 1.75);
	}

	private static void boringMoving(PatternFrame f, PartMesh m, ToolConfig cfg, int n, double t, boolean working) {
		// hy spans 1.0 to n + 0.7. For n = 3 that is 1.0..3.7, and the resting 0.25 puts it at
		// 1.675.
		double hy = 1.0 + (n - 0.3) * swing(working, t, 0.2, 0.25);
		// The headstock travels up and down the column; the bar feeds in and out,
		// with a facing head when fitted and a plain bit otherwise.
		double feed = working ? 0.12 * (0.5 + 0.5 * Math.sin(t * 0.9)) : 0.0;
		double spin = working ? t * 9.0 : 0.0;
		f.box(m, 0.05, hy, 0.1, 0.95, hy + 0.6, 0.9, HEAD);                // headstock
		double sy = hy + 0.3;
		f.cylinder(m, 0.95, sy, 0.5, 1.15 + feed, sy, 0.5, 0.07, STEEL);        // boring bar
		if (cfg.has(ToolConfig.Accessory.FACING_HEAD)) {
			f.cylinder(m, 1.1 + feed, sy, 0.5, 1.2 + feed, sy, 0.5, 0.26, HEAD); // the face plate
			f.box(m, 1.2 + feed, sy + 0.2 * Math.cos(spin) - 0.03, 0.5 + 0.2 * Math.sin(spin) - 0.03,
					1.27 + feed, sy + 0.2 * Math.cos(spin) + 0.03, 0.5 + 0.2 * Math.sin(spin) + 0.03, BRIGHT);
		} else {
			f.box(m, 1.15 + feed, sy - 0.015, 0.47, 1.22 + feed, sy + 0.015, 0.53, BRIGHT);
		}
		// The rotary table, turning while working.
		if (cfg.has(ToolConfig.Accessory.BORING_ROTARY_TABLE)) {
			double q = working ? t * 0.3 : 0.0;
			f.cylinder(m, 1.5, 0.7, 0.5, 1.5, 0.84, 0.5, 0.44, IRON);           // turntable
			for (int k = 0; k < 4; k++) {
				double a = q + k * Math.PI / 2;
				f.box(m, 1.5 + 0.3 * Math.cos(a) - 0.03, 0.84, 0.5 + 0.3 * Math.sin(a) - 0.03,
						1.5 + 0.3 * Math.cos(a) + 0.03, 0.845, 0.5 + 0.3 * Math.sin(a) + 0.03, DARK); // T-slots
			}
		}
		// The workpiece on the table while working.
		if (working)
			f.box(m, 1.25, 0.84, 0.25, 1.85, 0.84 + Math.min(0.8, 0.5 * n), 0.75, WORK);
	}

	private static void drillFixed(PatternFrame f, PartMesh m, ToolConfig cfg, int n) {
		double top = n + 1.0;
		// Column — base, shaft, and the head with its motor on top.
		f.box(m, 0.05, 0.0, 0.05, 0.95, 0.3, 0.95, GREEN);  // base
		f.cylinder(m, 0.5, 0.3, 0.5, 0.5, top + 0.6, 0.5, 0.14, STEEL);
		f.box(m, 0.15, top, 0.2, 1.85, top + 0.55, 0.8, GREEN);
		f.box(m, 0.2, top + 0.55, 0.25, 0.7, top + 0.85, 0.75, BLUE); // motor
		if (cfg.has(ToolConfig.Accessory.POWER_FEED))
			f.box(m, 0.3, top + 0.10, 0.8, 0.7, top + 0.45, 0.95, BLUE); // power-feed box on the back of the head
		// Table stand under the spindle, and the table on it.
		f.box(m, 1.1, 0.0, 0.15, 1.9, 0.75, 0.85, GREEN);
		boolean jig = cfg.has(ToolConfig.Accessory.JIG_PLATE);
		f.box(m, 1.0, 0.75, 0.05, 2.0, 0.85, 0.95, jig ? JIG : IRON); // the jig plate when fitted
		// The jig plate's 3×3 grid of holes.
		if (jig)
			for (double x : new double[] {1.25, 1.5, 1.75})
				for (double z : new double[] {0.25, 0.5, 0.75})
					f.cylinder(m, x, 0.85, z, x, 0.855, z, 0.03, DARK);
		if (cfg.has(ToolConfig.Accessory.MULTI_SPINDLE)) // the spindle bank under the head
			f.box(m, 1.3, top - 0.12, 0.18, 1.7, top, 0.82, HEAD);
	}

	private static void drillMoving(PatternFrame f, PartMesh m, ToolConfig cfg, int n, double t, boolean working) {
		double top = n + 1.0;
		// A workpiece sits on the table while working.
		if (working)
			f.box(m, 1.25, 0.85, 0.25, 1.75, 1.05, 0.75, WORK);
		// Quills plunge and retract — three spindles when fitted, the row spread
		// across the table.
		double feed = working ? 0.25 * (0.5 + 0.5 * Math.sin(t * 1.2)) : 0.0;
		// The three quills at 0.28..0.72 fall inside the spindle bank's 0.18..0.82 width drawn in
		// drillFixed.
		double[] zs = cfg.has(ToolConfig.Accessory.MULTI_SPINDLE) ? new double[] {0.28, 0.5, 0.72} : new double[] {0.5};
		for (double z : zs) {
			// The quills hang from top, the underside of the head drawn in drillFixed. The bit tip
			// moves from top - 0.62 down to top - 0.87 as feed runs from 0 to 0.25.
			f.cylinder(m, 1.5, top, z, 1.5, top - 0.4 - feed, z, 0.05, STEEL);
			f.cylinder(m, 1.5, top - 0.4 - feed, z, 1.5, top - 0.62 - feed, z, 0.015, BRIGHT); // the drill bit
		}
	}
}
