// Stand-in for Minecraft's CubeListBuilder: only the members that the mod calls.
package net.minecraft.client.model.geom.builders;

/** The cubes of one model part, before it is baked. */
public class CubeListBuilder {
    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }
}
