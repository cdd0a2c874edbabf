// Stand-in for Minecraft's MeshDefinition: only the members that the mod calls.
package net.minecraft.client.model.geom.builders;

/** The tree of parts of a model, before it is baked. */
public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(CubeListBuilder.create(), net.minecraft.client.model.geom.PartPose.ZERO);

    public PartDefinition getRoot() {
        return root;
    }
}
