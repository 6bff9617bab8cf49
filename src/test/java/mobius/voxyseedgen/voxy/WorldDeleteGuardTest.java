package mobius.voxyseedgen.voxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;
import java.io.IOException;
import java.nio.file.Path;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import mobius.voxyseedgen.forge.ForgePlatform;
import mobius.voxyseedgen.platform.Services;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J23: deleting a world waits for the fill to let go, and fails the delete when it does not. */
class WorldDeleteGuardTest {
    @TempDir
    static Path game;

    @Test
    void deleteGoesAheadWhenNothingWritesAndFailsWhileTheFillHoldsOn() throws Exception {
        FMLPaths.loadAbsolutePaths(game);
        Services.install(new ForgePlatform());
        Minecraft client = new Minecraft(new Options(70, 12), new Window(854, 480, 2));
        VoxyCommon.setInstance(new VoxyInstance());

        // No world loaded and no fill: the delete goes ahead at once.
        long began = System.nanoTime();
        WorldStorageCleanup.beforeDelete();
        assertTrue(System.nanoTime() - began < 1_000_000_000L);
        assertTrue(WorldClosing.leaving());

        // A fill whose terrain is still being built: this server's thread never gets to the work.
        IntegratedServer server = new IntegratedServer();
        DimensionType type = new DimensionType(-64, 384);
        server.addLevel(new ServerLevel(server, Level.f_46428_, type, null, 1234, null, null, null));
        client.setSingleplayerServer(server);
        ClientLevel level = new ClientLevel(Level.f_46428_, type, null);
        client.f_91073_ = level;
        client.f_91074_ = new LocalPlayer(client, level, 0.5, 80, 0.5);
        SeedFill.start(8, 1);
        assertTrue(SeedFill.stillWorking());

        // While a world is loaded the guard leaves everything alone.
        WorldStorageCleanup.beforeDelete();
        assertTrue(SeedFill.runningIn(Level.f_46428_));

        client.f_91073_ = null;
        client.f_91074_ = null;
        began = System.nanoTime();
        IOException refused = assertThrows(IOException.class, WorldStorageCleanup::beforeDelete);
        assertTrue(System.nanoTime() - began >= 5_000_000_000L, "waited its 5 s first");
        assertEquals("Voxy is still saving this world. Wait a moment and try deleting it again; "
                + "nothing has been force-closed, so the world is intact.", refused.getMessage());
        // The fill was asked to stop, not killed.
        assertFalse(SeedFill.runningIn(Level.f_46428_));
        assertTrue(SeedFill.stillWorking());
    }
}
