package mobius.voxyseedgen.voxy;

import me.cortex.voxy.client.config.VoxyConfig;
import me.cortex.voxy.client.core.IGetVoxyRenderSystem;
import me.cortex.voxy.client.core.VoxyRenderSystem;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.config.VoxySeedGenConfig;
import mobius.voxyseedgen.mixin.VoxyGeometryAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

/**
 * Picks the radius Voxy draws to. The ring is held to what Voxy's geometry buffer and top-node count
 * afford, and to what the fill has written, rather than to whatever the slider asks for.
 *
 * Each top node is budgeted at 16 KiB of geometry, and only {@code SAFETY} of the budget is handed out.
 */
public final class RenderReach {
    private RenderReach() {}

    /**
     * The node budget takes the least of these three counts; as written that is TOP_NODES,
     * 200,000.
     */
    private static final int TOP_NODES = 200_000;
    private static final int SECTIONS = 1 << 20;
    private static final int NODES = 1 << 21;

    /**
     * Geometry bytes budgeted per top node, 16 KiB. budget() divides the buffer capacity by this,
     * so a 2 GiB buffer affords 131,072 nodes.
     */
    private static final int BYTES_PER_SECTION = 1 << 14;

    /** Assumed geometry capacity when the buffer cannot be asked how much it holds. */
    private static final long GEOMETRY_FALLBACK = 0xFFFF_FC00L;

    private static final double SAFETY = 0.75;

    /** Blocks per unit of Voxy's section render distance. */
    private static final int SECTION_BLOCKS = 512;

    /**
     * Empty until apply runs with both a render system and a level.
     */
    private static volatile String report = "";

    /** True once {@link #apply} has taken the wanted distance; after that the slider's own value is kept. */
    private static volatile boolean asked;

    /** The last ring written to Voxy, so it is written only when it changes. */
    private static volatile float applied = -1.0f;

    /** The last held ring that was logged, so the same limit is not logged repeatedly. */
    private static volatile float toldAbout = -1.0f;

    public static void forget() {
        asked = false;
        applied = -1.0f;
        report = "";
    }

    /** Smallest ring worth drawing, in Voxy's units: where the coarse levels take over at mip 5. */
    private static float worthIt() {
        return Math.max(1, (float) (CoarseLevels.takesOverAt(5) / (double) SECTION_BLOCKS));
    }

    /** Sets Voxy's draw ring to what the buffer and the fill afford, and updates the report. */
    public static void apply(int wantedChunks) {
        VoxyRenderSystem system = renderSystem();
        if (system == null) return;
        int layers = verticalLayers();
        if (layers <= 0) return;

        float had = VoxyConfig.CONFIG.sectionRenderDistance;

        /* The wanted distance is taken only on the first call; later the slider's value stands. */
        float want = had;
        // Voxy's unit is 32 chunks (512 blocks), so 256 wanted chunks become 8.0.
        if (wantedChunks > 0 && !asked) want = wantedChunks / 32.0f;
        // This is set even when no distance is wanted, so a later call that does pass one leaves
        // the slider alone.
        asked = true;

        float ours = ringFor(want);
        long nodes = (long) layers * cells(ring(ours));

        double reachBlocks = ours * SECTION_BLOCKS;

        // Runs before the report is built, because the report reads FarPlane's visible chunks and
        // whether it moved.
        FarPlane.admitDistance(reachBlocks);
        report = String.format("reach %d ch | %,d of %,d top nodes (%d%%) | %.2f of %.2f GiB | Ny %d | seen to %,.0f ch%s",
                Math.round(reachBlocks / 16.0),
                nodes, TOP_NODES, Math.round(100.0 * nodes / TOP_NODES),
                nodes * (double) BYTES_PER_SECTION / (1 << 30), (double) geometryCapacity(system) / (1 << 30), layers,
                FarPlane.visibleChunks(), FarPlane.moved() ? "" : " (Voxy's own far plane)");

        if (CoarseRings.roots() > 0) {
            report += " | +" + CoarseRings.roots() + " coarse";
        }

        // After the first call want equals had, so the slider is overwritten at most once per
        // forget().
        if (wantedChunks > 0 && want != had) VoxyConfig.CONFIG.sectionRenderDistance = want;

        // Exact float compare against the last write. forget() resets applied to -1, so a positive
        // ring is written again.
        if (ours != applied) {
            applied = ours;
            system.setRenderDistance(ours);
            VoxySeedGen.LOGGER.info("Voxy SeedGen: {}", report);
        }
    }

    /**
     * The ring to draw for the one asked, in Voxy's units: no more than the buffer affords and no more
     * than the fill has written. Logs once per new limit when the ring is held below the request.
     */
    public static float ringFor(float asked) {
        VoxyRenderSystem system = renderSystem();
        int layers = verticalLayers();
        // Without a level the budget is sized for 2 layers. With no render system, the accessor
        // call fails inside geometryCapacity's try, and the fallback capacity is used.
        float affordable = mostSections(layers > 0 ? layers : 2, system);
        // fillRadius is in chunks, at 32 chunks per unit, and never less than one unit.
        float withData = Math.max(1.0f, VoxySeedGenConfig.get().fillRadius / 32.0f);
        float held = Math.min(Math.min(asked, affordable), withData);
        if (held < asked && held != toldAbout) {
            toldAbout = held;
            VoxySeedGen.LOGGER.info("Voxy SeedGen held Voxy's ring to {} chunks of the {} asked for: {} roots is what this world affords and the fill has written {} chunks",
                    Math.round(held * 32.0f), Math.round(asked * 32.0f),
                    TOP_NODES, VoxySeedGenConfig.get().fillRadius);
        }
        return held;
    }

    /** Voxy's ring in blocks, including the apron section past the slider value. */
    static double voxyRingBlocks() {
        float ring = ringFor(VoxyConfig.CONFIG.sectionRenderDistance);
        return Math.ceil(ring + 1.0f) * SECTION_BLOCKS;
    }

    /** The configured reach in blocks, or 0 when none is set. */
    static double requested() {
        int chunks = VoxySeedGenConfig.get().reach();
        return chunks > 0 ? chunks * 16.0 : 0.0;
    }

    public static String report() {
        return report;
    }

    /** The largest ring, in Voxy's units, whose cells fit the budget for this many vertical layers. Cached per budget and layer count. */
    private static int mostSections(int layers, VoxyRenderSystem system) {
        long budget = budget(system);
        if (budget == sizedAgainstBudget && layers == sizedAgainstLayers) return sizedTo;

        // Example: a budget of 131,072 at 0.75 with 12 layers allows 8,192 cells per layer.
        long cellsAllowed = (long) (budget * SAFETY) / layers;
        /* Start from the disc's area estimate, then step to the exact cell count. */
        int rd = (int) Math.sqrt(Math.max(0, cellsAllowed) / Math.PI);
        // Clamped to 1..4096 before stepping, so neither loop below can run past its bound.
        rd = Math.max(1, Math.min(rd, 4096));
        while (rd < 4096 && cells(rd + 1) <= cellsAllowed) rd++;
        while (rd > 1 && cells(rd) > cellsAllowed) rd--;

        sizedAgainstBudget = budget;
        sizedAgainstLayers = layers;
        // ring() adds one apron section, so a slider of rd - 1 gives a ring of exactly rd. That
        // ring is the one that fits.
        sizedTo = Math.max(1, rd - 1);
        return sizedTo;
    }

    private static long sizedAgainstBudget = -1;
    private static int sizedAgainstLayers = -1;
    private static int sizedTo = 1;

    private static long budget(VoxyRenderSystem system) {
        long nodes = Math.min(Math.min(TOP_NODES, SECTIONS), NODES);
        return Math.min(nodes, geometryCapacity(system) / BYTES_PER_SECTION);
    }

    /** Root slots left under the budget, for {@link CoarseRings}. */
    static long spareRoots() {
        VoxyRenderSystem system = renderSystem();
        if (system == null) return 0;
        int layers = Math.max(1, verticalLayers());
        // The ring Voxy draws, which the slider may ask past.
        long used = (long) layers * cells(ring(ringFor(VoxyConfig.CONFIG.sectionRenderDistance)));
        // Clamped at 0 when the current ring already uses more than the SAFETY share.
        return Math.max(0, (long) (budget(system) * SAFETY) - used);
    }

    /** A ring's radius in Voxy's units: the slider value plus one section of apron, rounded up. */
    private static int ring(float sectionRenderDistance) {
        return (int) Math.ceil(sectionRenderDistance + 1.0f);
    }

    /** Number of grid cells inside a disc of this radius. */
    private static int cells(int radius) {
        int total = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            // Each column dx holds 2 * floor(sqrt(r*r - dx*dx)) + 1 cells. So cells(1) = 5 and
            // cells(2) = 1 + 3 + 5 + 3 + 1 = 13.
            total += 2 * (int) Math.sqrt((double) radius * radius - (long) dx * dx) + 1;
        }
        return total;
    }

    /** How many 32-block layers the current level's build height spans, or 0 without a level. */
    private static int verticalLayers() {
        Minecraft client = Minecraft.m_91087_();
        Level level = client == null ? null : client.f_91073_;
        if (level == null) return 0;
        // Arithmetic >> floors negative heights, so a partial 32-block layer at either end counts.
        // Bounds -64 and 320 give 9 - (-2) + 1 = 12.
        return ((level.m_151558_() - 1) >> 5) - (level.m_141937_() >> 5) + 1;
    }

    /** The geometry buffer's capacity in bytes, or the fallback when it cannot be read. */
    private static long geometryCapacity(VoxyRenderSystem system) {
        try {
            // Any runtime or linkage failure reaching the buffer through the accessor falls back
            // here instead of propagating.
            long held = ((VoxyGeometryAccessor) system).voxyseedgen$geometry().getMaxCapacity();
            // A zero or negative capacity is treated as unreadable.
            return held > 0 ? held : GEOMETRY_FALLBACK;
        } catch (RuntimeException | LinkageError notReady) {
            return GEOMETRY_FALLBACK;
        }
    }

    private static VoxyRenderSystem renderSystem() {
        try {
            // Null, or any failure here, means Voxy is not drawing. apply then does nothing and
            // spareRoots reports 0.
            return IGetVoxyRenderSystem.getNullable();
        } catch (RuntimeException | LinkageError notDrawing) {
            return null;
        }
    }

}
