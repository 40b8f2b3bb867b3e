// Stand-in for aerocore's PressureVessel: thin-wall cylinders, metal by hoop stress, composite by netting analysis.
package dev.mcmod.aerocore.api.storage;

public final class PressureVessel {

    private PressureVessel() {}

    /** Metal wall that holds a burst pressure at its strength: the hoop stress p r / t. */
    public static double metalCylinderWallM(double burstPa, double radiusM, double strengthPa) {
        return burstPa * radiusM / strengthPa;
    }

    public static double metalCylinderBurstPa(double wallM, double radiusM, double strengthPa) {
        return strengthPa * wallM / radiusM;
    }

    /** Filament-wound wall: the fibres carry hoop and axial load alone, 1.5 p r / sigma in total. */
    public static double compositeCylinderWallM(double burstPa, double radiusM, double fibreStrengthPa) {
        return 1.5 * burstPa * radiusM / fibreStrengthPa;
    }

    public static double compositeCylinderBurstPa(double wallM, double radiusM, double fibreStrengthPa) {
        return fibreStrengthPa * wallM / (1.5 * radiusM);
    }
}
