/*
 * Draws a white carpet flat in front of a player's face while the client payload state marks that
 * player as blanco. The work is split in two: extract runs while the avatar render state is built
 * and stores a resolved carpet item state under the BLANCO key, and submit reads that key during
 * the layer pass and draws the carpet in head space. Only extract decides who gets a carpet,
 * because submit draws nothing when the key is absent or its item state is empty.
 */
package nl.qualero.guhs.feature.einde2.h2water.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.h2water.E2H2WaterPayloads;

/**
 * Tekent een wit tapijt plat voor het gezicht van spelers die "blanco" zijn.
 */
public class BlancoLaag extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * Slot in the render state where extract leaves the carpet; for players that extract skipped
     * it holds nothing, so submit reads null.
     */
    static final ContextKey<ItemStackRenderState> BLANCO = new ContextKey<>(Guhs.id("einde2_h2_water_blanco"));

    public BlancoLaag(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    /**
     * Zet het tapijt in de render-state van zichtbare spelers die nu blanco zijn.
     */
    static void extract(Player player, AvatarRenderState state) {
        // The current game time goes to the blanco check together with the UUID, so the answer can
        // change from tick to tick.
        if (player.isInvisible() || !E2H2WaterPayloads.Client.blanco(player.getUUID(), player.level().getGameTime())) {
            return;
        }
        // A fresh item state is made for each extraction and resolved for a white carpet in the
        // NONE display context, with the player as the holder.
        ItemStackRenderState plaat = new ItemStackRenderState();
        Minecraft.getInstance().getItemModelResolver().updateForLiving(
                plaat, new ItemStack(Items.WHITE_CARPET), ItemDisplayContext.NONE, player);
        state.setRenderData(BLANCO, plaat);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot, float xRot) {
        ItemStackRenderState plaat = state.getRenderData(BLANCO);
        // Null when extract returned early for this player; empty when the model resolver gave
        // nothing to draw.
        if (plaat == null || plaat.isEmpty()) {
            return;
        }

        PlayerModel model = getParentModel();
        poseStack.pushPose();
        // The root transform first, then the head's, so the carpet follows the head's turn and
        // tilt the way the head part does.
        model.root().translateAndRotate(poseStack);
        model.head.translateAndRotate(poseStack);

        // Vlak voor het gezicht, rechtop gedraaid.
        poseStack.translate(0.0, -0.25, -4.25 / 16.0);
        // A 90 degree turn about X stands the flat carpet model upright so that it faces forward.
        poseStack.mulPose(Axis.XP.rotationDegrees(90.0f));
        poseStack.scale(0.56f, 0.56f, 0.56f);
        // Because this comes after the scale, the half-block shift in X and Z is 0.28 blocks in
        // head space, which centres the 0.56-wide carpet on the pivot.
        poseStack.translate(-0.5, -0.5 / 16.0, -0.5);

        plaat.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
        // Matches the pushPose above, so later layers get the pose unchanged.
        poseStack.popPose();
    }
}
