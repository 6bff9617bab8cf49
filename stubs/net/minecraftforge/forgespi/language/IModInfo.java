// Stand-in for Forge's IModInfo: what a mod declares about itself.
package net.minecraftforge.forgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    ArtifactVersion getVersion();

    /** The file the mod came from, or null. */
    IModFileInfo getOwningFile();
}
