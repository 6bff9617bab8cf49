// Stand-in for cpw's SecureJar (created by h1, with Forge): a jar whose root can be read as a folder.
package cpw.mods.jarhandling;

import java.nio.file.Path;

@FunctionalInterface
public interface SecureJar {
    Path getRootPath();
}
