// Stand-in for GeckoLib's GeoRenderState: only the members that the mod calls.
package com.geckolib.renderer.base;

public class GeoRenderState {
}
