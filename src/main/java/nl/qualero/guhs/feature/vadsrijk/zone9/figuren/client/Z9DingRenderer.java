package nl.qualero.guhs.feature.vadsrijk.zone9.figuren.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.zone9.figuren.Z9DingBlockEntity;
import nl.qualero.guhs.feature.vadsrijk.zone9.figuren.Z9Dingen;

/**
 * Renderer voor toverdingetjes: model en textuur per soort, 'dubbel' draagt de huid van de speler.
 */
public class Z9DingRenderer extends GeoBlockRenderer<Z9DingBlockEntity, BlockEntityRenderState> {

	/**
	 * Kind key stored per frame; the model and texture lookups read it through soort(), never from
	 * the block entity.
	 */
	private static final DataTicket<String> SOORT = DataTicket.create("guhs_z9_ding_soort", String.class);
	// De draai van het ding; 0 als-ie ontbreekt.
	private static final DataTicket<Float> DRAAI = DataTicket.create("guhs_z9_ding_draai", Float.class);
	// Of de speler een slim-huid heeft.
	private static final DataTicket<Boolean> SMAL = DataTicket.create("guhs_z9_ding_smal", Boolean.class);
	private static final DataTicket<Identifier> HUID = DataTicket.create("guhs_z9_ding_huid", Identifier.class);

	// Schaal voor dingen met een spelerslijf.
	private static final float SPELER = 0.9375F;

	public Z9DingRenderer(BlockEntityRendererProvider.Context context) {
		super(context, new GeoModel<Z9DingBlockEntity>() {
			@Override
			public Identifier getModelResource(GeoRenderState state) {
				// Model lookup only sees the render state, so the kind comes from the data ticket,
				// not from the block entity.
				return Guhs.id("block/vr_z9_ding_" + soort(state));
			}

			@Override
			public Identifier getTextureResource(GeoRenderState state) {
				// Een 'dubbel' draagt de huid van de speler; anders gewoon zijn textuur.
				Identifier huid = state.getGeckolibData(HUID);
				// HUID is only set for 'dubbel' while a local player exists; every other case
				// falls back to the per-kind texture.
				return huid != null ? huid : Guhs.id("textures/entity/vr_z9_ding_" + soort(state) + ".png");
			}

			@Override
			public Identifier getAnimationResource(Z9DingBlockEntity ding) {
				// Reads the kind straight from the block entity, so the "gouden_bal" fallback in
				// soort() does not apply here.
				return Guhs.id("block/vr_z9_ding_" + ding.soort());
			}
		});
	}

	private static String soort(GeoRenderState state) {
		String soort = state.getGeckolibData(SOORT);
		// Falls back to "gouden_bal" when no kind was stored for this frame.
		return soort == null ? "gouden_bal" : soort;
	}

	/** Dingen met een spelerslijf: 'dubbel' of een pak. */
	private static boolean dubbel(String soort) {
		// The rule that 'dubbel' and every "pak_" kind use a player body is shared by scaling and
		// turning.
		return soort.equals("dubbel") || soort.startsWith("pak_");
	}

	@Override
	public void addRenderData(Z9DingBlockEntity ding, @Nullable Void relatedObject,
			BlockEntityRenderState state, float partialTick) {
		String soort = ding.soort();
		state.addGeckolibData(SOORT, soort);

		float draai = ding.draai();
		// Only player-bodied kinds read the local player; with no player present the stored turn
		// is used unchanged.
		LocalPlayer speler = dubbel(soort) ? Minecraft.getInstance().player : null;
		// Binnen 6 blokken draait het mee met de kijkrichting van de speler.
		if (speler != null) {
			// 36 is 6 squared; only horizontal distance counts, so height differences are ignored.
			if (speler.position().subtract(Vec3.atBottomCenterOf(ding.getBlockPos())).horizontalDistanceSqr() < 36.0) {
				// Example: stored turn 90, player yaw 0, gives 2*90+180-0 = 360, which wraps to 0.
				draai = Mth.wrapDegrees(2 * draai + 180.0f - speler.getViewYRot(partialTick));
			}
			if (soort.equals("dubbel")) {
				// Huid en armvorm van de speler overnemen.
				PlayerSkin huid = speler.getSkin();
				state.addGeckolibData(HUID, huid.body().texturePath());
				// With SMAL missing the default false hides the slim arms, so the wide arms show.
				state.addGeckolibData(SMAL, huid.model() == PlayerModelType.SLIM);
			}
		}
		// Always set, so adjustRenderPose only falls back to 0 when no data was added.
		state.addGeckolibData(DRAAI, draai);
	}

	/** Draait het model naar de berekende draai. */
	@Override
	public void adjustRenderPose(RenderPassInfo<BlockEntityRenderState> renderPassInfo) {
		super.adjustRenderPose(renderPassInfo);
		renderPassInfo.poseStack().mulPose(
				Axis.YP.rotationDegrees(180.0f - renderPassInfo.getOrDefaultGeckolibData(DRAAI, 0.0f)));
	}

	/** Dingen met een spelerslijf iets kleiner; de rest op ware grootte. */
	@Override
	public void scaleModelForRender(RenderPassInfo<BlockEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Example: a width scale of 1 becomes 0.9375 for player-bodied kinds; everything else
		// keeps 1.
		float speler = dubbel(soort(renderPassInfo.renderState())) ? SPELER : 1.0f;
		super.scaleModelForRender(renderPassInfo, widthScale * speler, heightScale * speler);
	}

	/** Bij 'dubbel' verdwijnen de armen die niet bij de huid van de speler passen. */
	public void adjustModelBonesForRender(RenderPassInfo<BlockEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		if (soort(renderPassInfo.renderState()).equals("dubbel")) {
			// Exactly one arm pair is hidden: slim skin hides "_breed", otherwise "_smal".
			String weg = renderPassInfo.getOrDefaultGeckolibData(SMAL, false) ? "_breed" : "_smal";
			snapshots.ifPresent("arm_l" + weg, bone -> bone.skipRender(true));
			snapshots.ifPresent("arm_r" + weg, bone -> bone.skipRender(true));
		}
	}

	public int getViewDistance() {
		return 110;
	}

	/** Alleen bekende soorten, en alleen binnen hun zichtafstand. */
	@Override
	public boolean shouldRender(Z9DingBlockEntity ding, Vec3 cameraPosition) {
		Z9Dingen.Maat maat = Z9Dingen.SOORTEN.get(ding.soort());
		// Unknown kinds are never drawn; the distance from the block centre must be strictly less
		// than zicht.
		return maat != null && Vec3.atCenterOf(ding.getBlockPos()).closerThan(cameraPosition, maat.zicht());
	}

	/** Een doos naar de maat van de soort; bij een onbekende soort één blok. */
	@Override
	public AABB getRenderBoundingBox(Z9DingBlockEntity ding) {
		Z9Dingen.Maat maat = Z9Dingen.SOORTEN.get(ding.soort());
		Vec3 voet = Vec3.atBottomCenterOf(ding.getBlockPos());
		// onder and boven are offsets from the block floor. Example: reikt 0.5, onder 0, boven 2
		// gives a box one block wide and two high.
		return maat == null
				? new AABB(ding.getBlockPos())
				: new AABB(
				voet.x - maat.reikt(), voet.y + maat.onder(), voet.z - maat.reikt(),
				voet.x + maat.reikt(), voet.y + maat.boven(), voet.z + maat.reikt()
		);
	}
}
