// Stand-in for aerocore's Beautify: whether the finer material shading is on; set by the system property
// "aerocore.beautify" (on unless it is "false").
package dev.mcmod.aerocore.neoforge.client;

public final class Beautify {
    private Beautify() {}

    public static boolean on() {
        return !"false".equalsIgnoreCase(System.getProperty("aerocore.beautify", "true"));
    }
}
