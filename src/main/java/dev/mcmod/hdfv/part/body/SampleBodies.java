/*
 * Builds ready-made BodyDesign samples: two seaplane parts, a helicopter fuselage, a runabout
 * hull, two car shells, a truck cab, low-loader decks and a flying-boat hull. Each public factory
 * fills a fresh list through module(), which starts every module from BodyModuleDesign.defaults
 * (given the module appended before it) and then applies name/value pairs through
 * RecordEditor.with. settings() does the same for a BodySettingsDesign taken from a Purpose. The
 * list is the only state passed between module() calls, so the call order inside a factory decides
 * what each module is seeded from. Every factory call returns a newly built design.
 */
package dev.mcmod.hdfv.part.body;

import dev.mcmod.aerocore.api.body.BodyStructure;
import dev.mcmod.aerocore.api.vehicle.part.BodyPart;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.part.engine.EngineMaterial;

import java.util.ArrayList;
import java.util.List;

/**
 * Sample {@link BodyDesign} fixtures built from {@link BodyModuleDesign}
 * and {@link BodySettingsDesign} records, with per-sample overrides of
 * the defaults.
 */
public final class SampleBodies {

    /**
     * The private constructor stops instances from being made; all members are static.
     */
    private SampleBodies() {}

    /**
     * Appends a module of the given kind, seeded from the defaults that follow the previous module,
     * then applies the name and the alternating field-name/value overrides.
     */
    private static BodyModuleDesign module(List<BodyModuleDesign> into, BodyModuleDesign.Kind kind,
                                           String name, Object... overrides) {
        // The list's last element is passed as the previous module, so the first module gets null.
        // Calling module() in a different order changes what each module is seeded from.
        BodyModuleDesign base = BodyModuleDesign.defaults(kind, into.isEmpty() ? null : into.get(into.size() - 1));
        // The name goes in before the overrides, so a "name" pair in overrides would replace it.
        BodyModuleDesign module = RecordEditor.with(base, "name", name);
        // Overrides are read in pairs: the even index must hold a String field name, or the cast
        // throws ClassCastException. An odd-length array fails with ArrayIndexOutOfBoundsException
        // when it reads the missing value.
        for (int i = 0; i < overrides.length; i += 2) {
            // The result of each with call is reassigned, so the pairs are applied left to right,
            // each on top of the one before.
            module = RecordEditor.with(module, (String) overrides[i], overrides[i + 1]);
        }
        // Appending here makes this module the one that the next module() call on the same list is
        // seeded from. None of the factories here use the return value.
        into.add(module);
        return module;
    }

    /** Purpose defaults with the alternating field-name/value overrides applied. */
    private static BodySettingsDesign settings(BodySettingsDesign.Purpose purpose, Object... overrides) {
        // Settings use no chaining: every call starts from the purpose defaults alone.
        BodySettingsDesign base = BodySettingsDesign.of(purpose);
        // Same pairing rule as module(): String names at even indexes, and an even array length.
        for (int i = 0; i < overrides.length; i += 2) {
            base = RecordEditor.with(base, (String) overrides[i], overrides[i + 1]);
        }
        return base;
    }

    /** Seaplane fuselage: nose, cockpit, cabin and tail cone. */
    public static BodyDesign seaplaneFuselage() {
        // The lengthM values sum to 1.8 + 1.8 + 3.9 + 4.9 = 12.4.
        List<BodyModuleDesign> m = new ArrayList<>();
        module(m, BodyModuleDesign.Kind.NOSE, "nose",
                "lengthM", 1.8, "widthM", 1.3, "heightM", 1.45, "bottomM", 0.05, "upperExponent", 2.5, "lowerExponent", 2.5, "fullness", 2.0, "skinM", 0.0012);
        module(m, BodyModuleDesign.Kind.COCKPIT, "cockpit",
                "lengthM", 1.8, "widthM", 1.6, "heightM", 1.65, "bottomM", 0.0, "upperExponent", 3.0, "lowerExponent", 3.0, "seats", 2, "seatsAbreast", 2, "seatPitchM", 1.2, "doors", 2, "doorWidthM", 0.9, "doorHeightM", 1.1, "windowShare", 0.35, "wing", BodyModuleDesign.WingMount.HIGH, "skinM", 0.001);
        // The cabin sets no widthM, heightM or bottomM, so those come from the defaults seeded
        // with the cockpit as the previous module. Integer literals such as 8 and 2 box to
        // Integer, while decimals box to Double.
        module(m, BodyModuleDesign.Kind.CABIN, "cabin",
                "lengthM", 3.9, "seats", 8, "seatsAbreast", 2, "seatPitchM", 0.85, "doors", 1, "doorWidthM", 1.2, "doorHeightM", 1.3, "windowShare", 0.15, "fuelM3", 0.15, "skinM", 0.001);
        module(m, BodyModuleDesign.Kind.TAIL_CONE, "tail cone",
                "lengthM", 4.9, "widthM", 0.35, "heightM", 0.55, "bottomM", 1.0, "fullness", 1.4, "skinM", 0.0008);
        // Only noseBluntness differs from the AIRCRAFT defaults.
        return new BodyDesign("seaplane fuselage",
                settings(BodySettingsDesign.Purpose.AIRCRAFT, "noseBluntness", 0.30),
                m);
    }

    /** Seaplane float: bow, forebody and stepped afterbody in semi-monocoque aluminium, planing. */
    public static BodyDesign seaplaneFloat() {
        List<BodyModuleDesign> m = new ArrayList<>();
        // Every float module sets the same build, material, stringerShare, frameSpacingM and
        // stiffenerSpacingM. Deadrise goes 30 → 25 → 22 from bow to afterbody.
        module(m, BodyModuleDesign.Kind.BOW, "bow",
                "lengthM", 1.6, "widthM", 1.1, "heightM", 0.85, "bottomM", 0.0, "deadriseDeg", 30, "flareDeg", 5, "build", BodyStructure.Build.SEMI_MONOCOQUE, "material", EngineMaterial.ALUMINIUM_2024, "skinM", 0.0016, "stringerShare", 0.3, "frameSpacingM", 0.35, "frameAreaM2", 0.00008, "stiffenerSpacingM", 0.08);
        // The forebody gives only a length for its size, so its width, height and bottom come from
        // defaults seeded by the bow.
        module(m, BodyModuleDesign.Kind.FOREBODY, "forebody",
                "lengthM", 2.4, "deadriseDeg", 25, "build", BodyStructure.Build.SEMI_MONOCOQUE, "material", EngineMaterial.ALUMINIUM_2024, "skinM", 0.0016, "stringerShare", 0.3, "frameSpacingM", 0.35, "frameAreaM2", 0.00008, "stiffenerSpacingM", 0.08);
        // The afterbody alone sets stepM. It also uses a thinner skin (0.0014) and a smaller
        // frameAreaM2 (0.00006) than the two modules ahead of it.
        module(m, BodyModuleDesign.Kind.AFTERBODY, "afterbody",
                "lengthM", 3.6, "widthM", 0.55, "heightM", 0.4, "bottomM", 0.5, "deadriseDeg", 22, "stepM", 0.05, "build", BodyStructure.Build.SEMI_MONOCOQUE, "material", EngineMaterial.ALUMINIUM_2024, "skinM", 0.0014, "stringerShare", 0.3, "frameSpacingM", 0.35, "frameAreaM2", 0.00006, "stiffenerSpacingM", 0.08);
        // Among the settings here, only this one sets a Category; supportedKg is given as a Double
        // (1250.0).
        return new BodyDesign("seaplane float",
                settings(BodySettingsDesign.Purpose.BOAT,
                        "noseBluntness", 0.05, "hydro", BodyPart.Hydro.PLANING, "loadFactor", 3.0, "designSpeedMps", 28.0, "category", BodySettingsDesign.Category.D, "supportedKg", 1250.0),
                m);
    }

    /** Helicopter fuselage: nose, cockpit, mast cabin, aft cargo section with fuel, and tail boom. */
    public static BodyDesign helicopterFuselage() {
        List<BodyModuleDesign> m = new ArrayList<>();
        module(m, BodyModuleDesign.Kind.NOSE, "nose",
                "lengthM", 1.4, "widthM", 1.8, "heightM", 1.6, "bottomM", 0.2, "fullness", 2.2, "skinM", 0.0012);
        module(m, BodyModuleDesign.Kind.COCKPIT, "cockpit",
                "lengthM", 1.9, "widthM", 2.3, "heightM", 1.9, "bottomM", 0.0, "seats", 2, "seatsAbreast", 2, "seatPitchM", 1.4, "doors", 2, "doorWidthM", 1.0, "doorHeightM", 1.3, "windowShare", 0.4, "skinM", 0.0012);
        // floorKgM2 is passed as the int 18, so it boxes to Integer. This cabin is the only module
        // in any sample that sets mast.
        module(m, BodyModuleDesign.Kind.CABIN, "cabin",
                "lengthM", 3.2, "widthM", 2.36, "heightM", 2.0, "seats", 11, "seatsAbreast", 4, "seatPitchM", 0.8, "doors", 2, "doorWidthM", 1.75, "doorHeightM", 1.35,
                "windowShare", 0.1, "mast", true, "skinM", 0.0014,
                "floorKgM2", 18);
        // The CARGO kind carries both cargoM3 and fuelM3 here, and doors is set to 0.
        module(m, BodyModuleDesign.Kind.CARGO, "aft fuselage",
                "lengthM", 2.3, "widthM", 1.4, "heightM", 1.4, "bottomM", 0.6, "cargoM3", 1.2, "doors", 0, "fuelM3", 1.4, "skinM", 0.0012);
        // fullness is the int 1 here, an Integer, while the other samples pass 1.0 as a Double.
        module(m, BodyModuleDesign.Kind.TAIL_BOOM, "tail boom",
                "lengthM", 6.5, "widthM", 0.6, "heightM", 0.7, "bottomM", 1.2, "fullness", 1, "skinM", 0.0016);
        // The lengthM values sum to 1.4 + 1.9 + 3.2 + 2.3 + 6.5 = 15.3; the settings add
        // extraDragAreaM2 on top of the AIRCRAFT defaults.
        return new BodyDesign("helicopter fuselage",
                settings(BodySettingsDesign.Purpose.AIRCRAFT,
                        "noseBluntness", 0.35, "loadFactor", 3.5, "extraDragAreaM2", 1.2), m);
    }

    /**
     * Open runabout hull: a V-bow, an open four-seat cockpit with fuel, and
     * a stern. Deadrise falls from bow to stern (26° → 19°).
     */
    public static BodyDesign runabout() {
        List<BodyModuleDesign> m = new ArrayList<>();
        module(m, BodyModuleDesign.Kind.BOW, "bow", "lengthM", 1.8, "widthM", 2.0, "heightM", 1.0, "deadriseDeg", 26, "skinM", 0.008);
        // Its kind is FOREBODY, but it is labelled "cockpit", since the name is only the string
        // passed in. It alone sets open and sillM, and it gives no width or height, so those come
        // from bow-seeded defaults.
        module(m, BodyModuleDesign.Kind.FOREBODY, "cockpit", "lengthM", 2.8, "deadriseDeg", 21, "seats", 4, "seatsAbreast", 2, "seatPitchM", 1.0, "open", true, "sillM", 0.75, "fuelM3", 0.15, "skinM", 0.008);
        // The stern sets only length, deadrise and skin; everything else comes from defaults
        // seeded by the cockpit module.
        module(m, BodyModuleDesign.Kind.STERN, "stern", "lengthM", 1.7, "deadriseDeg", 19, "skinM", 0.008);
        // Here supportedKg 300.0 is paired with supportedAt 0.08; no other settings set
        // supportedAt.
        return new BodyDesign("runabout hull",
                settings(BodySettingsDesign.Purpose.BOAT,
                        "noseBluntness", 0.05, "designSpeedMps", 18.0, "supportedKg", 300.0, "supportedAt", 0.08), m);
    }

    /** Notchback sedan shell: hood, windshield, cabin, rear window and trunk. */
    public static BodyDesign sedan() {
        List<BodyModuleDesign> m = new ArrayList<>();
        module(m, BodyModuleDesign.Kind.HOOD, "hood",
                "lengthM", 1.0, "widthM", 1.8, "heightM", 0.78, "bottomM", 0.15,
                "beltFraction", 1.0, "roofWidthRatio", 0.9, "cornerRadiusM", 0.22, "fullness", 1.8);
        // PASSENGER_CELL is used three times in a row. seats 0 and doors 0 mark the glazed
        // windshield section as having neither seats nor doors.
        module(m, BodyModuleDesign.Kind.PASSENGER_CELL, "windshield",
                "lengthM", 0.8, "widthM", 1.82, "heightM", 1.3, "bottomM", 0.15,
                "beltFraction", 0.6, "roofWidthRatio", 0.72, "cornerRadiusM", 0.15, "fullness", 1.4,
                "windowShare", 0.35, "seats", 0, "doors", 0);
        // Of the five modules, only the cabin has seats, doors and fuel (fuelM3 0.05). The lengthM
        // values total 1.0 + 0.8 + 1.65 + 0.6 + 0.8 = 4.85.
        module(m, BodyModuleDesign.Kind.PASSENGER_CELL, "cabin",
                "lengthM", 1.65, "widthM", 1.82, "heightM", 1.3, "bottomM", 0.15,
                "beltFraction", 0.6, "roofWidthRatio", 0.72, "cornerRadiusM", 0.15, "fullness", 1.0,
                "seats", 5, "seatsAbreast", 3, "seatPitchM", 0.8, "doors", 4, "doorWidthM", 0.8,
                "doorHeightM", 1.05, "windowShare", 0.35, "fuelM3", 0.05);
        module(m, BodyModuleDesign.Kind.PASSENGER_CELL, "rear window",
                "lengthM", 0.6, "widthM", 1.78, "heightM", 0.95, "bottomM", 0.18,
                "beltFraction", 0.95, "roofWidthRatio", 0.85, "cornerRadiusM", 0.13, "fullness", 1.0,
                "seats", 0, "doors", 0);
        // The trunk is the only module with cargoM3.
        module(m, BodyModuleDesign.Kind.TRUNK, "trunk",
                "lengthM", 0.8, "widthM", 1.74, "heightM", 0.9, "bottomM", 0.2,
                "beltFraction", 1.0, "roofWidthRatio", 0.85, "cornerRadiusM", 0.2, "fullness", 1.0,
                "cargoM3", 0.45);
        return new BodyDesign("sedan body",
                settings(BodySettingsDesign.Purpose.CAR, "noseBluntness", 0.55), m);
    }

    /** Hatchback shell: short hood, windshield, cabin, hatch and a short tail. */
    public static BodyDesign hatchback() {
        List<BodyModuleDesign> m = new ArrayList<>();
        // Its layout matches sedan(), but it is narrower and its lengths sum to 0.7 + 0.55 + 1.6 +
        // 0.45 + 0.3 = 3.6, with a blunter nose setting (0.95 vs 0.55).
        module(m, BodyModuleDesign.Kind.HOOD, "hood",
                "lengthM", 0.7, "widthM", 1.48, "heightM", 0.78, "bottomM", 0.17,
                "beltFraction", 1.0, "roofWidthRatio", 0.94, "cornerRadiusM", 0.08, "fullness", 1.2);
        module(m, BodyModuleDesign.Kind.PASSENGER_CELL, "windshield",
                "lengthM", 0.55, "widthM", 1.5, "heightM", 1.28, "bottomM", 0.17,
                "beltFraction", 0.62, "roofWidthRatio", 0.86, "cornerRadiusM", 0.08, "fullness", 1.2,
                "windowShare", 0.4, "seats", 0, "doors", 0);
        module(m, BodyModuleDesign.Kind.PASSENGER_CELL, "cabin",
                "lengthM", 1.6, "widthM", 1.5, "heightM", 1.3, "bottomM", 0.17,
                "beltFraction", 0.62, "roofWidthRatio", 0.86, "cornerRadiusM", 0.08, "fullness", 1.0,
                "seats", 4, "seatsAbreast", 2, "seatPitchM", 0.8, "doors", 2, "doorWidthM", 1.0,
                "doorHeightM", 1.05, "windowShare", 0.4, "fuelM3", 0.035);
        // The hatch is a third PASSENGER_CELL with no seats or doors, like the windshield.
        module(m, BodyModuleDesign.Kind.PASSENGER_CELL, "hatch",
                "lengthM", 0.45, "widthM", 1.48, "heightM", 1.24, "bottomM", 0.2,
                "beltFraction", 0.66, "roofWidthRatio", 0.86, "cornerRadiusM", 0.08, "fullness", 1.0,
                "seats", 0, "doors", 0);
        module(m, BodyModuleDesign.Kind.TRUNK, "tail",
                "lengthM", 0.3, "widthM", 1.46, "heightM", 0.95, "bottomM", 0.22,
                "beltFraction", 1.0, "roofWidthRatio", 0.9, "cornerRadiusM", 0.08, "fullness", 1.0,
                "cargoM3", 0.1);
        return new BodyDesign("hatchback body",
                settings(BodySettingsDesign.Purpose.CAR, "noseBluntness", 0.95), m);
    }

    /** Two-seat cab-over truck cab mounted on a frame. */
    public static BodyDesign cabOver() {
        List<BodyModuleDesign> m = new ArrayList<>();
        // It is the only module, so defaults gets null as the previous module. axleAt 0.32 is set
        // nowhere else.
        module(m, BodyModuleDesign.Kind.CAB_OVER, "cab",
                "lengthM", 2.25, "widthM", 2.45, "heightM", 2.6, "bottomM", 0.35,
                "beltFraction", 0.42, "roofWidthRatio", 0.94, "cornerRadiusM", 0.15, "fullness", 1.0,
                "seats", 2, "seatsAbreast", 2, "seatPitchM", 0.9, "doors", 2, "doorWidthM", 1.0,
                "doorHeightM", 1.35, "windowShare", 0.3, "axleAt", 0.32);
        // Colours are passed as hex strings. paintColor and accentColor are the same value here.
        return new BodyDesign("cab-over cab",
                settings(BodySettingsDesign.Purpose.CAR, "noseBluntness", 0.97,
                        "onFrame", true, "paintColor", "#1F3A8A", "accentColor", "#1F3A8A",
                        "lowerColor", "#1D1F22"), m);
    }

    /** Low-loader trailer decks on a frame: neck, drop, well, rise and rear deck. */
    public static BodyDesign lowLoaderDeck() {
        // Every deck uses the DECK kind and the same 2.5 width, so the only changes between
        // modules are length, height and bottomM.
        List<BodyModuleDesign> modules = new ArrayList<>();
        // bottomM runs 0.85 → 0.05 → 0.0 → 0.2 → 0.2 from neck to rear deck, and lengths sum to
        // 3.0 + 0.5 + 6.5 + 0.4 + 3.1 = 13.5.
        module(modules, BodyModuleDesign.Kind.DECK, "neck", "lengthM", 3.0, "widthM", 2.5, "heightM", 0.25, "bottomM", 0.85);
        module(modules, BodyModuleDesign.Kind.DECK, "drop", "lengthM", 0.5, "widthM", 2.5, "heightM", 0.25, "bottomM", 0.05);
        module(modules, BodyModuleDesign.Kind.DECK, "well", "lengthM", 6.5, "widthM", 2.5, "heightM", 0.2, "bottomM", 0.0);
        module(modules, BodyModuleDesign.Kind.DECK, "rise", "lengthM", 0.4, "widthM", 2.5, "heightM", 0.22, "bottomM", 0.2);
        module(modules, BodyModuleDesign.Kind.DECK, "rear deck", "lengthM", 3.1, "widthM", 2.5, "heightM", 0.25, "bottomM", 0.2);
        // It uses the same onFrame and lowerColor settings as cabOver(), but a different paint
        // colour.
        return new BodyDesign("low-loader decks",
                settings(BodySettingsDesign.Purpose.CAR, "noseBluntness", 0.95, "onFrame", true,
                        "paintColor", "#2B2D31", "accentColor", "#2B2D31", "lowerColor", "#1D1F22"), modules);
    }

    /**
     * Small flying-boat hull: semi-monocoque aluminium bow, a four-seat
     * cabin with a high wing mount, a stepped afterbody and a rounded
     * tail cone, planing on the water.
     */
    public static BodyDesign flyingBoat() {
        List<BodyModuleDesign> m = new ArrayList<>();
        // Same aluminium semi-monocoque settings as seaplaneFloat(), but with frameSpacingM 0.4,
        // frameAreaM2 0.0001 and stiffenerSpacingM 0.1.
        module(m, BodyModuleDesign.Kind.BOW, "bow",
                "lengthM", 1.8, "widthM", 1.5, "heightM", 1.8, "deadriseDeg", 28, "flareDeg", 8, "material", EngineMaterial.ALUMINIUM_2024, "skinM", 0.0016, "build", BodyStructure.Build.SEMI_MONOCOQUE, "stringerShare", 0.3, "frameSpacingM", 0.4, "frameAreaM2", 0.0001, "stiffenerSpacingM", 0.1);
        // The FOREBODY here is labelled "cabin" and sets no widthM, so its width comes from
        // defaults seeded by the bow.
        module(m, BodyModuleDesign.Kind.FOREBODY, "cabin",
                "lengthM", 3.4, "deadriseDeg", 22, "material", EngineMaterial.ALUMINIUM_2024, "skinM", 0.0016, "build", BodyStructure.Build.SEMI_MONOCOQUE, "stringerShare", 0.3, "frameSpacingM", 0.4, "frameAreaM2", 0.0001, "stiffenerSpacingM", 0.1,
                "seats", 4, "seatsAbreast", 2, "seatPitchM", 1.0,
                "doors", 1, "doorWidthM", 0.9, "doorHeightM", 1.1,
                "windowShare", 0.25, "wing", BodyModuleDesign.WingMount.HIGH,
                "floorKgM2", 8);
        // It gives a height but no width, so widthM again comes from the defaults seeded by the
        // previous module.
        module(m, BodyModuleDesign.Kind.AFTERBODY, "afterbody",
                "lengthM", 2.2, "heightM", 1.6, "bottomM", 0.25, "deadriseDeg", 20, "stepM", 0.07, "material", EngineMaterial.ALUMINIUM_2024, "skinM", 0.0012, "build", BodyStructure.Build.SEMI_MONOCOQUE, "stringerShare", 0.3, "frameSpacingM", 0.4, "frameAreaM2", 0.00008, "stiffenerSpacingM", 0.1);
        // This is the only sample that sets section; the lengths sum to 1.8 + 3.4 + 2.2 + 2.6 =
        // 10.0.
        module(m, BodyModuleDesign.Kind.TAIL_CONE, "tail cone",
                "lengthM", 2.6, "section", BodyModuleDesign.Section.ROUNDED, "widthM", 0.35, "heightM", 0.5, "bottomM", 1.3, "fullness", 1.3, "skinM", 0.0008);
        // PLANING is set here on an AIRCRAFT purpose, while seaplaneFloat sets it on a BOAT
        // purpose.
        return new BodyDesign("flying boat hull",
                settings(BodySettingsDesign.Purpose.AIRCRAFT,
                        "noseBluntness", 0.08, "hydro", BodyPart.Hydro.PLANING,
                        "designSpeedMps", 25.0), m);
    }
}
