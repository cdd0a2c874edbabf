/*
 * Draws a statue block entity as a posed, 90%-scaled player model standing on a plinth, with
 * glowing eyes on top. The constructor bakes wide and slim player models and poses each once. Each
 * frame, extractRenderState copies the facing, skin texture and slim flag from the block and block
 * entity into a Staat, and submit draws from that Staat alone.
 */
package nl.qualero.guhs.feature.einde2.h4vuur.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.einde2.h4vuur.GuhvatarBeeldBlock;
import nl.qualero.guhs.feature.einde2.h4vuur.GuhvatarBeeldBlockEntity;

/** Rendert het beeld: een geposeerd spelermodel met de huid van de eigenaar (of de kijker), plus gloeiende ogen. */
public class BeeldRenderer implements BlockEntityRenderer<GuhvatarBeeldBlockEntity, BeeldRenderer.Staat> {
    private static final float SOKKEL = 0.3125F; // 5/16: hoogte van de sokkel
    private static final float SCHAAL = 0.9F; // 90% van de normale grootte
    /**
     * Wide-armed variant; submit picks it whenever the skin's model type is not slim.
     */
    private final Model.Simple breed;
    private final Model.Simple slank;
    /**
     * Turns an owner profile into a skin; used only when the statue is not mirroring.
     */
    private final PlayerSkinRenderCache huiden;

    public BeeldRenderer(BlockEntityRendererProvider.Context ctx) {
        breed = new Model.Simple(pose(ctx.bakeLayer(ModelLayers.PLAYER)), RenderTypes::entityTranslucent);
        slank = new Model.Simple(pose(ctx.bakeLayer(ModelLayers.PLAYER_SLIM)), RenderTypes::entityTranslucent);
        huiden = ctx.playerSkinRenderCache();
    }

    /** Zet armen, hoofd en benen van het spelermodel vast in de beeldhouding. */
    private static net.minecraft.client.model.geom.ModelPart pose(net.minecraft.client.model.geom.ModelPart wrt) {
        // Angles are in radians: -0.9 lifts the right arm about 52 degrees forward.
        wrt.getChild("right_arm").xRot = -0.9F;
        wrt.getChild("right_arm").zRot = 0.15F;
        wrt.getChild("left_arm").zRot = -0.45F;
        wrt.getChild("head").xRot = -0.12F;
        wrt.getChild("right_leg").xRot = 0.12F;
        wrt.getChild("left_leg").xRot = -0.12F;
        for (String naam : new String[] {"right_arm", "left_arm", "head", "right_leg", "left_leg"}) {
            ModelPart deel = wrt.getChild(naam);
            // Storing the pose as the initial pose means a pose reset on the part returns it to
            // the statue posture, not to a neutral stance.
            deel.setInitialPose(deel.storePose());
        }
        return wrt;
    }

    /** De renderstaat: kijkrichting, huid en slankheid na extractie. */
    public static class Staat extends BlockEntityRenderState {
        /**
         * Default kept when the block state lacks FACING.
         */
        Direction richting = Direction.NORTH;
        /**
         * Stays null when no skin could be found at all, and submit then draws nothing.
         */
        @Nullable Identifier huid;
        boolean slank;
    }

    @Override
    public Staat createRenderState() {
        return new Staat();
    }

    @Override
    public void extractRenderState(GuhvatarBeeldBlockEntity be, Staat staat, float partialTick, Vec3 cam, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, staat, partialTick, cam, breakProgress);
        BlockState blok = be.getBlockState();
        staat.richting = blok.hasProperty(GuhvatarBeeldBlock.FACING) ? blok.getValue(GuhvatarBeeldBlock.FACING) : Direction.NORTH;
        /* Spiegelend beeld toont de kijker; anders de eigenaar, en bij gebrek daaraan toch de kijker. */
        PlayerSkin huid = null;
        // Mirroring needs the SPIEGEL property present and true, and a local player to copy the
        // skin from.
        if (blok.hasProperty(GuhvatarBeeldBlock.SPIEGEL) && blok.getValue(GuhvatarBeeldBlock.SPIEGEL)
                && Minecraft.getInstance().player != null) {
            huid = Minecraft.getInstance().player.getSkin();
        } else {
            ResolvableProfile profiel = be.eigenaar();
            if (profiel != null) {
                huid = huiden.getOrDefault(profiel).playerSkin();
            }
        }
        // Catches both an owner-less statue and a mirror with no local player; with no player
        // either, the skin stays null.
        if (huid == null && Minecraft.getInstance().player != null) {
            huid = Minecraft.getInstance().player.getSkin();
        }
        staat.huid = huid == null ? null : huid.body().texturePath();
        // With no skin this is false, though submit never gets past the null texture check in that
        // case.
        staat.slank = huid != null && huid.model() == PlayerModelType.SLIM;
    }

    @Override
    public void submit(Staat staat, PoseStack poses, SubmitNodeCollector nodes, CameraRenderState cam) {
        Identifier huid = staat.huid;
        // Zonder huid wordt niets getekend.
        if (huid == null) {
            return;
        }
        Model.Simple model = staat.slank ? slank : breed;
        poses.pushPose();
        // Centres the model on the block horizontally and lifts its origin to the top of the
        // plinth.
        poses.translate(0.5, SOKKEL, 0.5);
        /* Het spelermodel is ondersteboven opgebouwd: spiegelen en omlaag schuiven zodat de voeten op de sokkel staan. */
        poses.mulPose(Axis.YP.rotationDegrees(180.0F - staat.richting.toYRot()));
        poses.scale(-SCHAAL, -SCHAAL, SCHAAL);
        // Applied after the scale, so the feet at model height 1.5 end at (1.5 - 1.501) * -0.9,
        // about 0.001 above the plinth top.
        poses.translate(0.0, -1.501, 0.0);
        // Base pass: the skin texture goes through the translucent entity render type, with the
        // block's light and crumbling progress.
        nodes.submitModel(model, Unit.INSTANCE, poses, RenderTypes.entityTranslucent(huid), staat.lightCoords, OverlayTexture.NO_OVERLAY, 0, staat.breakProgress);
        /* Gloeiende ogen als aparte, later geordende laag. */
        nodes.order(1).submitModel(model, Unit.INSTANCE, poses, GuhRenderTypes.eyes(LookLaag.OGEN),
                staat.lightCoords, OverlayTexture.NO_OVERLAY, -1, null, 0, null);
        // Restores the stack so later renderers are not affected by this statue's transforms.
        poses.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(GuhvatarBeeldBlockEntity be) {
        // A three-block-tall box covers the plinth plus the scaled model, about 0.3125 + 0.9 * 2 =
        // 2.1 blocks.
        return new AABB(be.getBlockPos()).expandTowards(0, 2, 0);
    }
}
