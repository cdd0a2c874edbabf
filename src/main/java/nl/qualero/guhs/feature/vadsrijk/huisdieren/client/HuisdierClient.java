package nl.qualero.guhs.feature.vadsrijk.huisdieren.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhKeys;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.vadsrijk.client.CollectieTabs;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierEntity;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierPayloads;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierenRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.client.KernClient;

/** Huisdieren – client‑kant: de scherm‑toets, de naam‑tag als je het dier bekijkt, en de renderer. */
public final class HuisdierClient {
	/** Toets die het huisdierenscherm opent. */
	public static final KeyMapping SCHERM = new KeyMapping(
		"key.guhs.vr_huisdieren", InputConstants.Type.KEYSYM, 80,
		KernClient.CATEGORIE);
	public static final String TAB = "huisdieren";

	private HuisdierClient() {
	}

	/** Bekijkt de speler dit dier nu? (kijk‑lijn op de (geïnflateerde) hitbox — x‑ray, door muren). */
	static boolean bekeken(HuisdierEntity h, float pt) {
		Minecraft mc = Minecraft.getInstance();
		Entity cam = mc.getCameraEntity();
		// Hidden names (renderNames false), invisible pets and pets in another level never count
		// as looked at.
		if (cam == null || !Minecraft.renderNames() || h.isInvisible() || h.level() != cam.level()) return false;
		Vec3 oog = cam.getEyePosition(pt);
		// The box grows by 0.3 so small pets are easier to aim at. The ray reaches 8 blocks and
		// ignores blocks, which is why it works through walls.
		return h.getBoundingBox().inflate(0.3)
			.clip(oog, oog.add(cam.getViewVector(pt).scale(8.0))).isPresent();
	}

	public static void init(IEventBus modBus) {
		modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(SCHERM));
		// eigen tab in de collectie; openen vraagt de server om de stand
		CollectieTabs.registreer(TAB, 20, () -> Component.translatable("vadsrijk.huisdieren.titel"),
			HuisdierClient::open);

		modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
			e.registerEntityRenderer(HuisdierenRegistry.HUISDIER.get(), HuisdierRenderer::new));

		// de naam‑tag alleen tonen als je het dier bekijkt (ook door muren heen); anders nooit
		NeoForge.EVENT_BUS.addListener((RenderNameTagEvent.CanRender e) -> {
			Entity entiteit = e.getEntity();
			if (entiteit instanceof HuisdierEntity h) {
				// Preview pets never get a name tag.
				if (h.getCustomName() != null && !h.voorbeeld && bekeken(h, e.getPartialTick())) {
					e.setContent(h.getCustomName());
					e.setCanRender(TriState.TRUE);
				} else {
					// FALSE overrides the default decision, so a pet's tag never shows unless it
					// is looked at.
					e.setCanRender(TriState.FALSE);
				}
			}
		});

		// de server stuurde een verse stand → live bijwerken + scherm openen als je erom vroeg
		HuisdierPayloads.schermOntvanger = s -> Minecraft.getInstance().execute(() -> {
			Minecraft mc = Minecraft.getInstance();
			if (mc.screen instanceof HuisdierScherm h) h.update(s.data(), List.of());
			else mc.setScreen(new HuisdierScherm(s.data()));
		});

		// in de Vadsrijk gaat de Huisdieren‑toets voor: andere GUHS‑toetsen en “sociale interacties” op
		// dezelfde toets krijgen hun klikken niet
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
			Minecraft mc = Minecraft.getInstance();
			if (mc.player != null && Vadsrijk.in(mc.player)) {
				for (KeyMapping k : mc.options.keyMappings) {
					boolean guhs = k.getCategory() == GuhKeys.CATEGORY;
					// SCHERM itself is skipped, so its clicks are left for the opening listener.
					if (k != SCHERM && (guhs || k == mc.options.keySocialInteractions) && k.same(SCHERM)) {
						// Drains every queued click so those keys do nothing while in the
						// Vadsrijk.
						while (k.consumeClick()) { /* opgeruimd */ }
					}
				}
			}
		});

		// Huisdieren‑toets: opent het scherm in de Vadsrijk als er geen ander scherm open is; andere klikken vervallen
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
			Minecraft mc = Minecraft.getInstance();
			boolean binnen = mc.player != null && Vadsrijk.in(mc.player)
				&& mc.screen == null;
			// Clicks are always drained, even when the screen can't open. Otherwise presses made
			// outside would open it later on entering.
			while (SCHERM.consumeClick()) {
				if (binnen) open();
			}
		});
	}

	public static void open() {
		// Only asks the server. The screen opens once its reply reaches schermOntvanger.
		ClientPacketDistributor.sendToServer(new HuisdierPayloads.Doe("open", ""));
	}

	// render‑data: welke soort, en of het dier als silhouet getekend wordt
	private static final DataTicket<String> SOORT =
		DataTicket.create("guhs_vr_huisdier_soort", String.class);
	private static final DataTicket<Boolean> DONKER =
		DataTicket.create("guhs_vr_huisdier_donker", Boolean.class);
	// groei bij verschijnen; vanaf tick 9 telt het dier als volgroeid
	private static final DataTicket<Float> GROEI =
		DataTicket.create("guhs_vr_huisdier_groei", Float.class);
	private static final DataTicket<Float> GROOTTE =
		DataTicket.create("guhs_vr_huisdier_grootte", Float.class);

	private static Huisdier soort(GeoRenderState state) {
		// An empty or unknown kind falls back to Klodderreus, the same default the model is built
		// with.
		Huisdier h = Huisdieren.van(state.getOrDefaultGeckolibData(SOORT, ""));
		return h != null ? h : Huisdieren.KLODDERREUS;
	}

	/** Renderer die model, textuur en animatie per soort kiest. */
	public static class HuisdierRenderer extends GeoEntityRenderer<HuisdierEntity, LivingEntityRenderState> {
		public HuisdierRenderer(EntityRendererProvider.Context context) {
			super(context, new DefaultedEntityGeoModel<HuisdierEntity>(Huisdieren.KLODDERREUS.modelId()) {
				@Override
				public Identifier getModelResource(GeoRenderState r) {
					return HuisdierClient.soort(r).modelId();
				}
				@Override
				public Identifier getTextureResource(GeoRenderState r) {
					return HuisdierClient.soort(r).textuurId();
				}
				@Override
				public Identifier getAnimationResource(HuisdierEntity e) {
					// Animation is chosen from the entity, not the render state, so it has its own
					// null fallback.
					Huisdier h = e.soort();
					return (h != null ? h : Huisdieren.KLODDERREUS).animatieId();
				}
			});
			this.shadowRadius = 0.22F;
			// Gloei: de “eyes”-RenderType met de gloed‑textuur van de soort
			this.withRenderLayer(new AutoGlowingGeoLayer<HuisdierEntity, Void, LivingEntityRenderState>(this) {
				@Override
				protected @Nullable RenderType getRenderType(LivingEntityRenderState r) {
					Huisdier h = Huisdieren.van(r.getOrDefaultGeckolibData(SOORT, ""));
					// Boolean.TRUE.equals also treats a missing value as false.
					boolean donker = Boolean.TRUE.equals(r.getOrDefaultGeckolibData(DONKER, false));
					// een silhouet gloeit niet
					return h != null && h.gloed() != null && !donker
						? GuhRenderTypes.eyes(Guhs.id(h.gloed())) : null;
				}
			});
		}

		@Override
		public void addRenderData(HuisdierEntity e, @Nullable Void related,
								  LivingEntityRenderState state, float partialTick) {
			state.addGeckolibData(SOORT, e.soortId());
			state.addGeckolibData(DONKER, e.silhouet);
			// Preview pets use t = 99 so they show at full size right away.
			float t = e.voorbeeld ? 99f : e.tickCount + partialTick;
			// in 6 ticks van 0.2 naar 1.15, dan in 3 ticks terug naar 1.0
			float g = t >= 9f ? 1f : t < 6f ? 0.2f + 0.95f * (t / 6f)
				: 1.15f - 0.15f * ((t - 6f) / 3f);
			state.addGeckolibData(GROEI, g);
			state.addGeckolibData(GROOTTE, e.grootte());
		}

		@Override
		public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> info,
										float w, float h) {
			float g = info.getOrDefaultGeckolibData(GROEI, 1f);
			Huisdier s = Huisdieren.van(info.getOrDefaultGeckolibData(SOORT, ""));
			// Scale = kind scale × growth × size. An unknown kind uses 0.4, so at peak growth 0.4
			// × 1.15 × 1 = 0.46.
			float k = (s != null ? s.schaal() : 0.4f) * g
				* info.getOrDefaultGeckolibData(GROOTTE, 1f);
			super.scaleModelForRender(info, w * k, h * k);
		}

		/** Silhouet: één donkere kleur in plaats van de gewone. */
		@Override
		public int getRenderColor(HuisdierEntity e, @Nullable Void related, float partialTick) {
			// A fully opaque ARGB colour replaces the normal tint for the silhouette.
			return e.silhouet ? 0xFF3A2C48 : super.getRenderColor(e, related, partialTick);
		}
	}
}
