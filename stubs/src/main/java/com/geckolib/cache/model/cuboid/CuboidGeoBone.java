// Stand-in for GeckoLib's CuboidGeoBone: only the members that the mod calls.
package com.geckolib.cache.model.cuboid;

public class CuboidGeoBone {
}
