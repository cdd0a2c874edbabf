// Stand-in for Minecraft's NbtIo: only the members that the mod calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Reads and writes compound tags in the binary NBT format (named root, big-endian), gzipped or plain. */
public class NbtIo {
    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        try (DataInputStream d = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return read(d, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        // Opens the file with default options; Minecraft's writeCompressed to a path also asks for
        // synchronous writes.
        try (OutputStream out = Files.newOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream d = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            write(tag, d);
        }
    }

    public static CompoundTag read(DataInput in) throws IOException {
        return read(in, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        if (readAnyTag(in, accounter) instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        writeAnyTag(tag, out);
    }

    /** One tag with its type and an empty name, as the root of a file or a network message. */
    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        // Writes an empty name after the type byte; Minecraft's writeAnyTag is the unnamed network
        // form and writes no name, so these bytes differ from the game's packets.
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            out.writeUTF("");
            writePayload(tag, out);
        }
    }

    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        // An end tag gives null here, where Minecraft returns its EndTag instance; Minecraft's
        // readAnyTag also reads no name before the payload.
        if (type == Tag.TAG_END) return null;
        in.readUTF();
        return readPayload(type, in, accounter, 0);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case ByteTag t -> out.writeByte(t.value());
            case ShortTag t -> out.writeShort(t.value());
            case IntTag t -> out.writeInt(t.intValue());
            case LongTag t -> out.writeLong(t.longValue());
            case FloatTag t -> out.writeFloat(t.floatValue());
            case DoubleTag t -> out.writeDouble(t.doubleValue());
            case ByteArrayTag t -> {
                out.writeInt(t.size());
                out.write(t.getAsByteArray());
            }
            case StringTag t -> out.writeUTF(t.value());
            case ListTag t -> {
                byte type = t.isEmpty() ? Tag.TAG_END : t.get(0).getId();
                out.writeByte(type);
                out.writeInt(t.size());
                for (Tag e : t) writePayload(e, out);
            }
            case CompoundTag t -> {
                for (String key : t.keySet()) {
                    Tag e = t.get(key);
                    out.writeByte(e.getId());
                    out.writeUTF(key);
                    writePayload(e, out);
                }
                out.writeByte(Tag.TAG_END);
            }
            case IntArrayTag t -> {
                out.writeInt(t.size());
                for (int v : t.getAsIntArray()) out.writeInt(v);
            }
            case LongArrayTag t -> {
                out.writeInt(t.size());
                for (long v : t.getAsLongArray()) out.writeLong(v);
            }
            default -> throw new IOException("Unknown tag " + tag.getClass().getName());
        }
    }

    private static Tag readPayload(byte type, DataInput in, NbtAccounter a, int depth) throws IOException {
        // Too much nesting fails with IOException here; Minecraft's accounter tracks the depth
        // itself and throws NbtAccounterException.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            case Tag.TAG_BYTE -> { a.accountBytes(9); return ByteTag.valueOf(in.readByte()); }
            case Tag.TAG_SHORT -> { a.accountBytes(10); return ShortTag.valueOf(in.readShort()); }
            case Tag.TAG_INT -> { a.accountBytes(12); return IntTag.valueOf(in.readInt()); }
            case Tag.TAG_LONG -> { a.accountBytes(16); return LongTag.valueOf(in.readLong()); }
            case Tag.TAG_FLOAT -> { a.accountBytes(12); return FloatTag.valueOf(in.readFloat()); }
            case Tag.TAG_DOUBLE -> { a.accountBytes(16); return DoubleTag.valueOf(in.readDouble()); }
            case Tag.TAG_BYTE_ARRAY -> {
                int n = in.readInt();
                a.accountBytes(24L + n);
                byte[] b = new byte[n];
                in.readFully(b);
                return new ByteArrayTag(b);
            }
            case Tag.TAG_STRING -> {
                String s = in.readUTF();
                a.accountBytes(36L + 2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_LIST -> {
                byte element = in.readByte();
                int n = in.readInt();
                a.accountBytes(37L + 4L * Math.max(0, n));
                ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(readPayload(element, in, a, depth + 1));
                return l;
            }
            case Tag.TAG_COMPOUND -> {
                a.accountBytes(48);
                CompoundTag c = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    a.accountBytes(28L + 2L * key.length());
                    c.put(key, readPayload(t, in, a, depth + 1));
                }
                return c;
            }
            case Tag.TAG_INT_ARRAY -> {
                int n = in.readInt();
                a.accountBytes(24L + 4L * n);
                int[] v = new int[n];
                for (int i = 0; i < n; i++) v[i] = in.readInt();
                return new IntArrayTag(v);
            }
            case Tag.TAG_LONG_ARRAY -> {
                int n = in.readInt();
                a.accountBytes(24L + 8L * n);
                long[] v = new long[n];
                for (int i = 0; i < n; i++) v[i] = in.readLong();
                return new LongArrayTag(v);
            }
            default -> throw new IOException("Invalid tag id: " + type);
        }
    }
}
