// Stand-in for Minecraft's TagLoader: reads tag files from the packs and resolves them to values.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads each tag file's stack bottom pack first, so a higher pack's replace flag clears entries
 * gathered from lower packs, then resolves tags depth first through resolve. Resolved lists and
 * failures are shared across the whole build, so each tag is resolved at most once. An unreadable
 * file is logged and skipped while the rest of the stack still adds its entries.
 */
public class TagLoader<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagLoader.class);

    private final Function<ResourceLocation, Optional<? extends T>> idToValue;
    private final String directory;

    /** One entry of a tag file: a value id or, with {@code tag}, another tag; optional unless required. */
    private record Entry(ResourceLocation id, boolean tag, boolean required) {
    }

    public TagLoader(Function<ResourceLocation, Optional<? extends T>> idToValue, String directory) {
        this.idToValue = idToValue;
        this.directory = directory;
    }

    /**
     * Reads every tag under the directory, pack over pack ({@code "replace": true} drops what lower
     * packs said), and resolves each to its values. A tag with a required entry that is missing is
     * left out, as is any tag that includes it.
     */
    public Map<ResourceLocation, Collection<T>> m_203900_(ResourceManager resources) {
        Map<ResourceLocation, List<Entry>> files = read(resources);
        Map<ResourceLocation, Collection<T>> built = new LinkedHashMap<>();
        Set<ResourceLocation> failed = new HashSet<>();
        for (ResourceLocation id : files.keySet()) {
            resolve(id, files, built, failed, new HashSet<>());
        }
        return built;
    }

    private Map<ResourceLocation, List<Entry>> read(ResourceManager resources) {
        Map<ResourceLocation, List<Entry>> files = new LinkedHashMap<>();
        String prefix = directory + "/";
        Map<ResourceLocation, List<Resource>> stacks =
                resources.m_214161_(directory, location -> location.m_135815_().endsWith(".json"));
        stacks.forEach((file, stack) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(),
                    path.substring(prefix.length(), path.length() - ".json".length()));
            List<Entry> entries = new ArrayList<>();
            for (Resource resource : stack) {
                try (Reader reader = resource.m_215508_()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        entries.clear();
                    }
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        entries.add(entry(value));
                    }
                } catch (IOException | RuntimeException unreadable) {
                    LOGGER.error("Couldn't read tag list {} from {}: {}", id, file, unreadable.toString());
                }
            }
            files.put(id, entries);
        });
        return files;
    }

    private static Entry entry(JsonElement value) {
        String written;
        boolean required = true;
        if (value.isJsonObject()) {
            written = value.getAsJsonObject().get("id").getAsString();
            if (value.getAsJsonObject().has("required")) {
                required = value.getAsJsonObject().get("required").getAsBoolean();
            }
        } else {
            written = value.getAsString();
        }
        boolean tag = written.startsWith("#");
        return new Entry(new ResourceLocation(tag ? written.substring(1) : written), tag, required);
    }

    /** The values of one tag, or null when it cannot be built; results are kept in built or failed. */
    private Collection<T> resolve(ResourceLocation id, Map<ResourceLocation, List<Entry>> files,
            Map<ResourceLocation, Collection<T>> built, Set<ResourceLocation> failed, Set<ResourceLocation> visiting) {
        if (built.containsKey(id)) {
            return built.get(id);
        }
        // A tag met again while it is still being resolved counts as unresolvable, so a required
        // include inside a cycle makes every tag on that cycle fail.
        if (failed.contains(id) || !files.containsKey(id) || !visiting.add(id)) {
            return null;
        }
        Set<T> values = new LinkedHashSet<>();
        List<ResourceLocation> missing = new ArrayList<>();
        for (Entry entry : files.get(id)) {
            if (entry.tag()) {
                Collection<T> inner = resolve(entry.id(), files, built, failed, visiting);
                if (inner != null) {
                    values.addAll(inner);
                } else if (entry.required()) {
                    missing.add(entry.id());
                }
            } else {
                Optional<? extends T> value = idToValue.apply(entry.id());
                if (value.isPresent()) {
                    values.add(value.get());
                } else if (entry.required()) {
                    missing.add(entry.id());
                }
            }
        }
        visiting.remove(id);
        if (!missing.isEmpty()) {
            LOGGER.error("Couldn't load tag {} as it is missing following references: {}", id, missing);
            failed.add(id);
            return null;
        }
        built.put(id, List.copyOf(values));
        return built.get(id);
    }
}
