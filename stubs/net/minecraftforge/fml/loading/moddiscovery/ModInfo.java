// Stand-in for Forge's ModInfo: a loaded mod's id, name, version and, when it has one, the root of its jar.
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModInfo implements IModInfo {
    private final String id;
    private final String displayName;
    private final ArtifactVersion version;
    private final Path root;

    /** root may be null for a mod with no files (the game, the loader). */
    public ModInfo(String id, String displayName, String version, Path root) {
        this.id = id;
        this.displayName = displayName;
        this.version = new DefaultArtifactVersion(version);
        this.root = root;
    }

    @Override
    public String getModId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ArtifactVersion getVersion() {
        return version;
    }

    @Override
    public IModFileInfo getOwningFile() {
        return root == null ? null : () -> () -> () -> root;
    }
}
