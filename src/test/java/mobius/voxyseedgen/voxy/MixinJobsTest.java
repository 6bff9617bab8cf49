package mobius.voxyseedgen.voxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import me.cortex.voxy.client.config.VoxyConfig;
import me.cortex.voxy.client.core.IGetVoxyRenderSystem;
import me.cortex.voxy.client.core.VoxyRenderSystem;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.WorldIdentifier;
import mobius.voxyseedgen.config.VoxySeedGenConfig;
import mobius.voxyseedgen.forge.ForgePlatform;
import mobius.voxyseedgen.platform.Services;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the Voxy mixins hand to the mod, called as the mixins would call it (J4, J19). */
class MixinJobsTest {
    @TempDir
    static Path game;

    /** J4: a request Voxy makes is drained into the keep-up pass, which releases the position it held back. */
    @Test
    void detailOnDemandHoldsBackAPositionUntilItsFinerLevelIsWritten() throws Exception {
        FMLPaths.loadAbsolutePaths(game);
        Services.install(new ForgePlatform());
        VoxySeedGenConfig config = VoxySeedGenConfig.get();
        config.continuous = true;
        config.detailByDistance = true;
        config.structures = config.trees = config.foliage = config.waterFeatures = false;
        // A tiny level-0 reach: everything past the player's own section is first written coarse (level 3).
        VoxyConfig.CONFIG.subDivisionSize = 6400;
        Minecraft client = hostedWorld();

        assertEquals("Filling 32 chunks around you with 2 threads.", SeedFill.start(32, 2).getString());
        long asked = WorldEngine.getWorldSectionId(2, 2, 0, 0);   // covers tile 2, 0 alone
        long other = WorldEngine.getWorldSectionId(2, -3, 0, 0);  // tile -3, 0, never asked for
        // Not written yet: nothing to hold back. Once the sweep wrote both tiles at level 3, both are refused.
        assertTrue(SeedFill.readyToSubdivide(asked));
        await(() -> !SeedFill.readyToSubdivide(asked) && !SeedFill.readyToSubdivide(other));
        // Nothing else refines them while the player stands still.
        Thread.sleep(1500);
        assertFalse(SeedFill.readyToSubdivide(asked));

        DetailRequests.asked(asked);
        await(() -> SeedFill.readyToSubdivide(asked));
        assertFalse(SeedFill.readyToSubdivide(other));
        assertEquals(0, DetailRequests.drain().length, "the request was drained by the fill");
        // Levels finer than the fill writes, coarser ones and other dimensions are never held back.
        assertTrue(SeedFill.readyToSubdivide(WorldEngine.getWorldSectionId(0, 64, 0, 0)));
        client.f_91073_ = new ClientLevel(Level.f_46429_, new DimensionType(0, 256), client.f_91073_.m_9598_());
        assertTrue(SeedFill.readyToSubdivide(other));
    }

    /** J19: a known repeated Voxy warning passes at most once a minute, then with the count held back. */
    @Test
    void voxyWarningsAreHeldToOneAMinuteWithACount() throws Exception {
        String text = "Request result with child existence of 0, for child pos 12";
        Object[] first = {text};
        assertFalse(VoxyWarnings.held(first));
        assertEquals(text, first[0]);
        for (int i = 0; i < 3; i++) {
            assertTrue(VoxyWarnings.held(new Object[] {text}));
        }
        // Another kind keeps its own minute; unknown messages and non-text ones always pass untouched.
        assertFalse(VoxyWarnings.held(new Object[] {"section raced to save queue, we lost 7"}));
        for (Object[] message : List.of(new Object[] {"Some other warning"}, new Object[] {42}, new Object[0])) {
            assertFalse(VoxyWarnings.held(message));
            assertFalse(VoxyWarnings.held(message));
        }

        // A minute later (its due time moved back rather than waited for) the next copy says how many were held.
        Field kinds = VoxyWarnings.class.getDeclaredField("HELD");
        kinds.setAccessible(true);
        Object kind = ((Object[]) kinds.get(null))[1];
        Field due = kind.getClass().getDeclaredField("due");
        due.setAccessible(true);
        ((AtomicLong) due.get(kind)).set(System.nanoTime());
        Object[] later = {text};
        assertFalse(VoxyWarnings.held(later));
        assertEquals(text + " (and 3 more like it)", later[0]);
        assertTrue(VoxyWarnings.held(new Object[] {text}));
    }

    /** J19: a mesh whose build was overtaken by a newer published one is freed, not drawn. */
    @Test
    void anOvertakenMeshIsDroppedAndTheNewestDrawn() {
        MeshFreshness freshness = new MeshFreshness();
        long position = WorldEngine.getWorldSectionId(1, 5, 0, -3);
        List<String> done = new ArrayList<>();
        MeshFreshness.Build older = freshness.began(position);
        MeshFreshness.Build newer = freshness.began(position);
        MeshFreshness.Build elsewhere = freshness.began(position + 1);
        freshness.publish(newer, () -> done.add("drew newer"), () -> done.add("freed newer"));
        freshness.publish(older, () -> done.add("drew older"), () -> done.add("freed older"));
        freshness.publish(elsewhere, () -> done.add("drew elsewhere"), () -> done.add("freed elsewhere"));
        assertEquals(List.of("drew newer", "freed older", "drew elsewhere"), done);
        assertEquals(1, freshness.dropped());

        // Once its builds have finished, the position starts over and its next mesh is drawn.
        freshness.finished(older);
        freshness.finished(newer);
        done.clear();
        freshness.publish(freshness.began(position), () -> done.add("drew next"), () -> done.add("freed next"));
        assertEquals(List.of("drew next"), done);
    }

    /** The example host's world, hosted by an integrated server; Voxy's render system without the mixin's accessor. */
    private static Minecraft hostedWorld() throws Exception {
        Minecraft client = new Minecraft(new Options(70, 12), new Window(854, 480, 2));
        ClientLevel level = HostedWorld.join(client, 10);
        IGetVoxyRenderSystem.set(new VoxyRenderSystem(
                VoxyCommon.getInstance().getOrCreate(WorldIdentifier.of(level)), 2L << 30));
        return client;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(20);
        }
    }
}
