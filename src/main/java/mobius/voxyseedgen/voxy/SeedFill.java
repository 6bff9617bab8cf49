package mobius.voxyseedgen.voxy;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import me.cortex.voxy.commonImpl.WorldIdentifier;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.config.VoxySeedGenConfig;
import mobius.voxyseedgen.net.SeedSharing;
import mobius.voxyseedgen.sample.BenchProfile;
import mobius.voxyseedgen.terrain.SeedTerrain;
import mobius.voxyseedgen.terrain.TerrainSettings;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Writes terrain generated from the world's seed into Voxy around the player, on background
 * worker threads. A fill that is stopped picks up from its saved progress.
 *
 * - {@code /voxyseedgen stop} -- ends it
 */
public final class SeedFill {
    static final int TILE_CHUNKS = 8;
    /**
     * 8 chunks of 16 blocks: 128 blocks.
     */
    private static final int TILE_BLOCKS = TILE_CHUNKS << 4;

    private static final int REGION_TILES = 4;
    private static final int GROUP_TILES = 4;

    // Half of a square's diagonal, per unit of its side.
    private static final double HALF_DIAGONAL = Math.sqrt(0.5);
    private static final long REPORT_INTERVAL_NANOS = 2_000_000_000L;
    private static final long FOLLOW_INTERVAL_MILLIS = 1_000L;
    private static final long END_WAIT_MILLIS = 10_000L;
    private static final int FOLLOW_TILE_LIMIT = 256;
    private static final int ASKED_TILE_LIMIT = 2048;
    private static final int FRONTIER_TILE_LIMIT = 2048;
    private static final long[] NO_TILES = new long[0];
    // Tiles within this many chunks of the player count as near in the pass statistics.
    private static final int NEAR_CHUNKS = 64;

    // Tiles a worker takes at a time when there are enough of them.
    private static final int TILE_BATCH = 16;

    private static final AtomicReference<SeedFill> RUNNING = new AtomicReference<>();
    private static final ThreadMXBean THREAD_TIMES = ManagementFactory.getThreadMXBean();

    private final Minecraft client;
    private final VoxyInstance voxy;
    private final WorldIdentifier world;
    private final ResourceKey<Level> dimension;
    private final int originChunkX;
    private final int originChunkZ;

    private final int radius;
    // Chunks within this distance of the player are left to the game's real chunks.
    private final int viewDistance;
    private final int threads;
    private final TerrainSettings settings;
    private final boolean detailByDistance;
    private final boolean continuous;
    private final WrittenTiles written;

    private final FillProgress.Held progress;
    private final Map<Long, Integer> demanded = new ConcurrentHashMap<>();
    private volatile long filledAround = Long.MIN_VALUE;

    private final FillStats stats = new FillStats();
    private volatile Thread coordinator;
    private volatile boolean stopRequested;
    private volatile boolean nearFieldQuiet;
    private volatile boolean sweptCircle;

    private volatile boolean announce = true;
    private final boolean debug;
    private volatile Throwable failure;
    private volatile long startedAt;
    private volatile int plannedTiles;
    // Frame rate sampled while a pass runs.
    private int fpsAverage;
    private int fpsWorst;
    // Where the fill is centred: follows the player between passes when continuous.
    private volatile int centerChunkX;
    private volatile int centerChunkZ;
    private long seed;

    private SeedFill(Minecraft client, VoxyInstance voxy, WorldIdentifier world,
                     ResourceKey<Level> dimension, int centerChunkX, int centerChunkZ,
                     int radius, int viewDistance, int threads, VoxySeedGenConfig config) {
        this.client = client;
        this.voxy = voxy;
        this.world = world;
        this.dimension = dimension;
        this.originChunkX = centerChunkX;
        this.originChunkZ = centerChunkZ;
        this.centerChunkX = centerChunkX;
        this.centerChunkZ = centerChunkZ;
        this.radius = radius;
        this.viewDistance = viewDistance;
        this.threads = threads;
        this.settings = config.terrainSettings();
        this.detailByDistance = config.detailByDistance;
        this.continuous = config.continuous;
        this.debug = config.debug;

        // A continuous fill keys its progress on 0, 0, so it resumes wherever it is started. A
        // fixed fill resumes only from the same start chunk.
        this.progress = FillProgress.resume(new FillProgress.Key(
                String.valueOf(world),
                dimension.m_135782_().toString(),
                String.valueOf(this.settings),
                this.detailByDistance,
                this.continuous,
                this.continuous ? 0 : centerChunkX,
                this.continuous ? 0 : centerChunkZ
        ));
        this.written = this.progress.written;
        // A circle already swept to this radius is not walked again: the run goes straight to
        // keeping up.
        this.sweptCircle = this.progress.swept >= radius;
    }

    /** Starts a fill around the player. Replaces one that is already running. */
    public static Component start(int radius, int threads) {
        return start(radius, threads, true);
    }

    public static Component start(int radius, int threads, boolean announce) {
        var client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.f_91074_ == null) {
            return error("Join a world first.");
        }
        // A world this game does not host can only be filled from a seed that has been shared for
        // this dimension.
        if (client.m_91092_() == null && SeedSharing.sharedBasis(client.f_91073_.m_46472_()) == null) {
            return error("This world is not one this game hosts, and it has not shared its seed. "
                    + "If you know it: /voxyseedgen serverseed <seed>");
        }

        var voxy = VoxyCommon.getInstance();
        if (voxy == null || !voxy.isRunning()) {
            return error("Voxy isn't running in this world.");
        }
        var world = WorldIdentifier.of(client.f_91073_);
        if (world == null || !voxy.isIngestEnabled(world)) {
            return error("Voxy isn't taking in terrain right now.");
        }

        var fill = new SeedFill(client, voxy, world, client.f_91073_.m_46472_(),
                client.f_91074_.m_146903_() >> 4, client.f_91074_.m_146907_() >> 4,
                radius, client.f_91066_.m_193772_(), threads, VoxySeedGenConfig.get());
        fill.announce = announce;
        // At most one fill is registered. The one replaced is only asked to stop; its workers wind
        // down on their own.
        var previous = RUNNING.getAndSet(fill);
        if (previous != null) {
            previous.stopRequested = true;
        }
        // The new fill starts once the previous one has ended, or the wait for it has run out.
        Thread restart = new Thread(() -> {
            if (previous != null) {
                previous.awaitEnd();
            }
            fill.run();
        }, "VoxySeedGen fill");
        restart.setDaemon(true);
        // Set before the thread starts, so awaitEnd and stillWorking can see it once the fill is
        // registered.
        fill.coordinator = restart;
        restart.start();

        return Component.m_237113_("Filling " + radius + " chunks around you with "
                + threads + " threads"
                + (previous == null ? "." : ", after stopping the one already running."));
    }

    public static boolean stop() {
        var config = VoxySeedGenConfig.get();
        if (config.continuous) {
            // Turning continuous off is saved, so the next fill started does not follow the
            // player.
            config.continuous = false;
            config.save();
        }
        return endFill();
    }

    /** Stops the running fill when the world closes, leaving the config as it is. */
    public static boolean stopForWorldClosing() {
        return endFill();
    }

    private static boolean endFill() {
        SeedFill fill = RUNNING.get();
        if (fill == null) {
            return false;
        }
        fill.stopRequested = true;
        return true;
    }

    /** True while a fill is running or still winding down. */
    public static boolean stillWorking() {
        SeedFill fill = RUNNING.get();
        if (fill == null) {
            return false;
        }
        Thread t = fill.coordinator;
        return t != null && t.isAlive();
    }

    /** True when no fill is running, the running one is stopping, or it has swept its circle. */
    public static boolean coveredItsCircle() {
        SeedFill fill = RUNNING.get();
        return fill == null || fill.stopRequested || fill.sweptCircle;
    }

    /**
     * False while a tile that {@code position} covers, inside the fill's radius, is written only at
     * the position's level or coarser; true otherwise, and whenever no fill with detail by distance
     * is running in the current dimension.
     */
    public static boolean readyToSubdivide(long position) {
        SeedFill fill = RUNNING.get();
        if (fill == null || fill.stopRequested || fill.failure != null
                || !fill.detailByDistance) {
            return true;
        }
        if (fill.client.f_91073_ == null
                || !fill.client.f_91073_.m_46472_().equals(fill.dimension)) {
            return true;
        }
        int level = WorldEngine.getLevel(position);
        // Only levels 1 to 15 are checked; 32 << 15 blocks still fits in an int.
        if (level < 1 || level > 15) {
            return true;
        }
        // A level-1 position spans 64 blocks, half a tile, so it checks the one tile it lies in.
        // Level 3 spans 256 blocks, which is 2 by 2 tiles. Coordinates times span give blocks, and
        // floorDiv keeps negative ones in the right tile.
        int span = 32 << level;
        int side = Math.max(1, span / TILE_BLOCKS);
        int baseTileX = Math.floorDiv(WorldEngine.getX(position) * span, TILE_BLOCKS);
        int baseTileZ = Math.floorDiv(WorldEngine.getZ(position) * span, TILE_BLOCKS);
        // An unwritten tile reads as -1 here, so it never holds a position back.
        for (int dx = 0; dx < side; dx++) {
            for (int dz = 0; dz < side; dz++) {
                int tileX = baseTileX + dx;
                int tileZ = baseTileZ + dz;
                if (fill.outsideRadius(tileX, tileZ)) {
                    continue;
                }
                // A tile not yet written below this level still has finer fill to come.
                if (fill.written.levelOf(tileX, tileZ, -1) >= level) {
                    return false;
                }
            }
        }
        return true;
    }

    /** True when this run is what is filling {@code dimension}. */
    public static boolean runningIn(ResourceKey<Level> dimension) {
        SeedFill fill = RUNNING.get();
        return fill != null && !fill.stopRequested && fill.dimension.equals(dimension);
    }

    public static Component status() {
        SeedFill fill = RUNNING.get();
        return Component.m_237113_(fill == null ? "No fill is running." : fill.progressLine());
    }

    private void run() {
        WorldEngine engine = null;
        try {
            // Built on the server thread when this game hosts the world.
            var server = this.client.m_91092_();
            var serverLevel = server == null ? null : server.m_129880_(this.dimension);
            SeedTerrain terrain;
            if (serverLevel != null) {
                // The coordinator waits here until the server thread has built the terrain.
                terrain = server.m_18691_(() -> SeedTerrain.createOrNull(serverLevel)).join();
            } else {
                // Otherwise from the seed the server shared.
                var typed = SeedSharing.sharedBasis(this.dimension);
                if (typed == null) {
                    tell(error("The world closed before the fill could start."));
                    return;
                }
                terrain = SeedTerrain.createOrNull(typed);
            }
            if (terrain == null) {
                tell(error("Can't build " + this.dimension.m_135782_() + " from its seed."));
                return;
            }

            engine = this.voxy.getOrCreate(this.world, true);
            if (engine == null) {
                tell(error("Voxy has no storage open for this world."));
                return;
            }
            // Biome ids are handed out up front rather than as chunks are written.
            registerBiomes(engine);

            // A circle already swept plans no tiles, and the progress line then shows 0 planned.
            long[] tiles = this.sweptCircle ? NO_TILES : tileOrder();
            this.plannedTiles = tiles.length;
            this.startedAt = System.nanoTime();
            this.seed = terrain.seed();
            VoxySeedGen.LOGGER.info("Voxy SeedGen fill started in {} of seed {}: radius {} {} chunk {}, {}, {} tiles, {} threads, view distance {} left to real chunks, full detail within {}, {}",
                    this.dimension.m_135782_(), this.seed, this.radius,
                    this.continuous ? "kept up around you, from" : "around",
                    this.centerChunkX, this.centerChunkZ,
                    tiles.length, this.threads, this.viewDistance,
                    this.detailByDistance
                            ? "Voxy's levels (block detail to " + Math.round(LodLevels.reachOf(0)) + " blocks)"
                            : "block detail everywhere",
                    this.settings);
            if (this.sweptCircle) {
                VoxySeedGen.LOGGER.info("Voxy SeedGen is taking up what was already filled in {}: its circle was walked to {} chunks, so this goes straight to keeping up",
                        this.dimension.m_135782_(), this.progress.swept);
            }
            double drawnTo = LodLevels.renderReach();
            if (this.announce
                    && drawnTo > 0 && this.radius * 16.0 > drawnTo) {
                tell(Component.m_237113_("Voxy draws " + Math.round(drawnTo / 16)
                                + " chunks of this. The rest is stored until the render distance is raised.")
                        .m_130940_(ChatFormatting.GRAY));
            }
            BenchProfile.Session profile = BenchProfile.forFill();
            if (!this.sweptCircle) {
                runPass(terrain, engine, tiles, false);
                this.sweptCircle = true;
            }
            // Only a walk that was neither stopped nor failed is saved as swept.
            if (!this.stopRequested && this.failure == null) {
                this.progress.swept = Math.max(this.progress.swept, this.radius);
            }

            String summary = summaryLine();
            VoxySeedGen.LOGGER.info(summary);
            BenchProfile.reportFill(profile);
            if (this.failure != null) {
                tell(error("The fill failed: " + this.failure + ". Details are in the log."));
            } else if (this.announce && this.debug) {
                tell(Component.m_237113_(summary));
            }

            if ((this.detailByDistance || this.continuous)
                    && this.failure == null && !this.stopRequested) {
                keepUp(terrain, engine);
            }
        } catch (Throwable t) {
            VoxySeedGen.LOGGER.error("Voxy SeedGen fill failed", t);
            tell(error("The fill failed: " + t + ". Details are in the log."));
        } finally {
            if (engine != null) {
                // Released only when getOrCreate returned an engine.
                engine.releaseRef();
            }
            // Cleared only if no newer fill has taken the slot, so a replacement started meanwhile
            // stays registered.
            RUNNING.compareAndSet(this, null);
        }
    }

    private void registerBiomes(WorldEngine engine) {
        if (this.client.f_91073_ == null) {
            return;
        }
        try {
            var mapper = engine.getMapper();
            this.client.f_91073_.m_9598_().m_255025_(Registries.f_256952_).m_214062_()
                    .forEach(mapper::getIdForBiome);
        } catch (RuntimeException unreadable) {
            VoxySeedGen.LOGGER.warn("Could not give Voxy an id for every biome up front", unreadable);
        }
    }

    private void awaitEnd() {
        Thread t = this.coordinator;
        if (t == null) {
            return;
        }
        try {
            // Waits a bounded time only: a stuck run is not waited on for ever.
            t.join(END_WAIT_MILLIS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private void runPass(SeedTerrain terrain, WorldEngine engine, long[] tiles, boolean far)
            throws InterruptedException {
        var next = new AtomicInteger();
        var threads = new ArrayList<Thread>();
        // Small lots while there are enough of them; otherwise the tiles are split evenly.
        int batch = tiles.length >= this.threads * TILE_BATCH
                ? TILE_BATCH
                : Math.max(1, (tiles.length + this.threads - 1) / this.threads);
        // No more workers than there are batches.
        int wanted = Mth.m_14045_((tiles.length + batch - 1) / batch, 1, this.threads);
        for (int i = 0; i < wanted; i++) {
            final int index = i;
            Thread thread = new Thread(() -> work(terrain, engine, tiles, next, batch, far),
                    "VoxySeedGen worker #" + index);
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            threads.add(thread);
            thread.start();
        }

        long nextReport = System.nanoTime() + REPORT_INTERVAL_NANOS;
        long fpsSum = 0;
        int fpsCount = 0;
        int fpsWorst = Integer.MAX_VALUE;
        while (threads.stream().anyMatch(Thread::isAlive)) {
            Thread.sleep(20);
            int fps = this.client.m_260875_();
            fpsSum += fps;
            fpsCount++;
            fpsWorst = Math.min(fpsWorst, fps);
            if (this.debug && System.nanoTime() >= nextReport) {
                nextReport += REPORT_INTERVAL_NANOS;
                // Over the hotbar rather than in chat.
                tell(Component.m_237113_(progressLine()).m_130940_(ChatFormatting.GRAY), true);
            }
        }
        this.fpsAverage = fpsCount == 0 ? 0 : (int) (fpsSum / fpsCount);
        this.fpsWorst = fpsCount == 0 ? 0 : fpsWorst;
    }

    private void work(SeedTerrain terrain, WorldEngine engine, long[] tiles, AtomicInteger next,
                      int batch, boolean far) {
        var chunkSink =
                new VoxyChunkWriter(engine, terrain.minY(), terrain.maxY(), this::waitForVoxy, this.stats);
        var sectionSink = new LadderWriter(engine, terrain.minY(), terrain.maxY(), this.stats, true,
                this::waitForVoxy);
        try {
            int index;
            // getAndAdd gives each worker its own run of indexes, so no tile is handed out twice.
            // Claims past the end just fail the test.
            while (!this.stopRequested && (index = next.getAndAdd(batch)) < tiles.length) {
                int end = Math.min(index + batch, tiles.length);
                for (int i = index; i < end && !this.stopRequested; i++) {
                    long tile = tiles[i];
                    // Unpacks packTile: the high half is X, and the low half cast to int brings
                    // back a negative Z.
                    int tileX = (int) (tile >> 32);
                    int tileZ = (int) tile;
                    int chunkX = tileX * TILE_CHUNKS;
                    int chunkZ = tileZ * TILE_CHUNKS;

                    int finest = this.detailByDistance ? finestLevelFor(chunkX, chunkZ) : 0;
                    // A tile Voxy asked for is written down to the level it asked for.
                    Integer asked = this.demanded.get(tile);
                    if (asked != null) {
                        finest = Math.min(finest, asked);
                    }
                    // Only the levels finer than what the tile already holds are owed.
                    int coarsest = this.written.holds(tileX, tileZ)
                            ? this.written.levelOf(tileX, tileZ, 4) - 1
                            : 4;
                    // A tile held at level 2 owes levels 1 down to finest. An unwritten one owes 4
                    // down to finest. When finest is coarser than what is owed, the tile is
                    // skipped without being recorded again.
                    if (coarsest < finest) {
                        this.stats.passNothingOwed.increment();
                        continue;
                    }
                    long tileStartedAt = System.nanoTime();
                    long inView = chunksInView(chunkX, chunkZ);
                    long skipped = ExistingChunks.find(engine, tileX, tileZ, terrain.minY(), terrain.maxY(), inView);
                    this.stats.chunksSkipped.add(Long.bitCount(inView));
                    this.stats.chunksKept.add(Long.bitCount(skipped & ~inView));
                    // One bit per chunk of the 8 by 8 tile, so 64 minus the skipped bits is what
                    // gets built. Chunks kept are those skipped for being in Voxy, not for being
                    // in view.
                    int built = TILE_CHUNKS * TILE_CHUNKS - Long.bitCount(skipped);
                    if (built > 0
                            && !writeTile(terrain, tileX, tileZ, skipped, built, finest, coarsest,
                                    chunkSink, sectionSink)) {
                        this.stats.voidTiles.increment();
                    }
                    if (built > 0) {
                        // Index into the per-level pass counters, which hold five entries for
                        // levels 0 to 4.
                        int at = Mth.m_14045_(finest, 0, 4);
                        this.stats.passLevels[at].increment();
                        long away = nearSquared(chunkX, chunkZ, TILE_CHUNKS);
                        if (away <= (long) NEAR_CHUNKS * NEAR_CHUNKS) {
                            this.stats.passNear.increment();
                        }
                        this.stats.passFurthestAt[at].accumulate(away);
                        if (asked != null) {
                            this.stats.passFromRequest.increment();
                        }
                    } else {
                        this.stats.passNothingBuilt.increment();
                    }
                    // Recorded even when nothing was built or the tile came out void, so it is not
                    // queued again at this level.
                    this.written.wrote(tileX, tileZ, finest);
                    this.stats.tileNanos.add(System.nanoTime() - tileStartedAt);
                    this.stats.tiles.increment();
                }
                sectionSink.endPass();
            }
        } catch (Throwable t) {
            if (this.failure == null) {
                this.failure = t;
            }
            this.stopRequested = true;
            VoxySeedGen.LOGGER.error("Voxy SeedGen fill worker failed", t);
        } finally {
            sectionSink.endPass();
            // Added once per worker as it ends. Each worker thread runs only this method, so this
            // is its whole CPU time.
            if (THREAD_TIMES.isCurrentThreadCpuTimeSupported()) {
                this.stats.cpuNanos.add(THREAD_TIMES.getCurrentThreadCpuTime());
            }
        }
    }

    private boolean writeTile(SeedTerrain terrain, int tileX, int tileZ, long skipped, int built, int finest,
                              int coarsest, VoxyChunkWriter chunkSink, LadderWriter sectionSink) {
        int originX = tileX * TILE_BLOCKS;
        int originZ = tileZ * TILE_BLOCKS;
        int chunkX = tileX * TILE_CHUNKS;
        int chunkZ = tileZ * TILE_CHUNKS;
        if (finest == 0) {
            // Block detail: every column is sampled and written as whole chunks.
            chunkSink.beginTile(chunkX, chunkZ, skipped);
            boolean any = terrain.buildTile(originX, originZ, TILE_BLOCKS, 1, this.settings, chunkSink);
            this.stats.columns.add(columnsIn(built, 1));
            return any;
        }
        waitForVoxy();
        sectionSink.beginTile(chunkX, chunkZ, skipped, finest, coarsest);
        boolean any = terrain.buildTile(originX, originZ, TILE_BLOCKS, sectionSink.stride(), this.settings,
                sectionSink);
        sectionSink.endTile();
        this.stats.columns.add(columnsIn(built, sectionSink.stride()));
        return any;
    }

    /** Columns sampled for this many chunks at a stride of {@code stride} blocks. */
    private static long columnsIn(int chunks, int stride) {
        // Stride 4 samples 4 by 4 columns per chunk, 16 in all. Stride 32 samples one column per 2
        // by 2 chunks, so 10 chunks give 2, and never fewer than 1.
        if (stride <= 16) {
            int perSide = 16 / stride;
            return (long) chunks * perSide * perSide;
        }
        long perColumn = (long) (stride / 16) * (stride / 16);
        return Math.max(1L, chunks / perColumn);
    }

    /**
     * The finest level to write for this tile: the finest level whose parent section Voxy still
     * draws at that level or finer from where the player is.
     */
    private int finestLevelFor(int chunkX, int chunkZ) {
        int finest = 4;
        // Tries levels from coarse to fine and stops at the first one Voxy would draw coarser. A
        // finer level is never chosen past a failed one. The result is 4 when even level 3 fails.
        for (int level = 3; level >= 0; level--) {
            int side = 32 << (level + 1);
            double focal = ViewDetail.focalFor(middleOf(chunkX << 4, side),
                    middleOf(chunkZ << 4, side), side * HALF_DIAGONAL);
            if (LodLevels.levelAt(blocksToParentOf(chunkX, chunkZ, side), focal) > level) {
                break;
            }
            finest = level;
        }
        return finest;
    }

    private static double middleOf(int originBlocks, int side) {
        // Centre of the aligned square of this side that holds the block. With a block of -16 and
        // a side of 64, floorDiv gives -1, so the centre is -32.
        return (double) Math.floorDiv(originBlocks, side) * side + side / 2.0;
    }

    private int saidRadius = -1;

    private double blocksToParentOf(int chunkX, int chunkZ, int side) {
        int parentX = Math.floorDiv(chunkX << 4, side) * side;
        int parentZ = Math.floorDiv(chunkZ << 4, side) * side;
        int playerX = this.centerChunkX << 4;
        int playerZ = this.centerChunkZ << 4;
        // Gap from the centre chunk's corner block to the nearest block of the aligned square. It
        // is zero on each axis the player is within.
        double dx = Math.max(0, Math.max(parentX - playerX, playerX - (parentX + side - 1)));
        double dz = Math.max(0, Math.max(parentZ - playerZ, playerZ - (parentZ + side - 1)));
        return Math.sqrt(dx * dx + dz * dz);
    }

    // Holds the worker back while Voxy's saving service is rate limited.
    private void waitForVoxy() {
        // Returns at once when the limiter allows saving, so only real waits are counted.
        if (this.stopRequested || this.voxy.savingServiceRateLimiter.getAsBoolean()) {
            return;
        }
        // The waited time is counted in the finally, however the wait ends.
        long at = System.nanoTime();
        try {
            while (!this.stopRequested && !this.voxy.savingServiceRateLimiter.getAsBoolean()) {
                Thread.sleep(5);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } finally {
            this.stats.waitNanos.add(System.nanoTime() - at);
        }
    }

    private void keepUp(SeedTerrain terrain, WorldEngine engine) throws InterruptedException {
        if (this.announce && this.continuous) {
            tell(Component.m_237113_("Keeping up from here. /voxyseedgen stop ends it.")
                    .m_130940_(ChatFormatting.GRAY));
        }
        var coarse = new CoarseFill(terrain, engine, this.stats, this::waitForVoxy);
        // The extended rings are written on their own thread while this one answers requests.
        Thread rings = startRings(coarse);
        try {
            keepUpInner(terrain, engine);
        } finally {
            rings.join();
        }
    }

    private Thread startRings(CoarseFill coarse) {
        Thread rings = new Thread(() -> {
            try {
                while (!this.stopRequested && this.client.f_91073_ != null) {
                    // Every thread while the near field has nothing to do, half of them otherwise.
                    int share;
                    // The near field sets this flag in keepUpInner; it is read afresh each round.
                    if (this.nearFieldQuiet) {
                        share = this.threads;
                    } else {
                        share = Math.max(1, this.threads / 2);
                    }
                    // Nothing written this round: a fixed fill whose near field is finished ends
                    // here; otherwise the rings back off for 250 ms.
                    if (coarse.writeSome(share, () -> this.stopRequested) == 0) {
                        if (!this.continuous && this.nearFieldQuiet) {
                            break;
                        }
                        Thread.sleep(250);
                    }
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException | LinkageError t) {
                // The rings are extra: a failure there ends only the rings.
                VoxySeedGen.LOGGER.warn("Voxy SeedGen stopped writing the extended rings", t);
            }
        }, "VoxySeedGen rings");
        rings.setDaemon(true);
        rings.setPriority(Thread.MIN_PRIORITY);
        rings.start();
        return rings;
    }

    private void keepUpInner(SeedTerrain terrain, WorldEngine engine) throws InterruptedException {
        long filled = 0;
        this.nearFieldQuiet = false;
        while (!this.stopRequested && this.failure == null
                && this.client.f_91073_ != null && engine.isLive()) {
            // In another dimension, the requests are dropped and the fill waits.
            if (this.client.f_91074_ == null
                    || !this.client.f_91073_.m_46472_().equals(this.dimension)) {
                DetailRequests.forget();
                Thread.sleep(FOLLOW_INTERVAL_MILLIS);
                continue;
            }
            if (this.continuous) {
                // Follows the player between passes.
                this.centerChunkX = this.client.f_91074_.m_146903_() >> 4;
                this.centerChunkZ = this.client.f_91074_.m_146907_() >> 4;
            }
            this.stats.beginPass();

            long[] tiles = this.continuous ? tilesAskedFor() : NO_TILES;
            String why = "Voxy asked for";
            boolean asked = true;
            // Demands from an earlier round are dropped, so workers do not go finer on tiles
            // nobody is asking for now.
            if (tiles.length == 0) {
                this.demanded.clear();
                tiles = tilesUnwritten();
                why = "of new ground";
                asked = false;
            }
            // Only a continuous fill looks for tiles coming closer. A fixed fill with detail by
            // distance ends once nothing is left unwritten.
            if (tiles.length == 0 && this.detailByDistance && this.continuous) {
                tiles = tilesNeedingDetail();
                why = "coming closer";
                asked = true;
            }
            if (tiles.length == 0) {
                if (!this.continuous) {
                    // Nothing left to fill and not following the player: finished.
                    this.nearFieldQuiet = true;
                    break;
                }
                // Nothing to do right now; the rings read this flag.
                this.nearFieldQuiet = true;
                Thread.sleep(FOLLOW_INTERVAL_MILLIS);
                continue;
            }
            this.nearFieldQuiet = false;

            long startedAt = System.nanoTime();
            runPass(terrain, engine, tiles, asked);

            filled += tiles.length;
            if (this.debug) {
                VoxySeedGen.LOGGER.info("Voxy SeedGen filled {} tiles {} in {} ms, {} so far [{}]",
                        tiles.length, why, (System.nanoTime() - startedAt) / 1_000_000, filled,
                        this.stats.passReport());
            }
        }
    }

    /**
     * The tiles under the positions Voxy asked for detail at, nearest request first, up to the
     * tile budget. Tiles already written fine enough are left out.
     */
    private long[] tilesAskedFor() {
        long[] positions = DetailRequests.drain();
        if (positions.length == 0) {
            return NO_TILES;
        }
        this.demanded.clear();

        // Room for the last position's tiles past the budget.
        long[] out = new long[ASKED_TILE_LIMIT + GROUP_TILES * GROUP_TILES];
        int count = 0;
        for (long position : nearestFirst(positions)) {
            if (count >= ASKED_TILE_LIMIT) {
                break;
            }
            count = addAsked(position, out, count);
        }
        return Arrays.copyOf(out, count);
    }

    /** The tiles one asked position covers, except where they are already written at the asked level or finer. */
    private int addAsked(long position, long[] out, int count) {
        int askedLevel = WorldEngine.getLevel(position);
        // Only levels 1 to 4 are answered. Asking at level 1 wants block detail, which is level 0.
        if (askedLevel < 1 || askedLevel > 4) {
            return count;
        }
        // Detail is asked for one level below the position.
        int asked = askedLevel - 1;
        // Level 1 spans 64 blocks, inside one tile. Level 4 spans 512 blocks, or 4 by 4 tiles, the
        // 16 tiles that tilesAskedFor leaves room for past its budget.
        int side = 32 << askedLevel;
        // A position smaller than a tile still covers the whole tile it lies in.
        int across = Math.max(1, side / TILE_BLOCKS);
        int originX = Math.floorDiv(WorldEngine.getX(position) * side, TILE_BLOCKS);
        int originZ = Math.floorDiv(WorldEngine.getZ(position) * side, TILE_BLOCKS);
        for (int dx = 0; dx < across; dx++) {
            for (int dz = 0; dz < across; dz++) {
                int tileX = originX + dx;
                int tileZ = originZ + dz;
                if (outsideRadius(tileX, tileZ)) {
                    this.stats.askedOutside.increment();
                    continue;
                }
                long tile = packTile(tileX, tileZ);
                // An unwritten tile reads as 4. The asked level is at most 3, so an unwritten tile
                // is always queued.
                if (this.written.levelOf(tileX, tileZ, 4) <= asked) {
                    this.stats.askedHeld.increment();
                    continue;
                }
                this.stats.askedQueued.increment();
                // A tile asked for twice keeps the finer of the two levels.
                Integer already = this.demanded.putIfAbsent(tile, asked);
                if (already == null) {
                    out[count++] = tile;
                } else if (asked < already) {
                    this.demanded.put(tile, asked);
                }
            }
        }
        return count;
    }

    /**
     * The request positions ordered by how far the ground they cover is from the player, so the
     * budget in {@link #tilesAskedFor} is spent on what is closest. Ties keep the order they came in.
     */
    private long[] nearestFirst(long[] positions) {
        long[] keys = new long[positions.length];
        for (int i = 0; i < positions.length; i++) {
            long position = positions[i];
            // Side of the position in blocks, then in chunks. Level 0 is 32 blocks but still spans
            // 2 chunks; level 2 is 128 blocks, or 8 chunks.
            int minBlock = 32 << Mth.m_14045_(WorldEngine.getLevel(position), 0, 4);
            int side = Math.max(1, minBlock >> 4);
            long distance = nearSquared(WorldEngine.getX(position) * side, WorldEngine.getZ(position) * side,
                    side);
            // Distance above, index in the low 23 bits.
            long clamped = Math.min(distance, (1L << 40) - 1);
            // Distance takes bits 23 to 62 and the index the low 23, so keys are never negative
            // and equal distances sort by arrival order. This needs fewer than 8,388,608
            // positions, or indexes would run into the distance bits.
            keys[i] = (clamped << 23) | i;
        }
        Arrays.sort(keys);
        long[] nearestFirst = new long[positions.length];
        for (int i = 0; i < keys.length; i++) {
            nearestFirst[i] = positions[(int) (keys[i] & 0x7FFFFF)];
        }
        return nearestFirst;
    }

    /**
     * The tiles inside the radius not written yet, nearest groups first, up to the tile budget.
     * Once a walk from a centre finds nothing, that centre is remembered and not walked again.
     */
    private long[] tilesUnwritten() {
        // The centre is packed as chunk coordinates, not tiles. It is only compared with
        // filledAround.
        long anchor = packTile(this.centerChunkX, this.centerChunkZ);
        if (this.filledAround == anchor) {
            return NO_TILES;
        }
        int groupChunks = GROUP_TILES * TILE_CHUNKS;
        // Groups are 4 tiles, or 32 chunks, across. One extra ring of groups covers the radius's
        // partial group.
        int reach = tileRadius() / groupChunks + 1;
        int centerPatchX = Math.floorDiv(this.centerChunkX, groupChunks);
        int centerPatchZ = Math.floorDiv(this.centerChunkZ, groupChunks);
        // Room for the last group's tiles past the budget.
        long[] out = new long[FRONTIER_TILE_LIMIT + GROUP_TILES * GROUP_TILES];
        int count = 0;
        for (int ring = 0; ring <= reach; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    count = addUnwritten(centerPatchX + dx, centerPatchZ + dz, out, count);
                    // A group adds at most 16 tiles, which the spare room past the budget holds.
                    if (count >= FRONTIER_TILE_LIMIT) {
                        return Arrays.copyOf(out, count);
                    }
                }
            }
        }
        if (count == 0) {
            // Remembered only once the whole walk came up empty.
            this.filledAround = anchor;
        }
        return Arrays.copyOf(out, count);
    }

    private int addUnwritten(int patchX, int patchZ, long[] out, int count) {
        // A group recorded as full has nothing left to write.
        if (this.written.patchFull(patchX * GROUP_TILES, patchZ * GROUP_TILES)) {
            return count;
        }
        for (int dx = 0; dx < GROUP_TILES; dx++) {
            for (int dz = 0; dz < GROUP_TILES; dz++) {
                int tileX = patchX * GROUP_TILES + dx;
                int tileZ = patchZ * GROUP_TILES + dz;
                long tile = packTile(tileX, tileZ);
                if (outsideRadius(tileX, tileZ) || this.written.holds(tileX, tileZ)) {
                    continue;
                }
                out[count++] = tile;
            }
        }
        return count;
    }

    private boolean outsideRadius(int tileX, int tileZ) {
        // A fixed fill measures from where it started, so its circle never drifts with the player.
        // A continuous one measures from the current centre.
        int referenceX = this.continuous ? this.centerChunkX : this.originChunkX;
        int referenceZ = this.continuous ? this.centerChunkZ : this.originChunkZ;
        return nearSquaredFrom(referenceX, referenceZ, tileX * TILE_CHUNKS, tileZ * TILE_CHUNKS,
                TILE_CHUNKS) > (long) tileRadius() * tileRadius();
    }

    // The radius filled, in chunks: no farther than asked, than Voxy draws, or than the tile plan
    // can hold.
    private int tileRadius() {
        int drawn = (int) Math.ceil(RenderReach.voxyRingBlocks() / 16.0);
        // At least one tile's width of chunks, even when Voxy reports it draws nothing or the
        // radius asked is smaller.
        int wanted = Math.max(TILE_CHUNKS, Math.min(this.radius, drawn));
        int affordable = tileRadiusAffordable();
        int radius = Math.min(wanted, affordable);
        if (radius != this.saidRadius) {
            this.saidRadius = radius;
            VoxySeedGen.LOGGER.debug("Voxy SeedGen fine fill sweeps {} ch: asked {}, Voxy draws to {}, plan fits {}",
                    radius, this.radius, drawn, affordable);
        }
        return radius;
    }

    // The byte budget of the tile plan, one long per tile.
    private static final int TILE_PLAN_BUDGET = 64 * 1024 * 1024;

    // The largest radius, in chunks, whose square of tiles fits the plan budget.
    private static int tileRadiusAffordable() {
        // 64 MiB is 8,388,608 longs; their square root is about 2896. A square of 2 times 1447
        // plus 1 tiles fits that, so the radius is 11,576 chunks.
        int tiles = TILE_PLAN_BUDGET / Long.BYTES;
        int perSide = (int) ((Math.sqrt(tiles) - 1) / 2);
        return perSide * TILE_CHUNKS;
    }

    private long[] tilesNeedingDetail() {
        // Only as far as Voxy draws level 3, since finer detail is never asked for beyond it.
        int reachChunks = (int) Math.ceil(LodLevels.reachOf(3) / 16.0);
        int groupChunks = GROUP_TILES * TILE_CHUNKS;
        int reachGroups = reachChunks / groupChunks + 1;
        int centerPatchX = Math.floorDiv(this.centerChunkX, groupChunks);
        int centerPatchZ = Math.floorDiv(this.centerChunkZ, groupChunks);
        // Room for the last group's tiles past the limit.
        long[] out = new long[FOLLOW_TILE_LIMIT + GROUP_TILES * GROUP_TILES];
        int count = 0;
        // Nearest groups first.
        out:
        for (int ring = 0; ring <= reachGroups; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    count = addPatch(centerPatchX + dx, centerPatchZ + dz, out, count);
                    if (count >= FOLLOW_TILE_LIMIT) {
                        break out;
                    }
                }
            }
        }
        return Arrays.copyOf(out, count);
    }

    private int addPatch(int patchX, int patchZ, long[] out, int count) {
        for (int dx = 0; dx < GROUP_TILES; dx++) {
            for (int dz = 0; dz < GROUP_TILES; dz++) {
                int tileX = patchX * GROUP_TILES + dx;
                int tileZ = patchZ * GROUP_TILES + dz;
                int chunkX = tileX * TILE_CHUNKS;
                int chunkZ = tileZ * TILE_CHUNKS;
                // Only tiles written coarser than their distance now calls for.
                if (outsideRadius(tileX, tileZ)
                        || finestLevelFor(chunkX, chunkZ) >= this.written.levelOf(tileX, tileZ, 4)) {
                    continue;
                }
                out[count++] = packTile(tileX, tileZ);
            }
        }
        return count;
    }

    /** The tile's chunks within the view distance of the centre, one bit each: those are left to real chunks. */
    private long chunksInView(int tileChunkX, int tileChunkZ) {
        long present = 0;
        for (int dz = 0; dz < TILE_CHUNKS; dz++) {
            for (int dx = 0; dx < TILE_CHUNKS; dx++) {
                int distance = Math.max(Math.abs(tileChunkX + dx - this.centerChunkX),
                        Math.abs(tileChunkZ + dz - this.centerChunkZ));
                if (distance <= this.viewDistance) {
                    // Chunks at a Chebyshev distance within the view distance. Bit dz * 8 + dx, so
                    // all 64 chunks of a tile fit the long.
                    present |= 1L << (dz * TILE_CHUNKS + dx);
                }
            }
        }
        return present;
    }

    private long[] tileOrder() {
        int originTileX = Math.floorDiv(this.originChunkX, TILE_CHUNKS);
        int originTileZ = Math.floorDiv(this.originChunkZ, TILE_CHUNKS);
        int originPatchX = Math.floorDiv(originTileX, GROUP_TILES);
        int originPatchZ = Math.floorDiv(originTileZ, GROUP_TILES);
        int reach = tileRadius() / TILE_CHUNKS + 1;
        long limit = (long) tileRadius() * tileRadius();
        // Enough room for every tile of the square the loops visit, kept or not. The centre has
        // not moved yet here, so nearSquared below measures from the origin.
        long[] packed = new long[(2 * reach + 1) * (2 * reach + 1)];
        int count = 0;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                int tileX = originTileX + dx;
                int tileZ = originTileZ + dz;
                if (nearSquared(tileX * TILE_CHUNKS, tileZ * TILE_CHUNKS, TILE_CHUNKS) > limit) {
                    continue;
                }
                int patchX = Math.floorDiv(tileX, GROUP_TILES);
                int patchZ = Math.floorDiv(tileZ, GROUP_TILES);
                // Sorted by the distance to the tile's group, so a group's tiles are written together.
                long patchNear =
                        nearSquared(patchX * GROUP_TILES * TILE_CHUNKS, patchZ * GROUP_TILES * TILE_CHUNKS,
                                GROUP_TILES * TILE_CHUNKS);
                // The square root keeps the distance small. At the largest affordable radius of
                // 11,576 chunks it stays near 16,400, well inside the 26 bits above bit 38. The
                // group offsets stay within a few hundred groups, far inside 17 bits.
                long patchDistance = (long) Math.sqrt(patchNear);
                // Key: group distance, the group's offset from the centre (17 bits each, two's
                // complement), then the tile within the group.
                packed[count++] = (patchDistance << 38)
                        | (((long) (patchX - originPatchX) & 0x1FFFFL) << 21)
                        | (((long) (patchZ - originPatchZ) & 0x1FFFFL) << 4)
                        | ((long) (tileX - patchX * GROUP_TILES) << 2)
                        | (tileZ - patchZ * GROUP_TILES);
            }
        }

        long[] sorted = Arrays.copyOf(packed, count);
        Arrays.sort(sorted);

        long[] tiles = new long[count];
        for (int i = 0; i < count; i++) {
            long key = sorted[i];
            // Bits 21 to 37 hold the group's X offset: shifting left by 26 puts bit 37 at the top,
            // and the arithmetic shift back by 47 leaves 17 bits with the sign restored. A stored
            // 0x1FFFF comes back as -1.
            int patchX = originPatchX + (int) (key << 26 >> 47);
            // Same for Z, from bits 4 to 20: shifting left by 43 puts bit 20 at the top.
            int patchZ = originPatchZ + (int) (key << 43 >> 47);
            int tileX = patchX * GROUP_TILES + (int) ((key >>> 2) & 0x3);
            int tileZ = patchZ * GROUP_TILES + (int) (key & 0x3);
            tiles[i] = packTile(tileX, tileZ);
        }
        return tiles;
    }

    private static long packTile(int tileX, int tileZ) {
        // Z is masked so a negative Z does not fill the X half. Tile -1, -2 packs to
        // 0xFFFFFFFF_FFFFFFFE.
        return ((long) tileX << 32) | (tileZ & 0xFFFFFFFFL);
    }

    /** Squared distance from the player to a square, in chunks: zero if the player is on it. */
    private long nearSquared(int originX, int originZ, int side) {
        return nearSquaredFrom(this.centerChunkX, this.centerChunkZ, originX, originZ, side);
    }

    /** Squared distance in chunks from one point to a square, zero if it is on it. */
    private static long nearSquaredFrom(int px, int pz, int originX, int originZ, int side) {
        // Brings the point onto the square, whose last chunk is origin + side - 1, and measures
        // from there. A point on the square gives 0.
        long dx = Mth.m_14045_(px, originX, originX + side - 1) - px;
        long dz = Mth.m_14045_(pz, originZ, originZ + side - 1) - pz;
        return dx * dx + dz * dz;
    }

    private String progressLine() {
        long done = this.stats.tiles.sum() * TILE_CHUNKS * TILE_CHUNKS;
        // Kept above zero so the rate is never a division by zero.
        double elapsedSeconds = Math.max(1e-9, (System.nanoTime() - this.startedAt) / 1e9);
        return String.format(Locale.ROOT, "Voxy SeedGen: %,d of %,d chunks, %,.0f chunks/s",
                done, this.plannedTiles * (long) TILE_CHUNKS * TILE_CHUNKS, done / elapsedSeconds);
    }

    private String summaryLine() {
        long chunks = this.stats.tiles.sum() * TILE_CHUNKS * TILE_CHUNKS;
        long written = this.stats.chunksWritten.sum();
        double seconds = Math.max(1e-9, (System.nanoTime() - this.startedAt) / 1e9);
        long waitNanos = this.stats.waitNanos.sum();
        // Tile time includes the writes and the waits for Voxy, so both are taken out of the
        // build time.
        double buildMs = (this.stats.tileNanos.sum() - this.stats.writeNanos.sum()
                - waitNanos) / 1e6 / Math.max(1, chunks);
        double waitMs = waitNanos / 1e6 / Math.max(1, chunks);
        double fillMs = this.stats.fillNanos.sum() / 1e6 / Math.max(1, written);
        double voxyMs = (this.stats.writeNanos.sum() - this.stats.fillNanos.sum())
                / 1e6 / Math.max(1, written);

        long samples = this.stats.columns.sum();
        long sampledChunks = chunks - this.stats.chunksSkipped.sum() - this.stats.chunksKept.sum();
        // 16 by 16 columns per chunk, out of the chunks that were actually sampled.
        double sampledPercent = 100.0 * samples / Math.max(1, sampledChunks * 256L);
        // The workers' thread CPU time, not wall clock.
        double cpuMs = this.stats.cpuNanos.sum() / 1e6 / Math.max(1, chunks);
        double cpuToSample = this.stats.cpuNanos.sum() / 1e3 / Math.max(1, samples);

        return String.format(Locale.ROOT,
                "Voxy SeedGen %s on seed %d: %,d chunks in %.1f s, %,.0f chunks/s, %.3f ms of CPU per chunk, %.1f us of CPU per sampled column. "
                        + "Per chunk %.3f ms building, %.2f ms filling sections, %.2f ms in Voxy and %.2f ms waiting for Voxy to save, %.1f%% of columns sampled. "
                        + "The game ran at %d fps on average, %d at worst. "
                        + "%,d written as %,d sections, %,d left to real chunks, %,d already in Voxy, %,d void tiles, %,d crowded out, coarser sections %s.",
                this.stopRequested ? "stopped" : "done", this.seed, chunks, seconds, chunks / seconds,
                cpuMs, cpuToSample,
                buildMs, fillMs, voxyMs, waitMs, sampledPercent, this.fpsAverage, this.fpsWorst,
                written, this.stats.sectionsWritten.sum(), this.stats.chunksSkipped.sum(),
                this.stats.chunksKept.sum(), this.stats.voidTiles.sum(), this.stats.crowdedOut.sum(),
                sectionsPerLevel());
    }

    private String sectionsPerLevel() {
        var out = new StringBuilder();
        // Levels 15 down to 1, so lodSections needs at least 16 entries.
        for (int level = 15; level >= 1; level--) {
            long written = this.stats.lodSections[level].sum();
            if (written > 0) {
                out.append(out.isEmpty() ? "" : " ").append(level)
                        .append(':').append(String.format(Locale.ROOT, "%,d", written));
            }
        }
        return out.isEmpty() ? "none" : out.toString();
    }

    private void tell(Component message) {
        tell(message, false);
    }

    private void tell(Component message, boolean overlay) {
        // Runs on the client thread. The message is dropped if the player has gone by then.
        this.client.execute(() -> {
            if (this.client.f_91074_ != null) {
                this.client.f_91074_.m_5661_(message, overlay);
            }
        });
    }

    private static Component error(String message) {
        return Component.m_237113_(message).m_130940_(ChatFormatting.RED);
    }
}
