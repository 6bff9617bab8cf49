// Stand-in for Minecraft's SurfaceRuleData: small plain surface rules of this stand-in's own for the three dimensions.
package net.minecraft.data.worldgen;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.VerticalAnchor;

public final class SurfaceRuleData {
    private SurfaceRuleData() {
    }

    /**
     * A bedrock floor; sand over sandstone in deserts, bands in badlands, snow in cold biomes; elsewhere grass over
     * dirt above water and gravel beneath it.
     */
    public static SurfaceRules.RuleSource m_194807_() {
        final SurfaceRules.ConditionSource top = new SurfaceRules.StoneDepthCheck(0, false, 0, false);
        final SurfaceRules.ConditionSource filler = new SurfaceRules.StoneDepthCheck(0, true, 0, false);
        final SurfaceRules.ConditionSource dry = new SurfaceRules.WaterConditionSource(-1, 0, false);
        // The game's overworld rules also cover many more biomes and stone depths than this short
        // sequence.
        return sequence(
                bedrock(),
                when(biome(Biomes.f_48203_), sequence(when(top, block(Blocks.f_49992_)), when(filler, block(Blocks.f_50062_)))),
                when(biome(Biomes.f_48159_, Biomes.f_48194_, Biomes.f_186753_), when(filler, SurfaceRules.Bandlands.INSTANCE)),
                when(top, sequence(
                        when(SurfaceRules.Simple.TEMPERATURE, when(dry, block(Blocks.f_50127_))),
                        when(dry, block(Blocks.f_50440_)),
                        block(Blocks.f_49994_))),
                when(filler, when(dry, block(Blocks.f_50493_))));
    }

    /** A bedrock floor and roof, netherrack elsewhere, soul soil on soul sand valley floors. */
    public static SurfaceRules.RuleSource m_194812_() {
        // The game's nether rules cover more biomes and blocks than this, which only handles the
        // soul sand valley floor.
        return sequence(
                bedrock(),
                when(new SurfaceRules.NotConditionSource(new SurfaceRules.VerticalGradientConditionSource(
                        new ResourceLocation("minecraft", "bedrock_roof"), new VerticalAnchor.BelowTop(5),
                        new VerticalAnchor.BelowTop(0))), block(Blocks.f_50752_)),
                when(biome(Biomes.f_48199_), when(new SurfaceRules.StoneDepthCheck(0, true, 0, false), block(Blocks.f_50136_))),
                block(Blocks.f_50134_));
    }

    /** End stone everywhere. */
    public static SurfaceRules.RuleSource m_194813_() {
        return block(Blocks.f_50259_);
    }

    private static SurfaceRules.RuleSource bedrock() {
        return when(new SurfaceRules.VerticalGradientConditionSource(new ResourceLocation("minecraft", "bedrock_floor"),
                new VerticalAnchor.AboveBottom(0), new VerticalAnchor.AboveBottom(5)), block(Blocks.f_50752_));
    }

    private static SurfaceRules.RuleSource sequence(final SurfaceRules.RuleSource... rules) {
        return new SurfaceRules.SequenceRuleSource(List.of(rules));
    }

    private static SurfaceRules.RuleSource when(final SurfaceRules.ConditionSource test, final SurfaceRules.RuleSource rule) {
        return new SurfaceRules.TestRuleSource(test, rule);
    }

    private static SurfaceRules.RuleSource block(final Block block) {
        return new SurfaceRules.BlockRuleSource(block.m_49966_());
    }

    @SafeVarargs
    private static SurfaceRules.ConditionSource biome(final net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>... keys) {
        return new SurfaceRules.BiomeConditionSource(List.of(keys));
    }
}
