package mobius.voxyseedgen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The -Dvoxyseedgen.* runs (P1-P8) in the example host, two runs in all: profileColumns forces the surface check
 * on at its own rate, so checkSurface gets a run without it. Each property's tag must show in its own run and not
 * in the other.
 */
class PropertyRunsTest {
    @TempDir
    static Path game;
    /** P1, P2, P4, P5, P7: the End check and the sampler bench start with the server, the fill is typed. */
    static HostRun bench;
    /** P6, P8: a fill at block detail everywhere, long enough to check 100,000 columns of trees. */
    static HostRun fill;

    @BeforeAll
    static void runTheHost() throws Exception {
        bench = HostRun.run(game.resolve("bench"), "/voxyseedgen fill 8 2\nwait 8\n",
                "-Dvoxyseedgen.validateEnd=20", "-Dvoxyseedgen.benchSampler=64", "-Dvoxyseedgen.profileFill=true",
                "-Dvoxyseedgen.profileColumns=true", "-Dvoxyseedgen.profileColumnSample=1",
                "-Dvoxyseedgen.profileColumnReport=1000", "-Dvoxyseedgen.checkCrossing=true");
        Files.createDirectories(game.resolve("fill/config"));
        Files.writeString(game.resolve("fill/config/voxyseedgen.json"), "{\"detailByDistance\": false, "
                + "\"continuous\": false, \"structures\": false, \"foliage\": false, \"waterFeatures\": false}");
        fill = HostRun.run(game.resolve("fill"), "/voxyseedgen fill 24 2\nwait 25\n",
                "-Dvoxyseedgen.checkSurface=100", "-Dvoxyseedgen.checkTrees=1");
    }

    private static void taggedOnlyWhereAsked(HostRun asked, HostRun other, String line) {
        assertTrue(asked.log().contains(line), () -> "no \"" + line + "\" in\n" + asked.log());
        String tag = line.substring(0, line.indexOf(']') + 1);
        assertFalse(other.log().contains(tag), () -> tag + " without its property");
    }

    @Test
    void validateEndLogsTheEndCheck() {
        taggedOnlyWhereAsked(bench, fill, "[endcheck] 20 columns, ");
    }

    @Test
    void benchSamplerTimesTheSampler() {
        taggedOnlyWhereAsked(bench, fill, "[bench] compiled fields against vanilla's: no difference");
        assertTrue(bench.log().contains("[bench] stride 1 | "));
    }

    @Test
    void profileFillReportsWhereTheFillSpentItsTime() {
        taggedOnlyWhereAsked(bench, fill, "[profile] ");
        // The report follows the fill's summary.
        assertTrue(bench.log().indexOf("[profile] ") > bench.log().indexOf("Voxy SeedGen done on seed 1234"));
    }

    @Test
    void profileColumnsTimesTheColumns() {
        taggedOnlyWhereAsked(bench, fill, "[column] 1000 sampled | surface ");
    }

    @Test
    void checkSurfaceComparesTheSearchWithTheExactSurface() {
        // Without profileColumns, [surface] comes from checkSurface alone.
        assertTrue(fill.log().contains("[surface] 1000 checked against the exact surface | wrong: search "));
    }

    @Test
    void checkCrossingMeasuresTheLinearReading() {
        taggedOnlyWhereAsked(bench, fill, "[crossing] 200000 samples | exact ");
    }

    @Test
    void checkTreesComparesPlacedTreesWithTheSearch() {
        taggedOnlyWhereAsked(fill, bench, "[trees] 100000 columns checked against their own search | ");
    }
}
