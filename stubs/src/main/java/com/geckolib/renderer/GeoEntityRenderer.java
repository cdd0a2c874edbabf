// Stand-in for GeckoLib's GeoEntityRenderer: only the members that the mod calls.
package com.geckolib.renderer;

public class GeoEntityRenderer<T, U> {
}
