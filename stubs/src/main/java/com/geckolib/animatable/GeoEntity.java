// Stand-in for GeckoLib's GeoEntity: only the members that the mod calls.
package com.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {
    /** Starts a triggerable animation on the named controller; the stand-in only records it. */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().trigger(controllerName, animName);
    }
}
