/*
 * Wraps a catalogue component as a part design whose check reports no issues and which compiles to
 * a MassPart holding the component's mass as a point at the origin; parameters and read convert it
 * to and from fields keyed by the component id.
 */
package dev.mcmod.hdfv.part.component;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.part.MassPart;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Компонент как чертёж ({@code hdfv:component}): точечная масса из каталога.
 */
public record ComponentDesign(String name, Component kind) implements PartDesign {

    public static final String TYPE = "hdfv:component";

    public ComponentDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
    }

    public static ComponentDesign of(Component c) {
        return new ComponentDesign(c.id(), c);
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public List<DesignIssue> check() {
        // No rule applies to a catalogue item, so the list is always empty and the validity check
        // in compile has nothing to report.
        return List.of();
    }

    @Override
    public Part compile() {
        DesignException.throwIfInvalid(check());
        // BED_CASTING, for example, becomes a 40 kg point at the origin.
        var mass = MassProperties.point(kind.kg, Vec3d.ZERO);
        return new MassPart(this, mass, List.of());
    }

    public Map<String, Object> parameters() {
        // Only the kind id is written; read restores the name from a "name" field and defaults it
        // to that id.
        return Fields.object("kind", kind.id());
    }

    public static PartDesign read(Fields f) {
        // A missing kind falls back to steel_plate, and the value is lower-cased so "CUT_GEAR"
        // matches; only a kind that is present but unknown reaches the exception below.
        Component c = Component.ofId(f.string("kind", "steel_plate").toLowerCase(Locale.ROOT));
        if (c == null) {
            throw new IllegalArgumentException("No component " + f.string("kind", ""));
        }
        return new ComponentDesign(f.string("name", c.id()), c);
    }
}
