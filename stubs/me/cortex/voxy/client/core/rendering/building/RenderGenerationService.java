// Stand-in for Voxy's RenderGenerationService: a priority queue of section positions to mesh; each
// job takes one, builds it with the factory and hands the result on.
package me.cortex.voxy.client.core.rendering.building;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;

public class RenderGenerationService {
    private final WorldEngine world;
    private final Consumer<BuiltSection> resultConsumer;
    private final PriorityBlockingQueue<BuildTask> taskQueue = new PriorityBlockingQueue<>(64,
            (a, b) -> Long.compareUnsigned(a.priority, b.priority));
    private final AtomicLong sequence = new AtomicLong();

    public RenderGenerationService(WorldEngine world, Consumer<BuiltSection> resultConsumer) {
        this.world = world;
        this.resultConsumer = resultConsumer;
    }

    public int getTaskCount() {
        return this.taskQueue.size();
    }

    /** Queues a build of the section at a position. */
    public void enqueueTask(long position) {
        this.taskQueue.add(new BuildTask(position));
    }

    /** Builds the next queued section, if any; a section that is not stored gives an empty mesh. */
    public void processJob(RenderDataFactory factory, IntOpenHashSet seenMissedIds) {
        BuildTask task = this.taskQueue.poll();
        if (task == null) {
            return;
        }
        WorldSection section = this.world.acquireIfExists(task.position);
        if (section == null) {
            this.resultConsumer.accept(BuiltSection.empty(task.position));
            return;
        }
        try {
            this.resultConsumer.accept(factory.generateMesh(section));
        } finally {
            section.release();
        }
    }

    public void addDebugData(List<String> debug) {
        debug.add("RGS: " + this.taskQueue.size() + " queued");
    }

    private final class BuildTask {
        final long position;
        private long priority;

        BuildTask(long position) {
            this.position = position;
            this.updatePriority();
        }

        /** Coarser levels first (unsigned order), then in the order queued. */
        private void updatePriority() {
            int detail = Math.min(4 - WorldEngine.getLevel(this.position), 4);
            long order = RenderGenerationService.this.sequence.getAndIncrement() & 0xFFFFFFFFL;
            this.priority = (((long) detail * 3L * 2L) << 32) + order;
        }
    }
}
