// Stand-in for GeckoLib's CuboidGeoBone: only the members that the mod calls.
package com.geckolib.cache.model.cuboid;

import java.util.List;

import com.geckolib.cache.model.GeoBone;


/** A bone made of cubes. */
public class CuboidGeoBone extends GeoBone {
    public final GeoCube[] cubes;

    public CuboidGeoBone(String name, List<GeoBone> children, GeoCube[] cubes) {
        super(name, children);
        this.cubes = cubes;
    }
}
