// Stand-in for Minecraft's ServerPacksSource: the game's built-in "vanilla" data pack. The game's own data is the
// registry set the host gives with setBuiltInData: RegistryDataLoader starts from its entries, and this pack serves
// its tags as tag files (data/<namespace>/tags/<registry path>/<tag>.json).
package net.minecraft.server.packs.repository;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.tags.TagManager;

public class ServerPacksSource implements RepositorySource {
    private static volatile RegistryAccess builtInData;

    /** For a host: the game's own data-driven registries (what the vanilla pack holds). */
    public static void setBuiltInData(RegistryAccess data) {
        builtInData = data;
    }

    /** The game's own data-driven registries, or null when none were given. */
    public static RegistryAccess builtInData() {
        return builtInData;
    }

    @Override
    public void m_7686_(Consumer<Pack> out) {
        // Only the vanilla pack is offered here, while Minecraft's source also offers its built-in
        // feature packs.
        out.accept(new Pack("vanilla", () -> new VanillaPack(tagFiles())));
    }

    /** Every tag of the built-in data as a file location and its JSON text. */
    private static Map<ResourceLocation, String> tagFiles() {
        Map<ResourceLocation, String> files = new TreeMap<>();
        RegistryAccess data = builtInData;
        if (data == null) return files;
        data.m_206193_().forEach(entry -> addTags(entry.f_206234_(), files));
        return files;
    }

    private static <T> void addTags(Registry<T> registry, Map<ResourceLocation, String> files) {
        Map<ResourceLocation, Set<String>> members = new TreeMap<>();
        // Each tag lists every member id directly, with no "#tag" references, while Minecraft's
        // own tag files refer to other tags.
        registry.m_203611_().forEach(holder -> holder.m_203616_().forEach(tag ->
                members.computeIfAbsent(tag.f_203868_(), k -> new TreeSet<>())
                        .add(holder.m_205785_().m_135782_().toString())));
        String directory = TagManager.m_203918_(registry.m_123023_());
        members.forEach((tag, values) -> {
            JsonObject json = new JsonObject();
            JsonArray list = new JsonArray();
            values.forEach(list::add);
            json.add("values", list);
            files.put(new ResourceLocation(tag.m_135827_(), directory + "/" + tag.m_135815_() + ".json"),
                    json.toString());
        });
    }

    /** The vanilla pack: the built-in tags, as files held in memory. */
    private record VanillaPack(Map<ResourceLocation, String> files) implements PackResources {
        @Override
        public String m_5542_() {
            return "vanilla";
        }

        @Override
        public Set<String> m_5698_(PackType type) {
            Set<String> namespaces = new TreeSet<>();
            if (type == PackType.SERVER_DATA) files.keySet().forEach(file -> namespaces.add(file.m_135827_()));
            return namespaces;
        }

        @Override
        public void m_8031_(PackType type, String namespace, String path,
                BiConsumer<ResourceLocation, IoSupplier<InputStream>> out) {
            if (type != PackType.SERVER_DATA) return;
            files.forEach((file, text) -> {
                if (file.m_135827_().equals(namespace) && file.m_135815_().startsWith(path + "/")) {
                    out.accept(file, () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
                }
            });
        }

        @Override
        public void close() {
        }
    }
}
