// Stand-in for Voxy's Viewport: the camera section, the offset inside it and the frustum planes.
package me.cortex.voxy.client.core.rendering;

import org.joml.Vector3f;
import org.joml.Vector3i;
import org.joml.Vector4f;

public abstract class Viewport<A extends Viewport<A>> {
    public final Vector3i section = new Vector3i();
    public final Vector3f innerTranslation = new Vector3f();
    public final Vector4f[] frustumPlanes = new Vector4f[6];

    protected Viewport() {
        for (int i = 0; i < 6; i++) {
            this.frustumPlanes[i] = new Vector4f();
        }
    }

    /** Places the viewport at a camera position in blocks (sections are 32 blocks). */
    @SuppressWarnings("unchecked")
    public A setCamera(double x, double y, double z) {
        int sx = (int) Math.floor(x) >> 5, sy = (int) Math.floor(y) >> 5, sz = (int) Math.floor(z) >> 5;
        this.section.set(sx, sy, sz);
        this.innerTranslation.set((float) (x - (sx << 5)), (float) (y - (sy << 5)), (float) (z - (sz << 5)));
        return (A) this;
    }
}
