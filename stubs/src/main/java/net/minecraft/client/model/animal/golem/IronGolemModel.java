// Stand-in for Minecraft's IronGolemModel: only the members that the mod calls.
package net.minecraft.client.model.animal.golem;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.state.IronGolemRenderState;

/** The iron golem's model. */
public class IronGolemModel extends EntityModel<IronGolemRenderState> {
    public IronGolemModel(ModelPart root) {
        super(root);
    }

    /** The golem's layer before baking; the console host bakes no shapes, so the mesh is bare. */
    public static LayerDefinition createBodyLayer() {
        // The game's layer instead holds the golem's head, body, arms and legs.
        return LayerDefinition.create(new MeshDefinition(), 128, 128);
    }
}
