// Stand-in for Maven's ArtifactVersion: a version, read through toString.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
}
