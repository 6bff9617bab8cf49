package mobius.voxyseedgen.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import me.cortex.voxy.client.core.gl.shader.ShaderLoader;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.voxy.FrustumProbe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * When the frustum probe is on, widens voxy's per level shader counters to a fixed number of levels
 * and adds counters for why the traversal stopped at a node.
 */
@Mixin(value = ShaderLoader.class, remap = false)
public class VoxyLevelCountsMixin {

    /** Levels we count by. */
    private static final String N = "16";

    @ModifyReturnValue(method = "parse", at = @At("RETURN"), require = 1)
    private static String voxyseedgen$widenPerLevelCounters(String source, String id) {
        // With the probe off, every shader is returned exactly as voxy parsed it.
        if (!FrustumProbe.ENABLED) return source;
        // Only sources that use atomicAdd are edited; a null source and all others pass through
        // unchanged.
        if (source == null || !source.contains("atomicAdd")) return source;
        // Each replace is a literal text match, whitespace and line breaks included; a replace
        // that finds no match does nothing, and the rest still apply. The body that followed the
        // original cull condition now sits behind else if (false) and never runs.
        String out = source
                .replace("uint traversalCounts[MAX_ITERATIONS];", "uint traversalCounts[" + N + "];")
                .replace("uint renderCounts[MAX_ITERATIONS];",
                        "uint renderCounts[" + N + "];\n"
                                // Why a node went no further: off screen, occluded, not descended
                                // into, or descended into.
                                + "    uint frustumCounts[" + N + "];\n"
                                + "    uint hizCounts[" + N + "];\n"
                                + "    uint farCounts[" + N + "];\n"
                                + "    uint childCounts[" + N + "];")
                // Frustum and hi-z culls are counted separately.
                .replace("if (outsideFrustum() || isCulledByHiz()) {",
                        "if (outsideFrustum()) { atomicAdd(frustumCounts[node.lodLevel], 1); }\n"
                                + "    else if (isCulledByHiz()) { atomicAdd(hizCounts[node.lodLevel], 1); }\n"
                                + "    else if (false) {")
                // Nodes that do not render themselves here are counted as far.
                .replace("                if (shouldRenderSelf) {\n                    enqueueSelfForRender(node);\n                }",
                        "                if (shouldRenderSelf) {\n                    enqueueSelfForRender(node);\n"
                                + "                } else {\n"
                                + "                    atomicAdd(farCounts[node.lodLevel], 1);\n"
                                + "                }")
                // Nodes whose children are enqueued.
                .replace("                enqueueChildren(node);\n            } else {\n                //printf(\"B\");",
                        "                atomicAdd(childCounts[node.lodLevel], 1);\n"
                                + "                enqueueChildren(node);\n"
                                + "            } else {\n                //printf(\"B\");")
                .replace("uint visibleSectionCounts[5];", "uint visibleSectionCounts[" + N + "];")
                .replace("uint quadCounts[5];", "uint quadCounts[" + N + "];");
        // Logged only when at least one replace matched, so a shader left as it was leaves no log
        // line.
        if (!out.equals(source)) {
            VoxySeedGen.LOGGER.info("Voxy SeedGen widened the per level counters of {} to {} levels", id, N);
        }
        return out;
    }
}
