// Stand-in for GeckoLib's GeoRenderer: only the members that the mod calls.
package com.geckolib.renderer.base;

public interface GeoRenderer<T, U, V> {
}
