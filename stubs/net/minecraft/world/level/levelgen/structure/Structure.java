// Stand-in for Minecraft's Structure: a kind of structure, the biomes it may start in, and how it lays itself out.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    private final HolderSet<Biome> biomes;

    protected Structure(HolderSet<Biome> biomes) {
        this.biomes = biomes;
    }

    /** The biomes this structure may start in. */
    public HolderSet<Biome> m_226559_() {
        return biomes;
    }

    /** Lays the structure out from a chunk; the start holds no pieces when it does not go there. */
    public StructureStart m_226596_(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomeSource,
                                    RandomState randomState, StructureTemplateManager templates, long seed,
                                    ChunkPos chunk, int references, LevelHeightAccessor height,
                                    Predicate<Holder<Biome>> validBiome) {
        // validBiome is only passed on in the context, unlike Minecraft, which tests the biome at
        // the start point itself and gives an empty start when it fails.
        GenerationContext context = new GenerationContext(registryAccess, generator, biomeSource, randomState,
                templates, seed, chunk, height, validBiome);
        return new StructureStart(this, chunk, references, layOut(context));
    }

    /** The pieces this structure lays out from the context's chunk, or none. */
    protected abstract List<StructurePiece> layOut(GenerationContext context);

    /** What a structure is laid out with. */
    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator,
                                    BiomeSource biomeSource, RandomState randomState,
                                    StructureTemplateManager structureTemplateManager, long seed,
                                    ChunkPos chunkPos, LevelHeightAccessor heightAccessor,
                                    Predicate<Holder<Biome>> validBiome) {
    }
}
