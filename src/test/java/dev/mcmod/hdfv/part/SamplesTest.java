package dev.mcmod.hdfv.part;

import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.SampleBodies;
import dev.mcmod.hdfv.part.drive.SampleGearboxes;
import dev.mcmod.hdfv.part.engine.SampleEngines;
import dev.mcmod.hdfv.part.wheel.SampleWheels;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SamplesTest {

    @BeforeAll
    static void registerPartTypes() {
        HdfvParts.register();
    }

    /**
     * Only blocking issues count, so warnings do not fail a sample.
     */
    static List<String> invalid(PartDesign d) {
        return d.check().stream().filter(DesignIssue::blocking).map(DesignIssue::toString).toList();
    }

    @Test
    void everySamplePartChecksCleanReadsBackEqualAndIsListedUnderItsKind() {
        for (var s : Designs.SAMPLES) {
            PartDesign d = s.design().get();
            assertEquals(List.of(), invalid(d), s.id());
            String text = Designs.write(d);
            // The written text must fit under the length limit that Designs.read enforces.
            assertTrue(text.length() <= Designs.MAX_JSON, s.id());
            assertEquals(d, Designs.read(text), s.id());
            assertEquals(s.kind(), Designs.kindOf(d).id(), s.id());
        }
    }

    @Test
    void everySampleVehicleReadsBackEqualAndBindsOnlyInputsItsPartsRead() {
        for (var e : SampleBlueprints.all().entrySet()) {
            VehicleBlueprint b = e.getValue();
            for (var p : b.parts()) assertEquals(List.of(), invalid(p.design()), e.getKey() + "." + p.id());
            assertEquals(b, VehicleBlueprint.fromJsonText(b.toJsonText()), e.getKey());
            // Each binding in the compiled vehicle must name an input that its part declares.
            for (var p : b.compile().installed())
                for (var binding : p.bindings())
                    assertTrue(p.part().inputs().contains(binding.input()),
                            e.getKey() + "." + p.id() + " has no input " + binding.input());
        }
    }

    @Test
    void anOutOfRangeFieldIsReportedOnItsPageAndStopsTheCompile() {
        // Entered as the editor shows it: a 500 mm disc in a 16-inch wheel.
        PartDesign axle = Designs.set(SampleWheels.sedanFront(), "brake", "rotorDiameterM", "500");
        DesignIssue issue = axle.check().stream().filter(DesignIssue::blocking).findFirst().orElseThrow();
        assertEquals("brake.rotorDiameterM", issue.parameter());
        assertEquals(new Designs.Place("brake", "rotorDiameterM"), Designs.place(axle, issue));
        // The compile fails with exactly the blocking issues that check() reported.
        var thrown = assertThrows(DesignException.class, axle::compile);
        assertEquals(List.of(issue), thrown.issues());
        // A single-page design places its issue on the "design" page; a component's given mass, written as
        // massKg, is placed on its massGivenKg, but a part's own massKg stays where it is.
        PartDesign seat = Designs.set(new SeatDesign("seat", 10), "design", "massKg", "-1");
        // Here the first issue is taken without filtering for blocking; the seat's negative mass
        // must come first.
        assertEquals(new Designs.Place("design", "massKg"), Designs.place(seat, seat.check().getFirst()));
        PartDesign heavy = Designs.set(SampleWheels.sedanFront(), "brake", "massGivenKg", "-1");
        DesignIssue mass = heavy.check().stream().filter(DesignIssue::blocking).findFirst().orElseThrow();
        assertEquals(new Designs.Place("brake", "massGivenKg"), Designs.place(heavy, mass));
        // The editor's own parse refuses what is not a number at all.
        assertThrows(IllegalArgumentException.class,
                () -> Designs.set(SampleWheels.sedanFront(), "brake", "rotorDiameterM", "big"));
    }

    @Test
    void designTextThatCannotBeReadIsRefusedWithThePathOfTheFault() {
        var unknown = assertThrows(DesignException.class,
                () -> Designs.read("{\"type\":\"hdfv:warp_drive\",\"name\":\"w\",\"parameters\":{}}"));
        assertEquals("design.type", unknown.issues().getFirst().parameter());
        String motor = Designs.write(Designs.fresh("electric_motor", "m"));
        var wrongKind = assertThrows(DesignException.class,
                () -> Designs.read(motor.replaceFirst("\"maxTorqueNm\":[0-9.]+", "\"maxTorqueNm\":\"lots\"")));
        assertEquals("design.parameters.maxTorqueNm", wrongKind.issues().getFirst().parameter());
        // Text over the limit is refused with IllegalArgumentException, even when it is only
        // spaces.
        assertThrows(IllegalArgumentException.class, () -> Designs.read(" ".repeat(Designs.MAX_JSON + 1)));
    }

    @Test
    void partsThatCannotBeBuiltAreInvalidOnTheFieldAtFault() {
        var engine = SampleEngines.inlineFour();
        BodyDesign sedan = SampleBodies.sedan();
        Map<String, PartDesign> cases = new LinkedHashMap<>();
        // A piston wider than its bore cannot go in.
        cases.put("piston.diameterM", Designs.set(engine, "piston", "diameterM",
                String.valueOf(engine.bore() * 1000 + 1)));
        // Two wheels on a track narrower than a tyre overlap.
        cases.put("layout.trackM", Designs.set(SampleWheels.sedanFront(), "layout", "trackM", "100"));
        // Gears must get taller one after another.
        cases.put("gears.forwardRatios", Designs.set(SampleGearboxes.fiveSpeedManual(), "gears", "forwardRatios",
                "3.5, 3.9, 1.4, 1.0, 0.8"));
        // Liquid hydrogen in a bare tank boils away.
        cases.put("kind", Designs.set(FuelTankDesign.liquidHydrogenTank(), "design", "kind", "ordinary"));
        // Five cubic metres of luggage do not go in a sedan's boot.
        cases.put("module5.cargoM3", Designs.set(sedan, "module5", "cargoM3", "5"));
        // Nor does a body stand without a module.
        cases.put("module", new BodyDesign(sedan.name(), sedan.settings(), List.of()));
        // Each key must appear as the parameter of a blocking issue. The LinkedHashMap reports the
        // cases in the order listed.
        cases.forEach((parameter, d) -> assertTrue(d.check().stream()
                .anyMatch(i -> i.blocking() && i.parameter().equals(parameter)), parameter + ": " + d.check()));
    }
}
