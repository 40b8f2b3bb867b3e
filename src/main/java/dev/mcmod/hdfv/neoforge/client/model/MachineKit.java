package dev.mcmod.hdfv.neoforge.client.model;

import dev.mcmod.aerocore.api.mesh.Finish;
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
 * The shop-floor machine kit: machine parts read from {@code .obj} files under
 * {@code machine/}, each carrying a {@code lod0} and a {@code lod1} group and one
 * material per finish. Material names select the finish ({@code hdfv:<name>}) and
 * a fallback colour; the {@code paint} material takes the requested paint colour.
 */
public final class MachineKit {

    private MachineKit() {}

    /** The kit's parts; each names an {@code .obj} file. */
    public enum Part {
        CONTROL_PENDANT,
        NC_CABINET,
        MOTOR,
        COOLANT_NOZZLE,
        GUARD_WINDOW,
        WHEELHEAD,
        GRINDING_WHEEL,
        REGULATING_WHEEL,
        CENTRELESS_FRAME,
        INTERNAL_SPINDLE,
        MAGNETIC_CHUCK,
        CENTRE_STOCK,
        DIAMOND_DRESSER,
        TOOL_GRINDER_HEAD,
        HONING_HEAD,
        HONING_TOOL,
        LAPPING_PLATE,
        LAP_RING,
        POLISHING_HEAD,
        BUFF_WHEEL,
        VIBRATORY_BOWL,
        HOB_SLIDE,
        HOB,
        SHAPER_CUTTER,
        GEAR_WORK,
        SHAPER_RAM,
        SLOTTER_RAM,
        BROACH,
        BAND_SAW_BOW,
        CIRCULAR_SAW_BLADE,
        COLD_SAW_HEAD,
        HACKSAW_FRAME,
        BAR_VISE,
        EDM_QUILL,
        EDM_RAM,
        WIRE_HEAD,
        HOLE_EDM_HEAD,
        ECM_CELL,
        GANTRY_BEAM,
        LASER_HEAD,
        PLASMA_TORCH,
        WATERJET_HEAD,
        FUME_HOOD,
        THREAD_ROLLING_HEAD,
        THREAD_ROLL,
        FLAT_DIE,
        TAPPING_ARM,
        C_FRAME_RIVETER,
        RIVET_RAM,
        RIVET_GUN,
        DRILL_RIVET_HEAD;

        /** The object name in machine/ (the constant, lower-cased). */
        public String file() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Fallback colours (ARGB) per material group. */
    private static final Map<String, Integer> COLOURS = Map.ofEntries(
            Map.entry("machined_steel", 0xFFB3B8BE),
            Map.entry("stainless", 0xFFAEB2B7),
            Map.entry("forged_steel", 0xFF6F757D),
            Map.entry("brass", 0xFFC8A46A),
            Map.entry("copper", 0xFFB87333),
            Map.entry("rubber", 0xFF1C1D1F),
            Map.entry("plastic", 0xFF2D2F33),
            Map.entry("ceramic", 0xFFEFEFEF),
            Map.entry("cast_iron", 0xFF3A3C3F),
            Map.entry("braided_hose", 0xFFBFC3C7),
            Map.entry("graphite", 0xFF2A2A2C),
            Map.entry("fabric", 0xFFE8E2D0),
            Map.entry("glass", 0xFF9FB8C4),
            Map.entry("chrome", 0xFFE2E5E8),
            Map.entry("dash_plastic", 0xFF27292C),
            // the dash-lamp faces
            Map.entry("lamp_clear", 0xFFF0F3F6),
            Map.entry("lamp_red", 0xFFC2181C),
            Map.entry("lamp_amber", 0xFFE58C12));

    /** The meshes per {@code "part/lodN/paint"}. */
    private static final Map<String, Mesh> CACHE = new HashMap<>();

    /**
     * The part's mesh at the given detail tier and paint colour. Reading a part
     * caches both of its tiers.
     */
    public static synchronized Mesh mesh(Part part, boolean fine, int paint) {
        // The key carries the paint as hex because the paint colour is baked into the materials.
        // For example, MOTOR, fine, 0xFF336699 gives "motor/lod0/ff336699".
        String k = part.file() + (fine ? "/lod0/" : "/lod1/") + Integer.toHexString(paint);
        Mesh m = CACHE.get(k);
        if (m != null) return m;
        // On a miss the file is read once and both tiers are stored, so the other tier for the
        // same paint never rereads it. Each new paint colour reads the file again.
        ObjReader.Result r = read(part.file(), paint);
        String p = part.file();
        CACHE.put(p + "/lod0/" + Integer.toHexString(paint), r.group("lod0"));
        CACHE.put(p + "/lod1/" + Integer.toHexString(paint), r.group("lod1"));
        return CACHE.get(k);
    }

    private static ObjReader.Result read(String name, int paint) {
        String path = "/assets/hdfv/models/part/machine/" + name + ".obj";
        try (InputStream in = MachineKit.class.getResourceAsStream(path)) {
            // getResourceAsStream returns null rather than throwing when the resource is absent,
            // so failing here names the missing path.
            if (in == null) {
                throw new IllegalStateException("missing machine part " + path);
            }
            // Each material name picks the finish with id "hdfv:<name>", falling back to
            // MACHINED_STEEL when none matches.
            return ObjReader.read(new InputStreamReader(in, StandardCharsets.UTF_8), mtl -> {
                Finish f = Finishes.ALL.stream()
                        .filter(x -> x.id().equals("hdfv:" + mtl)).findFirst()
                        .orElse(Finishes.MACHINED_STEEL);
                // The "paint" material takes the requested colour, a known group takes its table
                // entry, and anything else gets 0xFFA0A4AA.
                return new ObjReader.Material(f,
                        "paint".equals(mtl) ? paint : COLOURS.getOrDefault(mtl, 0xFFA0A4AA));
            }, 1.0);
        } catch (IOException e) {
            // A read or close failure leaves the cache untouched, since nothing is stored until
            // the read returns.
            throw new UncheckedIOException(e);
        }
    }

}
