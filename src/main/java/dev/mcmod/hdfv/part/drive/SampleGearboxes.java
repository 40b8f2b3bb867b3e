/*
 * Sample gearbox and transfer case designs. Each gearbox goes through box(), which reads the
 * default design for its kind from empty Fields and fills every null argument with that default's
 * matching subpart, so a sample states only what differs. The layout is always given, never taken
 * from the default. Transfer cases are built directly from their full argument lists.
 */
package dev.mcmod.hdfv.part.drive;

import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.part.TransferPart;

import java.util.Map;

/** Ready-made gearbox and transfer case designs. */
public final class SampleGearboxes {
    private SampleGearboxes() {}

    /**
     * One synchro instance is shared by the five-speed manual and the dual clutch.
     */
    private static final SynchroDesign BRASS = new SynchroDesign("brass cones", 1, 0.1, 600, 0.07, 6.5);

    private static GearboxDesign box(String name, Gearboxes.Kind kind, GearboxLayoutDesign layout,
                                     GearsetDesign gears, ClutchDesign clutch, SynchroDesign synchro,
                                     ConverterDesign converter, ShiftScheduleDesign control,
                                     VariatorDesign variator, CvtControlDesign cvt) {
        // The default for the kind is read from an empty map, then only its subparts are kept.
        GearboxDesign d = (GearboxDesign) GearboxDesign.read(kind, Fields.of(Map.of(), "sample"));
        return new GearboxDesign(name, kind, layout,
                gears != null ? gears : d.gears(),
                clutch != null ? clutch : d.clutch(),
                synchro != null ? synchro : d.synchro(),
                converter != null ? converter : d.converter(),
                control != null ? control : d.control(),
                variator != null ? variator : d.variator(),
                cvt != null ? cvt : d.cvtControl());
    }

    public static GearboxDesign fiveSpeedManual() {
        // The mass is left as NaN, so the layout derives it: 35 kg × (250 / 300)^0.6 is about 31.4
        // kg, with no gears beyond five. Spread is 3.45 / 0.78, about 4.42.
        return box("five-speed manual", Gearboxes.Kind.MANUAL,
                new GearboxLayoutDesign("case", 250, true, Double.NaN),
                GearsetDesign.of(-3.17, 0.97, 3.45, 1.94, 1.29, 0.97, 0.78),
                new ClutchDesign("dry single plate", 2, 0.27, 6000, 0.15, 0.228), BRASS,
                null, null, null, null);
    }

    public static GearboxDesign sixSpeedManual() {
        // Spread 2.66 / 0.5 = 5.32, top step 0.74 / 0.5 = 1.48. The synchro differs from BRASS
        // only in 0.075 against 0.07; the converter and the other nulls come from the manual
        // default.
        return box("six-speed manual", Gearboxes.Kind.MANUAL,
                new GearboxLayoutDesign("case", 400, false, Double.NaN),
                GearsetDesign.of(-2.9, 0.97, 2.66, 1.78, 1.3, 1.0, 0.74, 0.5),
                new ClutchDesign("dry single plate", 2, 0.27, 8500, 0.165, 0.26),
                new SynchroDesign("brass cones", 1, 0.1, 600, 0.075, 6.5), null, null, null, null);
    }

    public static GearboxDesign sixSpeedAutomatic() {
        // As a Lepelletier set the stated ratios and -3.5 are kept but not used; the ratios are
        // solved from the teeth, which pass every planetary test, for example 85 ≥ 38 + 24. The
        // rear ring count of 72 is not used by this layout.
        GearsetDesign gears = new GearsetDesign("Lepelletier", GearsetDesign.Source.LEPELLETIER,
                new double[]{3.6, 2.1, 1.4, 1.0, 0.8}, -3.5, 31, 85, 72, 38, 37, 71, 0.95);
        return box("six-speed automatic", Gearboxes.Kind.AUTOMATIC,
                new GearboxLayoutDesign("case", 600, false, Double.NaN), gears,
                new ClutchDesign("wet shift elements", 8, 0.12, 12_000, 0.12, 0.17), null,
                new ConverterDesign("converter", 0.26, 1.9, 700),
                new ShiftScheduleDesign("shift schedule", false, 0.4, 1800, 5600, 1100, 3800, 3, 1400, 800, 2200, 0.04),
                null, null);
    }

    public static GearboxDesign sevenSpeedDualClutch() {
        // Spread 3.76 / 0.53 is about 7.09 and the first step 3.76 / 2.27 about 1.66, both inside
        // check's limits.
        return box("seven-speed dual clutch", Gearboxes.Kind.DUAL_CLUTCH,
                new GearboxLayoutDesign("case", 300, false, Double.NaN),
                GearsetDesign.of(-3.99, 0.96, 3.76, 2.27, 1.53, 1.12, 0.86, 0.67, 0.53),
                new ClutchDesign("wet clutches", 6, 0.12, 9500, 0.12, 0.17), BRASS, null,
                new ShiftScheduleDesign("shift schedule", true, 0.25, 1800, 6800, 1100, 4500, 3, 1400, 800, 2500, 0.04),
                null, null);
    }

    /** A push-belt variator behind a torque converter. */
    public static GearboxDesign cvt() {
        // The gears, clutch, synchro and shift schedule all come from the CVT default.
        return box("CVT", Gearboxes.Kind.CVT,
                new GearboxLayoutDesign("case", 250, true, Double.NaN), null, null, null,
                new ConverterDesign("converter", 0.236, 1.9, 300), null,
                new VariatorDesign("push belt", 2.63, 0.38, -1.0, 0.60, 0.095, 45_000, 0.03, 11),
                new CvtControlDesign("ratio control", 1500, 5500, 1100));
    }

    // --- transfer cases ---

    public static TransferCaseDesign partTime() {
        // The three transfer cases share most figures; this one alone has the 2.72 ratio and the
        // PART_TIME kind.
        return new TransferCaseDesign("part-time 4WD", TransferPart.Kind.PART_TIME,
                2.72, 0.97, 0.4, TransferPart.Centre.OPEN, 3.0, 40, false, true, 15, 1200, 0.3, 1500, 600, false,
                Double.NaN);
    }

    public static TransferCaseDesign fullTimeTorsen() {
        // The same as partTime apart from its name, kind, centre and the 1.0 in place of 2.72.
        return new TransferCaseDesign("full-time Torsen", TransferPart.Kind.FULL_TIME,
                1.0, 0.97, 0.4, TransferPart.Centre.TORSEN, 3.0, 40, false, true, 15, 1200, 0.3, 1500, 600, false,
                Double.NaN);
    }

    public static TransferCaseDesign onDemand() {
        // The same as fullTimeTorsen apart from its name, kind, the OPEN centre, 300 in place of
        // 600 and the next flag set true.
        return new TransferCaseDesign("on-demand coupling", TransferPart.Kind.ON_DEMAND,
                1.0, 0.97, 0.4, TransferPart.Centre.OPEN, 3.0, 40, false, true, 15, 1200, 0.3, 1500, 300, true,
                Double.NaN);
    }
}
