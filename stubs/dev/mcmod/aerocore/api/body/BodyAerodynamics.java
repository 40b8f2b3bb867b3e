// Stand-in for aerocore's BodyAerodynamics: drag, cross-flow lift and Munk moment of a slender body.
package dev.mcmod.aerocore.api.body;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.aero.Wing;

/**
 * Body axes (x forward, y up). Zero-lift drag from Hoerner's streamlined-body rule on the wetted area plus base
 * drag; at incidence, Allen's viscous cross-flow and Munk's destabilising moment.
 */
public record BodyAerodynamics(BodyShape shape, double extraDragAreaM2) {

    /** Forces and moments (about the body origin) in body axes; lift square to the motion, drag along it. */
    public record Loads(Vec3d force, Vec3d moment, double liftN, double dragN) {}

    /** C_D S at zero incidence: C_f (1 + 1.5/f^1.5 + 7/f^3) S_wet + base drag 0.029 (A_base/A)^1.5 A + the extra area. */
    public double zeroLiftDragAreaM2(double speedMps, Wing.Air air) {
        var p = shape.particulars();
        double re = Math.max(air.densityKgM3() * Math.abs(speedMps) * p.lengthM() / air.viscosityPaS(), 1e5);
        double cf = 0.455 / Math.pow(Math.log10(re), 2.58);
        double f = Math.max(p.finenessRatio(), 1);
        double form = 1 + 1.5 / Math.pow(f, 1.5) + 7 / Math.pow(f, 3);
        double base = shape.stations().getFirst().areaM2();
        double baseDrag = p.frontalAreaM2() > 0 ? 0.029 * Math.pow(base / p.frontalAreaM2(), 1.5) * p.frontalAreaM2() / Math.sqrt(cf * form * p.wettedAreaM2() / Math.max(p.frontalAreaM2(), 1e-9)) : 0;
        return cf * form * p.wettedAreaM2() + baseDrag + extraDragAreaM2;
    }

    /** Loads when moving through the air at {@code velocity} (body axes) and turning at {@code rate}. */
    public Loads loads(Vec3d velocity, Vec3d rate, Wing.Air air) {
        double v = velocity.length();
        if (v < 1e-6) return new Loads(Vec3d.ZERO, Vec3d.ZERO, 0, 0);
        var p = shape.particulars();
        double rho = air.densityKgM3(), q = 0.5 * rho * v * v;
        Vec3d dir = velocity.scale(1 / v);
        // incidence: the angle between the motion and the body's axis, and the cross-flow direction
        double cosA = Math.clamp(dir.x(), -1, 1), sinA = Math.sqrt(Math.max(1 - cosA * cosA, 0));
        double plan = 0;
        for (int i = 1; i < shape.stations().size(); i++) {
            var a = shape.stations().get(i - 1);
            var b = shape.stations().get(i);
            plan += 0.5 * (a.widthM() + b.widthM()) * (b.xM() - a.xM());
        }
        double drag = q * zeroLiftDragAreaM2(v, air) * cosA * cosA + q * 1.2 * plan * sinA * sinA * sinA;
        double lift = q * 1.2 * plan * sinA * sinA * cosA;
        Vec3d cross = new Vec3d(0, dir.y(), dir.z());
        Vec3d side = cross.length() > 1e-9 ? cross.scale(-1 / cross.length()) : Vec3d.Y;
        // lift square to the motion, in the plane of the motion and the cross-flow
        Vec3d liftDir = side.subtract(dir.scale(side.dot(dir)));
        liftDir = liftDir.length() > 1e-9 ? liftDir.scale(1 / liftDir.length()) : Vec3d.Y;
        Vec3d force = dir.scale(-drag).add(liftDir.scale(lift));
        // the cross-flow acts at the plan-area centre; Munk's moment q Vol sin 2a turns the nose into the flow
        double xc = 0, w = 0;
        for (var s : shape.stations()) { xc += s.xM() * s.widthM(); w += s.widthM(); }
        Vec3d centre = new Vec3d(w > 0 ? xc / w : p.xMaxAreaM(), shape.centreAt(p.xMaxAreaM()), 0);
        Vec3d moment = centre.cross(force);
        double munk = q * p.volumeM3() * 2 * sinA * cosA;
        Vec3d axis = Vec3d.X.cross(dir);
        if (axis.length() > 1e-9) moment = moment.add(axis.scale(-munk / axis.length()));
        // rotation damps through the cross-flow it makes along the length
        double l = p.lengthM();
        moment = moment.add(rate.scale(-0.5 * rho * v * plan * l * l / 12));
        return new Loads(force, moment, lift * Math.signum(liftDir.y() == 0 ? 1 : liftDir.y()), drag);
    }
}
