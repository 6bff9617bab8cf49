// Stand-in for Voxy's MDICSectionRenderer: the passes exist and are called in order; nothing is drawn.
package me.cortex.voxy.client.core.rendering.section.backend.mdic;

import me.cortex.voxy.client.core.gl.GlBuffer;

public class MDICSectionRenderer {
    private static final int MAX_DRAW_COUNT = 100_000;
    private final GlBuffer statisticsBuffer = new GlBuffer(16 * 4);
    private final GlBuffer drawCallBuffer = new GlBuffer(MAX_DRAW_COUNT * 20L);

    public void renderOpaque(MDICViewport viewport) {
        this.renderTerrain(viewport, 0L, 0L, MAX_DRAW_COUNT);
    }

    /** Stand-in: draws nothing. */
    private void renderTerrain(MDICViewport viewport, long indirectOffset, long countOffset, int maxDrawCount) {
    }

    /** Stand-in: builds no draw calls. */
    public void buildDrawCalls(MDICViewport viewport) {
    }

    public void free() {
        this.statisticsBuffer.free();
        this.drawCallBuffer.free();
    }
}
