package mobius.voxyseedgen.net;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.platform.Services;
import mobius.voxyseedgen.terrain.ClientWorldgen;
import mobius.voxyseedgen.terrain.WorldBasis;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * A server seed given by hand through the command, and the {@link WorldBasis} drawn from it for each
 * dimension. Only taken when this game's worldgen is vanilla, since the seed alone cannot draw modded
 * terrain. Kept in memory only.
 */
public final class ManualSeed {

    /** The command that gives the seed. */
    public static final String COMMAND = "/voxyseedgen serverseed <seed>";

    /** The taken seed, or null until one is given. */
    private static volatile Long seed;

    /** What we built, and what we failed at building, both per dimension. */
    private static final Map<ResourceKey<Level>, WorldBasis> BY_DIMENSION = new ConcurrentHashMap<>();
    /**
     * A dimension listed here failed once under the current seed. It is not tried again until a
     * new seed is given or the seed is forgotten.
     */
    private static final Map<ResourceKey<Level>, Boolean> UNKNOWN = new ConcurrentHashMap<>();

    private ManualSeed() {
    }

    /** Take the seed when this game's worldgen is vanilla. Returns the message to show either way. */
    public static String use(final long given) {
        // This is checked before anything changes, so a refused seed leaves any earlier seed and
        // its bases in place.
        final var notVanilla = whyNotVanilla();
        if (notVanilla != null) {
            return "Voxy SeedGen can only draw a server from its seed alone where this game's worldgen is " +
                    "vanilla, and " + notVanilla + " here. Drawing a modded server's terrain needs its pack list " +
                    "too, which a server without this mod cannot be asked for.";
        }
        seed = given;
        // Bases and failures from an earlier seed no longer apply once the seed changes.
        BY_DIMENSION.clear();
        UNKNOWN.clear();
        VoxySeedGen.LOGGER.info("Voxy SeedGen was given seed {} for this server by hand", given);

        //Say whether the dimension we are standing in can be drawn from the seed.
        final var client = Minecraft.m_91087_();
        // With no world loaded the seed is still kept, and bases are built later when a dimension
        // asks for one.
        if (client == null || client.f_91073_ == null) {
            return "Seed " + given + " taken. It will be used for the world you are in.";
        }
        final var dimension = client.f_91073_.m_46472_();
        // This also builds and caches the current dimension's basis, or marks the dimension
        // unknown.
        if (basisFor(dimension) == null) {
            return "Seed " + given + " taken, but this game has no vanilla world type for "
                    + dimension.m_135782_() + ", so its terrain is left to Voxy.";
        }
        return "Seed " + given + " taken. Voxy SeedGen is drawing this server's distant terrain from it. " +
                "If a dimension does not start filling, run the command again while you are in it. If the " +
                "terrain does not match what you see, the server is not vanilla and the seed cannot be enough " +
                "on its own.";
    }

    /** The basis for a dimension drawn from the given seed, built once and cached. Null when no seed was
     * given or the dimension cannot be drawn from it. */
    public static WorldBasis basisFor(final ResourceKey<Level> dimension) {
        // The volatile field is read once, so the checks and the build below all use the same seed
        // even if forget runs meanwhile.
        final var given = seed;
        if (given == null || UNKNOWN.containsKey(dimension)) {
            return null;
        }
        final var known = BY_DIMENSION.get(dimension);
        if (known != null) {
            return known;
        }
        final var worldType = vanillaTypeFor(dimension);
        if (worldType == null) {
            UNKNOWN.put(dimension, Boolean.TRUE);
            return null;
        }
        try {
            final var built = WorldBasis.fromSeed(dimension, given, worldType);
            if (built == null) {
                UNKNOWN.put(dimension, Boolean.TRUE);
                return null;
            }
            BY_DIMENSION.put(dimension, built);
            VoxySeedGen.LOGGER.info("Voxy SeedGen is drawing {} from the seed given by hand: {}, world type {}, " +
                    "{} biomes", dimension.m_135782_(), given, worldType, built.biomeSource().m_207840_().size());
            return built;
        } catch (RuntimeException | LinkageError unreadable) {
            UNKNOWN.put(dimension, Boolean.TRUE);
            VoxySeedGen.LOGGER.warn("Voxy SeedGen could not draw {} from the seed given by hand: {}",
                    dimension.m_135782_(), unreadable.toString());
            return null;
        }
    }

    /** The vanilla world type for one of the three vanilla dimensions, or null for any other. */
    public static ResourceLocation vanillaTypeFor(final ResourceKey<Level> dimension) {
        if (dimension.equals(Level.f_46428_)) {
            return new ResourceLocation("overworld");
        }
        if (dimension.equals(Level.f_46429_)) {
            return new ResourceLocation("nether");
        }
        if (dimension.equals(Level.f_46430_)) {
            return new ResourceLocation("end");
        }
        return null;
    }

    /** Whether a seed has been given. */
    public static boolean given() {
        return seed != null;
    }

    /**
     * After this, basisFor returns null for every dimension until use takes a new seed.
     */
    public static void forget() {
        seed = null;
        BY_DIMENSION.clear();
        UNKNOWN.clear();
    }

    /** The namespaces of installed mods with entries in this game's worldgen registries, sorted. Empty
     * when the worldgen could not be read. */
    public static List<String> terrainMods() {
        final var own = ClientWorldgen.get();
        if (own == null) {
            return List.of();
        }
        final TreeSet<String> namespaces = new TreeSet<>();
        for (final ResourceKey<? extends Registry<?>> which : List.of(Registries.f_256932_, Registries.f_257040_,
                Registries.f_256865_, Registries.f_256952_, Registries.f_256988_)) {
            own.m_254861_(which).ifPresent(registry -> registry.m_255209_().forEach(key -> {
                final var namespace = key.m_135782_().m_135827_();
                // Vanilla's own namespace is skipped. Namespaces with no installed mod version are
                // not listed here; data packs are checked separately in whyNotVanilla.
                if (!"minecraft".equals(namespace)
                        && Services.platform().modVersion(namespace) != null) {
                    namespaces.add(namespace);
                }
            }));
        }
        // The TreeSet keeps the names sorted and without duplicates, so entries from "b", "a" and
        // "b" become [a, b].
        return List.copyOf(namespaces);
    }

    /** Why this game's worldgen is not vanilla's, or null when it is: which is exactly when the seed is
     * enough to draw a server on its own. */
    private static String whyNotVanilla() {
        // Only the first reason found is reported: unreadable worldgen first, then a fallback,
        // then mods, then data packs.
        if (ClientWorldgen.get() == null) {
            return "this game's worldgen data could not be read at all";
        }
        if (ClientWorldgen.fellBack()) {
            return "the installed mods' own worldgen data would not load";
        }
        final var mods = terrainMods();
        if (!mods.isEmpty()) {
            // One mod reads "a changes", two read "a, b change".
            return String.join(", ", mods) + (mods.size() == 1 ? " changes" : " change") + " this game's worldgen";
        }
        if (!ClientWorldgen.packNames().isEmpty()) {
            return "there are data packs in voxyseedgen-datapacks, which a vanilla server does not run";
        }
        return null;
    }
}
