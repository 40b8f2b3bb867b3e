/*
 * Assembles a transmission design from component designs whose roles depend on the gearbox kind:
 * manual, automatic, dual-clutch or CVT. The constructor replaces slots the kind does not use with
 * shared defaults, and components() exposes only the slots in use, so checks and saved parameters
 * cover just those. check validates the components and then cross-checks slip, lock-up, gear count
 * and synchronising time. compile turns a passing design into a TransmissionPart built from spec()
 * and mass() and hands it to ShiftRules.gearbox, while read builds every slot from nested fields
 * or defaults before the constructor trims them.
 */
package dev.mcmod.hdfv.part.drive;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.part.TransmissionPart;
import dev.mcmod.hdfv.part.air.Components;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

/**
 * Коробка передач из компонентов: компоновка, шестерни, сцепление,
 * синхронизаторы, гидротрансформатор, стратегия переключения, вариатор и его
 * управление. Какие из них используются, задаёт вид коробки.
 */
public record GearboxDesign(
        String name,
        Gearboxes.Kind kind,
        GearboxLayoutDesign gearbox,
        GearsetDesign gears,
        ClutchDesign clutch,
        SynchroDesign synchro,
        ConverterDesign converter,
        ShiftScheduleDesign control,
        VariatorDesign variator,
        CvtControlDesign cvtControl) implements PartDesign {

    public static final String MANUAL = "hdfv:manual_gearbox";
    public static final String AUTOMATIC = "hdfv:automatic";
    public static final String DUAL_CLUTCH = "hdfv:dual_clutch";
    public static final String CVT = "hdfv:cvt";

    public GearboxDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
        // Every slot must be non-null even when the kind ignores it, because the checks below read
        // several of them.
        for (Object component : new Object[] {gearbox, gears, clutch, synchro, converter, control,
                variator, cvtControl}) {
            Objects.requireNonNull(component, "component");
        }
        // слоты, не используемые этим видом коробки, получают значения по умолчанию
        var defaults = Defaults.FOR;
        // Record equality and hashing cover every component, so overwriting unused slots makes
        // designs that differ only there compare equal; a CVT keeps only its layout, variator,
        // converter and CVT control.
        if (kind == Gearboxes.Kind.CVT) {
            gears = defaults.gears;
            clutch = defaults.clutch;
            synchro = defaults.synchro;
            control = defaults.control;
        } else {
            variator = defaults.variator;
            cvtControl = defaults.cvtControl;
        }
        // A manual box drops both the converter and the shift schedule.
        if (kind == Gearboxes.Kind.MANUAL) {
            converter = defaults.converter;
            control = defaults.control;
        }
        if (kind == Gearboxes.Kind.AUTOMATIC) {
            synchro = defaults.synchro;
        }
        if (kind == Gearboxes.Kind.DUAL_CLUTCH) {
            converter = defaults.converter;
        }
        // признак двойного сцепления у стратегии приводится к виду коробки
        if (control.dualClutch() != (kind == Gearboxes.Kind.DUAL_CLUTCH)) {
            control = new ShiftScheduleDesign(control.name(),
                    kind == Gearboxes.Kind.DUAL_CLUTCH, control.shiftTimeS(),
                    control.upLightRpm(), control.upFullRpm(), control.downLightRpm(),
                    control.downFullRpm(), control.lockupGear(), control.lockupRpm(),
                    control.idleRpm(), control.launchRpm(), control.creepShare());
        }
    }

    private record Defaults(
            GearsetDesign gears,
            ClutchDesign clutch,
            SynchroDesign synchro,
            ConverterDesign converter,
            ShiftScheduleDesign control,
            VariatorDesign variator,
            CvtControlDesign cvtControl) {

        /**
         * Each default is what the component's reader yields for an empty field set under the same
         * name, so it matches what read produces when a key is absent.
         */
        static final Defaults FOR = new Defaults(
                GearsetDesign.read("gears", Fields.of(Map.of(), "gears")),
                ClutchDesign.read("clutch", Fields.of(Map.of(), "clutch")),
                SynchroDesign.read("synchro", Fields.of(Map.of(), "synchro")),
                ConverterDesign.read("converter", Fields.of(Map.of(), "converter")),
                ShiftScheduleDesign.read("control", Fields.of(Map.of(), "control")),
                VariatorDesign.read("variator", Fields.of(Map.of(), "variator")),
                CvtControlDesign.read("cvtControl", Fields.of(Map.of(), "cvtControl")));
    }

    @Override
    public String type() {
        return typeOf(kind);
    }

    public static String typeOf(Gearboxes.Kind kind) {
        return switch (kind) {
            case MANUAL -> MANUAL;
            case AUTOMATIC -> AUTOMATIC;
            case DUAL_CLUTCH -> DUAL_CLUTCH;
            case CVT -> CVT;
        };
    }

    /** Компоненты, используемые этим видом коробки, по ключам. */
    public Map<String, EngineComponent> components() {
        // Insertion order is kept, so the layout comes first and the rest follow in the order
        // listed for the kind.
        Map<String, EngineComponent> m = new LinkedHashMap<>();
        m.put("gearbox", gearbox);
        switch (kind) {
            case MANUAL -> {
                m.put("gears", gears);
                m.put("clutch", clutch);
                m.put("synchro", synchro);
            }
            case AUTOMATIC -> {
                m.put("gears", gears);
                m.put("clutch", clutch);
                m.put("converter", converter);
                m.put("control", control);
            }
            case DUAL_CLUTCH -> {
                m.put("gears", gears);
                m.put("clutch", clutch);
                m.put("synchro", synchro);
                m.put("control", control);
            }
            // A CVT also uses the converter, matching spec() and the inertia methods.
            case CVT -> {
                m.put("variator", variator);
                m.put("converter", converter);
                m.put("cvtControl", cvtControl);
            }
        }
        return m;
    }

    public double[] ratios() {
        // A CVT reports its variator's low and high ratios as two entries, so ratios() has length
        // 2 for it even though forwardGears() counts one.
        return kind == Gearboxes.Kind.CVT
                ? new double[] {variator.lowRatio(), variator.highRatio()} : gears.ratios();
    }

    public double reverseRatio() {
        return kind == Gearboxes.Kind.CVT ? variator.reverseRatio() : gears.reverse();
    }

    public int forwardGears() {
        return kind == Gearboxes.Kind.CVT ? 1 : ratios().length;
    }

    public double efficiency() {
        // A CVT uses a fixed 0.88 efficiency rather than a value from its components.
        return kind == Gearboxes.Kind.CVT ? 0.88 : gears.efficiency();
    }

    /** Момент, который передаёт ремень вариатора или сцепление, Н⋅м. */
    public double carryingNm() {
        return kind == Gearboxes.Kind.CVT ? variator.beltNm() : clutch.capacityNm();
    }

    /**
     * Manual and dual-clutch inertias scale linearly with the layout's scale (0.020 and 0.030 kg
     * m2 at scale 1); automatic and CVT boxes use the converter pump instead.
     */
    public double inputInertiaKgM2() {
        return switch (kind) {
            case MANUAL -> 0.020 * gearbox.scale();
            case AUTOMATIC, CVT -> converter.pumpInertiaKgM2();
            case DUAL_CLUTCH -> 0.030 * gearbox.scale();
        };
    }

    public double shaftInertiaKgM2() {
        return switch (kind) {
            case MANUAL, DUAL_CLUTCH -> 0.008 * gearbox.scale();
            case AUTOMATIC, CVT -> converter.turbineInertiaKgM2();
        };
    }

    public double outputInertiaKgM2() {
        return 0.010 * gearbox.scale();
    }

    /** Время синхронизации при переключении с первой передачи на вторую. */
    public double synchroTimeS() {
        // Traces the speed change across the first upshift at 6000 rpm: with ratios 3.5 and 2.0,
        // dw = 628.3 × (1 − 2.0/3.5) ≈ 269 rad/s, so a 0.008 kg m2 shaft with a 20 N m synchro
        // takes about 0.108 s; fewer than two ratios give zero.
        double[] r = ratios();
        if (r.length < 2) {
            return 0;
        }
        double w = 628.3185307179587; // 6000 об/мин в рад/с
        double dw = w * (1 - r[1] / r[0]); // от первой ко второй
        return shaftInertiaKgM2() * dw / synchro.torqueNm();
    }

    public TransmissionPart.Spec spec() {
        // Converter data go into the spec only for automatic and CVT boxes, and the shift time is
        // a fixed 0.30 s for manual and CVT boxes, with the schedule's value used otherwise.
        boolean conv = kind == Gearboxes.Kind.AUTOMATIC || kind == Gearboxes.Kind.CVT;
        double shift = kind == Gearboxes.Kind.MANUAL || kind == Gearboxes.Kind.CVT
                ? 0.30 : control.shiftTimeS();
        // Slots a kind does not use are passed as zero or null: no clutch capacity for a CVT,
        // synchro torque only for manual and dual-clutch boxes, belt torque and ratio rate only
        // for a CVT.
        return new TransmissionPart.Spec(
                kind.hardware,
                ratios(),
                reverseRatio(),
                efficiency(),
                kind == Gearboxes.Kind.CVT ? 0 : clutch.capacityNm(),
                kind == Gearboxes.Kind.MANUAL || kind == Gearboxes.Kind.DUAL_CLUTCH
                        ? synchro.torqueNm() : 0,
                conv ? converter.converter() : null,
                conv ? converter.lockupNm() : 0,
                shift,
                kind == Gearboxes.Kind.CVT ? variator.ratioRatePerS() : 0,
                kind == Gearboxes.Kind.CVT ? variator.beltNm() : 0,
                inputInertiaKgM2(),
                shaftInertiaKgM2(),
                outputInertiaKgM2(),
                gearbox.transverse());
    }

    public double totalMassKg() {
        return gearbox.massKg(kind, forwardGears());
    }

    @Override
    public List<DesignIssue> check() {
        // Component checks run first, and if any is invalid the cross-checks are skipped, since
        // they read values such as clutch capacity and ratios from those components.
        List<DesignIssue> issues = Components.issues(components());
        if (Components.invalid(issues)) {
            return issues;
        }
        double rating = gearbox.torqueRatingNm();
        double carry = carryingNm();
        var where = kind == Gearboxes.Kind.CVT ? "variator.clampForceN" : "clutch.clampForceN";
        // Carrying capacity below the layout's rating is an error reported on the clamp force;
        // otherwise manual and dual-clutch boxes have their reserve checked, so 600 N m against
        // 400 N m gives 1.5, inside 1.2-2.0.
        if (carry < rating) {
            issues.add(DesignIssue.invalid(where, "It slips below the rated torque: carries "
                    + Math.round(carry) + " N m of " + Math.round(rating)));
        } else if (kind == Gearboxes.Kind.MANUAL || kind == Gearboxes.Kind.DUAL_CLUTCH) {
            // запас сцепления над моментом мотора (LuK: легковые 1.2-1.5, до 2)
            DesignIssue.range(issues, "clutchReserve", carry / rating, 1.2, 2.0,
                    "clutch reserve over the engine's torque (LuK: cars 1.2-1.5, up to 2)");
        }
        // Converter boxes also need the lock-up clutch to hold the rated torque.
        if ((kind == Gearboxes.Kind.AUTOMATIC || kind == Gearboxes.Kind.CVT)
                && converter.lockupNm() < rating) {
            issues.add(DesignIssue.invalid("converter.lockupNm",
                    "The lock-up clutch slips below the rated torque"));
        }
        // A lock-up gear of 7 in a six-speed automatic is rejected here.
        if (kind == Gearboxes.Kind.AUTOMATIC && control.lockupGear() > forwardGears()) {
            issues.add(DesignIssue.invalid("control.lockupGear", "There is no such gear"));
        }
        // Only the kinds that pass synchro torque into the spec get the synchronising-time range
        // check.
        if (kind == Gearboxes.Kind.MANUAL || kind == Gearboxes.Kind.DUAL_CLUTCH) {
            // Naunheimer: 0.15-0.35 с при переключении водителем
            DesignIssue.range(issues, "synchroTime", synchroTimeS(), 0.05, 0.6,
                    "synchronising times (Naunheimer: 0.15-0.35 s at a driver's shift)");
        }
        return issues;
    }

    public MassProperties mass() {
        double m = totalMassKg();
        // Size scales by the cube root of the layout scale so that volume grows in proportion:
        // scale 8 doubles each side, turning 0.60 × 0.30 × 0.30 m into 1.20 × 0.60 × 0.60 m.
        Vec3d size = gearbox.transverse()
                ? new Vec3d(0.35, 0.35, 0.45) : new Vec3d(0.60, 0.30, 0.30);
        return Components.box(m, Vec3d.ZERO, size.scale(Math.cbrt(gearbox.scale())));
    }

    @Override
    public Part compile() {
        // check runs once, and its list serves both the validity test and the extrapolation notes
        // passed to the part; ShiftRules.gearbox then receives the built part and returns the
        // final one.
        List<DesignIssue> issues = check();
        DesignException.throwIfInvalid(issues);
        var base = new TransmissionPart(this, spec(), mass(), Components.extrapolations(issues));
        return ShiftRules.gearbox(this, base);
    }

    public Map<String, Object> parameters() {
        // Only slots from components() are written, so unused slots and the design name are not
        // saved.
        return Components.parameters(components());
    }

    // --- чтение ---

    private static <T> T part(Fields f, String key, BiFunction<String, Fields, T> reader) {
        // A missing key yields the reader's defaults under a child path, so a parent path "drive"
        // with key "clutch" gives "drive.clutch".
        return f.has(key)
                ? Components.read(f, key, reader)
                : reader.apply(key, Fields.of(Map.of(), f.path() + "." + key));
    }

    /**
     * All eight slots are read whatever the kind, and the constructor then replaces the unused
     * ones; the name defaults to "gearbox".
     */
    public static PartDesign read(Gearboxes.Kind kind, Fields f) {
        return new GearboxDesign(
                f.string("name", "gearbox"),
                kind,
                part(f, "gearbox", GearboxLayoutDesign::read),
                part(f, "gears", GearsetDesign::read),
                part(f, "clutch", ClutchDesign::read),
                part(f, "synchro", SynchroDesign::read),
                part(f, "converter", ConverterDesign::read),
                part(f, "control", ShiftScheduleDesign::read),
                part(f, "variator", VariatorDesign::read),
                part(f, "cvtControl", CvtControlDesign::read));
    }
}
