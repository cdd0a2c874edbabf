/*
 * Connects zone 6's story to the shared game hooks and drives it from the server tick. registreer
 * adds handlers to the Haken, QuestMotor, QuestRobot, QlHaken and QuestStap hook lists and action
 * maps, so clicks, defeated mobs, area entry and questwijzer routing end up in the static methods
 * here. tick runs every 10 ticks and calls stap for each non-spectator player in or near zone 6,
 * and stap calls plekken, verhaal and geheimen in that order. Progress is kept in per-player
 * questlog maps named by the string keys below, while BIJ, KERKER_GESTART and WORMELIEN hold
 * per-visit state by player UUID.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.verhaal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.questlopen.QlHaken;
import nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobot;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.vadsrijk.wereld.Uitkijken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.npc.Z3NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.verhaal.Z8Haken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * De schakel tussen de Vadsrijk-spelloop en het verhaal van zone 6: klikken op GuHs, verslagen
 * wezens, plekken die quests bedoelen, puzzels, verzamelobjecten en de questwijzer.
 */
public final class Z6Haken {

	// -----------------------------------------------------------------------------------------
	// Sleutels
	// -----------------------------------------------------------------------------------------

	/** Questlog-map met de gevonden knuffels. */
	public static final String KNUFFELS = "z6_knuffels";
	/** Questlog-map met de gevonden schatten. */
	public static final String SCHATTEN = "z6_schatten";
	/**
	 * Questlog map keyed by the npcId of each refugee GuH that already got soup; its size is the
	 * count shown in the soup line. The same string is the report key used with "kom".
	 */
	public static final String SOEP     = "z6_soep";
	/** Eenmalige beloningen, zie {@link #eenmalig}. */
	public static final String GEGEVEN  = "z6_gegeven";

	// Hoofdquests.
	public static final String HQ02 = "z6_hq02_karavaan";
	public static final String HQ04 = "z6_hq04_sultane";
	public static final String HQ05 = "z6_hq05_palmbaken";
	public static final String HQ06 = "z6_hq06_tapijt";
	/**
	 * Only read once finished, as the gate for the grauwe brief scene near the mikakamp in
	 * verhaal.
	 */
	public static final String HQ07 = "z6_hq07_zoutvlakte";
	public static final String HQ08 = "z6_hq08_sterrenwacht";
	public static final String HQ09 = "z6_hq09_spiegelzaal";
	public static final String HQ10 = "z6_hq10_moederoase";

	/** De hoofdquests van de zone. */
	public static final List<String> HOOFD = List.of(HQ02, HQ04, HQ08, HQ09, HQ10);

	// -----------------------------------------------------------------------------------------
	// Volgorde
	// -----------------------------------------------------------------------------------------

	/** Het eerste hoofdverhaal van de zone. */
	public static final String EERSTE = HQ02;

	/** De laatste quest van zone 5 - daarna gaat deze zone open. */
	public static final String Z5_LAATSTE = "z5_hq10_stormrand";

	// -----------------------------------------------------------------------------------------
	// Puzzels
	// -----------------------------------------------------------------------------------------

	record PuzzelPlek(String meld, String poi, String puzzel, String baken) {}

	/** De oefenpuzzel, de vijf bakens, vier examens en het kristallenlied, elk op hun plek. */
	static final List<PuzzelPlek> PUZZEL_PLEKKEN = List.of(
			new PuzzelPlek("z6_puzzel:oefen",    "z6_kijker",         "oefen",      ""),
			new PuzzelPlek("z6_baken:palm",      "z6_palmbaken",      "palm",       "palm"),
			new PuzzelPlek("z6_baken:zout",      "z6_zoutbaken",      "zout",       "zout"),
			new PuzzelPlek("z6_baken:ruine",     "z6_ruinebaken",     "ruine",      "ruine"),
			new PuzzelPlek("z6_baken:duin",      "z6_duinbaken",      "duin",       "duin"),
			new PuzzelPlek("z6_baken:oase",      "z6_oasebaken",      "oase",       "oase"),
			new PuzzelPlek("z6_puzzel:examen_1", "z6_examen_1",       "examen_1",   ""),
			new PuzzelPlek("z6_puzzel:examen_2", "z6_examen_2",       "examen_2",   ""),
			new PuzzelPlek("z6_puzzel:examen_3", "z6_examen_3",       "examen_3",   ""),
			new PuzzelPlek("z6_puzzel:examen_4", "z6_examen_4",       "examen_4",   ""),
			new PuzzelPlek("z6_puzzel:lied",     "z6_grot_kristallen", "lied",       ""));

	/**
	 * The puzzle poi the player stood at on the previous check. A puzzle opens, or the beacon
	 * overlay shows, only when the current poi differs from this one. It is cleared when the
	 * player is neither in zone 6 nor near the Staarthaven, and by vergeetBij and vergeet.
	 */
	private static final Map<UUID, String> BIJ = new HashMap<>();
	/**
	 * Players for whom the dungeon start was already tried during the current stay at the KERKER
	 * spot. It is emptied for a player as soon as they leave or stop waiting on the compass goal,
	 * so the next visit tries again.
	 */
	private static final Set<UUID> KERKER_GESTART = ConcurrentHashMap.newKeySet();
	/** Wie al bij de Wormelien is - de reflectie start eenmaal per bezoek. */
	private static final Set<UUID>   WORMELIEN    = ConcurrentHashMap.newKeySet();

	/**
	 * Holds only static members and is never instantiated.
	 */
	private Z6Haken() {}

	// -----------------------------------------------------------------------------------------
	// Zaaien
	// -----------------------------------------------------------------------------------------

	static void registreer() {
		// Defeated mobs go to verslagen and entered areas go to gebied; both filter for zone 6
		// themselves.
		Haken.VERSLAGEN.add(Z6Haken::verslagen);
		Haken.GEBIED_BETREDEN.add(Z6Haken::gebied);

		QuestMotor.KLIK_VOOR.add(Z6Haken::klikVoor);
		// Clearing BIJ and KERKER_GESTART before stap lets a puzzle or dungeon start fire again
		// even when the player is still standing on the same spot.
		QuestRobot.PLEK_HAKEN.add((p, sl) -> { vergeetBij(p); stap(p, sl); });
		QuestRobot.LOS_OP.add(Z6Puzzels::losOp);
		// uitgesteld does nothing while a scene or talk is busy, so Z6Verhaal.spoel is called both
		// before it and after it.
		QuestRobot.SPOEL.add(p -> { Z6Verhaal.spoel(p); uitgesteld(p); Z6Verhaal.spoel(p); });

		// ACTIES is a map keyed by action name, so put replaces any earlier handler under the same
		// name. Only z6_huisdier passes the action argument on.
		QuestMotor.ACTIES.put("z6_vlieg", (p, a) -> Z6Verhaal.vlieg(p));
		QlHaken.SCENE.add(Z6Verhaal::bezig);
		QuestMotor.ACTIES.put("z6_klaar", (p, a) -> Z6Verhaal.zone6Klaar(p));
		QuestMotor.ACTIES.put("z6_tapijt", (p, a) -> Z6Verhaal.tapijt(p));
		QuestMotor.ACTIES.put("z6_kwastjes", (p, a) -> Z6Verhaal.uiterlijk(p, "z6_kwastjes"));
		QuestMotor.ACTIES.put("z6_eerste_karavaan", (p, a) -> Z6Verhaal.uiterlijk(p, "z6_eerste_karavaan"));
		QuestMotor.ACTIES.put("z6_huisdier", (p, a) -> Z6Verhaal.huisdier(p, a));
		// The sjacheraar action hands out a cosmetic title through Cosmetica and does not go
		// through Z6Verhaal.
		QuestMotor.ACTIES.put("z6_sjacheraar", (p, a) -> Cosmetica.geefTitel(p, "vr_sjacheraar"));

		// De questwijzer tussen zone 6 en de rest, via het luchtschip.
		QuestStap.ROUTES.add(Z6Haken::route);

		// Z6Vindbaar does its own registrations, as the final step here.
		Z6Vindbaar.registreer();
	}

	// -----------------------------------------------------------------------------------------
	// Lezen uit de questlog
	// -----------------------------------------------------------------------------------------

	/** Is deze quest aan de gang? */
	static boolean actief(ServerPlayer p, String quest) {
		return Questlog.actief(p, quest);
	}

	/**
	 * Is doel {@code nummer} van deze quest al klaar?
	 *
	 * @param quest quest om te controleren.
	 * @param nummer doelnummer.
	 * @return of doelnummer is voltooid.
	 */
	static boolean doelKlaar(ServerPlayer p, String quest, int nummer) {
		// An unknown quest or a goal number past the end of the goal list gives false instead of
		// an index error. For example, a quest with 3 goals and nummer 3 returns false.
		Quest def = Quests.van(quest);

		return def != null && nummer < def.doelen().size()
				&& Questlog.doelKlaar(p, def, nummer);
	}

	/** Wacht een van je quests op dit doel? */
	static boolean wachtOp(ServerPlayer p, String doel) {
		// True only when doel is the first unfinished goal of some active quest. A matching goal
		// that sits behind another open goal does not count.
		for (Quest q : Questlog.actieve(p)) {
			if (volgende(p, q, doel) >= 0) return true;
		}
		return false;
	}

	/**
	 * Het nummer van {@code doel} als dat het eerstvolgende onvoltooide doel van de quest is,
	 * anders -1.
	 *
	 * @param p speler.
	 * @param q quest.
	 * @param doel het gezochte doel.
	 */
	static int volgende(ServerPlayer p, Quest q, String doel) {
		// Finished goals are skipped, and the first unfinished goal decides the result. With goals
		// [a done, b open, c open], "b" returns 1, while "c" returns -1 because b comes first.
		// When every goal is finished the result is -1.
		for (int i = 0; i < q.doelen().size(); i++) {
			Quest.Doel d = q.doelen().get(i);
			boolean klaar = Questlog.doelKlaar(p, q, i);

			if (!klaar && d.doel().equals(doel)) return i;

			if (!klaar) return -1;
		}
		return -1;
	}

	// -----------------------------------------------------------------------------------------
	// Wat je ooit al binnenhaalde
	// -----------------------------------------------------------------------------------------

	/** Is de beloning voor {@code id} nog niet gegeven? */
	static boolean eenmaligNog(ServerPlayer p, String id) {
		// getBooleanOr reads a missing key as false, so an id that was never recorded counts as
		// not yet given.
		return !Questlog.map(p, GEGEVEN).getBooleanOr(id, false);
	}

	/** {@link #eenmaligNog} met ja - en opschrijven. */
	static boolean eenmalig(ServerPlayer p, String id) {
		// Checks and records in one step. The first call for an id returns true and stores it;
		// every later call returns false, until vergeet removes the GEGEVEN map.
		CompoundTag m = Questlog.map(p, GEGEVEN);
		if (m.getBooleanOr(id, false)) return false;
		m.putBoolean(id, true);
		return true;
	}

	// -----------------------------------------------------------------------------------------
	// De GuHs
	// -----------------------------------------------------------------------------------------

	/** Klik op een GuH: {@code true} als de klik hier is afgehandeld. */
	static boolean klikVoor(ServerPlayer p, RijkGuh g) {
		// The gate and board ids are checked before the "z6_" filter because they do not start
		// with "z6_".
		String id = g.npcId();

		if (id.startsWith("kk_poort_rozenkloof") || id.startsWith("kk_poort_saffraanpoort")) {
			// While the named part does not exist yet, the click is handled with a "soon" line.
			// Once Z6Verhaal.bestaat reports it, false lets other handlers take the click.
			return !Z6Verhaal.bestaat("huizen.Poorten") && binnenkort(p, g, "kwartiermeester");
		}

		if (id.startsWith("bond_bord_rozenkloof") || id.startsWith("bond_bord_saffraanpoort")) {
			return !Z6Verhaal.bestaat("gilden.BondNpcs") && binnenkort(p, g, "bondenbord");
		}

		// Every other id without the "z6_" prefix is left to the other click handlers.
		if (!id.startsWith("z6_")) return false;

		// Arrow cases do not fall through. A case that does not return, because its condition
		// failed, ends up at the final return false, and the click goes on to other handlers.
		switch (id) {
			case "z6_hobbel" -> {
				if (wachtOp(p, "z6:bultguh")) {
					Quest q = Quests.van(HQ02);
					// If HQ02 is not defined, or has no praat lines for this id, no dialogue
					// plays, but bultguh still runs and the click counts as handled. Line keys are
					// built as sleutel + ".praat." + id + ".".
					List<String> sprekers = q == null ? null : q.praat().get(id);
					if (sprekers != null) {
						Praat.scene(p, "vr_z6_verhaal",
								QuestMotor.regels(p, g, sprekers, q.sleutel() + ".praat." + id + "."));
					}
					Z6Verhaal.bultguh(p);
					return true;
				}
			}
			case "z6_knoopje" -> {
				if (wachtOp(p, "z6:geweven")) {
					Quest q = Quests.van(HQ06);
					List<String> sprekers = q == null ? null : q.praat().get(id);
					if (sprekers != null) {
						Praat.scene(p, "vr_z6_verhaal",
								QuestMotor.regels(p, g, sprekers, q.sleutel() + ".praat." + id + "."));
					}
					Z6Verhaal.tapijt(p);
					// After the weaving, the z6/geweven goal is reported so the waiting quest
					// moves on.
					NpcApi.meld(p, "z6", "geweven");
					return true;
				}
			}
			case "z6_bron" -> {
				// While a quest waits on the cheering-up goal, the click is always handled, but
				// the bron scene starts only if no zone 6 scene is running. Otherwise a sleeping
				// bron shows one line, and an awake bron falls through to false.
				if (wachtOp(p, "z6_bron:opgevrolijkt")) {
					if (!Z6Verhaal.bezig(p)) Z6Verhaal.speel(p, "bron", Z6VerhaalPlekken.OASE);
					return true;
				}
				if (!Z6VerhaalApi.bronWakker(p)) {
					Praat.scene(p, "vr_z6_verhaal", List.of(
							new Praat.Regel(g, "", "vadsrijk.z6verhaal.bron.slaapt")));
					return true;
				}
			}
			case "z6_glans" -> {
				// The mirror line is used only after the unmasking. Its speaker is null with its
				// own name key.
				if (Z6VerhaalApi.ontmaskerd(p)) {
					Praat.scene(p, "vr_z6_verhaal", List.of(new Praat.Regel(null,
							"vadsrijk.z6verhaal.glans.spiegel.naam",
							"vadsrijk.z6verhaal.glans.spiegel")));
					return true;
				}
			}
			case "z6_ringeling" -> {
				// Always handled. With the friend flag, four lines play with keys .na.0 to .na.3;
				// without it, a single .voor.0 line plays.
				boolean vriend = Questlog.vlag(p, "z6_ringeling_vriend");
				List<Praat.Regel> r = new ArrayList<>();
				if (vriend) {
					for (int i = 0; i < 4; i++) {
						r.add(new Praat.Regel(g, "vadsrijk.z6verhaal.ringeling.naam",
								"vadsrijk.z6verhaal.ringeling.na." + i));
					}
				} else {
					r.add(new Praat.Regel(g, "", "vadsrijk.z6verhaal.ringeling.voor.0"));
				}
				Praat.scene(p, "vr_z6_verhaal", r);
				return true;
			}
			// Afdingen met de handelaars: de puzzelnaam volgt uit de naam na "z6_".
			case "z6_kardemom", "z6_pistache", "z6_lokum" -> {
				// substring(3) strips "z6_", so "z6_pistache" opens puzzle "afdingen_pistache"
				// when a quest waits on "z6_puzzel:afdingen_pistache".
				String puz = "afdingen_" + id.substring(3);
				if (wachtOp(p, "z6_puzzel:" + puz)) { Z6Puzzels.open(p, puz, "", g); return true; }
			}
			default -> {
				// Any GuH whose id starts with "z6_vluchteling_" can get soup, but only while a
				// quest waits on z6_soep:kom.
				if (id.startsWith("z6_vluchteling_") && wachtOp(p, "z6_soep:kom")) { soep(p, g); return true; }
			}
		}
		return false;
	}

	/** "Dat kan nog even." */
	private static boolean binnenkort(ServerPlayer p, RijkGuh g, String wat) {
		// Always returns true, so the caller treats the click as handled. The line key is
		// "vadsrijk.z6verhaal.binnenkort." followed by wat.
		Praat.scene(p, "vr_z6_verhaal", List.of(new Praat.Regel(g, "", "vadsrijk.z6verhaal.binnenkort." + wat)));
		return true;
	}

	/** Een kom soep voor een vluchteling, een keer per GuH. */
	static void soep(ServerPlayer p, RijkGuh g) {
		// A second click on the same refugee only shows the "al" line and reports nothing.
		CompoundTag m = Questlog.map(p, SOEP);
		if (m.getBooleanOr(g.npcId(), false)) {
			Praat.scene(p, "vr_z6_verhaal", List.of(new Praat.Regel(g, "", "vadsrijk.z6verhaal.soep.al")));
			return;
		}
		m.putBoolean(g.npcId(), true);
		NpcApi.meld(p, SOEP, "kom");

		// Hearts are sent only when the level is a ServerLevel; the sound plays either way.
		if (p.level() instanceof ServerLevel sl) {
			sl.sendParticles(p, ParticleTypes.HEART, true, true, g.getX(), g.getY() + 1.6, g.getZ(), 4, 0.3, 0.2, 0.3, 0.02);
		}
		p.level().playSound(null, g.blockPosition(), SoundEvents.HONEY_DRINK.value(), SoundSource.PLAYERS, 1f, 1.2f);
		// m.size() is taken after the put, so it counts every refugee served so far, this one
		// included. The third refugee served shows 3.
		Praat.scene(p, "vr_z6_verhaal", List.of(new Praat.Regel(g, "", "vadsrijk.z6verhaal.soep.kom", m.size())));
	}

	// -----------------------------------------------------------------------------------------
	// Verslagen
	// -----------------------------------------------------------------------------------------

	/** Verslagen wezens van zone 6 tellen voor de spelers en hun partij in de buurt. */
	static void verslagen(Haken.Verslagen v) {
		// The registry path has no namespace, and only entity types whose path starts with
		// "vr_z6_" are handled.
		String type = BuiltInRegistries.ENTITY_TYPE.getKey(v.mob().getType()).getPath();
		if (!type.startsWith("vr_z6_")) return;

		// The LinkedHashSet keeps each player once, even when they are both a killer and a nearby
		// party member of another killer.
		Set<ServerPlayer> wie = new LinkedHashSet<>();
		for (ServerPlayer p : v.voorQuests()) {
			wie.add(p);
			// Party members found by Partijen.ledenInBuurt with 48 share in the kill.
			wie.addAll(Partijen.ledenInBuurt(p, 48));
		}
		for (ServerPlayer p : wie) {
			// Types are matched by substring and continue stops at the first match. wormelien
			// reports the boss goal for everyone, sterrenguh moves the compass on only for players
			// with HQ08 active, and ringeling cheers the ringeling up.
			if (type.contains("wormelien")) {
				NpcApi.meld(p, "z6_baas", "wormelien");
				continue;
			}
			if (type.contains("sterrenguh")) {
				if (actief(p, HQ08)) Z6Verhaal.kompas(p);
				continue;
			}
			if (type.contains("ringeling")) Z6VerhaalApi.ringelingOpgevrolijkt(p);
		}
	}

	// -----------------------------------------------------------------------------------------
	// Binnenkomst
	// -----------------------------------------------------------------------------------------

	/** Een tip bij het betreden van een stad in zone 6. */
	static void gebied(ServerPlayer p, String gebied) {
		// Only areas listed in STEDEN show the safety tip; other areas are ignored.
		if (Z6VerhaalPlekken.STEDEN.contains(gebied)) {
			Tips.toon(p, "vadsrijk.npc.tip.z6_veilig");
		}
	}

	// -----------------------------------------------------------------------------------------
	// De questwijzer
	// -----------------------------------------------------------------------------------------

	/**
	 * Stuurt de questwijzer langs het luchtschip als de speler en het doel niet allebei in (of
	 * allebei buiten) zone 6 liggen.
	 */
	static QuestStap route(ServerPlayer p, QuestStap s) {
		// The step is returned unchanged when it has no target, when the player is not in the
		// realm, or when Z8Haken.teVoet accepts the route on foot.
		BlockPos d = s.doel();
		if (d == null || !QuestStap.inRijk(p) || Z8Haken.teVoet(p, d)) return s;

		boolean ik = Z6VerhaalPlekken.zone6(p.getX(), p.getY(), p.getZ());
		boolean doel = Z6VerhaalPlekken.zone6(d.getX(), d.getY(), d.getZ());
		// Player and target are on the same side of the zone 6 border, so no airship leg is
		// needed.
		if (ik == doel) return s;

		if (doel) {
			// Vanuit zone 5 via Staarthaven.
			if (Z5VerhaalPlekken.zone5(p.getX(), p.getY(), p.getZ())) {
				return new QuestStap(s.quest(), s.hoofd(), s.titel(), s.wat(),
						Component.translatable("vadsrijk.npc.plek.poi.z6_staarthaven"),
						Z6VerhaalPlekken.STAARTHAVEN, s.extra());
			}

			// For players with Z above 800, and for players at X at least 3200, Y below 150 and Z
			// below -1000 outside zone 5, the original step is kept.
			if (p.getZ() > 800) return s;
			if (p.getX() >= 3200 && p.getY() < 150 && p.getZ() < -1000
					&& VadsrijkZones.zoneVan(p.getX(), p.getY(), p.getZ()) != VadsrijkZones.Zone.Z5) {
				return s;
			}

			// Welke piloot het dichtst bij is.
			String piloot = Z3NpcPlekken.zone3(p.getX(), p.getZ()) ? "z3_kapitein"
					: p.getZ() < -1700 ? "z2_kapitein" : p.getX() > 1700 ? "z3_kapitein" : "luchtschipper";
			// The pilot picked above is z3_kapitein in zone 3, otherwise z2_kapitein when Z is
			// below -1700, otherwise z3_kapitein when X is above 1700, otherwise luchtschipper.
			// For example, a player at X 1000, Z -500 outside zone 3 gets luchtschipper. The step
			// text names the pilot and its place, and the target becomes the pilot's position.
			Component waar = Component.translatable("vadsrijk.npc.stap.luchtschip",
					s.waar(), QuestStap.naam(piloot), QuestStap.npcPlek(piloot));
			return new QuestStap(s.quest(), s.hoofd(), s.titel(), s.wat(),
					waar, QuestStap.npcPos(p, piloot), s.extra());
		}

		// Leaving zone 6 for a target at Y below 150, X at least 3200 and Z below -1000 outside
		// zone 5 keeps the original step.
		if (ik && d.getY() < 150 && d.getX() >= 3200 && d.getZ() < -1000
				&& VadsrijkZones.zoneVan(d.getX(), d.getY(), d.getZ()) != VadsrijkZones.Zone.Z5) return s;

		// A target with X above 2400 and Y at least 150 sends the player to the zone 6 arrival
		// point instead of a pilot.
		if (d.getX() > 2400 && d.getY() >= 150) {
			return new QuestStap(s.quest(), s.hoofd(), s.titel(), s.wat(),
					Component.translatable("vadsrijk.npc.plek.poi.z6_luchthaven"),
					Z6VerhaalPlekken.AANKOMST, s.extra());
		}

		// Uit zone 6 weg: via de zandloper.
		Component waar = Component.translatable("vadsrijk.npc.stap.luchtschip",
				s.waar(), QuestStap.naam("z6_zandloper"), QuestStap.npcPlek("z6_zandloper"));
		// Every other way out of zone 6 goes through the zandloper NPC.
		return new QuestStap(s.quest(), s.hoofd(), s.titel(), s.wat(),
				waar, QuestStap.npcPos(p, "z6_zandloper"), s.extra());
	}

	// -----------------------------------------------------------------------------------------
	// Tik
	// -----------------------------------------------------------------------------------------

	/** Elke 10 tikken de plekken; elke 100 tikken ook start, beloningen en uitgestelde scenes. */
	static void tick(MinecraftServer server) {
		// Work is done only on ticks where t % 10 is 7, so on 7, 17, 27 and so on. Since 100 is a
		// multiple of 10, the ticks with t % 100 == 7 (7, 107, 207) are a subset of these.
		long t = server.getTickCount();
		if (t % 10L != 7) return;

		// Without a Vadsrijk level, nothing runs, not even the crystal wall.
		ServerLevel sl = Vadsrijk.level(server);
		if (sl == null) return;

		// The crystal wall ticks every 10 ticks whether or not any player is nearby.
		Z6Kristalwand.tik(sl, Z6Kristalwand.midden());

		for (ServerPlayer p : sl.players()) {
			// Spectators are skipped completely, including quest start and rewards.
			if (p.isSpectator()) continue;

			// These run wherever the player is in the level, before the zone check below.
			if (t % 100L == 7) {
				start(p);
				Z6Verhaal.beloningen(p);
				uitgesteld(p);
			}

			// Leaving both zone 6 and the Staarthaven surroundings clears BIJ, so the puzzle at
			// the same spot opens again on return.
			if (!Z6VerhaalPlekken.zone6(p.getX(), p.getY(), p.getZ())
					&& !NpcHaken.bij(p, Z6VerhaalPlekken.STAARTHAVEN, 20, 20)) {
				BIJ.remove(p.getUUID());
				continue;
			}

			// Niet tijdens een scene.
			if (RijkScenes.bezig(p) || Z6Verhaal.bezig(p)) continue;
			// Reached only when no scene is running, so plek, story and collectible checks never
			// start while one plays.
			stap(p, sl);
		}
	}

	/** Neemt HQ02 aan zodra de lijn open is en de quest beschikbaar. */
	static void start(ServerPlayer p) {
		// Needs HQ02 to be defined and the z6_lijn_e_open flag. Since tick calls this every 100
		// ticks, acceptance follows within that time.
		Quest q = Quests.van(HQ02);
		if (q == null || !Questlog.vlag(p, "z6_lijn_e_open")) return;
		if (Questlog.beschikbaar(p, q)) Questlog.neemAan(p, q);
	}

	/** Scenes die wachten tot er geen andere scene of gesprek meer loopt. */
	static void uitgesteld(ServerPlayer p) {
		// At most one scene starts per call, and the wolkwaltocht is checked before the ringeling.
		if (RijkScenes.bezig(p) || Z6Verhaal.bezig(p) || Praat.bezig(p)) return;

		// The wolkwaltocht plays once the last zone 5 quest is done, while the line flag is still
		// unset and the zone 6 gate is not closed on the server. The ringeling scene plays once
		// the friend flag is set and npc:z6_ringeling is not yet in the seen set.
		if (Questlog.klaar(p, Z5_LAATSTE) && !Questlog.vlag(p, "z6_lijn_e_open") && !ZonePoort.serverDicht(p, 6)) {
			Z6Verhaal.wolkwaltocht(p);
		} else if (Questlog.vlag(p, "z6_ringeling_vriend") && !Spelers.data(p).gezien.contains("npc:z6_ringeling")) {
			Z6Verhaal.ringelingScene(p);
		}
	}

	/** Alles wat op zone 6 op de speler wacht. */
	static void stap(ServerPlayer p, ServerLevel sl) {
		// Order matters: areas are counted first, then story triggers and puzzles, then
		// collectibles.
		plekken(p, sl);
		verhaal(p, sl);
		geheimen(p, sl);
	}

	// -----------------------------------------------------------------------------------------
	// De plekken die de quests bedoelen
	// -----------------------------------------------------------------------------------------

	/** Telt het eerstvolgende open {@code poi:z6_}-gebiedsdoel van elke quest af als je er staat. */
	static void plekken(ServerPlayer p, ServerLevel sl) {
		// For each active quest only the first unfinished goal is examined; the break ends the
		// inner loop after it, whatever its type. An area goal behind another open goal is
		// therefore not counted.
		for (Quest q : Questlog.actieve(p)) {
			for (int i = 0; i < q.doelen().size(); i++) {
				Quest.Doel d = q.doelen().get(i);
				if (Questlog.doelKlaar(p, q, i)) continue;

				if (d.type() == Quest.Doel.Type.GEBIED && d.doel().startsWith("poi:z6_")) {
					// substring(4) drops "poi:", leaving the poi id such as "z6_feest".
					String poi = d.doel().substring(4);
					BlockPos b = Z6VerhaalPlekken.poi(poi);
					if (b != null && NpcHaken.bij(p, b, 5, 6)) {
						// The predicate x == d matches this exact goal object, so only this goal
						// is counted up by 1.
						Questlog.tel(p, d.type(), x -> x == d, 1);
						bijPlek(p, sl, poi, b);
					}
				}
				break;
			}
		}
	}

	/** Wat er gebeurt als een gebiedsdoel op deze plek wordt afgeteld. */
	static void bijPlek(ServerPlayer p, ServerLevel sl, String poi, BlockPos b) {
		// The block centre anchors the particles for the cases below.
		Vec3 c = Vec3.atCenterOf(b);
		switch (poi) {
			case "z6_klus_dadels" -> {
				Z6Verhaal.zeg(p, "klus.dadels", ChatFormatting.LIGHT_PURPLE);
			}
			case "z6_klus_water" -> {
				Z6Verhaal.zeg(p, "klus.water", ChatFormatting.LIGHT_PURPLE);
				sl.sendParticles(p, ParticleTypes.SPLASH, true, true, c.x, c.y + 1.0, c.z, 30, 0.8, 0.3, 0.8, 0.1);
			}
			case "z6_klus_tapijten" -> {
				Z6Verhaal.zeg(p, "klus.tapijten", ChatFormatting.LIGHT_PURPLE);
			}
			case "z6_feest" -> {
				Z6Verhaal.zeg(p, "feest", ChatFormatting.LIGHT_PURPLE);
				sl.sendParticles(p, ParticleTypes.HEART, true, true, c.x, c.y + 1.5, c.z, 20, 1.5, 0.6, 1.5, 0.05);
			}
			case "z6_tuin_1", "z6_tuin_2", "z6_tuin_3" -> {
				Z6Verhaal.zeg(p, "tuin.water", ChatFormatting.LIGHT_PURPLE);
				sl.sendParticles(p, ParticleTypes.CHERRY_LEAVES, true, true, c.x, c.y + 3.0, c.z, 40, 2.0, 2.0, 2.0, 0.02);
			}
			case "z6_noria_1", "z6_noria_2", "z6_noria_3" -> {
				Z6Verhaal.zeg(p, "noria", ChatFormatting.AQUA);
				sl.sendParticles(p, ParticleTypes.SPLASH, true, true, c.x, c.y + 2.0, c.z, 40, 1.5, 1.0, 1.5, 0.1);
			}
			case "z6_waterval_1", "z6_waterval_2", "z6_waterval_3" -> {
				Z6Verhaal.zeg(p, "waterval", ChatFormatting.AQUA);
			}
			case "z6_ziedershuisje" -> {
				Z6Verhaal.zeg(p, "ziedershuisje", ChatFormatting.WHITE);
			}
			case "z6_mikakamp" -> {
				// De grauwe brief: het voorwerp maar een keer per speler.
				Z6Verhaal.brief(p);
				// The scene can play again, but eenmalig hands out the letter item only once per
				// player.
				if (eenmalig(p, "grauwe_brief_item")) {
					Questlog.geef(p, new ItemStack(Z6VerhaalRegistry.item("grauwe_brief")));
				}
			}
			// These pois start their scene straight away.
			case "z6_spiegelzaal" -> Z6Verhaal.speel(p, "ontmasker", null);
			case "z6_dak_3" -> Z6Verhaal.speel(p, "ontsnapt", null);
			case "z6_luchtspiegeling" -> Z6Verhaal.speel(p, "luchtspiegeling", null);
			case "z6_grot_schat" -> {
				Z6Verhaal.zeg(p, "grot.schat", ChatFormatting.GOLD);
				p.level().playSound(null, b, SoundEvents.CHEST_OPEN, SoundSource.PLAYERS, 1f, 1f);
			}
			// Other pois are counted without any extra effect.
			default -> { }
		}
	}

	/** De verhaaldoelen en puzzels die afgaan op waar je staat. */
	static void verhaal(ServerPlayer p, ServerLevel sl) {
		// The first arrival plays the aankomst scene and returns without reporting. A later call,
		// with aankomstGezien true, reports the goal.
		if (wachtOp(p, "z6:aangekomen") && Z6VerhaalPlekken.zone6(p.getX(), p.getY(), p.getZ())) {
			if (!Z6Verhaal.aankomstGezien(p)) {
				Z6Verhaal.aankomst(p);
				return;
			}
			NpcApi.meld(p, "z6", "aangekomen");
		}

		if (wachtOp(p, "z6:wolkwaltocht") && NpcHaken.bij(p, Z6VerhaalPlekken.STAARTHAVEN, 8, 8)) {
			Z6Verhaal.wolkwaltocht(p);
			return;
		}

		if (wachtOp(p, "z6:bobbeltje") && NpcHaken.bij(p, Z6VerhaalPlekken.poi("z6_bobbeltje"), 6, 8)) {
			Z6Verhaal.zeg(p, "bobbeltje", ChatFormatting.LIGHT_PURPLE);
			NpcApi.meld(p, "z6", "bobbeltje");
		}

		if (wachtOp(p, "z6:wormelien") && NpcHaken.bij(p, Z6VerhaalPlekken.poi("z6_wormelien_zicht"), 6, 8)) {
			Z6Verhaal.zeg(p, "wormelien.zicht", ChatFormatting.LIGHT_PURPLE);
			BlockPos w = Z6VerhaalPlekken.poi("z6_wormelien");
			// 120 pink dust particles of scale 3 are sent at the wormelien poi as the goal is
			// reported.
			sl.sendParticles(p, new DustParticleOptions(0xF0A0B8, 3f), true, true,
					w.getX(), w.getY() + 2, w.getZ(), 120, 8, 3, 8, 0);
			NpcApi.meld(p, "z6", "wormelien");
		}

		// The zout beacon position from BAKEN is the trigger point for the salt colossus scene.
		if (wachtOp(p, "z6:zoutkolos") && NpcHaken.bij(p, Z6VerhaalPlekken.BAKEN.get("zout"), 12, 10)) {
			Z6Verhaal.speel(p, "zoutkolos", null);
			return;
		}

		if (wachtOp(p, "z6_sterrenwacht:kompas") && NpcHaken.bij(p, Z6VerhaalPlekken.KERKER, 5, 6)) {
			// Eenmaal per bezoek; lukt de kerker niet, dan de scene.
			if (KERKER_GESTART.add(p.getUUID()) && !Z6VerhaalApi.startKerker(p)) {
				Z6Verhaal.speel(p, "kerker", null);
				return;
			}
		} else {
			// Leaving the spot or no longer waiting clears the entry, so the next visit tries the
			// start again.
			KERKER_GESTART.remove(p.getUUID());
		}

		if (wachtOp(p, "z6_baas:wormelien") && NpcHaken.bij(p, Z6VerhaalPlekken.poi("z6_wormelien"), 24, 16)) {
			// The reflectie starts only on the first check of a stay near the wormelien; the set
			// entry is removed on leaving.
			if (WORMELIEN.add(p.getUUID())) Z6Verhaal.reflectie(p, "wormelien", "zone6.wezens.baas.Z6Bazen#start");
		} else {
			WORMELIEN.remove(p.getUUID());
		}

		if (wachtOp(p, "z6:ontmaskerd") && NpcHaken.bij(p, Z6VerhaalPlekken.SPIEGELZAAL, 6, 6)) {
			Z6Verhaal.speel(p, "ontmasker", null);
			return;
		}

		if (wachtOp(p, "z6:ontsnapt") && NpcHaken.bij(p, Z6VerhaalPlekken.OOSTPOORT, 6, 8)) {
			Z6Verhaal.speel(p, "ontsnapt", null);
			return;
		}

		if (wachtOp(p, "z6:toren") && NpcHaken.bij(p, Z6VerhaalPlekken.TORENVOET, 8, 10)) {
			Z6Verhaal.speel(p, "toren", null);
			return;
		}

		// Bij welke puzzelplek sta je? Een puzzel opent alleen bij aankomst op een nieuwe plek.
		String hier = null;
		// hier ends as the last matching plek in list order. A burning beacon still counts as the
		// current spot and shows its overlay only on arrival. If a talk is busy on arrival, BIJ is
		// set anyway, so that puzzle opens only after leaving and coming back.
		for (PuzzelPlek pp : PUZZEL_PLEKKEN) {
			BlockPos b = Z6VerhaalPlekken.poi(pp.poi);
			if (b == null || !NpcHaken.bij(p, b, 5, 6)) continue;

			if (!pp.baken.isEmpty() && Z6Puzzels.brandt(p, pp.baken)) {
				// Baken brandt al: melden en alleen een melding tonen.
				if (wachtOp(p, pp.meld)) NpcApi.meld(p, "z6_baken", pp.baken);
				if (!pp.poi.equals(BIJ.get(p.getUUID()))) {
					p.sendOverlayMessage(Component.translatable("vadsrijk.z6verhaal.baken.al", Component.translatable(
							"vadsrijk.z6verhaal.bakens." + pp.baken)).withStyle(ChatFormatting.GOLD));
				}
				hier = pp.poi;
				continue;
			}

			if (!wachtOp(p, pp.meld)) continue;

			hier = pp.poi;
			if (!pp.poi.equals(BIJ.get(p.getUUID())) && !Praat.bezig(p)) {
				Z6Puzzels.open(p, pp.puzzel, pp.baken, null);
			}
		}

		// BIJ is written once after the loop, so it always reflects the spot found on this check.
		if (hier == null) BIJ.remove(p.getUUID());
		else BIJ.put(p.getUUID(), hier);

		// Uses id "grauwe_brief", which is separate from the "grauwe_brief_item" used for the item
		// in bijPlek.
		if (Questlog.klaar(p, HQ07) && eenmaligNog(p, "grauwe_brief")
				&& NpcHaken.bij(p, Z6VerhaalPlekken.poi("z6_mikakamp"), 3, 3)) {
			Z6Verhaal.brief(p);
		}

		// Uitkijkpunten: een panorama de eerste keer, en een advancement als je ze allemaal zag.
		for (String id : Z6VerhaalPlekken.UITKIJK_IDS) {
			// The return after the first newly seen lookout limits each call to one panorama. The
			// advancement check runs after each new lookout and needs every id in UITKIJK_IDS.
			BlockPos b = Z6VerhaalPlekken.poi(id);
			if (b == null || !NpcHaken.bij(p, b, 4, 4)) continue;
			if (Spelers.data(p).gezien.add("vr_w_uitkijk_" + id)) {
				Uitkijken.panorama(p, new WereldPlekken.Uitkijk(id, b));
				if (Z6VerhaalPlekken.UITKIJK_IDS.stream().allMatch(u -> Spelers.data(p).gezien.contains("vr_w_uitkijk_" + u))) {
					GuhAdvancements.grant(p, "vr_z6_uitkijken_alle");
				}
				return;
			}
		}
	}

	/** De verzamelobjecten: knuffels, schatten en de vondsten van actieve quests. */
	static void geheimen(ServerPlayer p, ServerLevel sl) {
		// Knuffels and schatten are always searched, since mag is passed as true.
		zoek(p, sl, Z6VerhaalPlekken.KNUFFEL, KNUFFELS, ParticleTypes.HEART, true);
		zoek(p, sl, Z6VerhaalPlekken.SCHAT, SCHATTEN, ParticleTypes.WAX_ON, true);

		// Vondsten alleen zolang hun quest loopt.
		for (var e : Z6VerhaalPlekken.VONDST.entrySet()) {
			// Each VONDST key serves as the questlog map name and the soort, and is searched only
			// while its quest from VONDST_QUEST is active.
			String quest = Z6VerhaalPlekken.VONDST_QUEST.get(e.getKey());
			if (!actief(p, quest)) continue;
			zoek(p, sl, e.getValue(), e.getKey(), glinster(e.getKey()), true);
		}
	}

	/** In welke kleur het geheimpje blinkt. */
	static ParticleOptions glinster(String soort) {
		// Any soort not listed here, such as z6_cocons, glints with END_ROD.
		return switch (soort) {
			case "z6_taart", "z6_post" -> new DustParticleOptions(0xFFD84A, 1.2f);
			case "z6_kwastjes" -> new DustParticleOptions(0xB080FF, 1.2f);
			case "z6_eendjes" -> ParticleTypes.SPLASH;
			case "z6_dadels" -> new DustParticleOptions(0x8A5A2A, 1.2f);
			case "z6_zoutkreeft" -> new DustParticleOptions(0xFF9AC0, 1.2f);
			case "z6_tabletten" -> new DustParticleOptions(0x60A0FF, 1.2f);
			default -> ParticleTypes.END_ROD;
		};
	}

	/**
	 * Laat niet gevonden objecten in de buurt blinken en vindt ze als je er staat. Niets als
	 * {@code mag} onwaar is of {@link Vondsten} deze soort overneemt.
	 */
	private static void zoek(ServerPlayer p, ServerLevel sl, Map<String, BlockPos> plekken, String soort,
			ParticleOptions glinster, boolean mag) {
		// When Vondsten takes over a soort, nothing glints or is found here.
		if (!mag || Vondsten.neemtOver(soort)) return;

		// One questlog map per soort, with a true entry for each found plek id.
		CompoundTag gevonden = Questlog.map(p, soort);
		for (var e : plekken.entrySet()) {
			if (gevonden.getBooleanOr(e.getKey(), false)) continue;

			BlockPos b = e.getValue();
			// The distance is measured from the block centre, so 196 is 14 squared. With dx 10 and
			// dz 9 the sum is 181 and it glints; with dx 10 and dz 10 it is 200 and it does not.
			// The vertical check uses the block's Y without the .5.
			double dx = p.getX() - (b.getX() + .5), dz = p.getZ() - (b.getZ() + .5);

			// Blinken binnen 14 blokken horizontaal en 12 verticaal.
			if (dx * dx + dz * dz < 196 && Math.abs(p.getY() - b.getY()) < 12)
				sl.sendParticles(p, glinster, false, false, b.getX() + .5, b.getY() + .8, b.getZ() + .5, 2, .25, .3, .25, .01);

			// vind rechecks the map itself, so standing there on later checks has no effect.
			if (NpcHaken.bij(p, b, 4, 4)) vind(p, sl, soort, e.getKey(), b);
		}
	}

	/** Je hebt het ding gevonden: legt het vast, speelt de bevestiging en telt het. */
	public static void vind(ServerPlayer p, ServerLevel sl, String soort, String id, BlockPos b) {
		// Public so other code can record a find. A second call for the same id returns without
		// effect.
		CompoundTag gevonden = Questlog.map(p, soort);
		if (gevonden.getBooleanOr(id, false)) return;

		gevonden.putBoolean(id, true);
		// n is read after the put, so it counts this find too; the third knuffel shows 3.
		int n = gevonden.size();

		Vec3 c = Vec3.atCenterOf(b);
		String TRANSLATION_PREFIX = "vadsrijk.z6verhaal.";
		switch (soort) {
			case KNUFFELS -> {
				sl.sendParticles(p, ParticleTypes.HEART, false, false, c.x, c.y + .8, c.z, 8, .4, .4, .4, .05);
				p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.5f);
				p.sendSystemMessage(Component.translatable(TRANSLATION_PREFIX + "knuffel.gevonden",
						Component.translatable(TRANSLATION_PREFIX + "knuffel." + id), n, Z6VerhaalPlekken.KNUFFEL.size())
						.withStyle(ChatFormatting.LIGHT_PURPLE));
				// The advancement follows when n reaches the number of knuffel places in KNUFFEL.
				if (n >= Z6VerhaalPlekken.KNUFFEL.size()) GuhAdvancements.grant(p, "vr_z6_knuffels_alle");
			}
			case SCHATTEN -> {
				p.level().playSound(null, b, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1f, 1.3f);
				RijkScenes.titel(p, Component.translatable(TRANSLATION_PREFIX + "schat.titel")
								.withStyle(ChatFormatting.GOLD),
						Component.translatable(TRANSLATION_PREFIX + "schat." + id), 60, 0xFFD24A);
				// Een stuk voor je klasse: episch bij de mesa-schat, anders zeldzaam.
				BasisType bt = stukVoor(p);
				// If no base type fits the player's class, the loot list is empty. The item level
				// is at least 1, and the mesa treasure rolls epic where every other treasure rolls
				// rare.
				List<ItemStack> buit = bt == null ? List.of()
						: List.of(Rollen.stack(Rollen.rol(bt, Math.max(1, Spelers.level(p)),
								id.equals("mesa") ? Zeldzaamheid.EPISCH : Zeldzaamheid.ZELDZAAM, p.getRandom())));
				LootBundel.laatVallen(p, c.add(0, .8, 0), new LootTabel.Resultaat(buit, 20_000), 2);
				// Each treasure id has its own advancement.
				GuhAdvancements.grant(p, "vr_z6_schat_" + id);
			}
			default -> {
				sl.sendParticles(p, glinster(soort), false, false, c.x, c.y + .8, c.z, 14, .4, .4, .4, .05);
				p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.6f);

				// Het voorwerp dat bij de vondst hoort, als er een is.
				String item = switch (soort) {
					case "z6_taart" -> "ingredient";
					case "z6_post" -> null;
					case "z6_kwastjes" -> "kwastje";
					case "z6_eendjes" -> "badeendje";
					case "z6_dadels" -> "dadels";
					case "z6_zoutkreeft" -> "zoutkreeftje";
					case "z6_tabletten" -> "tablet";
					case "z6_cocons" -> "cocon";
					default -> null;
				};
				// z6_post and any soort not listed get no item; the rest get the matching registry
				// item.
				if (item != null) Questlog.geef(p, new ItemStack(Z6VerhaalRegistry.item(item)));
				// The total in the message is the number of places for this soort in VONDST.
				p.sendSystemMessage(Component.translatable(TRANSLATION_PREFIX + "vondst." + soort, n,
						Z6VerhaalPlekken.VONDST.get(soort).size()).withStyle(ChatFormatting.LIGHT_PURPLE));
				// Een tablet wordt ook voorgelezen.
				if (soort.equals("z6_tabletten"))
					Praat.scene(p, "vr_z6_verhaal", List.of(new Praat.Regel(null, TRANSLATION_PREFIX + "tablet.naam", TRANSLATION_PREFIX + "tablet." + id)));
			}
		}

		// Counts GEHEIM goals named "teller:" + soort, such as "teller:z6_knuffels", by 1 for
		// every new find, and then calls Questlog.kijkLive.
		Questlog.tel(p, Quest.Doel.Type.GEHEIM, d -> d.doel().equals("teller:" + soort), 1);
		Questlog.kijkLive(p);
	}

	/** Een basistype uit de pool van zone 6 voor de klasse van de speler, of {@code null}. */
	@Nullable
	static BasisType stukVoor(ServerPlayer p) {
		// Draws from the zone 6 pool using the player's class and random source; stukVoor's caller
		// handles a null result.
		return ZonePools.stuk(6, Spelers.data(p).klasse, p.getRandom());
	}

	// -----------------------------------------------------------------------------------------
	// Reset
	// -----------------------------------------------------------------------------------------

	/** Wist alle voortgang van zone 6 voor deze speler. */
	static void vergeet(ServerPlayer p) {
		// Removes the fixed maps plus "z6_brieven", then every VONDST map, the lookout seen
		// markers and all npc:z6_ seen markers. The last step lets the ringeling scene in
		// uitgesteld play again while the friend flag is set.
		for (String m : new String[]{KNUFFELS, SCHATTEN, SOEP, GEGEVEN, "z6_brieven"}) {
			Questlog.data(p).remove(m);
		}
		for (String m : Z6VerhaalPlekken.VONDST.keySet()) Questlog.data(p).remove(m);
		for (String id : Z6VerhaalPlekken.UITKIJK_IDS) Spelers.data(p).gezien.remove("vr_w_uitkijk_" + id);
		Spelers.data(p).gezien.removeIf(s -> s.startsWith("npc:z6_"));
		BIJ.remove(p.getUUID());
		KERKER_GESTART.remove(p.getUUID());
	}

	/** Vergeet bij welke plek je stond, zodat die opnieuw kan afgaan. */
	static void vergeetBij(ServerPlayer p) {
		// Clears both per-visit markers, so the puzzle at the current spot and the dungeon start
		// can fire again on the next stap.
		BIJ.remove(p.getUUID());
		KERKER_GESTART.remove(p.getUUID());
	}

	/** De puzzelplek waar de speler nu staat, of {@code null}. */
	@Nullable
	static String bij(ServerPlayer p) { return BIJ.get(p.getUUID()); }
}
