// Stand-in for Minecraft's Pack: a pack the repository knows, by id, opened on demand.
package net.minecraft.server.packs.repository;

import java.util.function.Supplier;

import net.minecraft.server.packs.PackResources;

public class Pack {
    private final String id;
    private final Supplier<PackResources> resources;

    public Pack(String id, Supplier<PackResources> resources) {
        this.id = id;
        this.resources = resources;
    }

    /** getId */
    public String m_10446_() {
        return id;
    }

    /** open */
    public PackResources m_10445_() {
        return resources.get();
    }

    @Override
    public String toString() {
        return "Pack[" + id + "]";
    }
}
