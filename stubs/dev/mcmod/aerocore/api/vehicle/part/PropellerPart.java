// Stand-in for aerocore's PropellerPart: a marine screw on one rotor along local x.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;
import java.util.function.Supplier;

public final class PropellerPart extends BasePart {
    private final double diameterM, pitchRatio, hubRatio, chordRatio;
    private final int blades;

    public PropellerPart(PartDesign design, double diameterM, int blades, double pitchRatio, double hubRatio,
            double chordRatio, Supplier<?> model, MassProperties mass, List<DesignIssue> issues) {
        super(design, mass, issues);
        this.diameterM = diameterM;
        this.blades = blades;
        this.pitchRatio = pitchRatio;
        this.hubRatio = hubRatio;
        this.chordRatio = chordRatio;
    }

    @Override
    public List<Rotor> rotors() {
        MassProperties m = mass();
        return List.of(new Rotor(Vec3d.X, Math.max(m.inertia().xx(), 1e-6), true));
    }

    @Override
    public List<CollisionSphere> collision() { return List.of(new CollisionSphere(Vec3d.ZERO, diameterM / 2)); }

    @Override public int shownValues() { return 1; }

    /**
     * Open-water coefficients falling linearly with advance ratio J = Va / (n D) to zero thrust at J0 = 1.1 P/D:
     * KT = KT0 (1 - J / J0), KQ = KT P/D / (2π η0) with the blade area and hub in KT0.
     */
    @Override
    public void loads(PartStep step) {
        double w = step.rotorSpeed(0);
        double n = w / (2 * Math.PI);
        double rho = fluid(step, Vec3d.ZERO).densityKgPerM3();
        Vec3d axis = step.axis(Vec3d.X);
        double va = -flow(step, Vec3d.ZERO).dot(axis);
        double j0 = 1.1 * pitchRatio;
        double j = Math.abs(n) > 1e-6 ? va / (Math.abs(n) * diameterM) : j0;
        double kt0 = 0.55 * pitchRatio * Math.min(1, chordRatio * blades / 0.6) * (1 - hubRatio * hubRatio);
        double kt = kt0 * (1 - j / j0);
        double kq = Math.abs(kt) * pitchRatio / (2 * Math.PI * 0.7) + 0.01 * chordRatio;
        double d4 = Math.pow(diameterM, 4);
        double thrust = Math.signum(n) * kt * rho * n * n * d4;
        double torque = -Math.signum(n) * kq * rho * n * n * diameterM * d4;
        step.force(new AppliedForce(AppliedForce.Kind.THRUST, step.offset(Vec3d.ZERO), axis.scale(thrust)));
        step.rotorTorque(0, torque, -2 * kq * rho * Math.abs(n) * diameterM * d4 / (2 * Math.PI), false);
        step.show(0, thrust);
        step.diagnostic("thrustN", thrust);
        step.diagnostic("torqueNm", torque);
        step.diagnostic("advanceRatio", j);
    }
}
