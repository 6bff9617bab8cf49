// Stand-in for Voxy's VoxyRenderSystem: owns the render parts for one world engine; it draws nothing.
package me.cortex.voxy.client.core;

import java.util.List;
import me.cortex.voxy.client.core.rendering.building.RenderGenerationService;
import me.cortex.voxy.client.core.rendering.hierachical.AsyncNodeManager;
import me.cortex.voxy.client.core.rendering.hierachical.HierarchicalOcclusionTraverser;
import me.cortex.voxy.client.core.rendering.hierachical.NodeManager;
import me.cortex.voxy.client.core.rendering.section.backend.mdic.MDICSectionRenderer;
import me.cortex.voxy.client.core.rendering.section.backend.mdic.MDICViewport;
import me.cortex.voxy.client.core.rendering.section.geometry.BasicSectionGeometryData;
import me.cortex.voxy.client.core.rendering.section.geometry.IGeometryData;
import me.cortex.voxy.common.world.WorldEngine;
import org.joml.Matrix4f;

public class VoxyRenderSystem {
    private final WorldEngine engine;
    private final IGeometryData geometryData;
    private final AsyncNodeManager nodeManager;
    private final HierarchicalOcclusionTraverser traversal;
    private final RenderGenerationService renderGen;
    private final MDICSectionRenderer sectionRenderer = new MDICSectionRenderer();
    private final MDICViewport viewport = new MDICViewport();
    private volatile float renderDistance;

    public VoxyRenderSystem(WorldEngine engine, long geometryCapacity) {
        this.engine = engine;
        this.geometryData = new BasicSectionGeometryData(geometryCapacity);
        NodeManager nodes = new NodeManager();
        this.nodeManager = new AsyncNodeManager(nodes);
        this.traversal = new HierarchicalOcclusionTraverser(nodes);
        this.renderGen = new RenderGenerationService(engine, built -> nodes.processRequest(built.position));
    }

    public WorldEngine getEngine() {
        return this.engine;
    }

    public void setRenderDistance(float distance) {
        this.renderDistance = distance;
    }

    public float getRenderDistance() {
        return this.renderDistance;
    }

    /** The projection Voxy draws with: the given field of view, a near plane of 16 and a far plane of 48000 blocks. */
    public static Matrix4f computeProjectionMat(float fovDegrees, float aspect) {
        return new Matrix4f().perspective((float) Math.toRadians(fovDegrees), aspect, 16.0f, 48000.0f);
    }

    /** A frame: node changes are applied and the passes run; nothing is drawn. */
    public void renderOpaque(double cameraX, double cameraY, double cameraZ) {
        this.nodeManager.tick();
        this.viewport.setCamera(cameraX, cameraY, cameraZ);
        this.traversal.doTraversal(this.viewport);
        this.sectionRenderer.buildDrawCalls(this.viewport);
        this.sectionRenderer.renderOpaque(this.viewport);
    }

    public AsyncNodeManager nodes() {
        return this.nodeManager;
    }

    public void shutdown() {
        this.nodeManager.shutdown();
        this.sectionRenderer.free();
    }
}
