/*
 * After the renderer builds its draw calls, and only while render statistics are on, it downloads
 * the renderer's statistics buffer. It reads the first 16 ints as visible counts for levels 0 to
 * 15, stores them with LevelCensus.fromCommandGen and then lets LevelCensus print its occasional
 * report.
 */
package mobius.voxyseedgen.mixin;

import me.cortex.voxy.client.RenderStatistics;
import me.cortex.voxy.client.core.gl.GlBuffer;
import me.cortex.voxy.client.core.rendering.section.backend.mdic.MDICSectionRenderer;
import me.cortex.voxy.client.core.rendering.section.backend.mdic.MDICViewport;
import me.cortex.voxy.client.core.rendering.util.DownloadStream;

import mobius.voxyseedgen.voxy.LevelCensus;

import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After draw calls are built, while render statistics are on, reads the
 * renderer's per-level visible counts into {@link LevelCensus}.
 */
@Mixin(value = MDICSectionRenderer.class, remap = false)
public class VoxyVisibleCensusMixin {

    @Shadow
    @Final
    private GlBuffer statisticsBuffer;

    @Inject(method = "buildDrawCalls", at = @At("TAIL"), require = 1)
    private void voxyseedgen$readVisiblePerLevel(final MDICViewport viewport, final CallbackInfo info) {
        if (!RenderStatistics.enabled) {
            return;
        }
        final int levels = 16;
        DownloadStream.INSTANCE.download(this.statisticsBuffer, down -> {
            final int[] visible = new int[levels];
            for (int i = 0; i < levels; i++) {
                // Level i sits at byte i × 4, so only the first 64 bytes of the buffer are read.
                visible[i] = MemoryUtil.memGetInt(down.address + ((long) i * 4));
            }
            // The counts are stored before saySometimes runs, so any report it prints includes
            // this frame's numbers.
            LevelCensus.fromCommandGen(visible);
            LevelCensus.saySometimes(5_000L);
        });
    }
}
