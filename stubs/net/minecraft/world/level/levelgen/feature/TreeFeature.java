// Stand-in for Minecraft's TreeFeature: grows a trunk with its trunk placer and leaves with its foliage placer.
package net.minecraft.world.level.levelgen.feature;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;

public class TreeFeature extends Feature<TreeConfiguration> {
    public TreeFeature() {
        super(TreeConfiguration.CODEC);
    }

    @Override
    public boolean place(TreeConfiguration config, WorldGenLevel level, ChunkGenerator generator,
                         RandomSource random, BlockPos origin) {
        int height = config.f_68190_.m_226153_(random);
        int foliageHeight = config.f_68189_.m_214116_(random, height, config);
        int foliageRadius = config.f_68189_.m_214117_(random, height - foliageHeight);
        // The whole trunk must stand in air above the origin.
        for (int dy = 0; dy < height; dy++) {
            // Minecraft also lets a trunk replace leaves and plants; this stub needs plain air all
            // the way up.
            BlockPos at = new BlockPos(origin.m_123341_(), origin.m_123342_() + dy, origin.m_123343_());
            if (!level.m_7433_(at, BlockState::m_60795_)) {
                return false;
            }
        }
        Set<BlockPos> logs = new HashSet<>();
        Set<BlockPos> leaves = new HashSet<>();
        Set<BlockPos> roots = new HashSet<>();
        BlockPos trunkOrigin = config.f_225455_.map(placer -> placer.m_225891_(origin, random)).orElse(origin);
        // The result of the root placer is ignored here; in Minecraft a false one stops the tree
        // before the trunk.
        config.f_225455_.ifPresent(placer -> placer.m_213684_(level, (pos, state) -> {
            roots.add(pos);
            level.m_7731_(pos, state, 3);
        }, random, origin, trunkOrigin, config));
        FoliagePlacer.FoliageSetter leafSetter = new FoliagePlacer.FoliageSetter() {
            @Override
            public void m_271838_(BlockPos pos, BlockState state) {
                leaves.add(pos);
                level.m_7731_(pos, state, 3);
            }

            @Override
            public boolean m_271808_(BlockPos pos) {
                return leaves.contains(pos);
            }
        };
        for (FoliagePlacer.FoliageAttachment attachment : config.f_68190_.m_213934_(level, (pos, state) -> {
            logs.add(pos);
            level.m_7731_(pos, state, 3);
        }, random, height, trunkOrigin, config)) {
            config.f_68189_.m_271927_(level, leafSetter, random, config, height, attachment,
                    foliageHeight, foliageRadius);
        }
        if (logs.isEmpty() && leaves.isEmpty()) {
            return false;
        }
        TreeDecorator.Context context = new TreeDecorator.Context(level,
                (pos, state) -> level.m_7731_(pos, state, 3), random, logs, leaves, roots);
        for (TreeDecorator decorator : config.f_68187_) {
            decorator.m_214187_(context);
        }
        return true;
    }
}
