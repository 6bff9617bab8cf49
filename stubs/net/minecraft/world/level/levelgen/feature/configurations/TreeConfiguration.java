// Stand-in for Minecraft's TreeConfiguration: the blocks and placers a tree is grown from.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Optional;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.rootplacers.RootPlacer;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacer;

public class TreeConfiguration implements FeatureConfiguration {
    private static final Codec<List<TreeDecorator>> DECORATORS = FeatureCodecs.list(TreeDecorator.CODEC);
    /**
     * Minecraft's also has dirt_provider, minimum_size, ignore_vines and force_dirt; this stub has
     * none of them, so they are neither written nor read.
     */
    public static final Codec<TreeConfiguration> CODEC = Codec.of((ops, config) -> {
        JsonObject out = new JsonObject();
        out.add("trunk_provider", FeatureCodecs.encode(BlockStateProvider.CODEC, ops, config.f_68185_));
        out.add("trunk_placer", FeatureCodecs.encode(TrunkPlacer.f_70262_, ops, config.f_68190_));
        out.add("foliage_provider", FeatureCodecs.encode(BlockStateProvider.CODEC, ops, config.f_161213_));
        out.add("foliage_placer", FeatureCodecs.encode(FoliagePlacer.f_68519_, ops, config.f_68189_));
        config.f_225455_.ifPresent(roots -> out.add("root_placer", FeatureCodecs.encode(RootPlacer.CODEC, ops, roots)));
        out.add("decorators", FeatureCodecs.encode(DECORATORS, ops, config.f_68187_));
        return out;
    }, (ops, json) -> {
        JsonObject in = FeatureCodecs.object(json);
        return new TreeConfiguration(
                FeatureCodecs.decode(BlockStateProvider.CODEC, ops, FeatureCodecs.field(in, "trunk_provider")),
                FeatureCodecs.decode(TrunkPlacer.f_70262_, ops, FeatureCodecs.field(in, "trunk_placer")),
                FeatureCodecs.decode(BlockStateProvider.CODEC, ops, FeatureCodecs.field(in, "foliage_provider")),
                FeatureCodecs.decode(FoliagePlacer.f_68519_, ops, FeatureCodecs.field(in, "foliage_placer")),
                in.has("root_placer")
                        ? Optional.of(FeatureCodecs.decode(RootPlacer.CODEC, ops, in.get("root_placer")))
                        : Optional.empty(),
                in.has("decorators") ? FeatureCodecs.decode(DECORATORS, ops, in.get("decorators")) : List.of());
    });

    public final BlockStateProvider f_68185_;
    public final TrunkPlacer f_68190_;
    public final BlockStateProvider f_161213_;
    public final FoliagePlacer f_68189_;
    public final Optional<RootPlacer> f_225455_;
    public final List<TreeDecorator> f_68187_;

    public TreeConfiguration(BlockStateProvider trunkProvider, TrunkPlacer trunkPlacer,
                             BlockStateProvider foliageProvider, FoliagePlacer foliagePlacer,
                             Optional<RootPlacer> rootPlacer, List<TreeDecorator> decorators) {
        this.f_68185_ = trunkProvider;
        this.f_68190_ = trunkPlacer;
        this.f_161213_ = foliageProvider;
        this.f_68189_ = foliagePlacer;
        this.f_225455_ = rootPlacer;
        this.f_68187_ = List.copyOf(decorators);
    }
}
