/*
 * Tests TechTree staging: each output is given a tier and the place it is made, from the ways that
 * make it and the items found in the world. A need may be a set of alternatives, and of several
 * ways to one output the cheapest is kept. An output whose needs can never be met stays unstaged.
 * The tests also check the station, spindle and power needs that requirements gives manufacturing
 * operations. Metallurgy furnace batches cost energy per melt, are looked up by recipe, and are
 * flagged as arc furnace batches by their recipe prefix.
 */
package dev.mcmod.hdfv.recipe;

import dev.mcmod.hdfv.manufacture.Alloy;
import dev.mcmod.hdfv.manufacture.Form;
import dev.mcmod.hdfv.manufacture.Operation;
import dev.mcmod.hdfv.manufacture.Process;
import dev.mcmod.hdfv.manufacture.Workpiece;
import dev.mcmod.hdfv.part.component.Component;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class TechTreeTest {

    /**
     * Each need string is split on "|" into a set of alternatives, any one of which meets that
     * need.
     */
    static TechTree.Way way(String out, String where, int bump, String... needs) {
        List<Set<String>> n = new ArrayList<>();
        for (String s : needs) n.add(Set.of(s.split("\\|")));
        return new TechTree.Way(out, where, n, bump);
    }

    @Test
    void theTreeStagesSmeltingPowerAndEveryComponentFromTheWaysToMakeThem() {
        List<TechTree.Way> ways = new ArrayList<>(TechTree.fixed());
        ways.addAll(TechTree.components());
        ways.add(way("hdfv:steel_ingot", TechTree.SMELTING, 1, "minecraft:iron_ingot"));
        ways.add(way("hdfv:generator", TechTree.ASSEMBLING, 1, "hdfv:steel_ingot"));
        // as the mod does: every ingredient nothing makes is found in the world
        Set<String> made = new HashSet<>(), world = new HashSet<>(TechTree.MINED);
        ways.forEach(w -> made.add(w.output()));
        ways.forEach(w -> w.needs().forEach(n -> n.stream().filter(s -> !made.contains(s)).forEach(world::add)));
        Map<String, TechTree.Stage> stages = TechTree.stages(ways, world);

        // Steel from a world item with a bump of 1 is tier 1, and the generator needing that steel
        // with a bump of 1 is tier 2.
        assertEquals(new TechTree.Stage(1, TechTree.SMELTING), stages.get("hdfv:steel_ingot"));
        assertEquals(new TechTree.Stage(2, TechTree.ASSEMBLING), stages.get("hdfv:generator"));
        assertEquals(new TechTree.Stage(2, TechTree.OTHER), stages.get(TechTree.POWER));
        assertEquals(2, stages.get(TechTree.powered("hdfv:nc_drive")).tier());
        assertEquals(new TechTree.Stage(2, TechTree.REFINERY), stages.get("hdfv:polyethylene"));
        // Every component must be staged at a machine at tier 1 or more, so no component is free
        // from the world.
        for (Component c : Component.values()) {
            var s = stages.get("hdfv:" + c.id());
            assertNotNull(s, c.name());
            assertEquals(TechTree.MACHINE, s.where());
            assertTrue(s.tier() >= 1);
        }
        // a forging on the press needs no power; a precision spindle's grinding does
        assertEquals(1, stages.get("hdfv:forged_shaft").tier());
        assertEquals(3, stages.get("hdfv:precision_spindle").tier());
    }

    @Test
    void eachOutputKeepsItsCheapestWayAndUnreachableOnesStayUnstaged() {
        // loop1 and loop2 need only each other and nothing starts them, "nothing" is neither made
        // nor found, and "#forge:ingots" is a tag no way knows.
        var stages = TechTree.stages(List.of(
                way("c", "x", 0, "b"),
                way("b", "long", 1, "a"),
                way("b", "short", 0, "ore"),
                way("d", "x", 2, "c", "a|nothing"),
                way("loop1", "x", 0, "loop2"), way("loop2", "x", 0, "loop1"),
                way("t", "x", 0, "#forge:ingots"),
                way("u", "x", 0, "nothing")), Set.of("ore", "a"));
        // b via "long" would be tier 1 through a; via "short" from ore it is 0, so "short" is kept
        // along with its place.
        assertEquals(new TechTree.Stage(0, "short"), stages.get("b"));
        // c follows b's cheaper way, so it is tier 0.
        assertEquals(0, stages.get("c").tier());
        assertEquals(2, stages.get("d").tier());                      // any one of a set will do
        assertNull(stages.get("loop1"));
        assertNull(stages.get("u"));
        assertEquals(0, stages.get("t").tier());                      // an unknown tag is the world's
        // A world item is staged at tier 0 at the WORLD place.
        assertEquals(new TechTree.Stage(0, TechTree.WORLD), stages.get("ore"));
    }

    @Test
    void weldingNeedsPowerAssemblyIsSkippedAndFineTurningNeedsACncWithATurningSpindle() {
        var w = new Workpiece("w", 1, Alloy.STEEL, Form.BAR, 1, 1.2, List.of());
        var weld = new Operation(Process.WELD, 0, 0, 0, 0, 0, 0.1, 12, false, 60);
        // Each alternative is a list of need sets whose first set is the station.
        var ways = TechTree.requirements(weld, w);
        assertTrue(ways.contains(List.of(Set.of("hdfv:welding_station"), Set.of(TechTree.POWER))));
        // No welding alternative goes through the assembly room.
        assertTrue(ways.stream().noneMatch(r -> r.getFirst().contains("hdfv:assembly_room")));
        var fine = new Operation(Process.TURN, 1e-6, 0.001, 0, 0, 0, 0.05, 5, false, 0);
        var cnc = TechTree.requirements(fine, w);
        assertFalse(cnc.isEmpty());
        // Every alternative for this turning starts at the CNC centre and needs a turning spindle
        // and power.
        for (var r : cnc) {
            assertEquals(Set.of("hdfv:cnc_machining_centre"), r.getFirst());
            assertTrue(r.contains(Set.of("hdfv:turning_spindle")) && r.contains(Set.of(TechTree.POWER)));
        }
    }

    @Test
    void furnaceBatchesCostTheirMeltAndAreFoundByRecipe() {
        assertSame(Metallurgy.Batch.TITANIUM, Metallurgy.of("electric_furnace/titanium"));
        // An unknown recipe gives null rather than throwing.
        assertNull(Metallurgy.of("electric_furnace/unobtainium"));
        // A titanium batch costs the melt of ten ingots.
        assertEquals(10 * Metallurgy.Batch.TITANIUM_INGOT.joules, Metallurgy.Batch.TITANIUM.joules, 1e-3);
        // An Inconel 718 batch melts 90 kg through the vacuum arc.
        assertEquals(90 * Metallurgy.vacuumJPerKg(Alloy.INCONEL_718), Metallurgy.Batch.INCONEL_718.joules, 1e-3);
        // a higher melting point and latent heat take more energy through the vacuum arc
        assertTrue(Metallurgy.vacuumJPerKg(Alloy.TITANIUM) > Metallurgy.vacuumJPerKg(Alloy.INCONEL_718));
        assertTrue(Metallurgy.Batch.ALUMINIUM.joules > Metallurgy.Batch.STEEL.joules);
        for (var b : Metallurgy.Batch.values()) {
            assertTrue(b.joules > 0, b.name());
            // A batch is flagged as an arc furnace batch exactly when its recipe starts with
            // "electric_furnace/".
            assertEquals(b.arcFurnace, b.recipe.startsWith("electric_furnace/"), b.name());
        }
    }
}
