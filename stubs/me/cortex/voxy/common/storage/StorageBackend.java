// Stand-in for Voxy's storage backend: saved sections kept in memory, run-length encoded, instead of on disk.
package me.cortex.voxy.common.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;
import me.cortex.voxy.common.world.WorldEngine;

public class StorageBackend {
    /** A saved section: its voxels as (value, run length) pairs, and its non-empty child bits. */
    private record Saved(long[] runs, byte nonEmptyChildren) {
    }

    private final Map<Long, Saved> sections = new ConcurrentHashMap<>();

    /** Saves a copy of the voxels and child bits under the section id, replacing what was there. */
    public void save(long id, long[] data, byte nonEmptyChildren) {
        long[] runs = new long[16];
        int used = 0;
        for (int i = 0; i < data.length; ) {
            long value = data[i];
            int start = i;
            while (i < data.length && data[i] == value) {
                i++;
            }
            if (used + 2 > runs.length) {
                runs = java.util.Arrays.copyOf(runs, runs.length * 2);
            }
            runs[used++] = value;
            runs[used++] = i - start;
        }
        this.sections.put(id, new Saved(java.util.Arrays.copyOf(runs, used), nonEmptyChildren));
    }

    /**
     * Fills {@code into} with the saved voxels of the id and returns its child bits, or returns -1
     * (leaving {@code into} alone) when nothing is saved there.
     */
    public int load(long id, long[] into) {
        Saved saved = this.sections.get(id);
        if (saved == null) {
            return -1;
        }
        int at = 0;
        long[] runs = saved.runs();
        for (int i = 0; i < runs.length; i += 2) {
            int length = (int) runs[i + 1];
            java.util.Arrays.fill(into, at, at + length, runs[i]);
            at += length;
        }
        return saved.nonEmptyChildren() & 0xFF;
    }

    public boolean contains(long id) {
        return this.sections.containsKey(id);
    }

    /** Every saved position at a level. */
    public void iteratePositions(int level, LongConsumer consumer) {
        for (Long id : this.sections.keySet()) {
            if (WorldEngine.getLevel(id) == level) {
                consumer.accept(id);
            }
        }
    }

    /** How many sections are saved at a level. */
    public long count(int level) {
        long[] count = {0};
        this.iteratePositions(level, id -> count[0]++);
        return count[0];
    }

    public void delete(long id) {
        this.sections.remove(id);
    }
}
