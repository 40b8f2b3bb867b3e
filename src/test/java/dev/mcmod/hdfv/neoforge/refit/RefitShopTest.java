/*
 * Drives a refit shop end to end on a booted example host. Each test builds a fresh room holding a
 * controller, a welding station and a parked sedan, then sends edits through RefitNetwork, ticking
 * once so the server applies them. It then checks the controller's report tag, the player's last
 * chat key, the vehicle's blueprint and the shop's stacks. The host and the ticks-per-work-hour
 * setting are static, so every test depends on boot having run and on survival turning creative
 * mode back off.
 */
package dev.mcmod.hdfv.neoforge.refit;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.assembly.AssemblyPlan;
import dev.mcmod.hdfv.assembly.SampleLayouts;
import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.PlayerHands;
import dev.mcmod.hdfv.look.LampRules;
import dev.mcmod.hdfv.look.LampSpec;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.neoforge.HdfvRegistry;
import dev.mcmod.hdfv.neoforge.assembly.HdfvAssembly;
import dev.mcmod.hdfv.neoforge.assembly.HdfvVehicle;
import dev.mcmod.hdfv.neoforge.machine.HdfvMachines;
import dev.mcmod.hdfv.neoforge.paint.Workshop;
import dev.mcmod.hdfv.neoforge.petroleum.HdfvRefinery;
import dev.mcmod.hdfv.neoforge.petroleum.RefineryUnitBlockEntity;
import dev.mcmod.hdfv.neoforge.refit.RefitShopBlockEntity.Edit;
import dev.mcmod.hdfv.neoforge.refit.RefitShopBlockEntity.Op;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.refit.RefitJob;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RefitShopTest {
    static ExampleHost host;
    /**
     * Running count of rooms built; shop() passes 200 times it to each new Workshop, so the rooms
     * get distinct offsets of 200, 400 and so on.
     */
    static int rooms;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.boot();
        // An admin speeds work time up: twenty ticks an hour.
        config().set(20);
    }

    /**
     * Finds the setting by its dotted path in the spec's value tree; the cast is unchecked, so a
     * wrong path or type only shows up when the value is set.
     */
    @SuppressWarnings("unchecked")
    static ModConfigSpec.ConfigValue<Integer> config() {
        return (ModConfigSpec.ConfigValue<Integer>) HdfvConfig.SPEC.getValues().get("manufacturing.ticksPerWorkHour");
    }

    @AfterAll
    static void restore() {
        // Sets the work speed back to 1000 ticks an hour once every test has run, so boot's
        // speed-up stays inside this class.
        config().set(1000);
    }

    @AfterEach
    void survival() {
        // The player is shared by all tests, so creative mode turned on by one test must not carry
        // into the next.
        host.player.getAbilities().instabuild = false;
    }

    record Shop(Workshop room, HdfvVehicle vehicle, RefitShopBlockEntity be) {
        /**
         * Assertions made right after a send rely on this single tick being enough for the server
         * to apply the edit.
         */
        void send(Edit e) {
            RefitNetwork.send(room.controller, e);
            host.tick(); // the edit made on the shop's screen reaches the server
        }
    }

    /** A shop with a welding station in its floor, the sedan parked in it and the terminal open. */
    static Shop shop() {
        // Each call builds its room at a new offset, and the station at (2, 0, 2) sits in the
        // floor.
        var room = new Workshop(host, 200 * ++rooms, HdfvRefit.CONTROLLER.get().defaultBlockState());
        room.set(2, 0, 2, HdfvMachines.MACHINES.get(Station.WELDING_STATION).get());
        HdfvVehicle v = room.park(SampleLayouts.sedan());
        room.open();
        return new Shop(room, v, (RefitShopBlockEntity) host.level.getBlockEntity(room.controller));
    }

    static Edit scale(double to) {
        return new Edit(Op.SCALE, "", "", "", "", -1, to, null);
    }

    /**
     * Turns the report's Problems list into each key followed by its string args, such as
     * door_small[2.1, 1.6]; with no problems this gives "[]", which tests compare against.
     */
    static String problems(RefitShopBlockEntity be) {
        List<String> out = new ArrayList<>();
        for (Tag t : be.report().getList("Problems", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            out.add(c.getString("Key") + c.getList("Args", Tag.TAG_STRING).stream().map(Tag::getAsString).toList());
        }
        return out.toString();
    }

    static String lastMessage() {
        var m = host.player.messages();
        // Assumes at least one message exists and that the newest one is translatable; otherwise
        // getLast or the cast throws.
        return ((ComponentContents.Translatable) m.getLast().getContents()).key();
    }

    static Edit set(String part, String page, String param, String text) {
        return new Edit(Op.SET, part, page, param, text, -1, 0, null);
    }

    static void work(RefitShopBlockEntity be) {
        // Stops after at most 2000 ticks, then asserts that the job ended, so a stuck job fails
        // the test instead of hanging it; at 20 ticks an hour, that caps a job at 100 work hours.
        for (int i = 0; i < 2000 && be.working(); i++) host.tick();
        assertFalse(be.working());
    }

    @Test
    void aCreativePlayerRescalesTheSedanAndTheDrawingFollows() {
        Shop s = shop();
        host.player.getAbilities().instabuild = true;
        ItemStack drawing = new ItemStack(HdfvAssembly.VEHICLE_BLUEPRINT.get());
        drawing.set(HdfvAssembly.VEHICLE_LAYOUT.get(), SampleLayouts.sedan().toJsonText());
        host.player.getInventory().setItem(0, drawing);
        // Index 29 assumes the menu lists the shop's two slots and then the 27 main inventory
        // slots, so the shift-click hits hotbar slot 0, which holds the drawing.
        PlayerHands.click(host, 2 + 27, ClickType.QUICK_MOVE);
        assertTrue(s.be.items.getItem(RefitShopBlockEntity.VEHICLE).is(HdfvAssembly.VEHICLE_BLUEPRINT.get()));

        // Length before the edit: if it were 4.5 m, both the parked sedan and the drawing must
        // then measure 4.95 m.
        double length = AssemblyPlan.of(s.vehicle.blueprint()).lengthM();
        s.send(scale(1.1));
        assertEquals("[]", problems(s.be));
        s.send(Edit.of(Op.START));
        assertTrue(s.be.working());
        // Twenty ticks make one work hour here, so the job is still running when the room is
        // reloaded.
        for (int i = 0; i < 20; i++) host.tick();
        var be = (RefitShopBlockEntity) s.room.reload(); // the job goes on after the chunk is loaded again
        assertTrue(be.working() && be.workDone > 0);
        work(be);

        assertTrue(be.report().getString("Message").contains("hdfv.refit_shop.done"));
        assertEquals(1.1 * length, AssemblyPlan.of(s.vehicle.blueprint()).lengthM(), 1e-6);
        // Checks that the drawing in the vehicle slot was rewritten as well as the parked vehicle.
        String layout = be.items.getItem(RefitShopBlockEntity.VEHICLE).get(HdfvAssembly.VEHICLE_LAYOUT.get());
        assertEquals(1.1 * length, AssemblyPlan.of(VehicleBlueprint.fromJsonText(layout)).lengthM(), 1e-6);
    }

    @Test
    void aSurvivalPlayerIsToldWhatIsMissingWhileATuneNeedsNothing() {
        Shop s = shop();
        s.send(scale(1.1));
        s.send(Edit.of(Op.START));
        // A rescale in survival needs materials that the shop lacks, so START is refused and
        // nothing runs.
        assertEquals("hdfv.refit_shop.missing", lastMessage());
        assertTrue(s.be.report().getString("Refused").contains("hdfv.refit_shop.missing"));
        assertFalse(s.be.working());

        // RESET drops the pending rescale, so the next edit is a tune on its own.
        s.send(Edit.of(Op.RESET));
        assertEquals(1.0, s.be.scale());
        s.send(set("front_axle", "tyre", "pressurePa", "260"));
        var job = s.be.report().getCompound("Job");
        assertEquals("front_axle", job.getString("Adjusted"));
        assertEquals(RefitJob.ALIGN_HOURS, job.getDouble("Hours"), 1e-9);
        // 8 is the id of a string tag; an empty Needs list means an alignment costs nothing, so
        // survival can start it.
        assertEquals(0, job.getList("Needs", 8).size());
        s.send(Edit.of(Op.START));
        assertTrue(s.be.working());
        work(s.be);
        // The text 260 is stored as 260000 Pa, so the screen takes pressure in thousands of
        // pascals.
        assertEquals(260_000, ((AxleDesign) s.vehicle.blueprint().part("front_axle").design()).tyre().pressurePa(), 1e-6);
        s.send(Edit.of(Op.START));
        // Nothing differs from the vehicle once the job is done, so a second START is refused.
        assertEquals("hdfv.refit_shop.nothing", lastMessage());
    }

    @Test
    void theShopNamesWhatKeepsItFromARefit() {
        Shop s = shop();
        s.send(scale(1.1));
        s.send(scale(2.5)); // past what the sedan's parts allow
        assertEquals("hdfv.refit_shop.invalid", lastMessage());
        // A rejected scale leaves the last accepted one, 1.1, in place.
        assertEquals(1.1, s.be.scale());
        s.send(scale(2.0));
        var big = AssemblyPlan.of(VehicleBlueprint.fromJsonText(s.be.pendingJson()));
        // Locale.ROOT keeps a dot as the decimal mark, so the text matches the problem's
        // one-decimal args.
        String small = String.format(Locale.ROOT, "door_small[%.1f, %.1f]", big.widthM(), big.heightM());
        assertTrue(problems(s.be).contains(small), problems(s.be));
        s.send(Edit.of(Op.START));
        // The refusal names the part that blocks the refit.
        assertTrue(lastMessage().endsWith("door_small"));
    }

    @Test
    void onlyListedSettingsChangeAndAJobStopsWhenTheVehicleLeaves() {
        Shop s = shop();
        String asBuilt = s.be.pendingJson();
        // Paint is not a setting the shop may change, and the next edit's pressure is out of
        // range; both are refused and the pending JSON stays as built.
        s.send(set("body", "settings", "paintColor", "#ff0000"));
        assertEquals("hdfv.refit_shop.invalid", lastMessage());
        s.send(set("front_axle", "tyre", "pressurePa", "9000"));
        assertEquals("hdfv.refit_shop.invalid", lastMessage());
        assertEquals(asBuilt, s.be.pendingJson());

        s.send(new Edit(Op.WRITE, "engine", "", "", "", -1, 0, null));
        assertEquals("hdfv.refit_shop.need_blank", lastMessage());
        host.player.getInventory().setItem(0, new ItemStack(HdfvRegistry.BLANK_BLUEPRINT.get(), 2));
        PlayerHands.click(host, 2 + 27, ClickType.QUICK_MOVE);
        s.send(new Edit(Op.WRITE, "engine", "", "", "", -1, 0, null));
        assertEquals("hdfv.refit_shop.written", lastMessage());
        // Two blanks went in and the write used one of them.
        assertEquals(1, s.be.items.getItem(RefitShopBlockEntity.BLANKS).getCount());

        var fog = new LampSpec(LampRules.Role.FOG, LampSpec.Style.ROUND, LampSpec.Face.FRONT, 0, 0, 0.6, 0.2, 0,
                true, 0.1, "#FFFFFF", "", 0, 0);
        s.send(new Edit(Op.LAMP_ADD, "engine", "", "", "", -1, 0, fog));
        assertEquals("hdfv.refit_shop.invalid", lastMessage());
        s.send(new Edit(Op.LAMP_ADD, "body", "", "", "", -1, 0, fog));
        assertEquals(2, s.be.report().getCompound("Job").getInt("Lamps"));
        // The kit op puts the body's lamps back as built, which undoes the fog lamp that was just
        // added.
        s.send(new Edit(Op.LAMPS_KIT, "body", "", "", "", -1, 0, null));
        assertEquals(asBuilt, s.be.pendingJson());

        host.player.getAbilities().instabuild = true;
        s.send(set("front_axle", "tyre", "pressurePa", "260"));
        s.send(Edit.of(Op.START));
        // Edits are refused while a job runs.
        s.send(set("front_axle", "tyre", "pressurePa", "270"));
        assertEquals("hdfv.refit_shop.busy", lastMessage());
        // Moving the sedan 30 blocks away from the room takes it out of the shop, and one tick is
        // enough for the job to stop.
        s.vehicle.place(new Vec3d(s.room.ox + 30, 1.6, 4.5), Orientation.IDENTITY);
        host.tick();
        assertFalse(s.be.working());
        assertTrue(s.be.report().getString("Message").contains("hdfv.refit_shop.left"));
    }

    @Test
    void aCancelledJobGivesBackWhatItTook() {
        Shop s = shop();
        // The refinery unit is placed in the wall so that the shop can draw lamp units from its
        // output rack.
        s.room.set(5, 1, 0, HdfvRefinery.UNIT.get()); // a store in the wall: a refinery unit's output rack
        var rack = ((RefineryUnitBlockEntity) host.level.getBlockEntity(new BlockPos(s.room.ox + 5, 1, 0))).output();
        rack.setStackInSlot(0, new ItemStack(HdfvRefit.LAMP_UNIT.get(), 2));
        var fog = new LampSpec(LampRules.Role.FOG, LampSpec.Style.ROUND, LampSpec.Face.FRONT, 0, 0, 0.6, 0.2, 0,
                true, 0.1, "#FFFFFF", "", 0, 0);
        s.send(new Edit(Op.LAMP_ADD, "body", "", "", "", -1, 0, fog));
        s.send(Edit.of(Op.START));
        assertTrue(s.be.working(), lastMessage());
        // START has already taken both lamp units out of the rack.
        assertTrue(rack.getStackInSlot(0).isEmpty());
        s.send(Edit.of(Op.CANCEL));
        assertFalse(s.be.working());
        // The rack takes nothing in, so the lamp units drop at the controller
        int back = host.level.getEntitiesOfClass(ItemEntity.class, new AABB(s.room.controller).inflate(2)).stream()
                .filter(e -> e.getItem().is(HdfvRefit.LAMP_UNIT.get())).mapToInt(e -> e.getItem().getCount()).sum();
        // Both units come back as dropped items near the controller.
        assertEquals(2, back);
    }
}
