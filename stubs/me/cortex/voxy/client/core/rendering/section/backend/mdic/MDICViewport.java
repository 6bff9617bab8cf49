// Stand-in for Voxy's MDICViewport: a plain viewport.
package me.cortex.voxy.client.core.rendering.section.backend.mdic;

import me.cortex.voxy.client.core.rendering.Viewport;

public class MDICViewport extends Viewport<MDICViewport> {
}
