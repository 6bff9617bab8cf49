// Stand-in for Voxy's AsyncNodeManager: top level changes are queued and applied to the node
// manager on the next tick, as Voxy's own worker would.
package me.cortex.voxy.client.core.rendering.hierachical;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AsyncNodeManager {
    private final NodeManager manager;
    private final Queue<Runnable> changes = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public AsyncNodeManager(NodeManager manager) {
        this.manager = manager;
    }

    public void addTopLevel(long position) {
        this.check();
        this.changes.add(() -> this.manager.insertTopLevelNode(position));
    }

    public void removeTopLevel(long position) {
        this.check();
        this.changes.add(() -> this.manager.removeTopLevelNode(position));
    }

    /** Applies the queued changes. */
    public void tick() {
        Runnable change;
        while ((change = this.changes.poll()) != null) {
            change.run();
        }
    }

    public NodeManager manager() {
        return this.manager;
    }

    public void shutdown() {
        this.running = false;
        this.changes.clear();
    }

    private void check() {
        if (!this.running) {
            throw new IllegalStateException("Node manager is shut down");
        }
    }
}
