// Stand-in for Minecraft's PathPackResources: a pack read from a folder (or a zip file system's root).
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final String name;
    private final Path root;

    public PathPackResources(String name, Path root, boolean builtin) {
        // The builtin argument is ignored here, while Minecraft's pack keeps it as isBuiltin.
        this.name = name;
        this.root = root;
    }

    @Override
    public String m_5542_() {
        return name;
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        Path top = root.resolve(type.m_10305_());
        if (!Files.isDirectory(top)) return namespaces;
        try (Stream<Path> entries = Files.list(top)) {
            entries.filter(Files::isDirectory).forEach(dir -> namespaces.add(fileName(dir)));
        } catch (IOException unreadable) {
            throw new UncheckedIOException(unreadable);
        }
        return namespaces;
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path,
            BiConsumer<ResourceLocation, IoSupplier<InputStream>> out) {
        Path base = root.resolve(type.m_10305_()).resolve(namespace);
        Path start = base.resolve(path);
        if (!Files.isDirectory(start)) return;
        try (Stream<Path> files = Files.walk(start)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                StringBuilder relative = new StringBuilder();
                for (Path part : base.relativize(file)) {
                    if (!relative.isEmpty()) relative.append('/');
                    relative.append(fileName(part));
                }
                ResourceLocation location = ResourceLocation.m_135820_(namespace + ":" + relative);
                if (location != null) out.accept(location, () -> Files.newInputStream(file));
            }
        } catch (IOException unreadable) {
            throw new UncheckedIOException(unreadable);
        }
    }

    private static String fileName(Path path) {
        String name = String.valueOf(path.getFileName());
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return "PathPackResources[" + name + " at " + root + "]";
    }
}
