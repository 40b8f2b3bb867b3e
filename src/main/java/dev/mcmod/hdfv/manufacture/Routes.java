package dev.mcmod.hdfv.manufacture;

import java.util.ArrayList;
import java.util.List;

/** Maps a workpiece's route to its legacy form (without added steps) and carries progress made on a legacy route
 *  over to the current one. */
public final class Routes {
    /** Route version. */
    public static final int VERSION = 1;

    private Routes() {
    }

    /** The route without added steps, each operation in its legacy form. */
    public static List<Operation> legacy(Workpiece w) {
        List<Operation> out = new ArrayList<>();
        for (var op : w.route()) if (!op.added()) out.add(op.legacy());
        return out;
    }

    /** For each legacy step, its index in the current route. */
    static int[] places(Workpiece w) {
        int[] at = new int[legacy(w).size()];
        // k advances only on steps that aren't added, so it never passes the legacy length.
        for (int i = 0, k = 0; i < w.route().size(); i++)
            if (!w.route().get(i).added()) at[k++] = i;
        return at;
    }

    /** Number of leading current-route steps that count as done when {@code doneSteps} of {@code oldSteps} legacy
     *  steps were done. */
    public static int migrate(Workpiece w, int doneSteps, int oldSteps) {
        int[] at = places(w);
        int n = at.length;
        if (doneSteps <= 0) return 0;
        // A fully done legacy route counts the whole current route as done, added steps included.
        if (doneSteps >= oldSteps) return w.route().size();
        if (n == 0) return 0;   // no legacy steps to map
        // This returns the index after the last mapped done step, so added steps before it count
        // as done. With route A, x(added), B, C and 2 of 3 done, places are 0, 2, 3 and the result
        // is 3.
        return at[Math.min(doneSteps, n) - 1] + 1;
    }
}
