package dev.mcmod.hdfv.airport;

import java.util.Locale;

/**
 * An airfield light fixture placed at a block position: edge and centreline lights, thresholds, PAPI, approach
 * lights, taxiway lights, obstruction lights and the beacon.
 */
public record Fixture(Kind kind, int x, int y, int z) {

    public enum Kind {
        RUNWAY_EDGE, RUNWAY_CENTRE, THRESHOLD, PAPI,
        APPROACH, APPROACH_FLASHER,
        TAXI_EDGE, TAXI_CENTRE,
        OBSTRUCTION, BEACON;

        // Derived from the kind's name.
        public String id() {
            // APPROACH_FLASHER gives "airfield_approach_flasher", so renaming a constant changes
            // its id. ROOT keeps the lowercasing the same in every default locale.
            return "airfield_" + name().toLowerCase(Locale.ROOT);
        }
    }
}
