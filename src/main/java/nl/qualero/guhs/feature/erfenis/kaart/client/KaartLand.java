package nl.qualero.guhs.feature.erfenis.kaart.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.erfenis.kaart.KaartDorp;

/**
 * De achtergrond van de dorp-kaart: één textuur met land rond de dorpen en water eromheen,
 * deterministisch opgebouwd uit het zaad en de dorpsposities.
 */
final class KaartLand {
	static final Identifier ID = Guhs.id("dynamic/erfenis_kaart_land");
	/** Kleur van diep water. */
	static final int DIEP = 0xFF9DB3E8;
	/** Veldwaarde waarboven het strand begint. */
	private static final float DREMPEL = 0.45f;

	final int minCx, minCz, breedte, hoogte, px;
	final long sleutel;
	private DynamicTexture tex;

	private KaartLand(int minCx, int minCz, int breedte, int hoogte, int px, long sleutel) {
		this.minCx = minCx;
		this.minCz = minCz;
		this.breedte = breedte;
		this.hoogte = hoogte;
		this.px = px;
		this.sleutel = sleutel;
	}

	/**
	 * Mixes the seed with every dorp position in list order, so the same dorpen in another order
	 * give another value. Overflow wraps.
	 */
	static long sleutel(long seed, List<KaartDorp> dorpen) {
		long h = seed;
		for (KaartDorp d : dorpen) h = h * 31 + (d.cx() * 73856093L ^ d.cz() * 19349663L);
		return h;
	}

	/** Bouw het land rond de dorpen, met een rand en een minimale maat. */
	static KaartLand maak(long seed, List<KaartDorp> dorpen) {
		// The bounds start at 0, so chunk origin is always inside. An empty list still gives a 28
		// by 28 map around it.
		int minX = 0, maxX = 0, minZ = 0, maxZ = 0;
		for (KaartDorp d : dorpen) {
			minX = Math.min(minX, d.cx());
			maxX = Math.max(maxX, d.cx());
			minZ = Math.min(minZ, d.cz());
			maxZ = Math.max(maxZ, d.cz());
		}
		int marge = 5;
		minX -= marge;
		minZ -= marge;
		maxX += marge;
		maxZ += marge;
		int w = maxX - minX + 1;
		int h = maxZ - minZ + 1;
		// Pads to at least 28 cells. An odd remainder goes to the max side: w = 11 gives minX -=
		// 8.
		if (w < 28) { minX -= (28 - w) / 2; w = 28; }
		if (h < 28) { minZ -= (28 - h) / 2; h = 28; }
		// Pixels per cell are kept within 6..16. Example: w = 211 gives 1400/211 = 6, so the
		// texture is 1266 wide; w = 28 gives 50, capped to 16.
		int px = Math.max(6, Math.min(16, 1400 / Math.max(w, h)));
		KaartLand land = new KaartLand(minX, minZ, w, h, px, sleutel(seed, dorpen));
		land.teken(seed, dorpen);
		return land;
	}

	int texW() { return breedte * px; }
	int texH() { return hoogte * px; }

	private void teken(long seed, List<KaartDorp> dorpen) {
		int tw = texW(), th = texH();

		/* 1. Land rond elk dorp. */
		float[] veld = new float[tw * th];
		// Each dorp gets a bump about one cell wide at its cell centre (+0.5), with strength 1,
		// well above the land threshold.
		float sigma = 0.95f * px;
		for (KaartDorp d : dorpen) {
			blob(veld, tw, th, (d.cx() - minCx + 0.5f) * px, (d.cz() - minCz + 0.5f) * px, sigma, 1f);
		}

		/* 2. Extra willekeurige land-blobs; het aantal schaalt met het oppervlak. */
		Random r = new Random(seed ^ 0x6c616e64L);
		// Example: 28 by 28 cells gives 8 + 784/90 = 16 extra blobs.
		int leeg = 8 + breedte * hoogte / 90;
		for (int i = 0; i < leeg; i++) {
			blob(veld, tw, th, r.nextFloat() * tw, r.nextFloat() * th, (0.35f + r.nextFloat() * 0.8f) * px,
					0.55f + r.nextFloat() * 0.35f);
		}

		/* 3. Pixels kleuren: het veld plus ruis geeft een grillige kust. */
		Ruis kust = new Ruis(seed);
		NativeImage img = new NativeImage(tw, th, false);
		for (int y = 0; y < th; y++) {
			for (int x = 0; x < tw; x++) {
				float fx = x / (float) px, fy = y / (float) px;
				// fbm is about 0..1, so this shifts v by up to ±0.375 and makes the coast ragged.
				float v = veld[y * tw + x] + (kust.fbm(fx / 2.3f, fy / 2.3f) - 0.5f) * 0.75f;
				img.setPixel(x, y, kleur(v, fx, fy, kust, x, y));
			}
		}
		tex = new DynamicTexture(() -> "guhs erfenis kaart", img);
		Minecraft.getInstance().getTextureManager().register(ID, tex);
	}

	/** Gaussische bult optellen in het veld. */
	private static void blob(float[] veld, int tw, int th, float cx, float cy, float sigma, float sterkte) {
		// Beyond 3 sigma the bump is negligible. The loops are clipped to the texture.
		int r = (int) Math.ceil(sigma * 3f);
		float tweeS2 = 2f * sigma * sigma;
		for (int y = Math.max(0, (int) cy - r); y < Math.min(th, (int) cy + r + 1); y++) {
			for (int x = Math.max(0, (int) cx - r); x < Math.min(tw, (int) cx + r + 1); x++) {
				float dx = x + 0.5f - cx, dy = y + 0.5f - cy;
				veld[y * tw + x] += sterkte * (float) Math.exp(-(dx * dx + dy * dy) / tweeS2);
			}
		}
	}

	/**
	 * Kleur van één pixel op veldwaarde {@code v}: water, branding, strand of land.
	 */
	private int kleur(float v, float fx, float fy, Ruis r, int x, int y) {
		int hash = Ruis.hash(x, y, 77);

		if (v < 0.39f) {
			/* Water van diep naar ondiep met ruisvlekken; naar de textuurrand toe weer diep.
			   Verder schuimspikkels en golflijntjes. */
			float t = Math.max(0f, Math.min(1f, v / 0.39f));
			int c = mix(DIEP, 0xFFBEDCF6, t * t);
			c = mix(c, 0xFFB6A8EC, Math.max(0f, r.fbm(fx / 5f + 40f, fy / 5f) - 0.45f) * 0.9f);
			// Distance to the nearest texture edge. It fades to pure DIEP at the edge, and within
			// 3 cells of it foam and waves are skipped.
			int rand = Math.min(Math.min(x, texW() - 1 - x), Math.min(y, texH() - 1 - y));
			c = mix(DIEP, c, Math.min(1f, rand / (3f * px)));
			if (rand < 3 * px) return c;
			// Roughly 6 in 1024 shallow-water pixels get a foam speck.
			if (t < 0.7f && (hash & 1023) < 6) c = mix(c, 0xFFFFFFFF, 0.55f);
			else if (((int) (fy * 3f + Math.sin(fx * 1.7) * 1.2) & 7) == 0 && (hash & 3) == 0 && t > 0.25f)
				c = mix(c, 0xFFFFFFFF, 0.18f);
			return c;
		}
		// Bands by v: water below 0.39, surf to 0.45, beach to 0.53, then land.
		if (v < DREMPEL) return 0xFFEAF7FC;   // branding
		if (v < 0.53f) return (hash & 15) == 0 ? 0xFFF6E2BE : 0xFFFFEFD2;   // strand

		/* Land: gras met ruis, bloesemvlekken, lichter hart bij hoge veldwaarde. */
		float n = r.fbm(fx / 1.6f + 13f, fy / 1.6f - 7f);
		int c = mix(0xFFBEE8C6, 0xFFA5DAB3, Math.max(0f, Math.min(1f, (n - 0.35f) * 2.5f)));
		float bloesem = r.fbm(fx / 2.8f - 31f, fy / 2.8f + 5f);
		if (bloesem > 0.62f) c = mix(c, 0xFFF7CFE0, Math.min(1f, (bloesem - 0.62f) * 9f));
		if (v > 1.25f) c = mix(c, 0xFFE2F5DF, 0.45f);
		if ((hash & 255) < 5 && v > 0.65f) c = 0xFF7FC495;  // donkergroene stip
		else if ((hash & 511) < 3 && v > 0.65f) c = 0xFFFFF59A;  // gele stip
		return c;
	}

	/** ARGB-mix: {@code t} 0 = {@code a}, 1 = {@code b}. */
	static int mix(int a, int b, float t) {
		// Input alpha is ignored and the result is always opaque. Example: black and white at t =
		// 0.5 give 0xFF808080.
		t = Math.max(0f, Math.min(1f, t));
		int ar = a >> 16 & 255, ag = a >> 8 & 255, ab = a & 255;
		int br = b >> 16 & 255, bg = b >> 8 & 255, bb = b & 255;
		return 0xFF000000 | Math.round(ar + (br - ar) * t) << 16 | Math.round(ag + (bg - ag) * t) << 8 | Math.round(ab + (bb - ab) * t);
	}

	/**
	 * Safe to call twice; the second call does nothing.
	 */
	void sluit() {
		if (tex != null) {
			Minecraft.getInstance().getTextureManager().release(ID);
			tex = null;
		}
	}

	/**
	 * Waarde-ruis: waarden op een hash-raster, vloeiend gemengd, drie octaven. Deterministisch
	 * per zaad.
	 */
	static final class Ruis {
		private final int zaad;

		/**
		 * Folds both halves of the 64-bit seed into the int salt.
		 */
		Ruis(long seed) { zaad = (int) (seed ^ (seed >>> 32)); }

		/** Integer-hash, ook voor goedkope per-pixel variatie. */
		static int hash(int x, int y, int z) {
			// Relies on int overflow wrapping; the same (x, y, z) always gives the same value.
			int h = x * 374761393 + y * 668265263 + z * 1442695041;
			h = (h ^ (h >>> 13)) * 1274126177;
			return h ^ (h >>> 16);
		}

		private float rooster(int x, int y) {
			// The low 16 bits map to 0..1.
			return (hash(x, y, zaad) & 0xFFFF) / 65535f;
		}

		float waarde(float x, float y) {
			int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
			float tx = x - x0, ty = y - y0;
			// Smoothstep 3t²-2t³ makes the slope zero at grid points, so no creases show.
			tx = tx * tx * (3f - 2f * tx);
			ty = ty * ty * (3f - 2f * ty);
			float a = rooster(x0, y0), b = rooster(x0 + 1, y0);
			float c = rooster(x0, y0 + 1), d = rooster(x0 + 1, y0 + 1);
			return a + (b - a) * tx + (c - a) * ty + (a - b - c + d) * tx * ty;
		}

		/** 3 octaven, ~0..1. */
		float fbm(float x, float y) {
			// The weights sum to 1 and each octave stays within 0..1, so the result does too. The
			// offsets keep the octaves from lining up at the origin.
			return waarde(x, y) * 0.55f + waarde(x * 2.1f + 17f, y * 2.1f) * 0.30f
					+ waarde(x * 4.3f, y * 4.3f + 9f) * 0.15f;
		}
	}

}
