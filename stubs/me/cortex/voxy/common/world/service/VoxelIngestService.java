// Stand-in for Voxy's VoxelIngestService: a queue of chunks handed to Voxy, emptied by its own worker
// thread as chunks come (the stand-in has no voxelizer, so each chunk is only taken off).
package me.cortex.voxy.common.world.service;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import net.minecraft.world.level.chunk.LevelChunk;

public class VoxelIngestService {
    private final BlockingQueue<LevelChunk> tasks = new LinkedBlockingQueue<>();

    public VoxelIngestService() {
        Thread worker = new Thread(this::work, "Voxy ingest");
        worker.setDaemon(true);
        worker.start();
    }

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

    private void work() {
        try {
            while (true) {
                this.tasks.take();
            }
        } catch (InterruptedException e) {
            // Nothing interrupts it; the thread ends with the game.
        }
    }
}
