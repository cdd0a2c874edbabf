// Stand-in for GeckoLib's AnimatableManager: only the members that the mod calls.
package com.geckolib.animatable.manager;

public class AnimatableManager {
    private final java.util.Map<String, com.geckolib.animation.AnimationController<?>> controllers = new java.util.LinkedHashMap<>();

    /** The manager of one animatable: the controllers it registers, by name. */
    public AnimatableManager(com.geckolib.animatable.GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar();
        animatable.registerControllers(registrar);
        for (com.geckolib.animation.AnimationController<?> c : registrar.controllers()) controllers.put(c.getName(), c);
    }

    public java.util.Map<String, com.geckolib.animation.AnimationController<?>> getAnimationControllers() { return controllers; }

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
