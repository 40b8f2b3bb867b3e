// Stand-in for aerocore's Broaching: the stroke time of a broach.
package dev.mcmod.aerocore.api.manufacture;

public final class Broaching {
    private Broaching() {}

    /** One stroke: the broach's length plus the work's length pulled at cutting speed, and returned at return speed. */
    public static double strokeS(double broachM, double workM, double cuttingMps, double returnMps) {
        double travel = Math.max(0, broachM) + Math.max(0, workM);
        return travel / Math.max(1e-6, cuttingMps) + travel / Math.max(1e-6, returnMps);
    }
}
