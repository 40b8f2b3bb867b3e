/*
 * Runs chat commands through the example host, whose run returns the reply as text, and checks
 * what they leave behind: sample blueprints written as JSON files into the world's vehicle folder,
 * a handbook screen opened on the client, and uploaded decal pictures that can be listed and then
 * purged by a name.
 */
package dev.mcmod.hdfv.neoforge;

import dev.mcmod.aerocore.neoforge.vehicle.VehicleCommands;
import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.handbook.HandbookText;
import dev.mcmod.hdfv.neoforge.client.HandbookScreen;
import dev.mcmod.hdfv.neoforge.paint.DecalNetwork;
import dev.mcmod.hdfv.paint.DecalImages;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CommandsTest {

    @Test
    void vehicleSamplesAreWrittenOnceIntoTheWorldsVehicleFolder() throws Exception {
        var host = ExampleHost.boot();
        String said = host.run("hdfv vehicle samples");
        Path dir = VehicleCommands.folder(host.server);
        long n;
        try (var files = Files.list(dir)) { n = files.filter(f -> f.toString().endsWith(".json")).count(); }
        assertTrue(n > 0);
        // The reply must report exactly the number of JSON files now in the folder.
        assertTrue(said.startsWith("Wrote " + n + " sample blueprints to "), said);
        // A second run writes none, because the samples are already there.
        assertTrue(host.run("hdfv vehicle samples").startsWith("Wrote 0 "));
    }

    @Test
    void handbookOpensAtTheEntryOnThePlayersClient() throws Exception {
        var host = ExampleHost.boot();
        host.run("hdfv handbook introduction");
        // The screen appears on the client only after a tick has run.
        host.run("tick");
        var screen = assertInstanceOf(HandbookScreen.class, host.client.screen);
        // The screen keeps its entry in a private field, which is read here by reflection.
        var entry = HandbookScreen.class.getDeclaredField("entry");
        entry.setAccessible(true);
        assertEquals("introduction", ((HandbookText.Entry) entry.get(screen)).id());
    }

    /**
     * Writes a PNG of side by side pixels with two coloured corners, prepares it with 1024 as the
     * second argument, uploads it under its hash and returns that hash.
     */
    static String upload(Path dir, int side) throws Exception {
        Path png = dir.resolve(side + ".png");
        var image = new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xFFCC2200);
        image.setRGB(side - 1, side - 1, 0xFF0022CC);
        ImageIO.write(image, "png", png.toFile());
        var p = DecalImages.prepare(png, 1024);
        DecalNetwork.upload(p.sha(), p.png());
        return p.sha();
    }

    @Test
    void decalsAreListedAndPurged() throws Exception {
        var host = ExampleHost.boot();
        Path dir = Files.createTempDirectory("pictures");
        upload(dir, 8);
        upload(dir, 16);
        // A tick lets the two uploads arrive before the listing.
        host.run("tick");
        assertTrue(host.run("hdfv decal list").startsWith("2 sticker pictures"));
        assertTrue(host.run("hdfv decal list Dev").startsWith("2 sticker pictures"));
        // Once Dev is taken off both pictures, the listing shows none.
        assertEquals("Took Dev off 2 sticker pictures", host.run("hdfv decal purge Dev"));
        assertEquals("0 sticker pictures", host.run("hdfv decal list"));
    }
}
