// Stand-in for Minecraft's SurfaceRules: rule and condition records that encode to the JSON of surface rules.
package net.minecraft.world.level.levelgen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Rules and conditions here only encode to JSON, whereas Minecraft's also apply themselves to the
 * blocks of a chunk.
 */
public final class SurfaceRules {
    private SurfaceRules() {
    }

    private static JsonObject typed(final String type) {
        final JsonObject out = new JsonObject();
        out.addProperty("type", "minecraft:" + type);
        return out;
    }

    /** What a surface rule places; encoding only (decoding is refused). */
    public interface RuleSource {
        Codec<RuleSource> f_189682_ = Codec.<RuleSource>of((ops, rule) -> rule.encode(ops), (ops, json) -> {
            throw new UnsupportedOperationException("surface rules are not decoded by this stand-in");
        });

        JsonElement encode(DynamicOps<JsonElement> ops);
    }

    /** A test a surface rule asks of a block. */
    public interface ConditionSource {
        JsonElement encode();
    }

    public record SequenceRuleSource(List<RuleSource> sequence) implements RuleSource {
        @Override
        public JsonElement encode(final DynamicOps<JsonElement> ops) {
            final JsonObject out = typed("sequence");
            final JsonArray members = new JsonArray();
            this.sequence.forEach(member -> members.add(member.encode(ops)));
            out.add("sequence", members);
            return out;
        }
    }

    public record TestRuleSource(ConditionSource ifTrue, RuleSource thenRun) implements RuleSource {
        @Override
        public JsonElement encode(final DynamicOps<JsonElement> ops) {
            final JsonObject out = typed("condition");
            out.add("if_true", this.ifTrue.encode());
            out.add("then_run", this.thenRun.encode(ops));
            return out;
        }
    }

    public record BlockRuleSource(BlockState resultState) implements RuleSource {
        @Override
        public JsonElement encode(final DynamicOps<JsonElement> ops) {
            final JsonObject out = typed("block");
            out.add("result_state", BlockState.f_61039_.encodeStart(ops, this.resultState).result()
                    .orElseThrow(() -> new IllegalStateException("cannot encode " + this.resultState)));
            return out;
        }
    }

    /** The badlands' terracotta bands (SurfaceSystem.getBand). */
    public enum Bandlands implements RuleSource {
        INSTANCE;

        @Override
        public JsonElement encode(final DynamicOps<JsonElement> ops) {
            return typed("bandlands");
        }
    }

    public record BiomeConditionSource(List<ResourceKey<Biome>> biomes) implements ConditionSource {
        @Override
        public JsonElement encode() {
            final JsonObject out = typed("biome");
            final JsonArray ids = new JsonArray();
            this.biomes.forEach(key -> ids.add(key.m_135782_().toString()));
            out.add("biome_is", ids);
            return out;
        }
    }

    /** Depth into the stone from the surface (or from the ceiling when {@code ceiling}). */
    public record StoneDepthCheck(int offset, boolean addSurfaceDepth, int secondaryDepthRange, boolean ceiling)
            implements ConditionSource {
        @Override
        public JsonElement encode() {
            final JsonObject out = typed("stone_depth");
            out.addProperty("offset", this.offset);
            out.addProperty("add_surface_depth", this.addSurfaceDepth);
            out.addProperty("secondary_depth_range", this.secondaryDepthRange);
            // Minecraft keeps this as a CaveSurface rather than a boolean, and it encodes to the
            // same "floor" or "ceiling".
            out.addProperty("surface_type", this.ceiling ? "ceiling" : "floor");
            return out;
        }
    }

    public record YConditionSource(VerticalAnchor anchor, int surfaceDepthMultiplier, boolean addStoneDepth)
            implements ConditionSource {
        @Override
        public JsonElement encode() {
            final JsonObject out = typed("y_above");
            out.add("anchor", this.anchor.encode());
            out.addProperty("surface_depth_multiplier", this.surfaceDepthMultiplier);
            out.addProperty("add_stone_depth", this.addStoneDepth);
            return out;
        }
    }

    public record WaterConditionSource(int offset, int surfaceDepthMultiplier, boolean addStoneDepth)
            implements ConditionSource {
        @Override
        public JsonElement encode() {
            final JsonObject out = typed("water");
            out.addProperty("offset", this.offset);
            out.addProperty("surface_depth_multiplier", this.surfaceDepthMultiplier);
            out.addProperty("add_stone_depth", this.addStoneDepth);
            return out;
        }
    }

    public record NoiseThresholdConditionSource(ResourceKey<NormalNoise.NoiseParameters> noise, double minThreshold,
            double maxThreshold) implements ConditionSource {
        @Override
        public JsonElement encode() {
            final JsonObject out = typed("noise_threshold");
            out.addProperty("noise", this.noise.m_135782_().toString());
            out.addProperty("min_threshold", this.minThreshold);
            out.addProperty("max_threshold", this.maxThreshold);
            return out;
        }
    }

    public record VerticalGradientConditionSource(ResourceLocation randomName, VerticalAnchor trueAtAndBelow,
            VerticalAnchor falseAtAndAbove) implements ConditionSource {
        @Override
        public JsonElement encode() {
            final JsonObject out = typed("vertical_gradient");
            out.addProperty("random_name", this.randomName.toString());
            out.add("true_at_and_below", this.trueAtAndBelow.encode());
            out.add("false_at_and_above", this.falseAtAndAbove.encode());
            return out;
        }
    }

    public record NotConditionSource(ConditionSource target) implements ConditionSource {
        @Override
        public JsonElement encode() {
            final JsonObject out = typed("not");
            out.add("invert", this.target.encode());
            return out;
        }
    }

    /** The conditions that carry no data: cold enough to snow, steep slope, hole, above the preliminary surface. */
    public enum Simple implements ConditionSource {
        /**
         * Minecraft gives each of these conditions its own single-instance enum, and the JSON is
         * the same single "type" field.
         */
        TEMPERATURE("temperature"),
        STEEP("steep"),
        HOLE("hole"),
        ABOVE_PRELIMINARY_SURFACE("above_preliminary_surface");

        private final String type;

        Simple(final String type) {
            this.type = type;
        }

        @Override
        public JsonElement encode() {
            return typed(this.type);
        }
    }
}
