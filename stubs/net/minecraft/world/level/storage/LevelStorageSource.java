// Stand-in for Minecraft's LevelStorageSource: a folder of saves, each opened as a LevelStorageAccess.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    /** One open save. */
    public class LevelStorageAccess implements AutoCloseable {
        private final String levelId;
        private final Path levelDir;

        LevelStorageAccess(String levelId) {
            this.levelId = levelId;
            this.levelDir = LevelStorageSource.this.baseDir.resolve(levelId);
        }

        /** deleteLevel: deletes the save folder and everything in it. */
        public void m_78311_() throws IOException {
            if (!Files.exists(this.levelDir)) {
                return;
            }
            try (Stream<Path> walk = Files.walk(this.levelDir)) {
                for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }

        /**
         * Does nothing here; Minecraft's releases the save's session lock.
         */
        @Override
        public void close() {
        }
    }
}
