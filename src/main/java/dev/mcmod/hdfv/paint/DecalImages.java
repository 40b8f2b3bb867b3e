package dev.mcmod.hdfv.paint;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Sticker pictures as files: checking one offered to the server, and preparing one
 * a player picked for upload.
 *
 * <p>A stored picture is a PNG no wider or taller than the server's limit, named by
 * the SHA-256 of its bytes. Its pixels are either shown or clear: the client cuts
 * alpha at half (see {@code DecalCache}), so clear margins are trimmed off before
 * upload and take no room on the hull.
 *
 * <p>Pure: bytes and files in, bytes and numbers out.
 */
public final class DecalImages {
    private DecalImages() {}

    /** The eight bytes every PNG starts with. */
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    /** A pixel at least this opaque is shown; below it, it is clear. */
    private static final int OPAQUE = 128;

    /** The widest picture read at all, in pixels a side; larger ones are read subsampled. */
    private static final int LARGEST_READ = 4096;

    /** What is wrong with a picture offered to the server. */
    public enum Refusal {
        /** Not a readable PNG. */
        NOT_PNG,
        /** More bytes than allowed. */
        TOO_LARGE,
        /** Wider or taller than allowed. */
        TOO_WIDE,
        /** The bytes do not hash to the name they came under. */
        HASH
    }

    /** The outcome of checking a picture: the refusal is null when it passed; the size is
     *  known once the header could be read, and 0 before. */
    public record Checked(Refusal refusal, int width, int height) {
        public boolean ok() {
            return refusal == null;
        }
    }

    /** A picture ready to upload: its name, its PNG bytes and its size in pixels. */
    public record Prepared(String sha, byte[] png, int width, int height) {}

    /**
     * Whether {@code png} may be stored as picture {@code sha}: at most {@code maxBytes}
     * long, a PNG whose header says at most {@code maxSide} pixels a side, whose bytes
     * hash to {@code sha} and which decodes whole. The header is read before anything is
     * decoded, so an oversized picture is refused without being unpacked.
     */
    public static Checked check(byte[] png, String sha, int maxBytes, int maxSide) {
        if (png == null || png.length > maxBytes) {
            return new Checked(Refusal.TOO_LARGE, 0, 0);
        }
        int[] size = header(png);
        if (size == null) {
            return new Checked(Refusal.NOT_PNG, 0, 0);
        }
        int w = size[0], h = size[1];
        if (w > maxSide || h > maxSide) {
            return new Checked(Refusal.TOO_WIDE, w, h);
        }
        if (!sha256(png).equals(sha)) {
            return new Checked(Refusal.HASH, w, h);
        }
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
            if (image == null || image.getWidth() != w || image.getHeight() != h) {
                return new Checked(Refusal.NOT_PNG, w, h);
            }
        } catch (IOException | RuntimeException e) {
            return new Checked(Refusal.NOT_PNG, w, h);
        }
        return new Checked(null, w, h);
    }

    /**
     * The width and height a PNG's header gives, or null when the bytes are not a PNG
     * starting with a sound header.
     */
    private static int[] header(byte[] png) {
        // signature, then the IHDR chunk: length 13, type, width, height, ...
        if (png.length < 33 || !Arrays.equals(png, 0, 8, SIGNATURE, 0, 8)) return null;
        ByteBuffer b = ByteBuffer.wrap(png);
        if (b.getInt(8) != 13 || b.getInt(12) != 0x49484452) return null; // "IHDR"
        int w = b.getInt(16), h = b.getInt(20);
        return w > 0 && h > 0 ? new int[]{w, h} : null;
    }

    /**
     * Reads any picture the platform can (PNG, JPEG, GIF, BMP...), trims its clear
     * margins, scales it down so neither side is over {@code maxSide} keeping its shape,
     * and writes it as a PNG named by its hash.
     *
     * @throws IOException when the file cannot be read or is no picture
     * @throws IllegalArgumentException when nothing in it would show
     */
    public static Prepared prepare(Path file, int maxSide) throws IOException {
        BufferedImage image = trim(argb(read(file)));
        if (image == null) {
            throw new IllegalArgumentException("The picture is clear all over");
        }
        image = fit(image, Math.max(1, maxSide));
        byte[] png = png(image);
        return new Prepared(sha256(png), png, image.getWidth(), image.getHeight());
    }

    /** Reads the file's first picture, subsampled when it is over {@link #LARGEST_READ} a side. */
    private static BufferedImage read(Path file) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(file.toFile())) {
            if (in == null) throw new IOException("Cannot open " + file);
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) throw new IOException("Not a picture: " + file);
            ImageReader reader = readers.next();
            try {
                reader.setInput(in, true, true);
                int w = reader.getWidth(0), h = reader.getHeight(0);
                if (w <= 0 || h <= 0) throw new IOException("A picture without pixels: " + file);
                ImageReadParam param = reader.getDefaultReadParam();
                int step = (Math.max(w, h) + LARGEST_READ - 1) / LARGEST_READ;
                if (step > 1) param.setSourceSubsampling(step, step, 0, 0);
                return reader.read(0, param);
            } finally {
                reader.dispose();
            }
        }
    }

    /** The picture as 8-bit ARGB, with alpha cut to shown or clear; a clear pixel keeps its
     *  colour, so scaling does not darken the edges it borders. */
    static BufferedImage argb(BufferedImage in) {
        BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(in, 0, 0, null);
        g.dispose();
        for (int y = 0; y < out.getHeight(); y++) {
            for (int x = 0; x < out.getWidth(); x++) {
                int p = out.getRGB(x, y);
                out.setRGB(x, y, (p >>> 24) >= OPAQUE ? p | 0xFF000000 : p & 0x00FFFFFF);
            }
        }
        return out;
    }

    /** The smallest part of the picture holding every shown pixel, or null when none is shown. */
    static BufferedImage trim(BufferedImage in) {
        int x0 = in.getWidth(), y0 = in.getHeight(), x1 = -1, y1 = -1;
        for (int y = 0; y < in.getHeight(); y++) {
            for (int x = 0; x < in.getWidth(); x++) {
                if ((in.getRGB(x, y) >>> 24) == 0) continue;
                x0 = Math.min(x0, x); x1 = Math.max(x1, x);
                y0 = Math.min(y0, y); y1 = Math.max(y1, y);
            }
        }
        if (x1 < 0) return null;
        if (x0 == 0 && y0 == 0 && x1 == in.getWidth() - 1 && y1 == in.getHeight() - 1) return in;
        BufferedImage out = new BufferedImage(x1 - x0 + 1, y1 - y0 + 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(in, -x0, -y0, null);
        g.dispose();
        return out;
    }

    /**
     * The picture scaled down, keeping its shape, until neither side is over
     * {@code maxSide}: halved while it is more than twice too big, then one bilinear
     * step, so fine detail is averaged rather than skipped. Alpha is cut again after.
     */
    static BufferedImage fit(BufferedImage in, int maxSide) {
        int w = in.getWidth(), h = in.getHeight();
        if (w <= maxSide && h <= maxSide) return in;
        double scale = (double) maxSide / Math.max(w, h);
        int tw = Math.max(1, (int) Math.round(w * scale)), th = Math.max(1, (int) Math.round(h * scale));
        BufferedImage cur = in;
        while (cur.getWidth() / 2 >= tw && cur.getHeight() / 2 >= th) {
            cur = scaled(cur, cur.getWidth() / 2, cur.getHeight() / 2);
        }
        if (cur.getWidth() != tw || cur.getHeight() != th) cur = scaled(cur, tw, th);
        return argb(cur);
    }

    private static BufferedImage scaled(BufferedImage in, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(in, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "png", out)) throw new IOException("No PNG writer");
        return out.toByteArray();
    }

    /** The SHA-256 of the bytes in lower-case hex, as {@link dev.mcmod.hdfv.look.Sticker} names pictures. */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is missing", e);
        }
    }
}
