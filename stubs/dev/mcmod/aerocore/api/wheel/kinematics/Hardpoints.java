// Stand-in for aerocore's Hardpoints: the body and upright pick-up points of each suspension layout, and simple defaults.
package dev.mcmod.aerocore.api.wheel.kinematics;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.wheel.Suspension;

import java.util.List;

/** Points in the vehicle frame (x forward, y up, z outboard for this corner) with the hub at ride height. */
public sealed interface Hardpoints {
    Vec3d hub();

    /** One link: its body end and its upright end. */
    record Link(Vec3d body, Vec3d upright) {}

    /** Two A-arms (pivots front/rear, ball on the upright), a tie rod, a spring from the body to the lower arm. */
    record DoubleWishbone(Vec3d hub, Vec3d lowerFront, Vec3d lowerRear, Vec3d lowerBall, Vec3d upperFront,
                          Vec3d upperRear, Vec3d upperBall, Vec3d tieInner, Vec3d tieOuter, Vec3d springBody,
                          Vec3d springArm) implements Hardpoints {}

    /** Five single links (lower front, lower rear, upper front, upper rear, tie) and a spring on the upright. */
    record MultiLink(Vec3d hub, List<Link> links, Vec3d springBody, Vec3d springUpright) implements Hardpoints {}

    /** A strut from the body mount down to the upright, one lower A-arm and a tie rod. */
    record MacPherson(Vec3d hub, Vec3d strutTop, Vec3d strutLower, Vec3d lowerFront, Vec3d lowerRear, Vec3d lowerBall,
                      Vec3d tieInner, Vec3d tieOuter) implements Hardpoints {}

    /** An arm carrying the hub, swinging about the pivot axis A-B; the spring from the body to the arm. */
    record TrailingArm(Vec3d hub, Vec3d pivotA, Vec3d pivotB, Vec3d springBody, Vec3d springArm) implements Hardpoints {}

    /** A beam axle located laterally at {@code locatorY}, with upper and lower trailing links and a spring. */
    record SolidAxle(Vec3d hub, double locatorY, Vec3d upperBody, Vec3d upperAxle, Vec3d lowerBody, Vec3d lowerAxle,
                     Vec3d springBody, Vec3d springAxle) implements Hardpoints {}

    /**
     * Default points for a layout from its swing-arm dimensions: arms reach {@code swingArmM}-ish inboard,
     * {@code linkHeightM} sets the arms' convergence, a semi-trailing arm's axis is swept by {@code sweepRad}.
     */
    static Hardpoints fromSimple(Suspension.Type type, double trackM, Vec3d hub, double tyreRadiusM, double swingArmM,
                                 double linkHeightM, double sweepRad) {
        double r = tyreRadiusM, ground = hub.y() - r;
        double arm = Math.clamp(0.28 * trackM, 0.2, 0.5);
        Vec3d in = new Vec3d(0, 0, -arm);
        // upper arm shorter, converging towards an instant centre swingArmM inboard at linkHeightM
        double lowY = hub.y() - 0.45 * r, upY = hub.y() + 0.55 * r;
        double conv = Math.clamp((linkHeightM - (lowY - ground)) / Math.max(swingArmM, 0.3), -0.5, 0.5);
        return switch (type) {
            case DOUBLE_WISHBONE, MULTI_LINK -> {
                Vec3d lb = new Vec3d(0, lowY, hub.z() - 0.05), ub = new Vec3d(0, upY, hub.z() - 0.08);
                double upArm = 0.7 * arm;
                Vec3d li = lb.add(in), ui = ub.add(new Vec3d(0, conv * upArm, -upArm));
                yield new DoubleWishbone(hub, li.add(new Vec3d(0.15, 0, 0)), li.add(new Vec3d(-0.15, 0, 0)), lb,
                        ui.add(new Vec3d(0.12, 0, 0)), ui.add(new Vec3d(-0.12, 0, 0)), ub,
                        new Vec3d(-0.15, lowY + 0.05, li.z()), new Vec3d(-0.15, lowY + 0.05, lb.z()),
                        new Vec3d(0, upY + 0.15, hub.z() - 0.45 * arm), new Vec3d(0, lowY + 0.02, hub.z() - 0.3 * arm));
            }
            case MACPHERSON -> {
                Vec3d lb = new Vec3d(0, lowY, hub.z() - 0.03), li = lb.add(in);
                Vec3d top = new Vec3d(-0.03, hub.y() + 0.55, hub.z() - 0.12);
                yield new MacPherson(hub, top, new Vec3d(-0.01, hub.y() + 0.1, hub.z() - 0.1),
                        li.add(new Vec3d(0.15, 0, 0)), li.add(new Vec3d(-0.15, 0, 0)), lb,
                        new Vec3d(-0.15, lowY + 0.08, li.z()), new Vec3d(-0.15, lowY + 0.08, lb.z()));
            }
            case TRAILING_ARM, TWIST_BEAM, SEMI_TRAILING_ARM, SWING_AXLE -> {
                if (type == Suspension.Type.SWING_AXLE) {
                    // the pivot on the centre line at hub height, axis fore-aft
                    yield new TrailingArm(hub, new Vec3d(0.1, hub.y(), 0), new Vec3d(-0.1, hub.y(), 0),
                            new Vec3d(0, hub.y() + 0.35, hub.z() - 0.2), new Vec3d(0, hub.y(), hub.z() - 0.2));
                }
                double sweep = type == Suspension.Type.SEMI_TRAILING_ARM ? sweepRad : 0;
                Vec3d pa = new Vec3d(0.4, hub.y() + 0.02, hub.z() - 0.1);
                Vec3d dir = new Vec3d(-Math.sin(sweep), 0, -Math.cos(sweep));
                Vec3d pb = pa.add(dir.scale(0.3));
                yield new TrailingArm(hub, pa, pb, new Vec3d(0.1, hub.y() + 0.35, hub.z() - 0.15),
                        new Vec3d(0.1, hub.y(), hub.z() - 0.15));
            }
            case SOLID_LEAF, SOLID_PANHARD, SOLID_WATT -> new SolidAxle(hub, ground + linkHeightM,
                    new Vec3d(0.45, hub.y() + 0.1, hub.z() - 0.35), new Vec3d(0.05, hub.y() + 0.1, hub.z() - 0.35),
                    new Vec3d(0.5, hub.y() - 0.1, hub.z() - 0.2), new Vec3d(0, hub.y() - 0.1, hub.z() - 0.2),
                    new Vec3d(0, hub.y() + 0.35, hub.z() - 0.2), new Vec3d(0, hub.y() - 0.02, hub.z() - 0.2));
        };
    }
}
