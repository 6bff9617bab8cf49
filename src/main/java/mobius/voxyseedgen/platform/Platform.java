package mobius.voxyseedgen.platform;

import java.nio.file.Path;
import java.util.List;

import mobius.voxyseedgen.net.SeedShare;

import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.level.ServerPlayer;

/** What differs between the mod loaders, behind one small interface. */
public interface Platform {

    /** The loader in hand. */
    String name();

    Path configDir();

    Path gameDir();

    /**
     * True when running as a dedicated server rather than inside a client.
     */
    boolean dedicatedServer();

    /** Every mod the loader knows, with where its files live. */
    List<Mod> mods();

    /** The version a mod ships. */
    String modVersion(String modId);

    /** The dynamic registries the loader provides. */
    List<RegistryDataLoader.RegistryData<?>> dynamicRegistries();

    /** Whether the server side runs SeedGen too. */
    boolean serverHasSeedGen();

    /**
     * Unlike the two sends below, this one names no player.
     */
    void sendClientMods(SeedShare.ClientMods mods);

    void sendWorld(ServerPlayer player, SeedShare.World world);

    /** Tells the connecting player why they were turned away. */
    void sendRefusal(ServerPlayer player, SeedShare.Refusal refusal);

    /** A mod as a loader reports it: its id, what to call it, and where its files are. */
    record Mod(String id, String name, List<Path> roots) {}
}
