/*
 * Draws a small jar item on a player's back in the state the server sent for that player. While a
 * player's render state is built, `extract` asks `GrotSpellenClient.stand` for the current stand
 * and skips the player if there is none or the player is invisible. Otherwise it builds a jar
 * stack carrying that stand, resolves its item model and stores the model and the stand under two
 * context keys. `submit` later reads both keys back, follows the player model's root and body
 * transforms to the back, and submits the item there.
 */
package nl.qualero.guhs.feature.grotspellen.client;

import com.mojang.blaze3d.vertex.PoseStack;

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

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.grotspellen.GrotSpelItems;
import nl.qualero.guhs.feature.grotspellen.GrotSpellenFeature;

/** Het glimpotje dat een speler op zijn rug draagt, getekend in de stand die de server doorgaf. */
public class GlimpotLaag extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * These two keys are the only link between `extract` and `submit`, which run at different
     * moments and share nothing but the render state.
     */
    static final ContextKey<ItemStackRenderState> POTJE  = new ContextKey<>(Guhs.id("grotspel_potje"));
    static final ContextKey<Integer>              STAND  = new ContextKey<>(Guhs.id("grotspel_potje_stand"));

    public GlimpotLaag(final RenderLayerParent<AvatarRenderState, PlayerModel> ouder) {
        super(ouder);
    }

    /** Zet het itemmodel van het potje en zijn stand in de renderstate van de speler. */
    static void extract(final Player speler, final AvatarRenderState state) {
        // Returns -1 when no recent message is known for this player, so the check below also
        // covers players who carry no jar.
        final int stand = GrotSpellenClient.stand(speler);
        // Returning here leaves both keys unset, and `submit` reads that as nothing to draw.
        if (stand < 0 || speler.isInvisible()) return;

        // A new stack is built on each extraction, and the stand is written onto it before the
        // model is resolved, so the model is resolved from a stack that carries it.
        final ItemStack potje = new ItemStack(GrotSpellenFeature.GLIMPOTJE_RUG.get());
        GrotSpelItems.zetStand(potje, stand);
        final ItemStackRenderState model = new ItemStackRenderState();
        Minecraft.getInstance().getItemModelResolver().updateForLiving(model, potje, ItemDisplayContext.NONE, speler);
        state.setRenderData(POTJE, model);
        state.setRenderData(STAND, stand);
    }

    @Override
    public void submit(
        final PoseStack stapel,
        final SubmitNodeCollector tekenaar,
        final int licht,
        final AvatarRenderState state,
        final float hoek,
        final float helling
    ) {
        final ItemStackRenderState potje = state.getRenderData(POTJE);
        final Integer stand = state.getRenderData(STAND);
        // `extract` sets both keys together, so a missing one means it returned early for this
        // player.
        if (potje == null || potje.isEmpty() || stand == null) return;

        final PlayerModel model = getParentModel();
        // Paired with `popPose` at the end, so the body transforms and the scale do not carry over
        // into later layers.
        stapel.pushPose();

        // Volgt het lichaam, op de rug.
        model.root().translateAndRotate(stapel);
        // Root comes first because the body's pose is applied inside the root's transform.
        model.body.translateAndRotate(stapel);
        stapel.translate(0, 0.42, 0.24);
        // Halves the size, and negating both y and z amounts to a half turn about the x axis.
        stapel.scale(0.5F, -0.5F, -0.5F);

        // Een stand boven nul tekent op vol licht.
        potje.submit(stapel, tekenaar, stand > 0 ? 15728880 : licht, OverlayTexture.NO_OVERLAY, state.outlineColor);
        stapel.popPose();
    }
}
