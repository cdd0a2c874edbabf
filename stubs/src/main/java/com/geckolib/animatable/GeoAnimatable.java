// Stand-in for GeckoLib's GeoAnimatable: only the members that the mod calls.
package com.geckolib.animatable;

public interface GeoAnimatable {
}
