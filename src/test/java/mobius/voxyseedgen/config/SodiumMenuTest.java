package mobius.voxyseedgen.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import me.jellysquid.mods.sodium.client.gui.SodiumOptionsGUI;
import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;
import me.jellysquid.mods.sodium.client.gui.options.control.ControlElement;
import me.jellysquid.mods.sodium.client.util.Dim2i;
import mobius.voxyseedgen.forge.ForgePlatform;
import mobius.voxyseedgen.platform.Services;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J20: the mod's page in Sodium's video settings. */
class SodiumMenuTest {
    @TempDir
    static Path game;
    static Minecraft client;
    static OptionPage page;

    @BeforeAll
    static void page() {
        FMLPaths.loadAbsolutePaths(game);
        Services.install(new ForgePlatform());
        client = new Minecraft(new Options(70, 12), new Window(854, 480, 2));
        page = VoxySeedGenSodiumMenu.page();
    }

    @SuppressWarnings("unchecked")
    private static <T> Option<T> option(String name) {
        return (Option<T>) page.getOptions().stream()
                .filter(option -> option.getName().getString().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void applyingOptionsWritesTheSharedConfigAndSavesTheFile() throws Exception {
        Option<Boolean> debug = option("Debug");
        Option<Integer> realRadius = option("Real chunk distance");
        assertFalse(debug.getValue());
        assertEquals(32, realRadius.getValue());
        debug.setValue(true);
        realRadius.setValue(100);
        debug.applyChanges();
        realRadius.applyChanges();
        debug.getStorage().save();

        assertTrue(VoxySeedGenConfig.get().debug);
        JsonObject saved = JsonParser.parseString(
                Files.readString(game.resolve("config/voxyseedgen.json"))).getAsJsonObject();
        assertTrue(saved.get("debug").getAsBoolean());
        assertEquals(100, saved.get("realChunkRadius").getAsInt());
    }

    @Test
    void theDistancesRowOpensTheDistanceScreenAndDoneComesBack() {
        Option<Boolean> distances = option("Distances...");
        Screen sodium = new SodiumOptionsGUI(null);
        client.m_91152_(sodium);
        ControlElement<Boolean> row = distances.getControl().createElement(new Dim2i(10, 10, 70, 20));

        // Only a left click inside the row opens it.
        assertFalse(row.m_6375_(20, 20, 1));
        assertFalse(row.m_6375_(5, 20, 0));
        assertSame(sodium, client.f_91080_);
        assertTrue(row.m_6375_(20, 20, 0));
        assertTrue(client.f_91080_ instanceof DistanceScreen);

        for (AbstractWidget widget : client.f_91080_.m_6702_()) {
            if (widget.m_6035_().getString().equals("Done")) ((Button) widget).m_5691_();
        }
        assertSame(sodium, client.f_91080_);
        // The row is a button: its binding never stores anything.
        distances.setValue(true);
        distances.applyChanges();
        distances.reset();
        assertFalse(distances.getValue());
    }
}
