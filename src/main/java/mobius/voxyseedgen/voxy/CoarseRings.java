package mobius.voxyseedgen.voxy;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerArray;

import me.cortex.voxy.client.config.VoxyConfig;
import me.cortex.voxy.client.core.IGetVoxyRenderSystem;
import me.cortex.voxy.client.core.VoxyRenderSystem;
import me.cortex.voxy.client.core.rendering.hierachical.AsyncNodeManager;
import me.cortex.voxy.common.world.WorldEngine;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.mixin.VoxyGeometryAccessor;

import net.minecraft.client.Minecraft;

/**
 * Hands Voxy's node manager top-level roots for coarse rings about the player, beyond what Voxy draws itself.
 *
 * <p>The plan covers levels 5 and up, band by band, each band a ring between an inner and an outer edge. It is
 * decided where the player is and revisited only when they move {@link #FOLLOW_BLOCKS} blocks, or when Voxy's
 * own render distance or the extended distance changes. Roots are handed over a bounded number per tick, in
 * plan order, once each is ready.
 */
public final class CoarseRings
{
    /** Roots handed over, retried or withdrawn per tick. */
    private static final int PER_TICK = 512;

    /** How far the player may move before the rings are recomputed about them. */
    private static final int FOLLOW_BLOCKS = 4096;

    /** Everything handed over so far and not withdrawn since. */
    private static final LongOpenHashSet ADDED = new LongOpenHashSet();
    /** Handed over once, no longer wanted: to be withdrawn from the node. */
    private static final LongOpenHashSet STALE = new LongOpenHashSet();
    /**
     * Skipped once as not worth rooting, kept rather than dropped: ground may be recorded a few ticks later,
     * so the decision is worth taking again.
     */
    private static final LongOpenHashSet RETRY = new LongOpenHashSet();

    /** Every section the current plan wants. */
    private static final LongOpenHashSet WANTED = new LongOpenHashSet();

    /** One bit per plan index, set once that section is ready to hand over. */
    private static volatile AtomicIntegerArray READY = new AtomicIntegerArray(0);

    /** Mark the section at this plan index as ready. Out-of-range indices are ignored. */
    public static void readyAt(final int at)
    {
        final AtomicIntegerArray bits = READY;
        // READY is read once, so a re-plan that swaps the array mid-call cannot mix two arrays.
        // The negative test comes first because a negative index shifts to a negative word index.
        // Each word, at >> 5, holds 32 plan indices.
        if (at >= 0 && (at >> 5) < bits.length())
        {
            // The update is an atomic OR on the word, so two threads marking indices in the same
            // word keep both bits. Index 37 sets bit 5 of word 1.
            bits.getAndUpdate(at >> 5, w -> w | (1 << (at & 31)));
        }
    }

    private static boolean isReadyAt(final int at, final AtomicIntegerArray bits)
    {
        // Takes the array as a parameter so a caller scanning many indices uses one snapshot of
        // READY throughout.
        return (at >> 5) < bits.length() && (bits.get(at >> 5) & (1 << (at & 31))) != 0;
    }

    /** The plan in hand-over order: level by level, nearest first within each level. */
    private static final LongArrayList ORDER = new LongArrayList();
    private static int atX = Integer.MIN_VALUE, atZ = Integer.MIN_VALUE;
    /** Voxy's own render distance the plan was built against, so a change to it re-plans the rings. */
    private static float plannedAgainst = -1f;
    /** The node manager the roots were handed to, to notice it being replaced. */
    private static Object gaveTo;
    /** The plan as an array, for readers on other threads. */
    private static volatile long[] PLAN = new long[0];

    private static volatile String report = "";

    private static volatile double reach;

    /** The configured extended distance the live plan was built for, in chunks; -1 when nothing is planned. */
    private static int plannedReach = -1;

    public static long[] plan()
    {
        return PLAN;
    }

    public static int planned()
    {
        return PLAN.length;
    }

    public static long plannedAt(final int at)
    {
        final long[] now = PLAN;
        // The volatile field is read once, so the length test and the element come from the same
        // array. An out-of-range index gives 0L.
        return at >= 0 && at < now.length ? now[at] : 0L;
    }

    public static int generation()
    {
        return generation;
    }

    /** Bumped every time the rings are re-planned or forgotten. */
    private static int generation;

    /** The outer edge of the outermost planned band, in blocks. */
    public static double reachBlocks()
    {
        return reach;
    }

    /** The reach out to the corners of the square the rings fill, in blocks. */
    public static double cornerBlocks()
    {
        return reach * SQRT_2;
    }

    private static final double SQRT_2 = Math.sqrt(2.0);

    /** Blocks from one point to the near edge of a root span; zero when the point lies inside it. */
    private static long axisNear(final int point, final long low, final int span)
    {
        // The span is inclusive at both ends. Point 100, low 0 and span 64 give near 36 and far
        // 100. low is long, so the subtraction runs in long.
        return point >= low && point <= low + span ? 0 : Math.min(Math.abs(point - low), Math.abs(point - (low + span)));
    }

    /** Blocks from one point to the far edge of a root span. */
    private static long axisFar(final int point, final long low, final int span)
    {
        return Math.max(Math.abs(point - low), Math.abs(point - (low + span)));
    }

    /** Planned sections that are rooted themselves rather than covered by a coarser root. */
    public static int roots()
    {
        // NOT_ROOT is filled only from sections in WANTED, so after a plan the difference counts
        // the rooted sections.
        synchronized (NOT_ROOT) { return WANTED.size() - NOT_ROOT.size(); }
    }

    public static String report()
    {
        return report;
    }

    /** Keep handing over the plan between re-plans while any of it is left. */
    public static void settleTick()
    {
        // Once the frontier has passed the end, this tick does nothing, retries and withdrawals
        // included; those then run only from follow.
        if (PLAN.length == 0 || handedTo >= PLAN.length)
        {
            return;
        }
        final VoxyRenderSystem system = renderSystem();
        if (system != null && nodesOf(system) != null)
        {
            settle(system);
        }
    }

    /** How many sections Voxy's storage holds per level, against what the rings planned and handed over. */
    public static List<String> storedPerLevel()
    {
        final List<String> out = new ArrayList<>();
        final VoxyRenderSystem system = renderSystem();
        if (system == null)
        {
            out.add("Voxy is not rendering, so there is no storage to read.");
            return out;
        }
        final WorldEngine engine = system.getEngine();
        if (engine == null)
        {
            out.add("Voxy's world cannot be reached.");
            return out;
        }
        final StringBuilder line = new StringBuilder("Sections in storage by level:");
        long total = 0;
        for (int level = 0; level <= 15; level++)
        {
            // A one-element array, because the lambda cannot assign a local.
            final long[] count = {0};
            try
            {
                engine.storage.iteratePositions(level, pos -> count[0]++);
            }
            catch (final RuntimeException unreadable)
            {
                // A level that cannot be read is reported and left out of the total.
                out.add("Level " + level + " could not be read: " + unreadable);
                continue;
            }
            if (count[0] != 0)
            {
                line.append(' ').append(level).append(':').append(count[0]);
                total += count[0];
            }
        }
        out.add(line.toString());
        out.add("Total " + total + ", of which the rings want " + planned() + " and have handed over " + ADDED.size());
        return out;
    }

    /** Forget everything so far: the handed-over sets, the plan, and the per-section evidence. */
    public static void forget()
    {
        ADDED.clear();
        STALE.clear();
        RETRY.clear();
        WANTED.clear();
        ORDER.clear();
        synchronized (NOT_ROOT)
        {
            NOT_ROOT.clear();
        }
        // New arrays are assigned rather than cleared, so a reader holding the old one is not
        // disturbed.
        READY = new AtomicIntegerArray(0);
        PLAN = new long[0];
        synchronized (SOLID)
        {
            SOLID.clear();
            WRITTEN.clear();
        }
        handedTo = 0;
        saidArrived = false;
        stuckTicks = 0;
        // Bumped so callers of generation() notice that the plan went away.
        generation++;
        reach = 0;
        saidWhy = "";
        atX = Integer.MIN_VALUE;
        atZ = Integer.MIN_VALUE;
        plannedAgainst = -1f;
        report = "";
    }

    /**
     * Keep the rings drawn about the player, re-planning when needed.
     *
     * @param reachChunks the configured extended-rings distance, in chunks.
     */
    public static void follow(final int reachChunks)
    {
        // Eleven levels, 5 to 15, whenever an extended distance is set.
        final int levels = reachChunks > 0 ? 11 : 0;
        final VoxyRenderSystem system = renderSystem();

        if (system == null || levels <= 0)
        {
            if (!ADDED.isEmpty())
            {
                drop(system);
            }
            say(system == null
                      ? "Voxy is not rendering yet"
                      : "the extended levels setting is " + levels);
            return;
        }

        final Object nodes = nodesOf(system);
        if (nodes == null)
        {
            say("Voxy's node manager cannot be reached, so no root can be added");
            return;
        }
        // The comparison is by reference, so any other node manager instance restarts the plan.
        if (nodes != gaveTo)
        {
            // A new world or a rebuilt node manager: start the plan over. The old one took its roots with it,
            // so none counts as handed over to this one.
            ADDED.clear();
            STALE.clear();
            RETRY.clear();
            WANTED.clear();
            plannedAgainst = -1f;
            plannedReach = -1;
            atX = Integer.MIN_VALUE;
            atZ = Integer.MIN_VALUE;
            gaveTo = nodes;
        }

        final Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91074_ == null)
        {
            say("there is no player to centre the rings on");
            return;
        }

        final int x = client.f_91074_.m_146903_(), z = client.f_91074_.m_146907_();
        // Re-plan when the player moved far enough, or Voxy's own distance or the extended distance changed.
        final float voxyRing = VoxyConfig.CONFIG.sectionRenderDistance;
        // The float and int are compared exactly, so any change re-plans. After forget or a new
        // node manager, plannedReach is -1, and reachChunks is above zero here, so the next call
        // always re-plans.
        if (Math.abs(x - atX) >= FOLLOW_BLOCKS || Math.abs(z - atZ) >= FOLLOW_BLOCKS
                || voxyRing != plannedAgainst || reachChunks != plannedReach)
        {
            atX = x;
            atZ = z;
            plannedReach = reachChunks;
            plannedAgainst = voxyRing;
            plan(x, z, levels);
        }
        // Runs on every call, re-planned or not, so the hand-over keeps going.
        settle(system);
    }

    /**
     * Lay out the bands about the given point, from level 5 upward, stopping at the first band the spare roots
     * cannot hold whole.
     */
    private static void plan(final int blockX, final int blockZ, final int levels)
    {
        WANTED.clear();
        ORDER.clear();
        handedTo = 0;
        ++generation;
        // Roots left for the rings after Voxy's own.
        final long spare = RenderReach.spareRoots();
        // The requested reach, at least where level 5 begins, but never past what the coarse levels reach here.
        final double border = Math.min(CoarseLevels.reachesTo(blockX, blockZ),
                Math.max(RenderReach.requested(), CoarseLevels.beginsAt(CoarseLevels.FIRST)));
        // Where each band begins and ends about this position.
        final double[][] bands = CoarseLevels.bands(border);

        // Until the first band with work, sections whose far corner lies inside Voxy's own circle are skipped;
        // after it, sections lying wholly inside the band's inner edge are.
        final double voxyRingBlocks = RenderReach.voxyRingBlocks();
        boolean bridging = true;
        final StringBuilder table = new StringBuilder();
        // The outermost band edge planned.
        double outermost = 0.0;
        for (int level = CoarseLevels.FIRST; level < CoarseLevels.FIRST + levels; level++)
        {
            final int[] layers = CoarseLevels.layers(level);
            if (layers == null)
            {
                // No vertical layers at this level: nothing to plan here.
                continue;
            }
            final int blocks = CoarseLevels.sectionBlocks(level);
            final double inner = bands[level - CoarseLevels.FIRST][0], outer = bands[level - CoarseLevels.FIRST][1];
            if (outer <= inner)
            {
                continue;
            }
            final int begin = WANTED.size();
            // Columns are scanned this many sections each way of the player's column; the extra
            // one allows for the player standing anywhere inside their own column. Outer 1000
            // blocks over 256-block sections gives ceil(3.9) + 1 = 5, so 11 columns per side.
            final int ring = (int) Math.ceil(outer / blocks) + 1;
            // floorDiv rounds toward negative infinity, so block -1 falls in column -1, not 0.
            final int centreX = Math.floorDiv(blockX, blocks), centreZ = Math.floorDiv(blockZ, blocks);
            // A square ring outer x outer minus the inner one, in this level's sections, times its layers.
            final long want = (long) (4.0 * (outer * outer - inner * inner) / ((double) blocks * blocks))
                    * (layers[1] - layers[0] + 1);
            // WANTED already holds the lower bands, so the estimate is tested against what is left
            // of the spare. A break ends every higher level as well, not just this one.
            if (WANTED.size() + want > spare)
            {
                // This band alone outgrows what is spare, so the plan ends here rather than with a partial ring.
                VoxySeedGen.LOGGER.info("Voxy SeedGen is not drawing the level {} ring: it would want {} roots and {} are spare after Voxy's own ring",
                                        level, want, Math.max(0, spare - WANTED.size()));
                break;
            }
            outermost = Math.max(outermost, outer);
            final LongArrayList ids = new LongArrayList();
            final LongArrayList keys = new LongArrayList();
            for (int dx = -ring; dx <= ring; dx++)
            {
                // Computed in long so a far column index times its span cannot overflow int.
                final long columnLow = (long) (centreX + dx) * blocks;
                final long columnNearX = axisNear(blockX, columnLow, blocks);
                final long columnFarX = axisFar(blockX, columnLow, blocks);
                for (int dz = -ring; dz <= ring; dz++)
                {
                    final long columnLowZ = (long) (centreZ + dz) * blocks;
                    // Nearness and farness are measured to the column's bounding square (Chebyshev).
                    final long columnNear = Math.max(columnNearX, axisNear(blockZ, columnLowZ, blocks));
                    final long columnFar = Math.max(columnFarX, axisFar(blockZ, columnLowZ, blocks));
                    // Wholly beyond the band's outer edge.
                    if (columnNear >= outer)
                    {
                        continue;
                    }
                    if (bridging)
                    {
                        // Skip columns whose far corner lies inside the circle Voxy draws itself.
                        final long farZ = axisFar(blockZ, columnLowZ, blocks);
                        // Here the distance is Euclidean to the far corner, tested against Voxy's
                        // circle. Once bridging ends, the square-based far edge is tested against
                        // the band's inner edge instead.
                        if (Math.sqrt((double) columnFarX * columnFarX + (double) farZ * farZ) <= voxyRingBlocks)
                        {
                            continue;
                        }
                    }
                    else if (columnFar <= inner)
                    {
                        // Wholly inside the band's inner edge.
                        continue;
                    }
                    final int lowY = layers[0], highY = layers[1];
                    for (int y = lowY; y <= highY; y++)
                    {
                        if (!CoarseLevels.accepts(level, centreX + dx, y, centreZ + dz))
                        {
                            continue;
                        }
                        final long id = WorldEngine.getWorldSectionId(level, centreX + dx, y, centreZ + dz);
                        if (WANTED.add(id))
                        {
                            // Nearest first: the distance in the high bits, the index into ids in the low 20.
                            keys.add((columnNear << 20) | ids.size());
                            ids.add(id);
                        }
                    }
                }
            }
            final long[] nearestFirst = keys.toLongArray();
            Arrays.sort(nearestFirst);
            for (final long key : nearestFirst)
            {
                // The low 20 bits (mask 0xFFFFF) give back the index into ids that this key was
                // built from.
                ORDER.add(ids.getLong((int) (key & 0xFFFFF)));
            }

            // Log each level's ring bounds and root count for diagnosis.
            table.append(String.format(" %d:%s%,.0f-%,.0f/%d",
                    level,
                    bridging ? "circle " : "",
                    inner / 16.0,
                    outer / 16.0,
                    WANTED.size() - begin));

            // Bridging ends only once a level actually planned something. An empty band leaves the
            // next level still measured against Voxy's circle.
            if (WANTED.size() > begin)
            {
                bridging = false;
            }

        }
        // Sections a coarser planned section covers are not rooted themselves.
        dropCovered();

        // One bit per ORDER entry, rounded up to whole words: 100 entries take 4 words. A fresh
        // array drops every ready mark from the previous plan, whose indices named other sections.
        READY = new AtomicIntegerArray((ORDER.size() + 31) / 32);
        STALE.clear();
        RETRY.clear();
        for (final LongIterator it = ADDED.iterator(); it.hasNext(); )
        {
            final long id = it.nextLong();
            if (!WANTED.contains(id))
            {
                STALE.add(id);
            }
        }
        // The plan is published as a new array through a volatile field, and only after ORDER is
        // complete, including what dropCovered appended. Readers therefore see either the old plan
        // or the whole new one.
        PLAN = ORDER.toLongArray();
        handedTo = 0;
        saidArrived = false;
        stuckTicks = 0;
        // Expose the outer bound, and let the far plane reach the corners of the rings.
        CoarseRings.reach = outermost;
        FarPlane.admitRings(outermost * SQRT_2);

        report = String.format("coarse rings to %,.0f ch | %,d roots over levels %d-%d",
                outermost / 16.0, WANTED.size(), CoarseLevels.FIRST, CoarseLevels.FIRST + levels - 1);
        VoxySeedGen.LOGGER.info("Voxy SeedGen: {}", report);
        // The innermost band actually begun, for the log.
        double innerEdge = bands.length == 0 ? 0 : bands[0][0];
        for (final double[] band : bands)
        {
            if (band[1] > band[0])
            {
                innerEdge = band[0];
                break;
            }
        }
        VoxySeedGen.LOGGER.info("Voxy SeedGen ring bands, level:from-to ch/roots -- Voxy draws to {} ch, rings begin at {} ch:{}",
                Math.round(RenderReach.voxyRingBlocks() / 16.0),
                Math.round(innerEdge / 16.0),
                table);
    }

    /**
     * Mark the planned sections a coarser planned section covers as not to be rooted themselves. Coarse
     * sections whose finer columns are all planned give up their root instead, the children of covering
     * parents and a one-section skirt are added to the plan, and covered sections left with nothing rooted
     * above them are rooted again.
     */
    private static void dropCovered()
    {
        final LongOpenHashSet covered = new LongOpenHashSet();
        final LongOpenHashSet swallowers = new LongOpenHashSet();
        // Both indices run 0 to 16, so any level and ancestor level up to 15 fit.
        final int[][] droppedBy = new int[17][17];
        final int plannedBefore = WANTED.size();
        for (final LongIterator it = WANTED.iterator(); it.hasNext(); )
        {
            final long id = it.nextLong();
            final int level = WorldEngine.getLevel(id);
            int x = WorldEngine.getX(id), y = WorldEngine.getY(id), z = WorldEngine.getZ(id);
            // Ancestors are found by halving each coordinate per level; the arithmetic shift
            // floors, so -3 becomes -2. Only the nearest planned ancestor counts, and only a
            // direct parent is recorded as a swallower.
            for (int parentLevel = level + 1; parentLevel <= 15; parentLevel++)
            {
                x >>= 1;
                y >>= 1;
                z >>= 1;
                final long parent = WorldEngine.getWorldSectionId(parentLevel, x, y, z);
                if (WANTED.contains(parent))
                {
                    covered.add(id);
                    droppedBy[level][parentLevel]++;
                    if (parentLevel == level + 1)
                    {
                        swallowers.add(parent);
                    }
                    break;
                }
            }
        }
        // A direct parent whose 2x2 finer columns each have a planned section gives up its root to them.
        final LongOpenHashSet demoted = new LongOpenHashSet();
        for (final LongIterator it = swallowers.iterator(); it.hasNext(); )
        {
            final long parent = it.nextLong();
            final int level = WorldEngine.getLevel(parent) - 1;
            final int[] layers = CoarseLevels.layers(level);
            // Below level 5 nothing is planned, so such a parent is never demoted.
            if (layers == null || level < CoarseLevels.FIRST)
            {
                continue;
            }
            final int px = WorldEngine.getX(parent) * 2, pz = WorldEngine.getZ(parent) * 2;
            boolean all = true;
            for (int dx = 0; dx < 2 && all; dx++)
            {
                for (int dz = 0; dz < 2 && all; dz++)
                {
                    boolean column = false;
                    for (int y = layers[0]; y <= layers[1] && !column; y++)
                    {
                        // Any one planned layer makes the column count as filled.
                        column = WANTED.contains(WorldEngine.getWorldSectionId(level, px + dx, y, pz + dz));
                    }
                    all &= column;
                }
            }
            if (all)
            {
                demoted.add(parent);
            }
        }
        if (!demoted.isEmpty())
        {
            // Coverage was decided before the demotions; test it again against the ancestors that remain.
            covered.clear();
            for (final LongIterator it = WANTED.iterator(); it.hasNext(); )
            {
                final long id = it.nextLong();
                int level = WorldEngine.getLevel(id), x = WorldEngine.getX(id), y = WorldEngine.getY(id), z = WorldEngine.getZ(id);
                for (int parentLevel = level + 1; parentLevel <= 15; parentLevel++)
                {
                    x >>= 1;
                    y >>= 1;
                    z >>= 1;
                    final long parent = WorldEngine.getWorldSectionId(parentLevel, x, y, z);
                    if (WANTED.contains(parent) && !demoted.contains(parent))
                    {
                        covered.add(id);
                        break;
                    }
                }
            }
            // Demoted parents stay in WANTED, so they remain planned, but they are now marked as
            // not rooted themselves.
            covered.addAll(demoted);
            VoxySeedGen.LOGGER.info("Voxy SeedGen: {} coarse sections gave up their root to the finer ones covering them", demoted.size());
        }
        // Plan every accepted child of a covering parent, written under it rather than rooted.
        for (final LongIterator it = swallowers.iterator(); it.hasNext(); )
        {
            final long parent = it.nextLong();
            final int level = WorldEngine.getLevel(parent) - 1;
            final int[] layers = CoarseLevels.layers(level);
            if (layers == null || level < CoarseLevels.FIRST)
            {
                continue;
            }
            final int px = WorldEngine.getX(parent) * 2, py = WorldEngine.getY(parent) * 2, pz = WorldEngine.getZ(parent) * 2;
            for (int dx = 0; dx < 2; dx++)
            {
                for (int dy = 0; dy < 2; dy++)
                {
                    for (int dz = 0; dz < 2; dz++)
                    {
                        final int y = py + dy;
                        if (y < layers[0] || y > layers[1] || !CoarseLevels.accepts(level, px + dx, y, pz + dz))
                        {
                            continue;
                        }
                        final long child = WorldEngine.getWorldSectionId(level, px + dx, y, pz + dz);
                        // A child already planned on its own is marked covered here too, so its
                        // root goes to the parent above it.
                        covered.add(child);
                        if (WANTED.add(child))
                        {
                            // Last in the order.
                            ORDER.add(child);
                        }
                    }
                }
            }
        }
        // A skirt: every accepted neighbour of a planned section on its own level, not rooted itself.
        final LongOpenHashSet skirt = new LongOpenHashSet();
        // Neighbours are taken only around the sections planned before the skirt, so the skirt is
        // one section deep. It covers the six face neighbours on the same level, within that
        // level's layers.
        for (final LongIterator it = new LongOpenHashSet(WANTED).iterator(); it.hasNext(); )
        {
            final long id = it.nextLong();
            final int level = WorldEngine.getLevel(id);
            final int[] layers = CoarseLevels.layers(level);
            if (layers == null)
            {
                continue;
            }
            final int x = WorldEngine.getX(id), y = WorldEngine.getY(id), z = WorldEngine.getZ(id);
            for (int side = 0; side < 6; side++)
            {
                final int nx = x + (side == 0 ? -1 : side == 1 ? 1 : 0);
                final int ny = y + (side == 2 ? -1 : side == 3 ? 1 : 0);
                final int nz = z + (side == 4 ? -1 : side == 5 ? 1 : 0);
                if (ny < layers[0] || ny > layers[1] || !CoarseLevels.accepts(level, nx, ny, nz))
                {
                    continue;
                }
                final long beside = WorldEngine.getWorldSectionId(level, nx, ny, nz);
                if (!WANTED.contains(beside))
                {
                    skirt.add(beside);
                }
            }
        }
        for (final LongIterator it = skirt.iterator(); it.hasNext(); )
        {
            final long id = it.nextLong();
            // Skirt sections that are new join ORDER after the children, at the very end of the
            // plan.
            if (WANTED.add(id))
            {
                ORDER.add(id);
            }
            // Covered unless the rescue below finds nothing rooted above it.
            covered.add(id);
        }
        // A covered section with no planned, rooted section anywhere above it is rooted itself; as that can
        // leave others without a rooted ancestor, repeat until nothing changes, at most twelve passes.
        int rescued = 0;
        // covered only shrinks from pass to pass, so a section found fed in one pass stays fed in
        // later passes.
        for (int pass = 0; pass < 12; pass++)
        {
            final LongOpenHashSet newlyBlocked = new LongOpenHashSet();
            for (final LongIterator it = covered.iterator(); it.hasNext(); )
            {
                final long id = it.nextLong();
                final int level = WorldEngine.getLevel(id);
                int x = WorldEngine.getX(id), y = WorldEngine.getY(id), z = WorldEngine.getZ(id);
                boolean fed = false;
                for (int parentLevel = level + 1; parentLevel <= 15; parentLevel++)
                {
                    x >>= 1;
                    y >>= 1;
                    z >>= 1;
                    final long parent = WorldEngine.getWorldSectionId(parentLevel, x, y, z);
                    // Fed means some planned ancestor is itself rooted, not covered.
                    if (WANTED.contains(parent) && !covered.contains(parent))
                    {
                        fed = true;
                        break;
                    }
                }
                if (!fed)
                {
                    newlyBlocked.add(id);
                }
            }
            if (newlyBlocked.isEmpty())
            {
                break;
            }
            covered.removeAll(newlyBlocked);
            rescued += newlyBlocked.size();
        }
        if (rescued != 0)
        {
            VoxySeedGen.LOGGER.info("Voxy SeedGen: {} sections had no rooted section anywhere above them and have been rooted themselves", rescued);
        }
        // Both sets are replaced under NOT_ROOT's lock, so whyNotRooted and rootable never see one
        // set from the new plan and the other from the old.
        synchronized (NOT_ROOT)
        {
            NOT_ROOT.clear();
            NOT_ROOT.addAll(covered);
            PLANNED.clear();
            PLANNED.addAll(WANTED);
        }
        if (covered.isEmpty())
        {
            return;
        }
        final StringBuilder why = new StringBuilder();
        for (int level = 0; level <= 16; level++)
        {
            for (int parentLevel = 0; parentLevel <= 16; parentLevel++)
            {
                if (droppedBy[level][parentLevel] != 0)
                {
                    why.append(' ').append(level).append("->").append(parentLevel).append(':').append(droppedBy[level][parentLevel]);
                }
            }
        }
        // The droppedBy counts come from the first coverage pass, before demotion, children and
        // skirt changed it.
        VoxySeedGen.LOGGER.info("Voxy SeedGen: {} sections at band boundaries are written as children of a coarser root rather than rooted themselves; planned {} before, {} after; dropped level->ancestor:{}",
                covered.size(), plannedBefore, WANTED.size(), why.length() == 0 ? " none" : why);
    }

    /** Planned sections written under a coarser root rather than rooted themselves. */
    private static final LongOpenHashSet NOT_ROOT = new LongOpenHashSet();
    /** The plan as of the last dropCovered, for whyNotRooted. */
    private static final LongOpenHashSet PLANNED = new LongOpenHashSet();

    /** Why this section was or was not rooted, as four verdicts: planned, written, ground and coverage. */
    public static String whyNotRooted(final long sectionId)
    {
        final boolean planned, notRoot;
        synchronized (NOT_ROOT)
        {
            // The two locks are taken one after the other, not together, so the four verdicts may
            // come from slightly different moments.
            planned = PLANNED.contains(sectionId);
            notRoot = NOT_ROOT.contains(sectionId);
        }
        final boolean solid, written;
        synchronized (SOLID)
        {
            solid = SOLID.contains(sectionId);
            written = WRITTEN.contains(sectionId);
        }
        return (planned ? "planned" : "NOT-planned") + "/" + (written ? "written" : "NOT-written") + "/" + (solid ? "solid" : "NO-ground") + "/" + (notRoot ? "covered" : "rootable");
    }

    /** Whether a section is to be rooted itself rather than written under a coarser root. */
    public static boolean rootable(final long sectionId)
    {
        synchronized (NOT_ROOT)
        {
            return !NOT_ROOT.contains(sectionId);
        }
    }

    /** Whether a root is worth handing over: always at level 4 and below, above that only once it has ground. */
    public static boolean worthRooting(final long sectionId)
    {
        // Levels 4 and below are handed over without waiting for ground.
        if (WorldEngine.getLevel(sectionId) <= 4) return true;
        return hasGroundIn(sectionId);
    }

    /** Whether each of the 2x2 finer columns under this section holds a section with ground. */
    private static boolean finerCovers(final long sectionId, final int level)
    {
        final int below = level - 1;
        if (below < CoarseLevels.FIRST)
        {
            return false;
        }
        final int[] layers = CoarseLevels.layers(below);
        if (layers == null)
        {
            // No layers at the finer level: nothing there covers it.
            return false;
        }
        final int x = WorldEngine.getX(sectionId) * 2, z = WorldEngine.getZ(sectionId) * 2;
        synchronized (SOLID)
        {
            for (int dx = 0; dx < 2; dx++)
            {
                for (int dz = 0; dz < 2; dz++)
                {
                    boolean stacked = false;
                    for (int y = layers[0]; y <= layers[1] && !stacked; y++)
                    {
                        stacked = SOLID.contains(WorldEngine.getWorldSectionId(below, x + dx, y, z + dz));
                    }
                    if (!stacked)
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** How far into the plan the hand-over has got. */
    private static int handedTo;
    /** Whether the all-handed-over line has been logged for this plan. */
    private static boolean saidArrived;
    /** Ticks in a row that handed nothing over while the plan was unfinished. */
    private static int stuckTicks;

    /** Sections recorded with solid ground. */
    private static final LongOpenHashSet SOLID = new LongOpenHashSet();
    /** Sections recorded as written. */
    private static final LongOpenHashSet WRITTEN = new LongOpenHashSet();

    /** Stuck ticks before the hand-over looks past the frontier for ready roots. */
    private static final int STUCK_TICKS = 40;

    /** How far past the frontier that look-ahead searches. */
    private static final int WINDOW = 1 << 20;

    /** A section was written. */
    public static void wasWritten(final long sectionId)
    {
        synchronized (SOLID)
        {
            WRITTEN.add(sectionId);
        }
    }

    private static boolean hasGroundIn(final long sectionId)
    {
        synchronized (SOLID)
        {
            return SOLID.contains(sectionId);
        }
    }

    /** A section has solid ground: it is worth a root. */
    public static void hasGround(final long sectionId)
    {
        synchronized (SOLID)
        {
            SOLID.add(sectionId);
        }
    }

    /**
     * Walk the plan in order from the frontier, handing over ready roots that are {@linkplain #rootable rootable}
     * and {@linkplain #worthRooting worth rooting}, a bounded number per tick. Then retry earlier declines,
     * withdraw stale roots, and, once the frontier has been stuck long enough, hand over ready roots past it.
     */
    private static void settle(final VoxyRenderSystem system)
    {
        final AsyncNodeManager nodes = nodesOf(system);
        if (nodes == null)
        {
            return;
        }
        final long[] order = PLAN;
        final AtomicIntegerArray ready = READY;
        final int size = order.length;
        int done = 0;
        int at = Math.min(handedTo, size);
        // The frontier stops at the first index not yet ready, which keeps the hand-over in plan
        // order. Declined roots move the frontier on without counting against PER_TICK.
        while (at < size && done < PER_TICK && isReadyAt(at, ready))
        {
            final boolean covered = !rootable(order[at]);
            if (covered || !worthRooting(order[at]))
            {
                // Declined for now: remembered for a retry, unless it is covered and never rooted itself.
                if (covered)
                {
                    RETRY.remove(order[at]);
                }
                else
                {
                    RETRY.add(order[at]);
                }
                at++;
                continue;
            }
            if (!hand(nodes, order[at]))
            {
                // The frontier stays on this index, so it is tried first next tick.
                break;
            }
            done++;
            at++;
        }
        handedTo = at;

        // Declined sections whose ground has since been recorded are handed over now.
        if (!RETRY.isEmpty())
        {
            int tried = 0;
            // tried counts every entry looked at, worth rooting or not, so one tick inspects at
            // most PER_TICK retries.
            for (final LongIterator it = RETRY.longIterator(); it.hasNext() && tried < PER_TICK; )
            {
                final long id = it.nextLong();
                tried++;
                if (!worthRooting(id))
                {
                    continue;
                }
                it.remove();
                hand(nodes, id);
            }
        }

        if (!STALE.isEmpty())
        {
            final LongIterator it = STALE.longIterator();
            for (int taken = 0; it.hasNext() && taken < PER_TICK; taken++)
            {
                final long id = it.nextLong();
                it.remove();
                // Only roots still counted as handed over are withdrawn from the node.
                if (ADDED.remove(id))
                {
                    withdraw(nodes, id);
                }
            }
        }
        say(order.length, ready);

        if (done > 0)
        {
            stuckTicks = 0;
            return;
        }
        // Nothing handed over this tick: after enough such ticks, look past the frontier for ready roots.
        if (at >= size || ++stuckTicks < STUCK_TICKS)
        {
            return;
        }

        for (int look = at; look < size && look - at < WINDOW && done < PER_TICK; look++)
        {
            // Unlike at the frontier, a refused hand-over here moves on rather than stopping.
            // handedTo is left where it is, so the frontier visits these indices again later.
            if (!isReadyAt(look, ready) || !rootable(order[look]) || !worthRooting(order[look])
                    || !hand(nodes, order[look]))
            {
                continue;
            }
            done++;
        }
    }

    /** Drop one handed-over root again. */
    private static void withdraw(final AsyncNodeManager nodes, final long id)
    {
        try
        {
            nodes.removeTopLevel(id);
        }
        catch (final RuntimeException shuttingDown)
        {
            // The node may already be gone.
        }
    }

    /**
     * Hand one root to the node. Returns false when the node throws, as it does once shutting down, so the
     * callers stop asking.
     */
    private static boolean hand(final AsyncNodeManager nodes, final long id)
    {
        // An id already handed over counts as success without asking the node again. The frontier
        // meeting a root the look-ahead already gave, or a retry repeating one, is therefore
        // harmless and still counts toward done.
        if (!ADDED.add(id))
        {
            return true;
        }
        try
        {
            nodes.addTopLevel(id);
            return true;
        }
        catch (final RuntimeException shuttingDown)
        {
            // Forget the root too, or it would count as handed over and never be tried again.
            ADDED.remove(id);
            return false;
        }
    }


    private static long sayAt;
    private static volatile String saidWhy = "";

    private static void say(final int size, final AtomicIntegerArray ready)
    {
        // Once everything is handed over, say so once per plan.
        final boolean arrived = handedTo >= size && size > 0;
        if (arrived && saidArrived)
        {
            return;
        }
        // Progress otherwise at most every five seconds.
        final long now = System.nanoTime();
        if (!arrived && now < sayAt)
        {
            return;
        }
        // Five seconds, in nanoseconds.
        sayAt = now + 5_000_000_000L;
        saidArrived = arrived;
        int complete = 0;
        // Counting walks every plan index, but this runs at most once per log line.
        for (int at = 0; at < size; at++)
        {
            if (isReadyAt(at, ready))
            {
                complete++;
            }
        }
        VoxySeedGen.LOGGER.info("Voxy SeedGen rings handed over{}: {} of {} roots, {} written and waiting, frontier at {}%{}",
                           arrived ? " all" : "",
                           ADDED.size(),
                           size,
                           complete,
                           size > 0 ? Math.round(100.0 * handedTo / size) : 100,
                           stuckTicks > 0 ? ", frontier stuck for " + stuckTicks + " ticks" : "");
    }

    /** Withdraw everything handed over from the node manager that holds it, then forget it. */
    private static void drop(final VoxyRenderSystem system)
    {
        final AsyncNodeManager nodes = system == null ? null : nodesOf(system);
        if (nodes != null && nodes == gaveTo)
        {
            for (final LongIterator it = ADDED.iterator(); it.hasNext(); )
            {
                withdraw(nodes, it.nextLong());
            }
        }
        forget();
    }

    private static AsyncNodeManager nodesOf(final VoxyRenderSystem system)
    {
        try
        {
            // The cast goes through the mixin accessor. A RuntimeException or a LinkageError here
            // both read as no node manager.
            return ((VoxyGeometryAccessor) system).voxyseedgen$nodes();
        }
        catch (final RuntimeException | LinkageError unreachable)
        {
            return null;
        }
    }

    private static double voxyRingBlocks()
    {
        return Math.ceil(VoxyConfig.CONFIG.sectionRenderDistance + 1f) * 512.0;
    }

    private static void say(final String why)
    {
        // forget resets saidWhy, so the first reason after it is logged again.
        if (!why.equals(saidWhy)) // log once per reason
        {
            saidWhy = why;
            VoxySeedGen.LOGGER.debug("Voxy SeedGen is drawing no extended rings: {}", why);
        }
    }

    private static VoxyRenderSystem renderSystem()
    {
        try
        {
            // LinkageError is caught too, so Voxy's classes being absent or different reads as not
            // rendering.
            return IGetVoxyRenderSystem.getNullable();
        }
        catch (final RuntimeException | LinkageError notDrawing)
        {
            return null;
        }
    }

}
