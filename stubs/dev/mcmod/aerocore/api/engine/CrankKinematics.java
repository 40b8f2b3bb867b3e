// Stand-in for aerocore's CrankKinematics: slider-crank piston motion and cylinder volume.
package dev.mcmod.aerocore.api.engine;

public record CrankKinematics(double boreM, double strokeM, double rodLengthM, double clearanceVolumeM3) {

    public double pistonArea() {
        return Math.PI / 4 * boreM * boreM;
    }

    public double sweptVolume() {
        return pistonArea() * strokeM;
    }

    public double compressionRatio() {
        return (sweptVolume() + clearanceVolumeM3) / clearanceVolumeM3;
    }

    /** Mean piston speed at an engine speed. */
    public double meanPistonSpeed(double rpm) {
        return 2 * strokeM * rpm / 60;
    }
}
