// Stand-in for GeckoLib's DefaultedBlockGeoModel: only the members that the mod calls.
package com.geckolib.model;

public class DefaultedBlockGeoModel {
}
