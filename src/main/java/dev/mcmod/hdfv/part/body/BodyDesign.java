package dev.mcmod.hdfv.part.body;

import dev.mcmod.aerocore.api.InertiaTensor;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.body.BodyModule;
import dev.mcmod.aerocore.api.body.BodyShape;
import dev.mcmod.aerocore.api.body.BodyStructure;
import dev.mcmod.aerocore.api.body.RoadAero;
import dev.mcmod.aerocore.api.body.SectionShape;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.FrameTwist;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.part.BodyPart;
import dev.mcmod.hdfv.design.ListedDesign;
import dev.mcmod.hdfv.look.BodySurface;
import dev.mcmod.hdfv.look.KitLayout;
import dev.mcmod.hdfv.look.LampLayout;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A body built module by module, with settings for the whole part and, on a
 * car, a kit and a front.
 *
 * @param name      the part's display name
 * @param settings  whole-part values and what the craft is for
 * @param modules   the pages, bow or nose first
 * @param kit       the aero a road car wears, {@linkplain BodyKitDesign#NONE none} as default
 * @param front     the car's front, {@linkplain BodyFrontDesign#AUTO automatic} as default
 */
public record BodyDesign(String name, BodySettingsDesign settings,
                         List<BodyModuleDesign> modules, BodyKitDesign kit,
                         BodyFrontDesign front) implements PartDesign, ListedDesign {

    public BodyDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(settings, "settings");
        // Makes the list unmodifiable, so each edit below copies it into an ArrayList first. A
        // null list or a null module throws here.
        modules = List.copyOf(modules);
        // A null kit or front means the default, so callers may pass null.
        if (kit == null) kit = BodyKitDesign.NONE;
        if (front == null) front = BodyFrontDesign.AUTO;
    }

    /** A body without a kit and with an automatic front. */
    public BodyDesign(String name, BodySettingsDesign settings,
                      List<BodyModuleDesign> modules) {
        this(name, settings, modules, BodyKitDesign.NONE, BodyFrontDesign.AUTO);
    }

    /** A body with a kit and an automatic front. */
    public BodyDesign(String name, BodySettingsDesign settings,
                      List<BodyModuleDesign> modules, BodyKitDesign kit) {
        this(name, settings, modules, kit, BodyFrontDesign.AUTO);
    }

    /** The kit and front pages exist only on a car. */
    public boolean kitted() {
        // kitted() decides whether the kit and front pages exist, whether the kit adds mass, and
        // whether the kit supplies the road aero.
        return settings.purpose() == BodySettingsDesign.Purpose.CAR;
    }

    public static final String TYPE = "hdfv:body";
    public static final String SETTINGS = "settings";
    public static final String MODULE = "module";

    /** The mass of a seat, added to each occupant's. */
    public static final double SEAT_KG = 12.0;
    /** How far behind a cab-over module's front its first seat row sits. */
    public static final double CAB_SEAT_BACK_M = 1.1;
    /** How far an outboard car seat sits in from the body's side. */
    public static final double CAR_SEAT_EDGE_M = 0.52;

    @Override
    public String type() {
        return TYPE;
    }

    public Map<String, EngineComponent> components() {
        var m = new java.util.LinkedHashMap<String, EngineComponent>();
        m.put(SETTINGS, settings);
        // Page ids are module1, module2 and so on, in list order. check() files its issues in this
        // map's order: settings, modules, then front and kit.
        for (int i = 0; i < modules.size(); i++) m.put(page(i), modules.get(i));
        // The front and kit pages are listed only for a car, so their checks run only then.
        if (kitted()) { m.put("front", front); m.put("kit", kit); }
        return m;
    }

    public static String page(int index) {
        return MODULE + (index + 1);
    }

    /** The 0-based module behind a page id, or −1. */
    public static int index(String page) {
        // "module1" gives 0. "module" alone throws NumberFormatException on the empty number and
        // gives −1.
        if (page == null || !page.startsWith(MODULE)) return -1;
        try {
            return Integer.parseInt(page.substring(MODULE.length())) - 1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public BodyDesign withSettings(BodySettingsDesign s) {
        return new BodyDesign(name, s, modules, kit, front);
    }

    public BodyDesign withKit(BodyKitDesign k) {
        return new BodyDesign(name, settings, modules, k, front);
    }

    public BodyDesign withFront(BodyFrontDesign f) {
        return new BodyDesign(name, settings, modules, kit, f);
    }

    public BodyDesign withModule(int index, BodyModuleDesign m) {
        var list = new ArrayList<>(modules);
        list.set(index, m);
        return new BodyDesign(name, settings, list, kit, front);
    }

    public BodyDesign added(int after, BodyModuleDesign.Kind kind) {
        var list = new ArrayList<>(modules);
        // The new page takes its defaults from the one it follows, if any
        var like = after >= 0 && after < list.size() ? list.get(after) : null;
        list.add(after + 1, BodyModuleDesign.defaults(kind, like));
        return new BodyDesign(name, settings, list, kit, front);
    }

    /** The last page stays. */
    @Override
    public BodyDesign removed(int index) {
        // A body is never edited down to no modules, though the constructor itself accepts an
        // empty list.
        if (modules.size() <= 1) return this;
        var list = new ArrayList<>(modules);
        list.remove(index);
        return new BodyDesign(name, settings, list, kit, front);
    }

    @Override
    public BodyDesign moved(int index, int by) {
        int to = index + by;
        // A move past either end does nothing. Removing first and then inserting at `to` places
        // the module exactly `by` steps away.
        if (to < 0 || to >= modules.size()) return this;
        var list = new ArrayList<>(modules);
        list.add(to, list.remove(index));
        return new BodyDesign(name, settings, list, kit, front);
    }

    @Override
    public BodyDesign duplicated(int index) {
        var list = new ArrayList<>(modules);
        // The copy shares the same module value as the original.
        list.add(index + 1, modules.get(index));
        return new BodyDesign(name, settings, list, kit, front);
    }

    // --- ListedDesign: the modules are the list ---

    @Override public String listName() { return MODULE; }

    @Override public int items() { return modules.size(); }

    @Override public List<BodyModuleDesign.Kind> itemKinds() {
        return List.of(BodyModuleDesign.Kind.values());
    }

    @Override public Enum<?> itemKind(int index) {
        return modules.get(index).kind();
    }

    @Override
    public BodyDesign added(int after, Enum<?> kind) {
        // A kind that is not a BodyModuleDesign.Kind throws ClassCastException.
        return added(after, (BodyModuleDesign.Kind) kind);
    }

    @Override
    public BodyDesign withPage(String page, Record value) {
        if (page.equals(SETTINGS)) return withSettings((BodySettingsDesign) value);
        if (page.equals("kit")) return withKit((BodyKitDesign) value);
        if (page.equals("front")) return withFront((BodyFrontDesign) value);
        int i = index(page);
        // withPage accepts exactly the keys components() can produce.
        if (i < 0 || i >= modules.size()) throw new IllegalArgumentException("No page " + page);
        return withModule(i, (BodyModuleDesign) value);
    }

    /**
     * The AeroCoRE shape: each module's rear section, with the nose section
     * taken from the first module scaled by the nose bluntness.
     */
    public BodyShape shape() {
        var list = new ArrayList<BodyModule>();
        for (int i = 0; i < modules.size(); i++) {
            var m = modules.get(i);
            SectionShape rear = m.rear();
            // the floor of the module ahead, raised by this module's step
            double floorAhead = i > 0 ? modules.get(i - 1).rear().bottomM() + m.stepM()
                                      : Double.POSITIVE_INFINITY;
            // an open module's sill sits above the lower of its own floor
            // and the one ahead
            double sillSpec = m.open() ? m.sillM()
                                       + Math.min(rear.bottomM(), floorAhead)
                                       : Double.POSITIVE_INFINITY;
            list.add(new BodyModule(m.name(), m.lengthM(), rear,
                                   m.fullness(), i > 0 ? m.stepM() : 0,
                                   sillSpec));
        }
        // The nose section is the first module's rear section scaled down,
        // never below 2 %
        double bluntness = Math.max(settings.noseBluntness(), 0.02);
        // This throws on an empty module list. check() reports that case before it reaches
        // shape().
        return new BodyShape(modules.get(0).rear().scaled(bluntness), list);
    }

    /** Every module's structure, in page order. */
    public List<BodyStructure.Module> structure() {
        var out = new ArrayList<BodyStructure.Module>();
        for (var m : modules) out.add(m.structure());
        return out;
    }

    /** A seat position and the module it is in. */
    public record Seat(Vec3d at, int module) {}

    /** Seat positions, 0.3 m above the floor. Passenger cells and cab-overs
     *  place their rows by the body's width, the front row taking the odd
     *  seats; other modules fill a grid. */
    public List<Seat> seats(BodyShape shape) {
        var out = new ArrayList<Seat>();
        for (int i = 0; i < modules.size(); i++) {
            var m = modules.get(i);
            // Guards the divisions below against zero or negative seatsAbreast.
            int abreast = Math.max(m.seatsAbreast(), 1);
            if (m.kind() == BodyModuleDesign.Kind.PASSENGER_CELL
                    || m.kind() == BodyModuleDesign.Kind.CAB_OVER) {

                // Rounds up, so 5 seats 2 abreast make 3 rows. The front row takes whatever is
                // left over: 5 − 2 × 2 = 1 seat, and every other row is full. With no seats there
                // are no rows.
                int rows = (m.seats() + abreast - 1) / abreast;
                for (int row = 0; row < rows; row++) {
                    // This is never more than abreast and never below 1, so the subList below
                    // stays in range.
                    int count = row == 0 ? m.seats() - (rows - 1) * abreast : abreast;

                    // x falls going aft, so each row sits further back than the one before it. A
                    // cab-over starts its first row 1.1 m behind the module's front.
                    double x = shape.moduleFrontX(i)
                                   - (m.kind() == BodyModuleDesign.Kind.CAB_OVER ?
                                             CAB_SEAT_BACK_M + row * m.seatPitchM() :
                                             (row + .5) * m.seatPitchM());

                    // This is the half-spread from the centreline to the outermost seat. It is
                    // held between 0 and 0.55 m per gap on each side. For 3 abreast in a 1.8 m
                    // wide body: 0.9 − 0.52 = 0.38 m, under the 0.55 m cap.
                    double o = abreast > 1 ?
                                 Math.clamp(.5 * shape.widthAt(x) - CAR_SEAT_EDGE_M, 0,
                                         .55 * (abreast - 1) / 2.0) : 0;

                    // A short front row takes the outermost columns first. For 3 abreast with 2
                    // seats, outboardFirst(3) = [0, 2, 1], so columns 0 and 2 are used and the
                    // middle stays empty.
                    var cols = new ArrayList<Integer>(outboardFirst(abreast)
                                                          .subList(0, count));

                    // Sorting makes seats in a row appear from −z to +z, which driverSeat's
                    // tie-break relies on only through the z values.
                    Collections.sort(cols);  // left to right
                    for (int col : cols)
                        out.add(new Seat(new Vec3d(x,
                            shape.bottomAt(x) + .3,
                            abreast > 1 ?
                                -o + (col * 2 * o / (abreast - 1)) : 0), i));
                }
                continue;
            }
            for (int k = 0; k < m.seats(); k++) {
                int row = k / abreast;
                int col = k % abreast;
                double x = shape.moduleFrontX(i) - (row + .5) * m.seatPitchM();

                // This centres the grid on the centreline at no more than 0.55 m per seat. For 3
                // abreast at 1.2 m width the pitch is 0.4 m, giving z = −0.4, 0 and 0.4.
                double z = (col - (abreast - 1) / 2.0) *
                               Math.min(.55, shape.widthAt(x) / abreast);

                out.add(new Seat(new Vec3d(x, shape.bottomAt(x) + .3, z), i));
            }
        }
        return out;
    }

    /** Column indices from the outside in, alternating sides. */
    static List<Integer> outboardFirst(int n) {
        var out = new ArrayList<Integer>();
        // The loop walks in from both ends: n = 4 gives [0, 3, 1, 2], n = 3 gives [0, 2, 1], n = 0
        // gives an empty list. The middle column is added once.
        for (int a = 0, b = n - 1; a <= b; a++, b--) {
            out.add(a);
            if (b != a) out.add(b);
        }
        return out;
    }

    /**
     * The seat the driver sits in, or −1 without seats: the frontmost seat of
     * the first seated cockpit, cab-over or passenger cell; among seats
     * abreast, the one furthest to port on land and to starboard on a boat.
     */
    public int driverSeat(List<Seat> all) {
        if (all.isEmpty()) return -1;
        int controls = -1;
        // The search stops at the first seated control module in page order.
        for (int i = 0; i < modules.size() && controls < 0; i++) {
            var m = modules.get(i);
            if (m.seats() > 0 && (m.kind() == BodyModuleDesign.Kind.PASSENGER_CELL
                    || m.kind() == BodyModuleDesign.Kind.COCKPIT
                    || m.kind() == BodyModuleDesign.Kind.CAB_OVER)) controls = i;
        }
        // Without a control module the driver sits in the first seat's module
        if (controls < 0) controls = all.get(0).module();
        boolean boat = settings.purpose() == BodySettingsDesign.Purpose.BOAT;
        int best = -1;
        for (int k = 0; k < all.size(); k++) {
            var s = all.get(k);
            if (s.module() != controls) continue;
            if (best < 0) {
                best = k;
                continue;
            }
            var b = all.get(best);
            // A larger x is further forward. The 1e-6 m tolerance keeps seats computed for the
            // same row from counting as ahead of one another.
            boolean ahead = s.at().x() > b.at().x() + 1e-6;
            boolean abreast = Math.abs(s.at().x() - b.at().x()) <= 1e-6;
            // -z is port: a boat's helm sits to starboard, a car's driver to port
            boolean nearer = boat ? s.at().z() > b.at().z() : s.at().z() < b.at().z();
            if (ahead || (abreast && nearer)) best = k;
        }
        return best;
    }

    /** The point masses the structure carries: occupied seats, cargo and
     *  fuel, and any supported load. */
    public List<BodyStructure.PointMass> carried(BodyShape shape) {
        var out = new ArrayList<BodyStructure.PointMass>();
        for (var s : seats(shape)) out.add(new BodyStructure.PointMass(s.at().x(),
                SEAT_KG + settings.occupantKg()));
        for (int i = 0; i < modules.size(); i++) {
            double x = .5 * (shape.moduleFrontX(i) + shape.moduleRearX(i));
            double load = cargoKg(i) + fuelKg(i);
            if (load > 0) out.add(new BodyStructure.PointMass(x, load));
        }
        // An external load the body supports, at its fraction of the length
        if (settings.supportedKg() > 0) out.add(new BodyStructure.PointMass(
                settings.supportedAt() * shape.lengthM(), settings.supportedKg()));
        return out;
    }

    /** The cargo module i carries, in kg. */
    public double cargoKg(int i) {
        return modules.get(i).cargoM3() * settings.cargoDensityKgM3()
                   * settings.cargoFill();
    }

    /** The fuel module i carries, in kg. */
    public double fuelKg(int i) {
        return modules.get(i).fuelM3() * settings.fuelDensity()
                   * settings.fuelFill();
    }

    private static Vec3d tankAt(BodyShape shape, int i) {
        double front = shape.moduleFrontX(i);
        double rear = shape.moduleRearX(i);
        double x = .5 * (front + rear);
        // The height is at least 5 cm. The tank sits a quarter of the way up from the bottom, on
        // the centreline.
        double h = Math.max(shape.topAt(x) - shape.bottomAt(x), .05);
        return new Vec3d(x, shape.bottomAt(x) + h * .25, 0);
    }

    /** A tank for each module that holds fuel. */
    public List<Part.Tank> tanks(BodyShape shape) {
        var out = new ArrayList<Part.Tank>();
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i).fuelM3() > 0) out.add(new Part.Tank(
                    page(i), modules.get(i).fuelM3(),
                    tankAt(shape, i), settings.fuel(), fuelKg(i)));
        }
        return out;
    }

    /** The body's mass with its structure, cargo, fuel, seats and kit. */
    public MassProperties mass() {
        return mass(true);
    }

    /** {@link #mass()} without the fuel aboard. */
    public MassProperties dryMass() {
        return mass(false);
    }

    private MassProperties mass(boolean fuel) {
        var shape = shape();
        var masses = BodyStructure.masses(shape, structure());
        var parts = new ArrayList<MassProperties>();
        for (int i = 0; i < modules.size(); i++) {
            double front = shape.moduleFrontX(i);
            double rear = shape.moduleRearX(i);
            double x = .5 * (front + rear);
            // These floors keep each module's inertia box and mass above zero when a module is
            // degenerate.
            double h = Math.max(shape.topAt(x) - shape.bottomAt(x), .05);
            double w = Math.max(shape.widthAt(x), .05);
            double kg = Math.max(masses.get(i).totalKg(), .001);
            // The box length is front − rear, which is positive because front x lies ahead of rear
            // x.
            parts.add(MassProperties.of(kg, new Vec3d(x, shape.centreAt(x), 0),
                    InertiaTensor.box(kg, new Vec3d(Math.max(front - rear, .05), h, w))));
            // cargo, and fuel unless dry, at the tank position
            double load = cargoKg(i) + (fuel ? fuelKg(i) : 0);
            if (load > 0) parts.add(MassProperties.point(load, tankAt(shape, i)));
        }
        for (var s : seats(shape)) parts.add(MassProperties.point(
                SEAT_KG + settings.occupantKg(), s.at()));
        // A car's kit adds its own mass
        if (kitted()) {
            var k = KitLayout.of(this, shape);
            if (k.massKg > 0) parts.add(MassProperties.point(k.massKg, k.centre));
        }
        return MassProperties.combine(parts);
    }

    /** The structure's mass alone, in kg. */
    public double structureKg() {
        double kg = 0;
        for (var m : BodyStructure.masses(shape(), structure())) kg += m.totalKg();
        return kg;
    }

    public static BodyDesign fresh(BodySettingsDesign.Purpose purpose) {
        List<BodyModuleDesign.Kind> kinds = switch (purpose) {
            case AIRCRAFT -> List.of(BodyModuleDesign.Kind.NOSE, BodyModuleDesign.Kind.COCKPIT,
                    BodyModuleDesign.Kind.CABIN, BodyModuleDesign.Kind.TAIL_CONE);
            case BOAT -> List.of(BodyModuleDesign.Kind.BOW, BodyModuleDesign.Kind.FOREBODY,
                    BodyModuleDesign.Kind.AFTERBODY, BodyModuleDesign.Kind.STERN);
            case CAR -> List.of(BodyModuleDesign.Kind.HOOD, BodyModuleDesign.Kind.PASSENGER_CELL,
                    BodyModuleDesign.Kind.TRUNK);
        };
        var modules = new ArrayList<BodyModuleDesign>();
        for (var k : kinds) modules.add(BodyModuleDesign.defaults(k, null));
        return new BodyDesign("new body", BodySettingsDesign.of(purpose), modules);
    }

    /**
     * Named points where the rest of the craft meets the body: top, bottom,
     * port and starboard of every module, its wing, mast, engine bay and axle
     * where it has them, and the points each module kind offers.
     */
    public java.util.Map<String, Mount> mountPoints(BodyShape shape) {
        var out = new java.util.LinkedHashMap<String, Mount>();
        for (int i = 0; i < modules.size(); i++) {
            var m = modules.get(i);
            double front = shape.moduleFrontX(i);
            double rear = shape.moduleRearX(i);
            double x = .5 * (front + rear);
            double len = front - rear;
            double top = shape.topAt(x);
            double bottom = shape.bottomAt(x);
            double centre = shape.centreAt(x);
            double half = .5 * shape.widthAt(x);
            // Per-module points are prefixed with the module's number
            String n = "m" + (i + 1);

            out.put(n + "_top", Mount.at(new Vec3d(x, top, 0)));
            out.put(n + "_bottom", Mount.at(new Vec3d(x, bottom, 0)));
            out.put(n + "_port", Mount.at(new Vec3d(x, centre, -half)));
            out.put(n + "_starboard", Mount.at(new Vec3d(x, centre, half)));

            if (m.wing() != BodyModuleDesign.WingMount.NONE) {
                // Any wing mount other than LOW or MID sits at the top.
                double y = switch (m.wing()) {
                    case LOW -> bottom + .1 * (top - bottom);
                    case MID -> centre;
                    default -> top;
                };
                // put never overwrites, so later wings become wing_2, wing_3 and so on. supports()
                // matches every one of them by prefix.
                put(out, "wing", Mount.at(new Vec3d(x, y, 0)));
            }
            if (m.mast()) put(out, "mast", Mount.at(new Vec3d(x, top, 0)));
            if (m.engineBay()) out.put(n + "_engine",
                    Mount.at(new Vec3d(x, bottom + .35 * (top - bottom), 0)));
            if (m.axle()) {
                // axleAt is a fraction of the module length measured back from its front.
                double ax = front - m.axleAt() * len;
                out.put(n + "_axle", Mount.at(
                        new Vec3d(ax, shape.bottomAt(ax) + .1, 0)));
            }

            switch (m.kind()) {
                case NOSE -> put(out, "engine", Mount.at(
                        new Vec3d(front, shape.centreAt(front), 0)));
                case TAIL_CONE, TAIL_BOOM -> {
                    put(out, "tail", Mount.at(
                            new Vec3d(rear, shape.centreAt(rear), 0)));
                    if (m.kind() == BodyModuleDesign.Kind.TAIL_BOOM)
                        put(out, "tail_rotor", Mount.at(new Vec3d(
                                rear, shape.centreAt(rear), .5 * shape.widthAt(rear))));
                }
                case BOW -> put(out, "bow", Mount.at(
                        new Vec3d(front, shape.topAt(front), 0)));
                case STERN -> stern(out, shape, rear);
                case HOOD -> {
                    // The axle sits 70 % of the hood length behind its front, but no more than
                    // 0.85 m. A 1.0 m hood gives 0.7 m and a 1.5 m hood gives 0.85 m.
                    put(out, "front_axle", Mount.at(
                            new Vec3d(front - Math.min(.85, .7 * len),
                                    bottom + .1, 0)));
                    put(out, "engine_bay", Mount.at(
                            new Vec3d(x, bottom + .35 * (top - bottom), 0)));
                }
                // This is measured forward from the trunk's rear, capped at 0.9 m.
                case TRUNK -> put(out, "rear_axle", Mount.at(
                        new Vec3d(rear + Math.min(.9, .7 * len), bottom + .1, 0)));
                case CAB_OVER -> put(out, "front_axle", Mount.at(
                        new Vec3d(front - m.axleAt() * len, bottom + .1, 0)));
                default -> {
                    // A boat's last module gets the stern points whatever its kind
                    if (i == modules.size() - 1
                            && m.kind().family == BodyModuleDesign.Family.BOAT)
                        stern(out, shape, rear);
                }
            }
        }
        return out;
    }

    private static void stern(java.util.Map<String, Mount> out, BodyShape shape,
                              double rear) {
        put(out, "transom", Mount.at(new Vec3d(rear, shape.bottomAt(rear)
                + .25 * (shape.topAt(rear) - shape.bottomAt(rear)), 0)));
        put(out, "rudder", Mount.at(
                new Vec3d(rear, shape.bottomAt(rear), 0)));
    }

    /** Puts the mount under its name, or under name_2, name_3, ... when
     *  the name is taken. */
    private static void put(java.util.Map<String, Mount> out, String name, Mount m) {
        var key = name;
        // Numbering starts at 2, so the first mount keeps the bare name.
        for (int k = 2; out.containsKey(key); k++) key = name + "_" + k;
        out.put(key, m);
    }

    /**
     * Drag area the shape does not account for: the settings' extra area plus
     * door seams, windows and open modules.
     */
    public double extraDragAreaM2(BodyShape shape) {
        double area = settings.extraDragAreaM2();
        for (int i = 0; i < modules.size(); i++) {
            var m = modules.get(i);
            double len = shape.moduleFrontX(i) - shape.moduleRearX(i);
            double x = .5 * (shape.moduleFrontX(i) + shape.moduleRearX(i));
            // door seams along their perimeter, window frames by window share,
            // and an open module's open top
            area += m.doors() * 2 * (m.doorWidthM() + m.doorHeightM()) * .0004;
            area += m.windowShare() * len
                            * (shape.topAt(x) - shape.bottomAt(x)) * .002;
            // An open module adds 15 % of its plan area, length × width.
            if (m.open()) area += .15 * len * shape.widthAt(x);
        }
        return area;
    }

    /**
     * Where the body rests for the structural check, as {x, weight} pairs: an
     * aircraft on its wing and mast mounts, a car on its axles. A boat has no
     * supports and gets null.
     */
    public List<double[]> supports(BodyShape shape) {
        var points = mountPoints(shape);
        var s = new ArrayList<double[]>();
        switch (settings.purpose()) {
            case AIRCRAFT -> {
                // a support under each wing and mast mount, else at the widest station
                for (var e : points.entrySet())
                    if (e.getKey().startsWith("wing") || e.getKey().equals("mast"))
                        s.add(new double[]{e.getValue().position().x(), 1});
                // An aircraft with no wing or mast mount rests at its widest section.
                if (s.isEmpty()) s.add(new double[]{shape.particulars().xMaxAreaM(), 1});
            }
            case CAR -> {
                // one support per distinct axle position; two default stations
                // when there are fewer than two
                for (var e : points.entrySet()) {
                    String k = e.getKey();
                    if (!k.equals("front_axle") && !k.equals("rear_axle")
                            && !(k.endsWith("_axle") && k.startsWith("m"))) continue;
                    double x = e.getValue().position().x();
                    // Axle mounts at the same x, within 1e-6 m, count as one support.
                    if (s.stream().noneMatch(p -> Math.abs(p[0] - x) < 1e-6))
                        s.add(new double[]{x, 1});
                }
                // A single axle is dropped too. Both defaults sit at 15 % and 85 % of the length,
                // each with equal weight.
                if (s.size() < 2) {
                    s.clear();
                    s.add(new double[]{.15 * shape.lengthM(), 1});
                    s.add(new double[]{.85 * shape.lengthM(), 1});
                }
            }
            // Both analyze calls receive this null for a boat.
            case BOAT -> { return null; }
        }
        return s;
    }

    /**
     * The structure under 1.5 times the limit load factor, with what the body
     * carries, on its supports.
     */
    public BodyStructure.Result structuralCheck() {
        var shape = shape();
        return BodyStructure.analyze(shape, structure(),
                carried(shape), 1.5 * settings.loadFactor(), 9.80665,
                supports(shape));
    }

    @Override
    public List<DesignIssue> check() {
        var issues = new ArrayList<DesignIssue>();
        if (modules.isEmpty()) {
            issues.add(DesignIssue.invalid(MODULE, "A body needs at least one module"));
            return issues;
        }
        // Each page checks itself, its issues filed under the page
        for (var e : components().entrySet())
            for (var i : e.getValue().check()) issues.add(i.under(e.getKey()));
        // Only valid pages go on to the whole-body checks
        if (issues.stream().anyMatch(i -> i.kind() == DesignIssue.Kind.INVALID))
            return issues;
        BodyShape shape;
        try {
            shape = shape();
        } catch (IllegalArgumentException bad) {
            issues.add(DesignIssue.invalid(MODULE,
                    "The modules do not make a body: " + bad.getMessage()));
            return issues;
        }
        // The skin must not yield in bending under 1.5 times the limit load,
        // unless the body sits on a frame
        var worst = BodyStructure.analyze(shape, structure(), carried(shape),
                1.5 * settings.loadFactor(), 9.80665, supports(shape));
        var loaded = modules.get(worst.maxBendingModule());
        // A body on a frame skips the bending check. The hoop check below still runs.
        if (!settings.onFrame() && worst.maxBendingPa() > loaded.material().yieldPa())
            issues.add(DesignIssue.invalid(page(worst.maxBendingModule()) + ".skinM",
                    String.format(Locale.ROOT,
                            "At %.1f g (limit %.1f g times 1.5) the skin bends to %.0f MPa, above"
                            + " the %s's yield of %.0f MPa",
                            1.5 * settings.loadFactor(), settings.loadFactor(),
                            worst.maxBendingPa() / 1e6, loaded.material().name(),
                            loaded.material().yieldPa() / 1e6)));
        // Nor may cabin pressure stretch the skin past yield, with 1.5 margin
        if (worst.maxHoopPa() > 0) {
            var hoop = modules.get(worst.maxHoopModule());
            if (1.5 * worst.maxHoopPa() > hoop.material().yieldPa())
                issues.add(DesignIssue.invalid(page(worst.maxHoopModule()) + ".pressurePa",
                        String.format(Locale.ROOT,
                                "The cabin pressure stretches the skin to %.0f MPa at 1.5 times,"
                                + " above its yield of %.0f MPa",
                                1.5 * worst.maxHoopPa() / 1e6,
                                hoop.material().yieldPa() / 1e6)));
        }
        // Cargo and fuel must fit in the room a module has
        for (int i = 0; i < modules.size(); i++) {
            var m = modules.get(i);
            double volume = moduleVolume(shape, i);
            // 70 % of the volume is usable, less 0.5 m³ per seat
            double free = .7 * volume - .5 * m.seats();
            if (m.cargoM3() + m.fuelM3() > free + 1e-9) issues.add(DesignIssue.invalid(
                    page(i) + ".cargoM3",
                    String.format(Locale.ROOT,
                            "Cargo and fuel (%.2f m3) do not fit in the %.2f m3 the module has room for",
                            m.cargoM3() + m.fuelM3(), Math.max(free, 0))));
        }

        // A chined bottom must take the slamming pressure (ISO 12215-5) on
        // its smaller panel span, at 60 % of the material's yield
        double pressure = bottomPressurePa(shape);
        // A zero pressure means no chined module, so no module's bottom is checked.
        if (pressure > 0) for (int i = 0; i < modules.size(); i++) {
            var m = modules.get(i);
            if (m.section() != BodyModuleDesign.Section.CHINED) continue;
            // The plate is sized on the shorter of the two spans.
            double panel = Math.min(m.stiffenerSpacingM(), m.frameSpacingM());
            double need = BodyStructure.plateThicknessM(pressure, panel,
                    .6 * m.material().yieldPa());
            if (m.skinM() < need)
                issues.add(DesignIssue.invalid(page(i) + ".skinM",
                        String.format(Locale.ROOT,
                                "The bottom must take %.0f kPa slamming at %.0f m/s (ISO 12215-5):"
                                + " %.1f mm of %s on stiffeners %.2f m apart",
                                pressure / 1e3, settings.designSpeedMps(),
                                need * 1e3, m.material().name(), panel)));
        }

        var particulars = shape.particulars();
        // Outside this fineness the drag model is extrapolated
        DesignIssue.range(issues, "fineness", particulars.finenessRatio(),
                2, 15, "bodies the drag was checked on (Hoerner, Ahmed)");
        if (settings.ownLamps())
            LampLayout.check(issues, "settings.lamps", this, new BodySurface(shape));
        return issues;
    }

    /**
     * The bottom slamming pressure (ISO 12215-5) for the widest chined
     * module's beam, with the deadrise of the chined module at 40 % of the
     * length where there is one. Zero without a chined module.
     */
    public double bottomPressurePa(BodyShape shape) {
        double beam = 0;
        double deadrise = 0;
        for (var m : modules) if (m.section() == BodyModuleDesign.Section.CHINED
                && m.widthM() > beam) {
            beam = m.widthM();
            deadrise = m.deadriseDeg();
        }
        // The negated test also returns 0 when the beam is NaN.
        if (!(beam > 0)) return 0;
        // The module containing the station at 0.4 × length supplies the deadrise if it is chined.
        // Otherwise the widest chined module's deadrise stays.
        for (int i = 0; i < modules.size(); i++) {
            double x = .4 * shape.lengthM();
            if (x > shape.moduleFrontX(i) || x < shape.moduleRearX(i)) continue;
            if (modules.get(i).section() == BodyModuleDesign.Section.CHINED)
                deadrise = modules.get(i).deadriseDeg();
        }
        // This is the fuelled mass with cargo, seats and kit, plus any supported load.
        double kg = mass().massKg() + settings.supportedKg();
        // One knot is 0.514444 m/s, so 10 m/s is about 19.4 kn.
        double knots = settings.designSpeedMps() / 0.514444;
        // The length passed in is 90 % of the body's length.
        return BodyStructure.bottomPressurePa(kg, .9 * shape.lengthM(), beam,
                deadrise, knots, settings.category().factor);
    }

    /** A module's internal volume from the stations it spans. */
    public static double moduleVolume(BodyShape shape, int i) {
        double v = 0;
        var st = shape.stations();
        double front = shape.moduleFrontX(i);
        double rear = shape.moduleRearX(i);
        // Trapezoids between stations, clipped to the module's span. Stations of 1 and 2 m² that
        // are 1 m apart, fully inside the module, add 1.5 m³.
        for (int k = 1; k < st.size(); k++) {
            double a = Math.max(st.get(k - 1).xM(), rear);
            double b = Math.min(st.get(k).xM(), front);
            if (b > a) v += .5 * (st.get(k - 1).areaM2() + st.get(k).areaM2()) * (b - a);
        }
        return v;
    }

    @Override
    public Part compile() {
        return compile(true);
    }

    /**
     * The part for the craft, throwing on an invalid design. With tanks the
     * part weighs dry and carries its fuel in tanks; without them the fuel
     * stays in the body's mass.
     */
    Part compile(boolean tanks) {
        var issues = check();
        // Only INVALID issues make compile throw. Extrapolations are passed to the part.
        DesignException.throwIfInvalid(issues);
        var shape = shape();

        var seats = new ArrayList<Vec3d>();
        // The driver's seat first
        var all = seats(shape);
        int driver = driverSeat(all);
        // The driver's seat comes first, then the others in their seats() order.
        if (driver >= 0) seats.add(all.get(driver).at());
        for (int k = 0; k < all.size(); k++) if (k != driver) seats.add(all.get(k).at());
        var extrapolated = issues.stream()
                .filter(i -> i.kind() == DesignIssue.Kind.EXTRAPOLATION).toList();
        // Without tanks the fuelled mass is used, and the part has no tanks, no twist and no road
        // aero.
        if (!tanks) return new BodyPart(this, shape, extraDragAreaM2(shape),
                settings.waterModel(), 6 , mass(), mountPoints(shape),
                seats, extrapolated);
        // A car's kit supplies the road aero
        RoadAero aero = kitted() ? KitLayout.of(this, shape).aero : null;
        // With tanks the part carries its dry mass, and the fuel's mass goes with the tanks.
        return new BodyPart(this, shape, extraDragAreaM2(shape),
                settings.waterModel(), 6 , dryMass(),
                mountPoints(shape), seats, tanks(shape), extrapolated,
                twist(shape), aero);
    }

    /**
     * The torsional stiffness between a car's axles; null for a body on a
     * frame, for anything but a car, and with fewer than two axle stations.
     */
    public FrameTwist twist(BodyShape shape) {
        if (settings.purpose() != BodySettingsDesign.Purpose.CAR || settings.onFrame()) return null;
        // The distinct axle stations, at least 5 cm apart
        var xs = new ArrayList<Double>();
        for (var e : mountPoints(shape).entrySet()) {
            var k = e.getKey();
            // This accepts front_axle, rear_axle and per-module m<number>_axle mounts.
            if (!k.equals("front_axle") && !k.equals("rear_axle")
                    && !k.matches("m\\d+_axle")) continue;
            double x = e.getValue().position().x();
            // Axles within 5 cm of one another count as one station, which is coarser than
            // supports() uses.
            if (xs.stream().noneMatch(v -> Math.abs(v - x) < .05)) xs.add(x);
        }
        if (xs.size() < 2) return null;
        // The stations are passed to torsion in ascending x.
        xs.sort(Double::compare);
        double[] at = xs.stream().mapToDouble(Double::doubleValue).toArray();
        var t = BodyStructure.torsion(shape, structure(), at);
        return new FrameTwist(t.stationXM(), t.stiffnessNmPerRad());
    }

    /** The end-to-end torsional stiffness of {@link #twist} in N·m per
     *  degree, or NaN without one. */
    public double twistNmPerDeg() {
        var t = twist(shape());
        // One degree in radians divided by the flexibility in rad per N·m. A flexibility of 1e-5
        // gives about 1745 N·m per degree.
        return t == null ? Double.NaN : Math.toRadians(1) / t.endToEndFlexibility();
    }

    /**
     * Every design value as nested data: the settings, each module, and the
     * kit and front when they are set.
     */
    public Map<String, Object> parameters() {
        var m = new LinkedHashMap<String, Object>();
        m.put(SETTINGS, settings.toJson());
        var list = new ArrayList<Object>();
        for (var d : modules) list.add(d.toJson());
        m.put("modules", list);
        // The kit and front are left out at their defaults. read() restores NONE and AUTO when
        // they are absent.
        if (!kit.none()) m.put("kit", kit.toJson());
        if (!front.auto()) m.put("front", front.toJson());
        return m;
    }

    /** The inverse of {@link #parameters()}, under the part's display name. */
    public static PartDesign read(Fields f) {
        var s = f.child(SETTINGS);
        // This accepts either a wrapper holding "parameters" or the values directly, with the page
        // id as the fallback name.
        var settings = BodySettingsDesign.read(s.string("name", SETTINGS),
                s.has("parameters") ? s.child("parameters") : s);
        var modules = new ArrayList<BodyModuleDesign>();
        for (var m : f.objects("modules")) modules.add(BodyModuleDesign.read(
                m.string("name", MODULE), m.has("parameters") ? m.child("parameters") : m));
        var kit = BodyKitDesign.NONE;
        if (f.has("kit")) {
            var k = f.child("kit");
            kit = BodyKitDesign.read(k.string("name", "kit"),
                    k.has("parameters") ? k.child("parameters") : k);
        }
        var front = BodyFrontDesign.AUTO;
        if (f.has("front")) {
            var k = f.child("front");
            front = BodyFrontDesign.read(k.string("name", "front"),
                    k.has("parameters") ? k.child("parameters") : k);
        }
        return new BodyDesign(f.string("name", "body"), settings, modules, kit, front);
    }
}
