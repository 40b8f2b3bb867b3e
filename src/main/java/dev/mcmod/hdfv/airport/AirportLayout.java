package dev.mcmod.hdfv.airport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Everything one {@link AirportPlanner.Plan} lays on the ground, as geometry.
 *
 * <p>Everything is along-track/cross-track internally and converted to X/Z at the
 * edges. The rectangles may overlap; {@link #ground} takes the first one that matches,
 * so the paved parts come before the turf around them.
 */
public final class AirportLayout {
    /** Half-width of each approach area, either side of the centreline. */
    public static final int APPROACH_HALF = 10;
    /** How far out the grade eases from the airport's level to the natural ground. */
    public static final int SLOPE_M = 32;

    private AirportLayout() {}

    /** What lies at one column. */
    public enum Ground {
        NONE,
        TURF,
        RUNWAY,
        TAXIWAY,
        APRON,
        HANGAR,
        TOWER
    }

    /** A rectangle in X/Z, inclusive on every side. */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /** Whether the inclusive rectangle given touches this one. */
        public boolean meets(int minX, int minZ, int maxX, int maxZ) {
            return maxX >= this.minX && minX <= this.maxX && maxZ >= this.minZ && minZ <= this.maxZ;
        }
    }

    /**
     * One rectangle, along-track {@code [a0,a1)} by cross-track {@code [c0,c1)}.
     */
    record Rect(int a0, int a1, int c0, int c1, Ground ground) {
        boolean contains(int a, int c) {
            return a >= a0 && a < a1 && c >= c0 && c < c1;
        }

        /** How far outside this rectangle {@code (a, c)} is. Zero inside. */
        double distance(int a, int c) {
            // a1 - 1 and c1 - 1 turn the exclusive ends inclusive. For a0 = 10 and a1 = 20, a = 25
            // is 6 out.
            double da = Math.max(Math.max(a0 - a, a - (a1 - 1)), 0);
            double dc = Math.max(Math.max(c0 - c, c - (c1 - 1)), 0);
            // The distance is Euclidean, so the grade rounds off at the rectangles' corners
            // instead of squaring them.
            return Math.hypot(da, dc);
        }

        Rect grown(int by) {
            return new Rect(a0 - by, a1 + by, c0 - by, c1 + by, ground);
        }

        Rect withGround(Ground g) {
            return new Rect(a0, a1, c0, c1, g);
        }
    }

    public enum ThingKind {
        WINDSOCK,
        HOLD_SIGN,
        BATTERY,
        BED,
        VILLAGER,
        FLOODLIGHT,
        STAIR,
        COLUMN,
        GRATING,
        LAMP,
        DUCT,
        FLOOR
    }

    /**
     * One thing to stand in the world. {@code facing} is 0=south, 1=west, 2=north,
     * 3=east.
     */
    public record Thing(ThingKind kind, int x, int y, int z, int facing) {}

    /** Where the tower stands and how high, in world coordinates. */
    public record TowerSite(int x, int y, int z, int facing, int courses) {}

    /**
     * Where the hangar stands and how tall, in world coordinates, with the direction its
     * door faces.
     */
    public record HangarSite(int minX, int minZ, int maxX, int maxZ, int height, int doorDx, int doorDz) {}

    private static int centreCross(AirportPlanner.Plan p) {
        return p.cross() + p.tier().spec.widthM() / 2;
    }

    /**
     * Along-track / cross-track to world. An {@code X} axis is a strip running west-east:
     * along-track is X and cross-track is Z.
     */
    private static int x(AirportPlanner.Plan p, int a, int c) {
        return p.axis() == Runway.Axis.X ? a : c;
    }

    private static int z(AirportPlanner.Plan p, int a, int c) {
        return p.axis() == Runway.Axis.X ? c : a;
    }

    private static int along(AirportPlanner.Plan p, int x, int z) {
        return p.axis() == Runway.Axis.X ? x : z;
    }

    private static int across(AirportPlanner.Plan p, int x, int z) {
        return p.axis() == Runway.Axis.X ? z : x;
    }

    /**
     * A rectangle {@code depth} deep starting at cross-track {@code c} and running away
     * from the runway on {@code side}.
     */
    private static Rect span(int a0, int a1, int c, int side, int depth, Ground g) {
        // Either way, c is the cell nearest the runway. On the negative side c = -5 and depth 3
        // give [-7, -4), so the rectangle ends at c inclusive.
        return side > 0 ? new Rect(a0, a1, c, c + depth, g) : new Rect(a0, a1, c - depth + 1, c + 1, g);
    }

    /** The parts of one airport, computed once per plan. */
    record Parts(
            Rect runway, Rect taxi, List<Rect> links, Rect apron, Rect hangar, Rect tower, List<Rect> approaches,
            List<Rect> all) {}

    /** Least-recently-used cache of the last 16 plans' parts. */
    private static final Map<AirportPlanner.Plan, Parts> PARTS =
            Collections.synchronizedMap(new LinkedHashMap<AirportPlanner.Plan, Parts>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<AirportPlanner.Plan, Parts> e) {
                    return size() > 16;
                }
            });

    static Parts parts(AirportPlanner.Plan p) {
        // build runs inside computeIfAbsent while the synchronized map holds its lock, so build
        // must not call parts or touch PARTS itself. Equal plans share one cached Parts.
        return PARTS.computeIfAbsent(p, AirportLayout::build);
    }

    /** Every rectangle, in the order {@link #ground} matches them. */
    static List<Rect> rects(AirportPlanner.Plan p) {
        return parts(p).all();
    }

    /** The apron's cross-track centre. */
    public static int apronAcross(AirportPlanner.Plan p) {
        Rect a = parts(p).apron();
        return (a.c0() + a.c1()) / 2;
    }

    /** The apron's along-track centre. */
    public static int apronAlong(AirportPlanner.Plan p) {
        Rect a = parts(p).apron();
        return (a.a0() + a.a1()) / 2;
    }

    /** The taxiway's cross-track centre, or {@code null} where there is none. */
    public static Integer taxiwayAcross(AirportPlanner.Plan p) {
        Rect t = parts(p).taxi();
        return t == null ? null : (t.c0() + t.c1()) / 2;
    }

    private static Parts build(AirportPlanner.Plan p) {
        AirportTier.Spec t = p.tier().spec;
        int w = t.widthM();
        int s = p.start();
        int e = p.start() + p.lengthM();
        int c0 = p.cross();
        int c1 = p.cross() + w;
        int cc = centreCross(p);
        int side = p.side();
        int mid = s + p.lengthM() / 2;

        List<Rect> all = new ArrayList<>();
        List<Rect> links = new ArrayList<>();

        Rect runway = new Rect(s, e, c0, c1, Ground.RUNWAY);
        all.add(runway);

        // The taxiway and the links joining it to the runway. Without a taxiway there is
        // one link at the runway's middle, straight onto the apron.
        int linkFrom = side > 0 ? c1 : c0 - 1;
        Rect taxi = null;
        int apronC;
        if (t.taxiway()) {
            // Subtracting half the width and then adding the full width keeps odd widths exact. A
            // width of 5 at 40 gives [38, 43).
            int taxiC = cc + side * t.taxiOffset();
            taxi = new Rect(
                    s + t.taxiInset(),
                    e - t.taxiInset(),
                    taxiC - t.taxiWidth() / 2,
                    taxiC - t.taxiWidth() / 2 + t.taxiWidth(),
                    Ground.TAXIWAY);
            all.add(taxi);
            int linkTo = side > 0 ? taxi.c0() : taxi.c1() - 1;
            // Any links value other than 3 gives two links, one near each end.
            int[] at = t.links() == 3
                    ? new int[] {s + t.linkInset(), s + p.lengthM() / 2, e - t.linkInset()}
                    : new int[] {s + t.linkInset(), e - t.linkInset()};
            for (int a : at) {
                int lo = Math.min(linkFrom, linkTo);
                int hi = Math.max(linkFrom, linkTo);
                links.add(new Rect(a - t.linkWidth() / 2, a - t.linkWidth() / 2 + t.linkWidth(), lo, hi + 1, Ground.TAXIWAY));
            }
            // This is the first cell past the taxiway's far edge.
            apronC = side > 0 ? taxi.c1() : taxi.c0() - 1;
        } else {
            // The link stops one cell short of apronC, where the apron starts. With side +1,
            // linkFrom 20 and gap 12, the apron starts at 32 and the link covers 20..31.
            apronC = linkFrom + side * t.apronGap();
            int lo = Math.min(linkFrom, apronC - side);
            int hi = Math.max(linkFrom, apronC - side);
            links.add(new Rect(mid - t.linkWidth() / 2, mid - t.linkWidth() / 2 + t.linkWidth(), lo, hi + 1, Ground.TAXIWAY));
        }
        all.addAll(links);

        // The apron, centred on the runway's middle, beyond the taxiway or the link.
        Rect apron = span(mid - t.apronLong() / 2, mid + t.apronLong() / 2, apronC, side, t.apronDeep(), Ground.APRON);
        all.add(apron);

        // The hangar, beyond the apron.
        int beyond = side > 0 ? apron.c1() : apron.c0() - 1;
        Rect hangar = span(mid + t.hangarAt(), mid + t.hangarAt() + t.hangarLong(), beyond, side, t.hangarDeep(), Ground.HANGAR);
        all.add(hangar);

        // The tower: a nine-wide slab beyond the apron, where the tier has one.
        Rect tower = t.tower() ? span(mid + t.towerAt(), mid + t.towerAt() + 9, beyond, side, 9, Ground.TOWER) : null;
        if (tower != null) all.add(tower);

        // The grass strip around the runway.
        all.add(new Rect(s - t.stripEnd(), e + t.stripEnd(), cc - w / 2 - t.stripSide(), cc + w / 2 + t.stripSide() + 1, Ground.TURF));

        // A six-wide turf margin around the taxiway, apron, hangar and tower.
        if (taxi != null) all.add(taxi.grown(6).withGround(Ground.TURF));
        all.add(apron.grown(6).withGround(Ground.TURF));
        // The margin starts at beyond and runs only past the far edge. On the apron side the
        // apron's own margin already covers the gap.
        all.add(span(
                mid + t.hangarAt() - 6, mid + t.hangarAt() + t.hangarLong() + 6, beyond, side, t.hangarDeep() + 6, Ground.TURF));
        if (tower != null) all.add(span(
                mid + t.towerAt() - 6, mid + t.towerAt() + 7 + 8, beyond, side, 7 + 8, Ground.TURF));

        // The approach beyond each threshold, APPROACH_HALF either side of the centreline.
        List<Rect> approaches = new ArrayList<>();
        if (t.approach() > 0) {
            approaches.add(new Rect(s - t.approach(), s, cc - APPROACH_HALF, cc + APPROACH_HALF + 1, Ground.TURF));
            approaches.add(new Rect(e, e + t.approach(), cc - APPROACH_HALF, cc + APPROACH_HALF + 1, Ground.TURF));
        }
        all.addAll(approaches);

        return new Parts(
                runway, taxi, List.copyOf(links), apron, hangar, tower, List.copyOf(approaches), List.copyOf(all));
    }

    /** Every column the airport levels, as its inclusive X/Z extent. */
    public static Bounds levelled(AirportPlanner.Plan p) {
        // The runway is always in the list, so the sentinels are always replaced.
        int a0 = Integer.MAX_VALUE;
        int a1 = Integer.MIN_VALUE;
        int c0 = Integer.MAX_VALUE;
        int c1 = Integer.MIN_VALUE;
        for (Rect r : rects(p)) {
            a0 = Math.min(a0, r.a0());
            a1 = Math.max(a1, r.a1() - 1);
            c0 = Math.min(c0, r.c0());
            c1 = Math.max(c1, r.c1() - 1);
        }
        // On a Z strip, along-track is Z, so the pairs swap.
        return p.axis() == Runway.Axis.X ? new Bounds(a0, c0, a1, c1) : new Bounds(c0, a0, c1, a1);
    }

    /** The levelled extent plus one full grade slope on every side. */
    public static Bounds footprint(AirportPlanner.Plan p) {
        Bounds b = levelled(p);
        return new Bounds(b.minX() - SLOPE_M,
                b.minZ() - SLOPE_M,
                b.maxX() + SLOPE_M,
                b.maxZ() + SLOPE_M);
    }

    public static boolean levelledAt(AirportPlanner.Plan p, int x, int z) {
        return ground(p, x, z) != Ground.NONE;
    }

    /**
     * Whether the column lies in an approach area and in no other rectangle.
     * {@link #ground} cannot answer this, since approaches and other turf share a kind.
     */
    public static boolean approachOnly(AirportPlanner.Plan p, int x, int z) {
        int a = along(p, x, z);
        int c = across(p, x, z);
        Parts parts = parts(p);
        for (Rect r : parts.all()) {
            // Approaches are skipped by record equality, not identity.
            if (parts.approaches().contains(r)) continue;
            if (r.contains(a, c)) return false;
        }
        for (Rect r : parts.approaches()) {
            if (r.contains(a, c)) return true;
        }
        return false;
    }

    /** What lies at one column. The first matching rectangle wins. */
    public static Ground ground(AirportPlanner.Plan p, int x, int z) {
        int a = along(p, x, z);
        int c = across(p, x, z);
        for (Rect r : rects(p)) {
            if (r.contains(a, c)) return r.ground();
        }
        return Ground.NONE;
    }

    /** Distance to the nearest levelled rectangle, 0 when inside one. */
    public static double distanceToLevelled(AirportPlanner.Plan p, int x, int z) {
        int a = along(p, x, z);
        int c = across(p, x, z);
        double d = Double.MAX_VALUE;
        for (Rect r : rects(p)) d = Math.min(d, r.distance(a, c));
        return d;
    }

    /**
     * Where one column should stand once graded: the airport's surface inside the
     * levelled rectangles, {@code naturalY} from {@link #SLOPE_M} out, and a smoothstep
     * between the two.
     */
    public static int gradedY(AirportPlanner.Plan p, int x, int z, int naturalY) {
        double d = distanceToLevelled(p, x, z);
        // Zero means inside a rectangle. Approaches count, so they are flattened to the surface
        // too.
        if (d <= 0) return p.surfaceY();
        if (d >= SLOPE_M) return naturalY;
        double t = d / SLOPE_M;
        // This is smoothstep, 3t² - 2t³. With d = 8, t = 0.25 and s = 0.15625. A surface of 64 and
        // natural ground of 80 give 66.5, which rounds to 67.
        double s = t * t * (3 - 2 * t);
        return (int) Math.round(p.surfaceY() + (naturalY - p.surfaceY()) * s);
    }

    // --- the paint ------------------------------------------------------------------

    private static final Map<AirportPlanner.Plan, Map<Long, RunwayMarkings.Mark>> MARKS =
            Collections.synchronizedMap(new LinkedHashMap<AirportPlanner.Plan, Map<Long, RunwayMarkings.Mark>>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<AirportPlanner.Plan, Map<Long, RunwayMarkings.Mark>> e) {
                    return size() > 8;
                }
            });

    /**
     * The whole airport's paint: {@link RunwayMarkings} on the runway plus the yellow
     * taxiway lines and hold-short bars.
     */
    public static Map<Long, RunwayMarkings.Mark> marks(AirportPlanner.Plan p) {
        return MARKS.computeIfAbsent(p, AirportLayout::paint);
    }

    private static Map<Long, RunwayMarkings.Mark> paint(AirportPlanner.Plan p) {
        // The runway's marks go in first. add() never overwrites non-yellow paint, so runway paint
        // wins wherever taxiway yellow would cross it.
        Map<Long, RunwayMarkings.Mark> out = new HashMap<>(RunwayMarkings.of(p.runway()));
        Parts parts = parts(p);

        // The taxiway centreline.
        Rect taxi = parts.taxi();
        if (taxi != null) {
            int taxiCentre = (taxi.c0() + taxi.c1()) / 2;
            for (int a = taxi.a0(); a < taxi.a1(); a++) yellow(out, p, a, taxiCentre, true);
        }

        int cc = centreCross(p);
        int side = p.side();
        // Each link's centreline and its hold-short bar.
        for (Rect link : parts.links()) {
            int mid = (link.a0() + link.a1()) / 2;
            for (int c = Math.min(link.c0(), link.c1()); c < link.c1(); c++) yellowAcross(out, p, mid, c);
            // Two solid lines on the runway side, then two dashed.
            int hold = cc + side * p.tier().spec.holdM();
            for (int a = link.a0(); a < link.a1(); a++) {
                yellow(out, p, a, hold, true);
                yellow(out, p, a, hold + side, true);
                // floorMod keeps the two-on, one-off dash pattern unbroken across negative
                // coordinates.
                if (Math.floorMod(a, 3) != 2) {
                    yellow(out, p, a, hold + 2 * side, true);
                    yellow(out, p, a, hold + 3 * side, true);
                }
            }
        }
        return Map.copyOf(out);
    }

    private static void yellow(
            Map<Long, RunwayMarkings.Mark> out, AirportPlanner.Plan p, int a, int c, boolean along) {
        int x = x(p, a, c);
        int z = z(p, a, c);
        // Along-track lines take 3 on an X strip and 5 on a Z strip, and yellowAcross swaps them.
        // The mask therefore follows the world direction of the line, not the strip's.
        int mask = p.axis() == Runway.Axis.X ? 3 : 5;
        add(out, x, z, mask);
    }

    private static void yellowAcross(
            Map<Long, RunwayMarkings.Mark> out, AirportPlanner.Plan p, int a, int c) {
        int x = x(p, a, c);
        int z = z(p, a, c);
        add(out, x, z, p.axis() == Runway.Axis.X ? 5 : 3);
    }

    /**
     * Paints yellow at one column, or-ing its mask into yellow already there. Paint of
     * any other colour is left as it is.
     */
    private static void add(Map<Long, RunwayMarkings.Mark> out, int x, int z, int mask) {
        long k = RunwayMarkings.key(x, z);
        RunwayMarkings.Mark old = out.get(k);
        if (old != null && old.paint() != RunwayMarkings.Paint.YELLOW) return;
        out.put(
                k,
                new RunwayMarkings.Mark(
                        RunwayMarkings.Paint.YELLOW, (old == null ? 0 : old.mask()) | mask, 0, 0));
    }

    // --- the lights -----------------------------------------------------------------

    /** The airport's lights; none where the tier is unlit. */
    public static List<Fixture> fixtures(AirportPlanner.Plan p) {
        List<Fixture> out = new ArrayList<>();
        AirportTier.Spec t = p.tier().spec;
        if (!t.lit()) return out;

        int s = p.start();
        int e = p.start() + p.lengthM();
        int c0 = p.cross();
        int c1 = p.cross() + t.widthM();
        int cc = centreCross(p);
        int y = p.surfaceY();

        // Edge lights both sides every 60.
        for (int a = s + 30; a < e - 20; a += 60) {
            out.add(fixture(p, Fixture.Kind.RUNWAY_EDGE, a, c0 - 1, y));
            out.add(fixture(p, Fixture.Kind.RUNWAY_EDGE, a, c1, y));
        }
        if (t.centreLights()) {
            for (int a = s + 7; a < e - 7; a += 15) {
                out.add(fixture(p, Fixture.Kind.RUNWAY_CENTRE, a, cc, y));
            }
        }
        // Threshold bars just beyond both ends.
        for (int c = c0; c < c1; c += 3) {
            out.add(fixture(p, Fixture.Kind.THRESHOLD, s - 1, c, y));
            out.add(fixture(p, Fixture.Kind.THRESHOLD, e, c, y));
        }
        // PAPI units at each end, on opposite sides of the runway.
        int papiAt = Math.min(t.papiMaxM(), p.lengthM() / 3);
        // The two sets go on opposite sides of the strip. Each therefore sits on the same hand
        // relative to the direction of a landing toward it.
        int leftLow = p.axis() == Runway.Axis.X ? -1 : 1;
        for (int u = 0; u < t.papiUnits(); u++) {
            // The units march outward from the runway edge, 15, 24, 33 and so on.
            int off = 15 + 9 * u;
            out.add(fixture(
                    p, Fixture.Kind.PAPI, s + papiAt, leftLow > 0 ? c1 - 1 + off : c0 - off, y));
            out.add(fixture(
                    p, Fixture.Kind.PAPI, e - 1 - papiAt, leftLow > 0 ? c0 - off : c1 - 1 + off, y));
        }
        // Approach lights: a row of five every 30 out to the approach's length, the
        // centre one flashing from 90 out.
        for (int d = 30; d <= t.approach(); d += 30) {
            for (int k = -2; k <= 2; k++) {
                boolean flasher = (k == 0) && (d >= 90);
                Fixture.Kind kind = flasher ? Fixture.Kind.APPROACH_FLASHER : Fixture.Kind.APPROACH;
                out.add(fixture(p, kind, s - d, cc + 3 * k, y));
                // e - 1 is the last runway cell, so e - 1 + d mirrors s - d at the far end.
                out.add(fixture(p, kind, e - 1 + d, cc + 3 * k, y));
            }
        }
        // Taxi edge lights along the taxiway and across each link.
        Parts parts = parts(p);
        List<Rect> taxiways = new ArrayList<>();
        if (parts.taxi() != null) taxiways.add(parts.taxi());
        taxiways.addAll(parts.links());
        for (Rect r : taxiways) {
            // Identity comparison is used here. When there is no taxiway, taxi() is null and every
            // rectangle is a link.
            boolean alongTaxi = r == parts.taxi();
            if (alongTaxi) {
                for (int a = r.a0(); a < r.a1(); a += 30) {
                    out.add(fixture(p, Fixture.Kind.TAXI_EDGE, a, r.c0() - 1, y));
                    out.add(fixture(p, Fixture.Kind.TAXI_EDGE, a, r.c1(), y));
                }
            } else {
                for (int c = r.c0(); c < r.c1(); c += 15) {
                    out.add(fixture(p, Fixture.Kind.TAXI_EDGE, r.a0() - 1, c, y));
                    out.add(fixture(p, Fixture.Kind.TAXI_EDGE, r.a1(), c, y));
                }
            }
        }
        // The beacon and the four obstruction lights, on the hangar's roof.
        HangarSite h = hangar(p);
        int roof = y + h.height();
        out.add(new Fixture(Fixture.Kind.BEACON, (h.minX() + h.maxX()) / 2, roof + 1, (h.minZ() + h.maxZ()) / 2));
        for (int[] corner : new int[][] {{h.minX(), h.minZ()}, {h.maxX(), h.minZ()}, {h.minX(), h.maxZ()}, {h.maxX(), h.maxZ()}}) {
            out.add(new Fixture(Fixture.Kind.OBSTRUCTION, corner[0], roof + 1, corner[1]));
        }
        return out;
    }

    private static Fixture fixture(AirportPlanner.Plan p, Fixture.Kind kind, int a, int c, int y) {
        return new Fixture(kind, x(p, a, c), y, z(p, a, c));
    }

    /**
     * The hangar's site, read back from its rectangle. The door faces the runway.
     */
    public static HangarSite hangar(AirportPlanner.Plan p) {
        Rect r = parts(p).hangar();
        // Both corners are mapped and then ordered, because which world corner is smaller depends
        // on the axis.
        int x0 = Math.min(x(p, r.a0(), r.c0()), x(p, r.a1() - 1, r.c1() - 1));
        int x1 = Math.max(x(p, r.a0(), r.c0()), x(p, r.a1() - 1, r.c1() - 1));
        int z0 = Math.min(z(p, r.a0(), r.c0()), z(p, r.a1() - 1, r.c1() - 1));
        int z1 = Math.max(z(p, r.a0(), r.c0()), z(p, r.a1() - 1, r.c1() - 1));
        // The hangar lies toward +side across the strip, so the door faces -side, back toward the
        // runway.
        int dx = p.axis() == Runway.Axis.X ? 0 : -p.side();
        int dz = p.axis() == Runway.Axis.X ? -p.side() : 0;
        return new HangarSite(x0, z0, x1, z1, p.tier().spec.hangarHigh(), dx, dz);
    }

    /** The tower's site, read back from its rectangle, or {@code null} where there is none. */
    public static TowerSite tower(AirportPlanner.Plan p) {
        Rect r = parts(p).tower();
        if (r == null) return null;
        // Mid-length, one cell in from the rectangle's runway side, facing the runway.
        int a = (r.a0() + r.a1()) / 2;
        // With side > 0 the runway side is c0. With side < 0 it is c1 - 1, and one in from that is
        // c1 - 2.
        int c = p.side() > 0 ? r.c0() + 1 : r.c1() - 2;
        // On an X strip, cross-track is Z, so a tower at +Z faces north (2). On a Z strip, a tower
        // at +X faces west (1).
        int facing = p.axis() == Runway.Axis.X ? (p.side() > 0 ? 2 : 0) : (p.side() > 0 ? 1 : 3);
        return new TowerSite(x(p, a, c), p.surfaceY(), z(p, a, c), facing, p.towerCourses());
    }

    /** The things to stand on the airport: windsocks, hold signs, the tower's insides and floodlights. */
    public static List<Thing> things(AirportPlanner.Plan p) {
        List<Thing> out = new ArrayList<>();
        AirportTier.Spec spec = p.tier().spec;
        int s = p.start();
        int e = p.start() + p.lengthM();
        int cc = centreCross(p);
        int y = p.surfaceY();
        int side = p.side();

        // Windsocks on the side of the runway away from the apron, near its ends.
        int sockC = cc - side * (spec.widthM() / 2 + spec.stripSide() * 3 / 5);
        // It stands 60 in, or a sixth of the length on short runways. e - 61 mirrors this, since e
        // is exclusive.
        int sockA = s + Math.min(60, p.lengthM() / 6);
        out.add(new Thing(ThingKind.WINDSOCK, x(p, sockA, sockC), y, z(p, sockA, sockC), 0));
        if (spec.windsocks() > 1) {
            out.add(new Thing(ThingKind.WINDSOCK, x(p, e - 61, sockC), y, z(p, e - 61, sockC), 0));
        }

        Parts parts = parts(p);
        int facingToRunway = p.axis() == Runway.Axis.X ? (side > 0 ? 2 : 0) : (side > 0 ? 1 : 3);
        if (spec.holdSigns()) {
            // Beside each link, just short of the hold line.
            for (Rect link : parts.links()) {
                // The sign stands three cells on the runway side of the hold line and two cells
                // ahead of the link's leading edge.
                int signC = cc + side * (spec.holdM() - 3);
                out.add(new Thing(
                        ThingKind.HOLD_SIGN,
                        x(p, link.a0() - 2, signC),
                        y,
                        z(p, link.a0() - 2, signC),
                        facingToRunway));
            }
        }

        TowerSite t = tower(p);
        if (t != null) out.addAll(towerInside(t, spec.batteries()));

        // Floodlights at the apron's outer corners.
        Rect apron = parts.apron();
        // This is the apron's outermost cell, away from the runway.
        int outer = side > 0 ? apron.c1() - 1 : apron.c0();
        if (spec.floodlights() > 0) {
            out.add(new Thing(ThingKind.FLOODLIGHT, x(p, apron.a0(), outer), y, z(p, apron.a0(), outer), facingToRunway));
        }
        if (spec.floodlights() > 1) {
            out.add(new Thing(ThingKind.FLOODLIGHT, x(p, apron.a1() - 1, outer), y, z(p, apron.a1() - 1, outer), facingToRunway));
        }
        return out;
    }

    /** The stair's cells around the tower's core, as {row, col}, in climbing order. */
    public static final int[][] STAIR_RING = {
        {2, -1},
        {2, 0},
        {2, 1},
        {3, 1},
        {4, 1},
        {4, 0},
        {4, -1},
        {3, -1},
    };
    /** The ring cell the stair's top step lands on. */
    public static final int TOP_CELL = 5;
    /** The column the stair climbs around, as {row, col}. */
    public static final int[] COLUMN = {3, 0};
    /** Ring cells covered with grating at the top of the stair. */
    public static final int[] HATCH_COVER = {0, 1, 6, 7};

    /**
     * The ring cell of the stair's {@code step}-th step, counted so that the top step
     * ({@code 2 + courses}) always lands on {@link #TOP_CELL}.
     */
    public static int stairCell(int courses, int step) {
        // Shifts the ring so the top step, 2 + courses, lands on cell 5. With courses 10 the top
        // is 12: step 0 gives floorMod(-7, 8) = 1, and step 12 gives 5.
        return Math.floorMod(5 - (2 + courses) + step, 8);
    }

    /** Which way the stair on {@code cell} faces: along the climb from the cell before it. */
    public static int stairFacing(TowerSite t, int cell) {
        int[] here = STAIR_RING[cell];
        // floorMod wraps cell 0 back to cell 7. Consecutive ring cells differ by one in only a row
        // or a column, so the facing is always a single axis.
        int[] before = STAIR_RING[Math.floorMod(cell - 1, 8)];
        return facing(t, here[0] - before[0], here[1] - before[1]);
    }

    /** The tower's insides as things: batteries, ducts and floor, a bed, a villager, lamps and the stair. */
    public static List<Thing> towerInside(TowerSite t, int batteries) {
        List<Thing> out = new ArrayList<>();
        int y = t.y();
        int top = 2 + t.courses();
        Set<Long> ducts = new HashSet<>();

        // The batteries, each with a duct under it.
        int[][] cells = batteries >= 8
                ? new int[][] {{5, -2}, {5, -1}, {5, 0}, {5, 1}, {5, 2}, {2, 2}, {3, 2}, {4, 2}}
                : new int[][] {{5, -1}, {5, 0}, {5, 1}, {5, 2}};
        for (int i = 0; i < Math.min(batteries, cells.length); i++) {
            int[] w = inside(t, cells[i][0], cells[i][1]);
            out.add(new Thing(ThingKind.BATTERY, w[0], y, w[1], 0));
            ducts.add(key(cells[i][0], cells[i][1]));
        }
        // The spine duct down the middle, and the battery ducts joined to it.
        for (int row = 0; row <= 5; row++) {
            ducts.add(key(row, 0));
        }
        // Each battery duct in row 5 is joined sideways to the spine at column 0.
        for (int col = -2; col <= 2; col++) {
            if (ducts.contains(key(5, col))) {
                for (int c = Math.min(0, col); c <= Math.max(0, col); c++) {
                    ducts.add(key(5, c));
                }
            }
        }
        // Batteries in column 2 are joined down to row 5, which the row-5 run then links to the
        // spine.
        for (int row = 2; row <= 4; row++) {
            if (ducts.contains(key(row, 2))) {
                for (int r = row; r <= 5; r++) {
                    ducts.add(key(r, 2));
                }
            }
        }
        // The floor below, duct where a duct runs; the front row only at the door.
        for (int row = 0; row <= 5; row++) {
            for (int col = -2; col <= 2; col++) {
                // Only column 0 of row 0 is floored, the door cell.
                if (row != 0 || col == 0) {
                    int[] w = inside(t, row, col);
                    out.add(new Thing(ducts.contains(key(row, col)) ? ThingKind.DUCT : ThingKind.FLOOR,
                            w[0], y - 1, w[1], 0));
                }
            }
        }

        int[] bed = inside(t, 4, -2);
        out.add(new Thing(ThingKind.BED, bed[0], y, bed[1], facing(t, -1, 0)));
        int[] stand = inside(t, 1, 0);
        out.add(new Thing(ThingKind.VILLAGER, stand[0], y, stand[1], 0));
        for (int[] c : new int[][] {{1, 1}, {5, 0}}) {
            int[] w = inside(t, c[0], c[1]);
            out.add(new Thing(ThingKind.LAMP, w[0], y + 1, w[1], 4));
        }

        // The stair, one step per level, around its column.
        for (int k = 0; k <= top; k++) {
            int i = stairCell(t.courses(), k);
            int[] here = STAIR_RING[i];
            int[] w = inside(t, here[0], here[1]);
            out.add(new Thing(ThingKind.STAIR, w[0], y + k, w[1], stairFacing(t, i)));
            int[] col = inside(t, COLUMN[0], COLUMN[1]);
            out.add(new Thing(ThingKind.COLUMN, col[0], y + k, col[1], 0));
        }
        // The grating over the top of the stair.
        for (int i : HATCH_COVER) {
            int[] w = inside(t, STAIR_RING[i][0], STAIR_RING[i][1]);
            out.add(new Thing(ThingKind.GRATING, w[0], y + top, w[1], 0));
        }
        // A lamp every five levels on the stair's ring, facing the column.
        for (int level = 5; level <= top - 2; level += 5) {
            int i = stairCell(t.courses(), level - 4);
            int[] here = STAIR_RING[i];
            int[] w = inside(t, here[0], here[1]);
            // Corner cells differ from the column in both row and column, and then the row
            // decides.
            int dr = COLUMN[0] - here[0], dc = COLUMN[1] - here[1];
            out.add(new Thing(
                    ThingKind.LAMP,
                    w[0],
                    y + level,
                    w[1],
                    dr != 0 ? facing(t, Integer.signum(dr), 0) : facing(t, 0, Integer.signum(dc))));
        }
        return out;
    }

    /** Packs a row and column into one long. */
    private static long key(int row, int col) {
        // The column is masked to 32 bits so a negative column cannot spill sign bits into the row
        // half. Column -1 becomes 0xFFFFFFFF in the low half.
        return ((long) row << 32) ^ (col & 0xFFFFFFFFL);
    }

    /**
     * {@code drow/dcol} inside the tower as a world facing, through
     * {@link #inside(TowerSite,int,int)}, so it turns with the tower.
     */
    public static int facing(TowerSite t, int drow, int dcol) {
        int[] o = inside(t, 0, 0);
        int[] d = inside(t, drow, dcol);
        int dx = d[0] - o[0], dz = d[1] - o[1];
        // When both offsets are non-zero, Z decides. The order matches the facing numbers used by
        // Thing.
        return dz > 0 ? 0 : dx < 0 ? 1 : dz < 0 ? 2 : 3; // 0=south 1=west 2=north 3=east
    }

    /**
     * World X/Z of a cell inside the tower: {@code row} cells back from the tower's
     * front, {@code col} cells across.
     */
    public static int[] inside(TowerSite t, int row, int col) {
        // The front direction per facing.
        int[][] front = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
        int fx = front[t.facing()][0], fz = front[t.facing()][1];
        // The back is the reverse of the front, and r is the back turned a quarter. Facing 0 at
        // (100, 50) puts row 3, col 0 at (100, 47), with columns running +X.
        int bx = -fx, bz = -fz, rx = -bz, rz = bx;
        return new int[] {t.x() + row * bx + col * rx, t.z() + row * bz + col * rz};
    }

    // --- the digest -----------------------------------------------------------------

    /** An FNV-style hash over the whole airport, in a stable order. */
    public static long digest(AirportPlanner.Plan p) {
        // This is the FNV-1a 64-bit offset basis. Each value is xor-ed in as a whole sign-extended
        // int, not byte by byte.
        long h = 1469598103934665603L;
        for (Fixture f : fixtures(p)) h = mix(h, f.kind().ordinal(), f.x(), f.y(), f.z());
        // facing is folded into z as z * 4 + facing, so four values enter mix.
        for (Thing t : things(p)) h = mix(h, t.kind().ordinal(), t.x(), t.y(), (t.z() * 4) + t.facing());
        return digestGround(p, h);
    }

    /** The same hash over the fixtures and the ground only, without the things. */
    public static long groundDigest(AirportPlanner.Plan p) {
        long h = 1469598103934665603L;
        for (Fixture f : fixtures(p)) h = mix(h, f.kind().ordinal(), f.x(), f.y(), f.z());
        return digestGround(p, h);
    }

    private static long digestGround(AirportPlanner.Plan p, long h) {
        // Sorted, so the order does not depend on the map's.
        TreeMap<Long, RunwayMarkings.Mark> sorted = new TreeMap<>(marks(p));
        for (Map.Entry<Long, RunwayMarkings.Mark> m : sorted.entrySet()) {
            h = mix(
                    h,
                    m.getValue().paint().ordinal(),
                    m.getValue().mask(),
                    (int) (m.getKey() >> 32),
                    (int) (long) m.getKey());
        }

        // The ground, sampled on a 7-block lattice.
        var b = footprint(p);
        for (int x = b.minX(); x <= b.maxX(); x += 7) {
            for (int z = b.minZ(); z <= b.maxZ(); z += 7) {
                h = mix(
                        h,
                        ground(p, x, z).ordinal(),
                        gradedY(p, x, z, p.surfaceY() + 5),
                        x,
                        z);
            }
        }
        TowerSite t = tower(p);
        HangarSite g = hangar(p);
        if (t != null) h = mix(h, t.x(), t.z(), t.facing(), t.courses());
        // Every plan has a hangar, so it is always hashed. The tower is hashed only when present.
        return mix(h, g.minX(), g.minZ(), g.maxX(), g.maxZ());
    }

    private static long mix(long h, int a, int b, int c, int d) {
        for (int v : new int[] {a, b, c, d}) {
            h ^= v;
            h *= 0x100000001b3L;
        }
        return h;
    }
}
