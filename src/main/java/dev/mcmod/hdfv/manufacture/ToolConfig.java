package dev.mcmod.hdfv.manufacture;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * One machining build: a station, an optional head, a size, which accessories
 * the operator has bolted on, and whether the thing came with automatic
 * motions.
 * <p>
 * Accessories are a set you choose to fit. {@link #lacks} names the one a
 * given route wanted and did not have.
 */
public record ToolConfig(
        Station station, Head head, int size, Set<Accessory> accessories, boolean nc) {

    /** Bolt-on options, and where each one is fitted. */
    public enum Accessory {
        /** Supports the free end of a long slender turning. */
        TAILSTOCK("lathe_tailstock", Station.LATHE),
        /** Backs up the cut on a very long slender part. */
        STEADY_REST("steady_rest", Station.LATHE, Station.GRINDER),
        /** A small self-contained grinding head for the lathe's own toolpost,
         *  for finishing a turning in the same chucking. */
        TOOLPOST_GRINDER("toolpost_grinder", Station.LATHE),
        /** Keyed tool blocks: change the cutter in seconds instead of
         *  re-centring a whole tool post. */
        QUICK_CHANGE_POST("quick_change_post", Station.LATHE),
        /** Index the work to an angle. */
        DIVIDING_HEAD("dividing_head", Station.MILLING_MACHINE, Station.RAM_MACHINE),
        /** Turn the work under the cutters, for circular faces and arcs. */
        MILL_ROTARY_TABLE("mill_rotary_table", Station.MILLING_MACHINE),
        /** A second head on the cross-rail: two cutters working at once. */
        SECOND_HEAD("second_tool_head", Station.PLANER),
        /** Vertical cutters on the upright, so one pass dresses the top and
         *  the side. */
        SIDE_HEAD("side_head", Station.PLANER),
        /** Turn the work under the boring bar, for true annular faces. */
        BORING_ROTARY_TABLE("boring_rotary_table", Station.BORING_MILL),
        /** The radial slide on the bar: faces a shoulder at whatever diameter
         *  the part needs. */
        FACING_HEAD("facing_head", Station.BORING_MILL),
        /** A plate of spindles: one feed drills every hole of a pattern at
         *  once. */
        MULTI_SPINDLE("multi_spindle_head", Station.DRILL_PRESS),
        /** Automatic feed on the quill. */
        POWER_FEED("power_feed", Station.DRILL_PRESS),
        /** Bushing plate: pre-located hole pattern for repeat-exactness. */
        JIG_PLATE("jig_plate", Station.DRILL_PRESS),
        /** Glass scales: closes the loop on a conventional machine, so holes
         *  land by reading rather than by counting handwheel turns. */
        DIGITAL_READOUT(
                "digital_readout",
                Station.LATHE,
                Station.MILLING_MACHINE,
                Station.BORING_MILL,
                Station.GRINDER,
                Station.FINISHER),
        /** Dress the wheel without taking it off the arbor. */
        DIAMOND_DRESSER("diamond_dresser", Station.GRINDER),
        /** Hold a magnetic part without shop-made soft-jaws. */
        MAGNETIC_CHUCK("magnetic_chuck", Station.GRINDER),
        /** Loading magazine for the gear cutter. */
        AUTO_LOADER("auto_loader", Station.GEAR_CUTTER),
        /** Feeds stock from a magazine of bar with no one standing over it. */
        BAR_FEEDER("bar_feeder", Station.SAWING_MACHINE, Station.THREADER),
        /** Twin clamps that hold a tube square while it is cut. */
        MITRE_VISE("mitre_vise", Station.SAWING_MACHINE),
        /** A carousel of electrodes: without one every electrode change stops
         *  the machine. */
        ELECTRODE_CHANGER("electrode_changer", Station.ELECTRO_MACHINE),
        /** Pull the cutting smoke off the bed. */
        FUME_EXTRACTOR("fume_extractor", Station.CUTTING_TABLE),
        /** A tilting nozzle: complex angled geometry without flipping the
         *  part. */
        BEVEL_HEAD("bevel_head", Station.CUTTING_TABLE);

        private final Set<Station> stations;

        /** Key for the spec line in the planner and the machine panel. */
        public final String kind;

        Accessory(String kind, Station... stations) {
            this.kind = kind;
            // EnumSet.copyOf throws on an empty plain collection, so every accessory must name at
            // least one station. List.of also rejects a null station.
            this.stations = EnumSet.copyOf(List.of(stations));
        }

        public boolean fits(Station s) { return stations.contains(s); }

        /** The accessory a spec line names, or null for garbage. */
        public static Accessory ofKind(String kind) {
            // This scans every constant. Kinds are unique in the table, so at most one matches.
            for (var a : values()) if (a.kind.equals(kind)) return a;
            return null;
        }
    }

    /** The machines a person actually stands in front of. */
    public static final Set<Station> STATIONS = EnumSet.of(
            Station.LATHE, Station.MILLING_MACHINE, Station.PLANER, Station.BORING_MILL,
            Station.DRILL_PRESS, Station.GRINDER, Station.FINISHER, Station.GEAR_CUTTER,
            Station.RAM_MACHINE, Station.SAWING_MACHINE, Station.ELECTRO_MACHINE,
            Station.CUTTING_TABLE, Station.THREADER, Station.RIVETER);

    /** Lathe swing in metres - the largest dia an operator can turn. */
    public static final double SWING_M = 0.5;

    /** Metres of length per metre of diameter before a slender turning needs
     *  a tailstock to hold its free end. */
    public static final double TAILSTOCK_RATIO = 4.0;
    /** Beyond this the tailstock alone is not enough: back the cut out with a
     *  steady rest. */
    public static final double STEADY_RATIO = 12.0;

    /** Bore size in metres above which a boring mill needs a facing head. */
    public static final double FACING_HEAD_M = 0.25;

    /** Watts for the NC package: servos, glass scales and the controller. */
    public static final double NC_W = 1.0e3;

    private static final int SIDES = 60;

    public ToolConfig {
        // Station values outside STATIONS are refused before any other check runs.
        if (!STATIONS.contains(station)) {
            throw new IllegalArgumentException("Not a manual machine tool: " + station);
        }
        // A head is required exactly when the station is a head family, and that head must belong
        // to this station.
        if (station.family != (head != null)
                || (head != null && head.station != station)) {
            throw new IllegalArgumentException(station + " with head " + head);
        }
        // Size must lie in the frame's range. A station with no frame accepts only 1.
        if (size < minSize(station) || size > maxSize(station)) {
            throw new IllegalArgumentException(station + " size " + size);
        }
        // The empty test is needed because EnumSet.copyOf throws on an empty non-EnumSet
        // collection. The copy drops duplicates and leaves the record holding an unmodifiable set,
        // apart from the caller's. A null set throws NullPointerException here.
        accessories = accessories.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(accessories));
        // One accessory meant for another station rejects the whole build.
        for (var a : accessories) {
            if (!a.fits(station)) throw new IllegalArgumentException(a + " does not go on a " + station);
        }
    }

    /** A conventional machine: no head, and its size class. */
    public ToolConfig(Station station, int size, Set<Accessory> accessories) {
        // This only works for stations that are not head families. A family station throws here
        // because the head is null.
        this(station, null, size, accessories, false);
    }

    /** The smallest machine of a frame. Stations without a frame only
     *  come in size 1. */
    public static int minSize(Station s) {
        var f = MachineFrame.of(s);
        return f == null ? 1 : f.minSize;
    }

    public static int maxSize(Station s) {
        var f = MachineFrame.of(s);
        return f == null ? 1 : f.maxSize;
    }

    /** Fully fitted machine: the station's first head (for head families)
     *  or the station itself, at the largest size with every accessory. */
    public static ToolConfig full(Station s) {
        // A family station takes the first head from Head.of, without NC. Any other station goes
        // straight to the record constructor.
        return s.family
                ? full(Head.of(s).get(0), false)
                : new ToolConfig(s, null, maxSize(s), all(s), false);
    }

    /** The head at its largest size with every accessory, with or without NC. */
    public static ToolConfig full(Head h, boolean nc) {
        return new ToolConfig(h.station, h, maxSize(h.station), all(h.station), nc);
    }

    /**
     * The set returned is mutable, but the constructor copies it.
     */
    private static Set<Accessory> all(Station s) {
        var all = EnumSet.noneOf(Accessory.class);
        for (var a : Accessory.values()) if (a.fits(s)) all.add(a);
        return all;
    }

    public boolean has(Accessory a) { return accessories.contains(a); }

    /** Without the automatic motions nothing of this can run unattended. */
    public boolean manual() { return station.manual && !nc; }

    public double powerW() { return head != null ? head.powerW : station.powerW; }

    /** Cutting speed this tooling reaches relative to the alloy's rated
     *  speed: shapers and slotters run slow, other heads at 0.8. */
    public double speedFactor() {
        return head != null
                ? (head == Head.SHAPER || head == Head.SLOTTER ? 0.3 : 0.8)
                : station.speedFactor;
    }

    /** Seconds one setup takes. */
    public double setupS() {
        return head != null ? head.setupS : station.setupS;
    }

    /** Standing power draw in watts; the NC package adds its servos, scales
     *  and controller on top. */
    public double baseW() {
        // NC adds a flat 1000 W. For example, a machine standing at 500 W reads 1500 W with NC.
        return (head != null ? head.baseW : station.baseW()) + (nc ? NC_W : 0);
    }

    /** Size-scaled envelope, deliberately mid-range stand-ins. */
    public Workpiece.Envelope capacity() {
        if (head != null) return head.capacity(size);
        // Only these five head-less stations have an envelope here. Any other head-less station
        // throws IllegalStateException.
        return switch (station) {
            case LATHE -> Workpiece.Envelope.turned(size, SWING_M);
            case MILLING_MACHINE -> Workpiece.Envelope.box(size, 0.5, 0.5);
            case PLANER -> Workpiece.Envelope.box(size + 1, 1.0, 0.9);
            case BORING_MILL -> Workpiece.Envelope.box(1.5, 1.5, size);
            // Size 1 gives a 0.9 × 0.9 × 0.6 m box, and size 2 gives 1.2 × 1.2 × 1.2 m.
            case DRILL_PRESS -> Workpiece.Envelope.box(0.6 + 0.3 * size, 0.6 + 0.3 * size, 0.6 * size);
            default -> throw new IllegalStateException();
        };
    }

    /** Does the work fit this machine's chuck or work envelope? */
    public boolean fits(Workpiece w) {
        if (head != null) return head.fits(w, size);
        var e = w.envelope();
        var c = capacity();
        if (station == Station.LATHE) {
            // The 1e-9 slack lets a part sized exactly at capacity pass despite floating-point
            // rounding.
            if (e.turned())
                return e.lengthM() <= c.lengthM() + 1e-9 && e.diameterM() <= SWING_M + 1e-9;
            double[] s = e.sorted(); // longest side along the bed, the other two must clear the swing
            return s[0] <= c.lengthM() + 1e-9
                    && Math.hypot(s[1], s[2]) <= SWING_M + 1e-9;
        }
        // Both arrays are sorted the same way, so longest meets longest and the part's orientation
        // does not matter.
        double[] s = e.sorted(), m = c.sorted();
        return s[0] <= m[0] + 1e-9 && s[1] <= m[1] + 1e-9 && s[2] <= m[2] + 1e-9;
    }

    /** Whether the fitted measuring aids buy one grade finer for this process. */
    private boolean finer(Process p) {
        // drilling on a drill press gains precision from a jig plate or NC, not a readout
        if (station == Station.DRILL_PRESS && p == Process.DRILL) {
            // This returns before the readout test, so a readout alone never helps drilling on a
            // drill press.
            return has(Accessory.JIG_PLATE) || nc;
        }
        // The NC package carries the glass scales: it reads every machine it is on.
        if (nc) {
            // NC gives the step for every process, including those a readout would not cover.
            return true;
        }
        if (!has(Accessory.DIGITAL_READOUT)) {
            return false;
        }
        // A readout helps only grinding and lapping on a head, and only turning, milling and
        // boring on a conventional machine.
        return head != null
                ? p == Process.GRIND || p == Process.LAP
                : p == Process.TURN || p == Process.MILL || p == Process.BORE;
    }

    /** Best grade this tooling can hold for a process, one finer where a
     *  readout, jig plate or NC applies on a non-NC station; Integer.MAX_VALUE
     *  when it cannot do the process at all. */
    public int bestGrade(Process p) {
        int g;
        if (head != null) {
            // A head takes its best grade over every feature, not over the op's own feature.
            g = Integer.MAX_VALUE;
            for (var f : Feature.values()) {
                g = Math.min(g, head.bestGrade(p, f));
            }
        } else {
            g = station.bestGrade(p);
        }
        // The sentinel is returned untouched, so the step below cannot turn "cannot do" into a
        // real grade.
        if (g == Integer.MAX_VALUE) {
            return g;
        }
        // A lower number is finer. A station that is itself NC gets no further step, whatever is
        // fitted.
        return finer(p) && !station.nc ? g - 1 : g;
    }

    /** The accessory this (op, part) wants but this machine lacks, or null. */
    public Accessory lacks(Operation op, Workpiece w) {
        Process p = op.process();
        if (head != null) {
            var e = w.envelope();
            // Only turned parts have a slenderness; any other part counts as 0. For example, a
            // turning 1.3 m long at 0.1 m diameter scores 13, which is over STEADY_RATIO.
            double slender = e.turned() ? e.lengthM() / e.diameterM() : 0;
            var fam = w.alloy().family;
            // Each case reports at most one accessory, the first one missing in its own order of
            // checks.
            return switch (head) {
                case CYLINDRICAL_GRINDING -> slender > STEADY_RATIO && !has(Accessory.STEADY_REST)
                        ? Accessory.STEADY_REST
                        : null;
                case SURFACE_GRINDING -> (fam == Alloy.Family.IRON || fam == Alloy.Family.STEEL)
                                && !has(Accessory.MAGNETIC_CHUCK)
                        ? Accessory.MAGNETIC_CHUCK
                        : null;
                case SLOTTER -> op.feature() == Feature.SPLINE && !has(Accessory.DIVIDING_HEAD)
                        ? Accessory.DIVIDING_HEAD
                        : null;
                case BAND_SAW, HACKSAW, COLD_SAW -> w.form() == Form.TUBE
                                && !has(Accessory.MITRE_VISE)
                        ? Accessory.MITRE_VISE
                        : null;
                // thermal cutting needs its fumes extracted first; angled cuts need the tilting head
                case LASER, PLASMA -> !has(Accessory.FUME_EXTRACTOR) ? Accessory.FUME_EXTRACTOR
                                : op.complex() && !has(Accessory.BEVEL_HEAD) ? Accessory.BEVEL_HEAD
                                : null;
                case WATERJET -> op.complex() && !has(Accessory.BEVEL_HEAD) ? Accessory.BEVEL_HEAD : null;
                default -> null;
            };
        }
        return switch (station) {
            case LATHE -> {
                // The checks yield the first gap in this order: toolpost grinder, tailstock,
                // steady rest. A 13:1 turning on a bare lathe therefore reports the tailstock.
                if (p == Process.GRIND && !has(Accessory.TOOLPOST_GRINDER))
                    yield Accessory.TOOLPOST_GRINDER;
                var e = w.envelope();
                double slender = e.turned() ? e.lengthM() / e.diameterM() : 0;
                // For example, a part 1.0 m long at 0.2 m diameter is 5:1, which is over
                // TAILSTOCK_RATIO of 4.
                if ((p == Process.TURN || p == Process.GRIND) && slender > TAILSTOCK_RATIO
                        && !has(Accessory.TAILSTOCK))
                    yield Accessory.TAILSTOCK;
                if ((p == Process.TURN || p == Process.GRIND) && slender > STEADY_RATIO
                        && !has(Accessory.STEADY_REST))
                    yield Accessory.STEADY_REST;
                yield null;
            }
            // Only milling with face bit 6 set asks for a dividing head.
            case MILLING_MACHINE -> (op.faces() & (1 << 6)) != 0 && p == Process.MILL
                            && !has(Accessory.DIVIDING_HEAD)
                    ? Accessory.DIVIDING_HEAD
                    : null;
            // a bore past the facing-head size needs the radial slide
            case BORING_MILL -> p == Process.BORE && op.sizeM() > FACING_HEAD_M
                            && !has(Accessory.FACING_HEAD)
                    ? Accessory.FACING_HEAD
                    : null;
            default -> null;
        };
    }

    /** Can this machine, as fitted, do this (op, part)? */
    public boolean can(Operation op, Workpiece w) {
        if (head != null) {
            // with a bevel head a complex op is checked as a 3-axis one
            var check = op.complex() && has(Accessory.BEVEL_HEAD) ? op.withAxes(3) : op;
            // The finer step is passed only when the station is not NC. NC counts when either the
            // build or the station has it. lacks still checks the op as given, not the 3-axis
            // copy.
            return head.can(check, w, finer(op.process()) && !station.nc, nc || station.nc)
                    && lacks(op, w) == null;
        }
        // The station must list the process and hold a grade at least as fine as asked. The op
        // must not be complex, and no accessory may be missing.
        return station.does(op.process())
                && bestGrade(op.process()) <= op.grade()
                && !op.complex()
                // conventional machines do no multi-axis work
                && lacks(op, w) == null;
    }

    /** Workstation setups for these faces: a face needs to be up in the
     *  clamps to be cut. A rotary table or a side head takes all the sides
     *  in one setting. */
    public int setups(int faces) {
        if (head != null) {
            return switch (station) {
                case SAWING_MACHINE, CUTTING_TABLE, THREADER, RIVETER -> 1; // one setup whatever the faces
                // Without a changer, each of face bits 0–5 takes a setting and bit 6 takes one
                // more. Bits 0, 1 and 6 give 3.
                case ELECTRO_MACHINE -> has(Accessory.ELECTRODE_CHANGER) ? 1
                        : Math.max(1, Integer.bitCount(faces & 0b111111)
                                + ((faces & (1 << 6)) != 0 ? 1 : 0));
                // Bit 6 shares a setting with bit 2 or bit 3. Bits 0, 2 and 6 give 2 + 1 − 1 = 2.
                default -> Math.max(1,
                        Integer.bitCount(faces & 0b111111)
                                + ((faces & (1 << 6)) != 0 ? 1 : 0)
                                - ((faces & (1 << 6)) != 0 && (faces & 0b1100) != 0 ? 1 : 0));
            };
        }
        // On the lathe, bits 2 and 6 share the front chucking and bit 3 is the back. Bits 0, 1, 4
        // and 5 each take their own, so bits 2, 3 and 6 give 2.
        if (station == Station.LATHE) {
            boolean front = (faces & ((1 << 2) | (1 << 6))) != 0;
            boolean back = (faces & (1 << 3)) != 0;
            int others = Integer.bitCount(faces & 0b110011);
            // An empty face mask still costs one setup.
            return Math.max(1, (front ? 1 : 0) + (back ? 1 : 0) + others);
        }
        int n = Integer.bitCount(faces & 0b000011); // top and bottom each take a setting
        int sides = Integer.bitCount(faces & 0b111100);
        // Any of these three counts. The constructor has already restricted each one to the
        // stations it fits.
        boolean together = has(Accessory.MILL_ROTARY_TABLE)
                || has(Accessory.BORING_ROTARY_TABLE) || has(Accessory.SIDE_HEAD);
        n += together ? Math.min(sides, 1) : sides; // all sides in one setting when fitted
        if ((faces & (1 << 6)) != 0) n++; // face bit 6 takes its own setting
        // with a side head the top face and the sides close out in one setup
        if (together && has(Accessory.SIDE_HEAD)
                && (faces & (1 << 0)) != 0 && sides > 0) n--;
        // With a side head and bits 0, 2, 3, 4 and 5: 1 + 1 − 1 = 1. The floor of 1 also covers an
        // empty mask.
        return Math.max(1, n);
    }

    /** Fraction of the clamping effort a setup costs: next to none on a
     *  centreless grinder, less with a bar feeder or an auto loader. */
    public double clampFactor() {
        // These checks run in order, so a centreless grinder gets 0.05 whatever else is fitted.
        if (head == Head.CENTRELESS_GRINDING) return 0.05;
        if (has(Accessory.BAR_FEEDER)) return 0.3;
        return has(Accessory.AUTO_LOADER) ? 0.5 : 1.0;
    }

    /** Cut-time multiplier for the fitted NC package and accessories. */
    public double timeFactor(Operation op) {
        double f = 1;
        Process p = op.process();
        // These match the process lists of the readout rule in finer.
        boolean measured = head != null
                ? (p == Process.GRIND || p == Process.LAP)
                : (p == Process.TURN || p == Process.MILL || p == Process.BORE);
        // The factors multiply. A drill press with multi-spindle, power feed and jig plate
        // drilling 4 holes gives 1/3 × 0.7 × 0.85 ≈ 0.198, and NC brings that to about 0.169.
        if (nc || (has(Accessory.DIGITAL_READOUT) && measured)) f *= 0.85;
        if (has(Accessory.SECOND_HEAD) && p == Process.PLANE) f *= 0.6;
        if (p == Process.DRILL && station == Station.DRILL_PRESS) {
            // Fewer than 3 holes get nothing from the spindle plate.
            if (has(Accessory.MULTI_SPINDLE) && op.holes() >= 3) f /= 3.0;
            if (has(Accessory.POWER_FEED)) f *= 0.7;
            if (has(Accessory.JIG_PLATE)) f *= 0.85;               // no marking out
        }
        if (has(Accessory.DIAMOND_DRESSER) && p == Process.GRIND) f *= 0.9;
        if (has(Accessory.BAR_FEEDER) && (p == Process.SAW || p == Process.THREAD)) f *= 0.7;
        return f;
    }

    /** Multiplier on tool preparation time: a quick-change post cuts it. */
    public double prepareFactor() {
        return has(Accessory.QUICK_CHANGE_POST) ? 0.6 : 1.0;
    }
}
