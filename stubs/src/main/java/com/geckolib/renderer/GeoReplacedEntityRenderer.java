// Stand-in for GeckoLib's GeoReplacedEntityRenderer: only the members that the mod calls.
package com.geckolib.renderer;

public class GeoReplacedEntityRenderer<T, U, V> {
}
