// Stand-in for GeckoLib's GeoAnimatable: only the members that the mod calls.
package com.geckolib.animatable;

public interface GeoAnimatable {
    /** Adds this animatable's animation controllers. */
    void registerControllers(com.geckolib.animatable.manager.AnimatableManager.ControllerRegistrar controllers);
    com.geckolib.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache();
}
