// Stand-in for GeckoLib's SingletonGeoAnimatable: only the members that the mod calls.
package com.geckolib.animatable;

public interface SingletonGeoAnimatable {
}
