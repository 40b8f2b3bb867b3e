package dev.mcmod.hdfv.petroleum;

import dev.mcmod.aerocore.api.petroleum.CrudeAssay;
import dev.mcmod.aerocore.api.petroleum.Lift;
import dev.mcmod.aerocore.api.petroleum.Reservoir;

import java.util.Random;

/**
 * Seeded oil field generation.
 *
 * <p>Land is tiled in 512-block regions; each region holds at most one field, drawn from a
 * generator seeded by the world seed and the region coordinates, so the same world always has
 * the same fields.
 */
public final class OilFields {

    private OilFields() {}

    /** The tile: 512 blocks a side. A field, when it exists, lives wholly inside its tile. */
    public static final int REGION = 512;

    /** Odds a given region holds a field. */
    public static final double FIELD_CHANCE = 0.35;

    /** The wellbore radius the productivity index is quoted at. */
    public static final double WELL_RADIUS_M = 0.1;

    /** The largest drainage radius the productivity index is computed at, however wide the field. */
    public static final double MAX_DRAINAGE_M = 200;

    /**
     * One oil field: its footprint, depth, reservoir and crude grade.
     */
    public record Field(long id, int centreX, int centreZ, double radiusM, double depthM,
                        Reservoir reservoir, boolean light, double rockStrengthPa) {

        /** True when the centre of column (x,z) lies within the field's radius. */
        public boolean contains(int x, int z) {
            // The +0.5 tests the block's centre, not its corner.
            double dx = x + 0.5 - centreX, dz = z + 0.5 - centreZ;
            return dx * dx + dz * dz <= radiusM * radiusM;
        }

        /** The crude that fills this field. */
        public CrudeAssay crude() {
            return light ? CrudeAssay.LIGHT_SWEET : CrudeAssay.HEAVY_SOUR;
        }

        /** The fluid id the well produces. */
        public String fluid() {
            return light ? "crude_oil" : "heavy_crude_oil";
        }

        /** Density of the field's crude. */
        public double oilDensity() {
            return crude().densityKgM3();
        }

        /**
         * The productivity index of a well of WELL_RADIUS_M radius, drained out to the field
         * radius capped at MAX_DRAINAGE_M.
         */
        public double productivityIndex() {
            return reservoir.productivityIndex(Math.min(radiusM, MAX_DRAINAGE_M), WELL_RADIUS_M);
        }

        /** The rate the well flows on its own, m3/s of reservoir fluid. */
        public double naturalRate(double producedM3) {
            return reservoir.naturalRate(productivityIndex(), depthM, oilDensity(), 0, producedM3);
        }

        /**
         * The rate through a choke of bore {@code chokeBoreM}. A bore {@code <= 0} means no choke
         * ({@link #naturalRate}).
         */
        public double chokedRate(double chokeBoreM, double producedM3) {
            // NaN also fails > 0, so a NaN bore gives the natural rate.
            return chokeBoreM > 0
                    ? reservoir.chokedRate(productivityIndex(), depthM, oilDensity(), chokeBoreM, producedM3)
                    : naturalRate(producedM3);
        }

        /** The inflow a pumped well gets: Vogel's curve at the current reservoir pressure, with no
            bottomhole pressure. */
        public double pumpedInflow(double producedM3) {
            return Reservoir.vogelRate(productivityIndex(), reservoir.pressurePa(producedM3), 0.);
        }

        /** The produced volume, m3, at which the reservoir can no longer lift the oil column, with
            pressure falling linearly from initial to abandonment over the recoverable volume; 0 if
            it never flows. */
        public double flowsUntilM3() {
            double liftPa = oilDensity() * 9.81 * depthM;
            double p0 = reservoir.initialPressurePa(), pAb = reservoir.abandonmentPressurePa();
            if (liftPa >= p0) {
                return 0;
            }
            // For example, p0 = 5 MPa, pAb = 0.75 MPa and a 4 MPa column flow for (5-4)/(5-0.75) ≈
            // 0.235 of the recoverable volume.
            return reservoir.recoverableM3() * (p0 - liftPa) / (p0 - pAb);
        }

        /** Seconds to drill one metre with {@code powerW} on a bit of {@code bitM}. */
        public double drillSPerM(double powerW, double bitM) {
            return 1 / Lift.penetrationMPerS(powerW, bitM, rockStrengthPa);
        }
    }

    /** Mixed into the region's generator seed. */
    private static final long FIELD_MIX = 0x6f696c6669656c64L;

    /**
     * Is some field under column (x,z)?
     *
     * @return the field seen, or nothing.
     */
    public static Field at(long seed, int x, int z) {
        // Only the column's own region is looked up. This works because a field never crosses its
        // tile.
        Field f = field(seed, Math.floorDiv(x, REGION), Math.floorDiv(z, REGION));
        return f != null && f.contains(x, z) ? f : null;
    }

    /**
     * The key of the region holding block (x,z), using floor division so negative coordinates
     * land in the right region.
     */
    public static long regionKey(int x, int z) {
        return key(Math.floorDiv(x, REGION), Math.floorDiv(z, REGION));
    }

    static long key(int rx, int rz) {
        // rz is masked to 32 bits so a negative value can't sign-extend into rx's upper half.
        // Distinct (rx,rz) give distinct keys.
        return ((long) rx << 32) ^ (rz & 0xffffffffL);
    }

    /**
     * The field in region (rx,rz), or nothing. Pure of the world seed and the coordinates.
     */
    public static Field field(long seed, int rx, int rz) {
        // The world seed and region key are each multiplied by a different odd constant and then
        // XORed. The draws below then fix the field, so reordering or adding a draw changes every
        // field in existing worlds.
        Random r = new Random(seed * 0x9E3779B97F4A7C15L ^ key(rx, rz) * 0xC2B2AE3D27D4EB4FL ^ FIELD_MIX);
        if (r.nextDouble() >= FIELD_CHANCE) {
            return null;
        }
        // The offset 160 + nextInt(192) is 160 to 351 into the tile. With radius at most 150, the
        // circle spans 10 to 501, which keeps the field inside its tile.
        int cx = rx * REGION + 160 + r.nextInt(REGION - 320); // keep the lens in tile
        int cz = rz * REGION + 160 + r.nextInt(REGION - 320);
        double radius = 40 + r.nextDouble() * 110; // metres
        double depth = 150 + r.nextDouble() * 650; // metres
        double h = 5 + r.nextDouble() * 25; // metres of pay
        double phi = 0.10 + r.nextDouble() * 0.20;
        double sw = 0.60 + r.nextDouble() * 0.25;
        // Log-uniform between 20 and 500 mD, so each decade of permeability is equally likely.
        double kMd = Math.exp(Math.log(20) + (Math.log(500) - Math.log(20)) * r.nextDouble()); // millidarcies
        boolean light = r.nextDouble() < 0.6;
        // 8 to 13 kPa per metre: at 500 m, 4.0 to 6.5 MPa.
        double p0 = 10_000.0 * depth * (0.8 + r.nextDouble() * 0.5); // about 10 kPa per metre of depth, over- or under-pressured
        double rock = 3.0e7 + r.nextDouble() * 1.2e8; // Pa
        return of(key(rx, rz), cx, cz, radius, depth, h, phi, sw, kMd, light, p0, rock);
    }

    /** Builds a field from raw units. */
    public static Field of(long id, int cx, int cz, double radiusM, double depthM, double payM, double porosity,
                           double saturation, double permeabilityMd, boolean light, double pressurePa,
                           double rockStrengthPa) {
        // 9.869233e-16 converts millidarcies to m². Abandonment pressure is 15% of initial.
        Reservoir res = new Reservoir(Math.PI * radiusM * radiusM, payM, porosity, saturation,
                light ? 1.25 : 1.05, permeabilityMd * 9.869233e-16, light ? 0.003 : 0.1,
                pressurePa, 0.15 * pressurePa, light ? 0.35 : 0.12);
        return new Field(id, cx, cz, radiusM, depthM, res, light, rockStrengthPa);
    }
}
