// Stand-in for Minecraft's PlayerModel: only the members that the mod calls.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/** The player's model: a humanoid with wide or slim arms. */
public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
    }

    /** Poses the player's parts for this state. */
    @Override
    public void setupAnim(AvatarRenderState state) {
        super.setupAnim(state);
    }
}
