/*
 * Loads the detail models from `.obj` resources on the classpath and caches them by level of
 * detail. `mesh` builds a key from the part's path and the requested level. On a miss, `read`
 * parses the whole file once, and both its `lod0` and `lod1` groups are stored before the
 * requested one is returned. While the file is parsed, each material name is resolved to a
 * `Finishes` entry and a colour. All cache access goes through the synchronized `mesh`.
 */
package dev.mcmod.hdfv.neoforge.client.model;

import dev.mcmod.aerocore.api.mesh.Mesh;
import dev.mcmod.aerocore.api.mesh.ObjReader;
import dev.mcmod.hdfv.look.Finishes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The detail models. The file carries its own per-triangle materials, and this reader maps each
 * material id to a canonical {@link Finishes} entry plus a colour. Meshes are built once and cached
 * per part and level of detail.
 */
public final class DetailKit {
    /**
     * Not instantiable; everything is reached through the static `mesh`.
     */
    private DetailKit() {
    }

    /**
     * Each part names its {@code .obj} under {@code models/part/} and its nominal size.
     */
    public enum Part {
        // --- detail parts ---
        HEX_BOLT("hex_bolt", 0.01), HEX_NUT("hex_nut", 0.01), SOCKET_CAP("socket_cap", 0.01),
        P_CLAMP("p_clamp", 0.01), HOSE_CLAMP("hose_clamp", 0.025), AN_FITTING("an_fitting", 0.0095),
        HOSE_END("hose_end", 0.013), CONNECTOR("connector", 0.019),
        IGNITER("igniter", 0.022), SPARK_PLUG("spark_plug", 0.014), SENSOR("sensor", 0.022),
        THERMOCOUPLE("thermocouple", 0.008),
        ACTUATOR("actuator", 1.0), ROD_END("rod_end", 0.01), NOZZLE_PETAL("nozzle_petal", 1.0),
        HINGE("hinge", 0.06),
        RIVET("rivet", 0.005), LIFTING_EYE("lifting_eye", 0.06), MOUNT_LUG("mount_lug", 0.06),
        SOLENOID("solenoid", 0.045),
        DATA_PLATE("data_plate", 0.08),
        // --- vehicle parts ---
        HEADLAMP_ROUND("vehicle", "headlamp_round", 0.18),
        HEADLAMP_PROJECTOR("vehicle", "headlamp_projector", 0.26),
        TAIL_LAMP("vehicle", "tail_lamp", 0.28),
        NAV_LIGHT("vehicle", "nav_light", 0.12),
        BEACON("vehicle", "beacon", 0.12),
        DOOR_MIRROR("vehicle", "door_mirror", 0.22),
        WIPER("vehicle", "wiper", 0.55),
        DOOR_HANDLE("vehicle", "door_handle", 0.13),
        FUEL_FLAP("vehicle", "fuel_flap", 0.1),
        ANTENNA("vehicle", "antenna", 0.6),
        PITOT("vehicle", "pitot", 0.15),
        CLEAT("vehicle", "cleat", 0.2),
        PLATE_FRAME("vehicle", "plate_frame", 0.54),
        EXHAUST_TIP("vehicle", "exhaust_tip", 0.07),
        DAMPER_BODY("vehicle", "damper_body", 1.0),
        DAMPER_ROD("vehicle", "damper_rod", 1.0),
        // --- interior parts ---
        CAR_SEAT("interior", "car_seat", 0.5),
        BENCH_SEAT("interior", "bench_seat", 1.3),
        AIRCRAFT_SEAT("interior", "aircraft_seat", 0.48),
        CABIN_SEAT("interior", "cabin_seat", 0.45),
        STEERING_WHEEL("interior", "steering_wheel", 0.38),
        YOKE("interior", "yoke", 0.3),
        STICK("interior", "stick", 0.44),
        COLLECTIVE("interior", "collective", 0.58),
        PEDAL("interior", "pedal", 0.28),
        RUDDER_PEDALS("interior", "rudder_pedals", 0.24),
        GEAR_LEVER("interior", "gear_lever", 0.21),
        THROTTLE_QUADRANT("interior", "throttle_quadrant", 0.12),
        HELM_WHEEL("interior", "helm_wheel", 0.4),
        GAUGE("interior", "gauge", 0.08),
        BINNACLE("interior", "binnacle", 0.32);

        /** Path under {@code models/part/} without the extension: folder and file name. */
        final String file;
        /** Nominal size of the part. */
        public final double size;

        /**
         * The two-argument form puts the part in the `detail` folder, so `HEX_BOLT` resolves to
         * `detail/hex_bolt`.
         */
        Part(String file, double size) {
            this("detail", file, size);
        }

        Part(String dir, String file, double size) {
            // For example, `("vehicle", "wiper")` gives `vehicle/wiper`, which `read` opens as
            // `/assets/hdfv/models/part/vehicle/wiper.obj`.
            this.file = dir + "/" + file;
            this.size = size;
        }
    }

    /**
     * ARGB colour per material name used in the files; a name not listed here takes the fallback
     * colour in `read`.
     */
    private static final Map<String, Integer> COLOURS = Map.ofEntries(
            Map.entry("machined_steel", -4998978),
            Map.entry("stainless", -5328201),
            Map.entry("forged_steel", -9472643),
            Map.entry("brass", -3627926),
            Map.entry("copper", -4689101),
            Map.entry("rubber", -14934753),
            Map.entry("plastic", -13816013),
            Map.entry("ceramic", -1052689),
            Map.entry("cast_aluminium", -4604478),
            Map.entry("paint", -12958382),
            Map.entry("braided_hose", -4209721),
            Map.entry("inconel", -7700104),
            Map.entry("cast_iron", -13882065),
            Map.entry("chrome", -1907224),
            Map.entry("tyre", -15000546),
            Map.entry("leather", -13752541),
            Map.entry("fabric", -12894652),
            Map.entry("carpet", -14013650),
            Map.entry("dash_plastic", -14210772),
            Map.entry("teak", -6591683),
            Map.entry("lamp_clear", -986122),
            Map.entry("lamp_red", -4057060),
            Map.entry("lamp_amber", -1733614));

    private static final Map<String, Mesh> CACHE = new HashMap<>();

    /**
     * `fine` selects `lod0`, otherwise `lod1`. The lock covers both the lookup and the parse, so a
     * second caller for the same part waits and then finds the entry already cached.
     */
    public static synchronized Mesh mesh(Part part, boolean fine) {
        String key = part.file + (fine ? "/lod0" : "/lod1");
        Mesh m = CACHE.get(key);
        if (m != null) {
            return m;
        }
        var r = read(part.file);
        // Both groups come from one parse, so a later request for the other level of detail is
        // served from the cache without reading the file again.
        CACHE.put(part.file + "/lod0", r.group("lod0"));
        CACHE.put(part.file + "/lod1", r.group("lod1"));
        return CACHE.get(key);
    }

    private static ObjReader.Result read(String file) {
        String path = "/assets/hdfv/models/part/" + file + ".obj";
        // Try-with-resources closes the stream even when parsing throws.
        try (InputStream in = DetailKit.class.getResourceAsStream(path)) {
            // `getResourceAsStream` returns null for a missing resource. The null is turned into
            // an exception that names the full path.
            if (in == null) {
                throw new IllegalStateException("missing detail part " + path);
            }
            return ObjReader.read(
                    new InputStreamReader(in, StandardCharsets.UTF_8),
                    name -> {
                        // Each finish is matched by its id with an `hdfv:` prefix, so `brass`
                        // looks for `hdfv:brass`. A name with no match gets `MACHINED_STEEL`.
                        var f = Finishes.ALL.stream()
                                .filter(x -> x.id().equals("hdfv:" + name))
                                .findFirst().orElse(Finishes.MACHINED_STEEL);
                        // The colour lookup is independent of the finish match. A listed name can
                        // therefore keep its own colour even when its finish falls back to
                        // machined steel.
                        return new ObjReader.Material(f, COLOURS.getOrDefault(name, -6249302));
                    }, 1.0);
        } catch (IOException e) {
            // Read and close failures are rethrown unchecked, so `mesh` needs no `throws` clause.
            throw new UncheckedIOException(e);
        }
    }
}
