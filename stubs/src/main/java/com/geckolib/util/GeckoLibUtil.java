// Stand-in for GeckoLib's GeckoLibUtil: only the members that the mod calls.
package com.geckolib.util;

public class GeckoLibUtil {
    public static com.geckolib.animatable.instance.AnimatableInstanceCache createInstanceCache(com.geckolib.animatable.GeoAnimatable animatable) {
        return new com.geckolib.animatable.instance.AnimatableInstanceCache(animatable);
    }
}
