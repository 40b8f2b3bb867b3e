package dev.mcmod.hdfv.part.chassis;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.frame.FrameAnalysis;
import dev.mcmod.aerocore.api.frame.FrameDisconnectedException;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.FrameTwist;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.part.FramePart;
import dev.mcmod.hdfv.design.ListedDesign;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.look.ChassisLayout;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A chassis: frame settings and the stations along it, which the editor pages as a list.
 */
public record ChassisDesign(
        String name,
        ChassisSettingsDesign frame,
        List<ChassisStationDesign> stations
) implements PartDesign, ListedDesign, RecordEditor.ShownOnPage {

    public static final String TYPE = "hdfv:chassis";

    /** The page of the frame's settings. */
    public static final String FRAME = "frame";
    public static final String STATION = "station";

    /** Mass added for the fittings the frame does not model, as a fraction of the frame's mass. */
    public static final double FITTINGS = 0.08;

    /** The factor the standard load cases are checked at. */
    public static final double ULTIMATE = 1.5;
    /** Ride frequency the wheel rates are set for, hertz. */
    public static final double RIDE_HZ = 1.4;
    /** The most axles a chassis may carry. */
    public static final int MAX_AXLES = 8;
    /** How far landing legs stand outside the rails, metres. */
    public static final double LEG_OUTSIDE_M = 0.12;

    public ChassisDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(frame, "frame");
        // List.copyOf rejects a null list or null stations and makes the list unmodifiable, which
        // is why each edit copies it into an ArrayList.
        stations = List.copyOf(stations);
    }

    @Override
    public String type() {
        return TYPE;
    }

    public Map<String, EngineComponent> components() {
        var m = new LinkedHashMap<String, EngineComponent>();
        m.put(FRAME, frame);
        // The frame comes first and then the stations in list order, and check reports findings in
        // this order.
        for (int i = 0; i < stations.size(); i++) m.put(listPage(i), stations.get(i));
        return m;
    }

    @Override
    public String listName() {
        return STATION;
    }

    @Override
    public int items() {
        return stations.size();
    }

    // A chassis keeps at least two stations.
    @Override
    public int minItems() {
        return 2;
    }

    @Override
    public List<ChassisStationDesign.Kind> itemKinds() {
        return List.of(ChassisStationDesign.Kind.values());
    }

    @Override
    public Enum<?> itemKind(int index) {
        return stations.get(index).kind();
    }

    public ChassisDesign withFrame(ChassisSettingsDesign f) {
        return new ChassisDesign(name, f, stations);
    }

    public ChassisDesign withStation(int index, ChassisStationDesign s) {
        var list = new ArrayList<>(stations);
        list.set(index, s);
        return new ChassisDesign(name, frame, list);
    }

    @Override
    public ChassisDesign added(int after, Enum<?> kind) {
        var list = new ArrayList<>(stations);
        // A fresh station splits the space around its anchor: between the anchor and the next
        // station, or half a metre on when there is none, so the defaults never stack on one
        // coordinate.
        double x;
        if (after >= 0 && after < list.size()) {
            double here = list.get(after).xM();
            double next = Double.POSITIVE_INFINITY;
            // next is the nearest station at a larger x anywhere in the list, not the list
            // successor. The 1e-9 margin keeps a station at the same x from counting.
            for (var s : list) if (s.xM() > here + 1e-9) next = Math.min(next, s.xM());
            // Example: an anchor at 2.0 with the next at 3.0 gives 2.5. An anchor at 4.8 on a 5.0
            // m frame with nothing beyond gives 5.0.
            x = Double.isFinite(next) ? 0.5 * (here + next) : Math.min(here + 0.5, frame.lengthM());
        } else {
            // Without a valid anchor the station goes half a metre behind the first one.
            x = list.isEmpty() ? 0.0 : Math.max(list.get(0).xM() - 0.5, 0.0);
            // An anchor of -1 stays -1 and inserts at the front. An anchor past the end becomes
            // size - 1 and appends. On an empty list it becomes -1 and inserts at 0.
            after = Math.min(after, list.size() - 1);
        }
        // The cast throws if kind is not a ChassisStationDesign.Kind.
        list.add(after + 1, ChassisStationDesign.defaults((ChassisStationDesign.Kind) kind, x));
        return new ChassisDesign(name, frame, list);
    }

    @Override
    public ChassisDesign removed(int index) {
        // Removal stops at minItems and returns this unchanged.
        if (stations.size() <= minItems()) return this;
        var list = new ArrayList<>(stations);
        list.remove(index);
        return new ChassisDesign(name, frame, list);
    }

    @Override
    public ChassisDesign moved(int index, int by) {
        int to = index + by;
        // Out-of-range moves return the same instance unchanged.
        if (to < 0 || to >= stations.size()) return this;
        var list = new ArrayList<>(stations);
        // Removing first and inserting at `to` works both ways. Index 1 moved by +1 lands after
        // the station that was at 2.
        list.add(to, list.remove(index));
        return new ChassisDesign(name, frame, list);
    }

    @Override
    public ChassisDesign duplicated(int index) {
        var list = new ArrayList<>(stations);
        var s = stations.get(index);
        // A copy stands 0.3 m further on, so it does not sit on the original.
        list.add(index + 1, s.at(Math.min(s.xM() + 0.3, frame.lengthM())));
        return new ChassisDesign(name, frame, list);
    }

    @Override
    public ChassisDesign withPage(String page, Record value) {
        if (page.equals(FRAME)) return withFrame((ChassisSettingsDesign) value);
        int i = listIndex(page);
        if (i >= 0 && i < stations.size()) return withStation(i, (ChassisStationDesign) value);
        throw new IllegalArgumentException("No page " + page);
    }

    // ---- Axles and frame height --------------------------------------------------------------

    /** The axle stations, frontmost (largest x) first. */
    public List<Integer> axleStations() {
        var out = new ArrayList<Integer>();
        for (int i = 0; i < stations.size(); i++) {
            var kind = stations.get(i).kind();
            if (kind == ChassisStationDesign.Kind.AXLE) out.add(i);
        }
        // List.sort is stable, so axles at equal x keep their list order.
        out.sort((x, y) -> Double.compare(stations.get(y).xM(), stations.get(x).xM()));
        return out;
    }

    /** The top of the frame at x, metres: the rail height, or the tube diameter on a space
     *  frame, plus the frame's lift there. */
    public double railTopAt(double x) {
        double h = frame.kind() == ChassisSettingsDesign.Kind.SPACE_FRAME
                ? frame.tubeDiameterM() : frame.railHeightM();
        return h + ChassisLayout.lift(frame, x);
    }

    // ---- Mount points ------------------------------------------------------------------------

    public Map<String, Mount> mountPoints() {
        var out = new LinkedHashMap<String, Mount>();
        // Each axle mounts at its station's height above the frame's lift there; the axles
        // are named by rank, front to rear.
        var axles = axleStations();
        for (int k = 0; k < axles.size(); k++) {
            var s = stations.get(axles.get(k));
            out.put("axle_" + (k + 1), Mount.at(
                    new Vec3d(s.xM(), ChassisLayout.lift(frame, s.xM()) + s.heightM(), 0.0)));
        }
        // The engine bay sits above the frontmost engine mount.
        ChassisStationDesign engine = null;
        for (var s : stations)
            if (s.kind() == ChassisStationDesign.Kind.ENGINE_MOUNT)
                if (engine == null || s.xM() > engine.xM()) engine = s;
        if (engine != null) out.put("engine_bay", Mount.at(
                new Vec3d(engine.xM(), railTopAt(engine.xM()) + engine.heightM(), 0.0)));
        // The body sits on the frame's top at the kick-up, kept on the frame.
        double bodyX = Math.min(frame.lengthM(), Math.max(0, frame.kickUpX()));
        out.put("body", Mount.at(new Vec3d(bodyX, railTopAt(bodyX), 0)));
        // The cab sits at x = length, the front end, since larger x is further forward.
        out.put("cab", Mount.at(new Vec3d(frame.lengthM(), railTopAt(frame.lengthM()), 0)));
        int legs = 0;
        var ordered = ChassisLayout.byX(this);
        // putIfAbsent keeps the first fifth wheel and kingpin met in this order. Leg mounts are
        // numbered in pairs, odd on the -z side and even on the +z side.
        for (int i : ordered.reversed()) {
            var s = stations.get(i);
            double x = s.xM();
            double bottom = ChassisLayout.lift(frame, x);
            switch (s.kind()) {
                case FIFTH_WHEEL -> out.putIfAbsent("fifth_wheel", Mount.at(
                        new Vec3d(x, railTopAt(x) + s.heightM(), 0)));
                case KINGPIN -> out.putIfAbsent("kingpin", Mount.at(
                        new Vec3d(x, bottom + s.heightM(), 0)));
                case LANDING_LEGS -> {
                    // One mount on each side, just outside the frame.
                    double half = frame.spacingAt(x) / 2 + 0.12;
                    out.put("legs_" + ++legs, Mount.at(new Vec3d(x, bottom + s.heightM(), -half)));
                    out.put("legs_" + ++legs, Mount.at(new Vec3d(x, bottom + s.heightM(), half)));
                }
                default -> {}
            }
        }
        return out;
    }

    // ---- The analysis ------------------------------------------------------------------------

    /**
     * The analysis: layout, mass, frame twist stiffness between the axles, and the members'
     * usage under the standard load cases.
     */
    public record Analysis(
            ChassisLayout layout,
            double massKg,
            /** The axles' x and the twist stiffness at them, rearmost first; null when there
             *  are fewer than two axles. */
            double[] twistX,
            double[][] twist,
            /** Twist stiffness between the end axles, N m per degree. */
            double endTwistNmPerDeg,
            /** Worst usage under the standard cases, at the ultimate factor. */
            double usage,
            /** The most loaded member. */
            int worstMember,
            String failure,
            double[] memberUsage,
            /** Bending stiffness between the end axles under a load near the middle, N/m. */
            double bendingNPerM
    ) {
    }

    // Analyses cached by design, least recently used first out, at most 32.
    private static final Map<ChassisDesign, Analysis> ANALYSES =
            Collections.synchronizedMap(new LinkedHashMap<ChassisDesign, Analysis>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<ChassisDesign, Analysis> eldest) {
                    // Checked after each insert. With access order on, the eldest entry is the
                    // least recently used one, so a 33rd design drops it.
                    return size() > 32;
                }
            });

    public Analysis analysis() {
        // The cache is keyed by record equality, so equal designs share one analysis. Under
        // Collections.synchronizedMap the whole analysis runs while the map's lock is held, so
        // concurrent callers wait on each other. An exception other than those caught in analyse
        // leaves nothing cached.
        return ANALYSES.computeIfAbsent(this, ChassisDesign::analyse);
    }

    private static Analysis analyse(ChassisDesign d) {
        var layout = ChassisLayout.of(d);
        // The frame's own mass plus the fittings it does not model.
        double mass = FrameAnalysis.massKg(layout.frame) * (1 + FITTINGS);
        // axleStations() is frontmost first. The twist stations and twistX are rearmost first, as
        // the Analysis record states.
        var axles = new ArrayList<>(d.axleStations());
        Collections.reverse(axles);
        double[] twistX = null;
        double[][] twist = null;
        double flexibility = Double.NaN;
        try {
            if (axles.size() >= 2) {
                var st = new ArrayList<FrameAnalysis.Station>();
                for (int a : axles) st.add(layout.twistStation(a));
                twist = clean(FrameAnalysis.twistStiffness(layout.frame, st));
                twistX = new double[axles.size()];
                for (int i = 0; i < twistX.length; i++) twistX[i] = st.get(i).xM();
                // Stiffness between the end axles, N m per degree: one degree over the
                // end-to-end flexibility.
                double rad = new FrameTwist(twistX, twist).endToEndFlexibility();
                // rad is the end-to-end flexibility in radians per N m, so this is a stiffness
                // despite the variable's name. 1e-6 rad per N m gives 0.01745 / 1e-6 ≈ 17500 N m
                // per degree.
                flexibility = Math.toRadians(1) / rad;
            }
            double usage = 0;
            int worst = -1;
            var member = new double[layout.frame.memberCount()];
            // Bending stiffness: supported at the end axles, loaded at the station nearest the
            // middle between them.
            double bending = Double.NaN;
            if (axles.size() >= 2) {
                int rear = axles.getFirst(), front = axles.getLast();
                double mid = 0.5 * (d.stations().get(rear).xM() + d.stations().get(front).xM());
                double best = Double.POSITIVE_INFINITY;
                int loaded = -1;
                for (int i = 0; i < d.stations().size(); i++) {
                    double x = d.stations().get(i).xM();
                    // Only stations strictly inside the span, more than 5 cm clear of both end
                    // axles, can take the load. A middle axle may be chosen.
                    if (i == rear || i == front || x <= d.stations().get(rear).xM() + 0.05
                            || x >= d.stations().get(front).xM() - 0.05) continue;
                    if (Math.abs(x - mid) < best) { best = Math.abs(x - mid); loaded = i; }
                }
                if (loaded >= 0) {
                    // A station the frame cannot carry the load through gives no stiffness
                    // rather than a crash.
                    try {
                        bending = FrameAnalysis.bendingStiffness(layout.frame,
                                layout.twistStation(rear), layout.twistStation(front),
                                layout.twistStation(loaded));
                    } catch (RuntimeException notThisStiffness) { bending = Double.NaN; }
                }
            }
            // The static cases need at least two axles to stand on.
            if (axles.size() >= 2) {
                var masses = new ArrayList<FrameAnalysis.Mass>();
                var wheels = new ArrayList<FrameAnalysis.Wheel>();
                // The load beyond the frame's own mass, spread over two nodes per station.
                double load = Math.max(d.frame().designGrossKg() - mass, 0);
                int nodes = 2 * d.stations().size();
                // Engine mounts, if any, take 20 % of the load.
                var enginePoints = new ArrayList<Integer>();
                for (int i = 0; i < d.stations().size(); i++)
                    if (d.stations().get(i).kind() == ChassisStationDesign.Kind.ENGINE_MOUNT)
                        enginePoints.add(i);
                double engine = enginePoints.isEmpty() ? 0 : 0.2 * load;
                var fifthPoints = new ArrayList<Integer>();
                var kingpinPoints = new ArrayList<Integer>();
                for (int i = 0; i < d.stations().size(); i++) {
                    if (d.stations().get(i).kind() == ChassisStationDesign.Kind.FIFTH_WHEEL)
                        fifthPoints.add(i);
                    if (d.stations().get(i).kind() == ChassisStationDesign.Kind.KINGPIN)
                        kingpinPoints.add(i);
                }
                // Fifth wheels, if any, take half of what the engine leaves.
                double coupled = fifthPoints.isEmpty() ? 0 : 0.5 * (load - engine);
                for (int i = 0; i < d.stations().size(); i++) {
                    // Example with a load of 10000 kg, one engine mount, one fifth wheel and 5
                    // stations: engine takes 2000 and coupled takes 4000, leaving 4000 over 10
                    // nodes, or 400 per node. The engine station's two nodes each add 1000 and the
                    // fifth wheel's each add 2000. The shares add back to the load only when each
                    // station has exactly two nodes.
                    double share = (load - engine - coupled) / nodes
                            + (enginePoints.contains(i) ? engine / (2 * enginePoints.size()) : 0)
                            + (fifthPoints.contains(i) ? coupled / (2 * fifthPoints.size()) : 0);
                    for (int node : layout.stationNodes[i]) masses.add(
                            new FrameAnalysis.Mass(node, share));
                }
                // Each wheel corner springs at the ride frequency: corner mass times (2 pi f)^2.
                double corner = d.frame().designGrossKg() / (2 * axles.size());
                double rate = corner * Math.pow(2 * Math.PI * RIDE_HZ, 2);
                for (int a : axles) for (int node : layout.stationNodes[a])
                    wheels.add(new FrameAnalysis.Wheel(node, rate));
                // Kingpins are supported at twice the wheel rate.
                var pinned = new ArrayList<FrameAnalysis.Wheel>();
                for (int pin : kingpinPoints)
                    for (int node : layout.stationNodes[pin])
                        pinned.add(new FrameAnalysis.Wheel(node, 2 * rate));
                // 9.80665 is standard gravity in m/s².
                var cases = pinned.isEmpty()
                        ? FrameAnalysis.standardCases(layout.frame, masses, wheels, 0.45, 9.80665)
                        : FrameAnalysis.standardCases(layout.frame, masses, wheels,
                        pinned, 0.45, 9.80665);
                for (var r : new FrameAnalysis.LoadResult[] {
                        cases.bump(), cases.ditch(), cases.braking(), cases.cornering() }) {
                    // A case the frame analysis did not produce comes back null and is skipped.
                    if (r == null) continue;
                    // Raw usage is kept here and scaled by ULTIMATE only at the return, while
                    // member usages are scaled as they are stored. worst stays -1 if no case gives
                    // a positive usage.
                    if (r.maxUsage() > usage) { usage = r.maxUsage(); worst = r.worstMember(); }
                    for (var m : r.members())
                        member[m.member()] = Math.max(member[m.member()], ULTIMATE * m.usage());
                }
            }
            // The returned arrays are the cached ones and are shared with every caller of
            // analysis(), so they must not be written to.
            return new Analysis(layout, mass, twistX, twist, flexibility,
                    ULTIMATE * usage, worst, null, member, bending);
        } catch (FrameDisconnectedException e) {
            // Only these exception types become a failure message on the analysis. The arrays stay
            // null and the numbers NaN.
            return new Analysis(layout, mass, null, null, Double.NaN, Double.NaN, -1,
                    e.getMessage(), new double[layout.frame.memberCount()], Double.NaN);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return new Analysis(layout, mass, null, null, Double.NaN, Double.NaN, -1,
                    e.getMessage(), new double[layout.frame.memberCount()], Double.NaN);
        }
    }

    /** Makes the matrix symmetric and sets each diagonal so that its row sums to zero. */
    static double[][] clean(double[][] k) {
        int n = k.length;
        var out = new double[n][n];
        // Averages each pair first and then overwrites the diagonal. [[5,-2],[-4,5]] becomes
        // [[3,-3],[-3,3]]. With rows summing to zero, an equal twist at every axle takes no
        // torque.
        for (int i = 0; i < n; i++) for (int j = 0; j < n; j++) out[i][j] = 0.5 * (k[i][j] + k[j][i]);
        for (int i = 0; i < n; i++) {
            double off = 0;
            for (int j = 0; j < n; j++) if (j != i) off += out[i][j];
            out[i][i] = -off;
        }
        return out;
    }

    // ---- The validation ----------------------------------------------------------------------

    @Override
    public boolean shows(String page, String parameter) {
        // Pages not starting with "station", such as the frame page, show every parameter.
        if (!page.startsWith(STATION)) return true;
        // Bay fields show only on space frames, cross-member fields only on the others, and
        // the brace on all but backbones.
        boolean tubes = frame.kind() == ChassisSettingsDesign.Kind.SPACE_FRAME;
        return switch (parameter) {
            case "bayHeightM", "bayTopWidthM", "openTop" -> tubes;
            case "crossSection", "crossHeightM", "crossWidthM", "crossWallM" -> !tubes;
            case "brace" -> frame.kind() != ChassisSettingsDesign.Kind.BACKBONE;
            default -> true;
        };
    }

    /** The parameter that sets a member's wall, for the findings to point at. */
    public String parameterOf(int member) {
        var m = analysis().layout().members.get(member);
        // On a space frame every member points at the one tube wall.
        if (frame.kind() == ChassisSettingsDesign.Kind.SPACE_FRAME) return "frame.tubeWallM";
        return m.role() == ChassisLayout.Role.RAIL ? "frame.railWallM"
                : listPage(m.station()) + ".crossWallM";
    }

    @Override
    public List<DesignIssue> check() {
        var issues = new ArrayList<DesignIssue>();
        // At least two stations, or there is nothing further to check.
        if (stations.size() < 2) {
            issues.add(DesignIssue.invalid(STATION, "A chassis needs two stations or more"));
            return issues;
        }
        // Each component checks itself first, its findings under its page.
        for (var e : components().entrySet())
            for (var i : e.getValue().check()) issues.add(i.under(e.getKey()));
        for (int i = 0; i < stations.size(); i++) {
            double x = stations.get(i).xM();
            // Written negated so that a NaN x is flagged too.
            if (!(x >= 0 && x <= frame.lengthM()))
                issues.add(DesignIssue.invalid(listPage(i) + ".xM",
                        "The station is on the frame: 0 to its length"));
        }
        // Two axles at least, MAX_AXLES at most.
        int axles = axleStations().size();
        if (axles < 2) issues.add(DesignIssue.invalid(STATION, "A chassis carries two axles or more"));
        if (axles > MAX_AXLES)
            issues.add(DesignIssue.invalid(STATION, "A chassis carries at most " + MAX_AXLES + " axles"));
        // A station with an axle stands at least 5 cm from every other station.
        for (int i = 0; i < stations.size(); i++)
            for (int j = 0; j < i; j++)
                if (Math.abs(stations.get(i).xM() - stations.get(j).xM()) < 0.05
                        && (stations.get(i).kind() == ChassisStationDesign.Kind.AXLE
                        || stations.get(j).kind() == ChassisStationDesign.Kind.AXLE))
                    issues.add(DesignIssue.invalid(listPage(i) + ".xM",
                            "Stations with an axle stand 5 cm apart or more"));
        // The analysis needs a valid design.
        if (issues.stream().anyMatch(i -> i.kind() == DesignIssue.Kind.INVALID)) return issues;
        var a = analysis();
        // A frame that does not hold together is never a part.
        if (a.failure() != null) {
            issues.add(DesignIssue.invalid("frame",
                    "The frame does not hold together: " + a.failure()));
            return issues;
        }
        // The worst member under the standard cases, pointed at the parameter that sets it.
        if (a.usage() > 1) {
            // The text states 1.5 and does not follow ULTIMATE if that changes.
            issues.add(DesignIssue.invalid(parameterOf(a.worstMember()), String.format(Locale.ROOT,
                    "Under the standard cases at 1.5 times (a 2.5 g bump, a ditch, 0.8 g "
                            + "braking and cornering at %.0f kg) a member reaches %.0f %% of the "
                            + "%s's yield",
                    frame.designGrossKg(), 100 * a.usage(), frame.material().name())));
        }
        // The twist stiffness between the end axles, as a range in kN m per degree.
        if (Double.isFinite(a.endTwistNmPerDeg()))
            DesignIssue.range(issues, frame.kind() == ChassisSettingsDesign.Kind.SPACE_FRAME
                            ? "frame.tubeDiameterM" : "frame.railHeightM",
                    a.endTwistNmPerDeg() / 1000, 1, 60,
                    "frames' twist stiffness between the axles, kN m per degree (trucks 2-10, cars 10-40)");
        return issues;
    }

    public double massKg() {
        return analysis().massKg();
    }

    public MassProperties mass() {
        // Each frame node carries its share of the steel, plus the fittings.
        var a = analysis();
        double[] node = FrameAnalysis.nodeMassesKg(a.layout().frame);
        var points = new ArrayList<MassProperties>();
        for (int i = 0; i < node.length; i++)
            if (node[i] > 0) points.add(MassProperties.point(node[i] * (1 + FITTINGS),
                    a.layout().frame.position(i)));
        return MassProperties.combine(points);
    }

    @Override
    public Part compile() {
        DesignException.throwIfInvalid(check());
        var a = analysis();
        var twist = a.twist() == null ? null : new FrameTwist(a.twistX(), a.twist());
        // Only the extrapolations ride along on the part: invalid findings stopped the compile
        // above.
        var notes = check().stream().filter(i -> i.kind() == DesignIssue.Kind.EXTRAPOLATION).toList();
        return new FramePart(this, mass(), mountPoints(), List.of(), twist, notes);
    }

    public Map<String, Object> parameters() {
        var m = new LinkedHashMap<String, Object>();
        m.put("frame", frame.toJson());
        var list = new ArrayList<Object>();
        for (var s : stations) list.add(s.toJson());
        m.put("stations", list);
        return m;
    }

    public static PartDesign read(Fields fields) {
        var sub = fields.child("frame");
        // Accepts both the wrapped form, with a "parameters" object, and the flat form.
        var frame = ChassisSettingsDesign.read(sub.string("name", FRAME),
                sub.has("parameters") ? sub.child("parameters") : sub);
        var stations = new ArrayList<ChassisStationDesign>();
        for (Fields f : fields.objects("stations"))
            stations.add(ChassisStationDesign.read(f.string("name", STATION),
                    f.has("parameters") ? f.child("parameters") : f));
        return new ChassisDesign(fields.string("name", "chassis"), frame, stations);
    }

    /** A fresh chassis of the kind, from its sample. */
    public static ChassisDesign fresh(ChassisSettingsDesign.Kind kind) {
        // The switch covers every Kind, so a new kind does not compile until it has a sample.
        return switch (kind) {
            case LADDER -> SampleChassis.ladderPickup();
            case BACKBONE -> SampleChassis.backbone();
            case SPACE_FRAME -> SampleChassis.tubeFrame();
        };
    }
}
