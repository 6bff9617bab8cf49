package mobius.voxyseedgen.voxy;

import net.minecraft.client.Minecraft;

/** The view's focal length in pixels, and the horizontal cone the camera points along. */
public final class ViewDetail {
    private ViewDetail() {}

    /** The last drawn frame's focal length in pixels. */
    private static volatile double drawnFocal;

    /** The camera's horizontal position, unit direction and half-angle of view. */
    private record Cone(double x, double z, double dirX, double dirZ, double halfAngle) {}

    /**
     * Replaced whole and read once into a local, so a reader never mixes fields of two cones.
     */
    private static volatile Cone cone;

    /** Records the focal length of a drawn frame; invalid fov or height leaves the previous value. */
    public static void drawnWith(double fov, int height) {
        double focal = focalFrom(fov, height);
        if (focal > 0) drawnFocal = focal;
    }

    /* A direction with almost no horizontal part clears the cone, so every chunk counts as looked at. */
    public static void pointedAt(double x, double z, double dirX, double dirZ, double fov, double aspect) {
        double length = Math.hypot(dirX, dirZ);
        // Turns the vertical fov into a horizontal half-angle. For example, fov 70 at aspect 16/9
        // gives atan(0.700 * 1.778), about 51 degrees.
        cone = length < 0.01 ? null
                : new Cone(x, z, dirX / length, dirZ / length, Math.atan(Math.tan(Math.toRadians(fov) / 2) * aspect));
    }

    /** The drawn frame's focal length, or the resting one before any frame was recorded. */
    static double focalPixels() {
        double drawn = drawnFocal;
        return drawn > 0 ? drawn : restingFocalPixels();
    }

    /** The focal length from the options' fov and the window height, or 0 without a window. */
    static double restingFocalPixels() {
        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.m_91268_() == null) return 0;

        return focalFrom(client.f_91066_.m_231837_().m_231551_(), client.m_91268_().m_85442_());
    }

    /**
     * The focal length to judge this spot with: the drawn one when it exceeds the resting one and the
     * camera looks toward the spot, otherwise the resting one; the drawn one when it is not larger.
     */
    static double focalFor(double x, double z, double radius) {
        double drawn = focalPixels();
        double resting = restingFocalPixels();
        // A drawn focal larger than the resting one means a narrower view than the options set.
        // That larger focal is used only toward where the camera looks.
        if (resting <= 0 || drawn <= resting) return drawn;

        return looksAt(x, z, radius) ? drawn : resting;
    }

    /** Whether the camera's cone, widened by the disc's angular radius, reaches the disc of this radius around the spot. */
    private static boolean looksAt(double x, double z, double radius) {
        Cone at = cone;
        if (at == null) return true;

        double awayX = x - at.x();
        double awayZ = z - at.z();
        double distance = Math.hypot(awayX, awayZ);
        if (distance <= radius) return true;

        // asin(r/d) is the disc's angular half-width. The sum is capped at pi, where cos is -1 and
        // every direction passes.
        double margin = Math.asin(Math.min(1, radius / distance));
        double angle = Math.min(Math.PI, at.halfAngle() + margin);
        // The dot product over the distance is the cosine of the angle between the view direction
        // and the spot.
        return (awayX * at.dirX() + awayZ * at.dirZ()) / distance >= Math.cos(angle);
    }

    private static double focalFrom(double fov, int height) {
        if (!Double.isFinite(fov) || fov <= 0 || fov >= 180 || height <= 0) return 0;

        // Example: fov 90 at a height of 1080 gives 1080 / (2 * tan 45) = 540.
        return height / (2 * Math.tan(Math.toRadians(fov) / 2));
    }
}
