// Stand-in for Minecraft's DifficultyInstance: a difficulty at some time and moon phase. The mod only
// hands it to features, which read nothing of it here, so nothing is kept.
package net.minecraft.world;

public class DifficultyInstance {
    /**
     * Minecraft derives an effective difficulty from these four arguments; this stub drops them
     * all.
     */
    public DifficultyInstance(Difficulty base, long dayTime, long inhabitedTime, float moonBrightness) {
    }
}
