// Stand-in for Minecraft's GameRenderer: the main camera and the projection matrix; it draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import org.joml.Matrix4f;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return this.mainCamera;
    }

    /** getProjectionMatrix: a perspective projection for a vertical field of view in degrees and the window's shape. */
    public Matrix4f m_253088_(double fov) {
        var window = this.minecraft.m_91268_();
        // This stub allows a missing window or a zero height, while Minecraft divides the window's
        // width by its height directly.
        float aspect = window == null ? 1.0f : (float) window.m_85441_() / Math.max(1, window.m_85442_());
        float far = this.minecraft.f_91066_.m_193772_() * 16.0f * 4.0f;
        return new Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05f, Math.max(far, 1.0f));
    }

    /** renderLevel: draws a frame; the stand-in draws nothing and only asks for the projection, at the options' field of view. */
    public void m_109089_(float partialTick, long finishNanos, PoseStack poseStack) {
        this.m_253088_(this.minecraft.f_91066_.m_231837_().m_231551_());
    }
}
