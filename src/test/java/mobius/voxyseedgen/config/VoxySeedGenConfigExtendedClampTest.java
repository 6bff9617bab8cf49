package mobius.voxyseedgen.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import mobius.voxyseedgen.forge.ForgePlatform;
import mobius.voxyseedgen.platform.Services;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With the extended distance on in the same file, the generation distance may pass 4096 (J21, J17). */
class VoxySeedGenConfigExtendedClampTest {
    @TempDir
    static Path game;

    @Test
    void fillRadiusCeilingFollowsExtendedDistanceFromTheSameFile() throws Exception {
        FMLPaths.loadAbsolutePaths(game);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("voxyseedgen.json"),
                "{\"fillRadius\": 3000000, \"extendedDistance\": true, \"threads\": 100000}");
        Services.install(new ForgePlatform());

        VoxySeedGenConfig config = VoxySeedGenConfig.get();
        assertEquals(1_874_999, config.fillRadius);
        assertEquals(Runtime.getRuntime().availableProcessors(), config.threads);
    }
}
