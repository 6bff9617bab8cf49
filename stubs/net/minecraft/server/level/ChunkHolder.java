// Stand-in for Minecraft's ChunkHolder: only its ChunkLoadingFailure.
package net.minecraft.server.level;

public class ChunkHolder {

    /** Why a chunk could not be had. */
    public interface ChunkLoadingFailure {
        ChunkLoadingFailure UNLOADED = new ChunkLoadingFailure() {
            @Override
            public String toString() {
                return "UNLOADED";
            }
        };
    }
}
