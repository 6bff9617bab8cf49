package mobius.voxyseedgen.mixin;

import mobius.voxyseedgen.voxy.ViewDetail;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Records the field of view, window height and camera direction a frame is drawn with, read from the
 * argument the renderer passes when building its projection matrix.
 */
@Mixin(GameRenderer.class)
public class CameraViewMixin {

    @ModifyArg(method = "renderLevel",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/GameRenderer;getProjectionMatrix(D)Lorg/joml/Matrix4f;"),
            index = 0, require = 1)
    private double voxyseedgen$captureDrawnView(double fov) {
        Minecraft client = Minecraft.m_91087_();
        // Without a client or a window nothing is recorded and the value passes straight through.
        if (client == null || client.m_91268_() == null) return fov;
        int height = client.m_91268_().m_85442_();
        ViewDetail.drawnWith(fov, height);
        // Where the camera stands and looks, on the horizontal plane.
        Camera camera = client.f_91063_.m_109153_();
        // The direction is only recorded when the camera passes this check; the view angle and
        // height above are recorded either way.
        if (camera != null && camera.m_90593_()) {
            Vec3 eye = camera.m_90583_();
            Vector3fc forward = camera.m_253058_();
            // Width over height, computed in double rather than integer division, with the height
            // floored at 1 so a zero height cannot divide by zero; 1920 by 1080 gives about 1.78.
            double aspect = (double) client.m_91268_().m_85441_() / Math.max(1, height);
            ViewDetail.pointedAt(eye.f_82479_, eye.f_82481_,
                    forward.x(), forward.z(), fov, aspect);
        }
        // The argument itself is passed on unchanged.
        return fov;
    }
}
