package mobius.voxyseedgen;

import mobius.voxyseedgen.config.ServerShare;
import mobius.voxyseedgen.platform.Services;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common entry point for every platform and side.
 */
public final class VoxySeedGen {
	public static final String MOD_ID = "voxyseedgen";

	public static final Logger LOGGER = LoggerFactory.getLogger("VoxySeedGen");

	private VoxySeedGen() {
	}

	/** Logs what this side does with the mod. */
	public static void loaded() {
		// A dedicated server draws nothing, so its line reports only whether the seed is shared; a
		// client names its platform instead.
		if (Services.platform().dedicatedServer()) {
			LOGGER.info("Voxy SeedGen is loaded to share this world's seed with clients that can draw it themselves. Nothing is drawn here. Sharing is {}.", ServerShare.sharing() ? "on" : "off");
		} else {
			LOGGER.info("Voxy SeedGen loaded on {}", Services.platform().name());
		}
	}
}
