// Stand-in for Minecraft's MultiPackResourceManager: the packs stacked in order, later packs on top.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements CloseableResourceManager {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        m_214161_(path, filter).forEach((location, stack) -> found.put(location, stack.get(stack.size() - 1)));
        return found;
    }

    @Override
    public Map<ResourceLocation, List<Resource>> m_214161_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> found = new TreeMap<>();
        // No pack's filter section hides lower packs' files here, while Minecraft's manager
        // applies each pack's metadata filter.
        for (PackResources pack : packs) {
            for (String namespace : pack.m_5698_(type)) {
                pack.m_8031_(type, namespace, path, (location, file) -> {
                    if (filter.test(location)) {
                        found.computeIfAbsent(location, k -> new ArrayList<>()).add(new Resource(pack.m_5542_(), file));
                    }
                });
            }
        }
        return found;
    }

    @Override
    public void close() {
        for (PackResources pack : packs) pack.close();
    }
}
