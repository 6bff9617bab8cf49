/*
 * Puts the same malformed JSON into both the client and the server config files. Each test checks
 * that its file is ignored in favour of defaults and left byte for byte as written. Both files are
 * written in @BeforeAll, before the platform is installed, so whichever test runs first loads from
 * them.
 */
package mobius.voxyseedgen.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import mobius.voxyseedgen.forge.ForgePlatform;
import mobius.voxyseedgen.platform.Services;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Both config files are broken JSON: defaults are used and the files are left as the user wrote them (J21). */
class VoxySeedGenConfigUnreadableTest {
    /**
     * The text asks for fillRadius 300 and sharing on, both ahead of the parse error. A radius of
     * 256 and sharing off therefore show that nothing from the broken text was taken, not even the
     * part before the error.
     */
    static final String BROKEN = "{\"fillRadius\": 300, \"shareSeedWithClients\": true,, ]";

    @TempDir
    static Path game;

    @BeforeAll
    static void client() throws Exception {
        FMLPaths.loadAbsolutePaths(game);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("voxyseedgen.json"), BROKEN);
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("voxyseedgen-server.json"), BROKEN);
        Services.install(new ForgePlatform());
    }

    @Test
    void unreadableConfigGivesDefaultsAndIsLeftAlone() throws Exception {
        assertEquals(256, VoxySeedGenConfig.get().fillRadius);
        assertEquals(BROKEN, Files.readString(FMLPaths.CONFIGDIR.get().resolve("voxyseedgen.json")));
    }

    @Test
    void unreadableServerFileMeansNotSharingAndIsLeftAlone() throws Exception {
        assertFalse(ServerShare.sharing());
        assertEquals(BROKEN, Files.readString(FMLPaths.CONFIGDIR.get().resolve("voxyseedgen-server.json")));
    }
}
