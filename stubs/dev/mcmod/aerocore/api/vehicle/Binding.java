// Stand-in for aerocore's Binding: a part input fed from a vehicle control channel, as gain * control + offset.
package dev.mcmod.aerocore.api.vehicle;

public record Binding(String input, String channel, double gain, double offset) {
    public static Binding of(String input, String control) {
        return new Binding(input, control, 1.0, 0.0);
    }

    public double apply(double controlValue) {
        return gain * controlValue + offset;
    }
}
