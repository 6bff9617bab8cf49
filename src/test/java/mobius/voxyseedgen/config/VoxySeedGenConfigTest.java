package mobius.voxyseedgen.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import mobius.voxyseedgen.forge.ForgePlatform;
import mobius.voxyseedgen.platform.Services;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A client with an empty config folder (J21). */
class VoxySeedGenConfigTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void client() {
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.loadAbsolutePaths(game);
        Services.install(new ForgePlatform());
    }

    @Test
    void missingFileIsWrittenWithTheDefaults() throws Exception {
        VoxySeedGenConfig config = VoxySeedGenConfig.get();
        assertEquals(256, config.fillRadius);

        Path file = FMLPaths.CONFIGDIR.get().resolve("voxyseedgen.json");
        var written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(256, written.get("fillRadius").getAsInt());
        assertEquals(1_874_999, written.get("distantReach").getAsInt());
        assertEquals(32, written.get("realChunkRadius").getAsInt());
        assertEquals(VoxySeedGenConfig.defaultThreads(), written.get("threads").getAsInt());
        assertTrue(written.get("continuous").getAsBoolean());
        assertTrue(written.get("serverGeneration").getAsBoolean());
        assertFalse(written.get("extendedDistance").getAsBoolean());
        assertFalse(written.get("realChunks").getAsBoolean());
    }

    @Test
    void clientDoesNotShareNorWriteTheServerFile() {
        assertFalse(ServerShare.sharing());
        assertFalse(Files.exists(FMLPaths.CONFIGDIR.get().resolve("voxyseedgen-server.json")));
    }
}
