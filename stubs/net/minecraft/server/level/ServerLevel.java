// Stand-in for Minecraft's ServerLevel: a dimension of the server, with its seed and chunk source.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final StructureManager structures = new StructureManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType,
            RegistryAccess registryAccess, long seed, ChunkGenerator generator, RandomState randomState,
            ChunkGeneratorStructureState structureState) {
        super(dimension, dimensionType, registryAccess);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(generator, randomState, structureState);
    }

    /** getSeed */
    public long m_7328_() {
        // Returns the seed stored for this level, so two levels can be given different ones,
        // whereas Minecraft's ServerLevel reads the one world seed from the server's world data.
        return seed;
    }

    /** getChunkSource */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** getStructureManager: the server's structure templates. */
    public StructureTemplateManager m_215082_() {
        return server.structureTemplates();
    }

    /** structureManager */
    public StructureManager m_215010_() {
        return structures;
    }

    /** getServer */
    public MinecraftServer m_7654_() {
        return server;
    }
}
