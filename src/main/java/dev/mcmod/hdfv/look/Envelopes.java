package dev.mcmod.hdfv.look;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.part.TransferPart;
import dev.mcmod.hdfv.part.BallastDesign;
import dev.mcmod.hdfv.part.BoxDesign;
import dev.mcmod.hdfv.part.FuelTankDesign;
import dev.mcmod.hdfv.part.MotorDesign;
import dev.mcmod.hdfv.part.drive.GearboxDesign;
import dev.mcmod.hdfv.part.drive.Gearboxes;
import dev.mcmod.hdfv.part.drive.TransferCaseDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.ShaftTurbineDesign;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link Envelope} of each part that may ride in an engine bay or hang under a
 * vehicle: the boxes its drawn solids fill, in the part's own coordinates, sized from
 * its design the same way its model is. Assembly checks them against the body they sit
 * in and against the ground.
 * <p>
 * Pure geometry: a design in, boxes out.
 */
public final class Envelopes {
    private Envelopes() {}

    /** The envelope of a part, or null for a part that has none (bodies, frames, wheels, wings...). */
    public static Envelope of(PartDesign d) {
        return switch (d) {
            case PistonEngineDesign e -> PistonEngineLayout.of(e).envelope();
            case ShaftTurbineDesign t -> turbine(t);
            case MotorDesign m -> motor(m.massKg());
            case GearboxDesign g -> gearbox(g);
            case TransferCaseDesign t -> transfer(t);
            case FuelTankDesign t -> tank(t);
            case BallastDesign b -> ballast(b.massKg());
            case BoxDesign b -> box("box", b.sizeM().scale(-0.5), b.sizeM().scale(0.5), Double.NaN, Double.NaN);
            case null, default -> null;
        };
    }

    // ==== electric motor ======================================================

    /**
     * The radius (m) of an electric motor's drum: a cylinder three radii long holding
     * the motor's mass at {@link MotorDesign#HOUSING_DENSITY}.
     */
    public static double motorRadius(double massKg) {
        return Math.cbrt(Math.max(massKg, 1e-3) / (3 * Math.PI * MotorDesign.HOUSING_DENSITY));
    }

    /** The drum with its fins and feet, the cast end caps and the output shaft at +x. */
    static Envelope motor(double massKg) {
        double r = motorRadius(massKg), l = 3 * r, fin = 1.12 * r;
        List<Envelope.Box> boxes = new ArrayList<>();
        boxes.add(new Envelope.Box("body", new Vec3d(-l / 2, -fin, -fin), new Vec3d(l / 2, fin, fin)));
        boxes.add(across("end_caps", -l / 2 - 0.15 * r, l / 2 + 0.15 * r, 0, 0, 0.95 * r));
        boxes.add(across("shaft", l / 2 + 0.15 * r, l / 2 + 0.60 * r, 0, 0, 0.18 * r));
        return new Envelope(boxes, Double.NaN, l / 2 + 0.60 * r);
    }

    // ==== gas turbine =========================================================

    /** The turbine's casing: its length and diameter, the output at the front (+x). */
    static Envelope turbine(ShaftTurbineDesign t) {
        double l = positive(t.length(), 0.5), r = positive(t.diameter(), 0.3) / 2;
        return new Envelope(List.of(across("casing", -l / 2, l / 2, 0, 0, r)), Double.NaN, l / 2);
    }

    // ==== gearbox and transfer case ==========================================

    /**
     * The bell and case along x, the input at the bell (+x) and the output flange at
     * the tail (-x), with the selector tower, pan or control unit of its kind. A
     * transverse box is turned a quarter about y, as it is drawn.
     */
    static Envelope gearbox(GearboxDesign d) {
        double s = Math.cbrt(d.gearbox().scale());
        Gearboxes.Kind kind = d.kind();
        boolean converter = kind == Gearboxes.Kind.AUTOMATIC || kind == Gearboxes.Kind.CVT;
        double bell = (converter ? 0.19 : 0.17) * s, front = 0.32 * s, caseR = 0.12 * s;
        double rear = kind == Gearboxes.Kind.MANUAL ? -0.38 * s : -0.48 * s;
        double tail = rear - 0.025 * s;
        List<Envelope.Box> boxes = new ArrayList<>();
        boxes.add(across("bell", front - 0.30 * (front - rear), front, 0, 0, 1.08 * bell));
        boxes.add(across("case", tail, front - 0.22 * (front - rear), 0, 0, 1.1 * caseR));
        switch (kind) {
            case MANUAL -> boxes.add(new Envelope.Box("lever",
                new Vec3d(-0.23 * s, 0.95 * caseR, -0.04 * s),
                new Vec3d(-0.13 * s, 0.95 * caseR + 0.32 * s + 0.025, 0.04 * s)));
            case AUTOMATIC -> {
                boxes.add(new Envelope.Box("pan", new Vec3d(-0.30 * s, -1.25 * caseR, -0.8 * caseR),
                    new Vec3d(0.12 * s, -0.75 * caseR, 0.8 * caseR)));
                boxes.add(new Envelope.Box("lines", new Vec3d(0.05 * s, -0.03, -1.6 * caseR - 0.006),
                    new Vec3d(0.30 * s, 0.056, 1.6 * caseR + 0.006)));
            }
            case DUAL_CLUTCH -> boxes.add(new Envelope.Box("unit", new Vec3d(-0.15 * s, -0.05 * s, 0.85 * caseR),
                new Vec3d(0.12 * s, 0.08 * s, 1.35 * caseR)));
            case CVT -> {
                boxes.add(new Envelope.Box("pulleys", new Vec3d(-0.32 * s, -0.18 * s, -0.6 * caseR),
                    new Vec3d(0.11 * s, 0.18 * s, 0.6 * caseR)));
                boxes.add(new Envelope.Box("pan", new Vec3d(-0.32 * s, -1.2 * caseR, -0.7 * caseR),
                    new Vec3d(0.10 * s, -0.8 * caseR, 0.7 * caseR)));
            }
            default -> { }
        }
        Envelope e = new Envelope(boxes, front, tail);
        return d.gearbox().transverse() ? e.turned(Orientation.rotationVector(Vec3d.Y.scale(-Math.PI / 2))) : e;
    }

    /** The case with its rear output (-x) and offset front output (+x), and the shift lever
     *  of a part-time or two-range case. The input comes in at the case's front face. */
    static Envelope transfer(TransferCaseDesign d) {
        double s = Math.cbrt(d.scale());
        List<Envelope.Box> boxes = new ArrayList<>();
        boxes.add(new Envelope.Box("case", new Vec3d(-0.15 * s, -0.22 * s, -0.13 * s),
            new Vec3d(0.15 * s, 0.13 * s, 0.14 * s)));
        boxes.add(across("rear_output", -0.26 * s, -0.15 * s, 0, 0, 0.055 * s));
        boxes.add(across("front_output", 0.15 * s, 0.23 * s, -0.16 * s, 0.07 * s, 0.05 * s));
        if (d.kind() == TransferPart.Kind.PART_TIME || d.lowRatio() > 1.0) {
            boxes.add(new Envelope.Box("lever", new Vec3d(-0.01, 0.12 * s, -0.022),
                new Vec3d(0.045 * s + 0.022, 0.34 * s + 0.022, 0.022)));
        }
        if (d.kind() == TransferPart.Kind.ON_DEMAND) {
            boxes.add(new Envelope.Box("unit", new Vec3d(-0.08 * s, 0.12 * s, -0.08 * s),
                new Vec3d(0.06 * s, 0.20 * s, 0.08 * s)));
        }
        return new Envelope(boxes, 0.15 * s, -0.26 * s);
    }

    // ==== tanks, ballast and boxes ===========================================

    /** The tank's shell, centred, with its fill stub and cap (ordinary) or inlet stem
     *  (lathed kinds) and its straps or bands. */
    static Envelope tank(FuelTankDesign t) {
        double l = t.lengthM() / 2, r = t.heightM() / 2, w = t.widthM() / 2;
        List<Envelope.Box> boxes = new ArrayList<>();
        if (t.kind() == FuelTankDesign.Kind.ORDINARY) {
            boxes.add(new Envelope.Box("tank", new Vec3d(-l, -r - 0.005, -w - 0.005),
                new Vec3d(l, r + 0.005, w + 0.005)));
            boxes.add(new Envelope.Box("filler", new Vec3d(0.7 * l - 0.04, r, -0.04),
                new Vec3d(0.7 * l + 0.04, r + 0.05, 0.04)));
        } else {
            double r2 = Math.min(w, r) * 1.02;
            boxes.add(across("tank", -l, l, 0, 0, r2));
            boxes.add(across("inlet", 0.98 * l, l + 0.06, 0, 0, 0.025));
        }
        return new Envelope(boxes, Double.NaN, Double.NaN);
    }

    /** A cast block h x h x 2h of the ballast's mass at the density of lead, eye on top. */
    static Envelope ballast(double massKg) {
        double h = Math.cbrt(Math.max(massKg, 1e-3) / 11_340.0 / 2.0), l = 2 * h;
        double eye = Math.max(0.03, 0.4 * h);
        List<Envelope.Box> boxes = new ArrayList<>();
        boxes.add(new Envelope.Box("block", new Vec3d(-l / 2, -h / 2, -h / 2), new Vec3d(l / 2, h / 2, h / 2)));
        boxes.add(new Envelope.Box("lifting_eye", new Vec3d(-eye / 2, h / 2, -eye / 4),
            new Vec3d(eye / 2, h / 2 + eye, eye / 4)));
        return new Envelope(boxes, Double.NaN, Double.NaN);
    }

    private static Envelope box(String name, Vec3d min, Vec3d max, double inputX, double outputX) {
        return new Envelope(List.of(new Envelope.Box(name, min, max)), inputX, outputX);
    }

    /** The box round a drum on an axis along x through (y, z), from x0 to x1, of radius r. */
    private static Envelope.Box across(String name, double x0, double x1, double y, double z, double r) {
        return new Envelope.Box(name, new Vec3d(Math.min(x0, x1), y - r, z - r), new Vec3d(Math.max(x0, x1), y + r, z + r));
    }

    private static double positive(double v, double fallback) {
        return Double.isFinite(v) && v > 0 ? v : fallback;
    }
}
