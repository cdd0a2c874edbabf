// Stand-in for GeckoLib's DefaultedEntityGeoModel: only the members that the mod calls.
package com.geckolib.model;

public class DefaultedEntityGeoModel<T> {
}
