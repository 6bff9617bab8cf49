// Stand-in for Minecraft's ResourceManager: finds files across a stack of packs.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** listResources: every file under the path (in any namespace), each from the top-most pack that has it. */
    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);

    /** listResourceStacks: every file under the path with all packs' copies, bottom pack first. */
    Map<ResourceLocation, List<Resource>> m_214161_(String path, Predicate<ResourceLocation> filter);
}
