/*
 * Checks that ClientWorldgen.get returns the same RegistryAccess.Frozen to a second thread that
 * calls it while the first thread's read is still running. A ModList whose getMods parks on a
 * latch holds the first read open until the second call has either finished or blocked.
 */
package mobius.voxyseedgen.terrain;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import mobius.voxyseedgen.forge.ForgePlatform;
import mobius.voxyseedgen.platform.Services;
import net.minecraft.core.RegistryAccess;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** This game's worldgen data, read once for the seed-drawn jobs (J8, J9, J22) by whichever thread asks first. */
class ClientWorldgenTest {
    @TempDir
    static Path game;

    @Test
    void aSecondThreadAskingDuringTheFirstReadWaitsForIt() throws Exception {
        // Game paths and the platform service are installed before either get call.
        FMLPaths.loadAbsolutePaths(game);
        Services.install(new ForgePlatform());
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        // The mods are listed inside the read, which is held there until the second thread has asked.
        ModList.set(new ModList(List.of()) {
            @Override
            public List<IModInfo> getMods() {
                // Tells the test that the first read has reached the mod listing, then holds it
                // there until finish is counted down.
                reading.countDown();
                try {
                    finish.await();
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
                return super.getMods();
            }
        });
        FutureTask<RegistryAccess.Frozen> first = new FutureTask<>(ClientWorldgen::get);
        new Thread(first).start();
        reading.await();
        FutureTask<RegistryAccess.Frozen> second = new FutureTask<>(ClientWorldgen::get);
        Thread asking = new Thread(second);
        asking.start();
        // It comes back at once or waits for the read under way.
        while (!second.isDone() && asking.getState() != Thread.State.BLOCKED) Thread.sleep(1);
        finish.countDown();
        assertNotNull(first.get());
        // Both calls must yield one and the same instance, not two separate reads.
        assertSame(first.get(), second.get());
    }
}
