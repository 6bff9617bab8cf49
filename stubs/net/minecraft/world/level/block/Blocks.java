// Stand-in for Minecraft's Blocks: the blocks this mod names, each registered under its id in the block registry.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block f_50016_ = register("air", new AirBlock());
    /**
     * Water and lava have no level property here, unlike Minecraft's, so each has a single state.
     */
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.f_76193_));
    public static final Block f_49991_ = register("lava", new LiquidBlock(Fluids.f_76195_));
    public static final Block f_50069_ = register("stone", new Block());
    /**
     * Grass block, podzol and mycelium lack Minecraft's snowy property here.
     */
    public static final Block f_50440_ = register("grass_block", new Block());
    public static final Block f_50493_ = register("dirt", new Block());
    public static final Block f_50546_ = register("coarse_dirt", new Block());
    public static final Block f_50599_ = register("podzol", new Block());
    public static final Block f_50093_ = register("farmland", new Block());
    public static final Block f_152544_ = register("moss_block", new Block());
    public static final Block f_220864_ = register("mud", new Block());
    public static final Block f_50195_ = register("mycelium", new Block());
    public static final Block f_49992_ = register("sand", new Block());
    public static final Block f_49993_ = register("red_sand", new Block());
    public static final Block f_49994_ = register("gravel", new Block());
    public static final Block f_50062_ = register("sandstone", new Block());
    public static final Block f_50394_ = register("red_sandstone", new Block());
    public static final Block f_50352_ = register("terracotta", new Block());
    public static final Block f_50127_ = register("snow_block", new Block());
    public static final Block f_50126_ = register("ice", new Block());
    public static final Block f_50354_ = register("packed_ice", new Block());
    public static final Block f_50568_ = register("blue_ice", new Block());
    public static final Block f_50080_ = register("obsidian", new Block());
    public static final Block f_50752_ = register("bedrock", new Block());
    public static final Block f_50134_ = register("netherrack", new Block());
    public static final Block f_50136_ = register("soul_soil", new Block());
    public static final Block f_50137_ = register("basalt", new Block());
    public static final Block f_50730_ = register("blackstone", new Block());
    public static final Block f_50699_ = register("crimson_nylium", new Block());
    public static final Block f_50690_ = register("warped_nylium", new Block());
    public static final Block f_50197_ = register("nether_bricks", new Block());
    /**
     * Fire has no age or side properties here, unlike Minecraft's.
     */
    public static final Block f_50083_ = register("fire", new Block(false));
    public static final Block f_50259_ = register("end_stone", new Block());
    /**
     * Kelp gets a waterlogged property here instead of Minecraft's age, so whether it holds water
     * depends on that value, where Minecraft's kelp always holds water.
     */
    public static final Block f_50576_ = register("kelp", new Block(false, BlockStateProperties.WATERLOGGED));
    /**
     * Logs have no axis property here, unlike Minecraft's, so an axis read from JSON is dropped.
     */
    public static final Block f_49999_ = register("oak_log", new Block());
    public static final Block f_50000_ = register("spruce_log", new Block());
    public static final Block f_50001_ = register("birch_log", new Block());
    public static final Block f_50002_ = register("jungle_log", new Block());
    public static final Block f_50003_ = register("acacia_log", new Block());
    public static final Block f_50004_ = register("dark_oak_log", new Block());
    public static final Block f_220832_ = register("mangrove_log", new Block());
    public static final Block f_271170_ = register("cherry_log", new Block());
    public static final Block f_50050_ = register("oak_leaves", leaves());
    public static final Block f_50051_ = register("spruce_leaves", leaves());
    public static final Block f_50052_ = register("birch_leaves", leaves());
    public static final Block f_50053_ = register("jungle_leaves", leaves());
    public static final Block f_50054_ = register("acacia_leaves", leaves());
    public static final Block f_50055_ = register("dark_oak_leaves", leaves());
    public static final Block f_220838_ = register("mangrove_leaves", leaves());
    public static final Block f_271115_ = register("cherry_leaves", leaves());
    public static final Block f_50128_ = register("cactus", new CactusBlock());
    public static final Block f_50571_ = register("bamboo", new BambooStalkBlock());
    public static final Block f_256831_ = register("bamboo_block", new Block());
    /**
     * The mushroom blocks lack Minecraft's six side properties, so those values are dropped when
     * decoded.
     */
    public static final Block f_50182_ = register("mushroom_stem", new Block());
    public static final Block f_50181_ = register("red_mushroom_block", new Block());
    public static final Block f_50180_ = register("brown_mushroom_block", new Block());

    static {
        bindDefaultTags();
    }

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        BuiltInRegistries.f_256975_.register(new ResourceLocation(name), block);
        return block;
    }

    private static Block leaves() {
        return new Block(false, BlockStateProperties.DISTANCE, BlockStateProperties.PERSISTENT,
                BlockStateProperties.WATERLOGGED);
    }

    /**
     * Binds the block tags the mod tests, over the blocks above, so a world without a data pack still
     * knows its logs from its leaves. A host that loads tags replaces these.
     */
    private static void bindDefaultTags() {
        Map<TagKey<Block>, List<Holder<Block>>> tags = new HashMap<>();
        tag(tags, BlockTags.f_13106_, f_49999_, f_50000_, f_50001_, f_50002_, f_50003_, f_50004_, f_220832_, f_271170_);
        tag(tags, BlockTags.f_13035_, f_50050_, f_50051_, f_50052_, f_50053_, f_50054_, f_50055_, f_220838_, f_271115_);
        tag(tags, BlockTags.f_13077_, f_50699_, f_50690_);
        tag(tags, BlockTags.f_144274_, f_50493_, f_50440_, f_50546_, f_50599_, f_152544_, f_220864_, f_50195_);
        tag(tags, BlockTags.f_13029_, f_49992_, f_49993_);
        tag(tags, BlockTags.f_215833_, f_50126_, f_50354_, f_50568_, f_50571_);
        BuiltInRegistries.f_256975_.m_203652_(tags);
    }

    private static void tag(Map<TagKey<Block>, List<Holder<Block>>> tags, TagKey<Block> tag, Block... blocks) {
        List<Holder<Block>> holders = new ArrayList<>();
        for (Block block : blocks) {
            holders.add(BuiltInRegistries.f_256975_.m_263177_(block));
        }
        tags.put(tag, holders);
    }
}
