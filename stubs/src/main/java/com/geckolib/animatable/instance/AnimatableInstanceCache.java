// Stand-in for GeckoLib's AnimatableInstanceCache: only the members that the mod calls.
package com.geckolib.animatable.instance;

public class AnimatableInstanceCache {
}
