// Stand-in for GeckoLib's GeoReplacedEntity: only the members that the mod calls.
package com.geckolib.animatable;

public interface GeoReplacedEntity {
}
