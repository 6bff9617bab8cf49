// Stand-in for Minecraft's NbtIo: reads the real gzip-compressed NBT binary format (big-endian, named root compound).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    /** readCompressed: a gzip stream holding one named compound tag. */
    public static CompoundTag m_128939_(InputStream stream) throws IOException {
        // These streams are never closed here, while the game's method closes them, and so the
        // given stream, before returning.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)));
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag, not type " + type);
        }
        in.readUTF(); // the root's name, unused
        return (CompoundTag) read(in, type, 0);
    }

    private static Tag read(DataInput in, byte type, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("NBT tag nested too deep");
        switch (type) {
            case 1: return new ValueTag(type, in.readByte());
            case 2: return new ValueTag(type, in.readShort());
            case 3: return new ValueTag(type, in.readInt());
            case 4: return new ValueTag(type, in.readLong());
            case 5: return new ValueTag(type, in.readFloat());
            case 6: return new ValueTag(type, in.readDouble());
            case 7: {
                byte[] bytes = new byte[length(in)];
                in.readFully(bytes);
                return new ValueTag(type, bytes);
            }
            case 8: return new ValueTag(type, in.readUTF());
            case 9: {
                byte elementType = in.readByte();
                int count = length(in);
                // An empty list keeps element type 0 here, while the game keeps the type byte read
                // from the stream.
                ListTag list = new ListTag();
                for (int i = 0; i < count; i++) list.add(read(in, elementType, depth + 1));
                return list;
            }
            case 10: {
                CompoundTag compound = new CompoundTag();
                for (byte child = in.readByte(); child != 0; child = in.readByte()) {
                    String name = in.readUTF();
                    compound.m_128365_(name, read(in, child, depth + 1));
                }
                return compound;
            }
            case 11: {
                int[] ints = new int[length(in)];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                return new ValueTag(type, ints);
            }
            case 12: {
                long[] longs = new long[length(in)];
                for (int i = 0; i < longs.length; i++) longs[i] = in.readLong();
                return new ValueTag(type, longs);
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int length(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) throw new IOException("Negative NBT length " + length);
        return length;
    }
}
