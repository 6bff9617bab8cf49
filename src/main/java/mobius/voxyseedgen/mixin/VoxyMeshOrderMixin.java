package mobius.voxyseedgen.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.function.Consumer;

import me.cortex.voxy.client.core.rendering.building.BuiltSection;
import me.cortex.voxy.client.core.rendering.building.RenderDataFactory;
import me.cortex.voxy.client.core.rendering.building.RenderGenerationService;
import me.cortex.voxy.common.world.WorldEngine;

import mobius.voxyseedgen.voxy.CoarseRings;
import mobius.voxyseedgen.voxy.LevelCensus;
import mobius.voxyseedgen.voxy.MeshFreshness;
import mobius.voxyseedgen.voxy.RenderReach;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Numbers each mesh build as it is taken from Voxy's queue and hands its
 * result to {@link MeshFreshness}, which publishes it or frees it when a
 * newer build of the same position has overtaken it.
 */
@Mixin(value = RenderGenerationService.class, remap = false)
public class VoxyMeshOrderMixin {

    /**
     * One tracker is shared by every worker thread of this service, so builds of the same position
     * taken by different threads are numbered against each other.
     */
    @Unique
    private final MeshFreshness voxyseedgen$freshness = new MeshFreshness();

    /** The build the current worker thread is running, if any. */
    @Unique
    private final ThreadLocal<MeshFreshness.Build> voxyseedgen$building = new ThreadLocal<>();

    /**
     * Runs one job and, whatever happens, marks this thread's build as
     * finished and forgets it.
     */
    @WrapMethod(method = "processJob")
    private void voxyseedgen$aroundJob(final RenderDataFactory factory, final IntOpenHashSet seenMissedIds, final Operation<Void> job) {
        try {
            job.call(factory, seenMissedIds);
        } finally {
            // The thread-local is removed before finished runs, so a worker thread never carries a
            // build into its next job, even if finished throws.
            final MeshFreshness.Build building = voxyseedgen$building.get();
            voxyseedgen$building.remove();
            if (building != null) {
                this.voxyseedgen$freshness.finished(building);
            }
        }
    }

    /**
     * Numbers a build at the moment its task is taken from the queue.
     */
    @WrapOperation(method = "processJob", at = @At(value = "INVOKE", target = "Ljava/util/concurrent/PriorityBlockingQueue;poll()Ljava/lang/Object;"), require = 1)
    private Object voxyseedgen$numberTheBuild(final PriorityBlockingQueue<?> queue,
                                              final Operation<Object> poll) {
        final Object task = poll.call(queue);
        // poll returns null on an empty queue; then no build is numbered and any mesh from this
        // job passes straight through.
        if (task != null) {
            // Numbering happens at dequeue, so the order follows when a build starts, not when it
            // was queued.
            voxyseedgen$building.set(this.voxyseedgen$freshness.began(((VoxyBuildTaskAccessor) task).voxyseedgen$position()));
        }
        return task;
    }

    /**
     * Counts every built mesh and passes it on only if it is the newest for
     * its position; otherwise the mesh is freed.
     */
    @WrapOperation(method = "processJob", at = @At(value = "INVOKE", target = "Ljava/util/function/Consumer;accept(Ljava/lang/Object;)V"), require = 2)
    private void voxyseedgen$onlyIfNewest(final Consumer<Object> consumer,
                                          final Object mesh,
                                          final Operation<Void> accept) {
        // Counted before the freshness check, so the census also includes meshes later dropped as
        // overtaken.
        LevelCensus.meshed(WorldEngine.getLevel(((BuiltSection) mesh).position), ((BuiltSection) mesh).isEmpty());

        final MeshFreshness.Build building = voxyseedgen$building.get();
        if (building == null) {
            // No build was numbered for this job; pass the mesh on unchanged.
            accept.call(consumer, mesh);
            return;
        }

        // Both consumer calls in processJob come through here; one of the two actions runs, either
        // handing the mesh on or freeing it.
        this.voxyseedgen$freshness.publish(building,
                () -> accept.call(consumer, mesh),
                ((BuiltSection) mesh)::free);
    }

    /** Adds dropped meshes, render reach and coarse rings to Voxy's debug lines when there is something to show. */
    @Inject(method = "addDebugData", at = @At("TAIL"), require = 1)
    private void voxyseedgen$debug(final List<String> debug, final CallbackInfo info) {
        final long dropped = this.voxyseedgen$freshness.dropped();
        // Each line is added only when there is something to show, so an idle state adds nothing.
        if (dropped != 0) {
            debug.add("SeedGen: " + dropped + " overtaken meshes dropped");
        }

        final String reach = RenderReach.report();
        if (!reach.isEmpty()) {
            debug.add("SeedGen: " + reach);
        }

        final String rings = CoarseRings.report();
        if (!rings.isEmpty()) {
            debug.add("SeedGen: " + rings);
        }
    }


}
