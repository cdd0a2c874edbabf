/*
 * Draws sky effects after the sky stage: a translucent colour dome for each active weather moment,
 * then a glow layer with rainbow, aurora and a light pillar above the temple. Every vertex is a
 * vector from the camera of length AFST, built with dir or by normalizing, so the effects keep
 * their place in the sky as the player moves. Each layer is begun with Teken.begin, filled with
 * quads and flushed with Teken.klaar using the event's model-view matrix. Strengths come from
 * Momenten, the GebiedMist weights and SfeerConfig.sterkte.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.world.GuhTime;

import org.joml.Vector3f;

/**
 * Hemeleffecten: kleurkoepels bij storm en bui, een regenboog, noorderlicht en een lichtzuil boven de
 * opperzwamtempel.
 */
final class SfeerLucht {

	/**
	 * Radius of the sky sphere that all geometry is projected onto.
	 */
	private static final float AFST = 92f;

	/** Middelpunt van de opperzwamtempel, met een vaste terugval als de plek ontbreekt. */
	private static final double TEMPEL_X;
	private static final double TEMPEL_Z;
	private static final double KOEPEL_Y = 195;

	static {
		// Read once at class load; the 0.5 offset puts the point at the centre of the block.
		BlockPos c = WereldPlekken.ALLE.get("arena_opperzwam.centrum");
		TEMPEL_X = c == null ? 330.5 : c.getX() + 0.5;
		TEMPEL_Z = c == null ? -496.5 : c.getZ() + 0.5;
	}

	private SfeerLucht() {
	}

	static void teken(RenderLevelStageEvent.AfterSky e) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel l = mc.level;
		if (l == null)
			return;
		Vec3 cam = mc.gameRenderer.getMainCamera().position();
		// Adding the partial tick lets the aurora waves and pillar pulse move smoothly between
		// game ticks.
		float tijd = l.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		var mv = e.getModelViewMatrix();

		// alfa-koepel
		float storm = Momenten.storm(l) * GebiedMist.wWoud;
		float bui = Momenten.bui(l) * GebiedMist.wWeide;
		// The dome buffer is only begun when at least one of the two moments is strong enough.
		if (storm > 0.01f || bui > 0.01f) {
			var b = Teken.begin();
			if (storm > 0.01f)
				koepel(b, storm, new float[]{1.00f, 0.55f, 0.28f}, new float[]{0.62f, 0.28f, 0.78f}, 0.55f);
			if (bui > 0.01f)
				koepel(b, bui, new float[]{1.00f, 0.78f, 0.88f}, new float[]{0.85f, 0.70f, 0.82f}, 0.35f);
			Teken.klaar("Vadsrijk sfeer lucht", b, false, mv);
		}

		// gloed-laag: regenboog, noorderlicht en zuil
		var g = Teken.begin();
		// The weather rainbow, with the meadow weight clamped to at least zero, competes with the
		// SfeerClient override; the larger value wins.
		float boog = Math.max(Momenten.regenboog(l) * Math.max(GebiedMist.wWeide, 0f),
				(float) SfeerClient.U_REGENBOOG.getAsDouble());
		if (boog > 0.01f)
			regenboog(g, boog * SfeerConfig.sterkte() + 0.25f * boog, l);
		float nacht = Momenten.noorderlicht(l);
		if (nacht > 0.01f)
			noorderlicht(g, cam, tijd, nacht);
		if (Momenten.opperzwam)
			zuil(g, cam, tijd);
		Teken.klaar("Vadsrijk sfeer gloed lucht", g, true, mv);
	}

	/** Richting aan de hemel: azimut met de klok mee vanuit het noorden (graden), daarna de hoogte
	 *  (graden), geschaald naar de afstand. Azimut 0 wijst naar -z. */
	static Vector3f dir(float azimuth, float hoog, float afstand) {
		// Example: azimuth 90 at height 0 gives (1, 0, 0) times afstand, and azimuth 0 gives (0,
		// 0, -1).
		double a = Math.toRadians(azimuth), h = Math.toRadians(hoog);
		return new Vector3f(
				(float) (Math.sin(a) * Math.cos(h)),
				(float) Math.sin(h),
				(float) (-Math.cos(a) * Math.cos(h))
		).mul(afstand);
	}

	private static void koepel(BufferBuilder b, float k, float[] laag, float[] hoog, float alfa) {
		// Five heights make four rings of 32 segments each; the alpha falls to 0 at 88 degrees, so
		// the dome fades out near the zenith.
		float[] h = {-8, 6, 28, 60, 88};
		float[] a = {alfa, alfa, alfa * 0.75f, alfa * 0.35f, 0f};
		int n = 32;
		for (int ring = 0; ring + 1 < h.length; ring++) {
			float f0 = ring / (float) (h.length - 1);
			float f1 = (ring + 1) / (float) (h.length - 1);
			// Colour is mixed by ring fraction, for example 0.25 in ring 1, from the low colour
			// towards the high colour.
			int c0 = Teken.kleur(a[ring] * k, Mth.lerp(f0, laag[0], hoog[0]), Mth.lerp(f0, laag[1], hoog[1]), Mth.lerp(f0, laag[2], hoog[2]));
			int c1 = Teken.kleur(a[ring + 1] * k, Mth.lerp(f1, laag[0], hoog[0]), Mth.lerp(f1, laag[1], hoog[1]), Mth.lerp(f1, laag[2], hoog[2]));
			for (int i = 0; i < n; i++) {
				float az0 = 360f * i / n, az1 = 360f * (i + 1) / n;
				Teken.quad(b,
						dir(az0, h[ring], AFST), dir(az1, h[ring], AFST),
						dir(az1, h[ring + 1], AFST), dir(az0, h[ring + 1], AFST),
						c0, c0, c1, c1);
			}
		}
	}

	/** Een regenboog in het oosten of westen, afhankelijk van de tijd van de dag. */
	private static void regenboog(BufferBuilder b, float k, ClientLevel l) {
		long t = GuhTime.timeOfDay(l);
		// tussen 6000 en 18000 staat de boog in het oosten (90°), anders in het westen (270°).
		float az = (t >= 6000 && t <= 18000) ? 90f : 270f;
		// The centre lies 12 degrees below the horizon; r is horizontal and u completes an
		// upward-pointing frame around c.
		Vector3f c = dir(az, -12f, 1f).normalize();         // middelpunt van de boog, iets onder de horizon
		Vector3f r = new Vector3f(c).cross(0, 1, 0).normalize(); // dwars opzij
		Vector3f u = new Vector3f(r).cross(c).normalize();       // omhoog

		float[][] kleuren = {
				{1.0f, 0.25f, 0.30f}, {1.0f, 0.60f, 0.20f}, {1.0f, 0.95f, 0.30f},
				{0.35f, 0.95f, 0.40f}, {0.30f, 0.60f, 1.0f}, {0.45f, 0.35f, 0.95f}, {0.80f, 0.40f, 1.0f}
		};
		float buiten = 44f, band = 1.4f; int n = 64;
		// Seven bands of 1.4 degrees run inward from 44 degrees, so red spans 44 to 42.6 and
		// violet spans 35.6 to 34.2.
		for (int i = 0; i < kleuren.length; i++) {
			float r0 = (float) Math.toRadians(buiten - i * band), r1 = (float) Math.toRadians(buiten - (i + 1) * band);
			float[] kl = kleuren[i];
			for (int s = 0; s < n; s++) {
				// Theta runs from 0 to pi, which traces the upper half-circle from r, over u, to
				// minus r.
				float t0 = (float) (Math.PI * s / n), t1 = (float) (Math.PI * (s + 1) / n);
				Vector3f a0 = boogPunt(c, r, u, t0, r0), a1 = boogPunt(c, r, u, t1, r0);
				Vector3f b0 = boogPunt(c, r, u, t0, r1), b1 = boogPunt(c, r, u, t1, r1);
				// A segment is skipped once both outer points are more than 5 percent of AFST
				// below the horizon.
				if (a0.y < -AFST * 0.05f && a1.y < -AFST * 0.05f) continue; // onder de horizon
				// bij de horizon zacht uitfaden.
				float r0c = Math.min(1f, Math.max(0f, a0.y / AFST + 0.05f) * 6f);
				float r1c = Math.min(1f, Math.max(0f, a1.y / AFST + 0.05f) * 6f);
				int k0 = Teken.kleur(0.32f * k * r0c, kl[0], kl[1], kl[2]);
				int k1 = Teken.kleur(0.32f * k * r1c, kl[0], kl[1], kl[2]);
				Teken.quad(b, a0, a1, b1, b0, k0, k1, k1, k0);
			}
		}
	}

	/** Punt op hoekafstand rho van c, in de richting theta rond c, op de hemelbol. */
	private static Vector3f boogPunt(Vector3f c, Vector3f r, Vector3f u, float theta, float rho) {
		// Tilts c by rho towards the direction r cos theta plus u sin theta, then scales the
		// result back to AFST.
		Vector3f p = new Vector3f(c).mul((float) Math.cos(rho));
		Vector3f rand = new Vector3f(r).mul((float) Math.cos(theta)).add(new Vector3f(u).mul((float) Math.sin(theta))).mul((float) Math.sin(rho));
		return p.add(rand).normalize(AFST);
	}

	/** Drie golvende linten noorderlicht in de richting van de tempel. */
	private static void noorderlicht(BufferBuilder b, Vec3 cam, float tijd, float nacht) {
		double dx = TEMPEL_X - cam.x, dz = TEMPEL_Z - cam.z;
		double d = Math.max(30, Math.sqrt(dx * dx + dz * dz));
		// atan2(dx, -dz) follows the azimuth convention of dir; d is at least 30, so nearby
		// cameras get no extreme angles.
		float az = (float) Math.toDegrees(Math.atan2(dx, -dz));
		// Half the angular width of the ribbon; at d 150 this is 45 degrees on each side, and it
		// is capped at 80.
		float half = (float) Math.min(80, Math.toDegrees(Math.atan(150 / d)));
		boolean fel = Momenten.opperzwam;
		float sterk = nacht * (fel ? 0.85f : 0.42f) * (0.4f + 0.6f * SfeerConfig.sterkte());

		int n = 56;
		for (int lint = 0; lint < 3; lint++) {
			double yo = 250 + lint * 22, yb = yo + 70;
			float e0 = (float) Math.toDegrees(Math.atan2(yo - cam.y, d));
			float e1 = (float) Math.toDegrees(Math.atan2(yb - cam.y, d));
			// The upper edge stays at least 4 degrees above the lower edge, and both stay below
			// the zenith.
			e0 = Math.min(e0, 78); e1 = Math.min(Math.max(e1, e0 + 4), 86);
			float rr = fel ? 1.0f : 0.95f, gg = fel ? 0.35f : 0.55f + lint * 0.12f, bb = fel ? 0.78f : 0.85f;
			Vector3f p0 = null, q0 = null; int c0 = 0;
			for (int s = 0; s <= n; s++) {
				float f = s / (float) n;
				float golf = Mth.sin(f * 9 + tijd * 0.02f + lint * 2) * 3.5f + Mth.sin(f * 23 - tijd * 0.035f) * 1.2f;
				float a = az + (f * 2 - 1) * half + Mth.sin(f * 5 + tijd * 0.01f + lint) * half * 0.08f;
				Vector3f p = dir(a, e0 + golf, AFST);
				Vector3f q = dir(a, e1 + golf * 1.4f, AFST);
				// omh is 0 at both ends and 1 in the middle, so each ribbon tapers off sideways.
				float omh = Mth.sin(f * (float) Math.PI);
				float flikker = 0.55f + 0.45f * Mth.sin(f * 14 + tijd * 0.06f + lint * 1.7f);
				int c = Teken.kleur(sterk * omh * flikker * (lint == 0 ? 1.0f : 0.7f), rr, gg, bb);
				if (p0 != null) {
					// The upper edge takes the same colour with its top byte cleared, so each
					// ribbon fades out towards its top.
					int weg0 = c0 & 0x00FFFFFF, weg = c & 0x00FFFFFF;
					Teken.quad(b, p0, p, q, q0, c0, c, weg, weg0);
				}
				// The first sample is only stored, so n samples after it give 56 quads per ribbon.
				p0 = p; q0 = q; c0 = c;
			}
		}
	}

	/** Een lichtzuil boven de tempel, die naar boven toe uitdooft. */
	private static void zuil(BufferBuilder b, Vec3 cam, float tijd) {
		float nacht = Momenten.noorderlicht(Minecraft.getInstance().level);
		// The pillar gets brighter with the aurora strength and pulses by 10 percent over time.
		float sterk = (0.32f + 0.4f * nacht) * (0.9f + 0.1f * Mth.sin(tijd * 0.1f));
		double[] ys = {195, 207, 230, 275, 355, 515, 895};
		Vector3f vorigL = null, vorigR = null; int vorigC = 0;
		for (int i = 0; i < ys.length; i++) {
			Vector3f v = new Vector3f((float) (TEMPEL_X - cam.x), (float) (ys[i] - cam.y), (float) (TEMPEL_Z - cam.z));
			float afst = v.length();
			// Skipped when the camera is within one block of the sample point, where the direction
			// is unreliable.
			if (afst < 1) continue;
			Vector3f zij = new Vector3f(v).cross(0, 1, 0);
			// For a purely vertical direction the cross product vanishes, so a fixed x axis is
			// used instead.
			if (zij.lengthSquared() < 1.0e-4f) zij.set(1, 0, 0);
			// The half-width on the sphere is 239.2 / afst; scaled by 92 / afst, this equals a
			// real half-width of 2.6 blocks.
			zij.normalize(239.2f / afst);
			// op de hemelbol projecteren.
			Vector3f hart = v.normalize(AFST);
			Vector3f links = new Vector3f(hart).sub(zij), rechts = new Vector3f(hart).add(zij);
			float f = i / (float) (ys.length - 1);
			// Alpha falls linearly from full at 195 to zero at the highest point.
			int c = Teken.kleur(sterk * (1.0f - f), 1.0f, 0.72f, 0.92f);
			if (vorigL != null)
				Teken.quad(b, vorigL, vorigR, rechts, links, vorigC, vorigC, c, c);
			vorigL = links; vorigR = rechts; vorigC = c;
		}
	}
}
