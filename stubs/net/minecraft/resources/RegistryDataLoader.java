// Stand-in for Minecraft's RegistryDataLoader: builds the data-driven registries. Each registry starts from the
// game's built-in data (ServerPacksSource.builtInData, standing for the vanilla pack's entries), then every
// data/<namespace>/<registry path>/<name>.json file in the packs adds or replaces an entry, decoded with the codec.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * The game's worldgen list holds more registries, such as dimension types, carvers and structures,
 * and reads noises, biomes and dimensions with real codecs, while here their files always fail.
 */
public class RegistryDataLoader {

    /** A registry to load and the codec its files are read with. */
    public record RegistryData<T>(ResourceKey<? extends Registry<T>> f_243794_, Codec<T> f_243686_) {
    }

    /** WORLDGEN_REGISTRIES, in an order where a registry only refers to those before it. */
    public static final List<RegistryData<?>> f_243803_ = List.of(
            new RegistryData<>(Registries.f_256865_, RegistryDataLoader.<NormalNoise.NoiseParameters>unwritten("noise")),
            new RegistryData<>(Registries.f_257040_, DensityFunction.f_208216_),
            new RegistryData<>(Registries.f_256932_, NoiseGeneratorSettings.f_64430_),
            new RegistryData<>(Registries.f_256911_, ConfiguredFeature.f_65373_),
            new RegistryData<>(Registries.f_256988_, PlacedFeature.DIRECT_CODEC),
            new RegistryData<>(Registries.f_256952_, RegistryDataLoader.<Biome>unwritten("biome")),
            new RegistryData<>(Registries.f_273919_,
                    RegistryDataLoader.<MultiNoiseBiomeSourceParameterList>unwritten("biome source parameter list")));

    /** DIMENSION_REGISTRIES */
    public static final List<RegistryData<?>> f_244547_ = List.of(
            new RegistryData<>(Registries.f_256862_, RegistryDataLoader.<LevelStem>unwritten("dimension")));

    /** A codec for a type whose files the stand-ins cannot read: every file of it fails to load. */
    private static <T> Codec<T> unwritten(String what) {
        return Codec.of((ops, value) -> {
            throw new IllegalStateException("no " + what + " codec in the stand-ins");
        }, (ops, json) -> {
            throw new IllegalStateException("no " + what + " codec in the stand-ins");
        });
    }

    /** load: the registries asked for, looked up against base for everything else; throws when any file fails. */
    public static RegistryAccess.Frozen m_247207_(ResourceManager resources, RegistryAccess base,
            List<RegistryData<?>> wanted) {
        List<MappedRegistry<?>> made = new ArrayList<>();
        for (RegistryData<?> data : wanted) made.add(startFromBuiltIn(data.f_243794_()));
        RegistryAccess loading = new RegistryAccess.ImmutableRegistryAccess(made);
        HolderLookup.Provider lookups = new HolderLookup.Provider() {
            @Override
            public <T> Optional<HolderLookup.RegistryLookup<T>> m_254861_(
                    ResourceKey<? extends Registry<? extends T>> key) {
                Optional<HolderLookup.RegistryLookup<T>> own = loading.m_254861_(key);
                return own.isPresent() ? own : base.m_254861_(key);
            }
        };
        RegistryOps<JsonElement> ops = RegistryOps.m_255058_(JsonOps.INSTANCE, lookups);
        Map<ResourceLocation, String> errors = new LinkedHashMap<>();
        for (int i = 0; i < wanted.size(); i++) {
            readFiles(wanted.get(i), made.get(i), resources, ops, errors);
        }
        // The game logs each failed file and throws a short message instead, while here the
        // failures are listed inside the exception's message.
        if (!errors.isEmpty()) {
            StringBuilder message = new StringBuilder("Failed to load registries:");
            errors.forEach((file, error) -> message.append("\n  ").append(file).append(": ").append(error));
            throw new IllegalStateException(message.toString());
        }
        // The game also freezes each loaded registry and reports a failure to freeze as a load
        // error, and there is no such step here.
        return new RegistryAccess.ImmutableRegistryAccess(made);
    }

    private static <T> MappedRegistry<T> startFromBuiltIn(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        RegistryAccess builtIn = ServerPacksSource.builtInData();
        if (builtIn != null) {
            builtIn.<T>m_6632_(key).ifPresent(from -> from.m_6579_()
                    .forEach(entry -> registry.register(entry.getKey(), entry.getValue())));
        }
        return registry;
    }

    @SuppressWarnings("unchecked")
    private static <T> void readFiles(RegistryData<T> data, MappedRegistry<?> into, ResourceManager resources,
            RegistryOps<JsonElement> ops, Map<ResourceLocation, String> errors) {
        MappedRegistry<T> registry = (MappedRegistry<T>) into;
        String directory = directoryOf(data.f_243794_());
        Map<ResourceLocation, Resource> files = resources.m_214159_(directory,
                location -> location.m_135815_().endsWith(".json"));
        files.forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader reader = resource.m_215508_()) {
                JsonElement json = JsonParser.parseReader(reader);
                DataResult<T> decoded = data.f_243686_().parse(ops, json);
                if (decoded.result().isPresent()) {
                    registry.register(ResourceKey.m_135785_(data.f_243794_(), id), decoded.result().get());
                } else {
                    errors.put(file, decoded.error().map(DataResult.PartialResult::message).orElse("unreadable"));
                }
            } catch (Exception unreadable) {
                errors.put(file, unreadable.toString());
            }
        });
    }

    /** The folder a registry's files live in: its path, with the namespace in front when it is not minecraft. */
    private static String directoryOf(ResourceKey<? extends Registry<?>> key) {
        ResourceLocation name = key.m_135782_();
        return "minecraft".equals(name.m_135827_()) ? name.m_135815_() : name.m_135827_() + "/" + name.m_135815_();
    }
}
