/*
 * Runs as a client whose config file holds out-of-range values. The file is written before the
 * platform is installed, so the config is loaded from it. The test checks that each out-of-range
 * value lands at its bound, that in-range and missing fields keep the file's or the default value,
 * and that the file text is unchanged, so clamping happens only in memory.
 */
package mobius.voxyseedgen.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/** A client whose config file holds values out of range, with the extended distance off (J21). */
class VoxySeedGenConfigClampTest {
    /**
     * fillRadius 100000 is over the 4096 ceiling because extendedDistance is false. distantReach 5
     * is under its 2048 floor, realChunkRadius 9999 clamps to 512, and threads 0 rises to 1.
     */
    static final String FILE = "{\"fillRadius\": 100000, \"extendedDistance\": false, \"distantReach\": 5,"
            + " \"realChunkRadius\": 9999, \"threads\": 0, \"debug\": true}";

    @TempDir
    static Path game;

    @BeforeAll
    static void client() throws Exception {
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.loadAbsolutePaths(game);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("voxyseedgen.json"), FILE);
        Services.install(new ForgePlatform());
    }

    @Test
    void outOfRangeValuesAreClampedAndNotWrittenBack() throws Exception {
        VoxySeedGenConfig config = VoxySeedGenConfig.get();
        assertEquals(4096, config.fillRadius);
        assertEquals(2048, config.distantReach);
        assertEquals(512, config.realChunkRadius);
        assertEquals(1, config.threads);
        // Values in range and fields left out of the file are as read or as default.
        assertTrue(config.debug);
        assertTrue(config.continuous);
        // The exact original string is compared, so any rewrite fails, even one that kept the same
        // values.
        assertEquals(FILE, Files.readString(FMLPaths.CONFIGDIR.get().resolve("voxyseedgen.json")));
    }
}
