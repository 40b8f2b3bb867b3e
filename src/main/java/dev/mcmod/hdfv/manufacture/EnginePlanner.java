/*
 * Builds manufacturing plans: each family method takes one engine design and returns a fresh list
 * of Workpiece entries, built as fluent Shop.piece chains of casting, forging, cutting, drilling,
 * welding and finishing steps, finished with build(). Piece sizes and cut figures come from the
 * design's dimensions. Masses come from the design's mass figures, often split into fixed
 * fractions that add back to the whole. The turbine-type families share helpers that append
 * rotors, ducts, afterburners and accessories to the caller's list in call order. Every material
 * goes through alloy(), and tolerance grades for running fits come from fit().
 */
package dev.mcmod.hdfv.manufacture;

import dev.mcmod.aerocore.api.engine.Ramjet;
import dev.mcmod.aerocore.api.engine.SupersonicInlet;
import dev.mcmod.aerocore.api.manufacture.Tolerance;
import dev.mcmod.hdfv.part.engine.AfterburnerDesign;
import dev.mcmod.hdfv.part.engine.CamshaftDesign;
import dev.mcmod.hdfv.part.engine.ConnectingRodDesign;
import dev.mcmod.hdfv.part.engine.CoolingDesign;
import dev.mcmod.hdfv.part.engine.CrankshaftDesign;
import dev.mcmod.hdfv.part.engine.CylinderHeadDesign;
import dev.mcmod.hdfv.part.engine.EngineBlockDesign;
import dev.mcmod.hdfv.part.engine.EngineMaterial;
import dev.mcmod.hdfv.part.engine.FuelSystemDesign;
import dev.mcmod.hdfv.part.engine.GrainDesign;
import dev.mcmod.hdfv.part.engine.JetEngineDesign;
import dev.mcmod.hdfv.part.engine.PistonDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.PulseTubeDesign;
import dev.mcmod.hdfv.part.engine.PulseValveDesign;
import dev.mcmod.hdfv.part.engine.PulsejetDesign;
import dev.mcmod.hdfv.part.engine.RamjetDesign;
import dev.mcmod.hdfv.part.engine.RocketCasingDesign;
import dev.mcmod.hdfv.part.engine.RocketNozzleDesign;
import dev.mcmod.hdfv.part.engine.ScramCombustorDesign;
import dev.mcmod.hdfv.part.engine.ScramInletDesign;
import dev.mcmod.hdfv.part.engine.ScramjetDesign;
import dev.mcmod.hdfv.part.engine.ShaftTurbineDesign;
import dev.mcmod.hdfv.part.engine.SolidRocketDesign;
import dev.mcmod.hdfv.part.engine.SupersonicInletDesign;
import dev.mcmod.hdfv.part.engine.TurboRamjetDesign;
import dev.mcmod.hdfv.part.engine.TurbochargerDesign;
import dev.mcmod.hdfv.part.engine.TurbofanDesign;
import dev.mcmod.hdfv.part.engine.ValveDesign;

import java.util.ArrayList;
import java.util.List;

/**
 * Process plans for the propulsion designs. Each method returns the piece list for one
 * design family: shapes follow the engine geometry and the cut volumes come from the
 * design's own dimensions and masses.
 */
final class EnginePlanner {

    /**
     * Holds only static planning methods, so the constructor is private and never called.
     */
    private EnginePlanner() {}

    // ---- shared process-planning judgments -------------------------------------------------

    /** Tolerance grade for a fit of the given size and radial clearance. */
    static int fit(double sizeM, double radialClearanceM) {
        // The negated test sends zero, negative and NaN clearances to the press-fit grade, because
        // NaN > 0 is false. For example, fit(0.08, 0) and fit(0.08, -1e-5) both return 6 without
        // calling Tolerance.
        if (!(radialClearanceM > 0)) return 6; // press fit
        // The clearance is halved before grading, and the result is held between grades 4 and 12,
        // so very tight or very loose fits cannot leave that band.
        return Math.clamp(Tolerance.grade(sizeM, radialClearanceM / 2), 4, 12);
    }

    /**
     * Every alloy choice in the planner goes through this mapping, so the composite, forgeable and
     * castable tests below all judge the same Alloy for a given design material.
     */
    static Alloy alloy(EngineMaterial m) {
        return Alloy.of(m);
    }

    // ---- piston engine family --------------------------------------------------------------

    static List<Workpiece> piston(PistonEngineDesign e) {
        // The block, head and bore figures read here feed most of the piston-engine pieces, so the
        // block's length and deck height set the size of the block, head, crank and camshaft.
        EngineBlockDesign block = e.block();
        CylinderHeadDesign head = e.head();
        int n = block.cylinders();
        int banks = block.banks();
        double bore = e.bore();
        double len = block.length();
        double deck = block.deckHeightM();

        List<Workpiece> out = new ArrayList<>();
        Alloy blockAlloy = alloy(block.material());
        // The bore-to-piston diameter difference is passed as the clearance, so fit halves it once
        // more. The same grade is reused for the piston skirt turn, so bore and skirt are held to
        // matching grades.
        int boreGrade = fit(bore, bore - e.piston().diameterM());
        // Block: cast rough, plane the decks, bore the cylinders to grade and grind them,
        // then bore the main bearings.
        out.add(Shop.piece("block", 1, blockAlloy, Form.CASTING, block.massKg())
                .modulus(block.wallThicknessM() / 2)
                .size(len, banks > 1 ? 2.2 * deck : 1.6 * bore + 0.1, 1.5 * deck)
                .cut(Process.PLANE, 0.4, 2 * banks * len * 1.5 * bore, len, 9).on(3)
                .cut(Process.BORE, 0.45, Math.PI * bore * deck * n, bore, Math.min(boreGrade + 1, 8))
                        .on(1)
                .cut(Process.GRIND, 0.05, Math.PI * bore * deck * n, bore, boreGrade)
                        .on(1).as(Feature.BORE)
                .cut(Process.BORE, 0.1, Math.PI * e.crank().mainDiameterM()
                        * e.crank().mainWidthM() * block.mainBearings(),
                        e.crank().mainDiameterM(), 7).on(4)
                .drill(5 * n + 2 * block.mainBearings(), 0.011, 0.7 * deck, 12).on(63)
                .tap(4 * n + 2, 0.010, 0.025, 8)
                .deburr(2.0 * len * 1.5 * deck)
                .build());

        // Head: cast, face the deck, open the valve ports, drill and tap the plug holes.
        int valvesPerCylinder = head.intakeValves() + head.exhaustValves();
        // The head width scales with the bank count, so a two-bank block gets one piece twice as
        // wide rather than one head per bank.
        out.add(Shop.piece("head", 1, alloy(head.material()), Form.CASTING, head.massFor(block))
                .modulus(0.004)
                .size(len, 2.4 * bore * banks, 0.15 + bore)
                .cut(Process.MILL, 0.6, 2 * banks * len * 1.5 * bore, len, 8).on(3)
                .cut(Process.BORE, 0.4, n * valvesPerCylinder
                        * Math.PI * e.valves().intakeHeadM() * 0.01, e.valves().intakeHeadM(), 7)
                        .on(2)
                .drill(n * (e.plugsPerCylinder() + 4), 0.012, 0.05, 12).on(55)
                .tap(n * (e.plugsPerCylinder() + 4), 0.012, 0.02, 8)
                .deburr(2.0 * len * 2.4 * bore * banks)
                .build());

        // Piston: forging/casting turned to size, rings grooved, pin bore and skirt to grade.
        PistonDesign p = e.piston();
        Alloy pistonAlloy = alloy(p.material());
        // A piston is forged only when its alloy is forgeable and not castable. An alloy that
        // allows both is cast.
        Form pistonForm = pistonAlloy.forgeable && !pistonAlloy.castable ? Form.FORGING : Form.CASTING;
        // Pin diameter against the rod's small-end bore. This grade is shared by the piston
        // pin-bore grind and the rod small-end grind, so both sides of the pin joint finish to the
        // same grade.
        int smallEnd = fit(p.pinDiameterM(), e.rod().smallEndBoreM() - p.pinDiameterM());
        out.add(Shop.piece("piston", n, pistonAlloy, pistonForm, p.massKg())
                .modulus(0.003)
                .turned(p.compressionHeightM() + p.skirtLengthM(), p.diameterM())
                .cut(Process.TURN, 0.6, Math.PI * p.diameterM() * p.skirtLengthM(),
                        p.diameterM(), boreGrade)
                .cut(Process.TURN, 0.2, Math.PI * p.diameterM() * 0.003 * Math.max(p.rings(), 1),
                        p.diameterM(), 9)
                .cut(Process.BORE, 0.15, Math.PI * p.pinDiameterM() * 0.8 * p.diameterM(),
                        p.pinDiameterM(), 8).on(48)
                .cut(Process.GRIND, 0.05, Math.PI * p.pinDiameterM() * 0.8 * p.diameterM(),
                        p.pinDiameterM(), smallEnd).on(48).as(Feature.BORE)
                .build());

        // Rod: forged; little end bored for the pin, big end for the crank.
        ConnectingRodDesign r = e.rod();
        // Rod big end against the crank pin. This grade is reused for the crank's pin grind and
        // lap, keeping both sides of that bearing matched.
        int bigEnd = fit(r.bigEndBoreM(), r.bigEndBoreM() - e.crank().pinDiameterM());
        out.add(Shop.piece("rod", n, alloy(r.material()), Form.FORGING, r.massKg())
                .size(r.lengthM() + r.bigEndBoreM(), 1.8 * r.bigEndBoreM(), r.bigEndWidthM())
                .cut(Process.MILL, 0.5, 2.0 * r.bigEndWidthM() * (r.bigEndBoreM() + r.smallEndBoreM()) * 2.0,
                        r.lengthM(), 9).on(3)
                .cut(Process.BORE, 0.3, Math.PI * r.bigEndBoreM() * r.bigEndWidthM(),
                        r.bigEndBoreM(), 8)
                .cut(Process.GRIND, 0.05, Math.PI * r.bigEndBoreM() * r.bigEndWidthM(),
                        r.bigEndBoreM(), bigEnd).as(Feature.BORE)
                .cut(Process.BORE, 0.1, Math.PI * r.smallEndBoreM() * r.bigEndWidthM(),
                        r.smallEndBoreM(), 8)
                .cut(Process.GRIND, 0.05, Math.PI * r.smallEndBoreM() * r.bigEndWidthM(),
                        r.smallEndBoreM(), smallEnd).as(Feature.BORE)
                .drill(2, 0.009, r.bigEndBoreM() * 0.6, 11).on(48)
                .tap(2, 0.009, 0.02, 8)
                .build());

        // Crankshaft: turned from forging, journal and pin grinding, oil holes, lapping.
        CrankshaftDesign c = e.crank();
        // A vee layout shares each crank pin between two rods, so pins are halved by integer
        // division: 8 cylinders in a vee give 4 pins, and 5 give 2. Any other layout gives one pin
        // per cylinder.
        int pins = n / (block.layout() == EngineBlockDesign.Layout.VEE ? 2 : 1);
        // Total journal surface: the main journals over all main bearings plus the pin journals.
        // One figure drives the turn, the grind and the lap, so all three scale together.
        double journals = Math.PI * (c.mainDiameterM() * c.mainWidthM() * block.mainBearings()
                + c.pinDiameterM() * c.pinWidthM() * pins);
        out.add(Shop.piece("crank", 1, alloy(c.material()), Form.FORGING, c.massFor(block))
                .turned(len + 0.15, c.strokeM() + 1.6 * c.mainDiameterM())
                .cut(Process.TURN, 0.9, journals, c.mainDiameterM(), 8)
                .cut(Process.GRIND, 0.1, journals, c.pinDiameterM(), bigEnd)
                .drill(block.mainBearings() + pins, 0.006, c.mainDiameterM(), 11)
                .lap(journals, c.pinDiameterM(), bigEnd)
                .build());

        // Valves: heads forged, stems turned; unit counts everywhere are per engine.
        ValveDesign v = e.valves();
        // The stem grade assumes a fixed 40 µm clearance against the stem diameter. The exhaust
        // valve below computes its own grade the same way from its own stem.
        int stem = fit(v.intakeStemM(), 40e-6);
        // One intake valve per intake port on every cylinder, so 4 cylinders with 2 intake valves
        // each give 8 pieces.
        out.add(Shop.piece("intake_valve", n * head.intakeValves(),
                alloy(v.intakeMaterial()), Form.FORGING, v.intakeValveMassKg())
                .turned(v.lengthM(), v.intakeHeadM())
                .cut(Process.TURN, 0.8, Math.PI * v.intakeStemM() * v.lengthM(),
                        v.intakeStemM(), 8)
                .cut(Process.GRIND, 0.2, Math.PI * v.intakeStemM() * v.lengthM(),
                        v.intakeStemM(), stem)
                .build());
        out.add(Shop.piece("exhaust_valve", n * head.exhaustValves(),
                alloy(v.exhaustMaterial()), Form.FORGING, v.exhaustValveMassKg())
                .turned(v.lengthM(), v.exhaustHeadM())
                .cut(Process.TURN, 0.8, Math.PI * v.exhaustStemM() * v.lengthM(),
                        v.exhaustStemM(), 8)
                .cut(Process.GRIND, 0.2, Math.PI * v.exhaustStemM() * v.lengthM(),
                        v.exhaustStemM(), fit(v.exhaustStemM(), 40e-6))
                .build());

        // Camshaft(s): lobes and journals.
        CamshaftDesign cam = e.camshaft();
        // OHV gives one camshaft per engine whatever the bank count. DOHC gives two per bank, and
        // any other layout gives one per bank. A two-bank DOHC engine therefore gets 4 camshafts.
        boolean dohc = head.layout() == CylinderHeadDesign.Layout.DOHC;
        int camshafts = head.layout() == CylinderHeadDesign.Layout.OHV ? 1 : banks * (dohc ? 2 : 1);
        // DOHC shafts each serve only intake or only exhaust valves, so the larger of the two
        // per-cylinder counts sizes the cam mass. Other layouts size it from all valves per
        // cylinder.
        double camKg = cam.massFor(block,
                dohc ? Math.max(head.intakeValves(), head.exhaustValves()) : valvesPerCylinder);
        Alloy camAlloy = alloy(cam.material());
        // Only castable iron alloys are cast; every other camshaft alloy is forged.
        out.add(Shop.piece("camshaft", camshafts, camAlloy,
                camAlloy.castable && camAlloy.family == Alloy.Family.IRON ? Form.CASTING : Form.FORGING,
                camKg)
                .turned(len + 0.1, 0.05)
                .cut(Process.MILL, 0.7, n * valvesPerCylinder * 0.03 * 0.015 * 2 / camshafts, 0.04, 9)
                .cut(Process.TURN, 0.2, Math.PI * 0.03 * 0.02 * cam.bearingsPerShaft(), 0.03, 8)
                .cut(Process.GRIND, 0.1, Math.PI * 0.03 * 0.02 * cam.bearingsPerShaft(),
                        0.03, fit(0.03, 50e-6))
                .lap(Math.PI * 0.03 * 0.02 * cam.bearingsPerShaft()
                        + n * valvesPerCylinder * 0.03 * 0.015 * 2 / camshafts, 0.03, fit(0.03, 50e-6))
                .build());

        // Ignition electrodes / glow plugs.
        out.add(Shop.piece(e.diesel() ? "glow_plug" : "spark_plug", n * e.plugsPerCylinder(),
                Alloy.STEEL, Form.BAR, e.sparkPlug().massKg())
                .cut(Process.TURN, 1.0, Math.PI * e.sparkPlug().threadDiameterM() * 0.02,
                        e.sparkPlug().threadDiameterM(), 8)
                .thread(e.sparkPlug().threadDiameterM(), 0.019, 7)
                .build());

        // Fuel injectors.
        if (e.fuelSystem().delivery() != FuelSystemDesign.Delivery.CARBURETTOR
                && e.fuelSystem().injectorsPerCylinder() > 0) {
            // Injectors are planned only for injected delivery with at least one injector per
            // cylinder. A carburettor, or a count of zero, adds no injector piece.
            out.add(Shop.piece("injector", n * e.fuelSystem().injectorsPerCylinder(),
                    Alloy.STAINLESS_STEEL, Form.BAR, e.injector().massKg())
                    .cut(Process.TURN, 1.0, 0.0015707963267948969, 0.01, 7)
                    .drill(4, 2e-4, 1.0e-3, 5, true).as(Feature.ORIFICE)
                    .build());
        }

        // Valve train, fuel system, ignition, lubrication, cooling, intake, exhaust, turbo.
        out.add(Shop.piece("valvetrain", 1, Alloy.STEEL, Form.FORGING, e.valvetrain().massFor(n * valvesPerCylinder))
                .cut(Process.MILL, 0.8, n * valvesPerCylinder * 5e-4, 0.02, 9)
                .cut(Process.GRIND, 0.2, n * valvesPerCylinder * 3e-4, 0.02, 7)
                .build());
        // A carburettor is planned as a cast aluminium body with machining. Injection plumbing is
        // planned as welded steel sheet.
        boolean carb = e.fuelSystem().delivery() == FuelSystemDesign.Delivery.CARBURETTOR;
        out.add(carb
                ? Shop.piece("fuel_system", 1, Alloy.ALUMINIUM_CAST, Form.CASTING, e.fuelSystem().massKg())
                        .cut(Process.MILL, 0.7, 0.01, 0.05, 9)
                        .drill(8, 0.001, 0.02, 8)
                        .build()
                : Shop.piece("fuel_system", 1, Alloy.STEEL, Form.SHEET, e.fuelSystem().massKg())
                        .drill(4, 0.006, 0.003, 11)
                        .weld(0.6)
                        .build());
        out.add(Shop.piece("ignition", 1, Alloy.COPPER, Form.WIRE, e.ignition().massKg()).build());
        // The lubrication mass is split 0.4 to the pump and 0.6 to the pan, so the two pieces add
        // up to the design figure.
        double oil = e.lubrication().massKg();
        out.add(Shop.piece("oil_pump", 1, Alloy.GREY_IRON, Form.CASTING, 0.4 * oil)
                .cut(Process.MILL, 0.6, 0.01, 0.06, 8)
                .cut(Process.BORE, 0.4, 0.004, 0.04, 7)
                .drill(4, 0.008, 0.02, 12).tap(4, 0.008, 0.015, 8)
                .build());
        out.add(Shop.piece("oil_pan", 1, Alloy.STEEL, Form.SHEET, 0.6 * oil)
                .weld(1.2 * (len + 0.3))
                .build());
        double cool = e.cooling().massKg();
        // Air cooling gives a single shroud carrying the whole cooling mass. Any other kind splits
        // it 0.7 to the radiator and 0.3 to the water pump.
        if (e.cooling().kind() == CoolingDesign.Kind.AIR) {
            out.add(Shop.piece("cooling_shroud", 1, Alloy.ALUMINIUM_2024, Form.SHEET, cool)
                    .weld(1.5)
                    .build());
        } else {
            // The radiator area is floored at 0.01 m² before the square root, so the weld figure
            // never falls below 4 × 0.1 = 0.4, even for a zero or negative area.
            out.add(Shop.piece("radiator", 1, Alloy.ALUMINIUM_2024, Form.SHEET, 0.7 * cool)
                    .weld(4.0 * Math.sqrt(Math.max(e.cooling().radiatorAreaM2(), 0.01)))
                    .build());
            out.add(Shop.piece("water_pump", 1, Alloy.ALUMINIUM_CAST, Form.CASTING, 0.3 * cool)
                    .cut(Process.MILL, 0.6, 0.006, 0.08, 8)
                    .cut(Process.BORE, 0.4, 0.002, 0.016, 7)
                    .drill(4, 0.008, 0.015, 12).tap(4, 0.008, 0.012, 8)
                    .build());
        }
        // The intake mass depends on cylinder count, and the hole count 2n + 2 gives two
        // fastenings per cylinder plus two extra; for 6 cylinders that is 14 drilled and tapped
        // holes.
        out.add(Shop.piece("intake", 1, Alloy.ALUMINIUM_CAST, Form.CASTING, e.intake().massFor(n))
                .modulus(0.003)
                .cut(Process.MILL, 1.0, 2 * n * 0.06 * 0.05, 0.06, 9)
                .drill(2 * n + 2, 0.008, 0.015, 12)
                .tap(2 * n + 2, 0.008, 0.012, 8)
                .build());
        out.add(Shop.piece("exhaust", 1, Alloy.GREY_IRON, Form.CASTING, e.exhaust().massKg())
                .modulus(0.004)
                .cut(Process.MILL, 1.0, n * 0.05 * 0.05, 0.05, 9)
                .drill(2 * n + 2, 0.009, 0.015, 12)
                .tap(2 * n + 2, 0.009, 0.012, 8)
                .build());
        // Turbo pieces go onto the same list after all the base-engine pieces, and only when a
        // turbocharger is fitted.
        if (e.turbo().fitted()) turbo(out, e.turbo());
        // The list holds every piece at per-engine unit counts.
        return out;
    }

    /** Turbocharger pieces, with masses summing to the design's figure. */
    static void turbo(List<Workpiece> out, TurbochargerDesign t) {
        // The compressor tip diameter sizes every wheel, shaft and housing figure below.
        double tip = t.compressorTipM();
        // Rough weight shares: housings the bulk, then intercooler, wheels, shaft.
        double core = 7.0 * Math.pow(tip / 0.05, 2); // core share basis, scales with tip area
        // The intercooler basis is proportional to effectiveness, so an effectiveness of zero
        // gives a zero share and no intercooler piece.
        double cooler = 6.0 * t.intercoolerEffectiveness() / 0.7;
        // The scale factor makes core + cooler equal the design mass. For example, with tip 0.05 m
        // and effectiveness 0.7, the bases are 7 and 6; a 26 kg unit gives scale 2, so core
        // becomes 14 kg and the cooler 12 kg.
        double scale = t.massKg() / (core + cooler); // calibrate the whole unit to the figure
        core *= scale;
        cooler *= scale;
        // Frontal disc area of the compressor tip. Blade, housing and polish figures below are
        // multiples of it.
        double wheel = Math.PI / 4 * tip * tip;
        // The core fractions 0.15, 0.08, 0.05, 0.5 and 0.22 add to 1, so the five core pieces
        // carry exactly the scaled core mass.
        out.add(Shop.piece("turbine_wheel", 1, Alloy.INCONEL_713C, Form.CASTING, 0.15 * core)
                .modulus(0.002)
                .cut(Process.GRIND, 1.0, 2 * wheel, 0.9 * tip, 6, true)
                .as(Feature.AEROFOIL)
                .build());
        out.add(Shop.piece("compressor_wheel", 1, Alloy.ALUMINIUM_PISTON, Form.FORGING, 0.08 * core)
                .cut(Process.MILL, 0.9, 3 * wheel, tip, 7, true)
                .as(Feature.AEROFOIL)
                .cut(Process.TURN, 0.1, wheel, tip, 7)
                .polish(3 * wheel, tip)
                .build());
        // The shaft diameter is taken as 0.2 of the tip. It is turned along 1.5 tip lengths but
        // ground only along 0.6, giving the bearing seats a finer grade.
        out.add(Shop.piece("turbo_shaft", 1, Alloy.ALLOY_STEEL, Form.BAR, 0.05 * core)
                .cut(Process.TURN, 0.8, Math.PI * 0.2 * tip * 1.5 * tip, 0.2 * tip, 7)
                .cut(Process.GRIND, 0.2, Math.PI * 0.2 * tip * 0.6 * tip, 0.2 * tip, 5)
                .build());
        out.add(Shop.piece("turbine_housing", 1, Alloy.DUCTILE_IRON, Form.CASTING, 0.5 * core)
                .modulus(0.004)
                .cut(Process.BORE, 0.7, Math.PI * tip * 0.5 * tip, tip, 8)
                .cut(Process.MILL, 0.3, 4 * wheel, 2 * tip, 9)
                .drill(8, 0.008, 0.015, 12).tap(8, 0.008, 0.012, 8)
                .build());
        out.add(Shop.piece("compressor_housing", 1, Alloy.ALUMINIUM_CAST, Form.CASTING, 0.22 * core)
                .modulus(0.003)
                .cut(Process.BORE, 0.7, Math.PI * tip * 0.5 * tip, tip, 8)
                .cut(Process.MILL, 0.3, 4 * wheel, 2 * tip, 9)
                .drill(6, 0.006, 0.012, 12).tap(6, 0.006, 0.010, 8)
                .build());
        // A zero cooler share skips the piece, leaving the core pieces to carry the whole design
        // mass.
        if (cooler > 0) {
            out.add(Shop.piece("intercooler", 1, Alloy.ALUMINIUM_2024, Form.SHEET, cooler)
                    .weld(4.0 * Math.sqrt(cooler / 6.0))
                    .build());
        }
    }

    // ---- shared rotating-machinery pieces --------------------------------------------------

    /** A compressor or turbine rotor: discs and blades, one of each per stage, plus the casing. */
    static void rotor(List<Workpiece> out, String key, EngineMaterial m, double kg,
                      double tipDiameterM, int stages, boolean castBlades) {
        // The blade alloy is the design material itself; only the disc and the casing may be
        // switched to another alloy below.
        Alloy a = alloy(m);
        // A non-forgeable blade alloy still gets a forged disc, using INCONEL_718 instead.
        Alloy disc = a.forgeable ? a : Alloy.INCONEL_718;
        double area = Math.PI / 4 * tipDiameterM * tipDiameterM;
        // A stage count of zero or less is treated as one stage, which also keeps the per-stage
        // mass division finite. Discs take 0.45 of the rotor mass, blades 0.3 and the casing 0.25,
        // adding up to the whole figure.
        out.add(Shop.piece(key + "_disc", Math.max(stages, 1), disc, Form.FORGING,
                        0.45 * kg / Math.max(stages, 1))
                .turned(Math.max(0.02, 0.06 * tipDiameterM), tipDiameterM)
                .cut(Process.TURN, 0.8, 2 * area, tipDiameterM, 7)
                .cut(Process.BORE, 0.2, Math.PI * 0.2 * tipDiameterM * 0.05, 0.2 * tipDiameterM, 6)
                .drill(12, 0.008, 0.03, 9)
                .firTree(40, 2 * tipDiameterM * 0.01 * tipDiameterM
                        * (Math.max(0.02, 0.06 * tipDiameterM)),
                        4 * tipDiameterM * (Math.max(0.02, 0.06 * tipDiameterM)),
                        Math.max(0.02, 0.06 * tipDiameterM), 0.05 * tipDiameterM, 7)
                .build());
        Shop.Piece blades = Shop.piece(key + "_blades", Math.max(stages, 1), a,
                        castBlades ? Form.CASTING : Form.FORGING,
                        0.3 * kg / Math.max(stages, 1));
        // Cast blades get a thin-section modulus, an aerofoil grind and cooling holes. Forged
        // blades get milled, ground and polished aerofoils with no cooling holes.
        if (castBlades) {
            blades.modulus(0.001)
                    .cut(Process.GRIND, 1.0, 2 * area, 0.05 * tipDiameterM, 6, true)
                            .as(Feature.AEROFOIL)
                    .coolingHoles(20, 5e-4, 0.01, 8);
        } else {
            blades.cut(Process.MILL, 0.9, 2 * area, 0.05 * tipDiameterM, 7, true)
                        .as(Feature.AEROFOIL)
                    .cut(Process.GRIND, 0.1, area, 0.05 * tipDiameterM, 6, true)
                        .as(Feature.AEROFOIL)
                    .polish(2 * area, 0.05 * tipDiameterM);
        }
        // The blades builder is completed here so both branches share a single add.
        out.add(blades.build());
        // Casing ring (seam-welded rolled sheet) around the stages.
        out.add(Shop.piece(key + "_casing", 1, a.castable ? a : Alloy.STAINLESS_STEEL, Form.SHEET,
                        0.25 * kg)
                .turned(Math.max(0.05, 0.08 * Math.max(stages, 1)), 1.05 * tipDiameterM)
                .weld(2 * Math.PI * tipDiameterM * 2)
                .cut(Process.BORE, 1.0, Math.PI * tipDiameterM * 0.1 * Math.max(stages, 1),
                        tipDiameterM, 7)
                .build());
    }

    /** A thin-walled gas-path duct: turned shell, seam weld, optional cooling holes. */
    static Workpiece duct(String key, EngineMaterial m, double kg, double diameterM,
                          boolean coolingHoles) {
        // Ducts use the design alloy, except that composites are replaced by ALUMINIUM_2024, so
        // every duct is planned as metal sheet.
        Alloy a = alloy(m);
        // The diameter is floored at 0.05 m for size and weld. A 0.03 m duct is planned as 0.05 m
        // across and 0.075 m long, with a 3π × 0.05 ≈ 0.47 seam.
        Shop.Piece p = Shop.piece(key, 1,
                        a.family == Alloy.Family.COMPOSITE ? Alloy.ALUMINIUM_2024 : a,
                        Form.SHEET, kg)
                .turned(1.5 * Math.max(diameterM, 0.05), Math.max(diameterM, 0.05))
                .weld(3 * Math.PI * Math.max(diameterM, 0.05));
        // The cooling-hole drilling is added only on request; callers pass true only for
        // combustors and afterburners.
        if (coolingHoles) p.drill(400, 8e-4, 1.5e-3, 7, true).as(Feature.COOLING_HOLE);
        return p.build();
    }

    /** Small parts shared by every machine: accessory drives, nozzles of the fuel system. */
    static void accessories(List<Workpiece> out, double kg) {
        // Accessory mass is split 0.8 to the cast accessory housing and 0.2 to the fuel nozzles,
        // adding up to the given figure.
        out.add(Shop.piece("accessories", 1, Alloy.ALUMINIUM_CAST, Form.CASTING, 0.8 * kg)
                .cut(Process.MILL, 0.6, 0.05, 0.1, 8)
                .cut(Process.BORE, 0.4, 0.01, 0.03, 7)
                .drill(24, 0.008, 0.02, 11)
                .tap(24, 0.008, 0.015, 8)
                .build());
        out.add(Shop.piece("fuel_nozzles", 1, Alloy.STAINLESS_STEEL, Form.BAR, 0.2 * kg)
                .cut(Process.TURN, 1.0, 10e-3, 0.01, 7)
                .drill(12, 5e-4, 2e-3, 5, true).as(Feature.ORIFICE)
                .build());
    }

    // ---- the turbo family ------------------------------------------------------------------

    static List<Workpiece> jet(JetEngineDesign e) {
        List<Workpiece> out = new ArrayList<>();
        // The nozzle throat area sizes both the nozzle mass and, through afterburner, the reheat
        // section.
        double a8 = e.sizing().nozzleThroatM2();
        double d = e.compressor().tipDiameterM();
        // The inlet duct takes the compressor tip diameter, so its size follows the compressor
        // rather than any inlet dimension.
        out.add(duct("inlet", e.inlet().material(), e.inlet().massKg(), d, false));
        rotor(out, "compressor", e.compressor().material(), e.compressor().massKg(), d,
                e.compressor().stages(), false);
        out.add(duct("combustor", e.combustor().material(), e.combustor().massKg(),
                e.combustor().casingDiameterM(), true));
        // Turbine blades are planned as castings exactly when the turbine alloy is not forgeable.
        // Compressor blades are always forged.
        rotor(out, "turbine", e.turbine().material(), e.turbine().massKg(),
                e.turbine().tipDiameterM(), e.turbine().stages(),
                !alloy(e.turbine().material()).forgeable);
        // Diameter from area, d = √(4A/π): a throat of 0.0314 m² gives about 0.2 m.
        out.add(duct("nozzle", e.nozzle().material(), e.nozzle().massFor(a8),
                Math.sqrt(4 * a8 / Math.PI), false));
        afterburner(out, e.afterburner(), a8);
        // The control mass is computed from compressor airflow and then split by accessories.
        accessories(out, e.control().massFor(e.compressor().airflowKgPerS()));
        return out;
    }

    static void afterburner(List<Workpiece> out, AfterburnerDesign a, double throatAreaM2) {
        // An unfitted afterburner adds nothing, so callers may pass any design without checking.
        if (!a.fitted()) return;
        double kg = a.massFor(throatAreaM2);
        // The reheat duct is 1.4 times the nozzle-throat diameter.
        double d = 1.4 * Math.sqrt(4 * throatAreaM2 / Math.PI);
        // The duct takes 0.8 of the afterburner mass, and the 16 petals share the remaining 0.2,
        // so the pieces add up to the design figure.
        out.add(duct("afterburner", a.material(), 0.8 * kg, d, true));
        Alloy al = alloy(a.material());
        // Composite petals are planned in INCONEL_718 plate; any other alloy is used as is.
        out.add(Shop.piece("nozzle_petals", 16,
                        al.family == Alloy.Family.COMPOSITE ? Alloy.INCONEL_718 : al, Form.PLATE,
                        0.2 * kg / 16)
                .size(0.4 * d, 0.2 * d, 0.01)
                .cut(Process.MILL, 1.0, 0.8 * d * 0.2 * d, 0.4 * d, 8)
                .drill(2, 0.008, 0.01, 9)
                .build());
    }

    static Workpiece sheet(String key, EngineMaterial m, double kg, double sizeM, double seamM) {
        Alloy a = alloy(m);
        // Composite material becomes one laminate piece of fixed 4 mm thickness with no size or
        // weld. Metals get a square sheet of the given size, 0.2 of it deep, with the given seam
        // length.
        if (a.family == Alloy.Family.COMPOSITE) {
            return Shop.piece(key, 1, a, Form.LAMINATE, kg).thickness(0.004).build();
        }
        return Shop.piece(key, 1, a, Form.SHEET, kg)
                .size(sizeM, sizeM, 0.2 * sizeM)
                .weld(seamM)
                .build();
    }

    static List<Workpiece> ramjet(RamjetDesign e) {
        List<Workpiece> out = new ArrayList<>();
        Ramjet.Sizing s = e.model();
        SupersonicInletDesign in = e.inlet();
        double d = in.captureDiameterM();
        double inletKg = in.massKg();
        Alloy inAlloy = alloy(in.material());
        // A pitot inlet is a single duct carrying the whole inlet mass. Cone and ramp inlets split
        // it 0.4 to the compression surface and 0.6 to the cowl.
        if (in.kind() == SupersonicInlet.Kind.PITOT) {
            out.add(duct("inlet", in.material(), inletKg, d, false));
        } else {
            boolean cone = in.kind() == SupersonicInlet.Kind.CONE;
            // A composite compression surface is planned in ALUMINIUM_2024; other alloys are kept.
            Alloy spike = inAlloy.family == Alloy.Family.COMPOSITE ? Alloy.ALUMINIUM_2024 : inAlloy;
            Shop.Piece p = Shop.piece(cone ? "inlet_spike" : "inlet_ramps", 1, spike,
                    cone ? Form.FORGING : Form.PLATE, 0.4 * inletKg);
            // A cone is a forged spike, turned over 0.6 of the inlet length at half the capture
            // diameter. Any other non-pitot kind is milled ramp plate of full capture width.
            if (cone) {
                p.turned(0.6 * in.lengthM(), 0.5 * d)
                        .cut(Process.TURN, 1.0, Math.PI / 4 * d * 0.6 * in.lengthM(), 0.5 * d, 8);
            } else {
                p.size(0.6 * in.lengthM(), d, 0.02)
                        .cut(Process.MILL, 1.0, 2 * d * 0.6 * in.lengthM(), in.lengthM(), 8, true);
            }
            // Both spike and ramp get the same eight mounting holes before the piece is built.
            out.add(p.drill(8, 0.008, 0.02, 10).build());
            // Subsonic diffuser cowl leading the air into the combustor.
            out.add(duct("inlet_cowl", in.material(), 0.6 * inletKg, d, false));
        }
        double combustorKg = e.combustor().massFor(in.captureAreaM2());
        // The combustor diameter comes from the capture area scaled by the area ratio: a ratio of
        // 1.5 and a capture area of 0.05 m² give √(4 × 0.075/π) ≈ 0.31 m.
        double dc = Math.sqrt(4 * e.combustor().areaRatio() * in.captureAreaM2() / Math.PI);
        // Dividing by 1.1 leaves 1/11 of the combustor mass for flameholders: an 11 kg combustor
        // gives 10 kg of shell and 1 kg of flameholders.
        double shells = combustorKg / 1.1; // the rest is flameholder furniture
        out.add(duct("combustor", e.combustor().material(), shells, dc, true));
        // Flameholders go through sheet, so a composite combustor material gives a laminate piece
        // here while the shell duct is switched to aluminium.
        out.add(sheet("flameholders", e.combustor().material(), combustorKg - shells, dc,
                3 * Math.PI * dc));
        // The ramjet nozzle throat comes from the ramjet sizing model rather than from the nozzle
        // design.
        double a8 = s.throatAreaM2();
        out.add(duct("nozzle", e.nozzle().material(), e.nozzle().massFor(a8),
                Math.sqrt(4 * a8 / Math.PI), false));
        accessories(out, e.control().massFor(s.point().airflowKgPerS()));
        return out;
    }

    // ---- scramjet --------------------------------------------------------------------------

    static List<Workpiece> scramjet(ScramjetDesign e) {
        List<Workpiece> out = new ArrayList<>();
        ScramInletDesign in = e.inlet();
        double w = in.widthM();
        double inletKg = in.massKg();
        Alloy a = alloy(in.material());
        // Composite ramp material is replaced by INCONEL_718 plate; any other alloy is kept.
        Alloy plate = a.family == Alloy.Family.COMPOSITE ? Alloy.INCONEL_718 : a;
        out.add(Shop.piece("inlet_ramps", 1, plate, Form.PLATE, inletKg)
                .size(in.lengthM(), w, 0.03)
                .cut(Process.MILL, 1.0, 2 * w * in.lengthM(), in.lengthM(), 8, true)
                .drill(12, 0.006, 0.01, 10)
                .build());
        ScramCombustorDesign c = e.combustor();
        double kg = c.massFor(in.throatAreaM2());
        // Each panel width is the square root of throat area times area ratio, treating the duct
        // as square. The width is floored at 0.05 m only in the panel size.
        double side = Math.sqrt(in.throatAreaM2() * c.areaRatio());
        Alloy ca = alloy(c.material());
        Alloy wall = ca.family == Alloy.Family.COMPOSITE ? Alloy.INCONEL_718 : ca;
        // Four side walls: milled plate when fuel-cooled, profiled sheet otherwise.
        Shop.Piece p = Shop.piece("combustor_panels", 4, wall,
                        c.fuelCooled() ? Form.PLATE : Form.SHEET, kg / 4)
                .size(2.0 * c.lengthM(), Math.max(side, 0.05), 0.01);
        // Fuel-cooled panels are plate with milled passages; uncooled panels are profiled sheet.
        // Exactly one of these two branches runs.
        if (c.fuelCooled()) {
            p.cut(Process.MILL, 1.0, 2 * c.lengthM() * side, 2 * c.lengthM(), 8, true);
        }
        if (!c.fuelCooled()) p.profile();
        // Every panel gets 40 fuel orifices and a seam weld of four combustor lengths, whichever
        // form was chosen.
        out.add(p.drill(40, 0.001, 0.005, 8, true).as(Feature.ORIFICE).weld(4 * c.lengthM())
                .build());
        // The airflow figure for the control mass scales linearly with capture area.
        double air = 37.996 * in.captureAreaM2();
        accessories(out, e.control().massFor(air));
        return out;
    }

    // ---- pulsejet --------------------------------------------------------------------------

    static List<Workpiece> pulsejet(PulsejetDesign e) {
        List<Workpiece> out = new ArrayList<>();
        PulseTubeDesign t = e.tube();
        // The tube is planned as one piece spanning chamber, taper and tail, at the chamber
        // diameter throughout.
        double length = t.chamberLengthM() + t.taperLengthM() + t.tailLengthM();
        Alloy ta = alloy(t.material());
        // A composite tube material is replaced by stainless steel sheet.
        out.add(Shop.piece("tube", 1,
                        ta.family == Alloy.Family.COMPOSITE ? Alloy.STAINLESS_STEEL : ta,
                        Form.SHEET, t.massKg())
                .turned(length, t.chamberDiameterM())
                .weld(length + 3 * Math.PI * t.chamberDiameterM())
                .build());
        PulseValveDesign v = e.valve();
        // The valve mass follows the chamber diameter and is shared out between the pieces of
        // whichever branch runs.
        double valveKg = v.massFor(t.chamberDiameterM());
        // A valveless design puts the whole valve mass into one welded intake pipe; there is no
        // grid and no reeds.
        if (v.valveless()) {
            out.add(Shop.piece("intake_pipe", 1, Alloy.STEEL, Form.SHEET, valveKg)
                    .turned(v.intakeLengthM(), v.intakeDiameterM())
                    .weld(v.intakeLengthM() + Math.PI * v.intakeDiameterM())
                    .build());
        } else {
            // Valve grid first, then the reeds it carries.
            double reeds = Double.isNaN(v.massGivenKg())
                    ? v.valveAreaM2() * v.reedThicknessM() * v.reedMaterial().densityKgPerM3()
                    : 0.1 * valveKg;
            double gridD = t.chamberDiameterM();
            // The grid takes what the reeds leave of the valve mass, so grid and reeds add up to
            // it.
            out.add(Shop.piece("valve_grid", 1, Alloy.STEEL, Form.PLATE, valveKg - reeds)
                    .size(gridD, gridD, 0.02)
                    .cut(Process.MILL, 1.0, Math.PI / 2 * gridD * gridD, gridD, 9)
                    .drill(24, 0.006, 0.01, 10)
                    .build());
            // Reeds are counted as valve area over one reed's face (length × 0.015 m wide),
            // rounded, with at least one. Area 0.003 m² and length 0.04 m give 0.003 / 0.0006 = 5
            // reeds. The 1e-5 floor keeps the division finite for a zero length.
            int count = Math.max(1, (int) Math.round(
                    v.valveAreaM2() / Math.max(v.reedLengthM() * 0.015, 1e-5)));
            // Each reed carries an equal share of the reed mass.
            out.add(Shop.piece("reeds", count, alloy(v.reedMaterial()), Form.SHEET, reeds / count)
                    .size(v.reedLengthM(), 0.015, v.reedThicknessM()).profile()
                    .cut(Process.GRIND, 1.0, 2 * v.reedLengthM() * 0.015, v.reedLengthM(), 7)
                    .build());
        }
        // The pulsejet control mass takes no airflow argument.
        accessories(out, e.control().massFor());
        return out;
    }

    // ---- solid rocket ---------------------------------------------------------------------

    static List<Workpiece> solidRocket(SolidRocketDesign e) {
        List<Workpiece> out = new ArrayList<>();
        GrainDesign g = e.grain();
        double length = e.grainLengthM();
        double d = e.diameter();
        RocketCasingDesign cs = e.casing();
        Alloy ca = alloy(cs.material());
        // Casing mass is sized from the grain's outer diameter and length, while the metal casing
        // is turned to the motor diameter.
        double casingKg = cs.massFor(g.outerDiameterM(), length);
        // A composite casing is a laminate at the design wall thickness. A metal casing is turned,
        // threaded, welded and drilled for 12 fasteners through the wall.
        if (ca.family == Alloy.Family.COMPOSITE) {
            out.add(Shop.piece("casing", 1, ca, Form.LAMINATE, casingKg)
                    .thickness(cs.wallThicknessM())
                    .build());
        } else {
            out.add(Shop.piece("casing", 1, ca, Form.SHEET, casingKg)
                    .turned(length, d)
                    .cut(Process.TURN, 1.0, Math.PI * d * 0.04, d, 8)
                    .thread(d, 0.04, 8)
                    .weld(2 * Math.PI * d + length)
                    .drill(12, 0.005, cs.wallThicknessM(), 10)
                    .build());
        }
        RocketNozzleDesign n = e.nozzle();
        Alloy na = alloy(n.material());
        // The expansion ratio is an area ratio, so the exit diameter is the throat times its
        // square root: a 0.05 m throat at ratio 16 gives 0.2 m.
        double de = n.throatDiameterM() * Math.sqrt(n.expansionRatio());
        if (na.family == Alloy.Family.COMPOSITE) {
            out.add(Shop.piece("rocket_nozzle", 1, na, Form.LAMINATE, n.massKg())
                    .thickness(Math.max(0.003, n.throatDiameterM() / 5)).build());
        } else {
            // A metal nozzle is turned from bar over twice its exit diameter, then its throat is
            // ground finer.
            out.add(Shop.piece("rocket_nozzle", 1, na, Form.BAR, n.massKg())
                    .turned(2 * de, de)
                    .cut(Process.TURN, 0.9, Math.PI * de * 2 * de, de, 8)
                    .cut(Process.GRIND, 0.1, Math.PI * n.throatDiameterM() * n.throatDiameterM(),
                            n.throatDiameterM(), 7)
                    .build());
        }
        // The igniter-mount mass is derived from the propellant mass through the booster design.
        out.add(Shop.piece("igniter_mounts", 1, Alloy.STEEL, Form.BAR, e.booster().massFor(g.propellantKg()))
                .turned(0.1, 0.3 * d).cut(Process.TURN, 1.0, 10e-3, 0.3 * d, 9)
                .drill(6, 0.006, 0.01, 11)
                .tap(6, 0.006, 0.01, 8)
                .build());
        return out;
    }

    // ---- turboramjet -------------------------------------------------------------------------

    static List<Workpiece> turboRamjet(TurboRamjetDesign e) {
        List<Workpiece> out = new ArrayList<>();
        // The nozzle throat comes from the core sizing, and the same value feeds the afterburner.
        double a8 = e.sizing().core().nozzleThroatM2();
        double d = e.compressor().tipDiameterM();
        // Unlike the plain jet, the inlet duct follows the inlet's capture diameter.
        out.add(duct("inlet", e.inlet().material(), e.inlet().massKg(),
                e.inlet().captureDiameterM(), false));
        rotor(out, "compressor", e.compressor().material(), e.compressor().massKg(), d,
                e.compressor().stages(), false);
        out.add(duct("combustor", e.combustor().material(), e.combustor().massKg(),
                e.combustor().casingDiameterM(), true));
        // As in the other gas-turbine families, turbine blades are cast exactly when the alloy is
        // not forgeable.
        rotor(out, "turbine", e.turbine().material(), e.turbine().massKg(),
                e.turbine().tipDiameterM(), e.turbine().stages(),
                !alloy(e.turbine().material()).forgeable);
        out.add(duct("nozzle", e.nozzle().material(), e.nozzle().massFor(a8),
                Math.sqrt(4 * a8 / Math.PI), false));
        afterburner(out, e.afterburner(), a8);
        // Bypass ducts are one piece at a tenth of the compressor tip diameter, with mass sized
        // from that diameter and the core length.
        out.add(duct("bypass_ducts", e.bypass().material(), e.bypass().massFor(d, e.coreLengthM()),
                0.1 * d, false));
        accessories(out, e.control().massFor(e.compressor().airflowKgPerS()));
        return out;
    }

    // ---- turbofan ----------------------------------------------------------------------------

    static List<Workpiece> turbofan(TurbofanDesign e) {
        List<Workpiece> out = new ArrayList<>();
        double a8 = e.sizing().nozzleThroatM2();
        // Nozzle diameter from throat area. The mixer duct is planned at 1.4 times this diameter.
        double d8 = Math.sqrt(4 * a8 / Math.PI);
        out.add(duct("inlet", e.inlet().material(), e.inlet().massKg(),
                e.fan().tipDiameterM(), false));
        // The fan rotor counts its fan stage plus any booster stages, so a fan with 3 boosters is
        // planned as 4 stages.
        rotor(out, "fan", e.fan().material(), e.fan().massKg(), e.fan().tipDiameterM(),
                1 + e.fan().boosterStages(), false);
        rotor(out, "compressor", e.compressor().material(), e.compressor().massKg(),
                e.compressor().tipDiameterM(), e.compressor().stages(), false);
        out.add(duct("combustor", e.combustor().material(), e.combustor().massKg(),
                e.combustor().casingDiameterM(), true));
        // Both turbines choose cast or forged blades from their own alloy's forgeability.
        rotor(out, "hp_turbine", e.hpTurbine().material(), e.hpTurbine().massKg(),
                e.hpTurbine().tipDiameterM(), e.hpTurbine().stages(),
                !alloy(e.hpTurbine().material()).forgeable);
        rotor(out, "lp_turbine", e.lpTurbine().material(), e.lpTurbine().massKg(),
                e.lpTurbine().tipDiameterM(), e.lpTurbine().stages(),
                !alloy(e.lpTurbine().material()).forgeable);
        out.add(duct("mixer", e.mixer().material(), e.mixer().massFor(1.4 * d8), 1.4 * d8, false));
        out.add(duct("nozzle", e.nozzle().material(), e.nozzle().massFor(a8), d8, false));
        afterburner(out, e.afterburner(), a8);
        // Turbofan accessory mass is taken directly from the design rather than from an
        // airflow-based control model.
        accessories(out, e.accessoriesMassKg());
        return out;
    }

    // ---- shaft turbine -----------------------------------------------------------------------

    static List<Workpiece> shaftTurbine(ShaftTurbineDesign e) {
        List<Workpiece> out = new ArrayList<>();
        // The exhaust area sizes the exhaust duct's mass and diameter at the end of the list.
        double a8 = e.sizing().exhaustAreaM2();
        double d = e.compressor().tipDiameterM();
        out.add(duct("inlet", e.inlet().material(), e.inlet().massKg(), d, false));
        rotor(out, "compressor", e.compressor().material(), e.compressor().massKg(), d,
                e.compressor().stages(), false);
        out.add(duct("combustor", e.combustor().material(), e.combustor().massKg(),
                e.combustor().casingDiameterM(), true));
        rotor(out, "turbine", e.turbine().material(), e.turbine().massKg(),
                e.turbine().tipDiameterM(), e.turbine().stages(),
                !alloy(e.turbine().material()).forgeable);
        // Power-turbine blades are always forged, whatever the alloy, unlike the gas-generator
        // turbine above.
        rotor(out, "power_turbine", e.powerTurbine().material(), e.powerTurbine().massKg(),
                e.powerTurbine().tipDiameterM(), e.powerTurbine().stages(), false);
        // Reduction gearbox: one gear shaft plus its case.
        double gb = e.gearbox().massKg();
        out.add(Shop.piece("reduction_gears", 1, alloy(e.gearbox().material()), Form.FORGING,
                        0.5 * gb)
                .cut(Process.TURN, 0.4, 0.05, 0.1, 7)
                .spline(2e-6, 0.004, 0.03, 7, true)
                .cut(Process.MILL, 0.5, 0.08, 0.10, 6).as(Feature.GEAR_TEETH)
                .chamfer(0.08, 0.10)
                .cut(Process.GRIND, 0.1, 0.05, 0.1, 6)
                        .as(Feature.GEAR_TEETH)
                .build());
        out.add(Shop.piece("gearbox_case", 1, Alloy.MAGNESIUM, Form.CASTING, 0.5 * gb)
                .cut(Process.MILL, 0.6, 0.1, 0.3, 8)
                .cut(Process.BORE, 0.4, 0.02, 0.08, 7)
                .drill(20, 0.008, 0.02, 11)
                .tap(20, 0.008, 0.015, 8)
                .build());
        // Diameter from exhaust area, d = √(4A/π), the same conversion used for the nozzles of the
        // other families.
        out.add(duct("exhaust", e.exhaust().material(), e.exhaust().massFor(a8),
                Math.sqrt(4 * a8 / Math.PI), false));
        accessories(out, e.accessoriesMassKg());
        return out;
    }
}
