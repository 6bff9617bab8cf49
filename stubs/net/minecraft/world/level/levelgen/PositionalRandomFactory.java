// Stand-in for Minecraft's PositionalRandomFactory: random sources keyed by position or name.
package net.minecraft.world.level.levelgen;

import java.util.function.LongFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public interface PositionalRandomFactory {
    RandomSource m_213715_(int x, int y, int z);

    RandomSource m_224540_(String name);

    default RandomSource m_224542_(final ResourceLocation location) {
        return this.m_224540_(location.toString());
    }

    /** Each position or name hashed with the seed gives the seed of a fresh source. */
    record Seeded(long seed, LongFunction<RandomSource> maker) implements PositionalRandomFactory {
        @Override
        public RandomSource m_213715_(final int x, final int y, final int z) {
            // Positions here hash by these multipliers and names by hashCode and length, whereas
            // Minecraft uses Mth.getSeed and an MD5 of the name, so the sources differ from the
            // game's.
            final long key = XoroshiroRandomSource.mix(this.seed ^ (x * 0x632BE59BD9B4E019L))
                    ^ XoroshiroRandomSource.mix(y * 0x85157AF5L + 1L) ^ (z * 0x9E3779B97F4A7C15L);
            return this.maker.apply(XoroshiroRandomSource.mix(key));
        }

        @Override
        public RandomSource m_224540_(final String name) {
            return this.maker.apply(XoroshiroRandomSource.mix(this.seed ^ ((long) name.hashCode() << 32 | name.length())));
        }
    }
}
