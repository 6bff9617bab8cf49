/*
 * Builds the mod's page of options for Sodium's video settings, in three groups: general
 * behaviour, real chunks, and which features are generated. Every option reads and writes through
 * one shared storage, so each option edits the same config object and a save writes that whole
 * object to its file. Two helpers build the options: one makes tick boxes and one makes sliders.
 * The distances entry only changes screens. Its control draws a row that, on a left click, opens
 * DistanceScreen over the current screen, and that screen is passed the current one to return to.
 */
package mobius.voxyseedgen.config;

import com.google.common.collect.ImmutableList;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;

import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.gui.options.OptionGroup;
import me.jellysquid.mods.sodium.client.gui.options.OptionImpact;
import me.jellysquid.mods.sodium.client.gui.options.OptionImpl;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;
import me.jellysquid.mods.sodium.client.gui.options.control.Control;
import me.jellysquid.mods.sodium.client.gui.options.control.ControlElement;
import me.jellysquid.mods.sodium.client.gui.options.control.SliderControl;
import me.jellysquid.mods.sodium.client.gui.options.control.TickBoxControl;
import me.jellysquid.mods.sodium.client.gui.options.storage.OptionStorage;
import me.jellysquid.mods.sodium.client.util.Dim2i;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The mod's page in Sodium's video settings. */
public final class VoxySeedGenSodiumMenu {
	private VoxySeedGenSodiumMenu() {}

	/**
	 * getData fetches the singleton on each call, so these options and DistanceScreen always edit
	 * the same instance; save writes every field of it, not just the option that changed.
	 */
	private static final OptionStorage<VoxySeedGenConfig> STORAGE = new OptionStorage<>() {
		@Override
		public VoxySeedGenConfig getData() {
			return VoxySeedGenConfig.get();
		}

		@Override
		public void save() {
			VoxySeedGenConfig.get().save();
		}
	};

	/**
	 * The slider bounds match what clampToRanges allows on load: 1 to maxThreads() for threads and
	 * 1 to MAX_REAL_RADIUS for the real chunk radius, so a loaded value always lies on its slider.
	 */
	public static OptionPage page() {
		// The Threads slider takes maxThreads() when the page is built.
		return new OptionPage(Component.m_237113_("Voxy SeedGen"), ImmutableList.of(
			OptionGroup.createBuilder()
				.add(distances())
				.add(flag(
					"Continuous", "Generates on joining a world and keeps the generation distance filled "
						+ "as the player moves. Off generates once, on request.",
					OptionImpact.HIGH,
					(config, value) -> config.continuous = value, config -> config.continuous))
				.add(flag(
					"N-sized worldgen", "Generates each area at the detail level Voxy draws it at, and "
						+ "finer as the camera approaches. Off generates block detail everywhere.",
					OptionImpact.HIGH,
					(config, value) -> config.detailByDistance = value, config -> config.detailByDistance))
				.add(flag(
					"Debug", "Reports progress and a summary of each run in chat. The log holds both either way.",
					null,
					(config, value) -> config.debug = value, config -> config.debug))
				.add(number("Threads", "Threads building terrain. More generates faster and leaves less "
					+ "for the game and for Voxy's own meshing and saving.",
					1, VoxySeedGenConfig.maxThreads(), OptionImpact.HIGH,
					value -> Component.m_237113_(Integer.toString(value)),
					((config, value) -> config.threads = value), config -> config.threads))
				.build(),

			OptionGroup.createBuilder()
				.add(flag(
					"Real chunks", "Has the game generate real chunks close by, over the terrain drawn "
						+ "from the seed. Adds what a seed cannot be read for, caves above all, and costs what ordinary chunk generation costs.",
					OptionImpact.HIGH,
					(config, value) -> config.realChunks = value, config -> config.realChunks))
				.add(number("Real chunk distance", "Radius of real chunks kept around the player, in chunks.",
					1, VoxySeedGenConfig.MAX_REAL_RADIUS, OptionImpact.HIGH,
					value -> Component.m_237113_(value + " chunks"),
					((config, value) -> config.realChunkRadius = value), config -> config.realChunkRadius))
				.build(),

			OptionGroup.createBuilder()
				.add(flag(
					"Structures", "Villages, outposts, temples and the other structures. Applies to "
						+ "terrain generated from now on.",
					null,
					(config, value) -> config.structures = value, config -> config.structures))
				.add(flag(
					"Trees", "Trees, and the scattered decoration of the Nether and the End. Applies "
						+ "to terrain generated from now on.",
					null,
					(config, value) -> config.trees = value, config -> config.trees))
				.add(flag(
					"Foliage", "Grass, ferns and flowers, from each biome's own definitions. Drawn at "
						+ "block detail only, where Voxy draws individual blocks.",
					OptionImpact.HIGH,
					(config, value) -> config.foliage = value, config -> config.foliage))
				.add(flag(
					"Water features", "Kelp, sea ice and the ice sheets around icebergs. Applies to "
						+ "terrain generated from now on.",
					null,
					(config, value) -> config.waterFeatures = value, config -> config.waterFeatures))
				.build()));
	}

	/**
	 * Makes a tick box bound to one boolean of the config through the given setter and getter.
	 */
	private static Option<Boolean> flag(
		final String name,
		final String tooltip,
		final OptionImpact impact,
		final BiConsumer<VoxySeedGenConfig, Boolean> write,
		final Function<VoxySeedGenConfig, Boolean> read) {
		final var option = OptionImpl.createBuilder(Boolean.class, STORAGE)
			.setName(Component.m_237113_(name))
			.setTooltip(Component.m_237113_(tooltip))
			.setControl(TickBoxControl::new)
			.setBinding(write, read);
		// A null impact leaves the impact unset. Debug, Structures, Trees and Water features pass
		// null.
		if (impact != null) {
			option.setImpact(impact);
		}
		return option.build();
	}

	/**
	 * Makes a slider from `from` to `to` in steps of 1, labelled by `format`; for example, the
	 * real chunk distance at 32 reads "32 chunks".
	 */
	private static Option<Integer> number(
		final String name,
		final String tooltip,
		final int from,
		final int to,
		final OptionImpact impact,
		final IntFunction<Component> format,
		final BiConsumer<VoxySeedGenConfig, Integer> write,
		final Function<VoxySeedGenConfig, Integer> read) {
		return OptionImpl.createBuilder(Integer.class, STORAGE)
			.setName(Component.m_237113_(name))
			.setTooltip(Component.m_237113_(tooltip))
			.setControl(option -> new SliderControl(option, from, to, 1, format::apply))
			.setImpact(impact)
			.setBinding(write, read)
			.build();
	}

	/**
	 * Opens the distances on a screen of their own, where each is explained in words.
	 */
	private static Option<Boolean> distances() {
		// The binding writes nothing and always reads false. The option never changes the config
		// or holds a pending change; its row only serves as a button.
		return OptionImpl.createBuilder(Boolean.class, STORAGE)
			.setName(Component.m_237113_("Distances..."))
			.setTooltip(Component.m_237113_("Generation distance, and the extended distance that draws "
				+ "out to the world border. Typed in chunks, or \"World border\"."))
			.setControl(Opener::new)
			.setBinding((config, ignored) -> {}, config -> false)
			.build();
	}

	// A control whose row opens DistanceScreen when clicked.
	private static final class Opener implements Control<Boolean> {
		private final Option<Boolean> option;

		private Opener(final Option<Boolean> option) {
			this.option = option;
		}

		@Override
		public Option<Boolean> getOption() {
			return this.option;
		}

		@Override
		public ControlElement<Boolean> createElement(final Dim2i dim) {
			// Each call gives a new Row for the dimensions Sodium lays it out in.
			return new Row(this.option, dim);
		}

		@Override
		public int getMaxWidth() {
			return 70;
		}
	}

	private static final class Row extends ControlElement<Boolean> {
		private Row(final Option<Boolean> option, final Dim2i dim) {
			super(option, dim);
		}

		@Override
		public boolean m_6375_(final double mouseX, final double mouseY, final int button) {
			// Only the primary button counts, and only inside the row. Anything else returns
			// false, so the click is left to other handlers.
			if (button != 0 || !this.getDimensions().containsCursor(mouseX, mouseY)) {
				return false;
			}
			final var client = Minecraft.m_91087_();
			// The screen showing now becomes the parent that DistanceScreen returns to when
			// closed.
			client.m_91152_(new DistanceScreen(client.f_91080_));
			return true;
		}
	}
}
