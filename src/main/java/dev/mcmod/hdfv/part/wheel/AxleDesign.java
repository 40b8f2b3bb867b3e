package dev.mcmod.hdfv.part.wheel;

import dev.mcmod.aerocore.api.GroundContact;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.wheel.Suspension;
import dev.mcmod.aerocore.api.wheel.Tyre;
import dev.mcmod.aerocore.api.wheel.kinematics.KinematicTable;
import dev.mcmod.hdfv.part.air.Components;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The axle assembly: two corners of {@link TyreDesign tyres} on {@link RimDesign rims}, with
 * {@link BrakeDesign brakes} and a {@link SuspensionDesign suspension}, strung across by an {@link
 * AxleLayoutDesign axle layout}, with a {@link DifferentialDesign differential}.
 *
 * <p>Mass, centre of mass and rim inertia are summed from those parts. The tyre is its own spring
 * between the road and the corner, so the {@link #rideRateNPerM ride rate} is the series
 * combination of the tyre and the suspension, and the {@link #rideFrequencyHz ride frequency} and
 * {@link #dampingRatio damping ratio} follow from that and the corner's design load. {@link #check}
 * judges the design against those numbers.
 *
 * @param name         the assembly's name
 * @param layout       the axle-level geometry and steering
 * @param tyre         the tyre fitted at every corner
 * @param wheel        the rim fitted at every corner
 * @param brake        the brake fitted at every corner
 * @param suspension   the suspension fitted at every corner
 * @param differential the differential carrying the axle's drive
 * @param hardpoints   the suspension linkage; null means the simple geometry
 */
public record AxleDesign(
        String name,
        AxleLayoutDesign layout,
        TyreDesign tyre,
        RimDesign wheel,
        BrakeDesign brake,
        SuspensionDesign suspension,
        DifferentialDesign differential,
        HardpointsDesign hardpoints
) implements PartDesign {

    public static final String TYPE = "hdfv:axle";
    /** Gravity, m/s². */
    public static final double G = 9.80665;

    public AxleDesign {
        Objects.requireNonNull(name, "name");
        // Every part except the hardpoints is required. Null hardpoints become the simple geometry
        // below.
        for (Object c : new Object[]{layout, tyre, wheel, brake, suspension, differential}) {
            Objects.requireNonNull(c, "component");
        }
        // No linkage choice means the simple geometry on the suspension's own layout.
        hardpoints = hardpoints == null ? HardpointsDesign.simple(suspension.layout())
                : hardpoints.withLayout(suspension.layout());
    }

    /** An assembly on the simple hardpoints. */
    public AxleDesign(String name, AxleLayoutDesign layout, TyreDesign tyre, RimDesign wheel,
                      BrakeDesign brake, SuspensionDesign suspension, DifferentialDesign differential) {
        this(name, layout, tyre, wheel, brake, suspension, differential, null);
    }

    /** The centre of one corner's hub, in the vehicle working frame anchored at the driveline. */
    public dev.mcmod.aerocore.api.Vec3d designHub() {
        // This is the right-hand hub: z is plus half the track, the side compile gives the right
        // wheel. A 1.5 m track puts it at z = 0.75.
        return new dev.mcmod.aerocore.api.Vec3d(0, -layout.hubDropM(), layout.trackM() / 2.0);
    }

    /** Solved kinematic tables per design; past 64 the least recently used are dropped. */
    private static final Map<AxleDesign, KinematicTable> TABLES = Collections.synchronizedMap(
            new LinkedHashMap<>(16, 0.75f, true) {
                // The map is built in access order, so the eldest entry is the least recently read
                // one. A 65th design evicts it.
                @Override protected boolean removeEldestEntry(Map.Entry<AxleDesign, KinematicTable> eldest) {
                    return size() > 64;
                }
            });

    /** The sweep the design's own hardpoints make, solved once per design and cached. */
    public KinematicTable kinematics() {
        // Only the hardpoints mode has a table. The null reaches builtSuspension, which passes it
        // on to the suspension.
        if (hardpoints.mode() != HardpointsDesign.Mode.HARDPOINTS) return null;
        // The record itself is the key. Designs equal in every component, the name included, share
        // one table, and any change solves afresh. The synchronized map holds its lock while a
        // table is solved.
        return TABLES.computeIfAbsent(this, d -> {
            // Solved against the design's own tyre radius.
            double r = d.tyre.tyre().radiusM();
            // The table uses the design tyre's radius even when builtSuspension is handed a
            // different Tyre.
            return KinematicTable.of(
                    d.hardpoints.hardpoints(d.designHub(), d.layout.trackM(), r, d.suspension),
                    r, d.suspension.designCompressionM(), d.suspension.travelM());
        });
    }

    /** The position a named hardpoint lands at, relative to its hub, rendered for the designer
        ("x y z"). Null when the name is nothing this axle has, or the hardpoints cannot be built. */
    public String hardpointHint(String name) {
        // Any failure building the hardpoints or resolving the name yields null, since the hint is
        // only shown to the designer.
        try {
            dev.mcmod.aerocore.api.wheel.kinematics.Hardpoints h =
                    hardpoints.hardpoints(designHub(), layout.trackM(),
                            tyre.tyre().radiusM(), suspension);
            dev.mcmod.aerocore.api.Vec3d p = HardpointsDesign.resolved(name, h);
            if (p == null) return null;
            dev.mcmod.aerocore.api.Vec3d r = p.subtract(designHub());
            // Locale.ROOT keeps '.' as the decimal separator whatever the user's locale.
            return String.format(java.util.Locale.ROOT, "%.3f %.3f %.3f", r.x(), r.y(), r.z());
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override public String type() { return TYPE; }

    /** The sub-components, by designer tab name. */
    public Map<String, EngineComponent> components() {
        Map<String, EngineComponent> m = new LinkedHashMap<>();
        m.put("layout", layout);
        m.put("tyre", tyre);
        m.put("wheel", wheel);
        m.put("brake", brake);
        m.put("suspension", suspension);
        m.put("differential", differential);
        m.put("hardpoints", hardpoints);
        return m;
    }

    /** Whether this axle's two wheels are rigidly coupled. */
    public boolean solid() { return suspension.layout().solid(); }

    /** The corner suspension implied by this assembly and its tyre. */
    public Suspension builtSuspension(Tyre t) {
        return suspension.suspension(layout.trackM(), t.radiusM(), kinematics());
    }

    /** Rim rotational inertia, kg·m²: rim plus rotor. */
    public double rimInertiaKgM2() {
        return wheel.inertiaKgM2(tyre.rimDiameterM()) + brake.rotorInertiaKgM2();
    }

    /** Mass of one corner (tyre + rim + brake + suspension), kg. */
    public double cornerKg() {
        return tyre.massKg() + wheel.massKg(tyre.rimDiameterM()) + brake.massKg() + suspension.massKg();
    }

    /** Total assembly mass, kg: two corners + structure + differential. */
    public double totalMassKg() {
        return 2 * cornerKg() + layout.massKg() + differential.massKg(layout.trackM(), solid());
    }

    /** Static load on one corner, N: the suspension's design load times standard gravity. */
    public double cornerLoadN() { return suspension.designLoadKg() * G; }

    /**
     * Ride rate at the wheel, N/m (N per metre of body-to-road travel): the tyre and the spring in
     * series.
     */
    public double rideRateNPerM(Tyre t) {
        // The tyre's stiffness is taken at its deflection under the design load. With ks = 30000
        // and kt = 200000 N/m the series rate is 26087 N/m.
        double kt = t.verticalStiffness(t.deflectionM(cornerLoadN()));
        double ks = suspension.springRateAtDesign();
        return ks * kt / (ks + kt);
    }

    /** Sprung ride frequency, Hz: f = (1/2π)·√(k/m) with the corner's design load. */
    public double rideFrequencyHz(Tyre t) {
        // Example: 26087 N/m on a 400 kg design load gives √65.2 = 8.08 rad/s, which is 1.29 Hz.
        return Math.sqrt(rideRateNPerM(t) / suspension.designLoadKg()) / (2 * Math.PI);
    }

    /**
     * Damping ratio of the corner: c / (2·√(k·m)), with c the mean of bump and rebound damping.
     */
    public double dampingRatio() {
        double c = (suspension.bumpNsPerM() + suspension.reboundNsPerM()) / 2.0;
        // Unlike the ride frequency, this uses the spring alone, not the tyre in series. Bump 2000
        // and rebound 4000 N·s/m on 30000 N/m and 400 kg give 3000 / 6928 = 0.43.
        return c / (2.0 * Math.sqrt(suspension.springRateAtDesign() * suspension.designLoadKg()));
    }

    /**
     * Axle roll stiffness, N·m/deg: half the tyre/spring series rate plus the anti-roll bar's rate,
     * times the track squared, per degree.
     */
    public double rollStiffnessNmPerDeg(Tyre t) {
        double track = layout.trackM();
        // Multiplying the per-radian stiffness by π/180 gives it per degree. A 26087 N/m ride
        // rate, no bar and a 1.5 m track give 13043 × 2.25 = 29348 N·m/rad, or 512 N·m/deg.
        return (rideRateNPerM(t) / 2.0 + layout.antiRollNPerM()) * track * track * Math.PI / 180.0;
    }

    /**
     * Lock ratio for a corner on tarmac: the brake's maximum torque over the torque that locks the
     * wheel at the design load. Above 1 the brake can lock the wheel. 0 without brakes.
     */
    public double lockRatio(Tyre t) {
        if (brake.kind() == BrakeDesign.Kind.NONE) return 0.0;
        double load = cornerLoadN();
        // The denominator is the torque the tyre passes to the road at peak grip under the design
        // load.
        return brake.maxTorqueNm()
                / (t.peakFriction(GroundContact.Surface.TARMAC, load, 20.0) * load * t.effectiveRadiusM(load));
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = Components.issues(components());
        // The checks below divide by the tyre's section width and nominal load, and they build the
        // tyre. So they run only when every component has passed its own check.
        if (Components.invalid(issues)) return issues;
        Tyre t = tyre.tyre();

        // Geometry: the wheels must fit the axle.
        if (layout.trackM() < tyre.sectionWidthM() + 0.05)
            issues.add(DesignIssue.invalid("layout.trackM", "The wheels would overlap: the track is" +
                    " narrower than a tyre"));
        // Rim width against the tyre's section width.
        double seat = wheel.widthM() / tyre.sectionWidthM();
        // Outside 0.45-1.2 the design is invalid. Within it, only leaving 0.6-1.0 is flagged by
        // the range check. A 0.178 m rim on a 0.225 m tyre gives 0.79.
        if (seat < 0.45 || seat > 1.2) {
            issues.add(DesignIssue.invalid("wheel.rimWidthIn", "The tyre cannot seat on a rim this wide"));
        } else {
            DesignIssue.range(issues, "rimOverSection", seat, 0.6, 1.0, "ETRTO approved rim widths, 0.6-1.0 of the section width");
        }
        if (brake.kind() != BrakeDesign.Kind.NONE) {
            // A drum must be 0.02 m smaller than the rim diameter, and a disc 0.06 m smaller. A
            // 0.406 m rim takes a disc up to 0.346 m.
            double room = tyre.rimDiameterM() - (brake.kind().drum() ? 0.02 : 0.06);
            if (brake.rotorDiameterM() > room) issues.add(DesignIssue.invalid("brake.rotorDiameterM", "The brake does not fit inside the wheel"));
        }

        // Loads: the tyre must be rated for the corner.
        double load = cornerLoadN();
        // A load above the rated maximum is invalid. Below it, the load is only ranged against the
        // nominal load.
        if (load > t.maxLoadN()) {
            issues.add(DesignIssue.invalid("suspension.designLoadKg", "The tyre's rated load is "
                    + Math.round(t.maxLoadN()) + " N; this corner carries " + Math.round(load) + " N"));
        } else {
            // Its working band: roughly 30-120 % of its nominal load.
            DesignIssue.range(issues, "tyreLoad", load / t.nominalLoadN(), 0.3, 1.2,
                    "tyres run at 30-120 % of the load their curves are measured at");
        }

        // Spring rates: ride frequency 0.8-3.5 Hz spans comfort through racing.
        double hz = rideFrequencyHz(t);
        DesignIssue.range(issues, "rideFrequency", hz, 0.8, 3.5,
                "ride frequencies (Milliken: cars 1.0-1.5 Hz, sporty 1.5-2.0, racing 3-5)");
        // Damping ratio: 0.15-0.8.
        DesignIssue.range(issues, "dampingRatio", dampingRatio(), 0.15, 0.8,
                "damping ratios (Milliken: 0.2-0.4 for comfort, 0.5-0.7 for control)");
        // The linkage, if there is one, must move the wheel through its stroke: build the tables now.
        try {
            // The result is discarded here, but the table stays cached, so compile reuses it.
            // Simple hardpoints return null without solving.
            kinematics();
        } catch (dev.mcmod.aerocore.api.wheel.kinematics.LinkageLockException
                 | IllegalArgumentException e) {
            issues.add(DesignIssue.invalid("hardpoints.mode",
                    "The links cannot move the wheel through its travel: " + e.getMessage()));
        }
        return issues;
    }

    /** Mass properties of the whole axle, in the vehicle working frame anchored at the driveline. */
    public MassProperties mass() {
        double half = layout.trackM() / 2.0;
        double y = -layout.hubDropM();
        double corner = cornerKg();
        List<MassProperties> parts = new ArrayList<>();
        parts.add(Components.box(corner, new dev.mcmod.aerocore.api.Vec3d(0, y, -half),
                new dev.mcmod.aerocore.api.Vec3d(2 * tyre.tyre().radiusM(), 2 * tyre.tyre().radiusM(), tyre.sectionWidthM())));
        parts.add(Components.box(corner, new dev.mcmod.aerocore.api.Vec3d(0, y, half),
                new dev.mcmod.aerocore.api.Vec3d(2 * tyre.tyre().radiusM(), 2 * tyre.tyre().radiusM(), tyre.sectionWidthM())));
        double middle = layout.massKg() + differential.massKg(layout.trackM(), solid());
        // Layout and differential mass sits on the centreline. With none, no box is added.
        if (middle > 0)
            parts.add(Components.box(middle, new dev.mcmod.aerocore.api.Vec3d(0, y, 0),
                    new dev.mcmod.aerocore.api.Vec3d(0.30, 0.25, layout.trackM() * 0.6)));
        return MassProperties.combine(parts);
    }

    @Override
    public Part compile() {
        List<DesignIssue> issues = check();
        // Compile refuses any design that check marks invalid. Check has also solved and cached
        // the kinematic table that builtSuspension needs.
        dev.mcmod.aerocore.api.vehicle.DesignException.throwIfInvalid(issues);
        Tyre t = tyre.tyre();
        Suspension s = builtSuspension(t);
        double half = layout.trackM() / 2.0;
        // Static ride height: the hub droops the suspension's design compression below the mount.
        double droop = -layout.hubDropM() - suspension.designCompressionM();
        double toe = Math.toRadians(suspension.toeDeg());
        // Handedness: WheelCorner takes -1 for the left wheel, +1 for the right.
        dev.mcmod.aerocore.api.wheel.WheelCorner left = new dev.mcmod.aerocore.api.wheel.WheelCorner(
                new dev.mcmod.aerocore.api.wheel.WheelCorner.Spec(new dev.mcmod.aerocore.api.Vec3d(0, droop, -half),
                        -1, layout.trackM(), t, rimInertiaKgM2(), s, brake.brake(), toe));
        dev.mcmod.aerocore.api.wheel.WheelCorner right = new dev.mcmod.aerocore.api.wheel.WheelCorner(
                new dev.mcmod.aerocore.api.wheel.WheelCorner.Spec(new dev.mcmod.aerocore.api.Vec3d(0, droop, half),
                        1, layout.trackM(), t, rimInertiaKgM2(), s, brake.brake(), toe));
        dev.mcmod.aerocore.api.vehicle.part.AxlePart.Steering steering = layout.steered()
                ? new dev.mcmod.aerocore.api.vehicle.part.AxlePart.Steering(
                        Math.toRadians(layout.maxSteerDeg()), layout.ackermann(), layout.wheelbaseM())
                : null;

        // The handbrake torque is a share of the brake's maximum: 0.5 of 2000 N·m is 1000 N·m.
        dev.mcmod.aerocore.api.vehicle.part.AxlePart axle = new dev.mcmod.aerocore.api.vehicle.part.AxlePart(this, left, right,
                differential.drive(), steering,
                layout.antiRollNPerM(), brake.handbrakeShare() * brake.maxTorqueNm(), brake.control(),
                mass(), dev.mcmod.hdfv.part.air.Components.extrapolations(issues));
        return layout.scheduled() ? new SteerSchedule(this, axle,
                layout.steerRatio(), layout.steerRatioHigh(), layout.steerCrossoverMps()) : axle;
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> m = Components.parameters(components());
        // Simple hardpoints stay off the file.
        if (hardpoints.mode() == HardpointsDesign.Mode.SIMPLE) m.remove("hardpoints");
        return m;
    }

    /** Rebuild from {@link #parameters()}. */
    public static PartDesign read(Fields f) {
        // An absent hardpoints entry reads as null, which the constructor turns into the simple
        // geometry. This matches parameters(), which leaves it out.
        return new AxleDesign(
                f.string("name", "axle"),
                Components.read(f, "layout", AxleLayoutDesign::read),
                Components.read(f, "tyre", TyreDesign::read),
                Components.read(f, "wheel", RimDesign::read),
                Components.read(f, "brake", BrakeDesign::read),
                Components.read(f, "suspension", SuspensionDesign::read),
                Components.read(f, "differential", DifferentialDesign::read),
                f.has("hardpoints") ? Components.read(f, "hardpoints", HardpointsDesign::read) : null);
    }
}
