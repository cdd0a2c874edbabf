/*
 * Client-side wiring for the Appa and Momo mobs, plus drawing a Momo on the shoulder of players.
 * init registers the renderer setup on the mod bus, and the shoulder hook and logout cleanup on
 * the game bus. After each player render, schouder checks whether that player's id is in
 * E2AppaPayloads.CLIENT_SCHOUDERS. If so, it keeps one detached Momo per id in SCHOUDER_MOMOS,
 * copies the player's timing and heading onto it, and submits it at an offset inside the player's
 * pose. Logging out clears both collections.
 */
package nl.qualero.guhs.feature.einde2.appa.client;

import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.appa.AppaGuhEntity;
import nl.qualero.guhs.feature.einde2.appa.E2AppaFeature;
import nl.qualero.guhs.feature.einde2.appa.E2AppaPayloads;
import nl.qualero.guhs.feature.einde2.appa.MomoGuhEntity;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

public final class E2AppaClient {

	public static void init(IEventBus modBus) {
		modBus.addListener(E2AppaClient::renderers);
		NeoForge.EVENT_BUS.addListener(E2AppaClient::schouder);
		// Uitloggen: schouderlijsten leegmaken.
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
			// Entity ids belong to one connection, so ids left over from one session must not
			// match players in the next.
			E2AppaPayloads.CLIENT_SCHOUDERS.clear();
			SCHOUDER_MOMOS.clear();
		});
	}

	private E2AppaClient() {
	}

	//--- Renderers -----------------------------------------------------------

	private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(E2AppaFeature.APPA_GUH.get(), AppaRenderer::new);
		event.registerEntityRenderer(E2AppaFeature.MOMO_GUH.get(), MomoRenderer::new);
	}

	/** Of de Appa als plaatje (niet in de wereld) gerenderd wordt. */
	static final DataTicket<Boolean> PLAATJE = DataTicket.create("guhs_einde2_appa_plaatje", Boolean.class);

	/** Schaal van het plaatje tegenover een echte Appa. */
	public static final float PLAATJE_SCHAAL = 0.55F;

	public static class AppaRenderer extends GeoEntityRenderer<AppaGuhEntity, LivingEntityRenderState> {

		public AppaRenderer(EntityRendererProvider.Context context) {
			super(context, new DefaultedEntityGeoModel<>(Guhs.id("appa_guh")));
			shadowRadius = 1.7F;
		}

		@Override
		public void addRenderData(AppaGuhEntity appa, @Nullable Void relatedObject, LivingEntityRenderState state, float partialTick) {
			// An Appa that was never added to a level is drawn as a picture and is flagged here to
			// be scaled down.
			state.addGeckolibData(PLAATJE, !appa.isAddedToLevel());
		}

		@Override
		public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> info, float widthScale, float heightScale) {
			// The picture is drawn at 0.55 of the normal width and height; without the flag the
			// default false keeps scale 1.
			float scale = info.getOrDefaultGeckolibData(PLAATJE, false) ? PLAATJE_SCHAAL : 1.0F;
			super.scaleModelForRender(info, widthScale * scale, heightScale * scale);
		}

		@Override
		protected AABB getBoundingBoxForCulling(AppaGuhEntity appa) {
			// Het model steekt ver buiten de hitbox uit.
			return appa.getBoundingBox().inflate(3.2, 1.5, 3.2);
		}

		@Override
		public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots) {
			// Kop volgt de kijkrichting.
			DefaultAnimations.hardcodedHeadRotation(info, snapshots, "head");
		}
	}

	public static class MomoRenderer extends GeoEntityRenderer<MomoGuhEntity, LivingEntityRenderState> {

		public MomoRenderer(EntityRendererProvider.Context context) {
			super(context, new DefaultedEntityGeoModel<>(Guhs.id("momo_guh")));
			shadowRadius = 0.2F;
		}

		@Override
		public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots) {
			DefaultAnimations.hardcodedHeadRotation(info, snapshots, "head");
		}
	}

	//--- Op de schouder ------------------------------------------------------

	private static final Map<Integer, MomoGuhEntity> SCHOUDER_MOMOS = new ConcurrentHashMap<>();

	/** Plaats van Momo op de schouder. */
	public static final float SCHOUDER_OPZIJ = 0.36F;
	public static final float SCHOUDER_HOOGTE = 1.41F;
	public static final float SCHOUDER_BUKKEN = 0.22F;
	/** Schaal van Momo op de schouder. */
	public static final float SCHOUDER_SCHAAL = 0.8F;

	private static void schouder(RenderPlayerEvent.Post<?> event) {
		ClientLevel level = Minecraft.getInstance().level;
		// Draw nothing without a level, for players not in the set, for invisible or sleeping
		// players, or in Vadsrijk.
		if (level == null
				|| !(level.getEntity(event.getRenderState().id) instanceof Player player)
				|| !E2AppaPayloads.CLIENT_SCHOUDERS.contains(player.getId())
				|| player.isInvisible() || player.isSleeping()
				// Niet in Vadsrijk.
				|| Vadsrijk.in(level)) {
			return;
		}

		// Per speler één losse Momo als render-container, opnieuw gemaakt in een ander level.
		MomoGuhEntity momo = SCHOUDER_MOMOS.compute(player.getId(),
				(id, m) -> m != null && m.level() == level ? m
						: E2AppaFeature.MOMO_GUH.get().create(level, EntitySpawnReason.TRIGGERED));
		if (momo == null) return;

		float pt = event.getPartialTick();
		// Body yaw places the shoulder offset, while head yaw (kijk) sets where Momo faces.
		float yaw = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
		float kijk = Mth.rotLerp(pt, player.yHeadRotO, player.yHeadRot);

		// Op de schouder: zit-animatie.
		momo.opSchouder(true);
		// Animatietijd en kijkrichting van de speler overnemen.
		momo.tickCount = player.tickCount;
		// Old and new rotations are set equal, so interpolation cannot spin her between frames.
		momo.yBodyRotO = kijk;
		momo.yBodyRot = kijk;
		momo.yHeadRotO = kijk;
		momo.yHeadRot = kijk;
		momo.setYRot(kijk);
		momo.yRotO = kijk;

		EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
		EntityRenderState state = dispatcher.extractEntity(momo, pt);
		// Uses the player's light so Momo is not lit differently from the shoulder she sits on.
		state.lightCoords = event.getRenderState().lightCoords;
		state.shadowPieces.clear(); // geen schaduw

		double rad = Math.toRadians(yaw);
		PoseStack pose = event.getPoseStack();
		pose.pushPose();
		// x = -cos(yaw) × 0.36 and z = -sin(yaw) × 0.36: at yaw 0 the offset is (-0.36, 1.41, 0),
		// and crouching lowers the height to 1.19.
		pose.translate(-Math.cos(rad) * SCHOUDER_OPZIJ,
				SCHOUDER_HOOGTE - (player.isCrouching() ? SCHOUDER_BUKKEN : 0),
				-Math.sin(rad) * SCHOUDER_OPZIJ);
		// Scaling after the translate leaves the offset itself unscaled.
		pose.scale(SCHOUDER_SCHAAL, SCHOUDER_SCHAAL, SCHOUDER_SCHAAL);
		// Submitted at 0,0,0 because the pose stack already carries the player's transform and the
		// shoulder offset.
		dispatcher.submit(state, Minecraft.getInstance().gameRenderer.getGameRenderState().levelRenderState.cameraRenderState,
				0, 0, 0, pose, event.getSubmitNodeCollector());
		// Popping restores the player's pose stack for whatever renders next.
		pose.popPose();
	}
}
