// Stand-in for Minecraft's PackResources: the files of one resource or data pack.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    /** packId */
    String m_5542_();

    /** getNamespaces: the namespaces under the pack type's folder. */
    Set<String> m_5698_(PackType type);

    /** listResources: every file under namespace/path, with its location (namespace:path/name.ext). */
    void m_8031_(PackType type, String namespace, String path, BiConsumer<ResourceLocation, IoSupplier<InputStream>> out);

    @Override
    void close();
}
