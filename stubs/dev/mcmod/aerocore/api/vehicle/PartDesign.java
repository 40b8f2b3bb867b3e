// Stand-in for aerocore's PartDesign: the editable, checkable description of a part, compiled into a Part.
package dev.mcmod.aerocore.api.vehicle;

import java.util.List;
import java.util.Map;

public interface PartDesign {
    /** The registered type id, e.g. "hdfv:box". */
    String type();

    String name();

    /** Everything wrong with or extrapolated by the design; INVALID issues stop {@link #compile()}. */
    List<DesignIssue> check();

    Part compile();

    /** The design values as JSON data; {@link PartTypes#read} hands them back to the type's reader. */
    default Map<String, Object> parameters() {
        return Map.of();
    }

    default Map<String, Object> toJson() {
        return Fields.object("type", type(), "name", name(), "parameters", parameters());
    }
}
