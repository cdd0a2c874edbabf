// Stand-in for GeckoLib's AnimatableManager: only the members that the mod calls.
package com.geckolib.animatable.manager;

public class AnimatableManager {
}
