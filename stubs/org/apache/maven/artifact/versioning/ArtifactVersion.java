// Stand-in for Maven's ArtifactVersion (created by h1, with Forge): a version, read through toString.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
}
