// Stand-in for Voxy's NodeStore: node ids with their section position and a request-in-flight flag.
package me.cortex.voxy.client.core.rendering.hierachical;

import java.util.Arrays;

public class NodeStore {
    private long[] positions = new long[64];
    private boolean[] inFlight = new boolean[64];
    private boolean[] used = new boolean[64];
    private int count;

    public synchronized int allocate(long position) {
        int id = 0;
        while (id < this.count && this.used[id]) {
            id++;
        }
        if (id == this.positions.length) {
            this.positions = Arrays.copyOf(this.positions, id * 2);
            this.inFlight = Arrays.copyOf(this.inFlight, id * 2);
            this.used = Arrays.copyOf(this.used, id * 2);
        }
        this.positions[id] = position;
        this.inFlight[id] = false;
        this.used[id] = true;
        this.count = Math.max(this.count, id + 1);
        return id;
    }

    public synchronized void free(int nodeId) {
        this.used[nodeId] = false;
        this.inFlight[nodeId] = false;
    }

    public synchronized long nodePosition(int nodeId) {
        return this.positions[nodeId];
    }

    public synchronized void markRequestInFlight(int nodeId) {
        this.inFlight[nodeId] = true;
    }

    public synchronized void unmarkRequestInFlight(int nodeId) {
        this.inFlight[nodeId] = false;
    }

    public synchronized boolean isRequestInFlight(int nodeId) {
        return this.inFlight[nodeId];
    }
}
