/*
 * Registers the /voxyseedgen tree on a plain Brigadier dispatcher whose source is a string,
 * collects the replies in a list, and runs command lines on a client with no world. Before each
 * test there is no level, no player, no integrated server and no Voxy instance.
 * fillRefusalsReachTheUserInRed then adds these one at a time, so that each refusal message is
 * reached in turn.
 */
package mobius.voxyseedgen.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import mobius.voxyseedgen.forge.ForgePlatform;
import mobius.voxyseedgen.platform.Services;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /voxyseedgen on a client that has no fill running (J2, J5, J6). */
class SeedGenCommandTest {
    @TempDir
    static Path game;
    static Minecraft client;

    /**
     * Fresh for each test, since JUnit makes a new instance per test method; noWorld registers the
     * tree on this dispatcher.
     */
    final List<Component> replies = new ArrayList<>();
    final CommandDispatcher<String> dispatcher = new CommandDispatcher<>();

    @BeforeAll
    static void clientWithoutWorld() {
        FMLPaths.loadAbsolutePaths(game);
        Services.install(new ForgePlatform());
        // One client serves the whole class; the fields the tests depend on are reset before each
        // test.
        client = new Minecraft(new Options(70, 12), new Window(854, 480, 2));
    }

    @BeforeEach
    void noWorld() {
        client.f_91073_ = null;
        client.f_91074_ = null;
        client.setSingleplayerServer(null);
        VoxyCommon.setInstance(null);
        // The reply callback receives the source and a line; only the line is kept.
        dispatcher.register(SeedGenCommand.tree((String source, Component line) -> replies.add(line)));
    }

    /**
     * A command that reaches the tree must return 1 and send exactly one reply; that reply's text
     * is returned.
     */
    private String run(String line) throws CommandSyntaxException {
        replies.clear();
        assertEquals(1, dispatcher.execute(line, "player"));
        assertEquals(1, replies.size(), line);
        return replies.get(0).getString();
    }

    @Test
    void parserRefusesOutOfBoundsArgumentsAndUnknownWords() throws Exception {
        // Each of these fails while parsing. The radius 0 and 1875000 are outside 1 to 1874999,
        // and 0 and 257 are outside 1 to 256 for the second number. fil is not a known word, x is
        // refused after serverseed, and a bare /voxyseedgen has no command of its own.
        for (String line : List.of("/voxyseedgen fill 0", "/voxyseedgen fill 1875000", "/voxyseedgen fill 8 0",
                "/voxyseedgen fill 8 257", "/voxyseedgen fil", "/voxyseedgen serverseed x", "/voxyseedgen")) {
            assertThrows(CommandSyntaxException.class, () -> dispatcher.execute(line, "player"), line);
        }
        // A line that fails to parse never runs, so no reply was sent.
        assertTrue(replies.isEmpty());
        // The bounds themselves are accepted and reach the fill.
        assertEquals("Join a world first.", run("/voxyseedgen fill 1874999 256"));
        assertEquals("Join a world first.", run("/voxyseedgen fill 1 1"));
    }

    @Test
    void fillRefusalsReachTheUserInRed() throws Exception {
        assertEquals("Join a world first.", run("/voxyseedgen fill"));

        // A level and a player, but no integrated server, make this a world the client does not
        // host.
        var level = new ClientLevel(Level.f_46428_, new DimensionType(-64, 384), null);
        client.f_91073_ = level;
        client.f_91074_ = new LocalPlayer(client, level, 0, 64, 0);
        assertTrue(run("/voxyseedgen fill 64").startsWith(
                "This world is not one this game hosts, and it has not shared its seed."));

        client.setSingleplayerServer(new IntegratedServer());
        assertEquals("Voxy isn't running in this world.", run("/voxyseedgen fill 64"));

        var voxy = new VoxyInstance();
        voxy.setIngestEnabled(false);
        VoxyCommon.setInstance(voxy);
        // Voxy is present but not taking in terrain; the two-number form of fill reaches the same
        // check.
        assertEquals("Voxy isn't taking in terrain right now.", run("/voxyseedgen fill 64 2"));
        // The check uses toString rather than getString, because that is where the text's red
        // colour shows.
        assertTrue(replies.get(0).toString().startsWith("[RED]"), replies.get(0).toString());
    }

    @Test
    void stopAndStatusWithNoFillRunning() throws Exception {
        // With no fill running, both commands give the same answer, and neither needs a world.
        assertEquals("No fill is running.", run("/voxyseedgen status"));
        assertEquals("No fill is running.", run("/voxyseedgen stop"));
    }
}
