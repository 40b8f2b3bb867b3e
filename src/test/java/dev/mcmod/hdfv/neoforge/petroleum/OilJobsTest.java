/*
 * Runs the petroleum chain in the shared host: a geophone reading and a drilling rig on a flowing
 * field, a pump jack on a dead field, a distillation column, and a process unit. Each machine is
 * placed as a controller, has its structure built around it and gets a creative power source on a
 * free side. Its screen settings are driven through set, which sends a value over PetroleumNetwork
 * and then ticks once. Results are read from block-entity states and views and from the player's
 * last message. Fields come from OilFields for the host's seed, so the regions used here are fixed
 * by that seed.
 */
package dev.mcmod.hdfv.neoforge.petroleum;

import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.manufacture.Alloy;
import dev.mcmod.hdfv.neoforge.fluid.HdfvFluidRegistry;
import dev.mcmod.hdfv.neoforge.fluid.JerryCanItem;
import dev.mcmod.hdfv.neoforge.material.Stock;
import dev.mcmod.hdfv.neoforge.power.HdfvPower;
import dev.mcmod.hdfv.neoforge.power.PowerBlock;
import dev.mcmod.hdfv.petroleum.OilFields;
import dev.mcmod.hdfv.structure.Structures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static dev.mcmod.hdfv.neoforge.PlayerHands.*;
import static org.junit.jupiter.api.Assertions.*;

class OilJobsTest {
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.boot();
    }

    /** The host's world (seed 42) has a shallow flowing light field in region (-2, -8), a dead heavy one in (-4, -3). */
    static OilFields.Field field(int rx, int rz) {
        // The field is computed from the level's seed and the region coordinates, so the same
        // region gives the same field each run.
        return OilFields.field(host.level.getSeed(), rx, rz);
    }

    /** A creative source put against the machine, on a free side. */
    static void power(BlockPos machine) {
        // Takes the first air neighbour in Direction.values() order; if no side is air, no power
        // is placed.
        for (var d : net.minecraft.core.Direction.values())
            if (host.level.getBlockState(machine.relative(d)).isAir()) {
                place(host, machine.relative(d), HdfvPower.block(PowerBlock.Kind.CREATIVE_POWER));
                return;
            }
    }

    /** A setting changed on the machine's screen; the server has it after the next tick. */
    static void set(BlockPos machine, String key, double value) {
        PetroleumNetwork.send(machine, key, value);
        tick(host, 1);
    }

    @Test
    void theGeophoneFindsTheFieldTheRigStopsDryAtItsTargetThenStrikesOilAndTheWellFlows() {
        OilFields.Field f = field(-2, -8);
        // The controller goes at y 0 over the field's centre.
        BlockPos ground = new BlockPos(f.centreX(), 0, f.centreZ());
        // The player comes to the field: its chunks generate, with seeps on its dense core.
        host.player.setPos(f.centreX() + 0.5, 0, f.centreZ() + 0.5);
        // One tick with the player nearby lets the field's chunks generate.
        tick(host, 1);
        BlockPos seep = null;
        // Scans an 80 x 80 square around the centre and stops at the first seep found.
        for (int x = f.centreX() - 40; x < f.centreX() + 40 && seep == null; x++)
            for (int z = f.centreZ() - 40; z < f.centreZ() + 40 && seep == null; z++) {
                // The WORLD_SURFACE height minus 1 is the topmost block in the column.
                BlockPos top = new BlockPos(x, host.level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
                if (host.level.getBlockState(top).is(HdfvPetroleum.OIL_SEEP.get())) seep = top;
            }
        assertNotNull(seep, "no seep on the field's core");
        // The seep must lie within the field's inner fraction of its radius, plus 1.5 blocks of
        // slack.
        assertTrue(Math.hypot(seep.getX() + 0.5 - f.centreX(), seep.getZ() + 0.5 - f.centreZ()) <= OilSeepFeature.INNER * f.radiusM() + 1.5);
        use(host, seep, new ItemStack(HdfvPetroleum.GEOPHONE.get()), false);
        assertTrue(said(host).startsWith("Field at "), said(host));
        // A seep placed by hand far from any field: the geophone still finds no field, so the
        // reading follows the location and not the block.
        BlockPos nowhere = new BlockPos(-1020, -1, -4092);
        place(host, nowhere, HdfvPetroleum.OIL_SEEP.get());
        use(host, nowhere, new ItemStack(HdfvPetroleum.GEOPHONE.get()), false);
        assertEquals("No petroleum field here", said(host));

        // The rig: controller on the field, power, then its screen: casing steel in, target and switch set.
        place(host, ground, HdfvPetroleum.RIG.get());
        build(host, Structures.DRILLING_RIG, ground, 2, 3);
        power(ground);
        var rig = (DrillingRigBlockEntity) host.level.getBlockEntity(ground);
        // The player stands 2.5 blocks toward negative z, close enough to use the controller.
        host.player.setPos(ground.getX() + 0.5, ground.getY(), ground.getZ() - 2.5);
        use(host, ground, ItemStack.EMPTY, false);
        assertInstanceOf(PetroleumMenu.class, host.player.containerMenu, "a bare hand opens the rig's screen");
        for (int i = 0; i < 3; i++) {
            // Steel goes into inventory slots 9 to 11; the menu indices after the rig's own slots
            // shift-click each stack into the casing.
            host.player.getInventory().setItem(9 + i, Stock.of(Alloy.STEEL, 64));
            click(host, PetroleumMenu.Kind.RIG.slots + i, ClickType.QUICK_MOVE);
        }
        for (int i = 0; i < 3; i++) assertEquals(64, rig.casing().getStackInSlot(i).getCount(), "shift-clicked into the casing");
        set(ground, "target", 50);
        // A target of 50 is refused with the range message.
        assertTrue(said(host).contains(" must be from "), said(host));
        set(ground, "target", 120);
        set(ground, "running", 1);
        // Ticks at most 6000 times until the hole is dry; the rig stops exactly at 120 because the
        // field lies deeper.
        for (int i = 0; i < 6000 && rig.state() != DrillingRigBlockEntity.State.DRY_HOLE; i++) tick(host, 1);
        assertEquals(120, rig.drilledM(), 1e-6, "a target above the field leaves a dry hole");
        set(ground, "target", 100);
        // A new target may not be shallower than the hole already drilled.
        assertEquals("The target cannot be shallower than the hole", said(host));
        set(ground, "target", 300);
        set(ground, "running", 1);
        // The rotary's position is read here; after oil is struck, the wellhead's block entity
        // stands there.
        BlockPos well = rig.rotary();
        for (int i = 0; i < 6000 && rig.state() != DrillingRigBlockEntity.State.STRUCK_OIL; i++) tick(host, 1);
        assertEquals(DrillingRigBlockEntity.State.STRUCK_OIL, rig.state(), rig.status().getString());
        // Drilling stops at the field's depth, not at the 300 target.
        assertEquals(f.depthM(), rig.drilledM(), 1e-6);
        var wellhead = (WellheadBlockEntity) host.level.getBlockEntity(well);
        // Five ticks let the wellhead start to flow.
        tick(host, 5);
        assertEquals(WellheadBlockEntity.State.FLOWING, wellhead.state());
        assertEquals("crude_oil", HdfvFluidRegistry.id(wellhead.fluid().getFluid()));
        // The flow is recorded against the field's id.
        assertTrue(OilFieldData.of(host.level).produced(f.id()) > 0);
    }

    @Test
    void aPumpJackLiftsADeadFieldOnlyWithPowerAndRefusesStrokesOutOfRange() {
        OilFields.Field f = field(-4, -3);
        BlockPos c = new BlockPos(f.centreX(), 0, f.centreZ());
        place(host, c, HdfvPetroleum.JACK.get());
        build(host, Structures.PUMP_JACK_PATTERN, c, 2, 1);
        var jack = (PumpJackBlockEntity) host.level.getBlockEntity(c);
        // After three ticks the jack has formed round its wellhead, but without power it does not
        // pump.
        tick(host, 3);
        assertNotNull(jack.wellhead(), "the jack is formed round its wellhead");
        assertEquals(WellheadBlockEntity.State.NEEDS_PUMP, jack.wellhead().state());
        assertEquals(PumpJackBlockEntity.State.NO_POWER, jack.state());
        power(c);
        tick(host, 20);
        assertEquals(PumpJackBlockEntity.State.PUMPING, jack.state());
        assertEquals("heavy_crude_oil", HdfvFluidRegistry.id(jack.wellhead().fluid().getFluid()));
        assertTrue(jack.wellhead().fluid().getAmount() > 0);
        // Its screen: strokes per minute outside 4..15 are refused, inside taken.
        host.player.setPos(c.getX() + 0.5, c.getY(), c.getZ() - 2.5);
        use(host, c, ItemStack.EMPTY, false);
        assertInstanceOf(PetroleumMenu.class, host.player.containerMenu);
        set(c, "spm", 20);
        assertTrue(said(host).contains(" must be from "), said(host));
        set(c, "spm", 15);
        assertEquals(15, jack.view().getDouble("Spm"));
    }

    @Test
    void theColumnTakesCrudePouredInAndSendsEachCutToItsOutlet() {
        BlockPos c = new BlockPos(0, 0, 0);
        place(host, c, HdfvRefinery.COLUMN.get());
        build(host, Structures.DISTILLATION_COLUMN, c, 2, 1);
        power(c);
        var column = (RefineryUnitBlockEntity) host.level.getBlockEntity(c);
        tick(host, 2);
        // Powered but empty, the column waits for feed.
        assertEquals(RefineryUnitBlockEntity.State.NO_FEED, column.state(), column.status().getString());
        // use returns the can afterwards; it is empty, so all 20 went into the column.
        ItemStack can = use(host, c, JerryCanItem.filled(HdfvFluidRegistry.fluid("crude_oil"), 20), false);
        assertTrue(JerryCanItem.content(can).isEmpty());
        tick(host, 40);
        assertTrue(column.feedKg() > 0, column.status().getString());
        var outlets = column.view().getList("Outlets", net.minecraft.nbt.Tag.TAG_COMPOUND);
        int filled = 0;
        for (int i = 0; i < outlets.size(); i++) {
            var o = outlets.getCompound(i);
            // Outlets that hold nothing are skipped; each filled outlet must carry the fluid its
            // route names.
            if (o.getInt("Litres") == 0) continue;
            filled++;
            assertEquals(o.getString("Route"), o.getString("Fluid"), "outlet " + i + " carries its own cut");
        }
        // At least three distinct cuts reached their outlets.
        assertTrue(filled >= 3, "cuts in " + filled + " outlets: " + outlets);
    }

    @Test
    void aProcessUnitRunsOnThreeLikeReactorsOnlyAndRefusesFeedItCannotUse() {
        BlockPos c = new BlockPos(0, 0, 20);
        place(host, c, HdfvRefinery.UNIT.get());
        build(host, Structures.PROCESS, c, 2, 1); // three reformer reactors
        power(c);
        var unit = (RefineryUnitBlockEntity) host.level.getBlockEntity(c);
        tick(host, 1);
        ItemStack crude = use(host, c, JerryCanItem.filled(HdfvFluidRegistry.fluid("crude_oil"), 20), false);
        // A reformer takes no crude, so the can still holds all 20.
        assertEquals(20, JerryCanItem.content(crude).getAmount(), "a reformer takes no crude");
        use(host, c, JerryCanItem.filled(HdfvFluidRegistry.fluid("naphtha"), 20), false);
        tick(host, 20);
        assertTrue(unit.feedKg() > 0, unit.status().getString());
        assertTrue(unit.outlets().stream().anyMatch(o -> "premium_gasoline".equals(HdfvFluidRegistry.id(o.fluid().getFluid()))));
        // The top of the three stacked reactors is replaced with an FCC reactor, so the three are
        // no longer alike.
        BlockPos top = c.above(3);
        host.level.removeBlock(top, false);
        place(host, top, HdfvRefinery.MEMBERS.get("fcc_reactor").get());
        host.player.setPos(c.getX() + 0.5, c.getY(), c.getZ() - 2.5);
        use(host, c, ItemStack.EMPTY, true); // the right-click checks the structure again
        tick(host, 1);
        // The re-click and one tick leave the unit in the BAD_REACTOR state.
        assertEquals(RefineryUnitBlockEntity.State.BAD_REACTOR, unit.state());
    }
}
