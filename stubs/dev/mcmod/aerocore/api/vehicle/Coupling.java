// Stand-in for aerocore's Coupling: a joint between a leading and a following vehicle (a fifth wheel):
// a pivot point on each, with its pitch, yaw (jackknife) and roll limits.
package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.List;

/** The points are in each vehicle's own frame; angles in radians; capture is how far the kingpin may be off. */
/** Forwarded are the leader's controls the follower also receives (brakes, lights). */
public record Coupling(Vec3d leaderPoint, Vec3d followerPoint, double pitchLimitRad, double yawLimitRad,
        double rollLimitRad, double rollStiffnessNmPerRad, double rollDampingNmsPerRad, double captureM,
        List<String> forwarded) {
    public Coupling {
        forwarded = List.copyOf(forwarded);
    }

    public static Coupling fifthWheel(Vec3d leaderPoint, Vec3d followerPoint, double pitchLimitRad,
            double jackknifeRad) {
        return new Coupling(leaderPoint, followerPoint, pitchLimitRad, jackknifeRad, 0, 0, 0, 0, List.of());
    }

    public Coupling withCapture(double captureM) {
        return new Coupling(leaderPoint, followerPoint, pitchLimitRad, yawLimitRad, rollLimitRad,
                rollStiffnessNmPerRad, rollDampingNmsPerRad, captureM, forwarded);
    }

    public Coupling withRoll(double limitRad, double stiffnessNmPerRad, double dampingNmsPerRad) {
        return new Coupling(leaderPoint, followerPoint, pitchLimitRad, yawLimitRad, limitRad, stiffnessNmPerRad,
                dampingNmsPerRad, captureM, forwarded);
    }

    public Coupling withForwarded(List<String> controls) {
        return new Coupling(leaderPoint, followerPoint, pitchLimitRad, yawLimitRad, rollLimitRad,
                rollStiffnessNmPerRad, rollDampingNmsPerRad, captureM, controls);
    }

    public Coupling withLimits(double pitchRad, double yawRad) {
        return new Coupling(leaderPoint, followerPoint, pitchRad, yawRad, rollLimitRad, rollStiffnessNmPerRad,
                rollDampingNmsPerRad, captureM, forwarded);
    }
}
