package mobius.voxyseedgen.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.platform.Services;
import mobius.voxyseedgen.terrain.TerrainSettings;

import net.minecraft.util.Mth;

/**
 * Persisted client settings. Distances are in chunks.
 */
public final class VoxySeedGenConfig {
	/**
	 * The lowest generation distance, applied on load and on typed input.
	 */
	public static final int MIN_RADIUS = 16;
	/** About the world border, in chunks. */
	public static final int MAX_RADIUS = 1_874_999;
	/** The farthest an extended render distance may reach: the world border. */
	public static final int MAX_DISTANT_REACH = 1_874_999;
	/** The shortest extended reach. */
	public static final int MIN_DISTANT_REACH = 2048;
	/** The generation distance limit while extended render distance is off. */
	public static final int MAX_RADIUS_NEAR = 4096;
	/** Step between radii, in chunks. */
	public static final int RADIUS_STEP = 1;
	/**
	 * The largest real chunk radius, and the top of its slider in the Sodium menu.
	 */
	public static final int MAX_REAL_RADIUS = 512;

	public static final int DEFAULT_REAL_RADIUS = 32;
	/** Default generation distance. */
	public static final int DEFAULT_RADIUS = 256;

	public boolean structures = true;
	public boolean trees = true;
	public boolean waterFeatures = true;
	public boolean foliage = true;

	/** Finer detail nearer the player. Off generates block detail everywhere. */
	public boolean detailByDistance = true;

	/** Generation follows the player around. Off, nothing runs on its own and only a full pass does. */
	public boolean continuous = true;

	/** Report progress and a summary in chat, not just in the log. The log always gets both. */
	public boolean debug = false;

	/** Generate on the server. */
	public boolean serverGeneration = true;

	/** Have the game generate real chunks close by, over the distant terrain. */
	public boolean realChunks = false;
	/** Radius of real chunks around the player, in chunks. */
	public int realChunkRadius = DEFAULT_REAL_RADIUS;

	public int renderDistance = 0;

	/** How far the extended render distance reaches, in chunks; clamped on load to its floor and the world border. */
	public int distantReach = MAX_DISTANT_REACH;
	/** Experimental render distance past Voxy's own, out to distantReach. */
	public boolean extendedDistance = false;

	/**
	 * Zero while the extended distance is off, whatever distantReach holds.
	 */
	public int reach() {
		return this.extendedDistance ? this.distantReach : 0;
	}

	/** The upper limit of the generation distance. */
	public int maxFillRadius() {
		// The ceiling moves with extendedDistance, so code that turns it off must clamp
		// fillRadius.
		return this.extendedDistance ? MAX_DISTANT_REACH : MAX_RADIUS_NEAR;
	}

	public int coarseLevels = 11;

	public int fillRadius = DEFAULT_RADIUS;
	/** Threads building terrain, never fewer than one. */
	public int threads = defaultThreads();

	private static Path file() {
		return Services.platform().configDir().resolve("voxyseedgen.json");
	}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	// Loaded once, lazily, under double-checked locking.
	private static volatile VoxySeedGenConfig instance;

	public static VoxySeedGenConfig get() {
		var local = instance;
		if (local == null) {
			synchronized (VoxySeedGenConfig.class) {
				local = instance;
				if (local == null) {
					local = load();
					instance = local;
				}
			}
		}
		return local;
	}

	/** Half the cores, less a sixth of those, and never fewer than one. */
	public static int defaultThreads() {
		// Integer division is intended.
		final int half = Runtime.getRuntime().availableProcessors() / 2;
		// With 16 cores: half is 8, minus 1, gives 7. With 24 cores: 12 - 2 = 10. With 4 cores: 2
		// - 1 = 1. With 1 core, 0 - 1 is raised to 1.
		return Math.max(1, half - Math.max(1, half / 6));
	}

	public static int maxThreads() {
		return Math.max(1, Runtime.getRuntime().availableProcessors());
	}

	public TerrainSettings terrainSettings() {
		return new TerrainSettings(this.structures, this.trees, this.waterFeatures, this.foliage);
	}

	private static VoxySeedGenConfig load() {
		// A dedicated server uses the defaults and writes no file.
		if (Services.platform().dedicatedServer()) {
			return new VoxySeedGenConfig();
		}
		if (!Files.exists(file())) {
			final var fresh = new VoxySeedGenConfig();
			// A missing file is written out with the defaults so there is one to edit.
			fresh.save();
			return fresh;
		}
		try (final var reader = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
			final var loaded = GSON.fromJson(reader, VoxySeedGenConfig.class);
			// An empty file gives null; the defaults are used and not written back.
			if (loaded == null) {
				return new VoxySeedGenConfig();
			}
			// Gson builds the object through the no-argument constructor, so fields missing from
			// the file keep their defaults. The clamping then runs on the whole object.
			loaded.clampToRanges();
			return loaded;
		} catch (IOException | RuntimeException unreadable) {
			VoxySeedGen.LOGGER.warn("Could not read {}, falling back to defaults", file(), unreadable);
			return new VoxySeedGenConfig();
		}
	}

	/** Clamps loaded values into their ranges. */
	private void clampToRanges() {
		// Uses extendedDistance as read from the same file.
		this.fillRadius = Mth.m_14045_(this.fillRadius, MIN_RADIUS, this.maxFillRadius());
		this.distantReach = Mth.m_14045_(this.distantReach, MIN_DISTANT_REACH, MAX_DISTANT_REACH);
		this.realChunkRadius = Mth.m_14045_(this.realChunkRadius, 1, MAX_REAL_RADIUS);
		// A file written on a machine with more cores is cut down to this one. Clamped values are
		// not written back.
		this.threads = Mth.m_14045_(this.threads, 1, maxThreads());
	}

	public void save() {
		try {
			Files.createDirectories(file().getParent());
			try (final var writer = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
				GSON.toJson(this, writer);
			}
		} catch (IOException | RuntimeException unwritable) {
			VoxySeedGen.LOGGER.warn("Could not write {}", file(), unwritable);
		}
	}
}
