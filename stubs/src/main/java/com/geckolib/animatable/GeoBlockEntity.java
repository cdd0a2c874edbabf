// Stand-in for GeckoLib's GeoBlockEntity: only the members that the mod calls.
package com.geckolib.animatable;

public interface GeoBlockEntity {
}
