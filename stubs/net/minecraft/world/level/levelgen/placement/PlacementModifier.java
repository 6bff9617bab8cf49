// Stand-in for Minecraft's PlacementModifier: maps one position to the positions a feature is placed at.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;

public abstract class PlacementModifier {
    /** Encodes as {"type": the modifier type's registry name, ...its fields}. */
    public static final Codec<PlacementModifier> f_191842_ = FeatureCodecs.dispatch(
            modifier -> String.valueOf(BuiltInRegistries.f_256986_.m_7981_(modifier.m_183327_())),
            type -> {
                PlacementModifierType<?> found = PlacementModifierType.byName(type);
                return found == null ? null : found.codec();
            });

    public abstract Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos);

    public abstract PlacementModifierType<?> m_183327_();
}
