// Stand-in for aerocore's GroundContact: the kinds of ground a tyre or skid meets and how they grip.
package dev.mcmod.aerocore.api;

public final class GroundContact {
    private GroundContact() {}

    /**
     * A ground surface: peak tyre friction (dry rubber on it), a multiplier on rolling resistance, and whether
     * standing water on it lets a tyre aquaplane.
     */
    public enum Surface {
        TARMAC(1.0, 1.0, false),
        WET_TARMAC(0.7, 1.1, true),
        CONCRETE(0.95, 1.0, false),
        GRAVEL(0.6, 2.0, false),
        GRASS(0.45, 3.0, false),
        DIRT(0.55, 2.5, false),
        MUD(0.3, 5.0, true),
        SAND(0.4, 8.0, false),
        SNOW(0.25, 3.0, false),
        ICE(0.08, 1.0, false);

        public final double friction, rolling;
        public final boolean wet;

        Surface(double friction, double rolling, boolean wet) {
            this.friction = friction;
            this.rolling = rolling;
            this.wet = wet;
        }
    }
}
