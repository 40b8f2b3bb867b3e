/*
 * Describes one station along the chassis frame: its kind, position, height offset, cross-member
 * section, bracing and tube-frame ring. It checks its values, writes them to a parameter map and
 * reads them back. `read` resolves the kind first, with `CROSSMEMBER` as the default, builds that
 * kind's preset at x = 0, and uses it for every absent field. `at` copies a station to a new
 * position.
 */
package dev.mcmod.hdfv.part.chassis;

import dev.mcmod.aerocore.api.frame.Section;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A station along the chassis frame: an axle, crossmember, mount or coupling point.
 */
public record ChassisStationDesign(
        String name,
        Kind kind,
        /**
         * Longitudinal position along the frame, metres.
         */
        double xM,
        /**
         * Vertical offset from the rails, metres.
         */
        double heightM,
        ChassisSettingsDesign.RailSection crossSection,
        double crossHeightM,
        double crossWidthM,
        double crossWallM,
        Brace brace,
        /**
         * Height of a tube frame's ring, metres.
         */
        double bayHeightM,
        /**
         * Width of the ring at its top, metres.
         */
        double bayTopWidthM,
        /**
         * Whether the ring is open at its top.
         */
        boolean openTop
) implements EngineComponent, RecordEditor.Shown {
    public static final String TYPE = "hdfv:chassis_station";

    public enum Kind {AXLE, CROSSMEMBER, ENGINE_MOUNT, BODY_MOUNT, FIFTH_WHEEL, KINGPIN, LANDING_LEGS}

    public enum Brace {NONE, SINGLE, X}
    /**
     * Only the reference fields are guarded here. Numeric limits are reported later by `check`.
     */
    public ChassisStationDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(crossSection, "crossSection");
        Objects.requireNonNull(brace, "brace");
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean shows(String parameter) {
        // The presets give both of these kinds a height of 0. `check` still tests `heightM` for
        // them.
        return switch (parameter) {
            // Crossmembers and body mounts have no height to set.
            case "heightM" -> kind != Kind.CROSSMEMBER && kind != Kind.BODY_MOUNT;
            default -> true;
        };
    }

    /**
     * The cross member's section.
     */
    public Section cross() {
        // Shares the rail mapping, so `ROUND_TUBE` takes `crossHeightM` as its diameter and
        // ignores `crossWidthM`.
        return crossSection.section(crossHeightM, crossWidthM, crossWallM);
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // A station carries no frame length, so the only requirement on x is that it is finite.
        if (!Double.isFinite(xM)) {
            issues.add(DesignIssue.invalid("xM", "A station is somewhere along the frame"));
        }
        // The negated form also rejects NaN, which would pass a plain `> 1.5` test.
        if (!(Math.abs(heightM) <= 1.5)) {
            issues.add(DesignIssue.invalid("heightM", "A mount is within 1.5 m of the rails"));
        }
        Rules.positive(issues, "crossHeightM", crossHeightM);
        Rules.positive(issues, "crossWidthM", crossWidthM);
        // For example, the body-mount preset of 0.08 × 0.04 allows walls below 0.02, and its 0.002
        // wall passes.
        if (!(crossWallM > 0 && crossWallM < 0.5 * Math.min(crossHeightM, crossWidthM))) {
            issues.add(DesignIssue.invalid("crossWallM", "The wall is thinner than half the section"));
        }
        // The ring limits apply to every kind, not only to tube frames. The presets' 0.5 high and
        // 0.9 wide fall within them.
        if (!(bayHeightM >= 0.1 && bayHeightM <= 3)) {
            issues.add(DesignIssue.invalid("bayHeightM", "A tube frame's ring is 0.1 to 3 m high"));
        }
        if (!(bayTopWidthM >= 0.1 && bayTopWidthM <= 3)) {
            issues.add(DesignIssue.invalid("bayTopWidthM", "A tube frame's ring is 0.1 to 3 m wide at its top"));
        }
        return issues;
    }

    @Override
    public double massKg() {
        return 0;
    }

    @Override
    public java.util.Map<String, Object> parameters() {
        // Every field is always written, with enums as lowercase names. There are no optional
        // entries, unlike in the frame settings.
        return Fields.object(
                "kind", lower(kind), "xM", xM, "heightM", heightM,
                "crossSection", lower(crossSection), "crossHeightM", crossHeightM,
                "crossWidthM", crossWidthM, "crossWallM", crossWallM,
                "brace", lower(brace),
                "bayHeightM", bayHeightM, "bayTopWidthM", bayTopWidthM, "openTop", openTop);
    }

    private static String lower(Enum<?> e) {
        return e.name().toLowerCase(Locale.ROOT);
    }

    static ChassisStationDesign read(String name, Fields f) {
        // The preset is placed at x = 0, so a missing `xM` reads as 0. The supplied name replaces
        // the preset's name.
        var d = defaults(Rules.choice(f, "kind", Kind.class, Kind.CROSSMEMBER), 0);
        return new ChassisStationDesign(name,
                d.kind, f.number("xM", d.xM), f.number("heightM", d.heightM),
                Rules.choice(f, "crossSection", ChassisSettingsDesign.RailSection.class, d.crossSection),
                f.number("crossHeightM", d.crossHeightM), f.number("crossWidthM", d.crossWidthM),
                f.number("crossWallM", d.crossWallM), Rules.choice(f, "brace", Brace.class, d.brace),
                f.number("bayHeightM", d.bayHeightM), f.number("bayTopWidthM", d.bayTopWidthM),
                f.bool("openTop", d.openTop));
    }

    /**
     * The default station of the given kind at position x.
     */
    public static ChassisStationDesign defaults(Kind kind, double x) {
        // The default name is the kind in lowercase, for example `FIFTH_WHEEL` becomes
        // "fifth_wheel".
        var n = kind.name().toLowerCase(Locale.ROOT);
        var tube = ChassisSettingsDesign.RailSection.RECT_TUBE;
        // All presets share a rectangular-tube cross member, no brace, and a closed 0.5 × 0.9
        // ring. They differ only in height offset and cross-member size.
        return switch (kind) {
            case AXLE -> new ChassisStationDesign(n, kind, x, -0.10, tube, 0.12, 0.06, 0.003, Brace.NONE, 0.5, 0.9, false);
            case CROSSMEMBER -> new ChassisStationDesign(n, kind, x, 0.0, tube, 0.10, 0.05, 0.003, Brace.NONE, 0.5, 0.9, false);
            case ENGINE_MOUNT -> new ChassisStationDesign(n, kind, x, 0.05, tube, 0.10, 0.05, 0.003, Brace.NONE, 0.5, 0.9, false);
            case BODY_MOUNT -> new ChassisStationDesign(n, kind, x, 0.0, tube, 0.08, 0.04, 0.002, Brace.NONE, 0.5, 0.9, false);
            case FIFTH_WHEEL -> new ChassisStationDesign(n, kind, x, 0.03, tube, 0.20, 0.10, 0.006, Brace.NONE, 0.5, 0.9, false);
            case KINGPIN -> new ChassisStationDesign(n, kind, x, 0.0, tube, 0.20, 0.12, 0.008, Brace.NONE, 0.5, 0.9, false);
            case LANDING_LEGS -> new ChassisStationDesign(n, kind, x, -0.10, tube, 0.15, 0.08, 0.005, Brace.NONE, 0.5, 0.9, false);
        };
    }

    /**
     * The same station moved to position x.
     */
    public ChassisStationDesign at(double x) {
        // Copies every other field unchanged, including the name.
        return new ChassisStationDesign(name, kind, x, heightM, crossSection,
                crossHeightM, crossWidthM, crossWallM, brace, bayHeightM, bayTopWidthM, openTop);
    }
}
