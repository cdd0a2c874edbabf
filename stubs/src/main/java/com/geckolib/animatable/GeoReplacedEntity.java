// Stand-in for GeckoLib's GeoReplacedEntity: only the members that the mod calls.
package com.geckolib.animatable;

/** An animatable drawn in place of another entity's model; one instance serves every such entity. */
public interface GeoReplacedEntity extends SingletonGeoAnimatable {
}
