// Stand-in for GeckoLib's BakedGeoModel: only the members that the mod calls.
package com.geckolib.cache.model;

public class BakedGeoModel {
}
