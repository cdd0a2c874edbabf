// Stand-in for GeckoLib's GeoBlockRenderer: only the members that the mod calls.
package com.geckolib.renderer;

public class GeoBlockRenderer<T, U> {
}
