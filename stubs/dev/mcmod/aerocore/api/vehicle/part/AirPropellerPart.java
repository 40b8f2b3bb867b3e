// Stand-in for aerocore's AirPropeller part: a variable-pitch air propeller on one rotor along local x,
// its thrust and power coefficients from the blade-element model, at the local air density.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.aero.AirPropeller;
import dev.mcmod.aerocore.api.aero.Wing;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;

public final class AirPropellerPart extends BasePart {
    private final AirPropeller.Geometry geometry;
    private final AirPropeller propeller;
    private final double fineRad, coarseRad;

    public AirPropellerPart(PartDesign design, AirPropeller.Geometry geometry, double fineDeg, double coarseDeg,
            MassProperties mass, List<DesignIssue> issues) {
        super(design, mass, issues);
        this.geometry = geometry;
        this.propeller = new AirPropeller(geometry);
        this.fineRad = Math.toRadians(fineDeg);
        this.coarseRad = Math.toRadians(coarseDeg);
    }

    @Override
    public List<Rotor> rotors() {
        return List.of(new Rotor(Vec3d.X, Math.max(mass().inertia().xx(), 1e-4), true));
    }

    @Override
    public List<CollisionSphere> collision() {
        return List.of(new CollisionSphere(Vec3d.ZERO, geometry.diameterM() / 2));
    }

    @Override public List<String> inputs() { return List.of("pitch"); }

    /** Shown: the blade setting, rad, and the power absorbed, W. */
    @Override public int shownValues() { return 2; }

    /** The blade setting from the "pitch" input, 0 fine to 1 coarse. */
    @Override
    public void loads(PartStep step) {
        double p = Math.clamp(step.input("pitch", 0), 0, 1);
        loads(step, fineRad + p * (coarseRad - fineRad));
    }

    /** T = CT ρ n² D⁴ and P = CP ρ n³ D⁵ with the coefficients at the advance ratio J = V / (n D). */
    public void loads(PartStep step, double settingRad) {
        step.show(0, settingRad);
        double w = step.rotorSpeed(0);
        double n = Math.abs(w) / (2 * Math.PI);
        double d = geometry.diameterM();
        Vec3d axis = step.axis(Vec3d.X);
        double v = -flow(step, Vec3d.ZERO).dot(axis);
        double rho = fluid(step, Vec3d.ZERO).densityKgPerM3();
        if (n < 1e-3) {
            step.rotorTorque(0, 0, 0, false);
            return;
        }
        double j = Math.max(v, 0) / (n * d);
        double[] c = propeller.classic(j, settingRad, Math.abs(w) * d / 2, Wing.Air.SEA_LEVEL);
        double thrust = c[0] * rho * n * n * Math.pow(d, 4);
        double power = c[1] * rho * n * n * n * Math.pow(d, 5);
        step.force(new AppliedForce(AppliedForce.Kind.THRUST, step.offset(Vec3d.ZERO), axis.scale(thrust)));
        // Power absorbed grows as n³, so dQ/dω = 2 Q / ω.
        double torque = -Math.signum(w) * power / Math.abs(w);
        step.rotorTorque(0, torque, -2 * Math.abs(torque / w), false);
        step.show(1, power);
        step.diagnostic("thrustN", thrust);
        step.diagnostic("powerW", power);
        step.diagnostic("advanceRatio", j);
    }
}
