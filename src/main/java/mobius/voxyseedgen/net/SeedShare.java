package mobius.voxyseedgen.net;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * The messages the two sides exchange. Each starts with the format it was written at, and a message
 * at any other format is refused. Lists are sent as plain names.
 */
public final class SeedShare {

    /**
     * A message at any other format is refused by reader, so this has to change whenever any
     * layout below changes, and both sides must agree on it.
     */
    public static final int FORMAT = 9;

    private SeedShare() {
    }

    /** A mod and the version it is at. */
    public record Mod(String id, String version) {
        /** "id version" when there is one, the bare id when there is not. */
        @Override
        public String toString() {
            // A missing version is sent as an empty string, so a Mod read back has "" where the
            // writer had null. Both print as the bare id.
            return this.version == null || this.version.isEmpty() ? this.id : this.id + " " + this.version;
        }
    }

    /**
     * The client's mods with their versions, its worldgen description, and its data pack names.
     */
    public record ClientMods(List<Mod> mods, String worldgen, List<String> packs) {
    }

    /**
     * The layout is format, mods, worldgen and then pack names, and readClientMods reads them in
     * this same order.
     */
    public static byte[] write(final ClientMods mods) {
        final var out = buffer();
        writeMods(out, mods.mods());
        out.m_130070_(mods.worldgen());
        writeNames(out, mods.packs());
        return bytes(out);
    }

    public static ClientMods readClientMods(final byte[] bytes) {
        final var in = reader(bytes);
        // Java evaluates arguments left to right, so these reads follow the order the fields were
        // written in.
        return new ClientMods(readMods(in), in.m_130277_(), readNames(in));
    }

    /**
     * Which world to draw from: one dimension, and the seed and world type that draw it.
     */
    public record World(ResourceKey<Level> dimension, long seed, ResourceLocation worldType) {
    }

    public static byte[] write(final World world) {
        final var out = buffer();
        out.m_236858_(world.dimension());
        out.writeLong(world.seed());
        out.m_130085_(world.worldType());
        return bytes(out);
    }

    public static World readWorld(final byte[] bytes) {
        final var in = reader(bytes);
        return new World(in.m_236801_(Registries.f_256858_), in.readLong(), in.m_130281_());
    }

    /** Mods to install, mods to remove, data packs, and a note. */
    public record Refusal(List<Mod> install, List<String> remove, List<String> packs, String note) {
    }

    public static byte[] write(final Refusal refusal) {
        final var out = buffer();
        writeMods(out, refusal.install());
        writeNames(out, refusal.remove());
        writeNames(out, refusal.packs());
        // A null note is sent as empty, so it reads back as "" rather than null.
        out.m_130070_(refusal.note() == null ? "" : refusal.note());
        return bytes(out);
    }

    public static Refusal readRefusal(final byte[] bytes) {
        final var in = reader(bytes);
        // Remove comes before packs, matching the order in write.
        return new Refusal(readMods(in), readNames(in), readNames(in), in.m_130277_());
    }

    private static FriendlyByteBuf buffer() {
        final var out = new FriendlyByteBuf(Unpooled.buffer());
        out.m_130130_(FORMAT);
        return out;
    }

    private static FriendlyByteBuf reader(final byte[] bytes) {
        final var in = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        // The format is checked before any other field is read, and a mismatch throws
        // IllegalStateException.
        final var format = in.m_130242_();
        if (format != FORMAT) {
            throw new IllegalStateException("message is format " + format + ", this reads " + FORMAT);
        }
        return in;
    }

    private static byte[] bytes(final FriendlyByteBuf out) {
        // This copies only the bytes written, not the buffer's whole capacity.
        final var bytes = new byte[out.readableBytes()];
        out.readBytes(bytes);
        return bytes;
    }

    private static void writeNames(final FriendlyByteBuf out, final List<String> names) {
        out.m_130130_(names.size());
        for (final var name : names) {
            out.m_130070_(name);
        }
    }

    private static List<String> readNames(final FriendlyByteBuf in) {
        // Each name takes at least one byte, which bounds the count.
        final var count = readCount(in, 1);
        final List<String> names = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            names.add(in.m_130277_());
        }
        return names;
    }

    private static void writeMods(final FriendlyByteBuf out, final List<Mod> mods) {
        out.m_130130_(mods.size());
        for (final var mod : mods) {
            out.m_130070_(mod.id());
            //A missing version is sent as an empty string.
            out.m_130070_(mod.version() == null ? "" : mod.version());
        }
    }

    private static List<Mod> readMods(final FriendlyByteBuf in) {
        // Each mod is two strings, so it takes at least two bytes.
        final var count = readCount(in, 2);
        final List<Mod> mods = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            mods.add(new Mod(in.m_130277_(), in.m_130277_()));
        }
        return mods;
    }

    /** A list's length, which cannot be more than the bytes left allow, each entry taking at least the given
     * number of bytes. */
    private static int readCount(final FriendlyByteBuf in, final int bytesPerEntry) {
        final var count = in.m_130242_();
        // A negative count, or one larger than the remaining bytes could hold, is refused before
        // it sizes a list. With 10 bytes left, at most 10 names or 5 mods are accepted.
        if (count < 0 || count > in.readableBytes() / bytesPerEntry) {
            throw new IllegalStateException("message lists " + count + " entries in " + in.readableBytes()
                    + " bytes");
        }
        return count;
    }
}
