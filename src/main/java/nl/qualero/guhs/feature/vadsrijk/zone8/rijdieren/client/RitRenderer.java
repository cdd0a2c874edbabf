package nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.client.EconomieClient;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.LijnEntity;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist.KistEntity;

/**
 * De renderer voor de rijdieren van Zone 8 (kist, lijnpaard, steekpaard): de gewone
 * rijdier-renderer, plus de kanteling op een baan en het doorzichtige van een geest-kist.
 */
public class RitRenderer extends EconomieClient.RijdierRenderer {

    /** `[leun °, neus °]` op een baan; afwezig zonder baan. */
    private static final DataTicket<float[]> KANTEL = DataTicket.create("guhs_z8_rit_kantel", float[].class);

    /** Of de kist een geest is en doorzichtig getekend wordt. */
    private static final DataTicket<Boolean> GEEST = DataTicket.create("guhs_z8_rit_geest", Boolean.class);

    public RitRenderer(EntityRendererProvider.Context ctx, RijdierSoort soort) {
        super(ctx, soort);
    }

    @Override
    public void addRenderData(RijdierEntity r, @Nullable Void renderData, LivingEntityRenderState state, float partialTick) {
        super.addRenderData(r, renderData, state, partialTick);
        // GEEST is added for every rijdier, false except for a geest-kist, so getRenderType always
        // finds a value.
        state.addGeckolibData(GEEST, r instanceof KistEntity k && k.geest());
        if (r instanceof LijnEntity lijn && lijn.baan() != null) {
            // helling is used as a slope and atan turns it into a pitch angle. For example, a
            // slope of 1 gives 45° and a slope of 0 gives a flat nose.
            float neus = (float) Math.toDegrees(Math.atan(lijn.baan().helling(lijn.st.s)));
            // KANTEL is only added on a baan. Without it, applyRotations adds no tilt at all.
            state.addGeckolibData(KANTEL, new float[]{
                    Mth.lerp(partialTick, lijn.leunO, lijn.leun),
                    // bij een sprong gaat de neus 4° extra omhoog
                    lijn.st.hup > 0 ? neus + 4f : neus});
        }
    }

    @Override
    protected void applyRotations(RenderPassInfo<LivingEntityRenderState> info, PoseStack poseStack, float nativeScale) {
        // The tilt is multiplied after the normal rotations, so lean and pitch act in the
        // rijdier's own turned frame, not the world's.
        super.applyRotations(info, poseStack, nativeScale);
        float[] k = info.getGeckolibData(KANTEL);
        if (k != null) {
            // eerst de leun in de bocht, dan de helling van de baan
            poseStack.mulPose(Axis.ZP.rotationDegrees(-k[0]));
            poseStack.mulPose(Axis.XP.rotationDegrees(k[1]));
        }
    }

    @Override
    public int getRenderColor(RijdierEntity r, @Nullable Void renderData, float partialTick) {
        // The transparency in this colour only shows because getRenderType switches the same ghost
        // kisten to a translucent render type.
        return r instanceof KistEntity k && k.geest() ? 0x78C8ECFF : super.getRenderColor(r, renderData, partialTick);
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState state, Identifier texture) {
        // States without the GEEST ticket count as not a ghost and keep the normal render type.
        return state.getOrDefaultGeckolibData(GEEST, false)
                ? RenderTypes.entityTranslucent(texture)
                : super.getRenderType(state, texture);
    }
}
