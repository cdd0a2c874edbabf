// Stand-in for GeckoLib's AnimationTest: only the members that the mod calls.
package com.geckolib.animation.state;

public class AnimationTest<T extends com.geckolib.animatable.GeoAnimatable> {
    private final T animatable;
    private final com.geckolib.animation.AnimationController<T> controller;
    private final boolean moving;
    private com.geckolib.animation.RawAnimation animation;

    public AnimationTest(T animatable, com.geckolib.animation.AnimationController<T> controller, boolean moving) {
        this.animatable = animatable;
        this.controller = controller;
        this.moving = moving;
    }

    public T animatable() { return animatable; }

    public com.geckolib.animation.AnimationController<T> controller() { return controller; }

    public boolean isMoving() { return moving; }

    /** The animation chosen in this test, or null. */
    public com.geckolib.animation.RawAnimation animation() { return animation; }

    public com.geckolib.animation.object.PlayState setAndContinue(com.geckolib.animation.RawAnimation animation) {
        this.animation = animation;
        return com.geckolib.animation.object.PlayState.CONTINUE;
    }
}
