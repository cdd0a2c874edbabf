// Stand-in for GeckoLib's GeoBone: only the members that the mod calls.
package com.geckolib.cache.model;

import com.mojang.blaze3d.vertex.PoseStack;


import java.util.List;


/** A named bone of a baked model, with its child bones. */
public class GeoBone {
    private final String name;
    private final List<GeoBone> children;

    public GeoBone(String name, List<GeoBone> children) {
        this.name = name;
        this.children = children;
    }

    public String name() {
        return name;
    }

    /** The x of the bone's pivot point; the stand-in's bones pivot at the origin. */
    public float pivotX() {
        return 0;
    }

    /** Moves the pose from this bone's pivot to the model origin; the stand-in's bones pivot at the origin. */
    public void translateAwayFromPivotPoint(PoseStack poseStack) {
    }

    /** The child bones, as GeckoLib hands them out: an array. */
    public GeoBone[] children() {
        return children.toArray(GeoBone[]::new);
    }
}
