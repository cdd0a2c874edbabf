/*
 * Draws zone-9 clothing on player models in two stages. While the render state is filled, extract
 * reads the client cache, picks an item model for each spot and stores them as one Teken under
 * TEKEN. When the layer is drawn, submit reads that record back and deel places each model on its
 * model part. Models come from paper stacks that carry an item-model component, cached per model
 * name. Players beyond VER blocks from the camera, invisible players and spectators get nothing.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spullen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kleding.client.KledingCache;
import nl.qualero.guhs.feature.vadsrijk.zone9.spullen.Z9Kleren;

/** Tekent de zone-9-kleren als item-modellen op de delen van het spelermodel. */
public class Z9KlerenLaag extends RenderLayer<AvatarRenderState, PlayerModel> {
    /**
     * Maximum camera distance in blocks; it is compared as a square, so the cutoff is 48 × 48 =
     * 2304.
     */
    public static final double VER = 48.0;

    /** Bij het uitpakken van de render-staat gevuld, bij het tekenen gelezen. */
    static final ContextKey<Teken> TEKEN = new ContextKey<>(Guhs.id("vr_z9_kleren_teken"));

    /**
     * One resolved model per drawable spot; a null entry means nothing is drawn there.
     */
    record Teken(
        @Nullable ItemStackRenderState voetL, @Nullable ItemStackRenderState voetR,
        @Nullable ItemStackRenderState band, @Nullable ItemStackRenderState beenL, @Nullable ItemStackRenderState beenR,
        @Nullable ItemStackRenderState borst, @Nullable ItemStackRenderState rug, @Nullable ItemStackRenderState hoofd
    ) {}

    public Z9KlerenLaag(RenderLayerParent<AvatarRenderState, PlayerModel> parent) { super(parent); }

    private static final Map<String, ItemStack> STAPELS = new ConcurrentHashMap<>();

    /**
     * Each model name gets one shared paper stack, but a fresh render state is resolved on every
     * call, for the given player and with no display context.
     */
    private static ItemStackRenderState maak(Minecraft mc, Player p, String model) {
        ItemStack s = STAPELS.computeIfAbsent(model, k -> {
            ItemStack st = new ItemStack(Items.PAPER);
            st.set(DataComponents.ITEM_MODEL, Guhs.id(k));
            return st;
        });
        ItemStackRenderState r = new ItemStackRenderState();
        mc.getItemModelResolver().updateForLiving(r, s, ItemDisplayContext.NONE, p);
        return r;
    }

    /** Bepaalt per speler welke modellen getekend worden, alleen binnen VER blokken van de camera. */
    static void extract(Player p, AvatarRenderState state) {
        UUID u = p.getUUID();
        // An empty tag, which is also the default for players not in the cache, leaves the render
        // state without a Teken.
        if (Z9KlerenCache.van(u).isEmpty() || p.isInvisible() || p.isSpectator()) return;
        Minecraft mc = Minecraft.getInstance();
        // The squared distance is used directly: a player 50 blocks away gives 2500 > 2304 and is
        // skipped.
        if (mc.gameRenderer.getMainCamera().position().distanceToSqr(p.position()) > VER * VER) return;

        ItemStackRenderState voetL = null, voetR = null, band = null, beenL = null, beenR = null, borst = null, rug = null, hoofd = null;
        // laarzen aan beide voeten, het muiltje alleen aan de rechtervoet
        String voeten = Z9KlerenCache.aan(u, Z9Kleren.Plek.VOETEN);
        if (voeten.equals("linkerlaarzen")) {
            voetL = maak(mc, p, "vr_z9_kleren_linkerlaars_l");
            voetR = maak(mc, p, "vr_z9_kleren_linkerlaars_r");
        } else if (voeten.equals("muiltje")) {
            voetR = maak(mc, p, "vr_z9_kleren_muiltje");
        }
        if (Z9KlerenCache.aan(u, Z9Kleren.Plek.BENEN).equals("onderbroek")) {
            band = maak(mc, p, "vr_z9_kleren_onderbroek_band");
            beenL = maak(mc, p, "vr_z9_kleren_onderbroek_l");
            beenR = maak(mc, p, "vr_z9_kleren_onderbroek_r");
        }
        if (Z9KlerenCache.aan(u, Z9Kleren.Plek.BORST).equals("naamkaartje")) borst = maak(mc, p, "vr_z9_kleren_naamkaartje");
        // Wings are left out when the chest slot holds an item with the glider component, so the
        // two never overlap.
        if (Z9KlerenCache.aan(u, Z9Kleren.Plek.RUG).equals("zwanenvleugels")
            && !state.chestEquipment.has(DataComponents.GLIDER)) {
            // vleugels dicht op de grond, open in de lucht; de cape verdwijnt
            boolean lucht = !p.onGround() && !p.isPassenger() && !p.isInWater() && !p.onClimbable();
            rug = maak(mc, p, "vr_z9_kleren_zwanenvleugels_" + (lucht ? "open" : "dicht"));
            state.showCape = false;
        }
        // het geleende hoofdstuk alleen als er geen eigen hoofdkleding gekozen is
        String hoed = Z9KlerenCache.hoed(u);
        // The borrowed head item shows only when the general clothing cache has no head choice for
        // this player.
        if (!hoed.isEmpty() && KledingCache.keuze(u, "hoofd").isEmpty()) hoofd = maak(mc, p, "vr_t_kleding_accessoire_z9_" + hoed);
        state.setRenderData(TEKEN, new Teken(voetL, voetR, band, beenL, beenR, borst, rug, hoofd));
    }

    @Override
    public void submit(PoseStack ps, SubmitNodeCollector c, int licht, AvatarRenderState state, float yRot, float xRot) {
        Teken t = state.getRenderData(TEKEN);
        // No Teken means extract returned early, so nothing is drawn.
        if (t == null) return;
        PlayerModel m = getParentModel();
        // over gedragen harnas heen iets breder schalen
        boolean jas = !state.chestEquipment.isEmpty(), broek = !state.legsEquipment.isEmpty(), laars = !state.feetEquipment.isEmpty(), helm = !state.headEquipment.isEmpty();
        // Worked example: with only leggings worn, the legs scale by 1.12 and the body band by
        // 1.1. With a chestplate the band scales by 1.2 and the name tag shifts 0.9 pixels.
        float voet = laars ? 1.2f : 1.0f, been = broek ? 1.12f : 1.0f, romp = jas ? 1.2f : (broek ? 1.1f : 1.0f);
        deel(ps, c, licht, state, m, m.leftLeg, t.voetL(), voet, 0f);
        deel(ps, c, licht, state, m, m.rightLeg, t.voetR(), voet, 0f);
        deel(ps, c, licht, state, m, m.leftLeg, t.beenL(), been, 0f);
        deel(ps, c, licht, state, m, m.rightLeg, t.beenR(), been, 0f);
        deel(ps, c, licht, state, m, m.body, t.band(), romp, 0f);
        deel(ps, c, licht, state, m, m.body, t.borst(), 1f, jas ? -0.9f : 0f);
        deel(ps, c, licht, state, m, m.body, t.rug(), 1f, 0f);
        deel(ps, c, licht, state, m, m.head, t.hoofd(), helm ? 1.12f : 1.0f, 0f);
    }

    private static void deel(PoseStack ps, SubmitNodeCollector c, int licht, AvatarRenderState state, PlayerModel m, ModelPart deel, @Nullable ItemStackRenderState s, float dik, float voor) {
        // Parts the model has hidden are skipped, so a piece never shows without the limb it sits
        // on.
        if (s == null || s.isEmpty() || !deel.visible) return;
        ps.pushPose();
        // The root transform followed by the part's own transform makes the item follow the
        // animated limb. Push and pop keep these changes out of the next part.
        m.root().translateAndRotate(ps);
        deel.translateAndRotate(ps);
        ps.translate(0.0, 0.0, voor / 16.0); // verschuiving naar voren in modelpixels
        // Only width and depth are scaled, so a piece grows around armour without getting taller.
        ps.scale(dik, 1f, dik);
        // item-model omdraaien en een half blok omhoog zetten
        ps.mulPose(Axis.ZP.rotationDegrees(180f));
        ps.translate(0.0, 0.5, 0.0);
        s.submit(ps, c, licht, OverlayTexture.NO_OVERLAY, state.outlineColor);
        ps.popPose();
    }
}
