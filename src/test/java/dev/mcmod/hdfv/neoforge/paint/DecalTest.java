/*
 * Tests the sticker picture path from a prepared PNG to the server's store and back to the client.
 * picture writes a temp PNG and runs it through DecalImages.prepare. offer sends the whole picture
 * as one chunk through DecalNetwork.receive under chosen Limits and returns the Refusal, which is
 * null when the picture is accepted. A second test runs the client's upload, a damaged hash, the
 * client cache and an operator's remove command; a third checks trimming and scaling in prepare.
 * The store under the shared server keeps state between calls, so quotas count pictures accepted
 * earlier in the same test.
 */
package dev.mcmod.hdfv.neoforge.paint;

import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.client.DecalCache;
import dev.mcmod.hdfv.neoforge.client.DecalUpload;
import dev.mcmod.hdfv.neoforge.paint.DecalNetwork.UploadPayload;
import dev.mcmod.hdfv.neoforge.paint.DecalStore.Limits;
import dev.mcmod.hdfv.neoforge.paint.DecalStore.Refusal;
import dev.mcmod.hdfv.paint.DecalImages;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.ComponentContents;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DecalTest {
    static ExampleHost host;
    /**
     * As the assertions below show, the fields are: enabled, two pictures per player, three on the
     * server, a 1 << 20 = 1048576 byte cap, and a 256-pixel side limit.
     */
    static final Limits OPEN = new Limits(true, 2, 3, 1 << 20, 256);

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.boot();
    }

    static DecalImages.Prepared picture(int w, int h, int colour) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // ORs x * y % 251 (0 to 250) into the low byte. A colour whose low byte is zero, such as
        // red or green, gets a pattern; blue's low byte is already 0xFF, so it stays flat.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, colour | (x * y % 251));
        Path file = Files.createTempFile("sticker", ".png");
        ImageIO.write(img, "png", file.toFile());
        // A side limit of 4096 is larger than any picture here, so nothing is scaled down.
        return DecalImages.prepare(file, 4096);
    }

    /** The whole picture in one packet, as the given player sends it, under the given limits. */
    static Refusal offer(UUID who, String sha, byte[] png, Limits limits) {
        // Offset 0 with a total equal to the chunk's length makes this one call a complete upload.
        var r = DecalNetwork.receive(host.server, who, "someone", new UploadPayload(sha, png.length, 0, png), limits);
        return r.refusal();
    }

    static String status() {
        // DecalUpload.status() must hold a translatable component; its key is what the tests
        // compare.
        return ((ComponentContents.Translatable) DecalUpload.status().getContents()).key();
    }

    @Test
    void theServerRefusesPicturesOutsideItsRulesAndQuotas() throws Exception {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        var red = picture(20, 10, 0xFFFF0000);
        var green = picture(20, 10, 0xFF00FF00);
        var wide = picture(300, 10, 0xFF0000FF);
        // A string that is not a hash is refused as HASH even though the bytes are a good picture.
        assertEquals(Refusal.HASH, offer(a, "not-a-hash", red.png(), OPEN));
        // A disabled store refuses before the picture is looked at.
        assertEquals(Refusal.DISABLED, offer(a, red.sha(), red.png(), new Limits(false, 2, 3, 1 << 20, 256)));
        // A 100-byte cap is smaller than the 20 x 10 PNG.
        assertEquals(Refusal.TOO_LARGE, offer(a, red.sha(), red.png(), new Limits(true, 2, 3, 100, 256)));
        // A well-formed hash that belongs to other bytes is also refused as HASH.
        assertEquals(Refusal.HASH, offer(a, green.sha(), red.png(), OPEN));
        // The 300-pixel width is over the 256-pixel side limit.
        assertEquals(Refusal.TOO_WIDE, offer(a, wide.sha(), wide.png(), OPEN));
        byte[] junk = Arrays.copyOf(red.png(), 60); // the header reads, the picture does not
        // The hash is taken over the cut-down bytes, so the hash check passes and only decoding
        // fails.
        assertEquals(Refusal.NOT_PNG, offer(a, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(junk)), junk, OPEN));

        // chunks must follow each other
        int half = red.png().length / 2;
        // The first half at offset 0 gives null: no result yet while the upload is incomplete.
        assertNull(DecalNetwork.receive(host.server, a, "a", new UploadPayload(red.sha(), red.png().length, 0,
                Arrays.copyOf(red.png(), half)), OPEN));
        // This chunk starts one byte past where the first ended; the upload ends refused as
        // NOT_PNG.
        var skipped = DecalNetwork.receive(host.server, a, "a", new UploadPayload(red.sha(), red.png().length, half + 1,
                Arrays.copyOfRange(red.png(), half + 1, red.png().length)), OPEN);
        assertEquals(Refusal.NOT_PNG, skipped.refusal());

        // two pictures each; the same one again takes no room, and one known to the server takes none of its room
        assertNull(offer(a, red.sha(), red.png(), OPEN));
        assertNull(offer(a, green.sha(), green.png(), OPEN));
        // Red sent again is accepted without using a slot, since blue is still refused next at the
        // two-picture quota.
        assertNull(offer(a, red.sha(), red.png(), OPEN));
        var blue = picture(20, 10, 0xFF0000FF);
        assertEquals(Refusal.PLAYER_QUOTA, offer(a, blue.sha(), blue.png(), OPEN));
        // Player b's first picture makes three distinct pictures on the server.
        assertNull(offer(b, blue.sha(), blue.png(), OPEN));
        var grey = picture(20, 10, 0xFF808080);
        // The server's limit of three is full, so grey is refused even though b has room.
        assertEquals(Refusal.SERVER_QUOTA, offer(b, grey.sha(), grey.png(), OPEN));
        // Red is already stored, so b can list it without adding to the server's count.
        assertNull(offer(b, red.sha(), red.png(), OPEN));
        assertEquals(2, DecalStore.list(host.server, b).size());

        // purging a player drops only the pictures nobody else lists
        assertEquals(2, DecalStore.purge(host.server, b));
        assertNull(DecalStore.read(host.server, blue.sha()));
        assertArrayEquals(red.png(), DecalStore.read(host.server, red.sha()));
    }

    @Test
    void theClientHearsWhyAndAnOperatorRemovesAPictureEveryoneThenLoses() throws Exception {
        Path text = Files.createTempFile("notes", ".png");
        Files.writeString(text, "not a picture");
        DecalUpload.upload(text);
        // The upload runs in the background; waits at most 1000 times 2 ms.
        for (int i = 0; i < 1000 && DecalUpload.busy(); i++) Thread.sleep(2);
        assertEquals("hdfv.decal.not_image", status());

        // a client that sends a damaged name is told so
        var pic = picture(30, 20, 0xFF3366CC);
        // 63 zeros are one character short of a 64-character hex name, so the server refuses it
        // once the next tick delivers the packet.
        PacketDistributor.sendToServer(new UploadPayload("0".repeat(63), pic.png().length, 0, pic.png()));
        host.tick();
        assertEquals("hdfv.decal.refused.hash", status());

        DecalNetwork.upload(pic.sha(), pic.png());
        host.tick();
        assertEquals("hdfv.decal.uploaded", status());
        // The client asks for the picture, and one tick later it is fetched and shown.
        DecalCache.want(pic.sha());
        host.tick();
        assertEquals(DecalCache.State.SHOWN, DecalCache.state(pic.sha()));

        // The command takes a 10-character prefix, and its reply echoes the first 12 characters of
        // the name.
        assertEquals("Removed sticker picture " + pic.sha().substring(0, 12),
                host.run("hdfv decal remove " + pic.sha().substring(0, 10)));
        assertFalse(Files.exists(DecalStore.folder(host.server).resolve(pic.sha() + ".png")));
        // One tick later the client learns the picture is gone.
        host.tick();
        assertEquals(DecalCache.State.GONE, DecalCache.state(pic.sha()));
        assertNull(DecalStore.read(host.server, pic.sha()));
    }

    @Test
    void aPickedPictureIsTrimmedAndScaledToTheSideLimitKeepingItsShape() throws Exception {
        BufferedImage img = new BufferedImage(2000, 600, BufferedImage.TYPE_INT_ARGB);
        // Only columns 100 to 1899 are opaque, so trimming leaves 1800 x 600.
        for (int x = 100; x < 1900; x++) for (int y = 0; y < 600; y++) img.setRGB(x, y, 0xFF202020);
        Path file = Files.createTempFile("banner", ".png");
        ImageIO.write(img, "png", file.toFile());
        // Scaled so the long side is 300: 1800 x 600 becomes 300 x 100, keeping the 3:1 shape.
        var p = DecalImages.prepare(file, 300);
        assertEquals(300, p.width());
        assertEquals(100, p.height());
        // The prepared output passes the same check under the same side limit.
        assertTrue(DecalImages.check(p.png(), p.sha(), 1 << 20, 300).ok());

        // A blank new image has no opaque pixels, so prepare has nothing to keep and throws.
        ImageIO.write(new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
        assertThrows(IllegalArgumentException.class, () -> DecalImages.prepare(file, 300));
    }
}
