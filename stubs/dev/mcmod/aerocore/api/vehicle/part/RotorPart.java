// Stand-in for aerocore's RotorPart: a helicopter rotor on one rotor along local y, its thrust and power from
// the blade-element rotor model (trimmed), scaled to the local air density, its force and moment on the airframe;
// it touches with its hub and tips.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.aero.HelicopterRotor;
import dev.mcmod.aerocore.api.aero.Wing;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;

public final class RotorPart extends BasePart {
    private final HelicopterRotor.Geometry geometry;
    private final HelicopterRotor rotor;
    private final double minCollectiveRad, maxCollectiveRad, hubInertiaKgM2;

    public RotorPart(PartDesign design, HelicopterRotor.Geometry geometry, double minCollectiveDeg,
            double maxCollectiveDeg, double cyclicDeg, double hubInertiaKgM2, MassProperties mass,
            List<DesignIssue> issues) {
        super(design, mass, issues);
        this.geometry = geometry;
        this.rotor = new HelicopterRotor(geometry);
        this.minCollectiveRad = Math.toRadians(minCollectiveDeg);
        this.maxCollectiveRad = Math.toRadians(maxCollectiveDeg);
        this.hubInertiaKgM2 = hubInertiaKgM2;
    }

    @Override
    public List<Rotor> rotors() {
        return List.of(new Rotor(Vec3d.Y, hubInertiaKgM2 + Math.max(mass().inertia().yy(), 0), true));
    }

    @Override
    public List<CollisionSphere> collision() {
        // The hub inside the blades' roots, and each blade's tip at rest, in the disc (local x-z) plane.
        List<CollisionSphere> out = new java.util.ArrayList<>();
        double r = geometry.radiusM(), tip = 0.5 * geometry.tipChordM();
        out.add(new CollisionSphere(Vec3d.ZERO, Math.max(geometry.rootCutout() * r, tip)));
        for (int b = 0; b < geometry.blades(); b++) {
            double psi = 2 * Math.PI * b / geometry.blades();
            out.add(new CollisionSphere(new Vec3d((r - tip) * Math.cos(psi), 0, (r - tip) * Math.sin(psi)), tip));
        }
        return out;
    }

    @Override public List<String> inputs() { return List.of("collective", "cyclicPitch", "cyclicRoll"); }

    @Override public int internalStates() { return 0; }

    /**
     * Shown: the blades' flapping (coning, then the tip path's tilt as cos and sin of the azimuth, rad), their pitch
     * (collective, then the swash plate's cyclic as cos and sin), and the hover induced velocity, m/s.
     */
    @Override public int shownValues() { return 7; }

    /** Collective from its input across the design's range, cyclic zero. */
    @Override
    public void loads(PartStep step) {
        double c = Math.clamp(step.input("collective", 0), 0, 1);
        loads(step, new HelicopterRotor.Controls(minCollectiveRad + c * (maxCollectiveRad - minCollectiveRad), 0, 0));
    }

    public void loads(PartStep step, HelicopterRotor.Controls controls) {
        double w = step.rotorSpeed(0);
        if (Math.abs(w) < 1e-3) {
            step.rotorTorque(0, 0, 0, false);
            return;
        }
        // The air past the hub in the rotor's own axes.
        Vec3d airLocal = step.state().orientation().multiply(step.mount().rotation()).inverse()
                .rotate(step.velocity(Vec3d.ZERO).subtract(fluid(step, Vec3d.ZERO).velocity()));
        HelicopterRotor.Loads l = rotor.trimmed(airLocal, Math.abs(w), Wing.Air.SEA_LEVEL, controls,
                Double.POSITIVE_INFINITY);
        double density = fluid(step, Vec3d.ZERO).densityKgPerM3() / Wing.Air.SEA_LEVEL.densityKgM3();
        double thrust = l.thrustN() * density, power = l.powerW() * density;
        // The disc's tilted force at the hub, and its moment (hub stiffness, and the blades' drag torque, which the
        // airframe takes through the mast) on the body.
        step.force(new AppliedForce(AppliedForce.Kind.THRUST, step.offset(Vec3d.ZERO), step.axis(l.force()).scale(density)));
        step.moment(step.axis(l.moment()).scale(density));
        double torque = -Math.signum(w) * power / Math.abs(w);
        step.rotorTorque(0, torque, -2 * Math.abs(torque / w), false);
        // Coning: each blade's share of the thrust, its lift centred at 3/4 R, against the centrifugal stiffness
        // about the hinge and the hub's spring; the disc tilts with the cyclic, as the thrust above does.
        double r = geometry.radiusM(), bladeInertia = geometry.bladeMassKg() * r * r / 3;
        step.show(0, thrust / geometry.blades() * 0.75 * r / (bladeInertia * w * w + geometry.flapSpringNmPerRad()));
        step.show(1, controls.cyclicLonRad());
        step.show(2, -controls.cyclicLatRad());
        step.show(3, controls.collectiveRad());
        step.show(4, controls.cyclicLonRad());
        step.show(5, controls.cyclicLatRad());
        // Momentum theory: v = sqrt(T / (2 rho A)).
        double rho = fluid(step, Vec3d.ZERO).densityKgPerM3();
        step.show(6, Math.sqrt(Math.abs(thrust) / (2 * rho * Math.PI * r * r)));
        step.diagnostic("thrustN", thrust);
        step.diagnostic("powerW", power);
    }
}
