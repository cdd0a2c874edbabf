/*
 * Runs steps 0 to 4 of the shared kroon line for each player, from the manager scene to returning
 * the key. register wires step keys, goals and jump handlers into SpStappen, and adds creation,
 * click and event hooks. A player tick drives Kroeg on every tick and calls regie about every
 * tenth tick. regie picks the scene for the current step from where the player stands and plays it
 * through speel, whose follow-up usually advances the line with verder. Step changes, logout,
 * respawn and leaving GUHEINDE clean up Rit and Kroeg state and flags.
 */
package nl.qualero.guhs.feature.einde2.spd2heen;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Bewoners;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.feature.einde2.sponsguh.MeneerKrabguhEntity;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpStappen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.kleding.KledingUnlocks;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Doel;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.verhaal.Verteller;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Solo deel 2, de heenweg: de manager, de ijssalon, de bevroren krabguh, de rit,
 * de sleutel en de kroeg. De stappen lopen op de kroonlijn van SpVerhaal.
 */
public final class SpD2Heen {
	/**
	 * KAART is the Verteller key, and also the prefix that wisEigen uses to find this part's
	 * cutscene ids.
	 */
	public static final String KAART = "einde2_sp_d2_heen";
	/**
	 * G prefixes the click lines and Q the chat messages, such as the horn and the hat reward.
	 */
	static final String G = "gui.guhs.einde2_sp_d2_heen.";
	static final String Q = "quest.guhs.einde2_sp_d2_heen.";

	/** Tag op tijdelijke entiteiten; die worden bij laden van schijf niet teruggezet. */
	static final String TIJDELIJK = "guhs_einde2_sp_d2_heen_tijdelijk";
	/** Vlag op de speler: hij heeft de sleutel. */
	static final String SLEUTEL = "sp_d2_heen_sleutel";

	/** Waar krabguh bevroren zit. */
	static final String BEVROREN_PLEK = "bikinibodem/bevroren_krabguh";
	/** Waar krabguh gewoon staat. */
	static final String KRABGUH_PLEK = "bikinibodem/krabguh";

	/** Bewonersplekken in de kroeg. */
	static final Set<String> KROEG_PLEKKEN = Set.of(
			"schelpenstad/barman",
			"schelpenstad/uitsmijter",
			"schelpenstad/stoere_mika_1",
			"schelpenstad/stoere_mika_2",
			"schelpenstad/stoere_mika_3",
			"schelpenstad/stoere_mika_4",
			"schelpenstad/stoere_mika_5",
			"schelpenstad/stoere_mika_6",
			"schelpenstad/slapende_mika");

	/** Per cast: bij welke stappen een klik een regel geeft. */
	static final Map<String, Set<Integer>> KLIKKEN = Map.of(
			"sponsguh", Set.of(0, 1, 2, 3, 4),
			"patguh", Set.of(0, 1, 2, 3, 4),
			"meneer_krabguh", Set.of(0, 1),
			"octo_mika", Set.of(0, 1, 2));

	/** Scene -> (structuur, anker). */
	static final Map<String, String[]> ANKERS = Map.ofEntries(
			Map.entry("manager", new String[] {"bikinibodem", "d2h_zaal"}),
			Map.entry("ijssalon", new String[] {"bikinibodem", "ijs_speler"}),
			Map.entry("knipoog_ijs", new String[] {"bikinibodem", "knipoog_ijs_coupe"}),
			Map.entry("bevroren", new String[] {"bikinibodem", "neptuguh_troon"}),
			Map.entry("rit", new String[] {"bikinibodem", "mobiel_start"}),
			Map.entry("kroeg", new String[] {"schelpenstad", "kroeg_parkeer"}),
			Map.entry("baby", new String[] {"schelpenstad", "kroeg_sluip"}),
			Map.entry("sleutel_terug", new String[] {"schelpenstad", "rustpunt_1"}));

	/**
	 * Only static members; no instances.
	 */
	private SpD2Heen() {}

	/**
	 * Every step check, flag and advance in this class goes through this one line, which SpVerhaal
	 * owns.
	 */
	static Verhaallijn kroon() {
		return SpVerhaal.KROON_LIJN;
	}

	/**
	 * Must run once at startup; each call adds the callbacks and bus listeners again.
	 */
	static void register() {
		String k = "sponsguh_kroon";
		for (int s = 0; s <= 4; s++) {
			SpStappen.echt(k, s);
		}
		Verteller.registreer(KAART, 4, k);
		D2Scenes.registreer();
		D2Hints.registreer();

		// Tijdens de rit en in de kroeg hoort bij dezelfde stap een andere sleutel.
		SpStappen.sleutel(k, 3, (p, s) -> Rit.rijdt(p) ? "3_b" : "3");
		SpStappen.sleutel(k, 4, (p, s) -> Kroeg.actief(p) ? "4_b" : "4");
		SpStappen.doel(k, 0, (p, s) -> doel(p, "bikinibodem", "d2h_zaal", "0"));
		// The goal for step 3 switches from mobiel_start in bikinibodem to kroeg_parkeer in
		// schelpenstad once the player is riding.
		SpStappen.doel(k, 3, (p, s) -> Rit.rijdt(p)
				? doel(p, "schelpenstad", "kroeg_parkeer", "3_b")
				: doel(p, "bikinibodem", "mobiel_start", "3"));

		// Naar een stap springen ruimt eerst de eigen spullen op.
		SpStappen.ga(k, 0, SpD2Heen::gaManager);
		// Steps 1 and 2 only need cleanup; step 0 also resets the narrator, and steps 3 and 4 move
		// the player.
		SpStappen.ga(k, 1, p -> wisEigen(p, false));
		SpStappen.ga(k, 2, p -> wisEigen(p, false));
		SpStappen.ga(k, 3, SpD2Heen::gaRit);
		SpStappen.ga(k, 4, SpD2Heen::gaSleutel);

		kroon().opStap(SpD2Heen::opStap);
		// Is het recept klaar, dan begint de kroonlijn.
		SpVerhaal.RECEPT_LIJN.opStap((p, oud, nieuw) -> {
			// Fires on every recipe-line step change that lands on 11 or higher, for example 10 to
			// 11.
			if (nieuw >= 11) {
				receptKlaar(p);
			}
		});
		Bewoners.anders(BEVROREN_PLEK, "guhs:meneer_krabguh", -1, true, 0);
		Bewoners.BIJ_MAKEN.add(SpD2Heen::bijMaken);
		SponsguhWezen.BIJ_KLIK.add(SpD2Heen::klik);
		MeneerKrabguhEntity.BIJ_IJS_KLIK.add(SpD2Heen::ijsKlik);

		NeoForge.EVENT_BUS.addListener(SpD2Heen::opTick);
		NeoForge.EVENT_BUS.addListener(SpD2Heen::opWeg);
		NeoForge.EVENT_BUS.addListener(SpD2Heen::opRespawn);
		NeoForge.EVENT_BUS.addListener(SpD2Heen::opDimensie);
		NeoForge.EVENT_BUS.addListener(SpD2Heen::opBinnen);
		NeoForge.EVENT_BUS.addListener(E2SpD2HeenCommando::register);
	}

	/**
	 * Een plek als de structuur bekend is, anders de hele structuur als doel.
	 */
	@Nullable
	private static Doel doel(ServerPlayer p, String structuur, String plek, String sleutel) {
		// With no server, g stays null, so the whole structure becomes the goal instead of a
		// point.
		ServerLevel g = p.level().getServer() == null ? null
				: p.level().getServer().getLevel(GuheindeFeature.GUHEINDE);
		// A point is looked up only when Plekken knows the structure in that level; a null lookup
		// also falls back to the structure goal.
		BlockPos pos = g != null && Plekken.bekend(g, structuur) ? Plekken.wereld(g, structuur, plek) : null;
		if (pos == null) {
			return Doel.structuur(GuheindeFeature.GUHEINDE, structuur,
					Component.translatable("structure.guhs." + structuur));
		}
		return Doel.plek(GuheindeFeature.GUHEINDE, pos,
				Component.translatable("gui.guhs.verhalen.sponsguh_kroon.waar." + sleutel));
	}

	static boolean opStap(ServerPlayer p, int stap) {
		// Delayed callbacks use this to do nothing once the player has left the step, finished the
		// line, or has no finished recipe.
		return SpVerhaal.receptKlaar(p) && !SpVerhaal.klaar(p) && kroon().stap(p) == stap;
	}

	private static void opTick(PlayerTickEvent.Post event) {
		// Spectators and players without a server are skipped entirely, including the Kroeg tick.
		if (!(event.getEntity() instanceof ServerPlayer p) || p.isSpectator() || p.level().getServer() == null) {
			return;
		}
		long nu = p.level().getServer().getTickCount();
		// De kroeg elke tick, de regie om de tien ticks.
		Kroeg.tick(p, nu);
		// The player id spreads the work over the ten ticks: tick 1000 with id 7 gives 1007, which
		// is not a multiple of 10, so that player runs at tick 1003.
		if ((nu + p.getId()) % 10 != 0) {
			return;
		}
		regie(p);
	}

	/** Start het zetstuk dat bij de huidige stap en de plek van de speler hoort. */
	public static void regie(ServerPlayer p) {
		// Because regie repeats, these guards stop a scene from restarting while one plays or the
		// Kroeg runs, outside GUHEINDE, or outside the open, recipe-finished, unfinished line.
		if (!p.isAlive() || Cutscenes.bezig(p) || Kroeg.actief(p)
				|| !GuheindeFeature.isGuheinde(p.level()) || !SpVerhaal.open(p)
				|| !SpVerhaal.receptKlaar(p) || SpVerhaal.klaar(p)) {
			return;
		}

		switch (kroon().stap(p)) {
		case 0 -> {
			// Zonder d2h_knabbel-plek telt de afstand tot de zaal.
			boolean binnen = Plekken.plek("bikinibodem", "d2h_knabbel") != null
					? D2Plek.in(p, "bikinibodem", "d2h_knabbel", 0) : D2Plek.bij(p, "bikinibodem", "d2h_zaal", 6.0);
			if (binnen) {
				manager(p);
			}
		}
		case 1 -> {
			if (D2Plek.bij(p, "bikinibodem", "ijs_speler", 2.2)) {
				ijssalon(p);
			}
		}
		case 2 -> {
			// Inside the ijssalon area the knipoog scene plays once; after it has been seen,
			// coming within 10 of the throne triggers bevroren.
			if (!Cutscenes.gezien(p, D2Scenes.KNIPOOG_IJS.id())
					&& D2Plek.in(p, "bikinibodem", "ijssalon", 0)) {
				knipoog(p);
			} else if (D2Plek.bij(p, "bikinibodem", "neptuguh_troon", 10.0)) {
				bevroren(p);
			}
		}
		case 3 -> Rit.regie(p);
		case 4 -> {
			// Once SLEUTEL is set, every pass retries sleutelTerug until its scene plays.
			if (kroon().vlag(p, SLEUTEL)) {
				sleutelTerug(p);
			} else if (D2Plek.in(p, "schelpenstad", "ruige_kroeg", 0)) {
				// The first entry plays the baby scene with the Kroeg start as its follow-up;
				// later entries start the Kroeg directly at the current server tick.
				if (Cutscenes.gezien(p, D2Scenes.BABY.id())) {
					Kroeg.start(p, p.level().getServer().getTickCount());
				} else {
					speel(p, D2Scenes.BABY, "schelpenstad", "kroeg_sluip",
							q -> Kroeg.start(q, q.level().getServer().getTickCount()));
				}
			}
		}
		default -> {}
		}
	}

	// --- Zetstukken ---

	/**
	 * De managerscene; is de verteller nog niet gezien, dan komt die eerst.
	 */
	private static void manager(ServerPlayer p) {
		// The scene advances step 0 only after it has played.
		Consumer<ServerPlayer> scene = q -> speel(q, D2Scenes.MANAGER, "bikinibodem", "d2h_zaal",
				r -> kroon().verder(r, 0));
		// If the narrator has not been seen, it is shown first and the scene is handed over as its
		// follow-up.
		if (Verteller.gezien(p, KAART)) {
			scene.accept(p);
		} else {
			Verteller.toon(p, KAART, scene);
		}
	}

	private static void ijssalon(ServerPlayer p) {
		// The hat comes before the advance; knipoog follows only when verder reports that step 1
		// actually advanced.
		speel(p, D2Scenes.IJSSALON, "bikinibodem", "ijs_speler", q -> {
			hoedje(q);
			if (kroon().verder(q, 1)) {
				knipoog(q);
			}
		});
	}

	private static void knipoog(ServerPlayer p) {
		// Lukt de scene niet, dan klinkt de hoorn meteen.
		if (!speel(p, D2Scenes.KNIPOOG_IJS, "bikinibodem", "knipoog_ijs_coupe", SpD2Heen::hoorn)) {
			hoorn(p);
		}
	}

	private static void hoorn(ServerPlayer p) {
		// The horn sound is placed six blocks above the player.
		Schijn.geluid(p, SoundEvents.RAID_HORN.value(), p.blockPosition().above(6), 1.0f, 1.0f);
		p.sendSystemMessage(Component.translatable(Q + "hoorn").withStyle(ChatFormatting.GOLD));
	}

	private static void bevroren(ServerPlayer p) {
		// The audio moment starts before the scene. It stops with 40 after a played scene, or with
		// 0 right away if the scene did not start.
		SpAudio.moment(p, "bevroren");
		if (!speel(p, D2Scenes.BEVROREN, "bikinibodem", "neptuguh_troon", q -> {
			SpAudio.stopMoment(q, 40);
			kroon().verder(q, 2);
		})) {
			SpAudio.stopMoment(p, 0);
		}
	}

	/** De speler heeft de sleutel gepakt. */
	static void sleutelGepakt(ServerPlayer p) {
		// Outside step 4 a key pickup is ignored and no flag is set.
		if (!opStap(p, 4)) {
			return;
		}
		kroon().vlag(p, SLEUTEL, true);
		// The return scene is scheduled after a delay of 20. If it is blocked then, regie retries
		// it because the flag stays set.
		StapHint.later(p, 20, SpD2Heen::sleutelTerug);
	}

	private static void sleutelTerug(ServerPlayer p) {
		if (!opStap(p, 4) || Cutscenes.bezig(p)) {
			return;
		}
		// After the scene the player sits at the bench facing yaw -90, the flag is cleared and
		// step 4 advances.
		speel(p, D2Scenes.SLEUTEL_TERUG, "schelpenstad", "rustpunt_1", q -> {
			Vec3 bank = D2Plek.staan(q, "schelpenstad", "rustpunt_1");
			if (bank != null) {
				D2Plek.breng(q, bank, -90.0f);
			}
			kroon().vlag(q, SLEUTEL, false);
			kroon().verder(q, 4);
		});
	}

	/**
	 * Het recept is klaar: de kroonlijn begint en even later volgt de hint voor stap 0.
	 */
	private static void receptKlaar(ServerPlayer p) {
		// The hint comes after a delay of 100, and only if the player is still on step 0 by then.
		kroon().begin(p);
		StapHint.later(p, 100, q -> {
			if (opStap(q, 0)) {
				StapHint.toon(q, "sponsguh_kroon");
			}
		});
	}

	// --- Overgangen ---

	private static void opStap(ServerPlayer p, int oud, int nieuw) {
		// Visibility is rechecked on every change. Crossing from 3 or below to above 3, such as 3
		// to 4 or 2 to 5, ends the ride and clears the riding flag.
		Zicht.kijkOpnieuw(p);
		if (oud <= 3 && nieuw > 3) {
			Rit.weg(p);
			kroon().vlag(p, "sp_d2_heen_rijdt", false);
		}
		// Any step past 4 stops the Kroeg and drops the key flag, so no later step carries them.
		if (nieuw > 4) {
			Kroeg.stop(p, false);
			kroon().vlag(p, SLEUTEL, false);
		}
	}

	/**
	 * Het ijshoedje als beloning, eenmalig.
	 */
	private static void hoedje(ServerPlayer p) {
		// eenmalig gates the unlock and message to the first call for this player.
		if (kroon().eenmalig(p, "sp_d2_heen_hoedje")) {
			KledingUnlocks.ontgrendel(p, GuhClothes.SPONSGUH_IJSHOEDJE);
			p.sendSystemMessage(Component.translatable(Q + "beloning.hoedje")
					.withStyle(ChatFormatting.GOLD));
		}
	}

	// --- Zicht ---

	/**
	 * Zet bij het maken van een bewoner bij welke stappen hij zichtbaar is.
	 */
	private static void bijMaken(Entity e, String plek) {
		// Only the frozen krabguh is frozen, held still and made strict; each place hands its own
		// step numbers to Zicht.alleenBij.
		if (plek.equals(BEVROREN_PLEK)) {
			if (e instanceof MeneerKrabguhEntity k) {
				k.setBevroren(true);
				k.zetStil(true);
			}
			Zicht.alleenBij(e, "sponsguh_kroon", 3, 11);
			Zicht.streng(e);
		} else if (KROEG_PLEKKEN.contains(plek)) {
			Zicht.alleenBij(e, "sponsguh_kroon", 0, 3, 5, 99);
		} else if (plek.equals(KRABGUH_PLEK)) {
			Zicht.alleenBij(e, "sponsguh_kroon", 0, 2, 12, 99);
		}
	}

	private static void opBinnen(EntityJoinLevelEvent event) {
		if (event.getLevel().isClientSide()) {
			return;
		}
		Entity e = event.getEntity();
		// Cancelling temporary entities from disk means owned props never survive a reload.
		if (event.loadedFromDisk() && e.entityTags().contains(TIJDELIJK)) {
			event.setCanceled(true);
			return;
		}
		// The name is the text before '@': "einde2_bikinibodem_krabguh@x" gives the place
		// "bikinibodem/krabguh", which bijMaken then handles again after loading.
		String tag = e.getPersistentData().getStringOr("guhs_bezetting", "");
		if (tag.isEmpty()) {
			return;
		}
		int at = tag.indexOf('@');
		String naam = at < 0 ? tag : tag.substring(0, at);
		for (String s : new String[] {"bikinibodem", "schelpenstad"}) {
			String prefix = "einde2_" + s + "_";
			if (naam.startsWith(prefix)) {
				bijMaken(e, s + "/" + naam.substring(prefix.length()));
			}
		}
	}

	// --- Klikken ---

	private static Boolean klik(SponsguhWezen w, ServerPlayer p) {
		// false means this class gave no line for the click.
		if (!SpVerhaal.receptKlaar(p) || SpVerhaal.klaar(p)) {
			return false;
		}
		int stap = kroon().stap(p);
		if (stap > 4) {
			return false;
		}
		Cast c = w.cast();
		// A cast missing from KLIKKEN, or a step not in its set, gives no line; for example
		// meneer_krabguh at step 2 is not in {0, 1}.
		Set<Integer> stappen = KLIKKEN.get(c.id());
		if (stappen == null || !stappen.contains(stap)) {
			return false;
		}
		w.getLookControl().setLookAt(p);
		w.zetAnimatie("praat");
		// The key combines cast and step, for example G + "klik.patguh.3".
		GuhQuests.say(p, w, G + "klik." + c.id() + "." + stap);
		return true;
	}

	/** Klik op de bevroren krabguh: alleen een grijze melding. */
	static Boolean ijsKlik(SponsguhWezen w, ServerPlayer p) {
		// Unlike klik there is no step check, so this works at every step once the recipe is done
		// and until the line is finished.
		if (!SpVerhaal.receptKlaar(p) || SpVerhaal.klaar(p)) {
			return false;
		}
		p.sendSystemMessage(Component.translatable(G + "klik.bevroren")
				.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
		return true;
	}

	// --- Wisselen ---

	private static void gaManager(ServerPlayer p) {
		wisEigen(p, false);
		// Forgetting the narrator makes manager show it again before the scene.
		Verteller.vergeet(p, KAART);
	}

	private static void gaRit(ServerPlayer p) {
		wisEigen(p, false);
		Vec3 start = D2Plek.staan(p, "bikinibodem", "mobiel_start");
		if (start != null) {
			// The player is placed 6 blocks toward negative z from the start, facing yaw 0;
			// without a start point there is no move and no car.
			D2Plek.breng(p, start.add(0, 0, -6), 0.0f);
			Rit.zetAuto(p);
		}
	}

	private static void gaSleutel(ServerPlayer p) {
		wisEigen(p, false);
		Vec3 bank = D2Plek.staan(p, "schelpenstad", "rustpunt_1");
		Vec3 deur = D2Plek.staan(p, "schelpenstad", "kroeg_sluip");
		if (bank != null) {
			// The player faces the door from the bench, or yaw 180 when the door point is unknown.
			D2Plek.breng(p, bank, deur == null ? 180.0f : D2Plek.yaw(bank, deur));
		}
	}

	// --- Hulp ---

	/** Speelt de scene op het anker; false als het anker ontbreekt of de scene niet start. */
	static boolean speel(ServerPlayer p, Cutscene s, String structuur, String anker, @Nullable Consumer<ServerPlayer> daarna) {
		BlockPos a = D2Plek.blok(p, structuur, anker);
		// A missing anchor short-circuits, so Cutscenes.speel is not called and the follow-up
		// never runs.
		return a != null && Cutscenes.speel(p, s, a, Rotation.NONE, daarna);
	}

	static <T extends Entity> T eigen(T e, ServerPlayer p) {
		// The tag makes opBinnen drop the entity on reload, and Zicht limits it to this one
		// player.
		e.addTag(TIJDELIJK);
		Zicht.alleenVoor(e, p.getUUID());
		return e;
	}

	private static void opWeg(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) {
			Kroeg.stop(p, false);
			Rit.vergeet(p.getUUID());
		}
	}

	private static void opRespawn(PlayerEvent.PlayerRespawnEvent event) {
		// Cleanup is skipped for the respawn after conquering the End.
		if (event.getEntity() instanceof ServerPlayer p && !event.isEndConquered()) {
			Kroeg.stop(p, false);
			Rit.weg(p);
		}
	}

	private static void opDimensie(PlayerEvent.PlayerChangedDimensionEvent event) {
		// Only leaving GUHEINDE resets; entering it does not.
		if (event.getEntity() instanceof ServerPlayer p && event.getFrom() == GuheindeFeature.GUHEINDE) {
			Kroeg.stop(p, false);
			Rit.weg(p);
		}
	}

	/** Ruimt kroeg, rit en vlaggen op; met scenes ook de geziene scenes en de verteller. */
	static void wisEigen(ServerPlayer p, boolean scenes) {
		Kroeg.stop(p, false);
		Rit.vergeet(p.getUUID());
		kroon().vlag(p, "sp_d2_heen_rijdt", false);
		kroon().vlag(p, SLEUTEL, false);
		// Every jump handler passes false; only true also forgets this part's cutscenes, matched
		// by the KAART + "_" prefix, and the narrator.
		if (scenes) {
			for (Cutscene s : Cutscene.alle()) {
				if (s.id().startsWith(KAART + "_")) {
					Cutscenes.vergeet(p, s.id());
				}
			}
			Verteller.vergeet(p, KAART);
		}
	}
}
