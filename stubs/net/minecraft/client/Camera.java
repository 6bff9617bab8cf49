// Stand-in for Minecraft's Camera: where it stands and which way it looks, as a host places it.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public class Camera {
    private volatile boolean initialized;
    private volatile Vec3 position = new Vec3(0, 0, 0);
    private final Vector3f forwards = new Vector3f(0, 0, 1);

    /**
     * For a host: places the camera at a position looking along yaw and pitch in degrees
     * (yaw 0 looks to +z, 90 to -x; positive pitch looks down).
     */
    public void place(Vec3 position, float yaw, float pitch) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        synchronized (this.forwards) {
            this.forwards.set((float) (-Math.sin(yawRad) * Math.cos(pitchRad)),
                    (float) -Math.sin(pitchRad),
                    (float) (Math.cos(yawRad) * Math.cos(pitchRad)));
        }
        this.position = position;
        this.initialized = true;
    }

    /** isInitialized */
    public boolean m_90593_() {
        return this.initialized;
    }

    /** getPosition */
    public Vec3 m_90583_() {
        return this.position;
    }

    /** getLookVector */
    public Vector3f m_253058_() {
        // This stub hands out a copy; Minecraft returns its own look vector.
        synchronized (this.forwards) {
            return new Vector3f(this.forwards);
        }
    }
}
