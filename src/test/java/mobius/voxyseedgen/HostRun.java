/*
 * Launches host.Main in a child JVM, using this JVM's java binary and class path. It feeds the
 * host a script on standard input and waits up to two minutes. It returns what the host wrote to
 * standard output and standard error as chat and log. The host always gets 1234 and the game
 * folder first.
 */
package mobius.voxyseedgen;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the example host (stubs/host) in a JVM of its own, as the README does: the script goes to its standard
 * input, the chat it prints and the log it writes come back. Arguments starting with -D are passed to the JVM.
 */
public record HostRun(String chat, String log) {

    public static HostRun run(final Path game, final String script, final String... args) throws Exception {
        final List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        final List<String> hostArgs = new ArrayList<>(List.of("1234", game.toString()));
        for (final String arg : args) {
            // JVM options must come before the main class name, so -D arguments are split from the
            // host's own arguments.
            if (arg.startsWith("-D")) command.add(arg);
            else hostArgs.add(arg);
        }
        command.add("host.Main");
        command.addAll(hostArgs);
        final Path out = game.resolve("host-out.txt");
        final Path err = game.resolve("host-err.txt");
        Files.createDirectories(game);
        // Output goes to files in the game folder, so the host cannot stall on a full pipe while
        // the script is being written.
        final Process process = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        // Closing standard input ends the script for the host.
        try (OutputStream in = process.getOutputStream()) {
            in.write(script.getBytes(StandardCharsets.UTF_8));
        }
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            // The failure shows the chat so far; the log stays in host-err.txt.
            throw new AssertionError("the host did not finish: " + Files.readString(out));
        }
        return new HostRun(Files.readString(out), Files.readString(err));
    }
}
