package dev.mcmod.hdfv.manufacture;

import java.util.List;

/** The workholding model: the cutting operations of a route need a set of access faces, and a config turns those
 *  faces into fixture setups, each costing preparation and clamping time. */
public final class Setups {
    private Setups() {
    }

    /** Preparation seconds per setup. */
    public static final double PREPARE_S = 600;
    /** Clamping seconds per setup at zero stock mass. */
    public static final double CLAMP_S = 120;
    /** Extra clamping seconds per kg of stock. */
    public static final double CLAMP_S_PER_KG = 3;

    /** Union of the access faces needed by the cutting steps among {@code n} steps from {@code from}. */
    public static int faces(List<Operation> route, int from, int n) {
        int f = 0;
        for (int i = from; i < from + n && i < route.size(); i++)
            if (route.get(i).process().cutting()) f |= route.get(i).faces();
        return f;
    }

    /** Setups under {@code c} for {@code n} steps from {@code from}. */
    public static int count(Workpiece w, int from, int n, CncConfig c) {
        return c.setups(faces(w.route(), from, n));
    }

    /** Setups under {@code c} for the whole route. */
    public static int count(Workpiece w, CncConfig c) {
        return count(w, 0, w.route().size(), c);
    }

    /** Per-setup clamping seconds for stock of {@code kg}. */
    public static double clampS(double kg) {
        // Negative mass is clipped to zero. For example, 10 kg of stock gives 120 + 30 = 150 s per
        // setup.
        return CLAMP_S + CLAMP_S_PER_KG * Math.max(kg, 0);
    }
}
