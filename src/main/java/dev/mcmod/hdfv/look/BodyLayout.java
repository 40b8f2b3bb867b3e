package dev.mcmod.hdfv.look;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.body.BodyModule;
import dev.mcmod.aerocore.api.body.BodyShape;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.BodyModuleDesign;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.DoublePredicate;
import java.util.function.DoubleUnaryOperator;

/**
 * The openings of a body — windows, doors, wheel arches and open tops — laid out on its
 * {@link BodySurface}.
 *
 * <p>An opening is described in the surface's coordinates: {@code x} along the body and a
 * perimeter angle {@code t}. It is a strip swept along {@code x}, with the interval of angle it
 * covers read off the surface at every station. {@code side} is {@code -1} for port, {@code +1}
 * for starboard and {@code 0} for centreline openings; starboard intervals are the mirror of the
 * port ones.
 */
public final class BodyLayout {

	/** Width of a pillar between windows. */
	public static final double PILLAR_M = 0.07;
	/** Frame around a door. */
	public static final double DOOR_FRAME_M = 0.035;
	/** Radius of a wheel arch. */
	public static final double ARCH_RADIUS_M = 0.37;
	/** Gap kept between a window and a door frame. */
	public static final double WINDOW_IN_DOOR_FRAME_M = 0.05;
	/** Port, then starboard. */
	private static final int[] SIDES = {-1, 1};

	public enum Type {
		/** Front glass. */
		WINDSHIELD,
		/** Rear glass. */
		REAR_WINDOW,
		/** Side glass of a cockpit or a car. */
		SIDE_WINDOW,
		/** A window in an aircraft cabin's side. */
		CABIN_WINDOW,
		/** A round window in a boat's side. */
		PORTHOLE,
		/** A door cut from the body. */
		DOOR,
		/** A wheel arch. */
		ARCH,
		/** The open top of a module. */
		OPEN;

		/** The glazed types come first in the enum. */
		public boolean glazed() {
			// This depends on declaration order: every constant up to PORTHOLE counts as glazed,
			// so a new glazed type must be declared before PORTHOLE and a new unglazed one after
			// it.
			return this.ordinal() <= PORTHOLE.ordinal();
		}
	}

	/**
	 * A door's hinge axis, from {@code a} to {@code b}; {@code swing} is {@code +1} on starboard
	 * and {@code -1} on port.
	 */
	public record Hinge(Vec3d a, Vec3d b, int swing) {
	}

	/**
	 * The piece of the body an opening covers, at every one of its stations.
	 *
	 * <p>{@code (xs[k], lo[k], hi[k])} is the interval of perimeter angle it covers at station
	 * {@code xs[k]}. {@code door} is the index (within {@link BodyLayout#openings}) of the door a
	 * window sits in, or {@code -1}. {@code hinge} is set on {@linkplain Type#DOOR doors} only.
	 */
	public record Opening(int id, Type type, int module, int side, double[] xs, double[] lo,
						  double[] hi, int door, Hinge hinge) {

		public double x0() {
			return xs[0];
		}

		public double x1() {
			return xs[xs.length - 1];
		}

		/** {@code NaN} outside the opening's {@code x} range. */
		public double loAt(double x) {
			return between(lo, x);
		}

		/** {@code NaN} outside the opening's {@code x} range. */
		public double hiAt(double x) {
			return between(hi, x);
		}

		private double between(double[] v, double x) {
			if (x < xs[0] - 1e-12 || x > xs[xs.length - 1] + 1e-12) return Double.NaN;

			int i = 0;
			while (i + 2 < xs.length && xs[i + 1] < x) i++;

			double span = xs[i + 1] - xs[i];
			// A zero-length segment (repeated station) gives f = 0, which means the value at
			// xs[i].
			double f = span > 0 ? Math.clamp((x - xs[i]) / span, 0, 1) : 0;

			return v[i] + f * (v[i + 1] - v[i]);
		}

		/** Whether {@code (x, t)} lies in the opening. */
		public boolean contains(double x, double t) {
			double l = loAt(x);
			double h = hiAt(x);

			// Outside the x range the bounds are NaN. Comparisons with NaN are false, so the point
			// is never contained.
			return l <= t && t <= h;
		}

		/**
		 * The opening as convex polygons over {@code (x, angle)}: each piece is a run of stations,
		 * grown while it stays convex.
		 */
		public List<double[][]> parts() {
			List<double[][]> out = new ArrayList<>();
			int n = xs.length;
			// A piece is grown one station at a time while it stays convex. Each piece covers at
			// least one segment, so the loop always advances.
			for (int r = 0; r + 1 < n; ) {
				// grow each piece while it stays convex; the next piece starts on its last station
				int end = r + 1;
				while (end + 1 < n && convex(r, end + 1)) end++;

				double[][] part = run(r, end);
				// pieces that collapse to fewer than three points are dropped
				if (part.length >= 3) out.add(part);
				r = end;
			}
			return out;
		}

		/** The points of {@code xs[r..s]}, the lower edge then the upper, without repeats. */
		private double[][] run(int r, int s) {
			List<double[]> pts = new ArrayList<>();
			for (int i = r; i <= s; i++) add(pts, xs[i], lo[i]);
			for (int i = s; i >= r; i--) add(pts, xs[i], hi[i]);
			// When the ends have lo equal to hi, the loop returns to its first point; the repeat
			// is dropped so the polygon is not closed twice.
			while (pts.size() > 1 && same(pts.get(0), pts.get(pts.size() - 1))) {
				pts.remove(pts.size() - 1);
			}

			return pts.toArray(new double[0][]);
		}

		private static void add(List<double[]> pts, double x, double t) {
			double[] p = {x, t};
			if (pts.isEmpty() || !same(pts.get(pts.size() - 1), p)) pts.add(p);
		}

		private static boolean same(double[] a, double[] b) {
			return Math.abs(a[0] - b[0]) < 1e-12 && Math.abs(a[1] - b[1]) < 1e-12;
		}

		private boolean convex(int r, int s) {
			return convex(run(r, s));
		}

		/**
		 * Whether consecutive edges all turn the one way. Nearly collinear points count as convex.
		 */
		public static boolean convex(double[][] p) {
			int m = p.length;
			if (m < 3) return true;

			for (int i = 0; i < m; i++) {
				double[] a = p[i];
				double[] b = p[(i + 1) % m];
				double[] c = p[(i + 2) % m];

				double ex = b[0] - a[0];
				double et = b[1] - a[1];
				double fx = c[0] - b[0];
				double ft = c[1] - b[1];
				double cross = ex * ft - et * fx;

				// relative to the lengths of the edges, so the tolerance does not depend on size
				double lengths = Math.sqrt((ex * ex + et * et) * (fx * fx + ft * ft));
				// The cross product is compared against the product of the edge lengths, so this
				// is a sine of the turn angle. Clockwise turns sharper than about 0.002 rad are
				// not convex. The loop runs lower edge forward and then upper edge back, which
				// turns counter-clockwise in (x, t).
				if (cross < -0.002 * lengths) return false;
			}
			return true;
		}

		/** The lower edge forward, then the upper edge back, as one loop. */
		public double[][] outline() {
			int n = xs.length;
			double[][] out = new double[2 * n][];
			for (int r = 0; r < n; r++) {
				out[r] = new double[]{xs[r], lo[r]};
				out[2 * n - 1 - r] = new double[]{xs[r], hi[r]};
			}
			return out;
		}

		public double area() {
			double a = 0;
			for (int r = 0; r + 1 < xs.length; r++) {
				// Trapezoid rule over the angle width, so the unit is metre·radian. For stations
				// at 0 and 1 with widths 0.2 and 0.4, the area is 0.3.
				a += 0.5 * (xs[r + 1] - xs[r]) * ((hi[r] - lo[r]) + (hi[r + 1] - lo[r + 1]));
			}
			return a;
		}

		/** Where to put something that should sit in this opening, rather than against its edge. */
		public double[] middle() {
			double x = 0.5 * (x0() + x1());
			return new double[]{x, 0.5 * (loAt(x) + hiAt(x))};
		}

		public Vec3d centre(BodySurface s) {
			double[] m = middle();
			return s.point(m[0], m[1]);
		}

		/** A copy of this opening with a new id and door index. */
		Opening withIds(int newId, int newDoor) {
			// The station arrays are passed on, not copied, so the copy shares them with this
			// opening.
			return new Opening(newId, type, module, side, xs, lo, hi, newDoor, hinge);
		}

		/**
		 * This opening with its edges pulled in by {@code gap} metres everywhere, or {@code null}
		 * if that leaves nothing. Across the perimeter the gap is turned into an angle with
		 * {@link BodyLayout#speed}, so it is the same width in metres wherever the surface bulges.
		 */
		public Opening inset(double gap, BodySurface s) {
			double a = x0() + gap;
			double b = x1() - gap;
			// The negated test also rejects NaN ends. An opening shorter than 2·gap + 1 mm gives
			// null.
			if (!(b - a > 0.001)) return null;

			// keep the stations between the new ends, and add one at each end
			List<Double> rows = new ArrayList<>();
			rows.add(a);
			// Old stations within 1e-6 of the new ends are skipped so they do not duplicate them.
			for (double x : xs) if (x > a + 1e-6 && x < b - 1e-6) rows.add(x);
			rows.add(b);

			double[] x = new double[rows.size()];
			double[] l = new double[x.length];
			double[] h = new double[x.length];

			for (int r = 0; r < x.length; r++) {
				x[r] = rows.get(r);
				double lo0 = loAt(x[r]);
				double hi0 = hiAt(x[r]);
				// Each edge is converted at its own angle, because metres per radian differ at the
				// top and bottom of the interval.
				l[r] = lo0 + gap / speed(s, x[r], lo0);
				h[r] = hi0 - gap / speed(s, x[r], hi0);
				// Where the two edges cross, both collapse to their midpoint. The station keeps
				// zero width and lo never ends up above hi.
				if (h[r] < l[r]) l[r] = h[r] = 0.5 * (l[r] + h[r]);
			}
			return new Opening(id, type, module, side, x, l, h, door, hinge);
		}
	}

	public final BodySurface surface;
	public final List<Opening> openings;
	/**
	 * 38% of the way up the boat modules' depth, or negative infinity when there are none;
	 * portholes are kept above it.
	 */
	public final double waterline;
	public final List<BodyDesign.Seat> seats;
	/** The seat that {@link BodyDesign#driverSeat} picks for this body. */
	public final int driver;
	/** {@code lined[i]}: whether closed module {@code i} is overlapped by a window or a door. */
	public final boolean[] lined;
	/** The belt line height of a car cabin, or {@code NaN} where there is none. */
	public final double belt;
	private final BodyDesign d;
	private final BodyShape shape;
	private final BodySurface s;
	private double carBelt = Double.NaN;

	public static BodyLayout of(BodyDesign d) {
		BodyShape shape = d.shape();
		return new BodyLayout(d, shape, new BodySurface(shape));
	}

	/**
	 * Lays a body out on an already built {@link BodySurface}.
	 */
	public BodyLayout(BodyDesign d, BodyShape shape, BodySurface s) {
		this.d = d;
		this.shape = shape;
		this.s = s;
		this.surface = s;

		// the waterline is measured over the stations of boat modules only
		double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
		for (BodyShape.Station st : s.stations) {
			// Station module indices are clamped to the last module before the lookup.
			if (module(Math.min(st.module(), d.modules().size() - 1)).kind().family == BodyModuleDesign.Family.BOAT) {
				low = Math.min(low, st.bottomM());
				high = Math.max(high, st.topM());
			}
		}
		// Example: boat stations spanning heights 0 to 1 give a waterline at 0.38. With no boat
		// stations, high stays below low.
		this.waterline = high > low ? low + 0.38 * (high - low) : Double.NEGATIVE_INFINITY;

		List<Opening> windows = new ArrayList<>();
		List<Opening> doors = new ArrayList<>();
		List<Opening> arches = new ArrayList<>();
		List<Opening> open = new ArrayList<>();

		for (int i = 0; i < d.modules().size(); i++) {
			BodyModuleDesign m = module(i);
			switch (m.kind().family) {
				case AIRCRAFT -> {
					if (!m.open() && m.windowShare() > 0) {
						if (m.kind() == BodyModuleDesign.Kind.COCKPIT) {
							cockpit(i, windows);
						} else if (m.kind() != BodyModuleDesign.Kind.NOSE && m.kind() != BodyModuleDesign.Kind.TAIL_CONE
								&& m.kind() != BodyModuleDesign.Kind.TAIL_BOOM) {
							cabinWindows(i, windows);
						}
					}
					// Aircraft doors do not depend on windowShare; any closed module gets its
					// doors.
					if (!m.open()) doors(i, doors);
				}
				case BOAT -> {
					if (!m.open()) {
						portholes(i, windows);
						doors(i, doors);
					}
				}
				// a car's windows and doors are laid out across the whole cabin, in car()
				default -> {
				}
			}
			if (m.open()) {
				Opening o = openTop(i);
				if (o != null) open.add(o);
			}
		}
		car(windows, doors, arches);

		// Cut every window around each door it reaches. Pieces that already belong to a door
		// are left as they are.
		List<Opening> placed = new ArrayList<>();
		for (Opening w : windows) {
			// Car side glass is created already tied to its door, so it is kept as it is.
			if (w.door() >= 0) {
				placed.add(w);
				continue;
			}
			List<Opening> pieces = List.of(w);
			for (int k = 0; k < doors.size(); k++) {
				List<Opening> next = new ArrayList<>();
				for (Opening p : pieces) {
					next.addAll(p.door() >= 0 ? List.of(p) : split(p, doors.get(k), k));
				}
				pieces = next;
			}
			placed.addAll(pieces);
		}

		List<Opening> all = new ArrayList<>();
		int w = placed.size();
		// Doors are appended after every window, so door k in the doors list ends up with id w +
		// k; a window's door index is remapped the same way. With 5 placed windows, door 0 becomes
		// opening 5.
		for (Opening o : placed) all.add(o.withIds(all.size(), o.door() >= 0 ? w + o.door() : -1));
		for (Opening o : doors) all.add(o.withIds(all.size(), -1));
		for (Opening o : arches) all.add(o.withIds(all.size(), -1));
		for (Opening o : open) all.add(o.withIds(all.size(), -1));
		this.openings = List.copyOf(all);
		// This must come after car(), which is what sets carBelt.
		this.belt = carBelt;

		// A closed module is lined where a window or a door overlaps it by more than 2 cm.
		this.lined = new boolean[d.modules().size()];
		for (int i = 0; i < lined.length; i++) {
			if (module(i).open()) continue;
			double rear = shape.moduleRearX(i);
			double front = shape.moduleFrontX(i);

			for (Opening o : openings) {
				if (!o.type().glazed() && o.type() != Type.DOOR) continue;
				// Overlap of the module's x range with the opening's x range, in metres.
				if (Math.min(front, o.x1()) - Math.max(rear, o.x0()) > 0.02) this.lined[i] = true;
			}
		}

		// driver() reads seats, so seats has to be assigned first.
		this.seats = List.copyOf(d.seats(shape));
		this.driver = driver();
	}

	private BodyModuleDesign module(int i) {
		return d.modules().get(i);
	}

	/**
	 * The longest of the pieces {@link #strips} finds, with {@code hinge} attached when one is
	 * given.
	 */
	private Opening strip(Type type, int module, int side, double x0, double x1, double step,
						  DoubleUnaryOperator lo, DoubleUnaryOperator hi, int door, Hinge hinge, double... knots) {
		Opening best = null;
		for (Opening o : strips(type, module, side, x0, x1, step, lo, hi, door, knots)) {
			// The longest by x extent wins. On a tie the earlier piece is kept.
			if (best == null || o.x1() - o.x0() > best.x1() - best.x0()) best = o;
		}
		return best == null || hinge == null ? best
				: new Opening(best.id(), type, module, side, best.xs(), best.lo(), best.hi(), door, hinge);
	}

	/**
	 * Every run of stations in {@code [x0, x1]} where {@code hi} lies above {@code lo}, one opening
	 * each. {@code lo} and {@code hi} are given in port angles; starboard openings are mirrored.
	 */
	private List<Opening> strips(Type type, int module, int side, double x0, double x1, double step,
								 DoubleUnaryOperator lo, DoubleUnaryOperator hi, int door, double... knots) {
		x0 = Math.max(x0, s.rear());
		x1 = Math.min(x1, s.front());

		List<Opening> out = new ArrayList<>();
		// The negated test also rejects NaN limits.
		if (!(x1 - x0 > 0.001)) return out;

		// sample evenly, and also at the given knots
		int n0 = Math.max(2, (int) Math.ceil((x1 - x0) / step) + 1);
		List<Double> at = new ArrayList<>();
		for (int i = 0; i < n0; i++) at.add(x0 + (x1 - x0) * i / (n0 - 1));
		// Only knots strictly inside the range are added, so they cannot duplicate the ends.
		for (double k : knots) if (k > x0 + 1e-6 && k < x1 - 1e-6) at.add(k);
		at.sort(Double::compare);

		List<Double> xsList = new ArrayList<>();
		for (double x : at) {
			if (xsList.isEmpty() || x - xsList.get(xsList.size() - 1) > 1e-7) xsList.add(x);
		}

		int n = xsList.size();
		double[] x = new double[n];
		double[] l = new double[n];
		double[] h = new double[n];
		boolean[] open = new boolean[n];
		for (int i = 0; i < n; i++) {
			x[i] = xsList.get(i);
			l[i] = lo.applyAsDouble(x[i]);
			h[i] = hi.applyAsDouble(x[i]);
			open[i] = h[i] - l[i] > 1e-9;
		}

		for (int i = 0; i < n; i++) {
			// start at the first station of each open run
			if (!open[i] || i > 0 && open[i - 1]) continue;
			int last = i;
			while (last + 1 < n && open[last + 1]) last++;

			// close the run at the points where it opens and shuts between stations
			List<double[]> rows = new ArrayList<>();
			// The crossing between the last closed station and the first open one.
			if (i > 0) rows.add(cross(x[i - 1], x[i], lo, hi));
			for (int r = i; r <= last; r++) rows.add(new double[]{x[r], l[r], h[r]});
			// The shut station is passed first here as well, so cross() always starts from the
			// closed side.
			if (last < n - 1) rows.add(cross(x[last + 1], x[last], lo, hi));
			rows.sort((a, b) -> Double.compare(a[0], b[0]));

			// a crossing can coincide with a station
			List<double[]> kept = new ArrayList<>();
			for (double[] r : rows) {
				if (kept.isEmpty() || r[0] - kept.get(kept.size() - 1)[0] > 1e-9) kept.add(r);
			}
			// Runs shorter than 1 mm are dropped.
			if (kept.size() < 2 || kept.get(kept.size() - 1)[0] - kept.get(0)[0] < 0.001) continue;

			int m = kept.size();
			double[] xs = new double[m];
			double[] los = new double[m];
			double[] his = new double[m];
			for (int k = 0; k < m; k++) {
				double[] r = kept.get(k);
				xs[k] = r[0];
				// mirroring the interval to starboard swaps its bottom and top
				los[k] = side > 0 ? 2 * Math.PI - r[2] : r[1];
				his[k] = side > 0 ? 2 * Math.PI - r[1] : r[2];
			}

			// The id stays -1 until the constructor numbers all openings.
			out.add(new Opening(-1, type, module, side, xs, los, his, door, null));
		}
		return out;
	}

	/**
	 * Where the opening begins between a closed station {@code shut} and an open station
	 * {@code open}, found by bisection.
	 */
	private static double[] cross(double shut, double open, DoubleUnaryOperator lo, DoubleUnaryOperator hi) {
		double a = shut, b = open;
		// 40 halvings shrink the bracket by 2^40, about 1e-12 of its length.
		for (int it = 0; it < 40; it++) {
			double mid = 0.5 * (a + b);
			if (hi.applyAsDouble(mid) - lo.applyAsDouble(mid) > 1e-9) b = mid;
			else a = mid;
		}
		// The bisection ends on the shut side, so this row has zero width (lo equal to hi). It
		// closes the strip to a point instead of an abrupt edge.
		double t = 0.5 * (lo.applyAsDouble(a) + hi.applyAsDouble(a));
		return new double[]{a, t, t};
	}

	/**
	 * Metres of surface per radian of perimeter at {@code (x, t)}, measured numerically — the
	 * factor that turns a width in metres into an angle.
	 */
	public static double speed(BodySurface s, double x, double t) {
		double v = s.point(x, t + 1e-3).subtract(s.point(x, t - 1e-3)).length() / 2e-3;
		// The floor keeps the width-to-angle conversion finite: 1 m becomes at most 1000 rad.
		return Math.max(v, 1e-3);
	}

	private double across(double x, double t, double metres) {
		return metres / speed(s, x, t);
	}

	/** A pane with rounded corners of radius {@code r}, centred on {@code (xc, yc)}. */
	private Opening box(Type type, int module, int side, double xc, double yc, double len, double h, double r, double step) {
		double hl = len / 2;
		double hh = h / 2;
		return strip(type, module, side, xc - hl, xc + hl, step,
				x -> s.portAngle(x, yc - rounded(x - xc, hl, hh, r)),
				x -> s.portAngle(x, yc + rounded(x - xc, hl, hh, r)),
				-1, null);
	}

	/** Half-height of the corner-rounded pane of half-length {@code hl} and half-height {@code hh} at {@code dx} from centre. */
	public static double rounded(double dx, double hl, double hh, double r) {
		// The radius is capped at both half-sizes. A square pane with r = half its size, as for
		// portholes, becomes a circle.
		r = Math.min(r, Math.min(hl, hh));
		double ax = Math.abs(dx);
		double straight = hl - r;
		if (ax <= straight) return hh;

		double e = Math.min(ax - straight, r);
		// Example: hl = 1, hh = 0.5, r = 0.2, dx = 0.9 gives straight = 0.8 and e = 0.1, so 0.3 +
		// √0.03 ≈ 0.473.
		return hh - r + Math.sqrt(Math.max(0, r * r - e * e));
	}

	/**
	 * {@code 1} over the straight middle of a span of half-length {@code hl}, falling to {@code 0}
	 * at its ends along rounded corners of radius {@code share * hl}.
	 */
	public static double bump(double dx, double hl, double share) {
		// The floor keeps share = 0 from dividing by zero. Beyond hl the result is 0.
		double r = Math.max(share * hl, 1e-9);
		double straight = hl - r;
		double ax = Math.abs(dx);
		if (ax <= straight) return 1;

		double e = Math.min(ax - straight, r);
		return Math.sqrt(Math.max(0, r * r - e * e)) / r;
	}

	/** The slope of the body's top line at {@code x}. */
	public static double slope(BodySurface s, double x) {
		return (s.top(Math.min(x + 0.02, s.front())) - s.top(Math.max(x - 0.02, s.rear()))) / 0.04;
	}

	/**
	 * Steps from {@code x0} in direction {@code dir} by 1 cm while {@code holds} is true and the
	 * body goes on, and returns the last position reached.
	 */
	public static double scan(BodySurface s, double x0, int dir, DoublePredicate holds) {
		double step = 0.01;
		double x = x0;
		while (true) {
			double next = x + dir * step;
			// The start is never tested. If the first step fails or leaves the body, x0 itself is
			// returned.
			if (next > s.front() || next < s.rear() || !holds.test(next)) return x;
			x = next;
		}
	}

	/**
	 * A window cut around a door on the same side: the pieces beside the door, and the piece
	 * inside it tied to {@code doorIndex}. A window that does not come near the door is returned
	 * whole.
	 */
	private List<Opening> split(Opening w, Opening door, int doorIndex) {
		// Centreline windows are never cut around doors.
		if (w.side() != door.side() || w.side() == 0) return List.of(w);

		double f = WINDOW_IN_DOOR_FRAME_M;
		double a = Math.max(w.x0(), door.x0() - f);
		double b = Math.min(w.x1(), door.x1() + f);

		// does the window reach within the gap of the door anywhere along their overlap?
		boolean touches = false;
		// 17 samples across the overlap, widened by the frame gap.
		for (int k = 0; k <= 16 && b > a; k++) {
			double x = a + (b - a) * k / 16.0;
			double xd = Math.clamp(x, door.x0(), door.x1());
			double dl = door.loAt(xd);
			double dh = door.hiAt(xd);
			touches |= w.loAt(x) <= dh + across(x, dh, f) && w.hiAt(x) >= dl - across(x, dl, f);
		}
		if (!touches) return List.of(w);

		// work in port angles, so one set of functions serves both sides
		int side = w.side();
		DoubleUnaryOperator lo = x -> side > 0 ? 2 * Math.PI - w.hiAt(x) : w.loAt(x);
		DoubleUnaryOperator hi = x -> side > 0 ? 2 * Math.PI - w.loAt(x) : w.hiAt(x);

		// the door's interval, held at its ends beyond its length
		DoubleUnaryOperator dLo = x -> {
			// Clamping holds the door's end interval over the gap beyond its ends.
			double xd = Math.clamp(x, door.x0(), door.x1());
			return side > 0 ? 2 * Math.PI - door.hiAt(xd) : door.loAt(xd);
		};
		DoubleUnaryOperator dHi = x -> {
			double xd = Math.clamp(x, door.x0(), door.x1());
			return side > 0 ? 2 * Math.PI - door.loAt(xd) : door.hiAt(xd);
		};

		// beside and above the door, the window keeps a gap of f from the door's top
		double e0 = door.x0() - f;
		double e1 = door.x1() + f;
		DoubleUnaryOperator restLo = x -> {
			double l = lo.applyAsDouble(x);
			// Outside the door and its gap, the window keeps its own lower edge.
			if (x < e0 || x > e1) return l;
			double top = dHi.applyAsDouble(x);
			return Math.max(l, top + across(x, top, f));
		};

		List<Opening> out = new ArrayList<>();

		// every piece outside the door, with knots at the ends of the gap; slivers are dropped
		for (Opening o : strips(w.type(), w.module(), side, w.x0(), w.x1(), 0.02, restLo, hi,
				-1, e0 - 1e-5, e0 + 1e-5, e1 - 1e-5, e1 + 1e-5)) {
			if (o.x1() - o.x0() >= 0.08) out.add(o);
		}

		// the piece inside the door, kept a gap of f from its edges
		Opening in = strip(w.type(), w.module(), side,
				Math.max(w.x0(), door.x0() + f), Math.min(w.x1(), door.x1() - f), 0.02,
				x -> Math.max(lo.applyAsDouble(x), dLo.applyAsDouble(x) + across(x, dLo.applyAsDouble(x), f)),
				x -> Math.min(hi.applyAsDouble(x), dHi.applyAsDouble(x) - across(x, dHi.applyAsDouble(x), f)),
				doorIndex, null);
		if (in != null && in.x1() - in.x0() >= 0.08) out.add(in);
		return out;
	}

	// ---------------------------------------------------------------------------------------------

	/** A cockpit's glazing: a screen over its front and a panel down each side behind it. */
	private void cockpit(int i, List<Opening> out) {
		double front = shape.moduleFrontX(i);
		double rear = shape.moduleRearX(i);
		double len = front - rear;

		// the screen starts where the top line stops falling steeply, going aft from the front
		double steep = scan(s, front - 0.02, -1, x -> slope(s, x) < -0.18);

		double x1 = front - 0.03;
		// Clamps the screen's rear end to between 35% and 60% of the module length back from its
		// front.
		double x0 = Math.clamp(steep, front - 0.6 * len, front - 0.35 * len);

		double xc = 0.5 * (x0 + x1);
		double hl = 0.5 * (x1 - x0);
		// the screen's lower edge, a height between the bottom and top at each station
		DoubleUnaryOperator edge = x -> {
			double b = s.bottom(x);
			double h = s.top(x) - b;
			// 0.6 of the height mid-screen, rising to 0.88 at its ends where bump falls to 0.
			return b + (0.6 + 0.28 * (1 - bump(x - xc, hl, 0.45))) * h;
		};

		for (int side : SIDES) {
			Opening pane = strip(Type.WINDSHIELD, i, side, x0, x1, 0.03,
					x -> s.portAngle(x, edge.applyAsDouble(x)),
					x -> Math.PI - 0.035,
					-1, null);
			if (pane != null) out.add(pane);
		}

		// the side panel is placed relative to the body's bottom and top at its centre
		double sx0 = rear + 0.08 * len;
		double sx1 = x0 - 0.06;
		if (sx1 - sx0 > 0.15) {
			double xm = 0.5 * (sx0 + sx1);
			double b = s.bottom(xm);
			double h = s.top(xm) - b;
			for (int side : SIDES) {
				Opening o = box(Type.SIDE_WINDOW, i, side, xm, b + 0.67 * h, sx1 - sx0, 0.32 * h, 0.08, 0.025);
				if (o != null) out.add(o);
			}
		}
	}

	/**
	 * Windows spaced along a cabin's sides. A module long enough for any gets at least one.
	 */
	private void cabinWindows(int i, List<Opening> out) {
		BodyModuleDesign m = module(i);
		double front = shape.moduleFrontX(i);
		double rear = shape.moduleRearX(i);
		double len = front - rear;

		// keep off the module's ends
		double x0 = rear + 0.10 * len;
		double usable = 0.80 * len;
		if (usable < 0.3) return;

		// Example: usable 1.2 m gives 2 windows at a 0.6 m pitch. With share 0.3, w = 0.6 × 0.68 =
		// 0.408.
		int count = Math.max(1, (int) Math.floor(usable / 0.55));
		double pitch = usable / count;
		double share = Math.min(m.windowShare(), 0.6);
		// The upper bound is kept at or above 0.16, because Math.clamp throws when min exceeds
		// max.
		double w = Math.clamp(pitch * (0.35 + 1.1 * share), 0.16, Math.max(0.16, pitch - 0.1));

		for (int k = 0; k < count; k++) {
			double xc = x0 + (k + 0.5) * pitch;
			double b = s.bottom(xc);
			double h = s.top(xc) - b;
			double wh = Math.clamp(0.24 * h + 0.06, 0.16, 0.5);

			for (int side : SIDES) {
				Opening o = box(Type.CABIN_WINDOW, i, side, xc, b + 0.64 * h, w, wh, 0.35 * Math.min(w, wh), Math.min(0.025, w / 10));
				if (o != null) out.add(o);
			}
		}
	}

	/** Round portholes along a boat's sides, above the waterline. */
	private void portholes(int i, List<Opening> out) {
		BodyModuleDesign m = module(i);
		if (m.windowShare() <= 0) return;

		double front = shape.moduleFrontX(i);
		double rear = shape.moduleRearX(i);
		double len = front - rear;

		// Example: windowShare 0.5 gives a diameter of 0.34 m.
		double dia = Math.clamp(0.14 + 0.40 * m.windowShare(), 0.14, 0.40);
		int count = Math.max(1, (int) Math.floor(0.8 * len / (2.2 * dia)));
		double pitch = 0.8 * len / count;
		double x0 = rear + 0.1 * len;

		for (int k = 0; k < count; k++) {
			double xc = x0 + (k + 0.5) * pitch;
			double b = s.bottom(xc);
			double h = s.top(xc) - b;
			double yc = b + 0.76 * h;
			// skip portholes that would come too near the waterline
			if (yc - dia / 2 < waterline + 0.12) continue;

			for (int side : SIDES) {
				Opening o = box(Type.PORTHOLE, i, side, xc, yc, dia, dia, dia / 2, dia / 14);
				if (o != null) out.add(o);
			}
		}
	}

	/**
	 * A module's doors, laid out front to back along each side; with an odd count the extra door
	 * goes to starboard.
	 */
	private void doors(int i, List<Opening> out) {
		BodyModuleDesign m = module(i);
		if (m.doors() <= 0) return;

		double front = shape.moduleFrontX(i);
		double rear = shape.moduleRearX(i);
		double len = front - rear;

		// Starboard is laid out first, so starboard doors come before port ones in the list.
		for (int side : new int[]{1, -1}) {
			// Example: 3 doors give 2 on starboard and 1 on port.
			int perSide = (side > 0) ? (m.doors() + 1) / 2 : m.doors() / 2;
			for (int k = 0; k < perSide; k++) {
				double xc = front - (k + 0.5) / perSide * len;
				double w = Math.min(m.doorWidthM(), 0.9 * len / perSide);

				// measured from the body's bottom and top at this station
				double b = s.bottom(xc);
				double h = s.top(xc) - b;
				double y0 = b + 0.07 * h;
				double y1 = Math.min(y0 + m.doorHeightM(), s.top(xc) - 0.06 * h);
				if (y1 - y0 < 0.2 || w < 0.2) continue;
				double yc = 0.5 * (y0 + y1);
				double hh = 0.5 * (y1 - y0);

				Opening o = strip(Type.DOOR, i, side, xc - w / 2, xc + w / 2, 0.03,
						x -> s.portAngle(x, yc - rounded(x - xc, w / 2, hh, 0.06)),
						x -> s.portAngle(x, yc + rounded(x - xc, w / 2, hh, 0.06)),
						-1, null);
				if (o == null) continue;

				out.add(withHinge(o, y0 + 0.05, y1 - 0.05));
			}
		}
	}

	/** A copy of a door with its hinge on the forward edge, from height {@code yLow} to {@code yHigh}. */
	private Opening withHinge(Opening o, double yLow, double yHigh) {
		// just inside the door's forward edge
		double x = o.x1() - 0.01;
		boolean sb = o.side() > 0;
		Hinge h = new Hinge(
				s.point(x, s.sideAngle(x, yLow, sb)),
				s.point(x, s.sideAngle(x, yHigh, sb)),
				sb ? 1 : -1);
		return new Opening(o.id(), o.type(), o.module(), o.side(), o.xs(), o.lo(), o.hi(), o.door(), h);
	}

	/** The open top of a module: everything above its sill, at the surface's own stations. */
	private Opening openTop(int i) {
		double front = shape.moduleFrontX(i);
		double rear = shape.moduleRearX(i);
		double sill = shape.modules().get(i).sillM();

		List<double[]> rows = new ArrayList<>();
		for (int j = 0; j < s.xs.length; j++) {
			double x = s.xs[j];
			if (x < rear - 1e-6 || x > front + 1e-6) continue;
			if (!rows.isEmpty() && x - rows.get(rows.size() - 1)[0] < 1e-6) continue;
			double t = s.portAngleAt(j, sill);
			// The open top is symmetric about π, from the sill angle on one side to its mirror.
			rows.add(new double[]{x, t, 2 * Math.PI - t});
		}
		if (rows.size() < 2) return null;

		double[] xs = new double[rows.size()];
		double[] lo = new double[rows.size()];
		double[] hi = new double[rows.size()];
		for (int r = 0; r < rows.size(); r++) {
			xs[r] = rows.get(r)[0];
			lo[r] = rows.get(r)[1];
			hi[r] = rows.get(r)[2];
		}
		return new Opening(-1, Type.OPEN, i, 0, xs, lo, hi, -1, null);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Wheel centres, from the design's mount points whose names end in {@code _axle}.
	 *
	 * @return one {@link Vec3d} per axle, front first
	 */
	public static List<Vec3d> axles(BodyDesign d, BodyShape shape) {
		List<Vec3d> out = new ArrayList<>();
		for (Map.Entry<String, Mount> e : d.mountPoints(shape).entrySet()) {
			if (!e.getKey().endsWith("_axle")) continue;
			Vec3d p = e.getValue().position();
			// mounts within 5 cm of each other along x are one axle
			if (out.stream().noneMatch(q -> Math.abs(q.x() - p.x()) < 0.05)) out.add(p);
		}
		out.sort((a, b) -> Double.compare(b.x(), a.x())); // front first, then aft
		return out;
	}

	private int moduleAt(double x) {
		for (int i = 0; i < d.modules().size(); i++) {
			if (x >= shape.moduleRearX(i) - 1e-9 && x <= shape.moduleFrontX(i) + 1e-9) return i;
		}

		// outside every module: the last one
		return d.modules().size() - 1;
	}

	/**
	 * The lower edge of a wheel arch at {@code x}: the angle where the side reaches 80% of the
	 * half width, never below the bottom.
	 */
	private double lowerSide(double x) {
		double half = 0.5 * s.width(x);
		double lo = 0, hi = Math.PI / 2;
		// the side never gets that wide: use the bottom
		if (Math.abs(s.point(x, hi).z()) < 0.8 * half) {
			return s.portAngle(x, s.bottom(x) + 0.002);
		}
		for (int it = 0; it < 40; it++) {
			double mid = 0.5 * (lo + hi);
			// The bisection assumes |z| grows with the angle up to π/2.
			if (Math.abs(s.point(x, mid).z()) < 0.8 * half) lo = mid;
			else hi = mid;
		}
		return Math.max(hi, s.portAngle(x, s.bottom(x) + 0.002));
	}

	private void car(List<Opening> windows, List<Opening> doors, List<Opening> arches) {
		boolean any = false;
		for (BodyModuleDesign m : d.modules()) any |= m.kind().family == BodyModuleDesign.Family.CAR;
		if (!any) return;

		// Arches first: the doors' sills are kept clear of the port arches.
		double bottom = Double.POSITIVE_INFINITY;
		for (BodyShape.Station st : s.stations) bottom = Math.min(bottom, st.bottomM());

		List<Opening> portArches = new ArrayList<>();
		double r = d.settings().archRadiusM();
		for (Vec3d axle : axles(d, shape)) {
			double xa = axle.x();
			double yc = axle.y();
			for (int side : SIDES) {
				Opening o = strip(Type.ARCH, moduleAt(xa), side, xa - r, xa + r, 0.025,
						this::lowerSide,
						x -> s.portAngle(x, yc + Math.sqrt(Math.max(0, r * r - (x - xa) * (x - xa)))),
						-1, null);
				if (o == null) continue;
				arches.add(o);
				if (side < 0) portArches.add(o);
			}
		}

		// the cabin: the closed, glazed car cabin module with the most seats, spanning all of them
		int cell = -1;
		double cf = Double.NEGATIVE_INFINITY, cr = Double.POSITIVE_INFINITY;
		for (int i = 0; i < d.modules().size(); i++) {
			BodyModuleDesign m = module(i);
			if (m.kind().family != BodyModuleDesign.Family.CAR) continue;
			if (m.section() != BodyModuleDesign.Section.CABIN || m.windowShare() <= 0 || m.open()) continue;
			// Ties keep the earlier module. cf and cr span every qualifying module, not just the
			// chosen one.
			if (cell < 0 || m.seats() > module(cell).seats()) cell = i;
			cf = Math.max(cf, shape.moduleFrontX(i));
			cr = Math.min(cr, shape.moduleRearX(i));
		}
		if (cell < 0) return;

		BodyModuleDesign m = module(cell);
		double belt = m.bottomM() + m.beltFraction() * m.heightM();
		carBelt = belt;

		// the highest point of the roof, and how far the glasshouse reaches from it
		double crest = 0.5 * (cf + cr), roof = 0;
		for (int k = 0; k <= 80; k++) {
			double x = cr + (cf - cr) * k / 80.0;
			if (s.top(x) > roof) {
				roof = s.top(x);
				crest = x;
			}
		}
		// The glasshouse spans the stations where the top stands at least 10 cm above the belt,
		// within the cabin modules.
		double gF = Math.min(scan(s, crest, 1, x -> s.top(x) >= belt + 0.1), cf);
		double gR = Math.max(scan(s, crest, -1, x -> s.top(x) >= belt + 0.1), cr);
		if (gF - gR < 0.6) return;

		// the ends of the flat roof
		double rF = Math.clamp(scan(s, crest, 1, x -> BodyLayout.slope(s, x) > -0.3),
				Math.min(crest + 0.15, gF - 0.15), gF - 0.15);
		double rR = Math.clamp(scan(s, crest, -1, x -> BodyLayout.slope(s, x) < 0.3),
				gR + 0.15, Math.max(crest - 0.15, gR + 0.15));
		double cm = 0.5 * (rF + rR);

		// the top of the side glass, below the roof line
		DoubleUnaryOperator rail = x -> belt + 0.84 * (s.top(x) - belt);

		double aF = gF - 0.03;
		double aT = Math.min(rF + 0.02, aF - 0.05);
		double tA0 = s.portAngle(aF, belt + 0.06);
		double tA1 = s.portAngle(aT, rail.applyAsDouble(aT));
		// The windshield's edge angle varies linearly in x, from belt + 6 cm at aF to the rail at
		// aT.
		DoubleUnaryOperator a = x -> tA0 + (tA1 - tA0) * (aF - x) / (aF - aT);

		double cR = gR + 0.03;
		double cT = Math.max(rR - 0.02, cR + 0.05);
		double tC0 = s.portAngle(cR, belt + 0.06);
		double tC1 = s.portAngle(cT, rail.applyAsDouble(cT));
		DoubleUnaryOperator c = x -> tC0 + (tC1 - tC0) * (x - cR) / (cT - cR);

		if (gF - rF > 0.1) {
			Opening o = strip(Type.WINDSHIELD, cell, 0, aT, aF, 0.04,
					a, x -> 2 * Math.PI - a.applyAsDouble(x), -1, null);
			if (o != null) windows.add(o);
		}
		if (rR - gR > 0.1) {
			Opening o = strip(Type.REAR_WINDOW, cell, 0, cR, cT, 0.04,
					c, x -> 2 * Math.PI - c.applyAsDouble(x), -1, null);
			if (o != null) windows.add(o);
		}

		// side glass runs from just above the belt up to the rail
		DoubleUnaryOperator glassLo = x -> s.portAngle(x, belt + 0.03);
		DoubleUnaryOperator glassHi = x -> {
			double t = s.portAngle(x, rail.applyAsDouble(x));
			// kept 7 cm clear of the windshield and the rear window
			if (x >= aT) {
				double ta = a.applyAsDouble(x);
				t = Math.min(t, ta - across(x, ta, 0.07));
			}
			if (x <= cT) {
				double tc = c.applyAsDouble(x);
				t = Math.min(t, tc - across(x, tc, 0.07));
			}
			return t;
		};

		double sillY = bottom + 0.17;

		// four doors, or a long glasshouse, get a pillar in the middle
		boolean split = m.doors() >= 4 || (gF - 0.06) - (gR + 0.1) > 1.9;
		List<double[]> spans = new ArrayList<>();
		if (m.doors() > 0) {
			if (split && m.doors() >= 4) {
				spans.add(new double[]{cm + 0.02, gF - 0.02});
				spans.add(new double[]{rR + 0.08, cm - 0.02});
			} else {
				// A single door is at most 1.15 m long and never reaches closer than 10 cm to the
				// glasshouse's rear.
				spans.add(new double[]{Math.max(gF - 1.15, gR + 0.1), gF - 0.02});
			}
		}

		for (int side : SIDES) {
			double rearmost = Double.POSITIVE_INFINITY;
			for (double[] span : spans) {
				// the sill, raised to clear the arches by 3 cm
				DoubleUnaryOperator doorLo = x -> {
					double t = s.portAngle(x, sillY);
					for (Opening arch : portArches) {
						double ah = arch.hiAt(x);
						if (!Double.isNaN(ah)) t = Math.max(t, ah + across(x, ah, 0.03));
					}
					return t;
				};
				// the door reaches 3.5 cm above its glass
				DoubleUnaryOperator doorHi = x -> {
					double t = glassHi.applyAsDouble(x);
					return t + across(x, t, 0.035);
				};
				Opening door = strip(Type.DOOR, cell, side, span[0], span[1], 0.03, doorLo, doorHi, -1, null);
				if (door == null) continue;

				doors.add(withHinge(door, sillY + 0.05, belt));
				int index = doors.size() - 1;

				Opening glass = strip(Type.SIDE_WINDOW, cell, side,
						span[0] + 0.035, span[1] - 0.01, 0.03, glassLo, glassHi, index, null);
				if (glass != null && glass.x1() - glass.x0() > 0.1) windows.add(glass);
				rearmost = Math.min(rearmost, door.x0());
			}

			if (spans.isEmpty()) {
				double[][] panes = split
						? new double[][]{{gR + 0.10, cm - 0.05}, {cm + 0.05, gF - 0.06}}
						: new double[][]{{gR + 0.10, gF - 0.06}};
				for (double[] p : panes) {
					Opening o = strip(Type.SIDE_WINDOW, cell, side, p[0], p[1], 0.03, glassLo, glassHi, -1, null);
					if (o != null && o.x1() - o.x0() > 0.1) windows.add(o);
				}
			} else if (rearmost < Double.POSITIVE_INFINITY) {
				// the pane behind the doors runs up to the rearmost door
				Opening o = strip(Type.SIDE_WINDOW, cell, side,
						gR + 0.05, rearmost - 0.06, 0.03, glassLo, glassHi, -1, null);
				if (o != null && o.x1() - o.x0() > 0.1) windows.add(o);
			}
		}
	}

	private int driver() {
		return d.driverSeat(seats);
	}


	// ---------------------------------------------------------------------------------------------

	/**
	 * The dashboard in front of the driver; {@code null} without a driver, without a belt line, or
	 * when the driver does not sit in a car module.
	 */
	public Dash dash() {
		if (driver < 0 || Double.isNaN(belt)) return null;
		BodyDesign.Seat st = seats.get(driver);
		if (module(st.module()).kind().family != BodyModuleDesign.Family.CAR) return null;

		// from a reach ahead of the seat forward to the firewall, within the body's length
		double rear = st.at().x() + 0.62;
		// Runs forward to the firewall, at least 15 cm past rear, and stays 2 cm inside the body's
		// length.
		double front = Math.min(Math.max(firewall(rear + 0.2), rear + 0.15), shape.lengthM() - 0.02);

		// The rear end is kept at least 15 cm behind the front.
		return new Dash(Math.min(rear, front - 0.15), front, belt - 0.3, belt + 0.06);
	}

	/** The front of the foremost lined module ahead of {@code x} (or {@code x} itself), less 1 cm. */
	public double firewall(double x) {
		double front = x;
		for (int i = 0; i < d.modules().size(); i++) {
			if (lined[i] && shape.moduleFrontX(i) > front) front = shape.moduleFrontX(i);
		}
		return front - 0.01;
	}

	/** The dashboard's box in body coordinates. */
	public record Dash(double rearX, double frontX, double bottomY, double topY) {

		public boolean contains(Vec3d p, double margin) {
			return p.x() >= rearX - margin && p.x() <= frontX + margin
					&& p.y() >= bottomY - margin && p.y() <= topY + margin;
		}
	}

	/** The eye position of someone sitting in {@code seat}. */
	public static Vec3d eye(BodyDesign.Seat seat) {
		return seat.at().add(new Vec3d(-0.08, 0.65, 0.0));
	}

	/**
	 * The window a seat looks out of: the nearest glazing on its side, {@code side == 0} meaning
	 * centreline glass like a windshield, which any seat may see through. A seat on the centreline
	 * may look out of either side.
	 */
	public Opening view(int seat) {
		BodyDesign.Seat st = seats.get(seat);
		Vec3d eye = eye(st);
		Opening best = null;
		double bestDistance = Double.POSITIVE_INFINITY;
		for (Opening o : openings) {
			if (!o.type().glazed()) continue;
			// Seats within 5 cm of the centreline may see either side.
			if (o.side() != 0 && Math.abs(st.at().z()) > 0.05
					&& Math.signum(st.at().z()) != o.side()) continue;
			double dist = o.centre(s).subtract(eye).length();
			if (dist < bestDistance) {
				bestDistance = dist;
				best = o;
			}
		}
		return best;
	}

}
