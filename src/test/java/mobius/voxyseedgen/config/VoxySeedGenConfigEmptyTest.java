/*
 * Writes both config files as empty strings before installing the platform. It then checks that
 * the client config falls back to its defaults, that seed sharing reads as off, and that the empty
 * client file is not filled in.
 */
package mobius.voxyseedgen.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import mobius.voxyseedgen.forge.ForgePlatform;
import mobius.voxyseedgen.platform.Services;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Empty config files read as the defaults and stay empty (J21). */
class VoxySeedGenConfigEmptyTest {
    @TempDir
    static Path game;

    @Test
    void emptyFilesGiveDefaults() throws Exception {
        FMLPaths.loadAbsolutePaths(game);
        Path dir = Files.createDirectories(FMLPaths.CONFIGDIR.get());
        Files.writeString(dir.resolve("voxyseedgen.json"), "");
        Files.writeString(dir.resolve("voxyseedgen-server.json"), "");
        Services.install(new ForgePlatform());

        VoxySeedGenConfig config = VoxySeedGenConfig.get();
        assertEquals(256, config.fillRadius);
        // Compared with whatever defaultThreads() returns rather than a literal, since the default
        // comes from that method.
        assertEquals(VoxySeedGenConfig.defaultThreads(), config.threads);
        assertFalse(ServerShare.sharing());
        // An empty file must stay empty: reading defaults is not a reason to write them out.
        assertEquals("", Files.readString(dir.resolve("voxyseedgen.json")));
    }
}
