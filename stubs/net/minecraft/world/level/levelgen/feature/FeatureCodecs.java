// Stand-in helper, not a Minecraft class: the JSON codecs the feature and structure stand-ins share
// (a "type" name beside the fields, registry entries by name, lists).
package net.minecraft.world.level.levelgen.feature;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public final class FeatureCodecs {
    private FeatureCodecs() {
    }

    /** Writes {"type": name, ...the fields the value's own codec writes}, and reads it back by that name. */
    public static <E> Codec<E> dispatch(Function<? super E, String> typeOf,
                                        Function<String, ? extends Codec<? extends E>> codecOf) {
        return Codec.of((ops, value) -> {
            String type = typeOf.apply(value);
            JsonObject out = new JsonObject();
            out.addProperty("type", type);
            JsonElement fields = encode(codecFor(codecOf, type), ops, value);
            for (Map.Entry<String, JsonElement> entry : object(fields).entrySet()) {
                out.add(entry.getKey(), entry.getValue());
            }
            return out;
        }, (ops, json) -> {
            JsonObject in = object(json);
            String type = in.get("type").getAsString();
            JsonObject fields = in.deepCopy();
            fields.remove("type");
            return decode(codecFor(codecOf, type), ops, fields);
        });
    }

    @SuppressWarnings("unchecked")
    private static <E> Codec<E> codecFor(Function<String, ? extends Codec<? extends E>> codecOf, String type) {
        Codec<? extends E> codec = codecOf.apply(type);
        if (codec == null) {
            throw new IllegalArgumentException("unknown type " + type);
        }
        return (Codec<E>) codec;
    }

    /** Normalises a name without a namespace to the minecraft one. */
    public static String name(String type) {
        return type.indexOf(':') >= 0 ? type : "minecraft:" + type;
    }

    public static JsonObject object(JsonElement json) {
        if (json == null || !json.isJsonObject()) {
            throw new IllegalArgumentException("not an object: " + json);
        }
        return json.getAsJsonObject();
    }

    /** A required field of an object. */
    public static JsonElement field(JsonElement json, String name) {
        JsonElement value = object(json).get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing field " + name);
        }
        return value;
    }

    public static <A> JsonElement encode(Codec<A> codec, DynamicOps<JsonElement> ops, A value) {
        return codec.encodeStart(ops, value).getOrThrow(false, message -> { });
    }

    public static <A> A decode(Codec<A> codec, DynamicOps<JsonElement> ops, JsonElement json) {
        return codec.parse(ops, json).getOrThrow(false, message -> { });
    }

    public static <A> Codec<List<A>> list(Codec<A> element) {
        return Codec.of((ops, values) -> {
            JsonArray out = new JsonArray();
            for (A value : values) {
                out.add(encode(element, ops, value));
            }
            return out;
        }, (ops, json) -> {
            List<A> out = new ArrayList<>();
            for (JsonElement item : json.getAsJsonArray()) {
                out.add(decode(element, ops, item));
            }
            return out;
        });
    }

    /** An entry written by name when it is registered and the ops know registries, else written out in place. */
    public static <T> Codec<Holder<T>> holder(ResourceKey<? extends Registry<T>> registry, Codec<T> direct) {
        return Codec.of((ops, holder) -> {
            if (ops instanceof RegistryOps<?> && holder.m_203543_().isPresent()) {
                return new JsonPrimitive(holder.m_203543_().get().m_135782_().toString());
            }
            return encode(direct, ops, holder.m_203334_());
        }, (ops, json) -> {
            if (json.isJsonPrimitive()) {
                if (!(ops instanceof RegistryOps<?> registryOps)) {
                    throw new IllegalArgumentException("no registries to look " + json + " up in");
                }
                ResourceKey<T> key = ResourceKey.m_135785_(registry, new ResourceLocation(json.getAsString()));
                return registryOps.<T>lookup(registry)
                        .flatMap(lookup -> lookup.m_254902_(key))
                        .orElseThrow(() -> new IllegalArgumentException("unknown " + key));
            }
            return Holder.m_205709_(decode(direct, ops, json));
        });
    }

    /**
     * Reads and writes a plain list only, while Minecraft's holder-set codec also takes a "#" tag
     * name or a lone entry.
     */
    public static <T> Codec<HolderSet<T>> holderSet(Codec<Holder<T>> holder) {
        Codec<List<Holder<T>>> list = list(holder);
        return Codec.of((ops, set) -> encode(list, ops, set.contents()),
                (ops, json) -> HolderSet.m_205800_(decode(list, ops, json)));
    }

    static Codec<ConfiguredFeature<?, ?>> configuredFeature() {
        return Codec.of((ops, feature) -> {
            JsonObject out = new JsonObject();
            out.addProperty("type", String.valueOf(BuiltInRegistries.f_256810_.m_7981_(feature.f_65377_())));
            out.add("config", encodeConfig(feature, ops));
            return out;
        }, (ops, json) -> {
            String type = name(field(json, "type").getAsString());
            Feature<?> feature = Feature.byName(new ResourceLocation(type));
            if (feature == null) {
                throw new IllegalArgumentException("unknown feature " + type);
            }
            return configured(feature, ops, field(json, "config"));
        });
    }

    private static <FC extends FeatureConfiguration> JsonElement encodeConfig(ConfiguredFeature<FC, ?> feature,
                                                                             DynamicOps<JsonElement> ops) {
        return encode(feature.f_65377_().configCodec(), ops, feature.f_65378_());
    }

    private static <FC extends FeatureConfiguration> ConfiguredFeature<?, ?> configured(
            Feature<FC> feature, DynamicOps<JsonElement> ops, JsonElement config) {
        return new ConfiguredFeature<>(feature, decode(feature.configCodec(), ops, config));
    }

    static Codec<Holder<ConfiguredFeature<?, ?>>> configuredHolder() {
        return holder(Registries.f_256911_, Codec.of(
                (ops, feature) -> encode(ConfiguredFeature.f_65373_, ops, feature),
                (ops, json) -> decode(ConfiguredFeature.f_65373_, ops, json)));
    }
}
