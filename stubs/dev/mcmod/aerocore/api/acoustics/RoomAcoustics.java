// Stand-in for aerocore's RoomAcoustics: Sabine reverberation and the reverberant-to-direct ratio.
package dev.mcmod.aerocore.api.acoustics;

public final class RoomAcoustics {
    private RoomAcoustics() {}

    /** A room: reverberation time, the share of directions closed by walls, and the volume. */
    public record Room(double rt60, double enclosure, double volumeM3) {
        public static final Room OPEN = new Room(0.0, 0.0, 0.0);
    }

    /** Sabine's absorption area A = 0.161 V / RT60, m². */
    public static double absorptionM2(Room room) {
        return room.rt60() > 0 ? 0.161 * room.volumeM3() / room.rt60() : Double.POSITIVE_INFINITY;
    }

    /** Reverberant over direct energy at {@code distanceM} from a source of directivity Q: (4/A) / (Q / 4πr²),
     *  scaled by how closed the room is. */
    public static double wetOverDry(Room room, double distanceM, double directivity) {
        if (room == null || !(room.rt60() > 0) || !(room.volumeM3() > 0)) return 0.0;
        double r = Math.max(0.1, distanceM);
        double ratio = 16 * Math.PI * r * r / (Math.max(0.1, directivity) * absorptionM2(room));
        return Math.clamp(room.enclosure(), 0, 1) * ratio;
    }
}
