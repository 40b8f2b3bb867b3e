package dev.mcmod.hdfv.manufacture;

/** Manufacturing processes, each keyed by a one-letter code. {@link #cutting} processes are timed and costed with
 *  metal-cutting physics in {@link Plans}. */
public enum Process {
    /**
     * Codes must be unique, because of() returns the first match.
     */
    CAST('C', false), FORGE('F', false), FORM('R', false), LAYUP('L', false), CURE('K', false), VULCANIZE('V', false),
    TURN('T', true), MILL('M', true), PLANE('P', true), BORE('B', true), DRILL('D', true), GRIND('G', true),
    WELD('W', false), ASSEMBLE('A', false), SAW('S', true), LAP('Q', true), POLISH('O', true),
    DEBURR('E', true), TAP('I', true), THREAD('Y', true), PROFILE('X', true),
    RIVET('U', false);

    public final char code;
    private final boolean cutting;

    Process(char code, boolean cutting) {
        this.code = code;
        this.cutting = cutting;
    }

    public boolean cutting() {
        return cutting;
    }

    /** Process for {@code code}; unknown codes throw. */
    public static Process of(char code) {
        for (var p : values()) if (p.code == code) return p;
        // Unknown codes throw an IllegalArgumentException.
        throw new IllegalArgumentException("No process " + code);
    }
}
