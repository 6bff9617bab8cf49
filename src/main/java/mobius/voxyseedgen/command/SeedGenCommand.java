/*
 * Builds the Brigadier tree for the voxyseedgen command, with fill, stop, serverseed, stored and
 * status branches that hand their work to other classes and relay what comes back. Replies go
 * through the caller's Feedback callback, so the tree is written once for any source type. Every
 * branch returns 1 whatever the result.
 */
package mobius.voxyseedgen.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import mobius.voxyseedgen.chunks.RealChunks;
import mobius.voxyseedgen.config.VoxySeedGenConfig;
import mobius.voxyseedgen.net.ManualSeed;
import mobius.voxyseedgen.voxy.CoarseRings;
import mobius.voxyseedgen.voxy.SeedFill;

import net.minecraft.network.chat.Component;

/**
 * The command tree for {@code /voxyseedgen}, built once for any command
 * source type.
 *
 * @param <S> the source a command runs as
 */
public final class SeedGenCommand {

    private SeedGenCommand() {
    }

    /** Where command replies are sent. */
    public interface Feedback<S> {

        void send(S source, Component message);
    }

    /**
     * Returns an unregistered builder; the caller attaches it to a dispatcher. Config values are
     * read inside the lambdas, so each run sees the current settings rather than those at build
     * time.
     */
    public static <S> LiteralArgumentBuilder<S> tree(Feedback<S> say) {
        // Bare fill takes radius and threads from config, and fill with a radius keeps the
        // configured threads; Brigadier rejects a radius outside 1 to 1874999 or threads outside 1
        // to 256 before any lambda runs.
        return LiteralArgumentBuilder.<S>literal("voxyseedgen")
                .then(LiteralArgumentBuilder.<S>literal("fill")
                        .executes(ctx -> fill(say, ctx.getSource(),
                                VoxySeedGenConfig.get().fillRadius, VoxySeedGenConfig.get().threads))
                        .then(RequiredArgumentBuilder.<S, Integer>argument("radius",
                                        IntegerArgumentType.integer(1, 1874999))
                                .executes(ctx -> fill(say, ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "radius"),
                                        VoxySeedGenConfig.get().threads))
                                .then(RequiredArgumentBuilder.<S, Integer>argument("threads",
                                                IntegerArgumentType.integer(1, 256))
                                        .executes(ctx -> fill(say, ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "radius"),
                                                IntegerArgumentType.getInteger(ctx, "threads"))))))
                .then(LiteralArgumentBuilder.<S>literal("stop").executes(ctx -> {
                    // The reply depends only on the boolean that SeedFill.stop returns.
                    say.send(ctx.getSource(), Component.m_237113_(
                            SeedFill.stop() ? "Stopping the fill." : "No fill is running."));
                    return 1;
                }))
                .then(LiteralArgumentBuilder.<S>literal("serverseed")
                        .then(RequiredArgumentBuilder.<S, Long>argument("seed", LongArgumentType.longArg())
                                .executes(ctx -> {
                                    // The seed accepts any long, negatives included, and the
                                    // string ManualSeed.use returns is the whole reply.
                                    say.send(ctx.getSource(), Component.m_237113_(
                                            ManualSeed.use(LongArgumentType.getLong(ctx, "seed"))));
                                    return 1;
                                })))
                .then(LiteralArgumentBuilder.<S>literal("stored").executes(ctx -> {
                    // Each string becomes its own message; an empty list sends nothing.
                    for (String line : CoarseRings.storedPerLevel()) {
                        say.send(ctx.getSource(), Component.m_237113_(line));
                    }
                    return 1;
                }))
                // The fill's status, and the real-chunk line when that is switched on.
                .then(LiteralArgumentBuilder.<S>literal("status").executes(ctx -> {
                    say.send(ctx.getSource(), SeedFill.status());
                    // Checked on each run, so toggling realChunks takes effect without rebuilding
                    // the tree.
                    if (VoxySeedGenConfig.get().realChunks) {
                        say.send(ctx.getSource(), Component.m_237113_(RealChunks.statusLine()));
                    }
                    return 1;
                }));
    }

    /**
     * Shared by the three fill forms; the reply is whatever Component SeedFill.start returns.
     */
    private static <S> int fill(Feedback<S> say, S source, int radius, int threads) {
        say.send(source, SeedFill.start(radius, threads));
        return 1;
    }
}
