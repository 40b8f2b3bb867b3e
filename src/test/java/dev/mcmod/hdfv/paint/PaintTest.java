/*
 * Tests that a repaint or new stickers change only a vehicle's looks, and how PaintJob prices the
 * change between two blueprints: paint by area in whole cans and hours, stickers by film area and
 * piece count. The shared SEDAN and BODY are the baseline each change is made from. Repaint builds
 * the changed blueprint, and PaintJob.of(before, after) prices it. The booth test checks that
 * PaintBoothRules.check returns keyed problems in a fixed order, with an open room reported alone.
 */
package dev.mcmod.hdfv.paint;

import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.assembly.AssemblyPlan;
import dev.mcmod.hdfv.assembly.AutoWiring;
import dev.mcmod.hdfv.assembly.Rooms;
import dev.mcmod.hdfv.assembly.SampleLayouts;
import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.look.Sticker;
import dev.mcmod.hdfv.part.body.BodyDesign;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PaintTest {

    /**
     * Built once from the sample layout and compared against as the unchanged vehicle by every
     * test.
     */
    static final VehicleBlueprint SEDAN = AutoWiring.wire(SampleLayouts.sedan());
    static final PartDesign BODY = SEDAN.part("body").design();

    /**
     * Film area is width × (width × aspect), doubled when pair is set: 0.5 m at aspect 0.4 gives
     * 0.5 × 0.2 = 0.1 m², or 0.2 m² for a pair.
     */
    static Sticker decal(double widthM, double aspect, boolean pair) {
        return new Sticker("ab".repeat(32), aspect, new Sticker.OnBody(2.0, 1.0), widthM, 0, false, pair, 0);
    }

    /**
     * Reduces problems to their keys, so a test can assert which problems appear and their order
     * without their arguments.
     */
    static List<String> keys(List<PaintBoothRules.Problem> problems) {
        return problems.stream().map(PaintBoothRules.Problem::key).toList();
    }

    @Test
    void aRepaintChangesOnlyLooksAndCostsPaintByTheArea() {
        PartDesign red = Repaint.setLook(BODY, "settings", "paintColor", "#C81E1E");
        assertEquals("#C81E1E", Repaint.look(red, new Repaint.Look("settings", "paintColor")));
        VehicleBlueprint next = Repaint.withPart(SEDAN, "body", red);
        // Only a look field differs, so the new blueprint counts as a looks-only change.
        assertTrue(Repaint.looksOnly(SEDAN, next));
        PaintJob job = PaintJob.of(SEDAN, next);
        double area = PaintJob.area(BODY);
        // The tessellated skin is the body's wetted area.
        assertEquals(((BodyDesign) BODY).shape().particulars().wettedAreaM2(), area, 0.05 * area);
        assertEquals(area, job.repaintM2());
        // Any part of a can counts as a whole one, hence the ceiling.
        assertEquals((int) Math.ceil(area / PaintJob.CAN_M2), job.cans());
        // Spray time is minutes per square metre × area, divided by 60 for hours, plus a fixed
        // bake time.
        assertEquals(area * PaintJob.SPRAY_MIN_PER_M2 / 60 + PaintJob.BAKE_HOURS, job.hours(), 1e-9);
        assertEquals(0, job.films());
        // Two identical blueprints give the shared NONE job itself, not an equal copy.
        assertSame(PaintJob.NONE, PaintJob.of(SEDAN, SEDAN));
    }

    @Test
    void onlyLooksMayChangeAndStickersArePaidByThePiece() {
        var notALook = assertThrows(IllegalArgumentException.class,
                () -> Repaint.setLook(BODY, "module1", "lengthM", "1200"));
        // A module length is shape, not a look, so setLook refuses it and names page.field and the
        // part kind.
        assertEquals("module1.lengthM is not a look of a hdfv:body", notALook.getMessage());
        // Designs.set has no look check, so it can change the shape, and looksOnly then reports
        // false.
        var longer = Repaint.withPart(SEDAN, "body", Designs.set(BODY, "module1", "lengthM", "1200"));
        assertFalse(Repaint.looksOnly(SEDAN, longer));

        // A pair of 0.5 m decals at aspect 0.4: 2 x 0.5 x 0.2 m of film, and no paint.
        Sticker pair = decal(0.5, 0.4, true);
        VehicleBlueprint decaled = Repaint.withPart(SEDAN, "body", Repaint.withStickers(BODY, List.of(pair)));
        assertTrue(Repaint.looksOnly(SEDAN, decaled));
        PaintJob film = PaintJob.of(SEDAN, decaled);
        assertEquals(0.2, film.stickerM2(), 1e-12);
        // A pair counts as one film, and a sticker-only change needs no cans and no bake time.
        assertEquals(List.of(1, 0, 0.0), List.of(film.films(), film.cans(), film.bakeHours()));
        // A decal already on costs nothing; only the new one is paid.
        VehicleBlueprint more = Repaint.withPart(decaled, "body",
                Repaint.withStickers(BODY, List.of(pair, decal(1.0, 0.5, false))));
        // Only the added 1.0 m decal at aspect 0.5 is paid, 1.0 × 0.5 = 0.5 m²; the pair already
        // on costs nothing.
        assertEquals(0.5, PaintJob.of(decaled, more).stickerM2(), 1e-12);
        assertEquals(2, Repaint.count(more));
        // Only bodies and wings carry stickers.
        assertThrows(IllegalArgumentException.class,
                () -> Repaint.withStickers(SEDAN.part("front_axle").design(), List.of(pair)));
    }

    @Test
    void theBoothSaysWhyItCannotPaint() {
        // A passing booth: one exhaust, two lights, one vehicle that fits the door, no building
        // under way, and power on.
        var booth = Rooms.good().scan();
        var sedan = AssemblyPlan.of(SEDAN);
        assertEquals(List.of(), PaintBoothRules.check(
                new PaintBoothRules.Booth(booth, 1, 2, 1, sedan.widthM(), sedan.heightM(), false, true)));
        var open = new Rooms(9, 5, 6, 3, 3, false, false, false, false, true).scan();
        // Only the leak is told, at the cell the walk left the reach by.
        assertEquals(List.of(new PaintBoothRules.Problem("open",
                        List.of(open.leakX() + "", open.leakY() + "", open.leakZ() + ""))),
                PaintBoothRules.check(new PaintBoothRules.Booth(open, 0, 0, 0, 0, 0, true, false)));
        // Problems come in this order: exhaust, lights, vehicle count, building, then power.
        assertEquals(List.of("no_exhaust", "few_lights", "vehicles", "building", "no_power"),
                keys(PaintBoothRules.check(new PaintBoothRules.Booth(booth, 0, 1, 2, 9, 9, true, false))));
        assertEquals(List.of("door_small"),
                keys(PaintBoothRules.check(new PaintBoothRules.Booth(booth, 1, 2, 1, 3.5, 1.7, false, true))));
        // A room with no door reports no_door, and zero vehicles reports no_vehicle.
        var doorless = new Rooms(9, 5, 6, 0, 0, false, false, false, false, false).scan();
        assertEquals(List.of("no_door", "no_vehicle"),
                keys(PaintBoothRules.check(new PaintBoothRules.Booth(doorless, 1, 2, 0, 0, 0, false, true))));
    }
}
