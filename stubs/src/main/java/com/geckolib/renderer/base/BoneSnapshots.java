// Stand-in for GeckoLib's BoneSnapshots: only the members that the mod calls.
package com.geckolib.renderer.base;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;


/** Per-frame changes to a model's bones: hide them, turn them, scale them. */
public class BoneSnapshots {
    private final Map<String, Snapshot> snapshots = new HashMap<>();
    private final BakedGeoModel model;

    public BoneSnapshots(BakedGeoModel model) {
        this.model = model;
    }

    /** Changes the named bone, if the model has it. */
    public void ifPresent(String name, Consumer<Snapshot> change) {
        model.getBone(name).ifPresent(b -> change.accept(get(b)));
    }

    public Snapshot get(GeoBone bone) {
        return snapshots.computeIfAbsent(bone.name(), n -> new Snapshot(bone));
    }

    /** The changes to one bone for this frame. */
    public static class Snapshot {
        private final GeoBone bone;
        private boolean skipRender;
        private boolean skipChildrenRender;
        private float rotX;
        private float rotY;
        private float rotZ;
        /**
         * Scale and translation are only stored in this stub, with no getters and nothing applying
         * them to a bone, whereas GeckoLib poses bones from snapshot values when drawing.
         */
        private float scaleX = 1;
        private float scaleY = 1;
        private float scaleZ = 1;
        private float translateX;
        private float translateY;
        private float translateZ;

        public Snapshot(GeoBone bone) {
            this.bone = bone;
        }

        /** The bone this snapshot changes. */
        public GeoBone getBone() {
            return bone;
        }

        public Snapshot setRotation(float x, float y, float z) {
            return setRotX(x).setRotY(y).setRotZ(z);
        }

        public Snapshot setTranslateX(float t) {
            translateX = t;
            return this;
        }

        public Snapshot setTranslateY(float t) {
            translateY = t;
            return this;
        }

        public Snapshot setTranslateZ(float t) {
            translateZ = t;
            return this;
        }

        public Snapshot setTranslation(float x, float y, float z) {
            return setTranslateX(x).setTranslateY(y).setTranslateZ(z);
        }

        public Snapshot skipRender(boolean skip) {
            skipRender = skip;
            return this;
        }

        public Snapshot skipChildrenRender(boolean skip) {
            skipChildrenRender = skip;
            return this;
        }

        public boolean isSkipRender() {
            return skipRender;
        }

        public boolean isSkipChildrenRender() {
            return skipChildrenRender;
        }

        public float getRotX() {
            return rotX;
        }

        public float getRotY() {
            return rotY;
        }

        public float getRotZ() {
            return rotZ;
        }

        public Snapshot setRotX(float r) {
            rotX = r;
            return this;
        }

        public Snapshot setRotY(float r) {
            rotY = r;
            return this;
        }

        public Snapshot setRotZ(float r) {
            rotZ = r;
            return this;
        }

        public Snapshot setScaleX(float s) {
            scaleX = s;
            return this;
        }

        public Snapshot setScaleY(float s) {
            scaleY = s;
            return this;
        }

        public Snapshot setScaleZ(float s) {
            scaleZ = s;
            return this;
        }

        public Snapshot setScale(float x, float y, float z) {
            return setScaleX(x).setScaleY(y).setScaleZ(z);
        }
    }
}
