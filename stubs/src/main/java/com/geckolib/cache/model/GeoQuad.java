// Stand-in for GeckoLib's GeoQuad: only the members that the mod calls.
package com.geckolib.cache.model;

public class GeoQuad {
}
