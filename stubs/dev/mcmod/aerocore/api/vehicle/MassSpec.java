// Stand-in for aerocore's MassSpec: how a part's mass is found -- given outright, or derived from its shape
// as a solid or a shell of a material.
package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.List;
import java.util.Map;
import java.util.function.DoubleFunction;

public sealed interface MassSpec {
    /** A given mass, spread like the shape; a non-null centre replaces the shape's. */
    record Given(double massKg, Vec3d centre) implements MassSpec {}

    /** The shape's own mass in the material: an infinite thickness means solid. */
    record Derived(Material material, double thicknessM) implements MassSpec {}

    static MassSpec given(double massKg) {
        return new Given(massKg, null);
    }

    static MassSpec solid(Material material) {
        return new Derived(material, Double.POSITIVE_INFINITY);
    }

    static MassSpec shell(Material material, double thicknessM) {
        return new Derived(material, thicknessM);
    }

    /** The mass from a shape, given as unit-density mass properties for a wall thickness. */
    default MassProperties resolve(DoubleFunction<MassProperties> shape) {
        return switch (this) {
            case Given g -> {
                MassProperties unit = shape.apply(Double.POSITIVE_INFINITY);
                MassProperties m = unit.massKg() > 0 ? unit.scaled(g.massKg() / unit.massKg())
                        : MassProperties.point(g.massKg(), unit.centre());
                yield g.centre() == null ? m : MassProperties.of(m.massKg(), g.centre(), m.inertia());
            }
            case Derived d -> shape.apply(d.thicknessM()).scaled(d.material().densityKgPerM3());
        };
    }

    /** Adds what is wrong, under the parameter path; a part that must float may not be solid. */
    default void check(List<DesignIssue> issues, String path, boolean shellOnly) {
        switch (this) {
            case Given g -> {
                if (!(g.massKg() > 0) || Double.isInfinite(g.massKg())) {
                    issues.add(DesignIssue.invalid(path + ".kg", "Mass must be positive"));
                }
            }
            case Derived d -> {
                if (!(d.material().densityKgPerM3() > 0) || Double.isInfinite(d.material().densityKgPerM3())) {
                    issues.add(DesignIssue.invalid(path + ".density", "Density must be positive"));
                }
                if (!(d.thicknessM() > 0)) {
                    issues.add(DesignIssue.invalid(path + ".thicknessM", "Thickness must be positive"));
                } else if (shellOnly && Double.isInfinite(d.thicknessM())) {
                    issues.add(DesignIssue.invalid(path + ".thicknessM", "This part must be a shell, not solid"));
                }
            }
        }
    }

    default Map<String, Object> toJson() {
        return switch (this) {
            case Given g -> g.centre() == null ? Fields.object("kg", g.massKg())
                    : Fields.object("kg", g.massKg(), "centre", Fields.vector(g.centre()));
            case Derived d -> Double.isInfinite(d.thicknessM())
                    ? Fields.object("material", d.material().name(), "density", d.material().densityKgPerM3())
                    : Fields.object("material", d.material().name(), "density", d.material().densityKgPerM3(),
                            "thicknessM", d.thicknessM());
        };
    }

    static MassSpec fromJson(Fields f) {
        if (f.has("kg")) return new Given(f.number("kg"), f.has("centre") ? f.vec("centre") : null);
        String name = f.string("material", "steel");
        Material named = Material.named(name);
        Material m = f.has("density") ? new Material(name, f.number("density")) : named;
        if (m == null) throw new DesignException(List.of(DesignIssue.invalid(f.path() + ".material", "Unknown material " + name)));
        return new Derived(m, f.number("thicknessM", Double.POSITIVE_INFINITY));
    }
}
