/*
 * Draws the carpet mount on top of the shared mount renderer: addRenderData captures roll, pitch
 * and a sine bob each frame into a Geckolib data ticket, and applyRotations reads that ticket
 * after the base rotations to lift and tilt the model. Previews get no ticket, so they render flat
 * and still. The static bob is also called by TapijtClient, so a rider bobs in step with the
 * carpet.
 */
package nl.qualero.guhs.feature.vadsrijk.tapijt.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.client.EconomieClient;
import nl.qualero.guhs.feature.vadsrijk.tapijt.TapijtEntity;

/** Tapijt-renderer: de gedeelde rijdier-render plus de kantel (roll + pitch) en een verticale bob. */
public class TapijtRenderer extends EconomieClient.RijdierRenderer {
    /**
     * The layout is {roll, pitch, bob}, and applyRotations reads indices 0, 1 and 2, so both sides
     * must keep this order.
     */
    private static final DataTicket<float[]> KANTEL = DataTicket.create("guhs_vr_tapijt_kantel", float[].class);   // {roll, pitch, bob}

    public TapijtRenderer(EntityRendererProvider.Context ctx, RijdierSoort soort) {
        super(ctx, soort);
        this.shadowRadius = 1.1F;
    }

    /** Verticale bob van tapijt {@code r} op {@code pt}; 0 voor een voorbeeld. */
    public static float bob(RijdierEntity r, float pt) {
        if (r.voorbeeld) return 0;
        // Worked example: with id 3, the phase is shifted by 33 ticks, while id 0 starts at sin(0)
        // = 0.
        float t = r.tickCount + pt + r.getId() * 11;   // per tapijt verschoven zodat ze niet synchroon deinen
        // The amplitude is 0.045 blocks, and one full swing takes 2π/0.09 ≈ 70 ticks.
        return Mth.sin(t * 0.09f) * 0.045f;
    }

    @Override
    public void addRenderData(RijdierEntity r, @Nullable Void rel,
                              LivingEntityRenderState rs, float pt) {
        super.addRenderData(r, rel, rs, pt);
        // A non-carpet or a preview gets no ticket, so applyRotations sees null and applies only
        // the base rotations.
        if (r instanceof TapijtEntity t && !r.voorbeeld) {
            rs.addGeckolibData(KANTEL, new float[]{t.roll(pt), t.pitch(pt), bob(r, pt)});
        }
    }

    @Override
    protected void applyRotations(RenderPassInfo<LivingEntityRenderState> info, PoseStack poseStack, float nativeScale) {
        super.applyRotations(info, poseStack, nativeScale);
        float[] k = info.getGeckolibData(KANTEL);
        if (k != null) {
            // The lift comes first and the tilts follow about the model origin, with the same
            // negated Z-roll and X-pitch as TapijtClient.renderPre, so carpet and rider lean
            // alike.
            poseStack.translate(0f, k[2], 0f);
            poseStack.mulPose(Axis.ZP.rotationDegrees(-k[0]));
            poseStack.mulPose(Axis.XP.rotationDegrees(-k[1]));
        }
    }
}
