// Stand-in for Forge's IModFileInfo: a mod file's description.
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

@FunctionalInterface
public interface IModFileInfo {
    IModFile getFile();
}
