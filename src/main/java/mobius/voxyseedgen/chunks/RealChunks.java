package mobius.voxyseedgen.chunks;

import com.mojang.datafixers.util.Either;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.cortex.voxy.common.world.service.VoxelIngestService;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.config.VoxySeedGenConfig;
import mobius.voxyseedgen.voxy.SeedFill;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Real chunk generation around the player, handed to Voxy the moment each one is full.
 *
 * Runs on the server thread.
 */
public final class RealChunks {

	/** How many requests may be outstanding at the start. */
	private static final int IN_FLIGHT_FROM = 2;

	/** How long one tick may spend collecting and asking. */
	private static final long BUDGET_NANOS = 2_000_000L;

	/** A recent server tick this slow makes us back off. */
	private static final long SPIKE_NANOS = 40_000_000L;

	/** Ticks faster than this let us ask for more. */
	private static final long CALM_NANOS = 25_000_000L;

	/** Voxy ingest queue length above which we wait. */
	private static final int VOXY_BACKLOG = 1024;

	/** How long a requested chunk may take before we give up on it. */
	private static final long GIVE_UP_AFTER_NANOS = 5L * 60L * 1_000_000_000L;

	/** How many handled positions we remember so they are not asked for again. */
	private static final int REMEMBERED = 1_048_576;

	/** Keeps a requested chunk loaded until we collect it. */
	private static final TicketType<ChunkPos> TICKET = TicketType.m_9462_("voxyseedgen", Comparator.comparingLong(ChunkPos::m_45588_));

	/** The server this runs on. */
	private static volatile MinecraftServer owner;

	/** The current job, if any. */
	private static volatile Job job;

	/** The status line, written on the server thread. */
	private static volatile String status = "Real chunks are off.";

	/** A ceiling over how many may be outstanding. */
	private static final int IN_FLIGHT_AT_MOST = 8;

	private RealChunks() {
	}

	/**
	 * A job left from an earlier server is dropped without releasing its tickets.
	 */
	public static void serverStarted(final MinecraftServer server) {
		owner = server;
		job = null;
		status = "Real chunks are off.";
	}

	public static void serverStopping(final MinecraftServer server) {
		// A stop from any server but the one started is ignored.
		if (owner != server) {
			return;
		}
		final Job ending = job;
		if (ending != null) {
			ending.releaseEverything();
		}
		job = null;
		owner = null;
		status = "Real chunks are off.";
	}

	/** The current status line. */
	public static String statusLine() {
		return status;
	}

	/** Once per server tick. */
	public static void tick(final MinecraftServer server) {
		if (owner != server) {
			return;
		}
		final VoxySeedGenConfig config = VoxySeedGenConfig.get();
		Job running = job;
		// Switching the option off releases every ticket at once.
		if (!config.realChunks) {
			if (running != null) {
				running.releaseEverything();
				job = null;
				status = "Real chunks are off.";
			}
			return;
		}
		if (running == null) {
			// The radius is not clamped here. The first Job.tick clamps it to 1..512 and restarts
			// the spiral if that changes it.
			running = Job.around(server, config.realChunkRadius);
			if (running == null) {
				// No player yet; try again next tick.
				return;
			}
			job = running;
		}
		try {
			if (!running.tick(server, config)) {
				// The player left or changed dimension; a new job starts next tick.
				running.releaseEverything();
				job = null;
			}
		} catch (final RuntimeException | LinkageError failure) {
			// Turn it off rather than fail every tick.
			VoxySeedGen.LOGGER.error("Voxy SeedGen could not generate real chunks", failure);
			// LinkageError is caught as well, so a missing or changed Voxy class also ends the job
			// instead of failing each tick.
			running.releaseEverything();
			job = null;
			// Saved, so the option stays off until it is turned on again.
			config.realChunks = false;
			config.save();
			status = "Real chunks stopped: see the log.";
		}
	}

	/** One generation job around one player. */
	private static final class Job {

		private final ServerLevel level;
		private final UUID playerId;

		/** Requested and not yet collected, oldest first. */
		private final Map<Long, Pending> pending = new LinkedHashMap<>();

		/** Positions already handled, so they are not asked for again. */
		private final LongLinkedOpenHashSet made = new LongLinkedOpenHashSet();

		private ChunkSpiral spiral;
		/** Where the spiral turns out from. */
		private int centerChunkX;
		private int centerChunkZ;
		private int radius;

		/** How many may be outstanding; raised in calm ticks and halved after slow ones. */
		private int allowed = IN_FLIGHT_FROM;

		private int generated;
		private int notIngested;
		private int givenUp;
		private int alreadyReal;
		/** The longest time one of our ticks took. */
		private long spent;

		/** Why nothing was asked for this tick, or null. */
		private String holding;

		/** So being done is logged only once per circle. */
		private boolean reportedDone;

		private record Pending(ChunkPos pos, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> future, long asked) {
		}

		private Job(final ServerLevel level, final UUID playerId, final int centerChunkX, final int centerChunkZ, final int radius) {
			this.level = level;
			this.playerId = playerId;
			this.centerChunkX = centerChunkX;
			this.centerChunkZ = centerChunkZ;
			this.radius = radius;
			this.spiral = new ChunkSpiral(centerChunkX, centerChunkZ, radius);
		}

		static Job around(final MinecraftServer server, final int radius) {
			// Only the first listed player is followed; after that it is found again by UUID each
			// tick.
			final ServerPlayer player = server.m_6846_().m_11314_().isEmpty() ? null : server.m_6846_().m_11314_().get(0);
			if (player == null) {
				return null;
			}
			final ChunkPos at = player.m_146902_();
			VoxySeedGen.LOGGER.info("Voxy SeedGen is generating real chunks within {} chunks of the player in {}",
					radius,
					player.m_9236_().m_46472_().m_135782_());
			return new Job(player.m_284548_(), player.m_20148_(), at.f_45578_, at.f_45579_, radius);
		}

		/** @return whether the player is still in this level. */
		boolean tick(final MinecraftServer server, final VoxySeedGenConfig config) {
			final ServerPlayer player = server.m_6846_().m_11259_(this.playerId);
			// Another level ends this job, and the next tick starts one where the player is.
			if (player == null || player.m_9236_() != this.level) {
				return false;
			}
			final long began = System.nanoTime();
			// Collecting and asking share one 2 ms budget, BUDGET_NANOS, counted from here.
			final long until = began + BUDGET_NANOS;

			follow(player, config.realChunkRadius);
			// Taken before collecting, so pacing sees the server's recent ticks, not this one.
			final long worst = worstRecentTick(server);
			// Collecting first frees slots before pace and ask look at pending.size().
			collect(until);
			pace(worst);
			if (mayAskForMore(worst)) {
				ask(until);
			}

			this.spent = Math.max(this.spent, System.nanoTime() - began);
			report();
			return true;
		}

		/** The circle moves with the player. */
		private void follow(final ServerPlayer player, final int wantedRadius) {
			final ChunkPos at = player.m_146902_();
			final int radius = Mth.m_14045_(wantedRadius, 1, VoxySeedGenConfig.MAX_REAL_RADIUS);
			// The same center and radius keep the spiral's progress. Any step to another chunk
			// restarts it from the new center, and made skips what was already handled.
			if (at.f_45578_ == this.centerChunkX && at.f_45579_ == this.centerChunkZ && radius == this.radius) {
				return;
			}
			this.centerChunkX = at.f_45578_;
			this.centerChunkZ = at.f_45579_;
			this.radius = radius;
			this.spiral = new ChunkSpiral(this.centerChunkX, this.centerChunkZ, radius);
			// A new circle gets its own done line.
			this.reportedDone = false;
		}

		/** Takes finished chunks in the order they were asked for, stopping at the first still in progress unless it took too long. */
		private void collect(final long until) {
			// One instant for the whole pass, so every entry is timed against the same now.
			final long now = System.nanoTime();
			final Iterator<Pending> waiting = this.pending.values().iterator();
			while (waiting.hasNext()) {
				if (System.nanoTime() >= until) {
					// Stay within the tick budget.
					return;
				}
				final Pending chunk = waiting.next();
				final boolean tooLong = now - chunk.asked() > GIVE_UP_AFTER_NANOS;
				// An unfinished entry under 300 s old stops the pass, so later chunks that are
				// already finished wait their turn.
				if (!chunk.future().isDone() && !tooLong) {
					break;
				}
				try {
					if (chunk.future().isDone()) {
						take(chunk);
					} else {
						this.givenUp++;
						VoxySeedGen.LOGGER.warn("Voxy SeedGen gave up on real chunk {}, {} after {} s", chunk.pos().f_45578_, chunk.pos().f_45579_, GIVE_UP_AFTER_NANOS / 1_000_000_000L);
					}
				} finally {
					release(chunk.pos());
					waiting.remove();
					// Remembered whatever happened, so a failing chunk is not asked for again.
					remember(chunk.pos());
				}
			}
		}

		private void take(final Pending chunk) {
			// The future is done, so join returns at once; a failed future throws here.
			final Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure> result = chunk.future().join();
			if (result.left().isEmpty()) {
				this.givenUp++;
				VoxySeedGen.LOGGER.warn("Voxy SeedGen could not generate real chunk {}, {}: {}", chunk.pos().f_45578_, chunk.pos().f_45579_,
						result.right().map(Object::toString).orElse("no reason given"));
				return;
			}
			if (!(result.left().orElse(null) instanceof LevelChunk full)) {
				// Anything but a full chunk is not handed to Voxy.
				this.givenUp++;
				return;
			}
			this.generated++;
			full.m_8092_(true);
			if (!VoxelIngestService.tryAutoIngestChunk(full)) {
				// Voxy did not take it.
				this.notIngested++;
			}
		}

		/** Grow slowly into quiet time, and pull back the moment it is not quiet. */
		private void pace(final long worstTick) {
			// Halving goes 8, 4, 2, 1 and never below 1. Growth is one per calm tick, only when
			// every slot is in use, up to IN_FLIGHT_AT_MOST (8).
			if (worstTick > SPIKE_NANOS) {
				this.allowed = Math.max(1, this.allowed / 2);
			} else if (worstTick < CALM_NANOS && this.pending.size() >= this.allowed) {
				this.allowed = Math.min(IN_FLIGHT_AT_MOST, this.allowed + 1);
			}
		}

		private static long worstRecentTick(final MinecraftServer server) {
			long worst = 0L;
			for (final long tick : server.f_129748_) {
				worst = Math.max(worst, tick);
			}
			return worst;
		}

		private boolean mayAskForMore(final long worstTick) {
			// Cleared each tick. A full queue or a finished spiral leaves it null, so no reason is
			// shown.
			this.holding = null;
			if (this.spiral.done() || this.pending.size() >= this.allowed) {
				return false;
			}
			if (worstTick > SPIKE_NANOS) {
				this.holding = "waiting for the server to catch up";
				return false;
			}
			if (!SeedFill.coveredItsCircle()) {
				this.holding = "waiting for the fill to cover its circle";
				return false;
			}
			final VoxyInstance voxy = VoxyCommon.getInstance();
			if (voxy == null) {
				// Not up yet; asked again on every tick until it is.
				this.holding = "waiting for Voxy";
				return false;
			}
			if (!voxy.savingServiceRateLimiter.getAsBoolean()) {
				this.holding = "waiting for Voxy to save what it has";
				return false;
			}
			// More than 1024 queued ingest tasks holds back further requests.
			if (voxy.getIngestService().getTaskCount() > VOXY_BACKLOG) {
				this.holding = "waiting for Voxy's queue to clear";
				return false;
			}
			return true;
		}

		/** Requests the next spiral positions that are inside the world border and not loaded yet. */
		private void ask(final long until) {
			final ServerChunkCache chunks = this.level.m_7726_();
			// Bounds how many spiral steps one tick may take.
			int stepped = 0;
			// At most 1024 spiral steps per tick, so long runs of skipped positions cannot stall
			// the tick; the walk resumes on the next tick.
			while (this.pending.size() < this.allowed && !this.spiral.done() && stepped++ < 1024 && System.nanoTime() < until) {
				final long packed = this.spiral.next();
				if (this.made.contains(packed) || this.pending.containsKey(packed)) {
					continue;
				}
				final ChunkPos pos = new ChunkPos(packed);
				// Outside the world border, so it is remembered and not tried again while it stays
				// remembered.
				if (!this.level.m_6857_().m_61927_(pos)) {
					remember(packed);
					continue;
				}
				// A loaded chunk gets no ticket and is not handed to Voxy here.
				if (chunks.m_7131_(pos.f_45578_, pos.f_45579_) != null) {
					// Already loaded: nothing to generate.
					this.alreadyReal++;
					remember(packed);
					continue;
				}
				// The ticket goes on before the request so the chunk stays loaded until collect
				// releases it. Release must pass the same type, position, level 0 and key.
				chunks.m_8387_(TICKET, pos, 0, pos);
				this.pending.put(packed, new Pending(pos,
						chunks.m_8431_(pos.f_45578_, pos.f_45579_, ChunkStatus.f_62326_, true),
						System.nanoTime()));
			}
		}

		/** Only the most recent positions are kept. */
		private void remember(final ChunkPos pos) {
			remember(ChunkPos.m_45589_(pos.f_45578_, pos.f_45579_));
		}

		private void remember(final long packed) {
			// Re-adding moves a position to the newest end. Past 1,048,576 entries the oldest is
			// dropped and may be asked for again.
			this.made.addAndMoveToLast(packed);
			if (this.made.size() > REMEMBERED) {
				this.made.removeFirstLong();
			}
		}

		private void release(final ChunkPos pos) {
			this.level.m_7726_().m_8438_(TICKET, pos, 0, pos);
		}

		/** Releases the tickets of every pending chunk. */
		void releaseEverything() {
			// Only tickets are dropped; the futures themselves are left as they are.
			for (final Pending chunk : this.pending.values()) {
				release(chunk.pos());
			}
			this.pending.clear();
		}

		private void report() {
			final StringBuilder line = new StringBuilder("Real chunks: ").append(this.generated).append(" made");
			if (this.spiral.done() && this.pending.isEmpty()) {
				line.append(" within ").append(this.radius).append(" chunks, following you.");
				if (!this.reportedDone) {
					this.reportedDone = true;
					VoxySeedGen.LOGGER.info("Voxy SeedGen has real chunks out to {} chunks: {} generated, {} given up on",
							this.radius,
							this.generated,
							this.givenUp);
				}
			} else {
				line.append(", ").append(this.pending.size()).append(" being generated, within ").append(this.radius).append(" chunks");
				line.append(this.holding == null ? "." : "; " + this.holding + ".");
			}
			if (this.spent > 0L) {
				// Nanoseconds to microseconds: 1,500,000 ns shows as 1500 us.
				line.append(" Worst tick of its own: ").append(this.spent / 1000L).append(" us.");
			}
			if (this.alreadyReal > 0) {
				line.append(' ').append(this.alreadyReal).append(" were real already.");
			}
			if (this.notIngested > 0) {
				line.append(' ').append(this.notIngested).append(" saved but not drawn by Voxy.");
			}
			if (this.givenUp > 0) {
				line.append(' ').append(this.givenUp).append(" could not be generated.");
			}
			status = line.toString();
		}
	}
}
