// Stand-in for GeckoLib's AnimatableInstanceCache: only the members that the mod calls.
package com.geckolib.animatable.instance;

public class AnimatableInstanceCache {
    private final Object animatable;
    private final java.util.Map<String, String> triggered = new java.util.LinkedHashMap<>();
    public AnimatableInstanceCache(Object animatable) { this.animatable = animatable; }
    /** The animation last triggered on each controller. */
    public java.util.Map<String, String> triggered() { return triggered; }
    public void trigger(String controllerName, String animName) { triggered.put(controllerName, animName); }

    private final java.util.Map<Long, com.geckolib.animatable.manager.AnimatableManager> managers = new java.util.HashMap<>();

    /** The manager for one instance (an entity by its id), made on first use. */
    public com.geckolib.animatable.manager.AnimatableManager getManagerForId(long uniqueId) {
        return managers.computeIfAbsent(uniqueId,
                id -> new com.geckolib.animatable.manager.AnimatableManager((com.geckolib.animatable.GeoAnimatable) animatable));
    }
}
