/*
 * Renders a mika with GeckoLib, using the model, texture and animations under the mika id and a
 * shadow radius of 0.5. The only bone change is turning the head bone toward where the entity is
 * looking.
 */
package nl.qualero.guhs.client;

import com.geckolib.constant.DefaultAnimations;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.MikaEntity;

/** Tekent een mika (en wat een mika-lijf deelt, zoals het larfje): het mika-model, kop naar de kijkrichting. */
public class MikaRenderer extends GeoEntityRenderer<MikaEntity, LivingEntityRenderState> {
    public MikaRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<>(Guhs.id("mika")));
        this.shadowRadius = 0.5f;
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots) {
        // Overriding this method leaves the head rotation as the only bone adjustment made per
        // frame.
        DefaultAnimations.hardcodedHeadRotation(info, snapshots, "head");
    }
}
