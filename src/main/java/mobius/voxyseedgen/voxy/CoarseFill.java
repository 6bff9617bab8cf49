package mobius.voxyseedgen.voxy;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.terrain.SeedTerrain;
import mobius.voxyseedgen.terrain.TerrainSettings;

/**
 * Writes the sections the coarse rings plan, one budgeted batch at a time
 * spread over worker threads, and reports how far it has got.
 */
final class CoarseFill {
    /**
     * Sections handed to each thread per batch. With 4 threads a batch holds at most 1024.
     */
    private static final int PER_THREAD = 256;

    // Which sections have been written, and how far the planned list has been
    // read in the ring's current generation of it.
    private final LongOpenHashSet written = new LongOpenHashSet();
    private int readTo;
    /**
     * -1 matches no generation, so the first writeSome always starts at the head of the list.
     */
    private int readGeneration = -1;

    private final SeedTerrain terrain;
    private final WorldEngine engine;
    private final FillStats stats;
    private final Runnable waitForVoxy;
    private static final TerrainSettings PLAIN = new TerrainSettings(false, false, false, false);

    // Whether Voxy already holds a non-empty section at this id, in which case
    // it is kept rather than written again.
    private boolean alreadyThere(long id) {
        // A section acquired here must be released, which the finally below does on every path.
        WorldSection have = engine.acquireIfExists(id);
        if (have == null) {
            return false;
        }
        try {
            // Scanned from the top.
            long[] raw = have._unsafeGetRawDataArray();
            for (int i = raw.length - 1; i >= 0; i--) {
                if (!Mapper.isAir(raw[i])) {
                    CoarseRings.hasGround(id);
                    return true;
                }
            }
        } finally {
            have.release();
        }
        return false;
    }
    /**
     * Only updated as sections are queued. It is used only in the progress line.
     */
    private int onLevel = CoarseLevels.FIRST;
    private int accounted;
    private long sections;
    private long columns;
    private long writeNanos;

    CoarseFill(SeedTerrain terrain, WorldEngine engine, FillStats stats, Runnable waitForVoxy) {
        this.terrain = terrain;
        this.engine = engine;
        this.stats = stats;
        this.waitForVoxy = waitForVoxy;
    }

    /**
     * Writes one budgeted batch of what the rings have planned and reports
     * progress. Returns how many sections were written.
     */
    int writeSome(int threads, BooleanSupplier stopped) {
        int size = CoarseRings.planned();
        if (size == 0) {
            return 0;
        }
        if (CoarseRings.generation() != this.readGeneration) {
            // Replanned: the list is new, so it is read from the start again.
            // The written set is kept.
            this.readGeneration = CoarseRings.generation();
            this.readTo = 0;
            this.accounted = 0;
        }
        int budget = Math.max(1, threads) * PER_THREAD;
        long[] batch = new long[Math.min(budget, size)];
        int[] places = new int[batch.length];
        int count = 0;
        // Stops at the end of the list or when the batch is full. readTo keeps its place for the
        // next call.
        while (this.readTo < size && count < batch.length) {
            int place = this.readTo++;
            long id = CoarseRings.plannedAt(place);
            if (id == 0L) {
                // A square withdrawn since it was planned: nothing to write, so it is accounted for.
                this.accounted++;
                continue;
            }
            if (!this.written.add(id)) {
                // Written already: the ring only has to learn about it again.
                CoarseRings.readyAt(place);
                this.accounted++;
                continue;
            }
            if (alreadyThere(id)) {
                // Already in Voxy: counted as done without being written.
                CoarseRings.readyAt(place);
                this.reused++;
                this.accounted++;
                continue;
            }
            places[count] = place;
            batch[count++] = id;
            // Records the level of the last queued id for the progress line.
            this.onLevel = WorldEngine.getLevel(id);
        }
        if (count == 0) {
            // Nothing new to write in this pass.
            if (this.readTo >= size && this.accounted < size) {
                // Everything was read but not all of it accounted for: read
                // the list again so the missing squares are asked for again.
                this.readTo = 0;
                this.accounted = 0;
            }
            report(0, size);
            return 0;
        }
        long startedAt = System.nanoTime();
        // Only slots a worker wrote add to accounted. Slots cut short by a stop or failed are
        // dropped from written in across, so a later pass queues them again.
        int done = across(batch, places, count, threads, stopped);
        this.accounted += done;
        this.writeNanos += System.nanoTime() - startedAt;
        this.sections += done;
        // Each section is counted as 32 by 32 columns.
        this.columns += 1024L * done;
        report(count, size);
        return done;
    }

    /**
     * Returns how many of the batch were written. Workers take slots off a shared counter, so each
     * slot goes to exactly one thread.
     */
    private int across(long[] batch, int[] places, int count, int threads, BooleanSupplier stopped) {
        // Which ones were written, so the rest can be asked for again.
        boolean[] wrote = new boolean[count];
        AtomicInteger next = new AtomicInteger();
        // Never more threads than sections, and always at least one.
        int wanted = Math.max(1, Math.min(threads, count));
        List<Thread> workers = new ArrayList<>(wanted);
        for (int i = 0; i < wanted; i++) {
            Thread worker = new Thread(() -> {
                // Each worker owns its two writers. rootable picks which one a section goes
                // through.
                LadderWriter asChild = new LadderWriter(this.engine, this.terrain.minY(), this.terrain.maxY(), this.stats, true, this.waitForVoxy);
                LadderWriter asRoot = new LadderWriter(engine, terrain.minY(), terrain.maxY(), this.stats, false, this.waitForVoxy);
                int slot;
                // Checked before each slot, so a stop leaves the rest of the batch untouched.
                while (!stopped.getAsBoolean() && (slot = next.getAndIncrement()) < count) {
                    if (write(CoarseRings.rootable(batch[slot]) ? asRoot : asChild, batch[slot])) {
                        wrote[slot] = true;
                        CoarseRings.readyAt(places[slot]);
                    }
                }
            }, "VoxySeedGen coarse #" + i);
            worker.setDaemon(true);
            worker.setPriority(Thread.MIN_PRIORITY);
            workers.add(worker);
            worker.start();
        }
        // join makes each worker's writes to wrote visible on this thread. An interrupt does not
        // end the wait, so every slot is accounted for below; the flag is restored after it.
        boolean interrupted = false;
        for (int at = 0; at < workers.size(); ) {
            try {
                workers.get(at).join();
                at++;
            } catch (InterruptedException again) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        int done = 0;
        for (int at = 0; at < count; at++) {
            if (wrote[at]) {
                done++;
            } else {
                this.written.remove(batch[at]);
            }
        }
        return done;
    }

    /**
     * At level 5, blocks = 32 << 5 = 1024 and the step is 1 << 5 = 32, so a section samples 32
     * points across. Section x = 3 starts at block 3072. Returns whether the section was written.
     */
    private boolean write(LadderWriter ladder, long id) {
        int level = WorldEngine.getLevel(id);
        int blocks = CoarseLevels.sectionBlocks(level);
        int originX = WorldEngine.getX(id) * blocks;
        int originZ = WorldEngine.getZ(id) * blocks;
        try {
            // Let Voxy catch up before writing.
            this.waitForVoxy.run();
            // Shifting the origin right by 4 gives the chunk coordinate, so 3072 becomes 192.
            ladder.beginTile(originX >> 4, originZ >> 4, 0L, level, level);
            this.terrain.buildTile(originX, originZ, blocks, 1 << level, PLAIN, ladder);
            ladder.endTile();
            ladder.endPass();
            return true;
        } catch (RuntimeException | LinkageError problem) {
            VoxySeedGen.LOGGER.warn("Voxy SeedGen could not write the level {} section at {}, {}: {}",
                    level, originX, originZ, problem.toString());
            return false;
        }
    }

    private void report(int justNow, int wantedTotal) {
        // Progress is logged at most every ten seconds. The finished line is logged at once, but
        // only once until work resumes.
        boolean finished = justNow == 0 && this.accounted >= wantedTotal;
        if (finished && this.said) {
            return;
        }
        if (!finished && System.nanoTime() < this.reportAt) {
            return;
        }
        this.reportAt = System.nanoTime() + 10_000_000_000L;
        this.said = finished;
        double seconds = this.writeNanos / 1_000_000_000.0;
        // The percentage counts what was written and what was in Voxy already
        // together.
        VoxySeedGen.LOGGER.info(
                "Voxy SeedGen coarse{}: {} of {} sections ({}%), on level {} of {}, {} already there, {} columns in {} s, {} columns/s",
                finished ? " done" : "", this.sections, wantedTotal,
                wantedTotal > 0 ? Math.round(100.0 * (this.sections + this.reused) / wantedTotal) : 100,
                this.onLevel, CoarseLevels.LAST, this.reused, this.columns, String.format("%.1f", seconds),
                seconds > 0 ? Math.round(this.columns / seconds) : 0);
    }

    /**
     * Starts at 0, so the first report is logged straight away.
     */
    private long reportAt;
    private boolean said;
    private long reused;
}
