// Stand-in for Voxy's VoxelIngestService: a queue of chunks handed to Voxy. A host drains it with
// processTasks, passing each chunk to the voxelizer it set (the stand-in has no voxelizer of its own).
package me.cortex.voxy.common.world.service;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import net.minecraft.world.level.chunk.LevelChunk;

public class VoxelIngestService {
    private final Queue<LevelChunk> tasks = new ConcurrentLinkedQueue<>();
    private final AtomicLong ingested = new AtomicLong();
    private volatile Consumer<LevelChunk> voxelizer;

    /** Queues the chunk with the running instance's service; false when Voxy is not there to take it. */
    public static boolean tryAutoIngestChunk(LevelChunk chunk) {
        VoxyInstance instance = VoxyCommon.getInstance();
        if (instance == null || !instance.isRunning() || instance.getIngestService() == null) {
            return false;
        }
        return instance.getIngestService().enqueueIngest(chunk);
    }

    public boolean enqueueIngest(LevelChunk chunk) {
        this.tasks.add(chunk);
        return true;
    }

    public int getTaskCount() {
        return this.tasks.size();
    }

    /** Runs every queued task; returns how many ran. */
    public int processTasks() {
        int ran = 0;
        LevelChunk chunk;
        while ((chunk = this.tasks.poll()) != null) {
            Consumer<LevelChunk> into = this.voxelizer;
            if (into != null) {
                into.accept(chunk);
            }
            this.ingested.incrementAndGet();
            ran++;
        }
        return ran;
    }

}
