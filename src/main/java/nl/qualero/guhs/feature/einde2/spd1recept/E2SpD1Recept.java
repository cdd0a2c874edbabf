/*
 * Runs steps 7 to 10 of the "sponsguh_recept" story line in Bikinibodem, inside the Guheinde
 * dimension. register wires step keys, goals, jump handlers, hints and event listeners. A
 * per-player tick then routes on the current step: starting the office scenes, the sneak route for
 * the recipe, or the drum game in the bellenkom. Flags on the story line and three per-player maps
 * carry state between ticks. Cleanup runs on a step change, on leaving these steps, on jumping, on
 * respawn and on logout.
 */
package nl.qualero.guhs.feature.einde2.spd1recept;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhBlokken;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpStappen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.gids.VerhaalStand;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.kleding.KledingOntgrendel;
import nl.qualero.guhs.feature.kleding.KledingUnlocks;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Doel;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Verhaallijn "sponsguh_recept", stappen 7 t/m 10 in Bikinibodem: Plan Z in het kantoor, het recept
 * uit de vetemmer sluipen, het feest bij Meneer Krabguh en het trommelspel in de bellenkom.
 */
public final class E2SpD1Recept {
	private E2SpD1Recept() {}

	/**
	 * S is the structure key used for every Plekken marker lookup; P prefixes GUI translation keys
	 * and Q prefixes the chat and quest lines.
	 */
	public static final String S = "bikinibodem";
	public static final String LIJN = "sponsguh_recept";
	public static final String P = "gui.guhs.einde2_sp_d1_recept.";
	public static final String Q = "quest.guhs.einde2_sp_d1_recept.";

	/**
	 * The tick, click and step-change handlers test the range PLAN_Z..BELLENKOM, so these four
	 * numbers must stay consecutive.
	 */
	public static final int PLAN_Z = 7;
	public static final int VETEMMER = 8;
	public static final int TERUG = 9;
	public static final int BELLENKOM = 10;
	public static final List<Integer> STAPPEN = List.of(PLAN_Z, VETEMMER, TERUG, BELLENKOM);

	/**
	 * Flag names stored on the story line; ga and opStap reset them, while E_BELONING is only read
	 * through eenmalig so the reward is given once.
	 */
	public static final String V_UITLEG = "sp_d1_recept_uitleg";
	public static final String V_KLOON = "sp_d1_recept_kloon";
	public static final String V_RECEPT = "sp_d1_recept_recept";
	public static final String V_GEWONNEN = "sp_d1_recept_gewonnen";
	public static final String E_BELONING = "sp_d1_recept_beloning";

	/** Aantal burgers als beloning. */
	public static final int BURGERS = 8;

	/** De trommel start als de speler dichterbij komt dan dit. */
	static final double TROMMEL_START = 1.6;
	/** Verder weg dan dit stopt de trommel. */
	static final double TROMMEL_WEG = 7.0;

	// Vervangbare bron van de oorsprong; null buiten het Guheinde.
	static volatile Function<ServerLevel, BlockPos> oorsprong =
		level -> level.dimension() == GuheindeFeature.GUHEINDE
			? Plekken.oorsprong(level, S) : null;

	/**
	 * Per player: {face value, server tick at which the face expires}.
	 */
	private static final Map<UUID, long[]> KAREN = new ConcurrentHashMap<>();
	/**
	 * Server tick of Plankmika's last squeak, for the 90-tick spacing.
	 */
	private static final Map<UUID, Long> PIEP = new ConcurrentHashMap<>();
	/**
	 * Server tick from which the victory scene may start after the drum game is won.
	 */
	private static final Map<UUID, Long> ZEGE_NA = new ConcurrentHashMap<>();

	static Verhaallijn lijn() {
		return SpVerhaal.RECEPT_LIJN;
	}

	static int stap(ServerPlayer p) {
		// -1 when the line is inactive; that falls outside 7..10, so every step test then fails.
		return SpVerhaal.actief(p, LIJN) ? lijn().stap(p) : -1;
	}

	/* ===== Wereldlaag ===== */

	@Nullable static ServerLevel guheinde(ServerPlayer p) {
		// Looks the Guheinde level up through the server, so it works even when the player stands
		// in another dimension.
		return p.level().getServer() == null ? null
			: p.level().getServer().getLevel(GuheindeFeature.GUHEINDE);
	}

	@Nullable static BlockPos oorsprong(Level level) {
		return level instanceof ServerLevel sl ? oorsprong.apply(sl) : null;
	}

	@Nullable static BlockPos blok(Level level, String marker) {
		// A marker position is stored relative to the structure origin; an unknown marker or
		// missing origin yields null.
		Plekken.Plek p = Plekken.plek(S, marker);
		BlockPos o = p == null ? null : oorsprong(level);
		return o == null ? null : o.offset(p.pos());
	}

	/** Het midden van de onderkant van het markerblok. */
	@Nullable static Vec3 voet(Level level, String marker) {
		BlockPos b = blok(level, marker);
		return b == null ? null : Vec3.atBottomCenterOf(b);
	}

	/** Afstand tot een marker op wandelhoogte (of Double.MAX_VALUE zonder marker). */
	static double afstand(ServerPlayer p, String marker) {
		Vec3 v = voet(p.level(), marker);
		// More than 4 blocks above or below the marker counts as no marker; otherwise only
		// horizontal distance counts, e.g. 3 east and 4 south gives 5.
		if (v == null || Math.abs(p.getY() - v.y) > 4.0) return Double.MAX_VALUE;
		return Math.hypot(p.getX() - v.x, p.getZ() - v.z);
	}

	/** Staat de speler binnen een zone, met marge? */
	static boolean in(ServerPlayer p, String zone, double marge) {
		Plekken.Plek z = Plekken.plek(S, zone);
		BlockPos o = oorsprong(p.level());
		if (z == null || z.tot() == null || o == null) return false;
		// Coordinates are taken relative to the origin, so the zone box from pos to tot can be
		// compared directly.
		double x = p.getX() - o.getX(), y = p.getY() - o.getY(), rz = p.getZ() - o.getZ();
		// Upper bounds get +1 to cover the whole last block and y gets an extra block below; with
		// marge 0 and pos.x 10, tot.x 12 the player's x must lie in [10, 13].
		return x >= z.pos().getX() - marge && x <= z.tot().getX() + 1 + marge
			&& y >= z.pos().getY() - marge - 1 && y <= z.tot().getY() + 1 + marge
			&& rz >= z.pos().getZ() - marge && rz <= z.tot().getZ() + 1 + marge;
	}

	/** Zet de speler bij een marker neer. */
	static boolean zetOp(ServerPlayer p, String marker, double dx, double dy, double dz, float yaw) {
		ServerLevel g = guheinde(p);
		Vec3 v = g == null ? null : voet(g, marker);
		if (v == null) return false;
		// An empty relative-flag set makes the coordinates absolute; the player faces yaw with
		// pitch 0, lifted 0.05 above the marker's bottom.
		p.teleportTo(g, v.x + dx, v.y + dy + 0.05, v.z + dz, Set.of(), yaw, 0f, true);
		// Clears fall distance so the teleport does not carry over fall damage.
		p.resetFallDistance();
		return true;
	}

	/* ===== Registratie ===== */

	static void register() {
		D1rScenes.registreer();
		// Each of the four steps is marked as a real step, and each later gets its own jump
		// handler bound to that step number.
		for (int s : STAPPEN) SpStappen.echt(LIJN, s);
		// Steps 8 and 10 switch to a "_b" text key once the recipe is held or the drum game is
		// running.
		SpStappen.sleutel(LIJN, VETEMMER, (p, sub) -> lijn().vlag(p, V_RECEPT) ? "8_b" : "8");
		SpStappen.sleutel(LIJN, BELLENKOM, (p, sub) -> Trommel.bezig(p) ? "10_b" : "10");
		SpStappen.doel(LIJN, VETEMMER, E2SpD1Recept::doelVetemmer);
		for (int s : STAPPEN) SpStappen.ga(LIJN, s, p -> ga(p, s));
		SpStappen.beloningen(LIJN, E2SpD1Recept::beloningen);

		// Hints per stap.
		StapHint.naar(S, "kluis").tekst(P + "hint.7")
			.kijk(D1rScenes.KIJK_KANTOOR).bijStart(50).baken()
			.terug(S, "d1r_kk_deur").zet(LIJN, PLAN_Z);
		StapHint.naar(S, "vetemmer_ingang").tekst(P + "hint.8")
			.kijk(D1rScenes.KIJK_VETEMMER).bijStart().baken()
			.terug(S, "vetemmer_ingang").zet(LIJN, VETEMMER);
		StapHint.naar(S, "krabguh").tekst(P + "hint.9")
			.kijk(D1rScenes.KIJK_TERUG).bijStart().baken()
			.terug(S, "d1r_kk_deur").zet(LIJN, TERUG);
		StapHint.naar(S, "podium_trommel").tekst(P + "hint.10")
			.kijk(D1rScenes.KIJK_PODIUM).bijStart().baken()
			.terug(S, "d1r_trommel_speler").zet(LIJN, BELLENKOM);
		// opStap runs on every step change of this line, before the tick sees the new step.
		lijn().opStap(E2SpD1Recept::opStap);

		// klik is offered clicks on Sponsguh creatures; Schijn asks karenSchijn for this player's
		// fake block states.
		SponsguhWezen.BIJ_KLIK.add(E2SpD1Recept::klik);
		Schijn.registreer(E2SpD1Recept::karenSchijn);
		NeoForge.EVENT_BUS.addListener(E2SpD1Recept::opTick);
		// Hoge prioriteit, ook voor al geannuleerde events, zodat de trommel de klik kan slikken.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, E2SpD1Recept::opKlikBlok);
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, E2SpD1Recept::opSlaBlok);
		NeoForge.EVENT_BUS.addListener(E2SpD1Recept::opUitloggen);
		NeoForge.EVENT_BUS.addListener(E2SpD1Recept::opRespawn);
		NeoForge.EVENT_BUS.addListener(D1rActeurs::opBinnenkomst);
		NeoForge.EVENT_BUS.addListener(D1rActeurs::opUitloggen);

		NeoForge.EVENT_BUS.addListener(D1rCommando::register);
	}

	/**
	 * Three reward entries, each with whether the player already has it: the trousers, knowing the
	 * recipe, and the burgers once the line is done.
	 */
	static List<VerhaalStand.Beloning> beloningen(ServerPlayer p) {
		boolean klaar = lijn().klaar(p);
		return List.of(
			Verhaallijn.beloning("guhs:" + GuhClothes.SPONSGUH_VIERKANTE_BROEK.id(),
				KledingUnlocks.heeft(p, GuhClothes.SPONSGUH_VIERKANTE_BROEK)),
			Verhaallijn.beloning("guhs:knabbelburger",
				"gui.guhs.verhalen.sponsguh_recept.beloning.recept", SpVerhaal.kentRecept(p)),
			Verhaallijn.beloning("guhs:knabbelburger",
				"gui.guhs.verhalen.sponsguh_recept.beloning.burgers", klaar));
	}

	// Doel: de receptkluis, of met het recept de ingang van de vetemmer.
	@Nullable private static Doel doelVetemmer(ServerPlayer p, int stap) {
		ServerLevel g = guheinde(p);
		boolean uit = lijn().vlag(p, V_RECEPT);
		// Without the recipe the goal is the safe; once the recipe flag is set it becomes the
		// vetemmer entrance.
		BlockPos b = g == null ? null : blok(g, uit ? "vetemmer_ingang" : "receptkluis");
		if (b == null) {
			// Without a level or marker the goal falls back to the structure as a whole.
			return Doel.structuur(GuheindeFeature.GUHEINDE, S,
				Component.translatable("structure.guhs.bikinibodem"));
		}
		return Doel.plek(GuheindeFeature.GUHEINDE, b,
			Component.translatable("gui.guhs.verhalen.sponsguh_recept.waar." + (uit ? "8_b" : "8")));
	}

	private static void opStap(ServerPlayer p, int oud, int nieuw) {
		// Leaving any of steps 7..10 stops the sneak run, drum game and actors and clears the
		// recipe and victory flags.
		if (oud >= PLAN_Z && oud <= BELLENKOM) {
			Sluipen.stop(p);
			Trommel.stop(p);
			D1rActeurs.wegAlle(p);
			// Vlaggen van de vorige stap wissen.
			lijn().vlag(p, V_RECEPT, false);
			lijn().vlag(p, V_GEWONNEN, false);
		}
		if (nieuw == PLAN_Z) {
			// Drie belgeluiden uit de richting van de krabguh.
			BlockPos bel = blok(p.level(), "krabguh");
			if (bel != null) {
				// Three bells at 6, 20 and 34 ticks, each played 6 blocks from the player per axis
				// toward Krabguh; with Krabguh further east on x and level on z the offset is (+6,
				// 2, 0).
				for (int i = 0; i < 3; i++) {
					StapHint.later(p, 6 + i * 14, s -> Schijn.geluid(s, SoundEvents.BELL_BLOCK,
						s.blockPosition().offset(Integer.signum(bel.getX() - s.getBlockX()) * 6, 2,
							Integer.signum(bel.getZ() - s.getBlockZ()) * 6), 1.5f, 1.0f));
				}
			}
		}
	}

	/* ===== Tick-aangedreven stappen ===== */

	private static void opTick(PlayerTickEvent.Post event) {
		// Runs for server-side players only.
		if (!(event.getEntity() instanceof ServerPlayer p) || p.level().isClientSide()) return;
		int stap = stap(p);
		boolean hier = GuheindeFeature.isGuheinde(p.level()) && oorsprong(p.level()) != null
			&& SpVerhaal.open(p);
		// Outside the Guheinde, without an origin, while the story is closed, or outside steps
		// 7..10, everything left over is cleaned up and nothing else runs.
		if (!hier || stap < PLAN_Z || stap > BELLENKOM) {
			// Buiten deze stappen: alles opruimen.
			if (Sluipen.bezig(p) || Trommel.bezig(p) || D1rActeurs.heeft(p)) {
				Sluipen.stop(p);
				Trommel.stop(p);
				D1rActeurs.wegAlle(p);
			}
			return;
		}
		// A running cutscene pauses every step.
		if (Cutscenes.bezig(p)) return;
		// Sluipen.tik reports true when the recipe is reached; the rest of this tick is then
		// skipped.
		if (Sluipen.bezig(p) && Sluipen.tik(p)) {
			receptGevonden(p);
			return;
		}
		if (Trommel.bezig(p)) Trommel.tik(p);
		// The step logic runs every fifth tick, offset by entity id so players are spread out; id
		// 3 runs when tickCount % 5 is 2.
		if ((p.tickCount + p.getId()) % 5 != 0) return;
		switch (stap) {
			case PLAN_Z -> {
				if (in(p, "kantoor", 0)) speelPlanZ(p);
			}
			case VETEMMER -> vetemmer(p);
			case TERUG -> {
				if (in(p, "kantoor", 0)) speelFeest(p);
			}
			case BELLENKOM -> bellenkom(p);
		}
	}

	/* ===== 1. Planktons A4'tje ===== */

	static boolean speelPlanZ(ServerPlayer p) {
		// Karen shows face 1 for up to 1500 ticks; the scene's end resets it, since 0 ticks
		// removes the entry.
		karenGezicht(p, 1, 1500);
		return D1rScenes.speelMetMuziek(p, D1rScenes.PLAN_Z, "plan_z", s -> {
			karenGezicht(s, 0, 0);
			lijn().verder(s, PLAN_Z);
		});
	}

	/* ===== 2. Knipoog & bewaakt ===== */

	private static void vetemmer(ServerPlayer p) {
		Verhaallijn l = lijn();
		// While carrying the recipe the player only has to get out of both vetemmer and lab (half
		// a block margin) to finish step 8.
		if (l.vlag(p, V_RECEPT)) {
			// Met het recept buiten vetemmer en lab: stap klaar.
			if (!in(p, "vetemmer", 0.5) && !in(p, "lab", 0.5)) {
				l.vlag(p, V_RECEPT, false);
				p.sendSystemMessage(Component.translatable(Q + "buiten")
					.withStyle(ChatFormatting.GOLD));
				SpAudio.stinger(p, "stinger.opgelost");
				l.verder(p, VETEMMER);
				return;
			}
			// Plankmika piept hoogstens elke 90 ticks.
			long nu = p.level().getServer().getTickCount();
			Long laatst = PIEP.get(p.getUUID());
			if (laatst == null || nu - laatst > 90) {
				PIEP.put(p.getUUID(), nu);
				int n = laatst == null ? 0 : (int) ((nu / 90) % 4);
				stem(p, Component.translatable("entity.guhs.plankmika"), "plankmika.piep." + n);
			}
			return;
		}
		// Eenmalige uitleg bij de ingang.
		if (!l.vlag(p, V_UITLEG) && (afstand(p, "vetemmer_ingang") <= 5 || in(p, "vetemmer", 0))) {
			D1rScenes.speel(p, D1rScenes.SLUIP_UITLEG, s -> {
				lijn().vlag(s, V_UITLEG, true);
				VerhaalSync.sync(s);
			});
			return;
		}
		if (Sluipen.opDeRoute(p)) {
			if (!l.vlag(p, V_KLOON)) {
				l.vlag(p, V_KLOON, true);
				// When the wink scene starts, the sneak run starts at its end; if it cannot play,
				// the run starts at once below.
				if (D1rScenes.speel(p, D1rScenes.KNIPOOG_KLOON, Sluipen::start)) return;
			}
			Sluipen.start(p);
		} else if (Sluipen.bezig(p) && !in(p, "lab", 1)) {
			Sluipen.stop(p);
		}
	}

	private static void receptGevonden(ServerPlayer p) {
		// The scene's end sets the recipe flag, resets the squeak timer and shows the title.
		boolean ok = D1rScenes.speel(p, D1rScenes.RECEPT, s -> {
			lijn().vlag(s, V_RECEPT, true);
			PIEP.remove(s.getUUID());
			VerhaalSync.sync(s);
			titel(s, Component.translatable(P + "weg.titel").withStyle(ChatFormatting.GOLD),
				Component.translatable(P + "weg.onder").withStyle(ChatFormatting.YELLOW),
				60);
			SpAudio.stinger(s, "stinger.opgelost");
		});
		// If the scene could not play, the flag is still set so step 8 can finish.
		if (!ok) {
			lijn().vlag(p, V_RECEPT, true);
			VerhaalSync.sync(p);
		}
	}

	/* ===== 3. Knabbelfeest & de Roeroetrommel ===== */

	/** Het feest in het kantoor; daarna is stap 9 klaar. */
	static boolean speelFeest(ServerPlayer p) {
		return D1rScenes.speel(p, D1rScenes.FEEST, s -> lijn().verder(s, TERUG));
	}

	private static void bellenkom(ServerPlayer p) {
		// A 2-block margin keeps the drum game from stopping right at the bowl's edge.
		if (!in(p, "bellenkom", 2)) {
			// Buiten de bellenkom: trommel en acteurs opruimen.
			if (Trommel.bezig(p) || D1rActeurs.heeft(p)) {
				Trommel.stop(p);
				D1rActeurs.wegAlle(p);
				VerhaalSync.sync(p);
			}
			return;
		}
		if (lijn().vlag(p, V_GEWONNEN)) {
			// Na de winst even wachten voor de zege-scene.
			if (p.level().getServer().getTickCount() >= ZEGE_NA.getOrDefault(p.getUUID(), 0L)) {
				speelZege(p);
			}
			return;
		}
		zetBand(p);
		double d = afstand(p, "d1r_trommel_speler");
		Vec3 trommel = voet(p.level(), "podium_trommel");
		// On the podium means above the drum foot minus 0.6.
		boolean opPodium = trommel != null && p.getY() > trommel.y - 0.6;
		// The drum starts if the nearer of the player mark and the drum (plus 0.4) is within 1.6;
		// d = 3 and drum 1.1 gives 1.5, which starts it.
		if (!Trommel.bezig(p) && opPodium && Math.min(d, afstand(p, "podium_trommel") + 0.4) <= TROMMEL_START) {
			Trommel.start(p);
		} else if (Trommel.bezig(p) && (d > TROMMEL_WEG || !opPodium)) {
			Trommel.stop(p);
			p.sendOverlayMessage(Component.translatable(P + "trommel.weg")
				.withStyle(ChatFormatting.YELLOW));
			VerhaalSync.sync(p);
		}
	}

	/** Zet de band, Octo, Sponsguh en Octoliam neer, zolang Octo er nog niet staat. */
	private static void zetBand(ServerPlayer p) {
		ServerLevel level = p.level();
		// Octo doubles as a presence check, so the cast is placed only once per player.
		if (D1rActeurs.van(p, "octo") != null) return;
		for (int i = 1; i <= 6; i++) {
			Vec3 v = voet(level, "band_" + i);
			if (v != null) {
				// Six band members from markers band_1 to band_6, each given index 0 to 5; missing
				// markers are skipped.
				D1rActeurs.wezen(p, "band_" + i, Cast.BIKINIBODEM_GUH, level, v, 0f, i - 1);
			}
		}
		Vec3 octo = voet(level, "podium_octo"), spons = voet(level, "podium_sponsguh"), liam = voet(level, "octoliam");
		if (octo != null) D1rActeurs.wezen(p, "octo", Cast.OCTO_MIKA, level, octo, 0f, -1);
		if (spons != null) D1rActeurs.wezen(p, "sponsguh", Cast.SPONSGUH, level, spons, 0f, -1);
		if (liam != null) {
			SponsguhWezen w = D1rActeurs.wezen(p, "octoliam", Cast.OCTOLIAM, level, liam, 90f, -1);
			if (w != null) w.zetAnimatie("lach");
		}
	}

	/** Trommelspel gewonnen: titel, geluid, juichen en na 40 ticks de zege-scene. */
	static void trommelGewonnen(ServerPlayer p, int hits) {
		// The flag stops bellenkom from restarting the drum while the delay runs.
		lijn().vlag(p, V_GEWONNEN, true);
		titel(p, Component.translatable(P + "trommel.gewonnen").withStyle(ChatFormatting.GOLD),
			Component.translatable(P + "trommel.gewonnen_onder",
				hits, 16).withStyle(ChatFormatting.YELLOW), 50);
		Schijn.geluid(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, p.blockPosition(), 0.8f, 1.0f);
		SpAudio.stinger(p, "stinger.opgelost");
		D1rActeurs.speel(p, "", "juich");
		VerhaalSync.sync(p);
		// The victory scene may start 40 ticks after the win.
		ZEGE_NA.put(p.getUUID(), p.level().getServer().getTickCount() + 40L);
	}

	static boolean speelZege(ServerPlayer p) {
		// Refuses while another cutscene runs or the player has left step 10.
		if (Cutscenes.bezig(p) || stap(p) != BELLENKOM) return false;
		return D1rScenes.speelMetMuziek(p, D1rScenes.ZOETE_ZEGE, "zoete_zege", s -> {
			D1rActeurs.wegAlle(s);
			beloon(s);
			lijn().vlag(s, V_GEWONNEN, false);
			// The finished message only appears when the step actually advanced.
			if (lijn().verder(s, BELLENKOM)) {
				s.sendSystemMessage(Component.translatable(Q + "klaar")
					.withStyle(ChatFormatting.GOLD));
			}
		});
	}

	static void beloon(ServerPlayer p) {
		// eenmalig lets the reward through once per player, even if the scene is replayed.
		if (!lijn().eenmalig(p, E_BELONING)) return;
		KledingOntgrendel.ontgrendel(p, GuhClothes.SPONSGUH_VIERKANTE_BROEK);
		ItemStack burgers = new ItemStack(E2SponsguhFeature.KNABBELBURGER.get(), BURGERS);
		// Burgers that do not fit in the inventory are dropped at the player.
		if (!p.getInventory().add(burgers)) p.drop(burgers, false);
		p.sendSystemMessage(Component.translatable(Q + "beloning", BURGERS)
			.withStyle(ChatFormatting.YELLOW));
	}

	/* ===== Aanspreekbaar ===== */

	static boolean klik(SponsguhWezen w, ServerPlayer p) {
		int stap = stap(p);
		// false leaves the click to other handlers.
		if (stap < PLAN_Z || stap > BELLENKOM) return false;
		// Eigen acteurs reageren hier niet.
		if (D1rActeurs.alle(p).contains(w)) return false;
		Cast c = w.cast();
		// These characters are left to other handlers; Octo only while within 14 blocks of her
		// marker.
		if (c == Cast.SANDY_GUH || c == Cast.ZEEMEERMAN_GUH || c == Cast.MOSSELGUH
			|| c == Cast.SPOOKKAPITEIN || c == Cast.OCTO_MIKA && afstand(p, "octo") < 14) {
			return false;
		}
		// Meneer Krabguh start de scene van stap 7 of 9.
		if (c == Cast.MENEER_KRABGUH && (stap == PLAN_Z || stap == TERUG)
			&& afstand(p, "krabguh") < 10) {
			return stap == PLAN_Z ? speelPlanZ(p) : speelFeest(p);
		}
		String wie = switch (c) {
			case MENEER_KRABGUH -> "krabguh";
			case SPONSGUH -> "sponsguh";
			case PATGUH -> "patguh";
			case OCTO_MIKA -> "octo";
			case PLANKMIKA -> "plankmika";
			case PAREL_GUH -> "parel";
			case GERRIT -> "gerrit";
			default -> "bewoner";
		};
		w.getLookControl().setLookAt(p);
		w.zetAnimatie(c == Cast.GERRIT ? "njeg" : "praat");
		// The line key joins name and step, e.g. Q + "klik.patguh.8".
		GuhQuests.say(p, w, Q + "klik." + wie + "." + stap);
		return true;
	}

	// Klikken of slaan op de trommel telt als slag; het event wordt dan geannuleerd.
	private static void opKlikBlok(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		// Only a click the drum game accepts cancels the event, reported as a success so nothing
		// else reacts.
		if (Trommel.bezig(p) && isTrommel(p, event.getPos()) && Trommel.klik(p)) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	private static void opSlaBlok(PlayerInteractEvent.LeftClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		// Only the START action counts, so one swing gives one hit.
		if (Trommel.bezig(p) && isTrommel(p, event.getPos())
			&& event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START
			&& Trommel.klik(p)) {
			event.setCanceled(true);
		}
	}

	private static boolean isTrommel(ServerPlayer p, BlockPos pos) {
		BlockPos t = blok(p.level(), "podium_trommel");
		// The drum block and the block below it both count.
		return t != null && (pos.equals(t) || pos.equals(t.below())); // ook het blok eronder
	}

	/* ===== Karens scherm: via de Schijn-laag ===== */

	/** Zet Karens gezichtstoestand voor deze speler voor een tijd. */
	static void karenGezicht(ServerPlayer p, int gezicht, int ticks) {
		// Without a server the time is 0, so the expiry is just the tick count.
		long nu = p.level().getServer() == null ? 0L : p.level().getServer().getTickCount();
		// Zero or fewer ticks clears the face instead of setting it.
		if (ticks <= 0) KAREN.remove(p.getUUID());
		else KAREN.put(p.getUUID(), new long[] { gezicht, nu + ticks });
		// Asks Schijn to recompute this player's fake blocks soon.
		Schijn.straks(p);
	}

	private static void karenSchijn(ServerPlayer p, Map<BlockPos, BlockState> gewenst) {
		long[] k = KAREN.get(p.getUUID());
		if (k == null) return;
		// An expired face is removed and the real block shows again.
		if (p.level().getServer().getTickCount() > k[1]) {
			KAREN.remove(p.getUUID());
			return;
		}
		BlockPos pos = blok(p.level(), "karen");
		// Only when the Karen block lies within Schijn's range of the player.
		if (pos == null || !Schijn.dichtbij(p, pos)) return;
		BlockState echt = p.level().getBlockState(pos);
		// The fake state is the real one with only the face changed, and only if the block has
		// that property.
		if (echt.hasProperty(SponsguhBlokken.KarenBlock.GEZICHT)) {
			gewenst.put(pos, echt.setValue(SponsguhBlokken.KarenBlock.GEZICHT, (int) k[0]));
		}
	}

	/** Karen zegt iets in de chat. */
	static void karenZegt(ServerPlayer p, String key) {
		stem(p, Component.translatable("block.guhs.karen"), key);
	}

	static void stem(ServerPlayer p, Component wie, String key) {
		// Renders as "<name> line": purple name, white text.
		MutableComponent regel = Component.literal("<").append(wie).append("> ")
			.withStyle(ChatFormatting.LIGHT_PURPLE)
			.append(Component.translatable(Q + key).withStyle(ChatFormatting.WHITE));
		p.sendSystemMessage(regel);
	}

	static void titel(ServerPlayer p, Component titel, @Nullable Component onder, int blijf) {
		if (p.connection == null) return;
		// Fade in 4 ticks, stay blijf ticks, fade out 8; the subtitle is sent before the title,
		// empty when none is given.
		p.connection.send(new ClientboundSetTitlesAnimationPacket(4, blijf, 8));
		p.connection.send(new ClientboundSetSubtitleTextPacket(onder == null ? Component.empty() : onder));
		p.connection.send(new ClientboundSetTitleTextPacket(titel));
	}

	/* ===== GA ===== */

	static void ga(ServerPlayer p, int stap) {
		// Jumping clears all running state and the four flags, so a step always starts fresh.
		vergeet(p);
		Verhaallijn l = lijn();
		for (String v : List.of(V_UITLEG, V_KLOON, V_RECEPT, V_GEWONNEN)) l.vlag(p, v, false);
		switch (stap) {
			case PLAN_Z -> zetOp(p, "d1r_kk_deur", 0, 0, 0, 180);
			case VETEMMER -> zetOp(p, "vetemmer_ingang", 0, 0, -3, 0);
			case TERUG -> zetOp(p, "vetemmer_ingang", 0, 0, -1, 180);
			// Step 10 places the player 4 west, 2 below and 7 south of the drum foot, facing
			// north.
			case BELLENKOM -> zetOp(p, "podium_trommel", -4, -2, 7, 180);
			default -> {}
		}
		// Syncs the story state and shows the step's hint after the teleport.
		VerhaalSync.sync(p);
		StapHint.toon(p, LIJN);
	}

	/**
	 * Stops running parts and clears the three maps for this player.
	 */
	static void vergeet(ServerPlayer p) {
		Sluipen.stop(p);
		Trommel.stop(p);
		D1rActeurs.wegAlle(p);
		KAREN.remove(p.getUUID());
		PIEP.remove(p.getUUID());
		ZEGE_NA.remove(p.getUUID());
	}

	private static void opUitloggen(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID u = event.getEntity().getUUID();
		// Logout clears by UUID, since the player is leaving.
		Sluipen.vergeet(u);
		Trommel.vergeet(u);
		KAREN.remove(u);
		PIEP.remove(u);
		ZEGE_NA.remove(u);
	}

	private static void opRespawn(PlayerEvent.PlayerRespawnEvent event) {
		// Dying during a step drops all running state; the flags stay.
		if (event.getEntity() instanceof ServerPlayer p) vergeet(p);
	}
}
