/*
 * Adds an extra look to every player render, chosen per entity id from Look.CLIENT. Value 1
 * overlays a disguise texture on the player model, and value 2 draws an eye texture in a
 * separately ordered emissive pass. BeeldRenderer reuses the eye texture for its statues.
 */
package nl.qualero.guhs.feature.einde2.h4vuur.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.einde2.h4vuur.Look;

/** Spelerlaag voor einde2 h4 vuur: look 1 tekent de vermomming, look 2 gloeiende ogen. */
public class LookLaag extends RenderLayer<AvatarRenderState, PlayerModel> {
    public static final Identifier VERMOMMING = Guhs.id("textures/entity/einde2_h4_vuur_vermomming.png");
    /**
     * Also used by BeeldRenderer, so statues and players share one eye texture.
     */
    public static final Identifier OGEN = Guhs.id("textures/entity/einde2_h4_vuur_ogen.png");

    public LookLaag(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack ps, SubmitNodeCollector nodes, int lageLicht, AvatarRenderState wereld, float perrotY, float perrotRot) {
        // A missing entry means the player has no look, so nothing is drawn.
        Byte zicht = Look.CLIENT.get(wereld.id);
        if (zicht == null || wereld.isInvisible) return;
        // Values other than 1 or 2 also draw nothing.
        if (zicht.byteValue() == 1) {
            // Colour -1 has every ARGB bit set, so the disguise texture is drawn untinted.
            coloredCutoutModelCopyLayerRender(getParentModel(), VERMOMMING, ps, nodes, lageLicht, wereld, -1, 1);
        } else if (zicht.byteValue() == 2) {
            // order(1) sorts the eyes after the base player model, and the outline colour is
            // passed so glowing outlines still cover this layer.
            nodes.order(1).submitModel(getParentModel(), wereld, ps, GuhRenderTypes.eyes(OGEN), lageLicht,
                    LivingEntityRenderer.getOverlayCoords(wereld, 0), -1, null, wereld.outlineColor, null);
        }
    }
}
