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
        WET_TARMAC(0.7, 1.1, true);

        public final double friction, rolling;
        public final boolean wet;

        Surface(double friction, double rolling, boolean wet) {
            this.friction = friction;
            this.rolling = rolling;
            this.wet = wet;
        }
    }
}
