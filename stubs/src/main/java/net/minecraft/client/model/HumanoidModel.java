// Stand-in for Minecraft's HumanoidModel: only the members that the mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/** A model with a head, a hat, a body, two arms and two legs. */
public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    /** How an arm is held. */
    public enum ArmPose {
        /**
         * Only two poses here, while the game's enum has more, such as blocking and bow poses.
         */
        EMPTY,
        ITEM
    }

    public HumanoidModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.hat = this.head.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /** Moves the pose to the given arm, where a held item sits. */
    public void translateToHand(T state, net.minecraft.world.entity.HumanoidArm arm, com.mojang.blaze3d.vertex.PoseStack pose) {
        (arm == net.minecraft.world.entity.HumanoidArm.LEFT ? leftArm : rightArm).translateAndRotate(pose);
    }
}
