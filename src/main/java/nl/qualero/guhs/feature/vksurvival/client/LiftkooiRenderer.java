/*
 * Draws the lift-cage entity as two standalone models: the frame lit by the world and the lamp at
 * full brightness. It casts no ground shadow.
 */
package nl.qualero.guhs.feature.vksurvival.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import nl.qualero.guhs.feature.vksurvival.LiftkooiEntity;

/** De liftkooi als model in twee lagen: het raamwerk en het lampje. */
public class LiftkooiRenderer extends EntityRenderer<LiftkooiEntity, EntityRenderState> {

    public LiftkooiRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A shadow radius of 0 switches off the entity's ground shadow.
        this.shadowRadius = 0;
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }

    @Override
    public void submit(EntityRenderState state, PoseStack pose, SubmitNodeCollector c, CameraRenderState camera) {
        pose.pushPose();
        // The model is built in block space from 0 to 1, so this half-block shift on X and Z
        // centres it on the entity's position.
        pose.translate(-0.5, 0, -0.5);
        VkClient.model(pose, c, "liftkooi", state.lightCoords);
        // Het lampje brandt altijd op vol licht.
        VkClient.model(pose, c, "liftkooi_lamp", 0xF000F0);
        pose.popPose();
        // Called after popPose, so anything the base renderer adds uses the untranslated pose.
        super.submit(state, pose, c, camera);
    }
}
