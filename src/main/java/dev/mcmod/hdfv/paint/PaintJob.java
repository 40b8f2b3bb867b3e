package dev.mcmod.hdfv.paint;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.look.BodySurface;
import dev.mcmod.hdfv.look.Sticker;
import dev.mcmod.hdfv.part.air.PlanformDesign;
import dev.mcmod.hdfv.part.air.WingDesign;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.part.wheel.LandingGearDesign;

import java.util.ArrayList;
import java.util.List;

/**
 * What repainting costs, in cans, film, hours, and energy.
 *
 * <p>Pure: two blueprints in, numbers out.
 */
public record PaintJob(
        double repaintM2,
        double stickerM2,
        int cans,
        int films,
        double sprayHours,
        double filmHours,
        double bakeHours) {

    /** Square metres one paint can covers. */
    public static final double CAN_M2 = 4.0;
    /** Square metres one sheet of film covers. */
    public static final double FILM_M2 = 1.0;
    /** Minutes to spray a square metre. */
    public static final double SPRAY_MIN_PER_M2 = 4.0;
    /** Minutes to apply a square metre of film. */
    public static final double FILM_MIN_PER_M2 = 10.0;
    /** Drying and curing, per job. */
    public static final double BAKE_HOURS = 0.5;

    /** Kilowatts drawn while spraying or applying film. */
    public static final double SPRAY_KW = 40.0;
    /** Kilowatts the oven draws while the paint cures. */
    public static final double BAKE_KW = 120.0;

    /** Paintable area of one landing gear's rim. */
    public static final double RIM_M2 = 0.2;

    /**
     * Returned whenever nothing needs paint or film, so hours() and kWh() are both zero.
     */
    public static final PaintJob NONE = new PaintJob(0, 0, 0, 0, 0, 0, 0);

    public double hours() {
        return sprayHours + filmHours + bakeHours;
    }

    public double kWh() {
        // With 8 m² repainted, sprayHours is 8 * 4 / 60 ≈ 0.533, so this gives 0.533 * 40 + 0.5 *
        // 120 ≈ 81.3 kWh.
        return (sprayHours + filmHours) * SPRAY_KW + bakeHours * BAKE_KW;
    }

    public boolean empty() {
        return repaintM2 <= 0 && stickerM2 <= 0;
    }

    /**
     * The paint and film the step from {@code before} to {@code after} needs. Parts are matched by
     * id and compared by value; parts that are new in {@code after} or unchanged cost nothing.
     */
    public static PaintJob of(VehicleBlueprint before, VehicleBlueprint after) {
        double repaint = 0;
        double film = 0;
        for (VehicleBlueprint.Entry next : after.parts()) {
            // The first entry with a matching id wins. Parts only in before are never visited, so
            // removing a part costs nothing.
            PartDesign was = before.parts().stream()
                    .filter(e -> e.id().equals(next.id()))
                    .map(VehicleBlueprint.Entry::design)
                    .findFirst()
                    .orElse(null);
            PartDesign now = next.design();
            if (was == null || was.equals(now)) continue;

            // The part is repainted when something besides its stickers changed: compare it with
            // the old stickers put back.
            PartDesign lookOnly = Repaint.takesStickers(now) ? Repaint.withStickers(now, Repaint.stickers(was)) : now;
            // The whole area of the new design is charged once, however many of its looks changed.
            if (!lookOnly.equals(was)) repaint += area(now);

            // Stickers are paid piece by piece: one already on the old part costs no film.
            List<Sticker> old = new ArrayList<>(Repaint.stickers(was));
            for (Sticker s : Repaint.stickers(now)) {
                // remove takes away one equal copy, so two identical new stickers against one old
                // sticker cost film for one.
                if (old.remove(s)) continue;
                // Width times width times aspect, doubled for a pair. For example, 0.5 m wide with
                // aspect 0.4 as a pair gives 0.5 * 0.5 * 0.4 * 2 = 0.2 m².
                film += s.widthM() * s.widthM() * s.aspect() * (s.pair() ? 2 : 1);
            }
        }
        if (repaint <= 0 && film <= 0) return PaintJob.NONE;
        // The -1e-9 stops exact multiples from rounding up: 8.0 m² needs 2 cans, 8.1 m² needs 3.
        int cans = repaint > 0 ? (int) Math.ceil(repaint / CAN_M2 - 1e-9) : 0;
        int films = film > 0 ? (int) Math.ceil(film / FILM_M2 - 1e-9) : 0;
        return new PaintJob(
                repaint,
                film,
                cans,
                films,
                repaint * SPRAY_MIN_PER_M2 / 60.0,
                film * FILM_MIN_PER_M2 / 60.0,
                repaint > 0 ? BAKE_HOURS : 0);
    }

    /** Paintable area of a part, in m². */
    public static double area(PartDesign d) {
        if (d instanceof BodyDesign b) return skin(new BodySurface(b.shape()));
        if (d instanceof WingDesign w) {
            PlanformDesign p = w.planform();
            // Both faces of a trapezoid. Span 10, root 2 and tip 1 give 2 * 10 * 1.5 = 30 m².
            return 2.0 * p.spanM() * 0.5 * (p.rootChordM() + p.tipChordM());
        }
        if (d instanceof AxleDesign) return 0.4;
        return d instanceof LandingGearDesign ? RIM_M2 : 0.0;
    }

    /** Surface area of the tessellated body, in m². */
    static double skin(BodySurface s) {
        double a = 0;
        Vec3d[][] r = s.rings;
        // Adjacent rings are joined into quads, and the last ring does not wrap to the first. The
        // next ring must have at least as many points as this one.
        for (int i = 0; i + 1 < r.length; i++) {
            int n = r[i].length;
            for (int k = 0; k < n; k++) {
                Vec3d p = r[i][k];
                Vec3d q = r[i][(k + 1) % n];
                Vec3d u = r[i + 1][(k + 1) % n];
                Vec3d v = r[i + 1][k];
                // Each quad is split into triangles pqu and puv, and half a cross product's length
                // is a triangle's area. A flat unit square gives 0.5 + 0.5 = 1.
                a += 0.5 * q.subtract(p).cross(u.subtract(p)).length()
                        + 0.5 * u.subtract(p).cross(v.subtract(p)).length();
            }
        }
        return a;
    }
}
