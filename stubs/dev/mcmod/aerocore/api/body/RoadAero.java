// Stand-in for aerocore's RoadAero: the add-on aero of a road vehicle's kit (bluff parts, spoiler, rear wing, underbody).
package dev.mcmod.aerocore.api.body;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.List;
import java.util.function.DoubleUnaryOperator;

/** Body axes (x forward, y up); each element adds drag along the flow and some adds downforce. */
public record RoadAero(List<Element> elements) {
    public RoadAero {
        elements = List.copyOf(elements);
    }

    public sealed interface Element {}

    /** A bluff part of frontal area A and drag coefficient. */
    public record Bluff(Vec3d at, double areaM2, double cd) implements Element {}

    /** A lip spoiler: a fence across the tail. */
    public record Fence(Vec3d at, double widthM, double heightM) implements Element {}

    /**
     * An inverted wing at its quarter chord: span, chord, angle, camber and thickness ratios, endplate height,
     * and its height above the ground.
     */
    public record RearWing(Vec3d quarterChord, double spanM, double chordM, double angleDeg, double camber,
                           double thickness, double endplateM, double groundHeightM) implements Element {}

    /**
     * The floor from {@code frontX} to {@code rearX}, {@code widthM} wide at height {@code bottomY}; a diffuser from
     * {@code diffuserFrontX} back at its angle; skirt sealing 0..1; an air dam and a splitter.
     */
    public record Underbody(double frontX, double rearX, double widthM, double bottomY, double diffuserFrontX,
                            double diffuserDeg, double sealing, double damM, double splitterM, double splitterWidthM,
                            boolean diffuser) implements Element {}

    public record Loads(Vec3d force, Vec3d moment, double downforceN, double dragN) {}

    /**
     * Loads in air flowing past at {@code air} (body axes, e.g. (-v, 0, 0) driving forward) of the given density;
     * {@code clearance} gives the floor's height above the road by x.
     */
    public Loads loads(Vec3d air, double densityKgM3, DoubleUnaryOperator clearance) {
        double v = air.length();
        if (v < 1e-6) return new Loads(Vec3d.ZERO, Vec3d.ZERO, 0, 0);
        double q = 0.5 * densityKgM3 * v * v;
        Vec3d along = air.scale(1 / v);
        Vec3d force = Vec3d.ZERO, moment = Vec3d.ZERO;
        double down = 0, drag = 0;
        for (Element e : elements) {
            double d, dn;
            Vec3d at;
            switch (e) {
                case Bluff b -> { d = q * b.areaM2() * b.cd(); dn = 0; at = b.at(); }
                case Fence f -> { d = q * f.widthM() * f.heightM() * 0.6; dn = q * f.widthM() * f.heightM() * 1.5; at = f.at(); }
                case RearWing w -> {
                    // Helmbold slope on the endplate-augmented aspect ratio, zero lift at -2 camber; ground adds
                    double aspect = w.spanM() / w.chordM() * (1 + 1.9 * w.endplateM() / w.spanM());
                    double slope = 2 * Math.PI * aspect / (2 + Math.sqrt(aspect * aspect + 4));
                    double cl = slope * (Math.toRadians(w.angleDeg()) + 2 * w.camber());
                    cl = Math.clamp(cl, -1.6, 1.6) * (1 + 0.1 * w.chordM() / Math.max(w.groundHeightM(), 0.05));
                    double s = w.spanM() * w.chordM();
                    dn = q * s * cl;
                    d = q * s * (0.008 + 2 * w.thickness() * 0.01 + cl * cl / (Math.PI * 0.9 * aspect));
                    at = w.quarterChord();
                }
                case Underbody u -> {
                    double len = Math.abs(u.frontX() - u.rearX()), mid = 0.5 * (u.frontX() + u.rearX());
                    double h = Math.max(clearance.applyAsDouble(mid), 0.02);
                    // suction grows as the floor nears the road; sealing, a dam and a diffuser raise it
                    double cl = u.sealing() * 0.25 * Math.clamp(0.15 / h, 0.3, 2.5)
                            + (u.diffuser() ? 0.02 * Math.clamp(u.diffuserDeg(), 0, 15) : 0)
                            + 0.5 * Math.min(u.damM() / h, 1) * 0.2;
                    dn = q * len * u.widthM() * cl + q * u.splitterM() * u.splitterWidthM() * 3;
                    d = q * u.widthM() * u.damM() * 0.6 + 0.1 * Math.abs(dn) * h / Math.max(len, 0.1);
                    at = new Vec3d(u.diffuser() ? 0.5 * (mid + u.diffuserFrontX()) : mid, u.bottomY(), 0);
                }
            }
            Vec3d f = along.scale(d).add(new Vec3d(0, -dn, 0));
            force = force.add(f);
            moment = moment.add(at.cross(f));
            down += dn;
            drag += d;
        }
        return new Loads(force, moment, down, drag);
    }
}
