package mobius.voxyseedgen;

import me.cortex.voxy.client.RenderStatistics;

import mobius.voxyseedgen.chunks.RealChunks;
import mobius.voxyseedgen.config.Dragons;
import mobius.voxyseedgen.config.VoxySeedGenConfig;
import mobius.voxyseedgen.config.VoxyWorldgen;
import mobius.voxyseedgen.net.SeedSharing;
import mobius.voxyseedgen.sample.SamplerBench;
import mobius.voxyseedgen.terrain.EndValidation;
import mobius.voxyseedgen.voxy.CoarseRings;
import mobius.voxyseedgen.voxy.FrustumProbe;
import mobius.voxyseedgen.voxy.RenderReach;
import mobius.voxyseedgen.voxy.SeedFill;
import mobius.voxyseedgen.voxy.WorldClosing;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Everything that happens on the client, in one place.
 */
public final class VoxySeedGenClient {

	private VoxySeedGenClient() {
	}

	/** The mod is starting on a client. */
	public static void starting() {
		// Set once at startup, so Voxy's statistics switch follows the probe's switch.
		RenderStatistics.enabled = FrustumProbe.ENABLED;
	}

	/** We have joined a world. */
	public static void joined() {
		SeedSharing.tellServerWhatWeHave();
		Dragons.entered();
		VoxyWorldgen.entered();
	}

	/** We have left the world, so stop drawing it and forget that we can. */
	public static void left() {
		// The fill stops before the world is marked closed. Then the rings, reach and shared seed
		// are forgotten, so the next world starts from nothing.
		SeedFill.stopForWorldClosing();
		WorldClosing.closed();
		CoarseRings.forget();
		RenderReach.forget();
		SeedSharing.forget();
	}

	/** The integrated server is up. Optional End check and sampler bench run on daemon threads. */
	public static void serverStarted(final MinecraftServer server) {
		RealChunks.serverStarted(server);
		WorldClosing.opened();

		// A missing or unparsable property gives 0, and 0 or less skips the check.
		final int endColumns = Integer.getInteger("voxyseedgen.validateEnd", 0);
		if (endColumns > 0) {
			final ServerLevel end = server.m_129880_(Level.f_46430_);
			final Thread check = new Thread(() -> EndValidation.run(end, endColumns), "VoxySeedGen End check");
			// Daemon threads do not keep the game running after it exits.
			check.setDaemon(true);
			check.start();
		}

		if (BENCH_COLUMNS > 0) {
			final Thread bench = new Thread(() -> SamplerBench.run(server.m_129783_(), BENCH_COLUMNS), "VoxySeedGen sampler bench");
			bench.setDaemon(true);
			bench.start();
		}
	}

	/** The world is about to close. */
	public static void serverStopping(final MinecraftServer server) {
		RealChunks.serverStopping(server);
		WorldClosing.closing();
	}

	/** Lets the real chunk job work a little each server tick. */
	public static void serverTick(final MinecraftServer server) {
		RealChunks.tick(server);
	}

	// We look about once a second.
	private static final int KEEP_UP_TICKS = 20;

	/**
	 * Counts client ticks since the last full pass, and is touched only from tick.
	 */
	private static int sinceLastTry;

	/**
	 * Run with {@code -Dvoxyseedgen.benchSampler=N} to time the sampler over N columns of the overworld.
	 */
	private static final int BENCH_COLUMNS = Integer.getInteger("voxyseedgen.benchSampler", 0);

	/** Called every client tick. */
	public static void tick(final Minecraft client) {
		// While the bench runs, nothing else works.
		if (BENCH_COLUMNS > 0 && !SamplerBench.finished()) {
			return;
		}
		// The rings settle every tick. Everything below runs only every KEEP_UP_TICKS ticks, about
		// once a second at 20 ticks a second.
		CoarseRings.settleTick();

		if (++sinceLastTry < KEEP_UP_TICKS) {
			return;
		}
		sinceLastTry = 0;

		final VoxySeedGenConfig config = VoxySeedGenConfig.get();
		RenderReach.apply(config.renderDistance);
		CoarseRings.follow(config.reach());

		if (!config.continuous) {
			return;
		}

		// There is no level or player until the join has finished.
		if (client.f_91073_ == null || client.f_91074_ == null) {
			return;
		}
		// Already working here: we must not start the spiral over.
		if (SeedFill.runningIn(client.f_91073_.m_46472_())) {
			return;
		}
		// Only with a local server or a seed the server shared.
		if (client.m_91092_() != null || SeedSharing.sharedBasis(client.f_91073_.m_46472_()) != null) {
			final Component result = SeedFill.start(config.fillRadius, config.threads, false);
			// Start may decline, so only a fill that is now running is logged.
			if (SeedFill.runningIn(client.f_91073_.m_46472_())) {
				VoxySeedGen.LOGGER.info("Voxy SeedGen is keeping up with you in {}: {}", client.f_91073_.m_46472_().m_135782_(), result.getString());
			}
		}
	}
}
