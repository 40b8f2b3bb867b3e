package dev.mcmod.hdfv.structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A multiblock shape described as layers of rows of characters, each character standing for the
 * kinds of block it takes.  A pattern can be matched against a {@link World} in any of four facings,
 * with an optional stretch of layers repeated upward and an optional stretch of columns repeated
 * sideways.
 */
public final class Pattern {

    /** One character of the plan: the kinds of block it takes, and whether it may stay empty. */
    public record Slot(Set<String> kinds, boolean optional) {
        public Slot { kinds = Set.copyOf(kinds); }

        public static Slot of(String kinds, boolean optional) {
            // split takes a regex, so the bar is escaped to split on a literal '|'. A kind listed
            // twice, as in "a|a", makes Set.of throw IllegalArgumentException.
            return new Slot(Set.of(kinds.split("\\|")), optional);
        }

        /** May this slot be filled with this kind?  Air fills nothing but an optional slot. */
        public boolean takes(String kind) {
            // A null kind is air.
            return kind == null ? optional : kinds.contains(kind);
        }
    }

    /** What the machine stands in. */
    public interface World {
        /** The kind of block here, or {@code null} if there is none. */
        String kind(int x, int y, int z);
    }

    /** A recognized block: where it is and what it is. */
    public record Cell(int x, int y, int z, char symbol, String kind) {}

    /**
     * The result of a successful match: the facing, repeats and length found, the blocks standing
     * and how many of each kind.
     */
    public record Match(int facing, int repeats, List<Cell> cells, Map<String, Integer> counts, int length) {
        /**
         * Match is immutable once built. Map.copyOf does not keep the order in which kinds were
         * first counted.
         */
        public Match { cells = List.copyOf(cells); counts = Map.copyOf(counts); }

        public Match(int facing, int repeats, List<Cell> cells, Map<String, Integer> counts) {
            // A length of 1 means the columns are drawn once, as declared.
            this(facing, repeats, cells, counts, 1);
        }

        /** How many blocks of this kind are standing. */
        public int count(String kind) {
            return counts.getOrDefault(kind, 0);
        }

        public boolean has(String kind) {
            return count(kind) > 0;
        }
    }

    private final String name;
    private final List<String[]> layers;
    private final Map<Character, Slot> legend;
    private final Map<Character, String> declared;
    private final char controller;
    private final int cx, cy, cz;
    private final int repeatFrom, repeatTo, minRepeats, maxRepeats, acrossFrom, acrossTo, minLength, maxLength;

    private Pattern(String name, List<String[]> layers, Map<Character, Slot> legend,
                    Map<Character, String> declared, char controller,
                    int repeatFrom, int repeatTo, int minRepeats, int maxRepeats,
                    int acrossFrom, int acrossTo, int minLength, int maxLength) {
        this.name = name;
        this.layers = List.copyOf(layers);
        this.legend = Map.copyOf(legend);
        this.declared = Map.copyOf(declared);
        this.controller = controller;
        this.repeatFrom = repeatFrom;
        this.repeatTo = repeatTo;
        this.minRepeats = minRepeats;
        this.maxRepeats = maxRepeats;
        this.acrossFrom = acrossFrom;
        this.acrossTo = acrossTo;
        this.minLength = minLength;
        this.maxLength = maxLength;

        int[] at = null;
        for (int y = 0; y < layers.size(); y++) {
            String[] rows = layers.get(y);
            for (int z = 0; z < rows.length; z++) {
                for (int x = 0; x < rows[z].length(); x++) {
                    char c = rows[z].charAt(x);
                    if (c == controller) {
                        if (at != null) throw new IllegalArgumentException(name + ": two controllers");
                        at = new int[] {x, y, z};
                    } else if (c != ' ' && c != '.' && !legend.containsKey(c)) {
                        throw new IllegalArgumentException(name + ": no slot for '" + c + "'");
                    }
                }
            }
        }
        // A controller never set stays '\0', which no row holds, so it ends here.
        if (at == null) throw new IllegalArgumentException(name + ": no controller");
        cx = at[0]; cy = at[1]; cz = at[2];
        // A repeated stretch at or below the controller would move the controller's built height
        // as the repeat count changes. Keeping it above lets y + by - cy always put the
        // controller's layer at y.
        if (repeatTo >= repeatFrom && repeatFrom <= cy)
            throw new IllegalArgumentException(name + ": the repeated layers must be above the controller");
        // If the controller were inside the repeated columns, a widened row would hold it more
        // than once.
        if (acrossTo >= acrossFrom && cx >= acrossFrom && cx <= acrossTo)
            throw new IllegalArgumentException(name + ": the controller is not in the repeated columns");
    }

    public String name() { return name; }
    /** The number of declared layers, the repeated stretch counted once. */
    public int layers() { return layers.size(); }
    /** The fewest times the repeated layers may occur. */
    public int minRepeats() { return minRepeats; }
    /** The most times the repeated layers may occur. */
    public int maxRepeats() { return maxRepeats; }
    /** The fewest times the repeated columns may occur; 1 when none repeat. */
    public int minLength() { return acrossTo < acrossFrom ? 1 : minLength; }
    /** The most times the repeated columns may occur; 1 when none repeat. */
    public int maxLength() { return acrossTo < acrossFrom ? 1 : maxLength; }
    /** What a character stands for, or {@code null} if it is not declared. */
    public String kindOf(char symbol) { return declared.get(symbol); }
    public Slot slot(char symbol) { return legend.get(symbol); }

    /** The (x, z) step toward the front for each facing. */
    private static final int[][] FRONT = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}};

    /**
     * Which declared layer lies at this built height: inside the repeated stretch the repeated layers
     * cycle, above it the remaining layers follow, shifted up.
     */
    private int sourceLayer(int built, int repeats) {
        // Without a repeated stretch, or below it, the built height is the declared layer.
        if (repeatTo < repeatFrom || built < repeatFrom) return built;
        int span = repeatTo - repeatFrom + 1;
        // Inside the stretch the repeated layers cycle. With a stretch of layers 1 to 2 (span 2)
        // and 3 repeats, built heights 1 to 6 read layers 1,2,1,2,1,2, and built height 7 reads
        // layer 7 - 2*2 = 3.
        if (built < repeatFrom + span * repeats) return repeatFrom + (built - repeatFrom) % span;
        return built - span * (repeats - 1);
    }

    /** A row with its repeated columns written out {@code length} times. */
    private String row(String row, int length) {
        if (acrossTo < acrossFrom || row.length() <= acrossFrom) return row;
        // A row ending inside the stretch repeats only the part it has.
        String span = row.substring(acrossFrom, Math.min(acrossTo + 1, row.length()));
        return row.substring(0, acrossFrom) + span.repeat(length)
                + (row.length() > acrossTo + 1 ? row.substring(acrossTo + 1) : "");
    }

    /** Where the controller stands in the widened row. */
    private int controllerColumn(int length) {
        // Only a controller right of the stretch moves. With columns 1 to 2 repeated, cx = 4 and
        // length 3, it lands at 4 + 2*2 = 8.
        return acrossTo >= acrossFrom && cx >= acrossFrom
                ? cx + (acrossTo - acrossFrom + 1) * (length - 1) : cx;
    }

    /** How tall the drawing is once the repeated layers are drawn as often as asked. */
    public int height(int repeats) {
        // For 5 layers with a stretch of 2 drawn 3 times, the height is 5 + 2*2 = 9.
        return repeatTo < repeatFrom ? layers.size()
                : layers.size() + (repeatTo - repeatFrom + 1) * (repeats - 1);
    }

    /**
     * Where every block would stand if the drawing were complete, including the '.' cells that must
     * stay empty.  The controller stands at {@code (x, y, z)} facing {@code facing}; {@code length}
     * is the number of times the repeated columns are drawn.
     */
    public List<Cell> cells(int x, int y, int z, int facing, int repeats) {
        return cells(x, y, z, facing, repeats, 1);
    }

    public List<Cell> cells(int x, int y, int z, int facing, int repeats, int length) {
        // Integer.MAX_VALUE puts no upper limit on the layers; the drawing height bounds them.
        return cells(x, y, z, facing, repeats, length, 0, Integer.MAX_VALUE);
    }

    /** The drawing, limited to the built layers from {@code fromLayer} up to below {@code toLayer}. */
    private List<Cell> cells(int x, int y, int z, int facing, int repeats, int length,
                             int fromLayer, int toLayer) {
        // floorMod keeps negative facings in range, so -1 becomes 3.
        int[] f = FRONT[Math.floorMod(facing, 4)];
        int ccx = controllerColumn(length);
        int dx = -f[0], dz = -f[1];     // toward the back
        // The row direction is the back direction turned a quarter. For facing 0 a row runs along
        // +x and later rows go toward -z.
        int rx = -dz, rz = dx;          // sideways along a row
        List<Cell> out = new ArrayList<>();
        int top = Math.min(height(repeats), toLayer);
        for (int by = Math.max(0, fromLayer); by < top; by++) {
            String[] rows = layers.get(sourceLayer(by, repeats));
            for (int lz = 0; lz < rows.length; lz++) {
                String row = row(rows[lz], length);
                for (int lx = 0; lx < row.length(); lx++) {
                    char c = row.charAt(lx);
                    if (c == ' ') continue;
                    int ox = lx - ccx, oz = lz - cz;
                    // The controller's own cell (ccx, cz) on layer cy maps exactly onto (x, y, z).
                    out.add(new Cell(x + ox * rx + oz * dx, y + by - cy, z + ox * rz + oz * dz,
                            c, c == '.' ? null : declared.get(c)));
                }
            }
        }
        return out;
    }

    /**
     * Matches the drawing at this facing, trying the longest length and the most repeats first;
     * repeat counts above the sections found standing are skipped.
     */
    public Match match(World w, int x, int y, int z, int facing) {
        int most = repeatTo < repeatFrom ? 1 : maxRepeats;
        int least = repeatTo < repeatFrom ? 1 : minRepeats;
        // Longer and taller shapes are tried first, so the largest shape that fits wins over any
        // smaller one inside it.
        for (int length = maxLength(); length >= minLength(); length--) {
            int top = repeatTo < repeatFrom ? most
                    : Math.min(most, repeatsStanding(w, x, y, z, facing, length, most));
            for (int r = top; r >= least; r--) {
                Match m = matchExactly(w, x, y, z, facing, r, length);
                if (m != null) return m;
            }
        }
        return null;
    }

    /** Like {@link #match} but trying every repeat count without first counting the standing ones. */
    Match matchSlowly(World w, int x, int y, int z, int facing) {
        int most = repeatTo < repeatFrom ? 1 : maxRepeats;
        int least = repeatTo < repeatFrom ? 1 : minRepeats;
        for (int length = maxLength(); length >= minLength(); length--) {
            // Every count skipped by match has a failing section below it, so this finds the same
            // match, only slower.
            for (int r = most; r >= least; r--) {
                Match m = matchExactly(w, x, y, z, facing, r, length);
                if (m != null) return m;
            }
        }
        return null;
    }

    /** How many repeated sections stand complete, counted up from the first one. */
    private int repeatsStanding(World w, int x, int y, int z, int facing, int length, int most) {
        int span = repeatTo - repeatFrom + 1;
        for (int k = 0; k < most; k++) {
            for (Cell c : cells(x, y, z, facing, most, length,
                    repeatFrom + k * span, repeatFrom + (k + 1) * span)) {
                // Counting stops at the first section with a misfit, so a complete section above a
                // broken one is not counted.
                if (!takes(c, w.kind(c.x(), c.y(), c.z()))) return k;
            }
        }
        return most;
    }

    /** Does a block of this kind fit where the drawing puts {@code c}? */
    private boolean takes(Cell c, String kind) {
        // A '.' cell fits only air.
        if (c.symbol() == '.') return kind == null;
        // The controller has no slot in the legend. It must be exactly its declared kind, and air
        // never fits it.
        if (c.symbol() == controller) return Objects.equals(kind, declared.get(controller));
        return legend.get(c.symbol()).takes(kind);
    }

    private Match matchExactly(World w, int x, int y, int z, int facing, int repeats, int length) {
        List<Cell> found = new ArrayList<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Cell c : cells(x, y, z, facing, repeats, length)) {
            String kind = w.kind(c.x(), c.y(), c.z());
            if (!takes(c, kind)) return null;
            // Cells that must be empty, and optional cells left empty, are neither recorded nor
            // counted.
            if (c.symbol() == '.') continue;
            if (kind == null) continue;
            found.add(new Cell(c.x(), c.y(), c.z(), c.symbol(), kind));
            counts.merge(kind, 1, Integer::sum);
        }
        return new Match(facing, repeats, found, counts, length);
    }

    /** Same drawing, any way round: starting at {@code preferred} and turning quarter by quarter. */
    public Match matchAnyFacing(World w, int x, int y, int z, int preferred) {
        // Facings are tried in turn from the preferred one, wrapping round after 3.
        for (int k = 0; k < 4; k++) {
            Match m = match(w, x, y, z, Math.floorMod(preferred + k, 4));
            if (m != null) return m;
        }
        return null;
    }

    public static Builder builder(String name) { return new Builder(name); }

    public static final class Builder {
        private final String name;
        private final List<String[]> layers = new ArrayList<>();
        private final Map<Character, Slot> legend = new LinkedHashMap<>();
        private final Map<Character, String> declared = new LinkedHashMap<>();
        private char controller;
        /**
         * A repeatTo below repeatFrom marks that no layers repeat; the same holds for acrossTo and
         * acrossFrom.
         */
        private int repeatFrom = 0, repeatTo = -1, minRepeats = 1, maxRepeats = 1;
        private int acrossFrom = 0, acrossTo = -1, minLength = 1, maxLength = 1;

        Builder(String name) { this.name = name; }

        /** One horizontal slice, given as its rows. */
        public Builder layer(String... rows) {
            // The copy keeps later changes to the caller's array out of the pattern.
            layers.add(Arrays.copyOf(rows, rows.length));
            return this;
        }

        /** A character that is one of these kinds. */
        public Builder where(char symbol, String kinds) {
            legend.put(symbol, Slot.of(kinds, false));
            // The declared kind is the first alternative listed, so "a|b" is declared as "a".
            declared.put(symbol, kinds.split("\\|")[0]);
            return this;
        }

        /** Like {@link #where} but an empty block there is allowed too. */
        public Builder optional(char symbol, String kinds) {
            legend.put(symbol, Slot.of(kinds, true));
            declared.put(symbol, kinds.split("\\|")[0]);
            return this;
        }

        /** The controller's character and the kind of block it must be. */
        public Builder controller(char symbol, String kind) {
            controller = symbol;
            declared.put(symbol, kind);
            return this;
        }

        /**
         * Lets the layers from {@code from} to {@code to}, counted from the bottom layer, be drawn at
         * least {@code least} and at most {@code most} times one over another.
         */
        public Builder repeat(int from, int to, int least, int most) {
            if (to < from || least < 1 || most < least) throw new IllegalArgumentException("Bad repeat");
            this.repeatFrom = from;
            this.repeatTo = to;
            this.minRepeats = least;
            this.maxRepeats = most;
            return this;
        }

        /**
         * Lets the columns from {@code from} to {@code to} be drawn at least {@code least} and at most
         * {@code most} times side by side — the same as {@link #repeat} but sideways instead of up.
         */
        public Builder repeatAcross(int from, int to, int least, int most) {
            if (to < from || from < 0 || least < 1 || most < least) {
                throw new IllegalArgumentException("Bad repeat across");
            }
            this.acrossFrom = from;
            this.acrossTo = to;
            this.minLength = least;
            this.maxLength = most;
            return this;
        }

        public Pattern build() {
            return new Pattern(name, layers, legend, declared, controller, repeatFrom, repeatTo,
                    minRepeats, maxRepeats, acrossFrom, acrossTo, minLength, maxLength);
        }
    }
}
