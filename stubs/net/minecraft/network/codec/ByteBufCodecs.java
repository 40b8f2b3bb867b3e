// Stand-in for Minecraft's ByteBufCodecs: stream codecs for numbers, strings, byte arrays, NBT and lists.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
        (buf, v) -> new FriendlyByteBuf(buf).writeVarInt(v), buf -> new FriendlyByteBuf(buf).readVarInt());
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(Short.MAX_VALUE);

    /** A compound as binary NBT: type byte, empty root name, then the payload. */
    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of((buf, tag) -> {
        try (ByteBufOutputStream out = new ByteBufOutputStream(buf)) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            writeTag(out, tag);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }, buf -> {
        try (ByteBufInputStream in = new ByteBufInputStream(buf)) {
            byte type = in.readByte();
            if (type != Tag.TAG_COMPOUND) throw new IllegalStateException("Expected a compound tag, got type " + type);
            in.readUTF();
            // Only the depth is capped here; Minecraft also caps how many bytes a read tag may
            // take.
            return (CompoundTag) readTag(in, type, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });

    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> new FriendlyByteBuf(buf).writeUtf(s, maxLength),
            buf -> new FriendlyByteBuf(buf).readUtf(maxLength));
    }

    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxLength) {
        return StreamCodec.of((buf, bytes) -> {
            if (bytes.length > maxLength) throw new IllegalArgumentException("Byte array too long: " + bytes.length + " > " + maxLength);
            new FriendlyByteBuf(buf).writeByteArray(bytes);
        }, buf -> new FriendlyByteBuf(buf).readByteArray(maxLength));
    }

    /** A value sent as its varint id. */
    public static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((buf, v) -> new FriendlyByteBuf(buf).writeVarInt(toId.applyAsInt(v)),
            buf -> byId.apply(new FriendlyByteBuf(buf).readVarInt()));
    }

    /** A list: its size as a varint, at most maxSize, then each element. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> StreamCodec.of((buf, list) -> {
            // Throws IllegalArgumentException here; Minecraft's list codec throws netty's
            // EncoderException for too many elements.
            if (list.size() > maxSize) throw new IllegalArgumentException("List too long: " + list.size() + " > " + maxSize);
            new FriendlyByteBuf(buf).writeVarInt(list.size());
            for (V v : list) element.encode(buf, v);
        }, buf -> {
            int n = new FriendlyByteBuf(buf).readVarInt();
            // Throws IllegalStateException here; Minecraft's list codec throws netty's
            // DecoderException for a size above the maximum.
            if (n < 0 || n > maxSize) throw new IllegalStateException("List size " + n + " outside [0;" + maxSize + "]");
            List<V> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) list.add(element.decode(buf));
            return list;
        });
    }

    private static void writeTag(DataOutput out, Tag tag) throws IOException {
        switch (tag) {
            case CompoundTag c -> {
                for (String key : c.getAllKeys()) {
                    Tag t = c.get(key);
                    out.writeByte(t.getId());
                    out.writeUTF(key);
                    writeTag(out, t);
                }
                out.writeByte(Tag.TAG_END);
            }
            case ListTag l -> {
                out.writeByte(l.getElementType());
                out.writeInt(l.size());
                for (Tag t : l) writeTag(out, t);
            }
            case StringTag s -> out.writeUTF(s.getAsString());
            case ByteArrayTag a -> {
                out.writeInt(a.getAsByteArray().length);
                out.write(a.getAsByteArray());
            }
            case IntArrayTag a -> {
                out.writeInt(a.getAsIntArray().length);
                for (int v : a.getAsIntArray()) out.writeInt(v);
            }
            case LongArrayTag a -> {
                out.writeInt(a.getAsLongArray().length);
                for (long v : a.getAsLongArray()) out.writeLong(v);
            }
            case NumericTag n -> {
                switch (n.getId()) {
                    case Tag.TAG_BYTE -> out.writeByte(n.getAsByte());
                    case Tag.TAG_SHORT -> out.writeShort(n.getAsShort());
                    case Tag.TAG_INT -> out.writeInt(n.getAsInt());
                    case Tag.TAG_LONG -> out.writeLong(n.getAsLong());
                    case Tag.TAG_FLOAT -> out.writeFloat(n.getAsFloat());
                    case Tag.TAG_DOUBLE -> out.writeDouble(n.getAsDouble());
                    default -> throw new IllegalArgumentException("Unknown number tag type " + n.getId());
                }
            }
            default -> throw new IllegalArgumentException("Unknown tag type " + tag.getId());
        }
    }

    private static Tag readTag(DataInput in, byte type, int depth) throws IOException {
        if (depth > 512) throw new IllegalStateException("NBT nested deeper than 512");
        return switch (type) {
            case Tag.TAG_BYTE -> ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT -> ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT -> IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG -> LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT -> FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE -> DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING -> StringTag.valueOf(in.readUTF());
            case Tag.TAG_BYTE_ARRAY -> {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                yield new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                yield new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                yield new LongArrayTag(a);
            }
            case Tag.TAG_LIST -> {
                byte element = in.readByte();
                int n = in.readInt();
                ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(readTag(in, element, depth + 1));
                yield l;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    c.put(key, readTag(in, t, depth + 1));
                }
                yield c;
            }
            default -> throw new IllegalStateException("Unknown NBT tag type " + type);
        };
    }
}
