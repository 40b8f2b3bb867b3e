// Stand-in for aerocore's Connection: a shaft between two parts' rotors, or a part in another's slipstream.
package dev.mcmod.aerocore.api.vehicle;

public sealed interface Connection {
    /** to's rotor turns at from's speed / ratio; a null port is the part's first rotor. A freewheel only drives. */
    record Shaft(String from, String to, double ratio, double efficiency, boolean freewheel, String fromPort,
            String toPort) implements Connection {
        public Shaft(String from, String to, double ratio, double efficiency) {
            this(from, to, ratio, efficiency, false, null, null);
        }

        public Shaft(String from, String to, double ratio, double efficiency, boolean freewheel) {
            this(from, to, ratio, efficiency, freewheel, null, null);
        }

        public static Shaft ports(String from, String fromPort, String to, String toPort, double ratio,
                double efficiency) {
            return new Shaft(from, to, ratio, efficiency, false, fromPort, toPort);
        }
    }

    /** The surface sits in the source's wash. */
    record Slipstream(String source, String surface) implements Connection {}
}
