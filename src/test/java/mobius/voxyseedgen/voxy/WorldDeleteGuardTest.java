/*
 * Checks the guard on deleting a save while Voxy still holds the world. The test loads the mod,
 * installs a fresh Voxy instance and holds the overworld's engine from getOrCreate. It then opens
 * a save the way the world list does and calls m_78311_ on it twice. The first call, made while
 * the engine is held, must wait at least 5 seconds, throw and leave the files in place. The
 * second, made after releaseRef, must close Voxy's world and remove the folder.
 */
package mobius.voxyseedgen.voxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import me.cortex.voxy.commonImpl.WorldIdentifier;
import mobius.voxyseedgen.WithMixins;
import mobius.voxyseedgen.forge.ForgePlatform;
import mobius.voxyseedgen.platform.Services;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** J23: deleting a world from the game's list waits for Voxy to let go of it, and fails the delete when it does not. */
@ExtendWith(WithMixins.class)
class WorldDeleteGuardTest {
    @TempDir
    static Path game;

    @Test
    void aSaveVoxyStillHoldsIsKeptUntilVoxyLetsGo() throws Exception {
        FMLPaths.loadAbsolutePaths(game);
        Services.install(new ForgePlatform());
        new Minecraft(new Options(70, 12), new Window(854, 480, 2));
        VoxyInstance voxy = new VoxyInstance();
        VoxyCommon.setInstance(voxy);
        WorldIdentifier world = new WorldIdentifier(Level.f_46428_);
        // The engine stays held from here until releaseRef below; that held reference is what the
        // first delete waits on.
        WorldEngine engine = voxy.getOrCreate(world, true);

        // The save, opened as the world list opens it to delete it.
        Path saves = game.resolve("saves");
        Files.createDirectories(saves.resolve("New World"));
        Files.writeString(saves.resolve("New World/level.dat"), "level");
        // The LevelStorageAccess constructor taking the source and a folder name is not public, so
        // reflection opens it.
        Constructor<LevelStorageSource.LevelStorageAccess> open = LevelStorageSource.LevelStorageAccess.class
                .getDeclaredConstructor(LevelStorageSource.class, String.class);
        open.setAccessible(true);
        LevelStorageSource.LevelStorageAccess save = open.newInstance(new LevelStorageSource(saves), "New World");

        // Voxy still uses the world: after 5 s the delete fails and the save stays.
        long began = System.nanoTime();
        IOException refused = assertThrows(IOException.class, save::m_78311_);
        // The elapsed time shows the guard waited its full 5 seconds before giving up.
        assertTrue(System.nanoTime() - began >= 5_000_000_000L, "waited its 5 s first");
        assertEquals("Voxy is still saving this world. Wait a moment and try deleting it again; "
                + "nothing has been force-closed, so the world is intact.", refused.getMessage());
        assertTrue(Files.exists(saves.resolve("New World/level.dat")));

        // Once Voxy lets go, the world is closed and the save deleted.
        engine.releaseRef();
        save.m_78311_();
        // A null here shows that Voxy closed the world and dropped it from the instance before the
        // folder was removed.
        assertNull(voxy.getNullable(world));
        assertFalse(Files.exists(saves.resolve("New World")));
    }
}
