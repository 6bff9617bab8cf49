// Stand-in for Voxy's NodeManager: the top level nodes and the child requests of leaves; no GPU tree.
package me.cortex.voxy.client.core.rendering.hierachical;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import me.cortex.voxy.common.world.WorldEngine;

public class NodeManager {
    private final NodeStore nodeData = new NodeStore();
    private final Long2IntOpenHashMap nodes = new Long2IntOpenHashMap();
    private final LongList requested = new LongArrayList();

    public NodeManager() {
        this.nodes.defaultReturnValue(-1);
    }

    /** Only levels 0 to 4 may be nodes. */
    public static void assertPosValid(long pos) {
        int level = WorldEngine.getLevel(pos);
        if (level < 0 || level > 4) {
            throw new IllegalStateException("Position level out of range: " + level);
        }
    }

    public synchronized void insertTopLevelNode(long pos) {
        assertPosValid(pos);
        if (!this.nodes.containsKey(pos)) {
            this.nodes.put(pos, this.nodeData.allocate(pos));
        }
    }

    public synchronized void removeTopLevelNode(long pos) {
        int id = this.nodes.remove(pos);
        if (id >= 0) {
            this.nodeData.free(id);
        }
    }

    private void makeLeafChildRequest(int nodeId) {
        this.nodeData.markRequestInFlight(nodeId);
        this.requested.add(this.nodeData.nodePosition(nodeId));
    }

    /** The data asked for a position has arrived: its request is done. */
    public synchronized void processRequest(long position) {
        int id = this.nodes.get(position);
        if (id >= 0) {
            this.nodeData.unmarkRequestInFlight(id);
        }
        this.requested.rem(position);
    }

    /** Positions whose children were asked for and have not arrived. */
    public synchronized LongList requests() {
        return new LongArrayList(this.requested);
    }

    private void invalidateNode(int nodeId) {
        this.requested.rem(this.nodeData.nodePosition(nodeId));
    }
}
