package mobius.voxyseedgen.sample;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedStackTrace;
import jdk.jfr.consumer.RecordedThread;
import jdk.jfr.consumer.RecordingFile;

import mobius.voxyseedgen.VoxySeedGen;

/**
 * Where a fill spends its time, on request.
 *
 * <p>A JFR recording is started when asked, only the named threads are
 * counted, and the report goes to the log.</p>
 */
public final class BenchProfile {

    /** Rows kept per ranking: enough to see where it goes, short enough to read. */
    private static final int SHOWN = 30;

    /**
     * Report stops and closes this recording, so a session can be reported only once.
     */
    public record Session(Recording recording) {}

    private BenchProfile() {}

    /**
     * Starts sampling the timed fill when the {@code voxyseedgen.profileFill}
     * system property is set; otherwise returns null.
     */
    public static Session forFill() {
        // Boolean.getBoolean is true only when the property reads "true", in any case.
        if (Boolean.getBoolean("voxyseedgen.profileFill")) {
            // Coarser than start()'s 1 ms, so about 200 samples a second per thread.
            return start(Duration.ofMillis(5));
        }
        return null;
    }

    /**
     * Null, as forFill returns when profiling is off, does nothing. Only threads whose names begin
     * "VoxySeedGen " are counted.
     */
    public static void reportFill(Session session) {
        if (session != null) {
            report(session, "VoxySeedGen ");
        }
    }

    /**
     * Begins sampling every thread's stack about a thousand times a second.
     */
    static Session start() {
        return start(Duration.ofMillis(1));
    }

    static Session start(Duration period) {
        Recording recording = new Recording();
        recording.enable("jdk.ExecutionSample").withPeriod(period);
        recording.start();
        return new Session(recording);
    }

    /**
     * Writes the session up: where it sat, and what it called, counted against
     * the whole and again against every frame present anywhere on a stack, so
     * the branch that feeds the hot leaves shows rather than the leaves alone.
     *
     * <p>{@code threadName} picks which threads count, by name prefix. The
     * recording is dumped to a temporary file and read back from there.</p>
     */
    static void report(Session session, String threadName) {
        Recording recording = session.recording();
        // Stopped first, so the dump holds a finished set of samples.
        recording.stop();
        Map<String, Integer> self = new HashMap<>();
        Map<String, Integer> inclusive = new HashMap<>();
        // Slot 0 counts the samples kept, slot 1 those among them whose stack was truncated.
        int[] counts = {0, 0};

        try {
            Path file = Files.createTempFile("voxyseedgen-profile", ".jfr");
            recording.dump(file);
            try (RecordingFile events = new RecordingFile(file)) {
                while (events.hasMoreEvents()) {
                    RecordedEvent event = events.readEvent();
                    // The file holds more than execution samples; everything else is passed over.
                    if (!"jdk.ExecutionSample".equals(event.getEventType().getName())) {
                        continue;
                    }
                    RecordedThread thread = event.getThread("sampledThread");
                    RecordedStackTrace stack = event.getStackTrace();
                    if (thread == null || stack == null || thread.getJavaName() == null
                            || !thread.getJavaName().startsWith(threadName)) {
                        continue;
                    }
                    List<RecordedFrame> frames = stack.getFrames();
                    if (frames.isEmpty()) {
                        continue;
                    }
                    // Only samples that pass every filter count, and the percentages are taken of
                    // this total.
                    counts[0]++;
                    if (stack.isTruncated()) {
                        counts[1]++;
                    }
                    // Frame 0 is the method that was running when the sample was taken.
                    self.merge(name(frames.get(0)), 1, Integer::sum);

                    // Once per distinct frame: a recursive stack holds a method
                    // twice and must still count once, or it reads past the
                    // whole.
                    Set<String> seen = new HashSet<>();
                    for (RecordedFrame frame : frames) {
                        String name = name(frame);
                        if (seen.add(name)) {
                            inclusive.merge(name, 1, Integer::sum);
                        }
                    }
                }
            }
            Files.deleteIfExists(file);
        } catch (IOException unreadable) {
            VoxySeedGen.LOGGER.warn("[profile] could not read the recording", unreadable);
            return;
        } finally {
            // Closed even when reading fails, so the recording is always released.
            recording.close();
        }
        int samples = counts[0];

        VoxySeedGen.LOGGER.info("[profile] {} samples of {}, {} with the stack cut short",
                samples, threadName, counts[1]);
        log("self", self, samples);
        log("with callees", inclusive, samples);
    }

    /**
     * Math.max keeps an empty run from dividing by zero. For example, 45 of 300 samples prints "
     * 15.0%".
     */
    private static void log(String what, Map<String, Integer> counts, int samples) {
        counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(SHOWN)
                .forEach(entry -> VoxySeedGen.LOGGER.info("[profile] {} {}% {}", what,
                        String.format(Locale.ROOT, "%5.1f", 100.0 * entry.getValue() / Math.max(1, samples)),
                        entry.getKey()));
    }

    /**
     * Simple class name and method name, so "a.b.C" with "m" reads "C.m". Overloads share one row.
     */
    private static String name(RecordedFrame frame) {
        String type = frame.getMethod().getType().getName();
        return type.substring(type.lastIndexOf('.') + 1) + "." + frame.getMethod().getName();
    }
}
