// Stand-in for GeckoLib's GeoVertex: only the members that the mod calls.
package com.geckolib.cache.model;

public record GeoVertex(float posX, float posY, float posZ, float texU, float texV) {
}
