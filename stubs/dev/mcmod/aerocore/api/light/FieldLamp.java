// Stand-in for aerocore's FieldLamp: one ground light (omnidirectional or a shaped beam) on a lighting circuit.
package dev.mcmod.aerocore.api.light;

import dev.mcmod.aerocore.api.Vec3d;

/**
 * A lamp at {@code at}: omnidirectional when {@code axis} is null, else a beam {@code horizontalDeg} wide and
 * {@code verticalDeg} tall, raised {@code elevationDeg} above the horizontal; intensity in candela, colour ARGB,
 * its circuit and the glow's size; optionally a flash signal and elevation-coloured sectors.
 */
public record FieldLamp(Vec3d at, Vec3d axis, double horizontalDeg, double verticalDeg, double elevationDeg,
                        double candela, int argb, int circuit, double sizeM, LightSignal signal, SectorColours sectors) {

    public static FieldLamp omni(Vec3d at, double candela, int argb, int circuit, double sizeM) {
        return new FieldLamp(at, null, 360, 180, 0, candela, argb, circuit, sizeM, null, null);
    }

    public static FieldLamp beam(Vec3d at, Vec3d axis, double horizontalDeg, double verticalDeg, double elevationDeg,
                                 double candela, int argb, int circuit, double sizeM) {
        return new FieldLamp(at, axis, horizontalDeg, verticalDeg, elevationDeg, candela, argb, circuit, sizeM, null, null);
    }

    public FieldLamp with(LightSignal s) {
        return new FieldLamp(at, axis, horizontalDeg, verticalDeg, elevationDeg, candela, argb, circuit, sizeM, s, sectors);
    }

    public FieldLamp with(SectorColours s) {
        return new FieldLamp(at, axis, horizontalDeg, verticalDeg, elevationDeg, candela, argb, circuit, sizeM, signal, s);
    }
}
