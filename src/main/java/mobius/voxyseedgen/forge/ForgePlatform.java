/*
 * Answers the shared Platform questions from Forge's loader state: folders come from FMLPaths, the
 * physical side from FMLEnvironment, and mods and versions from ModList. The dynamic registry list
 * comes from Forge's data pack hooks. The three send methods turn a SeedShare value into bytes
 * with SeedShare.write and hand them to SeedGenChannel. Lookups that can fail at run time (a mod's
 * jar, the data pack registries, the client connection) catch RuntimeException and LinkageError
 * and answer with an empty list, a fallback or false instead. Client classes are reached only
 * through a nested class, and only after a client side check.
 */
package mobius.voxyseedgen.forge;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import mobius.voxyseedgen.net.SeedShare;
import mobius.voxyseedgen.platform.Platform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.registries.DataPackRegistriesHooks;

/** {@link Platform} backed by Forge. */
public final class ForgePlatform implements Platform {

    @Override
    public String name() {
        return "Forge";
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public boolean dedicatedServer() {
        // True only on a dedicated server, so a client running its own integrated server answers
        // false.
        return FMLEnvironment.dist == Dist.DEDICATED_SERVER;
    }

    @Override
    public List<Mod> mods() {
        // A fresh list on each call, with one entry per loaded mod in ModList order; minecraft and
        // forge are still listed, just with no roots.
        List<Mod> mods = new ArrayList<>();
        for (IModInfo mod : ModList.get().getMods()) {
            String id = mod.getModId();
            List<Path> roots = List.of();
            // The game and the loader themselves get no roots; only other mods are read.
            if (!"minecraft".equals(id) && !"forge".equals(id)) {
                roots = rootsOf(mod);
            }
            mods.add(new Mod(id, mod.getDisplayName(), roots));
        }
        return mods;
    }

    /** The root of this mod's jar, or none when it cannot be read. */
    private static List<Path> rootsOf(IModInfo mod) {
        try {
            IModFileInfo info = mod.getOwningFile();
            // A mod with no owning file, or a file that is absent, yields no roots rather than a
            // null path.
            if (info == null || info.getFile() == null) return List.of();
            Path root = info.getFile().getSecureJar().getRootPath();
            return root == null ? List.of() : List.of(root);
        } catch (RuntimeException | LinkageError unreadable) {
            return List.of();
        }
    }

    @Override
    public String modVersion(String id) {
        // Null, not an exception, when no loaded mod has this id.
        return ModList.get().getModContainerById(id)
                .map(mod -> mod.getModInfo().getVersion().toString())
                .orElse(null);
    }

    @Override
    public List<RegistryDataLoader.RegistryData<?>> dynamicRegistries() {
        try {
            // List.copyOf returns an unmodifiable copy and throws NullPointerException on a null
            // list or element, which the catch turns into the fallback.
            return List.copyOf(DataPackRegistriesHooks.getDataPackRegistries());
        } catch (RuntimeException | LinkageError notThere) {
            // Used whenever the Forge hook is absent or fails.
            return RegistryDataLoader.f_243803_;
        }
    }

    @Override
    public boolean serverHasSeedGen() {
        // A dedicated server has no client connection, so this returns before ClientSide is ever
        // loaded.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return false;
        }
        return ClientSide.serverDeclaredOurChannel();
    }

    /**
     * Client-only lookups, kept in a nested class so client classes are only resolved when it is
     * called on a client.
     */
    private static final class ClientSide {

        static boolean serverDeclaredOurChannel() {
            try {
                // A missing listener and any failure during the lookup both count as not
                // connected.
                ClientPacketListener listener = Minecraft.m_91087_().m_91403_();
                return listener != null && SeedGenChannel.serverHasSeedGen(listener.m_104910_());
            } catch (RuntimeException | LinkageError notConnected) {
                return false;
            }
        }
    }

    @Override
    public void sendClientMods(SeedShare.ClientMods mine) {
        SeedGenChannel.sendToServer(new SeedGenChannel.ClientMods(SeedShare.write(mine)));
    }

    @Override
    public void sendWorld(ServerPlayer player, SeedShare.World world) {
        // The PLAYER target delivers the message to this one player only.
        SeedGenChannel.send(player, new SeedGenChannel.World(SeedShare.write(world)));
    }

    @Override
    public void sendRefusal(ServerPlayer player, SeedShare.Refusal refusal) {
        SeedGenChannel.send(player, new SeedGenChannel.Refusal(SeedShare.write(refusal)));
    }
}
