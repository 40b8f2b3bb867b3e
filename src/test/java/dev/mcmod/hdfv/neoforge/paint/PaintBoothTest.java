/*
 * Drives the paint booth end to end in the shared host. booth() builds a Workshop room with the
 * booth controller and an exhaust fan in its roof, park puts a sedan in the room, and open
 * right-clicks the controller. Edits travel through PaintBoothNetwork and reach the server on the
 * next tick. Results are read from the block entity's report tag, its pending blueprint JSON and
 * the key of the player's last message. The tests cover an uploaded picture stuck on the body
 * across a chunk reload, the problem list for a bare room, which edits are refused and what stock
 * a job needs, and a running job that is cancelled or stopped when the vehicle leaves.
 */
package dev.mcmod.hdfv.neoforge.paint;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.assembly.SampleLayouts;
import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.PlayerHands;
import dev.mcmod.hdfv.look.Sticker;
import dev.mcmod.hdfv.neoforge.assembly.HdfvAssembly;
import dev.mcmod.hdfv.neoforge.assembly.HdfvVehicle;
import dev.mcmod.hdfv.neoforge.assembly.RoomDoorBlock;
import dev.mcmod.hdfv.neoforge.client.DecalCache;
import dev.mcmod.hdfv.neoforge.client.DecalUpload;
import dev.mcmod.hdfv.neoforge.paint.PaintBoothBlockEntity.Edit;
import dev.mcmod.hdfv.neoforge.paint.PaintBoothBlockEntity.Op;
import dev.mcmod.hdfv.paint.DecalImages;
import dev.mcmod.hdfv.paint.Repaint;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PaintBoothTest {
    static ExampleHost host;
    /**
     * Counts the rooms built; each room goes 200 blocks further along x, so rooms from different
     * tests never overlap.
     */
    static int rooms;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.boot();
    }

    @AfterEach
    void survival() {
        // Turns creative building off again, since one test switches it on.
        host.player.getAbilities().instabuild = false;
    }

    /** A booth room: the workshop with an exhaust fan in its roof. */
    static Workshop booth() {
        // The prefix increment puts the first room at x = 200, not at 0.
        var room = new Workshop(host, 200 * ++rooms, HdfvPaint.CONTROLLER.get().defaultBlockState());
        // The exhaust sits in the roof at x 6, between the two work lights the room already has.
        room.set(6, Workshop.HEIGHT + 1, 4, HdfvPaint.EXHAUST.get());
        return room;
    }

    static PaintBoothBlockEntity be(Workshop room) {
        return (PaintBoothBlockEntity) host.level.getBlockEntity(room.controller);
    }

    /** What the screen would list after the player opens the booth: each problem's key and arguments. */
    static List<String> problems(Workshop room) {
        // Opening the booth first means the report describes the room as it is now. Each problem
        // is turned into its key followed by its argument list, for example few_lights[1, 2].
        room.open();
        List<String> out = new ArrayList<>();
        for (Tag t : be(room).report().getList("Problems", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            out.add(c.getString("Key") + c.getList("Args", Tag.TAG_STRING).stream().map(Tag::getAsString).toList());
        }
        return out;
    }

    /** An edit made on the booth's screen; the server has it after the next tick. */
    static void send(Workshop room, Edit e) {
        PaintBoothNetwork.send(room.controller, e);
        // One tick lets the server receive and apply the edit before anything is read.
        host.tick();
    }

    static String lastMessage() {
        List<Component> m = host.player.messages();
        // Empty string when the player has had no messages; otherwise the last message must be
        // translatable, and its key is returned.
        return m.isEmpty() ? "" : ((ComponentContents.Translatable) m.getLast().getContents()).key();
    }

    static Edit add(String part, Sticker s) {
        // The fields that ADD does not use are left empty, and the index is -1.
        return new Edit(Op.ADD, part, "", "", "", -1, s);
    }

    static Sticker sticker(String sha) {
        return new Sticker(sha, 0.5, new Sticker.OnBody(2.0, 1.2), 0.8, 15, false, true, 0);
    }

    /** A picture file: a noisy opaque block inside clear margins. */
    static Path picture(int w, int h, int margin) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Seeded with the width, so the same size always gives the same pixels and so the same
        // hash.
        Random r = new Random(w);
        for (int x = margin; x < w - margin; x++)
            for (int y = margin; y < h - margin; y++) img.setRGB(x, y, 0xFF000000 | r.nextInt(0x1000000));
        Path file = Files.createTempFile("sticker", ".png");
        ImageIO.write(img, "png", file.toFile());
        return file;
    }

    static void upload(Path file) throws Exception {
        DecalUpload.upload(file);
        // Ticks while waiting, so the server takes each chunk as it arrives; at most 2000 rounds
        // of 2 ms.
        for (int i = 0; i < 2000 && DecalUpload.busy(); i++) {
            Thread.sleep(2);
            host.tick();
        }
        assertFalse(DecalUpload.busy());
        host.tick(); // the list of pictures comes back refreshed
    }

    static List<Sticker> stickers(VehicleBlueprint b) {
        return Repaint.stickers(b.part("body").design());
    }

    @Test
    void aPictureThePlayerUploadsIsStuckOnTheVehicleInTheBooth() throws Exception {
        var room = booth();
        HdfvVehicle v = room.park(SampleLayouts.sedan());
        // A parked sedan in a fully fitted room leaves no problems, and opening the booth puts its
        // menu on the player.
        assertEquals(List.of(), problems(room));
        assertInstanceOf(PaintBoothMenu.class, host.player.containerMenu);

        // the picture is trimmed to its shown pixels and goes up in more than one chunk
        Path file = picture(180, 100, 10);
        var prepared = DecalImages.prepare(file, 1024);
        // The prepared PNG is larger than one upload chunk, so the upload needs several chunks.
        assertTrue(prepared.png().length > DecalNetwork.UP_CHUNK);
        upload(file);
        // 180 x 100 with a 10-pixel margin on each side trims to 160 x 80.
        assertTrue(DecalUpload.pictures().pictures().contains(new DecalNetwork.Listed(prepared.sha(), 160, 80)));
        assertTrue(Files.isRegularFile(DecalStore.folder(host.server).resolve(prepared.sha() + ".png")));

        // film and the vehicle's drawing go into the booth by shift-click, a can picked up and put in its slot
        var inv = host.player.getInventory();
        inv.setItem(0, new ItemStack(HdfvPaint.STICKER_FILM.get(), 3));
        ItemStack drawing = new ItemStack(HdfvAssembly.VEHICLE_BLUEPRINT.get());
        drawing.set(HdfvAssembly.VEHICLE_LAYOUT.get(), SampleLayouts.sedan().toJsonText());
        inv.setItem(1, drawing);
        inv.setItem(2, new ItemStack(HdfvPaint.PAINT_CAN.get(), 4));
        // Menu index 3 + 27 + i reaches hotbar slot i, past the booth's slots and the 27
        // main-inventory slots; a shift-click moves the whole stack into the booth.
        PlayerHands.click(host, 3 + 27, ClickType.QUICK_MOVE);
        PlayerHands.click(host, 3 + 28, ClickType.QUICK_MOVE);
        // The cans are picked up onto the cursor and then put down in the CANS slot, so all four
        // arrive.
        PlayerHands.click(host, 3 + 29, ClickType.PICKUP);
        PlayerHands.click(host, PaintBoothBlockEntity.CANS, ClickType.PICKUP);
        assertEquals(4, be(room).items.getItem(PaintBoothBlockEntity.CANS).getCount());

        Sticker logo = sticker(prepared.sha());
        send(room, add("body", logo));
        // One sticker on the body needs one sheet of film.
        assertEquals(1, be(room).report().getCompound("Job").getInt("Films"));
        send(room, Edit.of(Op.START));
        assertTrue(be(room).working());
        for (int i = 0; i < 10; i++) host.tick();
        // The block entity is rebuilt from its saved tag partway through the job; it must still be
        // working afterwards.
        room.reload(); // the job goes on after the chunk is loaded again
        assertTrue(be(room).working());
        // Ticks at most 1000 times until the job ends.
        for (int i = 0; i < 1000 && be(room).working(); i++) host.tick();
        assertTrue(be(room).report().getString("Message").contains("hdfv.paint_booth.done"));

        assertEquals(List.of(logo), stickers(v.blueprint()));
        // Three sheets of film minus the one used leaves two.
        assertEquals(2, be(room).items.getItem(PaintBoothBlockEntity.FILM).getCount());
        // The drawing in the booth's blueprint slot is rewritten with the new sticker too.
        String layout = be(room).items.getItem(PaintBoothBlockEntity.BLUEPRINT).get(HdfvAssembly.VEHICLE_LAYOUT.get());
        assertEquals(List.of(logo), stickers(VehicleBlueprint.fromJsonText(layout)));
        // the client fetches the picture the painted body names
        DecalCache.wantFor(v.blueprint().part("body").design());
        host.tick();
        // The client ends up with the picture at its trimmed size, 160 x 80.
        assertArrayEquals(new int[] {160, 80}, DecalCache.size(prepared.sha()));
    }

    @Test
    void theBoothNamesMissingFittingsPowerAndVehicle() {
        var bare = booth();
        // Stone replaces the exhaust and the light at x 9, leaving one of the two lights.
        bare.set(6, Workshop.HEIGHT + 1, 4, Blocks.STONE);
        bare.set(9, Workshop.HEIGHT + 1, 4, Blocks.STONE);
        // Removing the power block behind the controller leaves it unpowered; no vehicle is parked
        // in this room.
        bare.set(-1, 1, 4, Blocks.AIR);
        assertEquals(List.of("no_exhaust[]", "few_lights[1, 2]", "no_vehicle[]", "no_power[]"), problems(bare));
    }

    @Test
    void onlyPaintworkIsEditedAndAJobNeedsItsStock() {
        var room = booth();
        HdfvVehicle v = room.park(SampleLayouts.sedan());
        room.open();
        String asBuilt = v.blueprint().toJsonText();

        // Nose bluntness is a shape setting, not paint, so it is refused.
        send(room, new Edit(Op.LOOK, "body", "settings", "noseBluntness", "0.5", -1, null));
        assertEquals("hdfv.paint_booth.invalid", lastMessage());
        // Stickers go only on the body; one on the engine is refused.
        send(room, add("engine", sticker("a".repeat(64))));
        assertEquals("hdfv.paint_booth.invalid", lastMessage());
        // Index 3 does not exist, since the sedan has no stickers yet.
        send(room, new Edit(Op.REMOVE, "body", "", "", "", 3, null));
        assertEquals("hdfv.paint_booth.invalid", lastMessage());
        // None of the refused edits changed the pending blueprint.
        assertEquals(asBuilt, be(room).pendingJson());

        // A new paint colour is accepted, and the job now asks for a repaint and some cans.
        send(room, new Edit(Op.LOOK, "body", "settings", "paintColor", "#2040c0", -1, null));
        CompoundTag job = be(room).report().getCompound("Job");
        assertTrue(job.getDouble("Repaint") > 0 && job.getInt("Cans") > 0, job.toString());
        send(room, Edit.of(Op.START));
        // The booth holds no cans, so the job does not start.
        assertEquals("hdfv.paint_booth.need_cans", lastMessage());
        assertFalse(be(room).working());

        // 64 stickers are accepted, and the 65th is refused.
        for (int i = 0; i < 64; i++) send(room, add("body", sticker("b".repeat(64))));
        assertEquals(64, be(room).report().getCompound("Job").getInt("Stickers"));
        send(room, add("body", sticker("b".repeat(64))));
        assertEquals("hdfv.paint_booth.invalid", lastMessage());

        // RESET returns the pending blueprint to the vehicle as built, so START then has nothing
        // to do.
        send(room, Edit.of(Op.RESET));
        assertEquals(asBuilt, be(room).pendingJson());
        send(room, Edit.of(Op.START));
        assertEquals("hdfv.paint_booth.nothing", lastMessage());

        // with the booth's screen closed, the player's edits are not taken
        PlayerHands.close(host);
        // With the screen closed, this edit does not reach the pending blueprint.
        send(room, new Edit(Op.LOOK, "body", "settings", "paintColor", "#2040c0", -1, null));
        assertEquals(asBuilt, be(room).pendingJson());
    }

    @Test
    void aRunningJobRefusesEditsAndStopsWhenCancelledOrTheVehicleLeaves() {
        // In creative mode the job starts without the cans the previous test needed.
        host.player.getAbilities().instabuild = true;
        var room = booth();
        HdfvVehicle v = room.park(SampleLayouts.sedan());
        room.open();
        send(room, new Edit(Op.LOOK, "body", "settings", "paintColor", "#2040c0", -1, null));
        // One block of the 3 x 3 door in the east wall.
        var door = new net.minecraft.core.BlockPos(room.ox + Workshop.LENGTH + 1, 1, 3);
        // The DOOR edit opens the room's door.
        send(room, Edit.of(Op.DOOR));
        assertTrue(host.level.getBlockState(door).getValue(RoomDoorBlock.OPEN));
        send(room, Edit.of(Op.START));
        assertTrue(be(room).working());
        assertFalse(host.level.getBlockState(door).getValue(RoomDoorBlock.OPEN)); // shut for the job
        // Edits are refused while a job runs.
        send(room, add("body", sticker("c".repeat(64))));
        assertEquals("hdfv.paint_booth.busy", lastMessage());
        host.tick();
        send(room, Edit.of(Op.CANCEL));
        assertFalse(be(room).working());
        assertTrue(be(room).report().getString("Message").contains("hdfv.paint_booth.cancelled"));

        send(room, Edit.of(Op.START));
        assertTrue(be(room).working());
        // x = ox + 30 is well outside the room, whose inside ends at ox + 12.
        v.place(new Vec3d(room.ox + 30, 1.6, 4.5), dev.mcmod.aerocore.api.Orientation.IDENTITY);
        host.tick();
        assertFalse(be(room).working());
        assertTrue(be(room).report().getString("Message").contains("hdfv.paint_booth.left"));
        // The job was cut short, so the new colour never reached the vehicle.
        assertFalse(v.blueprint().toJsonText().contains("2040c0"));
        host.player.gameMode.destroyBlock(door);                                   // after the last scan
        send(room, Edit.of(Op.DOOR));
        // With the door destroyed, the DOOR edit is answered with the no-door problem.
        assertEquals("hdfv.paint_booth.problem.no_door", lastMessage());
    }
}
