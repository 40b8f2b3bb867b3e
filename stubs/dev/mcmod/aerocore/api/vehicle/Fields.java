// Stand-in for aerocore's Fields: typed reading of one design JSON object, with the path used in issues.
package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reading a missing required key, or a value of the wrong kind, throws a DesignException on "path.key". */
public final class Fields {
    private final Map<?, ?> values;
    private final String path;

    private Fields(Map<?, ?> values, String path) {
        this.values = values;
        this.path = path;
    }

    /** The object at the path; anything but a JSON object is an invalid design. */
    public static Fields of(Object value, String path) {
        if (value instanceof Map<?, ?> m) return new Fields(m, path);
        throw new DesignException(List.of(DesignIssue.invalid(path, "Expected an object")));
    }

    /** An ordered JSON object from alternating keys and values. */
    public static Map<String, Object> object(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) throw new IllegalArgumentException("Keys and values must pair up");
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    public static List<Object> vector(Vec3d v) {
        return List.of(v.x(), v.y(), v.z());
    }

    public String path() {
        return path;
    }

    public boolean has(String key) {
        return values.containsKey(key) && values.get(key) != null;
    }

    public Object raw(String key) {
        return values.get(key);
    }

    private String at(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    private DesignException bad(String key, String what) {
        return new DesignException(List.of(DesignIssue.invalid(at(key), what)));
    }

    private Object required(String key) {
        if (!has(key)) throw bad(key, "Missing");
        return values.get(key);
    }

    public double number(String key) {
        if (required(key) instanceof Number n) return n.doubleValue();
        throw bad(key, "Expected a number");
    }

    public double number(String key, double fallback) {
        return has(key) ? number(key) : fallback;
    }

    public int integer(String key) {
        double d = number(key);
        if (d != Math.rint(d) || Math.abs(d) > Integer.MAX_VALUE) throw bad(key, "Expected a whole number");
        return (int) d;
    }

    public int integer(String key, int fallback) {
        return has(key) ? integer(key) : fallback;
    }

    public boolean bool(String key, boolean fallback) {
        if (!has(key)) return fallback;
        if (values.get(key) instanceof Boolean b) return b;
        throw bad(key, "Expected true or false");
    }

    public String string(String key) {
        if (required(key) instanceof String s) return s;
        throw bad(key, "Expected text");
    }

    public String string(String key, String fallback) {
        return has(key) ? string(key) : fallback;
    }

    public Vec3d vec(String key) {
        List<Object> l = list(key);
        if (l.size() != 3 || !(l.get(0) instanceof Number x) || !(l.get(1) instanceof Number y)
                || !(l.get(2) instanceof Number z)) {
            throw bad(key, "Expected three numbers");
        }
        return new Vec3d(x.doubleValue(), y.doubleValue(), z.doubleValue());
    }

    public Fields child(String key) {
        return of(required(key), at(key));
    }

    @SuppressWarnings("unchecked")
    public List<Object> list(String key) {
        if (required(key) instanceof List<?> l) return (List<Object>) l;
        throw bad(key, "Expected a list");
    }

    public List<Object> list(String key, List<?> fallback) {
        return has(key) ? list(key) : new ArrayList<>(fallback);
    }

    /** The list's objects, each read with its own path "key.i". */
    public List<Fields> objects(String key) {
        if (!has(key)) return List.of();
        List<Object> l = list(key);
        List<Fields> out = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) out.add(of(l.get(i), at(key) + "." + i));
        return out;
    }
}
