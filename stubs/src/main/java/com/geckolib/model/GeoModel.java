// Stand-in for GeckoLib's GeoModel: only the members that the mod calls.
package com.geckolib.model;

public class GeoModel<T> {
}
