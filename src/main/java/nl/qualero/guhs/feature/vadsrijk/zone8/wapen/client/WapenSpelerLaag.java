/*
 * Draws a player's coat of arms from WapenCache, as an image on a small left-arm shield and as a
 * two-sided banner on a lance held in the right hand. The work has two phases. extract() runs with
 * the player entity, decides what applies and stores a Teken record under TEKEN. submit() later
 * reads that record and queues the geometry, and it draws nothing when no record was stored. The
 * shield item stack is built once and shared by every player.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wapen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * Tekent het wapen van de speler op een armschildje en als vaandel aan een lans.
 */
public class WapenSpelerLaag extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * Key under which extract() leaves the per-player Teken for submit() to pick up.
     */
    static final ContextKey<Teken> TEKEN =
            new ContextKey<>(Guhs.id("vr_z8_wapen_teken"));

    /** Item-ids die als lans gelden. */
    private static final Pattern LANS = Pattern.compile("vr_z8(.*_)?lans(_.*)?");
    /**
     * Built lazily by schildje() and shared across all players and frames.
     */
    @Nullable
    private static ItemStack schildje;

    /** Wat er voor deze speler getekend moet worden. */
    record Teken(@Nullable WapenCache.Beeld beeld, ItemStackRenderState schild, boolean lans) {
    }

    public WapenSpelerLaag(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    private static ItemStack schildje() {
        if (schildje == null) {
            // Paper only carries the stack, because the ITEM_MODEL component replaces how it
            // renders.
            schildje = new ItemStack(Items.PAPER);
            schildje.set(DataComponents.ITEM_MODEL, Guhs.id("vr_z8_armschild"));
        }
        return schildje;
    }

    static void extract(Player e, AvatarRenderState state) {
        UUID hl = e.getUUID();
        // When WapenCache.tekent is true for the player, the need for a cached row, the Vadsrijk
        // check and the empty off-hand rule are all skipped.
        boolean meekijk = WapenCache.tekent(hl);
        if (WapenCache.rij(hl) == null && !meekijk) return;
        if (e.isInvisible() || e.isSpectator()) return; // onzichtbaar is onzichtbaar
        if (!Vadsrijk.in(e) && !meekijk) return;
        Minecraft mc = Minecraft.getInstance();
        // Squared distances are compared, so the cutoff is 64 blocks (4096 squared).
        if (mc.gameRenderer.getMainCamera().position()
                .distanceToSqr(e.position()) > 64 * 64) return;

        boolean lans = lans(e.getMainHandItem());
        boolean schild = WapenCache.armschild(hl)
                && (meekijk || e.getOffhandItem().isEmpty());
        // When neither part applies, no render data is stored, and the shield model is never
        // resolved.
        if (!lans && !schild) return; // niets te tekenen, niets opvragen

        ItemStackRenderState bl = new ItemStackRenderState();
        // Without a shield, bl stays empty, and submit() tests exactly that with isEmpty().
        if (schild)
            mc.getItemModelResolver().updateForLiving(bl, schildje(), ItemDisplayContext.NONE, e);
        // beeld may be null. Then submit() still draws the bare shield but skips the shield image
        // and the banner.
        state.setRenderData(TEKEN, new Teken(WapenCache.beeld(hl), bl, lans));
    }

    static boolean lans(ItemStack werp) {
        if (werp.isEmpty()) return false;
        Identifier id = BuiltInRegistries.ITEM.getKey(werp.getItem());
        // The whole path must match. vr_z8_lans, vr_z8lans and vr_z8_ijzer_lans_groot all qualify,
        // but vr_z8_lansen does not, because text after lans must start with an underscore.
        return id.getNamespace().equals("guhs") && LANS.matcher(id.getPath()).matches();
    }

    @Override
    public void submit(PoseStack pijl, SubmitNodeCollector collector, int light, AvatarRenderState state, float rotY, float rotX) {
        Teken teken = state.getRenderData(TEKEN);
        if (teken == null) return;
        PlayerModel model = getParentModel();

        if (!teken.schild().isEmpty() && model.leftArm.visible) {
            // Schildje op de linkerarm, verder naar buiten als er een borststuk gedragen wordt.
            pijl.pushPose();
            // Moving into root space and then arm space makes the shield follow the arm's swing.
            model.root().translateAndRotate(pijl);
            model.leftArm.translateAndRotate(pijl);
            // With chest equipment, the shield sits one model pixel (1/16) further out so it
            // clears the armour.
            pijl.translate(0.0625, 0.4375, (state.chestEquipment.isEmpty() ? -2.9 : -3.9) / 16.0);
            // Counter-rotates by the arm's pitch that translateAndRotate just applied.
            pijl.mulPose(Axis.XP.rotation(-model.leftArm.xRot));
            pijl.mulPose(Axis.YP.rotationDegrees(-20));
            pijl.mulPose(Axis.ZP.rotationDegrees(180));
            // After the shield item, the image follows as a 0.5 by 0.5 quad centred on the same
            // point at depth -0.0525, so it lies just in front of the shield.
            teken.schild().submit(pijl, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);

            // het wapen net voor het schildje
            if (teken.beeld() != null) vlak(pijl, collector, teken.beeld(),
                    light, -0.25f, -0.25f, 0.25f, 0.25f, -0.0525f, -1);
            pijl.popPose();
        }

        // All four conditions must hold. With the main arm set to left, no banner is drawn.
        if (teken.lans() && teken.beeld() != null
                && state.mainArm == HumanoidArm.RIGHT && model.rightArm.visible) {
            // Vaandel aan de lans in de rechterhand, aan beide kanten getekend.
            pijl.pushPose();
            // The translations and rotations carry the origin from the hand up the lance to where
            // the banner hangs, in a plane along the shaft.
            model.translateToHand(state, HumanoidArm.RIGHT, pijl);
            pijl.mulPose(Axis.XP.rotationDegrees(-90));
            pijl.mulPose(Axis.YP.rotationDegrees(180));
            pijl.translate(0.0625, 0.125, -0.625);
            pijl.translate(0, 0.9, 0);
            pijl.mulPose(Axis.XP.rotationDegrees(90));
            pijl.mulPose(Axis.YP.rotationDegrees(90));
            // kant takes only the values -1 and 1, giving two quads 0.024 apart with opposite
            // normals, so the banner is visible from both sides.
            for (int kant = -1; kant <= 1; kant += 2) {
                vlak(pijl, collector, teken.beeld(), light,
                        0f, -0.5f, 0.44f, -0.06f, kant * 0.012f, kant);
            }
            pijl.popPose();
        }
    }

    /**
     * Eén vlak met het wapenbeeld; kant bepaalt de normaal en aan de achterkant
     * wordt het beeld horizontaal gespiegeld.
     */
    private static void vlak(PoseStack pijl, SubmitNodeCollector collector, WapenCache.Beeld beeld,
                             int light, float ax0, float ay0, float ax1, float ay1, float ax, int kant) {
        // For the back face the x ends are swapped, which mirrors the image. For example, kant -1
        // with ax0 = 0 and ax1 = 0.44 puts nx at 0.44 and ny at 0.
        float nx = kant < 0 ? ax1 : ax0;
        float ny = kant < 0 ? ax0 : ax1;
        // The corners are written later, when the collector runs the lambda, using the image
        // texture under a cutout render type.
        collector.submitCustomGeometry(pijl, RenderTypes.entityCutout(beeld.wapen()), (pose, las) -> {
            // The corners run (nx, ay1), (nx, ay0), (ny, ay0), (ny, ay1), paired with 0,0 / 0,1 /
            // 1,1 / 1,0, so the image's 0 edge always sits at nx.
            WapenVaandelRenderer.v(las, pose, nx, ay1, ax, 0, 0, 0, 0, kant, -1, light);
            WapenVaandelRenderer.v(las, pose, nx, ay0, ax, 0, 1, 0, 0, kant, -1, light);
            WapenVaandelRenderer.v(las, pose, ny, ay0, ax, 1, 1, 0, 0, kant, -1, light);
            WapenVaandelRenderer.v(las, pose, ny, ay1, ax, 1, 0, 0, 0, kant, -1, light);
        });
    }
}
