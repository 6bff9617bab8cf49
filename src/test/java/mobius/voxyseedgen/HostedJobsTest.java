/*
 * Runs the example host three times at once, each in its own temporary folder, then checks the
 * captured chat, logs and written config files. Every assertion reads state that runSessions
 * collected before any test runs, so the tests do not depend on one another's order. Only the
 * local session is driven through the commands of LOCAL_SCRIPT. replies picks out the lines
 * printed after a given echo of one of those commands. perLevel turns a stored reply into
 * per-level counts.
 */
package mobius.voxyseedgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs as the example host runs them: three sessions, each in a JVM of its own, run side by side. A game
 * this client hosts (fresh folder), a remote server, and a dedicated server.
 */
class HostedJobsTest {

    /**
     * Joins, lets the continuous fill start, fills in all three dimensions, stops, lets a fixed fill end, then
     * leaves mid-sweep.
     */
    private static final String LOCAL_SCRIPT = String.join("\n",
            "wait 2",
            "/voxyseedgen fill 8 2", "wait 6", "/voxyseedgen status", "/voxyseedgen stored",
            "dimension the_nether", "/voxyseedgen fill 8 2", "wait 6", "/voxyseedgen stored",
            "dimension the_end", "/voxyseedgen fill 8 2", "wait 6", "/voxyseedgen stored",
            "/voxyseedgen stop",
            "/voxyseedgen fill 8 2", "wait 6", "/voxyseedgen status",
            "/voxyseedgen fill 200 2", "wait 1", "");

    /**
     * JUnit supplies each static folder before runSessions runs, and each session's files land in
     * its own folder.
     */
    @TempDir
    static Path local;
    @TempDir
    static Path remote;
    @TempDir
    static Path dedicated;

    static HostRun hosted;
    static HostRun joinedRemote;
    static HostRun server;

    @BeforeAll
    static void runSessions() throws Exception {
        // supplyAsync runs on the common pool, so the three hosts run at once. get blocks until
        // each host has exited, and rethrows a failure wrapped in an ExecutionException.
        final var a = CompletableFuture.supplyAsync(() -> run(local, LOCAL_SCRIPT));
        // The remote session only waits, and the dedicated one gets an empty script, so these two
        // mainly leave startup logs and config files.
        final var b = CompletableFuture.supplyAsync(() -> run(remote, "wait 2\n", "--remote"));
        final var c = CompletableFuture.supplyAsync(() -> run(dedicated, "", "--dedicated"));
        hosted = a.get();
        joinedRemote = b.get();
        server = c.get();
    }

    private static HostRun run(final Path game, final String script, final String... args) {
        try {
            return HostRun.run(game, script, args);
        } catch (final Exception e) {
            // A Supplier cannot throw checked exceptions, so failures are rewrapped unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The replies printed after the n-th (0-based) echo of this input line. */
    private static List<String> replies(final String line, final int n) {
        final List<String> out = new ArrayList<>();
        // Starts at -1 until the wanted echo is seen. After the n-th echo any later echo ends the
        // block, so for status with n = 1 only the lines between the second status echo and the
        // next command are kept.
        int seen = -1;
        for (final String printed : hosted.chat().split("\\R")) {
            if (printed.startsWith("> ")) {
                if (seen == n) break;
                if (printed.equals("> " + line)) seen++;
            } else if (seen == n) {
                out.add(printed);
            }
        }
        // Also fails when the line was echoed fewer than n + 1 times.
        assertTrue(seen == n, "no reply block " + n + " for " + line + " in:\n" + hosted.chat());
        return out;
    }

    /** Sections per level from a "stored" reply, index = level. */
    private static long[] perLevel(final String storedLine) {
        assertTrue(storedLine.startsWith("Sections in storage by level:"), storedLine);
        // Sixteen slots, and a level the reply does not name stays 0: " 0:5 1:2" gives counts[0] =
        // 5 and counts[1] = 2.
        final long[] counts = new long[16];
        final Matcher m = Pattern.compile(" (\\d+):(\\d+)").matcher(storedLine);
        while (m.find()) counts[Integer.parseInt(m.group(1))] = Long.parseLong(m.group(2));
        return counts;
    }

    private static JsonObject json(final Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void j1BootstrapOnClientAndDedicatedServer() {
        assertTrue(hosted.log().contains("Voxy SeedGen loaded on Forge"), hosted.log());
        assertFalse(hosted.log().contains("is loaded to share this world's seed"));
        assertTrue(server.log().contains("Voxy SeedGen is loaded to share this world's seed with clients"), server.log());
        assertTrue(server.log().contains("Sharing is off."));
        assertTrue(server.log().contains("Voxy SeedGen wrote " + dedicated.resolve("server/config/voxyseedgen-server.json")));
        assertFalse(server.log().contains("loaded on Forge"));
    }

    @Test
    void j2FillWritesEveryLevelInAllThreeDimensions() {
        // Block 0 is the first fill, run in the overworld.
        assertTrue(replies("/voxyseedgen fill 8 2", 0).get(0).startsWith("Filling 8 chunks around you with 2 threads"));
        for (int dimension = 0; dimension < 3; dimension++) {
            // The three stored echoes come in overworld, the_nether, the_end order, one after each
            // dimension switch.
            final long[] counts = perLevel(replies("/voxyseedgen stored", dimension).get(0));
            for (int level = 0; level <= 4; level++) {
                assertTrue(counts[level] > 0, "dimension #" + dimension + " has no level " + level + " sections");
            }
        }
    }

    @Test
    void j2FixedFillEndsOnceItsCircleIsWritten() {
        // Continuous is off after the stop: the fill of radius 8 ends by itself, and the next one replaces none.
        assertEquals(List.of("No fill is running."), replies("/voxyseedgen status", 1));
        assertEquals(List.of("Filling 200 chunks around you with 2 threads."), replies("/voxyseedgen fill 200 2", 0));
    }

    @Test
    void j3ContinuousFillStartsByItselfAfterJoining() {
        assertTrue(hosted.log().contains(
                "Voxy SeedGen is keeping up with you in minecraft:overworld: Filling 256 chunks around you"), hosted.log());
    }

    @Test
    void j5StopEndsTheFillAndSavesContinuousOff() throws Exception {
        assertEquals(List.of("Stopping the fill."), replies("/voxyseedgen stop", 0));
        assertFalse(json(local.resolve("config/voxyseedgen.json")).get("continuous").getAsBoolean());
    }

    @Test
    void j6StatusShowsProgressOfTheRunningFill() {
        final String line = replies("/voxyseedgen status", 0).get(0);
        final Matcher m = Pattern.compile("Voxy SeedGen: ([\\d,]+) of ([\\d,]+) chunks, [\\d,]+ chunks/s").matcher(line);
        assertTrue(m.matches(), line);
        // Radius 8 around chunk 0, 0 takes 6 tiles of 8 by 8 chunks.
        assertEquals("384", m.group(2));
        assertTrue(Long.parseLong(m.group(1).replace(",", "")) <= 384, m.group());
    }

    @Test
    void j7StoredCountsEachLevelAndTheTotal() {
        final List<String> lines = replies("/voxyseedgen stored", 0);
        // One line of per-level counts, then a totals line.
        assertEquals(2, lines.size(), lines.toString());
        final long sum = Arrays.stream(perLevel(lines.get(0))).sum();
        // The total must equal the sum of the parsed levels.
        assertEquals("Total " + sum + ", of which the rings want 0 and have handed over 0", lines.get(1));
    }

    @Test
    void j13j14LeavingStopsTheFillAndTheServerStopWaitsForIt() {
        final String log = hosted.log();
        // The radius 200 fill runs in the_end, because the script never switches back after
        // "dimension the_end".
        final int lastStart = log.lastIndexOf("Voxy SeedGen fill started in minecraft:the_end of seed 1234: radius 200");
        assertTrue(lastStart >= 0, log);
        final String afterIt = log.substring(lastStart);
        // The sweep of radius 200 was cut short by leaving, and its summary was logged before the game exited.
        assertTrue(afterIt.contains("Voxy SeedGen stopped on seed 1234"), afterIt);
        assertFalse(afterIt.contains("done on seed"), afterIt);
        assertFalse(log.contains("is still writing after"), log);
    }

    @Test
    void j21ConfigWrittenWithDefaultsOnFirstRun() throws Exception {
        // Read from the remote session, whose config no command changes, so every value is a
        // default; the local config had continuous turned off by the stop.
        final JsonObject config = json(remote.resolve("config/voxyseedgen.json"));
        for (final String on : List.of("structures", "trees", "waterFeatures", "foliage", "detailByDistance",
                "continuous", "serverGeneration")) {
            assertTrue(config.get(on).getAsBoolean(), on);
        }
        for (final String off : List.of("debug", "realChunks", "extendedDistance")) {
            assertFalse(config.get(off).getAsBoolean(), off);
        }
        assertEquals(32, config.get("realChunkRadius").getAsInt());
        assertEquals(0, config.get("renderDistance").getAsInt());
        assertEquals(1874999, config.get("distantReach").getAsInt());
        assertEquals(256, config.get("fillRadius").getAsInt());
        assertTrue(config.get("threads").getAsInt() >= 1);
        // The dedicated server writes its own file, with sharing off.
        assertFalse(json(dedicated.resolve("server/config/voxyseedgen-server.json")).get("shareSeedWithClients").getAsBoolean());
        assertFalse(Files.exists(local.resolve("config/voxyseedgen-server.json")), "only a dedicated server writes it");
    }

    @Test
    void j22DataPacksFolderMadeByTheFirstWorldgenRead() {
        // The remote session's first worldgen read created this folder.
        assertTrue(Files.isDirectory(remote.resolve("voxyseedgen-datapacks")));
        assertTrue(joinedRemote.log().contains("0 data pack(s)"), joinedRemote.log());
    }
}
