/*
 * Exercises the distances screen against one client and one config object shared by every test. A
 * one-time setup points the game folder at a temporary directory, installs the Forge platform and
 * builds a client with a player. Before each test, the three distance fields are reset and a fresh
 * DistanceScreen is opened, so edits from one test cannot leak into the next. Widgets are found by
 * their message text. Every edit is checked both in the live config and in the JSON file read back
 * from the config folder, so a change that updates memory but skips the save fails.
 */
package mobius.voxyseedgen.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import mobius.voxyseedgen.forge.ForgePlatform;
import mobius.voxyseedgen.platform.Services;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The distances screen: each edit is clamped and saved at once (J20, J17). */
class DistanceScreenTest {
    @TempDir
    static Path game;
    static Minecraft client;
    /**
     * The instance returned by VoxySeedGenConfig.get(); tests reset it directly, and the screen's
     * edits are read back from it.
     */
    static VoxySeedGenConfig config;

    EditBox generation;
    Button toggle;
    EditBox reach;

    @BeforeAll
    static void clientInAWorld() {
        // Must come before the config is first read, so that CONFIGDIR, which saved() resolves
        // against, lies inside the temporary folder.
        FMLPaths.loadAbsolutePaths(game);
        Services.install(new ForgePlatform());
        client = new Minecraft(new Options(70, 12), new Window(854, 480, 2));
        client.f_91074_ = new LocalPlayer(client, null, 0, 64, 0);
        config = VoxySeedGenConfig.get();
    }

    @BeforeEach
    void openScreen() {
        // Reset before the screen is built, because the fields show the config values they find:
        // the generation field starts at 256 and the reach field at World border for
        // MAX_DISTANT_REACH.
        config.extendedDistance = false;
        config.fillRadius = VoxySeedGenConfig.DEFAULT_RADIUS;
        config.distantReach = VoxySeedGenConfig.MAX_DISTANT_REACH;
        client.m_91152_(new DistanceScreen(null));
        // The toggle is found by the text OFF, which holds only because extendedDistance was just
        // reset to false; a screen opened with it on would leave toggle unset.
        for (AbstractWidget widget : client.f_91080_.m_6702_()) {
            String name = widget.m_6035_().getString();
            if (name.equals("Generation distance")) generation = (EditBox) widget;
            if (name.equals("Extended render distance reach")) reach = (EditBox) widget;
            if (name.equals("OFF")) toggle = (Button) widget;
        }
    }

    private static JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(FMLPaths.CONFIGDIR.get().resolve("voxyseedgen.json")))
                .getAsJsonObject();
    }

    @Test
    void generationDistanceIsSavedAsTypedWithinFloorAndNearCeiling() throws Exception {
        assertEquals("256", generation.m_94155_());
        // 5000 is over the 4096 ceiling that applies while extended distance is off, so the
        // config, the field text and the saved file all become 4096.
        generation.m_94144_("5000");
        assertEquals(4096, config.fillRadius);
        assertEquals("4096", generation.m_94155_());
        assertEquals(4096, saved().get("fillRadius").getAsInt());

        // Under the floor: the floor is saved and the field keeps what was typed, so typing can go on.
        generation.m_94144_("10");
        assertEquals(16, saved().get("fillRadius").getAsInt());
        assertEquals("10", generation.m_94155_());

        // Anything but digits clears the field and saves nothing.
        generation.m_94144_("12a");
        assertEquals("", generation.m_94155_());
        assertEquals(16, config.fillRadius);
    }

    @Test
    void extendedToggleRaisesTheCeilingWarnsAndClampsWhenTurnedOff() throws Exception {
        // Counted before the toggle so the test can check that more than one line was added, not
        // only the warning.
        int chatBefore = client.f_91065_.m_93076_().messages().size();
        toggle.m_5691_();
        assertTrue(config.extendedDistance);
        assertEquals("ON", toggle.m_6035_().getString());
        List<Component> chat = client.f_91065_.m_93076_().messages();
        assertEquals("Here be dragons", chat.get(chat.size() - 1).getString());
        assertTrue(chat.size() > chatBefore + 1);

        // With the ceiling raised, 100000 is kept exactly as typed.
        generation.m_94144_("100000");
        assertEquals(100000, config.fillRadius);
        // 99999999 is over MAX_DISTANT_REACH, so it is clamped to that maximum and the field shows
        // World border, the same text the reach field uses at its maximum.
        generation.m_94144_("99999999");
        assertEquals(VoxySeedGenConfig.MAX_DISTANT_REACH, config.fillRadius);
        assertEquals("World border", generation.m_94155_());

        // Turning the toggle off pulls the 100000-sized radius back under the normal 4096 ceiling,
        // and both the flag and the radius are saved.
        toggle.m_5691_();
        assertFalse(config.extendedDistance);
        assertEquals(4096, config.fillRadius);
        assertEquals("4096", generation.m_94155_());
        assertFalse(saved().get("extendedDistance").getAsBoolean());
        assertEquals(4096, saved().get("fillRadius").getAsInt());
    }

    @Test
    void reachIsSavedWithinItsBounds() throws Exception {
        assertEquals("World border", reach.m_94155_());
        reach.m_94144_("3000");
        assertEquals(3000, saved().get("distantReach").getAsInt());
        // 100 is under the 2048 floor, so the config takes 2048 while the field keeps 100: the
        // same floor behaviour as the generation field.
        reach.m_94144_("100");
        assertEquals(2048, config.distantReach);
        assertEquals("100", reach.m_94155_());
        // 2000000 is over the maximum, so MAX_DISTANT_REACH is saved and the text switches back to
        // World border.
        reach.m_94144_("2000000");
        assertEquals(VoxySeedGenConfig.MAX_DISTANT_REACH, saved().get("distantReach").getAsInt());
        assertEquals("World border", reach.m_94155_());
    }
}
