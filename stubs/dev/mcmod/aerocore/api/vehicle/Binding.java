// Stand-in for aerocore's Binding: a part input fed from a vehicle control, as gain * control + offset.
package dev.mcmod.aerocore.api.vehicle;

public record Binding(String input, String control, double gain, double offset) {
    public static Binding of(String input, String control) {
        return new Binding(input, control, 1.0, 0.0);
    }

    /** The vehicle control channel this binding reads. */
    public String channel() {
        return control;
    }

    public double apply(double controlValue) {
        return gain * controlValue + offset;
    }
}
