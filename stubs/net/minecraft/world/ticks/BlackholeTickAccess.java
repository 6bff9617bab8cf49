// Stand-in for Minecraft's BlackholeTickAccess: a tick access that keeps nothing.
package net.minecraft.world.ticks;

public final class BlackholeTickAccess {
    private static final LevelTickAccess<Object> NOTHING = new LevelTickAccess<>() {
    };

    private BlackholeTickAccess() {
    }

    @SuppressWarnings("unchecked")
    public static <T> LevelTickAccess<T> m_193145_() {
        return (LevelTickAccess<T>) NOTHING;
    }
}
