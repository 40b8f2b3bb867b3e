/*
 * Builds a fixed set of sample chassis designs: a ladder pickup, a heavy truck, a 6x4 tractor, a
 * gooseneck low-loader, a backbone and a tube frame. Each public factory first builds one
 * ChassisSettingsDesign holding the frame-wide material, rail section and sizes. It then wraps
 * that in a ChassisDesign together with an immutable List.of station list. The stations come from
 * two package-private helpers: station, for stations that carry their own section, and bay, for
 * space-frame bays with a fixed round tube. No state is shared, so the factories can be called in
 * any order and each call builds fresh objects.
 */
package dev.mcmod.hdfv.part.chassis;

import dev.mcmod.hdfv.part.engine.EngineMaterial;

import java.util.List;
import java.util.Locale;

public final class SampleChassis {
    /**
     * No instances are made; every member is static.
     */
    private SampleChassis() {}

    /**
     * Names the station by its kind's enum name lowercased with Locale.ROOT, so BODY_MOUNT becomes
     * body_mount whatever the default locale. The last three constructor arguments fill the slots
     * that bay uses for bay height, top width and open top, so every plain station carries 0.5,
     * 0.9 and a closed top. Names repeat when a design has two stations of one kind, such as the
     * two axle stations in ladderPickup, so a name alone does not identify a station.
     */
    static ChassisStationDesign station(ChassisStationDesign.Kind kind,
                                         double x,
                                         double heightOffset,
                                         ChassisSettingsDesign.RailSection section,
                                         double height,
                                         double width,
                                         double thickness,
                                         ChassisStationDesign.Brace brace) {
        return new ChassisStationDesign(kind.name().toLowerCase(java.util.Locale.ROOT),
                kind, x, heightOffset, section, height, width, thickness, brace,
                0.5, 0.9, false);
    }

    /**
     * Uses the same naming as station but fixes the member to a ROUND_TUBE of 0.038 by 0.038 with
     * a 0.0016 wall. That is the tube size tubeFrame passes as its frame-wide rail section. Only
     * the kind, position, height offset, brace and bay shape vary per call.
     */
    static ChassisStationDesign bay(ChassisStationDesign.Kind kind,
                                     double x,
                                     double heightOffset,
                                     double bayHeight,
                                     double topWidth,
                                     boolean openTop,
                                     ChassisStationDesign.Brace brace) {
        return new ChassisStationDesign(kind.name().toLowerCase(java.util.Locale.ROOT),
                kind, x, heightOffset, ChassisSettingsDesign.RailSection.ROUND_TUBE,
                0.038, 0.038, 0.0016, brace, bayHeight, topWidth, openTop);
    }

    /** Pickup LADDER FRAME: welded BOX-section main rails with RECT_TUBE
     *  crossmembers, front and rear axles and an engine mount. */
    public static ChassisDesign ladderPickup() {
        // Every station below uses RECT_TUBE through this local; the BOX section appears only in
        // the frame-wide settings.
        ChassisSettingsDesign.RailSection box = ChassisSettingsDesign.RailSection.RECT_TUBE;
        // The first number after the material, 4.8, bounds the station positions in every sample;
        // here x runs from 0.05 to 4.75. This is the only sample that passes non-zero values, 0.12
        // and 1.75, in the two slots after rail thickness; the others pass 0.0 there.
        ChassisSettingsDesign f = new ChassisSettingsDesign("pickup ladder frame",
                ChassisSettingsDesign.Kind.LADDER, EngineMaterial.STEEL_1045,
                4.8, 0.9, 1.0, ChassisSettingsDesign.RailSection.BOX, 0.16, 0.07, 0.004,
                0.12, 1.75, ChassisSettingsDesign.Joint.WELDED,
                0.038, 0.0016, 2200.0, "");
        // Stations are listed in ascending x in every sample. Here the engine mount at 3.75 sits
        // between the crossmember at 3.00 and the axle at 4.25, and the two axle stations drop
        // below the rails with offsets of -0.12 and -0.08.
        return new ChassisDesign("pickup ladder frame", f, List.of(
                station(ChassisStationDesign.Kind.CROSSMEMBER, 0.05, 0, box, 0.10, 0.05, 0.003, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.AXLE, 1.20, -0.12, box, 0.12, 0.06, 0.004, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.BODY_MOUNT, 2.00, 0.00, box, 0.10, 0.05, 0.003, ChassisStationDesign.Brace.X),
                station(ChassisStationDesign.Kind.CROSSMEMBER, 3.00, 0, box, 0.10, 0.05, 0.003, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.ENGINE_MOUNT, 3.75, 0.05, box, 0.10, 0.06, 0.004, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.AXLE, 4.25, -0.08, box, 0.12, 0.06, 0.004, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.CROSSMEMBER, 4.75, 0, box, 0.10, 0.05, 0.003, ChassisStationDesign.Brace.NONE)));
    }

    /** Heavy truck LADDER FRAME: riveted CHANNEL side rails, RECT_TUBE
     *  crossmembers, three axle stations and an engine mount. */
    public static ChassisDesign ladderTruck() {
        ChassisSettingsDesign.RailSection channel = ChassisSettingsDesign.RailSection.CHANNEL;
        ChassisSettingsDesign.RailSection tube = ChassisSettingsDesign.RailSection.RECT_TUBE;
        // Rails use CHANNEL with the RIVETED joint, and the same CHANNEL section is reused below
        // for the axle stations at a -0.15 offset.
        ChassisSettingsDesign f = new ChassisSettingsDesign("truck ladder frame",
                ChassisSettingsDesign.Kind.LADDER, EngineMaterial.STEEL_1045,
                7.5, 0.86, 0.86, channel, 0.30, 0.09, 0.008,
                0.0, 0.0, ChassisSettingsDesign.Joint.RIVETED,
                0.038, 0.0016, 12000.0, "");
        // The crossmember at 1.68 is a CHANNEL station at the same -0.15 offset as its neighbours
        // and sits near the axles' midpoint, (1.00 + 2.35) / 2 = 1.675. The other crossmembers and
        // mounts switch back to RECT_TUBE at zero or small offsets.
        return new ChassisDesign("truck ladder frame", f, List.of(
                station(ChassisStationDesign.Kind.CROSSMEMBER, 0.10, 0, tube, 0.20, 0.10, 0.006, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.AXLE, 1.00, -0.15, channel, 0.22, 0.08, 0.008, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.CROSSMEMBER, 1.68, -0.15, channel, 0.22, 0.08, 0.008, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.AXLE, 2.35, -0.15, channel, 0.22, 0.08, 0.008, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.BODY_MOUNT, 3.40, 0, tube, 0.20, 0.10, 0.006, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.CROSSMEMBER, 4.00, 0, tube, 0.20, 0.10, 0.006, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.CROSSMEMBER, 4.60, 0, tube, 0.20, 0.10, 0.006, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.ENGINE_MOUNT, 5.80, 0.05, tube, 0.20, 0.10, 0.006, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.AXLE, 6.40, -0.12, channel, 0.22, 0.08, 0.008, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.CROSSMEMBER, 7.40, 0, tube, 0.20, 0.10, 0.006, ChassisStationDesign.Brace.NONE)));
    }

    /** 6x4 tractor: riveted CHANNEL rails, three axle stations, a fifth-wheel
     *  station between the two rearmost axles and an engine mount. */
    public static ChassisDesign tractor6x4() {
        ChassisSettingsDesign.RailSection channel = ChassisSettingsDesign.RailSection.CHANNEL;
        ChassisSettingsDesign.RailSection tube = ChassisSettingsDesign.RailSection.RECT_TUBE;
        // Same rail sizes and RIVETED joint as ladderTruck, but with a shorter frame of 5.9 and
        // STEEL_4340 in place of STEEL_1045.
        ChassisSettingsDesign f = new ChassisSettingsDesign("6x4 tractor frame",
                ChassisSettingsDesign.Kind.LADDER, EngineMaterial.STEEL_4340,
                5.9, 0.86, 0.86, channel, 0.30, 0.09, 0.008,
                0.0, 0.0, ChassisSettingsDesign.Joint.RIVETED,
                0.038, 0.0016, 26000.0, "");
        // The fifth wheel at 1.875 lies between the axles at 0.90 and 2.25, 0.375 short of the
        // axle at 2.25 rather than at their midpoint of 1.575. The engine mount's -0.20 offset is
        // the only negative engine-mount offset among the samples.
        return new ChassisDesign("6x4 tractor frame", f, List.of(
                station(ChassisStationDesign.Kind.CROSSMEMBER, 0.10, 0, tube, 0.20, 0.10, 0.006, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.AXLE, 0.90, -0.15, channel, 0.22, 0.08, 0.008, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.FIFTH_WHEEL, 1.875, 0.03, tube, 0.25, 0.12, 0.008, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.AXLE, 2.25, -0.15, channel, 0.22, 0.08, 0.008, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.CROSSMEMBER, 3.20, 0, tube, 0.20, 0.10, 0.006, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.CROSSMEMBER, 4.00, 0, tube, 0.20, 0.10, 0.006, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.ENGINE_MOUNT, 4.60, -0.20, tube, 0.20, 0.10, 0.006, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.AXLE, 5.175, -0.12, channel, 0.22, 0.08, 0.008, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.CROSSMEMBER, 5.80, 0, tube, 0.20, 0.10, 0.006, ChassisStationDesign.Brace.NONE)));
    }

    /** 3-axle gooseneck LOW-LOADER: welded I_BEAM rails, three axles at the
     *  rear, X-braced crossmembers, landing legs and a kingpin at the front. */
    public static ChassisDesign lowLoader3() {
        ChassisSettingsDesign.RailSection beam = ChassisSettingsDesign.RailSection.I_BEAM;
        ChassisSettingsDesign.RailSection tube = ChassisSettingsDesign.RailSection.RECT_TUBE;
        // This is the only sample that calls the longer settings constructor, adding the trailing
        // 0.6 and 10.0 after the empty string. Its frame is the longest, at 13.5, with I_BEAM
        // rails of 0.45 by 0.20.
        ChassisSettingsDesign f = new ChassisSettingsDesign("gooseneck low-loader frame",
                ChassisSettingsDesign.Kind.LADDER, EngineMaterial.STEEL_4340,
                13.5, 0.9, 0.9, beam, 0.45, 0.20, 0.012,
                0.0, 0.0, ChassisSettingsDesign.Joint.WELDED,
                0.038, 0.0016, 30000.0, "", 0.6, 10.0);
        // x grows toward the kingpin end. Three axle stations sit 1.30 apart at 0.90, 2.20 and
        // 3.50. Crossmembers then follow every 1.50 from 5.00 to 9.50, with X bracing on alternate
        // ones. The landing legs at 11.20 and the kingpin at 12.70 come last, before a closing
        // crossmember at 13.40.
        return new ChassisDesign("gooseneck low-loader frame", f, List.of(
                station(ChassisStationDesign.Kind.CROSSMEMBER, 0.10, 0, tube, 0.20, 0.10, 0.006, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.AXLE, 0.90, -0.15, tube, 0.22, 0.10, 0.008, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.AXLE, 2.20, -0.15, tube, 0.22, 0.10, 0.008, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.AXLE, 3.50, -0.15, tube, 0.22, 0.10, 0.008, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.CROSSMEMBER, 5.00, 0, tube, 0.20, 0.10, 0.006, ChassisStationDesign.Brace.X),
                station(ChassisStationDesign.Kind.CROSSMEMBER, 6.50, 0, tube, 0.20, 0.10, 0.006, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.CROSSMEMBER, 8.00, 0, tube, 0.20, 0.10, 0.006, ChassisStationDesign.Brace.X),
                station(ChassisStationDesign.Kind.CROSSMEMBER, 9.50, 0, tube, 0.20, 0.10, 0.006, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.LANDING_LEGS, 11.20, -0.10, tube, 0.15, 0.08, 0.005, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.KINGPIN, 12.70, -0.08, tube, 0.25, 0.15, 0.010, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.CROSSMEMBER, 13.40, 0, tube, 0.20, 0.10, 0.006, ChassisStationDesign.Brace.NONE)));
    }

    /** Sports car BACKBONE: a single welded RECT_TUBE spine with two axle
     *  stations, a body mount and an engine mount. */
    public static ChassisDesign backbone() {
        ChassisSettingsDesign.RailSection box = ChassisSettingsDesign.RailSection.RECT_TUBE;
        // BACKBONE kind with a single spine section of 0.20 by 0.16 and a 0.003 wall. The station
        // list has no crossmember: only two axles 2.20 apart, a body mount, and an engine mount
        // 0.35 before the axle at 2.75.
        ChassisSettingsDesign f = new ChassisSettingsDesign("sports backbone",
                ChassisSettingsDesign.Kind.BACKBONE, EngineMaterial.STEEL_1045,
                3.8, 1.1, 1.1, box, 0.20, 0.16, 0.003,
                0.0, 0.0, ChassisSettingsDesign.Joint.WELDED,
                0.038, 0.0016, 1100.0, "");
        return new ChassisDesign("sports backbone", f, List.of(
                station(ChassisStationDesign.Kind.AXLE, 0.55, -0.05, box, 0.10, 0.06, 0.003, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.BODY_MOUNT, 1.50, 0, box, 0.08, 0.05, 0.002, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.ENGINE_MOUNT, 2.40, 0.05, box, 0.10, 0.06, 0.003, ChassisStationDesign.Brace.NONE),
                station(ChassisStationDesign.Kind.AXLE, 2.75, -0.05, box, 0.10, 0.06, 0.003, ChassisStationDesign.Brace.NONE)));
    }

    /** Racing TUBE FRAME: a round-tube space frame built from bays, mostly
     *  X-braced, with an open-top single-braced bay at the body mount. */
    public static ChassisDesign tubeFrame() {
        // The frame-wide ROUND_TUBE of 0.038 by 0.038 with a 0.0016 wall matches the fixed tube in
        // bay, so the rails and the bay members share one size.
        ChassisSettingsDesign f = new ChassisSettingsDesign("racer tube frame",
                ChassisSettingsDesign.Kind.SPACE_FRAME, EngineMaterial.STEEL_4340,
                4.0, 1.0, 1.0, ChassisSettingsDesign.RailSection.ROUND_TUBE,
                0.038, 0.038, 0.0016, 0.0, 0.0, ChassisSettingsDesign.Joint.WELDED,
                0.038, 0.0016, 900.0, "");
        // Bay height rises from 0.45 at the first axle to 0.90 at the open-top body-mount bay,
        // which is the only SINGLE-braced one. It then falls back to 0.45 at the last crossmember,
        // the only unbraced bay.
        return new ChassisDesign("racer tube frame", f, List.of(
                bay(ChassisStationDesign.Kind.AXLE, 0.30, -0.05, 0.45, 0.80, false, ChassisStationDesign.Brace.X),
                bay(ChassisStationDesign.Kind.ENGINE_MOUNT, 0.90, 0.05, 0.60, 0.90, false, ChassisStationDesign.Brace.X),
                bay(ChassisStationDesign.Kind.BODY_MOUNT, 1.70, 0, 0.90, 1.00, true, ChassisStationDesign.Brace.SINGLE),
                bay(ChassisStationDesign.Kind.CROSSMEMBER, 2.60, 0, 0.85, 0.90, false, ChassisStationDesign.Brace.X),
                bay(ChassisStationDesign.Kind.AXLE, 3.60, -0.05, 0.50, 0.70, false, ChassisStationDesign.Brace.X),
                bay(ChassisStationDesign.Kind.CROSSMEMBER, 3.95, 0, 0.45, 0.60, false, ChassisStationDesign.Brace.NONE)));
    }

}
