package dev.mcmod.hdfv.look;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.body.BodyShape;

import java.util.List;
import java.util.function.DoubleUnaryOperator;

/// The surface of a body, built from its station outlines: rings of
/// sample points, interpolation between stations, normals and
/// nearest-point lookup.
public final class BodySurface {

	public final BodyShape shape;
	public final List<BodyShape.Station> stations;

	/// Station x positions; the first is the rear, the last the front.
	public final double[] xs;

	private final double[] cy; // centre height of each outline
	private final double[] ry; // vertical half-extent
	private final double[] rz; // half-width
	public final Vec3d[][] rings;

	public BodySurface(BodyShape shape) {
		this.shape = shape;
		stations = shape.stations();
		int n = stations.size();
		xs = new double[n];
		cy = new double[n];
		ry = new double[n];
		rz = new double[n];
		rings = new Vec3d[n][];
		for (int i = 0; i < n; i++) {
			var s = stations.get(i);
			double low = Double.POSITIVE_INFINITY;
			double high = Double.NEGATIVE_INFINITY;
			double half = 0;
			// Outline points are (y, z) pairs; the half-width is taken about z = 0, which hit also
			// assumes.
			for (var p : s.outline()) {
				low = Math.min(low, p[0]);
				high = Math.max(high, p[0]);
				// half-width from the outline's widest point
				half = Math.max(half, Math.abs(p[1]));
			}
			xs[i] = s.xM();
			cy[i] = 0.5 * (low + high);
			// Radii are floored at 1e-6 so a flat or single-point outline still gives hit a
			// nonzero ray direction.
			ry[i] = Math.max(0.5 * (high - low), 1e-6);
			rz[i] = Math.max(half, 1e-6);

			rings[i] = new Vec3d[RING];
			for (int k = 0; k < RING; k++) {
				rings[i][k] = hit(i, angle(k));
			}
		}
	}

	/// Ring samples around the circumference.
	public static final int RING = 64;

	/// Angle of ring slot {@code k}: 0 is the bottom, π the top, with
	/// the -z side in between; see {@link #sideAngle} for the +z side.
	public static double angle(int k) {
		// With 64 slots, k = 16 is π/2 (the -z side) and k = 32 is π (the top).
		return 2.0 * Math.PI * k / RING;
	}

	/// Forward end of the body.
	public double front() {
		return xs[xs.length - 1];
	}

	/// Rear end of the body.
	public double rear() {
		return xs[0];
	}

	/// Where the ray from station {@code i}'s centre at angle {@code t}
	/// meets its outline.
	public Vec3d hit(int i, double t) {
		var o = stations.get(i).outline();
		int n = o.size();
		// ray direction
		double dy = -Math.cos(t) * ry[i];
		double dz = -Math.sin(t) * rz[i];
		double best = Double.POSITIVE_INFINITY;
		for (int e = 0; e < n; e++) {
			var a = o.get(e);
			// The outline is closed: the last point joins back to the first.
			var b = o.get((e + 1) % n);
			// u * (dy, dz) = a + v*(b - a)
			double ey = b[0] - a[0];
			double ez = b[1] - a[1];
			// Cramer's rule for u and v.
			double det = -dy * ez + dz * ey;
			if (Math.abs(det) < 1e-15) {
				continue; // parallel to this edge
			}
			double py = a[0] - cy[i];
			double pz = a[1];
			double along = (-py * ez + pz * ey) / det; // u, along the ray
			double at = (dy * pz - dz * py) / det; // v, along the edge [0,1]
			// The nearest forward crossing wins, so on a concave outline the ray stops at its
			// first edge; the small tolerance on v keeps rays through a vertex from slipping
			// between two edges.
			if (along > 0.0 && at >= -1e-9 && at <= 1.000000001) {
				best = Math.min(best, along);
			}
		}
		if (!Double.isFinite(best)) {
			best = 0; // no crossing: fall back to the centre
		}
		return new Vec3d(xs[i], cy[i] + best * dy, best * dz);
	}

	/// Index of the station segment that holds {@code x}.
	public int index(double x) {
		int lo = 0;
		// hi is capped at the second-to-last station so callers can always use i + 1; the search
		// needs xs ascending. With xs = {0, 2, 5}: x = 3 gives 1, x = 9 gives 1, x = -1 gives 0.
		int hi = xs.length - 2;
		if (hi < 0) {
			return 0; // a single station: everything is it
		}
		if (x <= xs[0]) {
			return 0;
		}
		if (x >= xs[hi + 1]) {
			return hi;
		}
		while (lo < hi) {
			// Rounding mid up keeps lo = mid from looping forever when hi = lo + 1.
			int mid = (lo + hi + 1) >>> 1;
			if (xs[mid] <= x) {
				lo = mid;
			} else {
				hi = mid - 1;
			}
		}
		return lo;
	}

	/// Point at body station {@code x}, angle {@code t}
	/// (see {@link #angle}), blended between the two neighbouring stations.
	public Vec3d point(double x, double t) {
		int i = index(x);
		if (xs.length == 1) {
			return hit(0, t);
		}
		double span = xs[i + 1] - xs[i];
		// Clamping makes points beyond either end repeat the end station instead of extrapolating;
		// two stations at the same x take the forward one.
		double f = span > 1e-9 ? Math.clamp((x - xs[i]) / span, 0.0, 1.0) : 1.0;
		var a = hit(i, t);
		var b = hit(i + 1, t);
		// The two outline crossings at the same angle are blended, not the outlines themselves.
		return a.add(b.subtract(a).scale(f));
	}

	/// Outline centre height at {@code x}, blended between stations.
	public double middle(double x) {
		int i = index(x);
		if (xs.length == 1) {
			return cy[0];
		}
		double span = xs[i + 1] - xs[i];
		double f = span > 1e-9 ? Math.clamp((x - xs[i]) / span, 0.0, 1.0) : 1.0;
		return cy[i] + f * (cy[i + 1] - cy[i]);
	}

	/// Outward surface normal at {@code (x, t)}, from finite differences
	/// along the body and around it.
	public Vec3d normal(double x, double t) {
		// Steps of 0.02 in x and in radians; at the ends the x window is cut to one side.
		double hx = 0.02;
		double ht = 0.02;
		double x0 = Math.max(rear(), x - hx);
		double x1 = Math.min(front(), x + hx);
		// With no length along the body to difference, the body axis stands in.
		var along = x1 > x0 ? point(x1, t).subtract(point(x0, t)) : Vec3d.X;
		var round = point(x, t + ht).subtract(point(x, t - ht));
		var p = point(x, t);
		var out = p.subtract(new Vec3d(x, middle(x), 0));
		var n = round.cross(along);
		if (n.lengthSquared() < 1e-18) {
			n = out.lengthSquared() > 1e-18 ? out : Vec3d.Y;
		}
		// The cross product's sign depends on the angle direction, so it is turned to point away
		// from the axis at (x, middle(x), 0).
		if (n.dot(out) < 0.0) {
			n = n.scale(-1.0);
		}
		return n.normalized();
	}

	/// Angle between 0 and π where the surface at {@code x} reaches
	/// height {@code y}, found by bisection.
	public double portAngle(double x, double y) {
		double lo = 0;
		double hi = Math.PI;
		// Assumes height rises steadily from the bottom at 0 to the top at π; heights outside that
		// range clamp to an end. 40 halvings leave an interval of π/2^40, about 3e-12 rad.
		if (y <= point(x, lo).y()) {
			return lo;
		}
		if (y >= point(x, hi).y()) {
			return hi;
		}
		for (int it = 0; it < 40; it++) {
			double mid = 0.5 * (lo + hi);
			if (point(x, mid).y() < y) {
				lo = mid;
			} else {
				hi = mid;
			}
		}
		return 0.5 * (lo + hi);
	}

	/// {@link #portAngle} on station {@code i}'s own outline.
	public double portAngleAt(int i, double y) {
		double lo = 0;
		double hi = Math.PI;
		if (y <= hit(i, lo).y()) {
			return lo;
		}
		if (y >= hit(i, hi).y()) {
			return hi;
		}
		for (int it = 0; it < 40; it++) {
			double mid = 0.5 * (lo + hi);
			if (hit(i, mid).y() < y) {
				lo = mid;
			} else {
				hi = mid;
			}
		}
		return 0.5 * (lo + hi);
	}

	/// {@link #portAngle}, mirrored to the other side for {@code starboard}.
	public double sideAngle(double x, double y, boolean starboard) {
		double t = portAngle(x, y);
		// 2π − t lands on the +z side, since sin(2π − t) = −sin t.
		return starboard ? 2.0 * Math.PI - t : t;
	}

	public record Location(double x, double t) {
	}

	/// The surface location nearest {@code p}, as station x and angle.
	public Location locate(Vec3d p) {
		// Points beyond the ends are located on the end stations.
		double x = Math.clamp(p.x(), rear(), front());
		double t = angleNear(x, p);
		if (xs.length > 1) {
			int i = index(x);
			double w = xs[i + 1] - xs[i];
			double t0 = t;
			// x is refined over one segment width either side with the angle held, then the angle
			// is found again there; the result is kept only if it is closer.
			double x1 = minimum(v -> point(v, t0).subtract(p).lengthSquared(),
				Math.max(rear(), x - w), Math.min(front(), x + w));
			double t1 = angleNear(x1, p);
			if (point(x1, t1).subtract(p).lengthSquared()
				< point(x, t).subtract(p).lengthSquared()) {
				x = x1;
				t = t1;
			}
		}
		double turn = 2.0 * Math.PI;
		// angleNear can return a value below 0 or above 2π, so t is wrapped into [0, 2π).
		t -= turn * Math.floor(t / turn);
		// rounding can leave a full turn; wrap it to 0
		return new Location(x, t < turn ? t : 0);
	}

	private double angleNear(double x, Vec3d p) {
		int best = 0;
		double nearest = Double.POSITIVE_INFINITY;
		// A coarse scan of the ring slots brackets the golden-section search, which then covers
		// one slot either side.
		for (int k = 0; k < RING; k++) {
			double d = point(x, angle(k)).subtract(p).lengthSquared();
			if (d < nearest) {
				nearest = d;
				best = k;
			}
		}
		double step = 2.0 * Math.PI / RING;
		return minimum(t -> point(x, t).subtract(p).lengthSquared(),
			angle(best) - step, angle(best) + step);
	}

	/// Golden-section search for the minimum of {@code f} on [lo, hi].
	static double minimum(DoubleUnaryOperator f, double lo, double hi) {
		// Assumes f has a single minimum on the interval. Each step keeps 0.618 of the interval,
		// so 48 steps shrink it to about 1e-10 of its width, at one new evaluation per step.
		final double g = (Math.sqrt(5.0) - 1.0) / 2.0;
		double a = lo;
		double b = hi;
		double c = b - g * (b - a);
		double d = a + g * (b - a);
		double fc = f.applyAsDouble(c);
		double fd = f.applyAsDouble(d);
		for (int it = 0; it < 48; it++) {
			if (fc <= fd) {
				b = d;
				d = c;
				fd = fc;
				c = b - g * (b - a);
				fc = f.applyAsDouble(c);
			} else {
				a = c;
				c = d;
				fc = fd;
				d = a + g * (b - a);
				fd = f.applyAsDouble(d);
			}
		}
		return 0.5 * (a + b);
	}

	/// Bottom of the body at station {@code x}.
	public double bottom(double x) {
		return shape.bottomAt(x);
	}

	/// Top of the body at station {@code x}.
	public double top(double x) {
		return shape.topAt(x);
	}

	/// Width of the body at station {@code x}.
	public double width(double x) {
		return shape.widthAt(x);
	}
}
