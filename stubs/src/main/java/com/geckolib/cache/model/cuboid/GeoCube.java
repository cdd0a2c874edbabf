// Stand-in for GeckoLib's GeoCube: only the members that the mod calls.
package com.geckolib.cache.model.cuboid;

import com.geckolib.cache.model.GeoQuad;


public record GeoCube(GeoQuad[] quads) {
}
