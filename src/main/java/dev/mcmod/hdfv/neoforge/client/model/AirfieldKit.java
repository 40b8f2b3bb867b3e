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
import java.util.Locale;
import java.util.Map;

/**
 * The airfield parts, as material-tagged mesh groups. The file carries its own per-triangle
 * materials, and this reader only maps each material id to a canonical {@link Finishes} entry plus
 * a colour. Meshes are built once and cached per part, level of detail and paint colour.
 */
public final class AirfieldKit {
    private AirfieldKit() {
    }

    public enum Part {
        CAB_CONSOLE, RADAR_ANTENNA, RADAR_PEDESTAL, ANEMOMETER_MAST, ANEMOMETER_CUPS,
        ENTRANCE_CANOPY, RAILING, WINDSOCK_HEAD, CAB_CONSOLE_SIDE,
        SUPERVISOR_DESK, CEILING_LIGHT, DISTRIBUTION_BOARD, CABLE_TRAY, NOTICE_BOARD, WALL_CLOCK;

        /** The resource file name for this part: the constant's name in lower case. */
        public String file() {
            // Locale.ROOT keeps the file names the same under any default locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Where the sock's hoop starts relative to the top of the pole, along the wind and up, in metres. */
    public static final double HOOP_X = 0.30;
    /**
     * A negative value puts the hoop below the pole's top.
     */
    public static final double HOOP_Y = -0.12;
    public static final double HOOP_R = 0.36;                           // hoop radius

    public static final double PEDESTAL_TOP = 0.90;

    /** Where the anemometer's cups sit, in metres. */
    public static final double CUPS_X = 0.60;
    public static final double CUPS_Y = 3.55;

    /** Colour per material id; the {@code "paint"} material takes the caller's colour instead. */
    private static final Map<String, Integer> COLOURS = Map.ofEntries(
            Map.entry("machined_steel", -4998978), Map.entry("brushed_steel", -5656908),
            Map.entry("stainless", -5328201), Map.entry("rubber", -14934753),
            Map.entry("plastic", -13816013), Map.entry("glass", -14665654), Map.entry("chrome", -1907224),
            Map.entry("dash_plastic", -10525590), Map.entry("fabric", -13880254),
            Map.entry("lamp_clear", -986122), Map.entry("lamp_red", -4057060),
            Map.entry("leather", -5736114), Map.entry("paint_matte", -1118488));

    /**
     * Every access goes through the synchronized mesh(). Entries are never removed.
     */
    private static final Map<String, Mesh> CACHE = new HashMap<>();

    /** One part, with {@code paint} filling its {@code "paint"} material slot. */
    public static synchronized Mesh mesh(Part part, boolean fine, int paint) {
        // The key includes the paint, so each distinct colour adds its own two entries.
        String key = part.file() + (fine ? "/lod0/" : "/lod1/") + Integer.toHexString(paint);
        Mesh m = CACHE.get(key);
        if (m != null) {
            return m;
        }
        // One read fills both levels of detail, so the other level's next request is a cache hit.
        var r = read(part.file(), paint);
        CACHE.put(part.file() + "/lod0/" + Integer.toHexString(paint), r.group("lod0"));
        CACHE.put(part.file() + "/lod1/" + Integer.toHexString(paint), r.group("lod1"));
        return CACHE.get(key);
    }

    private static ObjReader.Result read(String file, int paint) {
        // The leading slash makes this an absolute classpath path.
        String path = "/assets/hdfv/models/part/airfield/" + file + ".obj";
        try (InputStream in = AirfieldKit.class.getResourceAsStream(path)) {
            if (in == null) {
                // A missing file fails here and names the path, rather than failing later with a
                // null stream.
                throw new IllegalStateException("missing airfield part " + path);
            }
            return ObjReader.read(
                    new InputStreamReader(in, StandardCharsets.UTF_8),
                    name -> {
                        // A material id is matched as "hdfv:" plus its name. Unknown names get
                        // machined steel, and the search is linear for each material.
                        var f = Finishes.ALL.stream()
                                .filter(x -> x.id().equals("hdfv:" + name))
                                .findFirst().orElse(Finishes.MACHINED_STEEL);
                        return new ObjReader.Material(f,
                                "paint".equals(name) ? paint : COLOURS.getOrDefault(name, -6249302));
                    }, 1.0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
