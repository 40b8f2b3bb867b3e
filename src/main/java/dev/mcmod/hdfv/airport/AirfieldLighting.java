package dev.mcmod.hdfv.airport;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.light.FieldLamp;
import dev.mcmod.aerocore.api.light.LightSignal;
import dev.mcmod.aerocore.api.light.SectorColours;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Turns an airfield's runways and light fixtures into coloured lamps, grouped into the
 *  channels below. Colours follow the usual airfield conventions: white runway edges turning
 *  yellow near the end they face, a centreline going red and white toward the end, thresholds
 *  green outward and red inward, and PAPI units split between red and white at their setting. */
public final class AirfieldLighting {
    private AirfieldLighting() {}

    public static final int RUNWAY = 0;
    public static final int APPROACH = 1;
    public static final int PAPI = 2;
    public static final int TAXIWAY = 3;
    public static final int OBSTRUCTION = 4;
    public static final int BEACON = 5;
    public static final int CIRCUITS = 6;

    public static final int WHITE = 0xFFFFF4E0;
    public static final int YELLOW = 0xFFFFC020;
    public static final int GREEN = 0xFF30FF60;
    public static final int RED = 0xFFFF2010;
    public static final int BLUE = 0xFF3050FF;
    public static final int BEACON_GREEN = 0xFF40FF80;

    /** How far off a runway an edge lamp still counts as belonging to it. */
    public static final double EDGE_REACH_M = 6.0;

    public static final double THRESHOLD_REACH_M = 8.0;
    public static final double APPROACH_REACH_M = 900.0;
    public static final double APPROACH_WIDTH_M = 25.0;
    public static final double PAPI_REACH_M = 60.0;

    public static final double[] STEPS = {0.0, 0.01, 0.03, 0.1, 0.3, 1.0};

    /** Every light the field emits, given what is at each one. */
    public static List<FieldLamp> lamps(List<Runway> runways, List<Fixture> fixtures) {
        List<FieldLamp> out = new ArrayList<>();
        List<Fixture> papis = new ArrayList<>();
        List<Fixture> flashers = new ArrayList<>();
        for (Fixture f : fixtures) {
            switch (f.kind()) {
                case RUNWAY_EDGE -> edge(out, f, runways);
                case RUNWAY_CENTRE -> centre(out, f, runways);
                case THRESHOLD -> threshold(out, f, runways);
                case PAPI -> papis.add(f);
                case APPROACH -> approach(out, f, runways);
                case APPROACH_FLASHER -> flashers.add(f);
                case TAXI_EDGE -> out.add(FieldLamp.omni(at(f, 0.3), 50.0, BLUE, 3, 0.06));
                case TAXI_CENTRE ->
                        out.add(FieldLamp.omni(at(f, 0.05), 100.0, GREEN, TAXIWAY, 0.05));
                case OBSTRUCTION ->
                        out.add(FieldLamp.omni(at(f, 0.6), 32.0, RED, OBSTRUCTION, 0.08));
                case BEACON -> out.add(
                        FieldLamp.beam(at(f, 0.9), Vec3d.X, 360, 20, 5, 20000, WHITE, BEACON, 0.25)
                                .with(LightSignal.alternate(
                                        2.0, 0.3, new int[] {WHITE, BEACON_GREEN})));
            }
        }
        // PAPI units and flashers wait until every fixture is seen, because both work on whole
        // groups: PAPI units are gathered into rows and flashers are numbered along their
        // approach.
        papi(out, papis, runways);
        flashers(out, flashers, runways);
        return out;
    }

    /** A fixture's lamp, centred in its block at the given height above it. */
    private static Vec3d at(Fixture f, double height) {
        // Fixture coordinates are block corners; the half-block offset puts the lamp in the middle
        // of its block.
        return new Vec3d(f.x() + 0.5, f.y() + height, f.z() + 0.5);
    }

    /** The nearest of the given runways the point lies over. */
    private static Runway near(List<Runway> runways, double x, double z, double reach) {
        // Null when no runway is within reach. Only a strictly smaller offset replaces the best,
        // so on a tie the runway listed first keeps it.
        Runway best = null;
        double bestOff = Double.MAX_VALUE;
        for (Runway r : runways) {
            if (!r.over(x, z, reach)) continue;
            double off = Math.abs(r.offset(x, z));
            if (off < bestOff) {
                best = r;
                bestOff = off;
            }
        }
        return best;
    }

    /** Inside this distance from an end, its lamps say caution. */
    private static double caution(Runway r) {
        // Capped at 600 m; below 1800 m it is a third of the length, so a 1200 m runway gives 400
        // m.
        return Math.min(600.0, r.lengthM() / 3.0);
    }

    private static void edge(List<FieldLamp> out, Fixture f, List<Runway> runways) {
        Vec3d p = at(f, 0.35);
        Runway r = near(runways, p.x(), p.z(), EDGE_REACH_M);
        if (r == null) {
            // No runway nearby: a plain white glow.
            out.add(FieldLamp.omni(p, 10000.0, WHITE, 0, 0.07));
            return;
        }
        // The two half-space beams together cover every direction, and each takes its colour from
        // its own end's distance.
        for (Runway.End toward : Runway.End.values()) {
            boolean yellow = r.alongFrom(toward, p.x(), p.z()) < caution(r);
            // One half-space beam toward each end, yellow when that end is close.
            out.add(FieldLamp.beam(
                    p,
                    r.direction(toward),
                    180,
                    180,
                    0,
                    10000.0,
                    yellow ? YELLOW : WHITE,
                    0,
                    0.07));
        }
    }

    private static void centre(List<FieldLamp> out, Fixture f, List<Runway> runways) {
        Vec3d p = at(f, 0.03);
        Runway r = near(runways, p.x(), p.z(), 0.0);
        if (r == null) {
            out.add(FieldLamp.omni(p, 5000.0, WHITE, 0, 0.05));
            return;
        }
        for (Runway.End toward : Runway.End.values()) {
            double left = r.alongFrom(toward, p.x(), p.z());
            // Red for the last 300 m, red and white alternating to 900 m, white beyond.
            int colour;
            // Stripes are 15 m: a lamp 310 m from the end is in stripe 20 and shows red, one at
            // 320 m is in stripe 21 and shows white.
            if (left < 300) colour = RED;
            else if (left < 900) colour = (((int) Math.floor(left / 15.0)) % 2 == 0) ? RED : WHITE;
            else colour = WHITE;
            out.add(FieldLamp.beam(p, r.direction(toward), 180, 180, 0, 5000.0, colour, 0, 0.05));
        }
    }

    private static void threshold(List<FieldLamp> out, Fixture f, List<Runway> runways) {
        Vec3d p = at(f, 0.35);
        // The first runway end in reach wins and the method returns, so a lamp near two thresholds
        // lights for only one. In reach means within 8 m along and within half the width plus 8 m
        // across.
        for (Runway r : runways) {
            for (Runway.End end : Runway.End.values()) {
                double along = r.alongFrom(end, p.x(), p.z());
                if (Math.abs(along) > THRESHOLD_REACH_M) continue;
                if (Math.abs(r.offset(p.x(), p.z())) > r.widthM() / 2.0 + THRESHOLD_REACH_M)
                    continue;
                // Green out over the approach, red back over the overrun.
                Vec3d in = r.direction(end);
                out.add(FieldLamp.beam(p, in.scale(-1), 180, 180, 0, 10000.0, GREEN, 0, 0.08));
                out.add(FieldLamp.beam(p, in, 180, 180, 0, 2500.0, RED, 0, 0.08));
                return;
            }
        }
        // Not at a threshold at all: give it something to show rather than nothing.
        out.add(FieldLamp.omni(p, 10000.0, GREEN, 0, 0.08));
    }

    private static void approach(List<FieldLamp> out, Fixture f, List<Runway> runways) {
        Vec3d p = at(f, 0.8);
        Runway.Use u = approachOf(runways, p);
        Vec3d axis = (u == null) ? Vec3d.X : u.direction().scale(-1);
        out.add(FieldLamp
                .beam(
                        p,
                        axis,
                        // With no runway to face, it lights all round.
                        (u == null) ? 360 : 30.0,
                        14.0,
                        4.0,
                        20000.0,
                        WHITE,
                        APPROACH,
                        0.12));
    }

    /** The runway end whose approach the point sits in, if any. Outside every fan there is no
     *  approach to light. */
    static Runway.Use approachOf(List<Runway> runways, Vec3d p) {
        // The fan is a band out to 900 m before the end and 25 m either side of the centreline.
        // Where fans overlap, the point goes to the end it is most nearly in line with; a tie
        // keeps the first found.
        Runway.Use best = null;
        double bestOff = Double.MAX_VALUE;
        for (Runway r : runways) {
            for (Runway.End end : Runway.End.values()) {
                double along = r.alongFrom(end, p.x(), p.z());
                double off = Math.abs(r.offset(p.x(), p.z()));
                if (along > 0.0) continue; // inside the strip or past the end
                if (along < -APPROACH_REACH_M) continue;
                if (off > APPROACH_WIDTH_M) continue;
                if (off < bestOff) {
                    best = new Runway.Use(r, end);
                    bestOff = off;
                }
            }
        }
        return best;
    }

    /** Sequenced flashers: those on one runway end's approach fire in turn, in their order
     *  along it. A flasher outside every approach just flashes on its own. */
    private static void flashers(List<FieldLamp> out, List<Fixture> flashers, List<Runway> runways) {
        // Insertion order keeps the groups, and so the output, in the order their first flasher
        // was listed.
        Map<Runway.Use, List<Vec3d>> byEnd = new LinkedHashMap<>();
        for (Fixture f : flashers) {
            Vec3d p = at(f, 0.8);
            Runway.Use u = approachOf(runways, p);
            if (u == null) {
                out.add(FieldLamp.omni(p, 20000, WHITE, APPROACH, 0.12)
                        .with(LightSignal.flash(1.0, 0.025, 0.0)));
            } else {
                byEnd.computeIfAbsent(u, k -> new ArrayList<>()).add(p);
            }
        }
        for (var e : byEnd.entrySet()) {
            Runway.Use u = e.getKey();
            List<Vec3d> list = new ArrayList<>(e.getValue());
            // Firing order follows the position along the approach.
            list.sort(Comparator.comparingDouble(p -> u.along(p.x(), p.z())));
            for (int i = 0; i < list.size(); i++) {
                out.add(FieldLamp.beam(list.get(i), u.direction().scale(-1), 30.0, 14.0, 4.0,
                                20000, WHITE, APPROACH, 0.12)
                        .with(LightSignal.sequence(0.5, i, list.size())));
            }
        }
    }

    // ---------------------------------------------------------------- PAPI

    /** Each unit's setting in degrees, steepest first. */
    public static double[] papiSettingsDeg(int n) {
        // Settings run evenly from 3.5° down to 2.5°: four units give 3.5, 3.17, 2.83 and 2.5, and
        // three give 3.5, 3.0 and 2.5. Two units sit at 3.25 and 2.75, a lone unit at 3.0, and
        // zero units give an empty array.
        if (n == 4) return new double[] {3.5, 3.5 - 1.0 / 3.0, 3.5 - 2.0 / 3.0, 2.5};
        if (n == 2) return new double[] {3.25, 2.75};
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            out[i] = (n == 1) ? 3.0 : 3.5 - i / (n - 1.0);
        }
        return out;
    }

    private static void papi(List<FieldLamp> out, List<Fixture> units, List<Runway> runways) {
        // A unit joins the first row holding a unit within twelve blocks (Manhattan) of it,
        // otherwise it starts a new row.
        List<List<Fixture>> rows = new ArrayList<>();
        for (Fixture f : units) {
            List<Fixture> row = null;
            for (List<Fixture> r : rows) {
                for (Fixture g : r) {
                    // Grouping is greedy and rows are never merged, so a unit that could bridge
                    // two rows joins only the first, and the result depends on the order units are
                    // listed.
                    if (Math.abs(g.x() - f.x()) + Math.abs(g.z() - f.z()) <= 12) {
                        row = r;
                        break;
                    }
                }
                if (row != null) break;
            }
            if (row == null) {
                row = new ArrayList<>();
                rows.add(row);
            }
            row.add(f);
        }
        for (List<Fixture> row : rows) {
            Vec3d first = at(row.get(0), 0.6);
            // The whole row aims at the runway and end found for its first unit.
            Runway r = near(runways, first.x(), first.z(), PAPI_REACH_M);
            if (r == null) {
                // No runway to aim at: each unit glows red on its own.
                for (Fixture f : row) {
                    out.add(FieldLamp.omni(at(f, 0.6), 15000, RED, PAPI, 0.10));
                }
                continue;
            }
            Runway.End end = r.nearerEnd(first.x(), first.z());
            List<Fixture> ordered = new ArrayList<>(row);
            // Inboard first: the unit nearest the runway gets the steepest setting.
            ordered.sort(
                    Comparator.comparingDouble(f -> Math.abs(r.offset(f.x() + 0.5, f.z() + 0.5))));
            double[] settings = papiSettingsDeg(ordered.size());
            for (int i = 0; i < ordered.size(); i++) {
                // The red to white change is spread over 0.05°, and both angles are passed as
                // radians.
                out.add(FieldLamp.beam(
                                at(ordered.get(i), 0.6),
                                r.direction(end).scale(-1),
                                20.0,
                                12.0,
                                3.0,
                                15000,
                                WHITE,
                                PAPI,
                                0.10)
                        .with(SectorColours.papi(
                                Math.toRadians(settings[i]), Math.toRadians(0.05), RED, WHITE)));
            }
        }
    }
}
