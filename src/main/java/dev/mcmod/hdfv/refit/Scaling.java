/*
 * Rebuilds vehicle blueprints at a new size by copying each part record through reflection and
 * multiplying its numbers by a power of the scale. exponent picks that power for one field, factor
 * turns it into a multiplier, and value applies it by the field's runtime type, recursing into
 * nested records of this mod and lists of them. The scaled overloads drive the walk, and tidy
 * rounds every multiplied number so that float noise does not leak into the rebuilt designs.
 */
package dev.mcmod.hdfv.refit;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.MassSpec;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.part.engine.EngineMaterial;
import dev.mcmod.hdfv.part.wheel.HardpointsDesign;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.RecordComponent;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scales a vehicle by rebuilding its part records with scaled values.
 *
 * <p>Each numeric field is raised to a power of the scale chosen by field name or by its unit: linear values
 * grow by s, area s squared, volume and mass s cubed, flow s squared, moment of inertia s to the fifth.
 * Dimensionless numbers never move.
 */
public final class Scaling {
    private Scaling() { }

    /** The allowed scale range. */
    public static final double MIN = 0.5;
    public static final double MAX = 2.0;

    /**
     * Maps a unit suffix to the power of s, so with s = 2 a "kg" field grows 8 times, "rpm" halves
     * through the power of -1, and "N·s/m" grows by 2^2.5, about 5.657.
     */
    private static final Map<String, Double> UNITS = Map.ofEntries(
            Map.entry("m", 1.0), Map.entry("in", 1.0), Map.entry("m²", 2.0), Map.entry("m³", 3.0), Map.entry("kg·m²", 5.0),
            Map.entry("kg", 3.0), Map.entry("kg/s", 2.0), Map.entry("m³/s", 2.0), Map.entry("cm³/min", 2.0),
            Map.entry("N", 2.0), Map.entry("N·m", 3.0), Map.entry("N/m", 2.0), Map.entry("N·s/m", 2.5),
            Map.entry("N·m·s/rad", 4.0), Map.entry("rpm", -1.0), Map.entry("Pa", 0.0), Map.entry("K", 0.0),
            Map.entry("°C", 0.0), Map.entry("°", 0.0));
    /**
     * Per-field overrides that win over the unit. Keys are either a bare field name or
     * "SimpleClassName.field", and the qualified form is tried first.
     */
    private static final Map<String, Double> EXPONENTS = Map.ofEntries(
            Map.entry("occupantKg", 0.0), Map.entry("cargoDensityKgM3", 0.0), Map.entry("densityKgPerM3", 0.0),
            Map.entry("floorKgM2", 1.0), Map.entry("designAltitudeM", 0.0), Map.entry("kickUpX", 1.0),
            Map.entry("neckX", 1.0), Map.entry("dValueKn", 2.0), Map.entry("crankTimeS", 0.0),
            Map.entry("maxPowerW", 2.0), Map.entry("flapSpringNmPerRad", 3.0), Map.entry("reedFrequencyHz", -1.0),
            Map.entry("TyreDesign.pressurePa", 1.0), Map.entry("TyreDesign.ratedPressurePa", 1.0),
            Map.entry("StrutDesign.extendedPressurePa", 1.0), Map.entry("BrakeDesign.maxPressurePa", 1.0),
            Map.entry("Point.y", 1.0), Map.entry("Point.z", 1.0), Map.entry("OnBody.x", 1.0),
            Map.entry("LampSpec.x", 1.0), Map.entry("GearsetDesign.forwardRatios", 0.0));
    /**
     * Field names that carry no unit suffix and keep their value at any scale.
     */
    static final Set<String> DIMENSIONLESS = Set.of(
            "ackermann", "areaRatio", "aspectRatio", "axialTipRatio", "axleAt", "backPressureFactor", "beltFraction",
            "biasRatio", "bleedShare", "boosterPressureRatio", "bypassPressureLoss", "bypassRatio", "camber",
            "camberPosition", "cargoFill", "characteristicVelocityEfficiency", "chordFraction", "combustionEfficiency",
            "compoundGrip", "compressionRatio", "compressorEfficiency", "contractionRatio", "coolingBleed",
            "coolingEffectiveness", "counterweightRatio", "creepShare", "designMach", "designSpeedMps", "dragCoefficient",
            "ductRecovery", "efficiency", "exhaustPressureRatio", "exhaustThroatRatio", "exitAreaRatio",
            "expansionRatio", "fill", "filterLoss", "finalRatio", "flameholderLoss", "frictionCoefficient",
            "frictionFactor", "fromSpan", "frontShare", "frontSpar", "fuelFill", "fullLoadLambda", "fullMach", "fullness",
            "glassOpacity", "handbrakeShare", "highRatio", "hingeOffset", "hubRatio", "hubTipRatio", "idleFraction",
            "injectantVelocityRatio", "inletMach", "intakeThroatRatio", "intercoolerEffectiveness",
            "internalContraction", "isolatorLengthOverHeight", "kineticEnergyEfficiency", "leanLimit", "levelRatePerS",
            "lightMach", "lightOffFraction", "linerRoughness", "loadFactor", "lockFactor", "lowRatio", "lower1", "lower2",
            "lower3", "lower4", "lowerExponent", "maxBoostRatio", "maxEquivalenceRatio", "maxMach", "maxRatio",
            "maxSpeedFraction", "maxThroatRatio", "mechanicalEfficiency", "minMach", "mixingTimeS", "motorOctane",
            "noseBluntness", "nozzleAreaRatio", "nozzleVelocityCoefficient", "openMach", "partLoadLambda", "pitchDamping",
            "pitchRatio", "polytropicEfficiency", "portFlowCoefficient", "preloadShare", "pressureLoss", "pressureRatio",
            "pressureRetention", "ratio", "ratioRatePerS", "rearSpar", "reboundMultiple", "recovery", "researchOctane",
            "retractTimeS", "reverseRatio", "ringTensionRatio", "rollDamping", "roofWidthRatio", "rootChordRatio",
            "rootCutout", "rootThickness", "safetyFactor", "shiftTimeS", "stallTorqueRatio", "startRate",
            "steerCrossoverMps", "steerRatio", "steerRatioHigh", "sternShape", "stringerShare", "subsonicRecovery",
            "supercriticalMargin", "supportedAt", "surgeMargin", "surgeReserve", "thickness", "thicknessRatio",
            "tipChordRatio", "tipTaper", "tipThickness", "toSpan", "trailingEdgeThickness", "turbineEfficiency", "upper1",
            "upper2", "upper3", "upper4", "upperExponent", "windowShare", "yawDamping",
            // Fields listed by name rather than by unit.
            "aspect", "t", "eta", "chord", "across", "up",
            "grilleWidth", "grilleHeight", "lampWidth", "lampHeight", "bumperHeight");

    /**
     * The power of this field: the per-field map first, then hardpoints as linear, then the unit map,
     * then the dimensionless set; null when unknown.
     */
    public static Double exponent(Class<?> owner, String name) {
        // The qualified key lets one class override a bare entry. For example,
        // TyreDesign.pressurePa gets a power of 1, while other "Pa" fields get 0 through the unit
        // map.
        Double e = EXPONENTS.get(owner.getSimpleName() + "." + name);
        if (e == null) e = EXPONENTS.get(name);
        if (e != null) return e;
        // Every HardpointsDesign field not named in the override map counts as a length, whatever
        // its unit.
        if (owner == HardpointsDesign.class) return 1.0;
        var unit = RecordEditor.unit(name);
        // A unit that is present but missing from UNITS yields null, not 0, so the field counts as
        // unknown rather than dimensionless.
        if (!unit.isEmpty()) return UNITS.get(unit);
        return DIMENSIONLESS.contains(name) ? 0.0 : null;
    }

    /** Whether a scale lies within MIN and MAX, with a small floating point tolerance. */
    public static boolean validated(double s) {
        // The tolerance lets values that land a hair outside the range pass. For example,
        // 2.0000000000001 still validates, but 2.001 does not.
        return s >= MIN - 1e-12 && s <= MAX + 1e-12;
    }

    /** Every part rebuilt scaled, mount positions included. The connections go through untouched. */
    public static VehicleBlueprint scaled(VehicleBlueprint b, double s) {
        // Zero, negative, NaN and infinite scales are rejected here. The MIN to MAX range is not
        // enforced; that is left to validated.
        if (s <= 0 || !Double.isFinite(s)) throw new IllegalArgumentException("A scale is positive");
        var parts = new ArrayList<VehicleBlueprint.Entry>(b.parts().size());
        for (var e : b.parts()) {
            var m = e.mount();
            // Only the mount position is scaled, while the three angles and the attachment
            // references are carried over as they are.
            var moved = new Mount(tidy(m.position().scale(s)), m.yawDeg(), m.pitchDeg(), m.rollDeg(), m.attachPart(), m.attachPoint());
            // At scale 1 the original mount object is kept. The part design also comes back as the
            // same instance, through the identity shortcut in the overload below.
            parts.add(new VehicleBlueprint.Entry(e.id(), scaled(e.design(), s), s == 1 ? m : moved, e.bindings()));
        }
        return new VehicleBlueprint(b.name(), parts, b.connections());
    }

    /** Rebuild a record design at scale: non-record designs throw, 1 is the identity. */
    public static PartDesign scaled(PartDesign d, double s) {
        if (s <= 0 || !Double.isFinite(s)) throw new IllegalArgumentException("A scale is positive");
        // Returns the very same instance, so callers must not expect a copy at scale 1.
        if (s == 1) return d;
        if (!(d instanceof Record r)) throw new IllegalArgumentException("Not a record: " + d.type());
        return (PartDesign) record(r, s);
    }

    /**
     * Builds a new instance of the same record class from scaled component values. The owner
     * passed down is the record's own class, so qualified override keys match against it.
     */
    private static Record record(Record r, double s) {
        // Record components come back in canonical constructor order, so args and types line up
        // with the parameters found below.
        var components = r.getClass().getRecordComponents();
        var args = new Object[components.length];
        var types = new Class<?>[components.length];
        for (int i = 0; i < components.length; i++) {
            var c = components[i];
            types[i] = c.getType();
            args[i] = value(r.getClass(), c.getName(), read(c, r), s);
        }
        try {
            var constructor = r.getClass().getDeclaredConstructor(types);
            constructor.setAccessible(true);
            // setAccessible above allows rebuilding records whose constructor is not public.
            return (Record) constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            // Unwraps failures thrown inside the record's constructor, such as its own validation,
            // so callers see the original exception type.
            throw e.getCause() instanceof RuntimeException x ? x : new IllegalArgumentException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object value(Class<?> owner, String name, Object v, double s) {
        return switch (v) {
            case null -> null;
            case Double d -> {
                double f = factor(owner, name, s);
                // f is computed once per field. For example, a "kg" field of 10 at s = 2 gets f =
                // 8 and becomes 80.0.
                yield f == 1 ? d.doubleValue() : tidy(d * f);   // skip the round trip where nothing is factored
            }
            // One factor applies to the whole array. GearsetDesign.forwardRatios has power 0, so
            // its array is only cloned.
            case double[] a -> {
                double f = factor(owner, name, s);
                var out = a.clone();
                if (f != 1) {
                    for (int i = 0; i < out.length; i++) out[i] = tidy(out[i] * f);
                }
                yield out;
            }
            // Vector fields are always scaled linearly, whatever the field is called.
            case Vec3d p -> tidy(p.scale(s));
            // A given mass scales by s cubed, and its centre of mass moves with the geometry. A
            // null centre stays null.
            case MassSpec.Given g -> new MassSpec.Given(tidy(g.massKg() * s * s * s),
                    g.centre() == null ? null : tidy(g.centre().scale(s)));
            // A derived mass keeps its material and scales only its thickness linearly, so the
            // mass it yields follows from the new geometry.
            case MassSpec.Derived m -> new MassSpec.Derived(m.material(), tidy(m.thicknessM() * s));
            case EngineMaterial m -> m;
            case List<?> list -> {
                var out = new ArrayList<Object>(list.size());
                // Only list elements that are records of this mod are rebuilt, and every other
                // element is copied unchanged. The result is unmodifiable.
                for (var o : list) out.add(o instanceof Record x && own(x) ? record(x, s) : o);
                yield List.copyOf(out);
            }
            // Records from outside the mod's packages fall through to the default case and are
            // shared, not copied.
            case Record x when own(x) -> record(x, s);
            default -> v;
        };
    }

    /** Round factored numbers to 12 significant digits; zero and non-finite values pass through. */
    static double tidy(double v) {
        if (v == 0 || !Double.isFinite(v)) return v;
        // MathContext(12) rounds half-up on the exact binary value. For example, 0.1 * 3 =
        // 0.30000000000000004 rounds to 0.3.
        return new BigDecimal(v).round(new MathContext(12)).doubleValue();
    }

    private static Vec3d tidy(Vec3d p) {
        return new Vec3d(tidy(p.x()), tidy(p.y()), tidy(p.z()));
    }

    private static boolean own(Record r) {
        // Decides by package prefix which records count as part data that may be rebuilt.
        return r.getClass().getName().startsWith("dev.mcmod.hdfv.");
    }

    private static double factor(Class<?> owner, String name, double s) {
        var e = exponent(owner, name);
        // Unknown fields (null) and dimensionless ones (0) both give a factor of exactly 1, so
        // value leaves them untouched and unrounded.
        return e == null || e == 0 ? 1 : Math.pow(s, e);
    }

    private static Object read(RecordComponent c, Record r) {
        try {
            // Needed to read components of records that are not public.
            c.getAccessor().setAccessible(true);
            return c.getAccessor().invoke(r);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
