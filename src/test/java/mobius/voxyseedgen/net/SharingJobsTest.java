/*
 * Covers seed sharing end to end in two ways. Two external host runs, against servers whose files
 * do and do not share the seed, run at the same time in @BeforeAll and leave chat and log text for
 * the tests to search. This JVM then sets itself up as a client game and loads the mod. Each test
 * joins a remote server through join(), which pairs a client and a server connection and declares
 * the mod's channels on the server end only when asked. @AfterEach logs out so the next join
 * starts clean; the client, both runs and the config persist across tests.
 */
package mobius.voxyseedgen.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;
import mobius.voxyseedgen.HostRun;
import mobius.voxyseedgen.config.VoxySeedGenConfig;
import mobius.voxyseedgen.forge.VoxySeedGenForge;
import mobius.voxyseedgen.terrain.ClientWorldgen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Seed sharing as the player meets it (J8-J11): two runs of the example host against a remote server, one that
 * shares its seed and one that does not, and in this JVM the cases the host cannot stage (a server without the
 * mod, a refusal), over the same paired stand-in connection the host uses.
 */
class SharingJobsTest {
    /**
     * Holds one game folder per host run plus the folder this JVM uses.
     */
    @TempDir
    static Path dir;
    static HostRun sharing;
    static HostRun notSharing;
    static Minecraft client;

    @BeforeAll
    static void setUp() throws Exception {
        // game() writes both config files, and the boolean becomes the server file's
        // shareSeedWithClients.
        Path on = game("sharing", true);
        Path off = game("not-sharing", false);
        // The sharing run goes to another thread while the not-sharing run blocks this one, so the
        // two overlap; join() then waits for the first and rethrows any failure, wrapped.
        var sharingRun = CompletableFuture.supplyAsync(() -> host(on,
                "wait 1\n/voxyseedgen fill 8 2\nwait 4\n/voxyseedgen stored\n"));
        // The first fill is refused because no seed is known. After serverseed 1234 the second
        // fill runs, and stored reports the section counts the tests parse.
        notSharing = host(off, "wait 1\n/voxyseedgen fill 8 2\n/voxyseedgen serverseed 1234\n"
                + "/voxyseedgen fill 8 2\nwait 4\n/voxyseedgen stored\n");
        sharing = sharingRun.join();

        // This JVM: a client game loading the mod as Forge does; its config folder also holds the server's file.
        Path game = game("here", true);
        // Moving the server file into the client's config folder lets this JVM read
        // shareSeedWithClients true from there.
        Files.move(game.resolve("server/config/voxyseedgen-server.json"), game.resolve("config/voxyseedgen-server.json"));
        FMLPaths.loadAbsolutePaths(game);
        // dist and ModList are set before VoxySeedGenForge is constructed, so the mod starts as a
        // client with these three mods listed.
        FMLEnvironment.dist = Dist.CLIENT;
        ModList.set(new ModList(List.of(mod("minecraft", "1.20.1"), mod("forge", "47.3.0"), mod("voxyseedgen", "1.0.0"))));
        client = new Minecraft(new Options(70, 12), new Window(1920, 1080, 2.0));
        new VoxySeedGenForge();
    }

    @Test
    void seedTypedInForAServerThatDidNotShareIsTakenAndFilledFrom() {
        // J8
        assertTrue(notSharing.chat().contains("> /voxyseedgen serverseed 1234\nSeed 1234 taken. Voxy SeedGen is drawing "
                + "this server's distant terrain from it."), notSharing.chat());
        // Searched only after the seed message, because the earlier fill was refused and its text
        // must not count.
        assertTrue(afterSeed(notSharing.chat()).contains("Filling 8 chunks around you with 2 threads."), notSharing.chat());
        // A count above zero shows the fill wrote level-0 sections to storage, not only that it
        // announced itself.
        assertTrue(levelZeroSections(notSharing) > 0, notSharing.chat());
    }

    @Test
    void joiningAServerWithSeedGenTellsItTheTerrainMods() {
        // J9, the server has the mod: the client's mods go to it, and no offer to type a seed is shown.
        assertTrue(sharing.log().contains("Voxy SeedGen told the server its terrain mods here: none, vanilla, data packs none"),
                sharing.log());
        // The not-sharing server also has the mod, so its chat must lack the offer too; the offer
        // follows the channel, not the sharing setting.
        assertFalse(notSharing.chat().contains("does not have SeedGen"), notSharing.chat());
    }

    @Test
    void joiningAServerWithoutSeedGenOffersTheSeedCommand() {
        // J9, no mod channel on the server's end.
        join(false);
        Component said = lastChat();
        // Compared through toString, which includes the colour prefix, so the message's colour is
        // checked as well.
        assertEquals("[YELLOW] This server does not have SeedGen, so Voxy will generate its terrain as you travel. "
                + "Voxy SeedGen can draw it here instead if you know the world's seed: /voxyseedgen serverseed <seed>. "
                + "Vanilla terrain only for now.", said.toString());
    }

    @Test
    void serverSharesOnlyWhenItsFileSaysSo() {
        // J10, sharing on: every dimension is offered and the fill runs from the shared seed.
        assertTrue(sharing.log().contains("Voxy SeedGen shared this world's seed and type for 3 dimension(s) with Player"),
                sharing.log());
        assertTrue(sharing.chat().contains("> /voxyseedgen fill 8 2\nFilling 8 chunks around you with 2 threads."),
                sharing.chat());
        // Seed 1234 reaches this run only from the server; its script never types serverseed.
        assertTrue(sharing.log().contains("fill started in minecraft:overworld of seed 1234"), sharing.log());
        assertTrue(levelZeroSections(sharing) > 0, sharing.chat());

        // Sharing off: no answer of any kind, so the fill is refused until a seed is typed in.
        assertFalse(notSharing.log().contains("shared this world's seed"), notSharing.log());
        assertFalse(notSharing.log().contains("has this server's"), notSharing.log());
        assertTrue(notSharing.chat().contains("> /voxyseedgen fill 8 2\nThis world is not one this game hosts, and it "
                + "has not shared its seed. If you know it: /voxyseedgen serverseed <seed>\n"), notSharing.chat());
    }

    @Test
    void clientTakesTheSharedWorldOrTheRefusal() {
        // J11, the world: recorded per dimension.
        assertTrue(sharing.log().contains("Voxy SeedGen has this server's minecraft:overworld: seed 1234, "
                + "world type minecraft:overworld"), sharing.log());

        // J11, a refusal: the server decides on a client listing a terrain mod it does not load, and the answer
        // travels back over the connection.
        ServerPlayer player = join(true);
        VoxySeedGenConfig config = VoxySeedGenConfig.get();
        // Called directly, as the server would on receiving the message. The fingerprint is the
        // client's own, so the only difference is terralith, which this server does not load.
        SeedSharing.onClientMods(player, player.m_20194_(), new SeedShare.ClientMods(
                List.of(new SeedShare.Mod("terralith", "2.5.4")), SeedSharing.fingerprintOf(ClientWorldgen.get()), List.of()));
        assertEquals("[YELLOW] Voxy SeedGen is off for this server: its terrain mods do not match the ones here. "
                + "Remove terralith 2.5.4. Voxy will generate the terrain as you travel instead.", lastChat().toString());
        // The refusal switches serverGeneration off in the shared config.
        assertFalse(config.serverGeneration);
        // Leaving puts the setting back.
        leave();
        assertTrue(config.serverGeneration);
    }

    // J12 (SeedSharing.forgetPlayer on logout) is not tested: it only removes the player from ACCEPTED, which
    // nothing reads, so nothing a user or caller sees changes.

    @AfterEach
    void leave() {
        // Keyed on the player, so a test that never joined, or already left, posts no logout
        // event.
        if (client.f_91074_ != null) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            // Clearing level and player leaves the client outside any world for the next join.
            client.f_91073_ = null;
            client.f_91074_ = null;
        }
    }

    /** Joins a remote server over a fresh paired connection, as the host does; returns the server's player. */
    private static ServerPlayer join(boolean serverHasMod) {
        // The server's worldgen is the client's own, so the join itself is accepted.
        MinecraftServer server = new MinecraftServer();
        server.setRegistryAccess(ClientWorldgen.get());
        ServerPlayer player = new ServerPlayer(server, null, UUID.randomUUID(), "Player");
        Connection clientEnd = new Connection(true);
        Connection serverEnd = new Connection(false);
        Connection.pair(clientEnd, serverEnd);
        // The client end always declares the channels; only the server end varies, and that is
        // what tells the client whether the server has the mod.
        clientEnd.declareModChannels();
        if (serverHasMod) serverEnd.declareModChannels();
        serverEnd.setPlayer(player);
        player.connection = serverEnd;
        client.setConnection(new ClientPacketListener(clientEnd));
        // Level and player are set before LoggingIn is posted, so the login handlers see a client
        // in the overworld at y 80.
        client.f_91073_ = new ClientLevel(Level.f_46428_, new DimensionType(-64, 384), null);
        client.f_91074_ = new LocalPlayer(client, client.f_91073_, 0.5, 80, 0.5);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        return player;
    }

    private static Component lastChat() {
        // Throws on an empty chat, so each caller posts a message first.
        List<Component> chat = client.f_91065_.m_93076_().messages();
        return chat.get(chat.size() - 1);
    }

    /** A game folder for a remote run; the server's file says whether it shares. Continuous filling is off. */
    private static Path game(String name, boolean share) {
        try {
            Path game = dir.resolve(name);
            Files.createDirectories(game.resolve("config"));
            Files.createDirectories(game.resolve("server/config"));
            Files.writeString(game.resolve("config/voxyseedgen.json"), "{\"continuous\": false}");
            Files.writeString(game.resolve("server/config/voxyseedgen-server.json"),
                    "{\"shareSeedWithClients\": " + share + "}");
            return game;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static HostRun host(Path game, String script) {
        try {
            // --remote makes the world one this game does not host, which is why the not-sharing
            // fill is refused until a seed is typed.
            return HostRun.run(game, script, "--remote");
        } catch (Exception e) {
            // Wrapped because host() runs inside the supplyAsync lambda, which cannot throw
            // checked exceptions.
            throw new RuntimeException(e);
        }
    }

    private static String afterSeed(String chat) {
        // indexOf gives -1 if the seed was never taken, and substring(-1) then throws, so the test
        // fails with an exception rather than an assertion message.
        return chat.substring(chat.indexOf("Seed 1234 taken."));
    }

    /** Level-0 sections in Voxy's storage, from the "stored" reply. */
    private static long levelZeroSections(HostRun run) {
        // A reply containing "Sections in storage by level: 0:42" gives 42; with no match the
        // result is 0, which fails the checks for a count above zero.
        var found = Pattern.compile("Sections in storage by level: 0:(\\d+)").matcher(run.chat());
        return found.find() ? Long.parseLong(found.group(1)) : 0;
    }

    private static ModContainer mod(String id, String version) {
        return new ModContainer(new ModInfo(id, id, version, null));
    }
}
