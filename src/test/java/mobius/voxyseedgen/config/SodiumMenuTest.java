/*
 * Checks the mod's page inside Sodium's video settings. It covers the page's rows and their order,
 * that each new settings screen holds the page once, that applied options reach the shared config
 * and its JSON file, and that the Distances row acts as a button opening DistanceScreen. The page
 * is built lazily once and cached in a static field, so every test shares it and the client
 * created alongside it. Sodium keeps its pages in a private field, which is read here through
 * reflection.
 */
package mobius.voxyseedgen.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import me.jellysquid.mods.sodium.client.gui.SodiumOptionsGUI;
import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;
import me.jellysquid.mods.sodium.client.gui.options.control.ControlElement;
import me.jellysquid.mods.sodium.client.util.Dim2i;
import mobius.voxyseedgen.WithMixins;
import mobius.voxyseedgen.forge.ForgePlatform;
import mobius.voxyseedgen.platform.Services;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** J20: the mod's page in Sodium's video settings. */
@ExtendWith(WithMixins.class)
class SodiumMenuTest {
    @TempDir
    static Path game;
    static Minecraft client;
    static OptionPage page;

    /** The pages of Sodium's settings screen as it is built. */
    @SuppressWarnings("unchecked")
    private static List<OptionPage> pages(SodiumOptionsGUI screen) throws ReflectiveOperationException {
        // Looked up by its declared name, so a renamed field makes this throw NoSuchFieldException
        // instead of letting a test pass on an empty list.
        Field pages = SodiumOptionsGUI.class.getDeclaredField("pages");
        pages.setAccessible(true);
        return (List<OptionPage>) pages.get(screen);
    }

    /** The mod's page on the screen the game first opens, with the mod installed. */
    private static OptionPage page() throws ReflectiveOperationException {
        // Lazy, so setup runs in whichever test asks first; client is set only here, which is why
        // the click test fetches its option before it touches client.
        if (page == null) {
            FMLPaths.loadAbsolutePaths(game);
            Services.install(new ForgePlatform());
            client = new Minecraft(new Options(70, 12), new Window(854, 480, 2));
            // Index 0 is the mod's page because it is the only page a new screen holds, as the
            // first test checks.
            page = pages(new SodiumOptionsGUI(null)).get(0);
        }
        return page;
    }

    @SuppressWarnings("unchecked")
    private static <T> Option<T> option(String name) throws ReflectiveOperationException {
        // Options are found by display name, and orElseThrow fails the test if a row is renamed;
        // the unchecked cast relies on the caller naming the right value type.
        return (Option<T>) page().getOptions().stream()
                .filter(option -> option.getName().getString().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void sodiumsSettingsScreenHoldsTheVoxySeedGenPage() throws Exception {
        assertEquals("Voxy SeedGen", page().getName().getString());
        // The whole list is compared in order, so adding, removing or reordering a row fails here.
        assertEquals(List.of("Distances...", "Continuous", "N-sized worldgen", "Debug", "Threads", "Real chunks",
                "Real chunk distance", "Structures", "Trees", "Foliage", "Water features"),
                page().getOptions().stream().map(option -> option.getName().getString()).toList());
        // Each new screen gets it once (the stand-in screen has no pages of its own).
        assertEquals(List.of("Voxy SeedGen"),
                pages(new SodiumOptionsGUI(null)).stream().map(added -> added.getName().getString()).toList());
    }

    @Test
    void applyingOptionsWritesTheSharedConfigAndSavesTheFile() throws Exception {
        Option<Boolean> debug = option("Debug");
        Option<Integer> realRadius = option("Real chunk distance");
        assertFalse(debug.getValue());
        assertEquals(32, realRadius.getValue());
        // Setting a value is not enough: applyChanges moves it into the config, and only save on
        // the storage writes the file.
        debug.setValue(true);
        realRadius.setValue(100);
        debug.applyChanges();
        realRadius.applyChanges();
        // Saving through the debug option's storage also writes realChunkRadius, so both options
        // write through the same store.
        debug.getStorage().save();

        assertTrue(VoxySeedGenConfig.get().debug);
        // Read from game/config directly rather than through CONFIGDIR, which also pins down where
        // the config folder is.
        JsonObject saved = JsonParser.parseString(
                Files.readString(game.resolve("config/voxyseedgen.json"))).getAsJsonObject();
        assertTrue(saved.get("debug").getAsBoolean());
        assertEquals(100, saved.get("realChunkRadius").getAsInt());
    }

    @Test
    void theDistancesRowOpensTheDistanceScreenAndDoneComesBack() throws Exception {
        Option<Boolean> distances = option("Distances...");
        Screen sodium = new SodiumOptionsGUI(null);
        client.m_91152_(sodium);
        ControlElement<Boolean> row = distances.getControl().createElement(new Dim2i(10, 10, 70, 20));

        // Only a left click inside the row opens it.
        assertFalse(row.m_6375_(20, 20, 1));
        assertFalse(row.m_6375_(5, 20, 0));
        assertSame(sodium, client.f_91080_);
        // The row spans x 10 to 80 and y 10 to 30, so a left click at 20, 20 lands inside and
        // opens the distances screen.
        assertTrue(row.m_6375_(20, 20, 0));
        assertTrue(client.f_91080_ instanceof DistanceScreen);

        for (AbstractWidget widget : client.f_91080_.m_6702_()) {
            // Pressing Done must return to the Sodium screen that was current when the row was
            // clicked.
            if (widget.m_6035_().getString().equals("Done")) ((Button) widget).m_5691_();
        }
        assertSame(sodium, client.f_91080_);
        // The row is a button: its binding never stores anything.
        distances.setValue(true);
        distances.applyChanges();
        // After reset the value reads false again, even though true was set and applied.
        distances.reset();
        assertFalse(distances.getValue());
    }
}
