// Stand-in for GeckoLib's GeoCube: only the members that the mod calls.
package com.geckolib.cache.model.cuboid;

public class GeoCube {
}
