package dev.mcmod.hdfv.neoforge.assembly;

/**
 * Deflate-compressed storage of the vehicle JSON held on a blueprint
 * stack, for both disk and network.
 */
public final class Packed {

    /** Longest vehicle JSON accepted, in characters. */
    public static final int MAX = 1 << 20;
    /** Longest compressed payload accepted over the network, in bytes. */
    public static final int MAX_BYTES = 262144;

    private Packed() {}

    /** Deflate a drawing for the component. */
    public static byte[] pack(String json) {
        // The limit counts UTF-16 chars, not bytes. In UTF-8 a char takes at most 3 bytes, so the
        // input can reach about 3 MiB.
        if (json.length() > MAX) {
            throw new IllegalArgumentException("Vehicle JSON longer than " + MAX + " characters");
        }
        java.util.zip.Deflater deflater = new java.util.zip.Deflater(
                java.util.zip.Deflater.BEST_COMPRESSION);
        deflater.setInput(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        deflater.finish();
        var out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
        // Releases the deflater's native memory. The Deflater is not reused afterwards.
        deflater.end();
        return out.toByteArray();
    }

    /** Inflate a component back into a drawing. */
    public static String unpack(byte[] packed) {
        // An empty array yields an empty string without running the inflater.
        if (packed.length == 0) return "";
        java.util.zip.Inflater inflater = new java.util.zip.Inflater();
        inflater.setInput(packed);
        var out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // If the inflater makes no progress because it needs more input or a dictionary,
                // the loop stops and the text inflated so far is returned.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(buffer, 0, n);
                // Caps output at MAX * 4 = 4,194,304 bytes, above the roughly 3 MiB that pack can
                // produce. This limits how far a small payload can expand.
                if (out.size() > MAX * 4) {
                    throw new IllegalArgumentException("Vehicle JSON too long");
                }
            }
        } catch (java.util.zip.DataFormatException e) {
            throw new IllegalArgumentException("Damaged vehicle data", e);
        } finally {
            // Frees native memory on every path, including the exceptions.
            inflater.end();
        }
        return out.toString(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Disk codec: the deflated bytes as a byte buffer. */
    public static final com.mojang.serialization.Codec<String> CODEC =
            com.mojang.serialization.Codec.BYTE_BUFFER.xmap(buffer -> {
                byte[] bytes = new byte[buffer.remaining()];
                // Copies from a duplicate, so the caller's buffer position does not move.
                buffer.duplicate().get(bytes);
                return unpack(bytes);
            }, json -> java.nio.ByteBuffer.wrap(pack(json)));

    /** Network codec: the deflated bytes, at most {@link #MAX_BYTES} long. */
    public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, String>
            STREAM_CODEC = net.minecraft.network.codec.ByteBufCodecs.byteArray(MAX_BYTES)
                    .map(Packed::unpack, Packed::pack);
}
