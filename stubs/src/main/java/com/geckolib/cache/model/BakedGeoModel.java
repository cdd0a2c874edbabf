// Stand-in for GeckoLib's BakedGeoModel: only the members that the mod calls.
package com.geckolib.cache.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;


/** A model's bones, top-level and by name. The console host loads no model files, so its models are empty. */
public class BakedGeoModel {
    public static final BakedGeoModel EMPTY = new BakedGeoModel(List.of());

    private final List<GeoBone> topLevelBones;
    private final Supplier<Map<String, GeoBone>> boneLookup;

    public BakedGeoModel(List<GeoBone> topLevelBones) {
        this.topLevelBones = topLevelBones;
        Map<String, GeoBone> all = new LinkedHashMap<>();
        for (GeoBone b : topLevelBones) collect(b, all);
        Map<String, GeoBone> lookup = Collections.unmodifiableMap(all);
        this.boneLookup = () -> lookup;
    }

    private static void collect(GeoBone bone, Map<String, GeoBone> into) {
        into.put(bone.name(), bone);
        for (GeoBone c : bone.children()) collect(c, into);
    }

    public List<GeoBone> topLevelBones() {
        return topLevelBones;
    }

    public Supplier<Map<String, GeoBone>> boneLookup() {
        return boneLookup;
    }

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(boneLookup.get().get(name));
    }
}
