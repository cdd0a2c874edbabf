package nl.qualero.guhs.feature.vadsrijk.zone3.wezens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;

/**
 * Plekken voor de wezens in zone 3: lagen, mobzones, leiders en holen, veilige zones, paden en takken.
 * Posities komen uit de gebouwde wereld (Z3WereldPlekken); ontbreekt een plek, dan valt het terug op
 * v2-coordinaten die naar de echte wereld verschoven worden.
 */
public final class Z3WezensPlekken {

	private Z3WezensPlekken() {}

	/** Midden van zone 3 in spel-coordinaten. */
	public static final int TX = 1404;
	public static final int TZ = -576;

	static final int V2_X = 2300, V2_Z = 0;

	/** Grenzen van zone 3 in spel-coordinaten. */
	public static final int MIN_X = 1024, MAX_X = 1727, MIN_Z = -1024, MAX_Z = -129;

	/** v2-coordinaat → echte wereldpositie. */
	static BlockPos v2(int x, int y, int z) {
		// Only X and Z shift, by -896 and -576; Y stays. For example, v2(2300, 64, 0) gives (1404,
		// 64, -576), the middle of zone 3.
		return new BlockPos(x - V2_X + TX, y, z - V2_Z + TZ);
	}

	/** Een hoogteband met zijn levelbereik. */
	public record Laag(String id, int minY, int maxY, int minLevel, int maxLevel) {}

	public static final Laag KRUINZEE = new Laag("kruinzee", 212, 320, 30, 34);
	public static final Laag TAKKENBANEN = new Laag("takkenbanen", 160, 226, 34, 38);
	public static final Laag SCHORSSTAD = new Laag("schorsstad", 55, 232, 40, 43);
	public static final Laag WORTELVELDEN = new Laag("wortelvelden", 45, 120, 43, 46);
	public static final Laag WORTELDUISTER = new Laag("wortelduister", 0, 72, 46, 49);

	public static final List<Laag> LAGEN = List.of(KRUINZEE, TAKKENBANEN, SCHORSSTAD, WORTELVELDEN, WORTELDUISTER);

	/** Horizontale afstand tot het midden van zone 3. */
	public static double r(double x, double z) {
		return Math.hypot(x - TX, z - TZ);
	}

	/** Of dit punt in zone 3 ligt. */
	public static boolean inZone(double x, double z) {
		return Z3WereldPlekken.inZone3(x, z);
	}

	/**
	 * Of dit punt in de donkere diepe delen ligt. Beslist op het z3-gebied waar het punt in valt;
	 * zonder zo'n gebied op hoogte en afstand tot het midden.
	 */
	public static boolean duister(double x, double y, double z) {
		// Points outside the zone are never dark. A z3 area decides on its own, and only
		// wortelduister and hart count as dark.
		if (!inZone(x, z)) return false;
		var g = Gebieden.op(x, y, z);
		if (g != null && g.id().startsWith("z3_"))
			return g.id().equals("z3_wortelduister") || g.id().equals("z3_hart");
		return y < 64 && r(x, z) <= 160;
	}

	/**
	 * Een mobzone: een doos van (a,b) tot (c,d), of als cilinder een ring rond (a,b) met binnenstraal c
	 * en buitenstraal d; beide binnen minY-maxY.
	 */
	public record Zone(String id, boolean cilinder, int a, int b, int c, int d, int minY, int maxY, int minLevel, int maxLevel) {

		public boolean bevatPlat(double x, double z) {
			// Box corners are block coordinates and both ends count. The +0.999 lets the whole
			// last block column count, so x = c + 0.9 is still inside.
			if (!cilinder) return x >= a && x <= c + 0.999 && z >= b && z <= d + 0.999;
			// The ring is centred on the middle of block (a,b). An inner radius c of 0 makes it a
			// full disk. Squared distances are compared in double.
			double dx = x - (a + 0.5), dz = z - (b + 0.5), r2 = dx * dx + dz * dz;
			return r2 >= (double) c * c && r2 <= (double) d * d;
		}

		public boolean bevat(double x, double y, double z) {
			return y >= minY && y <= maxY + 0.999 && bevatPlat(x, z);
		}

		/** Een doos die de hele zone omhult. */
		public int[] doos() {
			// A cylinder is wrapped by a square of its outer radius d around (a,b).
			return cilinder ? new int[]{a - d, b - d, a + d, b + d} : new int[]{a, b, c, d};
		}

		/** De laag waar deze zone bij hoort, of null. */
		@Nullable
		public Laag laag() {
			// The first layer whose "z3_" + id prefixes the zone id wins, so the order of LAGEN
			// decides any overlap.
			for (Laag l : LAGEN) if (id.startsWith("z3_" + l.id())) return l;
			return null;
		}
	}

	// Zone 3 in v1-coordinaten; bij het laden naar de echte wereld geschoven.
	private static final List<Zone> MOBZONES_V1 = List.of(
		new Zone("z3_kruinzee_zeppelin", true, 2355, -95, 0, 34, 220, 250, 31, 34),
		new Zone("z3_kruinzee_noord", false, 2170, -130, 2430, -10, 222, 300, 30, 33),
		new Zone("z3_kruinzee_zuid", false, 2170, 10, 2430, 130, 222, 300, 30, 34),
		new Zone("z3_takkenbanen_west", false, 2140, -50, 2250, 50, 170, 222, 34, 37),
		new Zone("z3_takkenbanen_noordwest", false, 2240, -160, 2450, -50, 170, 222, 35, 38),
		new Zone("z3_takkenbanen_zuidwest", false, 2160, 50, 2340, 160, 170, 222, 34, 37),
		new Zone("z3_schorsstad_ringen", true, 2300, 0, 0, 24, 172, 228, 40, 43),
		new Zone("z3_wortelvelden_lichtkeverbos", false, 2220, -215, 2380, -110, 50, 110, 43, 45),
		new Zone("z3_wortelvelden_schimmelboerderij", false, 2085, -80, 2190, 80, 50, 110, 44, 46),
		new Zone("z3_wortelvelden_paddenbloesemdal", false, 2220, 110, 2380, 215, 50, 110, 43, 45),
		new Zone("z3_wortelvelden_honingmoeras", false, 2410, -80, 2515, 40, 50, 110, 44, 46),
		new Zone("z3_wortelduister_gang", false, 2340, -12, 2450, 16, 18, 72, 46, 47),
		new Zone("z3_wortelduister_grotten", true, 2300, 0, 24, 86, 14, 58, 47, 49)
	);

	/** De zones: eerst die uit Z3WereldPlekken (al in spel-coordinaten), anders de verschoven v1-zones. */
	public static final List<Zone> MOBZONES = new ArrayList<>();
	static {
		// World zones are taken as they are. The v1 zones are only used when the world gives none
		// at all, so both sets are never mixed.
		for (var g : Z3WereldPlekken.MOBZONES)
			MOBZONES.add(new Zone(g.id(), g.cilinder(), g.a(), g.b(), g.c(), g.d(), g.minY(), g.maxY(), g.minLevel(), g.maxLevel()));
		if (MOBZONES.isEmpty())
			for (Zone g : MOBZONES_V1)
				MOBZONES.add(g.cilinder() ? new Zone(g.id(), true, g.a() - V2_X + TX, g.b() - V2_Z + TZ, g.c(), g.d(), g.minY(), g.maxY(), g.minLevel(), g.maxLevel())
					: new Zone(g.id(), false, g.a() - V2_X + TX, g.b() - V2_Z + TZ, g.c() - V2_X + TX, g.d() - V2_Z + TZ, g.minY(), g.maxY(), g.minLevel(), g.maxLevel()));
	}

	@Nullable
	public static Zone mobzone(double x, double y, double z) {
		// The first zone in the list wins where zones overlap.
		for (Zone g : MOBZONES) if (g.bevat(x, y, z)) return g;
		return null;
	}

	public static List<Zone> zonesVan(Laag l) {
		List<Zone> u = new ArrayList<>();
		// This compares by reference. That works because laag() always returns one of the
		// constants in LAGEN.
		for (Zone z : MOBZONES) if (z.laag() == l) u.add(z);
		return u;
	}

	// ── Gebouwde plekken ──

	/** Of de gebouwde wereld bekend is; altijd ja. */
	public static boolean wereldBekend() {
		return true;
	}

	/** Een naam → gebouwde wereldpositie uit Z3WereldPlekken, of null. */
	@Nullable
	public static BlockPos wereld(String id) {
		return Z3WereldPlekken.plek(id);
	}

	/** Gebouwde positie als die bestaat, anders de v2-plek op echte wereldposities. */
	private static BlockPos posOrDefault(String id, int x, int y, int z) {
		BlockPos b = wereld(id);
		return b != null ? b : v2(x, y, z);
	}

	/** De zeppelinplek voor deze hoogte: kruin, werf of boerderij. */
	public static BlockPos zeppelin(double x, double y, double z) {
		// At y 212 and up the kruin is used, at 120 to 211 the werf, and below 120 the boerderij.
		if (y >= 212) return ZEPPELIN_KRUIN;
		return y >= 120 ? ZEPPELIN_WERF : ZEPPELIN_BOERDERIJ;
	}

	public static final BlockPos ZEPPELIN_KRUIN = posOrDefault("mika_steiger", 2355, 227, -96);
	public static final BlockPos ZEPPELIN_WERF = posOrDefault("werf_ingang", 2505, 161, -206);
	public static final BlockPos ZEPPELIN_BOERDERIJ = posOrDefault("schimmelboerderij", 2149, 68, -55);

	public static final Map<String, BlockPos> LEIDERS = new LinkedHashMap<>();
	public static final Map<String, BlockPos> HOLEN = new LinkedHashMap<>();

	static {
		LEIDERS.put("rupsenmoeder", anchoredPos("leider_rupsenmoeder", "bloesemwaterval_top", 0, 0, -6, 2261, 222, 105));
		// The fallback equals the v2 anchor plus the offset: mika_steiger v2 (2355,227,-96) plus
		// (-6,0,6) gives (2349,227,-90).
		LEIDERS.put("kapitein_bladrover", anchoredPos("leider_kapitein_bladrover", "mika_steiger", -6, 0, 6, 2349, 227, -90));
		LEIDERS.put("harskolos", anchoredPos("leider_harskolos", "boomvolk_lichtje_3", -4, 0, 0, 2312, 199, 8));
		LEIDERS.put("wilde_rotkeiler", anchoredPos("leider_wilde_rotkeiler", "lichtkeverbos", 0, 0, 0, 2299, 69, -150));
		LEIDERS.put("ziener_oudste", anchoredPos("leider_ziener_oudste", "geheim_schat_4", 6, 0, -6, 2246, 30, 4));

		HOLEN.put("ouwe_rotkeiler", anchoredPos("hol_ouwe_rotkeiler", "schimmelketel_3", 0, 0, -12, 2163, 67, -111));
		HOLEN.put("moeder_wesp", anchoredPos("hol_moeder_wesp", "kaasschutterpost_3", -10, 0, 8, 2222, 212, 115));
		HOLEN.put("de_harsreus", anchoredPos("hol_de_harsreus", "boomvolk_lichtje_4", 0, 6, 0, 2305, 218, -19));
		// This hole has no id of its own and sits on the post itself.
		HOLEN.put("kapitein_kaaskop", posOrDefault("kaasschutterpost_2", 2395, 195, -11));
		HOLEN.put("grootvader_rups", anchoredPos("hol_grootvader_rups", "kuiken_3", 0, 0, 10, 2208, 227, -21));
		HOLEN.put("de_stille_ziener", anchoredPos("hol_de_stille_ziener", "geheim_knuffel_10", 0, 0, 0, 2260, 30, 30));
		HOLEN.put("slangenkoningin_sapsie", anchoredPos("hol_slangenkoningin_sapsie", "honingmoeras", 10, 0, 6, 2465, 68, -51));
		HOLEN.put("bramzwijn_de_brede", anchoredPos("hol_bramzwijn_de_brede", "paddenbloesemdal", 12, 0, 0, 2298, 68, 159));
	}

	// Kampvuren in v1-coordinaten, voor als Z3WereldPlekken er geen kent.
	private static final List<BlockPos> KAMPVUREN_V1 = List.of(new BlockPos(2342, 197, 59), new BlockPos(2360, 25, -14), new BlockPos(2399, 230, 42), new BlockPos(2256, 261, -50), new BlockPos(2281, 284, 40), new BlockPos(2323, 285, 29), new BlockPos(2422, 67, 97), new BlockPos(2298, 132, 26), new BlockPos(2290, 81, 7), new BlockPos(2287, 185, -77), new BlockPos(2247, 209, -19), new BlockPos(2207, 210, -31), new BlockPos(2250, 204, 59), new BlockPos(2403, 58, 1), new BlockPos(2368, 38, 6), new BlockPos(2261, 66, -163), new BlockPos(2453, 64, 88), new BlockPos(2300, 64, 177), new BlockPos(2146, 66, 88), new BlockPos(2146, 65, -89), new BlockPos(2299, 65, -177), new BlockPos(2453, 66, -89));

	/** Een veilige zone: een cilinder rond pos met een straal en een hoogtebereik. */
	public record Veilig(BlockPos pos, int straal, int minY, int maxY) {

		public boolean bevat(double x, double y, double z, double extra) {
			// Extra widens only the radius, never the height band, and a negative extra shrinks
			// it. The Y bounds are inclusive without the 0.999 slack of Zone.
			double dx = x - pos.getX(), dz = z - pos.getZ(), r = straal + extra;
			return dx * dx + dz * dz <= r * r && y >= minY && y <= maxY;
		}
	}

	public static final List<Veilig> VEILIG = new ArrayList<>();

	static {
		// This disk is fixed on the middle of zone 3 at absolute heights 145 to 180, not taken
		// from the world.
		VEILIG.add(new Veilig(new BlockPos(TX, 166, TZ), 145, 145, 180));
		veilig(posOrDefault("dok_mast", 2209, 167, -94), 30, 10, 24);
		// These places have no v2 fallback and are skipped when the world does not know them.
		for (String id : List.of("hangnest_plein", "raatweide_plein", "molenhoek_plein")) {
			BlockPos b = wereld(id);
			if (b != null) veilig(b, 26, 16, 22);
		}
		veilig(posOrDefault("mosvoet_plein", 2427, 66, 92), 34, 16, 30);
		veilig(posOrDefault("gebouw.pluimstal.binnen", 2272, 75, -101), 34, 12, 24);
		veilig(posOrDefault("pluimstal_oefenbaan", 2282, 69, -141), 22, 10, 20);
		veilig(posOrDefault("arena_vahoegnir", 2300, 294, 0), 30, 14, 40);
		veilig(posOrDefault("arena_kruinroofvogel", 2155, 226, 46), 34, 20, 40);
		veilig(posOrDefault("kruinroofvogel_zit_1", 2367, 210, 124), 20, 20, 24);
		veilig(posOrDefault("kruinroofvogel_zit_2", 2426, 202, -11), 20, 20, 24);
		// Only a cylindrical werf area counts. It uses its outer radius d and its own height band.
		for (var g : Z3WereldPlekken.GEBIEDEN)
			if (g.id().equals("z3_zeppelinwerf") && g.cilinder()) {
				VEILIG.add(new Veilig(new BlockPos(g.a(), (g.minY() + g.maxY()) / 2, g.b()), g.d(), g.minY(), g.maxY()));
			}
		veilig(posOrDefault("kabelbrug_begin", 2407, 167, -100), 12, 8, 16);
		for (String id : List.of("hart_kamer_aderloop", "hart_kamer_schimmelkwekerij", "hart_kamer_ringenzaal", "arena_wortelwurger", "arena_nestwachter", "arena_baron_bleu", "hart_poort")) {
			BlockPos b = wereld(id);
			if (b != null) veilig(b, 26, 8, 18);
		}
		veilig(posOrDefault("hart_nestkamer", 2309, 21, 0), 14, 6, 12);
		veilig(posOrDefault("hartslag_zaal", 2352, 23, 0), 20, 8, 16);
		veilig(posOrDefault("arena_piepvel", 2300, 61, 0), 18, 4, 14);
		// A column of radius 26 around the middle, from y 75 to 168.
		VEILIG.add(new Veilig(new BlockPos(TX, 81, TZ), 26, 75, 168));
		veilig(posOrDefault("wortelpoort", 2446, 70, 0), 18, 10, 18);
		for (String id : List.of("pluimpost_1", "pluimpost_2", "pluimpost_3", "pluimpost_4", "pluimpost_westtak")) {
			BlockPos p = wereld(id);
			if (p != null) veilig(p, 18, 12, 20);
		}
		for (int i = 1; i <= 4; i++) {
			BlockPos k = wereld("schimmelketel_" + i);
			if (k != null) veilig(k, 7, 6, 16);
		}
		for (int i = 1; i <= 6; i++) {
			BlockPos b = wereld("trap_bordes_" + i);
			if (b != null) veilig(b, 8, 4, 8);
		}
		// The v1 campfires are used only when the world lists none.
		List<BlockPos> vuren = new ArrayList<>(Z3WereldPlekken.KAMPVUREN);
		if (vuren.isEmpty()) KAMPVUREN_V1.forEach(b -> vuren.add(v2(b.getX(), b.getY(), b.getZ())));
		for (BlockPos b : vuren) veilig(b, 20, 12, 18);
	}

	/**
	 * Gebouwde positie als die bestaat, anders het gebouwde anker verschoven met (dx,dy,dz), anders
	 * de v2-plek op echte wereldposities.
	 */
	private static BlockPos anchoredPos(String id, String anker, int dx, int dy, int dz, int x, int y, int z) {
		BlockPos b = wereld(id);
		if (b != null) return b;
		BlockPos ankerPos = wereld(anker);
		return ankerPos != null ? ankerPos.offset(dx, dy, dz) : v2(x, y, z);
	}

	private static void veilig(BlockPos p, int straal, int onder, int boven) {
		// Onder and boven are relative to p. For example, dok_mast at y 167 with 10 and 24 covers
		// y 157 to 191.
		VEILIG.add(new Veilig(p, straal, p.getY() - onder, p.getY() + boven));
	}

	public static boolean veilig(double x, double y, double z, double extra) {
		for (Veilig v : VEILIG) if (v.bevat(x, y, z, extra)) return true;
		return false;
	}

	// ── De paden ──
	/** Een route langs punten in spel-coordinaten, geldig tussen minY en maxY. */
	public record Pad(String naam, int[][] punten, int minY, int maxY) {
	}

	/** De hoogteband van een pad, afgeleid uit zijn naam. */
	static int[] hoogten(String naam) {
		// The order of checks matters. A name containing "spiraal" gets 76-240 even when it starts
		// with "kruin" or "tak". An unknown name gets every height.
		if (naam.equals("rijpad") || naam.contains("spiraal")) return new int[]{76, 240};
		if (naam.startsWith("kruin")) return new int[]{220, 320};
		if (naam.startsWith("takbaan") || naam.startsWith("tak") || naam.contains("lianen") || naam.contains("valbrug")) return new int[]{165, 232};
		if (naam.startsWith("kabelbrug")) return new int[]{150, 180};
		if (naam.startsWith("wortelweg")) return new int[]{50, 110};
		if (naam.startsWith("wortelgang") || naam.contains("duister")) return new int[]{14, 80};
		return new int[]{-64, 320};
	}

	/** Breedte van een pad. */
	public static final double PAD_BREEDTE = 3.5;
	/** Vrije ruimte naast een gewoon pad. */
	public static final double PAD_VRIJ = 5.0;
	/** Vrije ruimte naast een takbaan. */
	public static final double TAK_VRIJ = 1.5;

	private static final Map<String, int[][]> PADEN_V1 = Map.of(
		"kabelbrug", new int[][]{{2407, -99}, {2505, -205}},
		"wortelgang", new int[][]{{2440, 2}, {2430, 0}, {2417, -3}, {2406, -2}, {2396, 2}, {2386, 6}, {2376, 5}, {2366, 2}, {2357, 1}, {2348, 0}, {2342, 0}});
	public static final List<Pad> PADEN = new ArrayList<>();

	/** De vrije ruimte rond een pad: krapper voor takbanen. */
	public static double vrij(Pad pad) {
		// Only names starting with "takbaan" get TAK_VRIJ. Other "tak…" paths get PAD_VRIJ.
		return pad.naam().startsWith("takbaan") ? TAK_VRIJ : PAD_VRIJ;
	}

	/** Afstand tot de rand van het pad (halve padbreedte van de middellijn af). */
	private static double afstandTot(Pad pad, double x, double z) {
		// A path needs at least two points to give a finite distance. PADEN only ever holds such
		// paths.
		double best = Double.MAX_VALUE;
		int[][] p = pad.punten();
		for (int i = 0; i + 1 < p.length; i++) {
			double ax = p[i][0], az = p[i][1], bx = p[i + 1][0], bz = p[i + 1][1];
			double dx = bx - ax, dz = bz - az, l2 = dx * dx + dz * dz;
			// A segment of zero length falls back to its start point.
			double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz) / l2));
			// 1.75 is half of PAD_BREEDTE, so the result is negative for points on the path
			// itself.
			best = Math.min(best, Math.hypot(x - (ax + t * dx), z - (az + t * dz)) - 1.75);
		}
		return best;
	}

	/** Afstand tot het dichtstbijzijnde pad op deze hoogte, bijgesteld voor de vrije ruimte van dat pad. */
	public static double padAfstand(double x, double y, double z) {
		double best = Double.MAX_VALUE;
		for (Pad pad : PADEN)
			if (y >= pad.minY() && y <= pad.maxY())
				best = Math.min(best, afstandTot(pad, x, z) + PAD_VRIJ - vrij(pad));
		return best;
	}

	/** Zelfde vraag voor paden waarvan de hoogteband minY-maxY raakt. */
	public static double padAfstand(double x, double z, int minY, int maxY) {
		double best = Double.MAX_VALUE;
		for (Pad pad : PADEN)
			if (pad.maxY() >= minY && pad.minY() <= maxY)
				best = Math.min(best, afstandTot(pad, x, z) + PAD_VRIJ - vrij(pad));
		return best;
	}

	/** Als padAfstand over een hoogteband, maar zonder takbanen en zonder bijstelling voor vrije ruimte. */
	public static double padAfstandBuitenTakken(double x, double z, int minY, int maxY) {
		double best = Double.MAX_VALUE;
		for (Pad pad : PADEN)
			if (!pad.naam().startsWith("takbaan") && pad.maxY() >= minY && pad.minY() <= maxY)
				best = Math.min(best, afstandTot(pad, x, z));
		return best;
	}

	@Nullable
	public static Pad pad(String naam) {
		for (Pad p : PADEN) if (p.naam().equals(naam)) return p;
		return null;
	}

	static {
		// PADEN is filled here, so its declaration must stay above this block.
		Map<String, int[][]> bron = new LinkedHashMap<>();
		bron.putAll(Z3WereldPlekken.PADEN);
		// The v1 paths are shifted to the world only when the world lists no paths.
		if (bron.isEmpty()) PADEN_V1.forEach((n, punten) -> {
			int[][] w = new int[punten.length][];
			for (int i = 0; i < punten.length; i++) w[i] = new int[]{punten[i][0] - V2_X + TX, punten[i][1] - V2_Z + TZ};
			bron.put(n, w);
		});
		// Takbanen: punten binnen 30 van het midden vallen weg.
		bron.forEach((n, punten) -> {
			// This filter applies to every source. Dropping inner points joins the remaining
			// neighbours straight across the gap.
			int[][] g = n.startsWith("takbaan") ? Arrays.stream(punten)
				.filter(q -> Math.hypot(q[0] - TX, q[1] - TZ) >= 30).toArray(int[][]::new) : punten;
			// A path left with fewer than two points is not added at all.
			if (g.length > 1) {
				int[] h = hoogten(n);
				PADEN.add(new Pad(n, g, h[0], h[1]));
			}
		});
	}

	/** Een tak bij een takbaan, met zijn straal bij de stam en bij de punt. */
	public record Tak(String pad, double rStam, double rPunt) {
	}

	public static final List<Tak> TAKKEN = List.of(
		new Tak("takbaan_bijentak", 11, 5.5), new Tak("takbaan_zuidwesttak", 11, 5.5),
		new Tak("takbaan_westtak", 12, 5.5), new Tak("takbaan_molentak", 10, 5.5),
		new Tak("takbaan_noordtak", 9, 5.5));

	public static final int TAK_MIN_Y = 182, TAK_MAX_Y = 224;

	/** De ringhoogtes. */
	public static final int[] RINGEN = {184, 192, 200, 208, 216, 224};
	public static final int RING_STRAAL = 19;
}
