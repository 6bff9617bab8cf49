// Stand-in for Voxy's DownloadStream: with no GPU there is nothing to copy back, so a download
// never completes and its callback never runs.
package me.cortex.voxy.client.core.rendering.util;

import java.util.function.Consumer;
import me.cortex.voxy.client.core.gl.GlBuffer;

public class DownloadStream {
    public static final DownloadStream INSTANCE = new DownloadStream();

    /** A downloaded copy: its native address and size in bytes. */
    public static final class Download {
        public final long address;
        public final long size;

        public Download(long address, long size) {
            this.address = address;
            this.size = size;
        }
    }

    public void download(GlBuffer buffer, Consumer<Download> result) {
    }
}
