// Stand-in for aerocore's VehicleTracks: what a radar or tower sees of a vehicle -- where it is, how it moves,
// how high above the ground.
package dev.mcmod.aerocore.neoforge.vehicle;

import dev.mcmod.aerocore.api.AirData;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.aerocore.neoforge.probe.BodyWorld;
import dev.mcmod.aerocore.neoforge.probe.CoupledBody;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public final class VehicleTracks {
    private VehicleTracks() {}

    /** Height above ground is NaN when no ground lies below within the search depth. */
    public record Track(UUID id, VehicleBlueprint blueprint, Vec3d position, Vec3d velocity, double massKg,
            double heightAboveGroundM, boolean touching) {
        public double groundSpeedMps() { return Math.hypot(velocity.x(), velocity.z()); }

        public double verticalSpeedMps() { return velocity.y(); }

        /** The compass direction of the ground track, degrees. */
        public double trackDeg() { return AirData.compassDeg(velocity.x(), velocity.z()); }
    }

    public static Track of(PartVehicle v) {
        Vec3d at = new Vec3d(v.getX(), v.getY(), v.getZ());
        double ground = BodyWorld.groundBelow(v.level(), at.x(), at.y(), at.z());
        double mass = v.vehicle() == null || v.vehicleState() == null ? 0 : v.massKg();
        return new Track(v.getUUID(), v.blueprint(), at, v.velocity(), mass,
                Double.isNaN(ground) ? Double.NaN : at.y() - ground, v.touching());
    }

    /** Tracks of the vehicles with a blueprint within {@code rangeM} of the point. */
    public static List<Track> near(ServerLevel level, Vec3d at, double rangeM) {
        List<Track> out = new ArrayList<>();
        for (CoupledBody b : BodyWorld.bodies(level)) {
            if (!(b instanceof PartVehicle v) || v.blueprint() == null) continue;
            double dx = v.getX() - at.x(), dy = v.getY() - at.y(), dz = v.getZ() - at.z();
            if (dx * dx + dy * dy + dz * dz <= rangeM * rangeM) out.add(of(v));
        }
        return out;
    }
}
