package mobius.voxyseedgen.voxy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a fill wrote, kept by what it wrote it about.
 *
 * Kept per key, so a fill with the same key can be stopped and continued
 * without writing again what was already written.
 */
public final class FillProgress {

    private static final int MOST = 16;

    /** The progress of one fill. */
    public static final class Held {

        /** What was drawn, and so not owed again. */
        final WrittenTiles written = new WrittenTiles();

        /** Where this fill has gone, in columns. */
        volatile int swept;
    }

    /**
     * Every field takes part in equality, so a change to any one of them, including the origin,
     * gets a fresh Held.
     */
    record Key(String world, String dimension, String settings, boolean detailByDistance,
            boolean continuous, int originChunkX, int originChunkZ) {}

    /** The most recently used fills, at most sixteen, the least recently used dropped first. */
    private static final Map<Key, Held> KEPT = new LinkedHashMap<Key, Held>(16, 0.75f, true) {
        // The map is in access order, so the least recently used entry goes first. This runs after
        // each insert and drops one entry once a seventeenth arrives.
        @Override protected boolean removeEldestEntry(Map.Entry<Key, Held> eldest) {
            return size() > MOST;
        }
    };

    private FillProgress() {}

    /**
     * Synchronized because an access-order map reorders itself even on lookup. Equal keys share
     * one Held.
     */
    static synchronized Held resume(Key key) {
        return KEPT.computeIfAbsent(key, fresh -> new Held());
    }

    /** Drops everything kept. */
    public static synchronized void forget() {
        KEPT.clear();
    }
}
