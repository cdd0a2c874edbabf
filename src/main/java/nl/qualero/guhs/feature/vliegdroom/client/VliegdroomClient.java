/*
 * Registers a client-side GeckoLib renderer for the ROOKGUH entity type when renderers are
 * registered on the mod bus. The renderer draws the default geo model with id "rookguh", scales
 * the whole model by SCHAAL, stretches the "rook" bone slightly on every render pass, and applies
 * one fixed colour tint.
 */
package nl.qualero.guhs.feature.vliegdroom.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.ARGB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vliegdroom.DroomRookguhEntity;
import nl.qualero.guhs.feature.vliegdroom.VliegdroomFeature;

public final class VliegdroomClient {

	private VliegdroomClient() {
	}

	public static void init(IEventBus modBus) {
		// The listener goes on the mod bus passed in, so init must run before RegisterRenderers
		// fires; Renderer::new is the provider and takes the renderer context.
		modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
				event.registerEntityRenderer(VliegdroomFeature.ROOKGUH.get(), Renderer::new));
	}

	static class Renderer extends GeoEntityRenderer<DroomRookguhEntity, LivingEntityRenderState> {

		/**
		 * Multiplies both width and height in scaleModelForRender, so a model at base scale 1.0
		 * draws 2.2 times as large.
		 */
		static final float SCHAAL = 2.2F;

		Renderer(EntityRendererProvider.Context context) {
			super(context, new DefaultedEntityGeoModel<>(Guhs.id("rookguh")));
			shadowRadius = 0.8F;
		}

		@Override
		public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
			// The bone is changed only if the model has a bone named "rook". It is widened by 10%
			// on x and z and raised by 5% on y.
			bones.ifPresent("rook", bone -> {
				bone.setScaleX(1.1F);
				bone.setScaleZ(1.1F);
				bone.setScaleY(1.05F);
			});
		}

		@Override
		public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> info, float widthScale, float heightScale) {
			// The incoming scales are multiplied rather than replaced, so any scaling already
			// passed in still applies: a width scale of 0.5 becomes 1.1.
			super.scaleModelForRender(info, widthScale * SCHAAL, heightScale * SCHAAL);
		}

		@Override
		public int getRenderColor(DroomRookguhEntity guh, @Nullable Void related, float partialTick) {
			// The tint is the same for every entity and tick: alpha 1.0, red 0.97, green 0.86,
			// blue 1.0.
			return ARGB.colorFromFloat(1.0F, 0.97F, 0.86F, 1.0F);
		}
	}
}
