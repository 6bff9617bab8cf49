/*
 * Sets up a client with an integrated server and a player, constructs the mod's Forge entry class,
 * then posts a login event twice under two different mod lists and compares the chat lines each
 * login adds. With only Voxy and this mod loaded the login must add nothing. When the list instead
 * has a mod with id voxy_wg, the login must add exactly the three warning lines, in that order.
 */
package mobius.voxyseedgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.platform.Window;
import mobius.voxyseedgen.forge.VoxySeedGenForge;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J24: joining a world with the Voxy Worldgen mod loaded warns in chat; without it, nothing is said. */
class VoxyWorldgenWarningTest {

    /**
     * The version is fixed and the last argument is null, so only the id and the display name
     * differ between the mods built here.
     */
    private static ModContainer mod(final String id, final String name) {
        return new ModContainer(new ModInfo(id, name, "1.0.0", null));
    }

    /**
     * The message count is taken before posting, so only the lines this one login adds are
     * returned, as plain text. Lines left over from an earlier join in the same test are not
     * counted.
     */
    private static List<String> chatAfterJoining(final Minecraft client) {
        final int before = client.f_91065_.m_93076_().messages().size();
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        final List<Component> all = client.f_91065_.m_93076_().messages();
        return all.subList(before, all.size()).stream().map(Component::getString).toList();
    }

    @Test
    void j24JoiningWithVoxyWorldgenLoadedWarnsInChat(@TempDir final Path game) {
        FMLPaths.loadAbsolutePaths(game);
        FMLEnvironment.dist = Dist.CLIENT;
        final Minecraft client = new Minecraft(new Options(70, 12), new Window(1920, 1080, 2.0));
        client.setSingleplayerServer(new IntegratedServer());
        client.f_91074_ = new LocalPlayer(client, null, 0.5, 80, 0.5);
        // Constructed once, after the client, its player and the server exist, so both joins below
        // go through this one instance.
        new VoxySeedGenForge();

        ModList.set(new ModList(List.of(mod("voxy", "Voxy"), mod("voxyseedgen", "Voxy SeedGen"))));
        assertEquals(List.of(), chatAfterJoining(client));

        // The list is swapped between the two joins on the same instance, so the warning depends
        // on the mod list in place at login time, not at construction.
        ModList.set(new ModList(List.of(mod("voxy", "Voxy"), mod("voxy_wg", "Voxy World-Gen"))));
        assertEquals(List.of("Voxy Worldgen detected",
                "It generates real chunks to feed Voxy, which is slow and will lag the game.",
                "Voxy SeedGen has its own real chunk generation radius. Uninstall Voxy Worldgen."),
                chatAfterJoining(client));
    }
}
