/*
 * Client setup for the zone-2 bosses and helpers. init adds the renderer registration to the mod
 * bus, and adds a client tick, two fog handlers and a name-tag filter to the NeoForge bus. For the
 * Boorkop, addRenderData copies colour and overheat into the render state through DataTickets, and
 * the model's texture lookup reads them back. The blizzard fog keeps its strength in static
 * fields: the tick handler moves it and the fog handlers read it.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.bazen.client;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2Hulpje;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.boor.Boorkop;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.boor.Boormeester;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.galmwolf.Galmwolf;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel.Spiegelbeeld;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel.Spiegelzucht;

/** Client-kant van de Z2-bazen: renderers, naamplaatjes en de blizzardmist. */
public final class Z2BazenClient {

	/**
	 * Texture lookup sees only the render state, not the entity, so these tickets carry the
	 * Boorkop's synced values across.
	 */
	private static final DataTicket<Integer> KLEUR = DataTicket.create("guhs_vr_z2_kop_kleur", Integer.class);
	private static final DataTicket<Boolean> HEET = DataTicket.create("guhs_vr_z2_kop_heet", Boolean.class);

	private Z2BazenClient() {
	}

	public static void init(IEventBus modBus) {
		modBus.addListener(Z2BazenClient::renderers);
		NeoForge.EVENT_BUS.addListener(Z2BazenClient::onTick);
		NeoForge.EVENT_BUS.addListener(Z2BazenClient::onFog);
		NeoForge.EVENT_BUS.addListener(Z2BazenClient::onFogKleur);
		NeoForge.EVENT_BUS.addListener(Z2BazenClient::naamplaatje);
	}

	static Identifier tex(String naam) {
		// For example, tex("welp") resolves to textures/vadsrijk/z2bazen/welp.png in the Guhs
		// namespace.
		return Guhs.id("textures/vadsrijk/z2bazen/" + naam + ".png");
	}

	private static <T extends LivingEntity & GeoEntity> DefaultedEntityGeoModel<T> model(String id, String textuur) {
		// A defaulted geo model named by id, with only the texture overridden to one fixed file.
		return new DefaultedEntityGeoModel<>(Guhs.id(id)) {
			@Override
			public Identifier getTextureResource(GeoRenderState state) {
				return tex(textuur);
			}
		};
	}

	private static void renderers(EntityRenderersEvent.RegisterRenderers e) {

		e.registerEntityRenderer(Z2BazenRegistry.GALMWOLF.get(), ctx -> {
			GeoEntityRenderer<Galmwolf, LivingEntityRenderState> r =
					new GeoEntityRenderer<>(ctx, model("vr_z2_baas_galmwolf", "galmwolf"));
			r.withScale(2f);
			r.withRenderLayer(new AutoGlowingGeoLayer<>(r));
			return r;
		});

		e.registerEntityRenderer(Z2BazenRegistry.SPIEGELZUCHT.get(), SchaduwlozeRenderer::new);
		e.registerEntityRenderer(Z2BazenRegistry.SPIEGELBEELD.get(), SchaduwlozeRenderer::new);

		e.registerEntityRenderer(Z2BazenRegistry.BOORMEESTER.get(), ctx -> {
			GeoEntityRenderer<Boormeester, LivingEntityRenderState> r =
					new GeoEntityRenderer<>(ctx, model("vr_z2_baas_boormeester", "boormeester"));
			r.withScale(1.6f);
			return r;
		});

		// Zelfde model, andere textuur per kleur + oververhit-toestand.
		e.registerEntityRenderer(Z2BazenRegistry.BOORKOP.get(), ctx -> {
			GeoEntityRenderer<Boorkop, LivingEntityRenderState> r =
					new GeoEntityRenderer<>(ctx, new DefaultedEntityGeoModel<Boorkop>(Guhs.id("vr_z2_baas_boorkop")) {
						@Override
						public Identifier getTextureResource(GeoRenderState state) {
							// Example: colour 1 while overheated gives boorkop_geel_heet; an
							// out-of-range colour is clamped as in the entity. Boolean.TRUE.equals
							// also treats a null flag as not overheated.
							int k = state.getOrDefaultGeckolibData(KLEUR, 0);
							boolean h = Boolean.TRUE.equals(state.getOrDefaultGeckolibData(HEET, false));
							return tex("boorkop_" + Boorkop.KLEUREN[Math.max(0, Math.min(2, k))] + (h ? "_heet" : ""));
						}
					}) {
						@Override
						public void addRenderData(Boorkop mob, @Nullable Void related,
								LivingEntityRenderState state, float partialTick) {
							// Fills the tickets that getTextureResource above reads.
							state.addGeckolibData(KLEUR, mob.kleur());
							state.addGeckolibData(HEET, mob.oververhit());
						}
					};
			r.withScale(1.4f);
			return r;
		});

		e.registerEntityRenderer(Z2BazenRegistry.WELP.get(), ctx -> {
			PlofRenderer r = new PlofRenderer(ctx, model("vr_z2_baas_welp", "welp"));
			r.withRenderLayer(new AutoGlowingGeoLayer<>(r));
			return r;
		});

		e.registerEntityRenderer(Z2BazenRegistry.MIJNWERKER.get(), MijnwerkerRenderer::new);
	}

	/** Geen naamplaatje boven spiegelbeelden en boven een gesplitste Spiegelzucht. */
	private static void naamplaatje(RenderNameTagEvent.CanRender e) {
		// Name tags are suppressed for every Spiegelbeeld, and for a Spiegelzucht only while
		// gesplitst; all other entities keep their default.
		if (e.getEntity() instanceof Spiegelbeeld
				|| (e.getEntity() instanceof Spiegelzucht s && s.gesplitst())) {
			e.setCanRender(TriState.FALSE);
		}
	}

	/** Miststerkte 0..1: loopt op zolang een Galmwolf met blizzard binnen 36 blokken is;
	 *  {@code mistO} is de waarde van de vorige tick. */
	private static float mist;
	/**
	 * Client-wide and not per level, so the fog fades out through the ticks rather than resetting
	 * on a level change.
	 */
	private static float mistO;

	private static void onTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// Saving the old value first lets onFog interpolate between ticks.
		mistO = mist;
		// Storm is false without a level or player. The search is a box reaching 36 blocks out
		// from the player's bounding box, not a sphere.
		boolean storm = mc.level != null && mc.player != null
				&& !mc.level.getEntitiesOfClass(Galmwolf.class,
						mc.player.getBoundingBox().inflate(36), Galmwolf::blizzard).isEmpty();
		// Moves by at most 0.03 per tick, so a full fade from 0 to 1 takes 34 ticks.
		mist = net.minecraft.util.Mth.approach(mist, storm ? 1f : 0f, 0.03f);
	}

	private static void onFog(ViewportEvent.RenderFog event) {
		float m = net.minecraft.util.Mth.lerp((float) event.getPartialTick(), mistO, mist);
		// Other fog types, and a near-zero strength, leave the event unchanged.
		if (m <= 0.001f || event.getType() != FogType.ATMOSPHERIC) return;
		float far = event.getFarPlaneDistance();
		// Example: with m = 0.5 and a far plane of 192, the result is 192 + 0.5 × (14 − 192) =
		// 103. The min keeps a far plane already under 14 from being pushed outward.
		event.setFarPlaneDistance(net.minecraft.util.Mth.lerp(m, far, Math.min(far, 14f)));
		event.setNearPlaneDistance(net.minecraft.util.Mth.lerp(m, event.getNearPlaneDistance(), 0f));
	}

	private static void onFogKleur(ViewportEvent.ComputeFogColor event) {
		// Uses the current tick value directly, without partial-tick interpolation.
		float m = mist;
		if (m <= 0.001f) return;
		// Each channel blends toward a pale blue-white (0.9, 0.94, 0.99) in proportion to the fog
		// strength.
		event.setRed(net.minecraft.util.Mth.lerp(m, event.getRed(), 0.9f));
		event.setGreen(net.minecraft.util.Mth.lerp(m, event.getGreen(), 0.94f));
		event.setBlue(net.minecraft.util.Mth.lerp(m, event.getBlue(), 0.99f));
	}

	/** Renderer zonder schaduw voor Spiegelzucht en Spiegelbeeld; beide gebruiken het
	 *  spiegelzucht-model met een gloeilaag. */
	static class SchaduwlozeRenderer<T extends LivingEntity & GeoEntity> extends GeoEntityRenderer<T, LivingEntityRenderState> {
		SchaduwlozeRenderer(EntityRendererProvider.Context ctx) {
			super(ctx, model("vr_z2_baas_spiegelzucht", "spiegelzucht"));
			// The shadow is zeroed both here and in getShadowRadius.
			this.shadowRadius = 0f;
			this.withScale(1.25f);
			this.withRenderLayer(new AutoGlowingGeoLayer<>(this));
		}

		@Override
		protected float getShadowRadius(LivingEntityRenderState state) {
			return 0f;
		}
	}

	/** Renderer voor hulpjes ({@link Z2Hulpje}): geplofde hulpjes worden doorschijnend getekend. */
	static class PlofRenderer extends GeoEntityRenderer<Z2Hulpje, LivingEntityRenderState> {
		/**
		 * Carries the geplofd flag into the render state, because getRenderType receives only the
		 * state.
		 */
		static final DataTicket<Boolean> GEPLOFD = DataTicket.create("guhs_vr_z2_hulp_geplofd", Boolean.class);

		PlofRenderer(EntityRendererProvider.Context ctx, GeoModel<Z2Hulpje> model) {
			super(ctx, model);
		}

		@Override
		public void addRenderData(Z2Hulpje mob, @Nullable Void related, LivingEntityRenderState state, float partialTick) {
			state.addGeckolibData(GEPLOFD, mob.geplofd());
		}

		@Override
		public int getRenderColor(Z2Hulpje mob, @Nullable Void related, float partialTick) {
			int k = super.getRenderColor(mob, related, partialTick);
			// Keeps the RGB and replaces alpha with 0x8C (140 of 255), so 0xFFFFFFFF becomes
			// 0x8CFFFFFF.
			return mob.geplofd() ? (k & 0x00FFFFFF) | 0x8C000000 : k;
		}

		@Override
		@Nullable
		public RenderType getRenderType(LivingEntityRenderState state, Identifier texture) {
			// The translucent type is chosen only for an exploded, visible helper, so that the
			// lowered alpha from getRenderColor blends; otherwise the default render type is kept.
			if (Boolean.TRUE.equals(state.getGeckolibData(GEPLOFD)) && !state.isInvisible) {
				return RenderTypes.entityTranslucent(texture);
			}
			return super.getRenderType(state, texture);
		}
	}

	/** De Mijnwerker: eigen model ({@code mika}) met alternatieve animaties en een
	 *  hoofd dat de kijkrichting volgt. */
	static class MijnwerkerRenderer extends PlofRenderer {
		MijnwerkerRenderer(EntityRendererProvider.Context ctx) {
			super(ctx, new DefaultedEntityGeoModel<Z2Hulpje>(Guhs.id("mika")) {
				@Override
				public Identifier getTextureResource(GeoRenderState state) {
					return tex("mijnwerker");
				}
			}.withAltAnimations(Guhs.id("guh")));
			// A shadow is set here, unlike in SchaduwlozeRenderer; the geplofd translucency is
			// inherited from PlofRenderer.
			this.shadowRadius = 0.4f;
			this.withScale(1.1f);
		}

		@Override
		public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
			// Turns the "head" bone toward the entity's look direction on each render pass.
			DefaultAnimations.hardcodedHeadRotation(info, bones, "head");
		}
	}
}
