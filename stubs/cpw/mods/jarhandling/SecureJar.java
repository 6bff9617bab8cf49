// Stand-in for cpw's SecureJar: a jar whose root can be read as a folder.
package cpw.mods.jarhandling;

import java.nio.file.Path;

/**
 * Only getRootPath is declared, whereas cpw's SecureJar declares many more members.
 */
@FunctionalInterface
public interface SecureJar {
    Path getRootPath();
}
