package mobius.voxyseedgen.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.platform.Services;

/**
 * Whether this server lets clients with this mod draw its world's distant terrain from its seed.
 *
 * <p>Off by default, and kept in a file of its own, which a dedicated server writes out when it is
 * missing.
 */
public final class ServerShare {
	/**
	 * Kept apart from the client's voxyseedgen.json, which a dedicated server never writes.
	 */
	private static Path file() {
		return Services.platform().configDir().resolve("voxyseedgen-server.json");
	}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * Volatile so that the unlocked first read in get() sees a fully loaded object.
	 */
	private static volatile ServerShare instance;

	/** Whether clients may draw this world from its seed. */
	public boolean shareSeedWithClients = false;

	/**
	 * Loaded once, on first use; later changes to the file are not read.
	 */
	public static ServerShare get() {
		var local = instance;
		if (local == null) {
			synchronized (ServerShare.class) {
				local = instance;
				if (local == null) {
					local = load();
					instance = local;
				}
			}
		}
		return local;
	}

	public static boolean sharing() {
		return get().shareSeedWithClients;
	}

	private static ServerShare load() {
		if (Files.exists(file())) {
			try (final var reader = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
				final var loaded = GSON.fromJson(reader, ServerShare.class);
				// Gson gives null for an empty file, which falls through to the defaults below.
				if (loaded != null) {
					return loaded;
				}
			} catch (IOException | RuntimeException unreadable) {
				VoxySeedGen.LOGGER.warn(
					"Could not read {}, so this server is not sharing its world", file(), unreadable);
			}
			// A file that cannot be read means not sharing. That file is not rewritten, so the
			// operator's copy is left as it was.
			return new ServerShare();
		}
		final var fresh = new ServerShare();
		// Only a dedicated server creates the file; otherwise the default stays in memory.
		if (Services.platform().dedicatedServer()) {
			// Written out so the server's operator has a file to edit.
			fresh.save();
		}
		return fresh;
	}

	public void save() {
		try {
			Files.createDirectories(file().getParent());
			try (final var writer = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
				GSON.toJson(this, writer);
			}
			// Logged only after a write that succeeded.
			VoxySeedGen.LOGGER.info(
				"Voxy SeedGen wrote {}. Set shareSeedWithClients to true to let "
					+ "clients with this mod draw this world's distant terrain from its seed.", file());
		} catch (IOException | RuntimeException unwritable) {
			VoxySeedGen.LOGGER.warn("Could not write {}", file(), unwritable);
		}
	}
}
