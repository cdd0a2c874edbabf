package nl.qualero.guhs.feature.vadsrijk.questrobot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.Escortes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * De robot die het Vadsrijk speelt.
 *
 * Hij doorloopt alle quests tot en met de gevraagde zone via de gewone
 * spellogica (NPC-klikken, haken, de questmotor) en houdt per quest bij wat er
 * gebeurde. Loopt een quest vast, dan duwt hij hem door en noteert dat.
 *
 * Na afloop worden de gesprekken en de questmotor-toestand van de speler
 * vergeten en de invallers opgeruimd.
 */
public final class QuestRobot {

	/** Het hoogste level dat de robot zet. */
	public static final int CAP = 100;

	/* ========================================================================
	 * DE HAKEN
	 * ======================================================================== */

	/**
	 * Alles wat er gebeurt als de robot op een plek staat. Krijgt de speler en
	 * het niveau van de NPC's mee.
	 */
	public static final List<BiConsumer<ServerPlayer, ServerLevel>> PLEK_HAKEN = new CopyOnWriteArrayList<>();
	/** Alles wat lopende scènes van de speler afspoelt. */
	public static final List<Consumer<ServerPlayer>> SPOEL = new CopyOnWriteArrayList<>();
	/**
	 * Lost een puzzel in de dialoog op; geeft {@code true} als er iets
	 * opgelost werd.
	 */
	public static final List<java.util.function.Predicate<ServerPlayer>> LOS_OP = new CopyOnWriteArrayList<>();
	private final ServerPlayer p;
	private final ServerLevel npcLevel;

	/* ========================================================================
	 * DE BEVINDINGEN
	 * ======================================================================== */

	/** Wat er van een quest verwacht werd en wat er gebeurde. */
	public static final class Uitslag {
		public final String quest;
		public final int zone;
		public final String soort;
		/** "gehaald", "niet gestart" of "vast". */
		public String status = "niet gestart";
		/** Bij vast: de stap en het waarom. */
		public String stap = "";
		public String waarom = "";
		/** Opgemerkte zaken die geen vastloper zijn. */
		public final List<String> notities = new ArrayList<>();
		/** Gevonden problemen. */
		public final List<String> problemen = new ArrayList<>();

		Uitslag(Quest q) {
			this.quest = q.id();
			this.zone = ZoneBoeken.zoneVan(q.id());
			this.soort = q.soort().name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * Een plek die de robot tijdens de run gebruikte.
	 * @param quest  welke quest erom vroeg
	 * @param wat    "npc", "plek", "poi", "kampvuur", "escorte", "knuffels", "aanwijzingen", "schatten"
	 * @param id     de npc-id / plek-naam / poi-naam
	 * @param pos    de positie
	 */
	public record Doel(String quest, String wat, String id, BlockPos pos) {}

	/** Het hele verslag. */
	public static final class Rapport {
		public final Map<String, Uitslag> quests = new LinkedHashMap<>();
		public final List<String> algemeen = new ArrayList<>();
		/** Alle plekken die de run gebruikte, elk één keer. */
		public final List<Doel> doelen = new ArrayList<>();
		public int totZone;
		public long ms;
	}

	private final Rapport r = new Rapport();
	private final Map<String, RijkGuh> invallers = new HashMap<>();
	@Nullable
	private Uitslag bezig;

	private QuestRobot(ServerPlayer p) {
		this.p = p;
		var server = p.level().getServer();
		ServerLevel niveau = server == null ? null : Vadsrijk.level(server);
		// NPCs are looked up in the Vadsrijk level when the server provides one. Without a server
		// or that level, the player's own level is used.
		this.npcLevel = niveau != null ? niveau : p.level();
	}

	private static final Map<UUID, QuestRobot> ACTIEF = new ConcurrentHashMap<>();
	private static boolean versierderAan;
	@Nullable
	private static Map<String, String> nlTekst;
	private int alleenZone;
	private int beginLevel;

	/** Eénmalig: de dialoogversierder aan de robot koppelen. */
	static synchronized void init() {
		// Guarded by versierderAan under synchronized, so the decorator is registered only once,
		// however many runs start.
		if (versierderAan) return;
		versierderAan = true;
		// Alleen gesprekken van een speler die de robot nu speelt worden bekeken.
		Praat.versierder((sp, sleutel, spreker, data) -> {
			QuestRobot robot = ACTIEF.get(sp.getUUID());
			if (robot != null) robot.dialoog(sleutel, data);
		});
	}

	/** Speel alle quests tot en met zone {@code totZone}. */
	public static Rapport speel(ServerPlayer p, int totZone) {
		init();
		QuestRobot robot = new QuestRobot(p);
		robot.r.totZone = totZone;
		long t0 = System.currentTimeMillis();
		// This must be in place before the run, so the decorator registered in init sends this
		// player's conversations to this robot.
		ACTIEF.put(p.getUUID(), robot);
		ZonePoort.BOEK_VRIJ.add(p.getUUID());
		// Cleanup runs even if alles throws: the player leaves ACTIEF and BOEK_VRIJ, substitutes
		// are discarded, and dialogue and quest motor state are forgotten.
		try { robot.alles(totZone); }
		finally {
			ZonePoort.BOEK_VRIJ.remove(p.getUUID());
			ACTIEF.remove(p.getUUID());
			for (RijkGuh g : robot.invallers.values()) g.discard();
			Praat.vergeet(p);
			QuestMotor.vergeet(p);
		}
		// ms is only set when alles returns normally.
		robot.r.ms = System.currentTimeMillis() - t0;
		return robot.r;
	}

	/**
	 * Speel alleen de quests van één zone. De speler start op {@code level},
	 * met de hoofdquests van zone 1 tot en met 5 (behalve die van de zone zelf) afgevinkt. Tijdens de run staat
	 * {@link #ZONDER_GRIND} aan.
	 */
	public static Rapport speelZone(ServerPlayer p, int zone, int level) {
		init();
		QuestRobot robot = new QuestRobot(p);
		robot.r.totZone = zone;
		robot.alleenZone = zone;
		robot.beginLevel = level;
		// The previous value is put back in the finally block.
		boolean was = ZONDER_GRIND;
		ZONDER_GRIND = true;
		ACTIEF.put(p.getUUID(), robot);
		ZonePoort.BOEK_VRIJ.add(p.getUUID());
		try { robot.alles(zone); }
		finally {
			ZONDER_GRIND = was;
			ZonePoort.BOEK_VRIJ.remove(p.getUUID());
			ACTIEF.remove(p.getUUID());
			for (RijkGuh g : robot.invallers.values()) g.discard();
			Praat.vergeet(p);
			QuestMotor.vergeet(p);
		}
		// ms is not set here, so a zone report keeps ms at 0.
		return robot.r;
	}

	/** Per-zone: beginniveau, hoofdquests van zone 1-5 (behalve de eigen zone) afgevinkt, hoogste zone. */
	private void beginZone() {
		CompoundTag qs = new CompoundTag();
		for (Quest q : Quests.alle().values()) {
			if (!q.hoofd()) continue;
			if (ZoneBoeken.zoneVan(q.id()) <= 5 && ZoneBoeken.zoneVan(q.id()) != alleenZone) {
				CompoundTag t = new CompoundTag();
				t.putInt("s", 2);
				qs.put(q.id(), t);
			}
		}
		// Replaces the whole "q" entry with only the main quests of zones 1 to 5, except those of
		// the played zone. Side quests of those zones stay open.
		Questlog.data(p).put("q", qs);
		Spelers.zetLevel(p, beginLevel);
		ZonePoort.zetHoogste(p, alleenZone);
	}

	private void alles(int totZone) {
		npcTeksten();
		// Schone, nieuwe speler.
		Questlog.wisAlles(p);
		Questlog.zetVlag(p, "pp_gevonden", true);
		// Lege inventaris en level 1.
		p.getInventory().clearContent();
		Spelers.zetLevel(p, 1);
		// A full run opens at most zone 6. In a zone run, beginZone then sets the requested zone.
		ZonePoort.zetHoogste(p, Math.min(6, totZone));
		// Runs after the reset to level 1, so beginLevel overrides it.
		if (alleenZone > 0) beginZone();
		List<Quest> lijst = new ArrayList<>();
		for (Quest q : Quests.alle().values()) {
			// A zone run takes exactly that zone; a full run takes every zone up to and including
			// totZone. The report keeps the iteration order of Quests.alle().
			if (alleenZone > 0 ? ZoneBoeken.zoneVan(q.id()) == alleenZone : ZoneBoeken.zoneVan(q.id()) <= totZone) {
				lijst.add(q);
				r.quests.put(q.id(), new Uitslag(q));
			}
		}
		// Quests die op elkaar wachten: ronde na ronde spelen tot er geen
		// voortgang meer is.
		Set<Integer> zonesKlaarGemeld = new HashSet<>();
		// Each round plays every unfinished quest once, up to lijst.size() + 5 rounds, and stops
		// early after a round without progress. A quest listed before the quest it waits on still
		// moves forward one round later. Example: 40 quests give at most 45 rounds.
		for (int ronde = 0; ronde < lijst.size() + 5; ronde++) {
			boolean voortgang = false;
			for (Quest q : lijst) {
				Uitslag u = r.quests.get(q.id());
				if (Questlog.klaar(p, q.id())) continue;
				bezig = u;
				try {
					if (speelEen(q, u)) voortgang = true;
				} catch (RuntimeException e) {
					// Eén crash mag de hele run niet stoppen.
					vast(u, u.stap.isEmpty() ? "?" : u.stap, "uitzondering: " + e);
					LogUtils.getLogger().warn("questrobot: {} crashed", q.id(), e);
				} finally {
					bezig = null;
					// Een hangend gesprek mag de volgende quest niet in de weg staan.
					Praat.vergeet(p);
				}
				// Vastgelopen: de robot duwt de quest door en noteert het.
				if (u.status.equals("vast") && !Questlog.klaar(p, q.id())) {
					forceer(q, u);
					voortgang = true;
				}
				zoneVlaggen(lijst, zonesKlaarGemeld);
			}
			if (!voortgang) break;
		}
		for (Quest q : lijst) {
			Uitslag u = r.quests.get(q.id());
			// A quest that was forced keeps status "vast" even though it ends finished. Only
			// quests finished without forcing become "gehaald".
			if (Questlog.klaar(p, q.id()) && !u.status.equals("vast")) {
				u.status = "gehaald";
			} else if (u.status.equals("niet gestart")) {
				u.waarom = waaromNiet(q);
			}
		}
	}

	/**
	 * Controleert voor elke NPC of de naam en de eerste praat-tekst in de taal
	 * en in nl_nl staan.
	 */
	private void npcTeksten() {
		List<String> mis = new ArrayList<>();
		for (NpcDef d : Npcs.alle()) {
			List<String> keys = new ArrayList<>(List.of(
					d.naamKey(),
					"vadsrijk.npc.praat." + d.id() + ".1"));
			for (String k : keys) {
				if (!Language.getInstance().has(k) || !nl().containsKey(k)) mis.add(k);
			}
		}
		// Lists at most 12 missing keys and adds "..." when there are more.
		r.algemeen.add("NPC-teksten: " + Npcs.alle().size() + " NPC's, "
				+ mis.size() + " ontbrekende naam/praat-teksten"
				+ (mis.isEmpty() ? "" : "  << FOUT: " + String.join(", ", mis.subList(0, Math.min(12, mis.size())))
				+ (mis.size() > 12 ? ", ..." : "")));
	}

	/** Speel één quest via de motor. Geeft `true` als er iets gebeurde. */
	private boolean speelEen(Quest q, Uitslag u) {
		boolean bewogen = false;
		// ── Aannemen ──
		if (Questlog.status(p, q.id()) == 0) {
			if (!vrij(q)) return false;
			int lv = Questlog.lvVoor(p, q);
			// Een gesloten @-poort wacht op iets anders dan het level.
			if (lv >= q.lv() && !Questlog.beschikbaar(p, q)
					&& q.na().stream().anyMatch(n -> n.startsWith("@"))) return false;
			// Below the required level the robot raises the level, unless ZONDER_GRIND is on and
			// the quest counts as level-free. zetLevel clamps to 100, so a higher requirement is
			// marked stuck instead.
			if (lv < q.lv() && !(ZONDER_GRIND && Questlog.levelVrij(q))) {
				if (q.lv() > 100) {
					// Onhaalbaar binnen de cap.
					vast(u, "aannemen", "levelpoort lv " + q.lv() + " is hoger dan de cap 100");
					return false;
				}
				zetLevel(q.klasse(), q.lv());
				u.notities.add("level " + lv + " -> " + q.lv() + " (levelpoort)");
			}
			u.stap = "aannemen";
			neemAan(q, u);
			if (Questlog.status(p, q.id()) == 0) {
				// Keeps a more specific reason that neemAan may already have set.
				if (!u.status.equals("vast")) vast(u, "aannemen", "de gever biedt de quest niet aan");
				return false;
			}
			bewogen = true;
		}
		if (!Questlog.actief(p, q.id())) return bewogen;
		// ── Stappen (in volgorde) ──
		for (int i = 0; i < q.doelen().size(); i++) {
			if (Questlog.doelKlaar(p, q, i)) continue;
			Quest.Doel d = q.doelen().get(i);
			u.stap = "stap " + i + " (" + d.type().name().toLowerCase(Locale.ROOT)
					+ " " + d.doel() + ")";
			trackerCheck(q, i, u);
			doe(q, i, d, u);
			if (u.status.equals("vast")) return bewogen;
			// If the goal is still open while the quest is active, the step did not count. If the
			// quest is no longer active, a hook finished or aborted it, and the remaining steps
			// are skipped.
			if (!Questlog.doelKlaar(p, q, i)) {
				// De stap telde niet mee na de haak.
				if (Questlog.actief(p, q.id())) {
					vast(u, u.stap, "telt niet mee na de haak (" + Questlog.waarde(p, q, i) + "/" + d.n() + ")");
					return bewogen;
				}
				break; // de quest werd afgerond of afgebroken
			}
			if (!Questlog.actief(p, q.id())) break;
		}
		// ── Inleveren ──
		if (Questlog.actief(p, q.id())) {
			u.stap = "inleveren bij " + q.inleveren();
			if (!Questlog.allesKlaar(p, q)) { vast(u, u.stap, "niet alle stappen klaar"); return bewogen; }
			klik(q.inleveren(), u);
			if (!Questlog.klaar(p, q.id())) {
				vast(u, u.stap, "klikken op " + q.inleveren() + " levert de quest niet in");
				return bewogen;
			}
		}
		// This is also reached when a step already finished the quest and inleveren was skipped.
		// Both paths end as "gehaald".
		QuestMotor.afronden(p);
		spoel();
		Praat.vergeet(p);
		u.status = "gehaald";
		u.stap = "";
		return true;
	}

	/**
	 * Dwing een vastgelopen quest af: aannemen, alle open doelen vullen,
	 * voltooien en de eind-actie uitvoeren. Dat wordt in de notities vermeld.
	 */
	private void forceer(Quest q, Uitslag u) {
		try {
		// One try covers the whole push. A failure halfway leaves the quest partly filled and is
		// written to the notes.
		if (Questlog.status(p, q.id()) == 0) {
			zetLevel(q.klasse(), q.lv());
			Questlog.neemAan(p, q);
		}
		for (int i = 0; i < q.doelen().size(); i++) {
			Quest.Doel d = q.doelen().get(i);
			if (Questlog.doelKlaar(p, q, i)) continue;
			switch (d.type()) {
				case VERZAMEL -> geef(new ItemStack(Questlog.item(d.doel()), d.n()));
				case LEVEL -> zetLevel(q.klasse(), d.n());
				case GEHEIM -> {
					// De verzamelmap vullen.
					CompoundTag t = Questlog.map(p, switch (d.doel()) {
						case "knuffel" -> "knuffels";
						case "aanwijzing" -> "aanwijzingen";
						case "schat" -> "schatten";
						default -> d.doel().startsWith("teller:") ? d.doel().substring(7) : "robot_geheim";
					});
					for (int k = 0; k < d.n(); k++) t.putBoolean("robot_" + k, true);
					Questlog.tel(p, d.type(), x -> x == d, d.n());
				}
				default -> Questlog.tel(p, d.type(), x -> x == d, d.n());
			}
		}
		Questlog.voltooi(p, q);
		QuestMotor.doeActie(p, q.actieKlaar(), null);
		QuestMotor.afronden(p);
		Praat.vergeet(p);
		u.notities.add("DOORGEDUWD door de robot (vastgelopen: " + u.waarom + ")");
		} catch (RuntimeException e) {
			u.notities.add("doorduwen mislukte: " + e);
		}
	}

	private boolean vrij(Quest q) {
		// Prerequisites starting with "@" are gates, not quest ids, and are ignored here. An empty
		// na() list always counts as free.
		return q.na().stream().filter(n -> !n.startsWith("@")).allMatch(n -> Questlog.klaar(p, n));
	}

	/** Voor quests die nooit beschikbaar werden: waarom niet. */
	private String waaromNiet(Quest q) {
		List<String> open = new ArrayList<>();
		for (String na : q.na()) {
			if (na.startsWith("@")) {
				// An "@" gate is blamed only when the quest is unavailable while all real
				// prerequisites are done.
				if (!Questlog.beschikbaar(p, q) && vrij(q)) {
					open.add(na + " (poort dicht: nog geen rijdier?)");
				}
			} else if (Quests.van(na) == null) {
				open.add(na + " (bestaat niet)");
			} else if (!Questlog.klaar(p, na)) {
				Uitslag v = r.quests.get(na);
				open.add(na + (v == null ? " (andere zone)" : " (" + v.status + ")"));
			}
		}
		if (q.klasse() != null && Klassen.van(q.klasse()) == null) open.add("klasse " + q.klasse() + " bestaat niet");
		return open.isEmpty() ? "nooit beschikbaar geworden (onbekend waarom)" : "wacht op " + String.join(", ", open);
	}

	/** Start de quest, via de gever of (bij auto-zijquests) direct. */
	private void neemAan(Quest q, Uitslag u) {
		// Een auto-zijquest start in het echte spel door een wereldmoment; de
		// robot start hem zelf.
		if (q.auto() && !q.hoofd()) {
			if (q.id().equals("geheim_spion")) {
				// Eerst één aanwijzing vinden.
				var eerste = NpcPlekken.AANWIJZING.entrySet().iterator();
				if (eerste.hasNext()) {
					var e = eerste.next();
					NpcHaken.robotVind(p, npcLevel, "aanwijzingen", e.getKey(), e.getValue());
				}
			}
			if (Questlog.status(p, q.id()) == 0 && Questlog.beschikbaar(p, q)) {
				u.notities.add("auto-quest: door de robot gestart (de echte start is een wereldmoment)");
				Questlog.neemAan(p, q);
			}
			return;
		}
		// Een auto-hoofdquest die beschikbaar is had al vanzelf moeten starten.
		if (q.auto() && Questlog.beschikbaar(p, q)) {
			u.notities.add("auto-hoofdquest startte niet vanzelf na de vorige quest; via de gever aangenomen");
		}
		if (!Questlog.beschikbaar(p, q)) {
			vast(u, "aannemen", "Questlog.beschikbaar = false (lv " + Questlog.lvVoor(p, q)
					+ "/" + q.lv() + ")");
			return;
		}
		// Een dialoog kan meerdere schermen lang zijn: blijf klikken tot de quest
		// aangenomen is, hooguit zes keer.
		for (int poging = 0; poging < 6 && Questlog.status(p, q.id()) == 0; poging++) {
			RijkGuh g = npc(q.gever(), u);
			if (g == null) return;
			Praat.vergeet(p);
			QuestMotor.vergeet(p);
			QuestMotor.klik(p, g);
			QuestMotor.kiesVoorTest(p, 1);
			QuestMotor.afronden(p);
		}
	}

	/** Doe wat één doel eist, via het pad dat het triggert. */
	private void doe(Quest q, int i, Quest.Doel d, Uitslag u) {
		switch (d.type()) {
			case VERZAMEL -> verzamel(q, i, d, u);
			case LEVEL -> {
				if (d.n() > 100) { vast(u, u.stap, "level " + d.n() + " > cap 100"); return; }
				zetLevel(q.klasse(), d.n());
			}
			case GEBIED -> {
				if (d.doel().startsWith("poi:")) naarPoi(q, d.doel().substring(4), u);
				else {
					// Het gebied moet bestaan, anders meldt de kern het betreden nooit.
					String g = d.doel().split("\\|")[0];
					if (Gebieden.van(g) == null) {
						vast(u, u.stap, "gebied '" + g + "' bestaat niet: "
								+ "kern meldt het betreden nooit");
						return;
					}
					Haken.GEBIED_BETREDEN.forEach(h -> h.accept(p, g));
				}
			}
			case GEHEIM -> {
				if (d.doel().startsWith("poi:")) naarPoi(q, d.doel().substring(4), u);
				else geheim(q, i, d, u);
			}
			case PRAAT -> klik(d.doel(), u);
			case KAMPVUUR -> {
				// `*` mag elk kampvuur zijn.
				BlockPos b = NpcPlekken.KAMPVUUR.get(d.doel());
				// "*" falls back to the first campfire in NpcPlekken.KAMPVUUR iteration order. If
				// that map is empty, next() throws, and alles records the quest as stuck with the
				// exception.
				if (b == null && d.doel().equals("*")) b = NpcPlekken.KAMPVUUR.values().iterator().next();
				if (b == null) { vast(u, u.stap, "geen kampvuur bekend voor gebied "
						+ d.doel() + " (NpcPlekken.KAMPVUUR)"); return; }
				doel(q, "kampvuur", d.doel(), b);
				Gebieden.Gebied g = Gebieden.op(b);
				// Only named areas are checked. The campfire hook still fires when the campfire
				// lies elsewhere; the mismatch is only recorded.
				if (!d.doel().equals("*") && (g == null || !g.id().equals(d.doel())))
					u.problemen.add(u.stap + ": het kampvuur van " + d.doel()
							+ " ligt in gebied " + (g == null ? "geen" : g.id()) + " (telt dan niet)");
				BlockPos fb = b;
				Haken.KAMPVUUR.forEach(h -> h.accept(p, fb));
			}
			case OPVROLIJK, ELITE, BAAS -> {
				VadsrijkMob mob = mob(d.doel(), d.type() == Quest.Doel.Type.BAAS,
						d.type() == Quest.Doel.Type.ELITE, u);
				if (mob == null) return;
				// Defeats are fired at most n times, stopping early once the goal is done or the
				// quest ends.
				for (int k = 0; k < d.n() && !Questlog.doelKlaar(p, q, i) && Questlog.actief(p, q.id()); k++) {
					verslagen(mob);
				}
				if (d.type() == Quest.Doel.Type.BAAS)
					u.notities.add("baas " + d.doel() + ": 'verslagen'-haak afgevuurd (gevecht niet gespeeld)");
			}
			case ESCORTE -> {
				RijkGuh g = npc(d.doel(), u);
				if (g == null) return;
				QuestMotor.klik(p, g);
				Praat.vergeet(p);
				QuestMotor.vergeet(p);
				// Na de klik hoort er een kopie van de NPC de speler te volgen.
				RijkGuh kopie = nl.qualero.guhs.feature.vadsrijk.npc.Escortes.kopieVan(p, d.doel());
				// The copy must follow exactly this player. A copy following someone else counts
				// as not following.
				if (kopie == null || !p.getUUID().equals(kopie.volgt())) {
					vast(u, u.stap, d.doel() + " gaat niet volgen na een klik (geen escorte-kopie)");
					return;
				}
				// De NPC zelf moet op zijn plek blijven.
				if (g.volgt() != null) {
					vast(u, u.stap, d.doel() + " zelf volgt iemand: de NPC moet op zijn plek blijven");
					return;
				}
				String poi = d.bron().startsWith("poi:") ? d.bron().substring(4) : d.bron();
				BlockPos naar = NpcPlekken.poi(poi);
				if (naar == null) {
					vast(u, u.stap, "escorte-bestemming poi '" + poi + "' staat niet in NpcPlekken.POI: de aankomst telt nooit");
					return;
				}
				doel(q, "escorte", poi, naar);
				nl.qualero.guhs.feature.vadsrijk.npc.Escortes.Escorte esc =
						nl.qualero.guhs.feature.vadsrijk.npc.Escortes.vanKopie(kopie);
				if (esc == null) { vast(u, u.stap, d.doel() + ": de kopie hoort bij geen escorte"); return; }
				// Het lopen wordt niet gespeeld: de bestemming wordt de plek van
				// de kopie, zodat Escortes.kijk de aankomst ziet.
				esc.naar = kopie.blockPosition();
				Escortes.kijk(p.level().getServer());
				if (Questlog.actief(p, q.id())
						&& !Questlog.doelKlaar(p, q, i)) {
					vast(u, u.stap, "escorte " + d.doel() + " -> " + poi + ": aankomst telde niet");
					return;
				}
				u.notities.add("escorte " + d.doel() + " -> " + poi + ": aankomst via Escortes.kijk (lopen niet gespeeld)");
			}
			case POP -> {
				// Geen echte poppen: eerst de haak, anders direct tellen.
				Haken.BLOK_GERAAKT.forEach(h -> h.accept(p, NpcPlekken.TRAINING));
				// The training hook fires first with NpcPlekken.TRAINING. The goal is counted
				// directly only if the hook did not complete it.
				if (!Questlog.doelKlaar(p, q, i)) {
					Questlog.tel(p, Quest.Doel.Type.POP, x -> x == d, d.n());
					u.notities.add("oefenpoppen: geteld zonder echte poppen (geen wereld hier)");
				}
			}
			case KLASSE -> NpcApi.meld(p, "klasse", Spelers.data(p).klasse);
			// Een meld-doel met een plek wordt eerst op die plek geprobeerd;
			// anders wordt het direct gemeld.
			case MELD -> {
				if (meldViaPlek(q, i, d, u))
					return;
				// The goal is split at its first colon into soort and wat; without a colon, wat is
				// "". Example: "a:b:c" gives soort "a" and wat "b:c".
				int c = d.doel().indexOf(':');
				String soort = c < 0 ? d.doel() : d.doel().substring(0, c);
				String wat = c < 0 ? "" : d.doel().substring(c + 1);
				for (int k = 0; k < d.n() && !Questlog.doelKlaar(p, q, i); k++) {
					NpcApi.meld(p, soort, wat);
				}
				u.notities.add("meld " + d.doel() + " via NpcApi.meld (minigame/moment zelf niet gespeeld)");
			}
		}
	}

	/**
	 * Ga naar een poi: eerst uit `NpcPlekken`, anders uit `QuestPlek`.
	 */
	private void naarPoi(Quest q, String poi, Uitslag u) {
		BlockPos b = NpcPlekken.poi(poi);
		if (b == null) {
			BlockPos qp = QuestPlek.POI.get(poi);
			if (qp == null) {
				vast(u, u.stap, "poi '" + poi + "' staat niet in NpcPlekken.POI en niet in QuestPlek.POI (nergens bekend)");
				return;
			}
			doel(q, "poi", poi, qp);
			opPlek(qp);
			return;
		}
		doel(q, "poi", poi, b);
		opPlek(b);
	}

	/** Zet de speler tijdelijk op een plek en draai daar de plek-haken. */
	private void opPlek(BlockPos b) {
		Vec3 was = p.position();
		// Stands at the block centre. The old position is restored in finally even if a hook
		// throws.
		p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
		try {
			NpcHaken.robotPlekken(p);
			// De plek-haken krijgen het niveau van de NPC's mee.
			for (BiConsumer<ServerPlayer, ServerLevel> h : PLEK_HAKEN) {
				// Each hook is caught on its own, so one failing hook does not stop the rest.
				try { h.accept(p, npcLevel); } catch (RuntimeException ex) {
					if (bezig != null) bezig.problemen.add("plek-haak gooit bij " + b.toShortString() + ": " + ex);
				}
			}
			losOp(bezig);
			spoel();
		} finally {
			p.setPos(was.x, was.y, was.z);
		}
	}

	/** Draai de puzzel-haken zodat een puzzel in een dialoog opgelost wordt. */
	private void losOp(Uitslag u) {
		for (java.util.function.Predicate<ServerPlayer> l : LOS_OP) {
			// Every predicate runs, even without a current quest. Each one returning true adds a
			// note.
			if (l.test(p) && u != null) u.notities.add("puzzel in de dialoog opgelost (de goede antwoorden gekozen)");
		}
	}

	/** Spoel lopende scènes van de speler af. */
	private void spoel() {
		RijkScenes.vergeet(p);
		for (Consumer<ServerPlayer> s : SPOEL) {
			try { s.accept(p); } catch (RuntimeException ex) {
				if (bezig != null) bezig.problemen.add("scene afspoelen gooit: " + ex);
			}
		}
	}

	/**
	 * Probeer een meld-doel op zijn plek (een NPC of een `QuestPlek`). Geeft
	 * `true` als het doel daar klaar is geraakt.
	 */
	private boolean meldViaPlek(Quest q, int i, Quest.Doel d, Uitslag u) {
		String plek = d.plek();
		if (plek.isEmpty()) return false;
		// There are at most n+1 tries. The loop stops as soon as a try leaves the counter
		// unchanged. An unknown QuestPlek returns false so the caller falls back to the direct
		// report.
		for (int k = 0; k < d.n() + 1 && !Questlog.doelKlaar(p, q, i) && Questlog.actief(p, q.id()); k++) {
			int voor = Questlog.waarde(p, q, i);
			if (plek.startsWith("npc:")) {
				klik(plek.substring(4), u);
				losOp(u);
				QuestMotor.afronden(p);
				spoel();
			} else {
				BlockPos b = QuestPlek.pos(npcLevel, plek);
				if (b == null) return false;
				opPlek(b);
			}
			// Geen voortgang: stoppen.
			if (Questlog.waarde(p, q, i) == voor) break;
		}
		// This also returns true when the quest is no longer active, even if the goal is not done.
		// The caller then skips the direct NpcApi.meld path.
		if (!Questlog.doelKlaar(p, q, i) && Questlog.actief(p, q.id())) return false;
		u.notities.add("meld " + d.doel() + ": echt geteld via " + plek);
		return true;
	}

	/**
	 * Vul een geheim-doel: knuffels, aanwijzingen en schatten via
	 * `NpcHaken.robotVind` op al hun plekken; `teller:`-doelen door de map
	 * direct te vullen.
	 */
	private void geheim(Quest q, int i, Quest.Doel d, Uitslag u) {
		String soort = switch (d.doel()) { case "knuffel" -> "knuffels"; case "aanwijzing" -> "aanwijzingen";
				case "schat" -> "schatten"; default -> null; };
		if (soort != null) {
			java.util.Map<String, BlockPos> m = soort.equals("knuffels") ? NpcPlekken.KNUFFEL
					: soort.equals("aanwijzingen") ? NpcPlekken.AANWIJZING : NpcPlekken.SCHAT;
			// Too few places is only recorded; all existing places are still visited.
			if (m.size() < d.n()) u.problemen.add(u.stap + ": er zijn maar " + m.size() + " " + soort
					+ " in de wereld, de quest wil er " + d.n());
			for (java.util.Map.Entry<String, BlockPos> e : m.entrySet()) {
				doel(q, soort, e.getKey(), e.getValue());
				NpcHaken.robotVind(p, npcLevel, soort, e.getKey(), e.getValue());
				Praat.vergeet(p);
			}
			return;
		}
		if (d.doel().startsWith("teller:")) {
			String map = d.doel().substring(7);
			CompoundTag t = Questlog.map(p, map);
			// The map is filled only up to n entries in total, counting entries it already holds,
			// and k never exceeds n. Example: with one existing entry "x" and n=3, robot_0 and
			// robot_1 are added, giving size 3.
			for (int k = 0; t.size() < d.n() && k < d.n(); k++) t.putBoolean("robot_" + k, true);
			Questlog.kijkLive(p);
			u.notities.add("teller " + map + " gevuld door de robot (" + d.n() + "x verzamelen niet gespeeld)");
			return;
		}
		vast(u, u.stap, "onbekend geheim-doel '" + d.doel() + "'");
	}

	/**
	 * Een verzamelstap: valt het item van een wezen, dan wordt dat wezen
	 * herhaald verslagen; anders geeft de robot het item.
	 */
	private void verzamel(Quest q, int i, Quest.Doel d, Uitslag u) {
		// AIR here means the item id is unknown.
		if (Questlog.item(d.doel()) == net.minecraft.world.item.Items.AIR) {
			vast(u, u.stap, "item " + d.doel() + " bestaat niet");
			return;
		}
		if (d.kans() > 0.0) {
			String bron = d.bron().isEmpty() ? "*" : d.bron();
			VadsrijkMob mob = mob(bron, false, false, u);
			if (mob == null) return;
			// Zesmaal het verwachte aantal pogingen, minstens 60.
			int max = Math.max(60, (int) Math.ceil(d.n() / d.kans() * 6));
			int k;
			for (k = 0; k < max && !Questlog.doelKlaar(p, q, i) && Questlog.actief(p, q.id()); k++) {
				verslagen(mob);
			}
			u.notities.add(d.doel() + ": " + d.n() + " gevallen na " + k
					+ " keer opvrolijken in " + bron);
		} else {
			geef(new ItemStack(Questlog.item(d.doel()), d.n()));
			u.notities.add(d.doel() + ": valt nergens van (kans 0); door de robot gegeven");
		}
	}

	private void geef(ItemStack s) {
		// Geen vrij vak meer: de inventaris legen.
		if (p.getInventory().getFreeSlot() < 0) p.getInventory().clearContent();
		Questlog.geef(p, s);
	}

	/** Klik op een NPC (echt of invaller). */
	private void klik(String npc, Uitslag u) {
		RijkGuh g = npc(npc, u);
		if (g == null) return;
		Praat.vergeet(p);
		QuestMotor.vergeet(p);
		QuestMotor.klik(p, g);
		spoel();
	}

	/**
	 * De echte NPC als die in de wereld staat, anders een invaller met diens
	 * gegevens, naast de speler gezet.
	 */
	@Nullable
	private RijkGuh npc(String id, Uitslag u) {
		NpcDef d = Npcs.van(id);
		if (d == null) { vast(u, u.stap, "NPC '" + id + "' bestaat niet (Npcs)"); return null; }
		if (d.plek() == null) u.problemen.add("NPC " + id + " heeft geen plek");
		else doel(u.quest, "npc", id, d.plek());
		// A living real NPC in npcLevel always wins over a substitute.
		RijkGuh echt = Npcs.levend(npcLevel, id);
		if (echt != null) return echt;
		RijkGuh g = invallers.get(id);
		// Substitutes are cached per id for the whole run and discarded in speel and speelZone.
		if (g == null) {
			g = Npcs.type(id).create(p.level(), EntitySpawnReason.EVENT);
			if (g == null) { vast(u, u.stap, "kon geen invaller voor NPC " + id + " maken"); return null; }
			g.stelIn(d);
			invallers.put(id, g);
		}
		// Dichtbij genoeg voor de reikafstand, naast de speler.
		g.snapTo(p.getX() + 1.0, p.getY(), p.getZ());
		return g;
	}

	/* ========================================================================
	 * MOBS — Vadsrijk-wezens die alleen voor de VERSLAGEN-haak gemaakt worden.
	 * ======================================================================== */

	private final Map<String, VadsrijkMob> mobs = new HashMap<>();
	/** Het eerste gevonden baastype, voor bazen zonder eigen wezen. */
	@Nullable
	private EntityType<?> eenBaas;
	/** Staat aan tijdens {@link #speelZone}; dan wordt een levelpoort niet opgehoogd als de quest levelvrij is. */
	public static boolean ZONDER_GRIND;

	@Nullable
	private VadsrijkMob mob(String doel, boolean baas, boolean elite, Uitslag u) {
		// The key includes the boss and elite flags, so one source gets a separate mob per kind.
		// Example: "gebied:a|b" as a boss gives "gebied:a|b#baas".
		String sleutel = doel + (baas ? "#baas" : "") + (elite ? "#elite" : "");
		VadsrijkMob m = mobs.get(sleutel);
		if (m != null) return m;
		BlockPos plek = null;
		Entity e;
		if (doel.equals("*") || doel.startsWith("gebied:")) {
			// `gebied:`-bronnen krijgen een plek binnen het eerste bruikbare gebied.
			if (doel.startsWith("gebied:")) for (String g : doel.substring(7).split("\\|")) {
				if (Gebieden.van(g) == null) {
					vast(u, u.stap, "gebied '" + g + "' bestaat niet (Gebieden)");
					return null;
				}
				if (plek == null) plek = plekIn(g, baas);
			}
			if (doel.startsWith("gebied:") && plek == null) {
				vast(u, u.stap, "geen enkele bekende plek (tracker/kampvuur/arena/midden) ligt in gebied '"
						+ doel.substring(7) + "': opvrolijken daar telt nooit");
				return null;
			}
			e = baas ? baasType().create(p.level(), EntitySpawnReason.EVENT)
					: KernRegistry.PROEFKLODDER.get().create(p.level(), EntitySpawnReason.EVENT);
		} else {
			// Bij meerdere wezens (`a|b`) telt het eerste.
			String eerste = doel.split("\\|")[0];
			// A name without a namespace gets "guhs:". Example: "klodder" becomes guhs:klodder.
			var id = net.minecraft.resources.Identifier.tryParse(eerste.contains(":") ? eerste : "guhs:" + eerste);
			if (id == null || !net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
				vast(u, u.stap, "wezen '" + doel + "' bestaat niet (entity registry)");
				return null;
			}
			e = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(id).create(p.level(), EntitySpawnReason.EVENT);
		}
		if (!(e instanceof VadsrijkMob vm)) {
			vast(u, u.stap, "'" + doel + "' is geen Vadsrijk-wezen (VERSLAGEN-haak vuurt er nooit voor)");
			return null;
		}
		// Een BAAS-stap telt alleen bazen.
		if (baas && !(vm instanceof nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas)
				&& !doel.endsWith("vr_klodderreus"))
			u.problemen.add(u.stap + ": " + doel + " is geen VadsrijkBaas (BAAS-stap telt alleen bazen)");
		// The mob gets the player's level, at least 1.
		vm.stelIn(Math.max(1, Spelers.level(p)), null, elite, Set.of());
		BlockPos b = plek != null ? plek : p.blockPosition();
		vm.snapTo(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
		mobs.put(sleutel, vm);
		return vm;
	}

	/** Zoek het eerste baastype van de mod in het register. */
	private EntityType<?> baasType() {
		if (eenBaas == null) {
			// Each guhs entity type is created once to test it, and every test entity is
			// discarded. The first VadsrijkBaas found is cached in eenBaas. Types that throw are
			// skipped.
			for (EntityType<?> t : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE) {
				if (!net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(t).getNamespace()
						.equals("guhs")) continue;
				try {
					var e = t.create(p.level(), EntitySpawnReason.EVENT);
					if (e instanceof nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas) { eenBaas = t; e.discard(); break; }
					if (e != null) e.discard();
				} catch (RuntimeException ignored) { /* type overslaan */ }
			}
		}
		return eenBaas;
	}

	/** Een plek die binnen gebied `g` ligt, of null. */
	@Nullable
	private BlockPos plekIn(String g, boolean baas) {
		List<BlockPos> kandidaten = new ArrayList<>();
		if (baas) {
			kandidaten.add(QuestPlek.BAAS.get(g));
			kandidaten.add(NpcPlekken.BAAS.get(g));
		}
		kandidaten.add(QuestPlek.GEBIED.get(g));
		kandidaten.add(NpcPlekken.GEBIED_DOEL.get(g));
		kandidaten.add(NpcPlekken.KAMPVUUR.get(g));
		// Als laatste het midden van het gebied.
		var geb = nl.qualero.guhs.feature.vadsrijk.kern.Gebieden.van(g);
		if (geb != null) {
			// y is the middle of the layer's Y range clamped to -64..320, or 80 without one.
			// Example: minY -100 and maxY 400 give (-64 + 320) / 2 = 128.
			int y = geb.laag() != null && geb.laag().heeftY()
					? (Math.max(geb.laag().minY(), -64) + Math.min(geb.laag().maxY(), 320)) / 2 : 80;
			// For a ring layer, x lies midway between the inner and outer radius, east of the
			// centre. Example: cx=0, rMin=10 and rMax=30 give x=20.
			int cx = geb.laag() != null && geb.laag().rMax() > 0
					? geb.laag().cx() + (geb.laag().rMin() + geb.laag().rMax()) / 2 : (geb.minX() + geb.maxX()) / 2;
			int cz = geb.laag() != null && geb.laag().rMax() > 0
					? geb.laag().cz() : (geb.minZ() + geb.maxZ()) / 2;
			kandidaten.add(new BlockPos(cx, y, cz));
		}
		for (BlockPos b : kandidaten) {
			if (b == null) continue;
			// Een paar hoogtes rond de kandidaat proberen.
			for (int dy : new int[]{0, 1, 2, 4, -2, 8}) {
				var x = nl.qualero.guhs.feature.vadsrijk.kern.Gebieden.op(
						b.getX() + 0.5, b.getY() + dy, b.getZ() + 0.5);
				if (x != null && x.id().equals(g)) return b.above(dy);
			}
		}
		return null;
	}

	/** Vuur de VERSLAGEN-haken af alsof de speler het wezen versloeg. */
	private void verslagen(VadsrijkMob mob) {
		Haken.Verslagen v = new Haken.Verslagen(mob, Set.of(p));
		for (Consumer<Haken.Verslagen> h : Haken.VERSLAGEN) {
			try { h.accept(v); } catch (RuntimeException ex) {
				if (bezig != null) bezig.problemen.add("VERSLAGEN-luisteraar gooit: " + ex);
			}
		}
	}

	private void zetLevel(@Nullable String klasse, int lv) {
		// Clamped to CAP. Class xp and the generic level are only raised, never lowered.
		lv = Math.min(100, lv);
		if (klasse != null) {
			SpelerData d = Spelers.data(p);
			if (d.level(klasse) < lv) d.xp.put(klasse, Levels.totaalVoor(lv));
			if (Spelers.level(p) < lv) Spelers.zetGeneriek(p, lv);
			Spelers.sync(p);
			Questlog.kijkLive(p);
		} else {
			if (Spelers.level(p) < lv) Spelers.zetLevel(p, lv);
			Questlog.kijkLive(p);
		}
	}

	/**
	 * Controleer de tracker van een stap: bestaan de teksten, wijst hij ergens
	 * heen waar dat nodig is, en is de plek van de stap bekend.
	 */
	private void trackerCheck(Quest q, int i, Uitslag u) {
		try {
		QuestStap s = QuestStap.van(p, q);
		for (var c : new Component[]{s.wat(), s.waar()})
			for (String k : QuestRobot.sleutels(c)) tekstCheck(k, u, "tracker " + u.stap);
		Quest.Doel d = q.doelen().get(i);
		// Doelen die overal kunnen, hoeven nergens heen te wijzen.
		boolean overal = d.type() == Quest.Doel.Type.LEVEL
				|| d.type() == Quest.Doel.Type.MELD && d.plek().isEmpty()
				|| d.doel().equals("*") && d.plek().isEmpty()
				|| d.type() == Quest.Doel.Type.VERZAMEL && (d.bron().isEmpty() || d.bron().equals("*"))
				|| d.type() == Quest.Doel.Type.GEHEIM && !d.doel().startsWith("poi:")
						&& d.plek().isEmpty();
		if (s.doel() == null && !overal)
			u.problemen.add(u.stap + ": de tracker wijst nergens heen (geen doelplek)");
		if (!d.plek().isEmpty()) {
			BlockPos b = QuestPlek.pos(npcLevel, d.plek());
			if (b == null) u.problemen.add(u.stap + ": tracker-plek '" + d.plek() + "' is onbekend (QuestPlek)");
			else doel(q, "plek", d.plek(), b);
		}
		} catch (RuntimeException e) {
			u.problemen.add(u.stap + ": tracker gooit " + e);
		}
	}

	/**
	 * Per zone: de vlag die gezet moet zijn als het hoofdverhaal klaar is, en
	 * de bestemming van het luchtschip naar de volgende zone (leeg = geen).
	 */
	static final Map<Integer, String[]> ZONES = Map.of(
			1, new String[]{"zone1_klaar", "kandijkom"},
			2, new String[]{"zone2_klaar", "schemerwortel"},
			3, new String[]{"zone3_klaar", "lampionkust"},
			4, new String[]{"zone4_klaar", "hoogvads"},
			5, new String[]{"zone5_klaar", "zijdeland"},
			6, new String[]{"zone6_klaar", ""},
			7, new String[]{"zone7_klaar", ""},
			8, new String[]{"zone8_klaar", ""});

	/**
	 * Is het hoofdverhaal van een zone klaar, dan moet de vlag staan en het
	 * luchtschip naar de volgende zone open zijn. Elke zone wordt één keer gemeld.
	 */
	private void zoneVlaggen(List<Quest> lijst, Set<Integer> gemeld) {
		// Zones 1 to 8 are checked after every quest, so a zone is reported right after its last
		// main quest finishes. A zone with no main quest in the list is never reported.
		for (int z = 1; z <= ZONES.size(); z++) {
			if (gemeld.contains(z)) continue;
			boolean heeft = false, klaar = true;
			for (Quest q : lijst) {
				if (q.hoofd() && ZoneBoeken.zoneVan(q.id()) == z) { heeft = true; klaar &= Questlog.klaar(p, q.id()); }
			}
			if (!heeft || !klaar) continue;
			gemeld.add(z);
			String[] v = ZONES.get(z);
			boolean vlag = Questlog.vlag(p, v[0]);
			r.algemeen.add("zone " + z + " hoofdverhaal klaar: vlag " + v[0] + " = " + vlag
					+ (vlag ? "" : "  << FOUT: de vlag is niet gezet"));
			// Na zone 5 moet lijn E naar zone 6 open zijn, als zone 6 bestaat.
			if (z == 5 && Quests.alle().keySet().stream()
					.anyMatch(id -> ZoneBoeken.zoneVan(id) == 6)) {
				// Scenes are flushed first, so anything they set is in place before the flag is
				// read.
				spoel();
				boolean e = Questlog.vlag(p, "z6_lijn_e_open");
				r.algemeen.add("  vlag z6_lijn_e_open (lijn E naar het Zijdeland) = " + e
						+ (e ? "" : "  << FOUT: zone 6 blijft dicht"));
			}
			if (v[1].isEmpty()) continue;
			// Het level op dat van de eerste hoofdquest van de volgende zone brengen.
			int lv = Spelers.level(p);
			// Uses the first main quest of the next zone in Quests.alle() order. The level is only
			// raised.
			for (Quest q : Quests.alle().values()) {
				if (q.hoofd() && ZoneBoeken.zoneVan(q.id()) == z + 1) {
					lv = Math.max(lv, q.lv());
					break;
				}
			}
			int oud = Spelers.level(p);
			if (oud < lv) Spelers.zetGeneriek(p, lv);
			String slot = QuestMotor.reisSlot(p, v[1]);
			r.algemeen.add("  luchtschip naar " + v[1] + " (lv " + Spelers.level(p) + "): "
					+ (slot == null ? "open" : "DICHT: " + slot + "  << FOUT"));
			// Staat de bestemming bij een van de kapiteins in de keuzes?
			boolean zichtbaar = QuestMotor.reisDoelen(p, "luchtschipper").contains(v[1])
					|| QuestMotor.reisDoelen(p, "kapitein").contains(v[1])
					|| QuestMotor.reisDoelen(p, "z2_kapitein").contains(v[1])
					|| QuestMotor.reisDoelen(p, "z3_kapitein").contains(v[1])
					|| QuestMotor.reisDoelen(p, "z5_havenmeester").contains(v[1]);
			if (!zichtbaar) r.algemeen.add("  (bestemming " + v[1] + " staat bij geen enkele kapitein in de dialoogkeuzes; alleen via reiskaart/eigen dok)");
		}
	}

	/** Controleer de teksten van een gesprek dat de speler te zien krijgt. */
	private void dialoog(@Nullable String sleutel, CompoundTag data) {
		Uitslag u = bezig;
		// Conversations outside a quest attempt are ignored.
		if (u == null) return;
		List<String> keys = new ArrayList<>();
		data.getString("Tekst").ifPresent(keys::add);
		if (data.get("Paginas") instanceof ListTag l) {
			for (Tag t : l) {
				if (t instanceof CompoundTag pg) {
					pg.getString("Tekst").ifPresent(keys::add);
					pg.getString("Naam").filter(s -> !s.isEmpty()).ifPresent(keys::add);
				}
			}
		}
		if (data.get("Opties") instanceof ListTag opties) {
			for (Tag t : opties) {
				if (t instanceof CompoundTag o) o.getString("Tekst").ifPresent(keys::add);
			}
		}
		if (keys.isEmpty()) u.problemen.add(u.stap + ": een gesprek zonder tekst (" + sleutel + ")");
		for (String k : keys) tekstCheck(k, u, "dialoog " + u.stap);
	}

	/** Een tekstsleutel moet in de taal staan, en eigen sleutels ook (niet leeg) in nl_nl. */
	private void tekstCheck(String k, Uitslag u, String waar) {
		if (k.isEmpty()) {
			u.problemen.add(waar + ": lege tekstsleutel");
			return;
		}
		if (!Language.getInstance().has(k)) {
			u.problemen.add(waar + ": tekst " + k + " ontbreekt (en_us)");
			return;
		}
		// nl_nl is only checked for own keys with the "vadsrijk." or "guhs." prefix. Other keys
		// only need to exist in the active language.
		if (k.startsWith("vadsrijk.") || k.startsWith("guhs.")) {
			String t = nl().get(k);
			if (t == null) u.problemen.add(waar + ": tekst " + k + " ontbreekt in nl_nl");
			else if (t.isBlank()) u.problemen.add(waar + ": tekst " + k + " is leeg in nl_nl");
		}
	}

	/** De nl_nl-teksten van de mod, één keer ingelezen. */
	private static synchronized Map<String, String> nl() {
		if (nlTekst == null) {
			Map<String, String> m = new HashMap<>();
			// Read once. A missing or unreadable file leaves an empty map cached, and then every
			// own key is reported missing in nl_nl.
			try (InputStream in = QuestRobot.class.getResourceAsStream("/assets/guhs/lang/nl_nl.json")) {
				if (in != null) {
					JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
							.getAsJsonObject();
					for (Map.Entry<String, JsonElement> e : o.entrySet()) m.put(e.getKey(), e.getValue().getAsString());
				}
			} catch (Exception e) {
				LogUtils.getLogger().warn("questrobot: nl_nl.json not readable", e);
			}
			nlTekst = m;
		}
		return nlTekst;
	}

	/** Alle vertaalsleutels in een component, ook in argumenten en kinderen. */
	static Set<String> sleutels(Component c) {
		Set<String> l = new HashSet<>();
		// Only translatable contents add a key. Arguments that are not components are skipped;
		// siblings are always searched.
		if (c.getContents() instanceof TranslatableContents t) {
			l.add(t.getKey());
			for (Object a : t.getArgs()) {
				if (a instanceof Component x) l.addAll(sleutels(x));
			}
		}
		for (Component x : c.getSiblings()) l.addAll(sleutels(x));
		return l;
	}

	private void doel(Quest q, String wat, String id, BlockPos b) {
		doel(q.id(), wat, id, b);
	}

	/** Noteer een gebruikte plek; dezelfde soort en id maar één keer. */
	private void doel(String quest, String wat, String id, BlockPos b) {
		// Deduplicated on wat and id. The first quest and position are kept.
		for (Doel d : r.doelen) {
			if (d.wat().equals(wat) && d.id().equals(id)) return;
		}
		// Stored as an immutable copy, so later changes to a mutable position do not alter the
		// report.
		r.doelen.add(new Doel(quest, wat, id, b.immutable()));
	}

	/**
	 * Overwrites any earlier step and reason.
	 */
	private static void vast(Uitslag u, String stap, String waarom) {
		u.status = "vast";
		u.stap = stap;
		u.waarom = waarom;
	}
}
