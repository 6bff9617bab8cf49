// Stand-in for Minecraft's BlockStateProvider: gives the block to place at a position.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;

public abstract class BlockStateProvider {
    /** Encodes as {"type": ..., ...}, e.g. {"type": "minecraft:simple_state_provider", "state": {"Name": ...}}. */
    public static final Codec<BlockStateProvider> CODEC = FeatureCodecs.dispatch(BlockStateProvider::type, BlockStateProvider::codecOf);

    // The built-in kind is looked up when asked for, since the subclass cannot be read while this class loads.
    private static Codec<? extends BlockStateProvider> codecOf(String type) {
        // Only the simple state provider is known here, and other names give null, unlike
        // Minecraft, which also registers weighted, noise and rotated providers.
        return type.equals("minecraft:simple_state_provider") ? SimpleStateProvider.CODEC : null;
    }

    /** The type name this provider is written with. */
    protected abstract String type();

    public abstract BlockState m_213972_(RandomSource random, BlockPos pos);
}
