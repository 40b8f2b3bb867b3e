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

    /** Piston travel down from top centre at a crank angle. */
    public double travel(double crankRad) {
        double r = strokeM / 2, l = rodLengthM;
        double s = Math.sin(crankRad);
        return r + l - (r * Math.cos(crankRad) + Math.sqrt(l * l - r * r * s * s));
    }

    public double volume(double crankRad) {
        return clearanceVolumeM3 + pistonArea() * travel(crankRad);
    }

    /** Mean piston speed at an engine speed. */
    public double meanPistonSpeed(double rpm) {
        return 2 * strokeM * rpm / 60;
    }
}
