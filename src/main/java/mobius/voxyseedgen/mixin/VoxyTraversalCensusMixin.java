/*
 * When a traversal ends and render statistics are on, it asks FrustumProbe for its occasional
 * report. It then downloads the traverser's statistics buffer and decodes it as six consecutive
 * blocks of 16 ints, one int per level. The resulting 6×16 table goes to
 * LevelCensus.fromTraversal.
 */
package mobius.voxyseedgen.mixin;

import me.cortex.voxy.client.RenderStatistics;
import me.cortex.voxy.client.core.gl.GlBuffer;
import me.cortex.voxy.client.core.rendering.Viewport;
import me.cortex.voxy.client.core.rendering.hierachical.HierarchicalOcclusionTraverser;
import me.cortex.voxy.client.core.rendering.util.DownloadStream;

import mobius.voxyseedgen.voxy.FrustumProbe;
import mobius.voxyseedgen.voxy.LevelCensus;

import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After each traversal, while render statistics are on, reads the
 * traverser's per-level counters (6 arrays of 16 levels) into
 * {@link LevelCensus}.
 */
@Mixin(value = HierarchicalOcclusionTraverser.class, remap = false)
public class VoxyTraversalCensusMixin {

    @Shadow
    @Final
    private GlBuffer statisticsBuffer;

    @Inject(method = "doTraversal", at = @At("TAIL"), require = 1)
    private void voxyseedgen$readPerLevelCounts(final Viewport<?> viewport, final CallbackInfo info) {
        if (!RenderStatistics.enabled) {
            return;
        }
        FrustumProbe.saySometimes(viewport, 5_000L);
        final int levels = 16;
        final int arrays = 6;
        // The counts are read inside the callback, from the memory DownloadStream hands it, not
        // from this.statisticsBuffer directly.
        DownloadStream.INSTANCE.download(this.statisticsBuffer, down -> {
            final int[][] counts = new int[arrays][levels];
            for (int array = 0; array < arrays; array++) {
                for (int level = 0; level < levels; level++) {
                    // Each count is a 4-byte int at (array × 16 + level) × 4, so array 2, level 5
                    // is at byte 148, and 384 bytes are read in all. The long cast keeps the
                    // address sum in 64 bits.
                    counts[array][level] = MemoryUtil.memGetInt(down.address
                            + ((long) (array * levels + level) * 4));
                }
            }
            LevelCensus.fromTraversal(counts);
        });
    }
}
