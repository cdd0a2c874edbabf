// Stand-in for GeckoLib's AutoGlowingGeoLayer: only the members that the mod calls.
package com.geckolib.renderer.layer.builtin;

public class AutoGlowingGeoLayer<T, U, V> {
}
