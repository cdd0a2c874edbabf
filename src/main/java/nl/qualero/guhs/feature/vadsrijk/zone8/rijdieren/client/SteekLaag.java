/*
 * Draws a lance and a shield item fixed to the saddle bone of a SteekpaardEntity. Each frame,
 * addRenderData stores the interpolated lance yaw and pitch, the shield height and two resolved
 * item render states in one Staat ticket. addPerBoneRender reads that ticket and hooks a draw onto
 * the "zadel" bone, so both items follow the horse's pose. Other rijdieren get no ticket and so
 * draw nothing.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.client;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.Z8RijdierenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.steekspel.SteekpaardEntity;

/**
 * Tekent de lans en het schild van de ruiter aan het zadel. Alleen op het steekpaard.
 */
final class SteekLaag extends GeoRenderLayer<RijdierEntity, Void, LivingEntityRenderState> {

    /**
     * A per-frame snapshot, so that rendering never reads the entity itself.
     */
    private record Staat(float yaw, float pitch, float schild,
                         ItemStackRenderState lans, ItemStackRenderState bord) {
    }

    private static final DataTicket<Staat> STAAT = DataTicket.create("guhs_z8_steek_laag", Staat.class);

    /**
     * Built on the first steekpaard frame and reused for every later one; both are set together.
     */
    private @Nullable ItemStack lans;
    private @Nullable ItemStack schild;

    SteekLaag(GeoRenderer<RijdierEntity, Void, LivingEntityRenderState> renderer) {
        super(renderer);
    }

    @Override
    public void addRenderData(RijdierEntity r, @Nullable Void renderData, LivingEntityRenderState state, float partialTick) {
        if (!(r instanceof SteekpaardEntity s)) return;
        // Checking only lans is enough, because schild is always assigned alongside it.
        if (lans == null) {
            lans = new ItemStack((ItemLike) Z8RijdierenRegistry.LANS.get());
            schild = new ItemStack((ItemLike) Z8RijdierenRegistry.STEEKSCHILD.get());
        }
        // New render states each frame, because each one is stored in that frame's render state.
        var a = new ItemStackRenderState();
        var b = new ItemStackRenderState();
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(a, lans, ItemDisplayContext.FIXED, r.level(), r, r.getId());
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(b, schild, ItemDisplayContext.FIXED, r.level(), r, r.getId());
        // Blends the previous and current tick values; a yaw of 10 going to 20 at partialTick 0.5
        // gives 15.
        state.addGeckolibData(STAAT, new Staat(
                Mth.lerp(partialTick, s.lansYawO, s.lansYaw),
                Mth.lerp(partialTick, s.lansPitchO, s.lansPitch),
                Mth.lerp(partialTick, s.schildZichtO, s.schildZicht),
                a, b));
    }

    @Override
    public void addPerBoneRender(RenderPassInfo<LivingEntityRenderState> info,
                                 BiConsumer<GeoBone, PerBoneRender<LivingEntityRenderState>> consumer) {
        Staat st = info.getGeckolibData(STAAT);
        // No ticket means this is not a steekpaard. The draw is also skipped when this pass will
        // not render.
        if (st == null || !info.willRender()) return;
        // aan het zadelbot, zodat lans en schild met het paard meebewegen
        info.model().getBone("zadel").ifPresent(bot -> consumer.accept(bot, (pass, bone, c) -> {
            PoseStack pose = pass.poseStack();

            // de lans: rechts van het zadel, gedraaid naar de richting van de ruiter, punt naar voren
            pose.pushPose();
            // Each item gets its own push and pop, so the shield starts again from the bone's
            // pose.
            pose.translate(0.55f, 0.75f, -0.1f);
            pose.mulPose(Axis.YP.rotationDegrees(-st.yaw()));
            pose.mulPose(Axis.XP.rotationDegrees(st.pitch()));
            // Moving one block along the rotated -Z after the rotations swings the lance around
            // the pivot in front of the rider.
            pose.translate(0f, 0f, -1f);
            st.lans().submit(pose, c, pass.packedLight(), OverlayTexture.NO_OVERLAY,
                    pass.renderState().outlineColor);
            pose.popPose();

            // het schild links, hoger naarmate het meer omhoog gehouden wordt
            pose.pushPose();
            // Height grows with the shield value; 1 gives 0.05 + 0.55 = 0.6.
            pose.translate(-0.62f, 0.05f + st.schild() * 0.55f, -0.55f);
            pose.mulPose(Axis.YP.rotationDegrees(24f));
            pose.scale(1.25f, 1.25f, 1.25f);
            st.bord().submit(pose, c, pass.packedLight(), OverlayTexture.NO_OVERLAY,
                    pass.renderState().outlineColor);
            pose.popPose();
        }));
    }
}
