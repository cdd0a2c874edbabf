// Stand-in for GeckoLib's AnimationController: only the members that the mod calls.
package com.geckolib.animation;

public class AnimationController<T extends com.geckolib.animatable.GeoAnimatable> {
    /** Picks the animation for each frame. */
    @FunctionalInterface
    public interface AnimationStateHandler<A extends com.geckolib.animatable.GeoAnimatable> {
        com.geckolib.animation.object.PlayState handle(com.geckolib.animation.state.AnimationTest<A> test);
    }

    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> handler;
    private final java.util.Map<String, RawAnimation> triggerable = new java.util.LinkedHashMap<>();

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.handler = handler;
    }

    public String getName() { return name; }

    public AnimationStateHandler<T> getStateHandler() { return handler; }

    /** Registers an animation that triggerAnim can start by name. */
    public AnimationController<T> triggerableAnim(String animName, RawAnimation animation) {
        triggerable.put(animName, animation);
        return this;
    }
    /** Starts the current animation over from the top. */
    public void reset() { }
}
