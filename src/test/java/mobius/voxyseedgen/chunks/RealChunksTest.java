package mobius.voxyseedgen.chunks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import mobius.voxyseedgen.config.VoxySeedGenConfig;
import mobius.voxyseedgen.forge.ForgePlatform;
import mobius.voxyseedgen.platform.Services;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Real chunks around the player on the integrated server (J15), and the spiral they are asked for in. */
class RealChunksTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void client() {
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.loadAbsolutePaths(game);
        Services.install(new ForgePlatform());
        VoxyCommon.setInstance(new VoxyInstance());
    }

    /** A server with one overworld level and one player standing in chunk (0, 0); the job starts with it. */
    private static ServerLevel serverWithPlayer(MinecraftServer server) {
        ServerLevel level = new ServerLevel(server, Level.f_46428_, new DimensionType(-64, 384), null, 1L, null, null, null);
        server.addLevel(level);
        ServerPlayer player = new ServerPlayer(server, level, UUID.randomUUID(), "Player");
        // Block (8, 80, 8) is in chunk (0, 0), since 8 / 16 rounds down to 0, so the circle in
        // each test is centred on chunk (0, 0).
        player.m_6034_(8, 80, 8);
        server.m_6846_().add(player);
        RealChunks.serverStarted(server);
        return level;
    }

    @Test
    void spiralVisitsEveryChunkOfTheCircleOnceRingByRing() {
        ChunkSpiral spiral = new ChunkSpiral(10, -3, 5);
        Set<Long> seen = new HashSet<>();
        int lastRing = 0;
        // The first chunk given is the centre itself, as ChunkPos' packed long.
        assertEquals(ChunkPos.m_45589_(10, -3), spiral.next());
        seen.add(ChunkPos.m_45589_(10, -3));
        while (!spiral.done()) {
            ChunkPos pos = new ChunkPos(spiral.next());
            int dx = pos.f_45578_ - 10;
            int dz = pos.f_45579_ + 3;
            // Squared distances avoid roots: with radius 5, a chunk is inside when dx² + dz² ≤ 25.
            assertTrue(dx * dx + dz * dz <= 25, pos.f_45578_ + ", " + pos.f_45579_);
            // The ring is the larger of |dx| and |dz|; it may stay the same or grow, so the spiral
            // never steps back inward.
            int ring = Math.max(Math.abs(dx), Math.abs(dz));
            assertTrue(ring >= lastRing, "went back in to ring " + ring);
            lastRing = ring;
            // Set.add returns false for a chunk already seen, so a chunk given twice fails here.
            assertTrue(seen.add(pos.m_45588_()), "twice: " + pos.f_45578_ + ", " + pos.f_45579_);
        }
        // 81 chunks lie within 5 of the centre.
        assertEquals(81, seen.size());

        // With radius 0 there is only the centre, and done() is true right after the single next()
        // call.
        ChunkSpiral point = new ChunkSpiral(0, 0, 0);
        point.next();
        assertTrue(point.done());
    }

    @Test
    void generatesTheCircleAndReportsWhatBecameOfEachChunk() {
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = serverWithPlayer(server);
        VoxySeedGenConfig config = VoxySeedGenConfig.get();
        config.realChunks = true;
        // Radius 2 around (0, 0) covers 13 chunks: the centre, 4 at distance 1, 4 diagonals (1 + 1
        // = 2 ≤ 4) and 4 at distance 2.
        config.realChunkRadius = 2;
        // (1, 0) is loaded already; (0, 1) cannot be made; the rest are made as asked.
        level.m_7726_().setChunkMaker(pos -> pos.f_45578_ == 0 && pos.f_45579_ == 1 ? null : new LevelChunk(level, pos));
        level.m_7726_().m_8431_(1, 0, ChunkStatus.f_62326_, true);

        // Forty ticks give the job time to reach all 13 chunks; only the final status is checked.
        for (int tick = 0; tick < 40; tick++) RealChunks.tick(server);

        String status = RealChunks.statusLine();
        // 13 chunks lie within 2 of the player: 11 made and handed to Voxy, 1 real already, 1 failed.
        assertTrue(status.startsWith("Real chunks: 11 made within 2 chunks, following you."), status);
        // 11 + 1 + 1 = 13, so every chunk of the circle is accounted for exactly once.
        assertTrue(status.contains(" 1 were real already.") && status.contains(" 1 could not be generated."), status);
        assertFalse(status.contains("not drawn by Voxy"), status);

        config.realChunks = false;
        // Turning the setting off takes effect on the very next tick, and the status then says off
        // instead of giving the last counts.
        RealChunks.tick(server);
        assertEquals("Real chunks are off.", RealChunks.statusLine());
    }

    @Test
    void aFailureTurnsRealChunksOffAndSavesThat() throws Exception {
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = serverWithPlayer(server);
        VoxySeedGenConfig config = VoxySeedGenConfig.get();
        config.realChunks = true;
        config.realChunkRadius = 4;
        // Saved first, so the file says true; the check below passes only if the failure writes
        // false back to the file.
        config.save();
        level.m_7726_().setChunkMaker(pos -> {
            throw new IllegalStateException("the generator broke");
        });

        // The first ticks may spend their 2 ms budget before asking for anything.
        for (int tick = 0; tick < 20 && config.realChunks; tick++) RealChunks.tick(server);

        // The chunk maker's exception did not escape tick(), since the loop above finished; the
        // failure turned the setting off instead.
        assertFalse(config.realChunks);
        assertEquals("Real chunks stopped: see the log.", RealChunks.statusLine());
        // The config folder lies under the @TempDir given to FMLPaths in the setup.
        Path file = FMLPaths.CONFIGDIR.get().resolve("voxyseedgen.json");
        assertFalse(JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("realChunks").getAsBoolean());
        // Off stays off: the next ticks start nothing.
        level.m_7726_().setChunkMaker(pos -> new LevelChunk(level, pos));
        // A working chunk maker now, yet the status still reads stopped rather than off or a
        // count.
        RealChunks.tick(server);
        assertEquals("Real chunks stopped: see the log.", RealChunks.statusLine());
    }
}
