package dev.mcmod.hdfv.part.air;

import dev.mcmod.aerocore.api.aero.SectionPolar;
import dev.mcmod.aerocore.api.aero.Wing;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * One moving surface of a wing: its role, its kind of flap, where it sits on
 * the chord and the span, and how far it travels down and up. The role becomes
 * the control input on the vehicle.
 */
public record WingSurfaceDesign(String name, WingSurfaceDesign.Role role, SectionPolar.FlapType kind,
                                double chordFraction, double fromSpan, double toSpan,
                                double downDeg, double upDeg) implements EngineComponent {

    public static final String TYPE = "hdfv:wing_surface";

    /** Which input the vehicle binds the surface to. */
    public enum Role { NONE, FLAP, ELEVATOR, RUDDER, AILERON }

    public WingSurfaceDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(kind, "kind");
    }

    /** No moving surface. */
    public static WingSurfaceDesign none(String name) {
        // An inactive surface still carries the same geometry that read falls back to, so giving
        // it a role yields a surface that passes check.
        return new WingSurfaceDesign(name, Role.NONE, SectionPolar.FlapType.PLAIN,
                0.25, 0.60, 0.95, 20, 20);
    }

    @Override
    public String type() { return TYPE; }

    public boolean active() { return role != Role.NONE; }

    /** The vehicle input this surface binds to - a fixed name per role. */
    public String input() { return role.name().toLowerCase(Locale.ROOT); }

    /** The aerodynamic surface, or {@code null} when it is fixed. */
    public Wing.ControlSurface surface() {
        // Callers must handle null for a NONE role. The final flag is set only for the AILERON
        // role.
        return active() ? new Wing.ControlSurface(input(), kind, chordFraction,
                fromSpan, toSpan, downDeg, upDeg, role == Role.AILERON) : null;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // Any geometry stored on an inactive surface is never validated, so none() and old values
        // never raise issues.
        if (!active()) return issues;                      // an inactive surface is not checked
        if (!(chordFraction > 0 && chordFraction <= 0.60))
            issues.add(DesignIssue.invalid("chordFraction", "The surface's chord must be up to 60 % of the wing's"));
        else DesignIssue.range(issues, "chordFraction", chordFraction, 0.15, 0.40,
                "flaps and control surfaces (DATCOM)");
        // Both ends are tested together, but the issue is always keyed on toSpan. The surface must
        // be more than 0.02 of the span wide, so with fromSpan 0.60, toSpan must be above 0.62.
        if (!(fromSpan >= 0 && toSpan <= 1 && toSpan > fromSpan + 0.02))
            issues.add(DesignIssue.invalid("toSpan", "The surface must span part of the wing (0 root, 1 tip)"));
        if (!(downDeg >= 0 && downDeg <= 80))
            issues.add(DesignIssue.invalid("downDeg", "Travel down must be 0 to 80 degrees"));
        if (!(upDeg >= 0 && upDeg <= 80))
            issues.add(DesignIssue.invalid("upDeg", "Travel up must be 0 to 80 degrees"));
        // The typical-deflection comparison runs only when every hard check passed. It covers
        // downDeg alone: 0 to 30 degrees for PLAIN, 0 to 45 for other kinds.
        if (issues.isEmpty())
            DesignIssue.range(issues, "downDeg", downDeg, 0, kind == SectionPolar.FlapType.PLAIN ? 30 : 45,
                    "flap and control deflections of DATCOM's data");
        return issues;
    }

    @Override
    public double massKg() {
        return 0;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "role", input(),
                "kind", kind.name().toLowerCase(Locale.ROOT),
                "chordFraction", chordFraction,
                "fromSpan", fromSpan,
                "toSpan", toSpan,
                "downDeg", downDeg,
                "upDeg", upDeg);
    }

    static WingSurfaceDesign read(String name, Fields f) {
        return new WingSurfaceDesign(name,
                Rules.choice(f, "role", Role.class, Role.NONE),
                Rules.choice(f, "kind", SectionPolar.FlapType.class, SectionPolar.FlapType.PLAIN),
                f.number("chordFraction", 0.25),
                f.number("fromSpan", 0.60),
                f.number("toSpan", 0.95),
                f.number("downDeg", 20),
                f.number("upDeg", 20));
    }
}
