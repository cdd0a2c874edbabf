// Stand-in for GeckoLib's AnimatableManager: only the members that the mod calls.
package com.geckolib.animatable.manager;

public class AnimatableManager {
    /** Collects the controllers an animatable registers. */
    public static class ControllerRegistrar {
        private final java.util.List<com.geckolib.animation.AnimationController<?>> controllers = new java.util.ArrayList<>();

        public ControllerRegistrar add(com.geckolib.animation.AnimationController<?>... controllers) {
            this.controllers.addAll(java.util.List.of(controllers));
            return this;
        }

        public java.util.List<com.geckolib.animation.AnimationController<?>> controllers() { return controllers; }
    }
}
