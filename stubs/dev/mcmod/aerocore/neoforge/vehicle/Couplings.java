// Stand-in for aerocore's Couplings: the joints between leading and following vehicles (fifth wheels) -- making
// and breaking them, and the pivot forces that hold each pair together.
package dev.mcmod.aerocore.neoforge.vehicle;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Coupling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

public final class Couplings {
    /** The pivot's spring: natural frequency (Hz) and damping ratio of the pair about their joint. */
    private static final double PIVOT_HZ = 2.0, PIVOT_DAMPING = 0.7;
    /** Pivots pulled further apart than this break the joint, m. */
    private static final double BREAK_M = 2.0;

    public enum Result { OK, NOT_READY, SAME_VEHICLE, ALREADY_COUPLED, OUT_OF_REACH }

    public enum Reason { COMMAND, BROKEN, REMOVED }

    /** Posted on the game bus when a pair comes apart; either side may be null if it is gone. */
    public static final class Uncoupled extends Event {
        private final PartVehicle leader, follower;
        private final Reason reason;

        public Uncoupled(PartVehicle leader, PartVehicle follower, Reason reason) {
            this.leader = leader;
            this.follower = follower;
            this.reason = reason;
        }

        public PartVehicle leader() { return leader; }

        public PartVehicle follower() { return follower; }

        public Reason reason() { return reason; }
    }

    private record Link(PartVehicle leader, Coupling coupling) {}

    /** Follower to its leader and joint. */
    private static final Map<PartVehicle, Link> LINKS = new WeakHashMap<>();

    private Couplings() {}

    static synchronized Result couple(PartVehicle leader, PartVehicle follower, Coupling c) {
        if (leader == follower) return Result.SAME_VEHICLE;
        if (!leader.ready() || !follower.ready()) return Result.NOT_READY;
        if (LINKS.containsKey(follower) || leaderOf(leader) == follower) return Result.ALREADY_COUPLED;
        double apart = leader.worldPoint(c.leaderPoint()).subtract(follower.worldPoint(c.followerPoint())).length();
        if (c.captureM() > 0 && apart > c.captureM()) {
            return Result.OUT_OF_REACH;
        }
        LINKS.put(follower, new Link(leader, c));
        return Result.OK;
    }

    static void uncouple(PartVehicle follower, Reason reason) {
        Link l;
        synchronized (Couplings.class) {
            l = LINKS.remove(follower);
        }
        if (l != null) NeoForge.EVENT_BUS.post(new Uncoupled(l.leader(), follower, reason));
    }

    /** A removed vehicle lets go of its leader and its followers. */
    static void removed(PartVehicle v) {
        uncouple(v, Reason.REMOVED);
        for (PartVehicle f : followers(v)) uncouple(f, Reason.REMOVED);
    }

    static synchronized Coupling coupling(PartVehicle follower) {
        Link l = LINKS.get(follower);
        return l == null ? null : l.coupling();
    }

    static synchronized PartVehicle leaderOf(PartVehicle follower) {
        Link l = LINKS.get(follower);
        return l == null ? null : l.leader();
    }

    static synchronized List<PartVehicle> followers(PartVehicle leader) {
        List<PartVehicle> out = new ArrayList<>();
        LINKS.forEach((f, l) -> { if (l.leader() == leader) out.add(f); });
        return out;
    }

    /**
     * The joint forces on {@code v} from every pair it is in: a spring-damper pulling the two pivots together, tuned
     * on the pair's reduced mass. A joint pulled past {@link #BREAK_M} breaks.
     */
    static List<AppliedForce> forces(PartVehicle v) {
        List<AppliedForce> out = new ArrayList<>();
        PartVehicle leader = leaderOf(v);
        if (leader != null) pivot(leader, v, coupling(v), v, out);
        for (PartVehicle f : followers(v)) pivot(v, f, coupling(f), v, out);
        return out;
    }

    private static void pivot(PartVehicle leader, PartVehicle follower, Coupling c, PartVehicle on, List<AppliedForce> out) {
        if (c == null || !leader.ready() || !follower.ready()) return;
        Vec3d pl = leader.worldPoint(c.leaderPoint()), pf = follower.worldPoint(c.followerPoint());
        Vec3d gap = pl.subtract(pf);
        if (gap.length() > BREAK_M) {
            uncouple(follower, Reason.BROKEN);
            return;
        }
        double m1 = leader.massKg(), m2 = follower.massKg();
        double m = m1 * m2 / Math.max(m1 + m2, 1e-9);
        double w = 2 * Math.PI * PIVOT_HZ;
        Vec3d slip = leader.pointVelocity(c.leaderPoint()).subtract(follower.pointVelocity(c.followerPoint()));
        Vec3d onFollower = gap.scale(m * w * w).add(slip.scale(2 * PIVOT_DAMPING * m * w));
        if (on == follower) {
            out.add(new AppliedForce(AppliedForce.Kind.CONTACT, pf.subtract(follower.centre()), onFollower));
        } else {
            out.add(new AppliedForce(AppliedForce.Kind.CONTACT, pl.subtract(leader.centre()), onFollower.scale(-1)));
        }
    }
}
