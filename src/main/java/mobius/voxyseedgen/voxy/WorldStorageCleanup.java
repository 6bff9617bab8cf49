package mobius.voxyseedgen.voxy;

import java.io.IOException;
import java.util.concurrent.locks.StampedLock;

import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;

import mobius.voxyseedgen.mixin.VoxyWorldsAccessor;

import net.minecraft.client.Minecraft;

/**
 * Keeps a world's storage from going away while Voxy still holds it open.
 */
public final class WorldStorageCleanup {
    private static final long WAIT_NANOS = 5_000_000_000L;

    private WorldStorageCleanup() {}

    /**
     * Stops the fill and waits for Voxy to close its worlds before a world is
     * deleted; throws if that does not happen within {@link #WAIT_NANOS}.
     */
    public static void beforeDelete() throws IOException {
        // Returns without stopping or waiting for anything while f_91073_ is non-null.
        if (Minecraft.m_91087_().f_91073_ != null) {
            return;
        }

        // Marked as leaving before the fill is told to stop, so leaving() already reads true.
        WorldClosing.leavingForDelete();

        WorldClosing.closed();

        // The fill has to stop before Voxy can let the storage go.
        SeedFill.stopForWorldClosing();

        long deadline = System.nanoTime() + WAIT_NANOS;

        // Both the fill and Voxy's open worlds must be gone; polls every 20 ms for up to 5 s.
        while (SeedFill.stillWorking() || anyWorldOpen()) {
            if (System.nanoTime() >= deadline) {
                throw new IOException(
                        "Voxy is still saving this world. Wait a moment and try deleting "
                        + "it again; nothing has been force-closed, so the world is intact.");
            }

            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Fails the delete rather than going ahead with the storage possibly still held.
                Thread.currentThread().interrupt();

                throw new IOException("Interrupted while waiting for Voxy to let go of this world", e);
            }
        }
    }

    private static boolean anyWorldOpen() {
        VoxyInstance instance = VoxyCommon.getInstance();

        if (instance == null || !instance.isRunning()) {
            return false;
        }

        try {
            // Let Voxy release idle worlds first.
            instance.cleanIdle();

            // A mixin adds the accessor interface at runtime; casting through Object keeps the
            // compiler from rejecting the cast.
            VoxyWorldsAccessor worlds = (VoxyWorldsAccessor) (Object) instance;
            StampedLock lock = worlds.voxyseedgen$worldLock();
            // Voxy's own lock, held only while the worlds collection is read and always released
            // in finally.
            long stamp = lock.readLock();

            try {
                return !worlds.voxyseedgen$worlds().isEmpty();
            } finally {
                lock.unlockRead(stamp);
            }
        } catch (RuntimeException | LinkageError e) {
            // Voxy not being readable is not a reason to fail the delete.
            return false;
        }
    }
}
