package dev.mcmod.hdfv.design;

import dev.mcmod.aerocore.api.engine.EngineOil;
import dev.mcmod.hdfv.fluid.FuelGrades;
import dev.mcmod.hdfv.look.Lettering;
import dev.mcmod.hdfv.part.FuelTankDesign;
import dev.mcmod.hdfv.part.body.BodySettingsDesign;
import dev.mcmod.hdfv.part.engine.EngineMaterial;
import dev.mcmod.hdfv.part.engine.FuelSystemDesign;
import dev.mcmod.hdfv.part.engine.GrainDesign;
import dev.mcmod.hdfv.part.engine.JetControlDesign;
import dev.mcmod.hdfv.part.engine.PulseControlDesign;
import dev.mcmod.hdfv.part.engine.RamControlDesign;
import dev.mcmod.hdfv.part.engine.ScramControlDesign;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.RecordComponent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A generic parameter editor over any Java record: it lists the visible components as typed parameters, shows each
 * as text and parses text back, rebuilding the record through its canonical constructor so its validation applies.
 *
 * <p><b>Types are driven by the declared component:</b> {@code double} is a number, {@code double[]} a number list,
 * {@code int} a whole number, {@code boolean} a switch, an enum, an {@link EngineMaterial} or a {@code String} with
 * known choices a choice, a {@code String ...Color} a colour and a {@code String ...Text} free text. A {@code double}
 * named {@code massGivenKg} or owned by a {@link BlankIsAuto} record is an estimate, where blank means
 * {@code Double.NaN}. Components of any other type are skipped.
 *
 * <p>{@link Display} is presentation only, the same value counted into a different unit; the stored value stays SI.
 */
public final class RecordEditor {

    private RecordEditor() {}

    public enum Type {
        NUMBER, WHOLE, ESTIMATE, SWITCH, CHOICE, COLOR, NUMBERS, TEXT
    }

    /** Preset colours, cycled through by {@link #nextColor}. */
    public static final List<String> PALETTE = List.of("#F3F4F6", "#1A1A1C", "#B9BEC4", "#6B7077", "#B3161C", "#E0581E",
            "#F2C230", "#2E7D32", "#1D4F91", "#1F3B73", "#4A90C8", "#6A3D9A", "#7A4A2A", "#C8962A", "#8E2F2A",
            "#D3D0C6");

    /**
     * Normalises a colour to "#RRGGBB" in upper case, with the "#" optional on input: " e0581e "
     * becomes "#E0581E". Blank stays blank, and any other text is rejected rather than guessed at.
     */
    public static String color(String value) {
        var v = value.trim();
        if (v.isEmpty()) {
            return "";
        }
        if (v.startsWith("#")) {
            v = v.substring(1);
        }
        if (!v.matches("[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("Not a colour (#RRGGBB): " + value);
        }
        return "#" + v.toUpperCase(Locale.ROOT);
    }

    /** Whether a stored colour may be drawn: valid, or blank when the caller allows blank. */
    public static boolean isColor(String candidate, boolean allowBlank) {
        if (candidate == null) {
            return false;
        }
        if (candidate.isEmpty()) {
            return allowBlank;
        }
        // Only upper-case hex matches, so a colour stored without going through color() fails here
        // even when it is otherwise well formed.
        return candidate.matches("#[0-9A-F]{6}");
    }

    /** A stored colour as the fully opaque ARGB a renderer draws; callers check {@link #isColor} on unknown text. */
    public static int argb(String color) {
        // Expects the "#RRGGBB" form: "#B3161C" becomes 0xFFB3161C. The 24-bit parse fits an int,
        // and the OR supplies the alpha byte.
        return 0xFF000000 | Integer.parseInt(color.substring(1), 16);
    }

    public static String nextColor(String current) {
        // A colour that is not in the palette, including null or blank, gives index -1, so (−1 +
        // 1) % 16 lands on the first entry. The last entry wraps round to the first as well.
        var at = PALETTE.indexOf(current == null ? "" : current.toUpperCase(Locale.ROOT));
        return PALETTE.get((at + 1) % PALETTE.size());
    }

    public record Parameter(String name, Type type, Object value, List<String> choices, Display display) {

        /** The displayed value, drawn by the same rules {@link #set} parses back. */
        public String text() {
            return RecordEditor.text(type, value, display);
        }

        public String unit() {
            return display.unit();
        }
    }

    /**
     * A number's presentation, never its storage: for example millimetres on screen for fields stored in metres.
     *
     * @param factor multiplies the stored value to display it and divides it to read it back.
     */
    public record Display(String unit, BigDecimal factor) {
        public static final Display NONE = new Display("", BigDecimal.ONE);

        /**
         * Stored to screen: 0.012 m with factor 1E+3 shows as 12 mm.
         */
        public double of(double stored) {
            return stored * factor.doubleValue();
        }
    }

    /**
     * The visibility gate: a record implementing it shows only the components it accepts. Records without it show
     * every component.
     */
    public interface Shown {
        boolean shows(String component);
    }

    /**
     * Marks a record whose {@code double} components may be left blank, stored as {@code Double.NaN}, meaning
     * "choose automatically".
     */
    public interface BlankIsAuto {}

    /** A visibility gate that takes a page as well as a component name. */
    public interface ShownOnPage {
        boolean shows(String page, String name);
    }

    /** Every visible component, in declaration order, except the part's name, which has its own field. */
    public static List<Parameter> parameters(Record record) {
        var out = new ArrayList<Parameter>();
        for (var c : record.getClass().getRecordComponents()) {
            if (c.getName().equals("name")) {
                continue;
            }
            // The gate is asked before anything is read, so hidden components never reach the type
            // checks.
            if (record instanceof Shown shown && !shown.shows(c.getName())) {
                continue;
            }
            var value = read(c, record);
            var type = typeOf(record.getClass(), c);
            if (type == null) {
                continue;
            }
            // Only number-valued types get a unit scale. WHOLE keeps NONE even when the name
            // carries a unit suffix, since an int cannot hold a scaled value.
            out.add(new Parameter(c.getName(), type, value, choices(record.getClass(), c),
                    type == Type.NUMBER || type == Type.ESTIMATE || type == Type.NUMBERS ? display(c.getName())
                            : Display.NONE));
        }
        return out;
    }

    /** A copy with one parameter replaced; the canonical constructor applies its own validation. */
    @SuppressWarnings({ "unchecked" })
    public static <R extends Record> R with(R record, String name, Object value) {
        // Arguments are gathered in declaration order, and those component types are exactly the
        // canonical constructor's signature, which is why getDeclaredConstructor(types) finds it.
        // Primitive components are unboxed by newInstance, and a value of the wrong boxed type
        // fails there with IllegalArgumentException.
        var components = record.getClass().getRecordComponents();
        var args = new Object[components.length];
        var types = new Class<?>[components.length];
        var found = false;
        for (var i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            if (components[i].getName().equals(name)) {
                args[i] = value;
                found = true;
            } else {
                args[i] = read(components[i], record);
            }
        }
        if (!found) {
            throw new IllegalArgumentException("No parameter " + name);
        }
        try {
            Constructor<?> constructor = record.getClass().getDeclaredConstructor(types);
            return (R) constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            // A constructor's rejection reaches the caller as it was thrown, rather than being repaired silently.
            throw e.getCause() instanceof RuntimeException runtime ? runtime
                    : new IllegalArgumentException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e); // a record that cannot rebuild itself is a bug, not input
        }
    }

    /**
     * Parse displayed text into the parameter's value: entering what you see.
     *
     * @throws IllegalArgumentException when the text is not acceptable for this parameter, including the canonical
     *                                  constructor's rejection.
     */
    public static <R extends Record> R set(R record, String name, String text) {
        // Going through parameters() means only visible, editable components can be set from text,
        // while with() itself reaches any component.
        for (var p : parameters(record)) {
            if (!p.name().equals(name)) {
                continue;
            }
            var c = component(record.getClass(), name);
            // Surrounding whitespace is ignored. After trimming, an empty estimate parses to NaN,
            // and an empty number is rejected.
            return with(record, name, parse(c.getType(), p, text.trim()));
        }
        throw new IllegalArgumentException("No parameter " + name);
    }

    /**
     * The declared Java type is needed only for CHOICE, to turn the chosen text back into an enum
     * constant or a material.
     */
    private static Object parse(Class<?> type, Parameter p, String text) {
        return switch (p.type()) {
            case NUMBER -> finite(text, p.display());
            case WHOLE -> {
                try {
                    yield Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Not a whole number: " + text);
                }
            }
            case ESTIMATE -> text.isEmpty() ? Double.NaN : finite(text, p.display());
            case SWITCH -> {
                // Only lower-case "true" and "false" are accepted, which is stricter than
                // Boolean.parseBoolean, so the text always matches what text() shows.
                if (!text.equals("true") && !text.equals("false")) {
                    throw new IllegalArgumentException("Not true or false: " + text);
                }
                yield Boolean.parseBoolean(text);
            }
            case CHOICE -> {
                // Checking against the offered choices first means the loops below only ever
                // search for a name that was offered.
                if (!p.choices().contains(text)) {
                    throw new IllegalArgumentException("Not one of " + p.choices() + ": " + text);
                }
                if (type.isEnum()) {
                    for (var constant : type.getEnumConstants()) {
                        if (((Enum<?>) constant).name().toLowerCase(Locale.ROOT).equals(text)) {
                            yield constant;
                        }
                    }
                }
                if (type == EngineMaterial.class) {
                    for (var m : EngineMaterial.STANDARD) {
                        if (m.name().equals(text)) {
                            yield m;
                        }
                    }
                }
                yield text; // a plain string choice, already checked against the offered choices
            }
            case COLOR -> color(text);
            case NUMBERS -> numbers(text, p.display());
            case TEXT -> Lettering.clean(text);
        };
    }

    /** A list of numbers separated by commas, semicolons or whitespace. */
    private static double[] numbers(String text, Display display) {
        // Blank text splits into a single empty part, so the isBlank test is what rejects empty
        // input. "1, 2;3 4" gives four numbers.
        var parts = text.trim().split("[,;\\s]+");
        if (text.isBlank() || parts.length == 0) {
            throw new IllegalArgumentException("At least one number");
        }
        var out = new double[parts.length];
        for (var i = 0; i < parts.length; i++) {
            out[i] = finite(parts[i], display);
        }
        return out;
    }

    private static double finite(String text, Display display) {
        try {
            // Screen value → stored value.
            var v = new BigDecimal(text).divide(display.factor()).doubleValue();
            // Text beyond the double range, such as "1E400", becomes Infinity here and is
            // rejected.
            if (!Double.isFinite(v)) {
                throw new NumberFormatException();
            }
            return v;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Not a number: " + text);
        }
    }

    /** @param display a presentation scale; {@link Display#NONE} leaves the value as stored */
    static String text(Type type, Object value, Display display) {
        return switch (type) {
            case NUMBER -> number((double) value, display);
            // NaN is the only value that differs from itself, so an automatic estimate shows as
            // blank, which parse() turns back into NaN.
            case ESTIMATE -> (double) value != (double) value ? "" : number((double) value, display);
            case WHOLE, SWITCH -> String.valueOf(value);
            case CHOICE -> value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT)
                    : value instanceof EngineMaterial m ? m.name() : String.valueOf(value);
            case COLOR, TEXT -> String.valueOf(value);
            case NUMBERS -> {
                var b = new StringBuilder();
                for (var d : (double[]) value) {
                    // The ", " separator is one that numbers() accepts, so the list parses back as
                    // shown.
                    b.append(b.isEmpty() ? "" : ", ").append(number(d, display));
                }
                yield b.toString();
            }
        };
    }

    /** A number back to readable numerals: fixed notation in the display unit, never an exponent. */
    private static String number(double v, Display display) {
        if (!Double.isFinite(v)) {
            // NaN and infinities print as Java's words, which finite() will not read back.
            return String.valueOf(v);
        }
        // Double.toString gives the shortest decimal that round-trips, so 0.1 shows as "0.1"
        // rather than its binary expansion. toPlainString avoids exponents: 2.0 × 1E+3 prints
        // "2000", not "2E+3".
        return new BigDecimal(Double.toString(v)).multiply(display.factor()).stripTrailingZeros().toPlainString();
    }

    /** The parameter type of a declared component, or null when the editor does not handle it. */
    private static Type typeOf(Class<?> owner, RecordComponent c) {
        var t = c.getType();
        if (t == double.class) {
            // A double is an estimate when it is named massGivenKg or its record implements
            // BlankIsAuto. Every other double must be given.
            return !c.getName().equals("massGivenKg") && !BlankIsAuto.class.isAssignableFrom(owner) ? Type.NUMBER
                    : Type.ESTIMATE;
        }
        if (t == double[].class) {
            return Type.NUMBERS;
        }
        if (t == int.class) {
            return Type.WHOLE;
        }
        if (t == boolean.class) {
            return Type.SWITCH;
        }
        // The suffix tests come before the choice test, so a String ending in Color or Text is
        // never offered as a choice. A String that matches neither and has no choices is skipped.
        if (t == String.class && c.getName().endsWith("Color")) {
            return Type.COLOR;
        }
        if (t == String.class && c.getName().endsWith("Text")) {
            return Type.TEXT;
        }
        if (t.isEnum() || t == EngineMaterial.class || !choices(owner, c).isEmpty()) {
            return Type.CHOICE;
        }
        return null; // a type the generic editor does not handle
    }

    /** The choices a parameter can take: empty for free text. */
    public static List<String> choices(Class<?> owner, RecordComponent c) {
        var t = c.getType();
        if (t.isEnum()) {
            return Arrays.stream(t.getEnumConstants()).map(e -> ((Enum<?>) e).name().toLowerCase(Locale.ROOT)).toList();
        }
        if (t == EngineMaterial.class) {
            return EngineMaterial.STANDARD.stream().map(EngineMaterial::name).toList();
        }
        // Fuel lists are picked by exact owner class, so the same component name offers different
        // fuels on different parts. oilGrade takes the same list on any owner.
        if (t == String.class && c.getName().equals("fuel") && owner == FuelSystemDesign.class) {
            return FuelSystemDesign.FUELS;
        }
        if (t == String.class && c.getName().equals("fuel") && owner == JetControlDesign.class) {
            return List.of("kerosene", "gasoline", "methanol", "propane");
        }
        if (t == String.class && c.getName().equals("fuel") && owner == FuelTankDesign.class) {
            return List.copyOf(FuelGrades.fluids());
        }
        if (t == String.class && c.getName().equals("fuel") && owner == BodySettingsDesign.class) {
            return List.copyOf(FuelGrades.ambient());
        }
        if (t == String.class && c.getName().equals("oilGrade")) {
            return EngineOil.GRADES.stream().map(EngineOil::grade).toList();
        }
        if (t == String.class && c.getName().equals("fuel")
                && (owner == RamControlDesign.class || owner == ScramControlDesign.class)) {
            return RamControlDesign.FUELS;
        }
        if (t == String.class && c.getName().equals("fuel") && owner == PulseControlDesign.class) {
            return PulseControlDesign.FUELS;
        }
        if (t == String.class && c.getName().equals("propellant") && owner == GrainDesign.class) {
            return GrainDesign.PROPELLANTS;
        }
        return List.of();
    }

    /**
     * Overrides win over the suffix rule: oilVolumeM3 would show as cm³ by its suffix, but shows
     * in litres; spanM stays in metres rather than millimetres.
     */
    private static final Map<String, Display> DISPLAY_OVERRIDES = Map.of(
            "oilVolumeM3", new Display("L", new BigDecimal("1E+3")), "coolantVolumeM3",
            new Display("L", new BigDecimal("1E+3")), "plenumVolumeM3", new Display("L", new BigDecimal("1E+3")),
            "radiatorAreaM2", new Display("m²", BigDecimal.ONE), "finAreaM2", new Display("m²", BigDecimal.ONE),
            "followerMassKg", new Display("g", new BigDecimal("1E+3")), "spanM", new Display("m", BigDecimal.ONE),
            "radiusM", new Display("m", BigDecimal.ONE), "rootChordM", new Display("m", BigDecimal.ONE),
            "tipChordM", new Display("m", BigDecimal.ONE));

    /** Body components mostly keep SI: lengths in metres, surfaces in m², fuel in litres. */
    private static final Map<String, Display> BODY_DISPLAY = Map.ofEntries(
            Map.entry("lengthM", new Display("m", BigDecimal.ONE)),
            Map.entry("widthM", new Display("m", BigDecimal.ONE)),
            Map.entry("heightM", new Display("m", BigDecimal.ONE)),
            Map.entry("bottomM", new Display("m", BigDecimal.ONE)),
            Map.entry("seatPitchM", new Display("m", BigDecimal.ONE)),
            Map.entry("doorWidthM", new Display("m", BigDecimal.ONE)),
            Map.entry("doorHeightM", new Display("m", BigDecimal.ONE)),
            Map.entry("frameSpacingM", new Display("m", BigDecimal.ONE)),
            Map.entry("sillM", new Display("m", BigDecimal.ONE)),
            Map.entry("cargoM3", new Display("m³", BigDecimal.ONE)),
            Map.entry("fuelM3", new Display("L", new BigDecimal("1E+3"))),
            Map.entry("floorKgM2", new Display("kg/m²", BigDecimal.ONE)),
            Map.entry("cargoDensityKgM3", new Display("kg/m³", BigDecimal.ONE)),
            Map.entry("extraDragAreaM2", new Display("m²", BigDecimal.ONE)));

    /**
     * Lookup order is overrides, then body fields, then the unit suffix, so an entry in either map
     * hides the suffix's default scale.
     */
    public static Display display(String name) {
        var d = DISPLAY_OVERRIDES.get(name);
        if (d != null) {
            return d;
        }
        d = BODY_DISPLAY.get(name);
        if (d != null) {
            return d;
        }
        var unit = unit(name);
        return switch (unit) {
            // A bare metre suffix shows millimetres: 0.08 shows as 80.
            case "m" -> new Display("mm", new BigDecimal("1E+3"));
            case "m²" -> new Display("cm²", new BigDecimal("1E+4"));
            case "m³" -> new Display("cm³", new BigDecimal("1E+6"));
            // 101325 Pa shows as 101.325 kPa, and reading it back divides by 1E-3, which is exact.
            case "Pa" -> new Display("kPa", new BigDecimal("1E-3"));
            case "N/m" -> new Display("N/mm", new BigDecimal("1E-3"));
            default -> new Display(unit, BigDecimal.ONE);
        };
    }

    /** The SI unit named by a component's suffix, or blank when it has none. */
    public static String unit(String name) {
        // Order matters: a longer suffix must come before a shorter one that ends it. KgM2
        // precedes M2, so inertiaKgM2 reads kg·m², and NsPerM and NPerM precede M. floorKgM2 and
        // cargoDensityKgM3 would still resolve to kg·m² and m³, which is why BODY_DISPLAY
        // overrides them.
        for (var s : new String[][] { {"NmsPerRad", "N·m·s/rad"}, {"NsPerM", "N·s/m"}, {"In", "in"}, {"KgM2", "kg·m²"},
                {"M3PerS", "m³/s"}, {"CcPerMin", "cm³/min"}, {"NPerM", "N/m"}, {"KgPerS", "kg/s"}, {"M3", "m³"},
                {"M2", "m²"}, {"Deg", "°"}, {"Rpm", "rpm"}, {"Pa", "Pa"}, {"Nm", "N·m"}, {"Kg", "kg"}, {"M", "m"},
                {"N", "N"}, {"K", "K"}, {"C", "°C"} }) {
            // A rejected match moves on to the next suffix. In a name like sizeMM the last M
            // follows an upper-case letter, so no unit is found, and a name that is only the
            // suffix never counts.
            if (name.endsWith(s[0])) {
                // Only a suffix that follows a lowercase letter starts a new word and counts as a unit.
                if (name.length() > s[0].length() && Character.isLowerCase(name.charAt(name.length() - s[0].length() - 1))) {
                    return s[1];
                }
            }
        }
        return "";
    }

    private static RecordComponent component(Class<?> type, String name) {
        for (var c : type.getRecordComponents()) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        throw new IllegalArgumentException("No parameter " + name);
    }

    private static Object read(RecordComponent c, Record record) {
        try {
            return c.getAccessor().invoke(record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
