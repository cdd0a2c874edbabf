// Stand-in for GeckoLib's GeoRenderLayer: only the members that the mod calls.
package com.geckolib.renderer.layer;

public class GeoRenderLayer<T, U, V> {
}
