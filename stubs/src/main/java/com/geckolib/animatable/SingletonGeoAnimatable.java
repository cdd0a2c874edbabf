// Stand-in for GeckoLib's SingletonGeoAnimatable: only the members that the mod calls.
package com.geckolib.animatable;

/** One animatable shared by many objects (an item, or a model drawn for several entities). */
public interface SingletonGeoAnimatable extends GeoAnimatable {
    java.util.Set<SingletonGeoAnimatable> SYNCED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Lets the server trigger animations of this animatable on the clients. */
    static void registerSyncedAnimatable(GeoAnimatable animatable) {
        if (animatable instanceof SingletonGeoAnimatable s) SYNCED.add(s);
    }

    /** Starts a triggerable animation for the object it is drawn for; the stand-in only records it. */
    default void triggerAnim(net.minecraft.world.entity.Entity relatedEntity, String controllerName, String animName) {
        getAnimatableInstanceCache().trigger(controllerName, animName);
    }
}
