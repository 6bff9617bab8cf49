// Stand-in for Minecraft's NoiseGeneratorSettings: noise shape, default blocks, router, surface rule and sea level.
package net.minecraft.world.level.levelgen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(NoiseSettings f_64439_, BlockState f_64440_, BlockState f_64441_,
        NoiseRouter f_209353_, SurfaceRules.RuleSource f_188871_, List<Climate.ParameterPoint> f_224370_, int f_64444_,
        boolean f_209358_) {

    /** Encodes to JSON (decoding is refused: the router would need the noise registry). */
    public static final Codec<NoiseGeneratorSettings> f_64430_ = Codec.of(NoiseGeneratorSettings::encode, (ops, json) -> {
        throw new UnsupportedOperationException("noise settings are not decoded by this stand-in");
    });
    public static final ResourceKey<NoiseGeneratorSettings> f_64433_ =
            ResourceKey.m_135785_(Registries.f_256932_, new ResourceLocation("minecraft", "amplified"));

    /** The random the world's noises are seeded from. */
    public WorldgenRandom.Algorithm m_188893_() {
        return this.f_209358_ ? WorldgenRandom.Algorithm.LEGACY : WorldgenRandom.Algorithm.XOROSHIRO;
    }

    private static JsonElement encode(final DynamicOps<JsonElement> ops, final NoiseGeneratorSettings settings) {
        final JsonObject out = new JsonObject();
        final JsonObject noise = new JsonObject();
        noise.addProperty("min_y", settings.f_64439_.f_158688_());
        noise.addProperty("height", settings.f_64439_.f_64508_());
        noise.addProperty("size_horizontal", settings.f_64439_.f_64512_());
        noise.addProperty("size_vertical", settings.f_64439_.f_64513_());
        out.add("noise", noise);
        out.add("default_block", BlockState.f_61039_.encodeStart(ops, settings.f_64440_).result().orElseThrow());
        out.add("default_fluid", BlockState.f_61039_.encodeStart(ops, settings.f_64441_).result().orElseThrow());
        final NoiseRouter router = settings.f_209353_;
        final JsonObject routed = new JsonObject();
        routed.add("temperature", DensityCodec.encode(router.f_209384_()));
        routed.add("vegetation", DensityCodec.encode(router.f_224392_()));
        routed.add("continents", DensityCodec.encode(router.f_209386_()));
        routed.add("erosion", DensityCodec.encode(router.f_209387_()));
        routed.add("depth", DensityCodec.encode(router.f_209388_()));
        routed.add("ridges", DensityCodec.encode(router.f_209389_()));
        routed.add("initial_density_without_jaggedness", DensityCodec.encode(router.f_209390_()));
        // Minecraft's router JSON also has barrier, fluid-level, lava and vein entries, which this
        // router lacks, so only these eight are written.
        routed.add("final_density", DensityCodec.encode(router.f_209391_()));
        out.add("noise_router", routed);
        out.add("surface_rule", settings.f_188871_.encode(ops));
        final JsonArray spawn = new JsonArray();
        for (final Climate.ParameterPoint point : settings.f_224370_) {
            final JsonObject entry = new JsonObject();
            entry.add("temperature", range(point.f_186863_()));
            entry.add("humidity", range(point.f_186864_()));
            entry.add("continentalness", range(point.f_186865_()));
            entry.add("erosion", range(point.f_186866_()));
            entry.add("depth", range(point.f_186867_()));
            entry.add("weirdness", range(point.f_186868_()));
            entry.addProperty("offset", point.f_186869_() / 10000.0f);
            spawn.add(entry);
        }
        out.add("spawn_target", spawn);
        out.addProperty("sea_level", settings.f_64444_);
        // Minecraft's settings JSON also carries aquifers_enabled, ore_veins_enabled and
        // disable_mob_generation, which this record has no fields for and never writes.
        out.addProperty("legacy_random_source", settings.f_209358_);
        return out;
    }

    private static JsonElement range(final Climate.Parameter parameter) {
        final JsonArray out = new JsonArray();
        out.add(parameter.f_186813_() / 10000.0f);
        out.add(parameter.f_186814_() / 10000.0f);
        return out;
    }
}
