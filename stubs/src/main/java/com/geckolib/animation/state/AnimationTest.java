// Stand-in for GeckoLib's AnimationTest: only the members that the mod calls.
package com.geckolib.animation.state;

public class AnimationTest<T> {
}
