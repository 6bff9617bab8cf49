// Stand-in for Minecraft's StructureTemplateManager: templates by name, given by the host or read from
// data/<namespace>/structures/<path>.nbt on the class path.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> templates = new ConcurrentHashMap<>();

    public void register(ResourceLocation name, StructureTemplate template) {
        templates.put(name, Optional.of(template));
    }

    public Optional<StructureTemplate> m_230407_(ResourceLocation name) {
        return templates.computeIfAbsent(name, StructureTemplateManager::load);
    }

    /**
     * Reads templates only from the class path, unlike the game, which also searches resource
     * packs and generated structures; a miss is cached as empty.
     */
    private static Optional<StructureTemplate> load(ResourceLocation name) {
        String path = "/data/" + name.m_135827_() + "/structures/" + name.m_135815_() + ".nbt";
        try (InputStream in = StructureTemplateManager.class.getResourceAsStream(path)) {
            return in == null ? Optional.empty() : Optional.of(new StructureTemplate(NbtIo.m_128939_(in)));
        } catch (IOException unreadable) {
            return Optional.empty();
        }
    }
}
