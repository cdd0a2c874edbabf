// Stand-in for GeckoLib's GeoEntity: only the members that the mod calls.
package com.geckolib.animatable;

public interface GeoEntity {
}
