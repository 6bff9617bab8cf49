// Stand-in for Forge's FMLPaths: the game and config folders (the host sets them with loadAbsolutePaths).
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/**
 * Only two folders; Forge's FMLPaths also has the mods folder.
 */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
        this.absolute = Path.of(relative).toAbsolutePath().normalize();
    }

    /** Puts every folder under the given game folder. */
    public static void loadAbsolutePaths(Path gameDir) {
        for (FMLPaths path : values()) {
            path.absolute = gameDir.resolve(path.relative).toAbsolutePath().normalize();
        }
    }

    public Path get() {
        return absolute;
    }
}
