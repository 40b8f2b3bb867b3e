package dev.mcmod.hdfv.sound;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.acoustics.Surface;

/** Everything a sound model may read about one vehicle. */
public interface SoundInputs {

    /** A shown value of a part, by index. */
    double shown(String partId, int index);

    /** A rotor's angular speed in rad/s, signed. */
    double rotorSpeed(int rotor);

    /** An analog input of a part, by name. */
    double input(String partId, String name);

    /** A body control value by name, e.g. doors. */
    double control(String name);

    /** The vehicle's linear velocity. */
    Vec3d velocity();

    /** A module's surface for impacts. */
    Surface surface(String partId, int mod);

    /** Whether the vehicle is wet. */
    boolean wet();

    /** Whether the vehicle is in water. */
    default boolean inWater() {
        // Without an override, marine props stay silent and hulls never slam.
        return false;
    }

    /** Whether it is raining; by default the same as {@link #wet()}. */
    default boolean raining() {
        // Implementations that override only wet() still get rain.
        return wet();
    }

    /** The current time, for event scheduling. */
    default double time() {
        // Without an override, every call reports the same time.
        return 0;
    }

    /** Seed for blinking lights. */
    default int blinkSeed() {
        return 0;
    }

    /** A part currently sliding over a surface, or null. */
    default Scrape scrape() {
        // Null means nothing is scraping.
        return null;
    }

    /** A part sliding over a surface. */
    record Scrape(double powerW, double slideMps, Surface surface) {}
}
