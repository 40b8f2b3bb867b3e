package dev.mcmod.hdfv.part.air;

import dev.mcmod.aerocore.api.InertiaTensor;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/** Shared plumbing for the compound part families. */
public final class Components {
    private Components() {
    }

    /** Read one sub-component record, preferring a named {@code parameters} block. */
    public static <T> T read(Fields f, String key, BiFunction<String, Fields, T> reader) {
        Fields c = f.child(key);
        // A nested parameters block wins over the record's own fields; the name defaults to the
        // key.
        return reader.apply(c.string("name", key), c.has("parameters") ? c.child("parameters") : c);
    }

    /** Every sub-component's issues, namespaced ({@code "wing.span"}). */
    public static List<DesignIssue> issues(Map<String, EngineComponent> components) {
        List<DesignIssue> out = new ArrayList<>();
        for (var e : components.entrySet())
            for (DesignIssue i : e.getValue().check())
                out.add(i.under(e.getKey()));
        return out;
    }

    /** Whether any of {@code issues} is invalid. */
    public static boolean invalid(List<DesignIssue> issues) {
        return issues.stream().anyMatch(i -> i.kind() == DesignIssue.Kind.INVALID);
    }

    /** Extrapolation warnings among {@code issues} (already namespaced). */
    public static List<DesignIssue> extrapolations(List<DesignIssue> issues) {
        return issues.stream().filter(i -> i.kind() == DesignIssue.Kind.EXTRAPOLATION).toList();
    }

    /**
     * Mass properties of a solid box of the given mass and size at {@code centre}, with
     * small floors on the mass and each dimension.
     */
    public static MassProperties box(double massKg, Vec3d centre, Vec3d size) {
        // The floors keep the inertia tensor non-zero: a 0 kg flat box still gets 1e-6 kg and 1 mm
        // thickness.
        double m = Math.max(massKg, 1.0e-6);
        return MassProperties.of(m, centre, InertiaTensor.box(m,
                new Vec3d(Math.max(size.x(), 1.0e-3), Math.max(size.y(), 1.0e-3), Math.max(size.z(), 1.0e-3))));
    }

    /** The {@code parameters} block for the given components. */
    public static Map<String, Object> parameters(Map<String, EngineComponent> components) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (var e : components.entrySet())
            m.put(e.getKey(), e.getValue().toJson());
        return m;
    }
}
