// Stand-in for Minecraft's BeeRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.bee.Bee;

/** Draws a bee; the console host draws nothing. */
public class BeeRenderer extends MobRenderer<Bee, LivingEntityRenderState, EntityModel<LivingEntityRenderState>> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/bee/bee.png");

    public BeeRenderer(EntityRendererProvider.Context context) {
        super(context, new EntityModel<LivingEntityRenderState>(context.bakeLayer(ModelLayers.BEE)) { }, 0.4F);
    }

    @Override
    public LivingEntityRenderState createRenderState() {
        return new LivingEntityRenderState();
    }

    @Override
    public Identifier getTextureLocation(LivingEntityRenderState state) {
        // Always the plain texture here; Minecraft picks angry or nectar textures from the state.
        return TEXTURE;
    }
}
