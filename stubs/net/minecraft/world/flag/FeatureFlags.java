// Stand-in for Minecraft's FeatureFlags: the default set of features.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlags {
    public static final FeatureFlagSet f_244332_ = new FeatureFlagSet(Set.of("vanilla"));

    private FeatureFlags() {
    }
}
