// Stand-in for Minecraft's FeatureFlags: only the members that the mod calls.
package net.minecraft.world.flag;

public class FeatureFlags {
    /**
     * Empty here, unlike Minecraft, where the vanilla set holds the vanilla feature flag.
     */
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of();
}
