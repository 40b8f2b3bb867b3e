// Stand-in for aerocore's PartTypes: the registry of design readers by type id.
package dev.mcmod.aerocore.api.vehicle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class PartTypes {
    private static final Map<String, Function<Fields, ? extends PartDesign>> READERS = new LinkedHashMap<>();

    private PartTypes() {}

    public static synchronized void register(String type, Function<Fields, ? extends PartDesign> reader) {
        READERS.put(type, reader);
    }

    /**
     * Reads a design written by {@link PartDesign#toJson()}: {"type", "name", "parameters"}. The reader sees the
     * parameters with the name beside them.
     */
    public static PartDesign read(Object json, String path) {
        Fields f = Fields.of(json, path);
        String type = f.string("type");
        Function<Fields, ? extends PartDesign> reader;
        synchronized (PartTypes.class) {
            reader = READERS.get(type);
        }
        if (reader == null) {
            throw new DesignException(List.of(DesignIssue.invalid(path + ".type", "Unknown part type " + type)));
        }
        Map<String, Object> view = new LinkedHashMap<>();
        if (f.has("parameters")) {
            Fields.of(f.raw("parameters"), path + ".parameters");
            ((Map<?, ?>) f.raw("parameters")).forEach((k, v) -> view.put(String.valueOf(k), v));
        }
        if (f.has("name")) view.putIfAbsent("name", f.string("name"));
        return reader.apply(Fields.of(view, path + ".parameters"));
    }
}
