package dev.mcmod.hdfv.part.drive;

import dev.mcmod.aerocore.api.vehicle.part.TransmissionPart;

/** Gear indices and kinds shared by the gearbox parts. */
public final class Gearboxes {
    private Gearboxes() {}

    /** Gear index for park. */
    public static final int PARK = -2;
    /** Gear index for reverse. */
    public static final int REVERSE = -1;
    /** Gear index for neutral. */
    public static final int NEUTRAL = 0;
    /**
     * Gear index for drive.
     */
    public static final int DRIVE = 1;
    /** Gear index for manual mode. */
    public static final int MANUAL_MODE = 2;

    /**
     * Each kind carries the matching TransmissionPart kind for the hardware side.
     */
    public enum Kind {
        MANUAL(TransmissionPart.Kind.MANUAL),
        AUTOMATIC(TransmissionPart.Kind.AUTOMATIC),
        DUAL_CLUTCH(TransmissionPart.Kind.DUAL_CLUTCH),
        CVT(TransmissionPart.Kind.CVT);

        public final TransmissionPart.Kind hardware;
        Kind(TransmissionPart.Kind hardware) { this.hardware = hardware; }
    }

}
