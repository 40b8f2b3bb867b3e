// Stand-in for aerocore's GearCutting: hobbing, shaping, shaving and profile grinding times.
package dev.mcmod.aerocore.api.manufacture;

public final class GearCutting {
    private GearCutting() {}

    /** Hob approach: the chord of the hob cutting to full depth, √(h (D - h)). */
    public static double approachM(double hobDiameterM, double depthM) {
        return Math.sqrt(Math.max(0, depthM * (hobDiameterM - depthM)));
    }

    /** Hob speed from cutting speed, v / (π D). */
    public static double hobRevPerS(double cuttingMps, double hobDiameterM) {
        return cuttingMps / (Math.PI * Math.max(1e-4, hobDiameterM));
    }

    /** Hobbing: the hob travels face width + approach + overrun at the axial feed per work revolution, the work
     *  turning starts/teeth times per hob revolution. */
    public static double hobbingS(int teeth, double faceM, double approachM, double overrunM, int starts,
                                  double hobRevPerS, double feedPerWorkRevM) {
        double workRevPerS = hobRevPerS * Math.max(1, starts) / Math.max(1, teeth);
        return (faceM + approachM + overrunM) / Math.max(1e-12, feedPerWorkRevM * workRevPerS);
    }

    /** Gear shaping: each pass rolls the pitch circle (π d) at the rotary feed per stroke. */
    public static double shapingS(double pitchDiameterM, double feedPerStrokeM, double strokesPerS, int passes) {
        return passes * Math.PI * pitchDiameterM / Math.max(1e-12, feedPerStrokeM * strokesPerS);
    }

    /** Shaving: each pass traverses the face at the feed per work revolution. */
    public static double shavingS(double faceM, double feedPerRevM, double workRevPerS, int passes) {
        return passes * faceM / Math.max(1e-12, feedPerRevM * workRevPerS);
    }

    /** Profile grinding: every tooth space, every pass, the wheel traverses face + overrun at table speed. */
    public static double profileGrindingS(int teeth, double faceM, double overrunM, double tableMps, int passes) {
        return (double) teeth * passes * (faceM + overrunM) / Math.max(1e-9, tableMps);
    }
}
