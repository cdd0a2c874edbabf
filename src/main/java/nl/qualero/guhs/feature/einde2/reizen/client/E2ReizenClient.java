/*
 * Client-side entry points for the travel feature. init registers the ship renderer. Three methods
 * replace the current screen with a menu built from a server CompoundTag. naam and extra build the
 * row labels that FluitScherm shows. SchipRenderer draws the Geckolib model at the ship's scale
 * with a glow layer and no shadow, and turns it by the interpolated yaw.
 */
package nl.qualero.guhs.feature.einde2.reizen.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.reizen.AppaPlatform;
import nl.qualero.guhs.feature.einde2.reizen.E2ReizenFeature;
import nl.qualero.guhs.feature.einde2.reizen.ZukaSchipEntity;

public final class E2ReizenClient {

	public static void init(IEventBus bus) {
		bus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
			e.registerEntityRenderer(E2ReizenFeature.ZUKA_SCHIP.get(), SchipRenderer::new)
		);
	}

	public static void fluitlijst(CompoundTag data) {
		Minecraft.getInstance().setScreen(new FluitScherm(data));
	}

	public static void vertrek(CompoundTag data) {
		Minecraft.getInstance().setScreen(new YipYipScherm(data));
	}

	public static void inrichting(CompoundTag data) {
		Minecraft.getInstance().setScreen(new InrichtingScherm(data));
	}

	/**
	 * Platform rows get their name from AppaPlatform using the "Speler" string. Other rows treat
	 * "Naam" as a translation key.
	 */
	static MutableComponent naam(CompoundTag rij) {
		if (rij.getBooleanOr("Platform", false)) {
			return AppaPlatform.naam(rij.getStringOr("Speler", "")).copy();
		}
		return Component.translatable(rij.getStringOr("Naam", ""));
	}

	/**
	 * Returns null only when there is no base text and the row is not new. Otherwise the green
	 * "new" label comes first, followed by the base text in grey after two spaces.
	 */
	@Nullable
	static Component extra(CompoundTag rij) {
		Component basis = extraBasis(rij);
		if (!rij.getBooleanOr("Nieuw", false)) {
			return basis;
		}
		MutableComponent nieuw = Component.translatable("gui.guhs.einde2_reizen.fluit.nieuw").withStyle(
			ChatFormatting.GREEN
		);
		return basis == null
			? nieuw
			: nieuw.append(Component.literal("  ")).append(basis.copy().withStyle(ChatFormatting.GRAY));
	}

	/**
	 * Only the first match is returned, in this order: a distance, then the platform's dimension,
	 * then the void notice. A missing "Afstand" reads as -1 and is skipped, but 0 is shown. The
	 * void notice is dropped for rows that allow boarding.
	 */
	@Nullable
	private static Component extraBasis(CompoundTag rij) {
		int afstand = rij.getIntOr("Afstand", -1);
		if (afstand >= 0) {
			return Component.translatable("gui.guhs.einde2_reizen.fluit.afstand", afstand);
		}
		if (rij.getBooleanOr("Platform", false)) {
			String dim = rij.getStringOr("Dim", "");
			return Component.translatable(
				"gui.guhs.einde2_reizen.platform.daar",
				Component.translatableWithFallback(AppaPlatform.dimSleutel(dim), dim)
			);
		}
		if (rij.getBooleanOr("Leegte", false) && !rij.getBooleanOr("Opstappen", false)) {
			return Component.translatable("gui.guhs.einde2_reizen.fluit.leegte");
		}
		return null;
	}

	private E2ReizenClient() {}

	public static class SchipRenderer extends GeoEntityRenderer<ZukaSchipEntity, EntityRenderState> {

		/**
		 * Carries the interpolated yaw from the entity to the render state, because applyRotations
		 * only sees the state.
		 */
		private static final DataTicket<Float> YAW = DataTicket.create(
			"guhs_einde2_reizen_schip_yaw",
			Float.class
		);

		public SchipRenderer(EntityRendererProvider.Context context) {
			super(context, new DefaultedEntityGeoModel<>(Guhs.id("einde2_reizen_zuka_schip")));
			withScale(ZukaSchipEntity.SCHAAL);
			withRenderLayer(new AutoGlowingGeoLayer<>(this));
			shadowRadius = 0;
		}

		@Override
		protected AABB getBoundingBoxForCulling(ZukaSchipEntity schip) {
			// Widens the culling box by 8 blocks sideways and 2 vertically, then adds 6 more
			// upward, so the scaled model is not culled while part of it is still on screen.
			return schip.getBoundingBox().inflate(8, 2, 8).expandTowards(0, 6, 0);
		}

		@Override
		public void addRenderData(
			ZukaSchipEntity schip,
			@Nullable Void related,
			EntityRenderState state,
			float partialTick
		) {
			// rotLerp takes the short way between last tick's yaw and the current yaw.
			state.addGeckolibData(YAW, Mth.rotLerp(partialTick, schip.yRotO, schip.getYRot()));
		}

		@Override
		protected void applyRotations(
			RenderPassInfo<EntityRenderState> info,
			PoseStack poseStack,
			float nativeScale
		) {
			Float yaw = info.getGeckolibData(YAW);
			if (yaw != null) {
				// Replaces the default rotations. Yaw 0 gives a 180-degree turn about Y, so the
				// model's front lines up with the entity's facing. If no yaw was stored, nothing
				// is rotated.
				poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - yaw));
			}
		}
	}
}
