// Stand-in for Minecraft's WorldData: the settings of the saved world.
package net.minecraft.world.level.storage;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

public interface WorldData {
    default FeatureFlagSet enabledFeatures() {
        // Minecraft reads the world's data configuration instead.
        return FeatureFlags.VANILLA_SET;
    }
}
