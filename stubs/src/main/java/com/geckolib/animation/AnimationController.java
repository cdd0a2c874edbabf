// Stand-in for GeckoLib's AnimationController: only the members that the mod calls.
package com.geckolib.animation;

public class AnimationController<T> {
}
