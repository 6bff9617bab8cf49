// Stand-in for Voxy's HierarchicalOcclusionTraverser: uploads its uniform and traverses nothing.
package me.cortex.voxy.client.core.rendering.hierachical;

import me.cortex.voxy.client.config.VoxyConfig;
import me.cortex.voxy.client.core.gl.GlBuffer;
import me.cortex.voxy.client.core.rendering.Viewport;

public class HierarchicalOcclusionTraverser {
    private final NodeManager nodeManager;
    private final GlBuffer statisticsBuffer = new GlBuffer(6 * 16 * 4);
    /** The distance the last uniform carried, in section render distance units. */
    private float uploadedDistance;

    public HierarchicalOcclusionTraverser(NodeManager nodeManager) {
        this.nodeManager = nodeManager;
    }

    private void uploadUniform() {
        this.uploadedDistance = VoxyConfig.CONFIG.sectionRenderDistance;
    }

    /** Stand-in: only the uniform is prepared; no traversal runs. */
    public void doTraversal(Viewport<?> viewport) {
        this.uploadUniform();
    }

    public float uploadedDistance() {
        return this.uploadedDistance;
    }
}
