// Stand-in for Forge's IModFile: a mod's jar.
package net.minecraftforge.forgespi.locating;

import cpw.mods.jarhandling.SecureJar;

@FunctionalInterface
public interface IModFile {
    SecureJar getSecureJar();
}
