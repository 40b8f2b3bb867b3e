package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.drive.CarKit;
import dev.mcmod.hdfv.drive.Dashboard;
import dev.mcmod.hdfv.look.LampRules;
import dev.mcmod.hdfv.neoforge.HdfvClientConfig;
import dev.mcmod.hdfv.neoforge.client.model.VehicleLamps;
import dev.mcmod.hdfv.neoforge.fuel.Fuelling;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The dashboard a driver watches: a rev dial with its band past the redline drawn in red, the speed
 * dial beside it in kph or mph, the gear between them under the lit pattern of the box, and a row of
 * lamps along the foot of the panel.
 *
 * <p>A car without a rev scale shows no rev dial; the speed dial and the lamps still show.
 *
 * <p>It draws on the HUD layer, and only while the player drives a car.
 */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DashboardHud {

    private DashboardHud() {}

    private static final ResourceLocation DIAL =
            ResourceLocation.fromNamespaceAndPath("hdfv", "textures/gui/hud/dial.png");
    private static final ResourceLocation LAMPS =
            ResourceLocation.fromNamespaceAndPath("hdfv", "textures/gui/hud/lamps.png");

    /**
     * The discs are baked flat and drawn full size, so the dial is always crisp. The scale below only ever
     * shrinks the panel down on windows too small to fit it.
     */
    private static final int D = 64;
    private static final int BOX = 30;
    private static final int GAP = 5;
    private static final int ROW = 15;

    /** The panel's natural size in full-scale GUI pixels (see {@link #render}). */
    private static final int WIDTH = BOX + GAP + D + GAP + D;
    /**
     * Tall enough for the lamp row at y 66 and its 12-pixel symbols. The width above comes to 168:
     * the rev dial spans 0 to 64, the gear panel starts at 69 and the speed dial at 104.
     */
    private static final int HEIGHT = 79;

    /** The gauge opens from lower-left to lower-right, as a real dial's face does. */
    private static final float START = 150f;
    /**
     * Angles run clockwise on screen from the +x axis, since y points down. Share 0 sits at 150
     * degrees (lower left), 0.5 at 270 (straight up), and 1 at 390, which is 30 degrees (lower
     * right).
     */
    private static final float SWEEP = 240f;

    /** Positions of the symbols in the lamp strip. */
    private static final int ICON_HAND = 0, ICON_FUEL = 1, ICON_ENGINE = 2, ICON_LOCK = 3;

    /** The turn flasher's state this frame, as the lamp rules decide it for the car's own lamps. */
    private static boolean turnOn;

    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent e) {
        // Registered above the hotbar layer, so the panel draws over it wherever the two meet.
        e.registerAbove(VanillaGuiLayers.HOTBAR, ResourceLocation.fromNamespaceAndPath("hdfv", "dashboard"), DashboardHud::render);
    }

    /**
     * The panel is drawn only when {@link HdfvClientConfig} asks for it, the interface is not hidden,
     * and the player is driving a car.
     */
    public static boolean shown(Minecraft mc) {
        return HdfvClientConfig.dashboard() && !mc.options.hideGui && DriveControls.car(mc) != null;
    }

    static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Both returns come before the push at the panel's origin, so a skipped frame leaves the
        // pose stack as it found it.
        if (!shown(mc)) return;
        PartVehicle v = DriveControls.car(mc);
        Vehicle compiled = v.vehicle();
        if (compiled == null) return;
        CarKit kit = DriveControls.kit(v);
        float pt = delta.getGameTimeDeltaPartialTick(false);

        // The car's controls, overlaid by what the drive has sent; the drive's frame wins on a collision.
        Map<String, Double> controls = new HashMap<>(v.controls());
        controls.putAll(DriveControls.sent(v));

        // Without an installed engine there is no rpm to read.
        double rpm = Double.NaN;
        // A piston engine reports whether it runs; anything else counts as running.
        boolean running = true;
        if (kit.engine() != null && compiled.installed(kit.engine()) != null) {
            var engine = compiled.installed(kit.engine());
            // Radians per second to revolutions per minute is times 60 over 2π; a rotor at 100
            // rad/s reads about 955 rpm.
            rpm = v.rotorSpeed(engine.firstRotor()) * 30.0 / Math.PI;
            if (kit.piston()) running = v.shown(kit.engine(), 1, pt) > 0.5;
        }
        Dashboard.Box box = kit.gearboxId() == null ? null : new Dashboard.Box(
                v.shown(kit.gearboxId(), 0, 1), v.shown(kit.gearboxId(), 1, 1),
                v.shown(kit.gearboxId(), 3, 1));
        Dashboard.Transfer transfer = kit.transferId() == null ? null :
                new Dashboard.Transfer(v.shown(kit.transferId(), 0, 1), v.shown(kit.transferId(), 1, 1));
        double capacity = Fuelling.capacityLitres(v);
        // A car with no tank gets -1, which hides the fuel bar. A reading over full or below empty
        // is held to 0..1; 12 of 60 litres gives 0.2.
        double share = capacity > 0
                ? Math.clamp(Fuelling.litres(v) / capacity, 0, 1)
                : -1;
        // NaN never reaches the face: a car with no installed engine reads 0 rpm.
        Dashboard.Face face = Dashboard.of(kit, new Dashboard.Readings(
                DriveControls.speed(v), Double.isNaN(rpm) ? 0 : rpm, box, transfer, controls,
                share, running), HdfvClientConfig.mph());

        int w = g.guiWidth(), h = g.guiHeight();
        // Drawn at full size, and shrunk only as far as needed to fit the window with a small margin.
        float scale = Math.min(1f, (w - 12f) / (float) WIDTH);
        // The panel sits six pixels in from the right edge once scaled. A window 150 wide gives
        // scale (150 - 12) / 168 ≈ 0.82; one 180 or wider keeps scale 1.
        float x0 = w - 6 - WIDTH * scale;
        // On a narrow window the panel would reach over the hotbar, so it moves up above it.
        float y0 = h - 4 - HEIGHT * scale;
        // The hotbar is 182 wide and centred, so its right end is at w / 2 + 91. A panel starting
        // within 4 pixels of it moves up by 48. At w = 427, x0 = 253 is left of 308.5, so the
        // panel lifts.
        if (x0 < w / 2f + 91f + 4) y0 = h - 52 - HEIGHT * scale;

        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x0, y0, 0);
        pose.scale(scale, scale, 1);
        Font font = mc.font;
        // Everything that flashes shares one beat, so nothing contradicts itself on screen.
        long ticks = mc.level == null ? 0 : mc.level.getGameTime();
        // Game ticks go in fives: five lit, five dark, a half-second beat at 20 ticks a second.
        // With no level the beat stays lit.
        boolean blink = (ticks / 5) % 2 == 0;
        // The turn lamps follow the car's own flasher rather than the beat.
        turnOn = LampRules.blinkOn(VehicleLamps.inputs(v, pt));

        // Rev dial — only for a car with an engine and a rev scale.
        if (kit.engine() != null && kit.fullScaleRpm() > 0) {
            double full = kit.fullScaleRpm(), red = kit.redlineRpm();
            dial(g, 0, 0);
            // Ticks fall every 250 rpm. Below the redline only the 500 and 1000 marks show; from
            // the redline on, every quarter does. With full 7000 and red 6000, labels read 0 to 7
            // and red quarter marks appear at 6250 and 6750.
            for (int r = 0; r <= full + 1e-6; r += 250) {
                boolean major = r % 1000 == 0, half = r % 500 == 0;
                if (!major && !half && r < red) continue;
                int colour = r >= red ? 0xFFE5534B : 0xFFE8E8E8;
                tick(g, 32, 32, angle(r / full), major ? 22.5f : 25.5f, 28.5f, major ? 1f : 0.6f, colour);
                if (major)
                    label(g, font, 32, 32, angle(r / full), 17, Integer.toString(r / 1000), colour);
            }
            small(g, font, 32, 44, "x1000 r/min", 0xFF9AA0A6);
            // The needle may run 2% past full, about 4.8 degrees beyond the last mark, and no
            // further. Below zero it rests at zero.
            needle(g, 32, 32, angle(Math.clamp(face.rpm() / full, 0, 1.02)));
        }

        // Gear panel (middle).
        float bx = 69, by = 12;
        // The plate is 30 wide and 38 tall, with the pattern at its top and the large gear text
        // centred 22 below it.
        g.fill((int) bx, (int) by, (int) bx + BOX, (int) by + BOX + 8, 0xD0101418);
        g.renderOutline((int) bx, (int) by, BOX, BOX + 8, 0xFF3A4048);
        Dashboard.Gear gear = face.gear();
        if (!gear.letters().isEmpty()) {
            // The pattern reads like the one painted on the lever — every gear that exists, the one
            // in use lit.
            String letters = gear.letters();
            // The letters are drawn at 0.6, so their width on the panel is 0.6 of the font's; half
            // of that centres the pattern in the box.
            float lw = font.width(letters) * 0.6f;
            pose.pushPose();
            pose.translate(bx + BOX / 2f - lw / 2f, by + 3, 0);
            pose.scale(0.6f, 0.6f, 1);
            int cx = 0;
            // Letters are drawn one at a time so the one at gear.lit() can take its own colour. cx
            // advances in unscaled font units, because the 0.6 scale is still on. A lit index
            // outside the string lights nothing.
            for (int i = 0; i < letters.length(); i++) {
                String c = letters.substring(i, i + 1);
                g.drawString(font, c, cx, 0, i == gear.lit() ? 0xFFFFC857 : 0xFF5C636B, false);
                cx += font.width(c);
            }
            pose.popPose();
        }

        if (!gear.text().isEmpty()) {
            // A grinding change flashes red; a change in progress reads grey.
            int colour = gear.grinding() ? (blink ? 0xFFE5534B : 0xFF5C2020)
                    : gear.changing() ? 0xFF8A9099 : 0xFFFFFFFF;
            // Three or more characters at double size would run wider than the 30-pixel box, so
            // they drop to 1.4.
            float s = gear.text().length() > 2 ? 1.4f : 2f;
            pose.pushPose();
            pose.translate(bx + BOX / 2f, by + 12 + 10, 0);
            pose.scale(s, s, 1);
            g.drawString(font, gear.text(), -font.width(gear.text()) / 2, -4, colour, true);
            pose.popPose();
        }

        // Speedometer — on the car's own scale.
        float sx = 104;
        int top = face.speedScale();
        // Major marks fall every 20, or every 40 on a scale past 200, with a minor mark halfway
        // between. A 240 scale labels 0, 40, … 240. A top that is not a multiple of half a step
        // ends on the last mark below it.
        int step = top > 200 ? 40 : 20;
        dial(g, sx, 0);
        for (int s = 0; s <= top; s += step / 2) {
            boolean major = s % step == 0;
            tick(g, sx + 32, 32, angle((double) s / top), major ? 22.5f : 25.5f, 28.5f, major ? 1f : 0.6f, 0xFFE8E8E8);
            if (major) label(g, font, sx + 32, 32, angle((double) s / top), 17, Integer.toString(s), 0xFFE8E8E8);
        }
        String speed = Long.toString(Math.round(face.speed()));
        g.drawString(font, speed, (int) (sx + 32 - font.width(speed) / 2f), 32 + 7, 0xFFFFFFFF, true);
        small(g, font, sx + 32, 32 + 18, face.speedUnit(), 0xFF9AA0A6);
        needle(g, sx + 32, 32, angle(Math.clamp(face.speed() / top, 0, 1.02)));

        // Indicator row along the foot of the panel.
        int lx = 2, ly = 66;
        for (Dashboard.Lit lit : face.lamps()) {
            // A blinking lamp off this beat still keeps its place in the row.
            if (lit.blinking() && !blink) {
                // Both branches advance by lampWidth, so a lamp dark this beat takes exactly the
                // room it takes when lit.
                lx += lampWidth(font, lit);
                continue;
            }
            lx += lamp(g, font, lit, lx, ly);
        }

        // Fuel bar — at the right end of the row, under the speedometer. Shown only for a car that
        // carries a tank; its colour carries the warning.
        if (face.fuelShare() >= 0) {
            // The bar ends flush with the speed dial's right edge: fx = 104 + 64 - 40 = 128. Its
            // symbol sits 14 to the left, and the bar 5 below the top of the lamp row.
            int fw = 40, fx = (int) (sx + 64 - fw), fy = ly + 5;
            icon(g, ICON_FUEL, fx - 14, ly, face.fuelShare() < 0.1 ? 0xFFE3B341 : 0xFF9AA0A6);
            g.fill(fx - 1, fy - 1, fx + fw + 1, fy + 4, 0xC0000000);
            // The symbol turns amber below 10%. The bar is green above 25%, amber above 10%, and
            // red at or below that. A share of 0.2 fills 8 of 40 pixels in amber.
            int colour = face.fuelShare() > 0.25 ? 0xFF3FB950
                    : face.fuelShare() > 0.1 ? 0xFFE3B341 : 0xFFE5534B;
            g.fill(fx, fy, fx + (int) Math.round(fw * face.fuelShare()), fy + 3, colour);
        }
        pose.popPose();
    }

    /** 0..1 along the dial's sweep -> degrees. */
    private static float angle(double share) {
        return START + SWEEP * (float) share;
    }

    // --- primitives: blits, lines and sprite text -------------------------------------------------

    /** The pre-baked disc — 2x the drawn size, scaled down when drawn. */
    private static void dial(GuiGraphics g, float x, float y) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.blit(DIAL, 0, 0, D, D, 0, 0, 2 * D, 2 * D, 2 * D, 2 * D);
        g.pose().popPose();
    }

    /**
     * A radial line from (cx, cy), in full-scale GUI pixels. Drawn by rotating a small quad — a line of
     * any slope on the GUI blit, and it follows the panel's matrix, so it is correct under the scale.
     */
    private static void tick(GuiGraphics g, float cx, float cy, float deg,
                             float r0, float r1, float halfWidth, int colour) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, cy, 0);
        // Rotating about the dial's centre turns the fill along +x, from r0 to r1, into a spoke at
        // deg.
        pose.mulPose(Axis.ZP.rotationDegrees(deg));
        pose.scale(0.25f, 0.25f, 1); // into the disc's 4x units
        // fill takes whole numbers, so coordinates are multiplied by 4 under a 0.25 scale to get
        // quarter-pixel steps. A minor mark (half-width 0.6) rounds to ±2, one pixel wide; a major
        // one rounds to ±4, two pixels wide; r0 of 22.5 becomes 90.
        g.fill(Math.round(r0 * 4), Math.round(-halfWidth * 4), Math.round(r1 * 4), Math.round(halfWidth * 4), colour);
        pose.popPose();
    }

    /** The needle: a long red point and the dark hub pinned over it. */
    private static void needle(GuiGraphics g, float cx, float cy, float deg) {
        tick(g, cx, cy, deg, -5, 26, 0.9f, 0xFFFF4D2E);
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, cy, 0);
        pose.scale(0.25f, 0.25f, 1);
        // The hub is drawn after the needle so it covers the pivot: a 5.5-pixel dark square around
        // a 3.5-pixel grey one.
        g.fill(-11, -11, 11, 11, 0xFF2A2E33);
        g.fill(-7, -7, 7, 7, 0xFF8A9099);
        pose.popPose();
    }

    /** Sprite text centred on a point on the rim — the labels riding the scale. */
    private static void label(GuiGraphics g, Font font, float cx, float cy, float deg, float r, String text, int colour) {
        double a = Math.toRadians(deg);
        // This uses the same angle convention as tick's rotation, so each label sits on its mark's
        // spoke, r out from the centre.
        float x = cx + (float) Math.cos(a) * r, y = cy + (float) Math.sin(a) * r;
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(0.5f, 0.5f, 1);
        g.drawString(font, text, -font.width(text) / 2, -4, colour, false);
        pose.popPose();
    }

    private static void small(GuiGraphics g, Font font, float cx, float y, String text, int colour) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, y, 0);
        pose.scale(0.5f, 0.5f, 1);
        g.drawString(font, text, -font.width(text) / 2, 0, colour, false);
        pose.popPose();
    }

    /** One symbol from the lamp strip, tinted to the given colour. */
    private static void icon(GuiGraphics g, int index, int x, int y, int colour) {
        g.setColor((colour >> 16 & 0xFF) / 255f, (colour >> 8 & 0xFF) / 255f, (colour & 0xFF) / 255f, 1);
        // The strip is 60 by 12: five 12-pixel symbols side by side, with index choosing the
        // column.
        g.blit(LAMPS, x, y, 12, 12, 12 * index, 0, 12, 12, 12 * 5, 12);
        // Reset, or every later draw on the GUI would keep the tint.
        g.setColor(1, 1, 1, 1);
    }

    /** How far along the panel one lamp reaches — kept apart so the blink gate can skip it. */
    private static int lampWidth(Font font, Dashboard.Lit lit) {
        // A plate's width is its label at 0.75 scale, rounded up, plus 7; a word 20 wide gives 15
        // + 7 = 22. Kinds not named get 14.
        return switch (lit.lamp()) {
            case TURN_LEFT, TURN_RIGHT -> 11;
            case CENTRE_LOCK, REAR_LOCK, FRONT_LOCK -> 19;
            // The plate reaches past the glyph so the word never has to shrink to fit the lamp.
            case MODE, AUTO_CLUTCH, RIDE_HEIGHT, TRAILER ->
                    (int) Math.ceil(font.width(label(lit)) * 0.75f) + 7;
            default -> 14;
        };
    }

    /** The word a lamp reads; the auto clutch shortens to a single letter. */
    private static String label(Dashboard.Lit lit) {
        // Both the width and the plate use this, so the shortened word is measured as it is drawn.
        return lit.lamp() == Dashboard.Lamp.AUTO_CLUTCH ? "A" : lit.label();
    }

    /**
     * One indicator along the row. Turn arrows point left and right, locks read with their label
     * beside the symbol, the handbrake reads in red.
     */
    private static int lamp(GuiGraphics g, Font font, Dashboard.Lit lit, int x, int y) {
        int amber = 0xFFE3B341, red = 0xFFE5534B, green = 0xFF3FB950;
        switch (lit.lamp()) {
            case TURN_LEFT, TURN_RIGHT -> {
                if (turnOn) {
                    // A small green arrow pointing the way of the turn.
                    boolean left = lit.lamp() == Dashboard.Lamp.TURN_LEFT;
                    // Five columns, growing from 1 to 9 pixels tall, form a triangle with its tip
                    // at x + 1 (left) or x + 9 (right). The bar after the loop is the shaft.
                    for (int i = 0; i < 5; i++) {
                        int col = left ? x + 1 + i : x + 9 - i;
                        g.fill(col, y + 6 - i, col + 1, y + 7 + i, green);
                    }
                    g.fill(left ? x + 5 : x + 2, y + 5, left ? x + 9 : x + 6, y + 8, green);
                }
            }
            case CENTRE_LOCK, REAR_LOCK, FRONT_LOCK -> {
                icon(g, ICON_LOCK, x, y, amber);
                tiny(g, font, x + 15, y + 4, lit.label(), amber);
            }
            case HANDBRAKE -> {
                icon(g, ICON_HAND, x, y, red);
                tiny(g, font, x + 6, y + 3, "P", red);
            }
            case LOW_FUEL -> icon(g, ICON_FUEL, x, y, amber);
            case ENGINE -> icon(g, ICON_ENGINE, x, y, amber);
            case MODE, AUTO_CLUTCH -> {
                // A recessed plate in green, reading the lamp's label.
                int w = lampWidth(font, lit) - 2;
                g.fill(x, y + 1, x + w, y + 11, 0xC0101418);
                g.renderOutline(x, y + 1, w, 10, green);
                tiny(g, font, x + w / 2f, y + 3.5f, label(lit), green);
            }
            case RIDE_HEIGHT -> {
                // The ride-height lamp, in blue.
                int w = lampWidth(font, lit) - 2, cyan = 0xFF58A6FF;
                g.fill(x, y + 1, x + w, y + 11, 0xC0101418);
                g.renderOutline(x, y + 1, w, 10, cyan);
                tiny(g, font, x + w / 2f, y + 3.5f, label(lit), cyan);
            }
            case TRAILER -> {
                // The trailer lamp, in amber.
                int w = lampWidth(font, lit) - 2;
                g.fill(x, y + 1, x + w, y + 11, 0xC0101418);
                g.renderOutline(x, y + 1, w, 10, amber);
                tiny(g, font, x + w / 2f, y + 3.5f, label(lit), amber);
            }
        }
        // Every lamp, drawn or blank, advances the row by lampWidth, the same figure the blink
        // gate uses.
        return lampWidth(font, lit);
    }

    private static void tiny(GuiGraphics g, Font font, float cx, float y, String text, int colour) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, y, 0);
        pose.scale(0.75f, 0.75f, 1);
        g.drawString(font, text, -font.width(text) / 2, 0, colour, false);
        pose.popPose();
    }
}
