// Stand-in for Minecraft's MinecartRenderer: only the members that the mod calls. Draws a minecart
// with the model of the given layer; the console host draws nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;

public class MinecartRenderer extends EntityRenderer<AbstractMinecart, EntityRenderState> {
    /**
     * The layer is ignored here, unlike Minecraft, which bakes the minecart model from it.
     */
    public MinecartRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer) {
        super(context);
        this.shadowRadius = 0.7F;
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }
}
