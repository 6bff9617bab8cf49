// Stand-in for Minecraft's ServerChunkCache: a level's generator, random state, loaded chunks and tickets. Making a
// chunk is the game's whole generation engine, so it is left to a chunk maker the host may set; without one a
// requested chunk fails as UNLOADED.
package net.minecraft.server.level;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.mojang.datafixers.util.Either;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState structureState;
    private final Map<Long, LevelChunk> loaded = new ConcurrentHashMap<>();
    private final Set<String> tickets = ConcurrentHashMap.newKeySet();
    private volatile Function<ChunkPos, LevelChunk> chunkMaker = pos -> null;

    public ServerChunkCache(ChunkGenerator generator, RandomState randomState,
            ChunkGeneratorStructureState structureState) {
        this.generator = generator;
        this.randomState = randomState;
        this.structureState = structureState;
    }

    /** For a host: how a chunk that is not loaded gets made (null means it cannot be). */
    public void setChunkMaker(Function<ChunkPos, LevelChunk> chunkMaker) {
        this.chunkMaker = chunkMaker;
    }

    /** getGenerator */
    public ChunkGenerator m_8481_() {
        return generator;
    }

    /** randomState */
    public RandomState m_214994_() {
        return randomState;
    }

    /** getGeneratorState */
    public ChunkGeneratorStructureState m_255415_() {
        return structureState;
    }

    /** getChunkNow: the loaded chunk, or null. */
    public LevelChunk m_7131_(int x, int z) {
        return loaded.get(ChunkPos.m_45589_(x, z));
    }

    /** getChunkFuture: the chunk, made when it is not loaded yet. */
    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_8431_(int x, int z,
            ChunkStatus status, boolean load) {
        // The status is ignored and the future is already complete here, while Minecraft schedules
        // loading and generation up to the asked status.
        long packed = ChunkPos.m_45589_(x, z);
        LevelChunk chunk = loaded.get(packed);
        if (chunk == null && load) {
            chunk = chunkMaker.apply(new ChunkPos(x, z));
            if (chunk != null) loaded.put(packed, chunk);
        }
        return CompletableFuture.completedFuture(chunk != null
                ? Either.left(chunk) : Either.right(ChunkHolder.ChunkLoadingFailure.UNLOADED));
    }

    /** addRegionTicket */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        // The ticket is only recorded here and loads nothing, while Minecraft keeps the chunks
        // around a region ticket loaded.
        tickets.add(ticket(type, pos, distance, value));
    }

    /** removeRegionTicket */
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.remove(ticket(type, pos, distance, value));
    }

    private static String ticket(TicketType<?> type, ChunkPos pos, int distance, Object value) {
        return type + "@" + pos.m_45588_() + "/" + distance + "/" + value;
    }
}
