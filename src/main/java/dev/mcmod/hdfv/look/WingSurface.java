package dev.mcmod.hdfv.look;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.aero.Airfoil;
import dev.mcmod.hdfv.part.air.PlanformDesign;
import dev.mcmod.hdfv.part.air.WingDesign;

/**
 * Where a wing's surface stands, in the vehicle's body frame, as a function of the
 * place on it.
 * <p>
 * The surface is built from the {@link PlanformDesign planform} and the root and
 * tip airfoils, blended across the span, so a sticker can be put on a wing and
 * found again from a point on it.
 */
public final class WingSurface {

	/** Chord samples per surface in the nearest-point search. */
	private static final int SEARCH = 64;

	public final PlanformDesign planform;
	public final Airfoil root;
	public final Airfoil tip;
	/** Metres from the mirror plane to one tip; twice this over a mirrored wing is the span. */
	public final double half;

	private final double tanSweep;
	private final double tanDihedral;

	public WingSurface(WingDesign w) {
		this(w.planform(), w.rootSection().airfoil(), w.tipSection().airfoil());
	}

	public WingSurface(PlanformDesign p, Airfoil root, Airfoil tip) {
		this.planform = p;
		this.root = root;
		this.tip = tip;
		// A mirrored 10 m span gives 5 m. An unmirrored wing's span is one side.
		this.half = p.mirrored() ? p.spanM() / 2.0 : p.spanM();
		this.tanSweep = Math.tan(Math.toRadians(p.sweepDeg()));
		this.tanDihedral = Math.tan(Math.toRadians(p.dihedralDeg()));
	}

	/** The sides a place may name: one, or both where the wing is {@code mirrored}. */
	public int[] sides() {
		return planform.mirrored() ? new int[]{-1, 1} : new int[]{1};
	}

	public int side(Sticker.Side side) {
		// An unmirrored wing always uses side 1, whatever the sticker names.
		return planform.mirrored() ? side.sign() : 1;
	}

	/**
	 * The surface point at span fraction {@code eta}, chord fraction {@code s},
	 * surface {@code surface} in 0..1 ({@code 1} the upper surface, {@code 0} the
	 * lower), on the wing side {@code side}, in metres, body frame.
	 */
	public Vec3d point(double eta, double s, double surface, int side) {
		double y0 = eta * half;
		// Chord tapers linearly: a 2 m root and 1 m tip give 1.5 m at eta 0.5. eta is not clamped
		// here, only s.
		double chord = planform.rootChordM() + (planform.tipChordM() - planform.rootChordM()) * eta;
		double twist = Math.toRadians(planform.incidenceDeg() + planform.twistDeg() * eta);
		double xs = Math.clamp(s, 0.0, 1.0);
		// Root and tip sections blended linearly across the span.
		double upper = (1.0 - eta) * root.upperAt(xs) + eta * tip.upperAt(xs);
		double lower = (1.0 - eta) * root.lowerAt(xs) + eta * tip.lowerAt(xs);
		// surface 0.5 gives the point midway between lower and upper.
		double h = lower + surface * (upper - lower);
		// Section coordinates about the quarter chord (x forward, y up), then twisted,
		// then carried out on the sweep and the dihedral.
		double dx = (0.25 - xs) * chord;
		double dy = h * chord;
		double x = dx * Math.cos(twist) - dy * Math.sin(twist);
		double y = dx * Math.sin(twist) + dy * Math.cos(twist);
		// Sweep moves points aft as y0 grows. z takes the side's sign, so port is negative.
		return new Vec3d(-y0 * tanSweep + x, y0 * tanDihedral + y, side * y0);
	}

	public Vec3d point(double eta, double s, Sticker.Surface surface, int side) {
		return point(eta, s, height(surface), side);
	}

	private static double height(Sticker.Surface surface) {
		return surface == Sticker.Surface.UPPER ? 1.0 : 0.0;
	}

	/**
	 * The surface's outward normal, from its two tangents (along the chord, along the
	 * span), flipped to point away from the section's mid line, so upper and lower
	 * lie opposite ways.
	 */
	public Vec3d normal(double eta, double s, Sticker.Surface surface, int side) {
		double h = 0.001;
		double f = height(surface);
		// Clamped to 0..1, so the differences become one-sided at the edges.
		double s0 = Math.max(0.0, s - h), s1 = Math.min(1.0, s + h);
		double e0 = Math.max(0.0, eta - h), e1 = Math.min(1.0, eta + h);
		Vec3d along = point(eta, s1, f, side).subtract(point(eta, s0, f, side));
		Vec3d span = point(e1, s, f, side).subtract(point(e0, s, f, side));
		// Outward is away from the point midway between upper and lower surfaces.
		Vec3d at = point(eta, s, f, side);
		// The midpoint's s is held within 0.1..0.9 so at an edge it differs from the surface point
		// itself.
		Vec3d out = at.subtract(point(eta, Math.clamp(s, 0.1, 0.9), 0.5, side));
		if (out.lengthSquared() < 1e-18) {
			// Where upper and lower meet, fall back to the section's up direction,
			// turned by the twist.
			double twist = Math.toRadians(planform.incidenceDeg() + planform.twistDeg() * eta);
			out = new Vec3d(-Math.sin(twist), Math.cos(twist), 0).scale(f > 0.5 ? 1 : -1);
		}
		Vec3d n = along.cross(span);
		// A degenerate cross product falls back to the outward direction.
		if (n.lengthSquared() < 1e-24) n = out;
		if (n.dot(out) < 0) n = n.scale(-1);
		return n.normalized();
	}

	/** The coordinates {@link #locate} settles to. */
	public record Location(double eta, double chord, Sticker.Surface surface, Sticker.Side side) {}

	/** The nearest place on this wing's surface to a point in the body frame. */
	public Location locate(Vec3d p) {
		Sticker.Side side = planform.mirrored() && p.z() < 0 ? Sticker.Side.PORT : Sticker.Side.STARBOARD;
		int sign = side(side);
		// A zero half would divide by zero, so eta is pinned to 0.
		double eta = half > 0 ? Math.clamp(sign * p.z() / half, 0.0, 1.0) : 0.0;
		Location best = nearest(eta, side, p);
		// A sweep can put another span point nearer than the one the point's z names;
		// search eta near the first guess and keep whichever place is closer.
		double w = 0.05;
		// Searches eta within 0.05 of the guess, keeping the first result's chord and surface.
		double e1 = BodySurface.minimum(e -> point(e, best.chord(), best.surface(), sign)
				.subtract(p).lengthSquared(), Math.max(0.0, eta - w), Math.min(1.0, eta + w));
		Location other = nearest(e1, side, p);
		return distance(other, p) < distance(best, p) ? other : best;
	}

	private double distance(Location l, Vec3d p) {
		return point(l.eta(), l.chord(), l.surface(), side(l.side())).subtract(p).lengthSquared();
	}

	private Location nearest(double eta, Sticker.Side side, Vec3d p) {
		int sign = side(side);
		Location best = null;
		double nearest = Double.POSITIVE_INFINITY;
		for (Sticker.Surface surface : Sticker.Surface.values()) {
			double f = height(surface);
			int k0 = 0;
			double d0 = Double.POSITIVE_INFINITY;
			// Coarse scan over SEARCH + 1 samples, then refined between the best sample's
			// neighbours.
			for (int k = 0; k <= SEARCH; k++) {
				double d = point(eta, ray(k), f, sign).subtract(p).lengthSquared();
				if (d < d0) { d0 = d; k0 = k; }
			}
			double s = BodySurface.minimum(c -> point(eta, c, f, sign).subtract(p).lengthSquared(),
					ray(Math.max(k0 - 1, 0)), ray(Math.min(k0 + 1, SEARCH)));
			double d = point(eta, s, f, sign).subtract(p).lengthSquared();
			if (d < nearest) {
				nearest = d;
				best = new Location(eta, s, surface, side);
			}
		}
		return best;
	}

	/** Cosine-spaced chord fraction, denser at the leading and trailing edges. */
	private static double ray(int k) {
		// ray(0) = 0, ray(32) = 0.5, ray(64) = 1.
		return 0.5 * (1 - Math.cos(Math.PI * k / SEARCH));
	}
}
