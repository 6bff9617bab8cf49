package mobius.voxyseedgen.net;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.config.ServerShare;
import mobius.voxyseedgen.config.VoxySeedGenConfig;
import mobius.voxyseedgen.platform.Services;
import mobius.voxyseedgen.terrain.ClientWorldgen;
import mobius.voxyseedgen.terrain.WorldBasis;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

/**
 * Seed sharing between server and client, and the state both halves keep.
 */
public final class SeedSharing {

    /**
     * What we draw, per dimension, as the server shared it.
     *
     * A world type this game does not have leaves the dimension out.
     */
    private static final Map<ResourceKey<Level>, WorldBasis> SHARED = new ConcurrentHashMap<>();

    /**
     * The generator setting the client had before a refusal switched
     * generation off, held until {@link #forget} puts it back. Null when
     * nothing was switched off.
     */
    private static volatile Boolean chosen;

    /**
     * Players whose terrain mods and worldgen matched the server's.
     */
    private static final Map<UUID, Boolean> ACCEPTED = new ConcurrentHashMap<>();

    private SeedSharing() { }

    /** Tells the server which terrain mods, worldgen and data packs this game has. */
    public static void tellServerWhatWeHave() {
        if (!VoxySeedGenConfig.get().serverGeneration) return;
        // Nothing to tell a local server.
        if (Minecraft.m_91087_().m_91091_()) return;

        // With no SeedGen on the server there is nothing to send, so the manual-seed hint is
        // offered instead.
        if (!Services.platform().serverHasSeedGen()) {
            offerToDrawItAnyway();
            return;
        }
        // Any failure ends in a warning, and the join carries on without sharing.
        try {
            RegistryAccess here = ClientWorldgen.get();
            List<SeedShare.Mod> mods = terrainModsOf(here);
            String worldgen = fingerprintOf(here);
            List<String> packs = ClientWorldgen.packNames();
            Services.platform().sendClientMods(new SeedShare.ClientMods(mods, worldgen, packs));
            VoxySeedGen.LOGGER.info("Voxy SeedGen told the server its terrain mods here: {}, data packs {} (worldgen {})",
                    mods.isEmpty() ? "none, vanilla" : mods,
                    packs.isEmpty() ? "none" : packs,
                    worldgen);

            // The warning comes after sending, so the server has already received the fingerprint
            // of the vanilla data.
            if (ClientWorldgen.fellBack()) {
                say("SeedGen could not read the worldgen data of the mods installed here, so it is working from vanilla's. "
                        + "Distant terrain will be wrong on a modded server. "
                        + "The log says which mod's data would not read.");
            }
        } catch (RuntimeException | LinkageError e) {
            VoxySeedGen.LOGGER.warn("Voxy SeedGen could not tell the server what it has: {}", e.toString());
        }
    }

    /**
     * True when no mod namespace and no data pack adds to this game's worldgen.
     */
    public static boolean definitionsAreVanilla() {
        // A namespace with no known mod version does not count here, since terrainModsOf leaves it
        // out.
        return terrainModsOf(ClientWorldgen.get()).isEmpty() && ClientWorldgen.packNames().isEmpty();
    }

    /** Points to the manual seed command when the server has no SeedGen. */
    private static void offerToDrawItAnyway() {
        // A seed was already given by hand.
        if (ManualSeed.given()) return;

        // Only vanilla terrain can be drawn from a seed alone.
        if (!definitionsAreVanilla()) {
            VoxySeedGen.LOGGER.info("Voxy SeedGen: this server does not have SeedGen, and this game's worldgen is not vanilla, "
                    + "so its terrain is left to Voxy");
            return;
        }
        say("This server does not have SeedGen, so Voxy will generate its terrain as you travel. "
                + "Voxy SeedGen can draw it here instead if you know the world's seed: "
                + "/voxyseedgen serverseed <seed>. Vanilla terrain only for now.");
    }

    /** What one player answered, decided against what the server has loaded. */
    public static void onClientMods(ServerPlayer player, MinecraftServer server, SeedShare.ClientMods theirs) {
        if (!ServerShare.sharing()) return;
        try {
            // This server's terrain mods, and what the client needs in
            // order to carry the exact same ones.
            List<SeedShare.Mod> ours = terrainModsOf(server.m_206579_());
            Map<String, String> oursById = new LinkedHashMap<>();
            // Keyed by mod id; a repeated id keeps the last version listed.
            for (SeedShare.Mod m : ours) oursById.put(m.id(), m.version());
            Map<String, String> theirsById = new LinkedHashMap<>();
            for (SeedShare.Mod m : theirs.mods()) theirsById.put(m.id(), m.version());

            List<SeedShare.Mod> install = new ArrayList<>();
            for (SeedShare.Mod m : ours) {
                String have = theirsById.get(m.id());
                // Versions must be equal strings. A client with any other version of a server mod
                // is told to install the server's.
                if (have == null || !have.equals(m.version())) install.add(m);
            }
            // A terrain mod the client has that the server does not load has to go.
            List<String> remove = new ArrayList<>();
            for (SeedShare.Mod m : theirs.mods()) {
                // Removal goes by id only. A mod both sides have in different versions shows under
                // install, not here.
                if (!oursById.containsKey(m.id())) remove.add(m.toString());
            }
            if (!install.isEmpty() || !remove.isEmpty()) {
                VoxySeedGen.LOGGER.info("Voxy SeedGen is not sharing this world with {}: they should install {} and remove {}",
                        player.m_7755_().getString(),
                        install,
                        remove);
                // This refusal still lists the missing data packs, and its note is empty.
                Services.platform().sendRefusal(player, new SeedShare.Refusal(install, remove, missingPacks(server, theirs.packs()), ""));
                // No acceptance recorded.
                return;
            }
            // The same mods are not the same worldgen: a data-pack override
            // shows only in the fingerprint.
            String fingerprint = fingerprintOf(server.m_206579_());
            if (!fingerprint.equals(theirs.worldgen())) {
                // Differences that name a data pack can be fixed by having the file.
                List<String> missing = missingPacks(server, theirs.packs());
                List<String> extra = extraPacks(server, theirs.packs());
                VoxySeedGen.LOGGER.info("Voxy SeedGen is not sharing this world with {}: the same mods, but different "
                                + "worldgen data -- {}. Data packs missing there: {}, extra there: {}. Here {}, there {}",
                        player.m_7755_().getString(),
                        whereTheyDiffer(fingerprint, theirs.worldgen()),
                        missing.isEmpty() ? "none" : missing,
                        extra.isEmpty() ? "none" : extra,
                        fingerprint, theirs.worldgen());
                // Here the client's extra packs travel as the remove list and install stays empty.
                // The note is filled only when no pack explains the difference.
                Services.platform().sendRefusal(player, new SeedShare.Refusal(List.of(), extra, missing,
                        missing.isEmpty() && extra.isEmpty()
                                ? reasonFor(whereTheyDiffer(fingerprint, theirs.worldgen()))
                                : ""));
                return;
            }
            // Accepted until the player is forgotten.
            ACCEPTED.put(player.m_20148_(), Boolean.TRUE);

            // The player stays accepted even when no dimension is offered below.
            int offered = 0;
            for (ServerLevel level : server.m_129785_()) {
                if (offerLevel(player, level)) offered++;
            }
            VoxySeedGen.LOGGER.info("Voxy SeedGen shared this world's seed and type for {} dimension(s) with {}, "
                            + "which will draw its distant terrain itself",
                    offered, player.m_7755_().getString());
        } catch (RuntimeException | LinkageError e) {
            // A failure here must end the handshake, not the join.
            VoxySeedGen.LOGGER.warn("Voxy SeedGen could not answer {}: {}",
                    player.m_7755_().getString(), e.toString(), e);
        }
    }

    /** Offers one dimension and reports whether it applies here. */
    private static boolean offerLevel(ServerPlayer player, ServerLevel level) {
        if (!(level.m_7726_().m_8481_() instanceof NoiseBasedChunkGenerator noise)) {
            // A generator with no noise settings to resolve has nothing to name.
            return false;
        }
        // Only settings with a registry key can be named to the client, so settings without one
        // are not offered.
        ResourceKey<NoiseGeneratorSettings> worldType = noise.m_224341_().m_203543_().orElse(null);
        if (worldType == null) return false;
        // The settings key's location is what the client receives as the world type.
        Services.platform().sendWorld(player, new SeedShare.World(level.m_46472_(), level.m_7328_(), worldType.m_135782_()));
        return true;
    }

    /** A mod's version, or null when it is not known. */
    private static String modVersion(String namespace) {
        return Services.platform().modVersion(namespace);
    }

    /** Forgets a player's acceptance. */
    public static void forgetPlayer(UUID player) {
        // Presence is what counts, since only TRUE is ever stored.
        ACCEPTED.remove(player);
    }

    /**
     * The mods, by namespace, that add entries to the worldgen registries,
     * each with its version. {@code minecraft} is excluded, and so is any
     * namespace with no known mod version.
     */
    private static List<SeedShare.Mod> terrainModsOf(RegistryAccess registries) {
        // A null registry set gives no mods, which definitionsAreVanilla reads as vanilla.
        if (registries == null) return List.of();
        TreeSet<String> namespaces = new TreeSet<>(); // deterministic order and a deterministic answer
        for (ResourceKey<? extends Registry<?>> registry : List.of(
                Registries.f_256932_,
                Registries.f_257040_,
                Registries.f_256865_,
                Registries.f_256952_,
                Registries.f_256988_)) {
            // A registry the set does not have adds no namespaces.
            registries.m_6632_(registry).ifPresent(reg -> reg.m_214010_().forEach(key -> {
                String ns = key.m_135782_().m_135827_();
                if (!"minecraft".equals(ns)) namespaces.add(ns);
            }));
        }
        List<SeedShare.Mod> mods = new ArrayList<>();
        for (String namespace : namespaces) {
            String version = modVersion(namespace);
            if (version == null) continue;
            mods.add(new SeedShare.Mod(namespace, version));
        }
        return mods;
    }

    /**
     * The server's {@code file/} data packs whose names the client did not send.
     */
    private static List<String> missingPacks(MinecraftServer server, List<String> theirs) {
        try {
            TreeSet<String> have = new TreeSet<>(); // the client side
            for (String name : theirs) have.add(bareName(name));
            List<String> missing = new ArrayList<>();
            for (Pack pack : server.m_129891_().m_10524_()) {
                String id = pack.m_10446_();
                // Only "file/" packs are checked against the client. No other pack is ever
                // reported missing.
                if (!id.startsWith("file/")) continue;
                String file = id.substring("file/".length());
                // Compared by bare name, so a zipped pack matches its unzipped id.
                if (!have.contains(bareName(file))) missing.add(file);
            }
            return missing;
        } catch (RuntimeException | LinkageError e) {
            // On failure nothing is reported missing, so the refusal reads as if no pack were
            // needed.
            VoxySeedGen.LOGGER.warn("Voxy SeedGen could not list this server's data packs: {}", e.toString());
            return List.of();
        }
    }

    /**
     * The client's data packs that the server has not selected, as the client names them.
     */
    private static List<String> extraPacks(MinecraftServer server, List<String> theirs) {
        try {
            TreeSet<String> ours = new TreeSet<>(); // the server side, as compared
            for (Pack pack : server.m_129891_().m_10524_()) {
                // Every pack id in the server's list counts here, not only "file/" ones, and
                // bareName strips that prefix too.
                ours.add(bareName(pack.m_10446_()));
            }
            List<String> extra = new ArrayList<>();
            for (String name : theirs) {
                if (!ours.contains(bareName(name))) extra.add(name);
            }
            return extra;
        } catch (RuntimeException | LinkageError e) {
            // This failure is not logged, and it yields no extra packs.
            return List.of();
        }
    }

    /** A name reduced to the letters both sides would have used for it. */
    private static String bareName(String name) {
        // This keeps what follows the last '/' or '\\', or the whole name when neither occurs (-1
        // + 1 = 0). The ".zip" test ignores case and cuts four characters, so "file/Terrain.ZIP"
        // and "terrain" both become "terrain".
        String bare = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (bare.toLowerCase(Locale.ROOT).endsWith(".zip")) bare = bare.substring(0, bare.length() - 4);
        return bare.toLowerCase(Locale.ROOT);
    }

    // Fingerprints are cached per registry set, which is held weakly.
    private static final Map<RegistryAccess, String> PRINTS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * A null set gives "none" and a failed computation gives "unknown", and both are cached like
     * any print. Weak keys let an entry drop once its registry set is no longer reachable. Two
     * threads that miss the cache together both compute, and the later put wins.
     */
    public static String fingerprintOf(RegistryAccess registries) {
        if (registries == null) return "none";
        String known = PRINTS.get(registries);
        if (known != null) return known;
        String print = computePrint(registries);
        PRINTS.put(registries, print);
        return print;
    }

    /**
     * What this game generates worlds with, reduced to something two games can
     * be compared by: one part per registry, so two prints also show where
     * they differ.
     */
    private static String computePrint(RegistryAccess registries) {
        long begun = System.nanoTime();
        try {
            // Registry-aware ops, so values that refer to other registry entries can be encoded
            // against this registry set.
            DynamicOps<JsonElement> ops = RegistryOps.m_255058_(JsonOps.INSTANCE, registries);
            StringBuilder print = new StringBuilder();
            // These registries are hashed by their entry names only.
            for (ResourceKey<? extends Registry<?>> registry : List.of(
                    Registries.f_256952_, Registries.f_256988_,
                    Registries.f_256865_, Registries.f_273919_)) {
                // A fresh digest per registry gives each registry its own part, which is what lets
                // whereTheyDiffer name the one that differs.
                MessageDigest names = MessageDigest.getInstance("SHA-256");
                // Sorted before hashing, because registry order is the order
                // the loader filed things in and not a fact about the game.
                TreeSet<String> ids = new TreeSet<>();
                registries.m_6632_(registry).ifPresent(reg ->
                        reg.m_214010_().forEach(key -> ids.add(key.m_135782_().toString())));
                for (String id : ids) names.update(id.getBytes(StandardCharsets.UTF_8));
                part(print, registry.m_135782_().m_135815_(), names, ids.size());
            }
            // These are hashed by their names and their encoded values.
            for (ResourceKey<? extends Registry<?>> registry : List.of(Registries.f_256932_, Registries.f_257040_)) {
                MessageDigest encodings = MessageDigest.getInstance("SHA-256");
                // Each registry is paired with its own codec. The count written is every element,
                // encoded or not, so a part can keep its count while some values went unhashed.
                int elements = registry == Registries.f_256932_
                        ? hashValues(encodings, ops, registries, Registries.f_256932_,
                                NoiseGeneratorSettings.f_64430_)
                        : hashValues(encodings, ops, registries, Registries.f_257040_,
                                DensityFunction.f_208216_);
                part(print, registry.m_135782_().m_135815_(), encodings, elements);
            }
            VoxySeedGen.LOGGER.info("Voxy SeedGen fingerprinted this game's worldgen in {} ms: {}",
                    (System.nanoTime() - begun) / 1_000_000L, print);
            return print.toString();
        } catch (Exception | LinkageError e) {
            VoxySeedGen.LOGGER.warn("Voxy SeedGen could not fingerprint this game's worldgen, so only mod names are compared: {}",
                    e.toString());
            return "unknown";
        }
    }

    /**
     * Appends one part as "<registry path>=<element count>/<eight hex digits>", set off from the
     * previous part by a space. For example, a registry of 42 entries ends in "=42/" followed by
     * the first four digest bytes, such as "1f00a3c2". Four bytes are 32 bits, so two different
     * registries get the same part about once in four billion.
     */
    private static void part(StringBuilder print, String name, MessageDigest digest, int elements) {
        if (!print.isEmpty()) print.append(' ');
        // Only the first four bytes of the hash are kept.
        byte[] full = digest.digest();
        print.append(name).append('=').append(elements).append('/');
        // "%02x" on a byte prints its unsigned value, so -1 prints "ff" and every byte takes
        // exactly two digits.
        for (int i = 0; i < 4; i++) print.append(String.format("%02x", full[i]));
    }

    /**
     * The note shown to a refused client when no mod or data pack explains
     * the difference.
     */
    private static String reasonFor(String differing) {
        // This matches only when the single differing part is worldgen/noise_settings. Any second
        // difference adds a "; " and falls through to the general note.
        if (differing.startsWith("worldgen/noise_settings") && differing.indexOf(';') < 0) {
            return "a mod changes this world's surface rules as the server builds it, "
                    + "which a client cannot reproduce from the worldgen data alone \u2014 the "
                    + "terrain's shape would be right and its ground blocks wrong, so it is "
                    + "not drawn here";
        }
        return "its worldgen data differs from the data here (" + differing
                + "), and not by any mod or data pack this server can name";
    }

    /**
     * Where two prints disagree, part by part: a part only one side has, or
     * a part both have with different values.
     */
    private static String whereTheyDiffer(String ours, String theirs) {
        // Pieces are split at the first '='. A piece with no name before the '=', such as all of
        // "none" or "unknown", is skipped, so comparing such a word with a real print lists every
        // real part as only on one side. Example: here "a=3/00112233 b=2/44556677" and there
        // "a=3/00112233" gives "b only here (2/44556677)".
        Map<String, String> mine = new LinkedHashMap<>();
        for (String piece : ours.split(" ")) {
            int at = piece.indexOf('=');
            if (at > 0) mine.put(piece.substring(0, at), piece.substring(at + 1));
        }
        List<String> differ = new ArrayList<>();
        for (String piece : theirs.split(" ")) {
            int at = piece.indexOf('=');
            if (at <= 0) continue;
            String name = piece.substring(0, at);
            String their = piece.substring(at + 1);
            // Removing each matched name leaves in mine only the parts this side alone has, which
            // the loop after this one reports.
            String our = mine.remove(name);
            if (our == null) differ.add(name + " only there (" + their + ")");
            else if (!our.equals(their)) differ.add(name + " here " + our + ", there " + their);
        }
        for (var left : mine.entrySet()) {
            differ.add(left.getKey() + " only here (" + left.getValue() + ")");
        }
        return differ.isEmpty() ? "nothing nameable" : String.join("; ", differ);
    }

    /**
     * Hashes every element of a registry, by name and encoding, into the
     * digest and reports how many elements there are.
     */
    private static <T> int hashValues(MessageDigest digest, DynamicOps<JsonElement> ops, RegistryAccess registries,
            ResourceKey<? extends Registry<T>> key, Codec<T> codec) {
        HolderLookup.RegistryLookup<T> registry =
                registries.<T>m_254861_(key).orElse(null);
        if (registry == null) return 0; // a registry the game does not have is not one a pack can override
        TreeMap<String, T> byId = new TreeMap<>();
        // Collected into a sorted map so the digest sees elements in id order, whatever order the
        // registry holds them in.
        registry.m_214062_().forEach(holder ->
                byId.put(holder.m_205785_().m_135782_().toString(), holder.m_203334_()));
        int encoded = 0;
        String firstRefusal = null;
        for (var entry : byId.entrySet()) {
            digest.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
            // An element that will not encode adds only its name to the digest.
            DataResult<JsonElement> made = codec.encodeStart(ops, entry.getValue());
            if (made.result().isPresent()) {
                digest.update(made.result().get().toString().getBytes(StandardCharsets.UTF_8));
                encoded++;
            } else if (firstRefusal == null) {
                // Only the first failure's message is kept, for the single warning below.
                firstRefusal = made.error().map(DataResult.PartialResult::message)
                        .orElse("no reason given");
            }
        }
        if (encoded < byId.size()) {
            VoxySeedGen.LOGGER.warn("Voxy SeedGen could only read {} of {} {} into its worldgen fingerprint; "
                            + "a data pack that overrides the rest would go unnoticed. First: {}",
                    encoded, byId.size(), key.m_135782_().m_135815_(), firstRefusal);
        }
        // The total is returned, not the encoded count.
        return byId.size();
    }

    /** Records the world the server shared for one dimension. */
    public static void onWorld(SeedShare.World world) {
        if (!VoxySeedGenConfig.get().serverGeneration) return;
        try {
            WorldBasis basis = WorldBasis.fromSeed(world.dimension(), world.seed(), world.worldType());
            // A null basis never reaches SHARED, so any earlier entry for this dimension stays as
            // it was.
            if (basis == null) {
                VoxySeedGen.LOGGER.warn("Voxy SeedGen cannot draw the server's {}: this game has no world type called {}",
                        world.dimension().m_135782_(),
                        world.worldType());
                return;
            }
            // This replaces any earlier share for the dimension.
            SHARED.put(world.dimension(), basis);
            VoxySeedGen.LOGGER.info("Voxy SeedGen has this server's {}: seed {}, world type {}, {} biomes \u2014 "
                            + "drawing its distant terrain here",
                    world.dimension().m_135782_(),
                    world.seed(),
                    world.worldType(),
                    basis.biomeSource().m_207840_().size());
        } catch (RuntimeException | LinkageError unreadable) {
            VoxySeedGen.LOGGER.warn("Voxy SeedGen could not take the server's {}, leaving it to Distant Horizons: {}",
                    world.dimension().m_135782_(), unreadable.toString(), unreadable);
        }
    }

    /** The server refused to share: switches generation off and says why. */
    public static void onRefused(SeedShare.Refusal refusal) {
        // Remember the setting so forget() can put it back.
        if (chosen == null) chosen = VoxySeedGenConfig.get().serverGeneration;
        // The check above records only on the first refusal, so a later refusal cannot store this
        // false as the setting to restore.
        VoxySeedGenConfig.get().serverGeneration = false;

        StringBuilder said = new StringBuilder(
                "Voxy SeedGen is off for this server: its terrain mods do not match the ones here.");
        if (!refusal.install().isEmpty()) {
            said.append(" Install ")
                    .append(String.join(", ", refusal.install().stream().map(SeedShare.Mod::toString).toList()))
                    .append('.');
        }
        if (!refusal.remove().isEmpty()) {
            said.append(" Remove ").append(String.join(", ", refusal.remove())).append('.');
        }
        if (refusal.install().isEmpty() && refusal.remove().isEmpty()) {
            // No mod to install or remove, so the mismatch is in the data.
            said.setLength(0);
            // A named pack is the cause given first, then the server's note, then a generic line.
            said.append("Voxy SeedGen is off for this server: ")
                    .append(refusal.packs().isEmpty()
                            ? refusal.note().isEmpty() ? "its worldgen data does not match the data here" : refusal.note()
                            : "it runs a data pack that is not installed here")
                    .append('.');
        }
        // Pack names take the place of the general folder hint. The hint shows only when mods must
        // be installed and no pack is named.
        if (!refusal.packs().isEmpty()) {
            said.append(" Put ").append(String.join(", ", refusal.packs()))
                    .append(" in the voxyseedgen-datapacks folder beside your mods folder.");
        } else if (!refusal.install().isEmpty()) {
            said.append(" A data pack that exists in no mod form goes in the voxyseedgen-datapacks folder beside your mods folder.");
        }
        say(said + " Voxy will generate the terrain as you travel instead.");
    }

    /** Said everywhere it is needed: the log for a record, the chat for knowing. */
    static void say(String line) {
        VoxySeedGen.LOGGER.info("Voxy SeedGen: {}", line);
        try {
            // LinkageError covers a game whose client classes cannot load. With that failure, or
            // with the checked field null, the log line is all that is said.
            Minecraft client = Minecraft.m_91087_();
            if (client.f_91074_ != null) {
                client.f_91074_.m_5661_(
                        Component.m_237113_(line)
                                .m_130940_(ChatFormatting.YELLOW),
                        false);
            }
        } catch (RuntimeException | LinkageError e) {
            // Nowhere to say it from here, which is the log's case, not an
            // error of its own.
        }
    }

    /** What to draw for a dimension, or null for it not to be ours. */
    public static WorldBasis sharedBasis(ResourceKey<Level> dimension) {
        WorldBasis shared = SHARED.get(dimension);
        // The server's share comes before a hand-typed seed.
        return shared != null ? shared : ManualSeed.basisFor(dimension);
    }

    /** Drops one dimension's world. */
    public static void forgetDimension(ResourceKey<Level> dimension) {
        // Only the server's share is dropped. A hand-typed seed for the dimension still answers
        // sharedBasis.
        SHARED.remove(dimension);
    }

    /** Drops everything and puts the setting back where it was. */
    public static void forget() {
        SHARED.clear();
        // The hand-typed seed goes too, so sharedBasis has nothing to fall back on.
        ManualSeed.forget();
        // After restoring, chosen returns to null so the next refusal records the setting afresh.
        if (chosen != null) {
            VoxySeedGenConfig.get().serverGeneration = chosen;
            chosen = null;
        }
    }
}
