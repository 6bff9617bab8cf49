// Stand-in for Minecraft's RandomState: a world's seeded noises, router, climate sampler and surface system.
package net.minecraft.world.level.levelgen;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RandomState {
    private final PositionalRandomFactory random;
    private final HolderGetter<NormalNoise.NoiseParameters> noises;
    private final Map<ResourceKey<NormalNoise.NoiseParameters>, NormalNoise> noiseCache = new ConcurrentHashMap<>();
    private final Map<ResourceLocation, PositionalRandomFactory> randomCache = new ConcurrentHashMap<>();
    private final NoiseRouter router;
    private final Climate.Sampler sampler;
    private final SurfaceSystem surfaceSystem;

    private RandomState(final NoiseGeneratorSettings settings, final HolderGetter<NormalNoise.NoiseParameters> noises,
            final long seed) {
        this.random = settings.m_188893_().m_224687_(seed).m_188582_();
        this.noises = noises;
        // Seeds every noise, island field and blended noise of the settings' router with this world's seed.
        this.router = settings.f_209353_().m_224412_(new DensityFunction.Visitor() {
            @Override
            public DensityFunction m_214017_(final DensityFunction function) {
                if (function instanceof DensityFunctions.EndIslandDensityFunction) {
                    return new DensityFunctions.EndIslandDensityFunction(seed);
                }
                if (function instanceof BlendedNoise blended) {
                    return blended.withRandom(RandomState.this.random.m_224540_("terrain"));
                }
                return function;
            }

            @Override
            public DensityFunction.NoiseHolder m_213918_(final DensityFunction.NoiseHolder holder) {
                // Every noise is seeded from the positional factory whatever random algorithm the
                // settings pick, while Minecraft's visitor gives some noises legacy sources when
                // the settings ask for the legacy random.
                return new DensityFunction.NoiseHolder(holder.f_223997_(), RandomState.this.noiseFor(holder.f_223997_()));
            }
        });
        this.sampler = new Climate.Sampler(this.router.f_209384_(), this.router.f_224392_(), this.router.f_209386_(),
                this.router.f_209387_(), this.router.f_209388_(), this.router.f_209389_(), settings.f_224370_());
        // Minecraft hands SurfaceSystem this RandomState, the settings' default block and the sea
        // level; here it gets only the surface random and a one-block palette, and holds nothing
        // but the band table.
        this.surfaceSystem = new SurfaceSystem(this.m_224565_(new ResourceLocation("minecraft", "surface")),
                List.of(Blocks.f_50352_.m_49966_()));
    }

    public static RandomState m_255302_(final NoiseGeneratorSettings settings,
            final HolderGetter<NormalNoise.NoiseParameters> noises, final long seed) {
        return new RandomState(settings, noises, seed);
    }

    /** The noise registered under the key, made once per key from this world's seed. */
    public NormalNoise m_224560_(final ResourceKey<NormalNoise.NoiseParameters> key) {
        return this.noiseCache.computeIfAbsent(key, k -> NormalNoise.m_230504_(
                this.random.m_224542_(k.m_135782_()), this.noises.m_255043_(k).m_203334_()));
    }

    public PositionalRandomFactory m_224565_(final ResourceLocation name) {
        return this.randomCache.computeIfAbsent(name, n -> this.random.m_224542_(n).m_188582_());
    }

    public NoiseRouter m_224578_() {
        return this.router;
    }

    public Climate.Sampler m_224579_() {
        return this.sampler;
    }

    public SurfaceSystem m_224580_() {
        return this.surfaceSystem;
    }

    private NormalNoise noiseFor(final Holder<NormalNoise.NoiseParameters> parameters) {
        return parameters.m_203543_().map(this::m_224560_).orElseGet(() -> NormalNoise.m_230504_(
                this.random.m_224540_(parameters.m_203334_().toString()), parameters.m_203334_()));
    }
}
