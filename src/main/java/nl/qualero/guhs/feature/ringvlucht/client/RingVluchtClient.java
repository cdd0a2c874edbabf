/*
 * Hooks the Rookguh renderer into the client's renderer registration and opens the destination
 * screen for a halt list the caller supplies. The renderer draws its model at twice its normal
 * size, widens one bone and tints the whole model.
 */
package nl.qualero.guhs.feature.ringvlucht.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ARGB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.ringvlucht.RingVluchtFeature;
import nl.qualero.guhs.feature.ringvlucht.VluchtRookguhEntity;

/** Client-side wiring for the Ringvlucht: the renderer and the destination screen. */
public final class RingVluchtClient {

    public static void init(IEventBus modBus) {
        // The listener's event type comes from the lambda's parameter type, so this runs only for
        // the renderer registration event on the mod bus.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(RingVluchtFeature.ROOKGUH.get(), RookguhRenderer::new));
    }

    /** Open the destination screen with the given halt data. */
    public static void open(int rookguh, CompoundTag data) {
        // Replaces whatever screen is currently shown; the screen copies the compound halt entries
        // out of the data when it is built.
        Minecraft.getInstance().setScreen(new VluchtScherm(rookguh, data));
    }

    /**
     * Renders the Rookguh at double size, with its "rook" bone a little broader.
     */
    static class RookguhRenderer extends GeoEntityRenderer<VluchtRookguhEntity, LivingEntityRenderState> {
        static final float SCHAAL = 2F;

        RookguhRenderer(EntityRendererProvider.Context context) {
            // The model is looked up by the id rookguh in the mod's namespace.
            super(context, new DefaultedEntityGeoModel<>(Guhs.id("rookguh")));
            this.shadowRadius = 0.8F;
        }

        @Override
        public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
            // If the model has no bone with this name, nothing is changed.
            bones.ifPresent("rook", bone -> {
                // Width and depth grow by eight percent and height by only four, so the bone gets
                // broader more than taller.
                bone.setScaleX(1.08F);
                bone.setScaleZ(1.08F);
                bone.setScaleY(1.04F);
            });
        }

        @Override
        public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> info, float widthScale, float heightScale) {
            // The incoming scale is multiplied rather than replaced, so any scale the base
            // renderer already applies is kept: 1.0 becomes 2.0, and 0.5 becomes 1.0.
            super.scaleModelForRender(info, widthScale * SCHAAL, heightScale * SCHAAL);
        }

        @Override
        public int getRenderColor(VluchtRookguhEntity guh, @Nullable Void related, float partialTick) {
            // Full alpha, full red, with green and blue slightly lowered; the same tint is
            // returned for every entity and tick.
            return ARGB.colorFromFloat(1F, 1F, 0.85F, 0.92F); // soft pink
        }
    }

    private RingVluchtClient() {
    }
}
