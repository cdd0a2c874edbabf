// Stand-in for Minecraft's ModelPart: only the members that the mod calls.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

/**
 * One part of a baked model: its pivot, rotation, scale, visibility and named children. The console host
 * loads no model files, so a part baked from a layer gives an empty child for any name it is asked for.
 */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final Map<String, ModelPart> children;
    private final boolean unloaded;

    public ModelPart(Map<String, ModelPart> children) {
        this(new LinkedHashMap<>(children), false);
    }

    private ModelPart(Map<String, ModelPart> children, boolean unloaded) {
        this.children = children;
        this.unloaded = unloaded;
    }

    /** A part of a model layer that the console host did not load. */
    public static ModelPart unloaded() {
        return new ModelPart(new LinkedHashMap<>(), true);
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        // The made child is kept, so asking again for the same name returns the same part, and its
        // own children are unloaded too.
        if (child == null && unloaded) children.put(name, child = unloaded());
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** This part's current pivot and rotation. */
    public PartPose storePose() {
        return new PartPose(x, y, z, xRot, yRot, zRot);
    }

    /** Sets the pose that this part goes back to when its model is posed again; the stand-in poses no model again, so it keeps none. */
    public void setInitialPose(PartPose pose) {
    }

    /** Moves and turns the pose to this part's pivot and rotation (and scale). */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            pose.mulPose(Axis.ZP.rotation(zRot));
            pose.mulPose(Axis.YP.rotation(yRot));
            pose.mulPose(Axis.XP.rotation(xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) pose.scale(xScale, yScale, zScale);
    }
}
