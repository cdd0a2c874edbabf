/*
 * Draws each hanging card as a two-sided square carrying its drawing, swaying around the entity's
 * yaw. extractRenderState copies the texture from TekeningCache (LEEG until the drawing arrives),
 * the yaw and a per-entity phase into State. submit combines these with ageInTicks into the pose
 * and emits both faces through TekeningRenderer.v.
 */
package nl.qualero.guhs.feature.guhwinter.tekenen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import nl.qualero.guhs.feature.guhwinter.tekenen.BoomKaartje;

/**
 * Een hangend kaartje. De tekening zit als textuur op het voorvlak en gespiegeld op het achtervlak.
 * Het kaartje draait rustig in de wind.
 */
public class BoomKaartjeRenderer extends EntityRenderer<BoomKaartje, BoomKaartjeRenderer.State> {

    /**
     * Half the card side, also used as the lift, so before the tilt the card spans 0.64 blocks and
     * its bottom edge sits at the entity origin.
     */
    private static final float H = 0.32F;
    /**
     * Half the card thickness: the front face lies at -D and the back at +D, so the two faces
     * never coincide.
     */
    private static final float D = 0.01F;

    public static class State extends EntityRenderState {
        Identifier tex = TekeningCache.LEEG;
        float draai;
        float fase;
    }

    public BoomKaartjeRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(BoomKaartje entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.tex = TekeningCache.tex(entity.tekeningId());
        state.draai = entity.getYRot();
        // elk kaartje z'n eigen fase, zodat ze niet allemaal tegelijk draaien
        state.fase = (entity.getId() % 17) * 0.7F;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        pose.translate(0, H, 0);
        // t grows 0.05 per tick, so a full yaw swing takes about 126 ticks.
        float t = state.ageInTicks * 0.05F + state.fase;
        // Swings up to 14 degrees around the stored yaw; the 4-degree tilt below runs 1.3 times
        // faster, so the two motions drift apart.
        pose.mulPose(Axis.YP.rotationDegrees(-state.draai + Mth.sin(t) * 14.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(t * 1.3F) * 4.0F));

        int licht = state.lightCoords;
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(state.tex), (p, vc) -> {
            // voorvlak: de tekening
            TekeningRenderer.v(vc, p, H, -H, -D, 0, 1, 0, 0, -1, licht);
            TekeningRenderer.v(vc, p, -H, -H, -D, 1, 1, 0, 0, -1, licht);
            TekeningRenderer.v(vc, p, -H, H, -D, 1, 0, 0, 0, -1, licht);
            TekeningRenderer.v(vc, p, H, H, -D, 0, 0, 0, 0, -1, licht);
            // achtervlak: dezelfde tekening, gespiegeld zodat hij van achteren goed staat
            TekeningRenderer.v(vc, p, H, H, D, 1, 0, 0, 0, 1, licht);
            TekeningRenderer.v(vc, p, -H, H, D, 0, 0, 0, 0, 1, licht);
            TekeningRenderer.v(vc, p, -H, -H, D, 0, 1, 0, 0, 1, licht);
            TekeningRenderer.v(vc, p, H, -H, D, 1, 1, 0, 0, 1, licht);
        });

        // Popped before the base call, so anything the base renderer submits does not sway.
        pose.popPose();
        super.submit(state, pose, collector, camera);
    }
}
