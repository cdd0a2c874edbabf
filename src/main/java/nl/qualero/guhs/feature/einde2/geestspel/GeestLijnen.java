/*
 * Registers the seven spirit-game story lines through the Verhaallijn builder and keeps each one
 * in a static field, which lijn(id) and the named getters return. Tile progress is stored as
 * "tegel_<name>" and "voetstuk_<name>" flags on the Witte Lotus line. The tile helpers feed that
 * line's reward and requirement lists, and pad8 combines them with the chakra line and the finale.
 * Goals go through doel, which turns a marker id into a Geestenwereld position via GeestPlek.
 * register must run before any getter or helper is called, because until then every field is null.
 */
package nl.qualero.guhs.feature.einde2.geestspel;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.gids.VerhaalStand;
import nl.qualero.guhs.feature.verhaal.Doel;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De zeven verhaallijnen van het geestspel, plus de helpers waarmee andere
 * features hun stand lezen (tegels, chakra's, toegang tot Pad 8).
 */
public final class GeestLijnen {

	public static final String WITTE_LOTUS = "geest_witte_lotus";
	public static final String LANTAARNS = "geest_lantaarns";
	public static final String HEI_BAI = "geest_hei_bai";
	public static final String KOH = "geest_koh";
	public static final String CHAKRA = "geest_chakra";
	public static final String VERSCHIJNINGEN = "geest_verschijningen";
	public static final String WAN = "geest_wan";

	/**
	 * Holds the same seven ids that lijn(id) switches on.
	 */
	public static final List<String> ALLE = List.of(WITTE_LOTUS, LANTAARNS, HEI_BAI,
			KOH, CHAKRA, VERSCHIJNINGEN, WAN);

	// Stappen van de Witte Lotus-lijn
	public static final int L_POORT = 0;
	public static final int L_HOF = 1;
	public static final int L_TEGELS = 2;
	public static final int L_LEDEN = 3;
	public static final int L_VOETSTUKKEN = 4;
	public static final int L_ARCHIEF = 5;
	public static final int L_KLAAR = 6;

	// Stappen van de Hei Bai-lijn
	public static final int H_ONTMOET = 0;
	public static final int H_EIKEL = 1;
	public static final int H_KLAAR = 2;

	// Stappen van de Wan-lijn
	public static final int W_GLIMP = 0;
	public static final int W_PAD = 1;
	public static final int W_EILAND = 2;
	public static final int W_KLAAR = 3;

	/**
	 * Step counts passed to stappen for the lantern, Koh, chakra and apparition lines (RAADSELS_N
	 * is Koh's riddle count).
	 */
	public static final int LANTAARNS_N = 8;
	public static final int RAADSELS_N = 3;
	public static final int CHAKRAS_N = 7;
	public static final int VERSCHIJNINGEN_N = 4;
	public static final int GLIMPEN_N = 3;

	/**
	 * Each name becomes a flag key ("tegel_bumi", "voetstuk_bumi") and an item id
	 * ("guhs:pai_sho_tegel_bumi"). TEGELS is MEESTERS plus the Witte Lotus tile, so it has six
	 * entries against five.
	 */
	public static final List<String> MEESTERS = List.of("bumi", "pakguh", "piandao",
			"jeong_jeong", "miroh");
	public static final List<String> TEGELS = List.of("bumi", "pakguh", "piandao",
			"jeong_jeong", "miroh", "witte_lotus");
	/**
	 * The four names that the apparition rewards read as flags on the verschijningen line.
	 */
	public static final List<String> ZELDZAAM = List.of("reiger", "vosje", "koh",
			"maan");

	/**
	 * Stays null until register runs. The builder lambdas read these fields only when they are
	 * called, so the rewards can refer to their own line.
	 */
	private static Verhaallijn witteLotus, lantaarns, heiBai, koh, chakra, verschijningen, wan;

	private GeestLijnen() {}

	@Nullable
	public static Verhaallijn lijn(String id) {
		// Returns null both for an unknown id and for any id before register has run.
		return switch (id) {
			case WITTE_LOTUS -> witteLotus;
			case LANTAARNS -> lantaarns;
			case HEI_BAI -> heiBai;
			case KOH -> koh;
			case CHAKRA -> chakra;
			case VERSCHIJNINGEN -> verschijningen;
			case WAN -> wan;
			default -> null;
		};
	}

	public static Verhaallijn witteLotus() {
		return witteLotus;
	}

	public static Verhaallijn lantaarns() {
		return lantaarns;
	}

	public static Verhaallijn heiBai() {
		return heiBai;
	}

	public static Verhaallijn koh() {
		return koh;
	}

	public static Verhaallijn chakra() {
		return chakra;
	}

	public static Verhaallijn verschijningen() {
		return verschijningen;
	}

	public static Verhaallijn wan() {
		return wan;
	}

	/**
	 * The step counts set the upper bounds seen by the goal lambdas. The Witte Lotus line has six
	 * steps, so its switch default covers only L_ARCHIEF. On the chakra line, step 0 points at
	 * "chakra_1" and step 6 at "chakra_7". On the Wan line, W_GLIMP has no goal, so it returns
	 * null. Hei Bai's L_EIKEL requirement compares the player's acorn count against 1.
	 */
	static void register() {
		// ---- Witte Lotus ----
		witteLotus = Verhaallijn.maak(WITTE_LOTUS, "guheinde").stappen(6)
				.icoon("guhs:pai_sho_tegel_witte_lotus").doelregel(true)
				.nodig(GeestLijnen::nodigLotus)
				.beloningen(p -> List.of(Verhaallijn.beloning(
						"guhs:pai_sho_tegel_witte_lotus", alleTegels(p))))
				.doel((p, stap) -> doel(switch (stap) {
					case L_POORT -> "poort";
					case L_HOF -> "lotus_hof";
					// Returns null once all master tiles are held, and doel then yields no goal
					// for this step.
					case L_TEGELS -> volgendeVleugel(p);
					case L_LEDEN -> "lid_stichter";
					case L_VOETSTUKKEN -> "stenen_lotus";
					default -> "archief_ingang";
				}, "gui.guhs.einde2_geest_spel.doel.lotus"))
				.registreer();
		// ---- Lantaarns ----
		lantaarns = Verhaallijn.maak(LANTAARNS, "guheinde").stappen(LANTAARNS_N).icoon("guhs:geestlantaarn")
				.doelregel(true)
				.beloningen(p -> List.of(Verhaallijn.beloning("guhs:libelkonijnguh_spawn_egg",
						"gui.guhs.einde2_geest_spel.beloning.libelkonijnguh", lantaarns.klaar(p))))
				.doel((p, stap) -> doel(Lantaarns.volgende(p), "gui.guhs.einde2_geest_spel.doel.lantaarn"))
				.registreer();
		// ---- Hei Bai ----
		heiBai = Verhaallijn.maak(HEI_BAI, "guheinde").stappen(2).icoon("guhs:einde2_geest_spel_knabbelkoor_eikel")
				.doelregel(true)
				.nodig((p, stap) -> stap == H_EIKEL ? List.of(Verhaallijn.nodig(
						"guhs:einde2_geest_spel_knabbelkoor_eikel",
						GuhQuests.count(p, E2GeestSpelFeature.EIKEL.get()), 1)) : List.of())
				.doel((p, stap) -> doel(stap == H_ONTMOET ? "hei_bai" : "eikel_plek",
						"gui.guhs.einde2_geest_spel.doel.hei_bai"))
				.registreer();
		// ---- Koh ----
		koh = Verhaallijn.maak(KOH, "guheinde").stappen(RAADSELS_N).icoon("guhs:einde2_geest_spel_koh_masker")
				.doelregel(true)
				.beloningen(p -> List.of(Verhaallijn.beloning("guhs:einde2_geest_spel_koh_masker",
						koh.klaar(p))))
				.doel((p, stap) -> doel("koh_raadsel", "gui.guhs.einde2_geest_spel.doel.koh"))
				.registreer();
		// ---- Chakra ----
		chakra = Verhaallijn.maak(CHAKRA, "guheinde").stappen(CHAKRAS_N).icoon("minecraft:amethyst_shard")
				.doelregel(true)
				.beloningen(p -> List.of(Verhaallijn.beloning("minecraft:glow_ink_sac",
						"gui.guhs.einde2_geest_spel.beloning.gloed", chakra.klaar(p))))
				.doel((p, stap) -> doel("chakra_" + (stap + 1),
						"gui.guhs.einde2_geest_spel.doel.chakra"))
				.registreer();
		// ---- Verschijningen ----
		verschijningen = Verhaallijn.maak(VERSCHIJNINGEN, "guheinde").stappen(VERSCHIJNINGEN_N)
				.icoon("guhs:einde2_geest_spel_veer")
				.beloningen(p -> List.of(
						Verhaallijn.beloning("guhs:einde2_geest_spel_veer",
								verschijningen.vlag(p, "reiger")),
						Verhaallijn.beloning("guhs:einde2_geest_spel_gouden_rol",
								verschijningen.vlag(p, "vosje")),
						Verhaallijn.beloning("guhs:einde2_geest_spel_koh_schub",
								verschijningen.vlag(p, "koh")),
						Verhaallijn.beloning("guhs:einde2_geest_spel_maandruppel",
								verschijningen.vlag(p, "maan"))))
				.registreer();
		// ---- Wan ----
		wan = Verhaallijn.maak(WAN, "guheinde").stappen(3).icoon("guhs:einde2_geest_spel_eerste_knabbel")
				.doelregel(true)
				.beloningen(p -> List.of(Verhaallijn.beloning("guhs:einde2_geest_spel_eerste_knabbel",
						wan.klaar(p))))
				.doel((p, stap) -> stap == W_GLIMP ? null : doel(
						stap == W_PAD ? "pad_8_anker" : "wan_onthulling",
						"gui.guhs.einde2_geest_spel.doel.wan"))
				.registreer();
	}

	/** Een marker als doel; `null` als de marker ontbreekt of geen bekende plek heeft. */
	@Nullable
	private static Doel doel(@Nullable String marker, String tekst) {
		// A null marker skips the lookup entirely. An unknown marker leaves at null, and both
		// cases give no goal.
		BlockPos at = marker == null ? null : GeestPlek.pos(marker);
		return at == null ? null : Doel.plek(Geestenwereld.DIM, at, Component.translatable(tekst));
	}

	// ---- Tegels: de voortgang staat als vlaggen "tegel_<meester>" op de Witte Lotus-lijn. ----

	public static boolean heeftTegel(ServerPlayer p, String meester) {
		// For example, meester "piandao" checks the flag "tegel_piandao".
		return witteLotus.vlag(p, "tegel_" + meester);
	}

	public static int meesterTegels(ServerPlayer p) {
		// Counts only the five masters, so the result lies between 0 and 5 and never includes the
		// Witte Lotus tile.
		int n = 0;
		for (String m : MEESTERS)
			if (heeftTegel(p, m))
				n++;
		return n;
	}

	/** Alle vijf meestertegels plus de Witte Lotus-tegel. */
	public static boolean alleTegels(ServerPlayer p) {
		// Needs the count to equal MEESTERS.size() (5) and the separate "witte_lotus" flag. Four
		// masters plus the lotus tile is therefore still false.
		return meesterTegels(p) == MEESTERS.size() && heeftTegel(p, "witte_lotus");
	}

	/** De echo-marker van de eerste meester zonder tegel, of `null` als alle tegels er zijn. */
	@Nullable
	static String volgendeVleugel(ServerPlayer p) {
		// Follows list order. A player holding only bumi and pakguh gets "echo_piandao".
		for (String m : MEESTERS)
			if (!heeftTegel(p, m))
				return "echo_" + m;
		return null;
	}

	/** Eisen per tegel: de meestertegels bij de tegelstap, de voetstukken bij de voetstukstap. */
	private static List<VerhaalStand.Nodig> nodigLotus(ServerPlayer p, int stap) {
		// Every other step has no requirements, so the list comes back empty.
		if (stap != L_TEGELS && stap != L_VOETSTUKKEN)
			return List.of();
		List<VerhaalStand.Nodig> uit = new ArrayList<>();
		// The tile step produces five entries, one per master, from the tile flags. The pedestal
		// step produces six entries, including witte_lotus, from the "voetstuk_" flags. Each entry
		// reports 1 of 1 when its flag is set and 0 of 1 when it is not.
		for (String m : stap == L_TEGELS ? MEESTERS : TEGELS) {
			boolean ok = stap == L_TEGELS ? heeftTegel(p, m)
					: witteLotus.vlag(p, "voetstuk_" + m);
			uit.add(Verhaallijn.nodig("guhs:pai_sho_tegel_" + m, ok ? 1 : 0, 1));
		}
		return uit;
	}

	public static boolean alleChakras(ServerPlayer p) {
		return chakra.klaar(p);
	}

	/**
	 * Of Pad 8 open is: na de finale, of met alle tegels én alle chakra's.
	 */
	public static boolean pad8(ServerPlayer p) {
		// A finished finale short-circuits, so the tile and chakra flags are only read when the
		// finale is not done.
		return E2Verhaal.finaleKlaar(p) || (alleTegels(p) && alleChakras(p));
	}
}
