/*
 * Detects Voxy Worldgen by checking each loaded mod's id and name against a loose match. When it
 * is found and a player exists, entered posts three chat lines: a bold red heading and two grey
 * lines of advice.
 */
package mobius.voxyseedgen.config;

import java.util.Locale;

import mobius.voxyseedgen.platform.Platform;
import mobius.voxyseedgen.platform.Services;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Detects Voxy Worldgen and warns about it in chat.
 */
public final class VoxyWorldgen {
	private VoxyWorldgen() {}

	/**
	 * Whether a loaded mod's id or name reads as Voxy Worldgen.
	 */
	public static boolean present() {
		for (final Platform.Mod mod : Services.platform().mods()) {
			if (looksLikeIt(mod.id()) || looksLikeIt(mod.name())) {
				return true;
			}
		}
		return false;
	}

	private static boolean looksLikeIt(final String text) {
		if (text == null) {
			return false;
		}
		// Lowercases the text and drops underscores, hyphens and spaces. For example,
		// "Voxy_World-Gen" becomes "voxyworldgen". Both words must then appear, in either order.
		final String flat = text.toLowerCase(Locale.ROOT)
			.replace("_", "")
			.replace("-", "")
			.replace(" ", "");
		return flat.contains("voxy") && flat.contains("worldgen");
	}

	/** Says so in chat when it is present. */
	public static void entered() {
		if (!present()) {
			return;
		}
		final Minecraft client = Minecraft.m_91087_();
		// With no player yet there is no one to message, so nothing is sent.
		if (client.f_91074_ == null) {
			return;
		}
		client.f_91074_.m_5661_(
			Component.m_237113_("Voxy Worldgen detected")
				.m_130944_(ChatFormatting.RED, ChatFormatting.BOLD),
			false);
		client.f_91074_.m_5661_(
			Component.m_237113_("It generates real chunks to feed Voxy, which is slow and will lag the game.")
				.m_130940_(ChatFormatting.GRAY),
			false);
		client.f_91074_.m_5661_(
			Component.m_237113_("Voxy SeedGen has its own real chunk generation radius. Uninstall Voxy Worldgen.")
				.m_130940_(ChatFormatting.GRAY),
			false);
	}
}
