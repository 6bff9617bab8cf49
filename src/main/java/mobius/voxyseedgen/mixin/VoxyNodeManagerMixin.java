/*
 * Hooks Voxy's node manager in two places. Every position Voxy processes a request for is passed
 * to DetailRequests. A leaf's child request goes ahead only once SeedFill reports that its
 * position is ready to subdivide; until then the request is recorded and the node is invalidated
 * in its place.
 */
package mobius.voxyseedgen.mixin;

import me.cortex.voxy.client.core.rendering.hierachical.NodeManager;
import me.cortex.voxy.client.core.rendering.hierachical.NodeStore;

import mobius.voxyseedgen.voxy.DetailRequests;
import mobius.voxyseedgen.voxy.SeedFill;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = NodeManager.class, remap = false)
public abstract class VoxyNodeManagerMixin {

    @Shadow
    @Final
    private NodeStore nodeData;

    /**
     * Mixin links this shadow to NodeManager's own invalidateNode, so the AssertionError body
     * never runs.
     */
    @Shadow
    private void invalidateNode(final int nodeId) {
        throw new AssertionError();
    }

    /** Records every position Voxy processes a request for. */
    @Inject(method = "processRequest", at = @At("HEAD"))
    private void voxyseedgen$noteRequest(final long position, final CallbackInfo info) {
        DetailRequests.asked(position);
    }

    /**
     * Holds back a leaf's child request until its position is ready to
     * subdivide, recording the request and invalidating the node instead.
     */
    @Inject(method = "makeLeafChildRequest", at = @At("HEAD"), cancellable = true)
    private void voxyseedgen$waitForDetail(final int nodeId, final CallbackInfo info) {
        final long position = this.nodeData.nodePosition(nodeId);
        if (SeedFill.readyToSubdivide(position)) {
            return;
        }
        DetailRequests.asked(position);
        // The request is cancelled and never made, so the node's in-flight mark is cleared before
        // the node is invalidated.
        this.nodeData.unmarkRequestInFlight(nodeId);
        invalidateNode(nodeId);
        // Cancelling at HEAD skips the whole of Voxy's makeLeafChildRequest body.
        info.cancel();
    }
}
