/*
 * Registers client renderers for the boss entities and drives a client-side fog effect. For the
 * GeckoLib bosses, addRenderData copies entity state (element, dark, revealed) into the render
 * state through data tickets, and each model's texture lookup reads that state back. The fog runs
 * in two steps: onTick moves the shared fog strength toward its target once per client tick, and
 * onFog blends the last two tick values by partial tick to shorten view distance. init must be
 * called with the mod bus so that both parts are hooked.
 */
package nl.qualero.guhs.feature.vadsrijk.bazen.client;

import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.monster.slime.SlimeModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.SlimeRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.bazen.BazenLoot;
import nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.bazen.HulpSlijmpje;
import nl.qualero.guhs.feature.vadsrijk.bazen.koning.ElementKlodder;
import nl.qualero.guhs.feature.vadsrijk.bazen.koning.KoningKlodder;
import nl.qualero.guhs.feature.vadsrijk.bazen.mika.LokMika;
import nl.qualero.guhs.feature.vadsrijk.bazen.mika.MikaSpion;
import nl.qualero.guhs.feature.vadsrijk.bazen.mika.SpionBallon;
import nl.qualero.guhs.feature.vadsrijk.bazen.opperzwam.Opperzwam;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;

/** Renderers + client-hooks voor de Bazen. */
public final class BazenClient {

	/**
	 * Keys that carry entity state into the render state: ELEMENT holds an Element ordinal, DONKER
	 * the Opperzwam's dark flag, and ONTHULD whether the spy is revealed.
	 */
	private static final DataTicket<Integer> ELEMENT = DataTicket.create("guhs_vr_baas_element", Integer.class);
	private static final DataTicket<Boolean> DONKER = DataTicket.create("guhs_vr_baas_donker", Boolean.class);
	private static final DataTicket<Boolean> ONTHULD = DataTicket.create("guhs_vr_baas_onthuld", Boolean.class);

	/**
	 * mist is the fog strength from 0 to 1 after the latest tick, and mistO is the value from the
	 * tick before. onFog interpolates between them so the fog changes smoothly between ticks.
	 */
	private static float mist, mistO;

	private BazenClient() {}

	/**
	 * Renderer registration is a mod-bus event. Tick and fog events fire on the game bus,
	 * NeoForge.EVENT_BUS.
	 */
	public static void init(IEventBus modBus) {
		modBus.addListener(BazenClient::renderers);

		NeoForge.EVENT_BUS.addListener(BazenClient::onTick);
		NeoForge.EVENT_BUS.addListener(BazenClient::onFog);
	}

	/**
	 * For example, tex("opperzwam") gives the id for textures/vadsrijk/bazen/opperzwam.png in the
	 * mod namespace.
	 */
	static Identifier tex(String naam) {
		return Guhs.id("textures/vadsrijk/bazen/" + naam + ".png");
	}

	private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
		e.registerEntityRenderer(BazenRegistry.KONING_KLODDER.get(), ctx -> {
			var r = new GeoEntityRenderer<KoningKlodder, LivingEntityRenderState>(ctx,
					new DefaultedEntityGeoModel<KoningKlodder>(Guhs.id("vr_baas_koning_klodder")) {
						@Override public Identifier getTextureResource(GeoRenderState state) {
							return tex("koning_klodder");
						}
					});
			r.withScale(3f);
			return r;
		});

		e.registerEntityRenderer(BazenRegistry.KK_KLODDER.get(), ctx -> {
			var r = new GeoEntityRenderer<ElementKlodder, LivingEntityRenderState>(ctx,
					new DefaultedEntityGeoModel<ElementKlodder>(Guhs.id("vr_baas_kk_klodder")) {
						@Override public Identifier getTextureResource(GeoRenderState state) {
							// Without a ticket this falls back to the ROZE ordinal. Every element
							// other than WATER and VUUR gets the pink texture.
							var el = state.getOrDefaultGeckolibData(ELEMENT, Element.ROZE.ordinal());
							return tex(el == Element.WATER.ordinal() ? "kk_klodder_blauw"
									: el == Element.VUUR.ordinal() ? "kk_klodder_geel" : "kk_klodder_roze");
						}
					}) {
						// The texture lookup only sees the render state, so the mob's current
						// element ordinal must be stored here for each frame.
						@Override public void addRenderData(ElementKlodder mob, @Nullable Void related,
								LivingEntityRenderState state, float partialTick) {
							state.addGeckolibData(ELEMENT, mob.element().ordinal());
						}
					};
			r.withScale(1.3f);
			return r;
		});

		e.registerEntityRenderer(BazenRegistry.OPPERZWAM.get(), ctx -> {
			var r = new GeoEntityRenderer<Opperzwam, LivingEntityRenderState>(ctx,
					new DefaultedEntityGeoModel<Opperzwam>(Guhs.id("vr_baas_opperzwam")) {
						@Override public Identifier getTextureResource(GeoRenderState state) {
							// Boolean.TRUE.equals also treats a null value as not dark.
							return tex(Boolean.TRUE.equals(state.getOrDefaultGeckolibData(DONKER, false))
									? "opperzwam_donker" : "opperzwam");
						}
					}) {
						@Override public void addRenderData(Opperzwam mob, @Nullable Void related,
								LivingEntityRenderState state, float partialTick) {
							state.addGeckolibData(DONKER, mob.donker());
						}
					};
			r.withScale(1.8f);
			// Lichtgevende laag
			r.withRenderLayer(new AutoGlowingGeoLayer<>(r));
			return r;
		});

		e.registerEntityRenderer(BazenRegistry.MIKA_SPION.get(), ctx -> {
			var r = new GeoEntityRenderer<MikaSpion, LivingEntityRenderState>(ctx,
					new DefaultedEntityGeoModel<MikaSpion>(Guhs.id("mika")) {
						@Override public Identifier getTextureResource(GeoRenderState state) {
							return tex(Boolean.TRUE.equals(state.getOrDefaultGeckolibData(ONTHULD, false))
									? "mika_spion" : "mika_spion_vermomd");
						}
					}.withAltAnimations(Guhs.id("guh"))) {
						@Override public void addRenderData(MikaSpion mob, @Nullable Void related,
								LivingEntityRenderState state, float partialTick) {
							state.addGeckolibData(ONTHULD, mob.onthuld());
						}

						@Override public void adjustModelBonesForRender(
								RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
							// Turns the "head" bone to follow the entity's look direction.
							DefaultAnimations.hardcodedHeadRotation(info, bones, "head");
						}
					};
			r.withScale(1.3f);
			return r;
		});

		e.registerEntityRenderer(BazenRegistry.LOK_MIKA.get(), ctx -> {
			var r = new GeoEntityRenderer<LokMika, LivingEntityRenderState>(ctx,
					new DefaultedEntityGeoModel<LokMika>(Guhs.id("mika")) {
						@Override public Identifier getTextureResource(GeoRenderState state) {
							return tex("mika_spion");
						}
					}.withAltAnimations(Guhs.id("guh"))) {
						@Override public void adjustModelBonesForRender(
								RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
							DefaultAnimations.hardcodedHeadRotation(info, bones, "head");
						}
					};
			r.withScale(1.3f);
			return r;
		});

		e.registerEntityRenderer(BazenRegistry.SPION_BALLON.get(), ctx -> {
			var r = new GeoEntityRenderer<SpionBallon, LivingEntityRenderState>(ctx,
					new DefaultedEntityGeoModel<SpionBallon>(Guhs.id("vr_baas_spion_ballon")) {
						@Override public Identifier getTextureResource(GeoRenderState state) {
							return tex("spion_ballon");
						}
					});
			r.withScale(1.6f);
			return r;
		});

		// The helper slime uses a plain vanilla-style MobRenderer instead of GeckoLib.
		e.registerEntityRenderer(BazenRegistry.HULPSLIJMPJE.get(), SlijmpjeRenderer::new);
	}

	/** Renderer voor het hulpslijmpje: slime-model met guh-skin. */
	static class SlijmpjeRenderer extends MobRenderer<HulpSlijmpje, SlimeRenderState, SlimeModel> {
		@SuppressWarnings({"unchecked", "rawtypes"})
		SlijmpjeRenderer(EntityRendererProvider.Context ctx) {
			// The last argument, 0.2f, is the shadow radius.
			super(ctx, new SlimeModel(ctx.bakeLayer(ModelLayers.SLIME)), 0.2f);
		}

		@Override public SlimeRenderState createRenderState() { return new SlimeRenderState(); }

		@Override public void extractRenderState(HulpSlijmpje e, SlimeRenderState s, float pt) {
			super.extractRenderState(e, s, pt);
			// Size is fixed at 1, whatever the entity reports.
			s.size = 1; // klein formaat
			// Squish comes from vertical speed. Falling at 0.3 blocks per tick gives 0.45, and
			// rising gives a negative value. The clamp keeps it within ±0.6.
			s.squish = (float) Mth.clamp(-e.getDeltaMovement().y * 1.5, -0.6, 0.6);
		}

		/** Y-squish/X-Z-stretch uit de squish-waarde, op 0.6 schaal. */
		@Override protected void scale(SlimeRenderState s, PoseStack pose) {
			// Because squish stays within ±0.6, ss stays within ±0.4, so ss + 1 is never zero. For
			// example, squish 0.45 gives ss 0.3 and w ≈ 0.77, which scales x/z to ≈ 0.46 and y to
			// 0.78. Squish -0.6 gives w ≈ 1.67, which scales x/z to 1.0 and y to 0.36.
			float ss = s.squish / 1.5f;
			float w = 1f / (ss + 1f);
			pose.scale(w * 0.6f, (1f / w) * 0.6f, w * 0.6f);
		}

		@Override public Identifier getTextureLocation(SlimeRenderState s) {
			// Hergebruikt de guh_slime-textuur.
			return Guhs.id("textures/entity/guh_slime.png");
		}
	}

	/** Mist binnen 40 blokken van een donkere [Opperzwam], tenzij de speler de Lichtzwamhelm draagt. */
	private static void onTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
		var mc = net.minecraft.client.Minecraft.getInstance();
		// The old value is saved before updating so onFog can interpolate across this tick.
		mistO = mist;
		boolean donker = false;
		// With no level or player, donker stays false and the fog fades out.
		if (mc.level != null && mc.player != null) {
			net.minecraft.world.item.Item helm = BazenLoot.LICHTZWAMHELM.get();
			// Wearing the helmet in the head slot skips the search, so the fog fades away even
			// next to a dark Opperzwam.
			boolean beschermd = mc.player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD).is(helm);
			if (!beschermd) {
				// The player's bounding box is grown by 40 blocks on every side. A single dark
				// Opperzwam inside that box is enough to start the fog.
				donker = !mc.level.getEntitiesOfClass(
						nl.qualero.guhs.feature.vadsrijk.bazen.opperzwam.Opperzwam.class,
						mc.player.getBoundingBox().inflate(40), Opperzwam::donker).isEmpty();
			}
		}
		// The value moves at most 0.04 per tick, so a full fade in or out takes 25 ticks.
		mist = net.minecraft.util.Mth.approach(mist, donker ? 1f : 0f, 0.04f);
	}

	private static void onFog(net.neoforged.neoforge.client.event.ViewportEvent.RenderFog event) {
		// getPartialTick is the fraction of the current tick, so m blends mistO into mist.
		float m = net.minecraft.util.Mth.lerp((float) event.getPartialTick(), mistO, mist);
		// Fog that is nearly gone is left alone, and so is every non-atmospheric fog type.
		if (m <= 0.001f || event.getType() != net.minecraft.world.level.material.FogType.ATMOSPHERIC) return;
		float far = event.getFarPlaneDistance();
		// Korte zichtbaarheid (max 9 blokken)
		float newFar = net.minecraft.util.Mth.lerp(m, far, Math.min(far, 9f));
		event.setFarPlaneDistance(newFar);
		// The near plane is pulled toward 0 by the same factor, so the fog starts closer to the
		// camera.
		event.setNearPlaneDistance(net.minecraft.util.Mth.lerp(m, event.getNearPlaneDistance(), 0f));
	}
}
