package nl.qualero.guhs.feature.vadsrijk.zone9.figuren.client;

import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderFrame;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;
import nl.qualero.guhs.feature.vadsrijk.zone9.figuren.Z9Figuren;
import nl.qualero.guhs.feature.vadsrijk.zone9.figuren.Z9Wissels;

/**
 * Renderer voor een figuur van zone 9: een guh met eigen model en textuur die met zijn hoofd
 * rondkijkt, en waarvan wissels onderdelen verbergen naar de stand van het sprookje.
 */
public class Z9FiguurRenderer extends GuhRenderer {

	// Soorten waarvan het hoofd niet meedraait met de kijkrichting.
	private static final Set<String> KIJKT_NIET = Set.of(
			"geeuw", "tukje", "doornguhsje", "vlasje", "wolfbed", "grijnsguh", "repelguhtje", "lelijk");

	private final String soort;
	// Breedte voor de schaduw.
	private final float breed;
	// Eigen model per soort; blubs delen er één.
	private final GeoModel<GuhEntity> model;
	// Welke botten per sprookjestand verborgen worden; null zonder wissel.
	private final List<String> andereBlubs = new ArrayList<>();
	private final Z9Wissels.Wissel wissel;

	public Z9FiguurRenderer(EntityRendererProvider.Context context, String soort) {
		super(context);
		this.soort = soort;
		// Null for kinds without a switch; checked before each use.
		this.wissel = Z9Wissels.ALLE.get(soort);
		// Every kind in the figure types needs an entry here, or m.breed() fails.
		Z9Figuren.Maat m = Z9Figuren.SOORTEN.get(soort);
		this.breed = m.breed();
		withScale(m.schaal());
		// Blubs delen één model: de onderdelen van de andere blubs moeten hier weg.
		boolean blub = Z9Figuren.BLUBS.contains(soort);
		if (blub) {
			for (String ander : Z9Figuren.BLUBS) {
				if (!ander.equals(soort)) {
					// Example: with blubs a and b, rendering a hides "v_b" and "r_b".
					andereBlubs.add("v_" + ander);
					andereBlubs.add("r_" + ander);
				}
			}
		}

		// Delegeert naar het standaardmodel, maar met een eigen textuur per soort.
		DefaultedEntityGeoModel<GuhEntity> eigen = new DefaultedEntityGeoModel<>(
				Guhs.id("vr_z9_npc_" + (blub ? "blub" : soort)));
		Identifier textuur = Guhs.id("textures/entity/vr_z9_npc_" + soort + ".png");
		// Wrapper delegates everything to the defaulted model except the fixed per-kind texture.
		this.model = new GeoModel<>() {
			@Override
			public Identifier getModelResource(GeoRenderState state) {
				return eigen.getModelResource(state);
			}

			@Override
			public Identifier getTextureResource(GeoRenderState state) {
				return textuur;
			}

			@Override
			public Identifier getAnimationResource(GuhEntity guh) {
				return eigen.getAnimationResource(guh);
			}

			@Override
			public Identifier[] getAnimationResourceFallbacks(GuhEntity guh) {
				return eigen.getAnimationResourceFallbacks(guh);
			}

			@Override
			public void addAdditionalStateData(GuhEntity guh, Object relatedObject, GeoRenderState state) {
				eigen.addAdditionalStateData(guh, relatedObject, state);
			}

			@Override
			public BakedGeoModel getBakedModel(Identifier location) {
				return eigen.getBakedModel(location);
			}

			@Override
			public Animation getBakedAnimation(GuhEntity guh, String animatie) {
				return eigen.getBakedAnimation(guh, animatie);
			}
		};
	}

	@Override
	public GeoModel<GuhEntity> getGeoModel() {
		// Tijdens de opbouw van de basisklasse is 'model' nog niet aangewezen.
		return this.model == null ? super.getGeoModel() : this.model;
	}

	@Override
	protected float getShadowRadius(LivingEntityRenderState state) {
		// Example: breed 1 at full scale and age gives a radius of 0.45.
		return this.breed * 0.45f * state.scale * state.ageScale;
	}

	/** Figuren dragen geen kleding. */
	@Override
	public void addRenderData(GuhEntity guh, @Nullable Void relatedObject, LivingEntityRenderState state,
			float partialTick) {
		super.addRenderData(guh, relatedObject, state, partialTick);
		GuhRenderFrame frame = GuhRenderer.frame(state);
		if (frame != null) {
			// Runs after super, so any clothing it added is dropped.
			frame.clothes.clear();
		}
	}

	@Override
	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> render, BoneSnapshots snapshots) {
		if (!KIJKT_NIET.contains(this.soort)) {
			// Het hoofd volgt de kijkrichting, begrensd.
			LivingEntityRenderState guh = render.renderState();
			// Yaw limited to 35 and pitch to 18 degrees, converted to radians. Example: yaw 50
			// becomes 35, about 0.61 rad.
			float draaiY = Mth.clamp(guh.yRot, -35f, 35f) * Mth.DEG_TO_RAD;
			float draaiX = Mth.clamp(guh.xRot, -18f, 18f) * Mth.DEG_TO_RAD;
			snapshots.ifPresent("hoofd", bone -> bone
					.setRotY(bone.getRotY() - draaiY)
					.setRotX(bone.getRotX() - draaiX));
		}
		// Onderdelen van de andere blubs verbergen.
		for (String r : this.andereBlubs) {
			verberg(snapshots, r);
		}
		// Staat het slot van het sprookje van de wissel aan, dan gaan de 'voor'-botten weg, anders de 'na'-botten.
		if (this.wissel != null) {
			int i = Z9Ids.SPROOKJES.indexOf(this.wissel.sprookje());
			// A fairy tale missing from SPROOKJES gives -1 and counts as not set, so the 'na'
			// bones are hidden.
			boolean heel = i >= 0 && Z9Stand.Client.slot(i);
			for (String r : heel ? this.wissel.voor() : this.wissel.na()) {
				verberg(snapshots, r);
			}
		}
	}

	private static void verberg(BoneSnapshots snapshots, String naam) {
		// Children are skipped too, so parts attached to a hidden bone vanish with it.
		snapshots.ifPresent(naam, bone -> bone.skipRender(true).skipChildrenRender(true));
	}
}
