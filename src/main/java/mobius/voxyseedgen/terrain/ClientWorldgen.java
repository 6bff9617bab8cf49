package mobius.voxyseedgen.terrain;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.platform.Platform;
import mobius.voxyseedgen.platform.Services;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.tags.TagManager;
import net.minecraft.world.level.dimension.LevelStem;

/**
 * This game's worldgen data, read from the vanilla server packs, every mod's own data and the loose data
 * packs in the game directory's {@code voxyseedgen-datapacks} folder, with the tags bound over it.
 *
 * <p>Loaded once, on first use. When the read with the mods' data fails, it is read again without it.
 */
public final class ClientWorldgen {
    /**
     * The folder is resolved under the platform's game directory and created on first load, so
     * there is always a place to drop packs.
     */
    private static final String PACK_FOLDER = "voxyseedgen-datapacks";

    /**
     * Set only by a load whose dimension read succeeds, and null until then.
     */
    private static volatile Registry<LevelStem> stems;

    private static volatile RegistryAccess.Frozen loaded;
    /**
     * Set once the first load has finished, so a load that comes back null is not retried on every call.
     */
    private static volatile boolean tried;
    private static volatile boolean fellBack;
    /** The data packs that were read, by name, from the game directory. */
    private static volatile List<String> packNames = List.of();

    private ClientWorldgen() {
    }

    /**
     * This game's worldgen data, read on the first asking and cached after. {@code null} when it could
     * not be read even without the mods' data.
     */
    public static RegistryAccess.Frozen get() {
        // The fast path is one volatile read; the lock is taken only until the first load has
        // finished.
        RegistryAccess.Frozen known = loaded;
        if (known == null && !tried) {
            synchronized (ClientWorldgen.class) {
                // Another thread may have finished the load while this one waited for the lock.
                if (loaded != null || tried) {
                    return loaded;
                }
                loaded = load();
                tried = true;
                return loaded;
            }
        }
        return known;
    }

    /**
     * Whether the data in {@link #get()} had to be read with the mods' own data dropped, after the full
     * read failed.
     */
    public static boolean fellBack() {
        return fellBack;
    }

    /** The data packs that were read, by name, from the game directory. */
    public static List<String> packNames() {
        get();
        return packNames;
    }

    /**
     * This game's dimension definitions, or {@code null} when they could not be read. Loads the data on
     * first asking.
     */
    public static Registry<LevelStem> dimensions() {
        get();
        return stems;
    }

    private static RegistryAccess.Frozen load() {
        // The full read always goes first; fellBack is raised only when it fails, before the
        // vanilla-only read.
        RegistryAccess.Frozen withMods = attempt(true);
        if (withMods != null) {
            return withMods;
        }
        fellBack = true;
        VoxySeedGen.LOGGER.warn("Voxy SeedGen is falling back to vanilla's worldgen definitions. "
                + "Terrain will be right for a vanilla world and wrong for a modded one.");
        // This may still be null, and get() then keeps that for good, since it sets tried after this.
        return attempt(false);
    }

    /** One attempt at reading this game's data, mods' data included or not. {@code null} on failure. */
    private static RegistryAccess.Frozen attempt(boolean withMods) {
        long started = System.nanoTime();
        try {
            PackRepository packs = new PackRepository(new ServerPacksSource());
            packs.m_10506_();
            packs.m_10509_(packs.m_10514_());

            // A mutable copy, because mod and loose packs are appended after the game's own:
            // vanilla, then mods, then loose packs is the order they are stacked in.
            List<PackResources> opened = new ArrayList<>(packs.m_10525_());
            int modPacks = withMods ? addModData(opened) : 0;
            List<String> names = new ArrayList<>();
            // The names are gathered per attempt and published only when that attempt succeeds.
            int dataPacks = addLooseData(opened, names);
            // The packs close when this block ends, so everything that reads them, tags and
            // dimensions included, has to run inside it.
            try (CloseableResourceManager resources =
                         new MultiPackResourceManager(PackType.SERVER_DATA, opened)) {
                RegistryAccess.Frozen builtIn = RegistryAccess.m_206165_(BuiltInRegistries.f_257047_);
                RegistryAccess.Frozen worldgen = RegistryDataLoader.m_247207_(
                        resources, builtIn, dynamicRegistries(withMods));

                //Bind the tags while the pack resources are still open.
                worldgen.m_206193_().forEach(registry -> bindTags(registry, resources));

                //The dimensions are read separately, against the built-in and worldgen registries together.
                //A failure here leaves the worldgen data usable.
                int defined = 0;
                // On failure, stems keeps whatever it already held and the log reports zero
                // dimensions.
                try {
                    List<Registry<?>> known = new ArrayList<>();
                    builtIn.m_206193_().forEach(registry -> known.add(registry.f_206234_()));
                    worldgen.m_206193_().forEach(registry -> known.add(registry.f_206234_()));
                    RegistryAccess.Frozen dimensions = RegistryDataLoader.m_247207_(resources,
                            new RegistryAccess.ImmutableRegistryAccess(known).m_203557_(),
                            RegistryDataLoader.f_244547_);
                    stems = dimensions.m_175515_(Registries.f_256862_);
                    defined = stems.m_13562_();
                } catch (Exception | LinkageError unreadable) {
                    VoxySeedGen.LOGGER.warn("Voxy SeedGen could not read this game's dimension definitions, "
                            + "so biomes are placed the way the world type places them: {}",
                            unreadable.toString());
                }

                // Written only here, after the data has loaded, so a failed attempt never leaves
                // its names behind.
                packNames = List.copyOf(names);
                VoxySeedGen.LOGGER.info("Voxy SeedGen read this game's worldgen data in {} ms: {} biomes, "
                        + "{} world types, {} dimension(s) defined, tags bound, {} mod pack(s), {} data pack(s)",
                        (System.nanoTime() - started) / 1_000_000L,
                        worldgen.m_175515_(Registries.f_256952_).m_13562_(),
                        worldgen.m_175515_(Registries.f_256932_).m_13562_(),
                        defined, modPacks, dataPacks);
                return worldgen;
            }
        } catch (Exception | LinkageError cannot) {
            // The throwable is passed twice: its text fills the placeholder, and as the extra last
            // argument it is logged with its stack trace.
            VoxySeedGen.LOGGER.warn("Voxy SeedGen could not read this game's worldgen data {} the mods' own: {}",
                    withMods ? "including" : "even without", cannot.toString(), cannot);
            return null;
        }
    }

    /** The registries to load: vanilla's worldgen registries, or the platform's list when mods are included. */
    private static List<RegistryDataLoader.RegistryData<?>> dynamicRegistries(boolean withMods) {
        if (!withMods) {
            return RegistryDataLoader.f_243803_;
        }
        // The platform decides which registries a read that includes the mods covers.
        return Services.platform().dynamicRegistries();
    }

    /** Add every mod root that has a {@code data} folder as a pack. */
    private static int addModData(List<PackResources> opened) {
        int added = 0;
        for (Platform.Mod mod : Services.platform().mods()) {
            for (Path root : mod.roots()) {
                try {
                    // Roots without a data folder are skipped and not counted. A mod with several
                    // roots that hold data adds one pack per root, all named after the mod id.
                    if (!Files.exists(root.resolve("data"))) {
                        continue;
                    }
                    opened.add(new PathPackResources("voxyseedgen/" + mod.id(), root, false));
                    added++;
                } catch (RuntimeException | LinkageError ignored) {
                    //one mod whose root will not open is not reason to place every biome as vanilla
                }
            }
        }
        return added;
    }

    /** Add every data pack in the pack folder, creating the folder if needed, and record each one's name. */
    private static int addLooseData(List<PackResources> opened, List<String> names) {
        Path folder = Services.platform().gameDir().resolve(PACK_FOLDER);
        int added = 0;
        try {
            // Creating a folder that already exists is not an error, so this runs on every load.
            Files.createDirectories(folder);
            try (Stream<Path> entries = Files.list(folder)) {
                // The listing is collected first so the stream closes once. Packs are stacked in
                // listing order, which Files.list does not define.
                for (Path entry : entries.toList()) {
                    PackResources pack = openPack(entry);
                    if (pack != null) {
                        opened.add(pack);
                        names.add(String.valueOf(entry.getFileName()));
                        added++;
                    }
                }
            }
        } catch (IOException unreadable) {
            // Packs added before the failure stay in the list and in the count.
            VoxySeedGen.LOGGER.warn("Voxy SeedGen could not read {}: {}", folder, unreadable.toString());
        }
        return added;
    }

    /** Open one pack if the game would read it as one: {@code data/} at its root, possibly nested one deep. */
    private static PackResources openPack(Path entry) {
        try {
            String name = String.valueOf(entry.getFileName());
            if (Files.isDirectory(entry)) {
                Path root = dataRoot(entry);
                if (root == null) {
                    VoxySeedGen.LOGGER.warn("Voxy SeedGen: {} has no data folder in it, so it is not a data pack", name);
                    return null;
                }
                return new PathPackResources(name, root, false);
            }
            // Any other loose file is skipped without a warning.
            if (!name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                return null;
            }
            // Left open, because the pack reads its files through this file system after this
            // method returns.
            FileSystem zip = FileSystems.newFileSystem(entry);
            Path root = dataRoot(zip.getPath("/"));
            if (root == null) {
                VoxySeedGen.LOGGER.warn("Voxy SeedGen: {} has no data folder in it, so it is not a data pack", name);
                zip.close();
                return null;
            }
            return new PathPackResources(name, root, false);
        } catch (Exception | LinkageError unreadable) {
            VoxySeedGen.LOGGER.warn("Voxy SeedGen could not open the data pack {}: {}", entry, unreadable.toString());
            return null;
        }
    }

    /**
     * The directory inside {@code root} that the data reader descends into: {@code root} itself when its
     * {@code data/} folder is at the top, else the first folder under it that holds one, so a pack zipped
     * with everything in one wrapper folder still reads. Null when there is no data folder at all.
     */
    private static Path dataRoot(Path root) {
        try {
            if (Files.exists(root.resolve("data"))) {
                return root;
            }
            // Only one level down is searched, and the first child holding data, in listing order,
            // wins.
            try (Stream<Path> inside = Files.list(root)) {
                for (Path child : inside.toList()) {
                    if (Files.isDirectory(child) && Files.exists(child.resolve("data"))) {
                        return child;
                    }
                }
            }
        } catch (IOException unreadable) {
            //not a tree we can read; the same as not being one
        }
        return null;
    }

    /**
     * A short name for the pack: the path's file name, or, for a file system root, the last part of the
     * file system's {@code toString}.
     */
    static String nameOf(Path root) {
        // A file system root, such as a zip's "/", has no file name.
        Path name = root.getFileName();
        if (name != null) {
            return name.toString();
        }
        String whole = root.getFileSystem().toString();
        // Either separator counts. For "/packs/terrain.zip" this gives "terrain.zip"; with no
        // separator, or one at the very end, the whole string comes back.
        int slash = Math.max(whole.lastIndexOf('/'), whole.lastIndexOf(File.separatorChar));
        return slash >= 0 && slash < whole.length() - 1 ? whole.substring(slash + 1) : whole;
    }

    /**
     * Bind this registry's tags through the game's tag loader, resolving each tag entry against the
     * registry itself. Runs while the pack resources are still open.
     */
    @SuppressWarnings("unchecked")
    private static <T> void bindTags(RegistryAccess.RegistryEntry<T> entry, ResourceManager resources) {
        Registry<T> registry = entry.f_206234_();
        ResourceKey<? extends Registry<T>> key = registry.m_123023_();
        // Each tag entry's id is looked up in this same registry, under its key.
        TagLoader<Holder<T>> loader = new TagLoader<>(
                id -> registry.m_203636_(ResourceKey.m_135785_(key, id)), TagManager.m_203918_(key));
        Map<TagKey<T>, List<Holder<T>>> bound = new HashMap<>();
        loader.m_203900_(resources)
                .forEach((id, holders) -> bound.put(TagKey.m_203882_(key, id), List.copyOf(holders)));
        registry.m_203652_(bound);
    }
}
