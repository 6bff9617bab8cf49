/*
 * Starts the mod on a dedicated-server distribution with an empty temporary game folder. It then
 * checks that the client config still reads as its defaults and that no client config file
 * appears. The distribution is set before the mod class is constructed, so startup runs under it.
 */
package mobius.voxyseedgen.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import mobius.voxyseedgen.forge.VoxySeedGenForge;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A dedicated server starting the mod as Forge does, with an empty config folder (J21). */
class ServerShareTest {
    @TempDir
    static Path game;

    @Test
    void dedicatedServerNeverWritesTheClientSettings() throws Exception {
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        FMLPaths.loadAbsolutePaths(game);
        // Constructed the way Forge does it, after dist and the paths are set; nothing else is
        // installed first.
        new VoxySeedGenForge();

        // The client settings are the defaults, and a dedicated server never writes them.
        assertEquals(256, VoxySeedGenConfig.get().fillRadius);
        assertFalse(Files.exists(FMLPaths.CONFIGDIR.get().resolve("voxyseedgen.json")));
    }
}
