// Stand-in for Minecraft's KeyDispatchDataCodec: the codec a density function names for itself.
package net.minecraft.util;

import com.mojang.serialization.Codec;

public record KeyDispatchDataCodec<A>(Codec<A> codec) {
}
