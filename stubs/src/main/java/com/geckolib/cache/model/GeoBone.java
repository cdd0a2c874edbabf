// Stand-in for GeckoLib's GeoBone: only the members that the mod calls.
package com.geckolib.cache.model;

public class GeoBone {
}
