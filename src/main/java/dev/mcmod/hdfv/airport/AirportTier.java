package dev.mcmod.hdfv.airport;

import java.util.List;

public enum AirportTier {
    /**
     * Values are positional in Spec's component order, and the rows do not group them by feature:
     * the fourth row ends with hangarLong and the fifth ends with towerAt.
     */
    LARGE(new Spec(
        23, List.of(900, 800, 700, 600),
        24, 18, 50, 30, 75, 30, 15,
        3, 40, 18, 50,
        120, 80, 0, 30,
        24, 10, -55, 30,
        8, 16, 150,
        true, 4, 300, 8,
        2, true, 2, true)),

    MEDIUM(new Spec(
        18, List.of(550, 500, 450, 400),
        16, 12, 35, 30, 45, 20, 12,
        2, 25, 15, 30,
        70, 45, 0, 20,
        16, 7, -38, 15,
        6, 8, 0,
        false, 2, 200, 4,
        1, true, 1, true)),

    /**
     * No taxiway (taxiOffset 0) and no tower (towerAt NONE), so courses always returns 0 for this
     * tier.
     */
    SMALL(new Spec(
        15, List.of(400, 350, 300, 250),
        10, 8, 20, 20, 0, 0, 0,
        1, 0, 12, 15,
        40, 25, 20, 12,
        10, 5, -18, Spec.NONE,
        0, 0, 0,
        false, 0, 0, 0,
        1, false, 0, false));

    /**
     * One tier's dimensions.
     *
     * @param widthM         runway surface width
     * @param lengths        candidate runway lengths, longest first
     * @param cutM           terrain cut each side of the surface
     * @param fillM          terrain fill each side of the surface
     * @param stripSide      strip width beside the runway
     * @param stripEnd       strip beyond the runway ends
     * @param taxiOffset     taxiway offset. 0: no taxiway
     * @param taxiInset      taxiway inset
     * @param taxiWidth      taxiway surface width
     * @param links          links between runway and taxiway
     * @param linkInset      first link's inset
     * @param linkWidth      link surface width
     * @param holdM          hold short of each end
     * @param apronLong      apron length along the runway
     * @param apronDeep      apron depth
     * @param apronGap       gap between taxiway and apron
     * @param hangarLong     hangar length
     * @param hangarDeep     hangar depth
     * @param hangarHigh     hangar height
     * @param hangarAt       hangar offset
     * @param towerAt        control tower offset. {@link #NONE}: no tower
     * @param minCourses     smallest tower face
     * @param maxCourses     largest tower face
     * @param approach       approach lighting length. 0: none
     * @param centreLights   centre-line lights
     * @param papiUnits      PAPI units
     * @param papiMaxM       farthest PAPI unit from threshold
     * @param batteries      light batteries
     * @param windsocks      windsock count
     * @param holdSigns      signs at the hold short lines
     * @param floodlights    floodlight pole columns
     * @param lit            whether the field is lit
     */
    public record Spec(
        int widthM,
        List<Integer> lengths,
        int cutM, int fillM,
        int stripSide, int stripEnd,
        int taxiOffset, int taxiInset, int taxiWidth,
        int links, int linkInset, int linkWidth,
        int holdM,
        int apronLong, int apronDeep, int apronGap,
        int hangarLong, int hangarDeep, int hangarHigh, int hangarAt,
        int towerAt, int minCourses, int maxCourses,
        int approach,
        boolean centreLights,
        int papiUnits, int papiMaxM,
        int batteries,
        int windsocks,
        boolean holdSigns,
        int floodlights,
        boolean lit
    ) {
        /**
         * Marks an absent offset. Integer.MIN_VALUE cannot clash with real negative offsets such
         * as LARGE's hangarAt of -55.
         */
        public static final int NONE = Integer.MIN_VALUE;
        public boolean tower() { return towerAt != NONE; }
        public boolean taxiway() { return taxiOffset > 0; }
    }

    public final Spec spec;

    AirportTier(Spec spec) {
        this.spec = spec;
    }

    /**
     * Tower face width for {@code drawn}, 0 without a tower.
     * Deterministic: the same {@code drawn} always gives the same width.
     */
    public int courses(int drawn) {
        if (!spec.tower()) return 0;
        // LARGE uses drawn as given, not folded into its minCourses..maxCourses range.
        if (this == LARGE) return drawn;
        int span = spec.maxCourses() - spec.minCourses() + 1;
        // floorMod keeps the remainder in 0..span-1 even for negative drawn. MEDIUM (6..8, span
        // 3): drawn 8 gives 6, 10 gives 8, 11 wraps back to 6, and 5 gives 6.
        return spec.minCourses() + Math.floorMod(drawn - 8, span);
    }
}
