// Stand-in for Forge's NetworkRegistry: makes mod channels and the usual version checks.
package net.minecraftforge.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    /** The version a remote side "has" for a channel it lacks. */
    public static final String ABSENT = "ABSENT";

    private static final List<SimpleChannel> CHANNELS = new CopyOnWriteArrayList<>();

    private NetworkRegistry() {
    }

    /** Every channel made so far (what a side with the mods offers). */
    public static List<SimpleChannel> channels() {
        return List.copyOf(CHANNELS);
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name, version.get(), clientAcceptedVersions, serverAcceptedVersions);
        // A second channel with the same name is simply added, where Forge's NetworkRegistry
        // refuses a name already registered.
        CHANNELS.add(channel);
        return channel;
    }

    /** Accepts a remote side without the channel, or with exactly this version. */
    public static Predicate<String> acceptMissingOr(String version) {
        return remote -> ABSENT.equals(remote) || version.equals(remote);
    }
}
