// Stand-in for aerocore's TestHull: a reference 6 m displacement hull for trials, with its centre of mass.
package dev.mcmod.aerocore.api;

public final class TestHull {
    private TestHull() {}

    /** 6 m long, 2 m beam, keel at 0, deck at 1.1 m, parabolic taper to both ends. */
    public static final SlenderHull HULL = SlenderHull.tapered(6.0, 1.0, 0.0, 1.1, 0.3, 13, s -> 1 - 0.85 * s * s);

    /** Amidships on the centre line, a little under the deck. */
    public static final Vec3d CENTER_OF_MASS = new Vec3d(0, 0.45, 0);
}
