/*
 * Holds one manufacturing step as an immutable record: its process, removed volume and finished
 * area, holes, size, grade, axis count, face mask and fixed seconds, plus a feature and an
 * inserted flag. The canonical constructor validates every instance. The shorter constructors and
 * factories fill in defaults, and the as, inserted, withAxes, on and legacy methods return altered
 * copies.
 */
package dev.mcmod.hdfv.manufacture;

public record Operation(Process process, double removedM3, double finishedM2,
                        int holes, double holeDiameterM, double holeDepthM, double sizeM, int grade,
                        int axes, int faces, double fixedS, Feature feature, boolean added) {
    /**
     * The face constants are bit flags combined with OR. SIDES leaves out FRONT and BACK, BOX is
     * 63, and with AROUND (64) the largest valid mask is 127.
     */
    public static final int TOP = 1, BOTTOM = 2, FRONT = 4, BACK = 8,
            LEFT = 16, RIGHT = 32, AROUND = 64, SIDES = TOP | BOTTOM | LEFT | RIGHT,
            BOX = TOP | BOTTOM | FRONT | BACK | LEFT | RIGHT;

    /** Axes of a plain cutting operation. */
    public static final int PLAIN_AXES = 3;
    /** Axes of a complex cutting operation. */
    public static final int COMPLEX_AXES = 5;

    public Operation {
        if (process == null) throw new IllegalArgumentException("No process");
        if (feature == null) feature = Feature.NONE;
        // Hole diameter, hole depth and size are not checked here. Grade must be at least 1, and
        // any face mask above 127 is rejected.
        if (removedM3 < 0 || finishedM2 < 0 || holes < 0 || fixedS < 0 || grade < 1
                || axes < 0 || faces < 0 || faces > BOX + AROUND)
            throw new IllegalArgumentException("Bad operation " + process);
    }
    /** Without a feature and not inserted. */
    public Operation(Process process, double removedM3, double finishedM2,
                     int holes, double holeDiameterM, double holeDepthM, double sizeM,
                     int grade, int axes, int faces, double fixedS) {
        this(process, removedM3, finishedM2, holes, holeDiameterM, holeDepthM, sizeM,
                grade, axes, faces, fixedS, Feature.NONE, false);
    }

    /** Axes from the process and its complexity; no faces. */
    public Operation(Process process, double removedM3, double finishedM2, int holes,
                     double holeDiameterM, double holeDepthM, double sizeM, int grade,
                     boolean complex, double fixedS) {
        // Non-cutting processes get 0 axes. Cutting processes get 5 axes when complex and 3
        // otherwise.
        this(process, removedM3, finishedM2, holes, holeDiameterM, holeDepthM, sizeM, grade,
                process.cutting() ? (complex ? COMPLEX_AXES : PLAIN_AXES) : 0, 0, fixedS);
    }

    public Operation as(Feature f) {
        return new Operation(process, removedM3, finishedM2, holes, holeDiameterM, holeDepthM,
                sizeM, grade, axes, faces, fixedS, f, added);
    }
    public Operation inserted() {
        return new Operation(process, removedM3, finishedM2, holes, holeDiameterM, holeDepthM,
                sizeM, grade, axes, faces, fixedS, feature, true);
    }
    public Operation withAxes(int n) {
        return new Operation(process, removedM3, finishedM2, holes, holeDiameterM, holeDepthM,
                sizeM, grade, n, faces, fixedS, feature, added);
    }
    /** A copy without the feature and the inserted flag. */
    public Operation legacy() {
        return new Operation(process, removedM3, finishedM2, holes, holeDiameterM, holeDepthM,
                sizeM, grade, axes, faces, fixedS);
    }
    /**
     * Any count above 3 is complex, so withAxes(4) makes a complex operation.
     */
    public boolean complex() { return axes > PLAIN_AXES; }
    /** A copy on the given faces. */
    public Operation on(int faces) {
        return new Operation(process, removedM3, finishedM2, holes, holeDiameterM, holeDepthM,
                sizeM, grade, axes, faces, fixedS, feature, added);
    }

    public static Operation fixed(Process process, double seconds) {
        // Every quantity is zero, grade is 12 and there are no axes, so only the fixed seconds
        // carry time.
        return new Operation(process, 0, 0, 0, 0, 0, 0, 12, 0, 0, seconds);
    }
    public static Operation cut(Process process, double removedM3, double finishedM2,
                                double sizeM, int grade, boolean complex) {
        return new Operation(process, removedM3, finishedM2, 0, 0, 0, sizeM, grade, complex, 0);
    }
    public static Operation drill(int holes, double diameterM, double depthM, int grade,
                                  boolean complex) {
        // Removed volume is holes × π/4 × d² × depth: 4 holes of 10 mm, 20 mm deep, give 4 ×
        // 0.7854 × 1e-4 × 0.02 ≈ 6.28e-6 m³. The size is the hole diameter.
        return new Operation(Process.DRILL, holes * Math.PI / 4.0 * diameterM * diameterM * depthM,
                0, holes, diameterM, depthM, diameterM, grade, complex, 0);
    }

    public static int defaultFaces(Process p, boolean turnedPart) {
        // Non-cutting processes get no faces, and cutting on a non-turned part defaults to TOP. On
        // turned parts, TURN gets 64 | 4 | 8 = 76.
        if (!p.cutting() || !turnedPart) return p.cutting() ? TOP : 0;
        return switch (p) {
            case BORE -> FRONT;
            case TURN -> AROUND | FRONT | BACK;
            default -> AROUND;
        };
    }
}
