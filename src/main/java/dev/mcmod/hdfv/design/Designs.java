/*
 * Holds the static catalogue of creatable part kinds and bundled samples, plus the helpers an
 * editor uses to create, page, edit, place issues on, serialise and summarise part designs. Both
 * lists are built once at class load, each ending with one entry per Component, and lookups scan
 * them in list order and call the stored supplier for a design. A design is edited as pages: a
 * design whose type is recognised by components uses that map's keys as pages, and any other
 * design is the single "design" page holding the whole record. page, withPage, set, parameters and
 * place all go through components, so a type must be listed there for its component pages to
 * appear anywhere. Edits hand back a new design built through RecordEditor, and figures derives
 * status-strip numbers per design type.
 */
package dev.mcmod.hdfv.design;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.aero.AirPropeller;
import dev.mcmod.aerocore.api.aero.HelicopterRotor;
import dev.mcmod.aerocore.api.aero.Wing;
import dev.mcmod.aerocore.api.aero.WingStructure;
import dev.mcmod.aerocore.api.body.BodyAerodynamics;
import dev.mcmod.aerocore.api.body.BodyShape;
import dev.mcmod.aerocore.api.body.BodyStructure;
import dev.mcmod.aerocore.api.engine.FreeTurbine;
import dev.mcmod.aerocore.api.engine.Ramjet;
import dev.mcmod.aerocore.api.engine.Reheat;
import dev.mcmod.aerocore.api.engine.TurboRamjet;
import dev.mcmod.aerocore.api.engine.Turbofan;
import dev.mcmod.aerocore.api.engine.Turbojet;
import dev.mcmod.aerocore.api.propellant.SolidRocket;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Json;
import dev.mcmod.aerocore.api.vehicle.MassSpec;
import dev.mcmod.aerocore.api.vehicle.Material;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartTypes;
import dev.mcmod.aerocore.api.wheel.Suspension;
import dev.mcmod.aerocore.api.wheel.Tyre;
import dev.mcmod.hdfv.part.BallastDesign;
import dev.mcmod.hdfv.part.BoxDesign;
import dev.mcmod.hdfv.part.ControlSurfaceDesign;
import dev.mcmod.hdfv.part.FloatDesign;
import dev.mcmod.hdfv.part.FuelTankDesign;
import dev.mcmod.hdfv.part.MotorDesign;
import dev.mcmod.hdfv.part.PlaningHullDesign;
import dev.mcmod.hdfv.part.PropellerDesign;
import dev.mcmod.hdfv.part.SeatDesign;
import dev.mcmod.hdfv.part.air.AirPropellerDesign;
import dev.mcmod.hdfv.part.air.RotorDesign;
import dev.mcmod.hdfv.part.air.SampleAirframes;
import dev.mcmod.hdfv.part.air.WingDesign;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.BodySettingsDesign;
import dev.mcmod.hdfv.part.body.SampleBodies;
import dev.mcmod.hdfv.part.chassis.ChassisDesign;
import dev.mcmod.hdfv.part.chassis.ChassisSettingsDesign;
import dev.mcmod.hdfv.part.chassis.SampleChassis;
import dev.mcmod.hdfv.part.component.Component;
import dev.mcmod.hdfv.part.component.ComponentDesign;
import dev.mcmod.hdfv.part.drive.GearboxDesign;
import dev.mcmod.hdfv.part.drive.Gearboxes;
import dev.mcmod.hdfv.part.drive.SampleGearboxes;
import dev.mcmod.hdfv.part.drive.TransferCaseDesign;
import dev.mcmod.hdfv.part.engine.EngineComponent;
import dev.mcmod.hdfv.part.engine.JetEngineDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.PulsejetDesign;
import dev.mcmod.hdfv.part.engine.RamjetDesign;
import dev.mcmod.hdfv.part.engine.SampleEngines;
import dev.mcmod.hdfv.part.engine.SampleJets;
import dev.mcmod.hdfv.part.engine.ScramjetDesign;
import dev.mcmod.hdfv.part.engine.ShaftTurbineDesign;
import dev.mcmod.hdfv.part.engine.SolidRocketDesign;
import dev.mcmod.hdfv.part.engine.TurboRamjetDesign;
import dev.mcmod.hdfv.part.engine.TurbofanDesign;
import dev.mcmod.hdfv.part.truck.FifthWheelDesign;
import dev.mcmod.hdfv.part.truck.LandingLegsDesign;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.part.wheel.BrakeDesign;
import dev.mcmod.hdfv.part.wheel.LandingGearDesign;
import dev.mcmod.hdfv.part.wheel.SampleWheels;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** The design-part registry: part kinds, samples, editor pages and
 *  derived figures. Everything here is statics. */
public final class Designs {
    /** The name of the single page of a design without components. */
    public static final String DESIGN_PAGE = "design";

    /** The groups the kinds are listed under. */
    public enum Category { ENGINE, AIR, BODY, WATER, LAND, OTHER, COMPONENT }

    /** A creatable part kind and its fresh design (the body is three
     *  kinds over one type()). */
    public record Kind(String id, Category category, Supplier<PartDesign> fresh) {}

    /** A whole-design sample, grouped under its part kind. */
    public record Sample(String id, String kind, Supplier<PartDesign> design) {}

    /**
     * Shared solid-steel mass spec, used only by the fresh control-surface kind in KINDS.
     */
    private static final MassSpec STEEL = MassSpec.solid(Material.STEEL);

    /** Every creatable kind in category order, followed by one kind per
     *  component. The first entry is the fallback of kindOf. */
    public static final List<Kind> KINDS = withComponents(List.of(
            new Kind("piston_engine", Category.ENGINE, SampleEngines::inlineFour),
            new Kind("jet_engine", Category.ENGINE, SampleEngines::turbojet),
            new Kind("turbofan", Category.ENGINE, SampleEngines::turbofan),
            new Kind("turboprop", Category.ENGINE, SampleEngines::turboprop),
            new Kind("turboshaft", Category.ENGINE, SampleEngines::turboshaft),
            new Kind("ramjet", Category.ENGINE, SampleJets::bomarcRamjet),
            new Kind("scramjet", Category.ENGINE, SampleJets::x51Scramjet),
            new Kind("pulsejet", Category.ENGINE, SampleJets::argus),
            new Kind("solid_rocket", Category.ENGINE, SampleJets::knsbMotor),
            new Kind("turbo_ramjet", Category.ENGINE, SampleJets::j58),
            new Kind("electric_motor", Category.ENGINE, () -> new MotorDesign(
                    "electric motor", 250, 60_000, 4_000, 0.05, 0.94, 60)),
            new Kind("wing", Category.AIR, SampleAirframes::lightWing),
            new Kind("air_propeller", Category.AIR, SampleAirframes::fixedPropeller),
            new Kind("rotor", Category.AIR, SampleAirframes::mainRotor),
            new Kind("control_surface", Category.AIR, () -> new ControlSurfaceDesign(
                    "control surface", 0.3, 0.6, 30, false, 0.12, STEEL)),
            new Kind("body_aircraft", Category.BODY, () ->
                    BodyDesign.fresh(BodySettingsDesign.Purpose.AIRCRAFT)),
            new Kind("body_boat", Category.BODY, () ->
                    BodyDesign.fresh(BodySettingsDesign.Purpose.BOAT)),
            new Kind("body_car", Category.BODY, () ->
                    BodyDesign.fresh(BodySettingsDesign.Purpose.CAR)),
            new Kind("float", Category.WATER, () -> new FloatDesign(
                    "float", 0.45, MassSpec.shell(Material.STEEL, 0.004))),
            new Kind("planing_hull", Category.WATER, () -> new PlaningHullDesign(
                    "planing hull", 6, 1.2, 20, 0.75, 48, 6, MassSpec.given(880))),
            new Kind("chassis", Category.LAND, () ->
                    ChassisDesign.fresh(ChassisSettingsDesign.Kind.LADDER)),
            new Kind("axle", Category.LAND, SampleWheels::sedanFront),
            new Kind("landing_gear", Category.LAND, SampleWheels::lightMainGear),
            new Kind("fifth_wheel", Category.LAND, FifthWheelDesign::standard),
            new Kind("landing_legs", Category.LAND, LandingLegsDesign::standard),
            new Kind("manual_gearbox", Category.LAND, SampleGearboxes::fiveSpeedManual),
            new Kind("automatic", Category.LAND, SampleGearboxes::sixSpeedAutomatic),
            new Kind("dual_clutch", Category.LAND, SampleGearboxes::sevenSpeedDualClutch),
            new Kind("cvt", Category.LAND, SampleGearboxes::cvt),
            new Kind("transfer_case", Category.LAND, SampleGearboxes::partTime),
            new Kind("propeller", Category.WATER, () -> new PropellerDesign(
                    "screw", 0.35, 4, 0.7, 1.4, 0.18, 0.10, MassSpec.solid(Material.BRONZE))),
            new Kind("box", Category.OTHER, () -> new BoxDesign(
                    "box", new Vec3d(1, 0.5, 1), 1.05, true, 2, MassSpec.given(100))),
            new Kind("ballast", Category.OTHER, () -> new BallastDesign("ballast", 100)),
            new Kind("fuel_tank", Category.OTHER, () -> FuelTankDesign.car("gasoline")),
            new Kind("seat", Category.OTHER, () -> new SeatDesign("seat", 10))));

    /** Appends one component kind per Component. */
    private static List<Kind> withComponents(List<Kind> parts) {
        // Copies into a mutable list so the component kinds can follow the listed kinds; the final
        // List.copyOf makes the result unmodifiable again.
        List<Kind> out = new ArrayList<>(parts);
        // Runs in Component.values() order, so component kinds appear after OTHER in that order,
        // and each supplier captures its own c.
        for (Component c : Component.values()) {
            out.add(new Kind(componentKind(c), Category.COMPONENT,
                    () -> ComponentDesign.of(c)));
        }
        return List.copyOf(out);
    }

    /**
     * Builds a component's kind id by prefixing "component_" to its id, so an id of abc gives
     * component_abc; withComponents, withComponentSamples and kindOf all rely on this one mapping.
     */
    public static String componentKind(Component c) {
        return "component_" + c.id();
    }

    /** The bundled samples, grouped under their part kind, followed by
     *  one sample per component. */
    public static final List<Sample> SAMPLES = withComponentSamples(List.of(
            new Sample("inline_four", "piston_engine", SampleEngines::inlineFour),
            new Sample("inline_four_sohc", "piston_engine", SampleEngines::inlineFourSohc),
            new Sample("v8_ohv", "piston_engine", SampleEngines::vEightOhv),
            new Sample("turbo_diesel", "piston_engine", SampleEngines::turboDiesel),
            new Sample("generator_diesel", "piston_engine", SampleEngines::generatorDiesel),
            new Sample("turbojet", "jet_engine", SampleEngines::turbojet),
            new Sample("model_turbojet", "jet_engine", SampleEngines::modelTurbojet),
            new Sample("turbofan", "turbofan", SampleEngines::turbofan),
            new Sample("business_turbofan", "turbofan", SampleEngines::businessTurbofan),
            new Sample("turboprop", "turboprop", SampleEngines::turboprop),
            new Sample("turboshaft", "turboshaft", SampleEngines::turboshaft),
            new Sample("j79", "jet_engine", SampleJets::j79),
            new Sample("bomarc_ramjet", "ramjet", SampleJets::bomarcRamjet),
            new Sample("x51_scramjet", "scramjet", SampleJets::x51Scramjet),
            new Sample("x43_scramjet", "scramjet", SampleJets::hydrogenScramjet),
            new Sample("argus_pulsejet", "pulsejet", SampleJets::argus),
            new Sample("lockwood_pulsejet", "pulsejet", SampleJets::lockwood),
            new Sample("knsb_motor", "solid_rocket", SampleJets::knsbMotor),
            new Sample("apcp_booster", "solid_rocket", SampleJets::apcpBooster),
            new Sample("j58", "turbo_ramjet", SampleJets::j58),
            new Sample("light_wing", "wing", SampleAirframes::lightWing),
            new Sample("seaplane_wing", "wing", SampleAirframes::seaplaneWing),
            new Sample("tailplane", "wing", SampleAirframes::tailplane),
            new Sample("fin", "wing", SampleAirframes::fin),
            new Sample("turboprop_propeller", "air_propeller", SampleAirframes::turbopropPropeller),
            new Sample("fixed_propeller", "air_propeller", SampleAirframes::fixedPropeller),
            new Sample("main_rotor", "rotor", SampleAirframes::mainRotor),
            new Sample("tail_rotor", "rotor", SampleAirframes::tailRotor),
            new Sample("seaplane_fuselage", "body_aircraft", SampleBodies::seaplaneFuselage),
            new Sample("helicopter_fuselage", "body_aircraft", SampleBodies::helicopterFuselage),
            new Sample("flying_boat_hull", "body_aircraft", SampleBodies::flyingBoat),
            new Sample("seaplane_float", "body_boat", SampleBodies::seaplaneFloat),
            new Sample("runabout_hull", "body_boat", SampleBodies::runabout),
            new Sample("sedan_body", "body_car", SampleBodies::sedan),
            new Sample("hatchback_body", "body_car", SampleBodies::hatchback),
            new Sample("cab_over_body", "body_car", SampleBodies::cabOver),
            new Sample("low_loader_deck", "body_car", SampleBodies::lowLoaderDeck),
            new Sample("pickup_ladder_frame", "chassis", SampleChassis::ladderPickup),
            new Sample("truck_ladder_frame", "chassis", SampleChassis::ladderTruck),
            new Sample("tractor_6x4_frame", "chassis", SampleChassis::tractor6x4),
            new Sample("low_loader_3_frame", "chassis", SampleChassis::lowLoader3),
            new Sample("fifth_wheel_2in", "fifth_wheel", FifthWheelDesign::standard),
            new Sample("landing_legs_24t", "landing_legs", LandingLegsDesign::standard),
            new Sample("sports_backbone", "chassis", SampleChassis::backbone),
            new Sample("racer_tube_frame", "chassis", SampleChassis::tubeFrame),
            new Sample("sedan_front_axle", "axle", SampleWheels::sedanFront),
            new Sample("sedan_rear_axle", "axle", SampleWheels::sedanRear),
            new Sample("offroad_front_axle", "axle", SampleWheels::offRoadFront),
            new Sample("offroad_rear_axle", "axle", SampleWheels::offRoadRear),
            new Sample("light_nose_gear", "landing_gear", SampleWheels::lightNoseGear),
            new Sample("light_main_gear", "landing_gear", SampleWheels::lightMainGear),
            new Sample("five_speed_manual", "manual_gearbox", SampleGearboxes::fiveSpeedManual),
            new Sample("six_speed_manual", "manual_gearbox", SampleGearboxes::sixSpeedManual),
            new Sample("six_speed_automatic", "automatic", SampleGearboxes::sixSpeedAutomatic),
            new Sample("seven_speed_dual_clutch", "dual_clutch", SampleGearboxes::sevenSpeedDualClutch),
            new Sample("belt_cvt", "cvt", SampleGearboxes::cvt),
            new Sample("part_time_case", "transfer_case", SampleGearboxes::partTime),
            new Sample("full_time_case", "transfer_case", SampleGearboxes::fullTimeTorsen),
            new Sample("on_demand_coupling", "transfer_case", SampleGearboxes::onDemand),
            new Sample("hydrogen_cylinder", "fuel_tank", FuelTankDesign::hydrogenCylinder),
            new Sample("liquid_hydrogen_tank", "fuel_tank", FuelTankDesign::liquidHydrogenTank)));

    /** Appends one sample per component. */
    private static List<Sample> withComponentSamples(List<Sample> parts) {
        // Same pattern as withComponents, but the sample takes the bare component id as its sample
        // id and the prefixed id as its kind, so samples(componentKind(c)) lists it under the
        // matching component kind.
        List<Sample> out = new ArrayList<>(parts);
        for (Component c : Component.values()) {
            out.add(new Sample(c.id(), componentKind(c),
                    () -> ComponentDesign.of(c)));
        }
        return List.copyOf(out);
    }

    /**
     * Keeps KINDS order; for Category.BODY this yields body_aircraft, body_boat and body_car in
     * that order.
     */
    public static List<Kind> kinds(Category category) {
        return KINDS.stream().filter(k -> k.category() == category).toList();
    }

    /**
     * Linear scan for an exact, case-sensitive id; an unknown id throws IllegalArgumentException
     * instead of returning null, so callers passing user text must expect it.
     */
    public static Kind kind(String id) {
        for (Kind k : KINDS) {
            if (k.id().equals(id)) return k;
        }
        throw new IllegalArgumentException("No kind " + id);
    }

    /**
     * Matches the sample's kind string and keeps SAMPLES order; an unknown kind gives an empty
     * list, not an exception. For "body_car" it returns the sedan, hatchback, cab-over and
     * low-loader samples.
     */
    public static List<Sample> samples(String kind) {
        return SAMPLES.stream().filter(s -> s.kind().equals(kind)).toList();
    }

    /** The kind a loaded design belongs to: the body purpose picks the
     *  body kind, a component its component kind, otherwise the first
     *  non-body kind of the matching type, falling back to the first
     *  kind. */
    public static Kind kindOf(PartDesign d) {
        // Read once up front; only the type search at the end uses it.
        String type = d.type();
        if (d instanceof BodyDesign b) {
            // The three body kinds share one type, so the purpose in the body settings decides,
            // not type(); a new purpose needs a case here and a matching body_ kind in KINDS, or
            // kind throws.
            return kind(switch (b.settings().purpose()) {
                case AIRCRAFT -> "body_aircraft";
                case BOAT -> "body_boat";
                case CAR -> "body_car";
            });
        }
        if (d instanceof ComponentDesign c) {
            // Resolves through componentKind, which finds an entry because withComponents added
            // one kind for each Component.
            return kind(componentKind(c.kind()));
        }
        // Builds a fresh design from each remaining kind's supplier and compares its type, so one
        // call can construct a design per kind tried; the first kind in list order whose type
        // matches wins.
        for (Kind k : KINDS) {
            // Bodies were already resolved by purpose above, so body kinds take no part in the
            // type search.
            if (k.id().startsWith("body_")) continue;
            if (k.fresh().get().type().equals(type)) return k;
        }
        // A type no kind produces falls back to the first kind, piston_engine.
        return KINDS.get(0);
    }

    /**
     * Looks up the kind, which throws on an unknown id, builds its fresh design and renames it;
     * named throws in turn if the design is not a record.
     */
    public static PartDesign fresh(String kind, String name) {
        return named(kind(kind).fresh().get(), name);
    }

    /**
     * The first sample with this id wins, its supplier is called on every lookup, and an unknown
     * id throws IllegalArgumentException.
     */
    public static PartDesign sample(String id) {
        for (Sample s : SAMPLES) {
            if (s.id().equals(id)) return s.design().get();
        }
        throw new IllegalArgumentException("No sample " + id);
    }

    // -- pages ------------------------------------------------------------

    /** The component pages of a design, or null for a design edited as
     *  a single "design" page. */
    public static Map<String, EngineComponent> components(PartDesign d) {
        // Only the types tested here get component pages; any other design falls through to null
        // and is edited as the single design page. The first matching test returns its map.
        if (d instanceof PistonEngineDesign p) return p.components();
        if (d instanceof JetEngineDesign j) return j.components();
        if (d instanceof TurbofanDesign t) return t.components();
        if (d instanceof ShaftTurbineDesign t) return t.components();
        if (d instanceof RamjetDesign r) return r.components();
        if (d instanceof ScramjetDesign s) return s.components();
        if (d instanceof PulsejetDesign p) return p.components();
        if (d instanceof SolidRocketDesign s) return s.components();
        if (d instanceof TurboRamjetDesign t) return t.components();
        if (d instanceof WingDesign w) return w.components();
        if (d instanceof AirPropellerDesign p) return p.components();
        if (d instanceof RotorDesign r) return r.components();
        if (d instanceof BodyDesign b) return b.components();
        if (d instanceof AxleDesign a) return a.components();
        if (d instanceof ChassisDesign c) return c.components();
        if (d instanceof LandingGearDesign l) return l.components();
        if (d instanceof GearboxDesign g) return g.components();
        // null, not an empty map, is the single-page marker that pages, page and withPage test
        // for.
        return null;
    }

    /** The design's pages in order -- its component titles, or the
     *  single synthetic "design" page. */
    public static List<String> pages(PartDesign d) {
        Map<String, EngineComponent> c = components(d);
        // Pages follow the map's own iteration order, which List.copyOf keeps; a design without
        // components reports exactly one page, design.
        return c == null ? List.of("design") : List.copyOf(c.keySet());
    }

    /** The type-specific hint under a parameter on its page, or null;
     *  only axle hardpoints have hints. */
    public static String hint(PartDesign d, String page, String parameter) {
        // Only the hardpoints page of an axle asks the design for a hint; every other design and
        // page gets null.
        if (d instanceof AxleDesign a && page.equals("hardpoints")) {
            return a.hardpointHint(parameter);
        }
        return null;
    }

    /** A page's editable parameters, minus those the design hides on
     *  that page (RecordEditor.ShownOnPage). */
    public static List<RecordEditor.Parameter> parameters(PartDesign d, String page) {
        // page throws for an unknown page before any filtering is done.
        List<RecordEditor.Parameter> out = RecordEditor.parameters(page(d, page));
        // A design implementing ShownOnPage is asked about each parameter name, and a false answer
        // drops it from the list the editor and place work from.
        if (d instanceof RecordEditor.ShownOnPage s) {
            out = out.stream().filter(p -> s.shows(page, p.name())).toList();
        }
        return out;
    }

    /** One page's record: a component page, or -- for the single
     *  "design" page of a non-component design -- the whole design. */
    public static Record page(PartDesign d, String page) {
        Map<String, EngineComponent> c = components(d);
        if (c == null) {
            // A non-component design is its own page only if it is a record and the page is
            // design; any other name, or a non-record design, reaches the throw.
            if (page.equals("design") && d instanceof Record r) return r;
        } else if (c.get(page) instanceof Record r) {
            return r;
        }
        throw new IllegalArgumentException("No page " + page);
    }

    /** A new design with one page replaced. */
    public static PartDesign withPage(PartDesign d, String page, Record value) {
        // For a single-page design the new record replaces the whole design, so value must itself
        // be the full design; the cast throws ClassCastException if it is not a PartDesign.
        if (components(d) == null) {
            // A single-page design accepts no page name but design.
            if (!page.equals("design")) throw new IllegalArgumentException("No page " + page);
            return (PartDesign) value;
        }
        // Designs with their own page replacement are asked first; others have the field named by
        // the page swapped through RecordEditor.with, the same call named uses with the field
        // "name".
        if (d instanceof ListedDesign l) return l.withPage(page, value);
        if (d instanceof Record r) return (PartDesign) RecordEditor.with(r, page, value);
        // A paged design that is neither a ListedDesign nor a record cannot be rebuilt here.
        throw new IllegalArgumentException("Not a record: " + d.type());
    }

    /** A new design with one parameter of one page set from text, as
     *  parsed by RecordEditor. */
    public static PartDesign set(PartDesign d, String page, String parameter, String text) {
        // Reads the current page record, lets RecordEditor set the named parameter from text, then
        // writes the changed page back with withPage; an unknown page throws from page before any
        // text is read.
        return withPage(d, page, RecordEditor.set(page(d, page), parameter, text));
    }

    /** A new design renamed. */
    public static PartDesign named(PartDesign d, String name) {
        // Renaming goes through the record's name field, so a design that is not a record cannot
        // be renamed or created through fresh.
        if (d instanceof Record r) return (PartDesign) RecordEditor.with(r, "name", name);
        throw new IllegalArgumentException("Not a record: " + d.type());
    }

    // -- issues -----------------------------------------------------------

    /** An issue located on the editor screen: the page its parameter
     *  lives on and the parameter itself, either null when unknown. */
    public record Place(String page, String parameter) {}

    /** Maps an issue path to its page and parameter. The path's first
     *  segment picks the page unless the design only has the "design"
     *  page; the rest, up to its next dot, must be a parameter of that
     *  page, else only the page is known. An issue on massKg is placed
     *  on massGivenKg where the page has no massKg of its own. */
    public static Place place(PartDesign d, DesignIssue issue) {
        // The issue's parameter is a dotted path, such as compressor.pressureRatio, whose head may
        // name a page.
        String path = issue.parameter();
        List<String> pages = pages(d);
        // page stays null until a page is found, and rest starts as the whole path.
        String page = null;
        String rest = path;
        // A single-page design puts every path on the design page and keeps the whole path as
        // rest.
        if (pages.size() == 1 && pages.get(0).equals("design")) {
            page = "design";
        } else {
            // With pages intake and compressor, the path compressor.pressureRatio gives head
            // compressor and rest pressureRatio; the path compressor alone gives an empty rest,
            // which names no parameter and so places only the page.
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            // A head that is not a page leaves page null.
            if (pages.contains(head)) {
                page = head;
                rest = dot < 0 ? "" : path.substring(dot + 1);
            }
        }
        // Without a page, the whole path is returned as the parameter and no page is known.
        if (page == null) return new Place(null, path);
        // A mass issue reported as massKg moves to massGivenKg when the page shows no massKg: on a
        // single-page design listing only massGivenKg, the path massKg ends as Place(design,
        // massGivenKg). A page that shows massKg keeps the name.
        if (rest.equals("massKg") && parameters(d, page).stream().noneMatch(p -> p.name().equals("massKg")))
            rest = "massGivenKg";
        // Only the first segment of the remaining path is kept, so a nested path such as
        // blades.chord on a page is matched against its blades parameter.
        int dot = rest.indexOf('.');
        if (dot >= 0) rest = rest.substring(0, dot);
        // parameters applies ShownOnPage, so a hidden parameter is never returned and its issue
        // falls back to the page alone.
        for (RecordEditor.Parameter p : parameters(d, page)) {
            if (p.name().equals(rest)) return new Place(page, rest);
        }
        // The page is known but the path names none of its shown parameters.
        return new Place(page, null);
    }

    // -- I/O ---------------------------------------------------------------

    /** The longest design JSON read accepts, in characters. */
    public static final int MAX_JSON = 32_768;

    /**
     * Serialises through the design's own toJson and the aerocore Json writer; read takes this
     * text back in.
     */
    public static String write(PartDesign d) {
        return Json.write(d.toJson());
    }

    public static PartDesign read(String json) {
        // The size check runs before parsing, so oversized input is rejected without being parsed;
        // String.length counts UTF-16 chars, so the limit is in characters, not bytes.
        if (json.length() > MAX_JSON) {
            throw new IllegalArgumentException("Design JSON longer than " + MAX_JSON + " characters");
        }
        // Parsing is left to Json.parse, and building the design from the parsed tree to
        // PartTypes.read.
        return PartTypes.read(Json.parse(json), "design");
    }

    // -- page figures ------------------------------------------------------

    /** One derived number for the status strip. */
    public record Figure(String key, double value, String unit) {}

    /** The design's derived figures. Figures that need a valid design
     *  are left out while it has INVALID issues; a figure that fails to
     *  compute ends the list. */
    public static List<Figure> figures(PartDesign d) {
        // Figures are appended in display order; because of the try below, a failure keeps
        // everything added before it.
        List<Figure> out = new ArrayList<>();
        // check runs once per call, before any figure; any INVALID issue hides every gated figure
        // for this design, while issues of other kinds hide none.
        boolean invalid = d.check().stream()
                .anyMatch(i -> i.kind() == DesignIssue.Kind.INVALID);
        try {
            // Piston engine figures have no validity gate and rely on the catch if one cannot be
            // computed.
            if (d instanceof PistonEngineDesign e) {
                // The factor of 1000 is applied for the L label: a displacement of 0.002 shows as
                // 2.
                out.add(new Figure("displacement", e.displacement() * 1000, "L"));
                out.add(new Figure("compressionRatio", e.compressionRatio(), ""));
                out.add(new Figure("mass", e.totalMassKg(), "kg"));
                // Mean piston speed is two strokes per revolution times revolutions per second: a
                // 0.09 m stroke at 6000 rpm gives 2 × 0.09 × 6000 / 60 = 18 m/s.
                out.add(new Figure("pistonSpeedAtRevLimit",
                        2 * e.stroke() * e.ignition().revLimitRpm() / 60.0, "m/s"));
                out.add(new Figure("crankInertia", e.crankInertia(), "kg·m²"));
            } else if (d instanceof JetEngineDesign e) {
                out.add(new Figure("length", e.length(), "m"));
                out.add(new Figure("diameter", e.diameter(), "m"));
                // Length and diameter show even for an invalid engine; mass and all cycle figures
                // wait for a valid design.
                if (!invalid) {
                    Turbojet.Point p = e.sizing().point();
                    double mass = e.totalMassKg();
                    out.add(new Figure("mass", mass, "kg"));
                    // Thrust of at least 1000 N switches to kN: 850 N stays 850 N, while 12,500 N
                    // shows as 12.5 kN.
                    out.add(p.thrustN() >= 1000
                            ? new Figure("designThrust", p.thrustN() / 1000, "kN")
                            : new Figure("designThrust", p.thrustN(), "N"));
                    // The 1e6 is 1000 g per kg times 1000 N per kN, matching the unit label.
                    out.add(new Figure("tsfc", p.tsfc() * 1e6, "g/(kN·s)"));
                    // Thrust over weight, with weight as mass times standard gravity 9.80665 m/s²:
                    // 12,000 N on a 400 kg engine gives about 3.06.
                    out.add(new Figure("thrustToWeight", p.thrustN() / (mass * 9.80665), ""));
                    out.add(new Figure("exhaustTemperature", p.tt5(), "K"));
                    // Reheat figures appear only with an afterburner fitted, computed from the dry
                    // design point at Flight.sea(0) with the afterburner's reheat settings and
                    // temperature cap.
                    if (e.afterburner().fitted()) {
                        Reheat.Point wet = Reheat.turbojet(e.sizing(), p, Turbojet.Flight.sea(0),
                                e.afterburner().reheat(), e.afterburner().maxTemperatureK());
                        out.add(new Figure("wetThrust", wet.thrustN() / 1000, "kN"));
                        // Wet fuel flow over wet thrust, scaled by 1e6 like tsfc above.
                        out.add(new Figure("wetTsfc", wet.fuelKgPerS() / wet.thrustN() * 1e6, "g/(kN·s)"));
                    }
                }
            } else if (d instanceof RamjetDesign e) {
                out.add(new Figure("length", e.length(), "m"));
                out.add(new Figure("diameter", e.diameter(), "m"));
                // Unlike the turbojet branch, ramjet mass shows even when invalid; only the cycle
                // figures are gated.
                out.add(new Figure("mass", e.totalMassKg(), "kg"));
                if (!invalid) {
                    Ramjet.Point p = e.model().point();
                    // Design-point thrust is always shown in kN here, with no switch to N.
                    out.add(new Figure("designPointThrust", p.thrustN() / 1000, "kN"));
                    out.add(new Figure("specificImpulse", p.specificImpulse(), "s"));
                    out.add(new Figure("totalAirflow", p.airflowKgPerS(), "kg/s"));
                    out.add(new Figure("thrustToWeight", p.thrustN() / (e.totalMassKg() * 9.80665), ""));
                }
            } else if (d instanceof ScramjetDesign e) {
                out.add(new Figure("length", e.length(), "m"));
                out.add(new Figure("engineWidth", e.width(), "m"));
                out.add(new Figure("mass", e.totalMassKg(), "kg"));
                out.add(new Figure("ramTemperature", e.hottestRamK(), "K"));
                if (!invalid) {
                    // Self-start Mach needs a valid design; length, width, mass and ram
                    // temperature do not.
                    out.add(new Figure("startMach", e.selfStartMach(), ""));
                }
            } else if (d instanceof PulsejetDesign e) {
                out.add(new Figure("length", e.length(), "m"));
                out.add(new Figure("diameter", e.diameter(), "m"));
                out.add(new Figure("mass", e.totalMassKg(), "kg"));
                // Reed life applies only to valved engines and is divided by 1e6 to show millions
                // of cycles.
                if (!invalid && !e.valve().valveless()) {
                    out.add(new Figure("reedLife", e.valve().reedLifeCycles() / 1e6, ""));
                }
            } else if (d instanceof SolidRocketDesign e) {
                out.add(new Figure("length", e.length(), "m"));
                out.add(new Figure("diameter", e.diameter(), "m"));
                out.add(new Figure("dryMass", e.dryMassKg(), "kg"));
                // Dry mass and propellant mass are ungated; everything from the performance model
                // waits for a valid design.
                out.add(new Figure("propellantMass", e.grain().propellantKg(), "kg"));
                if (!invalid) {
                    SolidRocket.Performance p = e.performance();
                    out.add(new Figure("burnTime", p.burnTimeS(), "s"));
                    // 101325 Pa is standard sea-level atmospheric pressure, so impulse and
                    // specific impulse are sea-level values; impulse is divided by 1000 to show
                    // kN·s.
                    out.add(new Figure("totalImpulse", p.totalImpulse(101325) / 1000, "kN·s"));
                    out.add(new Figure("specificImpulse", p.specificImpulse(101325), "s"));
                    out.add(new Figure("chamberPressure", p.maxPressurePa() / 1e6, "MPa"));
                    // Casing burst pressure is evaluated at the grain's outer diameter and shown
                    // in MPa next to the chamber pressure.
                    out.add(new Figure("burstPressure",
                            e.casing().burstPa(e.grain().outerDiameterM()) / 1e6, "MPa"));
                }
            } else if (d instanceof TurboRamjetDesign e) {
                out.add(new Figure("length", e.length(), "m"));
                out.add(new Figure("diameter", e.diameter(), "m"));
                out.add(new Figure("mass", e.totalMassKg(), "kg"));
                if (!invalid) {
                    TurboRamjet.Sizing s = e.model().sizing();
                    Turbojet.Point p = s.core().point();
                    // Wet thrust uses the control's turbine inlet temperature and the
                    // afterburner's maximum temperature at Flight.sea(0); thrust-to-weight is
                    // taken from this wet thrust, not the dry designThrust.
                    TurboRamjet.Point wet = TurboRamjet.at(s, Turbojet.Flight.sea(0),
                            e.control().turbineInletK(), e.afterburner().maxTemperatureK());
                    out.add(new Figure("designThrust", p.thrustN() / 1000, "kN"));
                    out.add(new Figure("wetThrust", wet.thrustN() / 1000, "kN"));
                    out.add(new Figure("thrustToWeight", wet.thrustN() / (e.totalMassKg() * 9.80665), ""));
                }
            } else if (d instanceof TurbofanDesign e) {
                out.add(new Figure("length", e.length(), "m"));
                out.add(new Figure("diameter", e.diameter(), "m"));
                if (!invalid) {
                    Turbofan.Point p = e.sizing().point();
                    double mass = e.totalMassKg();
                    out.add(new Figure("mass", mass, "kg"));
                    // Same 1000 N switch between N and kN as for the turbojet.
                    out.add(p.thrustN() >= 1000
                            ? new Figure("designThrust", p.thrustN() / 1000, "kN")
                            : new Figure("designThrust", p.thrustN(), "N"));
                    out.add(new Figure("tsfc", p.tsfc() * 1e6, "g/(kN·s)"));
                    out.add(new Figure("thrustToWeight", p.thrustN() / (mass * 9.80665), ""));
                    out.add(new Figure("overallPressureRatio", p.overallPressureRatio(), ""));
                    out.add(new Figure("totalAirflow", p.airflowKgPerS(), "kg/s"));
                    out.add(new Figure("exhaustTemperature", p.tt5(), "K"));
                }
            } else if (d instanceof ShaftTurbineDesign e) {
                out.add(new Figure("length", e.length(), "m"));
                out.add(new Figure("diameter", e.diameter(), "m"));
                if (!invalid) {
                    FreeTurbine.Point p = e.sizing().point();
                    double mass = e.totalMassKg();
                    // Shaft power is taken after gearbox efficiency, so every power-based figure
                    // below is output power: 500 kW at 0.98 gives 490 kW.
                    double power = p.shaftPowerW() * e.gearbox().efficiency();
                    out.add(new Figure("mass", mass, "kg"));
                    out.add(new Figure("shaftPower", power / 1000, "kW"));
                    // 3.6e9 turns kg per W·s into g per kWh: 1000 g/kg × 1000 W/kW × 3600 s/h.
                    out.add(new Figure("psfc", p.fuelKgPerS() / power * 3.6e9, "g/kWh"));
                    out.add(new Figure("powerToWeight", power / 1000 / mass, "kW/kg"));
                    out.add(new Figure("outputRpm", e.outputRpm(), "rpm"));
                    // Torque is computed by the design from the same design point p.
                    out.add(new Figure("outputTorque", e.designOutputTorque(p), "N·m"));
                    out.add(new Figure("residualThrust", p.thrustN(), "N"));
                    out.add(new Figure("interTurbineTemperature", p.tt45(), "K"));
                }
            } else if (d instanceof WingDesign w) {
                // Planform figures are shown even for an invalid wing; structure figures need a
                // valid one.
                Wing.Planform p = w.planform().planform();
                out.add(new Figure("span", p.spanM(), "m"));
                out.add(new Figure("wingArea", p.areaM2(), "m²"));
                out.add(new Figure("aspectRatio", p.aspectRatio(), ""));
                out.add(new Figure("meanChord", p.meanChordM(), "m"));
                if (!invalid) {
                    WingStructure.Result s = w.structureResult();
                    out.add(new Figure("mass", w.totalMassKg(), "kg"));
                    // Total mass over planform area: 120 kg on 10 m² gives 12 kg/m².
                    out.add(new Figure("massPerArea", w.totalMassKg() / p.areaM2(), "kg/m²"));
                    out.add(new Figure("designLift", w.structure().designLiftN() / 1000, "kN"));
                    out.add(new Figure("capStress", s.capStressPa() / 1e6, "MPa"));
                    out.add(new Figure("tipDeflection", s.tipDeflectionM(), "m"));
                }
            } else if (d instanceof AirPropellerDesign e) {
                out.add(new Figure("diameter", e.blades().diameterM(), "m"));
                if (!invalid) {
                    AirPropeller.Geometry g = e.geometry();
                    out.add(new Figure("mass", e.totalMassKg(), "kg"));
                    out.add(new Figure("tipMach", e.tipMach(), ""));
                    out.add(new Figure("solidity", g.solidity(), ""));
                    out.add(new Figure("activityFactor", g.activityFactor(), ""));
                }
            } else if (d instanceof RotorDesign e) {
                // Diameter is twice the blade radius; disk area comes from the design.
                out.add(new Figure("diameter", 2 * e.blades().radiusM(), "m"));
                out.add(new Figure("diskArea", e.diskAreaM2(), "m²"));
                if (!invalid) {
                    HelicopterRotor r = new HelicopterRotor(e.geometry());
                    out.add(new Figure("mass", e.totalMassKg(), "kg"));
                    out.add(new Figure("tipMach", e.tipMach(), ""));
                    out.add(new Figure("solidity", e.geometry().solidity(), ""));
                    // Lock number is evaluated at an air density of 1.225, the standard sea-level
                    // value in kg/m³.
                    out.add(new Figure("lockNumber", r.lockNumber(1.225), ""));
                }
            } else if (d instanceof ChassisDesign c) {
                // Frame length is shown even when invalid.
                out.add(new Figure("length", c.frame().lengthM(), "m"));
                List<Integer> axles = c.axleStations();
                // Wheelbase needs at least two axle stations and is the x of the first axle
                // station minus that of the last, so stations at 3.2 and 0.0 give 3.2 m.
                if (axles.size() >= 2) {
                    double base = c.stations().get(axles.get(0)).xM()
                            - c.stations().get(axles.get(axles.size() - 1)).xM();
                    out.add(new Figure("wheelbase", base, "m"));
                }
                if (!invalid) {
                    ChassisDesign.Analysis a = c.analysis();
                    out.add(new Figure("mass", a.massKg(), "kg"));
                    // Twist stiffness and usage are shown only when finite, so an infinite or NaN
                    // value drops that figure without ending the list.
                    if (Double.isFinite(a.endTwistNmPerDeg())) {
                        out.add(new Figure("twistStiffness", a.endTwistNmPerDeg() / 1000, "kN·m/°"));
                    }
                    if (Double.isFinite(a.usage())) {
                        // Usage is shown as a percentage: 0.85 shows as 85.
                        out.add(new Figure("frameUsage", 100 * a.usage(), "%"));
                    }
                }
            } else if (d instanceof BodyDesign e) {
                // The shape is built once and passed to every later call that needs it.
                BodyShape shape = e.shape();
                BodyShape.Particulars p = shape.particulars();
                out.add(new Figure("length", shape.lengthM(), "m"));
                out.add(new Figure("bodyWidth", p.maxWidthM(), "m"));
                out.add(new Figure("bodyHeight", p.maxHeightM(), "m"));
                out.add(new Figure("volume", p.volumeM3(), "m³"));
                if (!invalid) {
                    Wing.Air air = Wing.Air.SEA_LEVEL;
                    // Zero-lift drag area at sea-level air, including the design's extra drag area
                    // for this shape; over frontal area it gives the drag coefficient, so 0.6 m²
                    // over 2 m² is 0.3.
                    double cda = new BodyAerodynamics(shape, e.extraDragAreaM2(shape))
                            .zeroLiftDragAreaM2(30, air);
                    BodyStructure.Result r = e.structuralCheck();
                    out.add(new Figure("structureMass", e.structureKg(), "kg"));
                    out.add(new Figure("loadedMass", e.mass().massKg(), "kg"));
                    out.add(new Figure("seats", e.seats(shape).size(), ""));
                    out.add(new Figure("dragArea", cda, "m²"));
                    out.add(new Figure("bodyDragCoefficient", cda / p.frontalAreaM2(), ""));
                    out.add(new Figure("bendingStress", r.maxBendingPa() / 1e6, "MPa"));
                    // Hoop stress is listed only when positive.
                    if (r.maxHoopPa() > 0) {
                        out.add(new Figure("hoopStress", r.maxHoopPa() / 1e6, "MPa"));
                    }
                    double bottom = e.bottomPressurePa(shape);
                    // Bottom pressure is listed only when positive and shown in kPa.
                    if (bottom > 0) {
                        out.add(new Figure("bottomPressure", bottom / 1000, "kPa"));
                    }
                    // Hull volume times 1000 is shown as kilograms, the mass of fresh water at
                    // 1000 kg/m³ that the hull can displace.
                    out.add(new Figure("buoyancy", shape.waterHull().totalVolume() * 1000, "kg"));
                }
            } else if (d instanceof AxleDesign e) {
                // The tyre is built once and passed to the later axle calls.
                Tyre t = e.tyre().tyre();
                out.add(new Figure("tyreDiameter", 2 * t.radiusM(), "m"));
                out.add(new Figure("track", e.layout().trackM(), "m"));
                out.add(new Figure("mass", e.totalMassKg(), "kg"));
                if (!invalid) {
                    Suspension.Geometry g = e.builtSuspension(t).geometry();
                    out.add(new Figure("rideFrequency", e.rideFrequencyHz(t), "Hz"));
                    out.add(new Figure("dampingRatio", e.dampingRatio(), ""));
                    out.add(new Figure("rollStiffness", e.rollStiffnessNmPerDeg(t), "N·m/°"));
                    out.add(new Figure("rollCentre", g.rollCentreHeightM(), "m"));
                    // Corner load over the tyre's rated maximum: 4000 N on a 6000 N tyre gives
                    // about 0.67.
                    out.add(new Figure("tyreLoadShare", e.cornerLoadN() / t.maxLoadN(), ""));
                    // Brake torque and lock ratio appear only when a brake is fitted.
                    if (e.brake().kind() != BrakeDesign.Kind.NONE) {
                        out.add(new Figure("brakeTorque", e.brake().maxTorqueNm(), "N·m"));
                        out.add(new Figure("lockRatio", e.lockRatio(t), ""));
                    }
                }
            } else if (d instanceof LandingGearDesign e) {
                Tyre t = e.tyre().tyre();
                out.add(new Figure("tyreDiameter", 2 * t.radiusM(), "m"));
                out.add(new Figure("mass", e.totalMassKg(), "kg"));
                if (!invalid) {
                    // The share of strut travel used at rest: 0.06 m of compression on a 0.2 m
                    // stroke gives 0.3.
                    out.add(new Figure("staticStroke",
                            e.strut().staticCompressionM() / e.strut().stroke(), ""));
                    out.add(new Figure("tyreLoadShare",
                            e.strut().designLoadKg() * 9.80665 / t.maxLoadN(), ""));
                    if (e.brake().kind() != BrakeDesign.Kind.NONE) {
                        out.add(new Figure("brakeTorque", e.brake().maxTorqueNm(), "N·m"));
                    }
                }
            } else if (d instanceof GearboxDesign e) {
                out.add(new Figure("mass", e.totalMassKg(), "kg"));
                if (!invalid) {
                    // Ratios run from first gear to top gear; an empty array throws
                    // ArrayIndexOutOfBoundsException, a RuntimeException, so the list ends at
                    // forwardGears.
                    double[] r = e.ratios();
                    out.add(new Figure("forwardGears", e.forwardGears(), ""));
                    out.add(new Figure("firstRatio", r[0], ""));
                    out.add(new Figure("topRatio", r[r.length - 1], ""));
                    // First ratio over top ratio: 3.5 / 0.8 = 4.375.
                    out.add(new Figure("ratioSpread", r[0] / r[r.length - 1], ""));
                    out.add(new Figure("reverseRatio", e.reverseRatio(), ""));
                    out.add(new Figure("carryingTorque", e.carryingNm(), "N·m"));
                    // Synchro time is shown only for manual and dual-clutch gearboxes.
                    if (e.kind() == Gearboxes.Kind.MANUAL || e.kind() == Gearboxes.Kind.DUAL_CLUTCH) {
                        out.add(new Figure("synchroTime", e.synchroTimeS(), "s"));
                    }
                }
            } else if (d instanceof FuelTankDesign e) {
                // Fuel tank figures have no validity gate; capacity is shown in litres and full
                // fuel mass is capacity times fuel density.
                double litres = e.capacityM3() * 1000;
                double full = e.capacityM3() * e.fuelDensity();
                out.add(new Figure("capacity", litres, "L"));
                out.add(new Figure("mass", e.massKg(), "kg"));
                out.add(new Figure("fuelMass", full, "kg"));
                if (e.boilOffKgPerS() > 0 && full > 0) {
                    // Boil-off per day as a share of a full load: 0.0001 kg/s × 86400 s is 8.64 kg
                    // a day, which on 100 kg full is 8.64 %/d. Skipped when boil-off or full mass
                    // is zero, which also avoids dividing by zero.
                    out.add(new Figure("boilOff", e.boilOffKgPerS() * 86400 / full * 100, "%/d"));
                }
                if (e.kind() == FuelTankDesign.Kind.HIGH_PRESSURE) {
                    // Working pressure times safety factor, only for high-pressure tanks: 35 MPa
                    // at 2.25 gives 78.75 MPa.
                    out.add(new Figure("burstPressure",
                            e.safetyFactor() * e.pressurePa() / 1e6, "MPa"));
                }
            } else if (d instanceof TransferCaseDesign e) {
                out.add(new Figure("mass", e.totalMassKg(), "kg"));
                // Low range is listed only for ratios above 1, so a case without reduction shows
                // its mass alone.
                if (e.lowRatio() > 1) {
                    out.add(new Figure("lowRange", e.lowRatio(), ""));
                }
            }
        } catch (RuntimeException ignored) {
            // A figure that fails to compute ends the list.
        }
        // A type with no branch above gets an empty list.
        return out;
    }

    /**
     * Private so the static-only class cannot be instantiated.
     */
    private Designs() {}
}
