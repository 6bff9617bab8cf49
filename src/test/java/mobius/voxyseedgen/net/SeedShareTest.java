package mobius.voxyseedgen.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import mobius.voxyseedgen.config.VoxySeedGenConfig;
import mobius.voxyseedgen.forge.ForgePlatform;
import mobius.voxyseedgen.net.SeedShare.ClientMods;
import mobius.voxyseedgen.net.SeedShare.Mod;
import mobius.voxyseedgen.net.SeedShare.Refusal;
import mobius.voxyseedgen.platform.Services;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The seed-sharing messages (J10, J11) and the client's answer to a refusal (J11, J13). */
class SeedShareTest {
    @TempDir
    static Path game;

    @Test
    void messagesRoundTripThroughTheirBytes() {
        var mods = new ClientMods(List.of(new Mod("terralith", "2.5.4"), new Mod("tectonic", "2.4")),
                "sha256:abc", List.of("file/mountains.zip"));
        assertEquals(mods, SeedShare.readClientMods(SeedShare.write(mods)));

        var world = new SeedShare.World(Level.f_46429_, -4172144997902289642L, new ResourceLocation("nether"));
        assertEquals(world, SeedShare.readWorld(SeedShare.write(world)));

        // A missing version and a missing note travel as empty strings.
        var refusal = new Refusal(List.of(new Mod("terralith", null)), List.of("tectonic"), List.of(), null);
        assertEquals(new Refusal(List.of(new Mod("terralith", "")), List.of("tectonic"), List.of(), ""),
                SeedShare.readRefusal(SeedShare.write(refusal)));
    }

    @Test
    void otherFormatsAndImpossibleCountsAreRefused() {
        byte[] bytes = SeedShare.write(new Refusal(List.of(), List.of(), List.of(), "note"));
        assertEquals(SeedShare.FORMAT, bytes[0]);
        bytes[0] = (byte) (SeedShare.FORMAT - 1);
        assertThrows(IllegalStateException.class, () -> SeedShare.readRefusal(bytes));

        // Format, then a mod count as a VarInt (Integer.MAX_VALUE, then -1), then a few bytes.
        byte[] huge = {(byte) SeedShare.FORMAT, -1, -1, -1, -1, 0x07, 1, 'a', 1, 'b'};
        assertThrows(IllegalStateException.class, () -> SeedShare.readClientMods(huge));
        byte[] negative = {(byte) SeedShare.FORMAT, -1, -1, -1, -1, 0x0F, 1, 'a', 1, 'b'};
        assertThrows(IllegalStateException.class, () -> SeedShare.readRefusal(negative));
    }

    @Test
    void refusalTurnsServerGenerationOffAndSaysWhyUntilForget() throws Exception {
        FMLPaths.loadAbsolutePaths(game);
        Services.install(new ForgePlatform());
        var client = new Minecraft(new Options(70, 12), new Window(854, 480, 2));
        client.f_91074_ = new LocalPlayer(client, null, 0, 64, 0);
        var config = VoxySeedGenConfig.get();
        assertTrue(config.serverGeneration);

        SeedSharing.onRefused(new Refusal(List.of(new Mod("terralith", "2.5.4")), List.of("tectonic"), List.of(), ""));
        assertFalse(config.serverGeneration);
        assertEquals("[YELLOW] Voxy SeedGen is off for this server: its terrain mods do not match the ones here."
                + " Install terralith 2.5.4. Remove tectonic. A data pack that exists in no mod form goes in the"
                + " voxyseedgen-datapacks folder beside your mods folder."
                + " Voxy will generate the terrain as you travel instead.", lastChat(client));

        // A second refusal, about data only, names the pack; the setting to restore stays the first one.
        SeedSharing.onRefused(new Refusal(List.of(), List.of(), List.of("file/mountains.zip"), ""));
        assertEquals("[YELLOW] Voxy SeedGen is off for this server: it runs a data pack that is not installed here."
                + " Put file/mountains.zip in the voxyseedgen-datapacks folder beside your mods folder."
                + " Voxy will generate the terrain as you travel instead.", lastChat(client));
        SeedSharing.onRefused(new Refusal(List.of(), List.of(), List.of(), "its biomes differ"));
        assertEquals("[YELLOW] Voxy SeedGen is off for this server: its biomes differ."
                + " Voxy will generate the terrain as you travel instead.", lastChat(client));

        // Off in memory only: the file keeps the user's setting.
        String saved = Files.readString(FMLPaths.CONFIGDIR.get().resolve("voxyseedgen.json"));
        assertTrue(saved.contains("\"serverGeneration\": true"), saved);

        SeedSharing.forget();
        assertTrue(config.serverGeneration);
    }

    private static String lastChat(Minecraft client) {
        List<Component> chat = client.f_91065_.m_93076_().messages();
        return chat.get(chat.size() - 1).toString();
    }
}
