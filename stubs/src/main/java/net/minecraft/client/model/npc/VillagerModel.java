// Stand-in for Minecraft's VillagerModel: only the members that the mod calls.
package net.minecraft.client.model.npc;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;

/** The villager's model. */
public class VillagerModel extends EntityModel<VillagerRenderState> {
    public VillagerModel(ModelPart root) {
        super(root);
    }

    /** The villager's parts before baking; the console host bakes no shapes, so the mesh is bare. */
    public static net.minecraft.client.model.geom.builders.MeshDefinition createBodyModel() {
        // The game's mesh instead holds the villager's head, body, arms and legs.
        return new net.minecraft.client.model.geom.builders.MeshDefinition();
    }
}
