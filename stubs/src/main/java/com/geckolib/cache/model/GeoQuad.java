// Stand-in for GeckoLib's GeoQuad: only the members that the mod calls.
package com.geckolib.cache.model;

public record GeoQuad(GeoVertex[] vertices, float normalX, float normalY, float normalZ) {
}
